package matching;

import static org.junit.Assert.assertEquals;
import static com.garsavio.circuitcalculator.DesignFlowTest.field;
import static com.garsavio.circuitcalculator.DesignFlowTest.next;
import static com.garsavio.circuitcalculator.DesignFlowTest.openEditor;
import static com.garsavio.circuitcalculator.DesignFlowTest.type;
import static org.junit.Assert.assertNotNull;

import calc2.Circuit;
import calc2.CircuitComponent;
import calc2.SimulationResult;

import java.lang.reflect.Method;

import numeric.Complex;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Attenuators, impedance converters and matching networks opened from the circuit list with a
 * non-default input typed into the editor; the key result is recomputed from the chosen parts.
 */
@RunWith(RobolectricTestRunner.class)
public class MatchingDesignsTest {
    private static final int ATT = 1, IMP_CONV = 6, IMP_MATCH = 13;

    private static double call(Object o, String name) throws Exception {
        final Method m = o.getClass().getDeclaredMethod(name);
        m.setAccessible(true);
        return (Double) m.invoke(o);
    }

    /**
     * Home -> category -> tile -> editor; the inputs (key, text or spinner position) are typed in,
     * Next opens the schematic, whose first calculation runs. Returns the designed stage.
     */
    static CircuitComponent design(int category, int tile, Object... inputs) throws Exception {
        final Circuit circuit = (Circuit) field(next(type(openEditor(category, tile), inputs)), "circuit");
        return circuit.getStage(circuit.getLastIndex());
    }

    private static double nominal(CircuitComponent c, String part) {
        return c.findNode(part, true).secondaryValue;
    }

    private static double chosen(CircuitComponent c, String part) {
        return c.findNode(part, true).primaryValue;
    }

    /**
     * T attenuator, Att 3 (source EMF to load) at 50/50 Ω: the pad divides by 1.5, so L = 2.25,
     * R2 = 2·sqrt(L)·50/(L − 1) = 120 and R1 = R3 = 50(L + 1)/(L − 1) − R2 = 10.
     */
    @Test
    public void tAttenuatorFollowsItsInputs() throws Exception {
        final CircuitComponent t = design(ATT, 2, "Att", "3", "In", "50", "Out", "50");
        assertEquals(10, nominal(t, "R1"), 1e-9);
        assertEquals(120, nominal(t, "R2"), 1e-9);
        assertEquals(10, nominal(t, "R3"), 1e-9);
        // EMF over load voltage from the chosen parts
        final double right = chosen(t, "R3") + 50;
        final double node = chosen(t, "R2") * right / (chosen(t, "R2") + right);
        assertEquals(3, (50 + chosen(t, "R1") + node) / node * right / 50, 0.03);
    }

    /** The LED level meter takes any number of levels: four levels give four R4 and taps. */
    @Test
    public void ledLevelMeterTakesFourLevels() throws Exception {
        final CircuitComponent m = design(ATT, 5, "Levels", "-12 -6 0 6", "Vref", "12", "Current", "10");
        assertEquals(0.6 / 0.01, nominal(m, "R1"), 1e-9);
        assertNotNull(m.findNode("R4.4", false));
        // the first tap, R3 over the whole chain, sits at -12 dBu
        double total = chosen(m, "R3");
        for (int i = 1; i <= 4; i++)
            total += chosen(m, "R4." + i);
        assertEquals(0.7746 * Math.pow(10, -12 / 20.0), 12 * chosen(m, "R3") / total, 0.003);
    }

    /**
     * Gyrator for 1 mH (entered in µH): C1·R1·R2·R4/R3 of the chosen parts gives the inductance,
     * and both Bode curves follow it well below the resonance.
     */
    @Test
    public void gyratorSimulatesTheInductanceAsked() throws Exception {
        final CircuitComponent g = design(IMP_CONV, 0, "Ind", "1000");
        final double l = chosen(g, "C1") * chosen(g, "R1") * chosen(g, "R2") * chosen(g, "R4") / chosen(g, "R3");
        assertEquals(1e-3, l, 2e-5);
        final Complex[] z = ((SimulationResult) g).fillPoints(0, new double[] {1000}, new Complex[1]);
        assertEquals(2 * Math.PI * 1000 * 1e-3, z[0].getImaginary(), 1e-9);
        ((SimulationResult) g).fillPoints(1, new double[] {1000}, z);
        assertEquals(2 * Math.PI * 1000 * l, z[0].getImaginary(), 0.02 * z[0].getImaginary());
    }

    /**
     * Small values for the highest frequency keep the value of Information in the band: the
     * one-op-amp gyrator at 1 mH (L = C1·R1·(R1 + R2)) at 2 kHz, the RL simulator at 1 H and 10 kΩ
     * up to 100 Hz (R + jωL, L = R1·R2·C1) and the FDNR at 50 pF·s up to 1 kHz (−1/(ω²D),
     * D = R2·C²/2), both at 100 Hz.
     */
    @Test
    public void impedanceConvertersKeepSmallValuesInTheBand() throws Exception {
        final Complex[] z = new Complex[1];
        CircuitComponent c = design(IMP_CONV, 1, "Ind", "1000");
        final double l = 2 * Math.PI * 2000 * chosen(c, "C1") * chosen(c, "R1") * (chosen(c, "R1") + chosen(c, "R2"));
        assertEquals(l, ((SimulationResult) c).fillPoints(1, new double[] {2000}, z)[0].getImaginary(), 0.02 * l);
        c = design(IMP_CONV, 2, "Ind", "1e6", "R", "10k", "Freq", "100");
        final double lr = 2 * Math.PI * 100 * chosen(c, "R1") * chosen(c, "R2") * chosen(c, "C1");
        assertEquals(lr, ((SimulationResult) c).fillPoints(1, new double[] {100}, z)[0].getImaginary(), 0.03 * lr);
        c = design(IMP_CONV, 4, "Imp", "50", "Freq", "1k");
        final double d = Math.pow(2 * Math.PI * 100 * chosen(c, "C1"), 2) * chosen(c, "R2") / 2;
        assertEquals(-1 / d, ((SimulationResult) c).fillPoints(1, new double[] {100}, z)[0].getReal(), 0.02 / d);
    }

    /**
     * The one-op-amp gyrator at 1 mH shows as Q at the highest frequency, 20 kHz, the reactance
     * over the resistance of its op-amp model there (about 80), not the resistance over |Z|.
     */
    @Test
    public void oneOpAmpGyratorShowsXOverR() throws Exception {
        final CircuitComponent c = design(IMP_CONV, 1, "Ind", "1000");
        final Complex z = ((SimulationResult) c).fillPoints(1, new double[] {20000}, new Complex[1])[0];
        final Method q = c.getClass().getDeclaredMethod("qualityFactor", double.class);
        q.setAccessible(true);
        assertEquals(z.getImaginary() / z.getReal(), (Double) q.invoke(c, 20000.0), 1e-6 * z.getImaginary() / z.getReal());
    }

    /**
     * Reactive L match 50 -> 200 Ω at 10 MHz: Q = sqrt(200/50 − 1), series L = Q·50/ω = 1.378 µH,
     * shunt C = Q/(200·ω) = 137.8 pF; with the chosen standard parts the load, seen through the
     * network, reflects less than a tenth of the wave back to a 50 Ω source.
     */
    @Test
    public void lMatchFollowsItsInputs() throws Exception {
        final CircuitComponent m = design(IMP_MATCH, 1, "Z1R", "50", "Z1I", "0", "Z2R", "200", "Z2I", "0", "Freq", "10");
        assertEquals(1.378e-6, nominal(m, "L1"), 1e-9);
        assertEquals(137.8e-12, nominal(m, "C1"), 1e-13);
        final double w = 2 * Math.PI * 10e6;
        final Complex zin = new Complex(1, 0).divide(200, 0).add(0, w * chosen(m, "C1")).reciprocal()
                .add(0, w * chosen(m, "L1"));
        final Complex gamma = new Complex(zin.getReal() - 50, zin.getImaginary()).divide(zin.getReal() + 50, zin.getImaginary());
        assertEquals(0, gamma.magnitude(), 0.1);
    }

    /**
     * Unequal Wilkinson (ratio 2: V2/V3 = 2, matched, so |V2|² + |V3|² = 1), a -20 dB coupler and
     * a 45° highpass phase shifter, each recomputed from its exact parts.
     */
    @Test
    public void couplersSplitAsAsked() throws Exception {
        CircuitComponent c = design(IMP_MATCH, 5, "R", "2", "Freq", "2400", "Z", "75");
        c.computeResponse(null, null, null);
        assertEquals(20 * Math.log10(2 / Math.sqrt(5)), call(c, "voltageV2"), 0.01);
        assertEquals(20 * Math.log10(1 / Math.sqrt(5)), call(c, "voltageV3"), 0.01);
        c = design(IMP_MATCH, 8, "D", "-20");
        c.computeResponse(null, null, null);
        assertEquals(-20, call(c, "computeV3Angle"), 0.01);
        c = design(IMP_MATCH, 9, "Q", "45", "Type", 2);
        c.computeResponse(null, null, null);
        final Method phase = c.getClass().getDeclaredMethod("computePhase", double.class);
        phase.setAccessible(true);
        assertEquals(45, (Double) phase.invoke(c, 2 * Math.PI * 100e6), 0.01);
    }

    /** Each T-match topology, 50 + j20 Ω to 600 − j30 Ω at Q 5, presents the source's conjugate. */
    @Test
    public void everyTMatchTopologyMatches() throws Exception {
        for (int type = 0; type < 4; type++) {
            final CircuitComponent t = design(IMP_MATCH, 3, "Z1R", "50", "Z1I", "20", "Z2R", "600", "Z2I", "-30", "Q", "5", "Type", type);
            t.computeResponse(null, null, null);
            final Method zin = t.getClass().getDeclaredMethod("buildInputImpedance");
            zin.setAccessible(true);
            final Complex z = (Complex) zin.invoke(t);
            assertEquals("type " + type, 50, z.getReal(), 1e-6);
            assertEquals("type " + type, -20, z.getImaginary(), 1e-6);
        }
    }
}
