/*
 * Robolectric tests of app start-up and of the launcher's home screen. The first test builds
 * WizardActivity, lays its decor view out at the display size that the Config qualifiers fix, and
 * walks the visible view tree for its texts. It writes those texts and a PNG drawing of the screen
 * under target, then checks that the tab labels and every category label appear. The second test
 * stores a theme and an orientation through TheApp before building the activity, then reads back
 * what the new screen applied.
 */
package com.garsavio.circuitcalculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.garsavio.circuitcalculator.demo.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: TheApp and the launcher WizardActivity come up, and the home screen's texts and a
 * picture of it are written to target/home-screen.txt and target/home-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h1500dp-mdpi")
public class HomeScreenTest {
    /**
     * DesignFlowTest uses the indices 0 to 17 of this array as category positions, so its LOWPASS
     * = 7 is WzdBtnLowpassFlt here, and 10 and 15 are bandstop and switching power.
     */
    static final int[] CATEGORIES = {R.string.WzdBtnAmps, R.string.WzdBtnAtt, R.string.WzdBtnVarGainAmps,
            R.string.WzdBtnDrivers, R.string.WzdBtnMath, R.string.WzdBtnCurrentSrcRcv, R.string.WzdBtnImpConv,
            R.string.WzdBtnLowpassFlt, R.string.WzdBtnHighpassFlt, R.string.WzdBtnBandpassFlt,
            R.string.WzdBtnBandstopFlt, R.string.WzdBtnAllpassFlt, R.string.WzdBtnMultiFlt,
            R.string.WzdBtnImpMatchCouplers, R.string.WzdBtnPwr, R.string.WzdBtnSwPwr, R.string.WzdBtnCtrl,
            R.string.WzdBtnOthers};

    private static void collect(View v, List<String> out) {
        // Returning before the children means a hidden group keeps its whole subtree out of the
        // list.
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof TextView) {
            final TextView t = (TextView) v;
            // An empty field with hint "Gain" is listed as "[Gain]", and an empty plain TextView
            // adds nothing.
            if (t.getText().length() > 0)
                out.add(t.getText().toString());
            else if (t instanceof EditText && t.getHint() != null)
                out.add("[" + t.getHint() + "]");
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), out);
    }

    @Test
    public void startShowsTheHomeScreenWithItsCategories() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof TheApp);
        final WizardActivity activity = Robolectric.buildActivity(WizardActivity.class).setup().get();
        // Runs the work posted to the main looper, so the tree is complete before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        final View decor = activity.getWindow().getDecorView();
        final int w = activity.getResources().getDisplayMetrics().widthPixels;
        final int h = activity.getResources().getDisplayMetrics().heightPixels;
        // At mdpi one dp is one pixel, so this is 480 by 1500 pixels; without measure and layout
        // the views have no size for draw.
        decor.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, w, h);

        final List<String> texts = new ArrayList<>();
        collect(decor, texts);
        // Files.write needs the folder to exist.
        new File("target").mkdirs();
        Files.write(new File("target/home-screen.txt").toPath(), texts, StandardCharsets.UTF_8);
        final Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/home-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // the tabs and all 18 categories are on the screen
        assertTrue(texts.contains(activity.getString(R.string.BtnTabDesign)));
        assertTrue(texts.contains(activity.getString(R.string.BtnTabLogic)));
        // The message names the label that is missing.
        for (int id : CATEGORIES)
            assertTrue(activity.getString(id), texts.contains(activity.getString(id)));
    }

    @Test
    public void savedThemeAndOrientationApplyToTheNextScreen() {
        // Saved before the activity is built, so the values are already stored when it starts.
        TheApp.saveTheme("Dark");
        TheApp.saveOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        final WizardActivity activity = Robolectric.buildActivity(WizardActivity.class).setup().get();
        assertEquals(R.style.MyDefaultDark, (int) shadowOf(activity).callGetThemeResId());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
    }
}
