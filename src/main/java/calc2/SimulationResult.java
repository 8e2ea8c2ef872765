/*
 * Serializable simulation output exposing labels, names, values per generation, a scale, a count
 * and selection checks, and filling complex points from given values.
 */
package calc2;

import numeric.Complex;

import java.io.Serializable;

public interface SimulationResult extends Serializable {
    String[] getLabels(int variant);

    Complex[] fillPoints(int kind, double[] values, Complex[] seed);

    String[] getNames();

    double[] getValues(int generation);

    double getScale();

    int getCount();

    boolean isSelected(int selection);
}
