/*
 * Drives the schematic view, the property dialog and the chart view inside a Robolectric activity.
 * Taps are sent as down/up touch events at screen points computed from the view's padding, its
 * scale and the vertical centring of two stacked sheets. The listener records which element and
 * sheet each tap reports. The dialog tests click value buttons found by tag, or type text, press
 * the positive button, and idle the main looper before checking the edited value and the reported
 * id. The chart test redraws with more samples over the same range and passes when both draws
 * finish.
 */
package ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.garsavio.circuitcalculator.demo.R;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import calc2.ComponentValue;
import calc2.Solver;
import calc2.UnitFormatter;
import schematic.Component;
import schematic.Polyline;
import schematic.SchematicElement;

@RunWith(RobolectricTestRunner.class)
public class Ui2Test {

    /** A symbol: a 50 units long vertical stroke hanging below its origin. */
    private static SchematicElement[] stroke() {
        // The first array holds x coordinates and the second y, so both points sit at x 0.
        return new SchematicElement[] { new Polyline(new float[] {0, 0}, new float[] {0, -50}) };
    }

    /**
     * Both events share the down time t, and the up event follows 50 ms later, so the view sees
     * one short press at the same point.
     */
    private static void tap(View v, float x, float y) {
        final long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void tapOnComponentReportsItWithItsSheet() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final Object[] tapped = new Object[1];
        // −2 marks a callback that has not fired, since the sheet indexes expected are 0 and 1.
        final int[] sheets = {-2, -2};
        final SchematicView view = new SchematicView(activity, new SchematicView.SchematicListener() {
            @Override public void onElementTapped(int sheet, SchematicElement element) { sheets[0] = sheet; tapped[0] = element; }
            @Override public void onSelectionChanged(int sheet) { sheets[1] = sheet; }
        }, false);
        final ArrayList first = new ArrayList();
        final Component r1 = new Component(50, 75, stroke(), "R1", 10, 0, 10, -25);
        first.add(r1);
        // The horizontal lines at y 100 and y 0, running from x 0 to 300, give each sheet its 300
        // × 100 unit extent.
        first.add(new Polyline(new float[] {0, 300}, new float[] {100, 100}));
        first.add(new Polyline(new float[] {0, 300}, new float[] {0, 0}));
        final ArrayList second = new ArrayList();
        final Component c2 = new Component(250, 75, stroke(), "C2", 10, 0, 10, -25);
        second.add(c2);
        second.add(new Polyline(new float[] {0, 300}, new float[] {100, 100}));
        second.add(new Polyline(new float[] {0, 300}, new float[] {0, 0}));
        // The first sheet set here is index 0 and the added one is index 1, as the taps below
        // confirm.
        view.setSchematic(first);
        view.addSheet(second);

        // Both sheets span 300 x 100 units; they fill the width, stacked and centred vertically.
        final float pad = 8 * activity.getResources().getDisplayMetrics().density;
        // The width leaves exactly 300 units of drawing between the paddings; at density 1, pad 8
        // gives a width of 316 and mag 1.
        final int width = Math.round(300 + 2 * pad);
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, 1000);
        view.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(width, 1000, android.graphics.Bitmap.Config.ARGB_8888)));

        final float mag = (width - 2 * pad) / 300f;
        // Each sheet is its scaled height plus the padding above and below. At density 1 that is
        // 116, so two sheets centred in 1000 px start at top = 384. x0 = 158 − 150 = 8 is the
        // screen x of drawing x 0.
        final float sheetHeight = 100 * mag + 2 * pad;
        final float top = (1000 - 2 * sheetHeight) / 2;
        final float x0 = width / 2f - 150 * mag;

        // An empty spot of the upper sheet selects it but hits no element.
        tap(view, x0 + 150 * mag, top + pad + (100 - 50) * mag);
        assertNull(tapped[0]);
        assertEquals(0, sheets[1]);

        // The second sheet lies below the first.
        tap(view, x0 + 250 * mag, top + sheetHeight + pad + (100 - 50) * mag);
        assertSame(c2, tapped[0]);
        assertEquals(1, sheets[0]);
        assertEquals(1, sheets[1]);

        // Tapping R1 afterwards shows both callbacks switch back to sheet 0.
        tap(view, x0 + 50 * mag, top + pad + (100 - 50) * mag);
        assertSame(r1, tapped[0]);
        assertEquals(0, sheets[0]);
        assertEquals(0, sheets[1]);
    }

    /**
     * Searches the view tree depth first and returns the first Button whose tag equals the text,
     * or null when none does.
     */
    private static Button findTagged(View v, String tag) {
        if (v instanceof Button && tag.equals(v.getTag())) {
            return (Button) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                final Button b = findTagged(((ViewGroup) v).getChildAt(i), tag);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }

    @Test
    public void resistorTakesTheUpperStandardValueOfE24() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final ComponentValue value = new ComponentValue(null, "R1", 1, 4600, 4600);
        final int[] reported = {0};
        // The listener keeps the id of the view it is given, so the test can tell which button
        // closed the dialog.
        PropertyDialog.show(activity, v -> reported[0] = v.getId(), false, value, Solver.E24, Solver.E6, Solver.E6);
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();

        // 4600 lies between the E24 values 4300 and 4700; no E6 value is offered for a resistor.
        final View root = dialog.getWindow().getDecorView();
        // Buttons are tagged with the UnitFormatter text of their value, so each lookup builds the
        // tag the same way.
        assertNull(findTagged(root, UnitFormatter.formatNumber(6800)));
        findTagged(root, UnitFormatter.formatNumber(4300));
        findTagged(root, UnitFormatter.formatNumber(4700)).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs any work posted by the clicks before the state is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(4700, value.primaryValue, 1e-9);
        // The listener receives the OK button's id once the chosen 4700 has been written into the
        // value.
        assertEquals(R.string.BtnPropOkId, reported[0]);
    }

    /**
     * An exact 400 × 300 measure and layout, matching the canvas, give the chart a nonzero size
     * before it draws.
     */
    private static void drawChart(ChartView chart, android.graphics.Canvas canvas) {
        chart.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        chart.layout(0, 0, 400, 300);
        chart.draw(canvas);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void chartDrawsMoreSamplesOverTheSameRange() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final ChartView chart = new ChartView(activity);
        final android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(400, 300, android.graphics.Bitmap.Config.ARGB_8888));
        final ArrayList<ChartView.Sample> three = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // Three samples at x 0, 5 and 10 with values 0, 1, 0.
            three.add(new ChartView.Sample(i * 5, new double[] {i % 2}));
        }
        chart.setData(three, 1, 0, null, 0, null, null);
        drawChart(chart, canvas);

        // Same x range 0..10 and same values 0..1, but five samples instead of three.
        final ArrayList<ChartView.Sample> five = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            // Five samples at x 0, 2.5, 5, 7.5 and 10 with values alternating 0 and 1, covering
            // the same ranges as before.
            five.add(new ChartView.Sample(i * 2.5, new double[] {i % 2}));
        }
        chart.setData(five, 1, 0, null, 0, null, null);
        drawChart(chart, canvas);
    }

    @Test
    public void unreadableValueKeepsTheDialogOpen() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final ComponentValue value = new ComponentValue(null, "R1", 1, 4600, 4600);
        final int[] reported = {0};
        // The null series mean no standard-value buttons are built, leaving only the text field.
        PropertyDialog.show(activity, v -> reported[0] = v.getId(), false, value, null, null, null);
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The focused view of the dialog is taken to be the value field.
        final android.widget.EditText edit = (android.widget.EditText) dialog.getWindow().getDecorView().findFocus();
        // Two decimal points make the text unreadable as a number.
        edit.setText("4.7.1");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The typed text stays for the user to mend; nothing is reported yet.
        assertTrue(dialog.isShowing());
        assertEquals("4.7.1", edit.getText().toString());
        // The value keeps 4600 and no id is reported, as the failed read changes nothing.
        assertEquals(4600, value.primaryValue, 1e-9);
        assertEquals(0, reported[0]);
    }
}
