/*
 * Keeps app-wide state and helpers as statics that onCreate fills once: the application context,
 * the chosen theme name and a list of eight favorites. Settings live in the private preferences
 * file "CircuitCalculator" under Theme, Orientation and Fav. onCreate reads them, applies the
 * theme and rebuilds the favorites from a Base64 string of a serialized array. addFavorite,
 * clearFavorites, saveTheme and saveOrientation write them back. Every static helper reads
 * appContext, so none may run before onCreate. The class also registers itself for activity
 * callbacks, so each activity created afterwards gets the stored orientation.
 */
package com.garsavio.circuitcalculator;

import schematic.SchematicElement;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;

import com.garsavio.circuitcalculator.demo.R;

import calc2.IndexRange;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;

public final class TheApp extends Application implements Application.ActivityLifecycleCallbacks {

    /**
     * Holds the application context from onCreate on; the static helpers must not be called before
     * that.
     */
    private static Context appContext;
    /**
     * Has exactly eight slots after onCreate, newest entry first, with null marking an empty slot;
     * getFavorites hands out this same array.
     */
    private static Favorite[] favorites;
    /**
     * Default until onCreate replaces it with the sanitized stored name; saveTheme also overwrites
     * it.
     */
    private static String theme = "HoloLight";

    // Puts the entry first; an existing equal entry is moved to the front, otherwise the last one drops out.
    public static void addFavorite(IndexRange stage, String label) {
        Favorite fav = new Favorite(stage, label);
        // With slot 0 empty the list counts as empty, and the new entry simply takes slot 0.
        if (favorites[0] != null) {
            // Already first: nothing moves and nothing is saved.
            if (fav.matches(favorites[0])) {
                return;
            }
            for (int i = 1; i < favorites.length; i++) {
                if (fav.matches(favorites[i])) {
                    // Shifts slots 0..i-1 one place right, overwriting the match at i. Example:
                    // with [A, B, C, D] and a new entry equal to C, i is 2, A and B move to slots
                    // 1 and 2, and the new entry goes to slot 0, giving [C, A, B, D].
                    System.arraycopy(favorites, 0, favorites, 1, i);
                    favorites[0] = fav;
                    saveFavorites();
                    return;
                }
            }
            // No match: every entry moves right by one and the entry in the last slot (index 7) is
            // lost.
            System.arraycopy(favorites, 0, favorites, 1, favorites.length - 1);
        }
        favorites[0] = fav;
        saveFavorites();
    }

    public static void clearFavorites() {
        // Empties the slots but keeps the array, so the eight-slot size set up in onCreate stays.
        Arrays.fill(favorites, null);
        saveFavorites();
    }

    /** Writes the list under "Fav", where onCreate reads it back. */
    private static void saveFavorites() {
        // apply writes to disk in the background, unlike saveTheme and saveOrientation, which
        // commit synchronously.
        appContext.getSharedPreferences("CircuitCalculator", MODE_PRIVATE).edit()
                .putString("Fav", serializeToBase64(favorites)).apply();
    }

    /**
     * Adds offset to each UTF-16 code unit; the compound char assignment narrows, so values wrap
     * modulo 65536.
     */
    private static String shiftChars(String str, int offset) {
        char[] temp = str.toCharArray();
        for (int i = 0; i < temp.length; i++) {
            temp[i] += offset;
        }
        return String.valueOf(temp);
    }

    /**
     * Fills the resource's format placeholders with args, as Resources.getString(int, Object...)
     * does.
     */
    public static String formatString(int id, Object... args) {
        return appContext.getResources().getString(id, args);
    }

    public static File getFilesDirectory() {
        // Prefers the app's external files directory and falls back to internal storage when
        // external storage is not mounted or getExternalFilesDir returns null.
        if (android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState())) {
            File dir = appContext.getExternalFilesDir(null);
            if (dir != null) return dir;
        }
        return appContext.getFilesDir();
    }

    /**
     * Turns DayNight into a concrete name from the night-mode bits and the API level (Material
     * from Lollipop on, Holo before); any other stored name is returned unchanged. onCreate passes
     * the result to SchematicElement.applyTheme.
     */
    public static String resolveThemeName() {
        if ("DayNight".equals(theme)) {
            int uiMode = appContext.getResources().getConfiguration().uiMode;
            if (android.content.res.Configuration.UI_MODE_NIGHT_YES == (uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK)) {
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? "MaterialDark" : "HoloDark";
            }
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? "MaterialLight" : "HoloLight";
        }
        return theme;
    }

    // Invokes the method whose name is given with every character shifted by -offset.
    public static Object invokeShiftedMethod(Object instance, String name, int offset, java.lang.Class[] paramTypes, Object[] args) {
        try {
            // getMethod finds only public methods, inherited ones included, so the shifted name
            // must match a public method with exactly these parameter types.
            java.lang.reflect.Method method = instance.getClass().getMethod(shiftChars(name, offset), paramTypes);
            return method.invoke(instance, args);
        } catch (Exception e) {
            return null;
        }
    }

    public static Resources getAppResources() {
        return appContext.getResources();
    }

    /**
     * Falls back to SCREEN_ORIENTATION_UNSPECIFIED when nothing has been saved.
     */
    public static int getSavedOrientation() {
        SharedPreferences settings = appContext.getSharedPreferences("CircuitCalculator", MODE_PRIVATE);
        return settings.getInt("Orientation", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    public static Favorite[] getFavorites() {
        return favorites;
    }

    /**
     * Maps the theme name to a style. Material styles need Lollipop, so below it they fall back to
     * the matching Holo style, and DayNight follows the current night mode. Any unknown name gets
     * the light Material or Holo style; in the shown code only saveTheme can store one, because
     * onCreate sanitizes.
     */
    public static int getAppThemeResId() {
        switch (theme) {
            case "Light":
                return R.style.MyDefaultLight;
            case "Dark":
                return R.style.MyDefaultDark;
            case "HoloLight":
                return R.style.MyHoloLight;
            case "HoloDark":
                return R.style.MyHoloDark;
            case "MaterialLight":
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.style.MyMaterialLight : R.style.MyHoloLight;
            case "MaterialDark":
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.style.MyMaterialDark : R.style.MyHoloDark;
            case "DayNight": {
                int uiMode = appContext.getResources().getConfiguration().uiMode;
                if (android.content.res.Configuration.UI_MODE_NIGHT_YES == (uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK)) {
                    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.style.MyMaterialDark : R.style.MyHoloDark;
                }
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.style.MyMaterialLight : R.style.MyHoloLight;
            }
            default:
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.style.MyMaterialLight : R.style.MyHoloLight;
        }
    }

    public static String getCurrentTheme() {
        return theme;
    }

    /**
     * Unspecified and sensor leave the choice to the device, so the current configuration decides;
     * otherwise only the four landscape codes count. Example: SCREEN_ORIENTATION_PORTRAIT matches
     * none of them, so the result is false.
     */
    public static boolean isLandscape() {
        int orientation = getSavedOrientation();
        if (orientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR) {
            return getAppResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        }

        return orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ||
                orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE ||
                orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE ||
                orientation == ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE;
    }

    public static boolean isLargeScreen() {
        // Size classes are ordered values under the mask, so LARGE and XLARGE pass and SMALL and
        // NORMAL do not.
        return (getAppResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Returns an empty string for null, null if writing fails, and otherwise Base64 text in the
     * DEFAULT flavour that deserializeFromBase64 decodes.
     */
    public static String serializeToBase64(Serializable object) {
        if (object == null) {
            return "";
        }
        ObjectOutputStream out = null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            out = new ObjectOutputStream(bos);
            out.writeObject(object);
            byte[] byteArray = bos.toByteArray();
            return Base64.encodeToString(byteArray, Base64.DEFAULT);
        } catch (Exception ignored) {
            return null;
        } finally {
            // Closing is best effort: a failure to close is ignored and does not change the
            // returned value.
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * commit writes synchronously, then the static field changes. SchematicElement.applyTheme is
     * not called here; only onCreate calls it.
     */
    public static void saveTheme(String name) {
        SharedPreferences settings = appContext.getSharedPreferences("CircuitCalculator", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("Theme", name);
        editor.commit();
        theme = name;
    }

    /**
     * Only activities created afterwards pick this up, through onActivityCreated.
     */
    public static void saveOrientation(int code) {
        SharedPreferences settings = appContext.getSharedPreferences("CircuitCalculator", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("Orientation", code);
        editor.commit();
    }

    /**
     * Null or empty input and every decoding, reading or class failure surface as a bare
     * IOException without a cause; callers cast the result to the type they stored.
     */
    public static Serializable deserializeFromBase64(String data) throws IOException {
        if (data == null || data.isEmpty()) {
            throw new IOException();
        }
        try {
            byte[] byteArray = Base64.decode(data, Base64.DEFAULT);
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(byteArray))) {
                return (Serializable) in.readObject();
            }
        } catch (Exception e) {
            throw new IOException();
        }
    }

    public static String getStringById(int id) {
        return appContext.getResources().getString(id);
    }

    /**
     * Looks the name up as a string resource in this package. When no such resource exists (id 0),
     * the name itself is returned.
     */
    public static String getStringByName(String name) {
        Resources res = appContext.getResources();
        int id = res.getIdentifier(name, "string", appContext.getPackageName());
        if (id != 0) {
            return res.getString(id);
        }
        return name;
    }

    /**
     * Accepts only the seven known names; null or anything else becomes MaterialLight on Lollipop
     * and later, HoloLight before.
     */
    private static String sanitizeTheme(String theme) {
        if (theme != null) {
            switch (theme) {
                case "Light":
                case "Dark":
                case "HoloLight":
                case "HoloDark":
                case "MaterialLight":
                case "MaterialDark":
                case "DayNight":
                    return theme;
                default:
                    break;
            }
        }
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? "MaterialLight" : "HoloLight";
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Reads the preference at every activity creation, so a value saved by saveOrientation
        // applies from the next activity on; UNSPECIFIED leaves the choice to the system.
        SharedPreferences sharedPreferences = getSharedPreferences("CircuitCalculator", Context.MODE_PRIVATE);
        int orientation = sharedPreferences.getInt("Orientation", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        activity.setRequestedOrientation(orientation);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // An uncaught exception on any thread without its own handler ends the process with status
        // 1 instead of the default crash handling.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> System.exit(1));
        // Must come first: getAppThemeResId reads appContext for DayNight, and the static helpers
        // need it too.
        appContext = getApplicationContext();
        // One try covers theme setup and loading favorites, so a failure in any step skips the
        // steps after it and leaves favorites null for the fallback below. On first start Fav is
        // missing, deserializeFromBase64 throws and the empty list is created.
        try {
            SharedPreferences settings = getSharedPreferences("CircuitCalculator", MODE_PRIVATE);
            String th = settings.getString("Theme", null);
            theme = sanitizeTheme(th);
            setTheme(getAppThemeResId());
            SchematicElement.applyTheme(resolveThemeName());
            // A stored object of another type fails this cast inside the try, which also ends in
            // the empty-list fallback.
            favorites = (Favorite[]) deserializeFromBase64(settings.getString("Fav", null));
        } catch (Exception ignored) {
        }
        // Normalises to exactly eight slots: Arrays.copyOf pads a shorter array with nulls and
        // cuts a longer one. For example, a stored array of 5 gains three empty slots.
        if (favorites == null) {
            favorites = new Favorite[8];
        } else if (favorites.length != 8) {
            favorites = Arrays.copyOf(favorites, 8);
        }
        // One entry without a stage discards the whole list, not just that entry, because matches
        // and toString dereference the stage.
        for (Favorite fav : favorites) {
            if (fav != null && !fav.isValid()) {
                favorites = new Favorite[8];
                break;
            }
        }
        // Registered last; from here on each created activity gets the stored orientation.
        registerActivityLifecycleCallbacks(this);
    }

    /**
     * Stored lists are plain Java serialization of Favorite[], so changing this class's fields can
     * make saved lists unreadable; onCreate then starts with an empty list.
     */
    static final class Favorite implements Serializable {

        private final IndexRange stage;
        private final String label;

        Favorite(IndexRange stage, String label) {
            this.stage = stage;
            this.label = label;
        }

        /**
         * Two entries match when their stages are equal and their labels are both null or equal. A
         * null argument never matches, which lets addFavorite scan past empty slots. The
         * receiver's stage must be non-null.
         */
        private boolean matches(Favorite obj) {
            return obj != null && stage.equals(obj.stage) && (label == null ? obj.label == null : label.equals(obj.label));
        }

        /**
         * Only the stage is required; onCreate uses this check to reject a loaded list.
         */
        public boolean isValid() {
            return stage != null;
        }

        IndexRange getStage() {
            return stage;
        }

        String getLabel() {
            return label;
        }

        @Override
        public String toString() {
            // With a label, the text is the label followed by the stage in brackets; without one,
            // it is the stage alone.
            if (label != null)
                return label + " [" + stage.toString() + "]";
            return stage.toString();
        }
    }
}
