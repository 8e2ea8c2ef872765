/*
 * Lists inductance units from nanohenry to henry; each constant keeps its size in henries for
 * getFactor and a label built by UnitFormatter.formatExactPrefix from that scale and the localized
 * henry label.
 */
package calc2;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

public enum InductanceUnit implements ScaledUnit {
   nH(1e-9), uH(1e-6), mH(1e-3), H(1.0);

   private InductanceUnit (double scale) {
      label = UnitFormatter.formatExactPrefix(scale, TheApp.getStringById(R.string.LblHenry));
      this.value = scale;
   }

   private final String label;
   private final double value;
   public final String toString(){ return label; }
   public final double getFactor(){ return value; }
}
