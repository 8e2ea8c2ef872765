/*
 * Works out the resistor Rd from the supply and output voltages, Vd, Vce, the ratio CTR, the
 * pull-up Rp and the bias current. It then reports upper bounds on Id and Ic and the power taken
 * by Rd and Rp. onCreateView draws the circuit and calls resetState, which seeds the defaults and
 * derives Rbias and Rd. Tapping a labelled part opens PropertyDialog. OK comes back in onClick,
 * which runs applyProperty, then computeRd, then rebuilds the display list with buildProperties.
 * Rbias and Ibias are two forms of one input, tied together by Rbias = Vd/Ibias.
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
import schematic.Component;
import schematic.Junction;
import schematic.Labeled;
import schematic.Polyline;
import schematic.SchematicElement;
import schematic.TextLabel;
import ui2.PropertyDialog;
import ui2.SchematicView;
import ui2.UiHelper;

import java.util.ArrayList;

public final class TransistorBiasFragment extends BaseCircuitFragment
    implements SchematicView.SchematicListener, View.OnClickListener
{
    /**
     * applyProperty keeps Rbias = Vd/Ibias while Ibias is positive. A negative Rbias, either
     * entered or the -1 set when Ibias is zero, goes with zero bias current.
     */
    private double biasResistance;
    private double biasCurrent;
    private double supplyVoltage;  // Vcc
    private double pullupResistance;  // Rp
    private double collectorEmitterVoltage;  // Vce
    private double currentTransferRatio;  // CTR
    private double outputLowVoltage;  // Vol
    private double outputVoltage;  // Vout
    private double diodeVoltage;  // Vd
    /**
     * Derived only: computeRd sets it on reset and after every accepted edit, and neither
     * onElementTapped nor applyProperty has a case for Rd.
     */
    private double dynamicResistance;  // Rd

    private SchematicView schematicView = null;
    private ComponentValue selectedProperty = null;

// ----------------------------------------------------------------------------------------------

    private void computeRd()
    {
        // Dividing top and bottom by CTR·Rp gives Rd = (Vout − Vol − Vd)/((Vcc − Vce)/(CTR·Rp) +
        // Ibias), so the current through Rd is Ibias + Ic/CTR. With the defaults this is
        // 20000·0.8·8.3 / (4.7 + 0.001·0.8·20000) = 132800/20.7 ≈ 6.42 kΩ. It reads every stored
        // input except Rbias, so it must run after any of them changes.
        this.dynamicResistance = (this.pullupResistance * this.currentTransferRatio *
                (this.outputVoltage - this.outputLowVoltage - this.diodeVoltage)) /
                (this.supplyVoltage - this.collectorEmitterVoltage + this.biasCurrent * this.currentTransferRatio * this.pullupResistance);
    }

    private ArrayList buildProperties()
    {
        // The voltages, Ibias, Rp, Rd and Rbias go in as numbers. Id, Ic and CTR go in as
        // preformatted text, and Rp and Rd each get an extra power-dissipation row.
        final ArrayList properties = new ArrayList();
        properties.add(new ComponentValue(null, "Vout", -11, this.outputVoltage, this.outputVoltage));
        properties.add(new ComponentValue(null, "Vol", -11, this.outputLowVoltage, this.outputLowVoltage));
        properties.add(new ComponentValue(null, "Vcc", -11, this.supplyVoltage, this.supplyVoltage));
        properties.add(new ComponentValue(null, "Vd", -11, this.diodeVoltage, this.diodeVoltage));
        properties.add(new ComponentValue(null, "Vce", -11, this.collectorEmitterVoltage, this.collectorEmitterVoltage));
        properties.add(new ComponentValue(null, "Ibias", -12, this.biasCurrent, this.biasCurrent));

        // Id and Ic are maximum values, so their text starts with a less-or-equal sign. By the Rd
        // formula, Id equals Ibias + Ic/CTR.
        ComponentValue item = new ComponentValue(null, "Id", -49, "\u2264 " + UnitFormatter.formatAmps(computeId()));
        properties.add(item);

        item = new ComponentValue(null, "Ic", -49, "\u2264 " + UnitFormatter.formatAmps(computeIc()));
        properties.add(item);

        item = new ComponentValue(null, "CTR", -49,
                TheApp.formatString(R.string.LedResSchInMinCTR1, UnitFormatter.formatNumber(this.currentTransferRatio)));
        properties.add(item);

        properties.add(new ComponentValue(null, "Rp", 1, this.pullupResistance, this.pullupResistance)
                .addRow(TheApp.getStringById(R.string.ICPwrDissipation), UnitFormatter.formatWatts(computeRpPower())));

        properties.add(new ComponentValue(null, "Rd", 1, this.dynamicResistance, this.dynamicResistance)
                .addRow(TheApp.getStringById(R.string.ICPwrDissipation), UnitFormatter.formatWatts(computeRdPower())));

        properties.add(new ComponentValue(null, "Rbias", 1, this.biasResistance, this.biasResistance));
        return properties;
    }

    /**
     * Computes maximum LED current, A.
     */
    private double computeId()
    {
        // With the defaults this is 8.3 V / 6.42 kΩ ≈ 1.29 mA.
        return (this.outputVoltage - this.outputLowVoltage - this.diodeVoltage) / this.dynamicResistance;
    }

    /**
     * Computes maximum saturated collector current, A.
     */
    private double computeIc()
    {
        // With the defaults this is (5 − 0.3) V / 20 kΩ = 0.235 mA, and 1 mA + 0.235 mA/0.8
        // matches the Id of computeId.
        return (this.supplyVoltage - this.collectorEmitterVoltage) / this.pullupResistance;
    }

    /**
     * Computes power dissipation on the dynamic resistor, W.
     */
    private double computeRdPower()
    {
        // Uses the same Vrd and Id as computeId. With the defaults this is 8.3 V * 1.29 mA ≈ 10.7
        // mW.
        final double vrd = this.outputVoltage - this.outputLowVoltage - this.diodeVoltage;
        final double id = vrd / this.dynamicResistance;
        return vrd * id;
    }

    /**
     * Computes power dissipation on the pull-up resistor, W.
     */
    private double computeRpPower()
    {
        final double vrp = this.supplyVoltage - this.collectorEmitterVoltage;
        // Uses the same voltage as computeIc: with the defaults, 4.7²/20000 ≈ 1.10 mW.
        return vrp * vrp / this.pullupResistance;
    }

    /**
     * The checks run in a set order. Rbias is handled before any sign check, Ibias before the zero
     * check, and every other name must be strictly positive. Each throw comes before any field is
     * written. Rd is not recomputed here; onClick calls computeRd afterwards.
     */
    private void applyProperty(String name, double value) throws AnalysisException
    {
        if (name.equals("Rbias")) {
            if (value == 0.0d) {
                throw new AnalysisException(TheApp.formatString(R.string.SchExInvalidVal1, name));
            }
            this.biasResistance = value;
            if (value > 0.0d) {
                // A positive Rbias fixes Ibias through Vd: 2.4 kΩ with Vd at 1.2 V gives 0.5 mA.
                this.biasCurrent = this.diodeVoltage / value;
            } else {
                this.biasCurrent = 0.0d;
            }
            return;
        }
        if (value < 0.0d) {
            throw new AnalysisException(TheApp.formatString(R.string.SchExInvalidVal1, name));
        }
        if (name.equals("Ibias")) {
            // Zero current is allowed and stored with Rbias set to -1. Otherwise Rbias = Vd/Ibias,
            // which is 1.2 V / 1 mA = 1.2 kΩ by default.
            this.biasCurrent = value;
            if (value > 0.0d) {
                this.biasResistance = this.diodeVoltage / value;
            } else {
                this.biasResistance = -1.0d;
            }
            return;
        }
        if (value <= 0.0d) {
            throw new AnalysisException(TheApp.formatString(R.string.SchExInvalidVal1, name));
        }
        switch(name) {
            case "Vout":
                this.outputVoltage = value;
                break;

            case "Vol":
                this.outputLowVoltage = value;
                break;

            case "Vcc":
                this.supplyVoltage = value;
                break;

            case "Vce":
                this.collectorEmitterVoltage = value;
                break;

            case "Vd":
                this.diodeVoltage = value;
                // Holds Ibias and moves Rbias instead: Vd of 1.5 V at 1 mA gives 1.5 kΩ. With zero
                // Ibias, Rbias is left as it was.
                if (this.biasCurrent > 0.0d) {
                    this.biasResistance = value / this.biasCurrent;
                }
                break;

            case "CTR":
                this.currentTransferRatio = value;
                break;

            case "Rp":
                this.pullupResistance = value;
                break;
        }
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
            case "Vout":
                item = new ComponentValue(null, label, -11, this.outputVoltage, this.outputVoltage);
                break;

            case "Vol":
                item = new ComponentValue(null, label, -11, this.outputLowVoltage, this.outputLowVoltage);
                break;
                
            case "Vcc":
                item = new ComponentValue(null, label, -11, this.supplyVoltage, this.supplyVoltage);
                break;

            case "Vce":
                item = new ComponentValue(null, label, -11, this.collectorEmitterVoltage, this.collectorEmitterVoltage);
                break;

            case "Ibias":
                item = new ComponentValue(null, label, -12, this.biasCurrent, this.biasCurrent);
                break;

            case "Vd":
                item = new ComponentValue(null, label, -11, this.diodeVoltage, this.diodeVoltage);
                break;

            case "CTR":
                // CTR is the only entry here with its own caption string.
                item = new ComponentValue(null, label, TheApp.getStringById(R.string.LedResLblCTR), -26, this.currentTransferRatio, this.currentTransferRatio);
                break;
                
            case "Rp":
                item = new ComponentValue(null, label, 1, this.pullupResistance, this.pullupResistance);
                break;

            case "Rbias":
                item = new ComponentValue(null, label, 1, this.biasResistance, this.biasResistance);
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
        // Seeds every input, derives Rbias = 1.2 V / 1 mA = 1.2 kΩ, then runs computeRd. Rd must
        // be set before buildProperties, because computeId and computeRdPower divide by it.
        this.pullupResistance = 20.0e3d;
        this.currentTransferRatio = 0.8d;
        this.outputVoltage = 12.0d;
        this.outputLowVoltage = 2.5d;
        this.diodeVoltage = 1.2d;
        this.supplyVoltage = 5.0d;
        this.collectorEmitterVoltage = 0.3d;
        this.biasCurrent = 1.0e-3d;
        this.biasResistance = this.diodeVoltage / this.biasCurrent;
        computeRd();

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
        if (sender.getId() == R.string.BtnPropOkId && this.selectedProperty != null) {
            try {
                applyProperty(this.selectedProperty.name, this.selectedProperty.primaryValue);
                // Runs after every accepted edit because Rd depends on the stored inputs. It is
                // skipped when applyProperty throws, so the old values stay shown.
                computeRd();
                this.schematicView.setValues(buildProperties(), 0);
                this.schematicView.invalidate();
            }
            catch (AnalysisException e) {
                UiHelper.showErrorText(getActivity(), e.getMessage());
            }
        }
        // Every click clears the selection, so the next tap builds a fresh value.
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

        final SchematicElement[] transistorPath = SchematicElement.copy(SchematicElement.LED_LONG);
        SchematicElement.translate(transistorPath, 0, 0);
        // The label strings given to these components (Vd, Vce, Vout, Vol, Vcc, Ibias, Rbias, Rd,
        // Rp) are the names onElementTapped and applyProperty switch on.
        shapes.add(new Component(200, 50, transistorPath, "Vd", 10, 5, 10, -60));
        shapes.add(new Polyline(SchematicElement.WIRE, new float[] {200, 200}, new float[] {-50, 0}));
        shapes.add(new Polyline(SchematicElement.WIRE, new float[] {200, 200}, new float[] {75, 100}));

        final SchematicElement[] mosfetPath = SchematicElement.PHOTOTRANSISTOR;
        shapes.add(new Component(275, 25, mosfetPath, "Vce", 50, 0, 50, -25));
        shapes.add(new Polyline(SchematicElement.WIRE, new float[] {300, 300}, new float[] {-50, -25}));
        shapes.add(new Polyline(SchematicElement.WIRE, new float[] {300, 300}, new float[] {75, 100}));
        // A closed rectangle from (175,-20) to (320,75) drawn around the Vd and Vce parts; its
        // first and last points coincide.
        shapes.add(new Polyline(SchematicElement.FRAME,
                new float[] {175, 175, 320, 320, 175}, new float[] {-20, 75, 75, -20, -20}));

        shapes.add(new Component(25, 150, SchematicElement.VOLTAGE, "Vout", 10, 25, 10, -40));
        shapes.add(new Component(200, -100, SchematicElement.VOLTAGE, "Vol", 10, 25, 10, -40));
        shapes.add(new Component(400, 150, SchematicElement.VOLTAGE, "Vcc", 10, 25, 10, -40));
        shapes.add(new Component(100, 0, SchematicElement.CURRENT_SOURCE, "Ibias", 10, 25, 10, -40));
        shapes.add(new Component(125, 100, SchematicElement.RESISTOR, "Rbias", 0, 40, 0, 20));

        // Rd and Rp carry an extra label with the same power-dissipation caption that
        // buildProperties adds as a row to their entries.
        shapes.add(new Component(200, 175, SchematicElement.RESISTOR_VERTICAL, "Rd", 20, -20, 20, -40,
                new Component.ComponentLabel[] {
                        new Component.ComponentLabel(TheApp.getStringById(R.string.ICPwrDissipation), 10, -75)}));
        shapes.add(new Component(300, 175, SchematicElement.RESISTOR_VERTICAL, "Rp", 20, -20, 20, -40,
                new Component.ComponentLabel[] {
                        new Component.ComponentLabel(TheApp.getStringById(R.string.ICPwrDissipation), 10, -75)}));

        shapes.add(new Component(25, 100, SchematicElement.GROUND));
        shapes.add(new Component(200, -150, SchematicElement.GROUND));
        shapes.add(new Component(300, -50, SchematicElement.CHASSIS_GROUND));
        shapes.add(new Component(400, 100, SchematicElement.CHASSIS_GROUND));
        shapes.add(new Polyline(new float[] {25, 200}, new float[] {200, 200}));
        shapes.add(new Polyline(new float[] {100, 100}, new float[] {50, 100}));
        shapes.add(new Polyline(new float[] {100, 200}, new float[] {-50, -50}));
        shapes.add(new Polyline(new float[] {300, 400}, new float[] {200, 200}));

        shapes.add(new Junction(200, 100));
        shapes.add(new Junction(200, -50));

        // These text labels share their names with the Id, Ic and CTR entries from
        // buildProperties.
        shapes.add(new TextLabel("CTR", 200, 235, 2));
        shapes.add(new TextLabel("Id", 25, 210));
        shapes.add(new TextLabel("Ic", 300, 210));

        this.schematicView = new SchematicView(context, this, true);
        this.schematicView.setSchematic(shapes, 0, -200, 475, 260);

        // resetState writes to schematicView, so it can only run once the view exists and has its
        // shapes.
        resetState();

        // Keep the layout from resizing when the keyboard is visible.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        return this.schematicView;
    }
}
