package com.garsavio.gerber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.gerber.GerberLayer;
import app.gerber.LayerView;
import com.garsavio.circuitcalculator.demo.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GerberActivityTest {

    /** A 4 x 4 mm square flashed at (x,0); the two moves give the board its -5..5 mm extent. */
    private static String layer(String x) {
        return "%FSLAX34Y34*%\n%MOMM*%\n%ADD10R,4X4*%\nD10*\nX-50000Y-50000D02*\nX50000Y50000D02*\n"
                + "X" + x + "Y0D03*\nM02*\n";
    }

    private GerberActivity activity;

    private Fragment shown() {
        return activity.getFragmentManager().findFragmentById(12345);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The layer list, laid out 400 x 600. */
    private DragListView showList() {
        click(R.drawable.ico_list);
        DragListView list = (DragListView) shown().getView();
        list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 400, 600);
        return list;
    }

    /** The board as the summary's LayerView draws it on a 400 x 400 view, 40 px per mm. */
    private Bitmap drawSummary() throws Exception {
        click(R.drawable.ico_layers);
        LayerView view = (LayerView) shown().getView();
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 400, 400);
        Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        Method draw = LayerView.class.getDeclaredMethod("drawLayers", Canvas.class);
        draw.setAccessible(true);
        draw.invoke(view, new Canvas(bitmap));
        return bitmap;
    }

    private static void touch(View v, int action, long down, float x, float y) {
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Opens a zip of the two layers, named and given as text, and waits for the summary. */
    private void openZip(String name1, String layer1, String name2, String layer2) throws Exception {
        File zip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "board.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry(name1));
            out.write(layer1.getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry(name2));
            out.write(layer2.getBytes(StandardCharsets.UTF_8));
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(zip));
        activity = Robolectric.buildActivity(GerberActivity.class, intent).setup().get();
        for (int i = 0; i < 500 && !(shown() instanceof LayerSummaryFragment); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(shown() instanceof LayerSummaryFragment);
    }

    @Test
    public void anInchLayerLinesUpWithTheSameBoardInMillimetres() throws Exception {
        // the board of layer("10000") in inches: moves to -+5 mm, the 4 mm square flashed at 1 mm
        openZip("board.GTL", layer("10000"), "board.GBL", "%FSLAX36Y36*%\n%MOIN*%\n%ADD10R,0.157480X0.157480*%\nD10*\n"
                + "X-196850Y-196850D02*\nX196850Y196850D02*\nX39370Y0D03*\nM02*\n");
        GerberLayer mm = (GerberLayer) activity.getLayers().get(0), inch = (GerberLayer) activity.getLayers().get(1);
        assertEquals("board.GBL", inch.name);
        assertEquals(mm.bounds.minX, inch.bounds.minX, 0.01);
        assertEquals(mm.bounds.maxY, inch.bounds.maxY, 0.01);
        // with the mm layer hidden, the inch layer's square shows where the mm layer has it
        ((CheckBox) ((ViewGroup) showList().getChildAt(0)).getChildAt(0)).performClick();
        assertNotEquals(Color.BLACK, drawSummary().getPixel(240, 200));
    }

    @Test
    public void opensZipListsLayersAndRedrawsAfterReorderAndHide() throws Exception {
        // Bottom copper first in the archive; the viewer sorts top copper before it.
        openZip("board.GBL", layer("10000"), "board.GTL", layer("-10000"));

        DragListView list = showList();
        assertEquals(2, list.getCount());
        assertEquals("board.GTL", ((GerberLayer) list.getItemAtPosition(0)).name);
        assertEquals("board.GBL", ((GerberLayer) list.getItemAtPosition(1)).name);

        // Where the squares overlap, the first layer of the list (top copper, red) lies on top.
        Bitmap before = drawSummary();
        int overlap = before.getPixel(200, 200), topOnly = before.getPixel(120, 200);
        assertTrue(Color.red(overlap) > Color.blue(overlap));

        // A long press on the first row and a drag onto the second moves top copper below.
        list = showList();
        View row0 = list.getChildAt(0), row1 = list.getChildAt(1);
        float x = 250, y0 = (row0.getTop() + row0.getBottom()) / 2f, y1 = (row1.getTop() + row1.getBottom()) / 2f;
        long down = SystemClock.uptimeMillis();
        touch(list, MotionEvent.ACTION_DOWN, down, x, y0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(list, MotionEvent.ACTION_MOVE, down, x, y1);
        touch(list, MotionEvent.ACTION_UP, down, x, y1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("board.GBL", ((GerberLayer) activity.getLayers().get(0)).name);

        Bitmap reordered = drawSummary();
        int overlap2 = reordered.getPixel(200, 200);
        assertTrue(Color.blue(overlap2) > Color.red(overlap2));
        assertEquals(topOnly, reordered.getPixel(120, 200));

        // Unticking top copper (now the second row) hides it: its own area turns black.
        list = showList();
        ((CheckBox) ((ViewGroup) list.getChildAt(1)).getChildAt(0)).performClick();
        Bitmap hidden = drawSummary();
        assertNotEquals(Color.BLACK, topOnly);
        assertEquals(Color.BLACK, hidden.getPixel(120, 200));
        assertEquals(0, Color.red(hidden.getPixel(200, 200)));

        // Sliding a picked-up row more than half the width sideways removes its layer.
        list = showList();
        down = SystemClock.uptimeMillis();
        touch(list, MotionEvent.ACTION_DOWN, down, 150, y0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(list, MotionEvent.ACTION_MOVE, down, 399, y0);
        touch(list, MotionEvent.ACTION_UP, down, 399, y0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getCount());
        assertEquals("board.GTL", ((GerberLayer) activity.getLayers().get(0)).name);
    }

    @Test
    public void importAsksForFilesOfAnyType() {
        activity = Robolectric.buildActivity(GerberActivity.class).setup().get();
        click(R.string.BtnImport);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("*/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
    }
}
