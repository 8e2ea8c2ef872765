/*
 * Drives the converter screens under Robolectric. One test builds a buck design and reflectively
 * creates the Bode activity's saved settings, then opens the plot and reads the crossing and
 * margin it computed. Two tests point the "ConvExtPath" preference at a folder and work on the
 * part file named by FILE. They list its entry in the explorer, rename it through the editor, and
 * check that a too-short parameter string saves nothing. The last test overwrites that file and
 * checks that the explorer's send action hands out a content URI whose bytes match. The reflective
 * field reader and the recursive ListView search are shared by the tests.
 */
package com.garsavio.circuitcalculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import caldatia.ConverterTopology;
import caldatia.RegulatorSpec;
import calc2.CircuitComponent;
import calc2.Solver;

import com.garsavio.circuitcalculator.demo.R;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ConverterScreensTest {
    /**
     * This is the part file that the explorer, the editor and the send test all read or write.
     */
    private static final String FILE = "boost_caldatia_sw.txt";

    /**
     * getDeclaredField looks only at the object's own class, so a field declared in a superclass
     * would throw NoSuchFieldException here.
     */
    private static Object field(Object o, String name) throws Exception {
        final Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * Searches depth-first in child order and returns the first ListView found, or null when the
     * tree has none.
     */
    private static ListView findList(View v) {
        if (v instanceof ListView) return (ListView)v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup)v).getChildCount(); i++) {
                final ListView l = findList(((ViewGroup)v).getChildAt(i));
                if (l != null) return l;
            }
        }
        return null;
    }

    @Test
    public void bodePlotOfBuckReportsPhaseMargin() throws Exception {
        final CircuitComponent buck = ConverterTopology.BuckBasic.getCircuit();
        buck.calculate(buck.getContext());
        // The table is computed before the buck goes into the intent, so the activity receives a
        // fully computed design.
        buck.computeTable(Solver.E24.getValues(), Solver.E12.getValues(), Solver.E12.getValues());
        // Saved plot settings as the activity returns them: voltage mode (Vramp 1 V), crossover
        // 10 kHz with a 0 dB integrator and a zero at 1 kHz.
        final Class<?> cls = Class.forName(ChartSMPSBodePlotActivity.class.getName() + "$PlotSettings");
        // The settings class is nested and reached by its binary name with '$'. Its no-argument
        // constructor must be made accessible before newInstance.
        final Constructor<?> make = cls.getDeclaredConstructor();
        make.setAccessible(true);
        final Object settings = make.newInstance();
        final String[][] values = {{"mode", null}, {"vrampText", "1"}, {"gmpsText", "1"}, {"slmText", "60"},
                {"crossoverFreqText", "10k"}, {"ratioText", "0"}, {"zero1Text", "1k"}};
        for (String[] v : values) {
            final Field f = cls.getDeclaredField(v[0]);
            f.setAccessible(true);
            // A null value marks the int field "mode", which is set to 2; every other entry is
            // stored as the text string shown.
            if (v[1] == null) f.setInt(settings, 2); else f.set(settings, v[1]);
        }
        // Both objects travel as Serializable extras, so the buck model and the settings must
        // serialize.
        final Intent intent = new Intent().putExtra("bode", (Serializable)buck).putExtra("settings", (Serializable)settings);
        final ChartSMPSBodePlotActivity activity =
                Robolectric.buildActivity(ChartSMPSBodePlotActivity.class, intent).setup().get();
        // The spinner reports the restored mode through the main looper; that draws the plot.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        // These fields are read only after the looper has idled, because the plot is drawn from
        // the spinner callback.
        final double crossing = (Double)field(activity, "phaseCrossFreq");
        final double margin = (Double)field(activity, "phaseMargin");
        assertTrue("loop crosses unity gain", crossing > 0);
        // Only the range (-180, 180] is checked, not a particular margin.
        assertTrue("phase margin " + margin, margin > -180 && margin <= 180);
    }

    @Test
    public void explorerListsEntriesAndEditorSavesOne() throws Exception {
        TheApp.getFilesDirectory();
        final android.content.SharedPreferences prefs = org.robolectric.RuntimeEnvironment.getApplication()
                .getSharedPreferences("CircuitCalculator", 0);
        // commit writes synchronously, so the explorer built next already sees the path.
        prefs.edit().putString("ConvExtPath", "ExternalBoostCaldatia").commit();
        final ActivityController<ConverterExplorerActivity> explorer =
                Robolectric.buildActivity(ConverterExplorerActivity.class).setup();
        ListView list = findList(explorer.get().getWindow().getDecorView());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("LT8471/QFN28", ((String[])list.getAdapter().getItem(0))[0]);

        // Edit the entry as the explorer's edit button opens it: rename the part and save.
        final Intent intent = new Intent().putExtra("path", FILE).putExtra("name", "LT8471/QFN28")
                .putExtra("converter", RegulatorSpec.findPart(FILE, "LT8471/QFN28"));
        // The intent carries what the edit button sends: the file, the part name and the parsed
        // spec.
        final ConverterEditorActivity editor =
                Robolectric.buildActivity(ConverterEditorActivity.class, intent).setup().get();
        final EditText name = (EditText)field(editor, "nameEdit");
        assertEquals("LT8471/QFN28", name.getText().toString());
        name.setText("LT8471B");
        // After saving, the editor finishes, the new name is found and the old name is gone, so
        // the rename replaces the entry instead of adding one.
        editor.findViewById(R.string.BtnPopSave).performClick();
        assertTrue(editor.isFinishing());
        assertNotNull(RegulatorSpec.findPart(FILE, "LT8471B"));
        assertNull(RegulatorSpec.findPart(FILE, "LT8471/QFN28"));

        // Back in the explorer the list shows the saved entry.
        explorer.pause().resume();
        // The list is looked up again after resume, and it must still hold one entry, now under
        // the new name.
        list = findList(explorer.get().getWindow().getDecorView());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("LT8471B", ((String[])list.getAdapter().getItem(0))[0]);
    }

    @Test
    public void editorRejectsEntryWithoutParameters() throws Exception {
        // No name extra is given, so the editor starts on a new entry.
        final Intent intent = new Intent().putExtra("path", FILE);
        final ConverterEditorActivity editor =
                Robolectric.buildActivity(ConverterEditorActivity.class, intent).setup().get();
        ((EditText)field(editor, "nameEdit")).setText("NEW1");
        ((EditText)field(editor, "paramsEdit")).setText("minF:1MHz");
        editor.findViewById(R.string.BtnPopSave).performClick();
        // Fewer than ten fields is no part: nothing is written and the editor stays open.
        assertTrue(!editor.isFinishing());
        // "minF:1MHz" is a single field, below the ten needed.
        assertNull(RegulatorSpec.findPart(FILE, "NEW1"));
    }

    @Test
    public void explorerSendsFileAsReadableContentUri() throws Exception {
        final android.content.SharedPreferences prefs = org.robolectric.RuntimeEnvironment.getApplication()
                .getSharedPreferences("CircuitCalculator", 0);
        prefs.edit().putString("ConvExtPath", "ExternalBoostCaldatia").commit();
        final ConverterExplorerActivity explorer =
                Robolectric.buildActivity(ConverterExplorerActivity.class).setup().get();
        final byte[] bytes = "LT8471B\n".getBytes("UTF-8");
        // The file is overwritten with one known line, so the bytes read back can be compared
        // exactly.
        java.nio.file.Files.write(new java.io.File(TheApp.getFilesDirectory(), FILE).toPath(), bytes);
        // The menu click is simulated with a RoboMenuItem whose id is the string resource id.
        explorer.onMenuItemClick(new org.robolectric.fakes.RoboMenuItem(R.string.BtnPopFileSend));
        final Intent chooser = org.robolectric.Shadows.shadowOf(explorer).getNextStartedActivity();
        // The chooser wraps the share intent under EXTRA_INTENT, and the URI sits under
        // EXTRA_STREAM.
        final android.net.Uri stream = ((Intent)chooser.getParcelableExtra(Intent.EXTRA_INTENT))
                .getParcelableExtra(Intent.EXTRA_STREAM);
        // A file:// URI of the private folder is refused on current versions; a content URI is lent.
        assertEquals("content", stream.getScheme());
        // The stream is left open: closing a file descriptor here needs java.io opened to Robolectric.
        final java.io.InputStream in = explorer.getContentResolver().openInputStream(stream);
        final java.io.ByteArrayOutputStream read = new java.io.ByteArrayOutputStream();
        // Reads one byte at a time until -1, then requires exactly the bytes that were written.
        for (int b; (b = in.read()) >= 0; ) read.write(b);
        assertTrue(java.util.Arrays.equals(bytes, read.toByteArray()));
    }
}
