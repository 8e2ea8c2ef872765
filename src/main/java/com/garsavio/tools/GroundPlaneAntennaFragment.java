/*
 * Sizes a ground-plane antenna from a frequency in MHz and an element diameter, and shows the
 * results as labels on a fixed drawing. calculate reads both fields and converts the diameter to
 * millimetres using the unit chosen in the spinner. computeDimensions then fills the shared fields
 * length, gap, radius, wavelength and shortening, all in millimetres except the unitless
 * shortening. buildLabels formats those values into the current unit for SchematicView. Changing
 * the spinner runs updateDiameter, which rewrites the diameter field in the new unit and re-labels
 * the drawing without recomputing.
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

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;
import ui2.SchematicView;
import ui2.UiHelper;
import calc2.AnalysisException;
import calc2.ComponentValue;
import calc2.LengthUnit2;
import calc2.UnitFormatter;
import schematic.Ellipse;
import schematic.ArrowLine;
import schematic.Dimension;
import schematic.Polyline;
import schematic.SchematicElement;
import schematic.TextLabel;

import java.util.ArrayList;

public final class GroundPlaneAntennaFragment extends BaseCircuitFragment
        implements View.OnClickListener, AdapterView.OnItemSelectedListener {
    private EditText frequencyField=null, diameterField=null;
    private SchematicView schematicView=null;
    
    private Spinner unitSpinner;
    /**
     * The unit the diameter text is currently written in, and the unit labels are formatted in;
     * updateDiameter converts from it, so it must trail the spinner by one change.
     */
    private LengthUnit2 unit;

    /**
     * Results of the last computeDimensions, in millimetres except shortening, which is a factor;
     * radius holds the diameter as passed in and is shown under label R.
     */
    private double length, gap, radius, wavelength, shortening;

    /**
     * Ratios of wavelength to element diameter in ascending order; factors holds the shortening
     * factor at the same index, so both arrays must keep equal length and order for interpolate.
     */
    private static final double breakpoints[] = { 2, 4, 6, 10, 20, 100, 10000 };
    private static final double factors[] = { .72, .86, .90, .92, .94, .96, .98 };

    /**
     * Expects freq in MHz and diameter in mm. Example: 100 MHz and 5 mm give wavelength 2997.92
     * mm, ratio 599.6, shortening about 0.9610, length about 720.3 mm and gap about 770.7 mm.
     */
    private void computeDimensions(double freq, double diameter)
    {
        radius = diameter;
        // speed of light in km/s: gives the wavelength in mm for a frequency in MHz
        wavelength = 299792.458 / freq;
        // The factor is looked up by how many diameters fit in one wavelength, so an element that
        // is thick relative to the wavelength gets a smaller factor.
        shortening = lookupShortening(wavelength / diameter);
        length = shortening * wavelength * 0.25;
        // The value shown as G is set 7 percent longer than the element length.
        gap = length * 1.07;
    }

    /**
     * The cast holds because the spinner adapter is built from LengthUnit2.values().
     */
    private LengthUnit2 selectedUnit()
    {
        return (LengthUnit2) unitSpinner.getSelectedItem();
    }
    
    /**
     * Reads the diameter text as being in the previous unit and rewrites it in the newly selected
     * one; the computed results stay in mm and are only re-formatted, not recomputed.
     */
    private void updateDiameter()
    {
        LengthUnit2 curUnit = selectedUnit();
        
        try {
            double diameter = UnitFormatter.parseValue(diameterField.getText().toString());
            
            diameterField.setText(UnitFormatter.formatNumber(curUnit.convert(diameter, unit)));
            // unit must already hold the new unit here, because buildLabels formats every result
            // into it.
            unit = curUnit;

            schematicView.setValues(buildLabels(), 0);
            schematicView.invalidate();            
        } catch (NumberFormatException ex) {
            UiHelper.showErrorText(getActivity(), ex.getMessage());
        }
        
        // Runs on both paths, so after a parse error the unchanged text is afterwards treated as
        // being in the new unit.
        unit = curUnit;        
    }
    
    private void calculate()
    {
        try {
            // Both fields are parsed before any check, so malformed text reaches the
            // NumberFormatException handler before the range checks run.
            double freq = UnitFormatter.parseValue(frequencyField.getText().toString());
            double diameter = UnitFormatter.parseValue(diameterField.getText().toString());
            // unit follows the spinner even when the inputs are later rejected; the conversion to
            // mm below depends on it.
            unit = selectedUnit();
            // A zero diameter would make the wavelength-to-diameter ratio infinite, and a zero
            // frequency an infinite wavelength, so both are rejected first.
            if (diameter <= 0) {
                throw new AnalysisException(TheApp.getStringById(
                           R.string.DipoleExIncorrectWire));
            }
            if (freq <= 0) {
                throw new AnalysisException(TheApp.formatString(
                        R.string.AntExFreqMustGreater1,
                        UnitFormatter.formatHertz(0)));
            }

            // The computation always runs in millimetres, whatever the display unit.
            computeDimensions(freq, LengthUnit2.mm.convert(diameter, unit));
            schematicView.setValues(buildLabels(), 0);
            schematicView.invalidate();            
        }
        catch (AnalysisException ex) {
            UiHelper.showErrorText(getActivity(), ex.getMessage());
        } catch (NumberFormatException ex) {
            UiHelper.showErrorText(getActivity(), ex.getMessage());
        }
    }

    /**
     * Builds one value per label drawn in onCreateView: L and R belong to the Dimension elements,
     * and G, W and K to the text labels of those names. Lengths are converted from mm to unit only
     * when formatted, so unit must be non-null here.
     */
    private ArrayList buildLabels()
    {
        ArrayList al = new ArrayList();
        String val;
        val = UnitFormatter.formatConverted(length, LengthUnit2.mm, unit);
        al.add(new ComponentValue(null, "L", -49, val));

        val = UnitFormatter.formatConverted(radius, LengthUnit2.mm, unit);
        al.add(new ComponentValue(null, "R", -49, val));

        val = UnitFormatter.formatConverted(gap, LengthUnit2.mm, unit);
        al.add(new ComponentValue(null, "G", -49, val));

        val = TheApp.formatString(R.string.AntWavelength1,
                          UnitFormatter.formatConverted(wavelength, LengthUnit2.mm, unit));
        al.add(new ComponentValue(null, "W", -49, val));

        val = TheApp.formatString(R.string.AntShortening1,
                          UnitFormatter.formatNumber(shortening));
        al.add(new ComponentValue(null, "K", -49, val));

        return al;
    }
    // piecewise linear interpolation over the breakpoint table
    private static double interpolate (double freq, double yvalues[])
    {
        // Stops at the first breakpoint above freq, or at the last index; i is at least 1 whenever
        // freq is at or above the first breakpoint, so the step back stays in range.
        int i = 0;
        // find the two closest points.
        while (breakpoints[i] <= freq && i+1 < breakpoints.length)
            i++;
        
        double f1 = breakpoints[i];
        double y1 = yvalues[i];
        double f0, y0;
        // Example: freq 5 stops at i=2 (breakpoint 6), so the segment is 4..6 with factors .86 to
        // .90, giving .88. Below the first breakpoint i would fall to -1, which is why
        // lookupShortening guards that case.
        i--;
        y0 = yvalues[i];
        f0 = breakpoints[i];        
        
        // straight line through (f0, y0) and (f1, y1)
        return (y1-y0)/(f1-f0) * (freq-f0) + y0;
    }

    /**
     * Receives the wavelength-to-diameter ratio under the name freq and clamps outside the table:
     * 0.7 below 2 and 0.99 above 10000, while ratios of exactly 2 or 10000 interpolate to .72 and
     * .98.
     */
    private static double lookupShortening(double freq)
    {
        if (freq < breakpoints[0])
            return 0.7;
        if (freq > breakpoints[breakpoints.length-1])
            return 0.99;

        return interpolate(freq, factors);
    }

    @Override
    final void resetState()
    {
        // Defaults are 100 MHz and a 5 mm diameter expressed in the spinner's current unit;
        // calculate then fills the results and sets unit.
        frequencyField.setText("100");
        diameterField.setText(UnitFormatter.formatNumber(selectedUnit().convert(5.0, LengthUnit2.mm)));
        calculate();
    }

    @Override
    public final void onClick(View view)
    {
        // Only the Compute button has this fragment as its click listener.
        calculate();
        UiHelper.hideKeyboard(getActivity());
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState)
    {
        Activity a = getActivity();
        LinearLayout llt;
        // construct the input fields
        frequencyField = UiHelper.createInputEdit(a, 1);
        diameterField = UiHelper.createInputEdit(a, 2);
        unitSpinner = new Spinner(a);
        unitSpinner.setAdapter(UiHelper.createSpinnerAdapterArray(a, LengthUnit2.values()));
        unitSpinner.setSelected(false);
        unitSpinner.setSelection(LengthUnit2.mm.ordinal(), false);

        // construct graphic items
        ArrayList schematic = new ArrayList();
        schematic.add(new Polyline(SchematicElement.WIRE, 3, new float[]{200, 200},
                                   new float[]{25, 125}));
        schematic.add(new Ellipse(200, 100, 10, 5, 0, 360f, SchematicElement.WIRE));
        schematic.add(new Polyline(SchematicElement.WIRE, 3, new float[]{190, 190},
                                   new float[]{25, 100}));
        schematic.add(new Polyline(SchematicElement.WIRE, 3, new float[]{210, 210, 225},
                                   new float[]{25, 100, 125}));
        // The width-15 polylines draw the element and the four radials that meet the feed ellipse
        // at y=125; the thinner lines above draw the feed.
        schematic.add(new Polyline(SchematicElement.WIRE, 15,
                                   new float[]{200, 200}, new float[]{125, 300}));
        schematic.add(new Ellipse(200, 125, 25, 12, 0, 360,
                                  SchematicElement.WIRE, 15));
        schematic.add(new Polyline(SchematicElement.WIRE, 15,
                                   new float[]{75, 175, 180}, new float[]{50, 125, 125}));
        schematic.add(new Polyline(SchematicElement.WIRE, 15,
                                   new float[]{220, 225, 325}, new float[]{125, 125, 50}));
        schematic.add(new Polyline(SchematicElement.WIRE, 15,
                                   new float[]{50, 175, 180}, new float[]{0, 125, 125}));
        schematic.add(new Polyline(SchematicElement.WIRE, 15,
                                   new float[]{220, 225, 350}, new float[]{125, 125, 0}));

        schematic.add(new Polyline(SchematicElement.ANNOTATION, new float[]{275, 225, 275}, new float[]{150, 200, 200}));
        // The angle and impedance texts are fixed and are not computed.
        schematic.add(new TextLabel(260, 175, UnitFormatter.formatDegrees(42.0)));
        schematic.add(new TextLabel(200, 0, UnitFormatter.formatOhms(50.0), 2));
        // The labels named W, K, L, R and G are filled by the buildLabels values of the same
        // names.
        schematic.add(new TextLabel("W", 200, -25, 2));
        schematic.add(new TextLabel("K", 200, -50, 2));
        
        schematic.add(new Dimension("L", 4,
                                    125, 300, 200, 100));
        schematic.add(new Dimension("R", 1,
                                    192+0.5f, 192+15+0.5f, 300, 325));
        
        schematic.add(new ArrowLine(SchematicElement.ANNOTATION, new float[] { 200, 225, 375 },
                                    new float[] { 175, 175, 25 }).setArrows(3, 3));

        schematic.add(new TextLabel("G", 200+85, 125));
        
        // schematicView must exist before resetState, because calculate pushes labels into it.
        schematicView = new SchematicView(a, null, true);
        schematicView.setSchematic(schematic);

        // Runs before any listener is attached, so filling the fields triggers nothing, and unit
        // is set before onItemSelected can read it.
        resetState();
        
        // construct the user interface.
        LinearLayout root = new LinearLayout(a);
        root.setOrientation(LinearLayout.VERTICAL);
        
        // Width 0 with weight 1 makes both input fields share the spare row width equally; -2 and
        // -1 are WRAP_CONTENT and MATCH_PARENT.
        LinearLayout.LayoutParams lpFill = new LinearLayout.LayoutParams(0, -2, 1.0f);
        llt = new LinearLayout(a);
        llt.setGravity(Gravity.CENTER_VERTICAL);
        llt.addView(UiHelper.createRightTextRes(a, R.string.CalcLblFreqM));
        llt.addView(frequencyField, lpFill);
        llt.addView(UiHelper.createRightTextRes(a, R.string.CalcLblDiameter));
        llt.addView(diameterField, lpFill);
        llt.addView(unitSpinner);

        root.addView(llt, new LinearLayout.LayoutParams(-1, -2));

        Button btn = new Button(a);
        btn.setText(R.string.CalcBtnCompute);
        root.addView(btn, new LinearLayout.LayoutParams(-1, -2));
        // Height 0 with weight 1 gives the drawing all remaining vertical space.
        root.addView(schematicView, new LinearLayout.LayoutParams(-1, 0, 1.0f));

        btn.setOnClickListener(this);        
        unitSpinner.setOnItemSelectedListener(this);

        // The soft keyboard overlays the window instead of resizing it, so the drawing keeps its
        // size while typing.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        return root;
    }

    // unit spinner listener
    @Override
    public final void onItemSelected(AdapterView parent, View view, int position, long id)
    {
        // convert the diameter field to the new unit.
        updateDiameter();
    }
    @Override
    public final void onNothingSelected(AdapterView parent)
    {
    }

}
