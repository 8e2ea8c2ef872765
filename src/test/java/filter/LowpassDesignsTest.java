package filter;

import static org.junit.Assert.assertEquals;
import static com.garsavio.circuitcalculator.DesignFlowTest.field;
import static com.garsavio.circuitcalculator.DesignFlowTest.next;
import static com.garsavio.circuitcalculator.DesignFlowTest.openEditor;
import static com.garsavio.circuitcalculator.DesignFlowTest.type;

import calc2.Circuit;

import numeric.Complex;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Lowpass designs opened from the circuit list, with inputs typed into the editor. */
@RunWith(RobolectricTestRunner.class)
public class LowpassDesignsTest {
    private static final int LOWPASS = 7;

    /**
     * Home -> lowpass category -> tile -> editor; the inputs (key, text or spinner position) are
     * typed in, Next opens the schematic, whose first calculation runs.
     */
    static Circuit design(int tile, Object... inputs) throws Exception {
        return (Circuit) field(next(type(openEditor(LOWPASS, tile), inputs)), "circuit");
    }

    /** The chosen (series) value of a part of the design's stage. */
    private static double part(Circuit c, String name) {
        return c.getStage(c.getLastIndex()).findNode(name, false).primaryValue;
    }

    /** |H(f)| over |H(0)| from the stage's own transfer, as the Charts screen draws it. */
    private static double relativeGain(Circuit c, double f) {
        final Complex[] h = ((FilterModel) c.getStage(c.getLastIndex())).getTransfer(0, new double[] {1e-3 * f, f});
        return h[1].magnitude() / h[0].magnitude();
    }

    /**
     * Two-pole MFB lowpass (tile 7) for 2.2 kHz and gain 2: G = R2/R1, f0 = 1/(2π√(R2R3C1C2)),
     * Q = √(R2R3C1C2)/(C2(R2 + R3 + R2R3/R1)), and the -3 dB frequency
     * f0·√(1 - 1/(2Q²) + √((1 - 1/(2Q²))² + 1)) is the requested one.
     */
    @Test
    public void lowpassFollowsFrequencyAndGain() throws Exception {
        final Circuit c = design(7, "Freq", "2200", "Gain", "2");
        final double r1 = part(c, "R1"), r2 = part(c, "R2"), r3 = part(c, "R3"), c1 = part(c, "C1"), c2 = part(c, "C2");
        final double tau = Math.sqrt(r2 * r3 * c1 * c2), q = tau / (c2 * (r2 + r3 + r2 * r3 / r1));
        final double a = 1 - 1 / (2 * q * q);
        assertEquals(2.0, r2 / r1, 0.02);
        assertEquals(0.7071, q, 0.02);
        assertEquals(2200, Math.sqrt(a + Math.sqrt(a * a + 1)) / (2 * Math.PI * tau), 2200 * 0.02);
        assertEquals(Math.sqrt(0.5), relativeGain(c, 2200), 0.02);
    }

    /** The in-the-loop lowpass (tile 10) at Q 1.2: a gain tuning row keeps -3 dB at 5 kHz. */
    @Test
    public void gainTuningKeepsTheCorner() throws Exception {
        final Circuit c = design(10, "Freq", "5000", "Gain", "3", "Q", "1.2");
        final calc2.Network stage = (calc2.Network) c.getStage(c.getLastIndex());
        final calc2.TuneOption gain = stage.getNodes()[0];
        final double[] r = calc2.Solver.E96.getValues(), caps = calc2.Solver.E24.getValues();
        final java.util.ArrayList<String[]> rows = new java.util.ArrayList<>();
        stage.analyze(gain.tuneId, calc2.UnitFormatter.parseValue(gain.value), r, caps, null, new calc2.Network.Listener() {
            public boolean isDone() { return true; }
            public void onResult(String[] row) { rows.add(row); }
        });
        stage.solve(gain.tuneId, rows.get(rows.size() - 1), r, caps, null);
        assertEquals(Math.sqrt(0.5), relativeGain(c, 5000), 0.02);
    }

    /**
     * Bessel, Gaussian and linear-phase three-pole MFB lowpasses at 5 kHz are 3 dB down there in
     * their chart; a seventh-order Bessel LC ladder for 10 MHz (50 Ω both ends) is 3 dB down at
     * 10 MHz: its response, walked from the load (V = 1, I = 1/R) back to the source, is
     * 2/|Vs| of the DC value.
     */
    @Test
    public void besselGaussianAndLinearPhaseMeetTheCorner() throws Exception {
        for (int type : new int[] {1, 3, 5})
            assertEquals("type " + type, Math.sqrt(0.5), relativeGain(design(14, "Freq", "5000", "T", type), 5000), 0.03);
        final Circuit lc = design(2, "F", "10", "O", 6, "R", 1);
        final double w = 2 * Math.PI * 10e6;
        double vr = 1, vi = 0, ir = 1 / 50.0, ii = 0;
        for (int k = 4; k >= 1; k--) {
            // from the load: L4, C3, L3, C2, L2, C1, L1
            final double l = lc.getStage(lc.getLastIndex()).findNode("L" + k, false).secondaryValue;
            vr -= w * l * ii;
            vi += w * l * ir;
            if (k > 1) {
                final double cap = lc.getStage(lc.getLastIndex()).findNode("C" + (k - 1), false).secondaryValue;
                ir -= w * cap * vi;
                ii += w * cap * vr;
            }
        }
        assertEquals(Math.sqrt(0.5), 2 / Math.hypot(vr + 50 * ir, vi + 50 * ii), 0.01);
    }

    /**
     * A fourth-order 0.5 dB Chebyshev LC ladder (tile 2) from 50 Ω into 100 Ω: walked from the
     * load back to the source, its power gain 4·Rs/(Rt·|Vs|²) peaks at t·(1 + ε²), t = 8/9, and
     * ripples by 0.5 dB up to the 1 MHz edge. Between equal ends |S21| would pass 1, and a
     * series-first even ladder can't end below its source: no solution.
     */
    @Test
    public void evenChebyshevEndsInItsLoadOrHasNoSolution() throws Exception {
        final Circuit lc = design(2, "O", 3, "R", 2, "RdB", "0.5", "T", "100");
        double max = 0, min = 1, gain = 0;
        for (int i = 1; i <= 100; i++) {
            final double w = 2 * Math.PI * 1e4 * i;
            double vr = 1, vi = 0, ir = 0.01, ii = 0;
            for (int k = 2; k >= 1; k--) {
                // from the load: C2, L2, C1, L1
                final double cap = lc.getStage(lc.getLastIndex()).findNode("C" + k, false).secondaryValue;
                final double l = lc.getStage(lc.getLastIndex()).findNode("L" + k, false).secondaryValue;
                ir -= w * cap * vi;
                ii += w * cap * vr;
                vr -= w * l * ii;
                vi += w * l * ir;
            }
            gain = 2 / (Math.pow(vr + 50 * ir, 2) + Math.pow(vi + 50 * ii, 2));
            max = Math.max(max, gain);
            min = Math.min(min, gain);
        }
        assertEquals(8 / 9.0 * Math.pow(10, 0.05), max, 0.002);
        assertEquals(0.5, 10 * Math.log10(max / min), 0.02);
        assertEquals(-0.5, 10 * Math.log10(gain / max), 0.02);
        final calc2.CircuitComponent equal = design(2, "O", 3, "R", 2).getStage(1);
        assertEquals("I", ((calc2.ComponentValue) equal.getPrimaryItems(false).get(0)).name);
        final calc2.CircuitComponent butterworth = design(2, "O", 3, "S", "100").getStage(1);
        assertEquals("I", ((calc2.ComponentValue) butterworth.getPrimaryItems(false).get(0)).name);
    }

    /** Three-pole Sallen-Key and elliptic lowpasses (tiles 18, 19): each tuning row, applied, shows its Q. */
    @Test
    public void threePoleTuningRowsGiveTheirQ() throws Exception {
        for (int tile : new int[] {18, 19})
            assertTuningRowsGiveTheirQ(design(tile, "Freq", "2000"));
    }

    /** Lists the rows of the last stage's first tuning option and applies each: its Q row shows the row's Q. */
    static void assertTuningRowsGiveTheirQ(Circuit c) throws Exception {
        final calc2.Network stage = (calc2.Network) c.getStage(c.getLastIndex());
        final calc2.TuneOption qf = stage.getNodes()[0];
        final double[] r = calc2.Solver.E96.getValues(), caps = calc2.Solver.E24.getValues();
        final java.util.ArrayList<String[]> rows = new java.util.ArrayList<>();
        stage.analyze(qf.tuneId, calc2.UnitFormatter.parseValue(qf.value), r, caps, null, new calc2.Network.Listener() {
            public boolean isDone() { return true; }
            public void onResult(String[] row) { rows.add(row); }
        });
        for (String[] row : rows) {
            stage.solve(qf.tuneId, row, r, caps, null);
            assertEquals(row[0], row[2], ((calc2.InfoRow) ((calc2.CircuitComponent) stage).getSecondaryItems(false).get(4)).value);
        }
    }
}
