/*
 * Hosts either the notes list or a single note's fragment in one frame with id 12345, under a
 * toolbar and a title line. onCreate opens the note from the "note" extra, or else the note saved
 * in preferences, or else the list. Back from a note returns to the list, and back from the list
 * leaves the activity. onPause saves the current note and its selected key and records a favorite.
 * Help and onPause cast the shown note fragment to DutyFragmentBase.
 */
package com.garsavio.notes;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.WizardActivity;
import com.garsavio.circuitcalculator.demo.R;

import ui2.UiHelper;

public final class NotesActivity extends Activity implements OnClickListener
{
	private TextView  titleView;
	/**
	 * Null while the list is shown and set while a note is shown; help and onPause branch on it.
	 */
	private NoteSection currentNote = null;

	/**
	 * Null when the activity was started without a "note" extra, which selects the wizard button
	 * and makes leaving the list start the wizard.
	 */
	private String getNoteExtra()
	{
		return getIntent().getStringExtra("note");
	}


	private void showNoteList()
	{
	    titleView.setVisibility(View.GONE);
	    Fragment notesList = NotesListFragment.newInstance();
	    // The position in the default list is read before currentNote is cleared below, so the
	    // list receives the note just left, or -1 if none or not listed.
	    notesList.getArguments().putInt("note", java.util.Arrays.asList(NoteSection.getDefaultNotes()).indexOf(currentNote));
		// Replaces whatever is in the shared frame, so only one fragment lives there at a time.
		getFragmentManager().beginTransaction().replace(12345,notesList).commit();
		currentNote = null;
	}

	public final void showNote(NoteSection note, String subNote)
	{
	  currentNote = note;
	  titleView.setVisibility(View.VISIBLE);
	  titleView.setText(note.toString());
	  Fragment noteFragment = currentNote.createFragment();
	  Bundle args = new Bundle();
	  // DutyFragment reads this "sub" value to choose its initial spinner entry.
	  args.putString("sub", subNote);
	  noteFragment.setArguments(args);
	  getFragmentManager().beginTransaction().replace(12345, noteFragment).commit();
	}

	@Override
	public final void onBackPressed()
	{
		Fragment curFragment = getFragmentManager().findFragmentById(12345);
		// Only the list screen leaves the activity; any note screen goes back to the list instead.
		if(curFragment instanceof NotesListFragment)
		{
		  if(getNoteExtra() == null) // opened without a note extra
		  {
			  // goto wizard
			  Intent i  = new Intent(this,WizardActivity.class);
			  startActivity(i);
		  }
		  super.onBackPressed();
		}
		else
			showNoteList();
	}

	@Override
	public final void onClick(View v)
	{
		switch(v.getId())
		{
			case R.string.BtnTabNotes:
			{
				showNoteList();
				break;
			}
			case R.drawable.ico_help:
			{
				if(currentNote != null) // on particular note
				{
				  // The help topic is "Note" plus the note's name, narrowed by the selected key.
				  DutyFragmentBase df = (DutyFragmentBase)getFragmentManager().findFragmentById(12345);
					String sub = df.getSelectedKey();
					UiHelper.showHelpDialog(this,"Note"+currentNote.name(),sub);
				}
				else
					UiHelper.showHelpDialog(this,"help","notes");
				break;
			}
			case R.drawable.ico_wizard:
			{
				Intent i  = new Intent(this,WizardActivity.class);
				startActivity(i);
			}
			case R.drawable.ico_return:
			{
				finish();
				break;
			}
		}

	}

	@Override
	protected final void onCreate(Bundle savedInstanceState)
	{
		// apply theme, remove title bar before access to elements
		setTheme(TheApp.getAppThemeResId());
        requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);

		final String noteEntry = getNoteExtra();

		final LayoutParams  twf = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		  LinearLayout rootPanel = new LinearLayout(this);
		  rootPanel.setOrientation(LinearLayout.VERTICAL);
		  rootPanel.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
		  {
	  		LinearLayout tabsPanel = new LinearLayout(this);
			// Both names refer to one row: the return or wizard button, then the tab button that
			// fills the remaining width, then help.
			LinearLayout propsPanel = tabsPanel;
	    {
	    	final boolean editMode = noteEntry != null;
	    	final int buttonId = editMode ? R.drawable.ico_return : R.drawable.ico_wizard;
				propsPanel.addView(UiHelper.createToolbarButton(this,buttonId,this));
	    }
			{
			  TextView tvDesign = UiHelper.createButton(this,R.string.BtnTabNotes,this);
			  tvDesign.setCompoundDrawablesWithIntrinsicBounds(
					  UiHelper.createTintedImage(this,R.drawable.ico_notes).getDrawable(), null, null, null);
	  			tabsPanel.addView(tvDesign,new LinearLayout.LayoutParams(0,LayoutParams.MATCH_PARENT,1));
			}
			propsPanel.addView(UiHelper.createToolbarButton(this,R.drawable.ico_help,this));
			rootPanel.addView(tabsPanel,twf);

			titleView = UiHelper.createHeaderText(this,"");
            rootPanel.addView(titleView, twf);
            View separator = UiHelper.createSeparator(this);
            rootPanel.addView(separator);

			  // editor
				View contentPanel = new FrameLayout(this);contentPanel.setId(12345);
				rootPanel.addView(contentPanel,new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
		  }
		  setContentView(rootPanel);

		// restore last sub-note
		String shownNote = noteEntry;
		// Saved state is restored only without a "note" extra; any failure is ignored, leaving the
		// list to be shown. The saved sub key is put into the intent so showNote reads it as
		// "sub".
		if(noteEntry == null)
		{
		  try
		  {
		    SharedPreferences prefs = getSharedPreferences("CircuitCalculator",MODE_PRIVATE);
		    shownNote = prefs.getString("Note",null);
		    getIntent().putExtra("sub",prefs.getString("SubNote",null));
      }
		  catch(Exception e)
      {
      }
		}
		// A named note opens that note at its "sub" topic; no name, or an empty one, opens the list.
		if(shownNote == null || shownNote.isEmpty())
			showNoteList();
		else
			showNote(NoteSection.valueOf(shownNote), getIntent().getStringExtra("sub"));
	}

	@Override
	protected final void onPause()
	{
		SharedPreferences prefs = getSharedPreferences("CircuitCalculator",MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// Stores null while the list is shown, so the next start without an extra opens the list.
		editor.putString("Note",currentNote != null ? currentNote.name() : null);
		if(currentNote != null)
		{
			DutyFragmentBase df = (DutyFragmentBase)getFragmentManager().findFragmentById(12345);
		  TheApp.addFavorite(currentNote,df.getSelectedLabel());
		  editor.putString("SubNote",df.getSelectedKey());
		}
		// apply writes the preferences asynchronously, so pausing does not wait on storage.
		editor.apply();
		super.onPause();
	}

}
