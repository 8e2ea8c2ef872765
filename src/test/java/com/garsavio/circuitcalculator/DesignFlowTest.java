package com.garsavio.circuitcalculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import calc2.Circuit;
import calc2.CircuitComponent;
import calc2.ComponentValue;
import calc2.Solver;
import calc2.UnitFormatter;

import com.garsavio.circuitcalculator.demo.R;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import ui2.DataTableView;

/** From the start through the wizard to the computed design, and the screens opened from there. */
@RunWith(RobolectricTestRunner.class)
public class DesignFlowTest {
    private static final int LOWPASS = 7;

    static Object field(Object o, String name) throws Exception {
        final Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v))
            return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                final T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null)
                    return t;
            }
        return null;
    }

    /** Home screen -> category header -> first tile of the grid: the wizard shows the editor. */
    private static WizardActivity openEditor(int category, int tile) {
        final WizardActivity wizard = Robolectric.buildActivity(WizardActivity.class).setup().get();
        idle();
        final Fragment list = wizard.getFragmentManager().findFragmentById(12345);
        ExpandableListView categories = null;
        for (View v = list.getView(); categories == null; ) {
            // the second expandable list of the home screen holds the categories
            final ExpandableListView recent = find(v, ExpandableListView.class);
            final ViewGroup parent = (ViewGroup) recent.getParent();
            categories = (ExpandableListView) parent.getChildAt(parent.getChildCount() - 1);
        }
        ((CircuitListFragment) list).onGroupClick(categories, null, category, category);
        idle();
        final GridView grid = find(wizard.getFragmentManager().findFragmentById(12345).getView(), GridView.class);
        grid.performItemClick(null, tile, tile);
        idle();
        assertTrue(wizard.getFragmentManager().findFragmentById(12345) instanceof CircuitEditorFragment);
        return wizard;
    }

    /** Next in the editor starts SchematicActivity with the circuit; its first calculation runs. */
    static SchematicActivity design(int category, int tile) throws Exception {
        final WizardActivity wizard = openEditor(category, tile);
        wizard.findViewById(R.drawable.ico_wizard_next).performClick();
        final Intent next = shadowOf(wizard).getNextStartedActivity();
        assertNotNull("category " + category, next);
        assertEquals(SchematicActivity.class.getName(), next.getComponent().getClassName());
        final SchematicActivity activity = Robolectric.buildActivity(SchematicActivity.class, next).setup().get();
        waitFor(activity, "runningTask");
        return activity;
    }

    /** Runs the main looper until the task in the named field of the activity is done. */
    static void waitFor(Activity activity, String task) throws Exception {
        for (int i = 0; i < 500 && field(activity, task) != null; i++) {
            idle();
            Thread.sleep(10);
        }
        idle();
    }

    /** The activity that the intent last started by from names, created and shown. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        final Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        final T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** The standard values chosen for the parts of every stage (enabled R, C and L values). */
    static List<Double> partValues(Circuit circuit) {
        final List<Double> values = new ArrayList<>();
        for (int k = 0; k <= circuit.getLastIndex(); k++) {
            final CircuitComponent stage = circuit.getStage(k);
            for (Object o : stage.getPrimaryItems(false)) {
                final ComponentValue v = (ComponentValue) o;
                if (v.isEnabled() && v.kind <= 10)
                    values.add(v.primaryValue);
            }
        }
        return values;
    }

    @Test
    public void oneDesignPerCategoryReachesComputedValues() throws Exception {
        final List<String> failed = new ArrayList<>();
        for (int category = 0; category < HomeScreenTest.CATEGORIES.length; category++) {
            try {
                final SchematicActivity activity = design(category, 0);
                final Circuit circuit = (Circuit) field(activity, "circuit");
                boolean computed = false;
                for (double v : partValues(circuit))
                    computed |= v > 0 && !Double.isInfinite(v);
                if (!computed)
                    failed.add(category + " " + circuit.type + ": no values " + partValues(circuit));
                assertTrue(((TextView) field(activity, "titleView")).getText().length() > 0);
            } catch (Throwable t) {
                failed.add(category + ": " + t);
            }
        }
        assertTrue(failed.toString(), failed.isEmpty());
    }

    @Test
    public void wrongInputShowsTheErrorToast() throws Exception {
        final WizardActivity wizard = openEditor(LOWPASS, 0);
        final EditText first = find(wizard.getFragmentManager().findFragmentById(12345).getView(), EditText.class);
        first.setText("abc");
        wizard.findViewById(R.drawable.ico_wizard_next).performClick();
        // the wizard stays on the editor and shows the error
        assertTrue(shadowOf(wizard).getNextStartedActivity() == null);
        final Dialog toast = ShadowDialog.getLatestDialog();
        assertNotNull(toast);
        assertTrue(toast.isShowing());
        assertTrue(find(toast.getWindow().getDecorView(), TextView.class).getText().length() > 0);
    }

    /** All texts shown in the activity's views. */
    static List<String> texts(Activity activity) {
        final List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v instanceof TextView)
            out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), out);
    }

    @Test
    public void lowpassDesignOpensInformationBomChartAndReverse() throws Exception {
        final SchematicActivity schematic = design(LOWPASS, 0);
        final Circuit circuit = (Circuit) field(schematic, "circuit");

        schematic.findViewById(R.drawable.ico_info).performClick();
        final InformationActivity info = next(schematic, InformationActivity.class);
        assertTrue(texts(info).contains(info.getString(R.string.TtlInParams)));
        assertTrue(texts(info).contains(info.getString(R.string.TtlOutParams)));

        schematic.onMenuItemClick(new RoboMenuItem(R.string.BtnPopBom));
        final BOMActivity bom = next(schematic, BOMActivity.class);
        // one header row and the parts of the single cascade
        final List<Double> parts = partValues(circuit);
        assertEquals(1 + parts.size() / 2, find(bom.getWindow().getDecorView(), ListView.class).getAdapter().getCount());

        schematic.onMenuItemClick(new RoboMenuItem(R.string.BtnPopCharts));
        final ChartFilterActivity chart = next(schematic, ChartFilterActivity.class);
        ((Spinner) field(chart, "modeSpinner")).setSelection(5);
        idle();
        final DataTableView table = (DataTableView) field(chart, "dataTable");
        // the table of the lowpass: full gain far below the corner, little gain far above it
        assertEquals(200, table.getRowCount());
        assertEquals(1.0, Double.parseDouble(table.getCell(0, 1)), 0.05);
        assertTrue(Double.parseDouble(table.getCell(199, 1)) < 0.05);

        schematic.onMenuItemClick(new RoboMenuItem(R.string.BtnPopReverse));
        final ReverseActivity reverse = next(schematic, ReverseActivity.class);
        final CircuitComponent stage = (CircuitComponent) field(reverse, "stage");
        final double r1 = stage.findNode("R1", true).primaryValue;
        // a coarser resistor series, then run: R1 becomes an E6 value
        ((Spinner) field(reverse, "resSpinner")).setSelection(Solver.E6.ordinal());
        reverse.findViewById(R.drawable.ico_reset).performClick();
        waitFor(reverse, "calcTask");
        final double changed = stage.findNode("R1", true).primaryValue;
        assertEquals(Solver.roundToSeries(stage.findNode("R1", true).secondaryValue, Solver.E6.getValues()), changed, 1e-9);
        assertTrue(changed != r1);
    }

    @Test
    public void tuningALowpassAppliesTheChosenRow() throws Exception {
        final SchematicActivity schematic = design(LOWPASS, 1);
        final Circuit circuit = (Circuit) field(schematic, "circuit");
        final Intent intent = new Intent(schematic, TuningActivity.class).putExtra("stage", (Serializable) circuit.getStage(1))
                .putExtra("res", Solver.E24).putExtra("header", circuit.type.toString());
        final TuningActivity tuning = Robolectric.buildActivity(TuningActivity.class, intent).setup().get();
        final View execute = tuning.findViewById(R.drawable.ico_execute);
        execute.performClick();
        for (int i = 0; i < 500 && execute.getVisibility() != View.VISIBLE; i++) {
            idle();
            Thread.sleep(10);
        }
        final DataTableView table = (DataTableView) field(tuning, "tuningTable");
        assertTrue(table.getRowCount() > 0);
        // tap the first row, apply: the row goes back to the schematic, which solves the stage with it
        ((ViewGroup) ((ViewGroup) table.getChildAt(0)).getChildAt(0)).getChildAt(1).performClick();
        tuning.findViewById(R.drawable.ico_apply).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(tuning).getResultCode());
        final Intent result = shadowOf(tuning).getResultIntent();
        final String[] row = result.getStringArrayExtra("data");
        schematic.onActivityResult(4, Activity.RESULT_OK, result);
        assertEquals(UnitFormatter.parseValue(row[0]), circuit.getStage(1).findNode("R2", true).primaryValue, 1e-9);
        assertEquals(UnitFormatter.parseValue(row[1]), circuit.getStage(1).findNode("R1", true).primaryValue, 1e-9);
    }
}
