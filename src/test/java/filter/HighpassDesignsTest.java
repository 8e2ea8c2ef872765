package filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.Spinner;

import calc2.Circuit;
import calc2.CircuitComponent;

import com.garsavio.circuitcalculator.CircuitListFragment;
import com.garsavio.circuitcalculator.SchematicActivity;
import com.garsavio.circuitcalculator.WizardActivity;
import com.garsavio.circuitcalculator.demo.R;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Highpass designs opened from the circuit list, with inputs typed into the editor. */
@RunWith(RobolectricTestRunner.class)
public class HighpassDesignsTest {
    private static final int HIGHPASS = 8;

    private static Object field(Object o, String name) throws Exception {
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

    /**
     * Home -> highpass category -> tile -> editor; each input (key, then text or spinner
     * position) is typed in, and Next opens the schematic, whose first calculation runs.
     */
    private static Circuit design(int tile, Object... inputs) throws Exception {
        final WizardActivity wizard = Robolectric.buildActivity(WizardActivity.class).setup().get();
        idle();
        final ViewGroup home = (ViewGroup) wizard.getFragmentManager().findFragmentById(12345).getView();
        final ExpandableListView categories = (ExpandableListView) home.getChildAt(home.getChildCount() - 1);
        ((CircuitListFragment) wizard.getFragmentManager().findFragmentById(12345)).onGroupClick(categories, null, HIGHPASS, HIGHPASS);
        idle();
        find(wizard.getFragmentManager().findFragmentById(12345).getView(), GridView.class).performItemClick(null, tile, tile);
        idle();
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
        wizard.findViewById(R.drawable.ico_wizard_next).performClick();
        final Intent next = shadowOf(wizard).getNextStartedActivity();
        assertNotNull(next);
        final SchematicActivity activity = Robolectric.buildActivity(SchematicActivity.class, next).setup().get();
        for (int i = 0; i < 500 && field(activity, "runningTask") != null; i++) {
            idle();
            Thread.sleep(10);
        }
        idle();
        return (Circuit) field(activity, "circuit");
    }

    private static double part(CircuitComponent stage, String name) {
        return stage.findNode(name, false).primaryValue;
    }

    @Test
    public void sallenKeyFollowsTheTypedCornerAndQ() throws Exception {
        final CircuitComponent stage = design(8, "Freq", "2200", "Q", "1").getStage(1);
        final double r1 = part(stage, "R1"), r2 = part(stage, "R2"), c1 = part(stage, "C1"), c2 = part(stage, "C2");
        // unity-gain Sallen-Key highpass: f0 = 1/(2π√(R1R2C1C2)), Q = √(R1R2C1C2)/(R2(C1+C2))
        final double rc = Math.sqrt(r1 * r2 * c1 * c2);
        final double f0 = 1 / (2 * Math.PI * rc);
        final double q = rc / (r2 * (c1 + c2));
        // the -3 dB frequency of a second-order highpass lies at f0/√(a + √(a² + 1)), a = 1 - 1/(2Q²)
        final double a = 1 - 1 / (2 * q * q);
        assertEquals(2200, f0 / Math.sqrt(a + Math.sqrt(a * a + 1)), 2200 * 0.02);
        assertEquals(1, q, 0.02);
    }

    @Test
    public void typesAndOrdersFollowTheEditor() throws Exception {
        // 3-pole Sallen-Key, Chebyshev 0.5 dB: the response at the corner is the ripple edge
        final FilterModel chebyshev = (FilterModel) design(11, "Freq", "2200", "T", ApproximationType.Chebyshev.ordinal(), "RdB", "0.5").getStage(1);
        final double edge = chebyshev.getTransfer(0, new double[]{2200})[0].magnitude() / chebyshev.getTransfer(0, new double[]{1e7})[0].magnitude();
        assertEquals(-0.5, 20 * Math.log10(edge), 0.15);
        // 4th-order Butterworth LC ladder at 2 MHz between 50 Ω: C1 = 1/(ω·R·g1), L1 = R/(ω·g2) with
        // g1 = 2·sin(π/8), g2 = 2·sin(3π/8)
        final CircuitComponent ladder = design(1, "F", "2", "O", 3).getStage(1);
        final double w = 2 * Math.PI * 2e6;
        assertEquals(1 / (w * 50 * 2 * Math.sin(Math.PI / 8)), ladder.findNode("C1", false).secondaryValue, 1e-13);
        assertEquals(50 / (w * 2 * Math.sin(3 * Math.PI / 8)), ladder.findNode("L1", false).secondaryValue, 1e-10);
    }
}
