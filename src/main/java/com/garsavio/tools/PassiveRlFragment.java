/*
 * Calculator for an RL network: the schematic shows R and L with the derived reactance, cutoff
 * frequency and time constant, and a chart plots the magnitude of the frequency response. Tapping
 * a labeled element builds pendingValue and opens a property dialog, and its OK click reaches
 * onClick, which passes the value to applyValue and refreshes the schematic and the chart. The
 * fields frequency, resistance and inductance are tied by f = R/(2πL). The fields state and
 * lastChangedMode record the two most recently edited quantities; these are kept and the third is
 * solved from them.
 */
package com.garsavio.tools;

import android.app.Activity;
import android.os.Bundle;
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
import calc2.UnitFormatter;
import numeric.Complex;
import schematic.Component;
import schematic.Junction;
import schematic.Labeled;
import schematic.Polyline;
import schematic.SchematicElement;
import schematic.TextLabel;
import ui2.ChartView;
import ui2.PropertyDialog;
import ui2.SchematicView;
import ui2.UiHelper;

public final class PassiveRlFragment extends BaseCircuitFragment implements SchematicView.SchematicListener, View.OnClickListener
{
    /**
     * Number of chart samples; the step is divided by GRAPH_POINTS − 1, so the last sample lands
     * on the end frequency.
     */
    private static final int GRAPH_POINTS = 200;

    private SchematicView schematicView = null;
    private ChartView graphView = null;

    private double frequency, resistance, inductance;
    private ComponentValue pendingValue = null;
    private int state; // last edited value: 1 - R, 2 - L, 3 - frequency
    private int lastChangedMode; // value edited before it; the remaining one is derived

    /**
     * The Z entry is the inductive reactance at the current frequency, which each solve makes
     * equal to the resistance, e.g. 50 Ω shows as j 50 Ω. The last three entries are display
     * strings, not numbers.
     */
    private ArrayList buildValueList()
    {
        ArrayList values = new ArrayList();
        values.add(new ComponentValue(null, "R", 1, resistance, resistance));
        values.add(new ComponentValue(null, "L", 7, inductance, inductance));
        String impedance = "j " + UnitFormatter.formatOhms(2.0d*Math.PI*frequency*inductance);
        values.add(new ComponentValue(null, "Z", -49, impedance));
        String cutoff = TheApp.formatString(R.string.CalcSchCutF1, UnitFormatter.formatHertz(frequency));
        values.add(new ComponentValue(null, "F", -49, cutoff));
        String time = TheApp.formatString(R.string.CalcSchTime1, UnitFormatter.formatSeconds(getTimeConstant()));
        values.add(new ComponentValue(null, "T", -49, time));
        return values;
    }

    /**
     * Gives L/R; with the defaults, 7.96 µH / 50 Ω ≈ 159 ns, the same as 1/(2πf) at 1 MHz.
     * applyValue rejects values of zero or less, so resistance is never zero here.
     */
    private double getTimeConstant()
    {
        return inductance / resistance;
    }

    /**
     * Puts the reactance X = 2πfL into jX and passes the resistance and reactance to
     * Complex.divide; the chart plots the magnitude of the result and marks 1/√2 at the cutoff
     * frequency.
     */
    private Complex responsePoint(double freq)
    {
        double inductiveReactance = 2.0d*Math.PI*freq*inductance;
        Complex inductiveImpedance = new Complex(0, inductiveReactance);
        return inductiveImpedance.divide(resistance, inductiveReactance);
    }

    private void redrawGraph()
    {
        // two decades either side of the cutoff frequency
        double freqStart = Math.max(0.01, Math.pow(10, Math.round(Math.log10(frequency / 100))));
        // Both ends are rounded to whole decades and the start is held at or above 0.01, e.g. 1
        // MHz gives 10 kHz to 100 MHz and 3 kHz gives 10 Hz to 100 kHz.
        double freqEnd = Math.pow(10, Math.round(Math.log10(frequency * 100)));

        // Points are spaced evenly in log2 of frequency, so x runs geometrically from freqStart at
        // i = 0 to freqEnd at i = GRAPH_POINTS − 1.
        final double log2 = Math.log(2);
        double logStart = Math.log(freqStart) / log2;
        double dx = (Math.log(freqEnd) / log2 - logStart) / (GRAPH_POINTS - 1);

        ArrayList samples = new ArrayList(GRAPH_POINTS);
        for (int i = 0; i < GRAPH_POINTS; ++i)
        {
            double x = Math.exp((logStart + i * dx) * log2);
            double y = responsePoint(x).magnitude();
            samples.add(new ChartView.Sample(x, new double[]{y}));
        }

        // Annotations are cleared on each redraw so that markers for an earlier cutoff do not
        // remain; the new marker sits at magnitude 1/√2, about −3 dB.
        graphView.clearAnnotations();
        graphView.addVerticalLine(-1, frequency);
        graphView.addPointMarker(0, frequency, 1.0 / Math.sqrt(2.0), TheApp.formatString(R.string.CalcLblFreqPass1, UnitFormatter.formatHertz(frequency)));
        graphView.addLegend(new String[]{TheApp.getStringById(R.string.CalcLblFreqResp)}, 1);
        graphView.setData(samples, 1, 21, null, Double.NEGATIVE_INFINITY, UnitFormatter::formatHertz, UnitFormatter::formatDb);
    }

    /**
     * Runs after a frequency or time-constant edit and keeps the frequency. After an L edit (state
     * 2) it keeps L and solves R; after reset or an R edit it keeps R and solves L. A repeated
     * frequency edit (state 3) keeps whichever of R or L lastChangedMode records.
     */
    private void recalcOnChange()
    {
        switch (state)
        {
            case 2:
                solveResistance();
                state = 3;
                lastChangedMode = 2;
                break;
            case 3:
                switch (lastChangedMode)
                {
                    case 1:
                        solveInductance();
                        break;
                    case 2:
                        solveResistance();
                        break;
                }
                break;
            default:
                solveInductance();
                state = 3;
                lastChangedMode = 1;
                break;
        }
    }

    /**
     * Rejects zero and negative values before any field changes, so a rejected value leaves the
     * circuit untouched and the solvers never divide by zero. From reset, setting R to 100 Ω keeps
     * L ≈ 7.96 µH, solves f ≈ 2 MHz, and sets state 1 and lastChangedMode 2. Setting F to 1 MHz
     * next keeps R and solves L ≈ 15.9 µH. Names other than R, L, F and T change nothing.
     */
    private void applyValue(String name, double value) throws AnalysisException
    {
        if (value <= 0)
            throw new AnalysisException(TheApp.formatString(R.string.SchExInvalidVal1, name));
        switch (name)
        {
            case "R":
                resistance = value;
                // the value that was not edited recently is derived
                switch (state)
                {
                    // R edited twice in a row keeps R together with the quantity in
                    // lastChangedMode, solving F if that was L and L if that was F.
                    case 1:
                        if (lastChangedMode != 2)
                        {
                            if (lastChangedMode == 3)
                                solveInductance();
                            return;
                        }
                        solveFrequency();
                        return;
                    // R after a frequency edit keeps R and F and solves L; after reset or an L
                    // edit the default branch keeps R and L and solves F.
                    case 3:
                        solveInductance();
                        state = 1;
                        lastChangedMode = 3;
                        return;
                    default:
                        solveFrequency();
                        state = 1;
                        lastChangedMode = 2;
                        return;
                }
            case "L":
                inductance = value;
                // the value that was not edited recently is derived
                switch (state)
                {
                    // Mirrors the R branch with R and L swapped.
                    case 2:
                        if (lastChangedMode != 1)
                        {
                            if (lastChangedMode == 3)
                                solveResistance();
                            return;
                        }
                        solveFrequency();
                        return;
                    case 3:
                        solveResistance();
                        state = 2;
                        lastChangedMode = 3;
                        return;
                    default:
                        solveFrequency();
                        state = 2;
                        lastChangedMode = 1;
                        return;
                }
            case "F":
                frequency = value;
                break;
            // A time constant τ becomes the frequency with the same L/R, f = 1/(2πτ), e.g. 1 µs
            // gives ≈ 159 kHz; it is then handled as a frequency edit.
            case "T":
                frequency = 1/(2*Math.PI*value);
                break;
            default:
                return;
        }
        recalcOnChange();
    }

    private void solveFrequency()
    {
        frequency = resistance / (2 * Math.PI * inductance);
    }

    private void solveInductance()
    {
        inductance = resistance / (2 * Math.PI * frequency);
    }

    private void solveResistance()
    {
        resistance = 2 * Math.PI * frequency * inductance;
    }

    /**
     * Copies the current value of the tapped quantity into pendingValue for the dialog; the time
     * entry falls back to 1 when frequency is not positive.
     */
    @Override
    public void onElementTapped(int index, SchematicElement element)
    {
        if (element instanceof Labeled)
        {
            String label = ((Labeled)element).getLabel();
            switch (label)
            {
                case "R":
                    pendingValue = new ComponentValue(null, label, 1, resistance, resistance);
                    break;
                case "L":
                    pendingValue = new ComponentValue(null, label, 7, inductance, inductance);
                    break;
                case "T":
                    double timeValue = frequency > 0 ? getTimeConstant() : 1;
                    pendingValue = new ComponentValue(null, label, -24, timeValue, timeValue);
                    break;
                case "F":
                    pendingValue = new ComponentValue(null, label, -18, frequency, frequency);
                    break;
            }
            if (pendingValue != null)
                PropertyDialog.show(getActivity(), this, false, pendingValue, null, null, null);
        }
    }

    @Override
    public void onSelectionChanged(int rowsAdded)
    {
    }

    /**
     * Sets defaults of 1 MHz and 50 Ω and solves L from them (≈ 7.96 µH). State 0 sends the first
     * edit of any quantity down the default branches. schematicView and graphView must already
     * exist, because this draws into both.
     */
    @Override
    final void resetState()
    {
        lastChangedMode = 0;
        state = 0;

        frequency = 1000000;
        resistance = 50;
        solveInductance();

        schematicView.setValues(buildValueList(), 0);
        schematicView.invalidate();
        redrawGraph();
    }

    /**
     * Only the dialog's OK button applies the edit, and any click clears pendingValue. On an
     * invalid value the error is shown, and because applyValue throws before assigning, the
     * circuit stays as it was.
     */
    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.string.BtnPropOkId && pendingValue != null)
        {
            try
            {
                applyValue(pendingValue.name, pendingValue.primaryValue);

                schematicView.setValues(buildValueList(), 0);
                schematicView.invalidate();
                redrawGraph();
            }
            catch(AnalysisException e)
            {
                UiHelper.showErrorText(getActivity(), e.getMessage());
            }
        }
        pendingValue = null;
    }

    /**
     * Builds the schematic from an input port, R, a vertical L, an output port, grounds, wires and
     * the Z, F and T text labels for the derived values.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final Activity mainActivity = getActivity();

        ArrayList layout = new ArrayList();
        layout.add(new Component(50, 0, SchematicElement.INPUT, "", 10, 25, 10, -40));
        layout.add(new Component(75, 100, SchematicElement.RESISTOR, "R", 0, 20, 0, -35));
        layout.add(new Component(150, 75, SchematicElement.INDUCTOR_VERTICAL, "L", 20, -25, 20, -50));
        layout.add(new Component(275, 0, SchematicElement.INPUT, "", 10, 25, 10, -40));
        layout.add(new Component(50, -50, SchematicElement.GROUND));
        layout.add(new Component(150, -50, SchematicElement.GROUND));
        layout.add(new Component(275, -50, SchematicElement.GROUND));

        layout.add(new Polyline(new float[]{50, 50}, new float[]{50, 100}));
        layout.add(new Polyline(new float[]{150, 275, 275}, new float[]{100, 100, 50}));
        layout.add(new Junction(150, 100));
        layout.add(new TextLabel("Z", 170, -45));
        layout.add(new TextLabel("F", 25, 190));
        layout.add(new TextLabel("T", 25, 150));

        schematicView = new SchematicView(mainActivity, this, true);
        schematicView.setSchematic(layout);

        graphView = new ChartView(mainActivity);

        // resetState draws into both views, so it runs only after both are created.
        resetState();

        LinearLayout layoutView = new LinearLayout(mainActivity);
        layoutView.setOrientation(LinearLayout.VERTICAL);

        // Height 0 with weight 1 gives the schematic and the chart equal shares of the height.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
        layoutView.addView(schematicView, params);
        layoutView.addView(graphView, params);
        // ADJUST_NOTHING keeps the window from resizing when the keyboard appears, so the
        // schematic and chart keep their sizes.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        return layoutView;
    }
}
