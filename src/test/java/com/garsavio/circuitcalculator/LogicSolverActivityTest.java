package com.garsavio.circuitcalculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;

import com.garsavio.circuitcalculator.demo.R;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import org.robolectric.shadows.ShadowAlertDialog;

import schematic.GateShape;
import schematic.TextLabel;

@RunWith(RobolectricTestRunner.class)
public class LogicSolverActivityTest {
    private static Object field(Object o, String name) throws Exception {
        final Field f = LogicSolverActivity.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void xorTableSolvesToGates() throws Exception {
        final LogicSolverActivity activity = Robolectric.buildActivity(LogicSolverActivity.class).setup().get();
        final ArrayList<?> elements = (ArrayList<?>)field(activity, "elements");
        // The four value cells of the 2-input Karnaugh map, in row order; tapping turns 0 into 1.
        final ArrayList<TextLabel> cells = new ArrayList<>();
        for (Object e : elements)
            if (e instanceof TextLabel && "V".equals(((TextLabel)e).name))
                cells.add((TextLabel)e);
        assertEquals(4, cells.size());
        activity.onElementTapped(1, cells.get(1));
        activity.onElementTapped(2, cells.get(2));
        assertEquals("1", cells.get(2).getText());

        activity.findViewById(R.drawable.ico_logic_circuit).performClick();
        for (int i = 0; i < 500 && field(activity, "solveTask") != null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        int gates = 0;
        boolean equationShown = false;
        for (Object e : elements) {
            if (e instanceof GateShape)
                gates++;
            if (e instanceof TextLabel && String.valueOf(((TextLabel)e).getText()).endsWith(" = (A&!B) | (!A&B);"))
                equationShown = true;
        }
        assertTrue(equationShown);
        // Two AND gates, one OR gate and an inverter for each input.
        assertEquals(5, gates);
    }

    private static void solve(LogicSolverActivity activity) throws Exception {
        activity.findViewById(R.drawable.ico_logic_circuit).performClick();
        for (int i = 0; i < 500 && field(activity, "solveTask") != null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void fourInputsWithDontCaresSolveMinimallyKeepNamesAndShare() throws Exception {
        final LogicSolverActivity activity = Robolectric.buildActivity(LogicSolverActivity.class).setup().get();
        final Spinner count = (Spinner)field(activity, "countSpinner");
        assertEquals(5, count.getCount());
        count.setSelection(2); // 4 inputs
        shadowOf(Looper.getMainLooper()).idle();
        // a blank name keeps the old one
        final ArrayList<?> elements = (ArrayList<?>)field(activity, "elements");
        TextLabel name = null;
        final ArrayList<TextLabel> cells = new ArrayList<>();
        for (Object e : elements)
            if (e instanceof TextLabel && "N".equals(((TextLabel)e).name) && name == null)
                name = (TextLabel)e;
            else if (e instanceof TextLabel && "V".equals(((TextLabel)e).name))
                cells.add((TextLabel)e);
        final String old = name.getText();
        activity.onElementTapped(0, name);
        final android.app.AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((android.widget.EditText)d.findViewById(android.R.id.custom).getRootView().findFocus()).setText("  ");
        d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(old, name.getText());
        // row m of the truth table has A as its lowest bit: f = 1 wherever C = D = 1, don't care
        // wherever D = 1, C = 0; the minimal sum is D alone
        assertEquals(16, cells.size());
        activity.findViewById(R.drawable.ico_truth_table).performClick();
        cells.clear();
        for (Object e : elements)
            if (e instanceof TextLabel && "V".equals(((TextLabel)e).name))
                cells.add((TextLabel)e);
        for (int m = 8; m < 16; m++)
            cells.get(m).setText(m < 12 ? "X" : "1");
        solve(activity);
        boolean minimal = false;
        for (Object e : elements)
            minimal |= e instanceof TextLabel && String.valueOf(((TextLabel)e).getText()).endsWith(" = (D);");
        assertTrue(minimal);
        activity.findViewById(R.drawable.ico_share).performClick();
        final Intent chooser = shadowOf(activity).getNextStartedActivity();
        final Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(" = (D);"));
    }
}
