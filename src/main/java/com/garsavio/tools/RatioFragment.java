/*
 * Lists resistor pairs from a standard series whose ratio comes close to a typed ratio. The
 * compute button, a new series choice and resetState all run compute, which parses and checks the
 * ratio. findPairs then builds one candidate per series value and keeps those with the smallest
 * absolute error, and showPairs rebuilds the table from them. The three view fields are set in
 * onCreateView and must exist before resetState runs, because compute reads the edit box and
 * spinner and writes the table.
 */
package com.garsavio.tools;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import java.util.ArrayList;
import java.util.Collections;

import calc2.AnalysisException;
import calc2.Solver;
import calc2.UnitFormatter;
import ui2.UiHelper;

/**
 * Finds pairs of standard values R1, R2 of the chosen E-series whose ratio R2/R1 comes closest to
 * the wanted ratio. R1 runs over one decade of the series; R2 is the series value nearest to
 * R1 · ratio. The best pairs are listed by rising error.
 */
public final class RatioFragment extends BaseCircuitFragment implements View.OnClickListener, AdapterView.OnItemSelectedListener {
	/** Number of pairs listed. */
	static final int PAIR_COUNT = 10;

	private EditText ratioEdit = null;
	private Spinner seriesSpinner = null;
	private TableLayout table = null;

	/** One candidate pair; error is R2/(R1 · ratio) - 1. */
	static final class Pair implements Comparable<Pair> {
		final double r1, r2, error;

		Pair(double r1, double r2, double error) {
			this.r1 = r1;
			this.r2 = r2;
			this.error = error;
		}

		@Override
		public int compareTo(Pair other) {
			// Compares absolute errors, so a pair 1% high and one 1% low tie; Collections.sort is
			// stable, so tied pairs keep the order of the series values.
			return Double.compare(Math.abs(error), Math.abs(other.error));
		}
	}

	/** The best pairs for ratio R2/R1 in the series, smallest absolute error first. */
	static ArrayList<Pair> findPairs(double ratio, Solver series) {
		final ArrayList<Pair> pairs = new ArrayList<>();
		for (double r1 : series.getValues()) {
			final double r2 = Solver.roundToSeries(r1 * ratio, series.getValues());
			// The error is relative: with ratio 2, R1 = 1.0 and a returned R2 of 2.2, the error is
			// 2.2 / 2.0 - 1 = 0.1, which the table shows as 10 percent.
			pairs.add(new Pair(r1, r2, r2 / (r1 * ratio) - 1.0));
		}
		Collections.sort(pairs);
		// With fewer than PAIR_COUNT series values every pair is kept, and an empty series gives
		// an empty list. The copy detaches the result from the sorted list's subList view.
		return new ArrayList<>(pairs.subList(0, Math.min(PAIR_COUNT, pairs.size())));
	}

	/** Reads the ratio and fills the table; a ratio that is not positive only shows a message. */
	private void compute() {
		try {
			final double ratio = UnitFormatter.parseValue(ratioEdit.getText().toString());
			// The negated test also rejects NaN, since every comparison with NaN is false, as well
			// as zero and negative ratios.
			if (!(ratio > 0) || Double.isInfinite(ratio))
				throw new AnalysisException(TheApp.getStringById(R.string.CalcMsgInvalidInput));
			// The cast holds because the spinner adapter is filled from Solver.values().
			showPairs(findPairs(ratio, (Solver) seriesSpinner.getSelectedItem()));
		} catch (AnalysisException e) {
			// On either error the table keeps its previous rows, since showPairs is not reached.
			UiHelper.showErrorText(getActivity(), e.getMessage());
		} catch (NumberFormatException e) {
			UiHelper.showErrorText(getActivity(), TheApp.getStringById(R.string.CalcMsgInvalidInput));
		}
	}

	private void showPairs(ArrayList<Pair> pairs) {
		final Activity ctx = getActivity();
		// Clearing first makes each call replace the whole table, header included.
		table.removeAllViews();
		final TableRow header = new TableRow(ctx);
		header.addView(UiHelper.createBorderedText(ctx, "R1"));
		header.addView(UiHelper.createBorderedText(ctx, "R2"));
		header.addView(UiHelper.createBorderedText(ctx, "R2/R1"));
		header.addView(UiHelper.createBorderedTextRes(ctx, R.string.CalcHdrError));
		table.addView(header);
		for (Pair p : pairs) {
			final TableRow row = new TableRow(ctx);
			row.addView(UiHelper.createBorderedText(ctx, UnitFormatter.formatNumber(p.r1)));
			row.addView(UiHelper.createBorderedText(ctx, UnitFormatter.formatNumber(p.r2)));
			// This ratio is recomputed from the pair, so it is the achieved R2/R1 rather than the
			// typed ratio.
			row.addView(UiHelper.createBorderedText(ctx, UnitFormatter.formatNumber(p.r2 / p.r1)));
			row.addView(UiHelper.createBorderedText(ctx, UnitFormatter.formatSignedPercent(p.error * 100)));
			table.addView(row);
		}
	}

	@Override
	final void resetState() {
		ratioEdit.setText("2");
		// The spinner position equals the enum ordinal because the adapter lists Solver.values()
		// in order; false skips the selection animation.
		seriesSpinner.setSelection(Solver.E24.ordinal(), false);
		compute();
	}

	@Override
	public final void onClick(View v) {
		compute();
		UiHelper.hideKeyboard(getActivity());
	}

	@Override
	public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		compute();
	}

	@Override
	public final void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final Activity ctx = getActivity();
		ratioEdit = UiHelper.createInputEdit(ctx, 1);
		seriesSpinner = new Spinner(ctx);
		seriesSpinner.setAdapter(UiHelper.createSpinnerAdapterArray(ctx, Solver.values()));
		table = new TableLayout(ctx);
		table.setStretchAllColumns(true);
		// Runs after the three fields exist but before the listeners are attached below.
		resetState();

		final LinearLayout main = new LinearLayout(ctx);
		main.setOrientation(LinearLayout.VERTICAL);
		final LinearLayout row = new LinearLayout(ctx);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.addView(UiHelper.createRightTextRes(ctx, R.string.ToolRatio));
		row.addView(ratioEdit, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		row.addView(UiHelper.createRightTextRes(ctx, R.string.CalcLblStandard));
		row.addView(seriesSpinner);
		main.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		final Button computeBtn = new Button(ctx);
		computeBtn.setText(R.string.CalcBtnCompute);
		main.addView(computeBtn, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		final ScrollView scroll = new ScrollView(ctx);
		scroll.addView(table);
		// Zero height with weight 1 lets the scrolling table take whatever height the input row
		// and button leave.
		main.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

		computeBtn.setOnClickListener(this);
		seriesSpinner.setOnItemSelectedListener(this);
		// This mode is set on the whole window each time the view is created.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
		return main;
	}
}
