/*
 * Finds pairs of values from a standard series whose parallel or series combination comes within a
 * percentage tolerance of a target inductance, and lists them in a table. An edit to the focused
 * inductance or tolerance field, or a change of series, parses both inputs and calls showMatches.
 * showMatches joins the separately sorted parallel and series candidates and hands them to
 * ResultAdapter. The chosen series' values live in seriesValues, which resetState and the series
 * spinner replace. onCreateView must run first, since every callback reads the fields and the
 * adapter it creates.
 */
package com.garsavio.tools;

import android.app.Activity;
import android.content.Context;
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
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;
import calc2.InductanceUnit;
import calc2.Solver;
import calc2.UnitFormatter;
import ui2.UiHelper;

import java.util.ArrayList;
import java.util.Collections;

public final class CompoundInductorFragment extends BaseCircuitFragment implements TextWatcher,
		OnItemSelectedListener {

	/**
	 * One candidate pair: its combined inductance, whether it is a series pair, the two component
	 * values and the signed error in percent of the target. A negative combined value marks the
	 * no-solution row.
	 */
	private static final class MatchResult implements Comparable {
		private final double combined, first, second, errorPct;
		private final boolean isSeries;

		private MatchResult(double combined, boolean isSeries, double first, double second, double errorPct) {
			this.combined = combined;
			this.isSeries = isSeries;
			this.first = first;
			this.second = second;
			this.errorPct = errorPct;
		}

		@Override
		public int compareTo(Object another) {
			MatchResult o = (MatchResult) another;
			// Orders by absolute error first, so a -0.5 % match sorts before a +1 % one.
			int cmp = Double.compare(Math.abs(errorPct), Math.abs(o.errorPct));
			if (cmp != 0)
				return cmp;
			// Equal errors go to the pair whose two values lie closest together, so 20 and 20
			// sorts before 12 and 60.
			cmp = Double.compare(Math.abs(first - second), Math.abs(o.first - o.second));
			return cmp;
		}
	}

	/**
	 * Draws results as rows of four weighted columns: combined value, the pair, the L2/L1 ratio
	 * and the error.
	 */
	private static final class ResultAdapter extends BaseAdapter {
		private final ArrayList<MatchResult> results =
				new ArrayList<CompoundInductorFragment.MatchResult>(0);

		private static TextView makeLabel(Context ctx, String text) {
			TextView tv = new TextView(ctx);
			tv.setSingleLine();
			tv.setGravity(Gravity.CENTER_HORIZONTAL);
			tv.setText(text);
			return tv;
		}

		/**
		 * Copies the caller's entries into the adapter's own list, then tells the ListView to
		 * redraw.
		 */
		private void setResults(ArrayList<MatchResult> results) {
			this.results.clear();
			this.results.addAll(results);
			notifyDataSetChanged();
		}

		@Override
		public MatchResult getItem(int position) {
			return results.get(position);
		}

		@Override
		public int getCount() {
			return results.size();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Context context = parent.getContext();

			MatchResult value = results.get(position);

			// The sentinel row from showMatches, with combined -1, becomes a single no-solution
			// label.
			if (value.combined < 0)
				return makeLabel(context, context.getString(R.string.CalcMsgNoSolution));

			LinearLayout.LayoutParams lp1 =
					new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
			LinearLayout.LayoutParams lp2 =
					new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 2f);

			LinearLayout res = new LinearLayout(context);
			res.addView(makeLabel(context, UnitFormatter.formatHenrysCompact(value.combined)), lp1);

			// The separator shows the topology: " -- " for series, " || " for parallel.
			res.addView(makeLabel(context, UnitFormatter.formatHenrysCompact(value.first)
					+ (value.isSeries ? " -- " : " || ")
			+ UnitFormatter.formatHenrysCompact(value.second)), lp2);

			String res2;
			// Ratio is second over first; a first value of zero or less shows the infinity sign
			// instead of dividing.
			if (value.first > 0)
				res2 = UnitFormatter.formatNumber(value.second / value.first);
			else
				res2 = "\u221E";
			res.addView(makeLabel(context, res2), lp1);
			res.addView(makeLabel(context, UnitFormatter.formatSignedPercent(value.errorPct)), lp1);

			return res;
		}

	}

	/**
	 * Values of the selected standard series; replaced by resetState and the series spinner, and
	 * read by showMatches.
	 */
	private double[] seriesValues = Solver.E24.getValues();

	private EditText inductanceField;
	private Spinner inductanceUnitSpinner;

	private EditText toleranceField;
	private Spinner seriesSpinner;
	private ResultAdapter resultAdapter;

	@Override
	public void afterTextChanged(Editable s) {
		// An unparsable entry throws NumberFormatException, which is swallowed, so the list keeps
		// its last results.
		try {
			// Both branches parse both inputs; the focus check lets only text in the focused field
			// start a search.
			if (s == inductanceField.getEditableText() && inductanceField.isFocused()) {
				InductanceUnit inductanceUnit =
						(InductanceUnit) inductanceUnitSpinner.getSelectedItem();
				double ls = UnitFormatter.parseScaledValue(s.toString(), inductanceUnit.getFactor());
				// A non-positive inductance starts no search; a negative tolerance is made
				// positive by Math.abs.
				if (ls > 0)
					showMatches(ls, Math.abs(UnitFormatter.parseValue(toleranceField.getText().toString())));
			} else if (s == toleranceField.getEditableText() && toleranceField.isFocused()) {
				double val = Math.abs(UnitFormatter.parseValue(s.toString()));
				InductanceUnit ls = (InductanceUnit) inductanceUnitSpinner.getSelectedItem();
				double ls2 = UnitFormatter.parseScaledValue(inductanceField.getText().toString(), ls.getFactor());
				if (ls2 > 0)
					showMatches(ls2, val);
			}
		} catch (NumberFormatException e) {
			// ignore
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	// parallel pairs: the first value runs upwards from the target up to twice the target
	private ArrayList<MatchResult> collectUpperMatches(double targetInductance,
			double toleranceInductance, double[] series) {
		ArrayList<MatchResult> results = new ArrayList<MatchResult>(8);
		// Converts the percent tolerance to henrys: 1 % of a 10 mH target allows ±0.1 mH.
		double errorTolerance = toleranceInductance * targetInductance / 100.;
		// Stopping at twice the target still covers every pair: at la = 2L the exact partner lb is
		// also 2L, so larger la values only mirror pairs already seen.
		final double maxCover = 2 * targetInductance;
		double[] ai_bi = new double[2];
		Solver.FreqIterator upperIterator = Solver.iterate(targetInductance, series);
		double la;
		do {
			la = upperIterator.next();
			// Exact partner from 1/L = 1/la + 1/lb; target 10 and la 12 give lb = 120 / 2 = 60,
			// which findBracket then matches to nearby series values.
			double lb = la * targetInductance / (la - targetInductance);
			// The return value serves as the count of entries filled in ai_bi, tried from the last
			// one down to index 0.
			int alts = Solver.findBracket(lb, series, ai_bi);
			do {
				--alts;
				lb = ai_bi[alts];
				double combined = la * lb / (la + lb);
				double error = combined - targetInductance;
				// The negated <= also skips a NaN error, since NaN fails every comparison.
				if (!(Math.abs(error) <= errorTolerance))
					continue;
				// isSeries false marks a parallel pair, and the error is stored as a percent of
				// the target.
				results.add(new MatchResult(combined, false, la, lb, error / targetInductance
						* 100));
			} while (alts > 0);
			if (!(la < maxCover))
				break;
		} while (true);

		// Sorted on its own; showMatches appends the series list after it, so all parallel matches
		// come before the series ones.
		Collections.sort(results);
		return results;
	}

	// series pairs: the second value runs downwards from the target to half the target
	private ArrayList<MatchResult> collectLowerMatches(double targetInductance,
			double toleranceInductance, double[] series) {
		ArrayList<MatchResult> results = new ArrayList<MatchResult>(8);
		double errorTolerance = toleranceInductance * targetInductance / 100.;
		// By symmetry the search can stop at half the target: at lb = L/2 the partner la is also
		// L/2.
		final double minCover = targetInductance * .5;
		double[] ai_bi = new double[2];
		Solver.FreqIterator lowerIterator = Solver.iterate(targetInductance, series);
		double lb;
		do {
			lb = lowerIterator.previous();
			// Exact partner for la + lb = L; target 10 and lb 8 give la = 2, which is then matched
			// to nearby series values as in the parallel search.
			double la = targetInductance - lb;
			int alts = Solver.findBracket(la, series, ai_bi);
			do {
				--alts;
				la = ai_bi[alts];
				double combined = la + lb;
				double error = combined - targetInductance;
				if (!(Math.abs(error) <= errorTolerance))
					continue;
				results.add(new MatchResult(combined, true, la, lb, error / targetInductance
						* 100));
			} while (alts > 0);
			if (!(lb > minCover))
				break;
		} while (true);

		Collections.sort(results);
		return results;
	}

	private void showMatches(double targetInductance, double toleranceInductance) {
		ArrayList<MatchResult> candidates = collectUpperMatches(targetInductance,
				toleranceInductance, this.seriesValues);
		candidates.addAll(collectLowerMatches(targetInductance, toleranceInductance,
				this.seriesValues));

		// An empty list gets a sentinel with combined -1 and infinite error, which the adapter
		// draws as the no-solution message.
		if (candidates.isEmpty())
			candidates.add(new MatchResult(-1, false, -1, -1, Double.POSITIVE_INFINITY));

		resultAdapter.setResults(candidates);
	}

	@Override
	final void resetState() {
		// Default tolerance of 1 %; onCreateView attaches the text listeners only after calling
		// this, so at creation it starts no search.
		toleranceField.setText("1");

		// default unit
		this.inductanceUnitSpinner.setSelected(false);
		// The false argument turns off the selection animation.
		this.inductanceUnitSpinner.setSelection(InductanceUnit.mH.ordinal(), false);

		// default series
		Solver series = Solver.E24;
		// seriesValues is set here directly, so a search that runs before the spinner callback
		// already uses E24.
		this.seriesValues = series.getValues();
		this.seriesSpinner.setSelected(false);
		this.seriesSpinner.setSelection(series.ordinal(), false);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// A unit change only moves focus to the inductance field and does not search again.
		if (parent == this.inductanceUnitSpinner) {
			focusAndSelectAll(inductanceField);
		} else if (parent == this.seriesSpinner) {
			Solver series = (Solver) parent.getSelectedItem();
			// Updates seriesValues first, then reruns the search on the current inputs with the
			// same parsing as afterTextChanged.
			seriesValues = series.getValues();

			try {
				InductanceUnit inductanceUnit =
						(InductanceUnit) inductanceUnitSpinner.getSelectedItem();
				double ls = UnitFormatter.parseScaledValue(inductanceField.getText().toString(),
						inductanceUnit.getFactor());
				if (ls > 0)
					showMatches(ls, Math.abs(UnitFormatter.parseValue(toleranceField.getText().toString())));
			} catch (NumberFormatException e) {
				// ignore
			}
		}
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
		inductanceField = UiHelper.createInputEdit(ctx, 1);
		toleranceField = UiHelper.createInputEdit(ctx, 2);

		inductanceUnitSpinner = new Spinner(ctx);
		inductanceUnitSpinner.setAdapter(UiHelper.createSpinnerAdapterArray(ctx,
				InductanceUnit.values()));
		seriesSpinner = new Spinner(ctx);
		seriesSpinner.setAdapter(UiHelper.createSpinnerAdapterArray(ctx,
				Solver.values()));

		LinearLayout content = new LinearLayout(ctx);

		content.setOrientation(LinearLayout.VERTICAL);

		LinearLayout inputGroup = new LinearLayout(ctx);
		LinearLayout.LayoutParams lp1 =
				new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f);
		LinearLayout.LayoutParams lp2 =
				new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);

		TextView tv = new TextView(ctx);
		tv.setText("L:");
		tv.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
		inputGroup.addView(tv, lp2);

		inputGroup.addView(inductanceField, lp1);
		inputGroup.addView(inductanceUnitSpinner, lp2);

		tv = new TextView(ctx);
		tv.setText("%:");
		tv.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
		inputGroup.addView(tv, lp2);
		inputGroup.addView(toleranceField, new LinearLayout.LayoutParams(0,
				LayoutParams.MATCH_PARENT, 0.75f));

		// Landscape or large screens keep the series selector in the input row; otherwise it goes
		// into a second, centred row.
		if (TheApp.isLandscape() || TheApp.isLargeScreen()) {
			tv = new TextView(ctx);
			tv.setText(R.string.CalcLblStandard);
			tv.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
			inputGroup.addView(tv, lp2);
			inputGroup.addView(seriesSpinner, lp2);
		} else {
			content.addView(inputGroup);
			inputGroup = new LinearLayout(ctx);
			tv = new TextView(ctx);
			tv.setText(R.string.CalcLblStandard);
			tv.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
			inputGroup.addView(tv, lp2);
			inputGroup.addView(seriesSpinner, lp2);
			inputGroup.setGravity(Gravity.CENTER_HORIZONTAL);
		}

		content.addView(inputGroup);

		LinearLayout headrow = new LinearLayout(ctx);
		// Header weights 1, 2, 1, 1 match the row weights in ResultAdapter.getView, so the columns
		// line up.
		headrow.addView(UiHelper.createBorderedText(ctx, "L"), lp1);
		headrow.addView(UiHelper.createBorderedText(ctx, "L1, L2"), new LinearLayout.LayoutParams(0,
				LayoutParams.WRAP_CONTENT, 2f));
		headrow.addView(UiHelper.createBorderedText(ctx, "L2 / L1"), lp1);
		headrow.addView(UiHelper.createBorderedTextRes(ctx, R.string.CalcHdrError), lp1);
		content.addView(headrow);

		ListView listView = new ListView(ctx);
		resultAdapter = new ResultAdapter();
		listView.setAdapter(resultAdapter);
		content.addView(listView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

		toleranceField.setHint("\u22645");
		// Starting inductance of 17 in the mH unit that resetState selects; it is set before the
		// listeners are attached, so it starts no search by itself.
		inductanceField.setText("17");

		resetState();

		inductanceUnitSpinner.setOnItemSelectedListener(this);
		seriesSpinner.setOnItemSelectedListener(this);

		inductanceField.addTextChangedListener(this);
		toleranceField.addTextChangedListener(this);

		// The container takes focus, so neither edit field is focused at start.
		content.setFocusableInTouchMode(true);
		content.requestFocus();
		// The window is not resized when the soft keyboard opens.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
		return content;
	}
}
