package calc2;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

/**
* "Quality" and "Damping" are complementary circuit parameters for resonance
* circuits.
* <br>
* Their convert functions are "Quality" = 0.5 / "Damping", which makes this
* enumeration quite special.
**/
public enum ResonanceParam implements UnitConverter {
   Quality(R.string.LblQuality), Damping(R.string.LblDamping);

   private ResonanceParam(int labelId) {
      label = TheApp.getStringById(labelId);
   }

   /**
    * Non-positive values are rejected in both directions. Crossing units gives 0.5 / value, so a
    * quality of 5 gives a damping of 0.1.
    */
   public final double convert(double value, UnitConverter origin) {
      if (value <= 0.0) throw new NumberFormatException();

      if (this == origin)
         return value;
      else
         return 0.5 / value;
   }

   private final String label;
   public final String toString(){ return label; }
}
