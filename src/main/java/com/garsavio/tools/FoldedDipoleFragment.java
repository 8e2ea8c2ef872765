/*
 * Computes folded dipole dimensions and feed impedance from a frequency in MHz, a conductor
 * diameter and a conductor spacing, and shows them on a labelled drawing. onCreateView builds the
 * input rows, the unit spinner, the Compute button and a SchematicView whose Dimension and
 * TextLabel labels match the keys produced by buildResults. It then calls resetState to fill in
 * defaults and run a first calculation. computeFromInputs parses and validates the fields,
 * converts lengths to millimetres and hands them to computeDipole, which stores the results in
 * millimetres; buildResults converts them to m_unit only for display. Changing the spinner runs
 * convertUnits, which rewrites the length fields in the new unit without recomputing.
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
import android.widget.Spinner;

import calc2.AnalysisException;
import calc2.ComponentValue;
import calc2.LengthUnit2;
import calc2.UnitFormatter;
import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;
import schematic.Dimension;
import schematic.Ellipse;
import schematic.Polyline;
import schematic.SchematicElement;
import schematic.TextLabel;
import ui2.SchematicView;
import ui2.UiHelper;

import java.util.ArrayList;

public final class FoldedDipoleFragment extends BaseCircuitFragment implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    /**
     * Ascending breakpoints for the ratio of wavelength to sqrt(diameter × (distance + diameter))
     * computed in computeDipole; interpolate relies on the ascending order.
     */
    private static final double[] frequencyTable = {
            25, 50, 100, 200, 400, 800, 1600, 3200, 6400, 1000000
    };

    /**
     * Shortening factor at each breakpoint; it must stay the same length as frequencyTable,
     * because interpolate reads both arrays with the same index.
     */
    private static final double[] efficiencyTable = {
            .85, .89, .92, .93, .94, .95, .96, .96, .97, .98
    };

    /**
     * Frequency in MHz
     */
    private EditText m_freqField = null;

    /**
     * Conductor diameter.
     */
    private EditText m_diameterField = null;

    /**
     * Distance between conductors.
     */
    private EditText m_distanceField = null;

    private SchematicView m_schematic = null;

    private Spinner m_unitSpinner;

    /**
     * Unit the length fields and displayed results are expressed in. It is taken from the spinner
     * in computeFromInputs and convertUnits, and convertUnits uses it as the unit to convert from.
     */
    private LengthUnit2 m_unit;

    /**
     * Results of the last accepted computeDipole, with lengths in millimetres: m_freqFactor is the
     * wavelength and m_k the shortening factor. They are only overwritten once the end-gap check
     * passes, so a rejected input leaves the previous results in place.
     */
    private double m_freqFactor, m_diameter, m_distance, m_halfLen, m_endGap, m_impedance, m_k, m_endGapEffect;

    /**
     * Reads all three fields and reports a non-numeric or non-positive value through an error
     * message; on success it redraws the schematic. m_unit is taken from the spinner as soon as
     * the fields parse, before validation, so it follows the spinner even when the values are then
     * rejected.
     */
    private void computeFromInputs() {
        try {
            double freq = UnitFormatter.parseValue(m_freqField.getText().toString());
            double wdia = UnitFormatter.parseValue(m_diameterField.getText().toString());
            double wd = UnitFormatter.parseValue(m_distanceField.getText().toString());
            LengthUnit2 unit = selectedUnit();
            m_unit = unit;

            if (wdia <= 0)
                throw new AnalysisException(TheApp.getStringById(R.string.DipoleExIncorrectWire));
            if (wd <= 0)
                throw new AnalysisException(TheApp.getStringById(R.string.DipoleExIncorrectDist));
            if (freq <= 0)
                throw new AnalysisException(TheApp.formatString(R.string.AntExFreqMustGreater1, UnitFormatter.formatHertz(0)));

            // convert(value, from) turns a value in the argument unit into the receiver's unit,
            // here millimetres, the unit computeDipole works in.
            double factorWd = LengthUnit2.mm.convert(wd, unit);
            double factorWdia = LengthUnit2.mm.convert(wdia, unit);
            computeDipole(freq, factorWdia, factorWd);

            m_schematic.setValues(buildResults(), 0);
            m_schematic.invalidate();
        } catch (AnalysisException | NumberFormatException ex) {
            UiHelper.showErrorText(getActivity(), ex.getMessage());
        }
    }

    /**
     * Rewrites the diameter and distance fields from m_unit into the newly selected unit and
     * redraws the stored results in it, without recomputing. m_unit is assigned again after the
     * catch, so later conversions start from the spinner's unit even when a field fails to parse.
     */
    private void convertUnits() {
        LengthUnit2 newUnit = selectedUnit();
        try {
            double wdia = UnitFormatter.parseValue(m_diameterField.getText().toString());
            wdia = newUnit.convert(wdia, m_unit);
            m_diameterField.setText(UnitFormatter.formatNumber(wdia));

            double wd = UnitFormatter.parseValue(m_distanceField.getText().toString());
            wd = newUnit.convert(wd, m_unit);
            m_distanceField.setText(UnitFormatter.formatNumber(wd));

            m_unit = newUnit;
            m_schematic.setValues(buildResults(), 0);
            m_schematic.invalidate();
        } catch (NumberFormatException ex) {
            UiHelper.showErrorText(getActivity(), ex.getMessage());
        }
        m_unit = newUnit;
    }

    /**
     * Takes freq in MHz and lengths in mm; k = 299792.458 / freq is the free-space wavelength in
     * mm, e.g. 2997.92 at 100 MHz. With diameter 5 and distance 50 the ratio is 2997.92 / sqrt(5 ×
     * 55) ≈ 180.8, giving a shortening factor ≈ 0.928, a half length ≈ 1391.2, an end gap of
     * 1391.2 − 50 − 10 ≈ 1331.2 and an end-gap effect ≈ 40.0.
     */
    private void computeDipole(double freq, double wDia, double wD) throws AnalysisException {
        double k = 299792.458 / freq;
        double kdiam = wD + wDia;
        double kf = shorteningFactor(k / Math.sqrt(wDia * kdiam));
        double k2 = wDia + wDia;
        double halfLen = 0.5 * (kf * k);
        double endGapEffect = k / 75.0;
        double endGap = halfLen - wD - k2;
        // Rejects geometry where the end gap does not exceed twice the distance plus the end-gap
        // effect. Solving halfLen − wD − k2 > 2·wD + k/75 for wD gives wD < ((75·kf − 2)·k −
        // 150·k2) / 450, the largest allowed distance quoted in the message, converted from mm to
        // the selected unit.
        if (endGap <= wD + wD + endGapEffect) {
            String p = UnitFormatter.formatConverted(((kf * 75 - 2) * k - k2 * 150) / 450, LengthUnit2.mm, selectedUnit());
            throw new AnalysisException(TheApp.formatString(R.string.DipoleExDistMustLess1, p));
        }

        m_k = kf;
        m_endGap = endGap;
        m_halfLen = halfLen;
        m_endGapEffect = endGapEffect;

        // x = 2·(D + d)²/d² − 1, with d the diameter and D the distance. With the defaults x =
        // (2·55² − 25)/25 = 241, so the impedance is arcCosh(241) × 59.958 ≈ 370 ohms.
        double x = (2 * kdiam * kdiam - wDia * wDia) / (wDia*wDia);
        // Free-space impedance divided by 2 pi.
        double impedance = UnitFormatter.arcCosh(x) * 59.95844171100973;

        m_impedance = impedance;

        m_freqFactor = k;
        m_diameter = wDia;
        m_distance = wD;
    }

    /**
     * Formats the stored millimetre results into m_unit. Each key (L, C, D, R, S, I, W, K) matches
     * a Dimension or TextLabel label in the schematic built by onCreateView, so renaming one side
     * means renaming the other.
     */
    private ArrayList buildResults() {
        ArrayList<ComponentValue> result = new ArrayList<>();
        LengthUnit2 sysUnit = LengthUnit2.mm;
        LengthUnit2 unit = m_unit;
        String hlen = UnitFormatter.formatConverted(m_halfLen, sysUnit, unit);
        result.add(new ComponentValue(null, "L", -49, hlen));
        String endGap = UnitFormatter.formatConverted(m_endGap, sysUnit, unit);
        result.add(new ComponentValue(null, "C", -49, endGap));
        String d = UnitFormatter.formatConverted(m_distance, sysUnit, unit);
        result.add(new ComponentValue(null, "D", -49, d));
        String r = UnitFormatter.formatConverted(m_diameter, sysUnit, unit);
        result.add(new ComponentValue(null, "R", -49, r));
        String ge = "< " + UnitFormatter.formatConverted(m_endGapEffect, sysUnit, unit);
        result.add(new ComponentValue(null, "S", -49, ge));
        String z = UnitFormatter.formatOhms(m_impedance);
        result.add(new ComponentValue(null, "I", -49, z));
        String wavelen = UnitFormatter.formatConverted(m_freqFactor, sysUnit, unit);
        result.add(new ComponentValue(null, "W", -49, TheApp.formatString(R.string.AntWavelength1, wavelen)));
        result.add(new ComponentValue(null, "K", -49, TheApp.formatString(R.string.AntShortening1, UnitFormatter.formatNumber(m_k))));

        return result;
    }

    // ------- Linear Interpolation ------------------------------
    private static double interpolate(double a, double[] f) {
        int ind = 0;
        while (frequencyTable[ind] <= a && ind + 1 < frequencyTable.length)
            ind++;
        int j = ind - 1;
        double f0 = f[j]; // Interpolation between ind - 1 and ind.
        double f1 = f[ind]; // function values
        double a0 = frequencyTable[j]; // argument values
        double a1 = frequencyTable[ind];

        double df = f1 - f0;
        double da = a1 - a0;
        double da0 = a - a0;
        double result = df / da * da0 + f0;
        return result;
    }

    /**
     * Clamps outside the table: below 25 it returns 0.84 and above 1000000 it returns 0.99. A
     * value exactly at either end is interpolated, e.g. 25 gives 0.85.
     */
    private static double shorteningFactor(double a) {
        if (a < frequencyTable[0])
            return .84;
        if (a > frequencyTable[frequencyTable.length - 1])
            return .99;

        return interpolate(a, efficiencyTable);
    }

    /**
     * The cast holds because the spinner adapter is built from LengthUnit2.values().
     */
    private LengthUnit2 selectedUnit() {
        return (LengthUnit2) m_unitSpinner.getSelectedItem();
    }

    /**
     * Restores defaults of 100 MHz, 5 mm diameter and 50 mm distance, converted into the selected
     * unit, and recomputes. This also sets m_unit, which convertUnits needs before the spinner
     * listener can fire.
     */
    @Override
    final void resetState() {
        m_freqField.setText("100");
        m_diameterField.setText(UnitFormatter.formatNumber(selectedUnit().convert(5, LengthUnit2.mm)));
        m_distanceField.setText(UnitFormatter.formatNumber(selectedUnit().convert(50, LengthUnit2.mm)));

        computeFromInputs();
    }

    @Override
    public final void onClick(View view) {
        computeFromInputs();
        UiHelper.hideKeyboard(getActivity());
    }

    @Override
    public final View onCreateView(LayoutInflater s, ViewGroup p, Bundle b) {

        final Activity act = getActivity();

        m_freqField = UiHelper.createInputEdit(act, 1);

        m_diameterField = UiHelper.createInputEdit(act, 2);

        m_distanceField = UiHelper.createInputEdit(act, 3);

        m_unitSpinner = new Spinner(act);
        m_unitSpinner.setAdapter(UiHelper.createSpinnerAdapterArray(act, LengthUnit2.values()));
        m_unitSpinner.setSelected(false);
        // The spinner starts at millimetres; this selection is made with animation off and before
        // the listener is attached at the end of onCreateView.
        m_unitSpinner.setSelection(LengthUnit2.mm.ordinal(), false);

        // --- Create schematic ---
        ArrayList<SchematicElement> elements = new ArrayList<>();

        // First conductor
        elements.add(new Ellipse(75, 150, 50, 90, 180, SchematicElement.CURVE, 15f));
        // Second conductor
        elements.add(new Ellipse(345, 150, 50, -90, 180, SchematicElement.CURVE, 15f));

        // Conductor 1
        elements.add(new Ellipse(75, 150, 42.5f, 0, 360, SchematicElement.CURVE, 0.1f));
        // Conductor 2
        elements.add(new Ellipse(345, 150, 42.5f, 0, 360, SchematicElement.CURVE, 0.1f));

        // First wire
        elements.add(new Polyline(SchematicElement.CURVE, 15, new float[]{ 75, 345 }, new float[]{ 200, 200 }));

        // Second wire
        elements.add(new Polyline(SchematicElement.CURVE, 15, new float[]{ 75, 200 }, new float[]{ 100, 100 }));
        elements.add(new Polyline(SchematicElement.CURVE, 15, new float[]{ 220, 345 }, new float[]{ 100, 100 }));

        // Distance
        elements.add(new Polyline(SchematicElement.CURVE, 3, new float[]{ 200, 210, 210 }, new float[]{ 100, 90, 25 }));
        elements.add(new Ellipse(210, 75, 10, 5, 0, 360f, SchematicElement.CURVE));

        // Half length
        elements.add(new Polyline(SchematicElement.CURVE, 3, new float[]{ 200, 200 }, new float[]{ 25, 75 }));

        // Gap
        elements.add(new Polyline(SchematicElement.CURVE, 3, new float[]{ 220, 220, 225 }, new float[]{ 25, 90, 100 }));

        // Labels

        elements.add(new TextLabel("I", 210, 0, 2));
        elements.add(new TextLabel("W", 210, -25, 2));
        elements.add(new TextLabel("K", 210, -50, 2));

        // R spans 92.5 to 107.5, centred on the upper wire at y = 100 with 7.5 on each side.
        Dimension dim = new Dimension("R", 5, 92.5f, 107.5f, 325, 425);

        elements.add(dim);

        dim = new Dimension("D", 3, 107.5f, 192.5f, 75, 135, 25);

        elements.add(dim);

        dim = new Dimension("C", 1, 75, 345, 150, 250);

        elements.add(dim);

        // L spans 17.5 to 402.5, which is the end-arc centres at 75 and 345, plus their radius of
        // 50, plus a further 7.5.
        dim = new Dimension("L", 1, 17.5f, 402.5f, 150, 300);

        elements.add(dim);

        dim = new Dimension("S", 1, 200, 220, 100, 130);

        elements.add(dim);

        m_schematic = new SchematicView(act, null, true);
        m_schematic.setSchematic(elements);

        // Must run after the spinner and m_schematic exist, because it reads the selected unit and
        // pushes results into the schematic.
        resetState();

        // Create entire layout
        LinearLayout layoutRoot = new LinearLayout(act);
        layoutRoot.setOrientation(LinearLayout.VERTICAL);

        // One weighted params object is shared by the input fields, so the diameter and distance
        // fields split the spare width of their row evenly.
        LinearLayout.LayoutParams lp_weight = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        // this layout keeps frequency edit text
        LinearLayout layout = new LinearLayout(act);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.addView(UiHelper.createRightTextRes(act, R.string.CalcLblFreqM));
        layout.addView(m_freqField, lp_weight);
        layoutRoot.addView(layout);

        layout = new LinearLayout(act);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.addView(UiHelper.createRightTextRes(act, R.string.CalcLblDiameter));
        layout.addView(m_diameterField, lp_weight);
        layout.addView(UiHelper.createRightTextRes(act, R.string.CalcLblDistance));
        layout.addView(m_distanceField, lp_weight);
        layout.addView(m_unitSpinner);
        layoutRoot.addView(layout,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));

        Button btnCalc = new Button(act);
        btnCalc.setText(R.string.CalcBtnCompute);
        layoutRoot.addView(btnCalc,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));

        // Height 0 with weight 1 lets the schematic take all the vertical space left after the
        // inputs and the button.
        layoutRoot.addView(m_schematic,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        0, 1.0f));

        btnCalc.setOnClickListener(this);
        m_unitSpinner.setOnItemSelectedListener(this);

        // Stops the window from resizing or panning when the soft keyboard opens, so the schematic
        // keeps its place.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        return layoutRoot;
    }

    @Override
    public final void onItemSelected(AdapterView adapterView, View view, int i, long l) {
        // Converts the length fields into the chosen unit rather than recomputing.
        convertUnits();
    }

    @Override
    public final void onNothingSelected(AdapterView adapterView) {

    }

}
