/*
 * Searches for pairs of standard resistor values whose parallel or series combination comes within
 * a tolerance of a target resistance, and lists the pairs in a ListView. An edit to the resistance
 * or tolerance field, or a change of series, parses both inputs and calls updateResults.
 * updateResults gathers the parallel pairs and then the series pairs, each list sorted by error,
 * and hands them to SolutionAdapter. The chosen series is held in seriesValues, which both
 * searches share. onCreateView has to build every view before resetState or any listener runs.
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
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import calc2.ResistanceUnit;
import calc2.Solver;
import calc2.UnitFormatter;
import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;
import ui2.UiHelper;

import java.util.ArrayList;
import java.util.Collections;

public final class CompoundResistorFragment extends BaseCircuitFragment
        implements TextWatcher, OnItemSelectedListener {
    /**
     * One result row: the combined resistance, the two resistors, a flag that getView uses to pick
     * the separator, and the signed error in percent of the target.
     */
    private static final class ResultCandidate implements Comparable<ResultCandidate> {
        private final double resultValue;
        private final boolean parallel;
        private final double r1;
        private final double r2;
        private final double errorPercent;

        private ResultCandidate(double resultValue, boolean parallel, double r1, double r2, double errorPercent) {
            this.resultValue = resultValue;
            this.parallel = parallel;
            this.r1 = r1;
            this.r2 = r2;
            this.errorPercent = errorPercent;
        }

        /**
         * Natural order is the error order, so Collections.sort in both searches uses
         * compareByError.
         */
        @Override
        public int compareTo(ResultCandidate other) {
            return compareByError(other);
        }

        // Smallest absolute error first, then the pair with the closest values.
        public final int compareByError(ResultCandidate other) {
            // For example, errors of -0.5% and +0.3% compare as 0.5 against 0.3, so the +0.3% pair
            // sorts first whatever its sign.
            final int errorComparison = Double.compare(Math.abs(this.errorPercent), Math.abs(other.errorPercent));
            if (errorComparison != 0) {
                return errorComparison;
            }
            return Double.compare(Math.abs(this.r1 - this.r2), Math.abs(other.r1 - other.r2));
        }
    }

    /**
     * Shows the candidates as rows of four weighted labels; setItems copies the given list into
     * its own and notifies the ListView.
     */
    private static final class SolutionAdapter extends BaseAdapter {
        private final ArrayList items = new ArrayList(0);

        private SolutionAdapter() {
        }

        private static TextView createLabel(Context context, String text) {
            TextView label = new TextView(context);
            label.setSingleLine();
            label.setGravity(Gravity.CENTER_HORIZONTAL);
            label.setText(text);
            return label;
        }

        private void setItems(ArrayList items) {
            this.items.clear();
            this.items.addAll(items);
            notifyDataSetChanged();
        }

        @Override
        public final ResultCandidate getItem(int position) {
            return (ResultCandidate) this.items.get(position);
        }

        @Override
        public final int getCount() {
            return this.items.size();
        }

        @Override
        public final long getItemId(int position) {
            return (long) position;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            Context context = parent.getContext();
            ResultCandidate item = (ResultCandidate) this.items.get(position);
            // A negative value marks the "no solution" placeholder entry.
            if (item.resultValue < 0.0) {
                return createLabel(context, context.getString(R.string.CalcMsgNoSolution));
            }

            // -2 is LayoutParams.WRAP_CONTENT. The weights 1, 2, 1, 1 match the header row built
            // in onCreateView, so the columns line up.
            LayoutParams mediumWeight = new LayoutParams(0, -2, 1.0f);
            LayoutParams heavyWeight = new LayoutParams(0, -2, 2.0f);
            LinearLayout row = new LinearLayout(context);
            row.addView(createLabel(context, UnitFormatter.formatResistanceCompact(item.resultValue)), mediumWeight);
            // Rows built with the flag set to true show " -- " between the two values, and all
            // other rows show " || ".
            String separator = item.parallel ? " -- " : " || ";
            row.addView(createLabel(context, UnitFormatter.formatResistanceCompact(item.r1)
                    + separator
                    + UnitFormatter.formatResistanceCompact(item.r2)), heavyWeight);
            // Ratio R2 / R1, with the infinity sign when R1 is not positive.
            String ratioText = item.r1 > 0.0 ? UnitFormatter.formatNumber(item.r2 / item.r1) : "\u221e";
            row.addView(createLabel(context, ratioText), mediumWeight);
            row.addView(createLabel(context, UnitFormatter.formatSignedPercent(item.errorPercent)), mediumWeight);
            return row;
        }
    }

    private EditText inputField;
    private Spinner unitSpinner;
    private Spinner seriesSpinner;
    private EditText tolerancePercent;
    private SolutionAdapter resultAdapter;
    /**
     * Standard values used by both searches; it is replaced by resetState and by a change in
     * seriesSpinner.
     */
    private double[] seriesValues = Solver.E24.getValues();

    /**
     * Restores a 1% tolerance, kΩ units and the E24 series, leaving the resistance text as it is.
     * seriesValues is assigned directly as well as through the spinner, so the next search uses
     * E24 even if no onItemSelected callback follows.
     */
    @Override
    final void resetState() {
        this.tolerancePercent.setText("1");
        this.unitSpinner.setSelected(false);
        this.unitSpinner.setSelection(ResistanceUnit.kOhm.ordinal(), false);
        final Solver defaultSeries = Solver.E24;
        this.seriesValues = defaultSeries.getValues();
        this.seriesSpinner.setSelected(false);
        this.seriesSpinner.setSelection(defaultSeries.ordinal(), false);
    }

    /**
     * Parallel pairs come first, then series pairs, and each half is sorted separately, so the
     * list has no single overall order. When neither search finds a pair, one entry with negative
     * values is added, and getView shows it as the no-solution message.
     */
    private void updateResults(double targetResistance, double tolerancePercent) {
        final ArrayList candidates = collectUpperCandidates(targetResistance, tolerancePercent, this.seriesValues);
        candidates.addAll(collectLowerCandidates(targetResistance, tolerancePercent, this.seriesValues));
        if (candidates.isEmpty()) {
            candidates.add(new ResultCandidate(-1.0, false, -1.0, -1.0, Double.POSITIVE_INFINITY));
        }
        this.resultAdapter.setItems(candidates);
    }

    // Parallel pairs: walks R1 upwards from the target and matches the nearest standard R2.
    private ArrayList collectUpperCandidates(double targetResistance, double tolerancePercent, double[] seriesValues) {
        final ArrayList candidates = new ArrayList(8);
        // Allowed deviation in ohms: for a 17 kΩ target at 1%, 1 * 17000 / 100 = 170 Ω.
        final double maxError = tolerancePercent * targetResistance / 100.0;
        // At R1 = 2R the ideal R2 also equals 2R, and beyond that it falls below 2R, so further R1
        // values would only repeat pairs with the roles swapped; the do-while still evaluates the
        // first R1 at or above this bound.
        final double upperBound = 2.0 * targetResistance;
        final double[] lowerSeriesTmp = new double[2];
        double seriesR1;

        final Solver.FreqIterator iterator = Solver.iterate(targetResistance, seriesValues);
        do {
            seriesR1 = iterator.next();
            // Solves 1/R = 1/R1 + 1/R2 for R2: with R = 17 kΩ and R1 = 18 kΩ, R2 = 17 * 18 / (18 -
            // 17) = 306 kΩ.
            double targetR2 = targetResistance * seriesR1 / (seriesR1 - targetResistance);
            // findBracket fills lowerSeriesTmp and returns how many entries to test; the loop
            // reads them from the highest index down to 0 and relies on at least one.
            int parallelCount = Solver.findBracket(targetR2, seriesValues, lowerSeriesTmp);
            while (true) {
                parallelCount--;
                double seriesR2 = lowerSeriesTmp[parallelCount];
                double parallel = seriesR1 * seriesR2 / (seriesR1 + seriesR2);
                double error = parallel - targetResistance;
                if (Math.abs(error) <= maxError) {
                    // A pair is kept only within maxError; its flag is false, so getView shows it
                    // with the " || " separator.
                    candidates.add(new ResultCandidate(parallel, false, seriesR1, seriesR2, error / targetResistance * 100.0));
                }
                if (parallelCount <= 0) {
                    break;
                }
            }
        } while (seriesR1 < upperBound);

        Collections.sort(candidates);
        return candidates;
    }

    // Series pairs: walks one resistor downwards from the target and matches the nearest standard remainder.
    private ArrayList collectLowerCandidates(double targetResistance, double tolerancePercent, double[] seriesValues) {
        final ArrayList candidates = new ArrayList(8);
        final double maxError = tolerancePercent * targetResistance / 100.0;
        // Stops once the walked value drops to R / 2, where the remainder also reaches R / 2;
        // smaller values would only repeat the pairs in reverse.
        final double lowerBound = 0.5 * targetResistance;
        final double[] parallelSeriesTmp = new double[2];
        double parallelR2;

        final Solver.FreqIterator iterator = Solver.iterate(targetResistance, seriesValues);
        do {
            parallelR2 = iterator.previous();
            // Remainder the other resistor must supply: for 17 kΩ and a walked value of 16 kΩ it
            // is 1 kΩ, and 1 kΩ + 16 kΩ gives exactly 17 kΩ with 0% error.
            double targetSeries = targetResistance - parallelR2;
            int candidateCount = Solver.findBracket(targetSeries, seriesValues, parallelSeriesTmp);
            while (true) {
                candidateCount--;
                double seriesResistor = parallelSeriesTmp[candidateCount];
                double combined = seriesResistor + parallelR2;
                double error = combined - targetResistance;
                if (Math.abs(error) <= maxError) {
                    // Stored with the matched remainder as r1 and the walked value as r2, so the
                    // ratio column shows walked value / remainder.
                    candidates.add(new ResultCandidate(combined, true, seriesResistor, parallelR2, error / targetResistance * 100.0));
                }
                if (candidateCount <= 0) {
                    break;
                }
            }
        } while (parallelR2 > lowerBound);

        Collections.sort(candidates);
        return candidates;
    }

    /**
     * Only an edit made while its field has focus starts a search, so text set into an unfocused
     * field, for example by resetState, does not recompute. Both branches read the other field's
     * current text, scale the resistance by the selected unit's factor and use the absolute value
     * of the tolerance.
     */
    @Override
    public final void afterTextChanged(Editable editedText) {
        // Partly typed numbers throw NumberFormatException, which is swallowed, so the list keeps
        // its last results.
        try {
            if (editedText == this.inputField.getEditableText() && this.inputField.isFocused()) {
                double targetResistance = UnitFormatter.parseScaledValue(
                        editedText.toString(),
                        ((ResistanceUnit) this.unitSpinner.getSelectedItem()).getFactor());
                // A zero or negative resistance leaves the previous results in place.
                if (targetResistance > 0.0) {
                    updateResults(targetResistance, Math.abs(UnitFormatter.parseValue(this.tolerancePercent.getText().toString())));
                }
            } else if (editedText == this.tolerancePercent.getEditableText() && this.tolerancePercent.isFocused()) {
                double tolerancePercent = Math.abs(UnitFormatter.parseValue(editedText.toString()));
                double targetResistance = UnitFormatter.parseScaledValue(
                        this.inputField.getText().toString(),
                        ((ResistanceUnit) this.unitSpinner.getSelectedItem()).getFactor());
                if (targetResistance > 0.0) {
                    updateResults(targetResistance, tolerancePercent);
                }
            }
        } catch (NumberFormatException ignored) {
        }
    }

    /**
     * Only afterTextChanged reacts to text; this callback and onTextChanged exist because
     * TextWatcher requires them.
     */
    @Override
    public final void beforeTextChanged(CharSequence text, int start, int before, int count) {
    }

    /**
     * Creates every field and view before resetState, and attaches the listeners only after the
     * initial text and selections have been set.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle icicle) {
        final Activity activity = this.getActivity();
        this.inputField = UiHelper.createInputEdit(activity, 1);
        this.tolerancePercent = UiHelper.createInputEdit(activity, 2);

        this.unitSpinner = new Spinner(activity);
        this.unitSpinner.setAdapter(UiHelper.createSpinnerAdapterArray(activity, ResistanceUnit.values()));
        this.seriesSpinner = new Spinner(activity);
        this.seriesSpinner.setAdapter(UiHelper.createSpinnerAdapterArray(activity, Solver.values()));

        LinearLayout rootLayout = new LinearLayout(activity);
        rootLayout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout inputRow = new LinearLayout(activity);
        LayoutParams inputParams = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f);
        LayoutParams labelParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);

        TextView resistanceLabel = new TextView(activity);
        resistanceLabel.setText("R:");
        resistanceLabel.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        inputRow.addView(resistanceLabel, labelParams);
        inputRow.addView(this.inputField, inputParams);
        inputRow.addView(this.unitSpinner, labelParams);

        TextView tolerancePercentLabel = new TextView(activity);
        tolerancePercentLabel.setText("%:");
        tolerancePercentLabel.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        inputRow.addView(tolerancePercentLabel, labelParams);
        inputRow.addView(this.tolerancePercent, new LayoutParams(0, LayoutParams.MATCH_PARENT, 0.75f));

        // On a portrait screen that is not large, the series picker moves to its own centred row;
        // otherwise it joins the input row.
        if (!TheApp.isLandscape() && !TheApp.isLargeScreen()) {
            rootLayout.addView(inputRow);
            inputRow = new LinearLayout(activity);

            TextView seriesLabel = new TextView(activity);
            seriesLabel.setText(R.string.CalcLblStandard);
            seriesLabel.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            inputRow.addView(seriesLabel, labelParams);
            inputRow.addView(this.seriesSpinner, labelParams);
            inputRow.setGravity(Gravity.CENTER_HORIZONTAL);
        } else {
            TextView seriesLabel = new TextView(activity);
            seriesLabel.setText(R.string.CalcLblStandard);
            seriesLabel.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            inputRow.addView(seriesLabel, labelParams);
            inputRow.addView(this.seriesSpinner, labelParams);
        }
        rootLayout.addView(inputRow);

        inputRow = new LinearLayout(activity);
        inputRow.addView(UiHelper.createBorderedText(activity, "R"), inputParams);
        inputRow.addView(UiHelper.createBorderedText(activity, "R1, R2"), new LayoutParams(0, LayoutParams.WRAP_CONTENT, 2.0f));
        inputRow.addView(UiHelper.createBorderedText(activity, "R2 / R1"), inputParams);
        inputRow.addView(UiHelper.createBorderedTextRes(activity, R.string.CalcHdrError), inputParams);
        rootLayout.addView(inputRow);

        ListView resultList = new ListView(activity);
        this.resultAdapter = new SolutionAdapter();
        resultList.setAdapter(this.resultAdapter);
        rootLayout.addView(resultList, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));

        this.tolerancePercent.setHint("\u22645");
        // Initial target of 17 in the unit that resetState selects, kΩ.
        this.inputField.setText("17");
        this.resetState();

        this.unitSpinner.setOnItemSelectedListener(this);
        this.seriesSpinner.setOnItemSelectedListener(this);
        this.inputField.addTextChangedListener(this);
        this.tolerancePercent.addTextChangedListener(this);
        // Focus goes to the root layout, so neither edit field is focused at the start and
        // afterTextChanged ignores changes until the user focuses one.
        rootLayout.setFocusableInTouchMode(true);
        rootLayout.requestFocus();

        this.getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        return rootLayout;
    }

    /**
     * A unit change only hands the input field to focusAndSelectAll and does not recompute. A
     * series change replaces seriesValues and repeats the search with the current inputs, ignoring
     * text that does not parse.
     */
    @Override
    public final void onItemSelected(AdapterView parent, View view, int position, long id) {
        if (parent == this.unitSpinner) {
            focusAndSelectAll(this.inputField);
        } else if (parent == this.seriesSpinner) {
            this.seriesValues = ((Solver) parent.getSelectedItem()).getValues();
            try {
                double targetResistance = UnitFormatter.parseScaledValue(
                        this.inputField.getText().toString(),
                        ((ResistanceUnit) this.unitSpinner.getSelectedItem()).getFactor());
                if (targetResistance > 0.0) {
                    updateResults(targetResistance, Math.abs(UnitFormatter.parseValue(this.tolerancePercent.getText().toString())));
                }
            } catch (NumberFormatException ignored) {
            }
        }
    }

    @Override
    public final void onNothingSelected(AdapterView parent) {
    }

    @Override
    public final void onTextChanged(CharSequence text, int start, int before, int count) {
    }
}
