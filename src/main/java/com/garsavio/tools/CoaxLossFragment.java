/*
 * Plots the total loss of a coaxial cable against its length, from a cable type, a length with its
 * unit, a frequency in MHz and an SWR entered on screen. onCreateView builds the inputs, two
 * spinners and a ChartView, registers this fragment as the listener of every input and spinner,
 * and ends by calling resetState. After that, each text edit or spinner selection runs
 * recalculate, which parses the fields and hands valid values to plotAttenuation. plotAttenuation
 * marks the loss at the entered length, adds a text summary, and samples the curve from 0.1 to 2
 * times that length.
 */
package com.garsavio.tools;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;
import ui2.ChartView;
import ui2.UiHelper;

import java.util.ArrayList;

public final class CoaxLossFragment extends BaseCircuitFragment implements TextWatcher, AdapterView.OnItemSelectedListener {
	/**
	 * Axis label formatter whose unit is set through withUnit. withUnit returns the same instance
	 * so it can be passed inline to setData. The fragment keeps one instance and points it at a
	 * new unit on every plot, so labels always use the unit from the most recent withUnit call.
	 */
	private static final class LengthAxisFormatter implements calc2.AxisFormatter {
		private calc2.LengthUnit unit;

		private LengthAxisFormatter withUnit(calc2.LengthUnit unit) {
			this.unit = unit;
			return this;
		}

		@Override
		public String format(double value) {
			return calc2.UnitFormatter.formatWithUnit(value, unit);
		}
	}

	private Spinner cableSpinner;
	private Spinner unitSpinner;
	private EditText lengthInput;
	private EditText frequencyInput;
	private EditText swrInput;
	private ChartView chartView = null;
	private final LengthAxisFormatter formatter = new LengthAxisFormatter();

	// потери на 30.48 м (100 футов) = sqrtLossCoeff * sqrt(f) + linearLossCoeff * f
	private enum CoaxType {
		/**
		 * The cable spinner is filled from values(), so a constant's ordinal is its spinner
		 * position, which resetState relies on when it selects the default cable.
		 */
		RG6(0.256, 0.00126), RG11(0.203, 0.00126), RG12(0.203, 0.00126), RG22(0.214, 0.00126), RG23(0.15, 0.00126), RG24(0.15, 0.00126), RG34(0.131, 0.00126), RG35(0.071, 0.00126), RG58(0.444, 0.00126), RG59(0.32, 0.00126),
		RG62(0.277, 0.00074), RG63(0.183, 0.00075), RG71(0.277, 0.00075), RG79(0.183, 0.00075), RG108(0.325, 0.00126), RG111(0.214, 0.00126), RG114(0.342, 0.00066), RG115(0.203, 0.0012), RG119(0.136, 0.0012),
		RG120(0.136, 0.0012), RG122(0.498, 0.00126), RG130(0.114, 0.00126), RG131(0.114, 0.00126), RG133(0.208, 0.00126), RG142(0.368, 0.0012), RG144(0.188, 0.0012), RG164(0.071, 0.00126), RG165(0.182, 0.0012),
		RG166(0.182, 0.0012), RG174(0.826, 0.00126), RG177(0.074, 0.00126), RG178(1.365, 0.0012), RG179(0.8, 0.0012), RG180(0.615, 0.0012), RG210(0.277, 0.00074), RG211(0.072, 0.0012), RG212(0.25, 0.00126),
		RG213(0.183, 0.00126), RG214(0.21, 0.00126), RG215(0.183, 0.00126), RG216(0.203, 0.00126), RG217(0.127, 0.00126), RG218(0.069, 0.00126), RG219(0.069, 0.00126), RG223(0.384, 0.00126), RG301(0.335, 0.0012),
		RG302(0.305, 0.0012), RG303(0.368, 0.0012), RG304(0.241, 0.0012), RG307(0.3293, 0.0005), RG316(0.787, 0.0012), RG365(0.21, 0.00126), RG391(0.219, 0.00136), RG392(0.219, 0.00136), RG393(0.202, 0.0012),
		RG400(0.426, 0.0012), RG401(0.178, 0.0012), RG402(0.316, 0.0012), RG403(1.365, 0.0012), RG405(0.569, 0.0012);
		private final double sqrtLossCoeff;
		private final double linearLossCoeff;

		CoaxType(double sqrtLossCoeff, double linearLossCoeff) {
			this.sqrtLossCoeff = sqrtLossCoeff;
			this.linearLossCoeff = linearLossCoeff;
		}
	}

	/**
	 * The cast holds because unitSpinner's adapter is built from LengthUnit.values().
	 */
	private calc2.LengthUnit selectedUnit() {
		return (calc2.LengthUnit) unitSpinner.getSelectedItem();
	}

	/**
	 * Annotations are cleared before parsing. On a parse error or a non-positive length or
	 * frequency, the marker and text box therefore disappear, while the last curve stays because
	 * setData is not called.
	 */
	private void recalculate() {
		chartView.clearAnnotations();
		try {
			// convert takes the target unit as receiver and the source unit as argument, so the
			// entry in the selected unit becomes metres here. The marker code below does the
			// reverse.
			final double lengthM = calc2.LengthUnit.m.convert(calc2.UnitFormatter.parseValue(lengthInput.getText().toString()), (calc2.LengthUnit) unitSpinner.getSelectedItem()), freqMHz = calc2.UnitFormatter.parseValue(frequencyInput.getText().toString()),
					swr = calc2.UnitFormatter.parseValue(swrInput.getText().toString());
			// An SWR below 1 is replaced by "1" with the cursor moved to the end. That setText
			// fires afterTextChanged, which reruns recalculate with swr = 1, so the plot is drawn
			// on that second pass.
			if (swr < 1.0) {
				swrInput.setText("1");
				swrInput.setSelection(swrInput.getText().length());
			} else if (lengthM > 0.0 && freqMHz > 0.0)
				plotAttenuation((CoaxType) cableSpinner.getSelectedItem(), freqMHz, swr, lengthM);
		} catch (final NumberFormatException ignored) {
			// After a parse failure the chart redraws without the annotations just cleared.
			chartView.invalidate();
		}
	}

	private void plotAttenuation(final CoaxType cableType, final double freqMHz, final double swr, final double lengthM) {
		final calc2.UnitConverter unit = selectedUnit();
		final ArrayList<ChartView.Sample> samples = new ArrayList<>();

		// определяем погонные потери
		final double lossMatchedM = cableType.sqrtLossCoeff * Math.sqrt(freqMHz) + cableType.linearLossCoeff * freqMHz;
		// The coefficient formula gives dB per 30.48 m, so the line's matched loss scales by
		// lengthM / 30.48. For example, RG405 at 100 MHz gives 0.569·10 + 0.0012·100 = 5.81 dB per
		// 30.48 m, so 1 m gives about 0.19 dB.
		final double lossMatchedLine = lossMatchedM * lengthM / 30.48;
		final double attenuation = lossMatchedLine * 0.23025850929949457; // Math.log(10) / 10.0
		// Reflection coefficient magnitude from SWR: SWR 2 gives 1/3, so mismatchMultiplier is 8/9
		// and reflectionLoss is about 0.51 dB. SWR 1 gives 0 and no reflection loss.
		final double gammaM = (swr - 1.0) / (swr + 1.0);
		final double coshAttenuation = Math.cosh(attenuation);
		final double sinhAttenuation = Math.sinh(attenuation);
		final double mismatchMultiplier = 1.0 - gammaM * gammaM;
		final double reflectionLoss = Math.log10(mismatchMultiplier) * -10.0;
		double lossIf50Ohm = 0.0;
		double lossIf75Ohm = 0.0;
		double totalLossLine;
		// For long lines cosh and sinh overflow to infinity. The two per-impedance losses then
		// stay 0, the total falls back to matched plus reflection loss, and the text box shows the
		// "distance too great" string for both because neither is positive.
		if (Double.isFinite(coshAttenuation) && Double.isFinite(sinhAttenuation)) {
			// With a as the scaled attenuation, this equals 10·log10(cosh a + ½(SWR + 1/SWR)·sinh
			// a). The SWR term is 1.25 for SWR 2.
			lossIf50Ohm = Math.log10(1.0 / (coshAttenuation + 0.5 * (swr + 1.0 / swr) * sinhAttenuation)) * -10.0;
			lossIf75Ohm = lossIf50Ohm - lossMatchedLine;
			totalLossLine = lossIf50Ohm + reflectionLoss;
		} else
			totalLossLine = lossMatchedLine + reflectionLoss;
		// The marker's x is converted from metres into the selected unit, the same conversion the
		// samples use, so marker and curve share one axis.
		chartView.addPointMarker(0, unit.convert(lengthM, calc2.LengthUnit.m), totalLossLine, calc2.UnitFormatter.formatDb(totalLossLine));
		chartView.addTextBox(0, TheApp.formatString(R.string.CoaxLossesInfo7, calc2.UnitFormatter.formatNumber(cableType.sqrtLossCoeff),
			calc2.UnitFormatter.formatNumber(cableType.linearLossCoeff), calc2.UnitFormatter.formatDb(lossMatchedLine),
			lossIf75Ohm > 0.0 ? calc2.UnitFormatter.formatDb(lossIf75Ohm) : TheApp.getStringById(R.string.CoaxLossesDistanceTooGreat),
			lossIf50Ohm > 0.0 ? calc2.UnitFormatter.formatDb(lossIf50Ohm) : TheApp.getStringById(R.string.CoaxLossesDistanceTooGreat), calc2.UnitFormatter.formatDb(reflectionLoss), calc2.UnitFormatter.formatDb(totalLossLine)), 2);
		// Samples span 0.1 L to 2 L in steps of 1.9 L / 30, about 31 points; for L = 1 m the step
		// is 0.0633 m. Because lengthTmp is accumulated, rounding decides whether the point at
		// exactly 2 L is kept.
		final int countSamples = 30;
		double lengthTmp = 0.1 * lengthM;
		final double maxLength = lengthM * 2.0;
		final double lengthStep = (maxLength - lengthTmp) / countSamples;
		for (; lengthTmp <= maxLength; lengthTmp += lengthStep) {
			final double attenuationLine = lossMatchedM * lengthTmp / 30.48 * 0.23025850929949457; // Math.log(10) / 10.0
			final double coshAttenuationLine = Math.cosh(attenuationLine);
			final double sinhAttenuationLine = Math.sinh(attenuationLine);
			// Ends the curve at the first length whose hyperbolic terms overflow, so the chart
			// receives only finite values.
			if (Double.isInfinite(coshAttenuationLine) || Double.isInfinite(sinhAttenuationLine))
				break;
			// Same expression as lossIf50Ohm plus the reflection loss, so in the finite case the
			// curve matches totalLossLine at the entered length.
			double totalLoss = Math.log10(1.0 / (coshAttenuationLine + 0.5 * (swr + 1.0 / swr) * sinhAttenuationLine)) * -10.0;
			totalLoss += Math.log10(mismatchMultiplier) * -10.0;
			samples.add(new ChartView.Sample(unit.convert(lengthTmp, calc2.LengthUnit.m), new double[]{totalLoss}));
		}
		// withUnit is reapplied on every plot so the x-axis labels follow the unit currently
		// selected.
		chartView.setData(samples, 1, 0, null, 0.0, formatter.withUnit(selectedUnit()), calc2.UnitFormatter::formatDb);
	}

	/**
	 * Restores 1 m of RG405 at 100 MHz with SWR 2. Listeners are already attached when
	 * onCreateView calls this, so the setText calls run recalculate as they go, and the call at
	 * the end plots once all defaults are in place.
	 */
	@Override
	void resetState() {
		lengthInput.setText("1");
		frequencyInput.setText("100");
		swrInput.setText("2");
		cableSpinner.setSelected(false);
		cableSpinner.setSelection(CoaxType.RG405.ordinal(), false);
		unitSpinner.setSelected(false);
		unitSpinner.setSelection(calc2.LengthUnit.m.ordinal(), false);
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
		// LayoutParams: width, height, weight

		final Activity context = getActivity();

		lengthInput = UiHelper.createInputEdit(context, 2);
		frequencyInput = UiHelper.createInputEdit(context, 3);
		swrInput = UiHelper.createInputEdit(context, 3);
		swrInput.setHint("≥ 1");

		cableSpinner = new Spinner(context);
		cableSpinner.setAdapter(UiHelper.createSpinnerAdapterArray(context, CoaxType.values()));

		unitSpinner = new Spinner(context);
		unitSpinner.setAdapter(UiHelper.createSpinnerAdapterArray(context, calc2.LengthUnit.values()));

		chartView = new ChartView(context);

		// These listeners are attached before resetState runs at the end of this method, so the
		// defaults it writes go through the same recalculate path as user edits.
		cableSpinner.setOnItemSelectedListener(this);
		unitSpinner.setOnItemSelectedListener(this);
		lengthInput.addTextChangedListener(this);
		frequencyInput.addTextChangedListener(this);
		swrInput.addTextChangedListener(this);

		final LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		final TableLayout tlayCoaxTypeAndLength = new TableLayout(context), tlayFrequencyAndSwr;
		// cellLeftParams give zero width with weight 1, so the left cells of each row share the
		// width by weight.
		final TableRow.LayoutParams cellLeftParams = new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 1),
				cellRightParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT);

		TableRow row = new TableRow(context);
		row.addView(UiHelper.createBorderedTextRes(context, R.string.CalcHdrCable), cellLeftParams);
		row.addView(UiHelper.createBorderedTextRes(context, R.string.CalcHdrLength), cellLeftParams);
		row.addView(UiHelper.createBorderedTextRes(context, R.string.CalcHdrUnit), cellRightParams);
		tlayCoaxTypeAndLength.addView(row, rowParams);

		row = new TableRow(context);
		row.addView(cableSpinner, cellLeftParams);
		row.addView(lengthInput, cellLeftParams);
		row.addView(unitSpinner, cellRightParams);
		tlayCoaxTypeAndLength.addView(row, rowParams);

		final LinearLayout llay = new LinearLayout(context);
		llay.setOrientation(LinearLayout.VERTICAL);
		llay.addView(tlayCoaxTypeAndLength, rowParams);

		tlayFrequencyAndSwr = new TableLayout(context);
		row = new TableRow(context);
		row.addView(UiHelper.createBorderedTextRes(context, R.string.CalcHdrFreqM), cellLeftParams);
		row.addView(UiHelper.createBorderedTextRes(context, R.string.CalcHdrSWR), cellLeftParams);
		tlayFrequencyAndSwr.addView(row, rowParams);
		row = new TableRow(context);
		row.addView(frequencyInput, cellLeftParams);
		row.addView(swrInput, cellLeftParams);
		tlayFrequencyAndSwr.addView(row, rowParams);
		llay.addView(tlayFrequencyAndSwr, rowParams);

		// The chart gets zero height with weight 1, so it takes all vertical space left below the
		// two tables.
		llay.addView(chartView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

		// The container takes focus itself, so focus starts on it rather than on an input field.
		llay.setFocusableInTouchMode(true);
		llay.requestFocus();
		resetState();

		// avoid screen resize when input method gets shown
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
		return llay;
	}

	/**
	 * Any cable or unit change replots; a unit change also converts the x values and relabels the
	 * axis.
	 */
	@Override
	public void onItemSelected(final AdapterView adapter, final View view, final int position, final long lcl) {
		recalculate();
	}

	@Override
	public void onNothingSelected(final AdapterView adapter) {
	}

	@Override
	public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
	}
}
