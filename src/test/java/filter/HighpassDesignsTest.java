package filter;

import static org.junit.Assert.assertEquals;
import static com.garsavio.circuitcalculator.DesignFlowTest.field;
import static com.garsavio.circuitcalculator.DesignFlowTest.next;
import static com.garsavio.circuitcalculator.DesignFlowTest.openEditor;
import static com.garsavio.circuitcalculator.DesignFlowTest.type;

import calc2.Circuit;
import calc2.CircuitComponent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Highpass designs opened from the circuit list, with inputs typed into the editor. */
@RunWith(RobolectricTestRunner.class)
public class HighpassDesignsTest {
    private static final int HIGHPASS = 8;

    /**
     * Home -> highpass category -> tile -> editor; each input (key, then text or spinner
     * position) is typed in, and Next opens the schematic, whose first calculation runs.
     */
    private static Circuit design(int tile, Object... inputs) throws Exception {
        return (Circuit) field(next(type(openEditor(HIGHPASS, tile), inputs)), "circuit");
    }

    private static double part(CircuitComponent stage, String name) {
        return stage.findNode(name, false).primaryValue;
    }

    @Test
    public void sallenKeyFollowsTheTypedCornerAndQ() throws Exception {
        final CircuitComponent stage = design(8, "Freq", "2200", "Q", "1").getStage(1);
        final double r1 = part(stage, "R1"), r2 = part(stage, "R2"), c1 = part(stage, "C1"), c2 = part(stage, "C2");
        // unity-gain Sallen-Key highpass: f0 = 1/(2π√(R1R2C1C2)), Q = √(R1R2C1C2)/(R2(C1+C2))
        final double rc = Math.sqrt(r1 * r2 * c1 * c2);
        final double f0 = 1 / (2 * Math.PI * rc);
        final double q = rc / (r2 * (c1 + c2));
        // the -3 dB frequency of a second-order highpass lies at f0/√(a + √(a² + 1)), a = 1 - 1/(2Q²)
        final double a = 1 - 1 / (2 * q * q);
        assertEquals(2200, f0 / Math.sqrt(a + Math.sqrt(a * a + 1)), 2200 * 0.02);
        assertEquals(1, q, 0.02);
    }

    @Test
    public void typesAndOrdersFollowTheEditor() throws Exception {
        // 3-pole Sallen-Key, Chebyshev 0.5 dB: the response at the corner is the ripple edge
        final FilterModel chebyshev = (FilterModel) design(11, "Freq", "2200", "T", ApproximationType.Chebyshev.ordinal(), "RdB", "0.5").getStage(1);
        final double edge = chebyshev.getTransfer(0, new double[]{2200})[0].magnitude() / chebyshev.getTransfer(0, new double[]{1e7})[0].magnitude();
        assertEquals(-0.5, 20 * Math.log10(edge), 0.15);
        // 4th-order Butterworth LC ladder at 2 MHz between 50 Ω: C1 = 1/(ω·R·g1), L1 = R/(ω·g2) with
        // g1 = 2·sin(π/8), g2 = 2·sin(3π/8)
        final CircuitComponent ladder = design(1, "F", "2", "O", 3).getStage(1);
        final double w = 2 * Math.PI * 2e6;
        assertEquals(1 / (w * 50 * 2 * Math.sin(Math.PI / 8)), ladder.findNode("C1", false).secondaryValue, 1e-13);
        assertEquals(50 / (w * 2 * Math.sin(3 * Math.PI / 8)), ladder.findNode("L1", false).secondaryValue, 1e-10);
    }

    /** Three-pole Sallen-Key highpass (tile 11) at 5 kHz: each tuning row, applied, shows its Q. */
    @Test
    public void threePoleSallenKeyTuningRowsGiveTheirQ() throws Exception {
        LowpassDesignsTest.assertTuningRowsGiveTheirQ(design(11, "Freq", "5000"));
    }
}
