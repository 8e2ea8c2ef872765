/*
 * Converts between frequency, period and wavelength in a medium of given relative permittivity,
 * drawn as one period of a sine with dimension lines for λ, λ/2, λ/4, λ/8 and T. Only frequency
 * (Hz), permittivity and the display unit are stored; the other quantities are derived from them
 * on each redraw. Tapping a labelled element opens a PropertyDialog for that quantity, and onClick
 * turns the edited value back into a new frequency, permittivity or display unit before
 * buildResults refreshes the labels.
 */
package com.garsavio.tools;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import calc2.AnalysisException;
import calc2.ComponentValue;
import calc2.LengthUnit2;
import calc2.UnitFormatter;
import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;
import schematic.Dimension;
import schematic.Labeled;
import schematic.Polyline;
import schematic.SchematicElement;
import schematic.TextLabel;
import ui2.PropertyDialog;
import ui2.SchematicView;
import ui2.UiHelper;

import java.util.ArrayList;

public final class WavelengthFragment extends BaseCircuitFragment implements SchematicView.SchematicListener, View.OnClickListener {

    // Full Hertz.
    private double frequency;

    // Relative permittivity.
    private double permittivity;

    // Last selected component.
    private ComponentValue selectedItem = null;

    // Current unit of length.
    private LengthUnit2 unit = LengthUnit2.mm;

    private SchematicView schematic;

    @Override
    public final void onSelectionChanged(int index) {

    }

    // Wavelength in mm for a frequency; given a wavelength it returns the frequency.
    private double wavelengthFromFrequency(double a) {
        // Divides the speed of light in mm/s by a·sqrt(εr); e.g. λ = 60 mm with εr = 4 gives
        // 2.998e11 / 120 ≈ 2.5e9 Hz.
        return 2.99792458E11 / (a * Math.sqrt(permittivity));
    }

    /**
     * Wavelength in mm from the stored state. With 2.4 GHz and εr = 4 it is 2.998e11 / (2.4e9 × 2)
     * ≈ 62.46 mm, so λ/2 ≈ 31.23, λ/4 ≈ 15.61 and λ/8 ≈ 7.81.
     */
    private double wavelength() {
        return 2.99792458E11 / (frequency * Math.sqrt(permittivity));
    }

    /**
     * Builds an editable item for the tapped quantity. Lengths are converted from mm to the
     * current unit and carry that unit, which onClick reads back through extraRows; the period is
     * 1/frequency. Labels not in the switch leave selectedItem as it was, and the dialog opens
     * only when it is non-null.
     */
    @Override
    public final void onElementTapped(int index, SchematicElement e) {
        if (e instanceof Labeled) {
            String lab = ((Labeled) e).getLabel();
            double wl = wavelength();
            double w;
            switch (lab) {
                case "F": // frequency
                    w = frequency;
                    selectedItem = new ComponentValue(null, lab, -18, w, w);
                    break;
                case "E": // Relative permittivity
                    w = permittivity;
                    selectedItem = new ComponentValue(null, lab, TheApp.getStringById(R.string.CalcLblPcbEr), -41, w, w);
                    break;
                case "T":
                    w = 1 / frequency;
                    selectedItem = new ComponentValue(null, lab, -24, w, w);
                    break;
                case "L":
                    w = unit.convert(wl, LengthUnit2.mm);
                    selectedItem = new ComponentValue(null, lab, "\u03BB", -36, w, unit);
                    break;
                case "2":
                    w = unit.convert(wl / 2, LengthUnit2.mm);
                    selectedItem = new ComponentValue(null, lab, "\u03BB/2", -36, w, unit);
                    break;
                case "4":
                    w = unit.convert(wl / 4, LengthUnit2.mm);
                    selectedItem = new ComponentValue(null, lab, "\u03BB/4", -36, w, unit);
                    break;
                case "8":
                    w = unit.convert(wl / 8, LengthUnit2.mm);
                    selectedItem = new ComponentValue(null, lab, "\u03BB/8", -36, w, unit);
                    break;
            }
            if (selectedItem != null)
                PropertyDialog.show(getActivity(), this, false, selectedItem, null, null, null);
        }
    }

    /**
     * Every value is recomputed from frequency and permittivity, so the λ fractions stay
     * consistent with each other and with the period.
     */
    private ArrayList buildResults() {
        ArrayList<ComponentValue> result = new ArrayList<>();
        double wl = wavelength();
        String freqLabel = TheApp.formatString(R.string.WaveFreq1, UnitFormatter.formatHertz(frequency));
        result.add(new ComponentValue(null, "F", -49, freqLabel));
        result.add(new ComponentValue(null, "E", -49, TheApp.formatString(R.string.WaveEr1, UnitFormatter.formatNumber(permittivity))));
        result.add(new ComponentValue(null, "T", -49, UnitFormatter.formatSeconds(1.0 / frequency)));
        result.add(new ComponentValue(null, "L", -49, UnitFormatter.formatConverted(wl, LengthUnit2.mm, unit)));
        result.add(new ComponentValue(null, "2", -49, UnitFormatter.formatConverted(wl / 2, LengthUnit2.mm, unit)));
        result.add(new ComponentValue(null, "4", -49, UnitFormatter.formatConverted(wl / 4, LengthUnit2.mm, unit)));
        result.add(new ComponentValue(null, "8", -49, UnitFormatter.formatConverted(wl / 8, LengthUnit2.mm, unit)));
        return result;
    }



    @Override
    final void resetState() {
        // Defaults are millimetres, 2.4 GHz and relative permittivity 4. The schematic must
        // already exist, which onCreateView ensures by calling this after setSchematic.
        unit = LengthUnit2.mm;
        frequency = 2.4e9;
        permittivity = 4;

        schematic.setValues(buildResults(), 0);
        schematic.invalidate();
    }


    @Override
    public final void onClick(View view) {
        int itemId = view.getId();
        // Acts only on the OK id with an item selected. Any other click just drops the selection,
        // which is cleared at the end in every case, including after an error.
        if (itemId == R.string.BtnPropOkId && selectedItem != null) {
            try {

                //  Read values in editor.
                String txt = selectedItem.name;
                double val = selectedItem.primaryValue;
                // Rejecting zero and negative values keeps frequency and permittivity positive, so
                // wavelength() and 1/frequency never divide by zero or take the root of a
                // negative.
                if (val <= 0)
                    throw new AnalysisException(TheApp.formatString(R.string.SchExInvalidVal1, selectedItem.name));

                // Length items (kind −36) carry their unit: that unit becomes the display unit,
                // and the value is converted to mm before solving. For example, λ/4 = 15 mm at εr
                // = 4 gives λ = 60 mm and a frequency ≈ 2.498e9 Hz.
                if (selectedItem.kind == -36) {
                    LengthUnit2 curUnit = (LengthUnit2) selectedItem.extraRows;
                    this.unit = curUnit;
                    val = LengthUnit2.mm.convert(val, curUnit);
                }

                switch (txt) {
                    case "E": // Relative permittivity
                        permittivity = val;
                        break;
                    case "F":
                        frequency = val;
                        break;
                    case "2":
                        frequency = wavelengthFromFrequency(2 * val);
                        break;
                    case "4":
                        frequency = wavelengthFromFrequency(4 * val);
                        break;
                    case "8":
                        frequency = wavelengthFromFrequency(8 * val);
                        break;
                    case "L":
                        frequency = wavelengthFromFrequency(val);
                        break;
                    case "T":
                        frequency = 1 / val;
                        break;
                }

                schematic.setValues(buildResults(), 0);
                schematic.invalidate();

            } catch (AnalysisException ex) {
                UiHelper.showErrorText(getActivity(), ex.getMessage());
            }
        }

        selectedItem = null;
    }



    @Override
    public final View onCreateView(LayoutInflater s, ViewGroup p, Bundle savedState) {

        final Activity act = getActivity();

        ArrayList<SchematicElement> schem = new ArrayList<>();
        // One sine period sampled at 50 points: 8.163265 is 400/49 and 0.1282282715750936 is
        // 2π/49, so x runs from 0 to 400, the phase runs from 0 to 2π, and the amplitude is 50.
        float[] x = new float[50];
        float[] y = new float[50];

        for (int i = 0; i <= 49; i++) {
            x[i] = i * 8.163265f;
            y[i] = (float) Math.sin(i * 0.1282282715750936) * 50;
            schem.add(new Polyline(SchematicElement.ACCENT, 7, x, y));
        }

        schem.add(new TextLabel("F", 25, 110));
        schem.add(new TextLabel("E", 300, 110));

        // Labels must match those used in buildResults and onElementTapped.
        schem.add(new Dimension("L", 1, 0, 400, 0, 75));
        // λ spans the whole 400-unit period, λ/2 covers 0–200, λ/4 covers 0–100 and λ/8 covers
        // 200–250, matching their fractions of that period.
        schem.add(new Dimension("2", 1, 0, 200, 0, -85));
        schem.add(new Dimension("4", 1, 0, 100, 50, -35));
        schem.add(new Dimension("8", 1, 200, 250, -75, 30, 35));
        schem.add(new Dimension("T", 1, 0, 400, 0, -125));


        schem.add(new TextLabel(200, 45, "\u03BB", 2)); // lambda
        schem.add(new TextLabel(100, -95, "\u03BB/2", 2)); // lambda / 2
        schem.add(new TextLabel(50, -45, "\u03BB/4", 2)); // lambda / 4
        schem.add(new TextLabel(275, 0, "\u03BB/8", 2)); // lambda / 8

        // Passing this fragment as listener routes taps to onElementTapped.
        this.schematic = new SchematicView(act, this, true);
        this.schematic.setSchematic(schem);

        // Must follow setSchematic, because resetState writes values into this view.
        resetState();
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        return this.schematic;
    }

}
