/*
 * Converts between a PWM signal's frequency and duty cycle and its on and off times, and draws the
 * matching square wave. Frequency and duty feed recalculate, which fills in both times. Typing an
 * on or off time instead works back to the duty and the other time. Each text handler acts only
 * while its own field has focus, so fields that the code rewrites do not start further
 * calculations. onCreateView builds every view and applies resetState before any listener is
 * attached.
 */
package com.garsavio.tools;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.Spinner;
import android.widget.TextView;

import calc2.FrequencyUnit;
import calc2.TimeUnit;
import calc2.UnitFormatter;
import com.garsavio.circuitcalculator.demo.R;
import schematic.Polyline;
import schematic.SchematicElement;
import ui2.SchematicView;
import ui2.UiHelper;

import java.util.ArrayList;

/**
 * PWM duty cycle calculator.
 */
public final class DutyCycleFragment extends BaseCircuitFragment
		implements TextWatcher, AdapterView.OnItemSelectedListener {

	private EditText freqInput, dutyInput, onTimeInput, offTimeInput;
	private Spinner freqUnitSpinner, timeUnitSpinner;
	private SchematicView schematicView;
	/**
	 * Coordinate array handed to the waveform polyline in onCreateView; updateWaveform rewrites
	 * entries 2, 3, 6 and 7 in place, and the rest stay fixed.
	 */
	private final float []waveformPoints = new float[] {0,0, 100,100, 200,200, 300,300, 400 };

	@Override
	public final void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
		// A frequency unit change does not recompute; it hands focus to the frequency field. A
		// time unit change recomputes so that both times are shown in the new unit.
		if (parent == freqUnitSpinner)
			focusAndSelectAll(freqInput);
		else if (parent == timeUnitSpinner)
			recalculate();
	}

	@Override
	public final void onNothingSelected(AdapterView<?> parent) {
		// nothing
	}

	private void recalculate() {
		try {
			// Frequency is scaled by the selected unit's factor, while duty is read as a plain
			// percentage. A parse failure jumps to the catch and ends with both time fields
			// cleared.
			double freq = UnitFormatter.parseScaledValue(freqInput.getText().toString(),
					((FrequencyUnit)freqUnitSpinner.getSelectedItem()).getFactor());
			double dutyPercent = UnitFormatter.parseValue(dutyInput.getText().toString());
			// Only a positive frequency with a duty in (0, 100] produces times; 0 %, over 100 % or
			// a non-positive frequency falls through to the clearing below.
			if (freq > 0 && dutyPercent > 0 && dutyPercent <= 100) {
				double duty = dutyPercent / 100;
				updateWaveform(duty);
				double period = 1 / freq;
				double unit = ((TimeUnit)timeUnitSpinner.getSelectedItem()).getFactor();
				// Times are divided by the time unit factor so they show in the selected unit.
				// With the defaults (1600 kHz, 80 %, ns) the period is 625 ns, giving 500 ns on
				// and 125 ns off. These setText calls reach afterTextChanged, but the time fields
				// are not focused, so nothing cascades.
				onTimeInput.setText(UnitFormatter.formatNumber((period * duty) / unit));
				offTimeInput.setText(UnitFormatter.formatNumber((period * (1 - duty)) / unit));
				return;
			}
		} catch (NumberFormatException ex) {
			// nothing
		}
		onTimeInput.setText("");
		offTimeInput.setText("");
	}

	/**
	 * Update the waveform to reflect a new duty cycle.
	 * @param duty Duty cycle.
	 */
	private void updateWaveform(double duty) {
		// One cycle spans 200 coordinate units, so the edge points move to duty * 200 in the first
		// cycle and 200 further in the second; duty 0.8 puts them at 160 and 360.
		float ht = (float)duty * 200;
		waveformPoints[2] = waveformPoints[3] = ht;
		waveformPoints[6] = waveformPoints[7] = ht + 200;
		schematicView.invalidate();
	}

	@Override
	final void resetState() {
		// The default texts agree with each other: 1600 kHz at 80 % is a 625 ns period, split into
		// 500 ns on and 125 ns off.
		freqInput.setText("1600");
		dutyInput.setText("80");
		onTimeInput.setText("500");
		offTimeInput.setText("125");
		freqUnitSpinner.setSelected(false);
		freqUnitSpinner.setSelection(FrequencyUnit.kHz.ordinal(), false);
		timeUnitSpinner.setSelected(false);
		timeUnitSpinner.setSelection(TimeUnit.ns.ordinal(), false);
		updateWaveform(0.8);
	}

	@Override
	public final void onTextChanged(CharSequence s, int start, int before, int count) {
		// nothing
	}

	@Override
	public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
		// nothing
	}

	@Override
	public final void afterTextChanged(Editable s) {
		// Dispatch compares Editable identity to find the changed field, and the isFocused checks
		// let only the field being typed into drive a calculation.
		if (s == freqInput.getEditableText()) {
			if (freqInput.isFocused()) {
				recalculate();
			}
		} else if (s == dutyInput.getEditableText()) {
			if (dutyInput.isFocused()) {
				recalculate();
			}
		} else if (s == onTimeInput.getEditableText()) {
			if (onTimeInput.isFocused()) {
				boolean ok = false;
				try {
					double freq = UnitFormatter.parseScaledValue(freqInput.getText().toString(),
							((FrequencyUnit)freqUnitSpinner.getSelectedItem()).getFactor());
					double onTime = UnitFormatter.parseScaledValue(onTimeInput.getText().toString(),
							((TimeUnit)timeUnitSpinner.getSelectedItem()).getFactor());
					// The on time must be positive and strictly shorter than the period; an equal
					// or longer value leaves ok false and clears the dependent fields.
					if (freq > 0 && onTime > 0) {
						double period = 1 / freq;
						if (onTime < period) {
							double unit = ((TimeUnit)timeUnitSpinner.getSelectedItem()).getFactor();
							// At 1600 kHz (a 625 ns period), typing 400 ns gives an off time of
							// 225 ns and a duty of 64 %. The duty field is rewritten while
							// unfocused, so recalculate is not re-entered.
							offTimeInput.setText(UnitFormatter.formatNumber((period - onTime) / unit));
							double duty = onTime / period;
							updateWaveform(duty);
							dutyInput.setText(UnitFormatter.formatNumber(100 * duty));

							// data is valid; no errors to report
							ok = true;
						}
					}
				} catch (NumberFormatException ex) {
					// nothing
				}
				if (!ok) {
					offTimeInput.setText("");
					dutyInput.setText("");
				}
			}
		} else if (s == offTimeInput.getEditableText()) {
			if (offTimeInput.isFocused()) {
				boolean ok = false;
				try {
					// Mirrors the on-time branch: on time is the period minus the off time, and
					// duty is derived from it. At 625 ns, 125 ns off gives 500 ns on and 80 %.
					double freq = UnitFormatter.parseScaledValue(freqInput.getText().toString(),
							((FrequencyUnit)freqUnitSpinner.getSelectedItem()).getFactor());
					double offTime = UnitFormatter.parseScaledValue(offTimeInput.getText().toString(),
							((TimeUnit)timeUnitSpinner.getSelectedItem()).getFactor());
					if (freq > 0 && offTime > 0) {
						double period = 1 / freq;
						if (offTime < period) {
							double unit = ((TimeUnit)timeUnitSpinner.getSelectedItem()).getFactor();
							onTimeInput.setText(UnitFormatter.formatNumber((period - offTime) / unit));
							double duty = (period - offTime) / period;
							updateWaveform(duty);
							dutyInput.setText(UnitFormatter.formatNumber(100. * duty));

							// data is valid; no errors to report
							ok = true;
						}
					}
				} catch (NumberFormatException ex) {
					// nothing
				}
				if (!ok) {
					onTimeInput.setText("");
					dutyInput.setText("");
				}
			}
		}
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Activity a = getActivity();

		freqInput = UiHelper.createInputEdit(a, 1);
		dutyInput = UiHelper.createInputEdit(a, 2);
		onTimeInput = UiHelper.createInputEdit(a, 3);
		offTimeInput = UiHelper.createInputEdit(a, 4);

		freqUnitSpinner = new Spinner(a);
		freqUnitSpinner.setAdapter(UiHelper.createSpinnerAdapterArray(a, FrequencyUnit.values()));
		timeUnitSpinner = new Spinner(a);
		timeUnitSpinner.setAdapter(UiHelper.createSpinnerAdapterArray(a, TimeUnit.values()));

		schematicView = new SchematicView(a, null, false);
		ArrayList<SchematicElement> schematic = new ArrayList<>(1);
		schematic.add(new Polyline(SchematicElement.ARROW, waveformPoints, new float[] {0,50,50,0,0,50,50,0,0}));
		schematicView.setSchematic(schematic);

		// Runs before the listeners below are attached, so filling in the defaults fires none of
		// the handlers.
		resetState();

		freqInput.addTextChangedListener(this);
		dutyInput.addTextChangedListener(this);
		onTimeInput.addTextChangedListener(this);
		offTimeInput.addTextChangedListener(this);
		freqUnitSpinner.setOnItemSelectedListener(this);
		timeUnitSpinner.setOnItemSelectedListener(this);

		// arrange controls on the screen
		LinearLayout n = new LinearLayout(a);
		n.setOrientation(LinearLayout.VERTICAL);
		LayoutParams wrapCtrlParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		// Zero width with weight 1 lets the edit fields share whatever row width the labels and
		// spinners leave.
		LayoutParams rowParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
		ViewGroup.LayoutParams rowParams2 = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		// top row
		LinearLayout row1 = new LinearLayout(a);
		TextView lbl1 = new TextView(a);
		lbl1.setText(R.string.CalcLblFreq);
		lbl1.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
		row1.addView(lbl1);
		row1.addView(freqInput, rowParams);
		row1.addView(freqUnitSpinner, wrapCtrlParams);
		lbl1 = new TextView(a);
		lbl1.setText(R.string.CalcLblDuty);
		lbl1.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
		row1.addView(lbl1);
		row1.addView(dutyInput, rowParams);
		n.addView(row1);

		// bottom row
		LinearLayout row2 = new LinearLayout(a);
		lbl1 = new TextView(a);
		lbl1.setText(R.string.CalcLblOnTime);
		lbl1.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
		row2.addView(lbl1);
		row2.addView(onTimeInput, rowParams);
		lbl1 = new TextView(a);
		lbl1.setText(R.string.CalcLblOffTime);
		lbl1.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
		row2.addView(lbl1);
		row2.addView(offTimeInput, rowParams);
		row2.addView(timeUnitSpinner, wrapCtrlParams);
		n.addView(row2);

		LinearLayout fullLayout = new LinearLayout(a);
		fullLayout.setOrientation(LinearLayout.VERTICAL);
		fullLayout.setGravity(Gravity.CENTER_VERTICAL);

		fullLayout.addView(n, rowParams2);
		LayoutParams imgParams = new LayoutParams(LayoutParams.MATCH_PARENT,
				(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics()));
		fullLayout.addView(schematicView, imgParams);

		// The outer layout takes the initial focus, so no edit field starts focused and no text
		// handler computes until the user picks a field.
		fullLayout.setFocusableInTouchMode(true);
		fullLayout.requestFocus();
		a.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		return fullLayout;
	}
}
