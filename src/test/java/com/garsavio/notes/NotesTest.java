/*
 * Runs the notes activity under Robolectric with native graphics and checks both its navigation
 * and the numbers some notes compute. Before shown reads the fragment in frame 12345, it flushes
 * fragment transactions, idles the main looper, and lays out and draws the whole window at 800 x
 * 1200, because some views report their state only after layout. Tests open notes through showNote
 * or through the intent extras note and sub, and go back with onBackPressed. They read private
 * fields of charts, schematics and tables by reflection. One test opens and draws every note with
 * each of its sub-topics, so a page that throws while drawing fails with its note and sub-topic
 * named.
 */
package com.garsavio.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotesTest {

    private ActivityController<NotesActivity> controller;
    private NotesActivity activity;

    private Fragment shown() {
        // Pending transactions run first, so the fragment just requested is the one found.
        activity.getFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        draw(); // the spinner reports its selection once laid out
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getFragmentManager().findFragmentById(12345);
    }

    /** Lays the screen out and draws it, so the schematics, tables and charts run their drawing. */
    private void draw() {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 800, 1200);
        root.draw(new Canvas(Bitmap.createBitmap(800, 1200, Bitmap.Config.ARGB_8888)));
    }

    private static <T> T find(View v, Class<T> type) {
        // Only visible views match, but the children of a hidden ViewGroup are still searched.
        if (type.isInstance(v) && v.getVisibility() == View.VISIBLE) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        return null;
    }

    private static Object field(Object o, String name) throws Exception {
        // The lookup is on the object's own class only, so a field declared in a superclass is not
        // found.
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private void start() {
        // Without this, Robolectric's spinner reports a selection at once with a null view; the
        // notes build their pages from the selected view's context, as spinners report it on a device.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // visible() attaches the window, so draw can measure and draw its decor view.
        controller = Robolectric.buildActivity(NotesActivity.class).setup().visible();
        activity = controller.get();
    }

    @Test
    public void listShowsDefaultNotesAndEveryNoteOpensWithEachSubTopic() {
        start();
        Fragment list = shown();
        assertTrue(list instanceof NotesListFragment);
        ExpandableListView lv = (ExpandableListView) list.getView();
        // The default list has three groups, with FactorGBW second.
        assertEquals(3, lv.getExpandableListAdapter().getGroupCount());
        assertEquals(NoteSection.FactorGBW, lv.getExpandableListAdapter().getGroup(1));
        draw();

        // FactorGBW has no sub-topics: a tap on its group opens the note directly.
        lv.performItemClick(lv.getChildAt(1), 1, lv.getItemIdAtPosition(1));
        assertTrue(shown() instanceof FactorGbwNoteFragment);
        draw();
        activity.onBackPressed();
        assertTrue(shown() instanceof NotesListFragment);

        // The count pins the enum size, so adding or removing a note means updating this number.
        assertEquals(27, NoteSection.values().length);
        for (NoteSection note : NoteSection.values()) {
            String[] subs = note.getContent();
            // A note without sub-topics is opened once, with a null sub-topic.
            if (subs.length == 0) subs = new String[] { null };
            for (String sub : subs) {
                String what = note.name() + " / " + sub;
                activity.showNote(note, sub);
                DutyFragmentBase f = (DutyFragmentBase) shown();
                assertNotNull(what, f.getView());
                // A named sub-topic must show as the fragment's selection, which relies on the
                // spinner property set in start.
                if (sub != null) assertEquals(what, sub, f.getSelectedLabel());
                try {
                    draw();
                } catch (RuntimeException e) {
                    // Wraps a drawing failure so its message names the failing note and sub-topic.
                    throw new AssertionError(what, e);
                }
            }
        }
        // leaving a note stores it among the favourites through the DutyFragmentBase cast
        controller.pause();
    }

    @Test
    public void transmissionLineChartGivesLineImpedances() throws Exception {
        start();
        activity.showNote(NoteSection.TransmissionLine, TransLineFragment.getLineTypeNames()[2]);
        Fragment f = shown();
        ui2.ChartView chart = find(f.getView(), ui2.ChartView.class);
        ArrayList samples = (ArrayList) field(chart, "samples");
        // The chart holds 200 frequency samples, and the first is at 1 MHz.
        assertEquals(200, samples.size());
        Object first = samples.get(0);
        assertEquals(1e6, (Double) field(first, "position"), 1.0);
        // The values come in the order C0, L0, open line and shorted line, as the assertions below
        // check them.
        double[] z = (double[]) field(first, "values");
        // 30 cm of 50 ohm line at 1 MHz: beta*L = 2*pi*1e6*0.3/c = 0.0062875 rad.
        // Shorted: 50*tan(0.0062875) = 0.31438 ohm; open: 50/tan = 7952 ohm;
        // C0 = 25.48 pF: 1/(2*pi*1e6*C0) = 6245.7 ohm; L0 = 63.71 nH: 2*pi*1e6*L0 = 0.40028 ohm.
        assertEquals(6245.7, z[0], 0.5);
        assertEquals(0.40028, z[1], 1e-4);
        assertEquals(7952.2, z[2], 0.5);
        assertEquals(0.31438, z[3], 1e-4);
    }

    @Test
    public void aNoteNamedInTheIntentOpensAndBackReturnsToTheList() {
        // Set here as well, because this test builds the activity itself instead of calling start.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // Stability is third in the default list, fourth among all notes
        controller = Robolectric.buildActivity(NotesActivity.class, new android.content.Intent()
                .putExtra("note", NoteSection.Stability.name()).putExtra("sub", (String) null)).setup().visible();
        activity = controller.get();
        // Fragment classes are compared because a fresh fragment from the enum is the only way to
        // learn which class the note uses.
        assertEquals(NoteSection.Stability.createFragment().getClass(), shown().getClass());
        activity.onBackPressed();
        Fragment list = shown();
        assertTrue(list instanceof NotesListFragment);
        // Going back reopens the list with the shown note's group expanded; Stability sits at
        // group index 2 of the default list.
        assertTrue(((ExpandableListView) list.getView()).isGroupExpanded(2));
    }

    @Test
    public void theLastNoteShownOpensAgain() {
        start();
        activity.showNote(NoteSection.Stability, null);
        shown();
        // The first activity is fully destroyed and a new one started, so the last note has to
        // outlive the activity instance.
        controller.pause().stop().destroy();
        start();
        assertEquals(NoteSection.Stability.createFragment().getClass(), shown().getClass());
    }

    @Test
    public void baseFoilRowsScaleWithTheOunce() throws Exception {
        start();
        activity.showNote(NoteSection.PcbCopper, ThicknessWizardFragment.layerNames()[0]);
        // The first sheet of the schematic view holds the table whose rows are read.
        ArrayList sheet = ((ArrayList<ArrayList>) field(find(shown().getView(), ui2.SchematicView.class), "sheets")).get(0);
        String[][] rows = null;
        // If a sheet held several tables, the last one would be kept.
        for (Object e : sheet) if (e instanceof schematic.Table) rows = (String[][]) field(e, "rows");
        // a third of an ounce is 34.798 / 3 = 11.599 um
        assertEquals("1/3 " + activity.getString(com.garsavio.circuitcalculator.demo.R.string.LblOz), rows[1][0]);
    }
}
