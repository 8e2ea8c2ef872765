/*
 * Relates a frequency F, an RMS voltage V and S = √2·2π·F·V, which is the steepest slope of a sine
 * wave with that RMS value, through a tappable drawing. The peak value P and the dB level D are
 * other forms of V: they are worked out from it for display and turned back into V when edited.
 * onCreateView draws the wave and calls resetState to load the defaults. Tapping a labelled
 * element opens PropertyDialog. Its OK button comes back through onClick, which calls
 * applyProperty and then refreshes the view with buildProperties. applyProperty stores the edited
 * quantity and recomputes one of the other two, using lastPropertyName and editState to decide
 * which one stays fixed.
 */
package com.garsavio.tools;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;
import calc2.AnalysisException;
import calc2.ComponentValue;
import calc2.UnitFormatter;
import schematic.Dimension;
import schematic.Labeled;
import schematic.Polyline;
import schematic.SchematicElement;
import schematic.TextLabel;
import ui2.PropertyDialog;
import ui2.SchematicView;
import ui2.UiHelper;

import java.util.ArrayList;

/**
 * Only F, V and S are stored, and they are kept equal through S = √2·2π·F·V. P and D are never
 * stored.
 */
public final class SlewRateFragment extends BaseCircuitFragment
    implements SchematicView.SchematicListener, View.OnClickListener
{
    /**
     * Converts between RMS and the peak of a sine (peak = √2·rms), so 7.75 V rms is about 10.96 V
     * peak.
     */
    private static final double SQRT2 = Math.sqrt(2.0d);
    private double frequency;
    private double rmsVoltage;
    private double apparentPower;

    private SchematicView schematicView = null;
    private ComponentValue selectedProperty = null;
    /**
     * After the first edit the pair (lastPropertyName, editState) is always one of (1,2), (1,3),
     * (2,1), (2,3), (3,1) or (3,2), so the repeat-edit branches always find a match; 0 in both
     * means there has been no edit since reset.
     */
    private int editState = 0;  // other value held fixed: 1 = F, 2 = V, 3 = S
    private int lastPropertyName = 0;  // last edited value: 1 = F, 2 = V, 3 = S

// ----------------------------------------------------------------------------------------------

    private ArrayList buildProperties()
    {
        // Rebuilt from the current fields after every reset and every accepted edit, so the shown
        // text never lags behind the values.
        final ArrayList properties = new ArrayList();
        // Every entry here is display-only text. Editable values are built in onElementTapped.
        ComponentValue item = new ComponentValue(null, "V", -49,
                UnitFormatter.formatVolts(this.rmsVoltage));
        properties.add(item);

        item = new ComponentValue(null, "D", -49,
                UnitFormatter.formatDbu(UnitFormatter.voltsToDbRef(this.rmsVoltage)));
        properties.add(item);

        // Peak of the sine: with the default 7.75 V rms this shows about 10.96 V.
        item = new ComponentValue(null, "P", -49,
                UnitFormatter.formatVolts(SQRT2 * this.rmsVoltage));
        properties.add(item);

        item = new ComponentValue(null, "S", -49,
                UnitFormatter.formatMicrovolts(this.apparentPower));
        properties.add(item);

        item = new ComponentValue(null, "F", -49,
                TheApp.formatString(R.string.CalcSchF1, UnitFormatter.formatHertz(this.frequency)));
        properties.add(item);
        return properties;
    }

    /**
     * Turns one edited value into a new consistent F, V, S triple. The value check throws before
     * any field is written, so a rejected value leaves all three as they were. A name with no case
     * changes nothing.
     */
    private void applyProperty(String name, double value) throws AnalysisException
    {
        // D is a dB level, which may be zero or negative, so it is not checked here.
        // Positive V and F keep the divisions in computeFrequency and computeVoltage away from
        // zero.
        if (value <= 0.0d && !"D".equals(name)) {
            throw new AnalysisException(TheApp.formatString(R.string.SchExInvalidVal1, name));
        }
        switch(name) {
            case "V":
                setVoltage(value);
                break;

            // P is entered as a peak value, so it is divided back to RMS before it is stored: 10 V
            // peak stores about 7.07 V.
            case "P":
                setVoltage(value / SQRT2);
                break;

            // Right after an F edit, F is held and V is recomputed. Repeated S edits keep the
            // partner already chosen. Otherwise (first edit, or after a V edit) V is held and F is
            // recomputed.
            case "S":
                this.apparentPower = value;
                if (this.lastPropertyName == 1) {
                    // Example from the defaults: setting F to 10 kHz halves S to about 688.6e3
                    // with V held. Setting S back to 1.377e6 then recomputes V as
                    // 1.377e6/(√2·2π·10000) ≈ 15.5 V.
                    computeVoltage();
                    this.lastPropertyName = 3;
                    this.editState = 1;
                }
                else if (this.lastPropertyName == 3) {
                    if (this.editState == 1) {
                        computeVoltage();
                    }
                    else if (this.editState == 2) {
                        computeFrequency();
                    }
                }
                else {
                    computeFrequency();
                    this.lastPropertyName = 3;
                    this.editState = 2;
                }
                break;

            case "D":
                // D is converted with dbToVolts and then takes the same path as a V edit, so it
                // counts as a V edit in lastPropertyName.
                setVoltage(UnitFormatter.dbToVolts(value));
                break;

            // Right after an S edit, S is held and V is recomputed. After a V edit, or as the
            // first edit, V is held and S is recomputed. Repeated F edits reuse the earlier
            // choice.
            case "F":
                this.frequency = value;
                if (this.lastPropertyName == 1) {
                    if (this.editState == 2) {
                        computePower();
                    }
                    else if (this.editState == 3) {
                        computeVoltage();
                    }
                }
                else if (this.lastPropertyName == 3) {
                    computeVoltage();
                    this.lastPropertyName = 1;
                    this.editState = 3;
                }
                else {
                    computePower();
                    this.lastPropertyName = 1;
                    this.editState = 2;
                }
                break;
        }
    }

    private void computeFrequency()
    {
        // Solves S = √2·2π·F·V for F, so it depends on V being non-zero.
        this.frequency = this.apparentPower / (SQRT2 * 2.0d * Math.PI * this.rmsVoltage);
    }

    private void computeVoltage()
    {
        // Solves the same relation for V, dividing by F. F is only ever set from a positive input
        // or derived by computeFrequency.
        this.rmsVoltage = this.apparentPower / (SQRT2 * 2.0d * Math.PI * this.frequency);
    }

    /**
     * Shared by V, P and D edits. After an F edit, F is held and S is recomputed. Otherwise, and
     * as the first edit after reset, S is held and F is recomputed, so the first voltage edit
     * changes the frequency rather than S.
     */
    private void setVoltage(double value)
    {
        this.rmsVoltage = value;
        if (this.lastPropertyName == 1) {
            computePower();
            this.lastPropertyName = 2;
            this.editState = 1;
        }
        else if (this.lastPropertyName == 2) {
            if (this.editState == 1) {
                computePower();
            }
            else if (this.editState == 3) {
                computeFrequency();
            }
        }
        else {
            computeFrequency();
            this.lastPropertyName = 2;
            this.editState = 3;
        }
    }

    private void computePower()
    {
        // S is 2π·F times the peak voltage √2·V. The defaults give 1.414·2π·20000·7.75 ≈ 1.377e6.
        this.apparentPower = SQRT2 * 2.0d * Math.PI * this.frequency * this.rmsVoltage;
    }

// ----------------------------------------------------------------------------------------------
//
// SchematicView.SchematicListener implementation.
//

    @Override
    public void onSelectionChanged(int pointerId)
    {
        // Nothing to do.
    }

    @Override
    public void onElementTapped(int pointerId, SchematicElement element)
    {
        if (!(element instanceof Labeled))
            return;
        final String label = ((Labeled)element).getLabel();
        ComponentValue item = null;
        switch(label) {
            case "V":
                item = new ComponentValue(null, label, TheApp.getStringById(R.string.CalcSchRms), -11, this.rmsVoltage, this.rmsVoltage);
                break;

            case "P":
                // The dialog edits the peak value worked out here from V; applyProperty divides it
                // by √2 again.
                double peakV = SQRT2 * this.rmsVoltage;
                item = new ComponentValue(null, label, TheApp.getStringById(R.string.CalcSchPeak), -11, peakV, peakV);
                break;

            case "S":
                item = new ComponentValue(null, label, -20, this.apparentPower, this.apparentPower);
                break;

            case "F":
                item = new ComponentValue(null, label, -18, this.frequency, this.frequency);
                break;

            case "D":
                // D is offered in the form voltsToDbRef gives, which applyProperty reverses with
                // dbToVolts.
                double dbu = UnitFormatter.voltsToDbRef(this.rmsVoltage);
                item = new ComponentValue(null, label, TheApp.getStringById(R.string.CalcSchRms), -32, dbu, dbu);
                break;
        }
        if (item != null)
            this.selectedProperty = item;
        if (this.selectedProperty == null)
            return;
        PropertyDialog.show(getActivity(), this, false, this.selectedProperty, null, null, null);
    }

// ----------------------------------------------------------------------------------------------

    @Override
    final void resetState()
    {
        // Clearing both state fields makes the next edit take the first-edit branches. Only F and
        // V are seeded, and computePower derives S, so the triple starts consistent.
        this.editState = 0;
        this.lastPropertyName = 0;
        this.frequency = 20e3d;
        this.rmsVoltage = 7.75d;
        computePower();

        this.schematicView.setValues(buildProperties(), 0);
        this.schematicView.invalidate();
    }

// ----------------------------------------------------------------------------------------------
//
// Event listener implementations.
//

    /**
     * Click event from property edit dialog.
     */
    @Override
    public void onClick(View sender)
    {
        // Only the dialog's OK button with a pending selection applies a value, but every click
        // clears selectedProperty afterwards.
        if (sender.getId() == R.string.BtnPropOkId && this.selectedProperty != null) {
            try {
                applyProperty(this.selectedProperty.name, this.selectedProperty.primaryValue);
                this.schematicView.setValues(buildProperties(), 0);
                this.schematicView.invalidate();
            }
            catch (AnalysisException e) {
                // The error is shown and the view is not refreshed; the values are unchanged
                // because applyProperty threw before writing any field.
                UiHelper.showErrorText(getActivity(), e.getMessage());
            }
        }
        this.selectedProperty = null;
    }

// ----------------------------------------------------------------------------------------------
//
// Fragment implementation.
//

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final Activity context = getActivity();
        final ArrayList shapes = new ArrayList();

        // These two arrays are the x and y coordinates of one dashed line through (0,0), (50,75)
        // and (150,75).
        final float[] rmsVoltagePath = { 0, 50, 150 };
        final float[] instVoltagePath = { 0, 75, 75 };
        final float[] sinePathX = new float[50];
        final float[] sinePathY = new float[50];
        // Samples a sine of amplitude 50 at 50 points across the drawing.
        for (int x = 0; x <= 49; x++) {
            sinePathX[x] = x * 4.0816326f;
            sinePathY[x] = (float)Math.sin(x * 0.1282282715750936) * 50;
            shapes.add(new Polyline(SchematicElement.CURVE, 7, sinePathX, sinePathY));
        }
        // The label texts F, V, P, S and D are the names onElementTapped and applyProperty switch
        // on, so a tap on each reaches its value.
        shapes.add(new TextLabel("F", 0, 110));

        shapes.add(new Dimension("V", 3, 0, 35, 0, 225));

        shapes.add(new Dimension("P", 3, -50, 0, 0, 275));

        shapes.add(new Polyline(SchematicElement.DASHED, rmsVoltagePath, instVoltagePath));
        shapes.add(new TextLabel("S", 50, 85));

        shapes.add(new TextLabel("D", 225, 30, 4));

        shapes.add(new TextLabel(100, -40, TheApp.getStringById(R.string.CalcSchPeak), 1));

        shapes.add(new TextLabel(200, 45, TheApp.getStringById(R.string.CalcSchRms), 1));

        this.schematicView = new SchematicView(context, this, true);
        this.schematicView.setSchematic(shapes, 0, -50, 350, 140);

        // resetState writes to schematicView, so it can only run after the view is created and
        // given its shapes.
        resetState();

        // Keep the layout from resizing when the keyboard is visible.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        return this.schematicView;
    }
}
