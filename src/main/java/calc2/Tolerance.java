package calc2;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

/**
 * Voltage scales of an entered value, in volts per unit, ascending as pickClosestValue expects.
 */
public enum Tolerance implements ScaledUnit {
    uV(1e-6), mV(1e-3), V(1.0), kV(1e3);

    private final String label;
    private final double factor;

    Tolerance(double factor) {
        this.label = UnitFormatter.formatExactPrefix(factor, TheApp.getStringById(R.string.LblVolt));
        this.factor = factor;
    }

    @Override
    public final double getFactor() {
        return factor;
    }

    @Override
    public final String toString() {
        return label;
    }
}
