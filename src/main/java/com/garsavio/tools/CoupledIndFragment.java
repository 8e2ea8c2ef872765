/*
 * Shows two coupled inductors, the quantities derived from them, and their T-equivalent circuit,
 * and lets the user edit any of these values. The only lasting state is inductance1, inductance2
 * and mutualInductance in henrys; the coupling coefficient is always recomputed as M/sqrt(L1·L2).
 * onCreateView draws the schematic and calls resetState. Tapping a labeled element opens a
 * PropertyDialog for it. The dialog's OK button reaches onClick, which passes the edited value
 * through applyProperty and then redraws every label from buildElements.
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
import calc2.UnitFormatter;
import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;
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

public final class CoupledIndFragment extends BaseCircuitFragment implements View.OnClickListener, SchematicView.SchematicListener
{
    /**
     * Created in onCreateView; resetState and onClick use it, so they must not run before the view
     * exists.
     */
    private SchematicView schematicView  = null;
    /**
     * The value being edited in the dialog; set by onElementTapped and cleared on every onClick.
     */
    private ComponentValue selectedElement = null;
    private double inductance1 = 0, inductance2 = 0, mutualInductance = 0;

    @Override
    public final void onSelectionChanged(int mag) {}

    /**
     * Keeps k fixed by rescaling M; e.g. k=0.5, L1=4µH, L2=1µH gives sqrt=2µH, M=1µH.
     */
    private void applyCoupling(double coupling)
    { mutualInductance = coupling * Math.sqrt (inductance1 * inductance2); }

    /**
     * The formatter is given only the magnitude and the sign is prefixed by hand, because the
     * T-equivalent arms L1−M and L2−M become negative when M exceeds that inductance.
     */
    private static String formatSigned(double value)
    {
        if (value >= 0)
            return UnitFormatter.formatHenrysCompact (value);
        return "-" + UnitFormatter.formatHenrysCompact (-value);
    }

    /**
     * Inverse of applyCoupling; L1 and L2 stay positive after resetState because applyProperty
     * rejects non-positive values for them.
     */
    private double getCoupling()
    { return mutualInductance / Math.sqrt (inductance1 * inductance2); }

    private ArrayList buildElements()
    {
        ArrayList elements = new ArrayList();
        elements.add (new ComponentValue (null, "L1", 7, inductance1, inductance1));
        elements.add (new ComponentValue (null, "L2", 7, inductance2, inductance2));
        // Computed once and reused for the K text and both leakage entries.
        double coupling = getCoupling();
        elements.add (new ComponentValue (null, "K", -49, TheApp.formatString (R.string.IndCouplngCoeff1, UnitFormatter.formatNumber(coupling))));
        elements.add (new ComponentValue (null, "M", -49, TheApp.formatString (R.string.IndMutual1, UnitFormatter.formatHenrys(mutualInductance))));
        // P and S show the parallel and series totals with the windings aiding.
        String info = ">L: " + UnitFormatter.formatHenrys (parallelInductance());
        elements.add (new ComponentValue (null, "P", -49, info));
        info = ">L: " + UnitFormatter.formatHenrys (seriesInductance());
        elements.add (new ComponentValue (null, "S", -49, info));
        info = TheApp.formatString (R.string.IndLeak2, "1", UnitFormatter.formatHenrys (leakageInductance (inductance1, coupling)));
        elements.add (new ComponentValue (null, "E1", -49, info));
        info = TheApp.formatString (R.string.IndLeak2, "2", UnitFormatter.formatHenrys (leakageInductance (inductance2, coupling)));
        elements.add (new ComponentValue (null, "E2", -49, info));
        // T-equivalent: arms L1−M and L2−M with shunt M; e.g. L1=4µH, L2=1µH, M=2µH gives arms of
        // 2µH and −1µH.
        info = formatSigned (inductance1 - mutualInductance);
        elements.add (new ComponentValue (null, "L1\'", -49, info));
        info = formatSigned (inductance2 - mutualInductance);
        elements.add (new ComponentValue (null, "L2\'", -49, info));
        elements.add (new ComponentValue (null, "LM\'", 7, mutualInductance, mutualInductance));
        return elements;
    }

    /**
     * Leakage L·(1−k), clamped at zero; e.g. 4µH at k=0.5 gives 2µH.
     */
    private static double leakageInductance(double selfInductance, double coupling)
    { return Math.max(0, selfInductance * (1 - coupling)); }

    /**
     * Parallel aiding (L1·L2−M²)/(L1+L2−2M). The denominator is zero when L1=L2=M, as right after
     * resetState; the numerator is then zero too, and L1 (1µH) is returned.
     */
    private double parallelInductance()
    {
        double denominator = inductance1 + inductance2 - 2 * mutualInductance;
        if (denominator == 0)
            return inductance1;
        return (inductance1 * inductance2 - mutualInductance * mutualInductance) / denominator;
    }

    /**
     * Series aiding; 4µH right after resetState.
     */
    private double seriesInductance()
    { return inductance1 + inductance2 + 2 * mutualInductance; }

    /**
     * Negative input is clamped to zero first, so K, M, E1 and E2 accept zero, while the labels in
     * the default branch throw on it.
     */
    private void applyProperty(String tag, double value) throws AnalysisException
    {
        value = Math.max(0, value);
        switch (tag)
        {
            case "K":
                // Coupling cannot exceed 1.
                applyCoupling(Math.min(1, value));
                break;
            case "M":
                // Capping M at sqrt(L1·L2) keeps k at or below 1.
                mutualInductance = Math.min(value, Math.sqrt (inductance1 * inductance2));
                break;
            case "E1":
                // Inverts the leakage formula: k = 1 − E/L1; e.g. L1=4µH, E1=1µH gives k=0.75. A
                // leakage above L1 clamps k to 0.
                applyCoupling(Math.max(0, 1 - value / inductance1));
                break;
            case "E2":
                applyCoupling(Math.max(0, 1 - value / inductance2));
                break;
            default:
            {
                // the remaining values must be strictly positive
                if (value <= 0)
                    throw new AnalysisException(TheApp.formatString (R.string.SchExInvalidVal1, tag));
                switch (tag)
                {
                    case "P":
                        // Solves the parallel formula for M, M² − 2PM + P(L1+L2) − L1L2 = 0,
                        // taking the smaller root. A negative discriminant is clamped to zero and
                        // M to [0, sqrt(L1·L2)]. Example: L1=L2=4µH, P=3µH gives discriminant
                        // 9−24+16=1, so M=2µH, and (16−4)/(8−4)=3 confirms it.
                        mutualInductance = Math.min(Math.max(0, value - Math.sqrt (Math.max(0, inductance1 * inductance2 - inductance2 * value - inductance1 * value + value * value))), Math.sqrt(inductance1 * inductance2));
                        break;
                    case "S":
                        // M = (S−L1−L2)/2, clamped; e.g. L1=L2=1µH, S=3µH gives M=0.5µH.
                        mutualInductance = Math.min(Math.max(0, (value - inductance1 - inductance2) * 0.5), Math.sqrt(inductance1 * inductance2));
                        break;
                    case "L1":
                    {
                        // Changing a self inductance keeps k, not M; e.g. at k=1 with L2=1µH,
                        // setting L1 to 4µH makes M=2µH.
                        double coupling = getCoupling();
                        inductance1 = value;
                        applyCoupling(coupling);
                        break;
                    }
                    case "L2":
                    {
                        double coupling = getCoupling();
                        inductance2 = value;
                        applyCoupling(coupling);
                        break;
                    }
                }
                break;
            }
        }
    }

    @Override
    public final void onElementTapped(int index, SchematicElement item)
    {
        // Selection goes by label, so both drawn copies of L1 or L2 edit the same value. L1', L2'
        // and LM' have no case, so tapping them opens no dialog.
        if (item instanceof Labeled)
        {
            String label = ((Labeled)item).getLabel();
            switch (label)
            {
                case "L1":
                    selectedElement = new ComponentValue (null, label, 7, inductance1, inductance1);
                    break;
                case "L2":
                    selectedElement = new ComponentValue (null, label, 7, inductance2, inductance2);
                    break;
                case "M":
                    selectedElement = new ComponentValue (null, label, TheApp.getStringById (R.string.CalcLblIndMutual), 7, mutualInductance, mutualInductance);
                    break;
                case "K":
                {
                    double coupling = getCoupling();
                    selectedElement = new ComponentValue (null, label, -39, coupling, coupling);
                    break;
                }
                case "P":
                {
                    double value = parallelInductance();
                    selectedElement = new ComponentValue (null, label, TheApp.getStringById (R.string.CalcLblIndParallel), 7, value, value);
                    break;
                }
                case "S":
                {
                    double value = seriesInductance();
                    selectedElement = new ComponentValue (null, label, TheApp.getStringById (R.string.CalcLblIndSerial), 7, value, value);
                    break;
                }
                case "E1":
                {
                    double value = leakageInductance (inductance1, getCoupling());
                    selectedElement = new ComponentValue (null, label, TheApp.formatString (R.string.CalcLblIndLeak1, "1"), 7, value, value);
                    break;
                }
                case "E2":
                {
                    double value = leakageInductance (inductance2, getCoupling());
                    selectedElement = new ComponentValue (null, label, TheApp.formatString (R.string.CalcLblIndLeak1, "2"), 7, value, value);
                    break;
                }
            }
            if (selectedElement != null)
                PropertyDialog.show (getActivity(), this, false, selectedElement, null, null, null);
        }
    }

    @Override
    final void resetState()
    {
        // With all three values equal, k starts at 1.
        inductance1 = inductance2 = mutualInductance = 1e-6;
        schematicView.setValues(buildElements(), 0);
        schematicView.invalidate();
    }

    @Override
    public final void onClick(View v)
    {
        // Only OK applies a value; any other button just clears the selection below.
        switch (v.getId())
        {
            case R.string.BtnPropOkId:
                if (selectedElement != null)
                {
                    try
                    {
                        // Reads primaryValue from the same object that was handed to the dialog.
                        applyProperty(selectedElement.name, selectedElement.primaryValue);
                        schematicView.setValues(buildElements(), 0);
                        schematicView.invalidate();
                    }
                    catch (AnalysisException ex)
                    {
                        UiHelper.showErrorText(getActivity(), ex.getMessage());
                    }
                }
                break;
        }
        // Cleared after any button, so a later tap starts fresh.
        selectedElement = null;
    }

    @Override
    public final View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Activity activity = getActivity();

        // The upper part of the schematic (y from 0 to 250) holds the coupled pair, drawn twice
        // with wiring and with text labels for the derived values. The lower part (negative y)
        // holds the T-equivalent.
        ArrayList<SchematicElement> elements = new ArrayList<>();

        // pins3 starts from a copy of the INDUCTOR template with two extra pins; only the L1
        // components use it.
        SchematicElement[] pins3 = SchematicElement.copy(SchematicElement.INDUCTOR);
        pins3 = SchematicElement.addPin (pins3, 50, 50);
        pins3 = SchematicElement.addPin (pins3, 0, 0);

        elements.add (new Component(25, 175, pins3, "L1", 0, 10,30, 10));
        elements.add (new Component(25, 125, SchematicElement.INDUCTOR, "L2", 0, -25,30, -25));
        elements.add (new Component(225, 175, pins3, "L1", 0, 10,30, 10));
        elements.add (new Component(225, 125, SchematicElement.INDUCTOR, "L2", 0, -25,30, -25));

        elements.add (new Polyline(new float[] {0, 0}, new float[] {50, 175}));
        elements.add (new Polyline(new float[] {150, 150}, new float[] {50, 175}));
        elements.add (new Polyline(new float[] {175, 175, 200}, new float[] {50, 175, 175}));
        elements.add (new Polyline(new float[] {350, 350}, new float[] {50, 125}));
        elements.add (new Polyline(new float[] {200, 200, 375, 375, 350}, new float[] {125, 90, 90, 175, 175}));

        elements.add (new Junction (0, 50));
        elements.add (new Junction(0, 125));
        elements.add (new Junction(150, 50));
        elements.add (new Junction(150, 125));
        elements.add (new Junction(175, 50));
        elements.add (new Junction(350, 50));

        // These labels are filled with text by buildElements through setValues, and are tappable
        // like the components.
        elements.add (new TextLabel("M", 50, 250));
        elements.add (new TextLabel("K", 50, 225));
        elements.add (new TextLabel("P", 75, 60, 2));
        elements.add (new TextLabel("S", 275, 60, 2));
        elements.add (new TextLabel("E1", 25, 25));
        elements.add (new TextLabel("E2", 25, 0));

        // T-equivalent: series arms L1' and L2' and vertical shunt LM', joined to the rail drawn
        // at y=−200.
        elements.add (new Component(50, -50, SchematicElement.INDUCTOR, "L1\'", 0, -25,0, -50));
        elements.add (new Component(200, -50, SchematicElement.INDUCTOR, "L2\'", 0, -25,0, -50));
        elements.add (new Component(175, -75, SchematicElement.INDUCTOR_VERTICAL, "LM\'", 25, -75,25, -100));
        elements.add (new Polyline(new float[] {25, 325}, new float[] {-200, -200}));

        elements.add (new Junction (25, -200));
        elements.add (new Junction(25, -50));
        elements.add (new Junction(175, -200));
        elements.add (new Junction(175, -50));
        elements.add (new Junction(325, -200));
        elements.add (new Junction(325, -50));

        // Must be assigned before resetState, which calls setValues on it.
        schematicView = new SchematicView(activity, this, true);
        schematicView.setSchematic(elements);

        resetState();
        // Keeps the window from resizing or panning when the soft keyboard appears for the dialog.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        return schematicView;
    }
}
