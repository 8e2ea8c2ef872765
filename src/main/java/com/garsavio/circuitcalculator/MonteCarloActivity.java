/*
 * Sets up and shows a Monte Carlo tolerance analysis for a circuit chart spec received through the
 * intent extra "monte", and plots per-run results in one of several chart types. onCreate builds
 * the whole view tree in code, copies the incoming spec into a working spec whose options the
 * fields show, and then calls loadFieldsFromSettings. That call fills the fields and allocates the
 * per-run magnitude, phase and voltage arrays that plotChart reads, so it must run before any
 * plot. Frequency and time range edits only rescale the chart; the working options go back to the
 * caller under "settings" when the screen closes through finishWithResult.
 */
package com.garsavio.circuitcalculator;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.garsavio.circuitcalculator.demo.R;

import calc2.ChartSpec;
import calc2.ChartType;
import calc2.FrequencyUnit;
import calc2.SimulationSettings;
import calc2.Solver;
import calc2.TimeUnit;
import calc2.UnitFormatter;

import app.core.CapacitorElement;
import app.core.Component;
import app.core.Filter;
import app.core.InductorElement;
import app.core.ResistorElement;

import ui2.ChartView;
import ui2.UiHelper;

import java.io.Serializable;
import java.util.ArrayList;

public class MonteCarloActivity extends Activity implements View.OnClickListener, AdapterView.OnItemSelectedListener, View.OnKeyListener, View.OnFocusChangeListener, TextView.OnEditorActionListener {
    /**
     * Entries offered by the section spinner; each constant resolves its localized label once,
     * when the enum is initialized, and toString returns it so the constant shows as that label
     * wherever it is rendered as text.
     */
    private enum MonteCarloSection{
        Tolerances(R.string.MonteLblTolerances),
        RunOptions(R.string.MonteLblOptions),
        OpAmpParameters(R.string.MonteLblOA),
        FrequencyRange(R.string.MonteLblFreq),
        TimeRange(R.string.MonteLblTime);

        private final String label;

        MonteCarloSection(int rId) {
            this.label = TheApp.getStringById(rId);
        }

        @Override
        public final String toString() {
            return label;
        }
    }

    /**
     * monteData keeps the spec as received (with tolerances overwritten in onCreate) and serves as
     * the baseline for reset; monteSimulation is a copy built from it whose options the fields
     * display and the activity returns.
     */
    private ChartSpec monteData = null,
            monteSimulation = null;

    /**
     * Both come from monteSimulation; countComponents uses their lengths to size the outer,
     * per-run dimension of every result array.
     */
    private Filter [] primaryComponents;
    private Component [] secondaryComponents;

    /**
     * Traces of monteData grouped by element class; only their sizes are used, to derive the run
     * count.
     */
    private ArrayList resistorList,
            capacitorList,
            inductorList;

    /**
     * Sweep points multiplied by 2π in allocateFrequencies; each result array is indexed
     * [run][point], and every run carries three curves numbered 1 to 3.
     */
    private double [] frequencies = null;
    private double [][] magnitudes1 = null, phases1 = null,
            magnitudes2 = null, phases2 = null,
            magnitudes3 = null, phases3 = null,
            voltages1 = null,
            voltages2 = null,
            voltages3 = null;

    private ImageButton executeButton,
            stopButton,
            resetButton;
    private ProgressBar progressBar;

    private Spinner sectionSpinner;
    private LinearLayout sectionLayout;
    private EditText runsField,
            seedField,
            resistorToleranceField,
            capacitorToleranceField,
            inductorToleranceField,
            dcGainField,
            gainBandwidthField,
            freqStartField,
            freqStopField;
    private Spinner freqStartUnitSpinner,
            freqStopUnitSpinner;
    private EditText pointsField,
            timeMaxField;

    private Spinner timeMaxUnitSpinner,
            chartTypeSpinner;

    private ChartView chartView;

    /**
     * volatile so that a write made by cancelRun is seen by any thread that reads the flag.
     */
    private volatile boolean running = false;

    private int pointCount = 0,
            runCount = 0;

    private int stepCount = 0,
            spare = 0;

    /**
     * Gives each run three voltage arrays of pointCount samples; the parameter hides the field of
     * the same name. The run count is read from magnitudes1.length, so the outer arrays must
     * already exist, as loadFieldsFromSettings makes them just before calling this.
     */
    private void allocateTimeSeries(int pointCount){
        int runCount2 = magnitudes1.length;
        for(int n = 0; n < runCount2; ++n){
            voltages1[n] = new double[pointCount];
            voltages2[n] = new double[pointCount];
            voltages3[n] = new double[pointCount];
        }
    }

    /**
     * The options' startTime and stopTime are used as the frequency bounds here, matching the
     * frequency fields filled from them. The sweep's own length, not pointCount, sizes the six
     * per-run magnitude and phase arrays, so those arrays always match frequencies; how the
     * negative count is read is up to makeSweep.
     */
    private void allocateFrequencies(int pointCount) {
        SimulationSettings config = monteSimulation.options;
        double [] f = UnitFormatter.makeSweep(config.startTime, config.stopTime, -pointCount);
        for(int i = 0, len = f.length; i < len; ++i){
            // Math.PI + Math.PI is 2π, so 1000 becomes about 6283.19; plotChart divides by the
            // same sum to label the x axis in hertz again.
            f[i] *= Math.PI + Math.PI;
        }

        frequencies = f;
        int runCount2 = magnitudes1.length;
        for(int n = 0; n < runCount2; ++n){
            magnitudes1[n] = new double[f.length];
            phases1[n] = new double[f.length];
            magnitudes2[n] = new double[f.length];
            phases2[n] = new double[f.length];
            magnitudes3[n] = new double[f.length];
            phases3[n] = new double[f.length];
        }
    }

    private void cancelRun(){
        running = false;
    }

    /**
     * Puts the working options back into the launching intent with RESULT_OK, clears the running
     * flag and closes; used by the return button and by the back key.
     */
    private void finishWithResult(){
        setResult(Activity.RESULT_OK, getIntent().putExtra("settings", monteSimulation.options));
        cancelRun();
        finish();
    }

    /**
     * Returns the number of filter entries, which becomes the outer size of every result array.
     * Both branches of the enabled check behave alike, and a non-empty secondaryComponents array
     * makes it throw NullPointerException instead of returning.
     */
    private int countComponents(){
        if(monteSimulation.enabled){
            Component [] cs = secondaryComponents;
            if(cs.length > 0){
                Component c = cs[0];
                throw new NullPointerException();
            }
            return primaryComponents.length;
        }else{
            Component [] cs = secondaryComponents;
            if(cs.length > 0){
                Component c = cs[0];
                throw new NullPointerException();
            }
            return primaryComponents.length;
        }
    }

    /**
     * null from a missing key fails the instanceof test just as a value of another type does, so
     * both fall back to defaultValue.
     */
    private Solver readSeriesExtra(String key, Solver defaultValue){
        Serializable s = getIntent().getSerializableExtra(key);
        return (s instanceof Solver) ? (Solver)s : defaultValue;
    }


    /**
     * Counts all resistors, capacitors and inductors; up to 8 of them give 2 to that power, for
     * example 3 resistors and 2 capacitors give 1 << 5 = 32, none gives 1, and 9 or more always
     * give 300.
     */
    private int computeRunCount(){
        int total = resistorList.size() + capacitorList.size() + inductorList.size();
        return (total > 8) ? 300 : (1 << total);
    }

    /**
     * An Android view may belong to only one parent and adding an attached view throws
     * IllegalStateException, so shared fields are detached before showSection adds them again.
     */
    private void detachFromParent(View v){
        if(v.getParent() != null){
            ((ViewGroup)v.getParent()).removeView(v);
        }
    }

    /**
     * removeAllViews already empties sectionLayout, so the following detaches matter only for a
     * field attached somewhere else. The frequency and time fields and the unit spinners are only
     * ever placed in sectionLayout, so the first call covers them.
     */
    private void clearSectionViews(){
        sectionLayout.removeAllViews();
        detachFromParent(runsField);
        detachFromParent(seedField);
        detachFromParent(resistorToleranceField);
        detachFromParent(capacitorToleranceField);
        detachFromParent(inductorToleranceField);
        detachFromParent(dcGainField);
        detachFromParent(gainBandwidthField);
    }

    /**
     * Copies the baseline options over the working ones and refills the fields; because
     * loadFieldsFromSettings also recreates the result arrays, earlier results are dropped as
     * well.
     */
    private void resetSettings(){
        monteSimulation.options.copyFrom(monteData.options);
        loadFieldsFromSettings();
    }

    /**
     * true means idle: reset is enabled and the execute button replaces the stop button; false
     * hides execute, shows stop and disables reset.
     */
    private void setExecuteState(boolean serviceMode){
        resetButton.setEnabled(serviceMode);
        if(serviceMode){
            stopButton.setVisibility(View.GONE);
            executeButton.setVisibility(View.VISIBLE);
        }else{
            executeButton.setVisibility(View.GONE);
            stopButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds one Sample per x point, with values for every run interleaved by curve as [run0 c1,
     * run0 c2, run0 c3, run1 c1, …], so the series count is three times the run count. The inner
     * loops advance k by three for each run j, for example 2 runs give count 6 with j = 0 filling
     * v[0..2] and j = 1 filling v[3..5].
     */
    private void plotChart(ChartType selectedType){
        chartView.clearAnnotations();

        // Capacity covers the longer of the frequency sweep and the time series, since either
        // branch may fill the list.
        ArrayList<ChartView.Sample> samples = new ArrayList<>(Math.max(frequencies.length, monteSimulation.options.sampleCount));
        int count;
        double [] v;

        double time = 0;
        switch(selectedType){
            case Magnitude_dB:
                for(int i = 0, l = frequencies.length; i < l; ++i){
                    count = 3 * magnitudes1.length;
                    v = new double[count];
                    for(int k = 0, j = 0; k < count; ++j){
                        // The absolute value is taken before ratioToDb20, so a negative stored
                        // ratio gives the same decibel value as its positive.
                        v[k] = UnitFormatter.ratioToDb20(Math.abs(magnitudes1[j][i]));
                        v[++k] = UnitFormatter.ratioToDb20(Math.abs(magnitudes2[j][i]));
                        ++k;
                        v[k] = UnitFormatter.ratioToDb20(Math.abs(magnitudes3[j][i]));
                        ++k;
                    }

                    // Dividing by 2π undoes the scaling from allocateFrequencies, so the x axis is
                    // in hertz and formatHertz labels it.
                    samples.add(new ChartView.Sample(frequencies[i] / (Math.PI + Math.PI), v));
                }
                chartView.setData(samples, 3 * magnitudes1.length, 1, null, Double.NEGATIVE_INFINITY, UnitFormatter::formatHertz, UnitFormatter::formatNumber);
                break;

            // Same interleaving as the decibel case but with the stored ratios unchanged.
            case Magnitude_times:
                for(int i = 0, l = frequencies.length; i < l; ++i){
                    count = 3 * magnitudes1.length;
                    v = new double[count];

                    for(int k = 0, j = 0; k < count; ++j){
                        v[k] = magnitudes1[j][i];
                        v[++k] = magnitudes2[j][i];
                        ++k;
                        v[k] = magnitudes3[j][i];
                        ++k;
                    }

                    samples.add(new ChartView.Sample(frequencies[i] / (Math.PI + Math.PI), v));
                }

                chartView.setData(samples, 3 * magnitudes1.length, 1, null, Double.NEGATIVE_INFINITY, UnitFormatter::formatHertz, UnitFormatter::formatNumber);

                break;

            // Same values as Magnitude_times; only the y-axis formatter differs, showing signed
            // volts.
            case Magnitude_V:
                for(int i = 0, l = frequencies.length; i < l; ++i){
                    count = 3 * magnitudes1.length;
                    v = new double[count];
                    for(int k = 0, j = 0; k < count; ++j){
                        v[k] = magnitudes1[j][i];
                        v[++k] = magnitudes2[j][i];
                        ++k;
                        v[k] = magnitudes3[j][i];
                        ++k;
                    }

                    samples.add(new ChartView.Sample(frequencies[i] / (Math.PI + Math.PI), v));
                }

                chartView.setData(samples, 3 * magnitudes1.length, 1, null, Double.NEGATIVE_INFINITY, UnitFormatter::formatHertz, UnitFormatter::formatSignedVolts);

                break;

            // Each stored magnitude goes through voltsToDbRef before plotting.
            case Magnitude_dBu:
                for(int i = 0, l = frequencies.length; i < l; ++i){
                    count = 3 * magnitudes1.length;
                    v = new double[count];
                    for(int k = 0, j = 0; k < count; ++j){
                        v[k] = UnitFormatter.voltsToDbRef(magnitudes1[j][i]);
                        v[++k] = UnitFormatter.voltsToDbRef(magnitudes2[j][i]);
                        ++k;
                        v[k] = UnitFormatter.voltsToDbRef(magnitudes3[j][i]);
                        ++k;
                    }

                    samples.add(new ChartView.Sample(frequencies[i] / (Math.PI + Math.PI), v));
                }

                chartView.setData(samples, 3 * magnitudes1.length, 1, null, Double.NEGATIVE_INFINITY, UnitFormatter::formatHertz, UnitFormatter::formatNumber);

                break;

            // Uses the phase arrays with the same three-curve interleaving, labelled in degrees.
            case Phase_deg:
                for(int i = 0, l = frequencies.length; i < l; ++i){
                    count = 3 * phases1.length;
                    v = new double[count];
                    for(int k = 0, j = 0; k < count; ++j){
                        v[k] = phases1[j][i];
                        v[++k] = phases2[j][i];
                        ++k;
                        v[k] = phases3[j][i];
                        ++k;
                    }

                    samples.add(new ChartView.Sample(frequencies[i] / (Math.PI + Math.PI), v));
                }

                chartView.setData(samples, 3 * phases1.length, 9, null, 0.0, UnitFormatter::formatHertz, UnitFormatter::formatDegrees);

                break;

            // Plots one series per run, from curve 1 only, starting at the second point so there
            // is one sample fewer than sweep points. Phases are in degrees and the difference is
            // previous minus current; a jump above 90 degrees is taken as a wrap and replaced by
            // that run's last accepted difference, which is 0 until one is accepted.
            case GroupDelay:
                double [] last = new double[phases1.length];
                double delta;
                for(int i = 1, l = frequencies.length; i < l; ++i){
                    double frequencyStep = frequencies [i] - frequencies [i - 1];
                    count = phases1.length;
                    v = new double[count];
                    for(int j = 0; j < count; ++j){
                        delta = phases1 [j][i - 1] - phases1 [j][i];
                        if(Math.abs(delta) > 90){ // Discontinuity
                            delta = last[j];
                        }else{ // Normal
                            last[j] = delta;
                        }

                        // Radians times 1e6 over the angular step gives microseconds. For example,
                        // a 0.36 degree drop between 1000 and 1010 Hz is 0.0062832 rad over a step
                        // of 62.832 rad/s, which is 100.
                        v[j] = Math.toRadians(delta) * 1e6 / frequencyStep;
                    }

                    samples.add(new ChartView.Sample(frequencies[i] / (Math.PI + Math.PI), v));
                }

                chartView.setData(samples, phases1.length, 1, null, Double.NEGATIVE_INFINITY, UnitFormatter::formatHertz, UnitFormatter::formatNumber);

                break;

            // The x axis starts at zero and grows by options.getAverage() for each of the
            // sampleCount points; the voltages use the same interleaving as the frequency charts.
            case StepResponse:
                chartView.clearAnnotations();

                delta = monteSimulation.options.getAverage();
                for(int i = 0, l = monteSimulation.options.sampleCount; i < l; ++i){
                    count = 3 * voltages1.length;
                    v = new double[count];
                    for(int k = 0, j = 0; k < count; ++j){
                        v[k] = voltages1[j][i];
                        v[++k] = voltages2[j][i];
                        ++k;
                        v[k] = voltages3[j][i];
                        ++k;
                    }

                    samples.add(new ChartView.Sample(time, v));
                    time += delta;
                }

                chartView.setData(samples, 3 * voltages1.length, 0, null, 0.0, UnitFormatter::formatSeconds, UnitFormatter::formatNumber);

                break;

            // Plots like the step response and also tracks, per run, the minimum of curve 2 and
            // the maximum of curve 3 with the time each was reached. The strict comparisons keep
            // the earliest time when a value repeats.
            case TransientVoltage:
                chartView.clearAnnotations();

                time = 0;
                delta = monteSimulation.options.getAverage();
                double [][] tv;
                double [] min = new double[(tv = voltages1).length],
                        timeFormin = new double[tv.length],
                        max = new double[tv.length],
                        timeFormax = new double[tv.length];
                // Starting at positive and negative infinity makes the first sample always replace
                // them.
                for(int i = 0; i < voltages1.length; ++i){
                    min[i] = Double.POSITIVE_INFINITY;
                    max[i] = Double.NEGATIVE_INFINITY;
                    timeFormin[i] = 0;
                    timeFormax [i] = 0;
                }
                double sample;
                for(int i = 0, l = monteSimulation.options.sampleCount; i < l; ++i){
                    count = 3 * voltages1.length;
                    v = new double[count];
                    for(int k = 0, j = 0; k < count; ++j){
                        v[k] = voltages1 [j][i];
                        if(min[j] > (sample = voltages2[j][i])){
                            min[j] = sample;
                            timeFormin[j] = time;
                        }
                        v[++k] = sample;
                        ++k;
                        if(max[j] < (sample = voltages3 [j][i])){
                            max[j] = sample;
                            timeFormax[j] = time;
                        }
                        v[k] = sample;
                        ++k;
                    }

                    samples.add(new ChartView.Sample(time, v));
                    time += delta;
                }
                // Each run gets two markers, passing 1 for its minimum and 2 for its maximum, each
                // labelled with its value in signed volts.
                for(int i = 0; i < voltages1.length; ++i){
                    chartView.addPointMarker(1, timeFormin[i], min[i], UnitFormatter.formatSignedVolts(min[i]));
                    chartView.addPointMarker(2, timeFormax[i], max[i], UnitFormatter.formatSignedVolts(max[i]));
                }

                chartView.setData(samples, 3 * voltages1.length, 0,  null, 0.0, UnitFormatter::formatSeconds, UnitFormatter::formatSignedVolts);

                break;
        }
    }

    /**
     * Each field is parsed with its unit spinner's scale factor, and only the chart's visible
     * range changes; the options are not touched. Any NumberFormatException, including the one
     * thrown here for a non-positive value, shows the frequency error message.
     */
    private void applyFrequencyRange() {
        try {
            double minFrequency = UnitFormatter.parseScaledValue(freqStartField.getText().toString(), ((FrequencyUnit)freqStartUnitSpinner.getSelectedItem()).getFactor()),
                    maxFrequency = UnitFormatter.parseScaledValue(freqStopField.getText().toString(), ((FrequencyUnit)freqStopUnitSpinner.getSelectedItem()).getFactor());

            if (minFrequency <= 0 || maxFrequency <= 0) {
                throw new NumberFormatException();
            }

            // Equal bounds leave the range as it was, without an error.
            if (minFrequency == maxFrequency) {
                return;
            }

            // Reversed bounds are accepted and swapped, so 20 kHz to 2 kHz becomes 2 kHz to 20
            // kHz.
            if (minFrequency > maxFrequency) {
                double tmp = minFrequency;
                minFrequency = maxFrequency;
                maxFrequency = tmp;
            }

            chartView.updateRange(minFrequency, maxFrequency);
            chartView.invalidate();
        } catch (NumberFormatException x) {
            UiHelper.showErrorMessage(this, R.string.MonteExFreq);
        }
    }

    /**
     * Clears the section row, then adds label and field pairs for the chosen section. Every field
     * shares one weight-1 LayoutParams so fields split the leftover width while labels and unit
     * spinners wrap their content; the labels are new views on each call.
     */
    private void showSection(MonteCarloSection section){
        LinearLayout.LayoutParams prm;
        clearSectionViews();
        switch(section){
            case Tolerances:
                prm = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                sectionLayout.addView(UiHelper.createRightTextRes(this, R.string.MonteLblTolRes));
                sectionLayout.addView(resistorToleranceField, prm);
                sectionLayout.addView(UiHelper.createRightTextRes(this, R.string.MonteLblTolCap));
                sectionLayout.addView(capacitorToleranceField, prm);
                sectionLayout.addView(UiHelper.createRightTextRes(this, R.string.MonteLblTolInd));
                sectionLayout.addView(inductorToleranceField, prm);
                break;

            case RunOptions:
                prm = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                sectionLayout.addView(UiHelper.createRightTextRes(this, R.string.MonteLblRuns));
                sectionLayout.addView(runsField, prm);
                sectionLayout.addView(UiHelper.createRightTextRes(this, R.string.MonteLblSeed));
                sectionLayout.addView(seedField, prm);
                break;

            case OpAmpParameters:
                prm = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                sectionLayout.addView(UiHelper.createRightTextRes(this, R.string.MonteLblAdc));
                sectionLayout.addView(dcGainField, prm);
                sectionLayout.addView(UiHelper.createRightTextRes(this, R.string.MonteLblGbw));
                sectionLayout.addView(gainBandwidthField, prm);
                break;

            case FrequencyRange:
                prm = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                sectionLayout.addView(freqStartField, prm);
                sectionLayout.addView(freqStartUnitSpinner);
                sectionLayout.addView(UiHelper.createRightText(this, "\u2026"));
                sectionLayout.addView(freqStopField, prm);
                sectionLayout.addView(freqStopUnitSpinner);
                break;

            case TimeRange:
                prm = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                sectionLayout.addView(UiHelper.createRightTextRes(this, R.string.MonteLblTimeMax));
                sectionLayout.addView(timeMaxField, prm);
                sectionLayout.addView(timeMaxUnitSpinner);
                break;
        }
    }

    /**
     * The time chart always starts at zero, so only the upper bound is read; any exception, not
     * just a parse failure, shows the same message as the frequency range.
     */
    private void applyTimeRange(){
        try {
            double maxTime = UnitFormatter.parseScaledValue(timeMaxField.getText().toString(), ((TimeUnit)timeMaxUnitSpinner.getSelectedItem()).getFactor());

            if (maxTime <= 0) {
                throw new NumberFormatException();
            }

            chartView.updateRange(0, maxTime);
            chartView.invalidate();
        } catch (Exception x) {
            UiHelper.showErrorMessage(this, R.string.MonteExFreq);
        }
    }

    /**
     * Writes each working option into its field and then recreates every result array, so each
     * call also discards earlier results.
     */
    private void loadFieldsFromSettings(){
        runsField.setText(UnitFormatter.formatNumber(monteSimulation.options.stepCount));
        seedField.setText(UnitFormatter.formatNumber(monteSimulation.options.skipCount));

        // Tolerances are shown as percentages, so 0.01 appears as 1.
        resistorToleranceField.setText(UnitFormatter.formatNumber(monteSimulation.options.relTolerance * 100));
        capacitorToleranceField.setText(UnitFormatter.formatNumber(monteSimulation.options.gainTolerance * 100));
        inductorToleranceField.setText(UnitFormatter.formatNumber(monteSimulation.options.phaseTolerance * 100));

        gainBandwidthField.setText(UnitFormatter.formatHertz(monteSimulation.options.maxFrequency));
        // The stored ratio is shown in decibels, rounded through ceilSignificant to 4 significant
        // digits; a ratio of 100000 shows as 100.
        dcGainField.setText(UnitFormatter.formatNumber(UnitFormatter.ceilSignificant(UnitFormatter.ratioToDb20(monteSimulation.options.minFrequency), 4)));

        double minFrequency = monteSimulation.options.startTime,
                maxFrequency = monteSimulation.options.stopTime;
        freqStartField.setText(UnitFormatter.formatHertz(minFrequency));
        // Each unit spinner is set to the unit that pickClosestValue finds nearest to the value.
        freqStartUnitSpinner.setSelection(UnitFormatter.pickClosestValue(FrequencyUnit.values(), minFrequency, 4).ordinal());
        freqStopField.setText(UnitFormatter.formatHertz(maxFrequency));
        freqStopUnitSpinner.setSelection(UnitFormatter.pickClosestValue(FrequencyUnit.values(), maxFrequency, 4).ordinal());

        double maxTime = monteSimulation.options.sum;
        timeMaxField.setText(UnitFormatter.formatSeconds(maxTime));
        timeMaxUnitSpinner.setSelection(UnitFormatter.pickClosestValue(TimeUnit.values(), maxTime, 4).ordinal());

        pointsField.setText(Integer.toString(monteSimulation.options.pointCount));

        // The outer arrays are rebuilt before the allocate calls, which read magnitudes1.length to
        // find the run count.
        int size = countComponents ();
        magnitudes1 = new double[size][];
        phases1 = new double[size][];
        magnitudes2 = new double[size][];
        phases2 = new double[size][];
        magnitudes3 = new double[size][];
        phases3 = new double[size][];
        voltages1 = new double[size][];
        voltages2 = new double[size][];
        voltages3 = new double[size][];

        allocateFrequencies(monteSimulation.options.pointCount);
        allocateTimeSeries(monteSimulation.options.sampleCount);
    }



    /**
     * The settings result is set before the default back handling runs.
     */
    @Override
    public final void onBackPressed() {
        finishWithResult();
        super.onBackPressed();
    }

    /**
     * Cases compare the view id with drawable resource ids, so a toolbar button is handled only if
     * its id equals its icon's id.
     */
    @Override
    public final void onClick(View v) {
        switch(v.getId()){
            case R.drawable.ico_return:
                finishWithResult();
                break;
            case R.drawable.ico_stop:
                cancelRun();
                break;
            case R.drawable.ico_reset:
                resetSettings();
                break;
            case R.drawable.ico_help:
                UiHelper.showHelpDialog(this, "MonteCarlo", null);
                break;
        }
    }

    /**
     * The theme and the no-title feature are set before super.onCreate and setContentView, because
     * Android rejects requestWindowFeature once content exists. The "monte" extra is cast and
     * dereferenced directly, so it must be present.
     */
    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        setTheme(TheApp.getAppThemeResId());
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        monteData = (ChartSpec)getIntent().getSerializableExtra("monte");
        // Tolerances come from the series passed as "res", "cap" and "ind", falling back to E96,
        // E24 and E24 when an extra is missing or is not a Solver.
        monteData.options.relTolerance = readSeriesExtra("res", Solver.E96).getTolerance();
        monteData.options.gainTolerance = readSeriesExtra("cap", Solver.E24).getTolerance();
        monteData.options.phaseTolerance = readSeriesExtra("ind", Solver.E24).getTolerance();

        resistorList = monteData.getTracesOfType(ResistorElement.class);
        capacitorList = monteData.getTracesOfType(CapacitorElement.class);
        inductorList = monteData.getTracesOfType(InductorElement.class);

        // The run count is stored before monteData is copied, so the working spec inherits it.
        monteData.options.setStepCount(computeRunCount());
        monteSimulation = new ChartSpec(monteData);

        primaryComponents = monteSimulation.toFilterArray();
        secondaryComponents = monteSimulation.toEndpointArray();

        // Saved settings, when present, override only the working options, so reset still returns
        // to the spec as received.
        SimulationSettings config = (SimulationSettings)getIntent().getSerializableExtra("settings");
        if(config != null){
            config.normalize();
            monteSimulation.options.copyFrom(config);
        }

        LinearLayout.LayoutParams prmFW = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams prmWW = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);

        LinearLayout root = new LinearLayout(this);
        root.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.setOrientation(LinearLayout.VERTICAL);

        root.addView(UiHelper.createHeaderText(this, getString(R.string.TtlMonte)), prmFW);

        LinearLayout toolBar = new LinearLayout(this);
        LinearLayout.LayoutParams prmStd = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        toolBar.addView(UiHelper.createToolbarButton(this, R.drawable.ico_return, this));
        toolBar.addView(executeButton = UiHelper.createToolbarButton(this, R.drawable.ico_execute, this), prmStd);
        toolBar.addView(stopButton = UiHelper.createToolbarButton(this, R.drawable.ico_stop, this), prmStd);
        toolBar.addView(resetButton = UiHelper.createToolbarButton(this, R.drawable.ico_reset, this), prmStd);
        toolBar.addView(UiHelper.createToolbarButton(this, R.drawable.ico_help, this));
        root.addView(toolBar, prmFW);

        // An empty working spec disables execute and stop and adds a header saying the analysis is
        // not supported.
        if(monteSimulation.isEmpty()){
            executeButton.setEnabled(false);
            stopButton.setEnabled(false);

            root.addView(UiHelper.createHeaderText(this, getString(R.string.MonteHdrNotSupported)), prmFW);
        }

        LinearLayout selectLayout = new LinearLayout(this);
        selectLayout.addView(UiHelper.createRightTextRes(this, R.string.MonteLblSets), prmWW);
        sectionSpinner = new Spinner(this);
        ArrayList sections =  new ArrayList<>();
        sections.add(MonteCarloSection.Tolerances);
        sections.add(MonteCarloSection.RunOptions);
        sections.add(MonteCarloSection.OpAmpParameters);

        // Range sections are offered only for the domains the spec has.
        if(monteData.hasFrequencyDomain()){
            sections.add(MonteCarloSection.FrequencyRange);
        }
        if(monteData.hasTimeDomain()){
            sections.add(MonteCarloSection.TimeRange);
        }

        sectionSpinner.setAdapter(UiHelper.createSpinnerAdapter(this, sections));
        selectLayout.addView(sectionSpinner, prmStd);

        root.addView(selectLayout, prmFW);

        sectionLayout = new LinearLayout(this);
        runsField = UiHelper.createInputEdit(this, 1);
        seedField = UiHelper.createInputEdit(this, 2);

        resistorToleranceField = UiHelper.createInputEdit(this, 3);
        capacitorToleranceField = UiHelper.createInputEdit(this, 4);
        inductorToleranceField = UiHelper.createInputEdit(this,5);

        dcGainField = UiHelper.createInputEdit(this, 6);
        gainBandwidthField = UiHelper.createInputEdit(this, 7);

        freqStartField = UiHelper.createInputEdit(this, 8);
        freqStopField = UiHelper.createInputEdit(this, 9);
        freqStartUnitSpinner = new Spinner(this);
        freqStartUnitSpinner.setAdapter(UiHelper.createSpinnerAdapterArray(this, FrequencyUnit.values()));
        freqStopUnitSpinner = new Spinner(this);
        freqStopUnitSpinner.setAdapter(UiHelper.createSpinnerAdapterArray(this, FrequencyUnit.values()));

        timeMaxField = UiHelper.createInputEdit(this, 10);
        timeMaxUnitSpinner = new Spinner(this);
        timeMaxUnitSpinner.setAdapter(UiHelper.createSpinnerAdapterArray(this, TimeUnit.values()));

        pointsField = UiHelper.createInputEdit(this, 11);
        pointsField.setHint("\u2264 10000"); // <= for up to 10000

        // Tolerances is the first spinner entry, so showing it now matches the initial selection.
        showSection(MonteCarloSection.Tolerances);
        root.addView(sectionLayout, prmFW);

        root.addView(progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal), prmFW);

        chartTypeSpinner = new Spinner(this);
        chartTypeSpinner.setAdapter(UiHelper.createSpinnerAdapterArray(this, monteData.chartTypes));

        LinearLayout pointsLayout = new LinearLayout(this);
        pointsLayout.addView(chartTypeSpinner, prmStd);
        pointsLayout.addView(UiHelper.createRightTextRes(this, R.string.ChartLblFreqPoints), prmWW);
        root.addView(pointsLayout, prmFW);

        pointsLayout.addView(pointsField, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.3f));

        chartView = new ChartView(this);
        // Zero height with weight 1 makes the chart take all vertical space left after the other
        // rows.
        root.addView(chartView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
        chartView.setMaxUsedColorsCount(3);
        setExecuteState(true);
        setContentView(root);
        // Focus goes to the root so no input field starts focused; the range listeners act when a
        // field loses focus.
        root.setFocusableInTouchMode(true);
        root.requestFocus();

        // Runs after every field exists because it writes into them, and before the spinner
        // listeners are set, so a selection callback that plots finds the arrays allocated.
        loadFieldsFromSettings();

        sectionSpinner.setOnItemSelectedListener(this);
        chartTypeSpinner.setOnItemSelectedListener(this);

        freqStartField.setOnFocusChangeListener(this);
        freqStopField.setOnFocusChangeListener(this);

        timeMaxField.setOnFocusChangeListener(this);
        freqStartField.setOnKeyListener(this);
        freqStopField.setOnKeyListener(this);
        timeMaxField.setOnKeyListener(this);
        freqStartField.setOnEditorActionListener(this);
        freqStopField.setOnEditorActionListener(this);
        timeMaxField.setOnEditorActionListener(this);
    }

    /**
     * Only the Done action applies a range; returning false leaves the event unconsumed, so the
     * default editor handling still runs.
     */
    @Override
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            if (v == freqStartField || v == freqStopField) {
                applyFrequencyRange();
            } else if (v == timeMaxField) {
                applyTimeRange();
            }
        }
        return false;
    }

    @Override
    public final void onFocusChange(View v, boolean hasFocus){
        // Leaving a range field applies it, so an edit takes effect without pressing a key.
        if(!hasFocus){
            if(v == freqStartField || v == freqStopField){
                applyFrequencyRange();
            }else if(v == timeMaxField){
                applyTimeRange();
            }
        }
    }

    @Override
    public final void onItemSelected(AdapterView parent, View view, int position, long id) {
        // The points field shows sampleCount for time-domain charts and pointCount for the
        // magnitude and phase charts; GroupDelay leaves it as it was.
        if (parent == chartTypeSpinner) {
            ChartType selectedType = (ChartType)chartTypeSpinner.getSelectedItem();

            switch (selectedType) {
                case StepResponse:
                case TransientVoltage:
                    pointsField.setText(Integer.toString(monteSimulation.options.sampleCount));
                    break;
                case Magnitude_V:
                case Magnitude_dBu:
                case Magnitude_dB:
                case Magnitude_times:
                case Phase_deg:
                    pointsField.setText(Integer.toString(monteSimulation.options.pointCount));
                    break;
            }

            plotChart(selectedType);
        } else if (parent == sectionSpinner) {
            showSection((MonteCarloSection)sectionSpinner.getSelectedItem());
        }
    }

    /**
     * Required by the listener interface; no selection needs no action.
     */
    @Override
    public final void onNothingSelected(AdapterView parent) {
    }

    @Override
    public final boolean onKey(View v, int keyCode, KeyEvent event) {
        // Enter, numpad Enter and media-next on key down apply the range for that field and return
        // true to consume the key. Other keys, key-up events and keys from other views return
        // false.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                case KeyEvent.KEYCODE_NUMPAD_ENTER:
                    if (v == freqStartField || v == freqStopField) {
                        applyFrequencyRange();
                        return true;
                    } else if (v == timeMaxField) {
                        applyTimeRange();
                        return true;
                    }
                    break;
            }
        }
        return false;
    }
}
