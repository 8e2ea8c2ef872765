package caldatia;

import static org.junit.Assert.assertEquals;
import static com.garsavio.circuitcalculator.DesignFlowTest.field;
import static com.garsavio.circuitcalculator.DesignFlowTest.info;
import static com.garsavio.circuitcalculator.DesignFlowTest.part;
import static com.garsavio.circuitcalculator.DesignFlowTest.stage;
import static org.junit.Assert.assertTrue;

import calc2.CircuitComponent;
import calc2.UnitFormatter;

import com.garsavio.circuitcalculator.DesignFlowTest;

import java.util.List;

import numeric.Complex;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import schematic.Bound;
import schematic.Component;
import ui2.SchematicView;

/**
 * Switching converters opened from the circuit list with a non-default Vout: the chosen parts give
 * the textbook duty, inductance and output voltage.
 */
@RunWith(RobolectricTestRunner.class)
public class SwitchingDesignsTest {
    private static final int SW_PWR = 15, BUCK_BASIC = 1, FULL_BRIDGE = 12, BUCK_CONV = 18;

    @Test
    public void buckDesignsFollowVout() throws Exception {
        // Basic buck, Vin 10…36 V, Vout 3.3 V, 10 A, 300 kHz, dImax 20 %, diode 0.5 V.
        final CircuitComponent basic = stage(SW_PWR, BUCK_BASIC, null, null, "3.3");
        final double dMin = 3.8 / 36.5, dMax = 3.8 / 10.5;
        // L = (Vout + Vd)(1 − D) / (ΔI·f) at Vin max
        assertEquals(3.8 * (1 - dMin) / (0.2 * 10 * 300e3), part(basic, "L1"), 1e-9);
        assertTrue(info(basic), info(basic).contains(UnitFormatter.formatNumber(dMin)));
        assertTrue(info(basic), info(basic).contains(UnitFormatter.formatNumber(dMax)));

        // The IC buck's feedback divider sets Vout = Vfb (1 + Rfb1 / Rfb2) with Vfb 0.789 V.
        final CircuitComponent ic = stage(SW_PWR, BUCK_CONV, null, null, "3.3");
        assertEquals(3.3, 0.789 * (1 + part(ic, "Rfb1") / part(ic, "Rfb2")), 0.033);
    }

    @Test
    public void fullBridgePlantFallsPastItsOutputFilter() throws Exception {
        // Voltage mode: flat and in phase well below the L1–Cout pole, falling as 1/f² past it
        final CircuitComponent fb = stage(SW_PWR, FULL_BRIDGE, null, null, "5");
        final double f0 = 1 / (2 * Math.PI * Math.sqrt(part(fb, "L1") * part(fb, "Cout")));
        final Complex[] h = ((Analysis) fb).computeResponse(new Settings(true), new double[] {f0 / 100, f0 * 10}, new Complex[2]);
        assertEquals(0, h[0].phaseDegrees(), 2);
        assertTrue(h[1].magnitude() < h[0].magnitude() / 20);
    }

    @Test
    public void basicBuckDrawsItsSwitchInTheInputRail() throws Exception {
        final SchematicView view = DesignFlowTest.find(DesignFlowTest.design(SW_PWR, BUCK_BASIC).getWindow().getDecorView(), SchematicView.class);
        Bound q1 = null;
        for (Object sheet : (List<?>) field(view, "sheets"))
            for (Object o : (List<?>) sheet)
                if (o instanceof Component && "Q1".equals(((Component) o).getLabel()))
                    q1 = ((Component) o).symbolBounds();
        // drain on the end of the Vin rail (200, 300), source on the switch node wire (300, 300), gate below
        assertEquals(200, q1.minX, 0.5);
        assertEquals(300, q1.maxX, 0.5);
        assertEquals(300, q1.maxY, 0.5);
    }
}
