/*
 * Lets the user edit six two-part component groups and keeps each pair of parts and its combined
 * value consistent: resistors and inductors combined in parallel and in series, and capacitors
 * likewise. onCreateView draws a fixed schematic with three tolerance spinners, and resetState
 * then loads default values into it. Tapping a symbol wraps its current value in m_element and
 * opens PropertyDialog. The OK click passes the value to setElementValue, which stores it and
 * recalculates the rest of its group, and the view is then refreshed from buildElementList.
 * Per-group mode fields record which value was edited last and which before it, and this decides
 * which value stays fixed and which one is solved.
 */
package com.garsavio.tools;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import java.util.ArrayList;

import calc2.AnalysisException;
import calc2.ComponentValue;
import calc2.Solver;
import schematic.Component;
import schematic.SchematicElement;
import schematic.Junction;
import schematic.Polyline;
import ui2.PropertyDialog;
import ui2.SchematicView;
import ui2.UiHelper;

/**
 * One instance acts as the callback for the SchematicView it creates and for PropertyDialog.show.
 * An edit is only committed in onClick, never when the dialog opens.
 */
public final class CircuitCalcFragment extends BaseCircuitFragment implements SchematicView.SchematicListener, View.OnClickListener
{
    /**
     * Created in onCreateView and null before that. resetState and onClick call into it, so
     * neither may run before the view exists.
     */
    private SchematicView m_schView = null;
    private Spinner m_resTolSpinner, m_capTolSpinner, m_indTolSpinner;

    /**
     * The value the open dialog is editing, or null when no edit is pending. onClick reads
     * primaryValue back from this same object and then clears it.
     */
    private ComponentValue m_element = null;

    /**
     * In each group, the suffixes 1 and 2 are the two parts and the bare name is their combined
     * value. setElementValue keeps the three values consistent after every accepted edit.
     */
    private double m_rp, m_rp1, m_rp2, m_rs, m_rs1, m_rs2;
    private double m_cp, m_cp1, m_cp2, m_cs, m_cs1, m_cs2;
    private double m_lp, m_lp1, m_lp2, m_ls, m_ls1, m_ls2;
    // Last edited element of each group (1: first part, 2: second part, 3: total) and the one edited before it
    private int m_rpMode = 0, m_prevRpMode = 0;
    private int m_rsMode = 0, m_prevRsMode = 0;
    private int m_cpMode = 0, m_prevCpMode = 0;
    private int m_csMode = 0, m_prevCsMode = 0;
    private int m_lpMode = 0, m_prevLpMode = 0;
    private int m_lsMode = 0, m_prevLsMode = 0;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final Activity activity = getActivity();
        ArrayList<SchematicElement> l_SchFig = new ArrayList<>();

        // Six background rectangles: rows for resistors (y 290–410), capacitors (190–285) and
        // inductors (10–185). The left half, x 0–325, holds the P symbols and the right half, x
        // 325–650, holds the S symbols.
        l_SchFig.add(new Polyline(SchematicElement.BACKGROUND, 0.1f, new float[] { 0, 0, 325, 325, 0 }, new float[] { 290, 410, 410, 290, 290 }));
        l_SchFig.add(new Polyline(SchematicElement.BACKGROUND, 0.1f, new float[] { 0, 0, 325, 325, 0 }, new float[] { 190, 285, 285, 190, 190 }));
        l_SchFig.add(new Polyline(SchematicElement.BACKGROUND, 0.1f, new float[] { 0, 0, 325, 325, 0 }, new float[] {  10, 185, 185,  10,  10 }));
        l_SchFig.add(new Polyline(SchematicElement.BACKGROUND, 0.1f, new float[] { 325, 325, 650, 650, 325 }, new float[] { 290, 410, 410, 290, 290 }));
        l_SchFig.add(new Polyline(SchematicElement.BACKGROUND, 0.1f, new float[] { 325, 325, 650, 650, 325 }, new float[] { 190, 285, 285, 190, 190 }));
        l_SchFig.add(new Polyline(SchematicElement.BACKGROUND, 0.1f, new float[] { 325, 325, 650, 650, 325 }, new float[] {  10, 185, 185,  10,  10 }));
        // Symbol names are the keys used by onElementTapped, buildElementList and setElementValue.
        // Renaming one here needs the same change in all three.
        l_SchFig.add(new Component( 25, 375, SchematicElement.RESISTOR_VERTICAL, "RP1", 20, -20, 20, -40));
        l_SchFig.add(new Component(125, 375, SchematicElement.RESISTOR_VERTICAL, "RP2", 20, -20, 20, -40));
        l_SchFig.add(new Component(225, 375, SchematicElement.RESISTOR_VERTICAL, "RP", 20, -20, 20, -40));
        l_SchFig.add(new Component(350, 375, SchematicElement.RESISTOR_VERTICAL, "RS1", 20, -20, 20, -40));
        l_SchFig.add(new Component(450, 375, SchematicElement.RESISTOR_VERTICAL, "RS2", 20, -20, 20, -40));
        l_SchFig.add(new Component(550, 375, SchematicElement.RESISTOR_VERTICAL, "RS", 20, -20, 20, -40));
        l_SchFig.add(new Component( 25, 250, SchematicElement.CAPACITOR_VERTICAL, "CP1", 10, 0, 10, -40));
        l_SchFig.add(new Component(125, 250, SchematicElement.CAPACITOR_VERTICAL, "CP2", 10, 0, 10, -40));
        l_SchFig.add(new Component(225, 250, SchematicElement.CAPACITOR_VERTICAL, "CP", 10, 0, 10, -40));
        l_SchFig.add(new Component(350, 250, SchematicElement.CAPACITOR_VERTICAL, "CS1", 10, 0, 10, -40));
        l_SchFig.add(new Component(450, 250, SchematicElement.CAPACITOR_VERTICAL, "CS2", 10, 0, 10, -40));
        l_SchFig.add(new Component(550, 250, SchematicElement.CAPACITOR_VERTICAL, "CS", 10, 0, 10, -40));
        l_SchFig.add(new Component(100, 125, SchematicElement.INDUCTOR, "LP1", 0, 20, 40, 20));
        l_SchFig.add(new Component(100,  75, SchematicElement.INDUCTOR, "LP2", 0, 20, 40, 20));
        l_SchFig.add(new Component(100,  25, SchematicElement.INDUCTOR, "LP", 0, 20, 40, 20));
        l_SchFig.add(new Component(425, 125, SchematicElement.INDUCTOR, "LS1", 0, 20, 40, 20));
        l_SchFig.add(new Component(425,  75, SchematicElement.INDUCTOR, "LS2", 0, 20, 40, 20));
        l_SchFig.add(new Component(425,  25, SchematicElement.INDUCTOR, "LS", 0, 20, 40, 20));
        // Wires that close the loops between the symbols.
        l_SchFig.add(new Polyline(new float[] { 25, 125 }, new float[] { 400, 400 }));
        l_SchFig.add(new Polyline(new float[] { 350, 450 }, new float[] { 400, 400 }));
        l_SchFig.add(new Polyline(new float[] { 25, 125 }, new float[] { 300, 300 }));
        l_SchFig.add(new Polyline(new float[] { 25, 125 }, new float[] { 275, 275 }));
        l_SchFig.add(new Polyline(new float[] { 350, 450 }, new float[] { 275, 275 }));
        l_SchFig.add(new Polyline(new float[] { 25, 125 }, new float[] { 200, 200 }));
        l_SchFig.add(new Polyline(new float[] { 550, 550 }, new float[] { 75, 125 }));
        l_SchFig.add(new Polyline(new float[] { 75, 75 }, new float[] { 75, 125 }));
        l_SchFig.add(new Polyline(new float[] { 225, 225 }, new float[] { 75, 125 }));
        // Dots on the schematic where conductors meet.
        l_SchFig.add(new Junction( 75, 25));
        l_SchFig.add(new Junction( 75, 100));
        l_SchFig.add(new Junction( 75, 200));
        l_SchFig.add(new Junction( 75, 275));
        l_SchFig.add(new Junction( 75, 300));
        l_SchFig.add(new Junction( 75, 400));
        l_SchFig.add(new Junction(225, 25));
        l_SchFig.add(new Junction(225, 100));
        l_SchFig.add(new Junction(225, 200));
        l_SchFig.add(new Junction(225, 275));
        l_SchFig.add(new Junction(225, 300));
        l_SchFig.add(new Junction(225, 400));
        l_SchFig.add(new Junction(350, 200));
        l_SchFig.add(new Junction(350, 300));
        l_SchFig.add(new Junction(400, 25));
        l_SchFig.add(new Junction(400, 75));
        l_SchFig.add(new Junction(400, 125));
        l_SchFig.add(new Junction(450, 200));
        l_SchFig.add(new Junction(450, 300));
        l_SchFig.add(new Junction(550, 25));
        l_SchFig.add(new Junction(550, 200));
        l_SchFig.add(new Junction(550, 275));
        l_SchFig.add(new Junction(550, 300));
        l_SchFig.add(new Junction(550, 400));

        m_schView = new SchematicView(activity, this, true);
        m_schView.setSchematic(l_SchFig);
        // Must follow setSchematic because resetState pushes its defaults into m_schView. Calling
        // it earlier would dereference the still-null view.
        resetState();

        // Tolerance series selectors for resistors, capacitors and inductors
        LinearLayout ll = new LinearLayout(activity);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setGravity(Gravity.CENTER_VERTICAL);

        m_resTolSpinner = new Spinner(activity);
        m_capTolSpinner = new Spinner(activity);
        m_indTolSpinner = new Spinner(activity);
        // Each adapter lists Solver.values() in order, so an ordinal is also the position in the
        // list. The casts in onElementTapped rely on this.
        m_resTolSpinner.setAdapter(UiHelper.createSpinnerAdapterArray(activity, Solver.values()));
        m_capTolSpinner.setAdapter(UiHelper.createSpinnerAdapterArray(activity, Solver.values()));
        m_indTolSpinner.setAdapter(UiHelper.createSpinnerAdapterArray(activity, Solver.values()));
        m_resTolSpinner.setSelected(false);
        // The last argument suppresses the selection animation. Resistors default to E96 and the
        // two other kinds default to E24.
        m_resTolSpinner.setSelection(Solver.E96.ordinal(), false);
        m_capTolSpinner.setSelected(false);
        m_capTolSpinner.setSelection(Solver.E24.ordinal(), false);
        m_indTolSpinner.setSelected(false);
        m_indTolSpinner.setSelection(Solver.E24.ordinal(), false);
        // Zero width with weight 1 makes the three spinners split the width left over after their
        // labels equally.
        final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        LinearLayout ll2 = new LinearLayout(activity);
        ll2.setGravity(Gravity.CENTER_VERTICAL);
        TextView label = new TextView(activity);
        label.setText(R.string.SchLblResTol);
        label.setTypeface(null, Typeface.BOLD);
        ll2.addView(label);
        ll2.addView(m_resTolSpinner, lp);
        label = new TextView(activity);
        label.setText(R.string.SchLblCapTol);
        label.setTypeface(null, Typeface.BOLD);
        ll2.addView(label);
        ll2.addView(m_capTolSpinner, lp);
        label = new TextView(activity);
        label.setText(R.string.SchLblIndTol);
        label.setTypeface(null, Typeface.BOLD);
        ll2.addView(label);
        ll2.addView(m_indTolSpinner, lp);

        ll.addView(ll2, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Zero height with weight 1 lets the schematic fill all the height below the spinner row.
        ll.addView(m_schView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));

        // Keep the layout from resizing when the soft keyboard appears
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        return ll;
    }

    @Override
    public final void onSelectionChanged(int selId)
    {
    }

    @Override
    public final void onElementTapped(int selId, SchematicElement label)
    {
        // Taps on wires, junctions or background shapes are ignored. Only symbols carry a label
        // that can be edited.
        if (label instanceof Component)
        {
            final String name = ((Component)label).getLabel();
            switch (name)
            {
                case "RP":
                    // The current value is passed as both numeric arguments. Resistors use 1,
                    // capacitors 4 and inductors 7, the same codes buildElementList uses.
                    m_element = new ComponentValue(null, name, 1, m_rp, m_rp);
                    break;

                case "CP":
                    m_element = new ComponentValue(null, name, 4, m_cp, m_cp);
                    break;

                case "LP":
                    m_element = new ComponentValue(null, name, 7, m_lp, m_lp);
                    break;

                case "RS":
                    m_element = new ComponentValue(null, name, 1, m_rs, m_rs);
                    break;

                case "CS":
                    m_element = new ComponentValue(null, name, 4, m_cs, m_cs);
                    break;

                case "LS":
                    m_element = new ComponentValue(null, name, 7, m_ls, m_ls);
                    break;

                case "RP1":
                    m_element = new ComponentValue(null, name, 1, m_rp1, m_rp1);
                    break;

                case "RP2":
                    m_element = new ComponentValue(null, name, 1, m_rp2, m_rp2);
                    break;

                case "RS1":
                    m_element = new ComponentValue(null, name, 1, m_rs1, m_rs1);
                    break;

                case "RS2":
                    m_element = new ComponentValue(null, name, 1, m_rs2, m_rs2);
                    break;

                case "CP1":
                    m_element = new ComponentValue(null, name, 4, m_cp1, m_cp1);
                    break;

                case "CP2":
                    m_element = new ComponentValue(null, name, 4, m_cp2, m_cp2);
                    break;

                case "CS1":
                    m_element = new ComponentValue(null, name, 4, m_cs1, m_cs1);
                    break;

                case "CS2":
                    m_element = new ComponentValue(null, name, 4, m_cs2, m_cs2);
                    break;

                case "LP1":
                    m_element = new ComponentValue(null, name, 7, m_lp1, m_lp1);
                    break;

                case "LP2":
                    m_element = new ComponentValue(null, name, 7, m_lp2, m_lp2);
                    break;

                case "LS1":
                    m_element = new ComponentValue(null, name, 7, m_ls1, m_ls1);
                    break;

                case "LS2":
                    m_element = new ComponentValue(null, name, 7, m_ls2, m_ls2);
                    break;
            }
            // A label that matches no case leaves m_element unchanged, and it is normally null
            // here because onClick clears it after each click.
            if (m_element != null)
            {
                // The three currently selected tolerance series go to the dialog together with the
                // element.
                PropertyDialog.show(getActivity(), this, false, m_element, (Solver)m_resTolSpinner.getSelectedItem(), (Solver)m_capTolSpinner.getSelectedItem(), (Solver)m_indTolSpinner.getSelectedItem());
            }
        }
    }

    @Override
    public final void onClick(View v)
    {
        // Only the OK button with a pending element commits a value. Any other click simply
        // discards the pending edit below.
        if (v.getId() == R.string.BtnPropOkId && m_element != null)
        {
            try
            {
                // setElementValue rejects a value of zero or less before it assigns anything, so
                // an error leaves the fields and the view unchanged.
                setElementValue(m_element.name, m_element.primaryValue);
                m_schView.setValues(buildElementList(), 0);
                m_schView.invalidate();
            }
            catch (AnalysisException ex)
            {
                UiHelper.showErrorText(getActivity(), ex.getMessage());
            }
        }
        // Cleared on every click, including cancel and failure, so a later click with no new tap
        // does nothing.
        m_element = null;
    }

    @Override
    final void resetState()
    {
        // Modes at 0 mean no part or total has been edited yet.
        m_rpMode = m_prevRpMode = m_cpMode = m_prevCpMode = m_rsMode = m_prevRsMode =
        m_csMode = m_prevCsMode = m_lpMode = m_prevLpMode = m_lsMode = m_prevLsMode = 0;

        m_rp = 1.0E3;
        m_rp1 = m_rp2 = m_rs = m_rs1 = m_rs2 = m_rp;
        m_cp = 1.0E-7;
        m_cp1 = m_cp2 = m_cs = m_cs1 = m_cs2 = m_cp;
        m_lp = 1.0E-3;
        m_lp1 = m_lp2 = m_ls = m_ls1 = m_ls2 = m_lp;

        // The totals are recalculated so each group starts consistent: RP = 1000·1000/2000 = 500,
        // LP = 5e-4 and CS = 5e-8 (product over sum), while RS = 2000, LS = 2e-3 and CP = 2e-7
        // (sum).
        m_rp = m_rp * m_rp / (m_rp + m_rp);
        m_lp = m_lp * m_lp / (m_lp + m_lp);
        m_cs = m_cs * m_cs / (m_cs + m_cs);
        m_rs = m_rs1 + m_rs2;
        m_ls = m_ls1 + m_ls2;
        m_cp = m_cp1 + m_cp2;

        // Pushes the new defaults to the view and forces a redraw.
        m_schView.setValues(buildElementList(), 0);
        m_schView.invalidate();
    }

    /**
     * Values shown next to each symbol. The names and kind codes must match those used in
     * onElementTapped.
     */
    private ArrayList<ComponentValue> buildElementList()
    {
        // A new list is built on every call from the current fields, so the view never shares this
        // list with later edits.
        ArrayList<ComponentValue> res = new ArrayList<>();

        res.add(new ComponentValue(null, "RP",  1, m_rp, m_rp));
        res.add(new ComponentValue(null, "RP1", 1, m_rp1, m_rp1));
        res.add(new ComponentValue(null, "RP2", 1, m_rp2, m_rp2));
        res.add(new ComponentValue(null, "RS",  1, m_rs, m_rs));
        res.add(new ComponentValue(null, "RS1", 1, m_rs1, m_rs1));
        res.add(new ComponentValue(null, "RS2", 1, m_rs2, m_rs2));

        res.add(new ComponentValue(null, "CP",  4, m_cp, m_cp));
        res.add(new ComponentValue(null, "CP1", 4, m_cp1, m_cp1));
        res.add(new ComponentValue(null, "CP2", 4, m_cp2, m_cp2));
        res.add(new ComponentValue(null, "CS",  4, m_cs, m_cs));
        res.add(new ComponentValue(null, "CS1", 4, m_cs1, m_cs1));
        res.add(new ComponentValue(null, "CS2", 4, m_cs2, m_cs2));

        res.add(new ComponentValue(null, "LP",  7, m_lp, m_lp));
        res.add(new ComponentValue(null, "LP1", 7, m_lp1, m_lp1));
        res.add(new ComponentValue(null, "LP2", 7, m_lp2, m_lp2));
        res.add(new ComponentValue(null, "LS",  7, m_ls, m_ls));
        res.add(new ComponentValue(null, "LS1", 7, m_ls1, m_ls1));
        res.add(new ComponentValue(null, "LS2", 7, m_ls2, m_ls2));

        return res;
    }

    //region Solver Methods
    private void setElementValue(String name, double val) throws AnalysisException
    {
        // Stores one edited value and recalculates the rest of its group. A value of zero or less
        // is refused before any field changes, which also keeps every sum and product-over-sum
        // below from dividing by zero.
        if (val <= 0)
        {
            throw new AnalysisException(TheApp.formatString(R.string.SchExInvalidVal1, name));
        }
        switch (name)
        {
            // CP adds its parts, so editing the total means choosing the parts. The part edited
            // most recently is kept, and the other part absorbs the difference.
            case "CP":
                m_cp = val;
                if (m_cpMode != 1)
                {
                    if (m_cpMode != 2)
                    {
                        if (m_cpMode != 3)
                        {
                            // Mode 0 means no part has been edited since reset, so the total is
                            // split evenly: 1e-7 gives 5e-8 and 5e-8.
                            m_cp1 = m_cp2 = 0.5 * val;
                        }
                        else if (m_prevCpMode != 1)
                        {
                            if (m_prevCpMode != 2)
                            {
                                m_cp1 = m_cp2 = 0.5 * val;
                                // When the total is edited twice in a row, break skips the mode
                                // update. Mode stays 3 and prev keeps naming the part that the
                                // user fixed earlier.
                                break;
                            }
                            splitCapacitorP1();
                            break;
                        }
                        else
                        {
                            splitCapacitorP2();
                            break;
                        }
                    }
                    else
                    {
                        splitCapacitorP1();
                    }
                }
                else
                {
                    // Mode 1 means CP1 was the last edit, so CP1 is kept and CP2 = CP − CP1. For
                    // example, 3e-7 − 1e-7 gives 2e-7.
                    splitCapacitorP2();
                }
                // After this, prev records the part that was fixed, and the total is marked as the
                // last edit.
                m_prevCpMode = m_cpMode;
                m_cpMode = 3;
                break;

            // CS combines its parts as product over sum, so with no part edited yet each part
            // becomes twice the total: 1e-7 gives 2e-7 and 2e-7.
            case "CS":
                m_cs = val;
                if (m_csMode != 1)
                {
                    if (m_csMode != 2)
                    {
                        if (m_csMode != 3)
                        {
                            m_cs1 = m_cs2 = val + val;
                        }
                        else if (m_prevCsMode != 1)
                        {
                            if (m_prevCsMode != 2)
                            {
                                m_cs1 = m_cs2 = val + val;
                                break;
                            }
                            // Part 2 was the part edited before the total, so it is kept and part
                            // 1 is solved from the total.
                            solveCapacitorS1Alt();
                            break;
                        }
                        else
                        {
                            solveCapacitorS2Alt();
                            break;
                        }
                    }
                    else
                    {
                        solveCapacitorS1Alt();
                    }
                }
                else
                {
                    solveCapacitorS2Alt();
                }
                m_prevCsMode = m_csMode;
                m_csMode = 3;
                break;

            // LP combines its parts as product over sum like CS, so the even split doubles the
            // total: 1e-3 gives 2e-3 for each part.
            case "LP":
                m_lp = val;
                if (m_lpMode != 1)
                {
                    if (m_lpMode != 2)
                    {
                        if (m_lpMode != 3)
                        {
                            m_lp1 = m_lp2 = val + val;
                        }
                        else if (m_prevLpMode != 1)
                        {
                            if (m_prevLpMode != 2)
                            {
                                m_lp1 = m_lp2 = val + val;
                                break;
                            }
                            solveInductorP1();
                            break;
                        }
                        else
                        {
                            solveInductorP2();
                            break;
                        }
                    }
                    else
                    {
                        solveInductorP1();
                    }
                }
                else
                {
                    solveInductorP2();
                }
                m_prevLpMode = m_lpMode;
                m_lpMode = 3;
                break;

            // LS adds its parts like CP, so the even split halves the total.
            case "LS":
                m_ls = val;
                if (m_lsMode != 1)
                {
                    if (m_lsMode != 2)
                    {
                        if (m_lsMode != 3)
                        {
                            // Here m_ls has just been set to val, so this equals 0.5 × val.
                            m_ls1 = m_ls2 = 0.5 * m_ls;
                        }
                        else if (m_prevLsMode != 1)
                        {
                            if (m_prevLsMode != 2)
                            {
                                m_ls1 = m_ls2 = 0.5 * m_ls;
                                break;
                            }
                            splitInductorS1();
                            break;
                        }
                        else
                        {
                            splitInductorS2();
                            break;
                        }
                    }
                    else
                    {
                        splitInductorS1();
                    }
                }
                else
                {
                    splitInductorS2();
                }
                m_prevLsMode = m_lsMode;
                m_lsMode = 3;
                break;

            // RP combines its parts as product over sum. With no part history, 500 becomes 1000
            // and 1000, and those two in parallel give 500 again.
            case "RP":
                m_rp = val;
                if (m_rpMode != 1)
                {
                    if (m_rpMode != 2)
                    {
                        if (m_rpMode != 3)
                        {
                            m_rp1 = m_rp2 = val + val;
                        }
                        else if (m_prevRpMode != 1)
                        {
                            if (m_prevRpMode != 2)
                            {
                                m_rp1 = m_rp2 = val + val;
                                break;
                            }
                            // RP2 was the last part edit before the total, so RP2 is held and RP1
                            // is solved. For example, RP = 400 and RP2 = 1000 give RP1 =
                            // 1000·400/600 ≈ 666.7.
                            solveResistorP1FromP2();
                            break;
                        }
                        else
                        {
                            solveResistorP2FromP1();
                            break;
                        }
                    }
                    else
                    {
                        solveResistorP1FromP2();
                    }
                }
                else
                {
                    solveResistorP2FromP1();
                }
                m_prevRpMode = m_rpMode;
                m_rpMode = 3;
                break;

            // RS adds its parts, so each of its branches mirrors the CP case with resistor values.
            case "RS":
                m_rs = val;
                if (m_rsMode != 1)
                {
                    if (m_rsMode != 2)
                    {
                        if (m_rsMode != 3)
                        {
                            m_rs1 = m_rs2 = 0.5 * val;
                        }
                        else if (m_prevRsMode != 1)
                        {
                            if (m_prevRsMode != 2)
                            {
                                m_rs1 = m_rs2 = 0.5 * val;
                                break;
                            }
                            splitResistorS1();
                            break;
                        }
                        else
                        {
                            splitResistorS2();
                            break;
                        }
                    }
                    else
                    {
                        splitResistorS1();
                    }
                }
                else
                {
                    splitResistorS2();
                }
                m_prevRsMode = m_rsMode;
                m_rsMode = 3;
                break;

            // Editing a part either recalculates the total or, when the total was the last edit
            // (mode 3), holds the total and solves the other part.
            case "CP1":
                m_cp1 = val;
                if (m_cpMode != 1)
                {
                    if (m_cpMode != 3)
                    {
                        // The total follows the parts here, for example 1e-7 + 2e-7 = 3e-7.
                        m_cp = val + m_cp2;
                    }
                    else
                    {
                        // The total was the last edit, so it is held and CP2 absorbs the change.
                        // If CP1 already reaches the total, the total is recalculated instead.
                        solveCapacitorP2();
                    }
                    // Recording the previous mode lets a later total edit know which part to keep.
                    m_prevCpMode = m_cpMode;
                    m_cpMode = 1;
                    break;
                }
                // CP1 was already the last edit. m_prevCpMode decides whether the total is held
                // (3) or recalculated from the parts (any other mode).
                if (m_prevCpMode != 2)
                {
                    if (m_prevCpMode != 3)
                    {
                        m_cp = val + m_cp2;
                        break;
                    }
                    solveCapacitorP2();
                    break;
                }
                m_cp = val + m_cp2;
                break;

            // Mirror of CP1 with the two parts swapped.
            case "CP2":
                m_cp2 = val;
                if (m_cpMode != 2)
                {
                    if (m_cpMode != 3)
                    {
                        m_cp = m_cp1 + val;
                    }
                    else
                    {
                        solveCapacitorP1();
                    }
                    m_prevCpMode = m_cpMode;
                    m_cpMode = 2;
                    break;
                }
                if (m_prevCpMode != 1)
                {
                    if (m_prevCpMode != 3)
                    {
                        m_cp = m_cp1 + val;
                        break;
                    }
                    solveCapacitorP1();
                    break;
                }
                m_cp = m_cp1 + val;
                break;

            // Like CP1, but CS combines as product over sum. For example, CS1 = 2e-7 and CS2 =
            // 2e-7 give CS = 1e-7.
            case "CS1":
                m_cs1 = val;
                if (m_csMode != 1)
                {
                    if (m_csMode != 3)
                    {
                        double cs2 = m_cs2;
                        m_cs = val * cs2 / (val + cs2);
                    }
                    else
                    {
                        // The total is held, and CS2 is solved from CS1 and CS when CS1 is larger
                        // than CS.
                        solveCapacitorS2();
                    }
                    m_prevCsMode = m_csMode;
                    m_csMode = 1;
                    break;
                }
                if (m_prevCsMode != 2)
                {
                    if (m_prevCsMode != 3)
                    {
                        m_cs = val * m_cs2 / (val + m_cs2);
                        break;
                    }
                    solveCapacitorS2();
                    break;
                }
                double cs2 = m_cs2;
                m_cs = val * cs2 / (val + cs2);
                break;

            // Mirror of CS1 with the two parts swapped.
            case "CS2":
                m_cs2 = val;
                if (m_csMode != 2)
                {
                    if (m_csMode != 3)
                    {
                        double cs1 = m_cs1;
                        m_cs = cs1 * val / (cs1 + val);
                    }
                    else
                    {
                        solveCapacitorS1();
                    }
                    m_prevCsMode = m_csMode;
                    m_csMode = 2;
                    break;
                }
                if (m_prevCsMode != 1)
                {
                    if (m_prevCsMode != 3)
                    {
                        m_cs = m_cs1 * val / (m_cs1 + val);
                        break;
                    }
                    solveCapacitorS1();
                    break;
                }
                double cs1 = m_cs1;
                m_cs = cs1 * val / (cs1 + val);
                break;

            // LP uses the same product-over-sum rule as CS, with the same handling of the held
            // total.
            case "LP1":
                m_lp1 = val;
                if (m_lpMode != 1)
                {
                    if (m_lpMode != 3)
                    {
                        double lp2 = m_lp2;
                        m_lp = val * lp2 / (val + lp2);
                    }
                    else
                    {
                        // The total is held when possible. Otherwise LP is recalculated from both
                        // parts, so the user's LP1 is never overwritten.
                        solveInductorP2OrTotal();
                    }
                    m_prevLpMode = m_lpMode;
                    m_lpMode = 1;
                    break;
                }
                if (m_prevLpMode != 2)
                {
                    if (m_prevLpMode != 3)
                    {
                        m_lp = val * m_lp2 / (val + m_lp2);
                        break;
                    }
                    solveInductorP2OrTotal();
                    break;
                }
                double lp2 = m_lp2;
                m_lp = val * lp2 / (val + lp2);
                break;

            // Mirror of LP1 with the two parts swapped.
            case "LP2":
                m_lp2 = val;
                if (m_lpMode != 2)
                {
                    if (m_lpMode != 3)
                    {
                        double lp1 = m_lp1;
                        m_lp = lp1 * val / (lp1 + val);
                    }
                    else
                    {
                        solveInductorP1OrTotal();
                    }
                    m_prevLpMode = m_lpMode;
                    m_lpMode = 2;
                    break;
                }
                if (m_prevLpMode != 1)
                {
                    if (m_prevLpMode != 3)
                    {
                        m_lp = m_lp1 * val / (m_lp1 + val);
                        break;
                    }
                    solveInductorP1OrTotal();
                    break;
                }
                double lp1 = m_lp1;
                m_lp = lp1 * val / (lp1 + val);
                break;

            // LS adds its parts. For example, LS1 = 1e-3 and LS2 = 1e-3 give LS = 2e-3 unless the
            // total is being held.
            case "LS1":
                m_ls1 = val;
                if (m_lsMode != 1)
                {
                    if (m_lsMode != 3)
                    {
                        m_ls = val + m_ls2;
                    }
                    else
                    {
                        solveInductorS2();
                    }
                    m_prevLsMode = m_lsMode;
                    m_lsMode = 1;
                    break;
                }
                if (m_prevLsMode != 2)
                {
                    if (m_prevLsMode != 3)
                    {
                        m_ls = val + m_ls2;
                        break;
                    }
                    solveInductorS2();
                    break;
                }
                m_ls = val + m_ls2;
                break;

            // Mirror of LS1 with the two parts swapped.
            case "LS2":
                m_ls2 = val;
                if (m_lsMode != 2)
                {
                    if (m_lsMode != 3)
                    {
                        m_ls = m_ls1 + val;
                    }
                    else
                    {
                        solveInductorS1();
                    }
                    m_prevLsMode = m_lsMode;
                    m_lsMode = 2;
                    break;
                }
                if (m_prevLsMode != 1)
                {
                    if (m_prevLsMode != 3)
                    {
                        m_ls = m_ls1 + val;
                        break;
                    }
                    solveInductorS1();
                    break;
                }
                m_ls = m_ls1 + val;
                break;

            // RP uses product over sum. For example, RP1 = 1000 and RP2 = 1000 give RP = 500
            // unless the total is being held.
            case "RP1":
                m_rp1 = val;
                if (m_rpMode != 1)
                {
                    if (m_rpMode != 3)
                    {
                        double rp2 = m_rp2;
                        m_rp = val * rp2 / (val + rp2);
                    }
                    else
                    {
                        // The total is held, and RP2 is solved when RP1 exceeds RP.
                        solveResistorP2();
                    }
                    m_prevRpMode = m_rpMode;
                    m_rpMode = 1;
                    break;
                }
                if (m_prevRpMode != 2)
                {
                    if (m_prevRpMode != 3)
                    {
                        m_rp = val * m_rp2 / (val + m_rp2);
                        break;
                    }
                    solveResistorP2();
                    break;
                }
                double rp2 = m_rp2;
                m_rp = val * rp2 / (val + rp2);
                break;

            // Mirror of RP1 with the two parts swapped.
            case "RP2":
                m_rp2 = val;
                if (m_rpMode != 2)
                {
                    if (m_rpMode != 3)
                    {
                        double rp1 = m_rp1;
                        m_rp = rp1 * val / (rp1 + val);
                    }
                    else
                    {
                        solveResistorP1();
                    }
                    m_prevRpMode = m_rpMode;
                    m_rpMode = 2;
                    break;
                }
                if (m_prevRpMode != 1)
                {
                    if (m_prevRpMode != 3)
                    {
                        m_rp = m_rp1 * val / (m_rp1 + val);
                        break;
                    }
                    solveResistorP1();
                    break;
                }
                double rp1 = m_rp1;
                m_rp = rp1 * val / (rp1 + val);
                break;

            // RS adds its parts. For example, RS1 = 1000 and RS2 = 1000 give RS = 2000 unless the
            // total is being held.
            case "RS1":
                m_rs1 = val;
                if (m_rsMode != 1)
                {
                    if (m_rsMode != 3)
                    {
                        m_rs = val + m_rs2;
                    }
                    else
                    {
                        solveResistorS2();
                    }
                    m_prevRsMode = m_rsMode;
                    m_rsMode = 1;
                    break;
                }
                if (m_prevRsMode != 2)
                {
                    if (m_prevRsMode != 3)
                    {
                        m_rs = val + m_rs2;
                        break;
                    }
                    solveResistorS2();
                    break;
                }
                m_rs = val + m_rs2;
                break;

            // Mirror of RS1 with the two parts swapped.
            case "RS2":
                m_rs2 = val;
                if (m_rsMode != 2)
                {
                    if (m_rsMode != 3)
                    {
                        m_rs = m_rs1 + val;
                    }
                    else
                    {
                        solveResistorS1();
                    }
                    m_prevRsMode = m_rsMode;
                    m_rsMode = 2;
                    break;
                }
                if (m_prevRsMode != 1)
                {
                    if (m_prevRsMode != 3)
                    {
                        m_rs = m_rs1 + val;
                        break;
                    }
                    solveResistorS1();
                    break;
                }
                m_rs = m_rs1 + val;
                break;
        }
    }

    /**
     * Keeps the total and the just-edited CP1, and solves CP2 = CP − CP1. For example, CP = 3e-7
     * and CP1 = 1e-7 give CP2 = 2e-7. If CP1 is not below CP, no positive CP2 fits, so the total
     * gives way and becomes CP1 + CP2.
     */
    private void solveCapacitorP2()
    {
        double v = m_cp - m_cp1;
        if (v > 0)
        {
            m_cp2 = v;
        }
        else
        {
            m_cp = m_cp1 + m_cp2;
        }
    }

    /**
     * Mirror of solveCapacitorP2 that solves CP1 and otherwise recalculates the total.
     */
    private void solveCapacitorP1()
    {
        double v = m_cp - m_cp2;
        if (v > 0)
        {
            m_cp1 = v;
        }
        else
        {
            m_cp = m_cp1 + m_cp2;
        }
    }

    /**
     * Used after the total was edited, so the total is the value to keep. If CP2 alone reaches it,
     * both parts become half the total instead. For example, CP = 1e-7 and CP2 = 2e-7 give 5e-8
     * each.
     */
    private void splitCapacitorP1()
    {
        double v = m_cp - m_cp2;
        if (v > 0)
        {
            m_cp1 = v;
        }
        else
        {
            m_cp1 = m_cp2 = 0.5 * m_cp;
        }
    }

    /**
     * Mirror of splitCapacitorP1: keeps CP1 and the total, and solves CP2 or halves the total.
     */
    private void splitCapacitorP2()
    {
        double v = m_cp - m_cp1;
        if (v > 0)
        {
            m_cp2 = v;
        }
        else
        {
            m_cp1 = m_cp2 = 0.5 * m_cp;
        }
    }

    /**
     * Rearranges 1/LP = 1/LP1 + 1/LP2 into LP2 = LP1·LP/(LP1 − LP), which is positive only when
     * LP1 exceeds LP. For example, LP1 = 3e-3 and LP = 1e-3 give LP2 = 1.5e-3. Otherwise the total
     * is recalculated from both parts.
     */
    private void solveInductorP2OrTotal()
    {
        double v = m_lp1 - m_lp;
        if (v > 0)
        {
            m_lp2 = m_lp1 * m_lp / v;
        }
        else
        {
            m_lp = m_lp1 * m_lp2 / (m_lp1 + m_lp2);
        }
    }

    /**
     * Mirror of solveInductorP2OrTotal that solves LP1 from LP2 and the total.
     */
    private void solveInductorP1OrTotal()
    {
        double v = m_lp2 - m_lp;
        if (v > 0)
        {
            m_lp1 = m_lp2 * m_lp / v;
        }
        else
        {
            m_lp = m_lp1 * m_lp2 / (m_lp1 + m_lp2);
        }
    }

    /**
     * Same formula, but the total was the user's edit, so when LP2 cannot fit both parts become
     * twice the total. For example, LP = 1e-3 and LP2 = 5e-4 give 2e-3 each.
     */
    private void solveInductorP1()
    {
        double v = m_lp2 - m_lp;
        if (v > 0)
        {
            m_lp1 = m_lp2 * m_lp / v;
        }
        else
        {
            m_lp1 = m_lp2 = m_lp + m_lp;
        }
    }

    /**
     * Mirror of solveInductorP1 that keeps LP1 and solves LP2.
     */
    private void solveInductorP2()
    {
        double v = m_lp1 - m_lp;
        if (v > 0)
        {
            m_lp2 = m_lp1 * m_lp / v;
        }
        else
        {
            m_lp1 = m_lp2 = m_lp + m_lp;
        }
    }

    /**
     * Part edit with the total held. For example, RP1 = 1000 and RP = 400 give RP2 = 400000/600 ≈
     * 666.7. If RP1 ≤ RP, the total is recalculated from the parts.
     */
    private void solveResistorP2()
    {
        double v = m_rp1 - m_rp;
        if (v > 0)
        {
            m_rp2 = m_rp1 * m_rp / v;
        }
        else
        {
            m_rp = m_rp1 * m_rp2 / (m_rp1 + m_rp2);
        }
    }

    /**
     * Mirror of solveResistorP2 that keeps RP2 and solves RP1.
     */
    private void solveResistorP1()
    {
        double v = m_rp2 - m_rp;
        if (v > 0)
        {
            m_rp1 = m_rp2 * m_rp / v;
        }
        else
        {
            m_rp = m_rp1 * m_rp2 / (m_rp1 + m_rp2);
        }
    }

    /**
     * Total edit: RP and RP2 are kept and RP1 is solved. If RP2 ≤ RP, both parts are reset to
     * twice RP so the entered total stays valid.
     */
    private void solveResistorP1FromP2()
    {
        double v = m_rp2 - m_rp;
        if (v > 0)
        {
            m_rp1 = m_rp2 * m_rp / v;
        }
        else
        {
            m_rp1 = m_rp2 = m_rp + m_rp;
        }
    }

    /**
     * Mirror of solveResistorP1FromP2 that keeps RP1.
     */
    private void solveResistorP2FromP1()
    {
        double v = m_rp1 - m_rp;
        if (v > 0)
        {
            m_rp2 = m_rp1 * m_rp / v;
        }
        else
        {
            m_rp1 = m_rp2 = m_rp + m_rp;
        }
    }

    /**
     * Product-over-sum solve for CS2 after a CS1 edit. For example, CS1 = 3e-7 and CS = 1e-7 give
     * CS2 = 1.5e-7. If CS1 ≤ CS, the total gives way instead.
     */
    private void solveCapacitorS2()
    {
        double v = m_cs1 - m_cs;
        if (v > 0)
        {
            m_cs2 = m_cs1 * m_cs / v;
        }
        else
        {
            m_cs = m_cs1 * m_cs2 / (m_cs1 + m_cs2);
        }
    }

    /**
     * Mirror of solveCapacitorS2 that keeps CS2 and solves CS1.
     */
    private void solveCapacitorS1()
    {
        double v = m_cs2 - m_cs;
        if (v > 0)
        {
            m_cs1 = m_cs2 * m_cs / v;
        }
        else
        {
            m_cs = m_cs1 * m_cs2 / (m_cs1 + m_cs2);
        }
    }

    /**
     * Total edit: CS is kept, so when CS2 is too small both parts become twice CS rather than
     * changing the total.
     */
    private void solveCapacitorS1Alt()
    {
        double v = m_cs2 - m_cs;
        if (v > 0)
        {
            m_cs1 = m_cs2 * m_cs / v;
        }
        else
        {
            m_cs1 = m_cs2 = m_cs + m_cs;
        }
    }

    /**
     * Mirror of solveCapacitorS1Alt that keeps CS1 and solves CS2.
     */
    private void solveCapacitorS2Alt()
    {
        double v = m_cs1 - m_cs;
        if (v > 0)
        {
            m_cs2 = m_cs1 * m_cs / v;
        }
        else
        {
            m_cs1 = m_cs2 = m_cs + m_cs;
        }
    }

    /**
     * Total edit for LS. LS2 = LS − LS1, and if LS1 already reaches LS, the total is split evenly
     * instead.
     */
    private void splitInductorS2()
    {
        double v = m_ls - m_ls1;
        if (v > 0)
        {
            m_ls2 = v;
        }
        else
        {
            m_ls1 = m_ls2 = m_ls * 0.5;
        }
    }

    /**
     * Mirror of splitInductorS2 that keeps LS2.
     */
    private void splitInductorS1()
    {
        double v = m_ls - m_ls2;
        if (v > 0)
        {
            m_ls1 = v;
        }
        else
        {
            m_ls1 = m_ls2 = m_ls * 0.5;
        }
    }

    /**
     * Part edit for LS2 with the total held. LS1 = LS − LS2, and otherwise the total is
     * recalculated as the sum of the parts.
     */
    private void solveInductorS1()
    {
        double v = m_ls - m_ls2;
        if (v > 0)
        {
            m_ls1 = v;
        }
        else
        {
            m_ls = m_ls1 + m_ls2;
        }
    }

    /**
     * Mirror of solveInductorS1 that keeps LS1.
     */
    private void solveInductorS2()
    {
        double v = m_ls - m_ls1;
        if (v > 0)
        {
            m_ls2 = v;
        }
        else
        {
            m_ls = m_ls1 + m_ls2;
        }
    }

    /**
     * Part edit with RS held. For example, RS = 1500 and RS1 = 1000 give RS2 = 500. If RS1 ≥ RS,
     * RS becomes RS1 + RS2.
     */
    private void solveResistorS2()
    {
        double v = m_rs - m_rs1;
        if (v > 0)
        {
            m_rs2 = v;
        }
        else
        {
            m_rs = m_rs1 + m_rs2;
        }
    }

    /**
     * Mirror of solveResistorS2 that keeps RS2.
     */
    private void solveResistorS1()
    {
        double v = m_rs - m_rs2;
        if (v > 0)
        {
            m_rs1 = v;
        }
        else
        {
            m_rs = m_rs1 + m_rs2;
        }
    }

    /**
     * Total edit for RS. RS2 = RS − RS1 keeps the entered total, and if RS1 already reaches it,
     * both parts become half of RS.
     */
    private void splitResistorS2()
    {
        double v = m_rs - m_rs1;
        if (v > 0)
        {
            m_rs2 = v;
        }
        else
        {
            m_rs1 = m_rs2 = m_rs * 0.5;
        }
    }

    /**
     * Mirror of splitResistorS2 that keeps RS2 and solves RS1.
     */
    private void splitResistorS1()
    {
        double v = m_rs - m_rs2;
        if (v > 0)
        {
            m_rs1 = v;
        }
        else
        {
            m_rs1 = m_rs2 = m_rs * 0.5;
        }
    }
    //endregion
}
