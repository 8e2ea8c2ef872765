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
import android.widget.TextView;

import calc2.Circuit;
import calc2.CircuitComponent;
import calc2.ComponentValue;

import com.garsavio.circuitcalculator.demo.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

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
    private static WizardActivity openEditor(int category) {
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
        grid.performItemClick(null, 0, 0);
        idle();
        assertTrue(wizard.getFragmentManager().findFragmentById(12345) instanceof CircuitEditorFragment);
        return wizard;
    }

    /** Next in the editor starts SchematicActivity with the circuit; its first calculation runs. */
    static SchematicActivity design(int category) throws Exception {
        final WizardActivity wizard = openEditor(category);
        wizard.findViewById(R.drawable.ico_wizard_next).performClick();
        final Intent next = shadowOf(wizard).getNextStartedActivity();
        assertNotNull("category " + category, next);
        assertEquals(SchematicActivity.class.getName(), next.getComponent().getClassName());
        final SchematicActivity activity = Robolectric.buildActivity(SchematicActivity.class, next).setup().get();
        for (int i = 0; i < 500 && field(activity, "runningTask") != null; i++) {
            idle();
            Thread.sleep(10);
        }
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
                final SchematicActivity activity = design(category);
                final Circuit circuit = (Circuit) field(activity, "circuit");
                boolean computed = false;
                for (double v : partValues(circuit))
                    computed |= v > 0 && !Double.isInfinite(v);
                System.out.println("DBG " + category + " " + circuit.type + " " + partValues(circuit));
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
        final WizardActivity wizard = openEditor(LOWPASS);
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
}
