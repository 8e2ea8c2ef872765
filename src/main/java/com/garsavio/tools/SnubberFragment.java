/*
 * Computes an RC snubber: from a frequency f, a capacitance C, a lower frequency fd and a damping
 * factor, it derives a suppression resistor and capacitor. Each text edit and each unit change
 * calls updateResult. updateResult parses the four fields with their units and either hands them
 * to computeSnubber, which writes the formatted values into resultText, or clears resultText.
 * onCreateView builds the stepped form and attaches the listeners before resetState loads example
 * values, so a result shows from the start.
 */
package com.garsavio.tools;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;
import calc2.CapacitanceUnit;
import calc2.FrequencyUnit;
import calc2.UnitFormatter;
import ui2.UiHelper;

public final class SnubberFragment extends BaseCircuitFragment implements TextWatcher,
		OnItemSelectedListener {

	/**
	 * Clears the result when parsing fails or when the inputs fail the check below.
	 */
	private void updateResult() {
		try {
			FrequencyUnit freqUnit = (FrequencyUnit) freqUnitSpinner.getSelectedItem();
			double f = UnitFormatter.parseScaledValue(freqField.getText().toString(), freqUnit.getFactor());
			double fd =
					UnitFormatter.parseScaledValue(targetFreqField.getText().toString(),
							((FrequencyUnit) targetUnitSpinner.getSelectedItem()).getFactor());

			CapacitanceUnit cUnit = (CapacitanceUnit) capUnitSpinner.getSelectedItem();
			double capVal = UnitFormatter.parseScaledValue(capField.getText().toString(), cUnit.getFactor());
			// Damping has no unit spinner, so it is parsed as a plain number.
			double damping = UnitFormatter.parseValue(dampingField.getText().toString());
			// fd must be positive and f above it, so shift = (f/fd)^2 - 1 is positive and the
			// square root is real; C and damping must be positive, since both are divisors.
			if (!(fd <= 0) && f > fd && capVal > 0 && damping > 0) {
				computeSnubber(f, capVal, fd, damping);
				return;
			}
		} catch (NumberFormatException e) {
			// ignore
		}

		resultText.setText("");
	}

	private void computeSnubber(double f, double cap, double fd, double z) {
		// f = 2 fd gives ratio 2 and shift 3.
		double ratio = f / fd;
		// The square root below reduces to shift / (2 pi f C), so r = shift / (4 pi f C z), and
		// the capacitor 1 / (2 pi r f) works out to 2 z C / shift; with shift 3 and z 1 that is
		// two thirds of C.
		double shift = ratio * ratio - 1.;
		// total inductance (shift / (4 pi^2 f^2 C)) over parasitic capacitance (C / shift),
		// square root halved by the damping factor gives the suppression resistor
		double r = Math.sqrt(shift / (39.47841760435743 * f * f * cap) / (cap / shift)) / (z * 2.);
		// suppression capacitor from 1 / (2 pi R f)
		resultText.setText(TheApp.formatString(R.string.CSnubResult,
				UnitFormatter.formatFarads(1. / (6.283185307179586 * r * f)),
				UnitFormatter.formatResistance(r)));
	}

	private EditText freqField;
	private Spinner freqUnitSpinner;

	private EditText targetFreqField;
	private Spinner targetUnitSpinner;

	private EditText capField;
	private Spinner capUnitSpinner;

	private EditText dampingField;
	private TextView resultText;

	@Override
	public void afterTextChanged(Editable s) {
		// Runs on every edit, including the setText calls in resetState, because the listeners are
		// attached before resetState runs.
		updateResult();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	final void resetState() {
		// Example inputs: f 31.25 MHz, C 3200 pF, fd 22.2 MHz and damping 1; each call triggers
		// updateResult, and once all are set a full result shows.
		freqField.setText("31.25");
		freqUnitSpinner.setSelection(FrequencyUnit.MHz.ordinal());

		capField.setText("3200");
		capUnitSpinner.setSelection(CapacitanceUnit.pF.ordinal());

		targetFreqField.setText("22.2");
		targetUnitSpinner.setSelection(FrequencyUnit.MHz.ordinal());

		dampingField.setText("1");
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// A unit change recomputes the result and moves focus to the matching field.
		updateResult();
		if (parent == freqUnitSpinner)
			focusAndSelectAll(freqField);
		else if (parent == targetUnitSpinner)
			focusAndSelectAll(targetFreqField);
		else if (parent == capUnitSpinner)
			focusAndSelectAll(capField);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Activity ctx = getActivity();
		freqUnitSpinner = new Spinner(ctx);
		freqUnitSpinner.setAdapter(UiHelper.createSpinnerAdapterArray(ctx,
				FrequencyUnit.values()));

		targetUnitSpinner = new Spinner(ctx);
		targetUnitSpinner.setAdapter(UiHelper.createSpinnerAdapterArray(ctx,
				FrequencyUnit.values()));

		capUnitSpinner = new Spinner(ctx);
		capUnitSpinner.setAdapter(UiHelper.createSpinnerAdapterArray(ctx,
				CapacitanceUnit.values()));

		LinearLayout content = new LinearLayout(ctx);

		content.setOrientation(LinearLayout.VERTICAL);
		content.setGravity(Gravity.CENTER_VERTICAL);

		LinearLayout inputGroup;
		LinearLayout.LayoutParams lp1 =
				new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
		LinearLayout.LayoutParams lp2 =
				new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);

		TextView tv = new TextView(ctx);
		tv.setText(R.string.CSnubStep1);
		content.addView(tv);

		inputGroup = new LinearLayout(ctx);
		tv = new TextView(ctx);
		tv.setText(R.string.CalcLblFreqF);
		tv.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
		inputGroup.addView(tv, lp2);
		freqField = UiHelper.createInputEdit(ctx, 1);
		inputGroup.addView(freqField, lp1);
		inputGroup.addView(freqUnitSpinner, lp2);
		content.addView(inputGroup);
		content.addView(UiHelper.createSeparator(ctx));

		tv = new TextView(ctx);
		tv.setText(R.string.CSnubStep2);
		content.addView(tv);

		inputGroup = new LinearLayout(ctx);
		tv = new TextView(ctx);
		tv.setText(R.string.CalcLblCapC);
		tv.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
		inputGroup.addView(tv, lp2);
		capField = UiHelper.createInputEdit(ctx, 2);
		inputGroup.addView(capField, lp1);
		inputGroup.addView(capUnitSpinner, lp2);
		content.addView(inputGroup);
		content.addView(UiHelper.createSeparator(ctx));

		tv = new TextView(ctx);
		tv.setText(R.string.CSnubStep3);
		content.addView(tv);

		inputGroup = new LinearLayout(ctx);
		tv = new TextView(ctx);
		tv.setText(R.string.CalcLblFreqF);
		tv.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
		inputGroup.addView(tv, lp2);
		targetFreqField = UiHelper.createInputEdit(ctx, 3);
		inputGroup.addView(targetFreqField, lp1);
		inputGroup.addView(targetUnitSpinner, lp2);
		content.addView(inputGroup);
		content.addView(UiHelper.createSeparator(ctx));

		tv = new TextView(ctx);
		tv.setText(R.string.CSnubStep4);
		content.addView(tv);

		inputGroup = new LinearLayout(ctx);
		tv = new TextView(ctx);
		tv.setText(R.string.CalcLblDamping);
		// The damping row has no unit spinner, so its label is added with default layout params.
		tv.setGravity(Gravity.END);
		inputGroup.addView(tv);
		dampingField = UiHelper.createInputEdit(ctx, 4);
		inputGroup.addView(dampingField, lp1);
		content.addView(inputGroup);

		content.addView(UiHelper.createSeparator(ctx));

		resultText = UiHelper.createBorderedTextView(ctx);
		content.addView(resultText);

		freqUnitSpinner.setOnItemSelectedListener(this);
		targetUnitSpinner.setOnItemSelectedListener(this);
		capUnitSpinner.setOnItemSelectedListener(this);

		freqField.addTextChangedListener(this);
		targetFreqField.addTextChangedListener(this);
		capField.addTextChangedListener(this);
		dampingField.addTextChangedListener(this);

		// Called after the listeners are attached, so the example values produce a result at once.
		resetState();
		ScrollView scrollView = new ScrollView(ctx);
		// Fill-viewport lets the vertically centred form stretch on tall screens, while short
		// screens can scroll.
		scrollView.setFillViewport(true);
		scrollView.addView(content);
		// Resize mode shrinks the window for the soft keyboard, and the scroll view keeps the
		// lower fields reachable.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		return scrollView;
	}
}
