/*
 * Hosts either a tool list or one calculator fragment in a single container, below a toolbar with
 * return or wizard, the tool list, reset and help. calcType is null while the list is shown and
 * names the open tool otherwise, and showCalc and showCalcFragment switch between the two states.
 * onCreate picks the first screen from a restored fragment if there is one, otherwise from the
 * "calc" intent extra, otherwise from the tool saved in preferences. onPause and
 * onSaveInstanceState store the open tool for those paths.
 */
package com.garsavio.tools;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.WizardActivity;
import com.garsavio.circuitcalculator.demo.R;

import ui2.UiHelper;

//-----------------------------------------------------------------------------
// Hosts the tool list and the selected calculator.
//-----------------------------------------------------------------------------
public final class ToolsActivity extends Activity implements View.OnClickListener
{
	//-----------------------------------------------------------------------------
	private TextView titleView;
	private CircuitTool calcType = null;                    // null means the tool list is shown

	//-----------------------------------------------------------------------------
	private String getCalcExtra ()
	  {
		// Name of a CircuitTool constant given by the launching intent, or null; onCreate resolves
		// it with valueOf, so it must match a constant name exactly.
		return getIntent ().getStringExtra ("calc");
	  }
	//-----------------------------------------------------------------------------
	private void showCalcFragment ()
	  {
		// Shows the tool list, not a calculator: the title is hidden, and the list fragment
		// replaces whatever the container held.
		titleView.setVisibility (View.GONE);
		Fragment fragment = ToolListFragment.newInstance ();
		Bundle args = fragment.getArguments ();
		// Relies on newInstance returning a fragment whose arguments Bundle already exists; the
		// open tool's ordinal is passed, or 0 when none is open.
		args.putInt ("calc", calcType == null ? 0 : calcType.ordinal ());
		getFragmentManager ().beginTransaction ().replace (R.id.CalcContainer, fragment).commit ();
		// Cleared only after the arguments are built, so they still carry the previous tool, and
		// null then marks the list as shown.
		calcType = null;
	  }

	//-----------------------------------------------------------------------------
	public void showCalc (CircuitTool calc)
	  {
		// The title shows the tool's text and uses the value of getMaxIndex as its left drawable
		// resource.
		calcType = calc;
		titleView.setVisibility (View.VISIBLE);
		titleView.setText (calcType.toString ());
		titleView.setCompoundDrawablesWithIntrinsicBounds (calcType.getMaxIndex (), 0, 0, 0);

		// Hide the virtual keyboard
		UiHelper.hideKeyboard (this);

		// Let the layout resize when the virtual keyboard is shown
		getWindow ().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		// replace swaps out whichever fragment is in the container, list or calculator.
		Fragment fragment = calcType.createFragment ();
		getFragmentManager ().beginTransaction ().replace (R.id.CalcContainer, fragment).commit ();
	  }

	//-----------------------------------------------------------------------------
	@Override
	public void onBackPressed ()
	  {
		Fragment fragment = getFragmentManager ().findFragmentById (R.id.CalcContainer);
		// Back from the list leaves the activity, first opening the wizard when the intent named
		// no tool; back from a calculator returns to the list.
		if (fragment instanceof ToolListFragment)
		  {
			if (getCalcExtra () == null)
				startActivity (new Intent (this, WizardActivity.class));
			super.onBackPressed ();
		  }
		else
			showCalcFragment ();
	  }

	//-----------------------------------------------------------------------------
	@Override
	public void onClick (View view)
	  {
		switch (view.getId ())
		  {
			case R.string.BtnTabTools:
				showCalcFragment ();
				break;

			case R.drawable.ico_reset:
				// Reset is forwarded to the current calculator; fragments of other types ignore
				// it.
				Fragment current = getFragmentManager ().findFragmentById (R.id.CalcContainer);
				if (current instanceof BaseCircuitFragment)
					((BaseCircuitFragment)current).resetState ();
				break;

			// No break: the wizard is started and the case falls into ico_return, so both buttons
			// finish this activity.
			case R.drawable.ico_wizard:
				startActivity (new Intent (this, WizardActivity.class));
			case R.drawable.ico_return:
				this.finish ();
				break;

			case R.drawable.ico_help:
				String pageName;
				String topicName;
				if (calcType != null)
				  {
					// Help page names are built from the enum constant's name.
					pageName = "Calc" + calcType.name ();
					topicName = null;
				  }
				else
				  {
					pageName = "help";
					topicName = "tools";
				  }
				UiHelper.showHelpDialog (this, pageName, topicName);
				break;
		  }
	  }

	//-----------------------------------------------------------------------------
	@Override
	protected void onCreate (Bundle savedInstanceState)
	  {
		// Theme and window feature are set before super.onCreate and setContentView, because
		// requestWindowFeature has to precede setContentView.
		setTheme (TheApp.getAppThemeResId ());
		requestWindowFeature (Window.FEATURE_NO_TITLE);
		super.onCreate (savedInstanceState);

		String calcExtra = getCalcExtra ();

		// Create the user interface
		LinearLayout container = new LinearLayout (this);
		container.setOrientation (LinearLayout.VERTICAL);
		container.setLayoutParams (new LinearLayout.LayoutParams (LinearLayout.LayoutParams.MATCH_PARENT,
		                                                          LinearLayout.LayoutParams.MATCH_PARENT));

		LinearLayout.LayoutParams rowLayoutParams = new LinearLayout.LayoutParams (LinearLayout.LayoutParams.MATCH_PARENT,
		                                                                           LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout row = new LinearLayout (this);

		// The left button is return when the intent named a tool and wizard otherwise; both finish
		// the activity through onClick.
		row.addView (UiHelper.createToolbarButton (this, calcExtra != null ? R.drawable.ico_return : R.drawable.ico_wizard, this));

		TextView button = UiHelper.createButton (this, R.string.BtnTabTools, this);
		ImageView toolsIcon = UiHelper.createTintedImage (this, R.drawable.ico_tools);
		button.setCompoundDrawablesWithIntrinsicBounds (toolsIcon.getDrawable (), null, null, null);
		row.addView (button, new LinearLayout.LayoutParams (0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
		row.addView (UiHelper.createToolbarButton (this, R.drawable.ico_reset, this));
		row.addView (UiHelper.createToolbarButton (this, R.drawable.ico_help, this));
		container.addView (row, rowLayoutParams);

		// This second row is added empty.
		row = new LinearLayout (this);
		row.setGravity (Gravity.CENTER_VERTICAL);

		container.addView (row, rowLayoutParams);
		container.addView (titleView = UiHelper.createHeaderText (this, ""), rowLayoutParams);
		container.addView (UiHelper.createSeparator (this));

		FrameLayout fragmentContainer = new FrameLayout (this);
		// This id is what the fragment transactions and findFragmentById use.
		fragmentContainer.setId (R.id.CalcContainer);
		container.addView (fragmentContainer, new LinearLayout.LayoutParams (LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

		setContentView (container);

		// Read the saved state
		if (calcExtra == null)
			try
			  {
				// Preferences are read only when the intent names no tool.
				SharedPreferences prefs = getSharedPreferences ("CircuitCalculator", MODE_PRIVATE);
				calcExtra = prefs.getString ("CalcType", null);
			  }
			catch (Exception ignore) {}
		// A restored fragment is kept; otherwise a named tool opens that tool, and no name, or an
		// empty one, opens the tool list.
		Fragment restored = savedInstanceState == null ? null : getFragmentManager ().findFragmentById (R.id.CalcContainer);
		if (restored != null)
		  {
			int saved = savedInstanceState.getInt ("CalcType", -1);
			// A restored calculator gets its title and keyboard mode back from the saved ordinal;
			// a restored list, or a missing ordinal, just hides the title.
			if (saved >= 0 && !(restored instanceof ToolListFragment))
			  {
				calcType = CircuitTool.values ()[saved];
				titleView.setVisibility (View.VISIBLE);
				titleView.setText (calcType.toString ());
				titleView.setCompoundDrawablesWithIntrinsicBounds (calcType.getMaxIndex (), 0, 0, 0);
				getWindow ().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			  }
			else
				titleView.setVisibility (View.GONE);
		  }
		else if (calcExtra == null || calcExtra.isEmpty ())
			showCalcFragment ();
		else
			showCalc (CircuitTool.valueOf (calcExtra));
	  }

	//-----------------------------------------------------------------------------
	@Override
	protected void onPause ()
	  {
		SharedPreferences.Editor prefEditor = getSharedPreferences ("CircuitCalculator", MODE_PRIVATE).edit ();
		// The name is what onCreate reads back when the intent has no "calc" extra; null is
		// written while the list is shown, and an open tool is also added to favorites.
		prefEditor.putString ("CalcType", calcType != null ? calcType.name () : null);
		if (calcType != null) TheApp.addFavorite (calcType, null);
		prefEditor.apply ();
		super.onPause ();
	  }

	//-----------------------------------------------------------------------------
	@Override
	protected void onSaveInstanceState (Bundle outState)
	  {
		super.onSaveInstanceState (outState);
		// Saved as an ordinal, so restoring depends on the CircuitTool constant order staying the
		// same.
		if (calcType != null) outState.putInt ("CalcType", calcType.ordinal ());
	  }
  }
