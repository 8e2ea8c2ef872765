/*
 * Capacitance units, each pairing its multiplier to farads with a display label. The label is
 * built once, when the enum is initialized, from that multiplier and the localized farad name.
 */
package calc2;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

public enum CapacitanceUnit implements ScaledUnit {
    /**
     * Factors rise by 1000 per step, from fF at 1e-15 to F at 1.0.
     */
    fF(1e-15),
    pF(1e-12),
    nF(1e-9),
    uF(1e-6),
    mF(1e-3),
    F(1.0);

    private final String label;
    private final double factor;

    CapacitanceUnit(double value) {
        this.label = UnitFormatter.formatExactPrefix(value, TheApp.getStringById(R.string.LblFarade));
        this.factor = value;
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
