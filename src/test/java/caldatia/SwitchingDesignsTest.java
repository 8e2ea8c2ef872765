package caldatia;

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

import calc2.Circuit;
import calc2.CircuitComponent;
import calc2.ComponentValue;
import calc2.InfoRow;
import calc2.UnitFormatter;

import com.garsavio.circuitcalculator.CircuitEditorFragment;
import com.garsavio.circuitcalculator.CircuitListFragment;
import com.garsavio.circuitcalculator.SchematicActivity;
import com.garsavio.circuitcalculator.WizardActivity;
import com.garsavio.circuitcalculator.demo.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import numeric.Complex;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Switching converters opened from the circuit list with a non-default Vout: the chosen parts give
 * the textbook duty, inductance and output voltage.
 */
@RunWith(RobolectricTestRunner.class)
public class SwitchingDesignsTest {
    private static final int SW_PWR = 15, BUCK_BASIC = 1, FULL_BRIDGE = 12, BUCK_CONV = 18;

    private static Object field(Object o, String name) throws Exception {
        final Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void collect(View v, Class<?> type, List<View> out) {
        if (type.isInstance(v))
            out.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), type, out);
    }

    /**
     * Home screen -> Sw Pwr -> tile -> editor; the texts go into the editor's fields in their
     * order (null keeps a field), then Next; returns the computed stage.
     */
    private static CircuitComponent design(int tile, String... texts) throws Exception {
        final WizardActivity wizard = Robolectric.buildActivity(WizardActivity.class).setup().get();
        idle();
        final Fragment list = wizard.getFragmentManager().findFragmentById(12345);
        final ViewGroup home = (ViewGroup) list.getView();
        final ExpandableListView categories = (ExpandableListView) home.getChildAt(home.getChildCount() - 1);
        ((CircuitListFragment) list).onGroupClick(categories, null, SW_PWR, SW_PWR);
        idle();
        final List<View> grids = new ArrayList<>();
        collect(wizard.getFragmentManager().findFragmentById(12345).getView(), GridView.class, grids);
        ((GridView) grids.get(0)).performItemClick(null, tile, tile);
        idle();
        final Fragment editor = wizard.getFragmentManager().findFragmentById(12345);
        assertTrue(editor instanceof CircuitEditorFragment);
        final List<View> fields = new ArrayList<>();
        collect(editor.getView(), EditText.class, fields);
        for (int i = 0; i < texts.length; i++)
            if (texts[i] != null)
                ((EditText) fields.get(i)).setText(texts[i]);
        wizard.findViewById(R.drawable.ico_wizard_next).performClick();
        final Intent next = shadowOf(wizard).getNextStartedActivity();
        assertNotNull(next);
        final SchematicActivity activity = Robolectric.buildActivity(SchematicActivity.class, next).setup().get();
        for (int i = 0; i < 500 && field(activity, "runningTask") != null; i++) {
            idle();
            Thread.sleep(10);
        }
        idle();
        final Circuit circuit = (Circuit) field(activity, "circuit");
        return circuit.getStage(circuit.getLastIndex());
    }

    private static double part(CircuitComponent stage, String name) {
        for (Object o : stage.getPrimaryItems(false))
            if (((ComponentValue) o).name.equals(name))
                return ((ComponentValue) o).primaryValue;
        throw new AssertionError(name);
    }

    /** The Information rows as one text. */
    private static String info(CircuitComponent stage) {
        final StringBuilder sb = new StringBuilder();
        for (Object o : stage.getSecondaryItems(false))
            sb.append(((InfoRow) o).value).append('\n');
        return sb.toString();
    }

    @Test
    public void buckDesignsFollowVout() throws Exception {
        // Basic buck, Vin 10…36 V, Vout 3.3 V, 10 A, 300 kHz, dImax 20 %, diode 0.5 V.
        final CircuitComponent basic = design(BUCK_BASIC, null, null, "3.3");
        final double dMin = 3.8 / 36.5, dMax = 3.8 / 10.5;
        // L = (Vout + Vd)(1 − D) / (ΔI·f) at Vin max
        assertEquals(3.8 * (1 - dMin) / (0.2 * 10 * 300e3), part(basic, "L1"), 1e-9);
        assertTrue(info(basic), info(basic).contains(UnitFormatter.formatNumber(dMin)));
        assertTrue(info(basic), info(basic).contains(UnitFormatter.formatNumber(dMax)));

        // The IC buck's feedback divider sets Vout = Vfb (1 + Rfb1 / Rfb2) with Vfb 0.789 V.
        final CircuitComponent ic = design(BUCK_CONV, null, null, "3.3");
        assertEquals(3.3, 0.789 * (1 + part(ic, "Rfb1") / part(ic, "Rfb2")), 0.033);
    }

    @Test
    public void fullBridgePlantFallsPastItsOutputFilter() throws Exception {
        // Voltage mode: flat and in phase well below the L1–Cout pole, falling as 1/f² past it
        final CircuitComponent fb = design(FULL_BRIDGE, null, null, "5");
        final double f0 = 1 / (2 * Math.PI * Math.sqrt(part(fb, "L1") * part(fb, "Cout")));
        final Complex[] h = ((Analysis) fb).computeResponse(new Settings(true), new double[] {f0 / 100, f0 * 10}, new Complex[2]);
        assertEquals(0, h[0].phaseDegrees(), 2);
        assertTrue(h[1].magnitude() < h[0].magnitude() / 20);
    }
}
