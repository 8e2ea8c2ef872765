/*
 * Models a single capacitor C replaced by standard-value capacitors C1 and C2 chosen so that C1 +
 * C2 / 2 approximates C, and draws the network in a SchematicView with the values overlaid.
 * Tapping a capacitor opens a PropertyDialog for it. Confirming with OK sends the edited value
 * through applyValue, which recomputes the other values against the series chosen in the spinner,
 * and buildValueLabels then refreshes the drawing. The capacitance and the four Low/High fields
 * are state shared by every callback. onCreateView must run before resetState or any callback,
 * because they all use the spinner and view it creates.
 */
package com.garsavio.tools;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.Spinner;
import android.widget.TextView;

import calc2.AnalysisException;
import calc2.ComponentValue;
import calc2.Solver;
import calc2.UnitFormatter;
import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;
import schematic.Component;
import schematic.Junction;
import schematic.Polyline;
import schematic.SchematicElement;
import schematic.TextLabel;
import ui2.PropertyDialog;
import ui2.SchematicView;
import ui2.UiHelper;

import java.util.ArrayList;

public final class CapacitorNetworkFragment extends BaseCircuitFragment
        implements OnItemSelectedListener, OnClickListener, SchematicView.SchematicListener {
    private Spinner seriesSpinner;
    private SchematicView schematicView;

    /**
     * Target capacitance in farads; it is also the denominator of the percent deviation that
     * buildValueLabels prints.
     */
    private double capacitance;
    /**
     * Low/High pairs: Low holds the value entered or exactly required by the formula, and High
     * holds the value actually used, after rounding to the series where needed; the equivalent and
     * the ratio shown use only the High values.
     */
    private double c1Low;
    private double c2Low;
    private double c1High;
    private double c2High;
    /**
     * Value being edited between a tap in onElementTapped and the next click in onClick; null
     * means no edit is pending.
     */
    private ComponentValue selectedComponent;

    /**
     * Every value starts at zero until onCreateView calls resetState, which seeds the defaults.
     */
    public CapacitorNetworkFragment() {
        this.selectedComponent = null;
        this.capacitance = 0.0;
        this.c1Low = 0.0;
        this.c2Low = 0.0;
        this.c1High = 0.0;
        this.c2High = 0.0;
    }

    /**
     * The cast holds because onCreateView fills this spinner with Solver constants.
     */
    private Solver selectedSeries() {
        return (Solver) seriesSpinner.getSelectedItem();
    }

    /**
     * Builds the overlay entries: the three capacitor ranges, then two message lines named V and
     * R, the same names as the two TextLabel elements added in onCreateView.
     */
    private ArrayList buildValueLabels() {
        final ArrayList valueLabels = new ArrayList();
        valueLabels.add(new ComponentValue(null, "C", 4, this.capacitance, this.capacitance));
        valueLabels.add(new ComponentValue(null, "C1", 4, this.c1Low, this.c1High));
        valueLabels.add(new ComponentValue(null, "C2", 4, this.c2Low, this.c2High));
        // Operator precedence makes this c1High + (c2High * 0.5), which matches the printed
        // formula C1 + C2 / 2.
        final double capacitorAverage = this.c1High + this.c2High * 0.5;
        final String equivalentValue = UnitFormatter.formatFarads(capacitorAverage);
        final String validationMessage = String.format("C = C1 + C2 / 2 = %1$s (%2$s)",
                equivalentValue, UnitFormatter.formatSignedPercent((capacitorAverage - this.capacitance) * 100.0 / this.capacitance));
        valueLabels.add(new ComponentValue(null, "V", -49, validationMessage));
        // A zero C2 would make the ratio infinite, so the infinity sign is printed instead of
        // dividing.
        final String relationMessage = String.format("C1 / C2 = %s", this.c2High > 0.0 ? UnitFormatter.formatNumber(this.c1High / this.c2High) : "\u221e");
        valueLabels.add(new ComponentValue(null, "R", -49, relationMessage));
        return valueLabels;
    }

    /**
     * Takes a new value for the named capacitor and recomputes the others so that C1 + C2 / 2
     * stays close to C, using seriesValues as the list of standard values. A non-positive value is
     * rejected for every name, and each rejection happens before any field is written; names other
     * than C, C1 and C2 change nothing.
     */
    private void applyValue(String elementName, double elementValue, double[] seriesValues) throws AnalysisException {
        if (elementValue <= 0.0) {
            final String errorMessage = TheApp.formatString(R.string.SchExInvalidVal1, elementName);
            throw new AnalysisException(errorMessage);
        }
        switch (elementName) {
            case "C": {
                // Searches standard values for C1 + C2 / 2 closest to C, preferring C1 near 10 * C2 on ties.
                this.capacitance = elementValue;
                // Lower limit for C1 candidates: at C1 = C / 2 the required C2 grows to C, and the
                // outer do-while stops after the first candidate at or below this limit.
                final double capacitanceHalf = elementValue * 0.5;
                // findBracket fills this array with standard values for the required C2; the inner
                // loop reads them from the returned count minus one down to index 0, so it relies
                // on a count of at least one.
                final double[] lowerSeries = new double[2];
                // Both start at MAX_VALUE so that the first pair tried always becomes the best
                // pair.
                double bestError = Double.MAX_VALUE;
                double bestDelta = Double.MAX_VALUE;
                final Solver.FreqIterator iterator = Solver.iterate(elementValue, seriesValues);
                double c1Candidate;
                do {
                    c1Candidate = iterator.previous();
                    // Exact C2 that would make the sum equal C; for C = 1 nF and C1 = 910 pF it is
                    // (1000 - 910) * 2 = 180 pF.
                    final double c2Candidate = (elementValue - c1Candidate) * 2.0;
                    int lowerCount = Solver.findBracket(c2Candidate, seriesValues, lowerSeries);
                    do {
                        double c2Rounded = lowerSeries[--lowerCount];
                        double totalCandidate = c1Candidate + 0.5 * c2Rounded;
                        double error = Math.abs(totalCandidate - elementValue);
                        // A strictly smaller error always replaces the best pair and resets
                        // bestDelta for it; an equal error goes to the tie-break below.
                        if (error <= bestError) {
                            if (error < bestError) {
                                bestError = error;
                                this.c1High = c1Candidate;
                                this.c1Low = c1Candidate;
                                bestDelta = Math.abs(c1Candidate - 10.0 * c2Rounded);
                                this.c2Low = c2Candidate;
                                this.c2High = c2Rounded;
                            } else {
                                // Tie-break: among equally accurate pairs, the one whose C1 is
                                // nearest ten times C2 is kept.
                                double delta = Math.abs(c1Candidate - 10.0 * c2Rounded);
                                if (delta < bestDelta) {
                                    bestDelta = delta;
                                    this.c1Low = c1Candidate;
                                    this.c1High = c1Candidate;
                                    this.c2Low = c2Candidate;
                                    this.c2High = c2Rounded;
                                }
                            }
                        }
                    } while (lowerCount > 0);
                } while (c1Candidate > capacitanceHalf);
                return;
            }
            case "C1":
                // C1 alone must stay below C, because C2 / 2 has to supply a positive remainder;
                // the error message names C as the limit.
                if (this.capacitance <= elementValue) {
                    final String errorMessage = TheApp.formatString(R.string.SchExMustLessThan1, UnitFormatter.formatFarads(this.capacitance));
                    throw new AnalysisException(errorMessage);
                } else {
                    this.c1High = elementValue;
                    this.c1Low = elementValue;
                    // For example, C = 1 nF and C1 = 910 pF need C2 = 180 pF, which is kept exact
                    // in c2Low, while c2High receives it rounded to the series.
                    final double requiredC2 = (this.capacitance - elementValue) * 2.0;
                    this.c2Low = requiredC2;
                    this.c2High = Solver.roundToSeries(requiredC2, seriesValues);
                    return;
                }
            case "C2": {
                final double halfTwo = 0.5 * elementValue;
                // C2 / 2 must stay below C, so the message names 2 * C as the bound that C2 must
                // stay under.
                if (this.capacitance <= halfTwo) {
                    final String errorMessage = TheApp.formatString(R.string.SchExMustLessThan1,
                            UnitFormatter.formatFarads(this.capacitance * 2.0));
                    throw new AnalysisException(errorMessage);
                } else {
                    this.c2Low = elementValue;
                    this.c2High = elementValue;
                    // For example, C = 1 nF and C2 = 180 pF leave C1 = 1000 - 90 = 910 pF before
                    // rounding.
                    final double remainingC1 = this.capacitance - halfTwo;
                    this.c1Low = remainingC1;
                    this.c1High = Solver.roundToSeries(remainingC1, seriesValues);
                    return;
                }
            }
        }
    }

    /**
     * Selection changes in the schematic need no handling; only taps on elements lead to an edit.
     */
    @Override
    public final void onSelectionChanged(int slotId) {
    }

    /**
     * Only Component elements labelled C, C1 or C2 open the dialog, and both symbols labelled C2
     * edit the same value. This fragment is passed to PropertyDialog.show, and onClick checks the
     * click for the OK button id.
     */
    @Override
    public final void onElementTapped(int viewId, SchematicElement component) {
        if (!(component instanceof Component)) {
            return;
        }
        final String componentName = ((Component) component).getLabel();
        switch (componentName) {
            case "C":
                // C is a single value, so both bounds of its range carry the same number.
                this.selectedComponent = new ComponentValue(null, componentName, 4, this.capacitance, this.capacitance);
                break;
            case "C1":
                this.selectedComponent = new ComponentValue(null, componentName, 4, this.c1Low, this.c1High);
                break;
            case "C2":
                this.selectedComponent = new ComponentValue(null, componentName, 4, this.c2Low, this.c2High);
                break;
        }
        if (this.selectedComponent != null) {
            PropertyDialog.show(this.getActivity(), this, false, this.selectedComponent, null, this.selectedSeries(), null);
        }
    }

    /**
     * Seeds the default network C = 1 nF, C1 = 910 pF, C2 = 180 pF, which satisfies 910 + 180 / 2
     * = 1000 pF exactly. It then selects the E24 series without animation and redraws.
     */
    @Override
    final void resetState() {
        this.capacitance = 1.00E-9;
        this.c1Low = 9.10E-10;
        this.c1High = 9.10E-10;
        this.c2Low = 1.80E-10;
        this.c2High = 1.80E-10;
        this.seriesSpinner.setSelected(false);
        this.seriesSpinner.setSelection(Solver.E24.ordinal(), false);
        this.schematicView.setValues(this.buildValueLabels(), 0);
        this.schematicView.invalidate();
    }

    /**
     * Applies the edited value when the OK button is clicked. An invalid value leaves every field
     * as it was and shows the AnalysisException message instead; any other click only drops the
     * pending edit.
     */
    @Override
    public final void onClick(View view) {
        if (view.getId() == R.string.BtnPropOkId && this.selectedComponent != null) {
            try {
                this.applyValue(this.selectedComponent.name, this.selectedComponent.primaryValue, this.selectedSeries().getValues());
                this.schematicView.setValues(this.buildValueLabels(), 0);
                this.schematicView.invalidate();
            } catch (AnalysisException analysisException) {
                UiHelper.showErrorText(this.getActivity(), analysisException.getMessage());
            }
        }
        // Cleared after every click so that a later click cannot reapply a stale edit.
        this.selectedComponent = null;
    }

    /**
     * resetState runs only after seriesSpinner and schematicView have been assigned, because it
     * uses both.
     */
    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup parent, Bundle icicle) {
        final Activity hostActivity = this.getActivity();
        final ArrayList<SchematicElement> elements = new ArrayList<>();
        // The single capacitor C is drawn on the left. On the right, C1 is in parallel with two
        // capacitors, both labelled C2, drawn in series; two equal capacitors in series give half
        // the value, which is where the C2 / 2 term comes from.
        elements.add(new Component(50.0f, 75.0f, SchematicElement.CAPACITOR_VERTICAL, "C", 5.0f, 0.0f, 5.0f, -40.0f));
        elements.add(new Component(175.0f, 75.0f, SchematicElement.CAPACITOR_VERTICAL, "C1", 5.0f, 0.0f, 5.0f, -40.0f));
        elements.add(new Component(275.0f, 125.0f, SchematicElement.CAPACITOR_VERTICAL, "C2", 5.0f, 0.0f, 5.0f, -40.0f));
        elements.add(new Component(275.0f, 50.0f, SchematicElement.CAPACITOR_VERTICAL, "C2", 5.0f, 0.0f, 5.0f, -40.0f));
        elements.add(new Component(275.0f, 75.0f, SchematicElement.TERMINAL));
        elements.add(new Polyline(new float[] { 0.0f, 100.0f }, new float[] { 150.0f, 150.0f }));
        elements.add(new Polyline(new float[] { 50.0f, 50.0f }, new float[] { 100.0f, 150.0f }));
        elements.add(new Polyline(new float[] { 0.0f, 100.0f }, new float[] { 0.0f, 0.0f }));
        elements.add(new Polyline(new float[] { 50.0f, 50.0f }, new float[] { 0.0f, 25.0f }));
        elements.add(new Polyline(new float[] { 150.0f, 350.0f }, new float[] { 150.0f, 150.0f }));
        elements.add(new Polyline(new float[] { 175.0f, 175.0f }, new float[] { 100.0f, 150.0f }));
        elements.add(new Polyline(new float[] { 150.0f, 350.0f }, new float[] { 0.0f, 0.0f }));
        elements.add(new Polyline(new float[] { 175.0f, 175.0f }, new float[] { 0.0f, 25.0f }));
        elements.add(new Junction(50.0f, 0.0f));
        elements.add(new Junction(50.0f, 150.0f));
        elements.add(new Junction(175.0f, 0.0f));
        elements.add(new Junction(175.0f, 150.0f));
        elements.add(new Junction(275.0f, 0.0f));
        elements.add(new Junction(275.0f, 75.0f));
        elements.add(new Junction(275.0f, 150.0f));
        // Arrow between the single capacitor and its equivalent network.
        elements.add(new Polyline(SchematicElement.ARROW, new float[] { 110.0f, 140.0f }, new float[] { 75.0f, 75.0f }));
        elements.add(new Polyline(SchematicElement.ARROW, new float[] { 130.0f, 140.0f, 130.0f }, new float[] { 85.0f, 75.0f, 65.0f }));
        // These text labels receive the formula line and the ratio line from buildValueLabels.
        elements.add(new TextLabel("V", 25.0f, -25.0f));
        elements.add(new TextLabel("R", 25.0f, -50.0f));

        // The spinner lists every Solver constant, and its selection drives the rounding in
        // applyValue.
        final Spinner series = new Spinner(hostActivity);
        series.setAdapter(UiHelper.createSpinnerAdapterArray(hostActivity, Solver.values()));
        series.setOnItemSelectedListener(this);
        this.seriesSpinner = series;

        this.schematicView = new SchematicView(hostActivity, this, true);
        this.schematicView.setSchematic(elements);

        final LinearLayout pageLayout = new LinearLayout(hostActivity);
        pageLayout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout headerLayout = new LinearLayout(hostActivity);
        TextView tolerancePercentLabel = new TextView(hostActivity);
        tolerancePercentLabel.setText(R.string.SchLblCapTol);
        tolerancePercentLabel.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        tolerancePercentLabel.setTypeface(null, Typeface.BOLD);
        headerLayout.addView(tolerancePercentLabel, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        headerLayout.addView(series, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f));
        pageLayout.addView(headerLayout);
        pageLayout.addView(this.schematicView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));

        this.resetState();
        // SOFT_INPUT_ADJUST_NOTHING keeps the window from resizing or panning when the soft
        // keyboard opens.
        this.getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        return pageLayout;
    }

    /**
     * A new series recomputes the whole network from C, so an entered C1 or C2 is not kept.
     * AnalysisException arises here only for a non-positive C, such as the constructor's zero; the
     * labels are then redrawn from the unchanged fields.
     */
    @Override
    public final void onItemSelected(AdapterView parent, View view, int position, long id) {
        try {
            this.applyValue("C", this.capacitance, this.selectedSeries().getValues());
        } catch (AnalysisException ignored) {
        }
        this.schematicView.setValues(this.buildValueLabels(), 0);
        this.schematicView.invalidate();
    }

    @Override
    public final void onNothingSelected(AdapterView parent) {
    }
}
