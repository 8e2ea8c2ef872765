/*
 * Turns one frequency, read as MHz, into a set of antenna lengths and a frequency range, and shows
 * them as labels on a drawn schematic. calculate parses the field and lets computeDimensions store
 * every result in fields, lengths in millimetres. buildLabels then formats those fields in the
 * spinner's unit and hands them to the SchematicView. A unit change goes through refresh, which
 * reformats the stored values without parsing or recomputing anything. onCreateView must create
 * the field, spinner and view before resetState runs, since calculate reads all three.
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

import java.util.ArrayList;

public final class DisconeAntennaFragment extends BaseCircuitFragment implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    private EditText frequencyField = null;
    private Spinner unitSpinner;
    private ui2.SchematicView schematicView = null;

    /**
     * Display unit, re-read from the spinner by calculate and refresh just before buildLabels uses
     * it.
     */
    private calc2.LengthUnit2 unit;
    /**
     * Results of computeDimensions, lengths in millimetres, kept so a unit change can reformat
     * them without reading the frequency field again.
     */
    private double wavelength;
    private double spacing;
    private double groundLength;
    private double loadLength;
    private double lineLength;
    private double stubLength;
    private double bandwidth;
    /**
     * Range limits and bandwidth are held in Hz so they can go straight to formatHertz.
     */
    private double lowerLimit;
    private double upperLimit;

    /**
     * Parse errors and the non-positive check share one catch that shows the message. On failure
     * the stored results and the drawn labels stay as they were.
     */
    private void calculate() {
        try {
            final double freq = calc2.UnitFormatter.parseValue(frequencyField.getText().toString());
            unit = selectedUnit();
            if (freq <= 0)
                throw new calc2.AnalysisException(TheApp.formatString(R.string.AntExFreqMustGreater1, calc2.UnitFormatter.formatHertz(0.0)));
            computeDimensions(freq);
            schematicView.setValues(buildLabels(), 0);
            schematicView.invalidate();
        } catch (calc2.AnalysisException|NumberFormatException e) {
            ui2.UiHelper.showErrorText(getActivity(), e.getMessage());
        }
    }

    /**
     * Reformats the last computed values only, so calculate must have run once; resetState does
     * that inside onCreateView.
     */
    private void refresh() {
        unit = selectedUnit();
        schematicView.setValues(buildLabels(), 0);
        schematicView.invalidate();
    }

    private void computeDimensions(double freq) {
        // Speed of light in km/s over a frequency in MHz gives millimetres, the unit buildLabels
        // converts from; 100 gives 2997.92 mm and a spacing of 599.58 mm.
        wavelength = 299792.458 / freq;
        spacing = wavelength / 5;
        final double baseLength = 72000.0 / freq;
        // Dividing by cos 30 degrees lengthens the base; at 100 the base of 720 becomes about
        // 831.38, so the ground value is about 33.26.
        final double length = baseLength / Math.cos(Math.PI / 6);
        double ground = length / 25;
        groundLength = ground;
        // At 100 this is 599.58 / 0.7, about 856.55.
        loadLength = spacing / .7;
        stubLength = ground * 0.3;
        // Uses stubLength, so the stub must be set first; at 100 this is 720 - 9.98 = 710.02.
        lineLength = baseLength - stubLength;
        bandwidth = 4.25e+6 * freq;
        // Each limit is rounded to a whole number before scaling to Hz; freq 200 gives 235e6 and
        // 585e6.
        lowerLimit = 1e+6 * Math.round(freq * 1.175);
        upperLimit = 1e+6 * Math.round(freq * 2.925);
    }

    /**
     * Returns one ComponentValue per result, each length converted from millimetres to the
     * selected unit. The names D, O, C, L, S, W and K match the Dimension and TextLabel ids added
     * in onCreateView.
     */
    private ArrayList buildLabels() {
        ArrayList rc = new ArrayList();
        calc2.LengthUnit2 lengthUnit2 = calc2.LengthUnit2.mm;
        final calc2.LengthUnit2 u = unit;
        String buf = calc2.UnitFormatter.formatConverted(spacing, lengthUnit2, u);
        rc.add(new calc2.ComponentValue(null, "D", -49, buf));

        buf = calc2.UnitFormatter.formatConverted(groundLength, lengthUnit2, u);
        rc.add(new calc2.ComponentValue(null, "O", -49, buf));

        buf = calc2.UnitFormatter.formatConverted(loadLength, lengthUnit2, u);
        rc.add(new calc2.ComponentValue(null, "C", -49, buf));

        buf = calc2.UnitFormatter.formatConverted(lineLength, lengthUnit2, u);
        rc.add(new calc2.ComponentValue(null, "L", -49, buf));

        buf = calc2.UnitFormatter.formatConverted(stubLength, lengthUnit2, u);
        rc.add(new calc2.ComponentValue(null, "S", -49, buf));

        buf = calc2.UnitFormatter.formatConverted(wavelength, lengthUnit2, u);
        buf = TheApp.formatString(R.string.AntWavelength1, buf);
        rc.add(new calc2.ComponentValue(null, "W", -49, buf));

        // All three frequency values go into one formatted line under K.
        buf = TheApp.formatString(R.string.AntFreq3, calc2.UnitFormatter.formatHertz(lowerLimit), calc2.UnitFormatter.formatHertz(upperLimit), calc2.UnitFormatter.formatHertz(bandwidth));
        rc.add(new calc2.ComponentValue(null, "K", -49, buf));
        return rc;
    }

    private calc2.LengthUnit2 selectedUnit() {
        // The cast holds because the adapter was built from LengthUnit2.values().
        return (calc2.LengthUnit2) unitSpinner.getSelectedItem();
    }

    // OnItemSelectedListener for unit spinner
    @Override
    public void onItemSelected(AdapterView adapterView, View view, int i, long l) {
        // A unit change only reformats; the frequency is not re-read.
        refresh();
    }

    @Override
    public void onNothingSelected(AdapterView adapterView) {
    }

    @Override
    void resetState() {
        // Restores the default frequency of 100 and recomputes, which also fills every label.
        frequencyField.setText("100");
        calculate();
    }

    // click listener of the compute button
    @Override
    public void onClick(View view) {
        calculate();
        // Runs after calculate, so an error message is already shown when the keyboard closes.
        ui2.UiHelper.hideKeyboard(getActivity());
    }

    // template method
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Activity ctx = getActivity();

        // create widgets
        frequencyField = ui2.UiHelper.createInputEdit(ctx, 1);

        unitSpinner = new Spinner(ctx);
        unitSpinner.setAdapter(ui2.UiHelper.createSpinnerAdapterArray(ctx, calc2.LengthUnit2.values()));
        unitSpinner.setSelected(false);
        // Millimetres is selected before the listener is attached near the end, so no callback can
        // reach refresh during setup.
        unitSpinner.setSelection(calc2.LengthUnit2.mm.ordinal(), false);

        // Geometry in schematic coordinates; the Dimension and TextLabel names are the keys that
        // buildLabels fills.
        ArrayList<schematic.SchematicElement> elements = new ArrayList<schematic.SchematicElement>();

        elements.add(new schematic.Ellipse(200F, 303.5F, 76.5F, 10F, 0F, 360F, schematic.SchematicElement.WIRE, 7F));
        elements.add(new schematic.Ellipse(200F, 270F, 10F, 4F, 0F, 360F, schematic.SchematicElement.WIRE, 3F));
        elements.add(new schematic.Ellipse(200F, 100F, 100F, 12F, 0F, 360F, schematic.SchematicElement.WIRE, 3F));

        elements.add(new schematic.Polyline(schematic.SchematicElement.WIRE, 7F,
                new float[] {102F, 190F}, new float[] {100F, 270F}));
        elements.add(new schematic.Polyline(schematic.SchematicElement.WIRE, 7F,
                new float[] {210F, 298F}, new float[] {270F, 100F}));

        elements.add(new schematic.Polyline(schematic.SchematicElement.WIRE, 3F,
                new float[] {200F, 200F}, new float[] {175F, 303.5F}));

        elements.add(new schematic.Ellipse(200F, 250F, 10F, 4F, 0F, 360F, schematic.SchematicElement.WIRE));
        elements.add(new schematic.Polyline(schematic.SchematicElement.WIRE, 3F,
                new float[] {190F, 190F}, new float[] {175F, 275F}));
        elements.add(new schematic.Polyline(schematic.SchematicElement.WIRE, 3F,
                new float[] {210F, 210F}, new float[] {175F, 250F}));

        elements.add(new schematic.Junction(190F, 270F));
        elements.add(new schematic.Junction(200F, 303.5F));

        // These two labels are fixed and do not change with the frequency.
        elements.add(new schematic.TextLabel(200F, 150F, calc2.UnitFormatter.formatOhms(50.0), 2));
        elements.add(new schematic.TextLabel(200F, 125F, calc2.UnitFormatter.formatDegrees(60.0), 2));
        elements.add(new schematic.TextLabel("W", 210F, 0F, 2));
        elements.add(new schematic.TextLabel("K", 200F, -25F, 2));

        elements.add(new schematic.Dimension("D", 1, 120F, 280F, 300F, 400F));
        elements.add(new schematic.Dimension("O", 1, 190F, 210F, 270F, 350F));
        elements.add(new schematic.Dimension("C", 2, 100F, 300F, 100F, 50F));
        elements.add(new schematic.Dimension("L", 4, 100F, 270F, 210F, 340F));
        elements.add(new schematic.Dimension("S", 4, 270F, 296.5F, 180F, 80F));

        schematicView = new ui2.SchematicView(ctx, null, true);
        schematicView.setSchematic(elements);

        // Must follow the creation of frequencyField, unitSpinner and schematicView, because
        // calculate reads all three.
        resetState();

        // setup parent
        LinearLayout _this = new LinearLayout(ctx);
            _this.setOrientation(LinearLayout.VERTICAL);

        final LinearLayout.LayoutParams GFX_COL = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        final LinearLayout.LayoutParams GFX_ROW_FLEX1 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);

        {
            LinearLayout ioSubLayout = new LinearLayout(ctx);
                ioSubLayout.setGravity(Gravity.CENTER_VERTICAL);

                ioSubLayout.addView(ui2.UiHelper.createRightTextRes(ctx, R.string.CalcLblFreqMinM));
                ioSubLayout.addView(frequencyField, GFX_ROW_FLEX1);
                ioSubLayout.addView(ui2.UiHelper.createRightTextRes(ctx, R.string.CalcLblUnit));
                ioSubLayout.addView(unitSpinner);

                _this.addView(ioSubLayout, GFX_COL);
        }

        Button compute = new Button(ctx);
            compute.setText(R.string.CalcBtnCompute);
        _this.addView(compute, GFX_COL);

        // Height 0 with weight 1 gives the schematic all height left below the inputs and button.
        _this.addView(schematicView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0, 1));

        // assign delegates
        compute.setOnClickListener(this);
        unitSpinner.setOnItemSelectedListener(this);

        // do not resize or pan the layout for the soft keyboard
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        return _this;
    }
}
