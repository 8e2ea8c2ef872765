package com.garsavio.s_parameters;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentResolver;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.WizardActivity;
import com.garsavio.circuitcalculator.demo.R;
import fragment.SchematicFragment;
import ui2.UiHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * <p>S-Parameters viewer activity.
 */
public final class SParametersViewActivity extends Activity
	implements View.OnClickListener
{
	/** Entries of the loaded file. */
	private final ArrayList zipEntries = new ArrayList(1);

	/** "List" button. */
	private ImageButton listButton;

	/** Loaded file URI. */
	private Uri currentUri;

	/**
	 * Opens file specified by URI.
	 * @param uri URI to open.
	 */
	private void openUri(Uri uri)
	{
		// Null or empty URIs are ignored without any message.
		if (uri == null || Uri.EMPTY.equals(uri))
			return;

		final String scheme = uri.getScheme();
		if (scheme == null)
			return;

		// check file size
		long size;
		// A size of 0 means unknown and always passes the limit check below.
		if (scheme.equals("file")) {
			// local file
			final String path = uri.getPath();
			if (path == null)
				return;
			final File file = new File(path);
			size = file.length();
		}
		else if (scheme.equals("content")) {
			// content provider
			final ContentResolver resolver = getContentResolver();
			// Queries every column; only OpenableColumns.SIZE is read. If the provider has no such
			// column, the size is taken as 0.
			final Cursor cursor = resolver.query(uri, null, null, null, null);
			if (cursor == null)
				return;   // cannot open return
			try {
				if (!cursor.moveToFirst())
					return;   // empty result
				final int sizeColumn = cursor.getColumnIndex(OpenableColumns.SIZE);
				size = sizeColumn < 0 ? 0 : cursor.getLong(sizeColumn);
			}
			finally {
				cursor.close();
			}
		}
		else
			return;   // unknown scheme
		// The limit is 1024*1024*4 = 4,194,304 bytes; a larger file shows an error and is not
		// loaded.
		if (size > 1024*1024*4) {
			UiHelper.showErrorMessage(this, R.string.MsgFileSizeTooLarge);
			return;
		}

		// load file
		loadFile(uri);
	}

	/**
	 * Opens content associated with intent.
	 * @param intent Intent.
	 * @return Returns {@code true} if content has been open,
	 * or {@code false} otherwise.
	 */
	private boolean openIntentData(Intent intent)
	{
		// Only VIEW intents with a file or content scheme are handled. These go straight to
		// loadFile, without the size limit applied in openUri.
		if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			final String scheme = intent.getScheme();
			if (scheme != null && ("file".equals(scheme) || "content".equals(scheme))) {
				Uri uri = intent.getData();
				if (uri != null) {
					loadFile(uri);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Loads network or ZIP file with networks.
	 * @param fileUri File URI.
	 */
	private void loadFile(Uri fileUri)
	{
		// The type is chosen by the last path segment: a name ending in ".zip" in any case is read
		// as an archive; anything else is read as one Touchstone file.
		String name = fileUri.getLastPathSegment();
		if (name == null)
			return;

		// clear list
		zipEntries.clear();
		// The list is cleared and currentUri replaced before reading, so a read failure leaves an
		// empty list that points at the new URI.
		currentUri = fileUri;

		try {
			if (name.toLowerCase().endsWith(".zip")) {
				// zip file
				ContentResolver resolver = getContentResolver();
				Touchstone.listTouchstoneEntries(zipEntries, resolver.openInputStream(fileUri));
				updateListButton();
				// With several entries the user picks one from a list; a single entry opens
				// directly; an empty archive changes nothing on screen.
				if (zipEntries.size() > 1)
					showEntryList(fileUri, zipEntries);
				else if (zipEntries.size() > 0)
					loadZipEntry(fileUri.toString(), (String)zipEntries.get(0));
			}
			else {
				// touchstone file
				Touchstone.addTouchstoneUri(zipEntries, fileUri);
				// For a single file the list holds the URI string itself, which is then parsed
				// back into a Uri by the loader.
				updateListButton();
				if (zipEntries.size() > 0)
					loadParametersAsync((String)zipEntries.get(0));
			}
		}
		catch (IOException e) {
			UiHelper.showErrorMessage(this, R.string.MsgFileReadError);
		}
	}

	/**
	 * Updates list button.
	 */
	private void updateListButton()
	{
		// The list button is enabled only when there is more than one entry to choose from.
		boolean hasMultipleEntries = (zipEntries.size() > 1);
		listButton.setEnabled(hasMultipleEntries);
	}

	/**
	 * Asynchronously loads network parameters and show parameter view.
	 * @param uriString Network's URI to load.
	 */
	private void loadParametersAsync(final String uriString)
	{
		// Reading runs off the UI thread. The fragment swap and the error dialog are posted back
		// with runOnUiThread.
		new Thread("loader") {
			public void run()
			{
				try {
					Uri uri = Uri.parse(uriString);
					ContentResolver resolver = getContentResolver();
					InputStream stream = resolver.openInputStream(uri);
					final ParameterSet params = Touchstone.readNetwork(uri.getPath(), stream);
					runOnUiThread(new Runnable() {
						public void run()
						{
							Fragment fragment = ParameterMatrixFragment.newInstance();
							fragment.getArguments().putSerializable("parameters", params);
							fragment.getArguments().putSerializable("name", uri.getLastPathSegment());
							// 12345 is the id of the content frame created in onCreate, so every
							// screen in this activity goes into that frame.
							getFragmentManager().beginTransaction()
								.replace(12345, fragment).commit();
						}
					});
				}
				catch (IOException e) {
					runOnUiThread(new Runnable() {
						public void run()
						{
							UiHelper.showErrorMessage(SParametersViewActivity.this,
								R.string.MsgFileReadError);
						}
					});
				}
			}
		}.start();
	}

	/**
	 * Shows list of entries.
	 * @param uri Current URI.
	 * @param list List of entries.
	 */
	private void showEntryList(Uri uri, ArrayList list)
	{
		Fragment fragment = ZipEntryListFragment.newInstance();
		fragment.getArguments().putStringArrayList("list", list);
		fragment.getArguments().putSerializable("uri", uri.toString());
		getFragmentManager().beginTransaction().replace(12345, fragment).commit();
	}

	/**
	 * Loads network from ZIP file and shows parameter view.
	 * @param uriString ZIP file URI.
	 * @param entryName Entry name
	 */
	void loadZipEntry(final String uriString, final String entryName)
	{
		// This method is package-private so that ZipEntryListFragment can open the entry the user
		// picks.
		new Thread("loader") {
			public void run()
			{
				try {
					ContentResolver resolver = getContentResolver();
					InputStream stream = resolver.openInputStream(Uri.parse(uriString));
					// The whole archive stream is passed with the entry name, so the archive is
					// reopened on every pick.
					final ParameterSet params = Touchstone.readNetworkFromZip(stream, entryName);
					runOnUiThread(new Runnable() {
						public void run()
						{
							Fragment fragment = ParameterMatrixFragment.newInstance();
							fragment.getArguments().putSerializable("parameters", params);
							fragment.getArguments().putSerializable("name", entryName);
							getFragmentManager().beginTransaction()
								.replace(12345, fragment).commit();
						}
					});
				}
				catch (IOException e) {
					runOnUiThread(new Runnable() {
						public void run()
						{
							UiHelper.showErrorMessage(SParametersViewActivity.this,
								R.string.MsgFileReadError);
						}
					});
				}
			}
		}.start();
	}

	// event handlers ======================================================

	/**
	 * Called when the activity has detected the user's press of the back key.
	 */
	@Override
	public final void onBackPressed()
	{
		// The wizard is started before this activity finishes, so back returns to the wizard
		// instead of leaving the app.
		Intent intent = new Intent(this, WizardActivity.class);
		startActivity(intent);
		//noinspection deprecation
		super.onBackPressed();
	}

	/**
	 * Called with the result of activity.
	 * @param requestCode Request code.
	 * @param resultCode Result code.
	 * @param data Intent.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// import
		if (resultCode == RESULT_OK && requestCode == 1) {
			// Request code 1 matches the import chooser started in onClick.
			Uri uri = data.getData();
			openUri(uri);
		}
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		openIntentData(intent);
	}

	/**
	 * View click handler.
	 * @param v View.
	 */
	public void onClick(View v)
	{
		// Buttons are matched by the resource id they were created with in onCreate.
		switch (v.getId()) {
		case R.drawable.ico_help:
			UiHelper.showHelpDialog(this, "ViewSParameters", null);
			break;

		case R.string.BtnImport:
			// get file to import
			Intent chooseFile = new Intent(Intent.ACTION_GET_CONTENT)
				.setType("*/*")
				.addCategory(Intent.CATEGORY_OPENABLE);
			startActivityForResult(Intent.createChooser(chooseFile, getString(R.string.TtlImport)), 1);
			break;

		case R.drawable.ico_wizard:
			Intent intent = new Intent(this, WizardActivity.class);
			startActivity(intent);
			finish();
			break;

		case R.drawable.ico_list:
			// The list shows the entries already in memory; the archive is not read again.
			showEntryList(currentUri, zipEntries);
			break;
		}
	}

	/**
	 * Called when the activity is starting.
	 * @param savedInstanceState Bundle with state data.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The theme and the no-title feature must be set before super.onCreate and setContentView,
		// or they have no effect.
		setTheme(TheApp.getAppThemeResId());
		//noinspection deprecation
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		// main panel
		final LinearLayout panel = new LinearLayout(this);
		panel.setOrientation(LinearLayout.VERTICAL);

		// button panel
		LinearLayout bottomPanel = new LinearLayout(this);
		// wizard
		View cmdWizardButton = UiHelper.createToolbarButton(this, R.drawable.ico_wizard, this);
		bottomPanel.addView(cmdWizardButton);
		// import button
		TextView importButton = UiHelper.createButton(this, R.string.BtnImport, this);
		ImageView importImage = UiHelper
			.createTintedImage(this, R.drawable.ico_import);
		importButton.setCompoundDrawablesWithIntrinsicBounds(importImage.getDrawable(), null, null, null);
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
			0, ViewGroup.LayoutParams.MATCH_PARENT, 2);
		bottomPanel.addView(importButton, param);
		// list button
		listButton = UiHelper.createToolbarButton(this, R.drawable.ico_list, this);
		param = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
		bottomPanel.addView(listButton, param);
		// help
		View helpButton = UiHelper.createToolbarButton(this, R.drawable.ico_help, this);
		bottomPanel.addView(helpButton);

		LinearLayout.LayoutParams mainParam = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		panel.addView(bottomPanel, mainParam);

		// main content
		FrameLayout contentFrame = new FrameLayout(this);
		// Fragments are placed by this id; it must stay equal to the 12345 used in the
		// transactions.
		contentFrame.setId(12345);
		mainParam = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
		panel.addView(contentFrame, mainParam);

		setContentView(panel);

		// If the launch intent opened a file, loadFile has already updated the list button.
		if (!openIntentData(getIntent())) {
			// if start up fresh
			if (savedInstanceState == null) {
				Fragment fragment = SchematicFragment.newInstance();
				getFragmentManager().beginTransaction().add(12345, fragment).commit();
			}
			updateListButton();
		}
	}
}
