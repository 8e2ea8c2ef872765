package com.garsavio.mlssa;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.WizardActivity;
import com.garsavio.circuitcalculator.demo.R;

import circuit.ui.SchematicFragment;
import ui2.UiHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Viewer for MLSSA frequency response files.
 */
public final class MLSSAViewActivity extends Activity implements View.OnClickListener {
    //////////////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////////
    // Data

    /** Id of the frame that holds the fragments. */
    private static final int ContainerId = 12345;

    /** The file list button. */
    private ImageButton listButton;

    /** Current Uri. */
    private Uri currentUri;

    /** The file list being built while reading files. Can have 0 or more entries.
     * If it has 1 entry, that entry is being read.
     * If it has more entries, we allow the user to choose one of them. */
    private final ArrayList fileNames = new ArrayList(1);


    //////////////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////////
    // Asynchronous loading

    private void checkAndLoad(Uri uri) {

        // Check if nothing was chosen (should not happen).
        if (uri == null || Uri.EMPTY.equals(uri)) {

            // We're done.
            return;
        }

        // Get URI scheme.
        String scheme = uri.getScheme();
        // Some URIs carry no scheme; without one the size cannot be checked, so nothing is loaded.
        if (scheme == null) {

            // We're done.
            return;
        }

        // Only "file" and "content" URIs can be sized here; any other scheme is dropped without a
        // message.
        long fileLength;
        if (scheme.equals("file")) {
            String path = uri.getPath();
            if (path == null) {
                return;
            }
            File file = new File(path);
            // File.length() gives 0 for a missing or unreadable file, so such a file passes the
            // size check.
            fileLength = file.length();
        } else if (scheme.equals("content")) {
            // The provider's cursor is only used to read the size column of its first row.
            Cursor c = getContentResolver().query(uri, null, null, null, null);
            if (c == null) {
                return;
            }
            if (!c.moveToFirst()) {
                c.close();
                return;
            }
            int sizeIndex = c.getColumnIndex(OpenableColumns.SIZE);

            // Unknown size counts as 0.
            fileLength = sizeIndex < 0 ? 0 : c.getLong(sizeIndex);
            // Close the cursor as soon as the size is read.
            c.close();
        } else {
            return;
        }

        // Files larger than 4 MiB are rejected.
        if (fileLength > 4194304L) {
            // The limit applies only to files picked in the import chooser; handleIntent calls
            // loadUri directly.
            UiHelper.showErrorMessage(this, R.string.MsgFileSizeTooLarge);
            return;
        }

        // OK.
        loadUri(uri);
    }

    /**
     * Checks intent to open a file by external URI.
     *
     * @param intent intent to check.
     * @return true if intent was handled and some file will be opened, false if intent
     * was not handled, and the default app activity should be opened.
     */
    private boolean handleIntent(Intent intent) {
        // Only VIEW intents with a file or content URI are taken; anything else shows the default
        // start fragment.
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && (
                "file".equals(intent.getScheme()) || "content".equals(intent.getScheme()))) {

            // Check URI.
            Uri intentData = intent.getData();
            if (intentData != null) {

                // Use asynchronous loading and open the file.
                loadUri(intentData);
                // Returning true makes onCreate skip the start fragment, because loading will
                // replace it.
                return true;
            }

            // No URI.
            // Fall through.
        }

        // Intent was not supported.
        return false;
    }

    private void loadUri(Uri uri) {

        // Quick check if this is a file; android content URIs can have no path.
        String name = uri.getLastPathSegment();
        // Without a last segment there is no name whose extension can be checked, so the URI is
        // ignored.
        if (name == null) {
            return;
        }

        // Prepare.
        fileNames.clear();
        // currentUri is kept even when nothing loads; the list button stays disabled unless more
        // than one entry was found.
        currentUri = uri;
        try {

            // Check file extension.
            if (name.toLowerCase().endsWith(".zip")) {

                // Build list of files in our set of choices.
                SpectrumFiles.listZipTxtEntries(fileNames, getContentResolver().openInputStream(uri));
                // The button is updated only after the whole archive has been listed and the entry
                // count is known.
                updateListButton();

                // Now we know how many files are in the zip.
                if (fileNames.size() > 1) {

                    // Let the user select a file.
                    showFileList(uri, fileNames);
                } else {

                    // 1 file, open it now.
                    if (fileNames.size() > 0) {
                        // The listing consumed the first stream, so loadZipEntry opens the URI
                        // again and scans the archive from the start.
                        loadZipEntry(uri.toString(), (String) fileNames.get(0));
                    }
                }
            } else {

                // Not a zip file. Build the list with one entry.
                SpectrumFiles.addTxtName(fileNames, uri);
                // Here the single entry is the whole URI string, which loadSingleFile parses back
                // into a URI.
                updateListButton();

                // Load this entry.
                if (fileNames.size() > 0) {
                    loadSingleFile( (String) fileNames.get(0));
                }
            }
        } catch (IOException ignore) {
            // Covers a stream that fails to open and an archive that fails to list; fileNames may
            // then be partly filled.
            UiHelper.showErrorMessage(this, R.string.MsgFileReadError);
        }
    }

    private void updateListButton() {
        // A list is only worth showing when there is more than one entry to choose from.
        listButton.setEnabled(fileNames.size() > 1);
    }

    /**
     * Reads on a background thread so a slow provider cannot block the UI; results go back through
     * runOnUiThread.
     */
    private void loadSingleFile(final String uriString) {

        // Asynchronous loading.
        Thread loader = new Thread("loader") {
            @Override public void run() {
                try {

                    // Parse URI.
                    final Uri uri = Uri.parse(uriString);

                    // Try to read.
                    final SpectrumData data = SpectrumFiles.readIfTxt(uri.getPath(), getContentResolver().openInputStream(uri));
                    // Fragment transactions and views must be touched on the main thread, so the
                    // result is posted there.
                    runOnUiThread(new Runnable() {
                        @Override public void run() {

                            // Build the Graph fragment and pass serializable data.
                            Fragment frag = GraphFragment.newInstance();
                            frag.getArguments().putSerializable("data", data);
                            // GraphFragment shows this name only when the file's own title line is
                            // empty.
                            frag.getArguments().putSerializable("name", uri.getLastPathSegment());

                            // Commit fragment.
                            getFragmentManager().beginTransaction().replace(ContainerId, frag).commit();
                        }
                    });
                } catch (final IOException ignore) {
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            UiHelper.showErrorMessage(MLSSAViewActivity.this, R.string.MsgFileReadError);
                        }
                    });
                }
            }
        };
        loader.start();
    }

    private void showFileList(Uri uri, ArrayList fileNames) {

        // Build the file list fragment and pass serializable data.
        Fragment frag = FileListFragment.newInstance();
        frag.getArguments().putStringArrayList("list", fileNames);
        frag.getArguments().putSerializable("uri", uri.toString());

        // Commit fragment.
        getFragmentManager().beginTransaction().replace(ContainerId, frag).commit();
    }

    /**
     * Package-private because FileListFragment calls it when the user picks an archive entry.
     */
    void loadZipEntry(final String uriString, final String entryName) {

        // Asynchronous loading.
        Thread loader = new Thread("loader") {
            @Override public void run() {
                try {

                    // Parse URI.
                    final Uri uri = Uri.parse(uriString);

                    // Try to read.
                    final SpectrumData data = SpectrumFiles.readZipEntry(getContentResolver().openInputStream(uri), entryName);
                    // Same as loadSingleFile: the fragment is built and committed on the main
                    // thread.
                    runOnUiThread(new Runnable() {
                        @Override public void run() {

                            // Build the Graph fragment and pass serializable data.
                            Fragment frag = GraphFragment.newInstance();
                            frag.getArguments().putSerializable("data", data);
                            frag.getArguments().putSerializable("name", entryName);

                            // Commit fragment.
                            getFragmentManager().beginTransaction().replace(ContainerId, frag).commit();
                        }
                    });
                } catch (final IOException ignore) {
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            UiHelper.showErrorMessage(MLSSAViewActivity.this, R.string.MsgFileReadError);
                        }
                    });
                }
            }
        };
        loader.start();
    }




    //////////////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////////
    // Interface

    /** Loads the file chosen in the import chooser. */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the one passed with the import chooser in onClick.
        if (resultCode == RESULT_OK && requestCode == 1) {
            checkAndLoad(data.getData());
        }
    }

    /** Returns to the wizard on Android back button. */
    @Override public final void onBackPressed() {

        // Go to main UI
        startActivity(new Intent(this, WizardActivity.class));
        // The wizard is started first; super.onBackPressed() then finishes this activity.
        super.onBackPressed();
    }

    /** Button clicks. */
    @Override public void onClick(View v) {

        // Dispatch according to clicked button id.
        switch (v.getId()) {

            // The cases are the resource ids given to the button builders in onCreate; changing
            // one means changing the other.
            case R.drawable.ico_help:
                UiHelper.showHelpDialog(this, "help", "mlssa");
                break;

            case R.drawable.ico_wizard:
                startActivity(new Intent(this, WizardActivity.class));
                finish();
                break;

            case R.string.BtnImport:
                // The result comes back in onActivityResult with request code 1, where the size
                // check runs.
                startActivityForResult(Intent.createChooser(new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE), getString(R.string.TtlImport)), 1);
                break;

            case R.drawable.ico_list:
                // The button is enabled only after a load found more than one entry, so currentUri
                // is set by then.
                showFileList(currentUri, fileNames);
                break;
        }
    }

    /** Creates views. */
    @Override protected void onCreate(Bundle savedInstanceState) {
        // The theme and the no-title feature must be set before the window content is created by
        // setContentView.
        setTheme(TheApp.getAppThemeResId());
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        // Master layout.
        LinearLayout master = new LinearLayout(this);
        master.setOrientation(LinearLayout.VERTICAL);

        // Toolbar.
        LinearLayout bar = new LinearLayout(this);

        // Toolbar buttons.
        bar.addView(UiHelper.createToolbarButton(this, R.drawable.ico_wizard, this));
        TextView textButton = UiHelper.createButton(this, R.string.BtnImport, this);
        textButton.setCompoundDrawablesWithIntrinsicBounds(UiHelper.createTintedImage(this, R.drawable.ico_import).getDrawable(), null, null, null);
        bar.addView(textButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 2));
        listButton = UiHelper.createToolbarButton(this, R.drawable.ico_list, this);
        bar.addView(listButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        bar.addView(UiHelper.createToolbarButton(this, R.drawable.ico_help, this));
        master.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Frame Layout for future fragments.
        FrameLayout frame = new FrameLayout(this);
        // All fragment transactions target this id, so it must be the frame's id.
        frame.setId(ContainerId);
        // Zero height with weight 1 lets the fragment frame take all space below the toolbar.
        master.addView(frame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // Finish layout.
        setContentView(master);

        // Handle optional input intent.
        if (handleIntent(getIntent())) {
            // A file from the intent is loading, so the start fragment is not added.
            return;
        }

        // Add the start fragment.
        if (savedInstanceState == null) {
            // After recreation the fragment manager restores the previous fragment itself; adding
            // again would stack a second one.
            getFragmentManager().beginTransaction().add(com.garsavio.mlssa.MLSSAViewActivity.ContainerId, SchematicFragment.newInstance()).commit();
        }

        // Enable list if necessary.
        updateListButton();
    }

    /** Handles optional input intent. */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The result is ignored; without a usable URI the current fragment simply stays.
        handleIntent(intent);
    }
}
