/*
 * Matches a source impedance to a load through a transmission-line section whose length is a
 * fraction of a wavelength, and shows that section's physical length. Editing the source or load
 * sets the line impedance to √(|Zs|·|Zl|) and the ratio to a quarter wave, then transforms one end
 * to fill in the other. Editing the line impedance, ratio, velocity factor or frequency recomputes
 * the load and/or cable-length text from the current fields. afterTextChanged dispatches by the
 * focused field only, so the many programmatic setText calls do not cascade. The seek bar and
 * ratio field mirror each other in hundredths.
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
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TextView;

import calc2.LengthUnit2;
import calc2.UnitFormatter;
import com.garsavio.circuitcalculator.demo.R;
import numeric.Complex;
import ui2.UiHelper;

/** Implements transmission line impedance matching utility */
public class ImpedanceMatchFragment extends BaseCircuitFragment implements TextWatcher, SeekBar.OnSeekBarChangeListener
{
	// === Fields =============================================================
	private EditText sourceRealEdit, sourceImagEdit, loadRealEdit, loadImagEdit;
	/**
	 * The ratio is the line length as a fraction of a wavelength, kept in step with ratioSeekBar
	 * (progress 0–100).
	 */
	private EditText lineImpedanceEdit, velocityFactorEdit, ratioEdit, frequencyMhzEdit;
	private TextView resultView;
	private SeekBar ratioSeekBar;


	// === Event handlers =====================================================
	private void onFrequencyEdited()
	{
		try {
			// The ratio is passed through unchanged; only a non-positive frequency is replaced.
			double freq = readValue(frequencyMhzEdit), ratio = readValue(ratioEdit),  vf = readValue(velocityFactorEdit);
			if (freq <= 0.0) {
				freq = 1.0;
				// Replacing the text of the focused field calls afterTextChanged again, which now
				// reads 1 and stops. Selecting the end lets typing continue after the substituted
				// value.
				setTextAndSelectEnd(frequencyMhzEdit, "1");
			}
			showResults(freq, vf, ratio);
		} catch (NumberFormatException e) { return; }
	}


	private void onLineImpedanceEdited()
	{
		try {
			double line = readValue(lineImpedanceEdit);
			// A non-positive line impedance is replaced by 50 before use, which keeps transform
			// from dividing by zero.
			if (line <= 0.0) {
				line = 50.0;
				setTextAndSelectEnd(lineImpedanceEdit, "50.");
			}
			showMatch(readValue(sourceRealEdit), readValue(sourceImagEdit), line, readValue(ratioEdit));
		} catch (NumberFormatException e) { return; }
	}


	private void setRatio(double ratio)
	{		
		try {
			// Ratio text is written while its field is not focused (the seek-bar path runs only on
			// user drags), so the watcher ignores it; both the match and the cable length are then
			// refreshed with the new ratio.
			ratioEdit.setText(UnitFormatter.formatNumber(ratio));
			double line = readValue(lineImpedanceEdit);
			showMatch(readValue(sourceRealEdit), readValue(sourceImagEdit), line, ratio);
			showResults(readValue(frequencyMhzEdit), readValue(velocityFactorEdit), ratio);
		} catch (NumberFormatException e) { return; }
	}
	

	private void onLoadEdited()
	{
		try {
			final double rsRe = readValue(sourceRealEdit), rsIm = readValue(sourceImagEdit), rlRe = readValue(loadRealEdit),
					rlIm = readValue(loadImagEdit);
			// Quarter-wave matching impedance is the geometric mean of the magnitudes, e.g. source
			// 50 and load 200 give √(50·200) = 100.
			double line = Math.sqrt(Math.hypot(rsRe, rsIm) * Math.hypot(rlRe, rlIm));
			lineImpedanceEdit.setText(formatValue(line));
			// Programmatic setProgress reports fromUser = false, so onProgressChanged ignores it.
			this.ratioSeekBar.setProgress(25);
			ratioEdit.setText("0.25");
			showResults(readValue(frequencyMhzEdit), readValue(velocityFactorEdit), 0.25);
			// A zero line impedance would divide by zero in transform; the cable-length text is
			// still refreshed before returning.
			if (line <= 0.0)
				return;
			// Editing the load works backwards: the load is transformed through the line and
			// written into the source fields.
			Complex rz = transform(line, new Complex(rlRe, rlIm), 0.25);
			sourceRealEdit.setText((formatValue(rz.getReal())));
			sourceImagEdit.setText((formatValue(rz.getImaginary())));
		} catch (NumberFormatException e) { return; }
	}


	private void onRatioEdited()
	{
		try {
			double ratio = readValue(ratioEdit);
			// Only the upper bound is enforced here; a ratio above one wavelength is capped at 1.
			if (ratio > 1.0) {
				ratio = 1.0;
				setTextAndSelectEnd(ratioEdit, "1");
			}
			// rint rounds to the nearest hundredth step, e.g. 0.333 sets the bar to 33.
			ratioSeekBar.setProgress((int) Math.rint(ratio*100));

			final double line = readValue(lineImpedanceEdit), rsRe = readValue(sourceRealEdit), rsIm = readValue(sourceImagEdit);
			showMatch(rsRe, rsIm, line, ratio);
			showResults(readValue(frequencyMhzEdit), readValue(velocityFactorEdit), ratio);
		} catch (NumberFormatException e) { return; }
	}


	final private void onSourceEdited()
	{
		try {
			double rsRe = readValue(sourceRealEdit), rsIm = readValue(sourceImagEdit), rlRe = readValue(loadRealEdit),
					rlIm = readValue(loadImagEdit);
			// Same geometric-mean line impedance as onLoadEdited, but the source is transformed
			// forward into the load fields.
			double line = Math.sqrt(Math.hypot(rsRe, rsIm) * Math.hypot(rlRe, rlIm));
			lineImpedanceEdit.setText(formatValue(line));
			this.ratioSeekBar.setProgress(25);
			ratioEdit.setText("0.25");
			showResults(readValue(frequencyMhzEdit), readValue(velocityFactorEdit), 0.25);
			if (line <= 0.0)
				return;
			// The source and load fields are unfocused here, so the load values written by
			// showMatch do not call this method again.
			showMatch(rsRe, rsIm, line, 0.25);
		} catch (NumberFormatException e) { return; }
	}



	private void onVelocityFactorEdited()
	{
		try {
			final double freq = readValue(frequencyMhzEdit), ratio = readValue(ratioEdit);
			double vf = readValue(velocityFactorEdit);
			// Velocity factor is clamped to the range 0–1, and the clamped text replaces the
			// user's input.
			if (vf < 0.0) {
				vf = 0.0;
				setTextAndSelectEnd(velocityFactorEdit, "0");
			}
			if (vf > 1.0) {
				vf = 1.0;
				setTextAndSelectEnd(velocityFactorEdit, "1");
			}
			showResults(freq, vf, ratio);
		} catch (NumberFormatException e) { return; }
	}


	/**
	 * Clears focus so that values written next are not taken as typing by afterTextChanged, which
	 * reacts only to focused fields.
	 */
	private void clearAllFocus()
	{
		this.sourceRealEdit.clearFocus();
		this.sourceImagEdit.clearFocus();		
		this.lineImpedanceEdit.clearFocus();
		this.resultView.clearFocus();
		this.velocityFactorEdit.clearFocus();
		this.frequencyMhzEdit.clearFocus();
		this.loadRealEdit.clearFocus();
		this.loadImagEdit.clearFocus();
	}
	
	// === Supporting methods =================================================
	private static String formatValue(final double val)
	{
		// Rounds to three decimals before formatting, e.g. 12.34567 → 12346 · 0.001 = 12.346.
		return UnitFormatter.formatNumber((Math.round(val * 1000)) * 0.001);
	}


	/** Transforms an impedance through a line section of the given length ratio */
	private static Complex  transform(final double zline, final Complex z0, final double ratio)
	{
		// A zero or negative length leaves the impedance unchanged.
		if (ratio <= 0.0)
			return new Complex(z0);

		// Electrical length βl in radians: the ratio 0.25 gives π/2 and the ratio 0.125 gives π/4
		// with tan = 1.
		double bl = 2 * Math.PI * ratio;
		double t = Math.tan(bl);
		// Computes (Z + j·t·Z0)/(1 + j·t·Z/Z0). At a quarter wave, t is huge and the result tends
		// to Z0²/Z, e.g. a 200 Ω load on a 100 Ω line gives 50 Ω.
		return new Complex(z0).add(0.0, t * zline).divide(new Complex(z0).multiply(0.0, t/zline).add(1.0, 0.0));
	}


	private double readValue(final EditText edit)
	{
		return UnitFormatter.parseValue(edit.getText().toString());
	}
	
	
	/** Displays cable parameters on the screen
	 * @param frequency	Frequency, MHz
	 * @param vf 		Velocity factor, fraction
	 * @param ratio 	Cable length ratio, fraction
	 */
	private void showResults(double frequency, double vf, final double ratio)
	{
		// Wavelength in millimetres for a frequency in MHz, scaled by velocity factor: 0.66 at 100
		// MHz gives about 1978.6 mm. At a ratio of 0.25 the cable is about 494.7 mm and 90°.
		double wl = vf * 299792.458 / frequency;
		final double l = ratio * wl;
		// The resource string takes the wavelength and the cable length, each in mm and converted
		// to inches, followed by the electrical length in degrees.
		resultView.setText(getString(R.string.ImpMatchCable5,
				UnitFormatter.formatWithUnit(wl, LengthUnit2.mm),
				UnitFormatter.formatConverted(wl, LengthUnit2.mm, LengthUnit2.inch),
				UnitFormatter.formatWithUnit(l, LengthUnit2.mm),
				UnitFormatter.formatConverted(l, LengthUnit2.mm, LengthUnit2.inch),
				UnitFormatter.formatDegrees(360*ratio)
		));
	}


	private void showMatch(final double rsRe, final double rsIm, final double zline, final double ratio)
	{
		// The source impedance is transformed forward through the line, and the result is shown as
		// the load.
		final Complex zl = transform(zline, new Complex(rsRe, rsIm), ratio);
		loadRealEdit.setText(formatValue(zl.getReal()));
		loadImagEdit.setText(formatValue(zl.getImaginary()));
	}


	private static void setTextAndSelectEnd(final EditText edit, final String text)
	{
		edit.setText(text);
		// Places the cursor after the replaced text so further typing appends to it.
		edit.setSelection(edit.getText().length());
	}


	// === Overridden methods =================================================
	@Override
	final void resetState()
	{
		// Focus is cleared first so the defaults below are not handled as user edits.
		clearAllFocus();		
		this.ratioEdit.setText("0.25");
		this.ratioSeekBar.setProgress(25);
		// The defaults are a consistent quarter-wave match: a 200 Ω load on a 100 Ω line at 0.25
		// wavelength transforms to the 50 Ω source.
		this.loadRealEdit.setText("200");
		this.loadImagEdit.setText("0");
		this.lineImpedanceEdit.setText("100");
		this.sourceRealEdit.setText("50");
		this.sourceImagEdit.setText("0");
		this.velocityFactorEdit.setText("0.66");
		this.frequencyMhzEdit.setText("100");
		// Called directly because no field is focused, so the text changes above compute nothing.
		showResults(100.0, 0.66, 0.25);
	}
	
	
	//=== Event handlers ======================================================
	@Override
	public final void afterTextChanged(final Editable s)
	{
		try {
			// Each branch requires both identity with the field's Editable and focus, so only the
			// field being typed into drives a recomputation.
			if (s == this.sourceRealEdit.getEditableText() && this.sourceRealEdit.isFocused()) {
				onSourceEdited();
				return;
			}

			// Real and imaginary source edits share one handler because both parts feed the same
			// geometric mean and transform.
			if (s == this.sourceImagEdit.getEditableText() && this.sourceImagEdit.isFocused()) {
				onSourceEdited();
				return;
			}

			if (s == this.loadRealEdit.getEditableText() && this.loadRealEdit.isFocused()) {
				onLoadEdited();
				return;
			}

			if (s == this.loadImagEdit.getEditableText() && this.loadImagEdit.isFocused()) {
				onLoadEdited();
				return;
			}

			if (s == this.lineImpedanceEdit.getEditableText() && this.lineImpedanceEdit.isFocused()) {
				onLineImpedanceEdited();
				return;
			}

			if (s == this.ratioEdit.getEditableText() && this.ratioEdit.isFocused()) {
				onRatioEdited();
				return;
			}

			if (s == this.velocityFactorEdit.getEditableText() && this.velocityFactorEdit.isFocused()) {
				onVelocityFactorEdited();
				return;
			}

			if (s == this.frequencyMhzEdit.getEditableText() && this.frequencyMhzEdit.isFocused()) {
				onFrequencyEdited();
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
		final Activity activity = getActivity();
		final LinearLayout.LayoutParams param_fullwidth = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			int margin = BaseCircuitFragment.dpToPx(activity, 1); 
			param_fullwidth.setMargins(margin, margin, margin, margin);

		final LinearLayout.LayoutParams edit_params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		final int padding = BaseCircuitFragment.dpToPx(activity, 2);
		
		// source impedance
		LinearLayout ls = new LinearLayout(activity);
		// Each impedance block gets a grey border 1 dp wide; the line-parameter block in the
		// middle uses 2 dp.
		ls.setBackgroundDrawable(UiHelper.createBorderDrawable(0xff7f7f7f, dpToPx(activity, 1)));
		ls.setGravity(Gravity.CENTER_VERTICAL);
		ls.setPadding(padding, 0, padding, 0);
			ls.addView(UiHelper.createRightTextRes(activity, R.string.RLZsrcRe));
			sourceRealEdit = UiHelper.createInputEdit(activity, 1);
			ls.addView(sourceRealEdit, edit_params);

			ls.addView(UiHelper.createRightTextRes(activity, R.string.RLZsrcIm));
			sourceImagEdit = UiHelper.createInputEdit(activity, 2);
			ls.addView(sourceImagEdit, edit_params);

		final LinearLayout rightlayout = new LinearLayout(activity);
		rightlayout.setBackgroundDrawable(UiHelper.createBorderDrawable(0xff7f7f7f, dpToPx(activity, 2)));
		rightlayout.setOrientation(LinearLayout.VERTICAL);
		rightlayout.setPadding(padding, 0, padding, 0);
			final LinearLayout lt = new LinearLayout(activity);
			lt.setGravity(Gravity.CENTER_VERTICAL);
				lt.addView(UiHelper.createRightTextRes(activity, R.string.ImpMatchLineIm));
				lineImpedanceEdit = UiHelper.createInputEdit(activity, 3);
				lt.addView(lineImpedanceEdit, edit_params);

				lt.addView(UiHelper.createRightTextRes(activity, R.string.ImpMatchRatio));
				ratioEdit = UiHelper.createInputEdit(activity, 4);
				lt.addView(ratioEdit, edit_params);

		rightlayout.addView(lt, param_fullwidth);
		// Range 0–100 maps to ratio 0.00–1.00, matching the cap in onRatioEdited.
		ratioSeekBar = new SeekBar(activity);
		ratioSeekBar.setMax(100);
		rightlayout.addView(ratioSeekBar, param_fullwidth);
			final TableLayout tl = new TableLayout(activity);
				tl.addView(BaseCircuitFragment.createLabelledRow(activity, R.string.ImpMatchVF,
						velocityFactorEdit = UiHelper.createInputEdit(activity, 5)));
				tl.addView(BaseCircuitFragment.createLabelledRow(activity, R.string.ImpMatchFreqM,
						frequencyMhzEdit = UiHelper.createInputEdit(activity, 6)));
		rightlayout.addView(tl);
		resultView = new TextView(activity);
		resultView.setGravity(Gravity.CENTER_HORIZONTAL);
		rightlayout.addView(resultView, param_fullwidth);

		final LinearLayout lr = new LinearLayout(activity);
		lr.setBackgroundDrawable(UiHelper.createBorderDrawable(0xff7f7f7f, dpToPx(activity, 1)));
		lr.setGravity(Gravity.CENTER_VERTICAL);
		lr.setPadding(padding, 0, padding, 0);
			lr.addView(UiHelper.createRightTextRes(activity, R.string.ImpMatchZRe));
			loadRealEdit = UiHelper.createInputEdit(activity, 7);
			lr.addView(loadRealEdit, edit_params);

			lr.addView(UiHelper.createRightTextRes(activity, R.string.ImpMatchZIm));
			loadImagEdit = UiHelper.createInputEdit(activity, 8);
			lr.addView(loadImagEdit, edit_params);
		
		// A minimum width of 8 ems keeps the impedance and ratio fields readable when their rows
		// share space.
		sourceRealEdit.setMinEms(8);
		sourceImagEdit.setMinEms(8);
		loadRealEdit.setMinEms(8);
		loadImagEdit.setMinEms(8);
		lineImpedanceEdit.setMinEms(8);
		ratioEdit.setMinEms(8);		
		
		final ScrollView scroller = new ScrollView(activity);
		final LinearLayout data = new LinearLayout(activity);
		data.setPadding(padding, 0, padding, 0);
		data.setOrientation(LinearLayout.VERTICAL);
		data.setGravity(Gravity.CENTER_VERTICAL);
			data.addView(ls, param_fullwidth);
				final LinearLayout mid = new LinearLayout(activity);
				// Bordered arrow column linking the source block above to the load block below,
				// stretched to the height of the line-parameter block.
				mid.addView(UiHelper.createBorderedText(activity, "\u25B2\n\n\n\n\u25BC"), new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));				
				mid.addView(rightlayout, param_fullwidth);
			data.addView(mid, param_fullwidth);
			data.addView(lr, param_fullwidth);
		scroller.addView(data);
		// Fill-viewport lets the content fill a tall screen while still scrolling on a short one.
		scroller.setFillViewport(true);
		
		// Resizes the window for the soft keyboard so the scroll view can bring the focused field
		// into sight.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		return scroller;
	}


	@Override
	public final void onProgressChanged(final SeekBar seekbar, final int progress, final boolean fromUser)
	{
		// Only drags by the user are handled; values set from code arrive with fromUser false and
		// are ignored.
		if (fromUser) {
			// Clears focus from the impedance, velocity-factor and frequency fields so the values
			// written by setRatio are not treated as typing.
			clearAllFocus();
			setRatio(progress/100.0);
		}
	}



	@Override
	public final void onStartTrackingTouch(SeekBar seekbar)
	{}



	@Override
	public final void onStopTrackingTouch(SeekBar seekbar)
	{}
	

	@Override
	public final void onViewCreated(final View view, final Bundle savedInstanceState)
	{
		// Defaults are filled in before any watcher or seek-bar listener is attached, so they
		// trigger no handler; the views exist by now because onCreateView has returned.
		resetState();
		this.sourceRealEdit.addTextChangedListener(this);
		this.sourceImagEdit.addTextChangedListener(this);
		this.loadRealEdit.addTextChangedListener(this);
		this.loadImagEdit.addTextChangedListener(this);
		this.lineImpedanceEdit.addTextChangedListener(this);
		this.ratioEdit.addTextChangedListener(this);
		this.velocityFactorEdit.addTextChangedListener(this);
		this.frequencyMhzEdit.addTextChangedListener(this);
		this.ratioSeekBar.setOnSeekBarChangeListener(this);		
	}
}
