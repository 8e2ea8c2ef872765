/*
 * Models the thermal noise of a resistor from three inputs: resistance, temperature with its unit,
 * and bandwidth. It shows the resulting density, RMS voltage, its dB value and a value 6.6 times
 * the RMS voltage on a drawing. Tapping a labelled element makes onElementTapped wrap the current
 * value in pendingRow and open a PropertyDialog. The dialog's OK button reaches onClick, which
 * hands the edited row to applyProperty and redraws from buildResultRows. Edits to a derived
 * quantity (D, S, U, P) are turned back into a new resistance, with temperature and bandwidth kept
 * fixed.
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
import calc2.TemperatureUnit;
import calc2.UnitConverter;
import calc2.UnitFormatter;
import schematic.ArrowLine;
import schematic.Component;
import schematic.Dimension;
import schematic.Labeled;
import schematic.Polyline;
import schematic.Rectangle;
import schematic.SchematicElement;
import schematic.TextLabel;
import ui2.PropertyDialog;
import ui2.SchematicView;
import ui2.UiHelper;

import java.util.ArrayList;

public final class ThermalNoiseFragment extends BaseCircuitFragment implements SchematicView.SchematicListener, View.OnClickListener
{
    /**
     * Bandwidth B in hertz; its square root turns density into voltage.
     */
    private double frequency;
    /**
     * Temperature as entered, in the unit held by medium; it is never stored in Kelvin.
     */
    private double temperature;
    private TemperatureUnit medium;
    private double resistance;

    private SchematicView schematicView = null;
    /**
     * Row being edited in the dialog; set by onElementTapped and cleared by onClick.
     */
    private ComponentValue pendingRow = null;

    /**
     * Derives the resistance from a density in V/√Hz as the voltage squared over the Kelvin
     * temperature times a fixed constant. For example, 4e-9 at 25 °C (298.15 K) gives 1.6e-17 /
     * 1.6466e-20 ≈ 972 Ω.
     */
    private double resistanceForDensity(double voltage)
    {
        return voltage * voltage / (TemperatureUnit.Kelvin.convert(temperature, medium) * 5.522596e-23);
    }

    /**
     * Divides a total voltage by √B to get a density first; at 20 kHz, 1 µV becomes about 7.07e-9
     * V/√Hz.
     */
    private double resistanceForVoltage(double voltage)
    {
        return resistanceForDensity(voltage / Math.sqrt(frequency));
    }

    /**
     * Rows derive from one another in this order, reusing r: D = noiseDensity, S = D·sqrt(B), U = S
     * in dB, and P = 6.6·S.
     */
    private ArrayList<ComponentValue> buildResultRows()
    {
        ArrayList<ComponentValue> results = new ArrayList<>();

        double r;

        r = resistance;
        // R is the only row built with numeric values; the other rows carry preformatted text.
        results.add(new ComponentValue(null, "R", 1, r, resistance));

        String s = UnitFormatter.formatSignedWithUnit(temperature, medium);
        results.add(new ComponentValue(null, "T", -49, s));

        s = UnitFormatter.formatHertz(frequency);
        results.add(new ComponentValue(null, "B", -49, s));

        r = noiseDensity();
        s = UnitFormatter.formatVoltsPerHertz(r);
        results.add(new ComponentValue(null, "D", -49, s));

        r *= Math.sqrt(frequency);
        s = UnitFormatter.formatVolts(r);
        results.add(new ComponentValue(null, "S", -49, s));

        // The dB row is taken from the RMS voltage, before the 6.6 scaling below.
        s = UnitFormatter.formatDbu(UnitFormatter.voltsToDbRef(r));
        results.add(new ComponentValue(null, "U", -49, s));

        r *= 6.6;
        s = UnitFormatter.formatVolts(r);
        results.add(new ComponentValue(null, "P", -49, s));

        return results;
    }

    /**
     * Converts the stored temperature to Celsius and passes it, with the resistance, to
     * UnitFormatter.boltzmannProduct. The square root of that product is the density shown in the
     * D row and reused by the S, U and P values.
     */
    private double noiseDensity()
    {
        final double Tk = TemperatureUnit.Celsius.convert(temperature, medium);
        return Math.sqrt(UnitFormatter.boltzmannProduct(resistance, Tk));
    }

    // Update state, validate input
    private void applyProperty(String key, double d, Object value) throws AnalysisException
    {
        double r;
        // Dispatches on the row name. Each check throws before any field is assigned, so a
        // rejected edit leaves the state as it was; a name not listed changes nothing.
        switch (key)
        {
            case "B":
                if (d <= 0)
                {
                    throw new AnalysisException(TheApp.formatString(R.string.SchExInvalidVal1, key));
                }
                frequency = d;
                break;

            case "D":
                // A density edit keeps temperature and bandwidth and recomputes the resistance
                // from it.
                r = resistanceForDensity(d);
                resistance = r;
                break;

            case "R":
                if (d <= 0)
                {
                    throw new AnalysisException(TheApp.formatString(R.string.SchExInvalidVal1, key));
                }
                resistance = d;
                break;

            case "T":
                // The cast relies on the row's extra value carrying the unit, as in the T row that
                // onElementTapped builds.
                TemperatureUnit source = (TemperatureUnit) value;
                UnitConverter target = TemperatureUnit.Kelvin;
                final double minimum = 0.0;

                // Converts the entry to Kelvin and rejects anything below zero Kelvin; the message
                // shows that limit converted back into the entered unit.
                if (target.convert(d, source) < minimum)
                {
                    throw new AnalysisException(TheApp.formatString(R.string.SchExMustNotLessThan1,
                            UnitFormatter.formatSignedWithUnit(source.convert(minimum, target), source)));
                }
                // Value and unit are kept as entered, so the T row redisplays in the user's unit.
                temperature = d;
                medium = source;
                break;

            case "P":
                // Falls through to S: P is 6.6 times S, so 6.6 µV becomes 1 µV before the
                // resistance is derived.
                d /= 6.6;
            case "S":
                r = resistanceForVoltage(d);
                resistance = r;
                break;

            case "U":
                // The dB value is turned back into RMS volts, then handled like an S edit.
                r = resistanceForVoltage(UnitFormatter.dbToVolts(d));
                resistance = r;
                break;
        }
    }

    ////////////////////////////////////////////////////////////////////// SchematicView.SchematicListener methods
    @Override
    public void onSelectionChanged(int code)
    {
    }

    @Override
    public void onElementTapped(int code, SchematicElement element)
    {
        if (element instanceof Labeled)
        {
            String label = ((Labeled) element).getLabel();
            double r;
            switch (label)
            {
                case "B":
                    pendingRow = new ComponentValue(null, label, -19, frequency, frequency);
                    break;
                case "D":
                    r = noiseDensity();
                    pendingRow = new ComponentValue(null, label, -21, r, r);
                    break;
                case "O":
                case "P":
                    // Derived the same way as in buildResultRows: density times √B times 6.6.
                    r = noiseDensity() * 6.6 * Math.sqrt(frequency);
                    pendingRow = new ComponentValue(null, "P", -11, r, r);
                    break;
                case "R":
                    pendingRow = new ComponentValue(null, label, 1, resistance, resistance);
                    break;
                case "S":
                    r = noiseDensity() * Math.sqrt(frequency);
                    pendingRow = new ComponentValue(null, label, -11, r, r);
                    break;
                case "T":
                    // The unit travels in the row with the value, so applyProperty gets it back
                    // for the Kelvin check.
                    pendingRow = new ComponentValue(null, label, -16, temperature, medium);
                    break;
                case "U":
                case "W":
                    r = UnitFormatter.voltsToDbRef(noiseDensity() * Math.sqrt(frequency));
                    pendingRow = new ComponentValue(null, "U", -32, r, r);
                    break;
            }

            if (pendingRow != null)
            {
                // This fragment is passed to the dialog, and onClick checks for the OK button's
                // id.
                PropertyDialog.show(getActivity(), this, false, pendingRow, null, null, null);
            }
        }
    }

    @Override
    void resetState()
    {
        medium = TemperatureUnit.Celsius;
        temperature = 25.0;
        frequency = 20_000.0;
        resistance = 1_000.0;

        ArrayList<ComponentValue> results = buildResultRows();
        schematicView.setValues(results, 0);
        schematicView.invalidate();
    }

    ////////////////////////////////////////////////////////////////////// View.OnClickListener for properties dialog
    @Override
    public void onClick(View v)
    {
        // Only the OK button with a pending row applies it; any other click just drops the pending
        // row below.
        if (v.getId() == R.string.BtnPropOkId && pendingRow != null)
        {
            ComponentValue component = pendingRow;
            try
            {
                // The row's extra value carries the temperature unit for T rows; the other keys
                // ignore it.
                applyProperty(component.name, component.primaryValue, component.extraRows);
                ArrayList<ComponentValue> results = buildResultRows();
                schematicView.setValues(results, 0);
                schematicView.invalidate();
            }
            catch (AnalysisException ex)
            {
                ui2.UiHelper.showErrorText(getActivity(), ex.getMessage());
            }
        }
        // Cleared on every click, including after a rejected edit, so the next tap starts a fresh
        // row.
        pendingRow = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Activity activity = getActivity();

        ArrayList<SchematicElement> sl = new ArrayList<>();
        // Labels R, D, T, B, O, W, P, S and U in this drawing are the names onElementTapped
        // switches on, and buildResultRows fills rows of the same names.
        sl.add(new Component(200, 150, SchematicElement.RESISTOR, "R", 0, 20, 0, -35));
        sl.add(new TextLabel("D", 225, 90, 2));
        sl.add(new Component(0, 200, SchematicElement.THERMOMETER, "T", 50, -50, 50, -75));
        sl.add(new Rectangle(SchematicElement.FILL, SchematicElement.ACCENT, 3, 125, 50, 325, 75));
        sl.add(new ArrowLine(SchematicElement.ACCENT, new float[]{100, 375}, new float[]{50, 50}).setArrows(0, 2));
        sl.add(new Dimension("B", 1, "", 125, 325, 50, 0));

        sl.add(new Rectangle(SchematicElement.FILL, 0, -150, 250, -130));

        sl.add(new Polyline(SchematicElement.FILL, new float[]{10, 10}, new float[]{-130, -100}));
        sl.add(new Polyline(SchematicElement.FILL, new float[]{30, 30}, new float[]{-130, -100}));
        sl.add(new Polyline(SchematicElement.FILL, new float[]{60, 60}, new float[]{-130, -100}));
        sl.add(new Polyline(SchematicElement.FILL, new float[]{100, 100}, new float[]{-130, -100}));
        sl.add(new Polyline(SchematicElement.FILL, new float[]{130, 130}, new float[]{-130, -100}));
        sl.add(new Polyline(SchematicElement.FILL, new float[]{170, 170}, new float[]{-130, -100}));
        sl.add(new Polyline(SchematicElement.FILL, new float[]{200, 200}, new float[]{-130, -100}));
        sl.add(new Polyline(SchematicElement.FILL, new float[]{230, 230}, new float[]{-130, -100}));
        sl.add(new Polyline(SchematicElement.FILL, new float[]{240, 240}, new float[]{-130, -100}));

        sl.add(new Polyline(SchematicElement.FILL, new float[]{20, 20}, new float[]{-130, -75}));
        sl.add(new Polyline(SchematicElement.FILL, new float[]{90, 90}, new float[]{-130, -75}));
        sl.add(new Polyline(SchematicElement.FILL, new float[]{150, 150}, new float[]{-130, -75}));
        sl.add(new Polyline(SchematicElement.FILL, new float[]{190, 190}, new float[]{-130, -75}));
        sl.add(new Polyline(SchematicElement.FILL, new float[]{40, 40}, new float[]{-130, -50}));
        sl.add(new Polyline(SchematicElement.FILL, new float[]{210, 210}, new float[]{-130, -50}));
        sl.add(new Polyline(SchematicElement.FILL, new float[]{70, 70}, new float[]{-130, -30}));
        sl.add(new Polyline(SchematicElement.FILL, new float[]{140, 140}, new float[]{-130, -30}));
        sl.add(new Polyline(SchematicElement.FILL, new float[]{180, 180}, new float[]{-130, -20}));
        sl.add(new Polyline(SchematicElement.FILL, new float[]{120, 120}, new float[]{-130, -10}));

        sl.add(new Polyline(SchematicElement.DASHED, .1f, new float[]{0, 375}, new float[]{-10, -10}));
        sl.add(new Polyline(SchematicElement.DASHED, .1f, new float[]{0, 375}, new float[]{-150, -150}));
        sl.add(new Polyline(SchematicElement.DASHED, .1f, new float[]{250, 300}, new float[]{-130, -130}));

        sl.add(new TextLabel("O", 375, -30, TheApp.getStringById(R.string.CalcSchPeak), 1));
        sl.add(new TextLabel("W", 375, -140, TheApp.getStringById(R.string.CalcSchRms), 1));

        sl.add(new TextLabel("P", 375, -50, 1));
        sl.add(new TextLabel("S", 375, -90, 1));
        sl.add(new TextLabel("U", 375, -115, 1));

        // Passing this as the listener routes taps to onElementTapped.
        schematicView = new SchematicView(activity, this, true);
        schematicView.setSchematic(sl);

        // Must follow setSchematic, since resetState pushes values into the view.
        resetState();

        // Update window params
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        return schematicView;
    }
}
