package amplifier2;

import static org.junit.Assert.assertEquals;

import calc2.Circuit;
import calc2.CircuitComponent;
import calc2.ComponentValue;
import calc2.Solver;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * An inverting amplifier, computed as the schematic screen does: its resistor pair is checked
 * by hand.
 */
@RunWith(RobolectricTestRunner.class)
public class AmplifierDesignsTest {

    static final double[] RES = Solver.E24.getValues();
    static final double[] CAP = Solver.E12.getValues();

    /** Computes the design as the schematic screen does and returns its value list. */
    static ArrayList<ComponentValue> compute(CircuitComponent c) throws Exception {
        c.calculate(c.getContext());
        c.computeTable(RES, CAP, CAP);
        c.computeResponse(RES, CAP, CAP);
        ArrayList<ComponentValue> out = new ArrayList<>();
        for (Object o : c.getPrimaryItems(false)) out.add((ComponentValue) o);
        if (c instanceof Circuit)
            for (int i = 1; i <= ((Circuit) c).getLastIndex(); i++)
                for (Object o : ((Circuit) c).getStage(i).getPrimaryItems(false)) out.add((ComponentValue) o);
        return out;
    }

    static double value(ArrayList<ComponentValue> values, String name) {
        for (ComponentValue v : values) if (v.name.equals(name)) return v.primaryValue;
        throw new AssertionError(name);
    }

    /**
     * Gain 5 from E24: the sweep from R1 = 1k finds 1.5k / 7.5k, an exact pair (1k / 5.1k is 2 %
     * off); the bias resistor R3 = R1 || R2 = 1250, nearest E24 on a log scale 1.3k
     * (1250^2 > 1.2k * 1.3k).
     */
    @Test
    public void invertingAmplifierResistorPair() throws Exception {
        CircuitComponent c = AmplifierType.InvAmplifier.getCircuit();
        ((calc2.Message) c.getContext().get("Gain")).payload = "5";
        ArrayList<ComponentValue> v = compute(c);
        assertEquals(1500, value(v, "R1"), 1e-9);
        assertEquals(7500, value(v, "R2"), 1e-9);
        assertEquals(1300, value(v, "R3"), 1e-9);
    }
}
