/*
 * Current units, each pairing its multiplier to amperes with a label built once from that
 * multiplier and the localized ampere name.
 */
package calc2;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

public enum CurrentUnit implements ScaledUnit {
  /**
   * Factors rise by 1000 per step: 1e-6, 1e-3, then 1.0.
   */
  uA(1.0E-6D),
  mA(1.0E-3D),
  A(1.0D);
  
  private final String label;
  
  private final double factor;
  
  CurrentUnit(double paramDouble) {
    this.label = UnitFormatter.formatExactPrefix(paramDouble, TheApp.getStringById(R.string.LblAmper));
    this.factor = paramDouble;
  }
  
  @Override
  public final double getFactor() {
    return this.factor;
  }
  
  @Override
  public final String toString() {
    return this.label;
  }
}
