/*
 * Shows a Zobel network in a parallel or series layout picked from a spinner, and keeps its values
 * R, L and C tied by L = C·R². Tapping a component makes onElementTapped store a pendingEdit and
 * open PropertyDialog. The dialog's OK click arrives in onClick, which passes the value to
 * setComponentValue, recomputes the dependent value and repaints. Both layouts share the same
 * value fields, so switching only swaps the drawing and re-applies buildValues.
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
import ui2.KurodaAdapter;
import ui2.PropertyDialog;
import ui2.SchematicView;
import ui2.TypeSpinner;
import ui2.UiHelper;
import calc2.AnalysisException;
import calc2.ComponentList;
import calc2.ComponentValue;
import schematic.Component;
import schematic.Junction;
import schematic.Polyline;
import schematic.SchematicElement;
import schematic.TextLabel;

import java.util.ArrayList;

public final class ZobelFragment extends BaseCircuitFragment
    implements SchematicView.SchematicListener, View.OnClickListener, AdapterView.OnItemSelectedListener
{
    private SchematicView schematicView;
    private TypeSpinner typeSpinner;
    /**
     * Value being edited in the open dialog; created per tap and cleared after every click.
     */
    private ComponentValue pendingEdit=null;

    /**
     * Every assignment path keeps these in the relation inductance = capacitance × resistance².
     */
    private double capacitance, inductance, resistance;
    
    /**
     * Returns a new list on each call: one branch holds an R with C above it and the other an R
     * with L above it, both between the wires at y=0 and y=250.
     */
    private static ArrayList parallelElements()
    {
        ArrayList schematic = new ArrayList();
        // The component names R, C and L are the keys used by onElementTapped, setComponentValue
        // and buildValues.
        schematic.add(new Component(100, 225, SchematicElement.RESISTOR_VERTICAL, "R", -35, -20, -20, -40, 1));
        schematic.add(new Component(225, 225, SchematicElement.RESISTOR_VERTICAL, "R", -35, -20, -20, -40, 1));
        schematic.add(new Component(100, 50, SchematicElement.CAPACITOR_VERTICAL, "C", 10, 0, 10, -40));
        schematic.add(new Component(225, 125, SchematicElement.INDUCTOR_VERTICAL, "L", -25, -25, -10, -50, 1));
        
        schematic.add(new Polyline(new float[] { 0, 225 }, new float[] { 0, 0 }));
        schematic.add(new Polyline(new float[] { 0, 225 }, new float[] { 250, 250 }));
        schematic.add(new Polyline(new float[] { 100, 100 }, new float[] { 75, 150 }));
        
        schematic.add(new Junction(0, 0));
        schematic.add(new Junction(0, 250));
        schematic.add(new Junction(100, 0));
        schematic.add(new Junction(100, 250));

        schematic.add(new TextLabel("Z", 0, 115));
        return schematic;
    }
    /**
     * Series layout: two R elements stacked at x=100 and L above C at x=225, with a cross wire at
     * y=150 joining the two branch midpoints.
     */
    private static ArrayList seriesElements()
    {
        ArrayList schematic = new ArrayList();
        schematic.add(new Component(100, 75, SchematicElement.RESISTOR_VERTICAL, "R", -35, -20, -20, -40, 1));
        schematic.add(new Component(100, 225, SchematicElement.RESISTOR_VERTICAL, "R", -35, -20, -20, -40, 1));
        schematic.add(new Component(225, 225, SchematicElement.CAPACITOR_VERTICAL, "C", -25, 0, -10, -40, 1));
        schematic.add(new Component(225, 125, SchematicElement.INDUCTOR_VERTICAL, "L", -25, -25, -10, -50, 1));
        
        schematic.add(new Polyline(new float[] { 0, 225 }, new float[] { 0, 0 }));
        schematic.add(new Polyline(new float[] { 0, 225 }, new float[] { 250, 250 }));
        schematic.add(new Polyline(new float[] { 100, 100, 225, 225 }, new float[]{ 100, 150, 150, 175 }));
        
        schematic.add(new Junction(0, 0));
        schematic.add(new Junction(0, 250));
        schematic.add(new Junction(100, 0));
        schematic.add(new Junction(100, 150));
        schematic.add(new Junction(100, 250));
        schematic.add(new Junction(225, 150));

        schematic.add(new TextLabel("Z", 0, 115));
        return schematic;
    }
    /**
     * Spinner entries; their order must match the positions in onItemSelected, 0 for parallel and
     * 1 for series, and each constant returns a freshly built element list.
     */
    private static enum ZobelTopology implements ComponentList {
        ParallelRCRL(R.string.CalcLblZobelParallel) {
            @Override
            public final ArrayList getComponents() { return parallelElements(); } 
        },
        SeriesRCRL(R.string.CalcLblZobelSeries) {
            @Override
            public final ArrayList getComponents() { return seriesElements(); }
        };
        
        private final String label;
        /**
         * The label is resolved once when the constant is created, and toString returns it for
         * display in the spinner.
         */
        ZobelTopology(int r) { label = TheApp.getStringById(r); }
        @Override
        public final String toString() { return label; }
    }
    
    /**
     * The codes 4, 7 and 1 for C, L and R must match the ones onElementTapped uses for editing.
     * Z always shows the resistance value.
     */
    private ArrayList buildValues()
    {
        ArrayList al = new ArrayList();
        al.add(new ComponentValue(null, "C", 4, capacitance, capacitance));
        al.add(new ComponentValue(null, "L", 7, inductance, inductance));
        al.add(new ComponentValue(null, "R", 1, resistance, resistance));
        al.add(new ComponentValue(null, "Z", -3, resistance, resistance));
        
        return al;
    }
    // set the given value and recompute the dependent one so that L = C * R^2
    private void setComponentValue(String name, double value) throws AnalysisException
    {
        // Non-positive values are rejected before any field changes, so a failed edit leaves all
        // three values intact and R is never zero in the divisions below.
        if (value <= 0.0)
            throw new AnalysisException(TheApp.formatString(R.string.SchExInvalidVal1, name));

        switch (name) {
        // Changing R keeps L and rescales C: with L = 0.3 and R changed from 8 to 4, C goes from
        // 0.0046875 to 0.3/16 = 0.01875.
        case "R":
            resistance = value;
            capacitance = inductance/(resistance*resistance);
            break;
        // Changing L keeps R and rescales C.
        case "L":
            inductance = value;
            capacitance = inductance/(resistance*resistance);
            break;
        // Changing C keeps R and rescales L.
        case "C":
            capacitance = value;
            inductance = capacitance * resistance*resistance;
            break;
        // Other names, such as Z, are ignored without error.
        default:
            break;
        }
    }
    // SchematicView listener in case the component got selected and is requesting
    // editing
    @Override
    public final void onSelectionChanged(int selection)
    {
    }
    @Override
    public final void onElementTapped(int elementNo, SchematicElement element)
    {
        // Only Component elements are editable; junctions, wires and text labels are ignored, and
        // the label picks which field and code go into the dialog.
        if (element instanceof Component) {
            Component comp = (Component) element;
            String name = comp.getLabel();
            switch (name) {
            case "R":
                pendingEdit = new ComponentValue(null, name, 1,
                                                 resistance, resistance);
                break;
            case "L":
                pendingEdit = new ComponentValue(null, name, 7,
                                                 inductance, inductance);
                break;
            case "C":
                pendingEdit = new ComponentValue(null, name, 4,
                                                 capacitance, capacitance);
                break;
            }
            // The dialog receives this fragment, whose onClick later applies
            // pendingEdit.primaryValue.
            if (pendingEdit != null)
                PropertyDialog.show(getActivity(), this, false, pendingEdit, null,null,null);
        }
    }
    
    @Override
    final void resetState()
    {
        // Defaults R = 8 and L = 0.3, which give C = 0.3/64 = 0.0046875.
        resistance = 8;
        inductance = .3;
        capacitance = inductance/(resistance*resistance);

        schematicView.setValues(buildValues(), 0);
        schematicView.invalidate();
    }

    @Override
    public final void onClick(View view)
    {
        // View ids are compared with a string resource id, and only that OK id applies the edit.
        switch (view.getId()) {
        case R.string.BtnPropOkId:    
            if (pendingEdit != null) {
                try {
                    setComponentValue(pendingEdit.name, pendingEdit.primaryValue);
                    schematicView.setValues(buildValues(), 0);
                    schematicView.invalidate();
                } catch (AnalysisException ex) {
                    UiHelper.showErrorText(getActivity(), ex.getMessage());
                }
            }
        }
        // Runs for every click, so a dialog closed through any other button discards the edit.
        pendingEdit = null;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState)
    {
        Activity a = getActivity();
        LinearLayout llt;

        typeSpinner = new TypeSpinner(a);
        // The adapter receives the topologies as ComponentList entries.
        typeSpinner.setAdapter(new KurodaAdapter((ComponentList[]) ZobelTopology.values(), typeSpinner));
        
        schematicView = new SchematicView(a, this, true);
        // The initial drawing matches spinner position 0, and resetState needs schematicView to
        // exist first.
        schematicView.setSchematic(parallelElements());

        resetState();

        LinearLayout root = new LinearLayout(a);
        root.setOrientation(LinearLayout.VERTICAL);

        llt = new LinearLayout(a);
        TextView label = new TextView(a);
        label.setText(R.string.CalcLblTransform);
        label.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        label.setTypeface(null, Typeface.BOLD);
        llt.addView(label, new LinearLayout.LayoutParams(-2, -1));
        // The label takes its text width, and the spinner takes the rest of the row.
        llt.addView(typeSpinner, new LinearLayout.LayoutParams(0, -1, 1.0f));
        
        root.addView(llt, new LinearLayout.LayoutParams(-1, -2));
        root.addView(schematicView, new LinearLayout.LayoutParams(-1, 0, 1.0f));
        
        // Attached last, after schematicView and the values exist, since onItemSelected uses both.
        typeSpinner.setOnItemSelectedListener(this);

        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        return root;
    }
    @Override
    public final void onConfigurationChanged(Configuration conf)
    {
        super.onConfigurationChanged(conf);
        // Both the spinner and its adapter are refreshed, the adapter with the current activity,
        // after a configuration change.
        typeSpinner.refresh();
        ((KurodaAdapter) typeSpinner.getAdapter()).refresh(getActivity());
    }
    @Override
    public final void onItemSelected(AdapterView parent, View view, int position, long id)
    {
        // Positions follow ZobelTopology order; any other position leaves the drawing unchanged.
        switch (position) {
        case 0:
            schematicView.setSchematic(parallelElements());
            break;
        case 1:
            schematicView.setSchematic(seriesElements());
            break;
        }
        // Values are re-applied after every switch because setSchematic installs a new element
        // list; both layouts show the same R, L and C.
        schematicView.setValues(buildValues(), 0);
        schematicView.invalidate();
    }
    @Override
    public final void onNothingSelected(AdapterView parent)
    {
    }
}
