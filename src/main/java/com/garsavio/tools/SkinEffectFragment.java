/*
 * Computes conductor skin depth and resistance per metre for a chosen material and wire diameter
 * over a frequency range, and charts skin depth against frequency. Three static helpers do the
 * physics: dcResistance divides resistivity by the cross-section, skinDepth gives penetration
 * depth in µm, and acResistance treats only an outer ring of the wire as conducting. recalculate
 * parses and validates the inputs, then fills two text boxes and a 50-point log-spaced curve. It
 * runs on text edits, spinner changes, Enter-type key presses and the IME Done action.
 */
package com.garsavio.tools;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;
import ui2.ChartView;
import ui2.UiHelper;

import java.util.ArrayList;

// калькулятор поверхностного эффекта

public final class SkinEffectFragment extends com.garsavio.tools.BaseCircuitFragment
		implements TextWatcher, View.OnKeyListener, TextView.OnEditorActionListener, AdapterView.OnItemSelectedListener {
	/**
	 * Each material carries a resistivity and a second factor that skinDepth multiplies into the
	 * frequency term. Its label is resolved from string resources when the enum initializes, and
	 * toString returns it so the spinner shows that label.
	 */
	private enum ConductorMaterial {
		Copper(R.string.LblCu, 0.0000000168, 0.999991), AnnealedCopper(R.string.LblAnnCu, 0.0000000172, 0.999991),
		Lead(R.string.LblPb, 0.00000022, 0.999983), Silver(R.string.LblAg, 0.0000000159, 0.99998), Aluminium(R.string.LblAl, 0.0000000265, 1.00002), Gold(R.string.LblAu, 0.0000000244, 0.99996);
		private String label;
		private double resistivity, velocityFactor;

		ConductorMaterial(final int labelId, final double resistivity, final double velocityFactor) {
			label = TheApp.getStringById(labelId);
			this.resistivity = resistivity;
			this.velocityFactor = velocityFactor;
		}

		@Override
		public String toString() {
			return label;
		}
	}

	// сопротивление постоянному току на единицу длины, диаметр в мм
	private static double dcResistance(final double resistivity, final double Dm) {
		// Cross-section area in m² from a diameter in mm: π·D²/4, with the 1e-6 turning mm² into
		// m². A 1 mm copper wire gives 7.854e-7 m², and 1.68e-8 / 7.854e-7 ≈ 0.0214 per metre.
		final double Sm = 3.141592653589793e-06 * Dm * Dm / 4.0;
		return resistivity / Sm;
	}

	// определить глубину проникновения, мкм
	private static double skinDepth(final double resistivity, final double velFactor, final double frequency) {
		// The result is sqrt(resistivity / (factor · 4π²·1e-7 · f)) in metres, scaled to µm and
		// falling as 1/√f. Copper gives about 2063 µm at 1 kHz and about 65 µm at 1 MHz.
		final double depthM = velFactor * 3.947841763672973e-06 * frequency;    // 4 * PI * PI * 1e-7
		return Math.sqrt(resistivity / depthM) * 1e+6;
	}

	// сопротивление переменному току с учётом скин-слоя, глубина в мкм, диаметр в мм
	private static double acResistance(final double resistivity, final double skinDepth, final double Dmm) {
		// Turns the diameter in mm into a radius R in metres, and the depth from µm into metres.
		final double Dm = Dmm / 2000.0;
		final double Dskin = skinDepth / 1e+6;
		// r = 1 − e^(−R/δ) sets the ring thickness to δ·r, and π·δr·(2R − δr) equals π(R² − (R −
		// δr)²), the area of that ring. When δ is much larger than R, δ·r approaches R and the
		// area approaches the full disc; when δ is small, the ring is about δ thick.
		final double r = 1.0 - Math.exp(-Dm / Dskin), sm = Math.PI * Dskin * r * (2.0 * Dm - Dskin * r);
		return resistivity / sm;
	}

	/**
	 * Y-axis label formatter; skinDepth returns µm, so values are labelled in LengthUnit2.um.
	 */
	private static String formatLength(final double length) {
		return calc2.UnitFormatter.formatWithUnit(length, calc2.LengthUnit2.um);
	}

	private Spinner materialSpinner;
	private Spinner lengthUnitSpinner;
	private Spinner lowFreqUnitSpinner;
	private Spinner highFreqUnitSpinner;
	private EditText lengthInput;
	private EditText lowFreqInput;
	private EditText highFreqInput;
	private ChartView chartView;

	/**
	 * Validation failures are thrown as NumberFormatException so they share the parse-error catch.
	 * Both paths run before clearAnnotations, so on bad input the chart keeps its previous curve
	 * and text.
	 */
	private void recalculate() {
		try {
			final double Dmm, highFreqHz, lowFreqHz;
			Dmm = calc2.UnitFormatter.parseValue(lengthInput.getText().toString());
			highFreqHz = calc2.UnitFormatter.parseScaledValue(highFreqInput.getText().toString(), ((calc2.FrequencyUnit) highFreqUnitSpinner.getSelectedItem()).getFactor());
			lowFreqHz = calc2.UnitFormatter.parseScaledValue(lowFreqInput.getText().toString(), ((calc2.FrequencyUnit) lowFreqUnitSpinner.getSelectedItem()).getFactor());
			// Rejects a non-positive diameter or frequency, and any range where the low frequency
			// is not strictly below the high one. The diameter check uses the raw entry, before
			// unit conversion.
			if (Dmm <= 0.0 || lowFreqHz <= 0.0 || highFreqHz <= 0.0 || lowFreqHz == highFreqHz || lowFreqHz > highFreqHz)
				throw new NumberFormatException(TheApp.getStringById(R.string.CalcMsgInvalidInput));
			// Converts the entry from the selected length unit to mm, the unit dcResistance and
			// acResistance expect.
			final double Dm = calc2.LengthUnit2.mm.convert(Dmm, (calc2.UnitConverter) lengthUnitSpinner.getSelectedItem());
			final ConductorMaterial material = (ConductorMaterial) materialSpinner.getSelectedItem();
			final int countSamples = 50;
			final ArrayList<ChartView.Sample> samples = new ArrayList<>();
			final double resistivity = material.resistivity, velFactor = material.velocityFactor;
			final double ddcr = dcResistance(resistivity, Dm), lowSkinDepth = skinDepth(resistivity, velFactor, lowFreqHz),
					highSkinDepth = skinDepth(resistivity, velFactor, highFreqHz);
			// The first sample sits exactly at lowFreqHz. The loop adds 49 more, the last at
			// highFreqHz, for 50 in total.
			samples.add(new ChartView.Sample(lowFreqHz, new double[]{lowSkinDepth}));

			chartView.clearAnnotations();
			chartView.addTextBox(0, TheApp.formatString(R.string.CalcSkinMaterial3, materialSpinner.getSelectedItem().toString(),
				calc2.UnitFormatter.formatNumber(resistivity), calc2.UnitFormatter.formatNumber(ddcr)), 0);
			// The AC resistance shown is the larger of the ring model and the DC value, so it
			// never reads below the DC resistance.
			chartView.addTextBox(0, TheApp.formatString(R.string.CalcSkinInfo6, calc2.UnitFormatter.formatHertz(lowFreqHz),
				calc2.UnitFormatter.formatWithUnit(lowSkinDepth, calc2.LengthUnit2.um), calc2.UnitFormatter.formatNumber(Math.max(acResistance(resistivity, lowSkinDepth, Dm), ddcr)),
				calc2.UnitFormatter.formatHertz(highFreqHz), calc2.UnitFormatter.formatWithUnit(highSkinDepth, calc2.LengthUnit2.um),
				calc2.UnitFormatter.formatNumber(Math.max(acResistance(resistivity, highSkinDepth, Dm), ddcr))), 3);
			// Frequencies are spaced evenly in log2, so each step multiplies the frequency by a
			// fixed ratio. From 1 kHz to 1 MHz the span is about 9.97 octaves, the step about
			// 0.203, and the ratio about 1.151.
			final double minLogFreq = Math.log(lowFreqHz) / Math.log(2.0);
			final double maxLogFreq = Math.log(highFreqHz) / Math.log(2.0);
			final double logFreqStep = (maxLogFreq - minLogFreq) / ((double) countSamples - 1.0);
			for (int ii = 1; ii < countSamples; ++ii) {
				// freqHz is 2^logFreqHz, recovered through exp and ln 2. At ii = 49 it equals
				// highFreqHz up to rounding.
				final double logFreqHz = minLogFreq + ((double) ii) * logFreqStep, freqHz = Math.exp(logFreqHz * Math.log(2.0));
				samples.add(new ChartView.Sample(freqHz, new double[]{skinDepth(resistivity, velFactor, freqHz)}));
			}
			chartView.setData(samples, 1, 1, null, 0.0, calc2.UnitFormatter::formatHertz, SkinEffectFragment::formatLength);
		} catch (final NumberFormatException ignored) {
			// неверный ввод: график не обновляется
		}
	}

	/**
	 * Sets defaults of copper, 1 mm, and 1 kHz to 1 MHz. When onCreateView calls this, no text or
	 * spinner listener is attached yet, so only the final recalculate runs.
	 */
	@Override
	void resetState() {
		materialSpinner.setSelected(false);
		materialSpinner.setSelection(ConductorMaterial.Copper.ordinal(), false);
		lengthUnitSpinner.setSelected(false);
		lengthUnitSpinner.setSelection(calc2.LengthUnit2.mm.ordinal(), false);
		lowFreqUnitSpinner.setSelected(false);
		lowFreqUnitSpinner.setSelection(calc2.FrequencyUnit.kHz.ordinal(), false);
		highFreqUnitSpinner.setSelected(false);
		highFreqUnitSpinner.setSelection(calc2.FrequencyUnit.MHz.ordinal(), false);
		lengthInput.setText("1");
		lowFreqInput.setText("1");
		highFreqInput.setText("1");
		recalculate();
	}

	@Override
	public void afterTextChanged(final Editable s) {
		recalculate();
	}

	@Override
	public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final Activity context = getActivity();

		lengthInput = UiHelper.createInputEdit(context, 1);
		lowFreqInput = UiHelper.createInputEdit(context, 2);
		highFreqInput = UiHelper.createInputEdit(context, 3);

		materialSpinner = new Spinner(context);
		materialSpinner.setAdapter(UiHelper.createSpinnerAdapterArray(context, ConductorMaterial.values()));

		lengthUnitSpinner = new Spinner(context);
		lengthUnitSpinner.setAdapter(UiHelper.createSpinnerAdapterArray(context, calc2.LengthUnit2.values()));

		lowFreqUnitSpinner = new Spinner(context);
		lowFreqUnitSpinner.setAdapter(UiHelper.createSpinnerAdapterArray(context, calc2.FrequencyUnit.values()));

		highFreqUnitSpinner = new Spinner(context);
		highFreqUnitSpinner.setAdapter(UiHelper.createSpinnerAdapterArray(context, calc2.FrequencyUnit.values()));

		chartView = new ChartView(context);

		final LinearLayout llay = new LinearLayout(context);
		llay.setOrientation(LinearLayout.VERTICAL);
		// weightParams give zero width with weight 1, so weighted children share the row width
		// equally. spinnerParams size labels and unit spinners to their content.
		final LinearLayout.LayoutParams weightParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1),
				spinnerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		final ViewGroup.LayoutParams rowParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		ViewGroup layPairLabelWeight = new LinearLayout(context);
		TextView lbl = new TextView(context);
		lbl.setText(R.string.CalcLblMaterial);
		lbl.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
		layPairLabelWeight.addView(lbl, spinnerParams);
		layPairLabelWeight.addView(materialSpinner, weightParams);

		lbl = new TextView(context);
		lbl.setText(R.string.CalcLblDiameter);
		lbl.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
		layPairLabelWeight.addView(lbl, spinnerParams);
		layPairLabelWeight.addView(lengthInput, weightParams);
		layPairLabelWeight.addView(lengthUnitSpinner, spinnerParams);
		llay.addView(layPairLabelWeight, rowParams);

		layPairLabelWeight = new LinearLayout(context);
		layPairLabelWeight.addView(UiHelper.createBorderedTextRes(context, R.string.ChartHdrFreqFrom), weightParams);
		layPairLabelWeight.addView(UiHelper.createBorderedTextRes(context, R.string.ChartHdrFreqTo), weightParams);
		llay.addView(layPairLabelWeight, rowParams);

		layPairLabelWeight = new LinearLayout(context);
		layPairLabelWeight.addView(lowFreqInput, weightParams);
		layPairLabelWeight.addView(lowFreqUnitSpinner, spinnerParams);
		layPairLabelWeight.addView(highFreqInput, weightParams);
		layPairLabelWeight.addView(highFreqUnitSpinner, spinnerParams);
		llay.addView(layPairLabelWeight, rowParams);

		// The chart takes zero height with weight 1, filling the vertical space left below the
		// input rows.
		llay.addView(chartView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

		// Key and editor-action listeners are attached before resetState. The text and spinner
		// listeners come after it, so the default values do not trigger one recalculation per
		// field.
		lowFreqInput.setOnKeyListener(this);
		highFreqInput.setOnKeyListener(this);
		lowFreqInput.setOnEditorActionListener(this);
		highFreqInput.setOnEditorActionListener(this);

		resetState();

		materialSpinner.setOnItemSelectedListener(this);
		lengthUnitSpinner.setOnItemSelectedListener(this);
		lowFreqUnitSpinner.setOnItemSelectedListener(this);
		highFreqUnitSpinner.setOnItemSelectedListener(this);
		lengthInput.addTextChangedListener(this);
		lowFreqInput.addTextChangedListener(this);
		highFreqInput.addTextChangedListener(this);

		// Keeps the window from resizing when the soft keyboard appears.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
		return llay;
	}

	/**
	 * Recalculates on the Done action, then returns false so the default editor-action handling
	 * still runs.
	 */
	@Override
	public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_DONE)
			recalculate();
		return false;
	}

	@Override
	public void onItemSelected(final AdapterView adapter, final View view, final int position, final long lcl) {
		recalculate();
	}

	/**
	 * Only a key-down of Enter, numeric-keypad Enter or media-next triggers a recalculation.
	 * Returning false leaves the event unconsumed, so the field still receives it.
	 */
	@Override
	public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN)
			switch (keyCode) {
				case KeyEvent.KEYCODE_ENTER:
				case KeyEvent.KEYCODE_MEDIA_NEXT:
				case KeyEvent.KEYCODE_NUMPAD_ENTER:
					recalculate();
					break;
			}
		return false;
	}

	@Override
	public void onNothingSelected(final AdapterView adapter) {
	}

	@Override
	public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
	}
}
