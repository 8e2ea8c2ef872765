/*
 * Computes one of three properties of a five-conductor line (impedance, conductor diameter or
 * centre-to-centre distance) from the other two plus the relative dielectric constant. It uses the
 * logarithmic formula in solveImpedance and its two algebraic inverses. Three toggles choose which
 * quantity is the result, and onCheckedChanged leaves only the toggle that fired checked and makes
 * its field read-only. Typed input flows through afterTextChanged, which parses the focused field
 * into the shared double fields and calls recalculate. recalculate writes the locked result and
 * the gap between conductors back to the screen. The updating flag blocks this path while
 * resetState or the unit radio group rewrite several fields at once.
 */
package com.garsavio.tools;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import calc2.UnitFormatter;
import com.garsavio.circuitcalculator.demo.R;
import schematic.Dimension;
import schematic.Ellipse;
import schematic.SchematicElement;
import schematic.TextLabel;
import ui2.SchematicView;
import ui2.UiHelper;

import java.util.ArrayList;

/** Calculates the impedance, conductor diameter or spacing of a line with a centre conductor surrounded by four conductors */
public class FiveWireFragment extends BaseCircuitFragment implements TextWatcher, CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener
{
	// === Constants ==========================================================
	private static final double freeSpaceImpedance = Math.sqrt(141925.72931376213);
	

	// === Fields =============================================================
	// input fields
	private TextView spaceView;
	/**
	 * Editable inputs; the one whose lock toggle is checked is made read-only and receives the
	 * computed result.
	 */
	private EditText impedanceEdit, condDiameterEdit, distanceEdit, dielectricEdit;
	// input types
	private int inputType = 0;	
	// toggles
	private ToggleButton condDLock, impedanceLock, distanceLock;
	

	// === Other stuff ========================================================
	private double impedance = 75.0, condDiameter = 1.016, distance = 1.221, dielectric = 1.0;
	/**
	 * updating is raised around bulk programmatic setText calls so afterTextChanged ignores them;
	 * useMil records the unit chosen in the radio group and selects the defaults in resetState.
	 */
	private boolean updating = false, useMil = false;


	// === Methods ============================================================
	// === UI handling ========================================================
	private void recalculate()
	{
		// Only one quantity is solved per call, chosen by the first checked toggle in the order
		// impedance, diameter, distance; if none is checked the method does nothing.
		if (this.impedanceLock.isChecked()) 
		{
			// Requiring distance greater than diameter keeps the log argument D/(0.933·d) above 1,
			// so a valid geometry yields a positive impedance.
			if (this.condDiameter > 0.0
			&& this.distance > this.condDiameter
			&& this.dielectric > 0.0) 
			{
				// try to solve for impedance
				final double zo = solveImpedance(this.distance, this.condDiameter, this.dielectric);

				// Any non-positive result falls through and clears the result field and spacing
				// instead of showing a meaningless value.
				if (zo > 0.0) 
				{
					// set calculated value
					this.impedance = zo;
					this.impedanceEdit.setText(UnitFormatter.formatNumber(zo));
					// The spacing shown is the surface-to-surface gap D − d, e.g. 2 − 0.5 = 1.5
					// with the default millimetre geometry.
					this.spaceView.setText(UnitFormatter.formatNumber(this.distance-this.condDiameter));
					return;
				}
			}
			// clear the result
			this.impedanceEdit.setText("");
			this.spaceView.setText("");
			return;
		}

		// The diameter is accepted only if it is positive and smaller than the distance, since
		// conductors larger than their spacing would overlap.
		if (this.condDLock.isChecked()) 
		{
			if (this.distance > 0.0 
			&&  this.dielectric > 0.0
			&&  this.impedance > 0.0) 
			{
				final double d = solveCondDiameter(this.impedance, this.distance, this.dielectric);

				// Any other result falls through to clear the diameter and spacing fields.
				if (d > 0.0 && d < this.distance) {
					this.condDiameter = d;
					this.condDiameterEdit.setText(UnitFormatter.formatNumber(d));
					this.spaceView.setText(UnitFormatter.formatNumber(this.distance-d));
					return;
				}
			}

			this.condDiameterEdit.setText("");
			this.spaceView.setText("");
			return;
		}

		// For a solved distance, the derived gap g must also be positive, otherwise the fields are
		// cleared.
		if (this.distanceLock.isChecked()) 
		{
			if (this.condDiameter > 0.0 && this.dielectric > 0.0 && this.impedance > 0.0) 
			{
				final double d = solveDistance(this.impedance, this.condDiameter, this.dielectric);
				final double g = d-this.condDiameter;

				if (d > 0.0 && g > 0.0) 
				{
					this.distance = d;
					this.distanceEdit.setText(UnitFormatter.formatNumber(d));
					this.spaceView.setText(UnitFormatter.formatNumber(g));
					return;
				}
			}

			this.distanceEdit.setText("");
			this.spaceView.setText("");
			return;
		}
		return;
	}

	
	/** Calculates the conductor diameter
	 * @param zo	Impedance, &#8486;
	 * @param d		Center-to-center distance
	 * @param er	Relative dielectric constant
	 */
	private static double solveCondDiameter(final double zo, final double d, final double er)
	{
		// Inverse of solveImpedance: d = D·10^(−√εr·Z/173)/0.933. With Z = 53.37, εr = 4.2 and D =
		// 2, the exponent is −0.632 and 10^−0.632 ≈ 0.2333, giving 2·0.2333/0.933 ≈ 0.5.
		return d * Math.pow(10, -Math.sqrt(er) * zo / 173) / 0.933;
	}
 
	
	/** Calculates the center-to-center distance
	 * @param zo	Impedance, &#8486;
	 * @param d		Conductor diameter
	 * @param er	Relative dielectric constant
	 */
	private static double solveDistance(final double zo, final double d, final double er)
	{
		// Inverse of solveImpedance solved for D: with d = 0.5, Z = 53.37 and εr = 4.2 it gives
		// 0.5·0.933·10^0.632 ≈ 2.0. Only the ratio D/d matters, so any consistent length unit
		// works.
		return d * 0.933* Math.pow(10, Math.sqrt(er) * zo / 173);
	}
	
	
	/** Calculates the impedance
	 * @param d		Center to center distance
	 * @param c		Conductor diameter
	 * @param er	Relative dielectric constant
	 */
	private static double solveImpedance(final double d, final double c, final double er)
	{
		// Z = 173·log10(D/(0.933·d))/√εr. The defaults D = 2, d = 0.5 and εr = 4.2 give
		// log10(4.287) ≈ 0.632, then 173·0.632/2.049 ≈ 53.37, which matches the default impedance
		// in resetState.
		return Math.log10(d/(c*0.933)) * 173 / Math.sqrt(er);
	}


	/**
	 * Parses the field and converts it with UnitFormatter.inchesToMetres. It writes the converted
	 * value back in place, reselecting the text if the field has focus, and returns it. Any
	 * exception, including unparsable text, yields 0.0 and leaves the field untouched.
	 */
	private static double readMm(final TextView tv)
	{			
		try {
			double val = UnitFormatter.inchesToMetres(UnitFormatter.parseValue(tv.getText().toString()));
			tv.setText(UnitFormatter.formatNumber(val));
			if (tv.isFocused() && tv instanceof EditText)
				((EditText)tv).selectAll();				
			return val;
		} catch (Exception e) {
			return 0.0;
		}
	}

	
	/**
	 * Counterpart of readMm that converts with UnitFormatter.metresToInches; it also returns 0.0
	 * on any failure.
	 */
	private static double readMil(final TextView tv)
	{
		try {
			double val = UnitFormatter.metresToInches(UnitFormatter.parseValue(tv.getText().toString()));
			tv.setText(UnitFormatter.formatNumber(val));
			if (tv.isFocused() && tv instanceof EditText)
				((EditText)tv).selectAll();
			return val;
		} catch (Exception e) {
			return 0.0;
		}
	}

	
	// === Override methods ===================================================
	@Override
	final void resetState()
	{					
		// Defaults form a self-consistent set: the millimetre and mil geometries both have a D/d
		// ratio of about 4, so both solve to about 53.37 Ω at εr = 4.2.
		impedance = 53.37;
		dielectric = 4.2;
		
		if (useMil) {
			this.condDiameter = 19.69;
			this.distance = 78.74;
		} else {			
			this.condDiameter = 0.5;
			this.distance = 2;
		}
		
		// Raised so that the setText calls below are not parsed back by afterTextChanged.
		updating = true;
		this.dielectricEdit.setText(UnitFormatter.formatNumber(dielectric));
		this.impedanceEdit.setText(UnitFormatter.formatNumber(impedance));
		this.condDiameterEdit.setText(UnitFormatter.formatNumber(condDiameter));
		this.distanceEdit.setText(UnitFormatter.formatNumber(distance));
		this.spaceView.setText(UnitFormatter.formatNumber(distance-condDiameter));
		// Checking the impedance toggle runs onCheckedChanged (the listener is already attached in
		// onCreateView), which makes the impedance field the read-only result.
		this.impedanceLock.setChecked(true);
		updating = false;
	}

	
	// === Event handlers =====================================================
	@Override
	public final void onCheckedChanged(final CompoundButton button, final boolean checked)
	{
		// Listeners are detached because the setChecked calls below would otherwise call this
		// method again for each toggle.
		this.distanceLock.setOnCheckedChangeListener(null);
		this.impedanceLock.setOnCheckedChangeListener(null);
		this.condDLock.setOnCheckedChangeListener(null);
		
		// Each toggle becomes checked only if it is the one that fired, whether the event checked
		// or unchecked it. The checked toggle is made non-clickable, so the user can switch the
		// result only by pressing another toggle.
		final boolean a = button != this.distanceLock;
		this.distanceLock.setChecked(!a);				
		this.distanceLock.setClickable(a);
		
		// Free inputs get back the input type captured in onCreateView; the result field loses its
		// key listener so it cannot be typed into.
		if (a) {
			this.distanceEdit.setInputType(this.inputType);		
			this.spaceView.setInputType(this.inputType);
		} else {
			this.distanceEdit.setKeyListener(null);
			this.spaceView.setKeyListener(null);
		}
		
		final boolean b = button != this.impedanceLock;
		this.impedanceLock.setChecked(!b);
		this.impedanceLock.setClickable(b);
			
		if (b)
			this.impedanceEdit.setInputType(this.inputType);
		else
			this.impedanceEdit.setKeyListener(null);
		
		final boolean c = button != this.condDLock;
		this.condDLock.setChecked(!c);
		this.condDLock.setClickable(c);
		
		if (c)
			this.condDiameterEdit.setInputType(this.inputType);
		else
			this.condDiameterEdit.setKeyListener(null);
			
		// Reattached only after all three states are final, so the next user press is handled
		// exactly once.
		this.distanceLock.setOnCheckedChangeListener(this);
		this.impedanceLock.setOnCheckedChangeListener(this);
		this.condDLock.setOnCheckedChangeListener(this);
	}
	
	
	@Override
	public final void onCheckedChanged(final RadioGroup group, final int id)
	{
		// Suppresses afterTextChanged while readMil/readMm rewrite the length fields. Impedance
		// and dielectric constant are unitless and are not touched.
		updating = true;
		switch (id)
		{				
			// The cases match because onCreateView uses the string resource ids as the radio
			// buttons' view ids.
			case R.string.LblMil:
				this.useMil = true;
				this.distance = readMil(this.distanceEdit);
				// The spacing is converted only for display; its return value is not stored
				// because recalculate derives the spacing from distance and diameter.
				readMil(this.spaceView);
				this.condDiameter = readMil(this.condDiameterEdit);
				break;
				
			case R.string.LblMm:
				this.useMil = false;				
				this.distance = readMm(this.distanceEdit);
				readMm(this.spaceView);
				this.condDiameter = readMm(this.condDiameterEdit);				
				break;
		
		}		
		updating = false;
	}
	
	
	@Override
	public final void afterTextChanged(final Editable s)
	{
		// Skips programmatic updates made during resetState and unit changes.
		if (updating)
			return;

		try {
			// Only the focused field's text is treated as input. When recalculate writes its
			// result into an unfocused field, the resulting callback matches no branch and does
			// not loop. A NumberFormatException leaves the previous value and result on screen.
			if (s == this.impedanceEdit.getEditableText() && this.impedanceEdit.isFocused())
			{
				this.impedance = UnitFormatter.parseValue(s.toString());
				recalculate();
				return;
			}

			if (s == this.condDiameterEdit.getEditableText() && this.condDiameterEdit.isFocused())
			{
				this.condDiameter = UnitFormatter.parseValue(s.toString());
				recalculate();
				return;
			}

			if (s == this.distanceEdit.getEditableText() && this.distanceEdit.isFocused())
			{
				this.distance = UnitFormatter.parseValue(s.toString());
				recalculate();
				return;
			}

			if (s == this.dielectricEdit.getEditableText() && this.dielectricEdit.isFocused())
			{
				this.dielectric = UnitFormatter.parseValue(s.toString());
				recalculate();
				return;
			}
		} catch (NumberFormatException e) { return; }
	}


	@Override
	public final void beforeTextChanged(final CharSequence s, final int start,
			final int count, final int after)
	{}


	@Override
	public final void onTextChanged(final CharSequence s, final int start, final int before, final int count)
	{}
		
	
	@Override
	public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		// Views are created in code rather than inflated, so the inflater and container are not
		// used.
		final Context context = getActivity();

		// default settings
		useMil = false;

		// mm/mil radio group
		final RadioGroup units = new RadioGroup(context);
		units.setOrientation(LinearLayout.HORIZONTAL);
			final RadioButton rbOut = new RadioButton(context);
			rbOut.setText(R.string.LblMm);
			rbOut.setChecked(true);
			// The string resource id doubles as the view id, which the RadioGroup handler switches
			// on.
			rbOut.setId(R.string.LblMm);
			units.addView(rbOut);
			
			final RadioButton rbIn = new RadioButton(context);
			rbIn.setText(R.string.LblMil);
			rbIn.setId(R.string.LblMil);
			units.addView(rbIn);
				
		// input fields
		dielectricEdit = UiHelper.createInputEdit(context, 1);
		impedanceEdit = UiHelper.createInputEdit(context, 2);
		distanceEdit = UiHelper.createInputEdit(context, 3);
		spaceView = new TextView(context);
		condDiameterEdit = UiHelper.createInputEdit(context, 4);
					
		// Captured before any field's key listener is removed, so onCheckedChanged can restore
		// editability to unlocked fields.
		this.inputType = impedanceEdit.getInputType();
	
		// toggles
		this.distanceLock = BaseCircuitFragment.createWireToggle(context);
		this.impedanceLock = BaseCircuitFragment.createWireToggle(context);
		this.condDLock = BaseCircuitFragment.createWireToggle(context);		
		
		// Toggle listeners must be attached before resetState, whose setChecked call relies on
		// onCheckedChanged to set up the locked field.
		this.distanceLock.setOnCheckedChangeListener(this);
		this.impedanceLock.setOnCheckedChangeListener(this);
		this.condDLock.setOnCheckedChangeListener(this);
		
		// Runs before the text watchers and unit listener are added, so filling the default values
		// triggers no recalculation.
		this.resetState();	

		units.setOnCheckedChangeListener(this);
		this.dielectricEdit.addTextChangedListener(this);
		this.impedanceEdit.addTextChangedListener(this);
		this.distanceEdit.addTextChangedListener(this);
		this.condDiameterEdit.addTextChangedListener(this);
		
		// Zero width with weight 1 lets the radio group take the remaining row width.
		final LinearLayout.LayoutParams edit_params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		
		// units row
		final LinearLayout unitsRow = new LinearLayout(context);		
		unitsRow.addView(units, edit_params);
	
		// form
		final TableLayout form = new TableLayout(context);		
		final TableRow.LayoutParams toggle_params = new TableRow.LayoutParams(
				TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
		// Small horizontal margin between each lock toggle and its neighbouring views.
		int toggle_margin = BaseCircuitFragment.dpToPx(context, 2);
		toggle_params.setMargins(toggle_margin, 0, toggle_margin, 0);
		final TableRow.LayoutParams row_edit_params = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1);
		
			// impedance and diealectric constants
			TableRow row = new TableRow(context);
				TextView tv = new TextView(context);
				tv.setText(R.string.CalcLblImp);
				tv.setGravity(Gravity.END);
				row.addView(tv);
				
				row.addView(this.impedanceLock, toggle_params);
				row.addView(this.impedanceEdit, row_edit_params);

				tv = new TextView(context);
				tv.setText(R.string.CalcLblDielectricConst);
				tv.setGravity(Gravity.END);
				row.addView(tv);				
				row.addView(this.dielectricEdit, row_edit_params);
			form.addView(row);
		
			// conductor diameter
			row = new TableRow(context);			
				tv = new TextView(context);
				tv.setText(R.string.CalcLblCondD);
				tv.setGravity(Gravity.END);
				row.addView(tv);
				row.addView(this.condDLock, toggle_params);				
				row.addView(this.condDiameterEdit, row_edit_params);
			form.addView(row);
			
			// distance
			row = new TableRow(context);
				tv = new TextView(context);
				tv.setText(R.string.CalcLblDistanceD);
				tv.setGravity(Gravity.END);
				row.addView(tv);
				row.addView(this.distanceLock, toggle_params);				
				row.addView(this.distanceEdit, row_edit_params);
				
				tv = new TextView(context);
				tv.setText(R.string.CalcLblSpace);
				tv.setGravity(Gravity.END);
				row.addView(tv);
				this.spaceView.setGravity(Gravity.CENTER_HORIZONTAL);
				row.addView(this.spaceView, row_edit_params);			
			form.addView(row);		
		
		// main layout
		final LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);		
		layout.setGravity(Gravity.CENTER_VERTICAL);
		layout.addView(unitsRow, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		layout.addView(form, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));		
		
		// Static diagram: four outer conductors at the corners of a square and one centre
		// conductor, with dimensions d, D and S matching the input labels.
		final SchematicView schematic = new SchematicView(context, null, false);
		final ArrayList<SchematicElement> items = new ArrayList<SchematicElement>();
			// Four corner circles at (75,25), (175,25), (75,125) and (175,125) surround the centre
			// circle at (125,75).
			items.add(new Ellipse(75.0f, 25.0f, 20.0f, 20.0f, 0.0f, 360.0f, 0xffb06020, 0xff7e433f, 3.0f));
			items.add(new Ellipse(175.0f, 25.0f, 20.0f, 20.0f, 0.0f, 360.0f, 0xffb06020, 0xff7e433f, 3.0f));
			items.add(new Ellipse(75.0f, 125.0f, 20.0f, 20.0f, 0.0f, 360.0f, 0xffb06020, 0xff7e433f, 3.0f));
			items.add(new Ellipse(175.0f, 125.0f, 20.0f, 20.0f, 0.0f, 360.0f, 0xffb06020, 0xff7e433f, 3.0f));
			items.add(new Ellipse(125.0f, 75.0f, 20.0f, 20.0f, 0.0f, 360.0f, 0xffb06020, 0xff7e433f, 3.0f));
			// Dimension labels match the input rows: d is the conductor diameter, D the
			// centre-to-centre distance, and S the spacing.
			items.add(new Dimension(null, 3, "d", 5.0f, 45.0f, 175.0f, 225.0f));
			items.add(new Dimension(null, 1, "D", 75.0f, 175.0f, 45.0f, 175.0f));
			items.add(new Dimension(null, 3, "D", 25.0f, 125.0f, 150.0f, 0.0f));
			items.add(new Dimension(null, 1, "S", 95.0f, 155.0f, 25.0f, -25.0f));
			items.add(new TextLabel(125.0f, 35.0f, "\u03B5r", 2));
			items.add(new TextLabel(125.0f, 100.0f, "d << D", 2));
		schematic.setSchematic(items);
		// Diagram height is fixed at 100 dp, converted to pixels for the current display density.
		layout.addView(schematic, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, context.getResources().getDisplayMetrics())));
			
		layout.setTag(this);
		// Giving the container focus leaves every input unfocused at start, so no text change
		// counts as user input until the user taps a field.
		layout.setFocusableInTouchMode(true);
		layout.requestFocus();
		
		// Resizes the window for the soft keyboard so the input rows stay visible.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		return layout;
	}

}
