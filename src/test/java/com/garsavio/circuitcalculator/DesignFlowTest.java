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
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Filterable;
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
import com.garsavio.tools.CircuitTool;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowDialog;

import ui2.DataTableView;

/** From the start through the wizard to the computed design, and the screens opened from there. */
@RunWith(RobolectricTestRunner.class)
public class DesignFlowTest {
    private static final int LOWPASS = 7;

    /** A field of the object's class or of a superclass. */
    public static Object field(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
            try {
                final Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException ignore) {
            }
        throw new NoSuchFieldException(name);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static <T extends View> T find(View v, Class<T> type) {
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

    /** Home screen -> category header -> tile of the grid: the wizard shows the editor. */
    public static WizardActivity openEditor(int category, int tile) {
        final WizardActivity wizard = Robolectric.buildActivity(WizardActivity.class).setup().get();
        idle();
        final Fragment list = wizard.getFragmentManager().findFragmentById(12345);
        // the category list is the last view of the home screen
        final ViewGroup home = (ViewGroup) list.getView();
        final ExpandableListView categories = (ExpandableListView) home.getChildAt(home.getChildCount() - 1);
        ((CircuitListFragment) list).onGroupClick(categories, null, category, category);
        idle();
        final GridView grid = find(wizard.getFragmentManager().findFragmentById(12345).getView(), GridView.class);
        grid.performItemClick(null, tile, tile);
        idle();
        assertTrue(wizard.getFragmentManager().findFragmentById(12345) instanceof CircuitEditorFragment);
        return wizard;
    }

    /**
     * The texts go into the editor's fields in their order (null keeps a field); Next in the
     * editor starts SchematicActivity with the circuit; its first calculation runs.
     */
    public static SchematicActivity design(int category, int tile, String... texts) throws Exception {
        return next(openEditor(category, tile), texts);
    }

    /** Types the inputs, key and value pairs, into the editor's fields: a text, or a spinner position. */
    public static WizardActivity type(WizardActivity wizard, Object... inputs) throws Exception {
        final Fragment editor = wizard.getFragmentManager().findFragmentById(12345);
        for (int i = 0; i < inputs.length; i += 2)
            for (Object entry : (List<?>) field(editor, "fieldEntries"))
                if (field(entry, "key").equals(inputs[i])) {
                    final View view = (View) field(entry, "view");
                    if (view instanceof EditText)
                        ((EditText) view).setText(inputs[i + 1].toString());
                    else
                        ((Spinner) view).setSelection((Integer) inputs[i + 1]);
                }
        idle();
        return wizard;
    }

    /** Types the texts into the editor's fields in their order (null keeps a field), then Next. */
    public static SchematicActivity next(WizardActivity wizard, String... texts) throws Exception {
        final List<EditText> fields = new ArrayList<>();
        collect(wizard.getFragmentManager().findFragmentById(12345).getView(), EditText.class, fields);
        for (int i = 0; i < texts.length; i++)
            if (texts[i] != null)
                fields.get(i).setText(texts[i]);
        wizard.findViewById(R.drawable.ico_wizard_next).performClick();
        final Intent next = shadowOf(wizard).getNextStartedActivity();
        assertNotNull("no design started", next);
        assertEquals(SchematicActivity.class.getName(), next.getComponent().getClassName());
        final SchematicActivity activity = Robolectric.buildActivity(SchematicActivity.class, next).setup().get();
        waitFor(activity, "runningTask");
        return activity;
    }

    /** The last stage of the design computed from these inputs. */
    public static CircuitComponent stage(int category, int tile, String... texts) throws Exception {
        final Circuit circuit = (Circuit) field(design(category, tile, texts), "circuit");
        return circuit.getStage(circuit.getLastIndex());
    }

    /** The standard value chosen for the named part. */
    public static double part(CircuitComponent stage, String name) {
        for (Object o : stage.getPrimaryItems(false))
            if (((ComponentValue) o).name.equals(name))
                return ((ComponentValue) o).primaryValue;
        throw new AssertionError(name);
    }

    /** The Information rows as one text. */
    public static String info(CircuitComponent stage) {
        final StringBuilder sb = new StringBuilder();
        for (Object o : stage.getSecondaryItems(false))
            sb.append(((calc2.InfoRow) o).value).append('\n');
        return sb.toString();
    }

    /** The views of this type in the tree, in drawing order. */
    public static <T extends View> void collect(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v))
            out.add(type.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), type, out);
    }

    /** Runs the main looper until the task in the named field of the activity is done. */
    static void waitFor(Activity activity, String task) throws Exception {
        for (int i = 0; i < 500 && field(activity, task) != null; i++) {
            idle();
            Thread.sleep(10);
        }
        idle();
    }

    /** Creates and shows the activity that {@code from} started last. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        final Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        final T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** Picks the item of the schematic's "more" menu, as a tap on it does. */
    public static void menu(SchematicActivity schematic, int id) {
        schematic.findViewById(R.drawable.ico_more).performClick();
        final MenuItem item = ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(id);
        assertNotNull("menu item " + schematic.getString(id), item);
        schematic.onMenuItemClick(item);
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
                // the help page that the schematic's help item opens is shipped
                assertTrue(new java.io.File("src/main/assets/" + circuit.type.name() + "_en.htm").isFile());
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
        assertTrue(wizard.getFragmentManager().findFragmentById(12345) instanceof CircuitEditorFragment);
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

        menu(schematic, R.string.BtnPopBom);
        final BOMActivity bom = next(schematic, BOMActivity.class);
        // one header row and the parts of the single cascade
        final List<Double> parts = partValues(circuit);
        assertEquals(1 + parts.size() / 2, find(bom.getWindow().getDecorView(), ListView.class).getAdapter().getCount());

        menu(schematic, R.string.BtnPopCharts);
        final ChartFilterActivity chart = next(schematic, ChartFilterActivity.class);
        ((Spinner) field(chart, "modeSpinner")).setSelection(5);
        idle();
        final DataTableView table = (DataTableView) field(chart, "dataTable");
        // the table of the lowpass: full gain far below the corner, little gain far above it
        assertEquals(200, table.getRowCount());
        assertEquals(1.0, Double.parseDouble(table.getCell(0, 1)), 0.05);
        assertTrue(Double.parseDouble(table.getCell(199, 1)) < 0.05);

        menu(schematic, R.string.BtnPopReverse);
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

        reverse.findViewById(R.drawable.ico_info).performClick();
        final ReverseEditorActivity editor = next(reverse, ReverseEditorActivity.class);
        // the enabled values of the stage: R1, Rin and C1
        assertEquals(3, find(editor.getWindow().getDecorView(), ListView.class).getAdapter().getCount());
    }

    @Test
    public void lowpassMagnitudeChartIsInDecibels() throws Exception {
        final SchematicActivity schematic = design(LOWPASS, 0);
        menu(schematic, R.string.BtnPopCharts);
        final ChartFilterActivity chart = next(schematic, ChartFilterActivity.class);
        ((Spinner) field(chart, "modeSpinner")).setSelection(0);
        idle();
        final ArrayList<?> samples = (ArrayList<?>) field(field(chart, "chartView"), "samples");
        // full gain far below the corner is 0 dB, little gain far above it well below 0 dB
        assertEquals(0.0, ((double[]) field(samples.get(0), "values"))[0], 0.5);
        assertTrue(((double[]) field(samples.get(samples.size() - 1), "values"))[0] < -20);
    }

    @Test
    public void tuningALowpassAppliesTheChosenRow() throws Exception {
        final SchematicActivity schematic = design(LOWPASS, 4); // inverting one-pole lowpass
        final Circuit circuit = (Circuit) field(schematic, "circuit");
        final double r1 = circuit.getStage(1).findNode("R1", true).primaryValue;
        menu(schematic, R.string.TuneHdrTune);
        final org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(schematic).getNextStartedActivityForResult();
        assertEquals(4, started.requestCode);
        final TuningActivity tuning = Robolectric.buildActivity(TuningActivity.class, started.intent).setup().get();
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
        assertEquals(UnitFormatter.parseValue(row[0]), circuit.getStage(1).findNode("R1", true).primaryValue, 1e-9);
        assertEquals(UnitFormatter.parseValue(row[1]), circuit.getStage(1).findNode("R2", true).primaryValue, 1e-9);
        // the row shows the resistor with its unit prefix, and it reads back as itself: the same
        // E96 value, whose neighbours lie 2.4 % away
        assertEquals(1, r1 / circuit.getStage(1).findNode("R1", true).primaryValue, 0.01);
    }

    @Test
    public void reverseOfAMultiStageDesignOpensOnTheFirstStage() throws Exception {
        final SchematicActivity schematic = design(10, 3); // bandstop MFB: two cascades, none picked
        final Circuit circuit = (Circuit) field(schematic, "circuit");
        menu(schematic, R.string.BtnPopReverse);
        final ReverseActivity reverse = next(schematic, ReverseActivity.class);
        assertEquals(circuit.getStage(1).type, ((CircuitComponent) field(reverse, "stage")).type);
    }

    @Test
    public void resourcesOfADesignListAndOpenItsTools() throws Exception {
        final SchematicActivity schematic = design(LOWPASS, 0);
        // a single-stage design is drawn once: the circuit level has no drawing of its own
        assertTrue(((Circuit) field(schematic, "circuit")).getStage(0).getDisplayItems(false).isEmpty());
        menu(schematic, R.string.BtnPopResources);
        final ResourceListActivity list = next(schematic, ResourceListActivity.class);
        final ExpandableListView view = find(list.getWindow().getDecorView(), ExpandableListView.class);
        assertTrue(view.getExpandableListAdapter().getGroupCount() > 0);
        list.onGroupClick(view, null, 0, 0);
        final com.garsavio.tools.ToolsActivity tools = next(list, com.garsavio.tools.ToolsActivity.class);
        final CircuitTool tool = (CircuitTool) view.getExpandableListAdapter().getGroup(0);
        // the tool's title heads the screen
        assertTrue(texts(tools).contains(tool.toString()));
    }

    @Test
    public void reverseStageAndRecentlyUsedSurviveARestart() throws Exception {
        TheApp.clearFavorites();
        final SchematicActivity schematic = design(LOWPASS, 0);
        final Circuit circuit = (Circuit) field(schematic, "circuit");
        menu(schematic, R.string.BtnPopReverse);
        final ActivityController<ReverseActivity> reverse =
                Robolectric.buildActivity(ReverseActivity.class, shadowOf(schematic).getNextStartedActivity()).setup();
        reverse.pause().stop().destroy();
        // the Reverse tab, opened without a stage, shows the last one
        final ReverseActivity again = Robolectric.buildActivity(ReverseActivity.class).setup().get();
        assertEquals(circuit.getStage(1).type, ((CircuitComponent) field(again, "stage")).type);
        // the Design tab, opened without a design after the schematic was left, shows the last one
        schematic.onPause();
        assertEquals(circuit.type, ((Circuit) field(Robolectric.buildActivity(SchematicActivity.class).setup().get(), "circuit")).type);
        // the application starting again reads Recently Used back
        ((TheApp) RuntimeEnvironment.getApplication()).onCreate();
        assertEquals(circuit.type, TheApp.getFavorites()[0].getStage());
    }

    @Test
    public void switchingDesignOpensTheConverterIcLists() throws Exception {
        final SchematicActivity schematic = design(15, 23); // Zeta converter reads the buck IC list
        menu(schematic, R.string.PwrInIC);
        assertNotNull(next(schematic, ConverterExplorerActivity.class));
    }

    @Test
    public void tabsOpenTheirScreens() {
        final int[] tabs = {R.string.BtnTabDesign, R.string.BtnTabReverse, R.string.BtnTabTools, R.string.BtnTabNotes, R.string.BtnTabLogic};
        final Class<?>[] screens = {SchematicActivity.class, ReverseActivity.class, com.garsavio.tools.ToolsActivity.class,
                com.garsavio.notes.NotesActivity.class, LogicSolverActivity.class};
        for (int i = 0; i < tabs.length; i++) {
            final WizardActivity wizard = Robolectric.buildActivity(WizardActivity.class).setup().get();
            wizard.findViewById(tabs[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(wizard).getNextStartedActivity().getComponent().getClassName());
            assertTrue(wizard.isFinishing());
        }
        // without a design both screens start empty, with the design buttons off
        final SchematicActivity schematic = Robolectric.buildActivity(SchematicActivity.class).setup().get();
        assertTrue(!schematic.findViewById(R.drawable.ico_info).isEnabled());
        final ReverseActivity reverse = Robolectric.buildActivity(ReverseActivity.class).setup().get();
        assertTrue(!reverse.findViewById(R.drawable.ico_reset).isEnabled());
    }

    @Test
    public void searchAndRecentlyUsedLeadToTheGrid() throws Exception {
        TheApp.clearFavorites();
        final Circuit circuit = (Circuit) field(design(LOWPASS, 0), "circuit");
        final WizardActivity wizard = Robolectric.buildActivity(WizardActivity.class).setup().get();
        idle();
        final CircuitListFragment list = (CircuitListFragment) wizard.getFragmentManager().findFragmentById(12345);
        // the design just made is the recently used entry
        final ExpandableListView recent = find(list.getView(), ExpandableListView.class);
        assertEquals(1, recent.getExpandableListAdapter().getChildrenCount(0));
        assertEquals(circuit.type, ((TheApp.Favorite) recent.getExpandableListAdapter().getChild(0, 0)).getStage());

        // searching for its name finds it; picking the result opens the grid on it
        final AutoCompleteTextView search = find(list.getView(), AutoCompleteTextView.class);
        ((Filterable) search.getAdapter()).getFilter().filter(circuit.type.toString());
        for (int i = 0; i < 200 && search.getAdapter().getCount() == 0; i++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue(search.getAdapter().getCount() > 0);
        final ListView results = new ListView(wizard);
        results.setAdapter(search.getAdapter());
        list.onItemClick(results, null, 0, 0);
        idle();
        final Fragment grid = wizard.getFragmentManager().findFragmentById(12345);
        assertEquals(circuit.type, ((SchematicGridFragment) grid).getSelected());
    }

    @Test
    public void impedanceConverterOpensItsBodePlot() throws Exception {
        final SchematicActivity schematic = design(6, 0);
        menu(schematic, R.string.BtnPopCharts);
        final ChartBodePlotActivity chart = next(schematic, ChartBodePlotActivity.class);
        ((Spinner) field(chart, "viewSpinner")).setSelection(2);
        idle();
        final DataTableView table = (DataTableView) field(chart, "tableView");
        assertEquals(200, table.getRowCount());
        assertTrue(Double.parseDouble(table.getCell(0, 0)) < Double.parseDouble(table.getCell(199, 0)));
    }

    @Test
    public void tuneIsOfferedOnlyWhereTheStageHasTuningOptions() throws Exception {
        // non-inverting amplifier (Amps tile 2): a stage that can be solved, with no tuning options
        design(0, 2).findViewById(R.drawable.ico_more).performClick();
        assertTrue(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.string.TuneHdrTune) == null);
    }
}
