/*
 * Charge units, each pairing its multiplier to coulombs with a display label. The label is built
 * once, at enum initialization, from the multiplier and the localized coulomb name.
 */
package calc2;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

public enum ChargeUnit implements ScaledUnit {
  /**
   * Factors rise by 1000 per step, from fC at 1e-15 to C at 1.0.
   */
  fC(1.0E-15D),
  pC(1.0E-12D),
  nC(1.0E-9D),
  uC(1.0E-6D),
  mC(1.0E-3D),
  C(1.0D);
  
  private final String label;
  
  private final double factor;
  
  ChargeUnit(double paramDouble) {
    this.label = UnitFormatter.formatExactPrefix(paramDouble, TheApp.getStringById(R.string.LblCoulomb));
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
