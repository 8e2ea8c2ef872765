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

import schematic.GateShape;
import schematic.TextLabel;

@RunWith(RobolectricTestRunner.class)
public class LogicSolverActivityTest {
    private static Object field(Object o, String name) throws Exception {
        final Field f = LogicSolverActivity.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** The value cells ("V" labels) of the shown table, in row order. */
    private static ArrayList<TextLabel> cells(LogicSolverActivity activity) throws Exception {
        final ArrayList<TextLabel> cells = new ArrayList<>();
        for (Object e : (ArrayList<?>)field(activity, "elements"))
            if (e instanceof TextLabel && "V".equals(((TextLabel)e).name))
                cells.add((TextLabel)e);
        return cells;
    }

    private static void solve(LogicSolverActivity activity) throws Exception {
        activity.findViewById(R.drawable.ico_logic_circuit).performClick();
        for (int i = 0; i < 500 && field(activity, "solveTask") != null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void xorTableSolvesToGates() throws Exception {
        final LogicSolverActivity activity = Robolectric.buildActivity(LogicSolverActivity.class).setup().get();
        // the demo edition offers one input count, 2
        assertEquals(1, ((Spinner)field(activity, "countSpinner")).getCount());
        final ArrayList<?> elements = (ArrayList<?>)field(activity, "elements");
        // The four value cells of the 2-input Karnaugh map, in row order; tapping turns 0 into 1.
        final ArrayList<TextLabel> cells = cells(activity);
        assertEquals(4, cells.size());
        activity.onElementTapped(1, cells.get(1));
        activity.onElementTapped(2, cells.get(2));
        assertEquals("1", cells.get(2).getText());

        solve(activity);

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

    @Test
    public void shareSendsTheSolvedEquation() throws Exception {
        final LogicSolverActivity activity = Robolectric.buildActivity(LogicSolverActivity.class).setup().get();
        // cell 3 of the map is A = B = 1: f = A AND B
        activity.onElementTapped(3, cells(activity).get(3));
        solve(activity);
        activity.findViewById(R.drawable.ico_share).performClick();
        final Intent chooser = shadowOf(activity).getNextStartedActivity();
        final Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // the equation line the screen shows, without the solver's '#' statistics line
        assertEquals("Out = (A&B);\n", send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
