package com.garsavio.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Looper;
import android.widget.ListView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.garsavio.circuitcalculator.demo.R;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

    private ToolsActivity activity;

    private Fragment shown() {
        activity.getFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getFragmentManager().findFragmentById(R.id.CalcContainer);
    }

    /** Text of the last popup (UiHelper shows error messages as a dialog holding one TextView). */
    private static String dialogText() {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        android.view.View v = d == null ? null : d.findViewById(android.R.id.content);
        return v == null ? null : findText(v);
    }

    private static String findText(android.view.View v) {
        if (v instanceof android.widget.TextView) return ((android.widget.TextView) v).getText().toString();
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                String t = findText(((android.view.ViewGroup) v).getChildAt(i));
                if (t != null) return t;
            }
        return null;
    }

    /** Reads a private field (test access to what a view or symbol shows). */
    private static Object field(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException ignore) {}
        throw new NoSuchFieldException(name);
    }

    private static <T> T find(android.view.View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                T t = find(((android.view.ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        return null;
    }

    /** The element named so on the first sheet of the fragment's schematic. */
    private static Object element(Fragment f, String name) throws Exception {
        ArrayList sheets = (ArrayList) field(find(f.getView(), ui2.SchematicView.class), "sheets");
        for (Object e : (ArrayList) sheets.get(0)) {
            if (e instanceof schematic.Labeled && name.equals(((schematic.Labeled) e).getLabel())) return e;
            if (e instanceof schematic.TextLabel && name.equals(((schematic.TextLabel) e).name)) return e;
        }
        throw new AssertionError("no element " + name);
    }

    /** The text a label shows, or the value a symbol shows. */
    private static String shownText(Fragment f, String name) throws Exception {
        Object e = element(f, name);
        if (e instanceof schematic.TextLabel) return ((schematic.TextLabel) e).getText();
        if (e instanceof schematic.Dimension) return ((schematic.Dimension) e).getValue();
        return (String) field(e, "value");
    }

    /** Taps the symbol, types the value into the dialog that opens and presses OK; returns the value offered. */
    private static String enter(Fragment f, String name, String value) throws Exception {
        ((ui2.SchematicView.SchematicListener) f).onElementTapped(0, (schematic.SchematicElement) element(f, name));
        android.app.AlertDialog d = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        android.widget.EditText edit = find(d.getWindow().getDecorView(), android.widget.EditText.class);
        String offered = edit.getText().toString();
        edit.setText(value);
        d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return offered;
    }

    private Fragment openTool(CircuitTool tool) {
        open();
        activity.showCalc(tool);
        return shown();
    }

    private void open() {
        activity = Robolectric.buildActivity(ToolsActivity.class).setup().get();
    }

    @Test
    public void listShowsFeaturedToolsAndEveryToolOpens() {
        open();
        Fragment list = shown();
        assertTrue(list instanceof ToolListFragment);
        ListView lv = ((ToolListFragment) list).getListView();
        assertEquals(11, lv.getAdapter().getCount());
        assertEquals(CircuitTool.LedResistor, lv.getAdapter().getItem(10));

        assertEquals(74, CircuitTool.values().length);
        ArrayList<String> failures = new ArrayList<>();
        for (CircuitTool tool : CircuitTool.values()) {
            try {
                int dialogs = ShadowDialog.getShownDialogs().size();
                activity.showCalc(tool);
                Fragment f = shown();
                assertNotNull(tool.name(), f.getView());
                if (ShadowDialog.getShownDialogs().size() != dialogs)
                    failures.add(tool.name() + ": message " + dialogText());
            } catch (Throwable t) {
                failures.add(tool.name() + ": " + t);
            }
        }
        assertTrue(failures.size() + " tools failed:\n" + String.join("\n", failures), failures.isEmpty());
    }

    private static void assertShows(String expected, String shown) {
        // values and units are parted by a no-break space
        assertTrue("expected " + expected + " in " + shown, shown != null && shown.replace('\u00a0', ' ').contains(expected));
    }

    @Test
    public void ledResistorFollowsSupply() throws Exception {
        Fragment f = openTool(CircuitTool.LedResistor);
        enter(f, "V", "12");
        // R = (12 - 1.5 V) / 5 mA = 2100 ohm -> nearest E24 value 2.2k; I = 10.5 / 2200 = 4.77 mA;
        // resistor power 10.5^2 / 2200 = 50.1 mW
        assertShows("2.2", shownText(f, "R"));
        assertShows("4.77", shownText(f, "I"));
        assertShows("50.1", shownText(f, "W"));
        // the toolbar's reset brings back the defaults (5 V: 700 ohm -> 680)
        activity.findViewById(R.drawable.ico_reset).performClick();
        assertShows("680", shownText(f, "R"));
    }

    @Test
    public void parallelAndSeries() throws Exception {
        Fragment f = openTool(CircuitTool.ParallelSeries);
        enter(f, "RP1", "1500");   // 1500 || 1000 = 600
        enter(f, "RS1", "2200");   // 2200 + 1000 = 3.2k
        assertShows("600", shownText(f, "RP"));
        assertShows("3.2", shownText(f, "RS"));
    }

    @Test
    public void rcTransient() throws Exception {
        Fragment f = openTool(CircuitTool.PassiveRC);
        enter(f, "R", "1000");
        enter(f, "C", "1u");
        // tau = 1 k * 1 uF = 1 ms; fc = 1 / (2 pi tau) = 159.2 Hz; |Zc(fc)| = R = 1 k
        assertShows("159.2", shownText(f, "F"));
        assertShows(": 1 ", shownText(f, "T"));
        assertShows("j 1 ", shownText(f, "Z"));
    }

    @Test
    public void skinDepthOfCopper() throws Exception {
        Fragment f = openTool(CircuitTool.SkinDepth);
        ui2.ChartView chart = find(f.getView(), ui2.ChartView.class);
        String info = java.util.Arrays.toString((String[]) field(((ArrayList) field(chart, "annotations")).get(1), "lines"));
        // delta = sqrt(rho / (pi f mu0)), rho(Cu) = 1.68e-8: 2063 um at 1 kHz, 65.23 um at 1 MHz
        assertShows("2063", info);
        assertShows("65.23", info);
    }

    @Test
    public void surfaceMicrostripImpedance() throws Exception {
        Fragment f = openTool(CircuitTool.ImpSurfaceMicrostrip);
        android.widget.EditText width = f.getView().findViewById(5), imp = f.getView().findViewById(4);
        assertEquals("50", imp.getText().toString());
        width.requestFocus();
        width.setText("300");
        // Wheeler with thickness correction, w 300, h 100, t 35 um, er 4.3: 35.74 ohm
        assertEquals("35.74", imp.getText().toString());
    }

    @Test
    public void emptyOrZeroInputShowsTheToolsMessage() {
        Fragment f = openTool(CircuitTool.Jitter);
        android.widget.EditText oversampling = f.getView().findViewById(2);
        oversampling.setText("");
        oversampling.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        assertEquals(activity.getString(R.string.MsgEmptyStr), dialogText());
        oversampling.setText("0");
        oversampling.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        assertEquals(activity.getString(R.string.CalcMsgInvalidInput), dialogText());
    }

    @Test
    public void newToolsCompute() throws Exception {
        // Ratio 2 in E24: 1.0/2.0, 1.1/2.2 ... are exact, so the best pairs have no error
        ArrayList<RatioFragment.Pair> pairs = RatioFragment.findPairs(2, calc2.Solver.E24);
        assertEquals(RatioFragment.PAIR_COUNT, pairs.size());
        assertEquals(0, pairs.get(0).error, 1e-12);
        assertEquals(2, pairs.get(0).r2 / pairs.get(0).r1, 1e-12);
        // SWR 2: |G| = 1/3, RL = 9.54 dB, ML = 0.512 dB
        double g = ReflectionLossesFragment.reflectionCoefficient(2);
        assertEquals(1 / 3.0, g, 1e-12);
        assertEquals(9.542, ReflectionLossesFragment.returnLoss(g), 1e-3);
        assertEquals(0.5115, ReflectionLossesFragment.mismatchLoss(g), 1e-4);
        // Half-wave dipole at 100 MHz, 5 mm wire: lambda 2997.9 mm, K 0.961, L = lambda/2 K = 1440.5 mm, arm 720.3 mm
        Fragment f = openTool(CircuitTool.HalfWaveDipoleAntenna);
        assertShows("1441", shownText(f, "L"));
        assertShows("720.3", shownText(f, "A"));
        Fragment r = openTool(CircuitTool.ReflectionLosses);
        android.widget.EditText swr = r.getView().findViewById(1);
        swr.setText("0.5");
        ((android.view.View.OnClickListener) r).onClick(null);
        assertEquals(activity.getString(R.string.SchExMustNotLessThan1, "1"), dialogText());
    }

    @Test
    public void aToolNamedInTheIntentOpensThatTool() {
        // as the search, Recently Used and a design's Resources start it: LogScale is not featured
        activity = Robolectric.buildActivity(ToolsActivity.class,
                new android.content.Intent().putExtra("calc", CircuitTool.LogScale.name())).setup().get();
        assertEquals(CircuitTool.LogScale.createFragment().getClass(), shown().getClass());
    }

    @Test
    public void airCoreInductorTakesTheTypedInductance() throws Exception {
        Fragment f = openTool(CircuitTool.AirCoreInductor);
        String turns = shownText(f, "T");
        enter(f, "I", "100u");
        // the turns follow, and the inductance computed from them is the one typed
        assertShows("100 ", shownText(f, "I"));
        assertTrue(!turns.equals(shownText(f, "T")));
    }

    @Test
    public void tappingATextLabelOpensItsValueDialog() throws Exception {
        Fragment f = openTool(CircuitTool.SlewRate);
        String slew = shownText(f, "S");
        enter(f, "F", "50k");
        assertShows("50", shownText(f, "F"));
        assertTrue(!slew.equals(shownText(f, "S")));
    }

    @Test
    public void bulkCapacitorFindsMinFromATypedCapacitance() throws Exception {
        Fragment f = openTool(CircuitTool.BulkCap);
        assertShows("200 μF", enter(f, "C", "300u"));
        // 2P·t / (Pk² − Min²) = 300 µF, t = 1/(4f) + asin(Min/Pk)/(2πf), Pk 119.21 V, 47 Hz, 100 W:
        // Min 92.98 V; conduction 2.29 ms, so the line current is 0.9426 A / √(3·47·2.29 ms/2) = 2.35 A
        assertShows("93 V", shownText(f, "Min"));
        assertShows("2.35 A", shownText(f, "I"));
    }

    @Test
    public void distributedLabelsTakeTypedValuesInEveryMode() throws Exception {
        Fragment f = openTool(CircuitTool.RichardsTransformation);
        android.widget.Spinner modes = (android.widget.Spinner) field(f, "typeSelector");
        for (int m = 0; m < modes.getCount(); m++) {
            modes.setSelection(m);
            shadowOf(Looper.getMainLooper()).idle();
            enter(f, "Z", "75");
            assertShows("75 Ω", shownText(f, "Z"));
            if (m < 2) { // capacitance/inductance and stepped impedance also have E and W
                enter(f, "E", "30");
                assertShows(": 30°", shownText(f, "E"));
                enter(f, "W", "0.1"); // 0.1 wavelength is 36°
                assertShows(": 36°", shownText(f, "E"));
            }
            if (m == 0) // ZC1 = Z·tan(E)/C1 = 75 · tan 36° / 1
                assertShows("54.49", shownText(f, "ZC1"));
        }
    }

    @Test
    public void theValueDialogOffersTheValueAsShownAndReadsItBack() throws Exception {
        Fragment f = openTool(CircuitTool.SlewRate);
        // S = 2π · 20 kHz · √2 · 7.75 V = 1.377 V/μs; typed back as shown, F = S / (2π·√2·V) stays
        String slew = shownText(f, "S");
        assertEquals(slew, enter(f, "S", slew));
        assertEquals(slew, shownText(f, "S"));
        assertShows("20 kHz", shownText(f, "F"));
        assertShows("20 kHz", enter(f, "F", "20 kHz"));
        assertEquals(slew, shownText(f, "S"));
        // a stopband frequency too, not a number rounded to 3 digits
        f = openTool(CircuitTool.LowpassFltParams);
        String stop = shownText(f, "S");
        assertShows("11.29 MHz", enter(f, "S", "11.29 MHz"));
        assertShows("11.29 MHz", stop);
        assertEquals(stop, shownText(f, "S"));
    }

    @Test
    public void optoDiodeCurrentIsTheCurrentThroughRd() throws Exception {
        Fragment f = openTool(CircuitTool.CompensationOptoDiodeMaxRes);
        // Id on Vout's wire = Vrd / Rd = Ic / CTR + Ibias = 4.7 V / 20k / 0.8 + 1 mA = 1.294 mA;
        // P(Rd) = 8.3 V * 1.294 mA = 10.7 mW
        assertShows("1.29 mA", shownText(f, "Id"));
        assertShows("10.7 mW", (String) field(((Object[]) field(element(f, "Rd"), "labels"))[0], "value"));
        enter(f, "Vout", "24");
        enter(f, "CTR", "0.5");
        enter(f, "Rbias", "2.2k");
        // 0.235 mA / 0.5 + 1.2 V / 2.2k = 1.015 mA; P(Rd) = 20.3 V * 1.015 mA = 20.6 mW
        assertShows("1.02 mA", shownText(f, "Id"));
        assertShows("20.6 mW", (String) field(((Object[]) field(element(f, "Rd"), "labels"))[0], "value"));
    }

    @Test
    public void aPartEditedTwiceKeepsTheTotal() throws Exception {
        Fragment f = openTool(CircuitTool.ParallelSeries);
        enter(f, "RP1", "1500");   // 1500 || 1000 = 600
        enter(f, "RP1", "3000");   // 3000 || 1000 = 750
        assertShows("750", shownText(f, "RP"));
    }

    @Test
    public void zeroDbuIsAValidLevel() throws Exception {
        Fragment f = openTool(CircuitTool.SlewRate);
        enter(f, "D", "0");        // 0 dBu = 0.7746 V rms
        assertShows("775 mV", shownText(f, "V"));
    }

    @Test
    public void hornAntennaBandIsInGigahertz() throws Exception {
        // 2445 MHz: lambda 122.6 mm, band c / (lambda 0.9 / 0.75) ... c / (lambda 0.6 / 0.75) = 2.037 ... 3.056 GHz
        Fragment f = openTool(CircuitTool.HornAntenna);
        assertShows("2.037 GHz", shownText(f, "F"));
        assertShows("3.056 GHz", shownText(f, "F"));
    }

    @Test
    public void coupledInductorsInParallel() throws Exception {
        Fragment f = openTool(CircuitTool.CoupledInd);
        enter(f, "K", "0.5");
        enter(f, "L2", "4u");      // M = 0.5 * 2 uH = 1 uH; P = (L1 L2 - M^2) / (L1 + L2 - 2M) = 3 / 3 = 1 uH
        assertShows("1 μH", shownText(f, "P"));
        enter(f, "P", "2u");       // between L1 and L2: no M gives it, but nothing becomes NaN
        assertTrue(!shownText(f, "M").contains("NaN"));
    }

    @Test
    public void resetOnTheToolListAndRotationKeepTheScreen() throws Exception {
        open();
        activity.findViewById(R.drawable.ico_reset).performClick(); // the list is no calculator
        assertTrue(shown() instanceof ToolListFragment);
        org.robolectric.android.controller.ActivityController<ToolsActivity> c = Robolectric.buildActivity(ToolsActivity.class).setup();
        activity = c.get();
        activity.showCalc(CircuitTool.SlewRate);
        shown();
        activity = c.recreate().get(); // a rotation keeps the open tool
        assertEquals(CircuitTool.SlewRate.createFragment().getClass(), shown().getClass());
    }

    @Test
    public void theLastToolShownOpensAgain() {
        org.robolectric.android.controller.ActivityController<ToolsActivity> c = Robolectric.buildActivity(ToolsActivity.class).setup();
        activity = c.get();
        activity.showCalc(CircuitTool.SlewRate);
        shown();
        c.pause().stop().destroy();
        open(); // the tools tab passes no "calc" extra
        assertEquals(CircuitTool.SlewRate.createFragment().getClass(), shown().getClass());
    }

    @Test
    public void yagiStackingDistanceIsLambdaOverTwoSinHalfBeam() throws Exception {
        Fragment f = openTool(CircuitTool.YagiUdaDL6WUAntenna);
        StringBuilder all = new StringBuilder();
        for (Object e : (ArrayList) ((ArrayList) field(find(f.getView(), ui2.SchematicView.class), "sheets")).get(0))
            if (e instanceof schematic.TextLabel) all.append(((schematic.TextLabel) e).getText()).append('\n');
        // 430 MHz: lambda 697.2 mm; beams 54.1 and 69.68 degrees; D = lambda / (2 sin(theta/2))
        assertShows("766.5 mm", all.toString());
        assertShows("610.2 mm", all.toString());
    }

    @Test
    public void miterWidthReproducesTheTypedA() throws Exception {
        Fragment f = openTool(CircuitTool.MicrostripMiter);
        enter(f, "A", "0.03");
        // A = W (2 M - 1), M = 0.52 + 0.65 exp(-1.35 W/H), H 100 um: W = 749 um near the 500 um before
        assertShows("0.749 mm", shownText(f, "W"));
        assertShows("0.03 mm", shownText(f, "A"));
        enter(f, "W", "0.2"); // W/H = 2, where A falls as W rises: A = 25.47 um
        enter(f, "A", "0.0255"); // the root nearest 200 um, not 27 um or 634 um
        assertShows("0.1998 mm", shownText(f, "W"));
    }

    @Test
    public void padLayoutKeepsEightTwiceSeven() throws Exception {
        Fragment f = openTool(CircuitTool.PadLayout);
        enter(f, "5", "3"); // keeps 3 = 1: 7 = 2, 8 = 4, 9 = 5
        enter(f, "9", "7"); // keeps 5 = 3: 3 = 2, 8 = 5 + 3 = 5, 7 = 8 / 2 = 2.5
        assertEquals("2.5", shownText(f, "7"));
        assertEquals("5", shownText(f, "8"));
    }

    @Test
    public void gateTurnOffFallsFromTheDriveToThePlateauThenToTheThreshold() throws Exception {
        Fragment f = openTool(CircuitTool.UnresonantGateDriving);
        // Ciss discharges through Roff + Rgate: 4.5 V to the 2.6 V plateau, across it with Qgd, then to 2.3 V
        double rc = 1.14e-8 * ((Double) field(f, "roff") + 0.9);
        double plateau = 2.1e-8 * rc / 1.14e-8 / 2.6;
        assertEquals(plateau + rc * Math.log(2.6 / 2.3), (Double) field(f, "toffLow"), 1e-15);
        assertEquals(plateau + rc * Math.log(4.5 / 2.3), (Double) field(f, "toffHigh"), 1e-15);
    }
}
