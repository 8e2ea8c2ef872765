/*
 * Lists the filter approximation types offered for selection. Each constant looks up its display
 * label from a string resource once, when the enum is initialized, and toString returns that
 * label.
 */
package filter;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

enum ApproximationType {
  Butterworth(R.string.FltRespButterworth),
  Bessel(R.string.FltRespBessel),
  Chebyshev(R.string.FltRespChebyshev),
  Gaussian_6dB(R.string.FltRespGaussian6dB),
  Gaussian_12dB(R.string.FltRespGaussian12dB),
  LinearPhase005(R.string.FltRespLinearPhase005),
  LinearPhase05(R.string.FltRespLinearPhase05);

  private final String label;

  private ApproximationType(int resourceId) {
    this.label = TheApp.getStringById(resourceId);
  }

  @Override
  public final String toString() {
    return this.label;
  }
}
