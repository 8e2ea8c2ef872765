/*
 * Shows one of four DC servo circuit diagrams, picked from a drop-down or stepped through in a
 * loop with previous and next buttons. onCreateView builds a spinner over the variant labels, a
 * button row and a SchematicView, then selects the variant named by the "sub" argument. That
 * selection reaches onItemSelected, which calls the matching static builder and hands its new
 * element list to the view. getVariantLabels, variantKeys and the switch in onItemSelected share
 * one position order, so all three must change together. getSelectedKey and getSelectedLabel read
 * the spinner, so they only work after onCreateView has run.
 */
package com.garsavio.notes;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import java.util.ArrayList;

import schematic.Component;
import schematic.SchematicElement;
import schematic.Junction;
import schematic.Polyline;
import schematic.TextLabel;
import ui2.UiHelper;
import ui2.SchematicView;

/**
 * The same instance listens for spinner selection and for clicks on both toolbar buttons it
 * creates, so every UI event of this screen arrives here.
 */
public final class DcServoFragment extends DutyFragmentBase
	implements AdapterView.OnItemSelectedListener, View.OnClickListener {
// DC servo for an inverting amplifier, variant with the servo on the non-inverting input
    private static ArrayList buildInvertingZeroSchematic() {
        // Each call builds a new list mixing Component symbols, Polyline wires, Junction dots and
        // TextLabel captions. Each Polyline pairs its two arrays by index, the first giving x and
        // the second y of each vertex, and every call here gives both arrays the same length.
        ArrayList items = new ArrayList();
        items.add(new Component(200.0F, 125.0F, SchematicElement.OPAMP, "U1", 40.0F, -10.0F, TheApp.getStringById(R.string.LblOA), 40.0F, -100.0F)); // Op-Amp
        items.add(new Component(200.0F, -75.0F, SchematicElement.OPAMP, "U2", 40.0F, 15.0F, TheApp.getStringById(R.string.LblOA), 40.0F, -10.0F));
        items.add(new Component(75.0F, 150.0F, SchematicElement.RESISTOR, "R1", 0.0F, 20.0F, 0.0F, -35.0F)); // gain resistors
        items.add(new Component(275.0F, 150.0F, SchematicElement.RESISTOR, "R2", 0.0F, 20.0F, 0.0F, -35.0F));
        items.add(new Component(75.0F, 75.0F, SchematicElement.RESISTOR_VERTICAL, "R3", 20.0F, -20.0F, 20.0F, -40.0F));
        items.add(new Component(150.0F, -25.0F, SchematicElement.RESISTOR_VERTICAL, "R4", 20.0F, -20.0F, 20.0F, -40.0F));
        items.add(new Component(350.0F, -25.0F, SchematicElement.RESISTOR_VERTICAL, "R5", 20.0F, -20.0F, 20.0F, -40.0F));
        items.add(new Component(300.0F, -200.0F, SchematicElement.CAPACITOR, "C1", 0.0F, 25.0F, -10.0F, -40.0F));
        items.add(new Component(150.0F, -100.0F, SchematicElement.GROUND));
        items.add(new Polyline(new float[]{0.0F, 50.0F}, new float[]{150.0F, 150.0F})); // inputs
        // Traced by index, this wire passes through (75,100), (150,100), (150,150) and (250,150),
        // three segments joined at shared points.
        items.add(new Polyline(new float[]{75.0F, 150.0F, 150.0F, 250.0F}, new float[]{100.0F, 100.0F, 150.0F, 150.0F}));
        items.add(new Polyline(new float[]{75.0F, 75.0F, 275.0F}, new float[]{0.0F, -200.0F, -200.0F}));
        items.add(new Polyline(new float[]{75.0F, 150.0F}, new float[]{-150.0F, -150.0F}));
        items.add(new Polyline(new float[]{350.0F, 350.0F, 400.0F}, new float[]{75.0F, 150.0F, 150.0F}));
        items.add(new Polyline(new float[]{150.0F, 150.0F, 350.0F}, new float[]{50.0F, 0.0F, 0.0F}));
        items.add(new Polyline(new float[]{350.0F, 350.0F}, new float[]{-200.0F, -100.0F}));
        // Dots mark points where wires or pins meet; (150,150), for example, lies on the wire
        // added just above.
        items.add(new Junction(75.0F, -150.0F)); // junctions
        items.add(new Junction(150.0F, -100.0F));
        items.add(new Junction(150.0F, 0.0F));
        items.add(new Junction(150.0F, 100.0F));
        items.add(new Junction(150.0F, 150.0F));
        items.add(new Junction(350.0F, 150.0F));
        items.add(new Junction(350.0F, -125.0F));
        items.add(new TextLabel(0.0F, 160.0F, TheApp.getStringById(R.string.NoteSchVi))); // voltage labels
        items.add(new TextLabel(400.0F, 160.0F, TheApp.getStringById(R.string.NoteSchVo), 1));
        // Formula captions are literal text, while Vi and Vo come from string resources through
        // TheApp.
        items.add(new TextLabel(175.0F, -25.0F, "R1 || R2 = R4 || R5")); // parallel resistors
        // formatString inserts the ratio text into the NoteSchGain1 resource, so the surrounding
        // wording comes from resources and the formula stays fixed.
        items.add(new TextLabel(25.0F, -225.0F, TheApp.formatString(R.string.NoteSchGain1, "R2 / R1"))); // gain formula
        items.add(new TextLabel(25.0F, -250.0F, "T = C1 \u00D7 R3")); // time constant
        return items;
    }

// DC servo for an inverting amplifier
    private static ArrayList buildInvertingSchematic() {
        // Follows the same order as the other builders (components, wires, junctions, labels).
        // Here U2 uses an alternative op-amp symbol with an extra trailing argument, and a Vref
        // caption is added.
        ArrayList items = new ArrayList();
        items.add(new Component(200.0F, 125.0F, SchematicElement.OPAMP, "U1", 40.0F, -10.0F, TheApp.getStringById(R.string.LblOA), 40.0F, -100.0F)); // Op-Amp
        items.add(new Component(300.0F, -75.0F, SchematicElement.OP_AMP_ALT, "U2", -60.0F, -10.0F, TheApp.getStringById(R.string.LblOA), -40.0F, -100.0F, 1));
        items.add(new Component(75.0F, 150.0F, SchematicElement.RESISTOR, "R1", 0.0F, 20.0F, 0.0F, -35.0F)); // gain resistors
        items.add(new Component(275.0F, 150.0F, SchematicElement.RESISTOR, "R2", 0.0F, 20.0F, 0.0F, -35.0F));
        items.add(new Component(75.0F, 25.0F, SchematicElement.RESISTOR_VERTICAL, "R3", 20.0F, -20.0F, 20.0F, -40.0F));
        items.add(new Component(150.0F, 25.0F, SchematicElement.RESISTOR_VERTICAL, "R4", 20.0F, -20.0F, 20.0F, -40.0F));
        items.add(new Component(350.0F, 25.0F, SchematicElement.RESISTOR_VERTICAL, "R5", 20.0F, -20.0F, 20.0F, -40.0F));
        items.add(new Component(175.0F, -50.0F, SchematicElement.CAPACITOR, "C1", 0.0F, 25.0F, -10.0F, -40.0F));
        items.add(new Component(75.0F, -50.0F, SchematicElement.GROUND));
        items.add(new Polyline(new float[]{0.0F, 50.0F}, new float[]{150.0F, 150.0F})); // inputs
        items.add(new Polyline(new float[]{150.0F, 150.0F, 250.0F}, new float[]{100.0F, 150.0F, 150.0F}));
        items.add(new Polyline(new float[]{75.0F, 150.0F}, new float[]{50.0F, 50.0F}));
        items.add(new Polyline(new float[]{350.0F, 350.0F, 400.0F}, new float[]{50.0F, 150.0F, 150.0F}));
        items.add(new Polyline(new float[]{150.0F, 150.0F}, new float[]{-50.0F, -125.0F}));
        // Runs from (225,-50) to (350,-50) and then to (350,-100), where it meets the junction at
        // (350,-50) on the way.
        items.add(new Polyline(new float[]{225.0F, 350.0F, 350.0F}, new float[]{-50.0F, -50.0F, -100.0F}));
        items.add(new Polyline(new float[]{350.0F, 400.0F}, new float[]{-150.0F, -150.0F}));
        items.add(new Junction(150.0F, -50.0F)); // junctions
        items.add(new Junction(150.0F, 50.0F));
        items.add(new Junction(150.0F, 150.0F));
        items.add(new Junction(350.0F, 150.0F));
        items.add(new Junction(350.0F, 75.0F));
        items.add(new Junction(350.0F, -50.0F));
        items.add(new TextLabel(0.0F, 160.0F, TheApp.getStringById(R.string.NoteSchVi))); // voltage labels
        items.add(new TextLabel(400.0F, 160.0F, TheApp.getStringById(R.string.NoteSchVo), 1));
        // Placed at (400,-140), just beside the end of the wire at (400,-150) added above.
        items.add(new TextLabel(400.0F, -140.0F, TheApp.getStringById(R.string.NoteSchVref), 1));
        items.add(new TextLabel(25.0F, 60.0F, "R1 || R2 = R3 || R4")); // parallel resistors
        items.add(new TextLabel(25.0F, -150.0F, TheApp.formatString(R.string.NoteSchGain1, "R2 / R1"))); // gain formula
        items.add(new TextLabel(25.0F, -175.0F, "T = C1 \u00D7 R5")); // time constant
        return items;
    }

// DC servo for a non-inverting amplifier
    private static ArrayList buildNonInvertingSchematic() {
        // Uses two ground symbols, and unlike the other three builders it adds no gain or
        // time-constant captions.
        ArrayList items = new ArrayList();
        items.add(new Component(100.0F, 175.0F, SchematicElement.OPAMP, "U1", 40.0F, -10.0F, TheApp.getStringById(R.string.LblOA), 40.0F, -100.0F)); // Amplifier
        items.add(new Component(275.0F, 0.0F, SchematicElement.OPAMP_ALT, "U2", -60.0F, -10.0F, TheApp.getStringById(R.string.LblOA), -20.0F, -110.0F, 1));
        items.add(new Component(50.0F, 25.0F, SchematicElement.RESISTOR_VERTICAL, "R1", 20.0F, -20.0F, 20.0F, -40.0F));
        items.add(new Component(175.0F, 50.0F, SchematicElement.RESISTOR, "R2", 0.0F, -35.0F, 0.0F, -55.0F));
        items.add(new Component(125.0F, 25.0F, SchematicElement.RESISTOR_VERTICAL, "R3", 20.0F, -20.0F, 20.0F, -40.0F));
        items.add(new Component(325.0F, -150.0F, SchematicElement.RESISTOR_VERTICAL, "R4", -45.0F, -20.0F, -45.0F, -40.0F));
        items.add(new Component(375.0F, 50.0F, SchematicElement.RESISTOR_VERTICAL, "R5", 20.0F, -20.0F, 20.0F, -40.0F));
        items.add(new Component(375.0F, -50.0F, SchematicElement.RESISTOR_VERTICAL, "R6", 20.0F, -20.0F, 20.0F, -40.0F));
        items.add(new Component(150.0F, -125.0F, SchematicElement.CAPACITOR, "C1", -20.0F, 10.0F, -10.0F, -40.0F));
        items.add(new Component(50.0F, -50.0F, SchematicElement.GROUND));
        items.add(new Component(375.0F, -125.0F, SchematicElement.GROUND));
        items.add(new Polyline(new float[]{0.0F, 50.0F}, new float[]{150.0F, 150.0F})); // inputs
        items.add(new Polyline(new float[]{50.0F, 50.0F, 150.0F}, new float[]{100.0F, 50.0F, 50.0F}));
        items.add(new Polyline(new float[]{250.0F, 250.0F, 425.0F}, new float[]{50.0F, 150.0F, 150.0F}));
        items.add(new Polyline(new float[]{125.0F, 125.0F}, new float[]{-50.0F, -125.0F}));
        items.add(new Polyline(new float[]{200.0F, 325.0F, 325.0F}, new float[]{-125.0F, -125.0F, -75.0F}));
        items.add(new Polyline(new float[]{325.0F, 375.0F}, new float[]{-25.0F, -25.0F}));
        items.add(new Polyline(new float[]{375.0F, 375.0F}, new float[]{75.0F, 150.0F}));
        items.add(new Polyline(new float[]{325.0F, 400.0F}, new float[]{-225.0F, -225.0F}));
        items.add(new Junction(50.0F, 50.0F)); // junctions
        items.add(new Junction(125.0F, 50.0F));
        items.add(new Junction(125.0F, -50.0F));
        items.add(new Junction(250.0F, 125.0F));
        items.add(new Junction(325.0F, -125.0F));
        items.add(new Junction(375.0F, 150.0F));
        items.add(new Junction(375.0F, -25.0F));
        items.add(new TextLabel(0.0F, 160.0F, TheApp.getStringById(R.string.NoteSchVi))); // voltage labels
        items.add(new TextLabel(425.0F, 160.0F, TheApp.getStringById(R.string.NoteSchVo), 1));
        items.add(new TextLabel(400.0F, -215.0F, TheApp.getStringById(R.string.NoteSchVref), 1));
        return items;
    }

// DC servo for a non-inverting amplifier, variant with two capacitors
    private static ArrayList buildNonInvertingTwoCapSchematic() {
        // Shares the amplifier, R1 to R5, C1, every wire and every junction coordinate with
        // buildNonInvertingSchematic. It puts capacitor C2 at (375,-50) where that drawing has R6,
        // moves the second ground from y -125 to -100, and adds gain and time-constant captions.
        ArrayList items = new ArrayList();
        items.add(new Component(100.0F, 175.0F, SchematicElement.OPAMP, "U1", 40.0F, -10.0F, TheApp.getStringById(R.string.LblOA), 40.0F, -100.0F)); // Amplifier
        items.add(new Component(275.0F, 0.0F, SchematicElement.OPAMP_ALT, "U2", -60.0F, -10.0F, TheApp.getStringById(R.string.LblOA), -20.0F, -110.0F, 1));
        items.add(new Component(50.0F, 25.0F, SchematicElement.RESISTOR_VERTICAL, "R1", 20.0F, -20.0F, 20.0F, -40.0F));
        items.add(new Component(175.0F, 50.0F, SchematicElement.RESISTOR, "R2", 0.0F, -35.0F, 0.0F, -55.0F));
        items.add(new Component(125.0F, 25.0F, SchematicElement.RESISTOR_VERTICAL, "R3", 20.0F, -20.0F, 20.0F, -40.0F));
        items.add(new Component(325.0F, -150.0F, SchematicElement.RESISTOR_VERTICAL, "R4", -45.0F, -20.0F, -45.0F, -40.0F));
        items.add(new Component(375.0F, 50.0F, SchematicElement.RESISTOR_VERTICAL, "R5", 20.0F, -20.0F, 20.0F, -40.0F));
        items.add(new Component(150.0F, -125.0F, SchematicElement.CAPACITOR, "C1", -20.0F, 10.0F, -10.0F, -40.0F));
        items.add(new Component(375.0F, -50.0F, SchematicElement.CAPACITOR_VERTICAL, "C2", 10.0F, 0.0F, 10.0F, -40.0F));
        items.add(new Component(50.0F, -50.0F, SchematicElement.GROUND));
        items.add(new Component(375.0F, -100.0F, SchematicElement.GROUND));
        items.add(new Polyline(new float[]{0.0F, 50.0F}, new float[]{150.0F, 150.0F})); // inputs
        items.add(new Polyline(new float[]{50.0F, 50.0F, 150.0F}, new float[]{100.0F, 50.0F, 50.0F}));
        items.add(new Polyline(new float[]{250.0F, 250.0F, 425.0F}, new float[]{50.0F, 150.0F, 150.0F}));
        items.add(new Polyline(new float[]{125.0F, 125.0F}, new float[]{-50.0F, -125.0F}));
        items.add(new Polyline(new float[]{200.0F, 325.0F, 325.0F}, new float[]{-125.0F, -125.0F, -75.0F}));
        items.add(new Polyline(new float[]{325.0F, 375.0F}, new float[]{-25.0F, -25.0F}));
        items.add(new Polyline(new float[]{375.0F, 375.0F}, new float[]{75.0F, 150.0F}));
        items.add(new Polyline(new float[]{325.0F, 400.0F}, new float[]{-225.0F, -225.0F}));
        items.add(new Junction(50.0F, 50.0F)); // junctions
        items.add(new Junction(125.0F, 50.0F));
        items.add(new Junction(125.0F, -50.0F));
        items.add(new Junction(250.0F, 125.0F));
        items.add(new Junction(325.0F, -125.0F));
        items.add(new Junction(375.0F, 150.0F));
        items.add(new Junction(375.0F, -25.0F));
        items.add(new TextLabel(0.0F, 160.0F, TheApp.getStringById(R.string.NoteSchVi))); // voltage labels
        items.add(new TextLabel(425.0F, 160.0F, TheApp.getStringById(R.string.NoteSchVo), 1));
        items.add(new TextLabel(400.0F, -215.0F, TheApp.getStringById(R.string.NoteSchVref), 1));
        // The non-inverting gain text adds 1 to the ratio, whereas the inverting drawings pass
        // only "R2 / R1".
        items.add(new TextLabel(25.0F, -200.0F, TheApp.formatString(R.string.NoteSchGain1, "R2 / R1 + 1"))); // gain formula
        items.add(new TextLabel(25.0F, -225.0F, "T = C1 \u00D7 R4 = C2 \u00D7 R5")); // time constants
        return items;
    }

    /**
     * Static, so the labels can be read without a fragment instance. Entry i is shown at spinner
     * position i, so it must describe the circuit built for case i in onItemSelected and the key
     * variantKeys[i].
     */
    static String[] getVariantLabels() {
        return new String[]{ // keep in line with variantKeys below
                TheApp.getStringById(R.string.NoteDCServoInvAmp),
                TheApp.getStringById(R.string.NoteDCServoInvAmpZero),
                TheApp.getStringById(R.string.NoteDCServoNonInvAmp2C),
                TheApp.getStringById(R.string.NoteDCServoNonInvAmp)};
    }

    /**
     * Indexed by spinner position. For example, position 2 yields "noninv2c", the same position
     * that builds the two-capacitor drawing in onItemSelected.
     */
    private static final String[] variantKeys = {
            "inv", "invz", "noninv2c", "noninv"};
    /**
     * Assigned in onCreateView and null until then, so getSelectedKey, getSelectedLabel and
     * onClick depend on the view having been created.
     */
    private Spinner variantSpinner = null;
    private SchematicView schematicView;

    @Override
    final String getSelectedKey() {
        // Relies on the spinner having a selection whose position lies within the four entries of
        // variantKeys.
        return variantKeys[variantSpinner.getSelectedItemPosition()];
    }

    @Override
    final String getSelectedLabel() {
        // The cast relies on DutyAdapter returning the label String it was given for each
        // position.
        return (String) variantSpinner.getSelectedItem();
    }

    @Override
    public void onClick(View view) {
        int index;
        // A button is recognised by comparing the view id with the icon resource id passed to
        // createToolbarButton in onCreateView; any other id returns without touching the
        // selection.
        int id = view.getId();
        if (R.drawable.ico_wizard_prev == id) {
            // Wraps around: with four variants, previous from position 0 gives -1, which becomes
            // 3.
            index = variantSpinner.getSelectedItemPosition() - 1;
            if (index < 0)
                index = variantSpinner.getCount() - 1;
        } else if (R.drawable.ico_wizard_next == id) {
            // Next from position 3 gives 4, equal to the count, which becomes 0.
            index = variantSpinner.getSelectedItemPosition() + 1;
            if (index >= variantSpinner.getCount())
                index = 0;
        } else
            return;
        // A changed spinner selection leads to onItemSelected, which redraws the schematic; false
        // asks for no animation.
        variantSpinner.setSelection(index, false);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The hosting activity serves as context for every view built here, so the fragment must
        // be attached.
        Activity context = getActivity();
        Spinner s = new Spinner(context);
        variantSpinner = s;
        // Kept in a local so that positionOf can turn the "sub" argument into a position at the
        // end.
        final DutyAdapter dutyAdapter = new DutyAdapter(context, getVariantLabels());
        s.setAdapter(dutyAdapter);
        schematicView = new SchematicView(context, null, false);
        LinearLayout l = new LinearLayout(context);
        l.setOrientation(LinearLayout.VERTICAL);
        LinearLayout b = new LinearLayout(context);
        // Width 0 with weight 1 gives the spinner whatever row width the two buttons leave.
        b.addView(s, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        b.addView(UiHelper.createToolbarButton(context, R.drawable.ico_wizard_prev, this));
        b.addView(UiHelper.createToolbarButton(context, R.drawable.ico_wizard_next, this));
        l.addView(b, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Height 0 with weight 1 lets the schematic fill all the height below the toolbar row.
        l.addView(schematicView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        // The listener is attached before the selection below, so the initial variant is also
        // drawn through onItemSelected.
        s.setOnItemSelectedListener(this);
        // getArguments must be non-null; positionOf maps the "sub" key to its position in the
        // label list.
        s.setSelection(dutyAdapter.positionOf(getArguments().getString("sub")));
        return l;
    }

    @Override
    public final void onItemSelected(AdapterView parent, View view, int position, long id) {
        ArrayList schematic;
        // Cases follow getVariantLabels order, not the order of the builders in this class; case
        // 1, for example, builds the zero variant, whose builder comes first.
        switch (position) {
            case 0:
                schematic = buildInvertingSchematic();
                break;
            case 1:
                schematic = buildInvertingZeroSchematic();
                break;
            case 2:
                schematic = buildNonInvertingTwoCapSchematic();
                break;
            case 3:
                schematic = buildNonInvertingSchematic();
                break;
            default:
                // Any other position keeps the drawing already shown.
                return;
        }
        // Each selection hands the view a new list, so drawings never share element objects.
        schematicView.setSchematic(schematic);
    }

    /**
     * Nothing to do: the last drawing stays on screen.
     */
    @Override
    public final void onNothingSelected(AdapterView adapterView) {
    }
}
