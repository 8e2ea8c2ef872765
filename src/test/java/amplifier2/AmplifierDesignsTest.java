package amplifier2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import calc2.Circuit;
import calc2.CircuitComponent;
import calc2.ComponentValue;
import calc2.IndexRange;
import calc2.InfoRow;
import calc2.Schematic;
import calc2.Solver;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Every design of the nine amplifier-side categories builds from its enum constant and computes
 * from its default inputs; an inverting amplifier's resistor pair is checked by hand.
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

    private static void checkCategory(Class<?> category) throws Exception {
        assertTrue(category.getName(), category.getEnumConstants().length > 0);
        for (Object e : category.getEnumConstants()) {
            String what = category.getName() + "." + ((Enum) e).name();
            assertFalse(what, ((Schematic) e).getComponents().isEmpty());
            assertFalse(what, e.toString().isEmpty());
            if (e instanceof IndexRange) assertTrue(what, ((IndexRange) e).getMinIndex() != 0);
            CircuitComponent c = ((Schematic) e).getCircuit();
            assertNotNull(what, c);
            assertTrue(what + " type", c.type == e || c instanceof Circuit);
            // Parts (kinds 1 to 10) must be finite; a design shows some sized part or an op-amp
            // (a unity-gain buffer has no resistor to size).
            int shown = 0;
            for (ComponentValue v : compute(c)) {
                if (v.kind >= 1 && v.kind <= 10) {
                    assertTrue(what + " " + v.name + "=" + v.primaryValue, Double.isFinite(v.primaryValue));
                    if (v.primaryValue > 0) shown++;
                }
                if (v.kind == 47) shown++;
            }
            assertTrue(what + " has sized parts", shown > 0);
            for (Object r : c.getSecondaryItems(false)) assertNotNull(what, ((InfoRow) r).value);
            assertFalse(what + " drawing", c.collectValues(false).isEmpty());
        }
    }

    /** Every design of the amplifier, attenuator, driver, math, current, converter, matching and other categories. */
    @Test
    public void everyAmplifierLikeDesignComputes() throws Exception {
        checkCategory(AmplifierType.class);
        checkCategory(amplifier.AmplifierType.class);
        checkCategory(raltatec.RaltatecType.class);
        checkCategory(app.circuit.amp.DriverType.class);
        checkCategory(app.integrator.OpAmpTopology.class);
        checkCategory(Class.forName("filter.OpAmpTopology"));
        checkCategory(current.BaseFragment.class);
        checkCategory(obvevio.ObvevioType.class);
        checkCategory(matching.LumpedNetworkType.class);
        checkCategory(app.amplifier.DesignType.class);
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
