/*
 * Drives the MLSSA viewer activity under Robolectric. Each test writes spectrum text or a zip into
 * a temporary folder, opens it through a VIEW intent, and polls until the activity's loader puts a
 * fragment into the frame with id 12345. The views are then inspected by walking the hierarchy: a
 * graph with its title and samples for one file, a list of entry names for a zip, an error dialog
 * for a malformed file, and a schematic start screen when no file is given. The sample data comes
 * from SpectrumFilesTest, so that class's format and this class's expectations must agree.
 */
package com.garsavio.mlssa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.garsavio.circuitcalculator.demo.R;

import ui2.ChartView;
import ui2.SchematicView;

@RunWith(RobolectricTestRunner.class)
public class MLSSAViewActivityTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Depth-first search that checks the view itself before its children, in child order, and
     * returns the first match of the type, or null when there is none.
     */
    static <T> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }

    static Activity start(File file) {
        // setClass makes the intent explicit, so Robolectric builds this activity with the file
        // URI as its data.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))
                .setClass(RuntimeEnvironment.getApplication(), MLSSAViewActivity.class);
        return Robolectric.buildActivity(MLSSAViewActivity.class, intent).setup().get();
    }

    /** Waits for the loader thread to put a fragment of this type into the frame. */
    static <F extends Fragment> F waitFor(Activity a, Class<F> type) throws Exception {
        // Polls at most 200 times with a 10 ms sleep, about two seconds in all, and idles the main
        // looper each round so results posted from the loader thread get delivered; gives null on
        // timeout.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Fragment f = a.getFragmentManager().findFragmentById(12345);
            // A fragment counts only once its view exists, since callers read its views at once.
            if (type.isInstance(f) && f.getView() != null) return type.cast(f);
            Thread.sleep(10);
        }
        return null;
    }

    File write(String name, byte[] data) throws IOException {
        File f = tmp.newFile(name);
        Files.write(f.toPath(), data);
        return f;
    }

    @Test
    public void viewIntentShowsTheGraph() throws Exception {
        File f = write("woofer.txt", SpectrumFilesTest.FILE.getBytes(StandardCharsets.UTF_8));
        GraphFragment g = waitFor(start(f), GraphFragment.class);
        assertNotNull(g);
        // The first TextView in depth-first order holds the title line of the file.
        assertEquals("Woofer on axis", find(g.getView(), TextView.class).getText().toString());
        // samples is private in ChartView, so reflection reads it; three samples match the three
        // data rows of the file.
        Field samples = ChartView.class.getDeclaredField("samples");
        samples.setAccessible(true);
        assertEquals(3, ((ArrayList<?>) samples.get(find(g.getView(), ChartView.class))).size());
    }

    @Test
    public void zipOfTwoFilesListsBoth() throws Exception {
        File z = write("set.zip", SpectrumFilesTest.zip("a.txt", SpectrumFilesTest.FILE,
                "b.txt", SpectrumFilesTest.FILE.replace("Woofer", "Tweeter")));
        FileListFragment list = waitFor(start(z), FileListFragment.class);
        ListView lv = list.getListView();
        assertEquals(2, lv.getAdapter().getCount());
        // Index 1 is the second entry written to the zip, the one whose title was changed to
        // Tweeter.
        assertEquals("b.txt", lv.getAdapter().getItem(1));
        // Clicking position 1 loads that entry and replaces the list with a graph fragment.
        lv.performItemClick(null, 1, 1);
        GraphFragment g = waitFor(list.getActivity(), GraphFragment.class);
        assertEquals("Tweeter on axis", find(g.getView(), TextView.class).getText().toString());
    }

    @Test
    public void malformedFileShowsReadError() throws Exception {
        // The second line is not the expected column header, so the read fails.
        Activity a = start(write("bad.txt", "title\nno header\n".getBytes(StandardCharsets.UTF_8)));
        Dialog d = null;
        // The dialog appears asynchronously, so this loop polls for it the same way waitFor polls
        // for fragments.
        for (int i = 0; i < 200 && d == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            d = ShadowDialog.getLatestDialog();
            Thread.sleep(10);
        }
        assertEquals(a.getString(R.string.MsgFileReadError),
                find(d.getWindow().getDecorView(), TextView.class).getText().toString());
    }

    @Test
    public void withoutAFileTheStartScreenDraws() throws Exception {
        Activity a = Robolectric.buildActivity(MLSSAViewActivity.class).setup().get();
        // With no intent data the frame holds a SchematicFragment. Measuring, laying out and
        // drawing it at 480 x 800 runs its drawing code, and the SchematicView must end up with a
        // height.
        View v = waitFor(a, circuit.ui.SchematicFragment.class).getView();
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 480, 800);
        v.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
        assertTrue(find(v, SchematicView.class).getHeight() > 0);
    }

    @Test
    public void importAsksForFilesOfAnyType() {
        Activity a = Robolectric.buildActivity(MLSSAViewActivity.class).setup().get();
        a.findViewById(R.string.BtnImport).performClick();
        // Import starts a chooser for a result; the intent it wraps must accept any MIME type.
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("*/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
    }
}
