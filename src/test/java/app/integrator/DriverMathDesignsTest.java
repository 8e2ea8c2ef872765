package app.integrator;

import static org.junit.Assert.assertEquals;
import static com.garsavio.circuitcalculator.DesignFlowTest.collect;
import static com.garsavio.circuitcalculator.DesignFlowTest.field;
import static com.garsavio.circuitcalculator.DesignFlowTest.find;
import static com.garsavio.circuitcalculator.DesignFlowTest.next;
import static com.garsavio.circuitcalculator.DesignFlowTest.openEditor;
import static com.garsavio.circuitcalculator.DesignFlowTest.part;
import static com.garsavio.circuitcalculator.DesignFlowTest.type;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import calc2.AnalysisException;
import calc2.Circuit;
import calc2.CircuitComponent;
import calc2.InfoRow;
import calc2.Message;
import calc2.Network;
import calc2.Solver;
import calc2.UnitFormatter;

import com.garsavio.circuitcalculator.WizardActivity;
import com.garsavio.circuitcalculator.demo.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Driver and math designs opened from the circuit list compute their parts from a typed input. */
@RunWith(RobolectricTestRunner.class)
public class DriverMathDesignsTest {
    private static final int DRIVERS = 3, MATH = 4;

    /** Home screen -> category -> tile -> editor, types the value into the labelled field, Next. */
    private static CircuitComponent design(int category, int tile, int label, String value) throws Exception {
        final WizardActivity wizard = openEditor(category, tile);
        final List<TextView> captions = new ArrayList<>();
        collect(wizard.getFragmentManager().findFragmentById(12345).getView(), TextView.class, captions);
        // the field sits in the row of its label
        for (TextView caption : captions)
            if (caption.getText().toString().equals(wizard.getString(label) + ":"))
                find((View) caption.getParent(), EditText.class).setText(value);
        return ((Circuit) field(next(wizard), "circuit")).getStage(1);
    }

    @Test
    public void capacitiveLoadDriverFollowsTheTypedGain() throws Exception {
        // non-inverting gain 1 + R2/R1, and C1 sized in nanofarads for the 10 nF load
        final CircuitComponent stage = design(DRIVERS, 11, R.string.FltInGain, "2");
        assertEquals(2, 1 + part(stage, "R2") / part(stage, "R1"), 2 * 0.02);
        final double c1 = part(stage, "C1");
        assertTrue("C1 " + c1, c1 > 1e-9 && c1 < 1e-6);
    }

    @Test
    public void summerTakesEveryTypedGain() throws Exception {
        // three inputs at 0, 6 and 12 dB: each gain is R2/R1.i
        final CircuitComponent stage = design(MATH, 0, R.string.AmpInGains, "0 6 12");
        final double[] db = {0, 6, 12};
        for (int i = 0; i < db.length; i++)
            assertEquals(UnitFormatter.dbToRatio(db[i]), part(stage, "R2") / part(stage, "R1." + (i + 1)), 0.02 * UnitFormatter.dbToRatio(db[i]));
        assertEquals(null, stage.findNode("R1.4", true));
    }

    @Test
    public void fullWaveRectifierGivesBothHalvesTheGain() throws Exception {
        final CircuitComponent stage = design(MATH, 12, R.string.AmpInGain, "2");
        final double r1 = part(stage, "R1"), r2 = part(stage, "R2"), r3 = part(stage, "R3"), r4 = part(stage, "R4"), r5 = part(stage, "R5");
        // D1 half, Vin > 0: U1 drives the R2/R4 node, U2 inverts it: R2/R1 R5/R4. D2 half, Vin < 0: Vin/R1 leaves U1's
        // input node through R3 and through R2 + R4, whose far ends sit at U2's equal inputs, and U2
        // gains 1 + R5/(R2 + R4)
        final double d1 = r2 / r1 * r5 / r4, d2 = (1 + r5 / (r2 + r4)) / (r1 * (1 / r3 + 1 / (r2 + r4)));
        assertEquals(2, d1, 2 * 0.01);
        assertEquals(d1, d2, d1 * 1e-9);
        final String shown = ((InfoRow) stage.getSecondaryItems(false).get(0)).value;
        assertTrue(shown, shown.contains(": " + UnitFormatter.formatNumber(d1) + ","));
    }

    @Test
    public void singleSupplyRectifierRefusesAGainItsHalvesCannotShare() throws Exception {
        // the positive half has gain 1 whatever R1 and R2 are: gain 2 ends in the error
        final WizardActivity wizard = type(openEditor(MATH, 13), "Gain", "2");
        wizard.findViewById(R.drawable.ico_wizard_next).performClick();
        assertEquals(null, shadowOf(wizard).getNextStartedActivity());
        assertEquals(wizard.getString(R.string.SchNoSolution), find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class).getText().toString());
        final CircuitComponent stage = design(MATH, 13, R.string.AmpInGain, "1");
        assertEquals(part(stage, "R1"), part(stage, "R2"), 0);
    }

    @Test
    public void adderSubtractorShowsTheGainOfOnePositiveInput() throws Exception {
        // 20 dB on the only positive input against the 0, 3, 6 and 9 dB inverting ones: R4 takes
        // the excess, and the positive gain is 1 + R3·(1/R4 + the sum of 1/R1.i)
        final CircuitComponent stage = design(MATH, 2, R.string.MathAddSubInPosG, "20");
        double g = 1 / part(stage, "R4");
        for (int i = 1; i <= 4; i++)
            g += 1 / part(stage, "R1." + i);
        g = 1 + part(stage, "R3") * g;
        assertEquals(10, g, 0.2);
        final String shown = ((InfoRow) stage.getSecondaryItems(false).get(1)).value;
        assertEquals(UnitFormatter.ratioToDb20(g), Double.parseDouble(shown), 0.01);
    }

    @Test
    public void singleToBalancedDriverTunesRoAndAppliesTheChosenRecord() throws Exception {
        // Tune lists the sets for the series values of Ro, least error first; solving with a
        // record's number puts its parts in the stage
        final CircuitComponent stage = design(DRIVERS, 9, R.string.AmpInGain, "2");
        final List<String[]> rows = new ArrayList<>();
        ((Network) stage).analyze(R.string.TuneLblGainRout, 30, Solver.E96.getValues(), null, null, new Network.Listener() {
            public boolean isDone() { return true; }
            public void onResult(String[] row) { rows.add(row); }
        });
        ((Network) stage).solve(R.string.TuneLblGainRout, rows.get(1), null, null, null);
        assertTrue(rows.get(1)[1].contains("Ro = " + UnitFormatter.formatResistance(part(stage, "Ro")) + "\n"));
    }

    @Test
    public void fullyDifferentialDriverTuningRowsApplyAsShown() throws Exception {
        // each row's gain and output resistance are what its Ro and R2 give once applied
        final CircuitComponent stage = design(DRIVERS, 4, R.string.AmpInGain, "2");
        final List<String[]> rows = new ArrayList<>();
        ((Network) stage).analyze(R.string.TuneLblGainOutImp, 5, Solver.E96.getValues(), null, null, new Network.Listener() {
            public boolean isDone() { return true; }
            public void onResult(String[] row) { rows.add(row); }
        });
        for (String[] row : rows) {
            ((Network) stage).solve(R.string.TuneLblGainOutImp, row, Solver.E96.getValues(), null, null);
            assertTrue(String.join(" | ", row), ((InfoRow) stage.getSecondaryItems(false).get(0)).value.contains(row[2] + ","));
            assertEquals(row[3], ((InfoRow) stage.getSecondaryItems(false).get(1)).value);
        }
    }

    @Test
    public void fullyDifferentialDriverRefusesRoOfMoreThanHalfRout() throws Exception {
        // R3 = R2/(1 - 2 Ro/Rout) is negative for Ro 30 against Rout 50
        final WizardActivity wizard = type(openEditor(DRIVERS, 4), "Ro", "30");
        wizard.findViewById(R.drawable.ico_wizard_next).performClick();
        assertEquals(null, shadowOf(wizard).getNextStartedActivity());
        assertEquals(wizard.getString(R.string.DrvExRoMustLessThan1, UnitFormatter.formatResistance(25)), find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class).getText().toString());
    }

    @Test
    public void rangeConverterShiftsALevelAtUnitSlope() throws Exception {
        // common input, 0..1 V onto 1..2 V: R2/(R1 + R2) = 1/2 and 1 + R4/R3 = 2, Vref 1 V
        final OpAmpCircuit c = new OpAmpCircuit(1);
        final Message sch = (Message) c.getContext().get("Sch");
        sch.payload = sch.args[1];
        final String[] in = {"Vimin", "0", "Vimax", "1", "Vomin", "1", "Vomax", "2"};
        for (int i = 0; i < in.length; i += 2)
            ((Message) c.getContext().get(in[i])).payload = in[i + 1];
        c.calculate(c.getContext());
        c.computeTable(Solver.E24.getValues(), null, null);
        assertEquals(UnitFormatter.formatVolts(1), ((InfoRow) c.getSecondaryItems(false).get(0)).value);
        assertEquals(UnitFormatter.formatVolts(2), ((InfoRow) c.getSecondaryItems(false).get(1)).value);
    }

    @Test
    public void weightedSummerRefusesMoreWeightsThanInputs() throws Exception {
        // two input voltages, three weights
        final WeightedCurrentSummator c = new WeightedCurrentSummator(1);
        ((Message) c.getContext().get("W")).payload = "50 30 20";
        try {
            c.calculate(c.getContext());
            fail();
        } catch (AnalysisException expected) {
        }
    }
}
