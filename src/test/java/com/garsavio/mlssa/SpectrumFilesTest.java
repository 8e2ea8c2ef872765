package com.garsavio.mlssa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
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
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.garsavio.circuitcalculator.demo.R;

import ui2.ChartView;

@RunWith(RobolectricTestRunner.class)
public class SpectrumFilesTest {

    static final String HEADER = "      \"Hz\"  \"Mag (dB)\"       \"deg\"";

    static final String FILE = "Woofer on axis\n" + HEADER + "\n"
            + "   20.000,  -12.50,  135.0\n"
            + "  1000.0,   -3.25,  -45.5\n"
            + " 20000.0,  -30.00, -170.0\n";

    static InputStream text(String s) {
        return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
    }

    static byte[] zip(String... nameAndText) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(bytes)) {
            for (int i = 0; i < nameAndText.length; i += 2) {
                z.putNextEntry(new ZipEntry(nameAndText[i]));
                z.write(nameAndText[i + 1].getBytes(StandardCharsets.UTF_8));
                z.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    @Test
    public void readsTitleAndPoints() throws IOException {
        SpectrumData d = SpectrumFiles.readIfTxt("/sdcard/woofer.TXT", text(FILE));
        assertEquals("Woofer on axis", d.title);
        assertEquals(3, d.points.size());
        SpectrumPoint p = d.points.get(1);
        assertEquals(1000.0, p.frequency, 0);
        assertEquals(-3.25, p.magnitudeDb, 0);
        assertEquals(-45.5, p.phase, 0);
        // Other extensions are not read.
        assertNull(SpectrumFiles.readIfTxt("woofer.frd", text(FILE)));
    }

    @Test
    public void malformedFilesFail() {
        String[] bad = {
            "title\n\"Hz\",\"dB\",\"deg\"\n20,1,2\n",     // another header
            "title\n" + HEADER + "\n20, -1\n",            // two fields
            "title\n" + HEADER + "\n20, abc, 3\n",        // not a number
        };
        for (String s : bad) {
            try {
                SpectrumFiles.readTextData(text(s));
                fail(s);
            } catch (IOException expected) {
            }
        }
    }

    @Test
    public void zipListsTxtEntriesAndReadsOne() throws IOException {
        byte[] z = zip("a.txt", FILE, "notes.doc", "x", "dir/b.TXT",
                "Tweeter\n" + HEADER + "\n2000, -1.5, 10\n");
        ArrayList<String> names = new ArrayList<>();
        SpectrumFiles.listZipTxtEntries(names, new ByteArrayInputStream(z));
        assertEquals(Arrays.asList("a.txt", "dir/b.TXT"), names);

        SpectrumData d = SpectrumFiles.readZipEntry(new ByteArrayInputStream(z), "dir/b.TXT");
        assertEquals("Tweeter", d.title);
        assertEquals(-1.5, d.points.get(0).magnitudeDb, 0);
        assertNull(SpectrumFiles.readZipEntry(new ByteArrayInputStream(z), "missing.txt"));
    }

    // ---- the viewer activity --------------------------------------------------------------

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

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

    /** Opens the viewer with a VIEW intent and waits for the loader to show a fragment of this type. */
    static <F extends Fragment> F open(File file, Class<F> type) throws Exception {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))
                .setClass(RuntimeEnvironment.getApplication(), MLSSAViewActivity.class);
        MLSSAViewActivity a = Robolectric.buildActivity(MLSSAViewActivity.class, intent).setup().get();
        return waitFor(a, type);
    }

    static <F extends Fragment> F waitFor(Activity a, Class<F> type) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Fragment f = a.getFragmentManager().findFragmentById(12345);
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
        GraphFragment g = open(write("woofer.txt", FILE.getBytes(StandardCharsets.UTF_8)), GraphFragment.class);
        assertNotNull(g);
        ChartView chart = find(g.getView(), ChartView.class);
        Field samples = ChartView.class.getDeclaredField("samples");
        samples.setAccessible(true);
        ArrayList<?> s = (ArrayList<?>) samples.get(chart);
        assertEquals(3, s.size());
        assertEquals("Woofer on axis", find(g.getView(), TextView.class).getText().toString());
    }

    @Test
    public void zipOfTwoFilesListsBoth() throws Exception {
        File z = write("set.zip", zip("a.txt", FILE, "b.txt", FILE.replace("Woofer", "Tweeter")));
        FileListFragment list = open(z, FileListFragment.class);
        assertNotNull(list);
        ListView lv = list.getListView();
        assertEquals(2, lv.getAdapter().getCount());
        assertEquals("b.txt", lv.getAdapter().getItem(1));
        lv.performItemClick(null, 1, 1);
        GraphFragment g = waitFor(list.getActivity(), GraphFragment.class);
        assertEquals("Tweeter on axis", find(g.getView(), TextView.class).getText().toString());
    }

    @Test
    public void malformedFileShowsReadError() throws Exception {
        File f = write("bad.txt", "title\nno header\n".getBytes(StandardCharsets.UTF_8));
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(f))
                .setClass(RuntimeEnvironment.getApplication(), MLSSAViewActivity.class);
        MLSSAViewActivity a = Robolectric.buildActivity(MLSSAViewActivity.class, intent).setup().get();
        Dialog d = null;
        for (int i = 0; i < 200 && d == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            d = ShadowDialog.getLatestDialog();
            Thread.sleep(10);
        }
        TextView t = find(d.getWindow().getDecorView(), TextView.class);
        assertEquals(a.getString(R.string.MsgFileReadError), t.getText().toString());
    }
}
