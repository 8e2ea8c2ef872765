/*
 * Lists resistance units from milliohm to megaohm; each constant keeps its size in ohms for
 * getFactor and a label built by UnitFormatter.formatExactPrefix from that scale and the localized
 * ohm label.
 */
package calc2;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

public enum ResistanceUnit implements ScaledUnit {
   mOhm(1e-3), Ohm(1.0), kOhm(1e3), MOhm(1e6);

   private ResistanceUnit(double scale) {
      label = UnitFormatter.formatExactPrefix(scale, TheApp.getStringById(R.string.LblOhm));
      this.scale = scale;
   }

   private final String label;
   private final double scale;
   public final String toString(){ return label; }
   public final double getFactor(){ return scale; }
}
