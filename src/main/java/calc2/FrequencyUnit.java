/*
 * Frequency units, each pairing its multiplier to hertz with a display label built once from that
 * multiplier and the localized hertz name.
 */
package calc2;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

public enum FrequencyUnit implements ScaledUnit {
  /**
   * Factors rise by 1000 per step, from Hz at 1.0 to GHz at 1e9.
   */
  Hz(1.0D),
  kHz(1000.0D),
  MHz(1000000.0D),
  GHz(1000000000.0D);
  
  private final String label;
  
  private final double factor;
  
  FrequencyUnit(double paramDouble) {
    this.label = UnitFormatter.formatExactPrefix(paramDouble, TheApp.getStringById(R.string.LblHertz));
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
