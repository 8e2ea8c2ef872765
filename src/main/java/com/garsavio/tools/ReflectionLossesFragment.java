/*
 * Shows the reflection coefficient, return loss, mismatch loss and reflected power share for a
 * typed SWR. onCreateView builds four two-cell result rows through addResultRow and keeps their
 * value cells in fields. resetState then writes the default SWR and runs compute, which checks the
 * input and writes all four cells. The compute button runs compute again; the static formula
 * methods hold no state.
 */
package com.garsavio.tools;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import calc2.AnalysisException;
import calc2.UnitFormatter;
import ui2.UiHelper;

/**
 * Losses of a mismatched line from its SWR: reflection coefficient |Γ| = (SWR - 1)/(SWR + 1),
 * return loss RL = -20·log10|Γ|, mismatch loss ML = -10·log10(1 - |Γ|²) and the reflected power
 * share |Γ|².
 */
public final class ReflectionLossesFragment extends BaseCircuitFragment implements View.OnClickListener {
	private EditText swrEdit = null;
	/**
	 * Value cells of the result table, set once by addResultRow in onCreateView and written only
	 * by compute.
	 */
	private TextView gammaView, returnLossView, mismatchLossView, reflectedView;

	/** |Γ| for the SWR. */
	static double reflectionCoefficient(double swr) {
		// For the default SWR of 2 this gives 1/3.
		return (swr - 1.0) / (swr + 1.0);
	}

	/** Return loss in dB; infinite for a matched line. */
	static double returnLoss(double gamma) {
		// With |Γ| = 1/3 this is about 9.54 dB.
		return -20.0 * Math.log10(gamma);
	}

	/** Mismatch loss in dB. */
	static double mismatchLoss(double gamma) {
		// With |Γ| = 1/3 this is -10·log10(8/9) ≈ 0.51 dB, and 0 dB for a matched line. An SWR so
		// large that |Γ| rounds to exactly 1.0, such as 1e17, makes the argument zero and the
		// result positive infinity.
		return -10.0 * Math.log10(1.0 - gamma * gamma);
	}

	/** Reads the SWR and shows the losses; an SWR below 1 only shows a message. */
	private void compute() {
		try {
			final double swr = UnitFormatter.parseValue(swrEdit.getText().toString());
			// The negated test also rejects NaN. An SWR below 1 would give a negative |Γ|, whose
			// logarithm in returnLoss is NaN.
			if (!(swr >= 1.0) || Double.isInfinite(swr))
				throw new AnalysisException(TheApp.formatString(R.string.SchExMustNotLessThan1, UnitFormatter.formatNumber(1.0)));
			final double gamma = reflectionCoefficient(swr);
			gammaView.setText(UnitFormatter.formatNumber(gamma));
			returnLossView.setText(UnitFormatter.formatDb(returnLoss(gamma)));
			mismatchLossView.setText(UnitFormatter.formatDb(mismatchLoss(gamma)));
			// The reflected share is |Γ|² as a percentage, so 1/9 gives about 11.1%.
			reflectedView.setText(UnitFormatter.formatPercent(gamma * gamma * 100));
		} catch (AnalysisException e) {
			// On an error the four cells keep their previous values.
			UiHelper.showErrorText(getActivity(), e.getMessage());
		} catch (NumberFormatException e) {
			UiHelper.showErrorText(getActivity(), TheApp.getStringById(R.string.CalcMsgInvalidInput));
		}
	}

	@Override
	final void resetState() {
		swrEdit.setText("2");
		compute();
	}

	@Override
	public final void onClick(View v) {
		compute();
		UiHelper.hideKeyboard(getActivity());
	}

	/**
	 * Returns the empty value cell so the caller can keep it in a field; rows appear in the order
	 * of the calls.
	 */
	private TextView addResultRow(Activity ctx, TableLayout table, String symbol) {
		final TextView value = UiHelper.createBorderedText(ctx, "");
		final TableRow row = new TableRow(ctx);
		row.addView(UiHelper.createBorderedText(ctx, symbol));
		row.addView(value);
		table.addView(row);
		return value;
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final Activity ctx = getActivity();
		swrEdit = UiHelper.createInputEdit(ctx, 1);
		final TableLayout table = new TableLayout(ctx);
		table.setStretchAllColumns(true);
		gammaView = addResultRow(ctx, table, "|\u0393|");
		returnLossView = addResultRow(ctx, table, "RL");
		mismatchLossView = addResultRow(ctx, table, "ML");
		reflectedView = addResultRow(ctx, table, "|\u0393|\u00b2");
		// Runs after the result cells exist, since compute writes to them.
		resetState();

		final LinearLayout main = new LinearLayout(ctx);
		main.setOrientation(LinearLayout.VERTICAL);
		final LinearLayout row = new LinearLayout(ctx);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.addView(UiHelper.createRightTextRes(ctx, R.string.CalcHdrSWR));
		row.addView(swrEdit, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		main.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		final Button computeBtn = new Button(ctx);
		computeBtn.setText(R.string.CalcBtnCompute);
		main.addView(computeBtn, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// The table is not in a scroll view; its four rows are laid out below the button.
		main.addView(table, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		computeBtn.setOnClickListener(this);
		// The no-resize mode applies to the whole window and is set each time the view is created.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
		return main;
	}
}
