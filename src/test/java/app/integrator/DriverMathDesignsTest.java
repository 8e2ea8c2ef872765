package app.integrator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import calc2.InfoRow;
import calc2.UnitFormatter;

import com.garsavio.circuitcalculator.CircuitEditorFragment;
import com.garsavio.circuitcalculator.CircuitListFragment;
import com.garsavio.circuitcalculator.SchematicActivity;
import com.garsavio.circuitcalculator.WizardActivity;
import com.garsavio.circuitcalculator.demo.R;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Driver and math designs opened from the circuit list compute their parts from a typed input. */
@RunWith(RobolectricTestRunner.class)
public class DriverMathDesignsTest {
    private static final int DRIVERS = 3, MATH = 4;

    private static Object field(Object o, String name) throws Exception {
        final Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends View> T find(View v, Class<T> type, String text) {
        if (type.isInstance(v) && (text == null || ((TextView) v).getText().toString().equals(text)))
            return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                final T t = find(((ViewGroup) v).getChildAt(i), type, text);
                if (t != null)
                    return t;
            }
        return null;
    }

    /** Home screen -> category -> tile -> editor, types the value into the labelled field, Next. */
    private static CircuitComponent design(int category, int tile, int label, String value) throws Exception {
        final WizardActivity wizard = Robolectric.buildActivity(WizardActivity.class).setup().get();
        idle();
        final Fragment list = wizard.getFragmentManager().findFragmentById(12345);
        final ViewGroup home = (ViewGroup) list.getView();
        final ExpandableListView categories = (ExpandableListView) home.getChildAt(home.getChildCount() - 1);
        ((CircuitListFragment) list).onGroupClick(categories, null, category, category);
        idle();
        find(wizard.getFragmentManager().findFragmentById(12345).getView(), GridView.class, null).performItemClick(null, tile, tile);
        idle();
        final Fragment editor = wizard.getFragmentManager().findFragmentById(12345);
        assertTrue(editor instanceof CircuitEditorFragment);
        // the field sits in the row of its label
        final TextView caption = find(editor.getView(), TextView.class, wizard.getString(label) + ":");
        find((View) caption.getParent(), EditText.class, null).setText(value);
        wizard.findViewById(R.drawable.ico_wizard_next).performClick();
        final Intent next = shadowOf(wizard).getNextStartedActivity();
        assertNotNull(next);
        final SchematicActivity activity = Robolectric.buildActivity(SchematicActivity.class, next).setup().get();
        for (int i = 0; i < 500 && field(activity, "runningTask") != null; i++) {
            idle();
            Thread.sleep(10);
        }
        idle();
        return ((Circuit) field(activity, "circuit")).getStage(1);
    }

    private static double part(CircuitComponent stage, String name) {
        return stage.findNode(name, true).primaryValue;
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
}
