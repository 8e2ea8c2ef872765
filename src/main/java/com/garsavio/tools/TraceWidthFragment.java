/*
 * Links current, width and temperature rise of a circuit-board trace through power-law curve fits,
 * and keeps the other fields in step while the user types. Fit i gives rise = coefficients[i] *
 * current^currentExponents[i] * width^tempExponents[i] * thickness^thicknessExponents[i], with
 * width and thickness in mils. recalcTemperatureRise evaluates that formula and recalcWidth solves
 * it for width. afterTextChanged routes an edit to one of them only when the edited field has
 * focus, so text the recalculations write back starts no further recalculation. Both paths end in
 * showTraceGraph, which plots rise against current for the chosen fit and prints resistance,
 * voltage and power.
 */
package com.garsavio.tools;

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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import java.util.ArrayList;

public final class TraceWidthFragment extends BaseCircuitFragment implements TextWatcher, AdapterView.OnItemSelectedListener {

    // curve-fit coefficients, indexed by trace position and copper weight
        private static final double[] coefficients          = new double[] {215.3, 130.0, 125.0, 110.0, 200.0, 300.3, 368.0, 429.0};
        /**
         * Index 0 serves the first position entry for every copper weight; indices 1 to 7 serve
         * the second position, picked by weight and width. All four arrays must keep the same
         * length and order.
         */
        private static final double[] tempExponents         = new double[] {-1.15, -1.1, -1.1, -1.1, -1.1, -1.15, -1.1, -1.1};
        private static final double[] thicknessExponents    = new double[] {-1, -1.52, -1.52, -1.52, -1.52, -1.52, -1.52, -1.52};
        private static final double[] currentExponents      = new double[] {2, 2, 2, 2, 1.9, 2, 1.9, 1.9};

    private EditText ambientField;
    private EditText temperatureRiseField;
    private EditText currentField;
    /**
     * The two width fields hold one width in mm and in mils; whichever is edited rewrites the
     * other.
     */
    private EditText widthMmField;
    private EditText widthMilField;

    private Spinner materialSpinner;
    private Spinner positionSpinner;

    private TextView resultLabel;
    private ui2.ChartView traceGraph = null;

    // -------------------------------------
    private enum TraceMaterial {
        /**
         * Thickness grows by 1.37 mil per ounce; ounces picks the fit for the second position,
         * thicknessMil enters the formula.
         */
        oz05(R.string.CalcLblOz05, 0.5, 0.685),  // Ounces, thickness in mils
        oz1(R.string.CalcLblOz1, 1.00, 1.37),
        oz2(R.string.CalcLblOz2, 2.00, 2.74),
        oz3(R.string.CalcLblOz3, 3.00, 4.11);

        private final String label;
        private final double ounces; // weight of copper, oz per sq.ft. of trace
        private final double thicknessMil;   // trace thickness, mil

        TraceMaterial(int labelId, double ounces, double thicknessMil) {
            // The label is resolved once when the enum initialises, and toString returns it, so
            // the spinner shows it.
            label = TheApp.getStringById(labelId);
            this.ounces = ounces;
            this.thicknessMil = thicknessMil;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    // --------------------------------------
    // Recompute the temperature rise from the current and the trace width
    private void recalcTemperatureRise() {

        // Ambient only feeds the graph text, so an unreadable ambient falls back to 0 rather than
        // stopping the calculation.
        double traceAmbient;
        try {
            traceAmbient = calc2.UnitFormatter.parseValue(ambientField.getText().toString());
        } catch (NumberFormatException ne) {
            traceAmbient = 0.0;
        }

        try {
            double current = calc2.UnitFormatter.parseValue(currentField.getText().toString());
            double width = calc2.UnitFormatter.parseValue(widthMilField.getText().toString());
            // Zero or negative inputs join parse errors in the catch below, which blanks the rise
            // field.
            if (current <= 0 || width <= 0) {
                throw new NumberFormatException();
            }
            final double thickness = ((TraceMaterial)materialSpinner.getSelectedItem()).thicknessMil;

            // Position 0 keeps fit 0 for any weight. Position 1 gives half-ounce copper fit 1, 2
            // or 3 by width (50 mil gives 2), 1 oz fit 4, 2 oz fit 5, and 3 oz fit 6 below 50 mil,
            // else 7.
            int idx = 0;
            switch (positionSpinner.getSelectedItemPosition()) {
                case 0:
                    // c0 is OK
                    break;
                case 1:
                    double weightOz = ((TraceMaterial)materialSpinner.getSelectedItem()).ounces;
                    if (weightOz <= 0.75) {
                        idx = 1;
                        if (width >= 30) idx++;
                        if (width >= 100) idx++;
                    } else if (weightOz <= 1.50) {
                        idx = 4;
                    } else if (weightOz <= 2.50) {
                        idx = 5;
                    } else if (width >= 50) {
                        idx = 7;
                    } else {
                        idx = 6;
                    }
                    break;
            }

            // With the defaults of 1 A, 10 mil, 1 oz (1.37 mil) and fit 0: 215.3 * 10^-1.15 is
            // about 15.24, and divided by 1.37 that is about 11.13 degrees C.
            double rc = coefficients[idx] * Math.pow(current, currentExponents[idx]) * Math.pow(width, tempExponents[idx]);
            rc *= Math.pow(thickness, thicknessExponents[idx]);

            temperatureRiseField.setText(calc2.UnitFormatter.formatNumber(rc));
            showTraceGraph(current, traceAmbient, rc, width, thickness, idx);
        } catch (NumberFormatException ne) {
            temperatureRiseField.setText("");
        }
    }

    /**
     * Solves the fit for width as (c * I^b * T^d / rise)^(-1/g). Where the fit depends on width,
     * which is still unknown here, it starts from the widest fit and steps down as shown. Example:
     * 11.13 degrees C at 1 A on 1 oz in position 0 returns about 10 mil.
     */
    private void recalcWidth() {
        double traceAmbient;
        try {
            traceAmbient = calc2.UnitFormatter.parseValue(ambientField.getText().toString());
        } catch (NumberFormatException ne) {
            traceAmbient = 0.0;
        }

        try {
            double current = calc2.UnitFormatter.parseValue(currentField.getText().toString());
            double tempRise = calc2.UnitFormatter.parseValue(temperatureRiseField.getText().toString());
            // A zero rise would divide by zero in the formula, so non-positive input goes to the
            // catch that blanks the results.
            if (current <= 0 || tempRise <= 0) {
                throw new NumberFormatException();
            }

            final TraceMaterial material = (TraceMaterial)materialSpinner.getSelectedItem();
            final double thickness = material.thicknessMil;

            double width;
            int idx = 0;
            if (positionSpinner.getSelectedItemPosition() == 1) {
                double weightOz = material.ounces;
                if (weightOz <= 0.75) {
                    // Starts from the widest fit. It steps down to fit 2 when the result is below
                    // 100, then to fit 1 when it is below 30, each time recomputing with the lower
                    // fit.
                    idx = 3;
                    width = coefficients[idx] * Math.pow(current, currentExponents[idx]) * Math.pow(thickness, thicknessExponents[idx]) / tempRise;
                    width = Math.pow(width, -1.0 / tempExponents[idx]);
                    if (width < 100) {
                        idx--;
                        width = coefficients[idx] * Math.pow(current, currentExponents[idx]) * Math.pow(thickness, thicknessExponents[idx]) / tempRise;
                        width = Math.pow(width, -1.0 / tempExponents[idx]);
                    }
                    if (width < 30) {
                        idx--;
                        width = coefficients[idx] * Math.pow(current, currentExponents[idx]) * Math.pow(thickness, thicknessExponents[idx]) / tempRise;
                        width = Math.pow(width, -1.0 / tempExponents[idx]);
                    }
                } else if (weightOz <= 1.50) {
                    idx = 4;
                    width = coefficients[idx] * Math.pow(current, currentExponents[idx]) * Math.pow(thickness, thicknessExponents[idx]) / tempRise;
                    width = Math.pow(width, -1.0 / tempExponents[idx]);
                } else if (weightOz <= 2.50) {
                    idx = 5;
                    width = coefficients[idx] * Math.pow(current, currentExponents[idx]) * Math.pow(thickness, thicknessExponents[idx]) / tempRise;
                    width = Math.pow(width, -1.0 / tempExponents[idx]);
                } else {
                    idx = 7;
                    width = coefficients[idx] * Math.pow(current, currentExponents[idx]) * Math.pow(thickness, thicknessExponents[idx]) / tempRise;
                    width = Math.pow(width, -1.0 / tempExponents[idx]);
                    // Three-ounce copper works the same way: fit 7 first, refitted with fit 6 when
                    // the result is under 50 mil.
                    if (width < 50) {
                        idx--;
                        width = coefficients[idx] * Math.pow(current, currentExponents[idx]) * Math.pow(thickness, thicknessExponents[idx]) / tempRise;
                        width = Math.pow(width, -1.0 / tempExponents[idx]);
                    }
                }
            } else {
                // Position 0 needs no stepping because fit 0 is used at every width.
                width = Math.pow(coefficients[idx] * Math.pow(current, currentExponents[idx]) * Math.pow(thickness, thicknessExponents[idx]) / tempRise, -1.0 / tempExponents[idx]);
            }

            widthMilField.setText(calc2.UnitFormatter.formatNumber(width));
            // Mils go through inchesToMetres to give millimetres, as 10 mil becomes 0.254 mm in
            // resetState.
            widthMmField.setText(calc2.UnitFormatter.formatNumber(calc2.UnitFormatter.inchesToMetres(width)));
            showMinViaDiameter(width);

            showTraceGraph(current, traceAmbient, tempRise, width, material.thicknessMil, idx);
        } catch (NumberFormatException ne) {
            // The graph keeps its last plot; only the width fields and via label are cleared.
            widthMmField.setText("");
            widthMilField.setText("");
            resultLabel.setText("");
        }
    }

    // current, amps
    // width, mils (rectangular trace width)
    // rise, deg.C
    private void showTraceGraph(double current, double traceAmbient, double tempRise, double width, double thickness, int idx) {
        // trace heating vs. rated current plot
        ArrayList<ui2.ChartView.Sample> pp = new ArrayList<ui2.ChartView.Sample>(32);
        // Both callers pass the fit their result came from, so the curve runs through the marker
        // at (current, tempRise).
        final double c = coefficients[idx], b = currentExponents[idx], g = tempExponents[idx], d = thicknessExponents[idx];

        // Samples run from a tenth to twice the current in steps of a thirtieth of that span,
        // about 31 points; at 1 A, 0.1 to 2 A in steps of 0.063. Current must be positive, which
        // both callers check, so that dx is positive.
        double low = current / 10;
        double hi = 2 * current;
        double dx = (hi - low) / 30;

        for (double x=low; x <= hi; x+=dx) {
            final double y = c * Math.pow(x, b) * Math.pow(width, g) * Math.pow(thickness, d);
            pp.add(new ui2.ChartView.Sample(x, new double[] {y}));
        }

        traceGraph.clearAnnotations();
        traceGraph.addPointMarker(0, current, tempRise, null);

        final double temperature = traceAmbient + tempRise;
        // The mil sizes converted with inchesToMetres give mm, and 1e-6 turns mm squared into m
        // squared, so this is ohms per metre. For 10 by 1.37 mil: 1.68e-8 / 8.84e-9 is about 1.90
        // ohm/m.
        final double resistance = 1.68e-08
                / (1e-6 * calc2.UnitFormatter.inchesToMetres(width) * calc2.UnitFormatter.inchesToMetres(thickness));
        // Linear correction from 20 degrees C; at 25 + 11.13 the factor is about 1.062, giving
        // about 2.02 ohm/m.
        final double copperResistance = resistance * (1 + 0.003862 * (temperature - 20));

        // Voltage and power are per metre of trace; the 0.0254 factors in the text box give the
        // per-inch figures.
        final double voltage = copperResistance * current;
        final double watts = voltage * current;

        traceGraph.addTextBox(0, TheApp.formatString(R.string.CalcLblTraceAmbient1,
                calc2.UnitFormatter.formatCelsius(traceAmbient)), 2);
        traceGraph.addTextBox(0, TheApp.formatString(R.string.CalcLblTraceInfo7,
                calc2.UnitFormatter.formatCelsius(temperature),
                calc2.UnitFormatter.formatNumber(copperResistance), calc2.UnitFormatter.formatNumber(0.0254 * copperResistance),
                calc2.UnitFormatter.formatVolts(voltage), calc2.UnitFormatter.formatVolts(0.0254 * voltage),
                calc2.UnitFormatter.formatWatts(watts), calc2.UnitFormatter.formatWatts(0.0254 * watts)), 1);
        traceGraph.setData(pp, 1, 0, null, 0,
                calc2.UnitFormatter::formatAmps,
                calc2.UnitFormatter::formatCelsius);
    }

    /**
     * Dividing by pi makes the via circumference equal to the trace width; 10 mil gives about 3.18
     * mil. The first string passes the mil value through inchesToMetres to get mm.
     */
    private void showMinViaDiameter(double width) {
        // diameter of plated via
        final double diameter_mil = width / Math.PI;

        final String viaIn = calc2.UnitFormatter.formatNumber(calc2.UnitFormatter.inchesToMetres(diameter_mil));
        final String viaMil = calc2.UnitFormatter.formatNumber(diameter_mil);
        resultLabel.setText(TheApp.formatString(R.string.CalcLblMinViaDia, viaIn, viaMil));
    }

    // BaseCircuitFragment
    @Override
    void resetState() {
        // Defaults agree with fit 0: 1 A through 10 mil (0.254 mm) of 1 oz copper gives about
        // 11.13 degrees C. In onCreateView the root holds focus here, so the watcher ignores these
        // setText calls; hence graph and via label are drawn directly.
        ambientField.setText("25");
        currentField.setText("1");
        widthMmField.setText("0.254");
        widthMilField.setText("10");
        temperatureRiseField.setText("11.13");

        showMinViaDiameter(10);
        showTraceGraph(1, 25, 11.125, 10, TraceMaterial.oz1.thicknessMil, 0);
    }

    // TextWatcher
    @Override
    public void afterTextChanged(Editable editable) {
        // Dispatches on which field's Editable changed and acts only when that field is focused.
        // Values written by the recalculations land in unfocused fields and are ignored, which
        // keeps fields from updating each other in a loop. A width edit mirrors into the other
        // width field first; a non-positive width is ignored. Parse errors are swallowed and other
        // fields keep their values.
        final Editable e = editable;
        try {
            if (e == currentField.getEditableText() && currentField.isFocused()) {
                recalcTemperatureRise();
            } else if (e == widthMmField.getEditableText() && widthMmField.isFocused()) {
                final double mm = calc2.UnitFormatter.parseValue(e.toString());
                // Millimetres to mils, mirroring the inchesToMetres conversion used elsewhere.
                final double mil = calc2.UnitFormatter.metresToInches(mm);
                if (mil > 0) {
                    widthMilField.setText(calc2.UnitFormatter.formatNumber(mil));
                    showMinViaDiameter(mil);
                    recalcTemperatureRise();
                }
            } else if (e == widthMilField.getEditableText() && widthMilField.isFocused()) {
                final double mil = calc2.UnitFormatter.parseValue(e.toString());
                if (mil > 0) {
                    widthMmField.setText(calc2.UnitFormatter.formatNumber(calc2.UnitFormatter.inchesToMetres(mil)));
                    showMinViaDiameter(mil);
                    recalcTemperatureRise();
                }
            } else if (e == temperatureRiseField.getEditableText() && temperatureRiseField.isFocused()) {
                // Editing the rise is the one edit that recomputes the width rather than the rise.
                recalcWidth();
            } else if (e == ambientField.getEditableText() && ambientField.isFocused()) {
                recalcTemperatureRise();
            }
        } catch (NumberFormatException ne) { }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) { }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) { }

    // template method
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Context ctx = getActivity();

        // create widgets
        ambientField = ui2.UiHelper.createInputEdit(ctx, 1);
        temperatureRiseField = ui2.UiHelper.createInputEdit(ctx, 2);
        currentField = ui2.UiHelper.createInputEdit(ctx, 3);
        widthMmField = ui2.UiHelper.createInputEdit(ctx, 4);
        widthMilField = ui2.UiHelper.createInputEdit(ctx, 5);

        resultLabel = new TextView(ctx);
            resultLabel.setGravity(Gravity.CENTER_HORIZONTAL);

        // The hint shows the current is expected to stay at or below 35.
        currentField.setHint("\u2264 35");

        materialSpinner = new Spinner(ctx);
            materialSpinner.setAdapter(ui2.UiHelper.createSpinnerAdapterArray(ctx, TraceMaterial.values()));

        positionSpinner = new Spinner(ctx);
            String[] positions = new String[] {
                    ctx.getString(R.string.CalcLblPosExtBrooks),
                    ctx.getString(R.string.CalcLblPosIntBrooks)
            };
            positionSpinner.setAdapter(ui2.UiHelper.createSpinnerAdapterArray(ctx, positions));

        traceGraph = new ui2.ChartView(ctx);

        materialSpinner.setSelected(false);
        // Both selections are made before the listeners are attached below, so setup triggers no
        // recalculation.
        materialSpinner.setSelection(TraceMaterial.oz1.ordinal(), false);
        positionSpinner.setSelected(false);
        positionSpinner.setSelection(0, false);

        // assign delegates
        materialSpinner.setOnItemSelectedListener(this);    // position is a subject to refresh also
        positionSpinner.setOnItemSelectedListener(this);

        // All five fields share this watcher; afterTextChanged sorts them out by identity and
        // focus.
        ambientField.addTextChangedListener(this);
        temperatureRiseField.addTextChangedListener(this);
        currentField.addTextChangedListener(this);
        widthMmField.addTextChangedListener(this);
        widthMilField.addTextChangedListener(this);

        // setup parent
        final LinearLayout.LayoutParams GFX_COL = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        final TableRow.LayoutParams GFX_ROW = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT);
        final TableRow.LayoutParams GFX_ROW_FLEX1 = new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 1);

        TableLayout inputTable = new TableLayout(ctx);
        {
            TableRow onlyRow = new TableRow(ctx);

            onlyRow.addView(ui2.UiHelper.createBorderedTextRes(ctx, R.string.CalcHdrTracePosition), GFX_ROW_FLEX1);
            onlyRow.addView(ui2.UiHelper.createBorderedTextRes(ctx, R.string.CalcHdrThickness), GFX_ROW);
            onlyRow.addView(ui2.UiHelper.createBorderedTextRes(ctx, R.string.CalcHdrTempAmb), GFX_ROW);

            inputTable.addView(onlyRow, GFX_COL);

            onlyRow = new TableRow(ctx);
            onlyRow.addView(positionSpinner, GFX_ROW_FLEX1);
            onlyRow.addView(materialSpinner, GFX_ROW);
            onlyRow.addView(ambientField, GFX_ROW);

            inputTable.addView(onlyRow, GFX_COL);
        }

        LinearLayout _this = new LinearLayout(ctx);
            _this.setOrientation(LinearLayout.VERTICAL);

            _this.addView(inputTable, GFX_COL);

        TableLayout resultTable = new TableLayout(ctx);
            // Columns 0, 1, 3 and 4 stretch while column 2, the slash, keeps its own width.
            resultTable.setColumnStretchable(0, true);
            resultTable.setColumnStretchable(1, true);
            resultTable.setColumnStretchable(3, true);
            resultTable.setColumnStretchable(4, true);

        {
            TableRow topRow = new TableRow(ctx);
            topRow.addView(ui2.UiHelper.createBorderedTextRes(ctx, R.string.CalcHdrCurrentA));

            View topCell = ui2.UiHelper.createBorderedTextRes(ctx, R.string.CalcHdrWidthMmMil);
            topRow.addView(topCell);
            // Read after addView, which gives the cell TableRow params; the span of 3 puts the
            // width header over the mm, slash and mil columns.
            TableRow.LayoutParams cellLayout = (TableRow.LayoutParams) topCell.getLayoutParams();
            cellLayout.span = 3;
            topCell.setLayoutParams(cellLayout);

            topRow.addView(ui2.UiHelper.createBorderedTextRes(ctx, R.string.CalcHdrHeating));

            resultTable.addView(topRow, GFX_COL);

            TableRow bottomRow = new TableRow(ctx);

            bottomRow.addView(currentField);
            bottomRow.addView(widthMmField);

            TextView slash = new TextView(ctx);     // can not use the same view instance in separate layouts
            slash.setText("/");
            bottomRow.addView(slash, new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));

            bottomRow.addView(widthMilField);
            bottomRow.addView(temperatureRiseField);

            resultTable.addView(bottomRow, GFX_COL);

            _this.addView(resultTable, GFX_COL);
        }

        _this.addView(resultLabel, GFX_COL);

        _this.addView(traceGraph, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0, 1));

        // focus
        _this.setFocusableInTouchMode(true);
        // The root takes focus before resetState, so no input field is focused while the defaults
        // are written.
        _this.requestFocus();
        resetState();

        // do not resize or pan the layout for the soft keyboard
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        return _this;
    }

    // OnItemSelectedListener
    @Override
    public void onItemSelected(AdapterView ev, View view, int id, long l) {
        // A material or position change recomputes the rise from the current width, never the
        // width from the rise.
        if (ev == materialSpinner || ev == positionSpinner) {
            recalcTemperatureRise();
        }
    }

    @Override
    public void onNothingSelected(AdapterView adapterView) { }

}
