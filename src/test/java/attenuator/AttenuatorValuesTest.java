package attenuator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.garsavio.circuitcalculator.DesignFlowTest.field;
import static com.garsavio.circuitcalculator.DesignFlowTest.info;
import static com.garsavio.circuitcalculator.DesignFlowTest.next;
import static com.garsavio.circuitcalculator.DesignFlowTest.openEditor;
import static com.garsavio.circuitcalculator.DesignFlowTest.part;
import static com.garsavio.circuitcalculator.DesignFlowTest.type;

import calc2.CircuitComponent;
import calc2.ComponentValue;
import calc2.Message;
import calc2.UnitFormatter;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Resistive Pi attenuator against hand-computed values. Att is source EMF over load voltage, so
 * with matched ends the power loss is L = (Att/2)^2 Zout/Zin, and
 * R2 = (L-1)/2 sqrt(Zin Zout / L), R1 = 1 / ((L+1)/(Zin (L-1)) - 1/R2), R3 likewise with Zout.
 */
@RunWith(RobolectricTestRunner.class)
public class AttenuatorValuesTest {

    private static double[] exact(CircuitComponent c, String att, String zin, String zout) throws Exception {
        ((Message) c.getContext().get("Att")).payload = att;
        ((Message) c.getContext().get("In")).payload = zin;
        ((Message) c.getContext().get("Out")).payload = zout;
        c.calculate(c.getContext());
        c.computeTable(null, null, null);
        double[] r = new double[3];
        for (Object o : c.getPrimaryItems(false)) {
            ComponentValue v = (ComponentValue) o;
            if (v.name.matches("R[123]")) r[v.name.charAt(1) - '1'] = v.secondaryValue;
        }
        return r;
    }

    /** 50 Ω both ends, Att 4 (6.02 dB of loss): L = 4, R2 = 37.5, R1 = R3 = 150. */
    @Test
    public void piAttenuatorEqualImpedances() throws Exception {
        double[] r = exact(AttenuatorType.PIRaltatec.getCircuit(), "4", "50", "50");
        assertEquals(150, r[0], 1e-9);
        assertEquals(37.5, r[1], 1e-9);
        assertEquals(150, r[2], 1e-9);
    }

    /** The defaults, 6× between 120 Ω and 75 Ω: L = 5.625, R1 = 888, R2 = 92.5, R3 = 120.652. */
    @Test
    public void piAttenuatorUnequalImpedances() throws Exception {
        double[] r = exact(AttenuatorType.PIRaltatec.getCircuit(), "6", "120", "75");
        assertEquals(888, r[0], 1e-6);
        assertEquals(92.5, r[1], 1e-9);
        assertEquals(120.6522, r[2], 1e-4);
    }

    /** Bridged T at Att 2, the least the editor takes: R2 open and R3 0 leave Att = (Z + Z)/Z. */
    @Test
    public void bridgedTAtAttTwoIsStraightThrough() throws Exception {
        final CircuitComponent stage = ((calc2.Circuit) field(next(type(openEditor(1, 3), "Att", "2", "Z", "600")), "circuit")).getStage(1);
        assertEquals(Double.POSITIVE_INFINITY, part(stage, "R2"), 0);
        assertEquals(0, part(stage, "R3"), 0);
        final String shown = info(stage);
        assertTrue(shown, shown.startsWith(TheApp.formatString(R.string.SchVal2, UnitFormatter.formatNumber(2), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(2)))));
        assertTrue(shown, shown.contains(UnitFormatter.formatResistance(600)));
    }

    /** Ladder tuned from R3 = 1180 Ω at 1.5 dB (E96): the row's R1 is the candidate 226 Ω, not the ideal 222.4 Ω. */
    @Test
    public void logLadderTuningRowAppliesSeriesR1() throws Exception {
        final CircuitComponent c = AttenuatorType.ResLogAttLadder.getCircuit();
        final double[] e96 = calc2.Solver.E96.getValues();
        c.calculate(c.getContext());
        c.computeTable(e96, null, null);
        final List<String[]> rows = new ArrayList<>();
        ((calc2.Network) c).analyze(R.string.TuneLblAttStep, 1180, e96, null, null, new calc2.Network.Listener() {
            public boolean isDone() { return false; }
            public void onResult(String[] row) { rows.add(row); }
        });
        ((calc2.Network) c).solve(R.string.TuneLblAttStep, rows.get(0), e96, null, null);
        assertEquals(226, part(c, "R1"), 0);
    }
}
