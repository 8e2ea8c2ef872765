/*
 * Chart kinds, each with a localized label and a domain flag. The first six constants report the
 * frequency domain, while StepResponse and TransientVoltage report the time domain. ChartSpec
 * reads the flag to decide which domains a chart needs.
 */
package calc2;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

public enum ChartType {
  Magnitude_dB(R.string.ChartLblMagDb) {
      @Override
      public final boolean isFrequencyDomain() {
        return true;
      }
    },
  Magnitude_times(R.string.ChartLblMagTimes) {
      @Override
      public final boolean isFrequencyDomain() {
        return true;
      }
    },
  Magnitude_dBu(R.string.ChartLblMagDbU) {
      @Override
      public final boolean isFrequencyDomain() {
        return true;
      }
    },
  Magnitude_V(R.string.ChartLblMagV) {
      @Override
      public final boolean isFrequencyDomain() {
        return true;
      }
    },
  Phase_deg(R.string.ChartLblPhase) {
      @Override
      public final boolean isFrequencyDomain() {
        return true;
      }
    },
  GroupDelay(R.string.ChartLblDelay) {
      @Override
      public final boolean isFrequencyDomain() {
        return true;
      }
    },
  StepResponse(R.string.ChartLblStep) {
      @Override
      public final boolean isFrequencyDomain() {
        return false;
      }
    },
  TransientVoltage(R.string.ChartLblTransient) {
      @Override
      public final boolean isFrequencyDomain() {
        return false;
      }
    };
  
  private final String label;
  
  ChartType(int labelId) {
    // The label is fetched once, at enum initialization, so a later change of language does not
    // update it.
    this.label = TheApp.getStringById(labelId);
  }
  
  /**
   * Every constant overrides this method, so a new constant must state its domain or the enum will
   * not compile.
   */
  public abstract boolean isFrequencyDomain();
  
  @Override
  public final String toString() {
    return this.label;
  }
}
