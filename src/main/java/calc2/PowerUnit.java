/*
 * Lists power units from femtowatt to kilowatt; each constant keeps its size in watts for
 * getFactor and a label built by UnitFormatter.formatExactPrefix from that scale and the localized
 * watt label.
 */
package calc2;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

public enum PowerUnit implements ScaledUnit {
   fW(1e-15), pW(1e-12), nW(1e-9), uW(1e-6), mW(1e-3), W(1.0),
   kW(1e3);

   private PowerUnit(double scale) {
      label = UnitFormatter.formatExactPrefix(scale, TheApp.getStringById(R.string.LblWatt));
      this.scale = scale;
   }

   private final String label;
   private final double scale;
   public final String toString(){ return label; }
   public final double getFactor(){ return scale; }
}
