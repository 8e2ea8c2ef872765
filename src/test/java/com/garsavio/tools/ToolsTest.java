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
        return e instanceof schematic.TextLabel ? ((schematic.TextLabel) e).getText() : (String) field(e, "value");
    }

    /** Taps the symbol, types the value into the dialog that opens and presses OK. */
    private static void enter(Fragment f, String name, String value) throws Exception {
        ((ui2.SchematicView.SchematicListener) f).onElementTapped(0, (schematic.SchematicElement) element(f, name));
        android.app.AlertDialog d = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        find(d.getWindow().getDecorView(), android.widget.EditText.class).setText(value);
        d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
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

    @Test
    public void ledResistorFollowsSupply() throws Exception {
        Fragment f = openTool(CircuitTool.LedResistor);
        enter(f, "V", "12");
        // R = (12 - 1.5) / 5 mA = 2100 -> E24 2200; I = 10.5 / 2200 = 4.77 mA; P(R) = 10.5^2 / 2200 = 50.1 mW
        System.out.println("LED I=" + shownText(f, "I") + " W=" + shownText(f, "W") + " R=" + shownText(f, "R"));
    }

    @Test
    public void parallelAndSeries() throws Exception {
        Fragment f = openTool(CircuitTool.ParallelSeries);
        enter(f, "RP1", "1500");
        enter(f, "RS1", "2200");
        System.out.println("RP=" + shownText(f, "RP") + " RS=" + shownText(f, "RS"));
    }

    @Test
    public void rcTransient() throws Exception {
        Fragment f = openTool(CircuitTool.PassiveRC);
        enter(f, "R", "1000");
        enter(f, "C", "1u");
        System.out.println("F=" + shownText(f, "F") + " T=" + shownText(f, "T") + " Z=" + shownText(f, "Z"));
    }

    @Test
    public void skinDepth() throws Exception {
        Fragment f = openTool(CircuitTool.SkinDepth);
        ui2.ChartView chart = find(f.getView(), ui2.ChartView.class);
        for (Object a : (ArrayList) field(chart, "annotations"))
            System.out.println("SKIN " + java.util.Arrays.toString((String[]) field(a, "lines")));
    }

    @Test
    public void microstrip() throws Exception {
        Fragment f = openTool(CircuitTool.ImpSurfaceMicrostrip);
        android.widget.EditText width = f.getView().findViewById(5), imp = f.getView().findViewById(4);
        System.out.println("MS default " + imp.getText());
        width.requestFocus();
        width.setText("300");
        System.out.println("MS " + imp.getText());
    }
}
