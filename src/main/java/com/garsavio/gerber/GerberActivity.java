/*
 * Hosts a Gerber viewer screen: a toolbar sits above a frame whose fragment is swapped between a
 * start fragment, a drawn layer summary and an editable layer list, all sharing the layers list
 * held here. Files arrive from the system picker, which is size-checked first, or from a VIEW
 * intent. loadUri sends a single file to startLoading, which appends it to layers, and a zip's
 * entry names to loadZipEntries, which replaces layers. Each load shows a cancellable progress
 * dialog and parses on a background thread, posting errors and the final fragment swap back to the
 * UI thread. loadCancelled and loadGeneration let a zip loader stop between entries and drop its
 * result.
 */
package com.garsavio.gerber;

import ui2.UiHelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.geom.GerberParser;
import app.geom.ParseResult;
import app.gerber.GerberLayer;
import app.ui.GerberFragment;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.WizardActivity;
import com.garsavio.circuitcalculator.demo.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;

public final class GerberActivity extends Activity implements View.OnClickListener, DialogInterface.OnClickListener {

    /**
     * Id given to the content frame in onCreate; every fragment transaction targets it.
     */
    private final static int LAYOUT_ID = 12345;

    /**
     * Names to load, filled by the GerberParser helpers in loadUri and cleared at the start of
     * each one.
     */
    private final ArrayList pendingPaths = new ArrayList(1);
    /**
     * Handed out by reference through getLayers, so the summary and list fragments read and edit
     * this same list.
     */
    private final ArrayList layers = new ArrayList(0);

    private Dialog progressDialog;
    /**
     * Set by the progress dialog's Cancel button and read by the zip loader before each entry.
     */
    private volatile boolean loadCancelled = false;
    /**
     * Incremented by the UI thread at the start of every load, so an older loader thread can tell
     * that a newer load has replaced it.
     */
    private volatile int loadGeneration = 0;

    //-----------------------------------------------------------------------

    private void startLoading(final String path) {
        // This activity is the dialog listener, so Cancel reaches onClick(DialogInterface, int).
        progressDialog = showProgressDialog(this, this);
        loadCancelled = false;
        // Bumping the generation makes a zip loader that is still running stop at its next entry
        // and discard its result.
        ++loadGeneration;
        new Thread("loader") { // NON-NLS
            @Override
            public void run() {
                final Uri uri = Uri.parse(path);
                try (InputStream inputStream = getContentResolver().openInputStream(uri)) {
                    final ParseResult data = GerberParser.buildParseResult(GerberParser.parseCommands(inputStream));
                    final GerberLayer layer = new GerberLayer(new File(path).getName(), data.commands, data.bounds);
                    layers.add(layer);
                } catch (Exception e) {
                    // The error dialog must be shown on the UI thread; after it, the code below
                    // still runs.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            UiHelper.showErrorMessage(GerberActivity.this, R.string.MsgFileReadError);
                        }
                    });
                }
                // Runs after success or failure alike, so the progress dialog is always closed and
                // the summary redrawn.
                runOnUiThread(new Runnable() {
                    public void run() {
                        hideProgress();
                        LayerSummaryFragment f = LayerSummaryFragment.newInstance();
                        // commitAllowingStateLoss is used because this can run after the activity
                        // has saved its state, where a plain commit throws IllegalStateException.
                        getFragmentManager().beginTransaction().replace(LAYOUT_ID, f).commitAllowingStateLoss();
                    }
                });
            }
        }.start();
    }

    private void hideProgress() {
        // The null check lets this run again after the dialog has already gone, as when a load
        // finishes after Cancel.
        if (null != progressDialog) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        // Clearing the flag here is why the cancel handler sets it only after calling this method.
        loadCancelled = false;
    }

    /**
     * Finds the size from the file length for file URIs or from the OpenableColumns.SIZE column
     * for content URIs; any other scheme, a missing path or an empty cursor returns without
     * loading or any message.
     */
    private void checkFileSizeAndLoad(Uri uri) {
        if (null == uri || Uri.EMPTY.equals(uri))
            return;
        long siz = 0;
        String scheme = uri.getScheme();
        if (null == scheme)
            return;
        if (scheme.equals(ContentResolver.SCHEME_FILE)) {
            String path = uri.getPath();
            if (null == path)
                return;
            File file = new File(path);
            siz = file.length();
        } else if (scheme.equals(ContentResolver.SCHEME_CONTENT)) {
            Cursor mCursor = getContentResolver().query(uri, null, null, null, null);
            if (null == mCursor)
                return;
            if (!mCursor.moveToFirst()) {
                mCursor.close();
                return;
            }
            int i = mCursor.getColumnIndex(OpenableColumns.SIZE);
            // A missing SIZE column counts as 0, so such a file always passes the size limit.
            siz = (i < 0 ? 0 : mCursor.getLong(i));
            mCursor.close();
        } else {
            return;
        }
        // 4 << 20 is 4,194,304 bytes; a file of exactly that size still loads.
        if (siz > (4 << 20)) {  // 4 MB
            UiHelper.showErrorMessage(this, R.string.MsgFileSizeTooLarge);
        } else {
            loadUri(uri);
        }
    }

    /**
     * Returns true only when a file or content URI was passed to loadUri, which onCreate uses to
     * skip the start fragment; this path skips the size check.
     */
    private boolean handleViewIntent(Intent intent) {
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            String scheme = intent.getScheme();
            if (ContentResolver.SCHEME_FILE.equals(scheme) ||
                    ContentResolver.SCHEME_CONTENT.equals(scheme)) {
                Uri uri = intent.getData();
                if (null != uri) {
                    loadUri(uri);
                    return true;
                }
            }
        }
        return false;
    }

    private void loadUri(Uri uri) {
        // The last path segment decides between archive and single file, e.g. BOARDS.ZIP
        // lowercases to boards.zip; a URI without a segment loads nothing.
        String fName = uri.getLastPathSegment();
        if (null == fName)
            return;
        // Cleared so names left from the previous load are not loaded again.
        pendingPaths.clear();
        try {
            if (fName.toLowerCase().endsWith(".zip")) { // NON-NLS
                InputStream inputStream = getContentResolver().openInputStream(uri);
                GerberParser.listZipEntryNames(pendingPaths, inputStream);
                // Only the archive URI string is passed on, and the loader reopens the archive
                // from it.
                loadZipEntries(uri.toString());
            } else {
                GerberParser.addUriString(pendingPaths, uri);
                startLoading(uri.toString());
            }
        } catch (IOException e) {
            // Catches I/O failures from opening or listing here; failures in the background
            // threads are reported by the threads themselves.
            UiHelper.showErrorMessage(this, R.string.MsgFileReadError);
        }
    }

    /**
     * Builds a spinner and a loading message in one row, with a single negative button wired to
     * cl; the dialog is returned so the caller can dismiss it later.
     */
    private static AlertDialog showProgressDialog(Context context, DialogInterface.OnClickListener cl) {
        final LinearLayout layout = new LinearLayout(context);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        final ProgressBar progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);

        final TextView textView = new TextView(context, null, android.R.attr.textAppearanceMedium);
        textView.setText(R.string.MsgLoading);
        textView.setGravity(Gravity.CENTER);

        layout.addView(progressBar);
        // Zero width with weight 1 lets the text take all width left beside the spinner.
        layout.addView(textView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.FILL_PARENT, 1.0f));

        AlertDialog alertDialog = new AlertDialog.Builder(context).setView(layout)
                .setNegativeButton(R.string.BtnTxtCancel, cl)
                .create();
        alertDialog.show();
        return alertDialog;
    }

    private void showLayersSummary() {
        LayerSummaryFragment f = LayerSummaryFragment.newInstance();
        getFragmentManager().beginTransaction().replace(LAYOUT_ID, f).commit();
    }

    /**
     * Replaces the content of layers, so an archive replaces what was loaded, unlike startLoading. The
     * archive is reopened through the resolver once per entry.
     */
    private void loadZipEntries(final String fName) {
        progressDialog = showProgressDialog(this, this);
        loadCancelled = false;
        // The thread iterates its own copy, because the next loadUri clears pendingPaths.
        final ArrayList paths = new ArrayList(pendingPaths);
        // This thread keeps the generation number it was started with and compares it with the
        // field as it runs.
        final int generation = ++loadGeneration;
        new Thread("loader") { // NON-NLS
            @Override
            public void run() {
                // Results go into a private list that is published to layers only on the UI
                // thread, so the fragments never see this loader's list half filled.
                final ArrayList loaded = new ArrayList();
                final Uri uri = Uri.parse(fName);
                for (Object entry : paths) {
                    final String name = (String) entry;
                    // Checked before each entry, so a cancel or newer load takes effect only after
                    // the current entry is parsed; after a cancel the entries parsed so far are
                    // still published, while a newer load discards them.
                    if (loadCancelled || generation != loadGeneration)
                        break;
                    // The archive is opened anew through the resolver for every entry, and each
                    // entry's stream is closed by try-with-resources.
                    try (InputStream inputStream = GerberParser.openZipEntry(getContentResolver().openInputStream(uri), name)) {
                        final ParseResult data = GerberParser.buildParseResult(GerberParser.parseCommands(inputStream));
                        final GerberLayer layer = new GerberLayer(name, data.commands, data.bounds);
                        loaded.add(layer);
                        // Sorting after each add keeps the list in GerberLayer's natural order at
                        // all times.
                        Collections.sort(loaded);
                    } catch (final Exception e) {
                        // A failed entry shows its name in the message and the loop moves on to
                        // the next entry.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                UiHelper.showErrorText(GerberActivity.this, getString(R.string.MsgFileReadError1, name));
                            }
                        });
                    }
                }
                runOnUiThread(new Runnable() {
                    public void run() {
                        // A newer load has started, so this result is dropped and that load's
                        // progress dialog is left open.
                        if (generation != loadGeneration)
                            return;
                        // Clear and addAll keep the same list object, so fragments holding it from
                        // getLayers see the new contents.
                        layers.clear();
                        layers.addAll(loaded);
                        hideProgress();
                        LayerSummaryFragment f = LayerSummaryFragment.newInstance();
                        getFragmentManager().beginTransaction().replace(LAYOUT_ID, f).commitAllowingStateLoss();
                    }
                });
            }
        }.start();
    }

    private void showLayerList() {
        LayerListFragment f = LayerListFragment.newInstance();
        getFragmentManager().beginTransaction().replace(LAYOUT_ID, f).commit();
    }

    ArrayList getLayers() {
        // Returns the live list, not a copy.
        return layers;
    }

    //-----------------------------------------------------------------------

    public void onClick(DialogInterface arg0, int arg1) {
        // Only the progress dialog uses this listener, so any press here is its Cancel button.
        hideProgress();
        // Set after hideProgress(), which clears the flag
        loadCancelled = true;
    }

    //-----------------------------------------------------------------------

    public void onClick(View v) {
        Intent intent;
        // Each case compares the view id with the resource id that was passed to UiHelper when the
        // matching toolbar button was created in onCreate.
        switch (v.getId()) {
            case R.drawable.ico_wizard:
                startActivity(new Intent(this, WizardActivity.class));
                // Finishing makes the wizard replace this screen instead of stacking on it.
                finish();
                break;
            case R.string.BtnImport:
                intent = new Intent(Intent.ACTION_GET_CONTENT)
                        .setType("*/*") // NON-NLS
                        .addCategory(Intent.CATEGORY_OPENABLE);
                intent = Intent.createChooser(intent, getString(R.string.TtlImport));
                // Request code 1 is the one onActivityResult handles.
                startActivityForResult(intent, 1);
                break;
            case R.drawable.ico_layers:
                showLayersSummary();
                break;
            case R.drawable.ico_list:
                showLayerList();
                break;
            case R.drawable.ico_help:
                UiHelper.showHelpDialog(this, "help", "gerber"); // NON-NLS
                break;
        }
    }

    //-----------------------------------------------------------------------

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1:
                    // Picked files go through the size check, unlike files from VIEW intents.
                    checkFileSizeAndLoad(data.getData());
                    break;
            }
        }
    }

    @Override
    public final void onBackPressed() {
        // Starting the wizard before the default back handling finishes this activity returns the
        // user to the wizard.
        startActivity(new Intent(this, WizardActivity.class));
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme and the no-title feature are set before super.onCreate and setContentView, as
        // Android requires.
        setTheme(TheApp.getAppThemeResId());
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        LinearLayout layout1, layout2;
        layout1 = new LinearLayout(this);
        layout1.setOrientation(LinearLayout.VERTICAL);
        layout2 = new LinearLayout(this);
        layout2.addView(UiHelper.createToolbarButton(this, R.drawable.ico_wizard, this));
        TextView importButton = UiHelper.createButton(this, R.string.BtnImport, this);
        importButton.setCompoundDrawablesWithIntrinsicBounds(
                UiHelper.createTintedImage(this, R.drawable.ico_import).getDrawable(),
                null, null, null);
        // The import button takes weight 2 and the layers and list buttons weight 1 each; the
        // wizard and help buttons keep their natural width.
        layout2.addView(importButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.FILL_PARENT, 2.0f));
        layout2.addView(UiHelper.createToolbarButton(this, R.drawable.ico_layers, this), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.FILL_PARENT, 1.0f));
        layout2.addView(UiHelper.createToolbarButton(this, R.drawable.ico_list, this), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.FILL_PARENT, 1.0f));
        layout2.addView(UiHelper.createToolbarButton(this, R.drawable.ico_help, this));
        layout1.addView(layout2, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        FrameLayout frame = new FrameLayout(this);
        // The frame gets LAYOUT_ID so fragment transactions can place content in it.
        frame.setId(LAYOUT_ID);
        layout1.addView(frame, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0, 1.0f));
        setContentView(layout1);
        // When opened to view a file, the loader fills the frame, so the start fragment is not
        // added.
        if (handleViewIntent(getIntent()))
            return;
        // On recreation the fragment manager restores the earlier fragment, so the start fragment
        // is added only on a fresh start.
        if (savedInstanceState == null) {
            GerberFragment f = GerberFragment.newInstance();
            getFragmentManager().beginTransaction().add(LAYOUT_ID, f).commit();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A VIEW intent delivered to the running activity loads its file as well.
        handleViewIntent(intent);
    }

}
