/*
 * Fits the Steinhart-Hart thermistor equation through three temperature and resistance points
 * typed into a table, then plots the thermistor resistance over that temperature range. It also
 * computes a parallel shunt resistor and plots the shunted resistance alongside. Any edit to a
 * focused field calls recalculate, which validates the input and then either draws the curves
 * through drawCurve or shows an error box through showInvalidInput. The middle temperature is
 * always the average of the two end temperatures, so its field only displays results. onCreateView
 * must build every field and the chart before resetState runs, because resetState recalculates at
 * once.
 */
package com.garsavio.tools;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;
import calc2.UnitFormatter;
import ui2.ChartView;
import ui2.ChartView.Sample;
import ui2.UiHelper;

import java.util.ArrayList;

/**
 * Tool to fit a thermistor curve through three measured points and plot it together with
 * the thermistor shunted by a parallel resistor
 */
public final class ThermistorCalculatorFragment extends BaseCircuitFragment implements TextWatcher {

    // create controls
    private EditText tempLowField;
    private EditText tempMidField;
    private EditText tempHighField;
    private EditText resistanceLowField;
    private EditText resistanceMidField;
    private EditText resistanceHighField;
    /**
     * Shows both resistance curves, or only an error message when the input cannot be fitted.
     */
    private ChartView curveView = null;

    /**
     * Returns the shunt value that makes the parallel resistance at the middle point equal the
     * average of the parallel resistances at the two ends. With the defaults 32650, 6532 and 1752
     * this gives (6532·34402 − 2·32650·1752) / (34402 − 13064) ≈ 5170 ohms.
     */
    private double solveMidpoint(double resLow, double resMid, double resHigh) {
        double product = resLow * resHigh;
        return (resMid * (resLow + resHigh) - 2 * product) / (resLow + resHigh - 2 * resMid);
    }

    /**
     * Parses all inputs and accepts them only if the temperatures rise and the resistances
     * strictly fall, as for a thermistor whose resistance drops with heat, with every resistance
     * positive. Parse errors and rejected values both end in showInvalidInput, and so does a
     * failed fit.
     */
    private void recalculate() {
        // update results
        try {
            // get min temperature
            float minTemp = (float) UnitFormatter.parseValue(tempLowField.getText().toString());
            // get max temperature
            float maxTemp = (float) UnitFormatter.parseValue(tempHighField.getText().toString());
            // calculate average temperature
            float midTemp = (minTemp + maxTemp) / 2.0F;
            // get resistances
            float minResistance = (float) UnitFormatter.parseValue(resistanceLowField.getText().toString());
            float midResistance = (float) UnitFormatter.parseValue(resistanceMidField.getText().toString());
            float maxResistance = (float) UnitFormatter.parseValue(resistanceHighField.getText().toString());
            if (maxResistance > 0.0F && minTemp < maxTemp && minResistance > midResistance &&
                    midResistance > maxResistance) {
                // show middle temperature
                tempMidField.setText(UnitFormatter.formatNumber(midTemp));
                if (drawCurve(minTemp, midTemp, maxTemp, minResistance, midResistance, maxResistance)) {
                    // evaluate values (success)
                    return;
                }
            }
        } catch (NumberFormatException ignored) {
        }
        // show invalid input
        showInvalidInput();
    }

    /**
     * Standard formula for two resistors in parallel, used for the shunted curve and the text box
     * values.
     */
    private double parallelResistance(double resistance1, double resistance2) {
        return (resistance1 * resistance2) / (resistance1 + resistance2);
    }

    /**
     * Solves the Steinhart-Hart equation 1/T = a + b*ln(R) + c*ln(R)^3 for the resistance
     * (Cardano's formula); returns -1 when there is no solution
     */
    private double resistanceFromTemperature(double kelvin, double a, double b, double c) {
        // Depressed-cubic discriminant for x = ln(R), with x³ + (b/c)·x + (a − 1/T)/c = 0, scaled
        // so that one positive factor is removed. A negative value means Cardano's formula has no
        // real root here.
        double discriminant = (a * 27.0 * a + 4.0 * b * b * b / c) * kelvin * kelvin - 54.0 * a * kelvin + 27.0;
        if (discriminant < 0.0)
            // empty solution
            return -1.0;
        // Real cube root from Cardano's formula. Math.cbrt keeps the sign of a negative argument,
        // so that case needs no special branch.
        double root = Math.cbrt(Math.sqrt(discriminant) / (Math.sqrt(27.0) * 2.0 * c * kelvin)
                - (a * kelvin - 1.0) / (2.0 * c * kelvin));
        // calculate result
        return Math.exp(root - b / (c * 3.0 * root));
    }

    /**
     * Returns false when the fitted equation has no real resistance at some temperature in the
     * range, and leaves the chart for the caller to replace with an error.
     */
    private boolean drawCurve(double minTemp, double midTemp, double maxTemp, double minResistance, double midResistance, double maxResistance) {
        double shuntResistance = solveMidpoint(minResistance, midResistance, maxResistance);
        // convert temperatures to kelvin
        double minKelvin = minTemp + 273.15;
        double midKelvin = midTemp + 273.15;
        double maxKelvin = maxTemp + 273.15;

        double lnRRmin = Math.log(minResistance);
        double lnRRmid = Math.log(midResistance);
        double lnRrMax = Math.log(maxResistance);

        double r1 = lnRRmin * lnRRmin * lnRRmin;
        double r2 = lnRRmid * lnRRmid * lnRRmid;
        double r3 = lnRrMax * lnRrMax * lnRrMax;
        // solve the Steinhart-Hart coefficients a, b, c from the three points
        double q1 = (r2 * lnRrMax * maxKelvin - lnRRmid * r3 * maxKelvin) * midKelvin;
        double q2 = lnRrMax * maxKelvin;
        double q3 = (lnRRmid * maxKelvin - q2) * midKelvin;
        double q4 = r3 * maxKelvin;
        double q5 = q4 - r2 * maxKelvin;
        double det = (q1 + midKelvin * lnRRmin * q5 + r1 * q3) * minKelvin;
        double q6 = r2 * midKelvin;
        double a = (((q4 - q6) * lnRRmin + (lnRRmid * midKelvin - q2) * r1) * minKelvin + q1) / det;
        double b = ((r1 * (maxKelvin - midKelvin) + q6 - q4) * minKelvin + q5 * midKelvin) / det;
        double c = (minKelvin * ((lnRrMax - lnRRmin) * maxKelvin + (lnRRmin - lnRRmid) * midKelvin) + q3) / det;

        ArrayList<Sample> data = new ArrayList<>(200);
        // With 200 samples there are 199 intervals, so the last sample falls on maxTemp. For 0 to
        // 70 °C the step is about 0.352 °C.
        double step = (maxTemp - minTemp) / 199.0;
        double temperature = minTemp;
        for (int i = 0; i < 200; i++) {
            // calculate thermistor resistance at current temperature
            double thermistorResistance = resistanceFromTemperature(temperature + 273.15, a, b, c);
            // if error happened
            if (thermistorResistance < 0.0)
                // exit from method
                return false;
            // thermistor alone and thermistor with shunt resistor
            double[] values = {thermistorResistance, parallelResistance(thermistorResistance, shuntResistance)};
            // add data point
            data.add(new Sample(temperature, values));
            temperature += step;
        }
        // Annotations from a previous draw would pile up otherwise, because each call adds a new
        // text box and legend.
        curveView.clearAnnotations();
        // show shunt resistor and resulting resistances
        curveView.addTextBox(1, TheApp.formatString(R.string.CalcLblTermistorInfo7,
                UnitFormatter.formatResistance(shuntResistance),
                UnitFormatter.formatResistance(parallelResistance(minResistance, shuntResistance)),
                UnitFormatter.formatCelsius(minTemp),
                UnitFormatter.formatResistance(parallelResistance(midResistance, shuntResistance)),
                UnitFormatter.formatCelsius(midTemp),
                UnitFormatter.formatResistance(parallelResistance(maxResistance, shuntResistance)),
                UnitFormatter.formatCelsius(maxTemp)), 3);

        curveView.addLegend(new String[]{TheApp.getStringById(R.string.CalcLblTermistor),
                TheApp.getStringById(R.string.CalcLblTermistorShunt)}, 5);

        curveView.setData(data, 2, 0, null, 0.0,
                UnitFormatter::formatCelsius, UnitFormatter::formatResistance);
        return true;
    }

    /**
     * Passes an empty sample list so that no stale curve stays under the error text.
     */
    private void showInvalidInput() {
        // clear chart annotations
        curveView.clearAnnotations();
        // add message box to notify user about incorrect input data
        curveView.addTextBox(0, TheApp.getStringById(R.string.CalcLblTermistorErr), 3);
        // empty data set
        ArrayList<Sample> data = new ArrayList<>(0);
        curveView.setData(data, 0, 0, null, 0.0,
                UnitFormatter::formatCelsius, UnitFormatter::formatResistance);
    }

    @Override
    final void resetState() {
        // reset main view to default state
        tempLowField.setText("0");
        tempMidField.setText("35");
        tempHighField.setText("70");
        resistanceLowField.setText("32650");
        resistanceMidField.setText("6532");
        resistanceHighField.setText("1752");
        // update results
        recalculate();
    }

    @Override
    public final void afterTextChanged(Editable s) {
        // recalculate only on user input into a focused field
        if (s == tempLowField.getEditableText() && tempLowField.isFocused()) {
            recalculate();
        } else if (s == tempMidField.getEditableText() && tempMidField.isFocused()) {
            recalculate();
        } else if (s == tempHighField.getEditableText() && tempHighField.isFocused()) {
            recalculate();
        } else if (s == resistanceLowField.getEditableText() && resistanceLowField.isFocused()) {
            recalculate();
        } else if (s == resistanceMidField.getEditableText() && resistanceMidField.isFocused()) {
            recalculate();
        } else if (s == resistanceHighField.getEditableText() && resistanceHighField.isFocused()) {
            recalculate();
        }
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Activity activity = getActivity();

        // create required controls
        tempLowField = UiHelper.createInputEdit(activity, 1);
        tempMidField = UiHelper.createInputEdit(activity, 2);
        // make mid field read only
        tempMidField.setEnabled(false);

        tempHighField = UiHelper.createInputEdit(activity, 3);
        resistanceLowField = UiHelper.createInputEdit(activity, 4);
        resistanceMidField = UiHelper.createInputEdit(activity, 5);
        resistanceHighField = UiHelper.createInputEdit(activity, 6);
        // create chart view
        curveView = new ChartView(activity);

        // subscribe to edit field events
        tempLowField.addTextChangedListener(this);
        tempMidField.addTextChangedListener(this);
        tempHighField.addTextChangedListener(this);
        resistanceLowField.addTextChangedListener(this);
        resistanceMidField.addTextChangedListener(this);
        resistanceHighField.addTextChangedListener(this);

        // create layout params for table elements and table itself
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);

        TableLayout table = new TableLayout(activity);
        // Zero width with weight 1 gives the three columns equal widths regardless of content.
        TableRow.LayoutParams p = new TableRow.LayoutParams(0, MATCH_PARENT, 1);

        // The table rows run top to bottom: temperature captions, temperature inputs, resistance
        // inputs, resistance captions. Each column holds one measurement point: low, middle and
        // high.
        TableRow row = new TableRow(activity);
        row.addView(UiHelper.createBorderedTextRes(activity, R.string.CalcLblTempMin), p);
        row.addView(UiHelper.createBorderedTextRes(activity, R.string.CalcLblTempMid), p);
        row.addView(UiHelper.createBorderedTextRes(activity, R.string.CalcLblTempMax), p);

        table.addView(row, params);

        row = new TableRow(activity);
        row.addView(tempLowField, p);
        row.addView(tempMidField, p);
        row.addView(tempHighField, p);

        table.addView(row, params);

        row = new TableRow(activity);
        row.addView(resistanceLowField, p);
        row.addView(resistanceMidField, p);
        row.addView(resistanceHighField, p);

        table.addView(row, params);

        row = new TableRow(activity);
        row.addView(UiHelper.createBorderedTextRes(activity, R.string.CalcLblResistance), p);
        row.addView(UiHelper.createBorderedTextRes(activity, R.string.CalcLblResistance), p);
        row.addView(UiHelper.createBorderedTextRes(activity, R.string.CalcLblResistance), p);

        table.addView(row, params);

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(table, params);
        // The chart gets zero height and weight 1, so it fills whatever space the table leaves.
        layout.addView(curveView, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        // Focusing the container keeps every edit field unfocused at start, so the defaults
        // written by resetState do not pass the focus test in afterTextChanged.
        layout.setFocusableInTouchMode(true);
        layout.requestFocus();
        resetState();
        // With ADJUST_NOTHING the soft keyboard covers the layout instead of resizing the chart.
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        return layout;
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {

    }
}
