/*
 * Drives the S-parameter viewer activity under Robolectric. Each test writes Touchstone text or a
 * zip into a temporary folder, opens it through a VIEW intent, and polls until the background
 * loader puts the expected fragment into frame 12345. Views are found by type and by position
 * among all matches in the hierarchy, so a test can pick, for example, the third check box or the
 * first chart. The cases are a two-port file, a zip with two matching entries and one other file,
 * a malformed file that raises a read-error dialog, the schematic start screen with no file, a
 * file without data lines, and the import chooser.
 */
package com.garsavio.s_parameters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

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
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.garsavio.circuitcalculator.demo.R;

import ui2.ChartView;
import ui2.SchematicView;

@RunWith(RobolectricTestRunner.class)
public class SParametersViewActivityTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** The view of this type at this place in the hierarchy, in drawing order. */
    static <T> T find(View v, Class<T> type, int skip) {
        // Collects every match instead of stopping at the first, so skip 0 is the first view of
        // the type in depth-first order with parent before children. It returns null when there
        // are fewer than skip + 1 matches.
        ArrayList<View> all = new ArrayList<>();
        collect(v, type, all);
        return all.size() > skip ? type.cast(all.get(skip)) : null;
    }

    static void collect(View v, Class<?> type, ArrayList<View> out) {
        // A matching ViewGroup is still searched, so nested views of the same type are counted
        // after their parent.
        if (type.isInstance(v)) out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), type, out);
        }
    }

    File write(String name, byte[] data) throws IOException {
        File f = tmp.newFile(name);
        Files.write(f.toPath(), data);
        return f;
    }

    static Activity start(File file) {
        // setClass makes the intent explicit, so Robolectric builds this activity with the file
        // URI as its data.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))
                .setClass(RuntimeEnvironment.getApplication(), SParametersViewActivity.class);
        return Robolectric.buildActivity(SParametersViewActivity.class, intent).setup().get();
    }

    /** Waits for the loader thread to put a fragment of this type into the frame. */
    static <F extends Fragment> F waitFor(Activity a, Class<F> type) throws Exception {
        // Polls at most 200 times with a 10 ms sleep, about two seconds, and idles the main looper
        // each round so the loader's posted results arrive; gives null on timeout.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Fragment f = a.getFragmentManager().findFragmentById(12345);
            // A fragment counts only once its view exists, since callers read its views at once.
            if (type.isInstance(f) && f.getView() != null) return type.cast(f);
            Thread.sleep(10);
        }
        return null;
    }

    @Test
    public void viewIntentShowsTheChart() throws Exception {
        File f = write("amp.s2p", TouchstoneTest.S2P.getBytes(StandardCharsets.UTF_8));
        ParameterMatrixFragment m = waitFor(start(f), ParameterMatrixFragment.class);
        assertNotNull(m);
        View v = m.getView();
        // The first TextView holds the file name.
        assertEquals("amp.s2p", find(v, TextView.class, 0).getText().toString());
        // s11 s12 / s21 s22, only s21 ticked; two-port files also offer stability and gain.
        assertEquals("s21", find(v, CheckBox.class, 2).getText().toString());
        assertTrue(find(v, CheckBox.class, 2).isChecked());
        // The first spinner must offer seven entries for this two-port file.
        assertEquals(7, find(v, Spinner.class, 0).getAdapter().getCount());
        Field samples = ChartView.class.getDeclaredField("samples");
        samples.setAccessible(true);
        // samples is private in ChartView, so reflection reads it; the sample file yields three.
        assertEquals(3, ((ArrayList<?>) samples.get(find(v, ChartView.class, 0))).size());
    }

    @Test
    public void zipOfTwoFilesListsBoth() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(bytes)) {
            // Only entries named s2p in either case are listed, so readme.txt is dropped and the
            // other two keep archive order.
            for (String name : new String[]{"a.s2p", "readme.txt", "b.S2P"}) {
                z.putNextEntry(new ZipEntry(name));
                z.write(TouchstoneTest.S2P.getBytes(StandardCharsets.UTF_8));
                z.closeEntry();
            }
        }
        ZipEntryListFragment list = waitFor(start(write("set.zip", bytes.toByteArray())), ZipEntryListFragment.class);
        ListView lv = list.getListView();
        assertEquals(2, lv.getAdapter().getCount());
        assertEquals("b.S2P", lv.getAdapter().getItem(1));
        // Clicking the second entry loads it, and the matrix fragment is titled with the entry
        // name, not the zip name.
        lv.performItemClick(null, 1, 1);
        ParameterMatrixFragment m = waitFor(list.getActivity(), ParameterMatrixFragment.class);
        assertEquals("b.S2P", find(m.getView(), TextView.class, 0).getText().toString());
    }

    @Test
    public void malformedFileShowsReadError() throws Exception {
        // The data line has a frequency followed by three numbers, an odd count that cannot form
        // the real and imaginary pairs the RI option asks for.
        Activity a = start(write("bad.s2p", "# GHz S RI\n1 0 0 2\n".getBytes(StandardCharsets.UTF_8)));
        Dialog d = null;
        // The dialog appears asynchronously, so this loop polls for it the same way waitFor polls
        // for fragments.
        for (int i = 0; i < 200 && d == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            d = ShadowDialog.getLatestDialog();
            Thread.sleep(10);
        }
        assertEquals(a.getString(R.string.MsgFileReadError),
                find(d.getWindow().getDecorView(), TextView.class, 0).getText().toString());
    }

    @Test
    public void withoutAFileTheStartScreenDraws() throws Exception {
        Activity a = Robolectric.buildActivity(SParametersViewActivity.class).setup().get();
        // With no intent data the frame holds this SchematicFragment. It is measured, laid out and
        // drawn at 480 x 800 so its drawing code runs, and the SchematicView must end up with a
        // height.
        View v = waitFor(a, fragment.SchematicFragment.class).getView();
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 480, 800);
        v.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
        assertTrue(find(v, SchematicView.class, 0).getHeight() > 0);
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void fileWithoutDataLinesShowsAnEmptyChart() throws Exception {
        // There is only a comment line and the option line, with magnitude-angle format and a 50
        // ohm reference, and no data lines.
        File f = write("empty.s1p", "! no data\n# GHz S MA R 50\n".getBytes(StandardCharsets.UTF_8));
        View v = waitFor(start(f), ParameterMatrixFragment.class).getView();
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 480, 800);
        // Native graphics, set for this test alone, makes the chart really draw; drawing must not
        // throw with no points, and the sample list stays empty afterwards.
        v.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
        Field samples = ChartView.class.getDeclaredField("samples");
        samples.setAccessible(true);
        assertEquals(0, ((ArrayList<?>) samples.get(find(v, ChartView.class, 0))).size());
    }

    @Test
    public void importAsksForFilesOfAnyType() {
        Activity a = Robolectric.buildActivity(SParametersViewActivity.class).setup().get();
        // The Import button uses the string resource id as its view id; the chooser it starts must
        // wrap an intent that accepts any MIME type.
        a.findViewById(R.string.BtnImport).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("*/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
    }
}
