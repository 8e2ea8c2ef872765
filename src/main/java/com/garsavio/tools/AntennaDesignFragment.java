/*
 * Computes antenna element lengths from a frequency and a conductor diameter, and shows them as
 * dimension labels on a fixed drawing. computeAndShow parses both inputs and converts the diameter
 * to millimetres. computeDimensions then stores every result in millimetres in fields. buildLabels
 * formats those fields into the spinner's current unit, using the same names as the Dimension and
 * TextLabel elements built in onCreateView. A unit change only converts the diameter text and
 * rebuilds the labels from the stored values, without recomputing. onCreateView must run first,
 * because resetState and the handlers use the views it creates.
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

/**
 * アンテナ寸法の計算
 */
public final class AntennaDesignFragment extends BaseCircuitFragment implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    /* UI */
    private EditText frequencyInput = null;
    private EditText diameterInput  = null;
    private SchematicView schematicView = null;

    /* 計算結果 */
    private double lengthL, lengthJ, lengthT, lengthC, lengthS, lengthF;
    /**
     * Both are in millimetres; elementDiameter is shown as the R label.
     */
    private double wavelength, elementDiameter;
    /**
     * Factor from shorteningFor, between 0.7 and 0.99, applied to every length.
     */
    private double shorteningFactor;

    /**
     * Wavelength-to-diameter ratios in ascending order, paired index by index with
     * velocityFactors. interpolate relies on that order and on both arrays having the same length.
     */
    private static final double[] ratioBreakpoints = new double[] { 2, 4, 6, 10, 20, 100, 10000 };
    private static final double[] velocityFactors = new double[] { 0.72, 0.86, 0.9, 0.92, 0.94, 0.96, 0.98 };

    /**
     * Unit that the diameter text and the labels are currently in. updateFromUnit converts from it
     * to the newly selected unit before replacing it.
     */
    private LengthUnit2 unit;
    private Spinner unitSpinner;

    private void computeAndShow() {
        try {
            final double frequency  = UnitFormatter.parseValue(frequencyInput.getText().toString());
            final double diameter   = UnitFormatter.parseValue(diameterInput.getText().toString());
            // The field is set before validation, so it follows the spinner even when an input
            // error is reported below.
            final LengthUnit2 newUnit = this.unit = selectedUnit();

            // Invalid input is rejected before computeDimensions runs, so the previous results and
            // drawing stay in place.
            if (diameter <= 0) {
                throw new AnalysisException(TheApp.getStringById(R.string.DipoleExIncorrectWire));
            }
            if (frequency <= 0) {
                throw new AnalysisException(TheApp.formatString(R.string.AntExFreqMustGreater1, UnitFormatter.formatHertz(0)));
            }
            // The diameter text is in the selected unit; converting it to millimetres keeps the
            // stored results independent of the unit.
            computeDimensions(frequency, LengthUnit2.mm.convert(diameter, newUnit));
            final ArrayList labels = buildLabels();
            schematicView.setValues(labels, 0);
            schematicView.invalidate();
        } catch (AnalysisException ex) {
            UiHelper.showErrorText(getActivity(), ex.getMessage());
        } catch (NumberFormatException ex) {
            UiHelper.showErrorText(getActivity(), ex.getMessage());
        }
    }

    /**
     * 単位の変更に合わせて直径の表示を換算する。
     */
    private void updateFromUnit() {
        final LengthUnit2 newUnit = selectedUnit();
        try {
            final double diameter = UnitFormatter.parseValue(diameterInput.getText().toString());
            // Converts the typed diameter from the previous unit to the new one, so the same
            // physical size is shown.
            diameterInput.setText(UnitFormatter.formatNumber(newUnit.convert(diameter, unit)));
            unit = newUnit;
            // Labels come from the stored millimetre results, so they change unit without a
            // recompute and still reflect the last successful computation, even if the inputs were
            // edited since.
            final ArrayList labels = buildLabels();
            schematicView.setValues(labels, 0);
            schematicView.invalidate();
        } catch (NumberFormatException ex) {
            UiHelper.showErrorText(getActivity(), ex.getMessage());
        }
        // Repeated outside the try so the unit still follows the spinner when the diameter text
        // fails to parse.
        unit = newUnit;
    }

    private void computeDimensions(double frequency, double elemDiameter) {
        // 2.99792458e5 is the speed of light scaled so that a frequency in MHz yields a wavelength
        // in millimetres: 100 gives about 2997.9 mm.
        final double wl = 2.99792458e5 / frequency;
        // With 100 MHz and a 5 mm diameter the ratio is about 599.6, which falls between
        // breakpoints 100 and 10000 and gives a factor of about 0.961.
        shorteningFactor = shorteningFor(wl / elemDiameter);
        // Continuing that example, lengthL is about 0.75 × 2997.9 × 0.961 ≈ 2161 mm and lengthJ
        // about 720 mm.
        lengthL = (3.0 / 4) * wl * shorteningFactor;
        lengthJ = (1.0 / 4) * wl * shorteningFactor;
        // The diameter is subtracted only here, so a thick conductor at a high frequency can make
        // this length zero or negative.
        lengthS = 0.02175 * wl * shorteningFactor - elemDiameter;
        lengthF = 0.025 * wl * shorteningFactor;
        lengthT = 0.49 * wl * shorteningFactor;
        lengthC = 0.01 * wl * shorteningFactor;
        elementDiameter = elemDiameter;
        wavelength = wl;
    }

    /**
     * 描画用のラベルのリストを構築する。
     * @return 現在の計算結果と単位に応じたリスト
     */
    private ArrayList buildLabels() {
        // Every stored length is in mm and is converted to this unit for display. The keys L, J,
        // T, C, R, S and F match the Dimension names in onCreateView; W and K match the two
        // TextLabels.
        final LengthUnit2 toUnit = unit;
        final ArrayList rv = new ArrayList();
        final String lvalue = UnitFormatter.formatConverted(lengthL, LengthUnit2.mm, toUnit);
        rv.add(new ComponentValue(null, "L", -49, lvalue));
        final String jvalue = UnitFormatter.formatConverted(lengthJ, LengthUnit2.mm, toUnit);
        rv.add(new ComponentValue(null, "J", -49, jvalue));
        final String tvalue = UnitFormatter.formatConverted(lengthT, LengthUnit2.mm, toUnit);
        rv.add(new ComponentValue(null, "T", -49, tvalue));
        final String cvalue = UnitFormatter.formatConverted(lengthC, LengthUnit2.mm, toUnit);
        rv.add(new ComponentValue(null, "C", -49, cvalue));
        final String rvalue = UnitFormatter.formatConverted(elementDiameter, LengthUnit2.mm, toUnit);
        rv.add(new ComponentValue(null, "R", -49, rvalue));
        final String svalue = UnitFormatter.formatConverted(lengthS, LengthUnit2.mm, toUnit);
        rv.add(new ComponentValue(null, "S", -49, svalue));
        final String fvalue = UnitFormatter.formatConverted(lengthF, LengthUnit2.mm, toUnit);
        rv.add(new ComponentValue(null, "F", -49, fvalue));
        // W and K carry full sentences from string resources rather than bare numbers. K has no
        // unit, so it is formatted without conversion.
        final String wlvalue = TheApp.formatString(R.string.AntWavelength1, UnitFormatter.formatConverted(wavelength, LengthUnit2.mm, toUnit));
        rv.add(new ComponentValue(null, "W", -49, wlvalue));
        final String kvalue = TheApp.formatString(R.string.AntShortening1, UnitFormatter.formatNumber(shorteningFactor));
        rv.add(new ComponentValue(null, "K", -49, kvalue));
        return rv;
    }

    /**
     * ratioBreakpoints の区間で yTable を線形補間する。
     */
    private static double interpolate(double x, double[] yTable) {
        // Finds the first breakpoint greater than x, or stops at the last index. x must be at
        // least ratioBreakpoints[0]; otherwise i stays 0 and the reads at i - 1 go below index 0.
        int i;
        for (i =  0; ; ++i) {
            if (!(ratioBreakpoints[i] <= x) || ratioBreakpoints.length <= (i + 1)) {
                break;
            }
        }
        // Example: x = 599.6 stops at i = 6, giving 0.96 + (0.98 - 0.96) / (10000 - 100) × 499.6 ≈
        // 0.961.
        final double y1 = yTable[i];
        final double y0 = yTable[i - 1];
        final double x1 = ratioBreakpoints[i];
        final double x0 = ratioBreakpoints[i - 1];
        return (y1 - y0) / (x1 - x0) * (x - x0) + y0;
    }

    /**
     * 波長と導体径の比から短縮率を求める。
     * @param ratio 波長 / 導体径
     * @return 短縮率
     */
    private static double shorteningFor(double ratio) {
        // Ratios below 2 get a constant 0.7 instead of a table value, which also keeps
        // interpolate's precondition; a ratio of exactly 2 interpolates to 0.72.
        if (ratio < ratioBreakpoints[0])
            return 0.7;
        // Above the last breakpoint the factor is fixed at 0.99; exactly 10000 still interpolates
        // and yields 0.98.
        if (ratioBreakpoints[ratioBreakpoints.length - 1] < ratio) {
            return 0.99;
        }
        return interpolate(ratio, velocityFactors);
    }

    private LengthUnit2 selectedUnit() {
        // The cast holds because the adapter is built from LengthUnit2.values() in onCreateView.
        return (LengthUnit2)unitSpinner.getSelectedItem();
    }

    @Override
    final void resetState() {
        // Defaults are 100 and 5 mm, with the diameter written in whichever unit is selected.
        // computeAndShow reads both back, so the inputs, the spinner and schematicView must
        // already exist.
        frequencyInput.setText("100");
        diameterInput.setText(UnitFormatter.formatNumber(selectedUnit().convert(5.0, LengthUnit2.mm)));
        computeAndShow();
    }

    @Override
    public final void onClick(View view) {
        // Only the compute button calls this; the text fields have no change listener, so edits
        // take effect on this click.
        computeAndShow();
        UiHelper.hideKeyboard(getActivity());
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceSate) {
        final Activity activity = getActivity();
        frequencyInput = UiHelper.createInputEdit(activity, 1);
        diameterInput = UiHelper.createInputEdit(activity, 2);

        unitSpinner = new Spinner(activity);
        unitSpinner.setAdapter(UiHelper.createSpinnerAdapterArray(activity, LengthUnit2.values()));
        unitSpinner.setSelected(false);
        // Selects millimetres without animation before the listener is attached, so unit starts as
        // mm when resetState computes.
        unitSpinner.setSelection(LengthUnit2.mm.ordinal(), false);

        // Coordinates are in the drawing's own space. The Dimension and TextLabel names must stay
        // the same strings as the keys used in buildLabels.
        ArrayList<SchematicElement> elements = new ArrayList<>();
        // Parts
        elements.add(new Ellipse(200, 100, 50, 0, 180, SchematicElement.WIRE, 15f));
        elements.add(new Ellipse(200, 450, 50, 180, 180, SchematicElement.WIRE, 15f));
        elements.add(new Polyline(SchematicElement.WIRE, 15, new float[] {150, 150}, new float[] {100, 225}));
        elements.add(new Polyline(SchematicElement.WIRE, 15, new float[] {150, 150}, new float[] {250, 450}));
        elements.add(new Polyline(SchematicElement.WIRE, 15, new float[] {250, 250}, new float[] {100, 450}));
        elements.add(new Polyline(SchematicElement.WIRE, 3, new float[] {200, 200, 250}, new float[] {75, 140, 175}));
        elements.add(new Ellipse(200, 125, 10, 5, 0, 360f, SchematicElement.WIRE));
        elements.add(new Polyline(SchematicElement.WIRE, 3, new float[] {190, 190, 150}, new float[] {75, 125, 175}));
        elements.add(new Polyline(SchematicElement.WIRE, 3, new float[] {210, 210}, new float[] {75, 125}));
        // Labels
        elements.add(new TextLabel(210, -50, UnitFormatter.formatOhms(50), 2));
        elements.add(new TextLabel("W", 175, -75, 2));
        elements.add(new TextLabel("K", 175, -100, 2));
        // Dimensions
        elements.add(new Dimension("R", 4, 492.5f, 507.5f, 200, 100, -20));
        elements.add(new Dimension("L", 5, 42.5f, 507.5f, 200, 300));
        elements.add(new Dimension("T", 4, 250, 507.5f, 200, 50));
        elements.add(new Dimension("J", 4, 42.5f, 225, 150, 50));
        elements.add(new Dimension("C", 5, 225, 250, 150, 200));
        elements.add(new Dimension("F", 4, 42.5f, 175, 250, 100));
        elements.add(new Dimension("S", 2, 157.5f, 242.5f, 100, 10));

        schematicView = new SchematicView(activity, null, true);
        schematicView.setSchematic(elements);

        // Runs after the schematic is set and before the listeners are attached, so the first
        // computation goes through computeAndShow rather than updateFromUnit.
        resetState();

        LinearLayout sv = new LinearLayout(activity);
        sv.setOrientation(LinearLayout.VERTICAL);
        final LinearLayout.LayoutParams equalLP = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(UiHelper.createRightTextRes(activity, R.string.CalcLblFreqM));
        row.addView(frequencyInput, equalLP);
        row.addView(UiHelper.createRightTextRes(activity, R.string.CalcLblDiameter));
        row.addView(diameterInput, equalLP);
        row.addView(unitSpinner);
        sv.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        Button btnCompute = new Button(activity);
        btnCompute.setText(R.string.CalcBtnCompute);
        sv.addView(btnCompute, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Weight 1 with zero height gives the drawing all the vertical space left under the input
        // row and the button.
        sv.addView(schematicView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));

        btnCompute.setOnClickListener(this);
        unitSpinner.setOnItemSelectedListener(this);

        // The keyboard is laid over the content instead of resizing it, so the drawing keeps its
        // size while the user types.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        return sv;
    }

    @Override
    public final void onItemSelected(AdapterView parent, View view, int pos, long id) {
        // A unit change converts the diameter and relabels; the frequency is not re-read.
        updateFromUnit();
    }

    @Override
    public final void onNothingSelected(AdapterView parent) {
    }
}
