package amplifier2;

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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * One design per category (Amps, Var Gain Amps, Current, Others), opened from the circuit list
 * with a non-default input: the chosen parts give the requested result by the textbook formula.
 */
@RunWith(RobolectricTestRunner.class)
public class AmplifierCategoriesTest {
    private static final int AMPS = 0, VAR_GAIN = 2, CURRENT = 5, OTHERS = 17;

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
     * Home screen -> category -> tile -> editor; the texts go into the editor's fields in their
     * order (null keeps a field), then Next; returns the computed stage.
     */
    private static CircuitComponent design(int category, int tile, String... texts) throws Exception {
        final WizardActivity wizard = Robolectric.buildActivity(WizardActivity.class).setup().get();
        idle();
        final Fragment list = wizard.getFragmentManager().findFragmentById(12345);
        final ViewGroup home = (ViewGroup) list.getView();
        final ExpandableListView categories = (ExpandableListView) home.getChildAt(home.getChildCount() - 1);
        ((CircuitListFragment) list).onGroupClick(categories, null, category, category);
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
        final ComponentValue v = stage.findNode(name, true);
        assertNotNull(name, v);
        return v.primaryValue;
    }

    /** The Information rows as one text. */
    private static String info(CircuitComponent stage) {
        final StringBuilder sb = new StringBuilder();
        for (Object o : stage.getSecondaryItems(false))
            sb.append(((InfoRow) o).value).append('\n');
        return sb.toString();
    }

    @Test
    public void ampsTFeedbackInverterFollowsTheGain() throws Exception {
        final CircuitComponent stage = design(AMPS, 1, "100");
        final double r2 = part(stage, "R2"), r3 = part(stage, "R3"), r4 = part(stage, "R4");
        // gain = (R2 + R4 + R2 R4 / R3) / R1
        final double gain = (r2 + r4 + r2 * r4 / r3) / part(stage, "R1");
        assertEquals(100, gain, 1.5);
        assertTrue(info(stage), info(stage).contains(UnitFormatter.formatNumber(gain)));
    }

    @Test
    public void varGainTwoOpAmpInstrumentationAmpSpansTheGains() throws Exception {
        final CircuitComponent stage = design(VAR_GAIN, 3, "5", null, "50");
        assertEquals(amplifier.AmplifierType.VarGainTwoOpAmpInstrAmplifier, stage.type);
        final double r1 = part(stage, "R1"), r5 = part(stage, "R5"), r2 = part(stage, "R2");
        assertEquals(r1, part(stage, "R3"), 0);
        assertEquals(r5, part(stage, "R4"), 0);
        // G = 1 + R1/R5 + 2 R1/RG, RG = R2 at the maximum and R2 + VR1 at the minimum
        assertEquals(50, 1 + r1 / r5 + 2 * r1 / r2, 1);
        assertEquals(5, 1 + r1 / r5 + 2 * r1 / (r2 + part(stage, "VR1")), 0.1);
    }

    @Test
    public void currentTransimpedanceAmpFollowsGainAndBandwidth() throws Exception {
        final CircuitComponent stage = design(CURRENT, 1, "100k", "1M");
        assertEquals(100e3, part(stage, "R1"), 1e3);
        // f = 1 / (2 pi R1 C1)
        assertEquals(1e6, 1 / (2 * Math.PI * part(stage, "R1") * part(stage, "C1")), 0.05e6);
    }

    @Test
    public void othersAmplitudeEqualizerFollowsTheLoss() throws Exception {
        final CircuitComponent stage = design(OTHERS, 0, "2");
        double r0 = 0, r1 = 0, l1 = 0, c1 = 0;
        for (Object o : stage.getPrimaryItems(false)) {
            final ComponentValue v = (ComponentValue) o;
            if (v.name.equals("R0")) r0 = v.primaryValue;
            if (v.name.equals("R1")) r1 = v.primaryValue;
            if (v.name.equals("L1")) l1 = v.primaryValue;
            if (v.name.equals("C1")) c1 = v.primaryValue;
        }
        // loss 1 + R1/R0 away from resonance, resonance 1 / (2 pi sqrt(L1 C1)) at Fr = 2975 Hz
        assertEquals(2, 1 + r1 / r0, 0.02);
        assertEquals(2975, 1 / (2 * Math.PI * Math.sqrt(l1 * c1)), 100);
    }
}
