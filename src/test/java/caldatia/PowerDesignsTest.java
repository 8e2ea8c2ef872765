package caldatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static com.garsavio.circuitcalculator.DesignFlowTest.field;
import static com.garsavio.circuitcalculator.DesignFlowTest.next;
import static com.garsavio.circuitcalculator.DesignFlowTest.openEditor;
import static com.garsavio.circuitcalculator.DesignFlowTest.part;
import static com.garsavio.circuitcalculator.DesignFlowTest.stage;
import static com.garsavio.circuitcalculator.DesignFlowTest.type;

import android.content.Intent;
import android.widget.EditText;

import app.circuit.power.PowerTopology;
import calc2.Circuit;
import calc2.CircuitComponent;
import calc2.InfoRow;
import calc2.Message;
import calc2.Schematic;
import calc2.Solver;
import calc2.UnitFormatter;
import circuit.compensation.CompensatorType;

import com.garsavio.circuitcalculator.ConverterEditorActivity;
import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The power categories of the circuit list: switching converters, linear power circuits and loop
 * compensators.
 */
@RunWith(RobolectricTestRunner.class)
public class PowerDesignsTest {

    /** Builds the design of one list entry and runs it the way the schematic screen does. */
    static CircuitComponent compute(Schematic entry) throws Exception {
        final CircuitComponent c = entry.getCircuit();
        c.calculate(c.getContext());
        c.computeTable(Solver.E24.getValues(), Solver.E12.getValues(), Solver.E12.getValues());
        return c;
    }

    private static void checkCategory(Class<? extends Enum> category) throws Exception {
        for (Enum constant : category.getEnumConstants()) {
            final String name = category.getSimpleName() + "." + constant.name();
            final Schematic entry = (Schematic)constant;
            assertFalse(name, entry.getComponents().isEmpty());
            final CircuitComponent c = compute(entry);
            // Each model names the constant that registers it.
            assertSame(name, constant, c.type);
            assertFalse(name, c.collectValues(false).isEmpty());
            assertNotNull(name, c.getSecondaryItems(false));
        }
    }

    @Test
    public void everyDesignBuildsAndComputesFromDefaults() throws Exception {
        checkCategory(ConverterTopology.class);
        checkCategory(PowerTopology.class);
        checkCategory(CompensatorType.class);
    }

    @Test
    public void buckPolesMatchHandValues() throws Exception {
        final Analysis buck = (Analysis)compute(ConverterTopology.BuckBasic);
        // Voltage mode: LC double pole 1 / (2π·√(7.7854 µH · 16.667 µF)) = 13.972 kHz.
        assertEquals(13971.9, buck.getYValues(new Settings(true))[0], 1.0);
        // The Cout ESR is sized to the reactance at fsw, so the ESR zero sits at fsw = 300 kHz.
        assertEquals(300e3, buck.getXValues(new Settings(true))[0], 1.0);
    }

    @Test
    public void sepicRippleFollowsTheChosenInductor() throws Exception {
        // 6…16 V to 12 V at 600 kHz, coupled windings (single and dual output): Fsw is that of the
        // rounded Rt, Rt = (85500 / f[kHz] − 1) kΩ, and the ripple ΔI = Vin·D / (2·L1·f) at 16 V
        for (int tile : new int[] {20, 22}) {
            final Circuit circuit = (Circuit)field(next(type(openEditor(15, tile), "Vinmin", "6", "Vinmax", "16", "Vout", "12", "Fsw", "600")), "circuit");
            final ConverterModel c = (ConverterModel)circuit.getStage(circuit.getLastIndex());
            final double f = 85500e3 / (part(c, "Rt") / 1000 + 1), d = 12.5 / (16 - c.params.switchLoss + 12.5);
            assertEquals(f, shown(c, R.string.PwrConvFsw), f / 1000);
            assertEquals(16 * d / (2 * part(c, "L1") * f), shown(c, R.string.PwrConvIripple), 1e-3);
        }
    }

    @Test
    public void icConvertersAutoFswKeepsTheMinimumOnAndOffTimes() throws Exception {
        // 24…36 V to 1.2 V, Fsw "auto": half the highest frequency the part's minimum on-time allows
        // at 36 V, D = (1.2 + 0.5) / (36 − Vsw + 0.5), then that of the rounded Rt
        final Circuit circuit = (Circuit)field(next(type(openEditor(15, 18), "Vinmin", "24", "Vinmax", "36", "Vout", "1.2")), "circuit");
        final ConverterModel c = (ConverterModel)circuit.getStage(circuit.getLastIndex());
        final double d = 1.7 / (36 - c.params.switchLoss + 0.5), f = shown(c, R.string.PwrConvFsw);
        assertEquals(85500e3 / (part(c, "Rt") / 1000 + 1), f, f / 1000);
        assertEquals(d / c.params.onTime / 2, f, f / 50);
        // CukConv at its defaults: the minimum off-time at the lowest input sets it, 791.7 kHz
        final Circuit cuk = (Circuit)field(next(openEditor(15, 21)), "circuit");
        assertEquals(791.7e3, shown(cuk.getStage(cuk.getLastIndex()), R.string.PwrConvFsw), 100);
        // CaldatiaConv 6…7 V to 5 V: half of what the on-time allows at 7 V, 1.035 MHz, is below the
        // part's highest 2 MHz and stands; Rt 85500 / 1035 − 1 = 81.6k rounds to 82.5k, 1.024 MHz
        final CircuitComponent sepic = stage(15, 20, "6", "7");
        assertEquals(82.5e3, part(sepic, "Rt"), 1);
        assertEquals(1.024e6, shown(sepic, R.string.PwrConvFsw), 1e3);
        // A part saved in the converter editor with 1 MHz for both frequencies runs at 1 MHz
        final Intent edit = new Intent().putExtra("path", "buck_zeta_sw.txt").putExtra("name", "LT8471/QFN28")
                .putExtra("converter", RegulatorSpec.findPart("buck_zeta_sw.txt", "LT8471/QFN28"));
        final ConverterEditorActivity editor = Robolectric.buildActivity(ConverterEditorActivity.class, edit).setup().get();
        final EditText spec = (EditText)field(editor, "paramsEdit");
        spec.setText(spec.getText().toString().replace("minF:0.1MHz;maxF:2MHz", "minF:1MHz;maxF:1MHz"));
        editor.findViewById(R.string.BtnPopSave).performClick();
        assertEquals(1e6, shown(stage(15, 18), R.string.PwrConvFsw), 1e3);
    }

    /** The value of the Information row with this label. */
    private static double shown(CircuitComponent c, int label) {
        for (Object o : c.getSecondaryItems(false))
            if (((InfoRow)o).label.equals(TheApp.getStringById(label)))
                return UnitFormatter.parseValue(((InfoRow)o).value);
        throw new AssertionError(TheApp.getStringById(label));
    }

    @Test
    public void fixedInputFillsBothInputCorners() throws Exception {
        // Vinmin = Vinmax: the single pass at that voltage is both the low and the high corner
        for (Schematic entry : new Schematic[] {ConverterTopology.BoostBasic, ConverterTopology.BuckBasic}) {
            final CircuitComponent c = entry.getCircuit();
            ((Message) c.getContext().get("Vinmax")).payload = ((Message) c.getContext().get("Vinmin")).payload;
            c.calculate(c.getContext());
            c.computeTable(Solver.E24.getValues(), Solver.E12.getValues(), Solver.E12.getValues());
            final String min = entry == ConverterTopology.BoostBasic ? "inputPowerMin" : "inputPowerAtVinMin";
            final double power = (Double) field(c, min);
            assertEquals(power, (Double) field(c, min.replace("Min", "Max")), 1e-9);
        }
    }

    @Test
    public void capacitorRippleAddsReactanceAndEsrInQuadrature() {
        // 1 A at 100 kHz through 10 µF (Xc = 0.159 Ω) with 0.1 Ω ESR: 1 A · √(Xc² + ESR²) = 0.188 V
        assertEquals(Math.hypot(1 / (2 * Math.PI * 1e5 * 10e-6), 0.1), ConverterModel.capacitorRmsCurrent(1e5, 1, 10e-6, 0.1), 1e-9);
    }

    @Test
    public void partEntryKeepsKeysPastTheTwentySecond() throws Exception {
        // All 24 keys: N, Vd and Tr come after the 22nd field
        final RegulatorSpec spec = RegulatorSpec.checkEntry("P=minF:0.1MHz;maxF:2MHz;minVin:2.5V;maxVin:50V;swR:0.2;swI:2.1A;swV:50V;swVe:-60V;"
                + "OnTime:220ns;OffTime:170ns;Vfb:0.789V;Ib:0;invVfb:-0.788V;invIb:0;Ven:1.265V;Vsh:1.13V;gapVen:0.1V;Ren2:0;RtK:85500;RtP:-1;RtM:-1;N:0.82;Vd:0.4V;Tr:44");
        assertEquals(0.82, spec.efficiency, 1e-9);
        assertEquals(0.4, spec.vd, 1e-9);
        assertEquals(44, spec.thermalR, 1e-9);
    }

    @Test
    public void flybackRhpZeroMatchesHandValue() throws Exception {
        final Analysis flyback = (Analysis)compute(ConverterTopology.FlybackBasic);
        // DCM right-half-plane zero at Vin = 37 V, n = 6.727, Io = 2 A, Lm = 77.78 µH, Vo + Vd = 5.5 V:
        // n·Vin / (2π·Io·(1 + (Vo + Vd)·n/Vin)·Lm) = 248.9 / (4π · 2.0000 · 77.78e-6) = 127.33 kHz.
        final double[] zeros = flyback.getXValues(new Settings(false));
        assertEquals(2, zeros.length);
        assertEquals(127328, zeros[1], 5);
        assertEquals("Frhpz", flyback.getUnits(new Settings(false))[1]);
    }
}
