/*
 * Searches pairs of standard values whose combination falls within a tolerance of a typed target,
 * and lists them. An edit in the focused value or tolerance field, or a change of series, parses
 * the target in the chosen unit and calls updateResults. updateResults runs two searches over the
 * current seriesValues: one on the sum C1 + C2 and one on C1·C2/(C1 + C2). Each search returns its
 * own list sorted by MatchResult ordering, and ResultAdapter shows the concatenation as table rows
 * whose columns line up with a header built in onCreateView.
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
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import calc2.CapacitanceUnit;
import calc2.Solver;
import calc2.UnitFormatter;
import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;
import ui2.UiHelper;

import java.util.ArrayList;
import java.util.Collections;

/**
 * 2個のコンデンサの組み合わせで、目標の容量値に近いものを検索する。
 */
public final class CompoundCapacitorFragment extends BaseCircuitFragment implements TextWatcher, AdapterView.OnItemSelectedListener {

    /* UI */
    private EditText valueInput     = null;
    private Spinner unitSpinner     = null;
    private EditText percentInput   = null;
    private Spinner seriesSpinner   = null;
    private ResultAdapter resultAdapter = null;

    /* 選択中の標準系列の値 */
    private double[] seriesValues = Solver.E24.getValues();

    /**
     * One candidate pair. A negative resistance marks the placeholder row that updateResults adds
     * when nothing matches.
     */
    private static final class MatchResult implements Comparable {
        private MatchResult(double resistance, boolean parallel, double first, double second, double errorPercent) {
            this.resistance = resistance;
            this.parallel = parallel;
            this.first = first;
            this.second = second;
            this.errorPercent = errorPercent;
        }

        @Override
        public int compareTo(Object another) {
            return compareError((MatchResult)another);
        }

        /**
         * Orders by absolute percent error, so +0.5 % and -0.5 % tie. Ties go to the pair whose
         * two values are closer together. Example: errors of 0.2 % and -0.1 % put the -0.1 % pair
         * first.
         */
        public int compareError(MatchResult another) {
            final double absError = Math.abs(errorPercent), absError1 = Math.abs(another.errorPercent);
            final int errComp = Double.compare(absError, absError1);
            if (errComp == 0) {
                final double absDiff = Math.abs(first - second), absDiff1 = Math.abs(another.first - another.second);
                return Double.compare(absDiff, absDiff1);
            }
            return errComp;
        }

        /**
         * Combined value of the pair: the sum when parallel is false, and C1·C2/(C1 + C2) when it
         * is true.
         */
        private final double resistance;
        private final boolean parallel;
        private final double first;
        private final double second;
        /**
         * Signed error in percent of the target; a positive value means the combination exceeds
         * it.
         */
        private final double errorPercent;
    }

    /**
     * 和 C1 + C2 が目標値 targetR から誤差 tolerance[%] 以内となる組み合わせを検索する。
     * @param targetR 目標値
     * @param tolerance 許容差[%]
     * @param seriesRs 用いられる値
     * @return 誤差の小さい順にソートされた組み合わせ
     */
    private ArrayList findSeriesMatches(double targetR, double tolerance, double[] seriesRs) {
        final ArrayList results = new ArrayList(8);
        // The tolerance becomes an absolute limit: a target of 17 with 1 % allows |R - 17| ≤ 0.17.
        final double maxError = tolerance * targetR / 100;
        final double halfTargetR = targetR * 0.5;
        double[] second = new double[2];
        // The loop has no condition and ends only through the break below, taking R1 from
        // iter.previous() on each pass.
        for (Solver.FreqIterator iter = Solver.iterate(targetR, seriesRs); ; ) {
            final double R1 = iter.previous();
            // findBracket gets the exact complement target - R1 and fills second. The do-while
            // reads second from index i - 1 down to 0, so the returned i is used as the number of
            // filled entries.
            int i = Solver.findBracket(targetR - R1, seriesRs, second);
            do {
                i--;
                final double R2 = second[i];
                final double R = R1 + R2;
                // Example: 15 + 2.2 = 17.2 against a target of 17 gives an error of 0.2, about
                // 1.18 %, which a 1 % tolerance rejects.
                final double error = R - targetR;
                final double absError = Math.abs(error);
                if (absError <= maxError) {
                    // Stored with the partner as first, R1 as second and parallel false; the
                    // adapter shows such pairs with the || separator.
                    results.add(new MatchResult(R, false, R2, R1, error / targetR * 100));
                }
            } while (0 < i);
                // 大きい方の値が目標値の半分以下になったら終了する。
                if (R1 <= halfTargetR) {
                    // Once R1 is at most half the target, its partner near target - R1 is at least
                    // as large as R1, so each further pair would have R1 as its smaller value.
                    break;
                }
        }
        // Sorted by compareError through MatchResult.compareTo.
        Collections.sort(results);
        return results;
    }

    /**
     * C1 * C2 / (C1 + C2) が目標値 targetR から誤差 tolerance[%] 以内となる組み合わせを検索する。
     * @param targetR 目標値
     * @param tolerance 許容差[%]
     * @param seriesRs 用いられる値
     * @return 誤差の小さい順にソートされた組み合わせ
     */
    private ArrayList findParallelMatches(double targetR, double tolerance, double[] seriesRs) {
        final ArrayList results = new ArrayList(8);
        final double errorMax = tolerance * targetR / 100;
        final double twiceTargetR = 2 * targetR;
        double[] second = new double[2];
        for (Solver.FreqIterator iter = Solver.iterate(targetR, seriesRs); ; ) {
            final double R1 = iter.next();
            // Exact partner that solves R1·R2/(R1 + R2) = target. For example, a target of 17 and
            // R1 = 20 give 17·20/3 ≈ 113.3, and findBracket supplies the standard values around
            // it.
            final double R2RefValue = targetR * R1 / (R1 - targetR);
            int i = Solver.findBracket(R2RefValue, seriesRs, second);
            do {
                i--;
                final double R2 = second[i];
                // Check: 20 and 110 combine to 2200/130 ≈ 16.92, an error of about -0.45 %.
                final double R = R1 * R2 / (R1 + R2);
                final double error = R - targetR;
                if (Math.abs(error) <= errorMax) {
                    // parallel is true here and R1 is first; the adapter shows such pairs with the
                    // -- separator.
                    results.add(new MatchResult(R, true, R1, R2, error / targetR * 100));
                }
            } while (0 < i);

                // 小さい方の値が目標値の2倍以上になったら終了する。
                if (twiceTargetR <= R1) {
                    // At R1 = 2·target the exact partner is also 2·target, and beyond that the
                    // partner is smaller than R1, so each further pair would have R1 as its larger
                    // value.
                    break;
                }
        }
        Collections.sort(results);
        return results;
    }

    /**
     * 組み合わせを検索して表示する。
     * @param targetR 検索値
     * @param tolerance 許容差[%]
     */
    private void updateResults(double targetR, double tolerance) {
        // The two lists are concatenated, not merged. Every sum result comes before every
        // C1·C2/(C1 + C2) result, and each part is sorted on its own.
        ArrayList values = findSeriesMatches(targetR, tolerance, seriesValues);
        values.addAll(findParallelMatches(targetR, tolerance, seriesValues));
        if (values.isEmpty()) {
            // Placeholder with negative values and an infinite error, which getView turns into a
            // no-solution message.
            values.add(new MatchResult(-1, false, -1, -1, Double.POSITIVE_INFINITY));
        }
        resultAdapter.setResults(values);
    }

    /**
     * リストアダプタ
     */
    private static final class ResultAdapter extends BaseAdapter {
        /**
         * The adapter's own list; setResults refills it from the caller's list instead of keeping
         * that list.
         */
        private final ArrayList results = new ArrayList(0);

        /**
         * 文字列セルを生成する。
         * @param context コンテキスト
         * @param text 文字列
         * @return 生成された TextView
         */
        private static TextView makeCell(Context context, String text) {
            final TextView rv = new TextView(context);
            rv.setSingleLine();
            rv.setGravity(Gravity.CENTER_HORIZONTAL);
            rv.setText(text);
            return rv;
        }

        /**
         * 表示データをセットする。
         * @param m データ集合
         */
        private void setResults(ArrayList m) {
            results.clear();
            results.addAll(m);
            // Tells the ListView to rebuild its rows from the new content.
            notifyDataSetChanged();
        }

        @Override
        public final int getCount() {
            return results.size();
        }

        @Override
        public final MatchResult getItem(int position) {
            return (MatchResult)results.get(position);
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            final Context context = parent.getContext();
            final MatchResult m = (MatchResult)getItem(position);
            // Only the placeholder has a negative value, so this row is a single message cell.
            if (m.resistance < 0) {
                    return makeCell(context, context.getString(R.string.CalcMsgNoSolution));
            }

            // Weights 1, 2, 1 and 1 match the column widths of the header row built in
            // onCreateView.
            final LinearLayout.LayoutParams equalLP = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
            final LinearLayout.LayoutParams doubleLP = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 2.0f);
            LinearLayout rv = new LinearLayout(context);
            rv.addView(makeCell(context, UnitFormatter.formatFaradsCompact(m.resistance)), equalLP);
            rv.addView(
                makeCell(context, UnitFormatter.formatFaradsCompact(m.first) + (m.parallel ? " -- " : " || ") + UnitFormatter.formatFaradsCompact(m.second)),
                doubleLP
            );
            // Shows the ratio second / first; when first is not positive, the infinity sign is
            // shown instead of dividing.
            rv.addView(makeCell(context, m.first > 0 ? UnitFormatter.formatNumber(m.second / m.first) : "\u221e"), equalLP);
            rv.addView(makeCell(context, UnitFormatter.formatSignedPercent(m.errorPercent)), equalLP);
            return rv;
        }
    }

    @Override
    final void resetState() {
        // Restores a 1 % tolerance, the nF unit and the E24 series. Selections are set without
        // animation, and the value text is left as it is.
        percentInput.setText("1");
        unitSpinner.setSelected(false);
        unitSpinner.setSelection(CapacitanceUnit.nF.ordinal(), false);
        Solver initialValues = Solver.E24;
        seriesValues = initialValues.getValues();
        seriesSpinner.setSelected(false);
        seriesSpinner.setSelection(initialValues.ordinal(), false);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Activity activity = getActivity();
        valueInput = UiHelper.createInputEdit(activity, 1);
        percentInput = UiHelper.createInputEdit(activity, 2);
        unitSpinner = new Spinner(activity);
        unitSpinner.setAdapter(UiHelper.createSpinnerAdapterArray(activity, CapacitanceUnit.values()));
        seriesSpinner = new Spinner(activity);
        seriesSpinner.setAdapter(UiHelper.createSpinnerAdapterArray(activity, Solver.values()));

        LinearLayout sv = new LinearLayout(activity);
        sv.setOrientation(LinearLayout.VERTICAL);

        //      C: [   ] [ pF v ] %: [ 1 ] E24 v
        // -or-
        //      C: [   ] [ pF v ] %: [ 1 ]
        //                      Standard: [ E24 v ]
        LinearLayout search = new LinearLayout(activity);
        // Labels and spinners take their natural width. The value field takes the remaining width,
        // and the tolerance field gets three quarters of that share.
        final LinearLayout.LayoutParams equalLP = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
        final LinearLayout.LayoutParams propLP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        TextView valueLabel = new TextView(activity);
        valueLabel.setText("C:");
        valueLabel.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        search.addView(valueLabel, propLP);
        search.addView(valueInput, equalLP);
        search.addView(unitSpinner, propLP);
        TextView errorLabel = new TextView(activity);
        errorLabel.setText("%:");
        errorLabel.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        search.addView(errorLabel, propLP);
        search.addView(percentInput, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.75f));
        // Wide layouts keep the series spinner on the search row; otherwise it goes on a centred
        // second row.
        if (TheApp.isLandscape() || TheApp.isLargeScreen()) {
            TextView standardLabel = new TextView(activity);
            standardLabel.setText(R.string.CalcLblStandard);
            standardLabel.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            search.addView(standardLabel, propLP);
            search.addView(seriesSpinner, propLP);
            sv.addView(search);
        } else {
            sv.addView(search);
            LinearLayout lower = new LinearLayout(activity);
            TextView standardLabel = new TextView(activity);
            standardLabel.setText(R.string.CalcLblStandard);
            standardLabel.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            lower.addView(standardLabel, propLP);
            lower.addView(seriesSpinner, propLP);
            lower.setGravity(Gravity.CENTER_HORIZONTAL);
            sv.addView(lower);
        }

        LinearLayout resultHeader = new LinearLayout(activity);
        // These header weights must stay in step with the row layout in ResultAdapter.getView.
        resultHeader.addView(UiHelper.createBorderedText(activity, "C"), equalLP);
        resultHeader.addView(UiHelper.createBorderedText(activity, "C1, C2"), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 2.0f));
        resultHeader.addView(UiHelper.createBorderedText(activity, "C2 / C1"), equalLP);
        resultHeader.addView(UiHelper.createBorderedTextRes(activity, R.string.CalcHdrError), equalLP);

        ListView list = new ListView(activity);
        resultAdapter = new ResultAdapter();
        list.setAdapter(resultAdapter);

        sv.addView(resultHeader);
        sv.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));

        percentInput.setHint("\u22645");
        // Set before the text listeners are attached, so this assignment does not start a search.
        valueInput.setText("17");

        // Sets the spinners before their listeners are attached.
        resetState();

        unitSpinner.setOnItemSelectedListener(this);
        seriesSpinner.setOnItemSelectedListener(this);

        valueInput.addTextChangedListener(this);
        percentInput.addTextChangedListener(this);

        // Focus goes to the container, so neither field is focused at start, and afterTextChanged
        // ignores changes until the user focuses one.
        sv.setFocusableInTouchMode(true);
        sv.requestFocus();
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        return sv;
    }

    @Override
    public final void afterTextChanged(Editable s) {
        // Text that fails to parse, such as an empty field, is ignored without a message, and the
        // list keeps its last results.
        try {
            final CapacitanceUnit mu = (CapacitanceUnit)(unitSpinner.getSelectedItem());
            // Only the field that has focus starts a search, so text set from code into an
            // unfocused field does not. The value is scaled by the factor of the selected unit.
            if (s == valueInput.getEditableText() && valueInput.isFocused()) {
                final double value = UnitFormatter.parseScaledValue(s.toString(), mu.getFactor());
                // A zero or negative target leaves the previous results in place.
                if (0 < value) {
                    updateResults(value, Math.abs(UnitFormatter.parseValue(percentInput.getText().toString())));
                }
            } else if (s == percentInput.getEditableText() && percentInput.isFocused()) {
                // The tolerance sign is dropped: -2 searches with 2 %.
                final double percent = Math.abs(UnitFormatter.parseValue(s.toString()));
                final double value = UnitFormatter.parseScaledValue(valueInput.getText().toString(), mu.getFactor());
                if (0 < value) {
                    updateResults(value, percent);
                }
            }
        } catch (NumberFormatException ex) {
        }
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onItemSelected(AdapterView parent, View view, int pos, long id) {
        if (parent == unitSpinner) {
            // A unit change does not search. It moves focus to the value field, so the next edit
            // there searches in the new unit.
            BaseCircuitFragment.focusAndSelectAll(valueInput);
        } else if (parent == seriesSpinner) {
            // The new series takes effect at once, and the search re-runs with the current inputs.
            seriesValues = ((Solver)parent.getSelectedItem()).getValues();
            try {
                final double value = UnitFormatter.parseScaledValue(valueInput.getText().toString(), ((CapacitanceUnit)unitSpinner.getSelectedItem()).getFactor());
                if (0 < value) {
                    updateResults(value, Math.abs(UnitFormatter.parseValue(percentInput.getText().toString())));
                }
            } catch (NumberFormatException ex) {
            }
        }
    }

    @Override
    public final void onNothingSelected(AdapterView parent) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
