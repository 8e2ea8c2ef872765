/*
 * Plots the signal-to-noise limit that timing jitter imposes across a frequency span, with
 * processing gain from an oversampling ratio added. compute reads a time scaled by one spinner,
 * the ratio, and a start and end frequency each scaled by its own spinner. After checking the
 * inputs, it fills the chart with points from start to end and adds two text boxes. compute runs
 * once from resetState, then whenever Enter-like keys or the IME Done action reach any of the four
 * fields.
 */
package com.garsavio.tools;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import java.util.ArrayList;

import calc2.FrequencyUnit;
import calc2.TimeUnit;
import calc2.UnitFormatter;
import ui2.ChartView;
import ui2.UiHelper;

public final class JitterFragment extends BaseCircuitFragment implements View.OnKeyListener, TextView.OnEditorActionListener {


	// UI
	private EditText jitterEdit=null, sampleRateEdit=null, noiseFreqEdit=null, oversamplingEdit=null;
	private ChartView chart;
	/**
	 * unitSpinner5 scales the time, unitSpinner2 the start frequency and unitSpinner3 the end
	 * frequency.
	 */
	private Spinner unitSpinner5, unitSpinner2, unitSpinner3;


	private void compute() {
		try {
			final double T=UnitFormatter.parseScaledValue(sampleRateEdit.getText().toString(), ((TimeUnit)unitSpinner5.getSelectedItem()).getFactor());
			final double oversample= UnitFormatter.parseValue(oversamplingEdit.getText().toString());
			final double B= UnitFormatter.parseScaledValue(noiseFreqEdit.getText().toString(), ((FrequencyUnit)unitSpinner3.getSelectedItem()).getFactor());
			final double q= UnitFormatter.parseValue(jitterEdit.getText().toString())*((FrequencyUnit)unitSpinner2.getSelectedItem()).getFactor();

			// All inputs must be positive for the logarithms, and rejecting q >= B keeps the step
			// positive so the sampling loop moves toward B and ends.
			if(	T<=0 || oversample<=0 || q<=0 ||
					B<=0 || q>=B) throw new NumberFormatException(TheApp.getStringById(R.string.CalcMsgInvalidInput));

			final ArrayList<ChartView.Sample> samples= new ArrayList<>();
			final String rat=UnitFormatter.formatNumber(oversample);
			// Oversampling gain in dB: a ratio of 256 gives 10·log10(256) ≈ 24.08 dB.
			final double Tn=10.0*Math.log10(oversample);
			// The limit at a frequency f is Tn minus ratioToDb20 of 2π·f·T; conf0 is that limit at
			// the start frequency.
			final double conf0=Tn-UnitFormatter.ratioToDb20(q*2*Math.PI*T);
			// chart
			samples.add(new ChartView.Sample(q, new double[]{conf0}));

			// Earlier text boxes are cleared so repeated runs don't stack annotations.
			chart.clearAnnotations();
			chart.addTextBox(0, TheApp.formatString(R.string.CalcJitterInfo2, UnitFormatter.formatSeconds(T), rat), 3);
			// The second box lists the limit at both ends of the span.
			chart.addTextBox(0, String.format("%1$s @ %2$s\n%3$s @ %4$s", UnitFormatter.formatDb(conf0), UnitFormatter.formatHertz(q), UnitFormatter.formatDb(Tn-UnitFormatter.ratioToDb20(B*2*Math.PI*T)), UnitFormatter.formatHertz(B)), 0);


			// The span is split into ten equal steps, and points are added while q1 stays at or
			// below B; with the defaults (1 kHz to 1 MHz) the step is 99 900 Hz.
			final double step=(B-q)/10;
			double q1=q+step;
			while (q1<=B) {
				double conf= Tn-UnitFormatter.ratioToDb20(q1*2*Math.PI*T);
				samples.add(new ChartView.Sample(q1, new double[]{conf}));
				q1+=step;
			}
			chart.setData(samples, 1, 1, null, 0.0, UnitFormatter::formatHertz, UnitFormatter::formatDb);
		} catch (NumberFormatException e) {UiHelper.showErrorText(getActivity(), e.getMessage());}
	}
	//---------------------------------------------------------------------------------------------
	@Override
	final void resetState() {
		// Defaults are 50 with the ps unit, ratio 256, and 1 kHz to 1 MHz. Selections are set
		// without animation, then compute draws the chart at once.
		sampleRateEdit.setText("50");
		oversamplingEdit.setText("256");
		jitterEdit.setText("1");
		noiseFreqEdit.setText("1");
		unitSpinner5.setSelection(TimeUnit.ps.ordinal(),false);
		unitSpinner2.setSelection(FrequencyUnit.kHz.ordinal(),false);
		unitSpinner3.setSelection(FrequencyUnit.MHz.ordinal(),false);
		compute();
	}

	@Override
	public final boolean onKey(View v, int keyCode, KeyEvent event) {
		// Only key-down is handled, so each press computes once, not on both down and up.
		if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
		boolean done=false;
		if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_MEDIA_NEXT || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
			done=true;
		}
		if(done)compute();
		// Returning false lets the edit still handle the key normally.
		return false;
	}

	@Override
	public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Returns false so the IME's default Done handling still happens.
		if(actionId==EditorInfo.IME_ACTION_DONE)compute();
		return false;
	}

	//---------------------------------------------------------------------------------------------
	// Inflate
	//---------------------------------------------------------------------------------------------

		@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final Activity ctx = getActivity();

		// ui elements
		sampleRateEdit = UiHelper.createInputEdit(ctx, 1);
		oversamplingEdit = UiHelper.createInputEdit(ctx, 2);
		jitterEdit = UiHelper.createInputEdit(ctx, 3);
		noiseFreqEdit = UiHelper.createInputEdit(ctx, 4);


			unitSpinner5 = new Spinner(ctx);
		unitSpinner5.setAdapter(UiHelper.createSpinnerAdapterArray(ctx, TimeUnit.values()));

		unitSpinner2 = new Spinner(ctx);
		unitSpinner2.setAdapter(UiHelper.createSpinnerAdapterArray(ctx, FrequencyUnit.values()));


		unitSpinner3 = new Spinner(ctx);
		unitSpinner3.setAdapter(UiHelper.createSpinnerAdapterArray(ctx, FrequencyUnit.values()));


		chart=new ChartView(ctx);


		final LinearLayout main = new LinearLayout(ctx);
		main.setOrientation(LinearLayout.VERTICAL);


		// margin_txt gives edits an equal share of the row width, wwv sizes labels and spinners to
		// content, and row spans the full width.
		final LinearLayout.LayoutParams margin_txt = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);

		final ViewGroup.LayoutParams row = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		final LinearLayout.LayoutParams wwv = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);

		// labeled edits in a row
		{{
			// The first row holds the time and oversampling inputs. The second block adds a header
			// row, then the start and end frequency inputs beneath it.
			final LinearLayout table = new LinearLayout(ctx);
			final TextView gg = new TextView(ctx);
			gg.setText(R.string.CalcLblJitter);
			gg.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
			table.addView(gg, wwv);
			table.addView(sampleRateEdit, margin_txt);
			table.addView(unitSpinner5, wwv);

			final TextView gg1 = new TextView(ctx);
			gg1.setText(R.string.CalcLblOversampling);
			gg1.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
			table.addView(gg1, wwv);
			table.addView(oversamplingEdit, margin_txt);
			main.addView(table, row);
		}{
			LinearLayout table = new LinearLayout(ctx);

			table.addView(UiHelper.createBorderedTextRes(ctx, R.string.ChartHdrFreqFrom), margin_txt);
			table.addView(UiHelper.createBorderedTextRes(ctx, R.string.ChartHdrFreqTo), margin_txt);
			main.addView(table, row);
			table = new LinearLayout(ctx);
			table.addView(jitterEdit, margin_txt);
			table.addView(unitSpinner2, wwv);
			table.addView(noiseFreqEdit, margin_txt);
			table.addView(unitSpinner3, wwv);
			main.addView(table, row);
		}}

		main.addView(chart, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

		// The chart, edits and spinners must all exist here, since compute reads them and writes
		// to the chart.
		resetState();
		//<editor-fold desc="listeners">
		sampleRateEdit.setOnKeyListener(this);
		oversamplingEdit.setOnKeyListener(this);
		jitterEdit.setOnKeyListener(this);
		noiseFreqEdit.setOnKeyListener(this);
		//</editor-fold>

		sampleRateEdit.setOnEditorActionListener(this);
		oversamplingEdit.setOnEditorActionListener(this);
		jitterEdit.setOnEditorActionListener(this);
		noiseFreqEdit.setOnEditorActionListener(this);



		// Keeps the window from resizing or panning when the soft keyboard opens.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

		return main;


	}



}
