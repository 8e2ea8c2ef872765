/*
 * Turns a frequency entered in MHz and a diameter into a set of lengths, shown as labelled
 * dimensions on a fixed drawing. The compute button and resetState both run compute. compute
 * parses and checks the fields, converts the diameter to millimetres and lets computeDimensions
 * fill the shared millimetre fields; buildResultRows then formats those fields in lastUnit for the
 * SchematicView. Picking a preset from the frequency suggestions only fills the diameter field.
 * Changing the unit spinner rewrites the diameter text and reformats the existing results without
 * recomputing them. Stored lengths stay in millimetres; only the display uses lastUnit.
 */
package com.garsavio.tools;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;
import calc2.AnalysisException;
import calc2.ComponentValue;
import calc2.LengthUnit2;
import calc2.UnitFormatter;
import schematic.Dimension;
import schematic.Ellipse;
import schematic.Polyline;
import schematic.SchematicElement;
import schematic.TextLabel;
import ui2.SchematicView;
import ui2.UiHelper;

import java.util.ArrayList;

public final class CantennaFragment extends BaseCircuitFragment
        implements View.OnClickListener, AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener
{
    /**
     * Preset frequency suggestions, each paired with a diameter in millimetres that onItemClick
     * copies into the diameter field.
     */
    private enum AntennaBand
    {
        /**
         * Frequencies are kept as text so the suggestion list shows and inserts them exactly as
         * written, e.g. "1932.5".
         */
        F1("1795", 115.0),
        F2("1920", 105.0),
        F3("1932.5", 105.0),
        F4("2045", 90.0),
        F5("2350", 87.0),
        F6("2445", 85.0),
        F7("2593", 75.0),
        F8("2600", 75.0),
        F9("5530", 36.0);

        private final double diameter;
        private final String frequency;

        AntennaBand(String f, double d)
        {
            frequency = f;
            diameter = d;
        }

        /**
         * Returning only the frequency makes the autocomplete list display it, and insert it into
         * the frequency field when picked.
         */
        @Override
        public String toString()
        {
            return frequency;
        }
    }

    /**
     * Lower and upper frequency limits in hertz, derived from the diameter; they are only shown in
     * the F row.
     */
    private double frequencyMin;
    private double frequencyMax;
    /**
     * Results of computeDimensions, all in millimetres, named like the result rows and the
     * drawing's labels; D holds the diameter itself.
     */
    private double S, D, R, P, L, W;
    /**
     * Unit that the diameter text and the displayed results are currently in; null until the first
     * compute, which resetState runs from onCreateView.
     */
    private LengthUnit2 lastUnit;

    private AutoCompleteTextView frequencyField = null;
    private EditText diameterField = null;
    private Spinner unitSpinner;
    private SchematicView schematicView = null;

    private void compute()
    {
        try
        {
            // The field is read as megahertz, so "2445" becomes 2.445e9 Hz.
            double frequency = UnitFormatter.parseValue(frequencyField.getText().toString()) * 1_000_000; // MHz

            double diameter = UnitFormatter.parseValue(diameterField.getText().toString());
            // lastUnit is updated before validation, so even a rejected input leaves the display
            // unit matching the spinner.
            LengthUnit2 selectedUnit = selectedUnit();
            lastUnit = selectedUnit;

            // Zero or negative diameters are rejected here; computeDimensions divides by the
            // diameter.
            if (diameter <= 0_0)
            {
                throw new AnalysisException(TheApp.getStringById(com.garsavio.circuitcalculator.demo.R.string.CanExIncorrectSize));
            }
            // The 10 MHz floor is checked in hertz, after the MHz scaling above.
            if (frequency < 10_000_000)
            {
                throw new AnalysisException(TheApp.formatString(com.garsavio.circuitcalculator.demo.R.string.AntExFreqMustNotLess1, UnitFormatter.formatHertz(10_000_000)));
            }

            // From here on the diameter is in millimetres, which computeDimensions and every
            // stored result assume.
            diameter = LengthUnit2.mm.convert(diameter, selectedUnit);

            computeDimensions(diameter, frequency);

            ArrayList<ComponentValue> results = buildResultRows();
            schematicView.setValues(results, 0);
            schematicView.invalidate();
        }
        catch (AnalysisException ex)
        {
            // Errors from this method and from computeDimensions show as error text and leave the
            // previous results on screen, since setValues is not reached.
            ui2.UiHelper.showErrorText(getActivity(), ex.getMessage());
        }
        catch (NumberFormatException ex)
        {
            // A malformed number arriving as NumberFormatException is reported the same way.
            ui2.UiHelper.showErrorText(getActivity(), ex.getMessage());
        }
    }

    /**
     * Runs when the unit spinner changes. It reads the diameter text as being in lastUnit,
     * rewrites it in the newly selected unit and redisplays the stored millimetre results in that
     * unit. Nothing is recomputed, so a diameter edited but not yet computed is converted while
     * its results stay as they were.
     */
    private void convertDiameter()
    {
        LengthUnit2 selectedUnit = selectedUnit();
        try
        {
            double diameter = UnitFormatter.parseValue(diameterField.getText().toString());
            // convert takes the source unit as its second argument, so this goes from lastUnit to
            // the selected unit; with both set to mm the text is rewritten unchanged.
            String r = UnitFormatter.formatNumber(selectedUnit.convert(diameter, lastUnit));
            diameterField.setText(r);
            // Must come before buildResultRows, which formats in lastUnit.
            lastUnit = selectedUnit;

            ArrayList<ComponentValue> results = buildResultRows();
            schematicView.setValues(results, 0);
            schematicView.invalidate();
        }
        catch (NumberFormatException ex)
        {
            ui2.UiHelper.showErrorText(getActivity(), ex.getMessage());
        }

        // Also runs after a parse failure, so the unreadable text is from then on treated as being
        // in the new unit.
        lastUnit = selectedUnit;
    }

    /**
     * D is the diameter in millimetres and F the frequency in hertz. The parameter D shadows the
     * field, hence this.D below. Wavelengths come out in metres and are scaled by 1000 when
     * stored.
     */
    private void computeDimensions(double D, double F)
            throws AnalysisException
    {
        // With D = 85 mm, Fn ≈ 2.067e9 Hz and Fx ≈ 2.700e9 Hz; both fall as the diameter grows.
        double Fn = 175.698404e9 / D; // minimum
        double Fx = 229.48519e9 / D;  // maximum
        final double C = 299.792458e6; // speed of light
        // Ln is the wavelength at the lower limit (≈ 0.1450 m for 85 mm); Ls is the wavelength at
        // F (≈ 0.1226 m at 2445 MHz).
        double Ln = C / Fn;
        double Ls = C / F;
        // A frequency below Fn gives a wavelength longer than Ln and is rejected, since the square
        // root below would then take a negative argument. Only this lower limit is enforced; Fx is
        // reported, not checked.
        if (Ls > Ln)
        {
            throw new AnalysisException(TheApp.getStringById(com.garsavio.circuitcalculator.demo.R.string.CanExIncorrectSize));
        }
        // Rs grows as Ls approaches Ln: for the defaults Ls/Ln ≈ 0.845, so Rs ≈ 0.1226 / sqrt(1 −
        // 0.715) ≈ 0.2296 m.
        double Rs = Ls / Math.sqrt(1.0 - Ls * Ls / (Ln * Ln));

        // output values
        W = Ls * 1_000.0; // wavelength
        frequencyMin = Fn;
        frequencyMax = Fx;

        // For the defaults this gives L ≈ 172.2 mm, P ≈ 30.7 mm, S ≈ 57.4 mm, R = 144.5 mm and W ≈
        // 122.6 mm.
        L = 0.75 * Rs * 1_000.0; // length
        this.D = D;
        P = 0.25 * Ls * 1_000.0;
        S = 0.25 * Rs * 1_000.0;
        this.R = 1.7 * D;
    }

    /**
     * Builds one row for each of L, D, R, P, S, F and W, converting each millimetre value to
     * lastUnit. F is a frequency range, and W is wrapped in a localized wavelength string.
     * lastUnit must already be set, which compute and convertDiameter both do first.
     */
    private ArrayList<ComponentValue> buildResultRows()
    {
        ArrayList<ComponentValue> results = new ArrayList<>();
        LengthUnit2 sourceUnit = LengthUnit2.mm;
        LengthUnit2 targetUnit = this.lastUnit;

        String r;

        r = UnitFormatter.formatConverted(L, sourceUnit, targetUnit);
        results.add(new ComponentValue(null, "L", -49, r));

        r = UnitFormatter.formatConverted(D, sourceUnit, targetUnit);
        results.add(new ComponentValue(null, "D", -49, r));

        r = UnitFormatter.formatConverted(R, sourceUnit, targetUnit);
        results.add(new ComponentValue(null, "R", -49, r));

        r = UnitFormatter.formatConverted(P, sourceUnit, targetUnit);
        results.add(new ComponentValue(null, "P", -49, r));

        r = UnitFormatter.formatConverted(S, sourceUnit, targetUnit);
        results.add(new ComponentValue(null, "S", -49, r));

        // The range is formatted as "min … max" from the limits computed by computeDimensions.
        r = String.format("%1$s … %2$s", UnitFormatter.formatHertz(frequencyMin), UnitFormatter.formatHertz(frequencyMax));
        results.add(new ComponentValue(null, "F", -49, r));

        r = TheApp.formatString(com.garsavio.circuitcalculator.demo.R.string.AntWavelength1, UnitFormatter.formatConverted(W, sourceUnit, targetUnit));
        results.add(new ComponentValue(null, "W", -49, r));

        return results;
    }

    /**
     * The cast holds because the spinner's adapter is built from LengthUnit2.values() in
     * onCreateView.
     */
    private LengthUnit2 selectedUnit()
    {
        return (LengthUnit2) unitSpinner.getSelectedItem();
    }

    /**
     * Restores the 2445 MHz / 85 mm preset, converting the diameter from millimetres into the unit
     * the spinner shows, then computes. Needs the views created in onCreateView.
     */
    @Override
    void resetState()
    {
        frequencyField.setText("2445");
        diameterField.setText(UnitFormatter.formatNumber(selectedUnit().convert(85.0, LengthUnit2.mm)));
        compute();
    }

    /**
     * Registered only on the compute button.
     */
    @Override
    public void onClick(View v)
    {
        compute();
        UiHelper.hideKeyboard(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Activity activity = getActivity();

        // This local shadows the field and is stored into it once configured.
        AutoCompleteTextView frequencyField = new AutoCompleteTextView(activity);
        // The phone input class brings up a digit keypad, while setRawInputType leaves the
        // accepted text unrestricted.
        frequencyField.setRawInputType(InputType.TYPE_CLASS_PHONE);
        frequencyField.setSingleLine();
        frequencyField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
        frequencyField.setSelectAllOnFocus(true);
        frequencyField.setAdapter(UiHelper.createSpinnerAdapterArray(activity, AntennaBand.values()));
        // Suggestions appear after a single typed character.
        frequencyField.setThreshold(1);
        frequencyField.setId(1);
        frequencyField.setOnItemClickListener(this);
        this.frequencyField = frequencyField;

        this.diameterField = UiHelper.createInputEdit(activity, 2);

        final Spinner spinner = new Spinner(activity);
        spinner.setAdapter(UiHelper.createSpinnerAdapterArray(activity, LengthUnit2.values()));
        spinner.setSelected(false);
        // Starting in millimetres makes resetState's conversion of the 85 mm default an identity.
        spinner.setSelection(LengthUnit2.mm.ordinal(), false);
        unitSpinner = spinner;

        ArrayList<SchematicElement> sl = new ArrayList<>();
        sl.add(new Ellipse(50, 150, 25, 100, SchematicElement.WIRE));
        sl.add(new Ellipse(375, 150, 25, 100, 0, 360f, SchematicElement.WIRE));
        sl.add(new Ellipse(475, 150, 50, 150, 0, 360f, SchematicElement.WIRE));
        sl.add(new Polyline(new float[]{50, 375, 475}, new float[]{250, 250, 300}));
        sl.add(new Polyline(new float[]{50, 165}, new float[]{50, 50}));
        sl.add(new Polyline(new float[]{185, 375, 475}, new float[]{50, 50, 0}));
        sl.add(new Polyline(SchematicElement.WIRE, 7, new float[]{175, 175}, new float[]{50, 125}));
        sl.add(new Polyline(SchematicElement.WIRE, 3, new float[]{175, 175}, new float[]{0, 50}));
        sl.add(new Ellipse(150, 0, 25, 0, 90, SchematicElement.WIRE));
        sl.add(new Polyline(SchematicElement.WIRE, 3, new float[]{75, 150}, new float[]{-25, -25}));
        sl.add(new Polyline(SchematicElement.WIRE, 3, new float[]{165, 165}, new float[]{0, 50}));
        sl.add(new Ellipse(150, 0, 15, 0, 90, SchematicElement.WIRE));
        sl.add(new Polyline(SchematicElement.WIRE, 3, new float[]{75, 150}, new float[]{-15, -15}));
        sl.add(new Polyline(SchematicElement.WIRE, 3, new float[]{185, 185}, new float[]{0, 50}));
        sl.add(new Ellipse(150, 0, 35, 0, 90, SchematicElement.WIRE));
        sl.add(new Polyline(SchematicElement.WIRE, 3, new float[]{75, 150}, new float[]{-35, -35}));

        sl.add(new TextLabel(375, 150, "60°", 26));
        sl.add(new TextLabel(75, -60, UnitFormatter.formatOhms(50.0)));
        sl.add(new TextLabel("F", 300, 0, 2));
        sl.add(new TextLabel("W", 200, -25));

        // These dimension labels, like the text labels F and W above, carry the same names as the
        // rows from buildResultRows.
        sl.add(new Dimension("D", 3, 50, 250,      50, 100));
        sl.add(new Dimension("R", 4, 0, 300,       475, 500));
        sl.add(new Dimension("L", 1, 50, 375,      250, 275));
        sl.add(new Dimension("P", 3, 50, 125,      185, 225));
        sl.add(new Dimension("S", 1, 50, 175,      50, 0));

        schematicView = new SchematicView(activity, null, true);
        schematicView.setSchematic(sl);

        // Placed after every field and the schematic view exist, because resetState reads the
        // fields and compute writes into the view.
        resetState();

        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams weightParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);

        LinearLayout boxH = new LinearLayout(activity);
        boxH.setGravity(Gravity.CENTER_VERTICAL);
        boxH.addView(UiHelper.createRightTextRes(activity, com.garsavio.circuitcalculator.demo.R.string.CalcLblFreqM));
        boxH.addView(frequencyField, weightParams);
        boxH.addView(UiHelper.createRightTextRes(activity, com.garsavio.circuitcalculator.demo.R.string.CalcLblDiameter));
        boxH.addView(diameterField, weightParams);
        boxH.addView(unitSpinner);
        box.addView(boxH, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        Button buttonCompute = new Button(activity);
        buttonCompute.setText(com.garsavio.circuitcalculator.demo.R.string.CalcBtnCompute);
        box.addView(buttonCompute, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        box.addView(schematicView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));

        // Listeners are attached only after resetState has filled the fields.
        buttonCompute.setOnClickListener(this);
        spinner.setOnItemSelectedListener(this);
        // The soft keyboard overlays the window instead of resizing it.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        return box;
    }

    /**
     * Picking a preset fills only the diameter, converted from millimetres into the current unit;
     * the user still presses compute. The cast relies on the adapter holding AntennaBand values,
     * as set in onCreateView.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        AntennaBand item = (AntennaBand) frequencyField.getAdapter().getItem(position);
        diameterField.setText(UnitFormatter.formatNumber(selectedUnit().convert(item.diameter, LengthUnit2.mm)));
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        convertDiameter();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {
    }

}
