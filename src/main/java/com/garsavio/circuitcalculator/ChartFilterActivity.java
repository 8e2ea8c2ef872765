/*
 * Charts a filter model passed in the launching intent and lets the user change the frequency
 * sweep it is evaluated over. onCreate reads the model and any saved settings, builds the
 * frequency array and computes from it the per-port transfer values, the magnitudes, one shared
 * delays array and the time sweeps, then builds the widgets in code and selects the saved mode.
 * showMode turns those shared arrays either into chart samples (modes 0 to 4) or into table rows
 * (mode 5 and up, one mode per port when there are several). The execute button rebuilds the sweep
 * and responses, while editing the range fields only rescales the chart. Back and the return
 * button write the mode, range, point count and selected frequency into the result intent.
 */
package com.garsavio.circuitcalculator;

import calc2.AxisFormatter;
import calc2.FrequencyUnit;
import calc2.UnitFormatter;
import filter.FilterModel;
import filter.ScalableValue;
import numeric.Complex;
import ui2.ChartView;
import ui2.DataTableView;
import ui2.UiHelper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.garsavio.circuitcalculator.demo.R;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;

public final class ChartFilterActivity extends Activity
		implements View.OnClickListener, AdapterView.OnItemSelectedListener,
		View.OnFocusChangeListener, View.OnKeyListener, TextView.OnEditorActionListener
{
	/**
	 * Serializable screen state carried in and out under the "settings" extra. A frequency of -1
	 * means no saved range, which the minFreq >= 0 test in onCreate rejects. pointCount is stored
	 * negated, in the same form as the -200 passed to makeSweep.
	 */
	private static final class ChartSettings implements Serializable {
		private int filterIndex = 0;
		private double minFreq = -1, maxFreq = -1;
		private int pointCount = -200;
		private double selectedFreq = 0;

		/**
		 * Repairs values read from an intent. If min exceeds max, for example 1000 and 10, maxFreq
		 * becomes -1, so onCreate falls back to the default sweep. A point count whose magnitude
		 * is outside 10..10000, such as 5 or -20000, resets to -200.
		 */
		private void sanitize() {
			filterIndex = Math.max(0, filterIndex);
			if (minFreq > maxFreq)
				maxFreq = -1;
			final int pc = Math.abs(pointCount);
			if (pc < 10 || pc > 10000)
				pointCount = -200;
		}
	}

	private Spinner modeSpinner, minUnitSpinner, maxUnitSpinner;
	private EditText minEdit, maxEdit, pointsEdit;
	private ChartView chartView;
	private DataTableView dataTable;

	/**
	 * Frequency the table highlights. A value of 0 or less makes showMode use the filter's first
	 * stage value instead.
	 */
	private double selectedFreq = 0.0;
	private FilterModel filter = null;
	private int filterCount = 0;

	/**
	 * freqs, responses, gains and delays are all indexed by sweep point, with responses and gains
	 * also indexed by port first. They must be rebuilt together whenever freqs changes, which
	 * computeResponses does. sweeps does not depend on freqs.
	 */
	private double[] freqs = null;
	private Complex[][] responses = null;
	private double[][] gains = null;
	private double[] delays = null;
	private ScalableValue[][] sweeps = null;

	/**
	 * If parsing throws, the message is shown but the intent is still returned with whatever was
	 * already set. A bad point count therefore leaves the range unset. The range is stored only
	 * when f1 >= 0.01 and f1 < f2; otherwise it stays -1.
	 */
	private Intent buildResultIntent() {
		final ChartSettings settings = new ChartSettings();
		settings.filterIndex = modeSpinner.getSelectedItemPosition();
		settings.selectedFreq = selectedFreq;
		try {
			final int pc = Integer.parseInt(pointsEdit.getText().toString());
			// Clamps to 10..10000 and negates, so "50000" becomes -10000 and "5" becomes -10.
			settings.pointCount = -Math.max(Math.min(pc, 10_000), 10);
			final double f1 = UnitFormatter.parseScaledValue(minEdit.getText().toString(), ((FrequencyUnit) minUnitSpinner.getSelectedItem()).getFactor());
			final double f2 = UnitFormatter.parseScaledValue(maxEdit.getText().toString(), ((FrequencyUnit) maxUnitSpinner.getSelectedItem()).getFactor());
			if (f1 >= 0.01 && f1 < f2) {
				settings.minFreq = f1;
				settings.maxFreq = f2;
			}
		} catch (NumberFormatException e) {
			UiHelper.showErrorText(this, e.getMessage());
		}
		return getIntent().putExtra("settings", settings);
	}

	/**
	 * Rounds the logs of selected/100 and selected*100 to whole powers of ten. For a first stage
	 * value of 1591.5: 15.915 gives log 1.2, rounded to 1, so 10 Hz. 159150 gives log 5.2, rounded
	 * to 5, so 100 kHz. The low end never goes below 0.01. Requires filter to be non-null.
	 */
	private void computeDefaultFreqs() {
		final double selected = filter.getFirstStageValue();
		final double f1 = Math.max(0.01, Math.pow(10, Math.round(Math.log10(selected / 100))));
		final double f2 = Math.pow(10, Math.round(Math.log10(selected * 100)));
		freqs = UnitFormatter.makeSweep(f1, f2, -200);
	}

	/**
	 * Evaluates every port over the current freqs. delays is a single array from
	 * frequencyResponse, shared by all ports; it is plotted in mode 3 and fills the last table
	 * column.
	 */
	private void computeResponses() {
		responses = new Complex[filterCount][];
		gains = new double[filterCount][];
		for (int i = 0; i < filterCount; i++) {
			responses[i] = filter.getTransfer(i, freqs);
			gains[i] = filter.getMagnitude(i, freqs);
		}
		delays = filter.frequencyResponse(freqs);
	}

	/**
	 * Each port is sampled in 400 steps over 0 to 10/first stage value. A value of 1000, for
	 * example, gives 0 to 0.01. Because this does not use freqs, the execute button does not
	 * recompute it.
	 */
	private void computeSweeps() {
		sweeps = new ScalableValue[filterCount][];
		for (int i = 0; i < filterCount; i++) {
			final double t2 = 10 / filter.getFirstStageValue();
			sweeps[i] = filter.getNoise(i, 0, t2, 400);
		}
	}

	/**
	 * Mode 4 disables the range and point inputs because its x axis is time, not frequency. Table
	 * modes read responses[mode - 5], so position 5 is the first port.
	 */
	private void showMode(int mode) {
		UiHelper.hideKeyboard(this);
		setInputsEnabled(mode != 4);
		if (mode >= 5) {
			dataTable.setVisibility(View.VISIBLE);
			chartView.setVisibility(View.GONE);
			if (selectedFreq <= 0.0 && filter != null)
				selectedFreq = filter.getFirstStageValue();
			// Uses a fixed '.' separator and no grouping whatever the locale, because onClick
			// reads this column back as the selected frequency.
			final DecimalFormat freqFmt = new DecimalFormat("0.###");
			final DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
			symbols.setDecimalSeparator('.');
			freqFmt.setDecimalFormatSymbols(symbols);
			freqFmt.setGroupingUsed(false);
			final int pointCount = freqs.length;
			double minDiff = Double.MAX_VALUE;
			int nearest = -1;
			// One pass does two jobs: it tracks the point nearest selectedFreq and rewrites
			// existing rows in place, adding rows only past the current count. Because the
			// comparison is strict, a tie keeps the earlier point.
			for (int i = 0; i < pointCount; i++) {
				final double f = freqs[i], fd = Math.abs(f - selectedFreq);
				if (minDiff > fd) {
					minDiff = fd;
					nearest = i;
				}
				final Complex r = responses[mode - 5][i];
				if (i < dataTable.getRowCount()) {
					dataTable.setCell(i, 0, freqFmt.format(f));
					dataTable.setCell(i, 1, UnitFormatter.formatNumber(r.magnitude()));
					dataTable.setCell(i, 2, UnitFormatter.formatNumber(UnitFormatter.ratioToDb20(r.magnitude())));
					dataTable.setCell(i, 3, UnitFormatter.formatDegrees(r.phaseDegrees()));
					dataTable.setCell(i, 4, UnitFormatter.formatOhms(delays[i]));
				} else dataTable.addRow(new String[]{
						freqFmt.format(f),
						UnitFormatter.formatNumber(r.magnitude()),
						UnitFormatter.formatNumber(UnitFormatter.ratioToDb20(r.magnitude())),
						UnitFormatter.formatDegrees(r.phaseDegrees()),
						UnitFormatter.formatOhms(delays[i])
				});
			}
			// Drops surplus rows from the end after a shorter sweep. With 200 rows and 50 points,
			// rows 199 down to 50 are removed.
			for (int i = dataTable.getRowCount(), n = freqs.length; i > n; i--)
				dataTable.removeRow(i - 1);
			if (nearest >= 0) {
				final int selectedRow = nearest;
				// Selection and scrolling are posted to the view's queue so they run after the
				// rows just changed have been handled.
				dataTable.post(() -> {
					dataTable.setRowSelection(selectedRow);
					dataTable.scrollToCell(selectedRow, 0);
				});
			}
			return;
		} else {
			dataTable.setVisibility(View.GONE);
			dataTable.setRowSelection(-1);
			chartView.setVisibility(View.VISIBLE);
		}
		// Each chart mode builds one sample per x value, holding one value per series, then sets
		// the legend, the series count (pc), rc and the axis formatters that setData uses.
		ArrayList<ChartView.Sample> samples;
		ChartView chart;
		int pc, rc;
		AxisFormatter xfmt, yfmt;
		double yMin = 0;
		switch (mode) {
			case 0:
				chartView.clearAnnotations();
				samples = new ArrayList<>(freqs.length);
				for (int i = 0, pointCount = freqs.length; i < pointCount; i++) {
					final double[] values = new double[responses.length];
					for (int j = 0; j < values.length; j++)
						values[j] = UnitFormatter.ratioToDb20(responses[j][i].magnitude());
					samples.add(new ChartView.Sample(freqs[i], values));
				}
				final String[] names = filter != null ? filter.getLabels() : null;
				if (names != null)
					chartView.addLegend(names, 0);
				yMin = Double.NEGATIVE_INFINITY;
				rc = 21;
				chart = chartView;
				pc = responses.length;
				xfmt = UnitFormatter::formatHertz;
				yfmt = UnitFormatter::formatNumber;
				break;
			case 1:
				chartView.clearAnnotations();
				samples = new ArrayList<>(freqs.length);
				for (int i = 0, pointCount = freqs.length; i < pointCount; i++) {
					final double[] values = new double[responses.length];
					for (int j = 0; j < values.length; j++)
						values[j] = responses[j][i].phaseDegrees();
					samples.add(new ChartView.Sample(freqs[i], values));
				}
				final String[] names2 = filter != null ? filter.getLabels() : null;
				if (names2 != null)
					chartView.addLegend(names2, 0);
				rc = 9;
				chart = chartView;
				pc = responses.length;
				xfmt = UnitFormatter::formatHertz;
				yfmt = UnitFormatter::formatDegrees;
				break;
			case 2:
				chartView.clearAnnotations();
				samples = new ArrayList<>(freqs.length);
				for (int i = 0, pointCount = freqs.length; i < pointCount; i++) {
					final double[] values = new double[gains.length];
					for (int j = 0; j < values.length; j++)
						values[j] = gains[j][i] * 1e6;
					samples.add(new ChartView.Sample(freqs[i], values));
				}
				final String[] names3 = filter != null ? filter.getLabels() : null;
				if (names3 != null)
					chartView.addLegend(names3, 0);
				rc = 1;
				chart = chartView;
				pc = gains.length;
				xfmt = UnitFormatter::formatHertz;
				yfmt = UnitFormatter::formatNumber;
				break;
			case 3:
				chartView.clearAnnotations();
				samples = new ArrayList<>(freqs.length);
				for (int i = 0, pointCount = freqs.length; i < pointCount; i++)
					samples.add(new ChartView.Sample(freqs[i], new double[]{delays[i]}));
				rc = 1;
				chart = chartView;
				pc = 1;
				xfmt = UnitFormatter::formatHertz;
				yfmt = UnitFormatter::formatOhms;
				break;
			case 4:
				chartView.clearAnnotations();
				// The x values come from the first port's sweep, so all ports are read at the same
				// indices. With no ports, no samples are produced.
				samples = new ArrayList<>(sweeps.length > 0 ? sweeps[0].length : 0);
				for (int i = 0, pointCount = sweeps.length > 0 ? sweeps[0].length : 0; i < pointCount; i++) {
					final double[] values = new double[sweeps.length];
					for (int j = 0; j < values.length; j++)
						values[j] = sweeps[j][i].current;
					samples.add(new ChartView.Sample(sweeps[0][i].original, values));
				}
				final String[] names4 = filter != null ? filter.getLabels() : null;
				if (names4 != null)
					chartView.addLegend(names4, 1);
				rc = 0;
				chart = chartView;
				pc = sweeps.length;
				xfmt = UnitFormatter::formatSeconds;
				yfmt = UnitFormatter::formatNumber;
				break;
			// Table modes return earlier, so this branch only catches positions the spinner does
			// not offer; nothing is drawn for them.
			default:
				return;
		}
		chart.setData(samples, pc, rc, null, yMin, xfmt, yfmt);
	}

	private void setInputsEnabled(boolean enabled) {
		minEdit.setEnabled(enabled);
		maxEdit.setEnabled(enabled);
		pointsEdit.setEnabled(enabled);
	}

	/**
	 * Changes only the visible chart range and does not recompute any arrays. Both ends are raised
	 * to at least 0.01. Equal ends are ignored, and reversed ends are swapped, so 5000 and 100
	 * become 100..5000.
	 */
	private void applyFreqRange() {
		try {
			double f1 = UnitFormatter.parseScaledValue(minEdit.getText().toString(), ((FrequencyUnit) minUnitSpinner.getSelectedItem()).getFactor());
			double f2 = UnitFormatter.parseScaledValue(maxEdit.getText().toString(), ((FrequencyUnit) maxUnitSpinner.getSelectedItem()).getFactor());
			f1 = Math.max(0.01, f1);
			f2 = Math.max(0.01, f2);
			if (f1 == f2) return;
			if (f1 > f2) {
				final double t = f1;
				f1 = f2;
				f2 = t;
			}
			chartView.updateRange(f1, f2);
			chartView.invalidate();
		} catch (NumberFormatException e) {
			UiHelper.showErrorText(this, e.getMessage());
		}
	}

	/**
	 * Fills the inputs from the first and last sweep points and picks a unit spinner entry for
	 * each through pickClosestValue. The point field shows the real sweep length. When there is no
	 * filter the sweep is empty and the inputs stay blank.
	 */
	private void populateInputs() {
		if (freqs.length == 0)
			return;
		final double f1 = freqs[0];
		minEdit.setText(UnitFormatter.formatHertz(f1));
		final FrequencyUnit unit1 = (FrequencyUnit) UnitFormatter.pickClosestValue(FrequencyUnit.values(), f1, 4);
		minUnitSpinner.setSelection(unit1.ordinal());

		final double f2 = freqs[freqs.length - 1];
		maxEdit.setText(UnitFormatter.formatHertz(f2));
		final FrequencyUnit unit2 = (FrequencyUnit) UnitFormatter.pickClosestValue(FrequencyUnit.values(), f2, 4);
		maxUnitSpinner.setSelection(unit2.ordinal());

		pointsEdit.setText(Integer.toString(freqs.length));
	}

	// overrides

	@Override
	public final void onBackPressed() {
		// The result must be set before super finishes the activity, or it would not be delivered.
		setResult(RESULT_OK, buildResultIntent());
		super.onBackPressed();
	}

	@Override
	public final void onClick(View v) {
		// The cases compare view ids with the same drawable ids that onCreate passes to
		// createToolbarButton.
		switch (v.getId()) {
			default:
				break;
			case R.drawable.ico_help:
				UiHelper.showHelpDialog(this, "help", "charts");
				break;
			case R.drawable.ico_return:
				setResult(RESULT_OK, buildResultIntent());
				finish();
				break;
			case R.drawable.ico_execute:
				// The selected table row is read first, so the rebuilt table highlights the row
				// nearest that frequency. Bounds are clamped and swapped as in applyFreqRange, and
				// equal bounds skip the rebuild. Without a filter, freqs stays unchanged but the
				// view is still redrawn.
				try {
					final int selectedRow = dataTable.getSelectedRow();
					if (selectedRow >= 0) {
						final String selectedText = dataTable.getCell(selectedRow, 0);
						selectedFreq = UnitFormatter.parseValue(selectedText);
					}
					double f1 = UnitFormatter.parseScaledValue(minEdit.getText().toString(), ((FrequencyUnit) minUnitSpinner.getSelectedItem()).getFactor());
					double f2 = UnitFormatter.parseScaledValue(maxEdit.getText().toString(), ((FrequencyUnit) maxUnitSpinner.getSelectedItem()).getFactor());
					f1 = Math.max(0.01, f1);
					f2 = Math.max(0.01, f2);
					if (f1 != f2) {
						if (f1 > f2) {
							final double t = f1;
							f1 = f2;
							f2 = t;
						}
						int pointCount = Integer.parseInt(pointsEdit.getText().toString());
						// Clamped and negated in the same way as in buildResultIntent.
						pointCount = -Math.max(Math.min(pointCount, 10_000), 10);
						if (filter != null) {
							freqs = UnitFormatter.makeSweep(f1, f2, pointCount);
							computeResponses();
						}
						showMode(modeSpinner.getSelectedItemPosition());
					}
				} catch (NumberFormatException e) {
					UiHelper.showErrorText(this, e.getMessage());
				}
				// Runs after both success and a parse error.
				pointsEdit.requestFocus();
				break;
		}
	}

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		// The theme and the no-title window feature are set before super.onCreate and
		// setContentView, as the platform requires.
		setTheme(TheApp.getAppThemeResId());
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		final DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
		symbols.setDecimalSeparator('.');
		filter = (FilterModel) getIntent().getSerializableExtra("filter");
		ChartSettings settings = null;
		// Any failure reading or casting the extra is swallowed, and the defaults are used.
		try {
			settings = (ChartSettings) getIntent().getSerializableExtra("settings");
		} catch (Exception ignored) {
		}
		if (settings == null)
			settings = new ChartSettings();
		else
			settings.sanitize();
		selectedFreq = settings.selectedFreq;
		// Without a filter, every array is left empty, so showMode and populateInputs have nothing
		// to process.
		if (filter != null) {
			filterCount = filter.getPortCount();
			// A saved range is reused only if it is non-negative, ascending and has a point count
			// from 10 to 10000 inclusive. Otherwise the default two-decade sweep is built.
			if (settings.minFreq >= 0 && settings.maxFreq > settings.minFreq &&
					Math.abs(settings.pointCount) >= 10 && Math.abs(settings.pointCount) <= 10000)
				freqs = UnitFormatter.makeSweep(settings.minFreq, settings.maxFreq, settings.pointCount);
			else
				computeDefaultFreqs();
			computeResponses();
			computeSweeps();
		} else {
			filterCount = 0;
			freqs = new double[0];
			responses = new Complex[0][];
			gains = new double[0][];
			delays = new double[0];
			sweeps = new ScalableValue[0][];
		}

		// create layout

		final int wc = LinearLayout.LayoutParams.WRAP_CONTENT;
		final int mp = LinearLayout.LayoutParams.MATCH_PARENT;
		final LinearLayout layout = new LinearLayout(this);
		layout.setLayoutParams(new LinearLayout.LayoutParams(mp, mp));
		layout.setOrientation(LinearLayout.VERTICAL);

		// toolbar

		final LinearLayout toolbar = new LinearLayout(this);
		toolbar.setOrientation(LinearLayout.HORIZONTAL);
		toolbar.setLayoutParams(new LinearLayout.LayoutParams(mp, wc));
		final LinearLayout.LayoutParams stretch = new LinearLayout.LayoutParams(0, wc, 1.0F);
		toolbar.addView(UiHelper.createToolbarButton(this, R.drawable.ico_return, this));
		toolbar.addView(UiHelper.createToolbarButton(this, R.drawable.ico_execute, this), stretch);
		toolbar.addView(UiHelper.createToolbarButton(this, R.drawable.ico_help, this));
		layout.addView(toolbar);

		// inputs

		final LinearLayout.LayoutParams lpc = new LinearLayout.LayoutParams(0, mp, 1.0F);
		final LinearLayout.LayoutParams lpr = new LinearLayout.LayoutParams(wc, mp);
		final LinearLayout labelsLayout1 = new LinearLayout(this);
		labelsLayout1.addView(UiHelper.createBorderedTextRes(this, R.string.ChartHdrFreqFrom), lpc);
		labelsLayout1.addView(UiHelper.createBorderedTextRes(this, R.string.ChartHdrFreqTo), lpc);
		layout.addView(labelsLayout1);
		final LinearLayout inputsLayout1 = new LinearLayout(this);
		minEdit = UiHelper.createInputEdit(this, 1);
		minEdit.setHint("> 0");
		maxEdit = UiHelper.createInputEdit(this, 2);
		maxEdit.setHint("> 0");
		minUnitSpinner = new Spinner(this);
		minUnitSpinner.setAdapter(UiHelper.createSpinnerAdapterArray(this, FrequencyUnit.values()));
		maxUnitSpinner = new Spinner(this);
		maxUnitSpinner.setAdapter(UiHelper.createSpinnerAdapterArray(this, FrequencyUnit.values()));
		inputsLayout1.addView(minEdit, lpc);
		inputsLayout1.addView(minUnitSpinner, lpr);
		inputsLayout1.addView(maxEdit, lpc);
		inputsLayout1.addView(maxUnitSpinner, lpr);
		layout.addView(inputsLayout1);

		modeSpinner = new Spinner(this);
		String[] modes = new String[]{
				getString(R.string.ChartLblMagDb),
				getString(R.string.ChartLblPhase),
				getString(R.string.ChartLblDelay),
				getString(R.string.ChartLblImpedance),
				getString(R.string.ChartLblStep),
				getString(R.string.ChartLblTable),
		};
		// With several ports, the single table entry at position 5 is overwritten and one entry is
		// added per port, at positions 5 to 4 + filterCount. Three ports give 8 entries. This
		// needs getLabels to return at least filterCount labels.
		if (filterCount > 1) {
			modes = Arrays.copyOf(modes, filterCount + 5);
			final String[] labels = filter.getLabels();
			for (int i = 0; i < filterCount; i++)
				modes[5 + i] = getString(R.string.ChartLblTable) + ", " + labels[i];
		}
		modeSpinner.setAdapter(UiHelper.createSpinnerAdapterArray(this, modes));

		final LinearLayout labelsLayout2 = new LinearLayout(this);
		labelsLayout2.addView(modeSpinner, lpc);
		labelsLayout2.addView(UiHelper.createRightTextRes(this, R.string.ChartLblFreqPoints), lpr);
		pointsEdit = UiHelper.createInputEdit(this, 3);
		pointsEdit.setHint("\u2264 10000");
		labelsLayout2.addView(pointsEdit, new LinearLayout.LayoutParams(0, mp, 0.3F));
		layout.addView(labelsLayout2);
		// Registered before the selection made at the end of onCreate, so that selection reaches
		// showMode and draws the first view.
		modeSpinner.setOnItemSelectedListener(this);

		// chart

		chartView = new ChartView(this);
		layout.addView(chartView, new LinearLayout.LayoutParams(mp, 0, 1.0F));

		final String[] headers = new String[5];
		headers[0] = getString(R.string.DataHdrFrequency);
		headers[1] = getString(R.string.DataHdrGain);
		headers[2] = getString(R.string.DataHdrGainDb);
		headers[3] = getString(R.string.DataHdrPhase);
		headers[4] = getString(R.string.DataHdrImpedance);
		// The five headers match the five cells that showMode writes per row.
		dataTable = new DataTableView(this, headers);
		layout.addView(dataTable, new LinearLayout.LayoutParams(mp, 0, 1.0F));

		// register listeners and populate inputs
		setContentView(layout);
		// Listeners are attached after setContentView, once the whole tree exists.
		minEdit.setOnFocusChangeListener(this);
		maxEdit.setOnFocusChangeListener(this);
		minEdit.setOnKeyListener(this);
		maxEdit.setOnKeyListener(this);
		minEdit.setOnEditorActionListener(this);
		maxEdit.setOnEditorActionListener(this);
		populateInputs();
		// The saved index is clamped to the available entries, so a saved 7 with one port (6
		// entries) becomes 5.
		modeSpinner.setSelection(Math.max(0, Math.min(modeSpinner.getCount() - 1, settings.filterIndex)));
		// finish
		layout.setFocusableInTouchMode(true);
		layout.requestFocus();
	}

	@Override
	public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_DONE)
			if (v == minEdit || v == maxEdit)
				applyFreqRange();
		// Returns false so the input method's default DONE handling still runs.
		return false;
	}

	@Override
	public final void onFocusChange(View v, boolean hasFocus) {
		if (v == minEdit || v == maxEdit) {
			// Leaving a range field applies the range, just as pressing enter does.
			if (!hasFocus)
				applyFreqRange();
		}
	}

	@Override
	public final void onItemSelected(AdapterView parent, View view, int position, long id) {
		if (parent == modeSpinner)
			showMode(position);
	}

	@Override
	public final void onNothingSelected(AdapterView parent) {
	}

	@Override
	public final boolean onKey(View v, int keyCode, KeyEvent event) {
		// Only key-down is acted on, so one press applies the range once. Enter on a range field
		// is consumed; every other key falls through.
		if (event.getAction() != KeyEvent.ACTION_DOWN)
			return false;
		switch (keyCode) {
			case KeyEvent.KEYCODE_ENTER:
			case KeyEvent.KEYCODE_MEDIA_NEXT:
			case KeyEvent.KEYCODE_NUMPAD_ENTER:
				if (v == minEdit || v == maxEdit) {
					applyFreqRange();
					return true;
				}
				break;
		}
		return false;
	}

}
