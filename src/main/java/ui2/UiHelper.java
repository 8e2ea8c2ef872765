package ui2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.net.Uri;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import java.util.ArrayList;
import java.util.Locale;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

/**
 * Static factory helpers that build the app's views, dialogs and colored popups in code, so all
 * screens share the same look and theme tinting.
 */
public abstract class UiHelper {

    /**
     * Creates a {@link TextView} that is right-aligned and centered vertically.
     */
    private static TextView createRightAlignedText(Context context) {
        TextView lbl = new TextView(context);
        lbl.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        return lbl;
    }

    /**
     * Creates a {@link TextView} that is right-aligned, centered vertically, and text is set from a string resource.
     */
    public static TextView createRightTextRes(Context context, int res) {
        TextView lbl = createRightAlignedText(context);
        lbl.setText(res);
        return lbl;
    }

    /**
     * Creates a {@link TextView} that is right-aligned, centered vertically, and text is set from a string.
     */
    public static TextView createRightText(Context context, String s) {
        TextView lbl = createRightAlignedText(context);
        lbl.setText(s);
        return lbl;
    }

    /**
     * Tries the store app's market: link first. If nothing handles it, falls back to the web page.
     * If neither can be opened, nothing happens and no error reaches the caller.
     */
    public static void openRateApp(Context context) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()))
                    .addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT));
        } catch (ActivityNotFoundException anfe) {
            try {
                // The web fallback starts without the task flags used for the market link.
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
            } catch (ActivityNotFoundException ignore) {
            }
        }
    }

    public static void showErrorMessage(Context context, int message) {
        showToast(context, context.getString(message), Color.RED, 7000);
    }

    public static void showErrorText(Context context, String message) {
        // A null or empty message falls back to the generic error text, so the popup never shows
        // blank.
        showToast(context, (message != null && !message.isEmpty()) ? message : context.getString(R.string.MsgErr), Color.RED, 7000);
    }

    public static void showHelpDialog(final Context context, String helpPrefix, final String anchor) {
        final WebView webView = new WebView(context);
        // For a prefix "calc" and device language "de" this is "calc_de.htm". If that asset is
        // missing, it becomes "calc_en.htm".
        String helpFile = helpPrefix + '_' + Locale.getDefault().getLanguage() + ".htm";
        // The asset is opened and closed only to test that it exists. Any exception counts as
        // missing.
        try {
            // test if localized help file exists
            context.getAssets().open(helpFile).close();
        } catch (Exception ignore) {
            // default to English language
            helpFile = helpPrefix + "_en.htm";
        }
        // The anchor is added after the existence test, because the asset name itself has no '#'
        // part.
        if (anchor != null) {
            helpFile += '#' + anchor;
        }
        webView.loadUrl("file:///android_asset/" + helpFile);
        // reload after a short delay; with an anchor, load the page once more when it has finished
        webView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs 100 ms after the first load and reloads whatever URL the view reports at
                // that moment.
                String url = webView.getUrl();
                webView.loadUrl(url);
                if (anchor != null) {
                    // The client is installed only now, so only this reload triggers it. The
                    // firstLoad flag allows just one extra load; without it, every onPageFinished
                    // would start another load without end.
                    webView.setWebViewClient(new WebViewClient() {
                        private boolean firstLoad = true;

                        @Override
                        public void onPageFinished(WebView view, String url) {
                            if (firstLoad) {
                                firstLoad = false;
                                view.loadUrl(url);
                            }
                        }
                    });
                }
            }
        }, 100);
        // The dialog is shown at once, so the delayed reload runs while the help is already on
        // screen.
        new AlertDialog.Builder(context)
                .setIcon(R.mipmap.ico)
                .setTitle(R.string.TtlHelp)
                .setView(webView)
                .setPositiveButton(R.string.BtnTxtOk, null)
                .setNeutralButton(R.string.BtnRateApp, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openRateApp(context);
                        dialog.dismiss();
                    }
                })
                .show();
    }

    public static void showSuccessMessage(Context context, int message) {
        showToast(context, context.getString(message), Color.GREEN, 7000);
    }

    public static void showSuccessText(Context context, String message) {
        // Text messages stay 4 s, while resource-based success and error messages stay 7 s.
        showToast(context, message, Color.GREEN, 4000);
    }

    /**
     * Uses a titleless Dialog instead of a Toast so the text can get a colored border. A tap
     * outside closes it early; otherwise the posted runnable closes it after millis.
     */
    private static void showToast(Context context, String message, int color, long millis) {
        // construct popup with a colored border
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        final TextView txt = new TextView(context);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // 4 dp in pixels, cut to an int. At density 2.0 this gives 8 px.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, metrics);
        txt.setPadding(padding, padding, padding, padding);
        txt.setGravity(Gravity.CENTER_HORIZONTAL);
        txt.setText(message);

        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        // The border is 2 dp, e.g. 3 px at density 1.5 after the int cast.
        int thickness = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, metrics);
        shape.setStroke(thickness, color);
        txt.setBackground(shape);

        dialog.setContentView(txt);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        // timer to remove dialog after the given delay
        txt.postDelayed(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
            }
        }, millis);
    }

    /**
     * Applies color filter on drawable according to the active theme.
     */
    private static void tintForTheme(Drawable drawable) {
        // The three dark theme names get a white SRC_IN tint, which keeps the icon's alpha shape
        // but replaces its colors. Any other theme clears the filter, so an icon tinted earlier
        // goes back to its own colors.
        switch (TheApp.resolveThemeName()) {
            case "MaterialDark":
            case "HoloDark":
            case "Dark":
                drawable.setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN);
                break;
            default:
                drawable.setColorFilter(null);
        }
    }

    private static void tintImageForTheme(ImageView iv) {
        switch (TheApp.resolveThemeName()) {
            case "MaterialDark":
            case "HoloDark":
            case "Dark":
                // Same theme rule as tintForTheme, but applied to the ImageView rather than the
                // drawable.
                iv.setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_ATOP);
                break;
            default:
                iv.clearColorFilter();
        }
    }

    // returns a thin border shape to use as a drawable
    public static Drawable createBorderDrawable(int color, int width) {
        ShapeDrawable borderDrawable = new ShapeDrawable(new RectShape());
        borderDrawable.getPaint().setStyle(Paint.Style.STROKE);
        // The width is in pixels, not dp.
        borderDrawable.getPaint().setStrokeWidth(width);
        borderDrawable.getPaint().setColor(color);
        return borderDrawable;
    }

    /**
     * True as soon as one item has an icon. An empty menu gives false.
     */
    private static boolean hasMenuIcons(Menu menu) {
        for (int i = 0, num = menu.size(); i < num; ++i) {
            if (menu.getItem(i).getIcon() != null) {
                return true;
            }
        }
        return false;
    }

    public static void hideKeyboard(Activity activity) {

        // Check if no view has focus:
        View view = activity.getCurrentFocus();
        if (view == null) {
            // no view focused; use new non-null view
            view = new View(activity);
        }

        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        // remove focus from view
        view.clearFocus();
    }

    /**
     * Moves icons into the titles as leading image spans. If no top-level item has an icon, the
     * menu is left untouched, even when a sub-menu has icons.
     */
    public static void prepareMenuIcons(Context context, PopupMenu menu) {

        Menu root = menu.getMenu();
        if (!hasMenuIcons(root)) {
            return;
        }

        // Icons are drawn 24 dp square, e.g. 72 px at density 3.0.
        int iconSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, context.getResources().getDisplayMetrics());

        for (int i1 = 0, num1 = root.size(); i1 < num1; ++i1) {
            MenuItem mi1 = root.getItem(i1);
            // Every top-level item is changed, including those without an icon, so all titles get
            // the same indent.
            applyMenuItemIcon(mi1, iconSize);
            Menu sub = mi1.getSubMenu();
            if (sub != null) {
                // prepare sub-menu items only if the sub-menu has icons
                if (hasMenuIcons(sub)) {
                    for (int i2 = 0, num2 = sub.size(); i2 < num2; ++i2) {
                        applyMenuItemIcon(sub.getItem(i2), iconSize);
                    }
                }
            }
        }
    }

    /**
     * Call only once per item. A second call would add four more leading spaces and, since the
     * icon is already cleared, a blank placeholder.
     */
    private static void applyMenuItemIcon(MenuItem mi, int size) {

        // fetch icon; if it's null, use a transparent drawable
        Drawable icon = mi.getIcon();
        if (icon == null) {
            // A transparent placeholder keeps titles without icons aligned with those that have
            // one.
            icon = new ColorDrawable(Color.TRANSPARENT);
        }

        // adjust color filter to active theme
        tintForTheme(icon);

        // store icon in span to show it in front of menu item's title
        icon.setBounds(0, 0, size, size);
        // Only the first of the four spaces is replaced by the image. The other three leave a gap
        // before the title.
        SpannableStringBuilder span = new SpannableStringBuilder("    " + mi.getTitle());
        span.setSpan(new ImageSpan(icon), 0, 1, 0);
        mi.setTitle(span);

        // finally remove the icon itself; it is now part of the title
        mi.setIcon(null);
    }

    /**
     * Raw adapter: items are shown by their toString().
     */
    public static ArrayAdapter createSpinnerAdapter(Context context, ArrayList items) {
        ArrayAdapter adapter = new ArrayAdapter(context, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    /**
     * With an array the adapter's list has a fixed size, so adding or removing items through the
     * adapter throws UnsupportedOperationException.
     */
    public static ArrayAdapter createSpinnerAdapterArray(Context context, Object[] items) {
        ArrayAdapter adapter = new ArrayAdapter(context, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    /**
     * Creates a {@link TextView} with borders and centered text.
     */
    @SuppressWarnings("deprecation")
    public static TextView createBorderedTextView(Context context) {
        // The border takes the style's default text color, so border and text match in both light
        // and dark themes. Border and padding are 1 raw pixel, not dp.
        TextView txt = new TextView(context, null, android.R.attr.titleTextStyle);
        Drawable border = createBorderDrawable(txt.getTextColors().getDefaultColor(), 1);
        txt.setBackgroundDrawable(border);
        int padding = 1;
        txt.setPadding(padding, padding, padding, padding);
        txt.setGravity(Gravity.CENTER);
        return txt;
    }

    /**
     * Creates a {@link TextView} with borders and centered text from a string resource.
     */
    public static TextView createBorderedTextRes(Context context, int res) {
        TextView txt = createBorderedTextView(context);
        txt.setText(res);
        return txt;
    }

    /**
     * Creates a {@link TextView} with borders and centered text from a string.
     */
    public static TextView createBorderedText(Context context, String text) {
        TextView txt = createBorderedTextView(context);
        txt.setText(text);
        return txt;
    }

    /**
     * Creates a single-lined, centered {@link EditText} with numeric (phone-class) input and the DONE action.
     */
    public static EditText createNumberEdit(Context context, int id) {
        EditText txt = new EditText(context);
        txt.setGravity(Gravity.CENTER_HORIZONTAL);
        // setRawInputType only picks the soft keyboard type. It does not restrict the characters
        // that can be entered, so the text must still be parsed.
        txt.setRawInputType(Configuration.KEYBOARD_12KEY);
        txt.setSingleLine(true);
        // NO_EXTRACT_UI prevents the full-screen landscape editor, so the surrounding dialog stays
        // visible.
        txt.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
        txt.setSelectAllOnFocus(true);
        txt.setId(id);
        return txt;
    }

    @SuppressWarnings("deprecation")
    public static Drawable loadTintedDrawable(Context context, int id) {
        Drawable drawable = context.getResources().getDrawable(id);
        tintForTheme(drawable);
        return drawable;
    }

    /**
     * Creates a horizontal line
     */
    public static View createSeparator(Context context) {
        View sep = new View(context);
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, context.getResources().getDisplayMetrics());
        LinearLayout.LayoutParams relpar = new LinearLayout.LayoutParams(MATCH_PARENT, height);
        relpar.setMargins(0, height >>= 1, 0, height);
        sep.setLayoutParams(relpar);
        sep.setBackgroundColor(0xFF808080);
        return sep;
    }

    /**
     * Creates an {@link ImageButton} of requested minimum dimension in dp with the specified image loaded from drawable resource and with a click listener.
     */
    public static ImageButton createImageButton(Context context, float widthDp, float heightDp, int res, View.OnClickListener oClick) {
        // Disabled buttons are drawn at 30% opacity. This only takes effect through setEnabled
        // calls made after construction.
        ImageButton ib = new ImageButton(context) {
            @Override
            public void setEnabled(boolean enabled) {
                super.setEnabled(enabled);
                this.setAlpha(enabled ? 1f : .3f);
            }
        };
        ib.setMinimumWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, widthDp, context.getResources().getDisplayMetrics()));
        ib.setMinimumHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, heightDp, context.getResources().getDisplayMetrics()));
        ib.setImageResource(res);
        // The drawable id doubles as the view id, so one shared listener can switch on getId().
        // Two buttons with the same image therefore share an id.
        ib.setId(res);
        tintImageForTheme(ib);
        ib.setOnClickListener(oClick);
        return ib;
    }

    /**
     * Creates an {@link ImageButton} sized for the screen with the specified theme icon and click-listener.
     */
    public static ImageButton createToolbarButton(Context context, int res, View.OnClickListener oClick) {
        // Width is 72 dp on large screens and 56 dp elsewhere. Height is always 48 dp.
        return createImageButton(context, TheApp.isLargeScreen() ? 72 : 56, 48, res, oClick);
    }

    /**
     * Creates an {@link ImageView} with the specified theme icon as image.
     */
    public static ImageView createTintedImage(Context context, int res) {
        ImageView iv = new ImageView(context);
        iv.setImageResource(res);
        tintImageForTheme(iv);
        return iv;
    }

    /**
     * Creates a single-lined {@link EditText} with numeric (phone-class) input and the DONE action.
     */
    public static EditText createInputEdit(Context context, int id) {
        EditText txt = new EditText(context);
        txt.setRawInputType(Configuration.KEYBOARD_12KEY);
        txt.setSingleLine(true);
        txt.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
        txt.setSelectAllOnFocus(true);
        txt.setId(id);
        return txt;
    }

    /**
     * Creates a bold {@link Button} given a string resource, also used as its id, and a click-listener.
     */
    public static Button createButton(Context context, int caption, View.OnClickListener oClick) {
        Button btn = new Button(context);
        btn.setText(caption);
        // The caption's string id also serves as the view id, so a shared listener can tell
        // buttons apart.
        btn.setId(caption);
        btn.setTypeface(null, Typeface.BOLD);
        btn.setAllCaps(false);
        btn.setOnClickListener(oClick);
        return btn;
    }

    /**
     * Creates a flat {@link Button} of the active theme given a string and click-listener.
     */
    public static Button createBorderlessButton(Context context, String caption, int uid, View.OnClickListener oClick) {
        Button btn = new Button(context, null, android.R.attr.borderlessButtonStyle);
        btn.setText(caption);
        btn.setId(uid);
        btn.setTypeface(null, Typeface.BOLD);
        btn.setAllCaps(false);
        btn.setOnClickListener(oClick);
        return btn;
    }

    /**
     * Creates a single-line {@link EditText} with controlled capitalization.
     */
    public static EditText createCapsEdit(Context context, int id, boolean allCaps) {
        EditText txt = new EditText(context);
        txt.setSingleLine(true);
        txt.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
        txt.setSelectAllOnFocus(true);
        txt.setAllCaps(allCaps);
        // setAllCaps only changes how the text is displayed; the stored text keeps the case as
        // typed. The CAP_* flag asks the keyboard to capitalize characters or words.
        txt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | (allCaps ? InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS : InputType.TYPE_TEXT_FLAG_CAP_WORDS));
        txt.setId(id);
        return txt;
    }

    /**
     * Creates a non-editable {@link TextView} with headline style.
     */
    @SuppressWarnings("deprecation")
    public static TextView createHeaderText(Context context, String header) {
        TextView hdr = new TextView(context, null, android.R.attr.titleTextStyle);
        hdr.setBackgroundDrawable(createBorderDrawable(hdr.getTextColors().getDefaultColor(), 1));
        hdr.setPadding(1, 1, 1, 1);
        hdr.setGravity(Gravity.CENTER);
        hdr.setText(header);
        return hdr;
    }

    /**
     * Creates a non-editable single-liner {@link TextView}, used as a list item.
     */
    public static TextView createListItemText(Context context) {
        TextView txt = new TextView(context, null, android.R.attr.textAppearance);
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        txt.setMinimumHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36, metrics));
        txt.setGravity(Gravity.CENTER_VERTICAL);
        // One line only; longer text is cut with an ellipsis at the end. Minimum height is 36 dp.
        txt.setSingleLine();
        txt.setEllipsize(TextUtils.TruncateAt.END);
        return txt;
    }
}
