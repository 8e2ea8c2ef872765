/*
 * Declares a serializable analysis giving complex responses plus names, title, axis values and
 * units, each query taking Settings.
 */
package caldatia;

import numeric.Complex;
import java.io.Serializable;

public interface Analysis extends Serializable {
    Complex[] computeResponse(Settings s, double[] values, Complex[] imaginaryData);

    String[] getNames(Settings s);

    String getTitle(Settings s);

    double[] getXValues(Settings s);

    double[] getYValues(Settings s);

    String[] getUnits(Settings s);
}
