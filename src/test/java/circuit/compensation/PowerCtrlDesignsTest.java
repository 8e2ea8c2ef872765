package circuit.compensation;

import static org.junit.Assert.assertEquals;
import static com.garsavio.circuitcalculator.DesignFlowTest.field;
import static com.garsavio.circuitcalculator.DesignFlowTest.info;
import static com.garsavio.circuitcalculator.DesignFlowTest.menu;
import static com.garsavio.circuitcalculator.DesignFlowTest.next;
import static com.garsavio.circuitcalculator.DesignFlowTest.openEditor;
import static com.garsavio.circuitcalculator.DesignFlowTest.part;
import static com.garsavio.circuitcalculator.DesignFlowTest.type;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import calc2.Circuit;
import calc2.CircuitComponent;

import com.garsavio.circuitcalculator.ChartBodePlotActivity;
import com.garsavio.circuitcalculator.CircuitEditorFragment;
import com.garsavio.circuitcalculator.SchematicActivity;
import com.garsavio.circuitcalculator.WizardActivity;
import com.garsavio.circuitcalculator.demo.R;

import numeric.Complex;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Linear power designs and loop compensators, opened from the circuit list with a changed input. */
@RunWith(RobolectricTestRunner.class)
public class PowerCtrlDesignsTest {
    private static final int PWR = 14, CTRL = 16;

    /** Category -> tile -> editor, the inputs (key, text pairs) typed into their fields, Next. */
    private static WizardActivity enter(int category, int tile, String... input) throws Exception {
        final WizardActivity wizard = type(openEditor(category, tile), (Object[]) input);
        wizard.findViewById(R.drawable.ico_wizard_next).performClick();
        return wizard;
    }

    /** The design computed from the typed inputs. */
    private static SchematicActivity design(int category, int tile, String... input) throws Exception {
        return next(type(openEditor(category, tile), (Object[]) input));
    }

    private static CircuitComponent stage(SchematicActivity activity) throws Exception {
        final Circuit circuit = (Circuit) field(activity, "circuit");
        return circuit.getStage(circuit.getLastIndex());
    }

    @Test
    public void linearPowerPartsFollowTheInput() throws Exception {
        // divider: Vout = Vfb (1 + R1/R2) for Out = 12 V, Vfb 0.8 V
        CircuitComponent s = stage(design(PWR, 0, "Out", "12"));
        assertEquals(12, 0.8 * (1 + part(s, "R1") / part(s, "R2")), 0.12);

        // zener: R1 feeds 10 mA from 10 V at Vz 3.3 V and the least zener current stays positive
        s = stage(design(PWR, 3, "Vout", "3.3"));
        final double izMin = (10 - 3.3) / part(s, "R1") - 0.010;
        assertTrue("Iz min " + izMin, izMin >= 0 && izMin < 0.001);

        // RC-damped input filter at fsw 200 kHz, 40 dB: resonance fsw/√(Att + 1), and the damped
        // peak of |L ∥ C ∥ (R + Cd)| stays 10 dB below Rload = 12 Ω
        s = stage(design(PWR, 5, "F", "200"));
        final double l = part(s, "L"), c = part(s, "C"), cd = part(s, "Cd"), r = part(s, "R");
        assertEquals(200e3 / Math.sqrt(101), 1 / (2 * Math.PI * Math.sqrt(l * c)), 200e3 / Math.sqrt(101) * 0.08);
        double peak = 0;
        for (double f = 1e3; f < 1e5; f *= 1.01) {
            final double w = 2 * Math.PI * f;
            final Complex y = new Complex(0, -1 / (w * l)).add(0, w * c).add(new Complex(r, -1 / (w * cd)).reciprocal());
            peak = Math.max(peak, y.reciprocal().magnitude());
        }
        assertEquals(12 / Math.sqrt(10), peak, 0.4);

        // parallel RL damping at Att 300, 250 kHz: |1 + jωC·(jωL ∥ (R + jωLd))| of the parts is
        // the attenuation shown
        s = stage(design(PWR, 6, "Att", "300", "F", "250"));
        double w = 2 * Math.PI * 250e3;
        double att = new Complex(0, w * part(s, "L")).reciprocal().add(new Complex(part(s, "R"), w * part(s, "Ld")).reciprocal()).reciprocal().multiply(0, w * part(s, "C")).add(1, 0).magnitude();
        assertEquals(300, att, 30);
        assertEquals(att, Double.parseDouble(info(s).split(" ")[0]), 0.001 * att);

        // second-stage damped filter at Att 100, 500 kHz: |(R ∥ jωL) − j/ωC|·ωC
        s = stage(design(PWR, 8, "Att", "100", "F", "500"));
        w = 2 * Math.PI * 500e3;
        final double xc = 1 / (w * part(s, "C"));
        att = new Complex(1 / part(s, "R"), -1 / (w * part(s, "L"))).reciprocal().add(0, -xc).magnitude() / xc;
        assertEquals(100, att, 10);
        assertEquals(att, Double.parseDouble(info(s).split(" ")[0]), 0.001 * att);

        // foldback limiter: knee (Vbe (1 + R2/R1) + Vout R2/R1) / R3 at Imax = 2 A, Vout 12 V
        s = stage(design(PWR, 11, "Im", "2"));
        final double m = part(s, "R2") / part(s, "R1");
        assertEquals(2, (0.65 * (1 + m) + 12 * m) / part(s, "R3"), 0.06);
        assertEquals(0.33, 0.65 * (1 + m) / part(s, "R3"), 0.01);
    }

    @Test
    public void typeTwoCompensatorFollowsTheCrossoverAndItsChartShowsItsResponse() throws Exception {
        // op-amp type II at 2 kHz, 10 dB and 25°: H = (1 + jf/fz) / (j2πf·Rfb1·(C1 + C2)·(1 + jf/fp))
        final SchematicActivity schematic = design(CTRL, 3, "F", "2000");
        final CircuitComponent s = stage(schematic);
        final double r1 = part(s, "R1"), c1 = part(s, "C1"), c2 = part(s, "C2");
        final double fz = 1 / (2 * Math.PI * r1 * c1), fp = 1 / (2 * Math.PI * r1 * c1 * c2 / (c1 + c2));
        final double f = 2000, rc = 2 * Math.PI * part(s, "Rfb1") * (c1 + c2);
        final java.util.function.DoubleFunction<Complex> response = x -> new Complex(1, x / fz).divide(new Complex(0, x * rc).multiply(1, x / fp));
        final Complex h = response.apply(f);
        assertEquals(3.162, h.magnitude(), 0.3);
        assertEquals(f, Math.sqrt(fz * fp), 0.1 * f);
        assertEquals(25, Math.toDegrees(Math.atan(f / fz) - Math.atan(f / fp)), 3);

        // its chart opens the Bode plot of the compensator's own response
        menu(schematic, R.string.BtnPopCharts);
        assertEquals(ChartBodePlotActivity.class.getName(), shadowOf(schematic).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void givenZeroAndPoleAndAnUnreachableKnee() throws Exception {
        // type II with the zero and pole typed instead of the boost: the parts place them there
        final CircuitComponent s = stage(design(CTRL, 3, "Z1", "1000", "P1", "10000"));
        final double r1 = part(s, "R1"), c1 = part(s, "C1"), c2 = part(s, "C2");
        assertEquals(1000, 1 / (2 * Math.PI * r1 * c1), 50);
        assertEquals(10000, 1 / (2 * Math.PI * r1 * c1 * c2 / (c1 + c2)), 500);

        // a foldback knee above Ifold (1 + Vout/Vbe) has no divider: the editor keeps the input
        final WizardActivity wizard = enter(PWR, 11, "Im", "10");
        assertTrue(shadowOf(wizard).getNextStartedActivity() == null);
        assertTrue(wizard.getFragmentManager().findFragmentById(12345) instanceof CircuitEditorFragment);
    }

    @Test
    public void zenerRangeTypedHighToLowIsCheckedAtItsLowerEnd() throws Exception {
        // 15…4 V to a 5 V zener: the lower input is below the zener voltage, so the editor keeps it
        final WizardActivity wizard = enter(PWR, 3, "Vinmin", "15", "Vinmax", "4");
        assertTrue(shadowOf(wizard).getNextStartedActivity() == null);
        assertTrue(wizard.getFragmentManager().findFragmentById(12345) instanceof CircuitEditorFragment);
    }
}
