/*
 * Shows a fixed op-amp noise schematic above a chart and lets the user edit four values:
 * temperature, source resistance, noise voltage and noise current. Tapping a labeled component
 * stores a pendingProperty and opens PropertyDialog. Its OK button sends the edit through
 * applyProperty, which checks and stores it, then buildProperties refreshes the schematic text and
 * updateGraph redraws the chart. resetState loads defaults and runs the same refresh, so it needs
 * both views, which onCreateView creates before calling it.
 */
package com.garsavio.tools;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import java.util.ArrayList;

import calc2.AnalysisException;
import calc2.ComponentValue;
import calc2.TemperatureUnit;
import calc2.UnitFormatter;
import schematic.Component;
import schematic.DashedLine;
import schematic.Ellipse;
import schematic.Junction;
import schematic.Labeled;
import schematic.Polyline;
import schematic.SchematicElement;
import schematic.TextLabel;
import ui2.ChartView;
import ui2.PropertyDialog;
import ui2.SchematicView;
import ui2.SchematicView.SchematicListener;
import ui2.UiHelper;

/**
 * A fragment for schematic mode.
 */
public final class OpAmpNoiseFragment extends BaseCircuitFragment implements SchematicListener,
        View.OnClickListener {
    /**
     * Temperature is held in temperatureScale units, not always Celsius. These values change only
     * in resetState or in applyProperty, and only after its range checks pass.
     */
    private double temperature, sourceResistance, noiseVoltage, noiseCurrent;
    private TemperatureUnit temperatureScale;
    /**
     * Both views stay null until onCreateView builds them, so any refresh (setValues, updateGraph)
     * before that point would fail.
     */
    private SchematicView schematicView = null;
    private ChartView graphView = null;
    /**
     * Holds the value being edited between a component tap and a dialog button click, and is null
     * otherwise.
     */
    private ComponentValue pendingProperty = null;

    private void updateGraph() {
        // TemperatureUnit.Celsius.convert turns the stored temperature into Celsius before it is passed
        // to boltzmannProduct, since the stored value keeps whatever scale the user picked.
        final double generatorResistance = Math.sqrt(UnitFormatter.boltzmannProduct(
                sourceResistance, TemperatureUnit.Celsius.convert(temperature, temperatureScale)));
        // With the defaults, 1e-9 / 1e-12 gives 1000, which becomes the x position of the point
        // marker drawn next.
        final double cornerFreq = noiseVoltage / noiseCurrent;
        graphView.clearAnnotations();
        graphView.addPointMarker(0, cornerFreq, noiseVoltage, null);
        final ArrayList<ChartView.Sample> samples = new ArrayList<>(3);
        // The three x positions cover two decades around sourceResistance and widen to include the
        // marker. With R = 200 and cornerFreq = 1000 they are min(2, 500) = 2, then 200, then
        // max(20000, 2000) = 20000. The first y value is a hundredth of the other two.
        samples.add(new ChartView.Sample(Math.min(sourceResistance / 100, cornerFreq / 2),
                                         new double[]{generatorResistance / 100}));
        samples.add(new ChartView.Sample(sourceResistance, new double[]{generatorResistance}));
        samples.add(new ChartView.Sample(Math.max(sourceResistance * 100, cornerFreq * 2),
                                         new double[]{generatorResistance}));
        // The label shows the temperature in the user's chosen scale, even though the calculation
        // above used Celsius.
        final String label = TheApp.formatString(R.string.CalcLblRes2,
                                                     UnitFormatter.formatVoltsPerHertz(generatorResistance),
                                                     UnitFormatter.formatWithUnit(temperature, temperatureScale));
        graphView.addTextBox(0, label, 0);
        // The x-axis values are formatted as resistances and the y-axis values as volts per hertz.
        graphView.setData(samples, 1, 19, null, Double.NEGATIVE_INFINITY,
                       UnitFormatter::formatResistance, UnitFormatter::formatVoltsPerHertz);
    }

    // Divides by twice the elementary charge (in coulombs)
    private static double noiseCurrentTerm(final double current) {
        // With the default 1e-12, this gives 1e-24 / 3.204353268e-19 ≈ 3.12e-6, which
        // buildProperties shows as the "B" row.
        return current * current / 3.204353268e-19;
    }

    /**
     * The row named "R" must keep that exact name, because applyProperty and onElementTapped
     * match on it. The other rows use the same resource strings those methods compare against.
     */
    private ArrayList<ComponentValue> buildProperties() {
        // Rows are added in a fixed order: temperature, R, noise voltage, noise current, B. Only R
        // carries a numeric value; the other rows carry preformatted text.
        final ArrayList<ComponentValue> props = new ArrayList<>();
        final String temperatureLbl = TheApp.getStringById(R.string.CalcSchTemperature);
        final String temperatureVal = UnitFormatter.formatWithUnit(temperature, temperatureScale);
        props.add(new ComponentValue(null, temperatureLbl, -49, temperatureVal));
        props.add(new ComponentValue(null, "R", 1, sourceResistance, sourceResistance));
        final String noiseVoltageLbl = TheApp.getStringById(R.string.CalcSchNoiseVolt);
        final String noiseVoltageVal = UnitFormatter.formatVoltsPerHertz(noiseVoltage);
        props.add(new ComponentValue(null, noiseVoltageLbl, -49, noiseVoltageVal));
        final String noiseCurrentLbl = TheApp.getStringById(R.string.CalcSchNoiseCurr);
        final String noiseCurrentVal = UnitFormatter.formatAmpsPerHertz(noiseCurrent);
        props.add(new ComponentValue(null, noiseCurrentLbl, -49, noiseCurrentVal));
        final String temperaturesVal = UnitFormatter.formatAmps(noiseCurrentTerm(noiseCurrent));
        // "B" is derived from noiseCurrent and is never edited directly; it shares its name with
        // the "B" text label placed in onCreateView.
        props.add(new ComponentValue(null, "B", -49, temperaturesVal));
        return props;
    }

    private void applyProperty(final String pname, final double pval, final Object extrarows)
            throws AnalysisException {
        // Each branch assigns a field only after its checks pass, so a thrown AnalysisException
        // leaves every field unchanged. A name that matches no branch changes nothing and throws
        // nothing.
        if ("R".equals(pname)) {
            if (pval <= 0) {
                throw new AnalysisException(TheApp.formatString(R.string.SchExMustGreaterThan1,
                                                                    UnitFormatter.formatResistance(0.)));
            } else {
                sourceResistance = pval;
            }
        } else if (pname.equals(TheApp.getStringById(R.string.CalcSchTemperature))) {
            // For temperature, the unit comes through extrarows rather than a second number, so
            // the value must be a TemperatureUnit or the cast throws.
            final TemperatureUnit newTemperatureScale = (TemperatureUnit)extrarows;
            // The check converts the value to Kelvin, so the limit is absolute zero in any scale.
            // For example, -300 in Celsius becomes about -26.85 K and is rejected, and the message
            // shows 0 K converted back to the scale the user chose.
            if (TemperatureUnit.Kelvin.convert(pval, newTemperatureScale) < 0) {
                final double absoluteZeroAtNewScale = newTemperatureScale.convert(0.,
                                                                                  TemperatureUnit.Kelvin);
                throw new AnalysisException(TheApp.formatString(R.string.SchExMustNotLessThan1,
                                            UnitFormatter.formatWithUnit(absoluteZeroAtNewScale, newTemperatureScale)));
            } else {
                temperature = pval;
                temperatureScale = newTemperatureScale;
            }
        } else if (pname.equals(TheApp.getStringById(R.string.CalcSchNoiseVolt))) {
            // The accepted noise voltage range is above zero up to and including 1e-7.
            if (pval <= 0) {
                throw new AnalysisException(
                        TheApp.formatString(R.string.SchExMustGreaterThan1,
                                                UnitFormatter.formatVoltsPerHertz(0.)));
            } else if (pval > 1e-7) {
                throw new AnalysisException(
                        TheApp.formatString(R.string.SchExMustNotGreaterThan1,
                                                UnitFormatter.formatVoltsPerHertz(1e-7)));
            } else {
                noiseVoltage = pval;
            }
        } else if (pname.equals(TheApp.getStringById(R.string.CalcSchNoiseCurr))) {
            // The accepted noise current range is above zero up to and including 1e-10.
            if (pval <= 0) {
                throw new AnalysisException(
                        TheApp.formatString(R.string.SchExMustGreaterThan1,
                                                UnitFormatter.formatAmpsPerHertz(0.)));
            } else if (pval > 1e-10) {
                throw new AnalysisException(
                        TheApp.formatString(R.string.SchExMustNotGreaterThan1,
                                                UnitFormatter.formatAmpsPerHertz(1e-10)));
            } else {
                noiseCurrent = pval;
            }
        }
    }

    //SchematicListener
    @Override
    public final void onSelectionChanged(final int pointerId) { }

    @Override
    public final void onElementTapped(final int pointerId, final SchematicElement element) {
        if (element instanceof Labeled) {
            final String elementName = ((Labeled)element).getLabel();
            // Tapping either the source "S" or the resistor "R" edits sourceResistance, under the
            // name "R" that applyProperty matches.
            if ("R".equals(elementName) || "S".equals(elementName)) {
                final String propertyLabel = TheApp.getStringById(R.string.CalcLblSrcRes);
                pendingProperty = new ComponentValue(null, "R", propertyLabel, 1,
                                                     sourceResistance, sourceResistance);
            } else if (elementName.equals(TheApp.getStringById(R.string.CalcSchTemperature))) {
                // The temperature entry passes the current scale instead of a second number,
                // matching the cast in applyProperty.
                pendingProperty = new ComponentValue(null, elementName, -16,
                                                     temperature, temperatureScale);
            } else if (elementName.equals(TheApp.getStringById(R.string.CalcSchNoiseVolt))) {
                pendingProperty = new ComponentValue(null, elementName, -21,
                                                     noiseVoltage, noiseVoltage);
            } else if (elementName.equals(TheApp.getStringById(R.string.CalcSchNoiseCurr))) {
                pendingProperty = new ComponentValue(null, elementName, -22,
                                                     noiseCurrent, noiseCurrent);
            }
            // A label that matches no branch opens no dialog.
            if (pendingProperty != null) {
                PropertyDialog.show(getActivity(), this, false, pendingProperty, null, null, null);
            }
        }
    }

    //OnClickListener for PropertyDialog's buttons
    @Override
    public final void onClick(final View btn) {
        // Only the OK button applies the edit, and only while an edit is pending.
        if (btn.getId() == R.string.BtnPropOkId && pendingProperty != null) {
            try {
                applyProperty(pendingProperty.name, pendingProperty.primaryValue,
                              pendingProperty.extraRows);
                // The schematic text and the chart are refreshed only after applyProperty
                // succeeds; on failure the error text is shown and the old values stay.
                schematicView.setValues(buildProperties(), 0);
                schematicView.invalidate();
                updateGraph();
            } catch (AnalysisException e) {
                UiHelper.showErrorText(getActivity(), e.getMessage());
            }
        }
        // The pending edit is cleared after every click, including cancel and failed entries, so
        // another try needs a new tap.
        pendingProperty = null;
    }

    //Fragment
    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        final Activity env = getActivity();
        final ArrayList<SchematicElement> schematic = new ArrayList<>();
        // The shapes drawn for the "U" component are two wires plus a dashed outline.
        final SchematicElement[] signalGeneratorImage = {
            new Polyline(SchematicElement.WIRE, new float[]{-50, 0}, new float[]{0, 0}),
            new Polyline(SchematicElement.WIRE, new float[]{50, 100}, new float[]{0, 0}),
            new DashedLine(SchematicElement.FILL, SchematicElement.FRAME,
                    new float[]{0, 0, 50, 0},
                    new float[]{25, -25, 0, 25}
                ),
        };
        // The shapes drawn for the noise-voltage component are two wires, a full circle and a "V"
        // text label.
        final SchematicElement[] opampImage = {
            new Polyline(SchematicElement.WIRE, new float[]{20, 50}, new float[]{0, 0}),
            new Polyline(SchematicElement.WIRE, new float[]{-20, -50}, new float[]{0, 0}),
            new Ellipse(0, 0, 20, 0, 360, SchematicElement.WIRE),
            new TextLabel(0, 0, "V", 10),
        };
        // Component labels taken from string resources must equal the names compared in
        // onElementTapped and applyProperty, or tapping them does nothing.
        schematic.add(new Component(0, 200, SchematicElement.THERMOMETER,
                                    TheApp.getStringById(R.string.CalcSchTemperature),
                                    0, 5, 50, -25));
        schematic.add(new Polyline(SchematicElement.FRAME,
                                   new float[]{175, 175, 475, 475, 175},
                                   new float[]{0, 225, 225, 0, 0}));
        schematic.add(new Component(75, 100, SchematicElement.VOLTAGE, "S", -20, 25, 10, -40));
        schematic.add(new Component(100, 150, SchematicElement.RESISTOR, "R", 0, -35, 0, -60));
        schematic.add(new Component(225, 150, opampImage,
                                    TheApp.getStringById(R.string.CalcSchNoiseVolt),
                                    -40, 50, -40, 25));
        schematic.add(new Component(275, 100, SchematicElement.CURRENT_SOURCE,
                                    TheApp.getStringById(R.string.CalcSchNoiseCurr),
                                    10, -40, 10, -60));
        schematic.add(new Component(400, 150, signalGeneratorImage,
                                    "U", 25, 20, TheApp.getStringById(R.string.LblOA), 60, -50,
                                    1));
        schematic.add(new Component(75, 50, SchematicElement.GROUND));
        schematic.add(new Component(275, 50, SchematicElement.GROUND));
        schematic.add(new Polyline(new float[]{275, 350}, new float[]{150, 150}));
        schematic.add(new Junction(275, 150));
        schematic.add(new TextLabel(330, 160,
                                    TheApp.getStringById(R.string.CalcSchBiasCurr),
                                    2));
        schematic.add(new TextLabel("B", 330, 125,
                                    2));
        schematicView = new SchematicView(env, this, true);
        schematicView.setSchematic(schematic);
        graphView = new ChartView(env);
        // resetState calls schematicView.setValues and updateGraph, so it must come after both
        // views are created and after setSchematic.
        resetState();
        final LinearLayout containerView = new LinearLayout(env);
        containerView.setOrientation(LinearLayout.VERTICAL);
        containerView.setGravity(Gravity.CENTER_VERTICAL);
        // With zero height and weight 1 for both panes, the schematic and the chart split the
        // vertical space evenly.
        final LinearLayout.LayoutParams pane1LayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
        containerView.addView(schematicView, pane1LayoutParams);
        containerView.addView(graphView, pane1LayoutParams);
        // SOFT_INPUT_ADJUST_NOTHING stops the window from resizing or panning when the keyboard
        // opens. This setting applies to the whole activity window, not just this fragment.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        return containerView;
    }

    //BaseCircuitFragment
    @Override
    final void resetState() {
        // Defaults are 25 °C, 200 ohms, 1e-9 and 1e-12, which give the cornerFreq of 1000 shown in
        // updateGraph.
        temperatureScale = TemperatureUnit.Celsius;
        temperature = 25;
        sourceResistance = 200;
        noiseVoltage = 1e-9;
        noiseCurrent = 1e-12;
        // This runs the same refresh as a successful dialog edit, so the schematic text and the
        // chart match the new defaults.
        schematicView.setValues(buildProperties(), 0);
        schematicView.invalidate();
        updateGraph();
    }
}
