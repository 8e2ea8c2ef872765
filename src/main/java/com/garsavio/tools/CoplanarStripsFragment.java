/*
 * Computes an impedance from strip width, clearance, dielectric height, dielectric constant and
 * trace thickness, or solves the same expression for the clearance, and shows the inputs in a
 * table above a drawn cross-section. Each edit field feeds afterTextChanged, which stores the
 * parsed value and calls recalculate. recalculate reads only those stored values and writes its
 * result into the field whose toggle is checked. The toggle handler leaves one toggle checked and
 * its field read-only, which picks the output. The unit radio group rewrites the length fields
 * through the parse helpers, and updatingFields keeps afterTextChanged from reacting to those
 * rewrites.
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.garsavio.circuitcalculator.demo.R;

import calc2.UnitFormatter;
import schematic.Dimension;
import schematic.Rectangle;
import schematic.SchematicElement;
import schematic.TextLabel;
import ui2.SchematicView;
import ui2.UiHelper;

import java.util.ArrayList;

import static java.lang.Math.atan;
import static java.lang.Math.exp;
import static java.lang.Math.log;
import static java.lang.Math.sqrt;

public final class CoplanarStripsFragment extends BaseCircuitFragment implements
		TextWatcher, CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener
{
	private EditText dielectricConstantEdit;
	private EditText dielectricThicknessEdit;
	private CheckBox solderMaskBox;
	private EditText traceThicknessEdit;
	private EditText impedanceEdit;
	private EditText clearanceEdit;
	private EditText widthEdit;
	private ToggleButton impedanceToggle;
	private ToggleButton clearanceToggle;
	private ToggleButton widthToggle;
	/**
	 * Picks the reset defaults and the copperThicknessToOunces mode; the radio handler sets it
	 * true for LblUm and false for LblMil.
	 */
	private boolean useMils;

	/**
	 * Last valid impedance, either typed by the user or produced by recalculate; it is the input
	 * when clearance is solved.
	 */
	private double impedance;
	private double width;// W
	private double clearance;// S
	private double dielectricThickness;// H
	private double dielectricConstant;// Er
	private double traceThicknessValue;// T
	/**
	 * True while the unit switch rewrites fields, so afterTextChanged ignores those edits.
	 */
	private boolean updatingFields;
	/**
	 * Editable input type taken from a fresh field, restored when a toggle makes a read-only field
	 * editable again.
	 */
	private int inputType;

	/**
	 * Converts the field's number with inchesToMillimetres, writes the result back and returns it. Any
	 * failure gives 0.0, which the >0 checks in recalculate treat as missing input. Selecting all
	 * keeps a focused field ready to be overtyped.
	 */
	private static double parseFieldInMetric(EditText field)
	{
		double aVal = 0.0;
		try
		{
			aVal = UnitFormatter.inchesToMillimetres(UnitFormatter.parseValue(field.getText().toString()));
			field.setText(UnitFormatter.formatNumber(aVal));

			if (field.isFocused())
				field.selectAll();
		}
		catch (Exception e)
		{
			aVal = 0.0;
		}
		return aVal;
	}

	/**
	 * Same as parseFieldInMetric, but converts with millimetresToInches.
	 */
	private static double parseFieldInMils(EditText field)
	{
		double aVal = 0.0;
		try
		{
			aVal = UnitFormatter.millimetresToInches(UnitFormatter.parseValue(field.getText().toString()));
			field.setText(UnitFormatter.formatNumber(aVal));

			if (field.isFocused())
				field.selectAll();
		}
		catch (Exception e)
		{
			aVal = 0.0;
		}
		return aVal;
	}

	/**
	 * These defaults give a computed impedance of about 100, matching impedance; recalculate
	 * traces the numbers.
	 */
	public CoplanarStripsFragment()
	{
		this.inputType = 0;
		this.useMils = true;
		this.impedance = 100.0;
		this.width = 250.0;
		this.clearance = 111.06;
		this.dielectricThickness = 1600.0;
		this.dielectricConstant = 4.3;
		// Holds the value after copperThicknessToOunces, not the figure shown in the field; resetState
		// shows 35 or 1.378 alongside it.
		this.traceThicknessValue = 1.0060362173038229;
		this.updatingFields = false;
	}

	/**
	 * Restores the defaults for the current unit set and writes them into every field. The second
	 * set is the first divided by 25.4, e.g. 250/25.4 = 9.843 and 35/25.4 = 1.378. The setText
	 * calls reach afterTextChanged, which only takes a focused field. setChecked(true) fires the
	 * toggle handler only if impedanceToggle was unchecked; that handler then makes impedance the
	 * read-only output.
	 */
	@Override
	final void resetState()
	{
		this.impedance = 100.0;
		this.dielectricConstant = 4.3;
		this.traceThicknessValue = 1.0060362173038229;

		double traceProperThicknessValue;
		if (this.useMils)
		{
			this.width = 250.0;
			this.clearance = 111.1;
			this.dielectricThickness = 1600.0;
			traceProperThicknessValue = 35.0;
		}
		else
		{
			this.width = 9.843;
			this.clearance = 4.374;
			this.dielectricThickness = 62.99;
			traceProperThicknessValue = 1.378;
		}

		this.dielectricThicknessEdit.setText(UnitFormatter
				.formatNumber(this.dielectricThickness));
		this.dielectricConstantEdit.setText(UnitFormatter
				.formatNumber(this.dielectricConstant));
		this.traceThicknessEdit.setText(UnitFormatter.formatNumber(traceProperThicknessValue));
		this.impedanceEdit.setText(UnitFormatter.formatNumber(this.impedance));
		this.widthEdit.setText(UnitFormatter.formatNumber(this.width));
		this.clearanceEdit.setText(UnitFormatter.formatNumber(this.clearance));
		this.impedanceToggle.setChecked(true);
	}

	/**
	 * Additive term in both directions of the formula. It is 0 at a stored thickness of 1.0, and
	 * 4.2*(1-1.006) ≈ -0.025 for the default.
	 */
	private static double dielectricCorrection(double factor)
	{
		return 4.2*(1.0 - factor);
	}

	// Computes the impedance from the geometry, or solves the same formula for the clearance
	private void recalculate()
	{
		// Stays empty when an input is not positive or the result is not positive, so the output
		// field is cleared.
		String aValue = "";

		TextView output;

		if (this.impedanceToggle.isChecked())
		{
			if ((this.clearance > 0.0) && (this.width > 0.0) &&
				(this.dielectricThickness > 0.0) && (this.dielectricConstant > 0.0) &&
				(this.traceThicknessValue > 0.0))
			{
				// With the defaults W=250, H=1600, Er=4.3: atan(12.8) ≈ 1.4929. Divided by π that
				// is 0.4752, and times 3.3 plus 1 it gives an effective constant of about 2.568,
				// whose square root is about 1.6026.
				double aEffectiveConstant = 1 + (this.dielectricConstant - 1)*atan(2*this.dielectricThickness/this.width)/Math.PI;
				// Continuing: log(2*(250+111.06)/250) = log(2.8885) ≈ 1.0607, so 160*1.0607/1.6026
				// ≈ 105.9, plus the -0.025 correction.
				double impedanceCalculated = 160.0*log(2.0*(this.width + this.clearance) / this.width)/sqrt(aEffectiveConstant) + dielectricCorrection(this.traceThicknessValue);
				// The solder mask lowers the result by a fixed 5.88, giving about 100.0 for the
				// defaults.
				if (solderMaskBox.isChecked())
					impedanceCalculated -= 5.88;

				if (impedanceCalculated > 0.0)
				{
					this.impedance = impedanceCalculated;
					aValue = UnitFormatter.formatNumber(impedanceCalculated);
				}
			}

			output = this.impedanceEdit;
		}
		else
		{
			// When width is the selected output, nothing is computed or written; otherwise
			// clearance must be the selected output.
			if (this.widthToggle.isChecked())
				return;
			if (!this.clearanceToggle.isChecked())
				return;
			if ((this.impedance > 0.0) && (this.width > 0.0) &&
				(this.dielectricThickness > 0.0) && (this.dielectricConstant > 0.0) &&
				(this.traceThicknessValue > 0.0))
				{
				// Adds back the solder-mask offset before inverting, so both directions agree: 100
				// + 5.88 = 105.88.
				double impedanceCalculated = solderMaskBox.isChecked() ? impedance + 5.88 : impedance;
				double aEffectiveConstant = 1 + (this.dielectricConstant - 1)*atan(2*this.dielectricThickness/this.width)/Math.PI;
				double nominator = impedanceCalculated - dielectricCorrection(this.traceThicknessValue);
				// Inverse of the impedance expression: S = W*exp(sqrt(Eeff)*(Z -
				// correction)/160)/2 - W. For the defaults, 1.6026*105.905/160 ≈ 1.0608, exp gives
				// 2.889, and 250*2.889/2 - 250 ≈ 111.1.
				double aClearance = this.width*exp(sqrt(aEffectiveConstant)*nominator/160.0)/2.0 - this.width;
				// The result is not positive when exp(...) is 2 or less, i.e. for an impedance too
				// low for this geometry; clearance then keeps its old value.
				if (aClearance > 0.0)
				{
					this.clearance = aClearance;
					aValue = UnitFormatter.formatNumber(aClearance);
				}
			}

			output = this.clearanceEdit;
		}

		// This setText fires afterTextChanged, which ignores it unless the output field has focus.
		output.setText(aValue);
	}

	/**
	 * The solder mask only re-runs the formula. A toggle tap makes the tapped toggle checked,
	 * unclickable and its field read-only, and makes the other toggles unchecked, clickable and
	 * editable with inputType. Listeners are detached first so the setChecked calls here do not
	 * re-enter this method. Only the clearance and impedance toggles get them back, as in
	 * onCreateView. Nothing is recalculated here; the new output field fills on the next input
	 * edit.
	 */
	@Override
	public final void onCheckedChanged(CompoundButton aView, boolean isChecked)
	{
		if (aView == this.solderMaskBox)
		{
			recalculate();
			return;
		}

		this.clearanceToggle.setOnCheckedChangeListener(null);
		this.impedanceToggle.setOnCheckedChangeListener(null);
		this.widthToggle.setOnCheckedChangeListener(null);

		// isChecked is reused: true means this toggle was not the tapped one. Tapping
		// clearanceToggle gives false here, so clearance turns checked and its field loses its key
		// listener.
		isChecked = aView != this.clearanceToggle;

		this.clearanceToggle.setChecked(!isChecked);
		this.clearanceToggle.setClickable(isChecked);
		TextView aField = this.clearanceEdit;
		if (isChecked)
		{
			aField.setInputType(this.inputType);
		}
		else
		{
			aField.setKeyListener(null);
		}

		isChecked = aView != this.impedanceToggle;

		this.impedanceToggle.setChecked(!isChecked);
		this.impedanceToggle.setClickable(isChecked);
		aField = this.impedanceEdit;

		if (isChecked)
		{
			aField.setInputType(this.inputType);
		}
		else
		{
			aField.setKeyListener(null);
		}

		isChecked = aView != this.widthToggle;

		this.widthToggle.setChecked(!isChecked);
		this.widthToggle.setClickable(isChecked);
		aField = this.widthEdit;

		if (isChecked)
		{
			aField.setInputType(this.inputType);
		}
		else
		{
			aField.setKeyListener(null);
		}

		this.clearanceToggle.setOnCheckedChangeListener(this);
		this.impedanceToggle.setOnCheckedChangeListener(this);
	}

	/**
	 * Only text in the focused field is taken, so text set by code on an unfocused field is
	 * ignored. A value that does not parse or is not positive leaves the stored value unchanged,
	 * and the NumberFormatException is swallowed.
	 */
	@Override
	public final void afterTextChanged(Editable aText)
	{
		if (this.updatingFields)
			return;

		try
		{
			if (aText == this.impedanceEdit.getEditableText() && this.impedanceEdit.isFocused())
			{
				double d = UnitFormatter.parseValue(aText.toString());
				if (d > 0.0)
				{
					this.impedance = d;
					recalculate();
				}

				return;
			}

			if (aText == widthEdit.getEditableText()&& widthEdit.isFocused())
			{
				double d = UnitFormatter.parseValue(aText.toString());
				if (d > 0.0)
				{
					this.width = d;
					recalculate();
				}

				return;
			}

			if (aText == clearanceEdit.getEditableText()&& clearanceEdit.isFocused())
			{
				double d = UnitFormatter.parseValue(aText.toString());
				if (d > 0.0)
				{
					this.clearance = d;
					recalculate();
				}

				return;
			}

			if (aText == this.dielectricThicknessEdit.getEditableText()&&
					this.dielectricThicknessEdit.isFocused())
			{
				double d = UnitFormatter.parseValue(aText.toString());
				if (d > 0.0)
				{
					this.dielectricThickness = d;
					recalculate();
				}

				return;
			}

			if (aText == this.dielectricConstantEdit.getEditableText()&&
					this.dielectricConstantEdit.isFocused())
			{
				double d = UnitFormatter.parseValue(aText.toString());
				if (d > 0.0)
				{
					this.dielectricConstant = d;
					recalculate();
				}

				return;
			}

			if (aText == this.traceThicknessEdit.getEditableText() &&
					this.traceThicknessEdit.isFocused())
			{
				double d = UnitFormatter.parseValue(aText.toString());
				if (d > 0.0)
				{
					// Trace thickness is stored after copperThicknessToOunces for the current unit set.
					this.traceThicknessValue = UnitFormatter.copperThicknessToOunces(d, this.useMils);
					recalculate();
				}
			}
		}
		catch (NumberFormatException e)
		{
		}
	}

	/**
	 * Radio ids are the string resource ids set in onCreateView. LblUm sets useMils true and reads
	 * the fields through inchesToMillimetres; LblMil sets it false and uses millimetresToInches. Impedance and dielectric
	 * constant are never converted.
	 */
	@Override
	public final void onCheckedChanged(RadioGroup aGroup, int aCheckId)
	{
		// Set around the rewrites because the parse helpers call setText. The stored lengths are
		// replaced directly, and recalculate is not run after the switch.
		this.updatingFields = true;

		if (aCheckId != R.string.LblMil)
		{
			if (aCheckId == R.string.LblUm)
			{
				this.useMils = true;
				this.clearance = parseFieldInMetric(clearanceEdit);
				this.dielectricThickness = parseFieldInMetric(this.dielectricThicknessEdit);
				// Trace thickness is converted like the other lengths, then stored through
				// copperThicknessToOunces with the new useMils.
				this.traceThicknessValue = UnitFormatter.copperThicknessToOunces(parseFieldInMetric(this.traceThicknessEdit), this.useMils);
				this.width = parseFieldInMetric(this.widthEdit);
			}
		}
		else
		{
			this.useMils = false;
			this.clearance = parseFieldInMils(clearanceEdit);
			this.dielectricThickness = parseFieldInMils(this.dielectricThicknessEdit);
			this.traceThicknessValue = UnitFormatter.copperThicknessToOunces(parseFieldInMils(this.traceThicknessEdit), this.useMils);
			this.width = parseFieldInMils(this.widthEdit);
		}

		this.updatingFields = false;
	}

	/**
	 * Builds the view tree in code. Toggle listeners are attached before resetState so its
	 * setChecked(true) configures the toggles. The radio group and text listeners are attached
	 * after it, so the initial radio check and setText calls run no handlers.
	 */
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Context context = this.getActivity();

		RadioGroup group = new RadioGroup(context);
		group.setOrientation(RadioGroup.HORIZONTAL);
		RadioButton btnUm = new RadioButton(context);
		btnUm.setText(R.string.LblUm);
		btnUm.setChecked(true);
		// Using the string resource id as the view id lets the radio handler compare the checked
		// id with R.string.LblUm and R.string.LblMil.
		btnUm.setId(R.string.LblUm);
		group.addView(btnUm);

		RadioButton btnMil = new RadioButton(context);
		btnMil.setText(R.string.LblMil);
		btnMil.setId(R.string.LblMil);
		group.addView(btnMil);

		this.dielectricThicknessEdit = UiHelper.createInputEdit(context, 1);
		this.dielectricConstantEdit = UiHelper.createInputEdit(context, 2);
		this.solderMaskBox = new CheckBox(context);
		this.solderMaskBox.setText(R.string.CalcLblSolderMask);
		solderMaskBox.setChecked(true);
		this.traceThicknessEdit = UiHelper.createInputEdit(context, 3);
		this.impedanceEdit = UiHelper.createInputEdit(context, 4);
		this.clearanceEdit = UiHelper.createInputEdit(context, 5);
		this.widthEdit = UiHelper.createInputEdit(context, 6);
		// Read before any toggle clears a key listener, so it holds the editable input type.
		this.inputType = this.impedanceEdit.getInputType();
		this.clearanceToggle = createWireToggle(context);
		this.impedanceToggle = createWireToggle(context);
		this.widthToggle = createWireToggle(context);
		this.clearanceToggle.setOnCheckedChangeListener(this);
		this.impedanceToggle.setOnCheckedChangeListener(this);
		// Disabled and given no listener, so width stays an input.
		this.widthToggle.setEnabled(false);
		this.resetState();
		group.setOnCheckedChangeListener(this);
		this.dielectricThicknessEdit.addTextChangedListener(this);
		this.traceThicknessEdit.addTextChangedListener(this);
		this.dielectricConstantEdit.addTextChangedListener(this);
		this.impedanceEdit.addTextChangedListener(this);
		this.clearanceEdit.addTextChangedListener(this);
		this.widthEdit.addTextChangedListener(this);
		this.solderMaskBox.setOnCheckedChangeListener(this);

		// Zero width with weight 1 gives the radio group the space left beside the solder mask
		// box.
		LinearLayout.LayoutParams gg = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);

		LinearLayout topLayout = new LinearLayout(context);
		topLayout.addView(group, gg);
		topLayout.addView(solderMaskBox);

		TableLayout tableLayout = new TableLayout(context);
		TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(
				TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);

		int margin = dpToPx(context, 2.0F);

		layoutParams.setMargins(margin, 0, margin, 0);
		TableRow.LayoutParams editLayoutParams = new TableRow.LayoutParams(0,
				TableRow.LayoutParams.WRAP_CONTENT, 1f);

		// Each row puts an output candidate (label, toggle, field) next to one dielectric or trace
		// input.
		TableRow row = new TableRow(context);
		TextView aLabel = new TextView(context);
		aLabel.setText(R.string.CalcLblImp);
		aLabel.setGravity(Gravity.END);
		row.addView(aLabel);
		row.addView(this.impedanceToggle, layoutParams);
		row.addView(this.impedanceEdit, editLayoutParams);
		aLabel = new TextView(context);
		aLabel.setText(R.string.CalcLblDielectricThickness);
		aLabel.setGravity(Gravity.END);
		row.addView(aLabel);
		row.addView(this.dielectricThicknessEdit, editLayoutParams);
		tableLayout.addView(row);

		row = new TableRow(context);
		aLabel = new TextView(context);
		aLabel.setText(R.string.CalcLblWidthW);
		aLabel.setGravity(Gravity.END);
		row.addView(aLabel);
		row.addView(this.widthToggle, layoutParams);
		row.addView(this.widthEdit, editLayoutParams);
		aLabel = new TextView(context);
		aLabel.setText(R.string.CalcLblDielectricConst);
		aLabel.setGravity(Gravity.END);
		row.addView(aLabel);
		row.addView(this.dielectricConstantEdit, editLayoutParams);
		tableLayout.addView(row);

		row = new TableRow(context);
		aLabel = new TextView(context);
		aLabel.setText(R.string.CalcLblClearanceS);
		aLabel.setGravity(Gravity.END);
		row.addView(aLabel);
		row.addView(this.clearanceToggle, layoutParams);
		row.addView(this.clearanceEdit, editLayoutParams);
		aLabel = new TextView(context);
		aLabel.setText(R.string.CalcLblTraceThickness);
		aLabel.setGravity(Gravity.END);
		row.addView(aLabel);
		row.addView(this.traceThicknessEdit, editLayoutParams);
		tableLayout.addView(row);

		LinearLayout rootLayout = new LinearLayout(context);

		rootLayout.setOrientation(LinearLayout.VERTICAL);
		rootLayout.setGravity(Gravity.CENTER_VERTICAL);
		ViewGroup.LayoutParams p = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		rootLayout.addView(topLayout, p);
		rootLayout.addView(tableLayout, p);
		SchematicView schematic = new SchematicView(context, null, false);

		ArrayList<SchematicElement> items = new ArrayList<>();

		// Cross-section: a base block, two strips on top with gap S and width W dimensioned, plus
		// dimensions t and h and an εr label, in the schematic's own coordinates.
		items.add(new Rectangle(-12619218, -8888832, 3.0F, 0.0F, 0.0F, 350.0F, 50.0F));
		items.add(new Rectangle(-3773584, -8502465, 3.0F, 100.0F, 50.0F, 150.0F, 60.0F));
		items.add(new Rectangle(-3773584, -8502465, 3.0F, 200.0F, 50.0F, 250.0F, 60.0F));
		items.add(new Dimension(null, 1, "S", 150.0F, 200.0F, 60.0F, 90.0F));
		items.add(new Dimension(null, 1, "W", 100.0F, 150.0F, 60.0F, 90.0F));
		items.add(new Dimension(null, 3, "t", 50.0F, 60.0F, 250.0F, 280.0F, 20.0F));
		items.add(new Dimension(null, 3, "h", 0.0F, 50.0F, 350.0F, 380.0F));
		items.add(new TextLabel(175.0F, 25.0F, "εr", 2));

		schematic.setSchematic(items);
		int height = (int) TypedValue.applyDimension(1, 100.0F, context.
				getResources().getDisplayMetrics());

		ViewGroup.LayoutParams gl = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
		rootLayout.addView(schematic, gl);

		// Focus on the root leaves every edit field unfocused at start, and afterTextChanged needs
		// a focused field before it accepts text.
		rootLayout.setFocusableInTouchMode(true);
		rootLayout.requestFocus();

		this.getActivity().getWindow()
				.setSoftInputMode(0x10);

		return (View) rootLayout;
	}

	/**
	 * Only afterTextChanged is used; this callback and the next do nothing.
	 */
	@Override
	public final void onTextChanged(CharSequence s, int start, int before,
									int count)
	{
	}

	@Override
	public final void beforeTextChanged(CharSequence s, int start, int count,
										int after)
	{
	}
}
