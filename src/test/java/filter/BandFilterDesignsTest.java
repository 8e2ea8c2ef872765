package filter;

import static org.junit.Assert.assertEquals;
import static com.garsavio.circuitcalculator.DesignFlowTest.field;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import calc2.Circuit;
import calc2.CircuitComponent;
import calc2.ComponentValue;

import com.garsavio.circuitcalculator.DesignFlowTest;

import numeric.Complex;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * One design each of the bandpass, bandstop, allpass and multi-filter categories, opened from the
 * circuit list with non-default inputs: the chosen parts give the request by the textbook formula.
 */
@RunWith(RobolectricTestRunner.class)
public class BandFilterDesignsTest {
    private static final int BANDPASS = 9, BANDSTOP = 10, ALLPASS = 11, MULTI = 12;

    /** The circuit computed from the texts typed into the editor's fields in their order. */
    private static Circuit design(int category, int tile, String... texts) throws Exception {
        return (Circuit) field(DesignFlowTest.design(category, tile, texts), "circuit");
    }

    private static double part(CircuitComponent stage, String name) {
        final ComponentValue v = stage.findNode(name, true);
        assertNotNull(name, v);
        return v.primaryValue;
    }

    private static double magnitude(FilterModel model, double f) {
        return model.getTransfer(0, new double[] {f})[0].magnitude();
    }

    /** MFB bandpass, 2.2 kHz, Q 5, gain 2: f0 = 1/(2π C √(R1‖R2 · R3)), Q = ½ √(R3 / R1‖R2). */
    @Test
    public void bandpassMfbFollowsCentreQAndGain() throws Exception {
        final CircuitComponent bp = design(BANDPASS, 4, "2", null, "2200", "5").getStage(1);
        final double r12 = 1 / (1 / part(bp, "R1") + 1 / part(bp, "R2")), r3 = part(bp, "R3"), c = part(bp, "C1");
        final double f0 = 1 / (2 * Math.PI * c * Math.sqrt(r12 * r3));
        assertEquals(2200, f0, 2200 * 0.02);
        assertEquals(5, 0.5 * Math.sqrt(r3 / r12), 0.15);
        assertEquals(2, r3 / (2 * part(bp, "R1")), 0.05);
        assertEquals(2, magnitude((FilterModel) bp, f0), 0.05);
    }

    /** Tuning the MFB bandpass to any of its rows gives the gain, Q and centre that the row shows. */
    @Test
    public void bandpassMfbTuningAppliesTheRowAsShown() throws Exception {
        final CircuitComponent bp = design(BANDPASS, 4, "1", null, "1500", "1").getStage(1);
        final calc2.TuneOption option = ((calc2.Network) bp).getNodes()[0];
        final double[] r = calc2.Solver.E96.getValues(), c = calc2.Solver.E24.getValues();
        final List<String[]> rows = new ArrayList<>();
        ((calc2.Network) bp).analyze(option.tuneId, calc2.UnitFormatter.parseValue(option.value), r, c, null, new calc2.Network.Listener() {
            public boolean isDone() { return true; }
            public void onResult(String[] row) { rows.add(row); }
        });
        for (String[] row : rows) {
            ((calc2.Network) bp).solve(option.tuneId, row, r, c, null);
            final double r12 = 1 / (1 / part(bp, "R1") + 1 / part(bp, "R2")), r3 = part(bp, "R3");
            assertEquals(calc2.UnitFormatter.parseValue(row[1]), r3 / (2 * part(bp, "R1")), 0.002);
            assertEquals(calc2.UnitFormatter.parseValue(row[2]), 0.5 * Math.sqrt(r3 / r12), 0.003);
            assertEquals(calc2.UnitFormatter.parseValue(row[3]), 1 / (2 * Math.PI * part(bp, "C1") * Math.sqrt(r12 * r3)), 3);
        }
    }

    /**
     * Four-pole MFB bandpass, Chebyshev 1 dB, 10 kHz, 2 kHz wide: the sections that the
     * Information rows work out from the rounded parts (9.144 kHz and 10.94 kHz, both Q 9.146) and
     * the gain at the centre are within 1 %; tuning offers more than one capacitor.
     */
    @Test
    public void fourPoleMfbBandpassMeetsTheChebyshevBand() throws Exception {
        final CircuitComponent bp = ((Circuit) field(DesignFlowTest.next(DesignFlowTest.type(DesignFlowTest.openEditor(BANDPASS, 7),
                "Freq", "10000", "Band", "2000", "T", 2)), "circuit")).getStage(1);
        final double[] v = new double[4];
        for (int i = 0; i < 4; i++)
            v[i] = calc2.UnitFormatter.parseValue(((calc2.InfoRow) bp.getSecondaryItems(false).get(i + 1)).value);
        assertEquals(9143.6, Math.min(v[0], v[2]), 91);
        assertEquals(10936.6, Math.max(v[0], v[2]), 109);
        assertEquals(9.146, v[1], 0.09);
        assertEquals(9.146, v[3], 0.09);
        assertEquals(1, magnitude((FilterModel) bp, 10000), 0.01);
        final calc2.TuneOption option = ((calc2.Network) bp).getNodes()[0];
        final List<String[]> rows = new ArrayList<>();
        ((calc2.Network) bp).analyze(option.tuneId, calc2.UnitFormatter.parseValue(option.value), calc2.Solver.E96.getValues(), calc2.Solver.E24.getValues(), null, new calc2.Network.Listener() {
            public boolean isDone() { return true; }
            public void onResult(String[] row) { rows.add(row); }
        });
        assertTrue(rows.size() > 1);
    }

    /** Four-pole MFB bandpass run again on the Reverse screen with E6 resistors and capacitors: every part is an E6 value. */
    @Test
    public void fourPoleMfbBandpassOnReverseTakesTheSeriesChosen() throws Exception {
        final com.garsavio.circuitcalculator.SchematicActivity schematic = DesignFlowTest.design(BANDPASS, 7);
        DesignFlowTest.menu(schematic, com.garsavio.circuitcalculator.demo.R.string.BtnPopReverse);
        final com.garsavio.circuitcalculator.ReverseActivity reverse = org.robolectric.Robolectric.buildActivity(com.garsavio.circuitcalculator.ReverseActivity.class,
                org.robolectric.Shadows.shadowOf(schematic).getNextStartedActivity()).setup().get();
        final double[] e6 = calc2.Solver.E6.getValues();
        ((android.widget.Spinner) field(reverse, "resSpinner")).setSelection(calc2.Solver.E6.ordinal());
        ((android.widget.Spinner) field(reverse, "capSpinner")).setSelection(calc2.Solver.E6.ordinal());
        DesignFlowTest.idle();
        reverse.findViewById(com.garsavio.circuitcalculator.demo.R.drawable.ico_reset).performClick();
        for (int i = 0; i < 500 && field(reverse, "calcTask") != null; i++) {
            DesignFlowTest.idle();
            Thread.sleep(10);
        }
        for (Object o : ((CircuitComponent) field(reverse, "stage")).getPrimaryItems(false)) {
            final ComponentValue v = (ComponentValue) o;
            if (v.kind == 1 || v.kind == 4)
                assertEquals(v.name, calc2.Solver.roundToSeries(v.primaryValue, e6), v.primaryValue, 1e-9 * v.primaryValue);
        }
    }

    /** Bandstop MFB (bandpass plus inverting adder), 50 Hz, Q 2: the chart shows a notch there. */
    @Test
    public void bandstopMfbNotchesAtTheCentre() throws Exception {
        final Circuit bs = design(BANDSTOP, 3, null, null, "50", "2");
        final CircuitComponent bp = bs.getStage(1);
        final double r12 = 1 / (1 / part(bp, "R1") + 1 / part(bp, "R2"));
        final double f0 = 1 / (2 * Math.PI * part(bp, "C1") * Math.sqrt(r12 * part(bp, "R3")));
        assertEquals(50, f0, 1);
        assertTrue(magnitude((FilterModel) bs, f0) < 0.01);
        assertEquals(1, magnitude((FilterModel) bs, 5), 0.02);
        assertEquals(1, magnitude((FilterModel) bs, 500), 0.02);
    }

    /** Bandstop MFB, gain 2, 440 Hz, Q 2: the Gain row is the passband gain, the adder's R3/R1, not times the bandpass gain (0.983 here). */
    @Test
    public void bandstopMfbGainRowIsThePassbandGain() throws Exception {
        final Circuit bs = design(BANDSTOP, 3, "2", null, "440", "2");
        final double g = part(bs.getStage(2), "R3") / part(bs.getStage(2), "R1");
        assertEquals(g, magnitude((FilterModel) bs, 4.4), 0.001);
        assertEquals(com.garsavio.circuitcalculator.TheApp.formatString(com.garsavio.circuitcalculator.demo.R.string.SchGain2, calc2.UnitFormatter.formatNumber(g),
                calc2.UnitFormatter.formatDb(calc2.UnitFormatter.ratioToDb20(g))), ((calc2.InfoRow) bs.getSecondaryItems(false).get(0)).value);
    }

    /** One-pole inverting allpass, 20 µs at 5 kHz: τg = 2τ / (1 + (ωτ)²), τ = R1 C1; |H| = 1. */
    @Test
    public void allpassOnePoleGivesTheDelay() throws Exception {
        final CircuitComponent ap = design(ALLPASS, 1, "5000", "20").getStage(1);
        final double tau = part(ap, "R1") * part(ap, "C1"), w = 2 * Math.PI * 5000;
        assertEquals(20e-6, 2 * tau / (1 + w * tau * w * tau), 0.4e-6);
        for (double f : new double[] {10, 5000, 1e6})
            assertEquals(1, magnitude((FilterModel) ap, f), 1e-9);
    }

    /** Biquad, 1 kHz, Q 2, LP gain 2, BP gain 3: f0 = 1/(2π C √(R2 R4)), Q = R3/√(R2 R4). */
    @Test
    public void biquadFollowsCutoffQAndGains() throws Exception {
        final CircuitComponent bq = design(MULTI, 4, "2", null, "3", null, "1000", "2").getStage(1);
        final double root = Math.sqrt(part(bq, "R2") * part(bq, "R4"));
        assertEquals(1000, 1 / (2 * Math.PI * part(bq, "C1") * root), 20);
        assertEquals(2, part(bq, "R3") / root, 0.05);
        // within the rounding of two E96 values
        assertEquals(2, part(bq, "R2") / part(bq, "R1"), 0.06);
        assertEquals(3, part(bq, "R3") / part(bq, "R1"), 0.09);
    }

    /** Gain in dB between equal terminations r of a ladder of reactances x, series at even places and shunt at odd. */
    private static double ladderDb(double r, double... x) {
        final Complex a = new Complex(1, 0), b = new Complex(), c = new Complex(), d = new Complex(1, 0);
        for (int i = 0; i < x.length; i++)
            if (i % 2 == 0) {
                b.add(new Complex(a).multiply(0, x[i]));
                d.add(new Complex(c).multiply(0, x[i]));
            } else {
                a.add(new Complex(b).divide(0, x[i]));
                c.add(new Complex(d).divide(0, x[i]));
            }
        return 20 * Math.log10(2 * r / a.scale(r).add(b).add(c.scale(r * r)).add(d.scale(r)).magnitude());
    }

    /**
     * Elliptic LC bandpass and bandstop (order 5, type 1, series single-ended) at 10.7 MHz, 0.3 MHz
     * wide, 0.1 dB, 60 dB, 75 Ω: every L-C pair resonates at the centre, and the ladder passes with
     * -0.1 dB and stops with -60 dB at the band edges B·√k and B/√k wide (k the selectivity).
     */
    @Test
    public void ellipticLcBandFiltersMeetTheirEdges() throws Exception {
        final double f0 = 10.7e6, k = Math.sqrt(FreqScale.ellipticPrototype(5, 0.1, 60)[5][0]);
        for (int category : new int[] {BANDPASS, BANDSTOP}) {
            final CircuitComponent lc = design(category, 2, "10.7", "0.3", "0.1", "60", "75").getStage(1);
            final double[] l = new double[8], c = new double[8];
            for (int i = 1; i <= 7; i++) {
                l[i] = lc.findNode("L" + i, false).secondaryValue;
                c[i] = lc.findNode("C" + i, false).secondaryValue;
                assertEquals(f0, 1 / (2 * Math.PI * Math.sqrt(l[i] * c[i])), 1);
            }
            final boolean stop = category == BANDSTOP;
            for (double[] edge : new double[][] {{stop ? 0.3e6 / k : 0.3e6 * k, -0.1}, {stop ? 0.3e6 * k : 0.3e6 / k, -60}}) {
                // the upper edge f - f0²/f = width, and the lower one f0²/f
                final double upper = (edge[0] + Math.sqrt(edge[0] * edge[0] + 4 * f0 * f0)) / 2;
                for (double f : new double[] {upper, f0 * f0 / upper}) {
                    final double w = 2 * Math.PI * f;
                    final double[] x = new double[8], t = new double[8];
                    for (int i = 1; i <= 7; i++) {
                        x[i] = w * l[i] - 1 / (w * c[i]);
                        t[i] = -1 / (w * c[i] - 1 / (w * l[i]));
                    }
                    final double db = ladderDb(75, stop ? t[5] : x[5], x[1] + t[2], stop ? t[6] : x[6], x[3] + t[4], stop ? t[7] : x[7]);
                    assertEquals(edge[1], db, 0.01);
                }
            }
        }
    }
}
