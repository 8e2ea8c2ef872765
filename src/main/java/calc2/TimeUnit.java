/*
 * Time units from picoseconds to seconds, each holding its seconds-per-unit factor for scaling
 * entered numbers and a display label built from that factor.
 */
package calc2;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

/**
 * Time scales, in seconds per unit, ascending.
 */
public enum TimeUnit implements ScaledUnit {
    ps(1e-12), ns(1e-9), us(1e-6), ms(1e-3), s(1.0);

    private final String label;
    private final double factor;

    TimeUnit(double factor) {
        // The label is resolved once, at enum class initialization, so the string lookup must
        // already work then, and the final label never follows a later change.
        this.label = UnitFormatter.formatExactPrefix(factor, TheApp.getStringById(R.string.LblSec));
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
