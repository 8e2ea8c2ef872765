/*
 * Runs a trace impedance calculator screen with six numeric fields, three toggles that choose
 * whether impedance, width or clearance is the output, and a unit radio group. Typed values go
 * through afterTextChanged into the double fields. recalculate then runs the closed-form impedance
 * formula or one of its two algebraic inverses and writes the output field. onCreateView must run
 * first: it builds the widgets, saves the editable input type and attaches listeners in an order
 * that keeps the initial setText calls from being parsed back.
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

/**
 * Trace calculator: the checked toggle selects which of impedance, width or clearance is computed
 */
public final class EdgeCoupledSurfaceMicrostripFragment extends BaseCircuitFragment
		implements TextWatcher, CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener {
	/**
	 * edit fields
	 */
	private EditText dielectricHeightField, dielectricConstField, traceThicknessField, impedanceField, clearanceField, widthField;

	/**
	 * check/wire buttons
	 */
	private ToggleButton impedanceToggle, clearanceToggle, widthToggle;

	/**
	 * edit text input type
	 */
	private int inputType = 0;

	/**
	 * calculator values
	 */
	private double impedance = 91.48;
	private double width = 120;
	private double clearance = 100;
	private double dielectricHeight = 100;
	private double dielectricConst = 4.3;
	private double traceThickness = 35;
	/**
	 * Set by the unit radio handler while it rewrites fields, so afterTextChanged ignores those
	 * writes.
	 */
	private boolean updating = false;
	/**
	 * Chooses which default set resetState loads; the mil defaults are the metric ones divided by
	 * about 25.4 (120 → 4.724, 35 → 1.378).
	 */
	private boolean milUnits = false;

	/**
	 * Only the branch of the checked toggle runs, and the other two values act as inputs. If any
	 * input is ≤ 0, or the solver result is not > 0, the output field is cleared and the stored
	 * output keeps its last value.
	 */
	private void recalculate() {
		String formattedValue = "";

		if (impedanceToggle.isChecked()) {
			if (clearance <= 0 || width <= 0 || dielectricHeight <= 0 || dielectricConst <= 0 || traceThickness <= 0) {
				impedanceField.setText(formattedValue);
				return;
			}
			final double v = computeImpedance(traceThickness, clearance, dielectricHeight, width, dielectricConst);
			// A negative result appears when 5.97h/(0.8w+t) < 1: for example h=10, w=120, t=35
			// gives ln(59.7/131) < 0.
			if (v > 0) {
				impedance = v;
				formattedValue = UnitFormatter.formatNumber(impedance);
			}
			impedanceField.setText(formattedValue);
		} else if (widthToggle.isChecked()) {
			if (clearance <= 0 || dielectricHeight <= 0 || dielectricConst <= 0 || traceThickness <= 0 || impedance <= 0) {
				widthField.setText(formattedValue);
				return;
			}
			final double v = solveWidth(traceThickness, clearance, dielectricHeight, dielectricConst, impedance);
			if (v > 0) {
				width = v;
				formattedValue = UnitFormatter.formatNumber(width);
			}
			widthField.setText(formattedValue);
		} else if (clearanceToggle.isChecked()) {
			if (width <= 0 || dielectricHeight <= 0 || dielectricConst <= 0 || traceThickness <= 0 || impedance <= 0) {
				clearanceField.setText(formattedValue);
				return;
			}
			final double v = solveClearance(traceThickness, dielectricHeight, width, dielectricConst, impedance);
			if (v > 0) {
				clearance = v;
				formattedValue = UnitFormatter.formatNumber(clearance);
			}
			clearanceField.setText(formattedValue);
		}
	}

	// clearance for the given impedance, -1 when there is no solution
	private static double solveClearance(double traceThickness, double dielectricThickness, double traceWidth, double percentToGround, double impedence) {
		// Inverts computeImpedance for clearance. With L = ln(5.97h/(0.8w+t)) and k = sqrt(fifth
		// argument + 1.47), Z = 177.5·L/k·(1 − 0.48e^(−0.96s/h)), so e^(−0.96s/h) = 1/0.48 −
		// Z·k/(85.2·L). Here 2.0833… is 1/0.48 and 85.2 is 177.5·0.48.
		final double firstPart = 5.97 * dielectricThickness / (traceThickness + traceWidth * 0.8);
		if (firstPart > 0) {
			final double log = Math.log(firstPart);
			final double arg = 2.0833333333333335 - impedence * Math.sqrt(percentToGround + 1.47) / (log * 85.2);
			// The log needs a positive argument. An argument above 1 gives a negative clearance,
			// which recalculate rejects.
			if (arg > 0.0) {
				// Defaults with Z=91.48 give arg ≈ 2.0833 − 1.7005 = 0.3828 ≈ e^(−0.96), so s =
				// 100/−0.96 · (−0.96) = 100.
				return dielectricThickness / -0.96 * Math.log(arg);
			}
		}
		return -1;
	}

	// trace width for the given impedance
	private static double solveWidth(double traceThickness, double clearance, double dielectricThickness, double percentToGround, double impedence) {
		// Solves the same equation for width. secondPart is −100·(1 − 0.48e^(−0.96s/h)) and
		// 0.56338… is 100/177.5, so the exponent equals −L; 7.4625 = 5.97/0.8 and 1.25 = 1/0.8
		// undo the 0.8w+t term. Defaults: secondPart = −81.62, exponent −1.5168, 746.25·0.2194 −
		// 43.75 ≈ 120.
		final double secondPart = Math.exp(clearance * -0.96 / dielectricThickness) * 48.0 - 100.0;
		return 7.4625 * dielectricThickness * Math.exp(impedence * 0.5633802816901409 * Math.sqrt(percentToGround + 1.47) / secondPart) - traceThickness * 1.25;
	}

	// impedance from the trace geometry
	private static double computeImpedance(double traceThickness, double clearance, double dielectricThickness, double traceWidth, double percentToGround) {
		// Defaults t=35, s=100, h=100, w=120 and 4.3 give ln(597/131) = 1.5167, sqrt(5.77) =
		// 2.4021 and factor 0.8162, so 177.5·1.5167/2.4021·0.8162 ≈ 91.48, the default impedance.
		// A log of a non-positive value yields NaN or −∞, which fails recalculate's v > 0 test.
		final double firstPart = 5.97 * dielectricThickness / (traceWidth * 0.8 + traceThickness);
		final double log = Math.log(firstPart);
		return 88.75 / Math.sqrt(percentToGround + 1.47) * log * 2.0 * (1.0 - Math.exp(clearance * -0.96 / dielectricThickness) * 0.48);
	}

	/**
	 * Converts the field's number with millimetresToInches, writes it back and reselects it if
	 * focused. Any exception returns 0, which recalculate treats as a missing input.
	 */
	private static double readMilValue(EditText editText) {
		try {
			final double d = UnitFormatter.millimetresToInches(UnitFormatter.parseValue(editText.getText().toString()));
			editText.setText(UnitFormatter.formatNumber(d));
			if (editText.isFocused()) {
				editText.selectAll();
			}
			return d;
		} catch (Exception ex) {
			return 0;
		}
	}

	/**
	 * Mirror of readMilValue using inchesToMillimetres, for switching back to the metric button.
	 */
	private static double readMetricValue(EditText editText) {
		try {
			final double d = UnitFormatter.inchesToMillimetres(UnitFormatter.parseValue(editText.getText().toString()));
			editText.setText(UnitFormatter.formatNumber(d));
			if (editText.isFocused()) {
				editText.selectAll();
			}
			return d;
		} catch (Exception ex) {
			return 0;
		}
	}

	@Override
	void resetState() {
		impedance = 91.48;
		dielectricConst = 4.3;
		if (milUnits) {
			width = 4.724;
			clearance = 3.937;
			dielectricHeight = 3.937;
			traceThickness = 1.378;
		} else {
			width = 120;
			clearance = 100;
			dielectricHeight = 100;
			traceThickness = 35;
		}
		dielectricHeightField.setText(UnitFormatter.formatNumber(dielectricHeight));
		dielectricConstField.setText(UnitFormatter.formatNumber(dielectricConst));
		traceThicknessField.setText(UnitFormatter.formatNumber(traceThickness));

		impedanceField.setText(UnitFormatter.formatNumber(impedance));
		widthField.setText(UnitFormatter.formatNumber(width));
		clearanceField.setText(UnitFormatter.formatNumber(clearance));

		impedanceToggle.setChecked(true);
	}

	@Override
	public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
		// Listeners are detached so the setChecked calls below don't re-enter this method; they
		// are reattached at the end.
		clearanceToggle.setOnCheckedChangeListener(null);
		impedanceToggle.setOnCheckedChangeListener(null);
		widthToggle.setOnCheckedChangeListener(null);
		// The pressed toggle ends checked and unclickable while the other two end unchecked, so
		// exactly one output stays selected and cannot be untapped. isChecked is ignored, and no
		// recalculation happens here.
		clearanceToggle.setChecked(checkBox == clearanceToggle);
		clearanceToggle.setClickable(checkBox != clearanceToggle);
		if (checkBox != clearanceToggle) {
			// Restoring the saved input type makes an input field editable again; a null key
			// listener stops typing into the output field.
			clearanceField.setInputType(inputType);
		} else {
			clearanceField.setKeyListener(null);
		}
		impedanceToggle.setChecked(checkBox == impedanceToggle);
		impedanceToggle.setClickable(checkBox != impedanceToggle);
		if (checkBox != impedanceToggle) {
			impedanceField.setInputType(inputType);
		} else {
			impedanceField.setKeyListener(null);
		}
		widthToggle.setChecked(checkBox == widthToggle);
		widthToggle.setClickable(checkBox != widthToggle);
		if (checkBox != widthToggle) {
			widthField.setInputType(inputType);
		} else {
			widthField.setKeyListener(null);
		}
		clearanceToggle.setOnCheckedChangeListener(this);
		impedanceToggle.setOnCheckedChangeListener(this);
		widthToggle.setOnCheckedChangeListener(this);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// do not recalculate while updating EditText values
		updating = true;
		// The ids are the string resource ids assigned in onCreateView. Only the four length
		// values are converted; impedance and the dielectric constant are left as is, and nothing
		// is recomputed.
		switch (checkedId) {
			case R.string.LblMil:
				milUnits = true;
				clearance = readMilValue(clearanceField);
				dielectricHeight = readMilValue(dielectricHeightField);
				width = readMilValue(widthField);
				traceThickness = readMilValue(traceThicknessField);
				break;
			case R.string.LblUm:
				milUnits = false;
				clearance = readMetricValue(clearanceField);
				dielectricHeight = readMetricValue(dielectricHeightField);
				width = readMetricValue(widthField);
				traceThickness = readMetricValue(traceThicknessField);
				break;
		}
		updating = false;
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Skips writes made by the unit conversion.
		if (updating) {
			return;
		}
		// Each branch accepts only text in the focused field, so setText on other fields from
		// recalculate or resetState is ignored. Values ≤ 0 are dropped and the last stored value
		// is kept. A NumberFormatException from parsing is swallowed, leaving state unchanged.
		try {
			double v;
			if (s == impedanceField.getEditableText()) {
				if (impedanceField.isFocused()) {
					v = UnitFormatter.parseValue(s.toString());
					if (v > 0) {
						impedance = v;
						recalculate();
					}
				}
			} else if (s == widthField.getEditableText()) {
				if (widthField.isFocused()) {
					v = UnitFormatter.parseValue(s.toString());
					if (v > 0) {
						width = v;
						recalculate();
					}
				}
			} else if (s == clearanceField.getEditableText()) {
				if (clearanceField.isFocused()) {
					v = UnitFormatter.parseValue(s.toString());
					if (v > 0) {
						clearance = v;
						recalculate();
					}
				}
			} else if (s == dielectricHeightField.getEditableText()) {
				if (dielectricHeightField.isFocused()) {
					v = UnitFormatter.parseValue(s.toString());
					if (v > 0) {
						dielectricHeight = v;
						recalculate();
					}
				}
			} else if (s == dielectricConstField.getEditableText()) {
				if (dielectricConstField.isFocused()) {
					v = UnitFormatter.parseValue(s.toString());
					if (v > 0) {
						dielectricConst = v;
						recalculate();
					}
				}
			} else if (s == traceThicknessField.getEditableText()) {
				if (traceThicknessField.isFocused()) {
					v = UnitFormatter.parseValue(s.toString());
					if (v > 0) {
						traceThickness = v;
						recalculate();
					}
				}
			}
		} catch (NumberFormatException ignored) {
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final Context context = getActivity();
		// Matches the micrometre button, which starts checked.
		milUnits = false;
		// create unit radio buttons
		final RadioGroup rg = new RadioGroup(context);
		rg.setOrientation(LinearLayout.HORIZONTAL);
		final RadioButton umButton = new RadioButton(context);
		umButton.setText(R.string.LblUm);
		umButton.setChecked(true);
		// Resource ids double as view ids so the radio handler can switch on them.
		umButton.setId(R.string.LblUm);
		rg.addView(umButton);
		final RadioButton milButton = new RadioButton(context);
		milButton.setText(R.string.LblMil);
		milButton.setId(R.string.LblMil);
		rg.addView(milButton);
		// create labels and edit texts
		dielectricHeightField = UiHelper.createInputEdit(context, 1);
		dielectricConstField = UiHelper.createInputEdit(context, 2);
		// create simple equation flag
		final CheckBox checkBoxSimple = new CheckBox(context);
		checkBoxSimple.setText(R.string.CalcLblSimpleEq);
		checkBoxSimple.setChecked(true);
		// Stays checked and disabled; nothing in this code reads it.
		checkBoxSimple.setEnabled(false);
		traceThicknessField = UiHelper.createInputEdit(context, 3);
		impedanceField = UiHelper.createInputEdit(context, 4);
		clearanceField = UiHelper.createInputEdit(context, 5);
		widthField = UiHelper.createInputEdit(context, 6);
		// Saved before resetState strips key listeners, so onCheckedChanged can give this type
		// back to input fields.
		inputType = impedanceField.getInputType();

		clearanceToggle = createWireToggle(context);
		impedanceToggle = createWireToggle(context);
		widthToggle = createWireToggle(context);

		// Toggle listeners go on before resetState so its setChecked(true) runs onCheckedChanged
		// and locks the impedance field as the output.
		clearanceToggle.setOnCheckedChangeListener(this);
		impedanceToggle.setOnCheckedChangeListener(this);
		widthToggle.setOnCheckedChangeListener(this);
		resetState();
		// Radio and text listeners are added after resetState so its setText calls are not parsed
		// back.
		rg.setOnCheckedChangeListener(this);
		dielectricHeightField.addTextChangedListener(this);
		traceThicknessField.addTextChangedListener(this);
		dielectricConstField.addTextChangedListener(this);
		impedanceField.addTextChangedListener(this);
		clearanceField.addTextChangedListener(this);
		widthField.addTextChangedListener(this);
		// 1st row
		LinearLayout ll1l = new LinearLayout(context);
		// Zero width with weight 1 gives the radio group the row width left beside the checkbox.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
				ViewGroup.LayoutParams.WRAP_CONTENT, 1);
		ll1l.addView(rg, lp);
		ll1l.addView(checkBoxSimple);
		// table with labels and edit texts
		final TableLayout taTable = new TableLayout(context);
		final TableRow.LayoutParams lp5 = new TableRow.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// Horizontal margin around each toggle in the table.
		final int separatorPx = dpToPx(context, 2);
		lp5.setMargins(separatorPx, 0, separatorPx, 0);
		final TableRow.LayoutParams lp2 = new TableRow.LayoutParams(
				0,
				ViewGroup.LayoutParams.WRAP_CONTENT, 1);
		// 2nd row
		TableRow tr5 = new TableRow(context);
		// Each row holds a label, a toggle, the field it selects as output, then a label and an
		// always-editable input field.
		TextView t2 = new TextView(context);
		t2.setText(R.string.CalcLblImp);
		t2.setGravity(Gravity.END);
		tr5.addView(t2);
		tr5.addView(impedanceToggle, lp5);
		tr5.addView(impedanceField, lp2);
		TextView t7 = new TextView(context);
		t7.setText(R.string.CalcLblDielectricThickness);
		t7.setGravity(Gravity.END);
		tr5.addView(t7);
		tr5.addView(dielectricHeightField, lp2);
		taTable.addView(tr5);
		// 3rd row
		tr5 = new TableRow(context);
		t2 = new TextView(context);
		t2.setText(R.string.CalcLblWidthW);
		t2.setGravity(Gravity.END);
		tr5.addView(t2);
		tr5.addView(widthToggle, lp5);
		tr5.addView(widthField, lp2);
		t7 = new TextView(context);
		t7.setText(R.string.CalcLblDielectricConst);
		t7.setGravity(Gravity.END);
		tr5.addView(t7);
		tr5.addView(dielectricConstField, lp2);
		taTable.addView(tr5);
		// 4th row
		tr5 = new TableRow(context);
		t2 = new TextView(context);
		t2.setText(R.string.CalcLblClearanceS);
		t2.setGravity(Gravity.END);
		tr5.addView(t2);
		tr5.addView(clearanceToggle, lp5);
		tr5.addView(clearanceField, lp2);
		t7 = new TextView(context);
		t7.setText(R.string.CalcLblTraceThickness);
		t7.setGravity(Gravity.END);
		tr5.addView(t7);
		tr5.addView(traceThicknessField, lp2);
		taTable.addView(tr5);
		// main layout
		LinearLayout ll1 = new LinearLayout(context);
		ll1.setOrientation(LinearLayout.VERTICAL);
		ll1.setGravity(Gravity.CENTER_VERTICAL);
		ViewGroup.LayoutParams lp7 = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		ll1.addView(ll1l, lp7);
		ll1.addView(taTable, lp7);
		// create schematic
		final SchematicView view = new SchematicView(context, null, false);
		// Builds a diagram with rectangles and S, W, t, h dimension marks. The range labels are
		// drawn only; recalculate requires just positive inputs.
		java.util.ArrayList<SchematicElement> SchematicView = new ArrayList<>();
		SchematicView.add(new Rectangle(0xff3f722e, 0xff785e00, 3, 0, 0, 350, 50));
		SchematicView.add(new Rectangle(0xffc66b70, 0xff7e433f, 3, 100, 50, 150, 60));

		SchematicView.add(new Rectangle(0xffc66b70, 0xff7e433f, 3, 200, 50, 250, 60));
		SchematicView.add(new Rectangle(0xffc66b70, 0xff7e433f, 3, 0, -10, 350, 0));
		SchematicView.add(new Dimension(null, 1, "S", 150, 200, 60, 90f));
		SchematicView.add(new Dimension(null, 1, "W", 100, 150, 60, 90f));
		SchematicView.add(new Dimension(null, 3, "t", 50, 60, 250, 280, 20f));
		SchematicView.add(new Dimension(null, 3, "h", 0, 50, 350, 380f));
		SchematicView.add(new TextLabel(325, 110, "0.1 \u2264 S/h \u2264 10"));
		SchematicView.add(new TextLabel(325, 85, "0.1 \u2264 W/h \u2264 10"));
		SchematicView.add(new TextLabel(325, 60, "1.0 \u2264 \u03b5r \u2264 18"));
		SchematicView.add(new TextLabel(175, 25, "\u03b5r", 2));
		view.setSchematic(SchematicView);
		// add all views
		ViewGroup.LayoutParams lp3 = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100,
						context.getResources().getDisplayMetrics()));
		ll1.addView(view, lp3);
		// Tags the root view with this fragment.
		ll1.setTag(this);
		// Focus on the root means no field starts focused, so afterTextChanged acts only once the
		// user focuses a field.
		ll1.setFocusableInTouchMode(true);
		ll1.requestFocus();
		// Lets the window shrink for the soft keyboard instead of covering the fields.
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		return ll1;
	}


}
