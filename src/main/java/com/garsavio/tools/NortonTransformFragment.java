/*
 * Calculates and draws a Norton transformation for four variants picked in a spinner. A
 * two-element capacitor or inductor network with load ZL becomes a three-element pi section and a
 * transformed network whose load ZP, also shown as ZT, equals ratio squared times ZL. The double
 * fields hold all shared state. Each of applyCapIncrease, applyCapReduce, applyIndIncrease and
 * applyIndReduce validates one edited value, stores it, clips the ratio to the limit set by the
 * two original elements and recomputes the six derived elements. Tapping an element fills
 * pendingEdit and opens a property dialog; its OK click runs the matching apply method, then
 * buildResultRows sends fresh rows to the schematic view.
 */
package com.garsavio.tools;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import java.util.ArrayList;

/**
 * The fragment passes itself to SchematicView as its listener and to PropertyDialog.show, so taps
 * come back to onElementTapped and the dialog's buttons to onClick. Spinner changes arrive at
 * onItemSelected, which swaps the drawing and resets the values.
 */
public final class NortonTransformFragment
        extends BaseCircuitFragment
        implements ui2.SchematicView.SchematicListener,
                View.OnClickListener,
                AdapterView.OnItemSelectedListener
{
    
    /**
     * One spinner entry per transformation variant; declaration order is the order of values()
     * handed to the adapter. Each constant's getComponents builds a new schematic list by calling
     * the matching static builder.
     */
    enum NortonVariant implements calc2.ComponentList
    {
        CapIncrease(R.string.CalcLblNortonCapIncrease)
            {
                @Override
                public final ArrayList getComponents()
                {
                    return capIncreaseItems();
                }
            },
        CapReduce(R.string.CalcLblNortonCapReduce)
            {
                @Override
                public final ArrayList getComponents()
                {
                    return capReduceItems();
                }
            },
        IndIncrease(R.string.CalcLblNortonIndIncrease)
            {
                @Override
                public final ArrayList getComponents()
                {
                    return indIncreaseItems();
                }
            },
        IndReduce(R.string.CalcLblNortonIndReduce)
            {
                @Override
                public final ArrayList getComponents()
                {
                    return indReduceItems();
                }
            };

        /**
         * Resolved once through TheApp.getStringById when the enum class initialises, so toString
         * returns this text rather than the constant name.
         */
        private final String label;
        private NortonVariant(int resourceId)
        {
            label=TheApp.getStringById(resourceId);
        }
        @Override
        public final String toString()
        {
            return label;
        }
    }

    /**
     * Holds the selected NortonVariant. resetState, buildResultRows and onClick all read its
     * selected item, so it must exist before any of them runs, as onCreateView ensures.
     */
    private ui2.TypeSpinner modeSpinner;
    /**
     * Draws the item list of the selected variant and shows the rows from buildResultRows; reset
     * and every accepted edit push new rows to it and invalidate it.
     */
    private ui2.SchematicView circuitView;
    /**
     * The value being edited in the property dialog. onElementTapped sets it and onClick
     * consumes and clears it.
     */
    private calc2.ComponentValue pendingEdit=null;

    // Impedance ZL
    private double zl;
    // Impedance ZP (also used for ZT)
    private double zp;
    // Transformation ratio
    private double ratio;
    // Original elements (CL1/CL2 or LL1/LL2)
    private double firstElement;
    /**
     * Together with firstElement it sets the ratio limit through maxCapRatio, minCapRatio,
     * maxIndRatio or minIndRatio, so editing either one can clip the ratio.
     */
    private double secondElement;
    // Pi section elements (CP1..CP3 or LP1..LP3)
    private double thirdElement;
    private double fourthElement;
    private double fifthElement;
    // Transformed elements (CT1..CT3 or LT1..LT3)
    private double sixthElement;
    private double seventhElement;
    private double eighthElement;

    /**
     * Coordinates are in the 650 x 400 space passed to setSchematic. The original network sits at x
     * 0..225 and the pi section at x 325..550, both between rails at y 200 and 350. The
     * transformed network sits at x 225..550 between y 0 and 150. Each call returns a new list.
     */
    private static ArrayList capIncreaseItems()
    {
        final ArrayList schItems=new ArrayList();
        // Original network
        schItems.add(new schematic.Component(75f, 350f, schematic.SchematicElement.CAPACITOR, "CL1", -25f, 25f, 25f, 25f));
        schItems.add(new schematic.Component(175f, 275f, schematic.SchematicElement.CAPACITOR_VERTICAL, "CL2", -50f, 0f, -10f, -40f, 1));
        schItems.add(new schematic.Component(225f, 275f, schematic.SchematicElement.IMPEDANCE, "ZL", 20f, -20f, 20f, -40f));
        schItems.add(new schematic.Polyline(new float[] {0f, 50f }, new float[] {350f, 350f}));
        schItems.add(new schematic.Polyline(new float[] {125f, 225f, 225f }, new float[] {350f, 350f, 300f}));
        schItems.add(new schematic.Polyline(new float[] {0f, 225f }, new float[] {200f, 200f}));
        schItems.add(new schematic.Polyline(new float[] {175f, 175f }, new float[] {300f, 350f}));
        schItems.add(new schematic.Polyline(new float[] {175f, 175f }, new float[] {200f, 225f}));
        schItems.add(new schematic.Junction(0f, 200f));
        schItems.add(new schematic.Junction(0f, 350f));
        schItems.add(new schematic.Junction(175f, 200f));
        schItems.add(new schematic.Junction(175f, 350f));
        // Pi section
        schItems.add(new schematic.Component(350f, 275f, schematic.SchematicElement.CAPACITOR_VERTICAL, "CP1", 10f, 20f, 10f, 0f));
        schItems.add(new schematic.Component(400f, 350f, schematic.SchematicElement.CAPACITOR, "CP2", -25f, 25f, 25f, 25f));
        schItems.add(new schematic.Component(500f, 275f, schematic.SchematicElement.CAPACITOR_VERTICAL, "CP3", -50f, 0f, -10f, -40f, 1));
        schItems.add(new schematic.Component(550f, 275f, schematic.SchematicElement.IMPEDANCE, "ZP", 20f, -20f, 20f, -40f));
        schItems.add(new schematic.Polyline(new float[] {325f, 375f }, new float[] {350f, 350f}));
        schItems.add(new schematic.Polyline(new float[] {450f, 550f, 550f }, new float[] {350f, 350f, 300f}));
        schItems.add(new schematic.Polyline(new float[] {325f, 550f }, new float[] {200f, 200f}));
        schItems.add(new schematic.Polyline(new float[] {350f, 350f }, new float[] {300f, 350f}));
        schItems.add(new schematic.Polyline(new float[] {350f, 350f }, new float[] {200f, 225f}));
        schItems.add(new schematic.Polyline(new float[] {500f, 500f }, new float[] {300f, 350f}));
        schItems.add(new schematic.Polyline(new float[] {500f, 500f }, new float[] {200f, 225f}));
        schItems.add(new schematic.Junction(325f, 200f));
        schItems.add(new schematic.Junction(325f, 350f));
        schItems.add(new schematic.Junction(350f, 200f));
        schItems.add(new schematic.Junction(350f, 350f));
        schItems.add(new schematic.Junction(500f, 200f));
        schItems.add(new schematic.Junction(500f, 350f));
        // Transformed network
        schItems.add(new schematic.Component(300f, 150f, schematic.SchematicElement.CAPACITOR, "CT1", -5f, 25f, 0f, -40f));
        schItems.add(new schematic.Component(400f, 75f, schematic.SchematicElement.CAPACITOR_VERTICAL, "CT2", 10f, 0f, 10f, -40f));
        schItems.add(new schematic.Component(450f, 150f, schematic.SchematicElement.CAPACITOR, "CT3", -5f, 25f, 0f, -40f));
        schItems.add(new schematic.Component(550f, 75f, schematic.SchematicElement.IMPEDANCE, "ZT", 20f, -20f, 20f, -40f));
        schItems.add(new schematic.Polyline(new float[] {225f, 275f }, new float[] {150f, 150f}));
        schItems.add(new schematic.Polyline(new float[] {500f, 550f, 550f }, new float[] {150f, 150f, 100f}));
        schItems.add(new schematic.Polyline(new float[] {225f, 550f }, new float[] {0f, 0f}));
        schItems.add(new schematic.Polyline(new float[] {350f, 425f }, new float[] {150f, 150f}));
        schItems.add(new schematic.Polyline(new float[] {400f, 400f }, new float[] {100f, 150f}));
        schItems.add(new schematic.Polyline(new float[] {400f, 400f }, new float[] {0f, 25f}));
        schItems.add(new schematic.Junction(225f, 0f));
        schItems.add(new schematic.Junction(225f, 150f));
        schItems.add(new schematic.Junction(400f, 0f));
        schItems.add(new schematic.Junction(400f, 150f));
        schItems.add(new schematic.TextLabel("T", 0f, 175f));
        // The dashed arrow line and the T label are identical in all four builders.
        schItems.add(new schematic.ArrowLine(schematic.SchematicElement.DASHED, 7f, new float[] {100f, 150f }, new float[] {75f, 75f}).setArrows(0, 2));
        return schItems;
    }

    /**
     * Uses the same 650 x 400 frame as capIncreaseItems, but CL1 is a vertical shunt part at x 25
     * placed before the series CL2, and the original network's junctions move from x 175 to x 25.
     * The pi section and transformed network match capIncreaseItems apart from the label offsets
     * of CT1 and CT3.
     */
    private static ArrayList capReduceItems()
    {
        final ArrayList schItems=new ArrayList();
        // Original network
        schItems.add(new schematic.Component(25f, 275f, schematic.SchematicElement.CAPACITOR_VERTICAL, "CL1", 10f, 0f, 10f, -40f));
        schItems.add(new schematic.Component(75f, 350f, schematic.SchematicElement.CAPACITOR, "CL2", -25f, 25f, 25f, 25f));
        schItems.add(new schematic.Component(225f, 275f, schematic.SchematicElement.IMPEDANCE, "ZL", 20f, -20f, 20f, -40f));
        schItems.add(new schematic.Polyline(new float[] {0f, 50f }, new float[] {350f, 350f}));
        schItems.add(new schematic.Polyline(new float[] {125f, 225f, 225f }, new float[] {350f, 350f, 300f}));
        schItems.add(new schematic.Polyline(new float[] {0f, 225f }, new float[] {200f, 200f}));
        schItems.add(new schematic.Polyline(new float[] {25f, 25f }, new float[] {300f, 350f}));
        schItems.add(new schematic.Polyline(new float[] {25f, 25f }, new float[] {200f, 225f}));
        schItems.add(new schematic.Junction(0f, 200f));
        schItems.add(new schematic.Junction(0f, 350f));
        schItems.add(new schematic.Junction(25f, 200f));
        schItems.add(new schematic.Junction(25f, 350f));
        // Pi section
        schItems.add(new schematic.Component(350f, 275f, schematic.SchematicElement.CAPACITOR_VERTICAL, "CP1", 10f, 20f, 10f, 0f));
        schItems.add(new schematic.Component(400f, 350f, schematic.SchematicElement.CAPACITOR, "CP2", -25f, 25f, 25f, 25f));
        schItems.add(new schematic.Component(500f, 275f, schematic.SchematicElement.CAPACITOR_VERTICAL, "CP3", -50f, 0f, -10f, -40f, 1));
        schItems.add(new schematic.Component(550f, 275f, schematic.SchematicElement.IMPEDANCE, "ZP", 20f, -20f, 20f, -40f));
        schItems.add(new schematic.Polyline(new float[] {325f, 375f }, new float[] {350f, 350f}));
        schItems.add(new schematic.Polyline(new float[] {450f, 550f, 550f }, new float[] {350f, 350f, 300f}));
        schItems.add(new schematic.Polyline(new float[] {325f, 550f }, new float[] {200f, 200f}));
        schItems.add(new schematic.Polyline(new float[] {350f, 350f }, new float[] {300f, 350f}));
        schItems.add(new schematic.Polyline(new float[] {350f, 350f }, new float[] {200f, 225f}));
        schItems.add(new schematic.Polyline(new float[] {500f, 500f }, new float[] {300f, 350f}));
        schItems.add(new schematic.Polyline(new float[] {500f, 500f }, new float[] {200f, 225f}));
        schItems.add(new schematic.Junction(325f, 200f));
        schItems.add(new schematic.Junction(325f, 350f));
        schItems.add(new schematic.Junction(350f, 200f));
        schItems.add(new schematic.Junction(350f, 350f));
        schItems.add(new schematic.Junction(500f, 200f));
        schItems.add(new schematic.Junction(500f, 350f));
        // Transformed network
        schItems.add(new schematic.Component(300f, 150f, schematic.SchematicElement.CAPACITOR, "CT1", 0f, 25f, 0f, -40f));
        schItems.add(new schematic.Component(400f, 75f, schematic.SchematicElement.CAPACITOR_VERTICAL, "CT2", 10f, 0f, 10f, -40f));
        schItems.add(new schematic.Component(450f, 150f, schematic.SchematicElement.CAPACITOR, "CT3", 0f, 25f, 0f, -40f));
        schItems.add(new schematic.Component(550f, 75f, schematic.SchematicElement.IMPEDANCE, "ZT", 20f, -20f, 20f, -40f));
        schItems.add(new schematic.Polyline(new float[] {225f, 275f }, new float[] {150f, 150f}));
        schItems.add(new schematic.Polyline(new float[] {500f, 550f, 550f }, new float[] {150f, 150f, 100f}));
        schItems.add(new schematic.Polyline(new float[] {225f, 550f }, new float[] {0f, 0f}));
        schItems.add(new schematic.Polyline(new float[] {350f, 425f }, new float[] {150f, 150f}));
        schItems.add(new schematic.Polyline(new float[] {400f, 400f }, new float[] {100f, 150f}));
        schItems.add(new schematic.Polyline(new float[] {400f, 400f }, new float[] {0f, 25f}));
        schItems.add(new schematic.Junction(225f, 0f));
        schItems.add(new schematic.Junction(225f, 150f));
        schItems.add(new schematic.Junction(400f, 0f));
        schItems.add(new schematic.Junction(400f, 150f));
        schItems.add(new schematic.TextLabel("T", 0f, 175f));
        schItems.add(new schematic.ArrowLine(schematic.SchematicElement.DASHED, 7f, new float[] {100f, 150f }, new float[] {75f, 75f}).setArrows(0, 2));
        return schItems;
    }

    /**
     * Inductor layout in the same frame: series LL1 on the lower rail and vertical LL2 at x 175,
     * then LP1..LP3 and LT1..LT3 where the capacitor builders place CP and CT parts. Unlike the
     * capacitor builders, no separate vertical wire segments are added for the shunt inductors.
     */
    private static ArrayList indIncreaseItems()
    {
        final ArrayList schItems=new ArrayList();
        // Original network
        schItems.add(new schematic.Component(50f, 350f, schematic.SchematicElement.INDUCTOR, "LL1", 0f, 20f, 50f, 20f));
        schItems.add(new schematic.Component(175f, 325f, schematic.SchematicElement.INDUCTOR_VERTICAL, "LL2", -40f, -75f, -10f, -100f, 1));
        schItems.add(new schematic.Component(225f, 275f, schematic.SchematicElement.IMPEDANCE, "ZL", 20f, -20f, 20f, -40f));
        schItems.add(new schematic.Polyline(new float[] {0f, 25f }, new float[] {350f, 350f}));
        schItems.add(new schematic.Polyline(new float[] {175f, 225f, 225f }, new float[] {350f, 350f, 300f}));
        schItems.add(new schematic.Polyline(new float[] {0f, 225f }, new float[] {200f, 200f}));
        schItems.add(new schematic.Junction(0f, 200f));
        schItems.add(new schematic.Junction(0f, 350f));
        schItems.add(new schematic.Junction(175f, 200f));
        schItems.add(new schematic.Junction(175f, 350f));
        // Pi section
        schItems.add(new schematic.Component(350f, 325f, schematic.SchematicElement.INDUCTOR_VERTICAL, "LP1", 20f, -25f, 20f, -50f));
        schItems.add(new schematic.Component(375f, 350f, schematic.SchematicElement.INDUCTOR, "LP2", 0f, 20f, 50f, 20f));
        schItems.add(new schematic.Component(500f, 325f, schematic.SchematicElement.INDUCTOR_VERTICAL, "LP3", -50f, -75f, -10f, -100f, 1));
        schItems.add(new schematic.Component(550f, 275f, schematic.SchematicElement.IMPEDANCE, "ZP", 20f, -20f, 20f, -40f));
        schItems.add(new schematic.Polyline(new float[] {325f, 350f }, new float[] {350f, 350f}));
        schItems.add(new schematic.Polyline(new float[] {500f, 550f, 550f }, new float[] {350f, 350f, 300f}));
        schItems.add(new schematic.Polyline(new float[] {325f, 550f }, new float[] {200f, 200f}));
        schItems.add(new schematic.Junction(325f, 200f));
        schItems.add(new schematic.Junction(325f, 350f));
        schItems.add(new schematic.Junction(350f, 200f));
        schItems.add(new schematic.Junction(350f, 350f));
        schItems.add(new schematic.Junction(500f, 200f));
        schItems.add(new schematic.Junction(500f, 350f));
        // Transformed network
        schItems.add(new schematic.Component(275f, 150f, schematic.SchematicElement.INDUCTOR, "LT1", 0f, 20f, 0f, -25f));
        schItems.add(new schematic.Component(400f, 125f, schematic.SchematicElement.INDUCTOR_VERTICAL, "LT2", 20f, -50f, 20f, -75f));
        schItems.add(new schematic.Component(425f, 150f, schematic.SchematicElement.INDUCTOR, "LT3", 0f, 20f, 0f, -25f));
        schItems.add(new schematic.Component(550f, 75f, schematic.SchematicElement.IMPEDANCE, "ZT", 20f, -20f, 20f, -40f));
        schItems.add(new schematic.Polyline(new float[] {225f, 250f }, new float[] {150f, 150f}));
        schItems.add(new schematic.Polyline(new float[] {550f, 550f }, new float[] {100f, 150f}));
        schItems.add(new schematic.Polyline(new float[] {225f, 550f }, new float[] {0f, 0f}));
        schItems.add(new schematic.Junction(225f, 0f));
        schItems.add(new schematic.Junction(225f, 150f));
        schItems.add(new schematic.Junction(400f, 0f));
        schItems.add(new schematic.Junction(400f, 150f));
        schItems.add(new schematic.TextLabel("T", 0f, 175f));
        schItems.add(new schematic.ArrowLine(schematic.SchematicElement.DASHED, 7f, new float[] {100f, 150f }, new float[] {75f, 75f}).setArrows(0, 2));
        return schItems;
    }

    /**
     * Same as indIncreaseItems except for the original network: LL1 is the vertical shunt part at
     * x 25 and LL2 the series part at x 50, with junctions at x 25 instead of x 175.
     */
    private static ArrayList indReduceItems()
    {
        final ArrayList schItems=new ArrayList();
        // Original network
        schItems.add(new schematic.Component(25f, 325f, schematic.SchematicElement.INDUCTOR_VERTICAL, "LL1", 20f, -25f, 20f, -50f));
        schItems.add(new schematic.Component(50f, 350f, schematic.SchematicElement.INDUCTOR, "LL2", 0f, 20f, 50f, 20f));
        schItems.add(new schematic.Component(225f, 275f, schematic.SchematicElement.IMPEDANCE, "ZL", 20f, -20f, 20f, -40f));
        schItems.add(new schematic.Polyline(new float[] {0f, 25f }, new float[] {350f, 350f}));
        schItems.add(new schematic.Polyline(new float[] {175f, 225f, 225f }, new float[] {350f, 350f, 300f}));
        schItems.add(new schematic.Polyline(new float[] {0f, 225f }, new float[] {200f, 200f}));
        schItems.add(new schematic.Junction(0f, 200f));
        schItems.add(new schematic.Junction(0f, 350f));
        schItems.add(new schematic.Junction(25f, 200f));
        schItems.add(new schematic.Junction(25f, 350f));
        // Pi section
        schItems.add(new schematic.Component(350f, 325f, schematic.SchematicElement.INDUCTOR_VERTICAL, "LP1", 20f, -25f, 20f, -50f));
        schItems.add(new schematic.Component(375f, 350f, schematic.SchematicElement.INDUCTOR, "LP2", 0f, 20f, 50f, 20f));
        schItems.add(new schematic.Component(500f, 325f, schematic.SchematicElement.INDUCTOR_VERTICAL, "LP3", -50f, -75f, -10f, -100f, 1));
        schItems.add(new schematic.Component(550f, 275f, schematic.SchematicElement.IMPEDANCE, "ZP", 20f, -20f, 20f, -40f));
        schItems.add(new schematic.Polyline(new float[] {325f, 350f }, new float[] {350f, 350f}));
        schItems.add(new schematic.Polyline(new float[] {500f, 550f, 550f }, new float[] {350f, 350f, 300f}));
        schItems.add(new schematic.Polyline(new float[] {325f, 550f }, new float[] {200f, 200f}));
        schItems.add(new schematic.Junction(325f, 200f));
        schItems.add(new schematic.Junction(325f, 350f));
        schItems.add(new schematic.Junction(350f, 200f));
        schItems.add(new schematic.Junction(350f, 350f));
        schItems.add(new schematic.Junction(500f, 200f));
        schItems.add(new schematic.Junction(500f, 350f));
        // Transformed network
        schItems.add(new schematic.Component(275f, 150f, schematic.SchematicElement.INDUCTOR, "LT1", 0f, 20f, 0f, -25f));
        schItems.add(new schematic.Component(400f, 125f, schematic.SchematicElement.INDUCTOR_VERTICAL, "LT2", 20f, -50f, 20f, -75f));
        schItems.add(new schematic.Component(425f, 150f, schematic.SchematicElement.INDUCTOR, "LT3", 0f, 20f, 0f, -25f));
        schItems.add(new schematic.Component(550f, 75f, schematic.SchematicElement.IMPEDANCE, "ZT", 20f, -20f, 20f, -40f));
        schItems.add(new schematic.Polyline(new float[] {225f, 250f }, new float[] {150f, 150f}));
        schItems.add(new schematic.Polyline(new float[] {550f, 550f }, new float[] {100f, 150f}));
        schItems.add(new schematic.Polyline(new float[] {225f, 550f }, new float[] {0f, 0f}));
        schItems.add(new schematic.Junction(225f, 0f));
        schItems.add(new schematic.Junction(225f, 150f));
        schItems.add(new schematic.Junction(400f, 0f));
        schItems.add(new schematic.Junction(400f, 150f));
        schItems.add(new schematic.TextLabel("T", 0f, 175f));
        schItems.add(new schematic.ArrowLine(schematic.SchematicElement.DASHED, 7f, new float[] {100f, 150f }, new float[] {75f, 75f}).setArrows(0, 2));
        return schItems;
    }

    /**
     * Builds the display rows in a fixed order: the three impedances, the ratio-limit text
     * labelled T, then the eight element values of the current variant. It only reads the fields,
     * so it must run after resetState or an apply method has brought them into agreement.
     */
    private ArrayList buildResultRows()
    {
        final ArrayList rows=new ArrayList();
        final NortonVariant mode=((NortonVariant)modeSpinner.getSelectedItem());
        // Exact comparison: zl is 1 after resetState and stays 1 until a ZL edit, so rows show
        // ratio-based text only while the load is still at its reset value.
        if(zl== 1d)
        {
            // Show normalized values for ZL/ZP/ZT
            final double rrSqr= ratio* ratio;
            // Increasing variants with the default ratio 4 get rrSqr 16, so ZP and ZT read as the
            // formatted 16 followed by /1. Reducing variants with ratio 0.25 get rrSqr 1/16,
            // invert it and read 1/ followed by the formatted 16.
            switch(mode)
            {
                case CapIncrease:
                case IndIncrease:
                {
                    rows.add(new calc2.ComponentValue(null, "ZL", -49, "1"));
                    final String nrml=calc2.UnitFormatter.formatNumber(rrSqr)+"/1";
                    rows.add(new calc2.ComponentValue(null, "ZP", -49, nrml));
                    rows.add(new calc2.ComponentValue(null, "ZT", -49, nrml));
                    break;
                }
                case CapReduce:
                case IndReduce:
                {
                    rows.add(new calc2.ComponentValue(null, "ZL", -49, "1"));
                    final String nrml="1/"+calc2.UnitFormatter.formatNumber(1d/rrSqr);
                    rows.add(new calc2.ComponentValue(null, "ZP", -49, nrml));
                    rows.add(new calc2.ComponentValue(null, "ZT", -49, nrml));
                    break;
                }
            }
        }
        else
        {
            // Show value of ZL/ZP/ZT
            rows.add(new calc2.ComponentValue(null, "ZL", 1, zl, zl));
            rows.add(new calc2.ComponentValue(null, "ZP", 1, zp, zp));
            // ZT has no field of its own and repeats zp.
            rows.add(new calc2.ComponentValue(null, "ZT", 1, zp, zp));
        }
        // The T row states the limit as an impedance ratio, so the element limit is squared: CL1
        // 1e-9 and CL2 8e-9 give rMax 9 and the text 81:1.
        switch(mode)
        {
            case CapIncrease:
            {
                final double rMax=maxCapRatio();
                final String val=calc2.UnitFormatter.formatNumber(rMax*rMax)+":1";
                rows.add(new calc2.ComponentValue(null, "T", -49,
                        TheApp.formatString(R.string.CalcSchMaxRatio1, val)));
                break;
            }
            case IndIncrease:
            {
                final double rMax=maxIndRatio();
                final String val=calc2.UnitFormatter.formatNumber(rMax*rMax)+":1";
                rows.add(new calc2.ComponentValue(null, "T", -49,
                        TheApp.formatString(R.string.CalcSchMaxRatio1, val)));
                break;
            }
            // Reducing limits are below 1 and are shown inverted: rMin 1/9 gives 1/(1/81) and the
            // text 1:81.
            case CapReduce:
            {
                final double rMin=minCapRatio();
                final String val="1:"+calc2.UnitFormatter.formatNumber(1d/(rMin*rMin));
                rows.add(new calc2.ComponentValue(null, "T", -49,
                        TheApp.formatString(R.string.CalcSchMinRatio1, val)));
                break;
            }
            case IndReduce:
            {
                final double rMin=minIndRatio();
                final String val="1:"+calc2.UnitFormatter.formatNumber(1d/(rMin*rMin));
                rows.add(new calc2.ComponentValue(null, "T", -49,
                        TheApp.formatString(R.string.CalcSchMinRatio1, val)));
                break;
            }
        }
        // Both variants of a kind share the same field-to-label mapping; only the apply formulas
        // differ. The codes 4 and 7 are the same ones onElementTapped uses for these labels.
        switch(mode)
        {
            case CapIncrease:
            case CapReduce:
                rows.add(new calc2.ComponentValue(null, "CL1", 4, firstElement, firstElement));
                rows.add(new calc2.ComponentValue(null, "CL2", 4, secondElement, secondElement));
                rows.add(new calc2.ComponentValue(null, "CP1", 4, thirdElement, thirdElement));
                rows.add(new calc2.ComponentValue(null, "CP2", 4, fourthElement, fourthElement));
                rows.add(new calc2.ComponentValue(null, "CP3", 4, fifthElement, fifthElement));
                rows.add(new calc2.ComponentValue(null, "CT1", 4, sixthElement, sixthElement));
                rows.add(new calc2.ComponentValue(null, "CT2", 4, seventhElement, seventhElement));
                rows.add(new calc2.ComponentValue(null, "CT3", 4, eighthElement, eighthElement));
                break;
            case IndIncrease:
            case IndReduce:
                rows.add(new calc2.ComponentValue(null, "LL1", 7, firstElement, firstElement));
                rows.add(new calc2.ComponentValue(null, "LL2", 7, secondElement, secondElement));
                rows.add(new calc2.ComponentValue(null, "LP1", 7, thirdElement, thirdElement));
                rows.add(new calc2.ComponentValue(null, "LP2", 7, fourthElement, fourthElement));
                rows.add(new calc2.ComponentValue(null, "LP3", 7, fifthElement, fifthElement));
                rows.add(new calc2.ComponentValue(null, "LT1", 7, sixthElement, sixthElement));
                rows.add(new calc2.ComponentValue(null, "LT2", 7, seventhElement, seventhElement));
                rows.add(new calc2.ComponentValue(null, "LT3", 7, eighthElement, eighthElement));
                break;
        }
        return rows;
    }

    /**
     * Returns maximum capacitor transformation ratio.
     * @return Maximum ratio.
     */
    private double maxCapRatio()
    {
        // Computes (CL2 + CL1)/CL1. For CL1 1e-9 and CL2 8e-9 this is 9, so ZP may reach 81 times
        // ZL.
        return (secondElement+firstElement)/firstElement;
    }

    /**
     * Returns maximum inductor transformation ratio.
     * @return Maximum ratio.
     */
    private double maxIndRatio()
    {
        // Computes (LL1 + LL2)/LL2. The IndIncrease defaults LL1 8e-9 and LL2 1e-9 also give 9.
        return (firstElement+secondElement)/secondElement;
    }

    /**
     * Returns minimum capacitor transformation ratio.
     * @return Minimum ratio.
     */
    private double minCapRatio()
    {
        // Computes CL2/(CL1 + CL2), which is below 1 for positive values. The CapReduce defaults
        // CL1 8e-9 and CL2 1e-9 give 1/9, so ZP may drop to ZL/81.
        return secondElement/(firstElement+secondElement);
    }

    /**
     * Returns minimum inductor transformation ratio.
     * @return Minimum ratio.
     */
    private double minIndRatio()
    {
        // Computes LL1/(LL2 + LL1). The IndReduce defaults LL1 1e-9 and LL2 8e-9 give 1/9.
        return firstElement/(secondElement+firstElement);
    }

    /**
     * Applies one edited CapIncrease value, then recomputes CP1..CP3 and CT1..CT3. Every throw
     * happens before any field is written, so rejected input leaves the state unchanged. A name
     * with no case here changes nothing before the recompute. The ratio stays above 1: a ZP entry
     * must exceed ZL, and the clip only lowers the ratio to rMax, which exceeds 1 for positive CL1
     * and CL2.
     */
    private void applyCapIncrease(String name, double value) throws calc2.AnalysisException
    {
        // Zero and negative values are rejected for every name before the switch, which keeps
        // firstElement and zl from becoming zero divisors below.
        if(value<= 0d)
        {
            throw new calc2.AnalysisException(TheApp.formatString(R.string.SchExInvalidVal1, name));
        }
        switch(name)
        {
            case "CL1":
                firstElement=value;
                break;
            case "CL2":
                secondElement=value;
                break;
            case "ZT":
            case "ZP":
            {
                // A ZP or ZT entry must lie in (ZL, rMax²·ZL]. With ZL 1 and rMax 9, the value 1
                // is rejected, 81 is accepted and gives ratio 9, and 82 is rejected.
                if(value<= zl)
                {
                    throw new calc2.AnalysisException(TheApp.formatString(
                            R.string.SchExMustGreaterThan1,
                            calc2.UnitFormatter.formatResistance(zl)));
                }
                final double rMax=maxCapRatio();
                if(value > rMax*rMax*zl)
                {
                    throw new calc2.AnalysisException(TheApp.formatString(
                            R.string.SchExMustLessThan1,
                            calc2.UnitFormatter.formatResistance(rMax*rMax*zl)));
                }
                zp=value;
                // The ratio is the square root of the impedance ratio: ZP 16 over ZL 1 gives 4.
                ratio=Math.sqrt(zp/ zl);
                break;
            }
            case "ZL":
                // zp must be scaled before zl is overwritten, because the factor uses the old zl.
                // Scaling keeps the ratio: ZL going from 1 to 50 with zp 16 gives zp 800 and ratio
                // still 4.
                zp*= value/zl;
                zl=value;
                break;
        }
        // Update all other values
        final double rMax=maxCapRatio();
        // This check runs after every edit, because a CL1 or CL2 change can lower rMax below the
        // current ratio. CL1 1e-9 and CL2 2e-9 give rMax 3, so ratio 4 becomes 3 and zp becomes
        // 9·zl.
        if(ratio>rMax)
        {
            // Clip ratio to its limit
            ratio=rMax;
            zp=ratio*ratio*zl;
        }
        // With CL1 1e-9, CL2 8e-9 and ratio 4, the lines below give CP1 0.75e-9, CP2 0.25e-9, CP3
        // 5e-9/16 = 0.3125e-9, tx 8e-9/3, CT1 1.6e-9, CT2 2e-9 and CT3 about 0.667e-9.
        thirdElement=firstElement*(ratio-1d)/ratio;
        fourthElement=firstElement/ratio;
        // The clamp keeps CP3 from going negative. At ratio = rMax the numerator is zero, as in
        // (8e-9 − 1e-9·8)/81 = 0.
        fifthElement=Math.max(0d, (secondElement-firstElement*(ratio-1d))/(ratio*ratio));
        final double tx=secondElement/(ratio-1d);
        // tx·CL1/(tx − CL1) is the value whose reciprocal is 1/CL1 − 1/tx. When tx ≤ CL1 that
        // difference is not positive, and CT1 becomes infinity instead. At ratio = rMax, tx works
        // out to CL1, up to rounding.
        sixthElement=(tx>firstElement)?(tx*firstElement/(tx-firstElement)):Double.POSITIVE_INFINITY;
        seventhElement=secondElement/ratio;
        eighthElement=tx/ratio;
    }

    /**
     * Mirror of applyCapIncrease for ratios below 1. A ZP or ZT entry must lie in [rMin²·ZL, ZL),
     * and the clip raises the ratio to rMin, so the ratio stays between 0 and 1 and 1/ratio − 1
     * stays positive. As before, validation precedes every write.
     */
    private void applyCapReduce(String name, double value) throws calc2.AnalysisException
    {
        if(value<= 0d)
        {
            throw new calc2.AnalysisException(TheApp.formatString(R.string.SchExInvalidVal1, name));
        }
        switch(name)
        {
            case "CL1":
                firstElement=value;
                break;
            case "CL2":
                secondElement=value;
                break;
            case "ZT":
            case "ZP":
            {
                // With ZL 1 and rMin 1/9, the value 1 is rejected, 1/81 is accepted and gives
                // ratio 1/9, and anything smaller is rejected.
                if(value>= zl)
                {
                    throw new calc2.AnalysisException(TheApp.formatString(
                            R.string.SchExMustLessThan1,
                            calc2.UnitFormatter.formatResistance(zl)));
                }
                final double rMin=minCapRatio();
                if(value < rMin*rMin*zl)
                {
                    throw new calc2.AnalysisException(TheApp.formatString(
                            R.string.SchExMustGreaterThan1,
                            calc2.UnitFormatter.formatResistance(rMin*rMin*zl)));
                }
                zp=value;
                ratio=Math.sqrt(zp/ zl);
                break;
            }
            case "ZL":
                // As in the increasing case, zp is scaled with the old zl so the ratio is kept.
                zp*= value/ zl;
                zl=value;
                break;
        }
        // Update all other values
        final double rMin=minCapRatio();
        // A CL1 or CL2 edit can raise rMin above the current ratio; the ratio is then lifted to
        // rMin and zp follows it.
        if(ratio<rMin)
        {
            // Clip ratio to its limit
            ratio=rMin;
            zp=ratio*ratio*zl;
        }
        // With CL1 8e-9, CL2 1e-9 and ratio 0.25, 1/ratio − 1 is 3. That gives CP1 5e-9, CP2 4e-9,
        // CP3 12e-9, CT1 about 10.667e-9 and CT2 32e-9, and with tx 8e-9/3 gives CT3 25.6e-9. At
        // ratio = rMin the clamp makes CP1 zero.
        thirdElement=Math.max(0d, firstElement -secondElement*(1d/ratio-1d));
        fourthElement=secondElement/ratio;
        fifthElement=secondElement*(1d/ratio-1d)/ratio;
        sixthElement=firstElement/(1d/ratio-1d)/ratio;
        seventhElement=firstElement/ratio;
        final double tx=firstElement/(1d/ratio-1d);
        // Reciprocal-difference form divided by ratio squared. It falls back to infinity when tx ≤
        // CL2, which is where ratio = rMin lands, since tx then works out to CL2.
        eighthElement=(tx>secondElement)?(tx*secondElement/(ratio*ratio*(tx-secondElement))):Double.POSITIVE_INFINITY;
    }

    /**
     * Inductor counterpart of applyCapIncrease, with the same validation order, ratio range above
     * 1 and ZL scaling. The ZP upper bound is computed inline with the same formula as
     * maxIndRatio.
     */
    private void applyIndIncrease(String name, double value) throws calc2.AnalysisException
    {
        if(value<= 0d)
        {
            throw new calc2.AnalysisException(TheApp.formatString(R.string.SchExInvalidVal1, name));
        }
        switch(name)
        {
            case "LL1":
                firstElement=value;
                break;
            case "LL2":
                secondElement=value;
                break;
            case "ZT":
            case "ZP":
            {
                if(value<= zl)
                {
                    throw new calc2.AnalysisException(TheApp.formatString(
                            R.string.SchExMustGreaterThan1,
                            calc2.UnitFormatter.formatResistance(zl)));
                }
                final double rMax=(firstElement+secondElement)/secondElement;
                if(value > rMax*rMax*zl)
                {
                    throw new calc2.AnalysisException(TheApp.formatString(
                            R.string.SchExMustLessThan1,
                            calc2.UnitFormatter.formatResistance(rMax*rMax*zl)));
                }
                zp=value;
                ratio=Math.sqrt(zp/ zl);
                break;
            }
            case "ZL":
                zp*= value/ zl;
                zl=value;
                break;
        }
        // Update all other values
        final double rMax=maxIndRatio();
        if(ratio>rMax)
        {
            // Clip ratio to its limit
            ratio=rMax;
            zp=ratio*ratio*zl;
        }
        // With LL1 8e-9, LL2 1e-9 and ratio 4, tx is 8e-9/3. That gives LP1 about 10.667e-9, LP2
        // 32e-9, LP3 25.6e-9, LT1 5e-9, LT2 4e-9 and LT3 12e-9.
        final double tx=firstElement/(ratio-1d);
        thirdElement=tx* ratio;
        fourthElement=firstElement* ratio;
        // Falls back to infinity when tx ≤ LL2. At ratio = rMax, tx works out to LL2, and the
        // clamp on the next line makes LT1 zero.
        fifthElement=(tx>secondElement)?(tx*secondElement* ratio* ratio/(tx-secondElement)):Double.POSITIVE_INFINITY;
        sixthElement=Math.max(0d, firstElement -secondElement*(ratio-1d));
        seventhElement=secondElement* ratio;
        eighthElement=secondElement*(ratio-1d)* ratio;
    }

    /**
     * Inductor counterpart of applyCapReduce. ZP must lie in [rMin²·ZL, ZL), the ratio stays
     * between 0 and 1, and every throw precedes any write.
     */
    private void applyIndReduce(String name, double value) throws calc2.AnalysisException
    {
        if(value<= 0d)
        {
            throw new calc2.AnalysisException(TheApp.formatString(R.string.SchExInvalidVal1, name));
        }
        switch(name)
        {
            case "LL1":
                firstElement=value;
                break;
            case "LL2":
                secondElement=value;
                break;
            case "ZT":
            case "ZP":
            {
                if(value>= zl)
                {
                    throw new calc2.AnalysisException(TheApp.formatString(
                            R.string.SchExMustLessThan1,
                            calc2.UnitFormatter.formatResistance(zl)));
                }
                final double rMin=minIndRatio();
                if(value < rMin*rMin*zl)
                {
                    throw new calc2.AnalysisException(TheApp.formatString(
                            R.string.SchExMustGreaterThan1,
                            calc2.UnitFormatter.formatResistance(rMin*rMin*zl)));
                }
                zp=value;
                ratio=Math.sqrt(zp/ zl);
                break;
            }
            case "ZL":
                zp*= value/ zl;
                zl=value;
                break;
        }
        // Update all other values
        final double rMin=minIndRatio();
        if(ratio<rMin)
        {
            // Clip ratio to its limit
            ratio=rMin;
            zp=ratio*ratio*zl;
        }
        // With LL1 1e-9, LL2 8e-9 and ratio 0.25, tx is 8e-9/3. That gives LP1 1.6e-9, LP2 2e-9,
        // LP3 about 0.667e-9, LT1 0.75e-9, LT2 0.25e-9 and LT3 0.3125e-9. At ratio = rMin, LP1
        // becomes infinite and LT3 zero.
        final double tx=secondElement/(1d/ratio-1d);
        thirdElement=(tx>firstElement)?(tx*firstElement/(tx-firstElement)):Double.POSITIVE_INFINITY;
        fourthElement=secondElement* ratio;
        fifthElement=tx* ratio;
        sixthElement=firstElement*(1d/ratio-1d)* ratio;
        seventhElement=firstElement* ratio;
        eighthElement=Math.max(0d, ratio*ratio*(secondElement-(1d/ratio-1d)*firstElement));
    }

    /**
     * Selection changes are ignored; edits start from onElementTapped.
     */
    @Override
    public final void onSelectionChanged(int newSelection)
    {
    }

    /**
     * Builds pendingEdit from the current field for the tapped component's label and opens the
     * property dialog on it; the dialog's OK returns through onClick, which applies the edit. ZP
     * and ZT both start from zp. Taps on items that are not schematic.Component are ignored.
     * Labels with no case, such as CP1 or CT2, leave pendingEdit as it was, so no dialog opens
     * while it is null.
     */
    @Override
    public final void onElementTapped(int selection, schematic.SchematicElement el)
    {
        if(el instanceof schematic.Component)
        {
            final String label=((schematic.Component)el).getLabel();
            switch(label)
            {
                case "ZL":
                    pendingEdit=new calc2.ComponentValue(null, label, 1, zl, zl);
                    break;
                case "ZP":
                case "ZT":
                    pendingEdit=new calc2.ComponentValue(null, label, 1, zp, zp);
                    break;
                case "T":
                    pendingEdit=new calc2.ComponentValue(null, label, -40, ratio, ratio);
                    break;
                case "CL1":
                case "CL2":
                    pendingEdit=new calc2.ComponentValue(null, label, 4,
                            "CL1".equals(label)?firstElement:secondElement,
                            "CL1".equals(label)?firstElement:secondElement);
                    break;
                case "LL1":
                case "LL2":
                    pendingEdit=new calc2.ComponentValue(null, label, 7,
                            "LL1".equals(label)?firstElement:secondElement,
                            "LL1".equals(label)?firstElement:secondElement);
                    break;
            }
            if(pendingEdit!=null)
            {
                ui2.PropertyDialog.show(getActivity(), this, false, pendingEdit, null, null, null);
            }
        }
    }

    /**
     * Restores the selected variant's defaults: zl 1, the two original elements and a starting
     * ratio of 4 or 1/4, inside the limit of 9 or 1/9. It then runs the variant's apply method
     * with the value already stored, so only the recompute has an effect. With these positive
     * values the only throw condition never holds, so the empty catch does not swallow an error
     * here.
     */
    @Override
    final void resetState()
    {
        zl=1d;
        try
        {
            switch((NortonVariant)modeSpinner.getSelectedItem())
            {
                case CapIncrease:
                    // Default values
                    firstElement=1e-9d;
                    secondElement=8e-9d;
                    ratio=4d;
                    // Update circuit elements
                    applyCapIncrease("CL2", 8e-9d);
                    break;
                case CapReduce:
                    // Defaults
                    firstElement=8e-9d;
                    secondElement=1e-9d;
                    ratio=1d/4d;
                    applyCapReduce("CL2", 1e-9d);
                    break;
                case IndIncrease:
                    firstElement=8e-9d;
                    secondElement=1e-9d;
                    ratio=4d;
                    applyIndIncrease("LL2", 1e-9d);
                    break;
                case IndReduce:
                    firstElement=1e-9d;
                    secondElement=8e-9d;
                    ratio=1d/4d;
                    applyIndReduce("LL2", 8e-9d);
                    break;
            }
        }
        catch(calc2.AnalysisException ignored) {}
        // zl is 1 here, so ratio² is the matching zp; the apply calls above set zp only when they
        // clip.
        zp=ratio*ratio;
        circuitView.setValues(buildResultRows(), 0);
        circuitView.invalidate();
    }

    /**
     * Only the dialog's OK button applies pendingEdit, through the apply method of the selected
     * variant. A rejected value shows the exception's message and leaves the fields as they were.
     * Every click, OK or not, clears pendingEdit afterwards.
     */
    @Override
    public final void onClick(View v)
    {
        if((v.getId()==R.string.BtnPropOkId)&&(pendingEdit!=null))
        {
            try
            {
                switch((NortonVariant)modeSpinner.getSelectedItem())
                {
                    case CapIncrease:
                        applyCapIncrease(pendingEdit.name, pendingEdit.primaryValue);
                        break;
                    case CapReduce:
                        applyCapReduce(pendingEdit.name, pendingEdit.primaryValue);
                        break;
                    case IndIncrease:
                        applyIndIncrease(pendingEdit.name, pendingEdit.primaryValue);
                        break;
                    case IndReduce:
                        applyIndReduce(pendingEdit.name, pendingEdit.primaryValue);
                        break;
                }
                // The rows are refreshed only after a successful apply; an exception skips this.
                circuitView.setValues(buildResultRows(), 0);
                circuitView.invalidate();
            }
            catch(calc2.AnalysisException ex)
            {
                ui2.UiHelper.showErrorText(getActivity(), ex.getMessage());
            }
        }
        pendingEdit=null;
    }

    /**
     * After a configuration change, the spinner and its adapter are refreshed so they display
     * again under the new configuration.
     */
    @Override
    public final void onConfigurationChanged(Configuration config)
    {
        super.onConfigurationChanged(config);
        modeSpinner.refresh();
        ((ui2.KurodaAdapter)modeSpinner.getAdapter()).refresh(this.getActivity());
    }

    /**
     * Creates the spinner over all NortonVariant values and the schematic view, draws the
     * CapIncrease layout in the 650 x 400 frame, and calls resetState before building the layout,
     * since resetState reads the spinner and writes to the view. The selection listener is
     * attached only after that first reset.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final Activity host=this.getActivity();
        modeSpinner=new ui2.TypeSpinner(host);
        modeSpinner.setAdapter(new ui2.KurodaAdapter(NortonVariant.values(),
                modeSpinner));
        circuitView=new ui2.SchematicView(host, this, true);
        circuitView.setSchematic(capIncreaseItems(), 0f, 0f, 650f, 400f);
        resetState();
        final LinearLayout content=new LinearLayout(host);
        content.setOrientation(LinearLayout.VERTICAL);
        LinearLayout l=new LinearLayout(host);
        // A bold label, centred vertically and aligned to the end, sits before the spinner, which
        // takes the remaining width through weight 1.
        final TextView v=new TextView(host);
        v.setText(R.string.CalcLblTransform);
        v.setGravity(Gravity.CENTER_VERTICAL|Gravity.END);
        v.setTypeface(null, Typeface.BOLD);
        l.addView(v, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        l.addView(modeSpinner, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        content.addView(l, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Height 0 with weight 1 lets the schematic view fill the height left under the spinner
        // row.
        content.addView(circuitView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        modeSpinner.setOnItemSelectedListener(this);
        // Keeps the window from resizing or panning when the soft keyboard opens.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        return content;
    }

    /**
     * Swaps the drawing to the chosen variant in the same frame, then resets all values to that
     * variant's defaults, so edits made under the previous variant are discarded.
     */
    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        final NortonVariant mode=(NortonVariant)parent.getSelectedItem();
        switch(mode)
        {
            case CapIncrease:
                circuitView.setSchematic(capIncreaseItems(), 0f, 0f, 650f, 400f);
                break;
            case IndIncrease:
                circuitView.setSchematic(indIncreaseItems(), 0f, 0f, 650f, 400f);
                break;
            case CapReduce:
                circuitView.setSchematic(capReduceItems(), 0f, 0f, 650f, 400f);
                break;
            case IndReduce:
                circuitView.setSchematic(indReduceItems(), 0f, 0f, 650f, 400f);
                break;
        }
        resetState();
    }

    /**
     * Clearing the selection changes nothing; the last drawing and values stay.
     */
    @Override
    public final void onNothingSelected(AdapterView<?> parent)
    {
    }
}
