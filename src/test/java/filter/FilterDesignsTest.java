package filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import calc2.Circuit;
import calc2.CircuitComponent;
import calc2.ComponentValue;
import calc2.IndexRange;
import calc2.InfoRow;
import calc2.Schematic;
import calc2.Solver;

import com.garsavio.circuitcalculator.DesignFlowTest;
import com.garsavio.circuitcalculator.demo.R;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Every design of the six filter categories builds from its enum constant and computes from its
 * default inputs; two designs are checked against values worked out by hand.
 */
@RunWith(RobolectricTestRunner.class)
public class FilterDesignsTest {

    private static final double[] RES = Solver.E96.getValues();
    private static final double[] CAP = Solver.E24.getValues();

    /** Builds the design, computes it as the schematic screen does, and returns its value list. */
    private static ArrayList<ComponentValue> compute(CircuitComponent c) throws Exception {
        c.calculate(c.getContext());
        c.computeTable(RES, CAP, CAP);
        c.computeResponse(RES, CAP, CAP);
        ArrayList<ComponentValue> out = new ArrayList<>();
        for (Object o : c.getPrimaryItems(false)) out.add((ComponentValue) o);
        // A cascade lists its values stage by stage.
        if (c instanceof Circuit)
            for (int i = 1; i <= ((Circuit) c).getLastIndex(); i++)
                for (Object o : ((Circuit) c).getStage(i).getPrimaryItems(false)) out.add((ComponentValue) o);
        return out;
    }

    private static void checkCategory(Class<? extends Enum> category) throws Exception {
        for (Enum e : category.getEnumConstants()) {
            String what = category.getSimpleName() + "." + e.name();
            assertFalse(what, ((Schematic) e).getComponents().isEmpty());
            assertTrue(what, ((IndexRange) e).getMinIndex() != 0);
            CircuitComponent c = ((Schematic) e).getCircuit();
            assertNotNull(what, c);
            // Unused parts may carry -1; every value must be finite and some part sized.
            int sized = 0, texts = 0;
            for (ComponentValue v : compute(c)) {
                if (v.kind == -49) texts++;
                if (v.kind == 1 || v.kind == 4 || v.kind == 7) {
                    assertTrue(what + " " + v.name + "=" + v.primaryValue, Double.isFinite(v.primaryValue));
                    if (v.primaryValue > 0) sized++;
                }
            }
            assertTrue(what + " has sized parts", sized > 0);
            ArrayList rows = c.getSecondaryItems(false);
            // The passive LC designs have no result rows of their own beside their part values.
            assertTrue(what + " rows", !rows.isEmpty() || texts > 0 || sized > 2);
            for (Object r : rows) assertNotNull(what, ((InfoRow) r).value);
            assertFalse(what + " drawing", c.getDisplayItems(false).isEmpty());
            if (c instanceof FilterModel) checkCharts(what, (FilterModel) c);
        }
    }

    /** The chart curves: transfer, group delay, step response and input impedance. */
    private static void checkCharts(String what, FilterModel m) {
        double[] freqs = {10, 100, 1e3, 1e4, 1e5};
        for (int port = 0; port < m.getPortCount(); port++) {
            for (numeric.Complex z : m.getTransfer(port, freqs))
                assertTrue(what + " transfer", Double.isFinite(z.magnitude()));
            assertEquals(what, freqs.length, m.getMagnitude(port, freqs).length);
            ScalableValue[] step = m.getNoise(port, 0, 1e-3, 20);
            assertEquals(what, 20, step.length);
            for (ScalableValue p : step) assertTrue(what + " step", Double.isFinite(p.current));
        }
        assertEquals(what, freqs.length, m.frequencyResponse(freqs).length);
    }

    /** Every design of the six filter categories. */
    @Test
    public void everyFilterDesignComputes() throws Exception {
        checkCategory(LowpassTopology.class);
        checkCategory(FilterTopology.class);
        checkCategory(BandpassFilterType.class);
        checkCategory(BandstopFilterType.class);
        checkCategory(AllpassType.class);
        checkCategory(FilterType.class);
    }

    /**
     * RLC lowpass at Q 1: a gain below 1 - 1/(4Q²) = 0.75 has no real solution, 0.8 has one. The
     * equal-capacitor MFB bandpasses at Q 1 (tile 5, fully differential) and Q 2 (tile 4) have none
     * from a gain of 2Q² = 2 and 8.
     */
    @Test
    public void gainsWithoutRealSolutionEndInTheError() throws Exception {
        final com.garsavio.circuitcalculator.WizardActivity wizard = DesignFlowTest.type(DesignFlowTest.openEditor(7, 1), "Gain", "0.5", "Freq", "5000", "Q", "1");
        wizard.findViewById(R.drawable.ico_wizard_next).performClick();
        assertEquals(null, shadowOf(wizard).getNextStartedActivity());
        assertEquals(wizard.getString(R.string.SchNoSolution), ((android.widget.TextView) DesignFlowTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.widget.TextView.class)).getText().toString());
        final CircuitComponent rlc = DesignFlowTest.stage(7, 1, "0.8", null, "5000", "1");
        final double r1 = DesignFlowTest.part(rlc, "R1"), r2 = DesignFlowTest.part(rlc, "R2");
        assertEquals(0.8, r2 / (r1 + r2), 0.8 * 0.01);
        final com.garsavio.circuitcalculator.WizardActivity bandpass = DesignFlowTest.type(DesignFlowTest.openEditor(9, 5), "Gain", "4", "Q", "1");
        bandpass.findViewById(R.drawable.ico_wizard_next).performClick();
        assertEquals(null, shadowOf(bandpass).getNextStartedActivity());
        final com.garsavio.circuitcalculator.WizardActivity single = DesignFlowTest.type(DesignFlowTest.openEditor(9, 4), "Gain", "8", "Q", "2");
        single.findViewById(R.drawable.ico_wizard_next).performClick();
        assertEquals(null, shadowOf(single).getNextStartedActivity());
    }

    private static double value(ArrayList<ComponentValue> values, String name) {
        for (ComponentValue v : values) if (v.name.equals(name)) return v.primaryValue;
        throw new AssertionError(name);
    }

    /**
     * Unity-gain Sallen-Key lowpass: R1 = R2 = 7.5 k, C1 = 15 nF, C2 = 30 nF give
     * f0 = 1/(2π·7500·√(15n·30n)) = 1000.35 Hz and Q = √(C2/C1)/2 = 0.7071.
     */
    @Test
    public void sallenKeyLowpassCutoffAndQ() throws Exception {
        TwoPoleLowpass sk = (TwoPoleLowpass) LowpassTopology.LowpassTwoPoleSallenKey.getCircuit();
        ArrayList<ComponentValue> v = compute(sk);
        double r1 = value(v, "R1"), r2 = value(v, "R2"), c1 = value(v, "C1"), c2 = value(v, "C2");
        assertEquals(7500, r1, 1e-9);
        assertEquals(15e-9, c1, 1e-15);
        double f0 = 1 / (2 * Math.PI * Math.sqrt(r1 * r2 * c1 * c2));
        double q = Math.sqrt(r1 * r2 * c1 * c2) / (c1 * (r1 + r2));
        assertEquals(1000.35, f0, 0.01);
        assertEquals(0.7071, q, 1e-4);
        // The model's frequency (getQFactor holds the natural frequency here) agrees.
        assertEquals(f0, sk.getQFactor(), 1e-6 * f0);
    }

    /**
     * MFB bandpass with R1 = R2 = 590, R3 = 1180 (E96) and C1 = C2 = 270 nF (E24):
     * f0 = 1/(2π·270n·√(295·1180)) = 1/(2π·270n·590) = 999.09 Hz.
     */
    @Test
    public void mfbBandpassCentreFrequency() throws Exception {
        BandpassMfbFilter bp = (BandpassMfbFilter) BandpassFilterType.BandpassTwoPoleMultipleFeedback.getCircuit();
        ArrayList<ComponentValue> v = compute(bp);
        double r1 = value(v, "R1"), r2 = value(v, "R2"), r3 = value(v, "R3");
        double c1 = value(v, "C1"), c2 = value(v, "C2");
        assertEquals(590, r1, 1e-9);
        assertEquals(1180, r3, 1e-9);
        double f0 = 1 / (2 * Math.PI * Math.sqrt(r1 * r2 / (r1 + r2) * r3 * c1 * c2));
        assertEquals(999.09, f0, 0.01);
        assertEquals(f0, bp.getQFactor(), 1e-6 * f0);
    }

    /**
     * Non-inverting one-pole lowpass: the input sees R1 in series with C1 to ground, so the input
     * impedance is |1 + jωR1C1|/(ωC1): about 1/(ωC1) well below the corner and R1 well above it.
     * The RLC lowpass at Q 1: tuning R2 and R1 to the designed values gives back the designed
     * L1·C1, whose frequency the design scaled for the Q.
     */
    @Test
    public void onePoleInputImpedanceAndRlcTuningKeepTheDesign() throws Exception {
        LowpassOnePoleNonInv lp = (LowpassOnePoleNonInv) LowpassTopology.LowpassOnePoleNonInv.getCircuit();
        ArrayList<ComponentValue> v = compute(lp);
        double r1 = value(v, "R1"), c1 = value(v, "C1");
        double[] z = lp.frequencyResponse(new double[]{10, 1e7});
        assertEquals(1 / (2 * Math.PI * 10 * c1), z[0], 1e-3 * z[0]);
        assertEquals(r1, z[1], 1e-3 * r1);
        final CircuitComponent rlc = DesignFlowTest.stage(7, 1, "0.8", null, "5000", "1");
        final ComponentValue l1 = rlc.findNode("L1", false), cap = rlc.findNode("C1", false);
        final double lc = l1.secondaryValue * cap.secondaryValue;
        ((calc2.Network) rlc).solve(1, new String[]{calc2.UnitFormatter.formatResistance(DesignFlowTest.part(rlc, "R2")),
                calc2.UnitFormatter.formatResistance(DesignFlowTest.part(rlc, "R1"))}, RES, CAP, CAP);
        assertEquals(lc, rlc.findNode("L1", false).secondaryValue * rlc.findNode("C1", false).secondaryValue, 0.02 * lc);
    }

    /**
     * MFB bandstop: the input drives the bandpass stage and, through the adder's R2 to its virtual
     * ground, the adder too, so the input impedance is the bandpass stage's in parallel with R2.
     */
    @Test
    public void bandstopInputImpedanceHoldsTheAdderInput() throws Exception {
        CircuitComponent bs = BandstopFilterType.BandstopTwoPoleMultipleFeedback.getCircuit();
        compute(bs);
        FilterBase bp = (FilterBase) ((Circuit) bs).getStage(1);
        double r2 = ((Circuit) bs).getStage(2).findNode("R2", false).secondaryValue;
        double zb = bp.frequencyResponse(new double[]{1e3})[0];
        assertEquals(zb * r2 / (zb + r2), ((FilterModel) bs).frequencyResponse(new double[]{1e3})[0], 1e-9 * zb);
    }

    /** Butterworth stage data: third order stage 2 has Q 1, fourth order Q 0.5412 and 1.3066. */
    @Test
    public void butterworthStageQ() {
        assertEquals(1.0, FreqScale.create(ApproximationType.Butterworth, 3, 2, 1.0).getQ(), 1e-9);
        assertEquals(0.5, FreqScale.create(ApproximationType.Butterworth, 3, 1, 1.0).getQ(), 1e-9);
        assertEquals(0.5412, FreqScale.create(ApproximationType.Butterworth, 4, 1, 1.0).getQ(), 1e-4);
        assertEquals(1.3066, FreqScale.create(ApproximationType.Butterworth, 4, 2, 1.0).getQ(), 1e-4);
        assertEquals(1.0, FreqScale.create(ApproximationType.Butterworth, 4, 2, 1.0).getFrequencyScale(), 1e-9);
        assertEquals(1.0, FreqScale.factor(Math.sqrt(0.5)), 1e-9);
    }
}
