/*
 * Shows one of four wiring-note schematics, chosen with a spinner or stepped through with previous
 * and next toolbar buttons. onCreateView builds the whole layout in code and sets the first
 * selection from the "sub" argument. Every selection change reaches onItemSelected, which maps the
 * spinner position to one of four static builders and hands the fresh element list to the
 * SchematicView. The spinner position is the one index shared by subKeys, the label array from
 * getConnectionLabels and the switch in onItemSelected, so all three must keep the same order. Two
 * helpers append a transformer outline and a coil around a centre point for the shield comparison
 * drawing.
 */
package com.garsavio.notes;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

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

import calc2.UnitFormatter;
import schematic.Component;
import schematic.Ellipse;
import schematic.Junction;
import schematic.Polyline;
import schematic.SchematicElement;
import schematic.TextLabel;
import ui2.SchematicView;
import ui2.UiHelper;

import java.util.ArrayList;

public final class SchematicNoteFragment extends DutyFragmentBase implements AdapterView.OnItemSelectedListener, View.OnClickListener
{
    /**
     * Keys reported by getSelectedKey, indexed by spinner position; entry i must describe the same
     * schematic as label i in getConnectionLabels and case i in onItemSelected, or the key, label
     * and drawing will disagree.
     */
    private static final String[] subKeys = {"shield", "unbaltobal", "symtounbal", "baltounbal"};
    /**
     * Stays null until onCreateView runs, so getSelectedKey, getSelectedLabel and onClick all
     * depend on the view having been created first.
     */
    private Spinner typeSpinner = null;
    /**
     * Set once in onCreateView and then refilled by onItemSelected on each selection change.
     */
    private SchematicView schematicView;

    /**
     * Builds a new array of localized labels on each call, in the same order as subKeys, so an
     * adapter built from it yields positions 0 to 3 that match the cases in onItemSelected.
     */
    static String[] getConnectionLabels()
    {
        String[] connLabels = {
                TheApp.getStringById(R.string.NoteConnMagneticShield),
                TheApp.getStringById(R.string.NoteConnUnbalOutBalIn),
                TheApp.getStringById(R.string.NoteConnSymOutUnbalIn),
                TheApp.getStringById(R.string.NoteConnBalOutUnbalIn)
        };
        return connLabels;
    }

    /**
     * Turns the current spinner position into its stable key, e.g. position 2 gives "symtounbal";
     * it would go out of bounds if the adapter ever held more items than subKeys.
     */
    @Override
    final String getSelectedKey()
    {
        return subKeys[typeSpinner.getSelectedItemPosition()];
    }

    /**
     * Returns the adapter item at the current position; the cast holds only while the adapter's
     * items are the Strings from getConnectionLabels.
     */
    @Override
    final String getSelectedLabel()
    {
        return (String) typeSpinner.getSelectedItem();
    }

    /**
     * The cases compare the clicked view's id with drawable ids, so they match only when the
     * toolbar buttons made in onCreateView carry the id of their icon; any other view id falls
     * through and does nothing.
     */
    @Override
    public void onClick(final View v)
    {
        switch (v.getId())
        {
            // Previous button: step back one entry and wrap from the first entry to the last.
            case R.drawable.ico_wizard_prev:
            {
                int currentSub = typeSpinner.getSelectedItemPosition() - 1;
                // With 4 entries, going back from position 0 gives -1, which wraps to 3; from 2 it
                // gives 1 with no wrap.
                if (currentSub < 0)
                    currentSub = typeSpinner.getCount() - 1;
                // The false argument changes the selection without animating; the selection
                // listener still reports the new position, and that redraws the schematic.
                typeSpinner.setSelection(currentSub, false);
            }
            break;
            // Next button: step forward one entry and wrap from the last entry to the first.
            case R.drawable.ico_wizard_next:
            {
                int currentSub = typeSpinner.getSelectedItemPosition() + 1;
                // With 4 entries, going forward from position 3 gives 4, which is not below the
                // count and wraps to 0.
                if (currentSub >= typeSpinner.getCount())
                    currentSub = 0;
                typeSpinner.setSelection(currentSub, false);
            }
            break;
        }
    }

    /**
     * Builds the UI in code: a toolbar row holding the spinner and two step buttons, with the
     * schematic view below it. Both fields are set here, so this must run before any other member
     * that reads them.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final Activity activity = getActivity();

        // The spinner goes into the field and into a local at the same time, so later handlers can
        // reach the same instance that this method lays out.
        final Spinner sp = typeSpinner = new Spinner(activity);
        final DutyAdapter adapter = new DutyAdapter(activity, getConnectionLabels());
        sp.setAdapter(adapter);
        final SchematicView sv = this.schematicView = new SchematicView(activity, null, true);
        final LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout line = new LinearLayout(activity);
        // Zero width with weight 1 lets the spinner take whatever width the two fixed buttons
        // leave in the row.
        line.addView(sp, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1.0f));
        // This fragment is the click listener for both buttons; onClick tells them apart by their
        // view ids.
        line.addView(UiHelper.createToolbarButton(activity, R.drawable.ico_wizard_prev, this));
        line.addView(UiHelper.createToolbarButton(activity, R.drawable.ico_wizard_next, this));
        layout.addView(line, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // Zero height with weight 1 makes the schematic view fill all the vertical space below the
        // toolbar row.
        layout.addView(sv, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1.0f));
        // The listener is attached before the first selection is set, so that selection also
        // reaches onItemSelected, which is the only place the schematic view gets its content.
        sp.setOnItemSelectedListener(this);
        // Requires the fragment to have been given an arguments Bundle, because getArguments is
        // dereferenced directly; the "sub" value is looked up among the adapter's entries to pick
        // the starting position.
        sp.setSelection(adapter.positionOf(getArguments().getString("sub")));
        return layout;
    }

    /**
     * Chooses the builder by position in the same order as subKeys and the labels, e.g. position 1
     * builds the unbalanced-to-balanced drawing. Each call builds a new list, so no elements are
     * shared between selections.
     */
    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        ArrayList schematic;
        switch (position)
        {
            case 0:
                schematic = buildShieldSchematic();
                break;
            case 1:
                schematic = buildUnbalToBalSchematic();
                break;
            case 2:
                schematic = buildSymToUnbalSchematic();
                break;
            case 3:
                schematic = buildBalToUnbalSchematic();
                break;
            // A position outside 0 to 3 leaves the view showing whatever schematic it already had.
            default:
                return;
        }
        // Hands the whole newly built list to the view in place of the previous one.
        schematicView.setSchematic(schematic);
    }

    /**
     * Nothing to do here: the last schematic simply stays on screen.
     */
    @Override
    public final void onNothingSelected(AdapterView<?> parent)
    {
    }

    /**
     * Draws the unbalanced output driving the balanced input: the op-amp stage on the left, the
     * input element on the right and a cable picture with terminals above them. Each Polyline here
     * gets its x coordinates and its y coordinates as two arrays of equal length, and Junction
     * dots mark the points where wires meet.
     */
    private static ArrayList buildUnbalToBalSchematic()
    {
        ArrayList schematic = new ArrayList();

        //--- OpAmp:
        schematic.add(new Component(50, 400, SchematicElement.OPAMP, "U1", 40, -10, "OpAmp", 40, -100));
        // Two horizontal resistors stacked 100 apart (y 350 and 250), each with a wire from x 300
        // to 350 at its own height.
        schematic.add(new Component(225, 350, SchematicElement.RESISTOR, "Zout", 0, 20, 0, -35));
        schematic.add(new Component(225, 250, SchematicElement.RESISTOR, "Zgnd", 0, 20, 0, -35));
        schematic.add(new Component(200, 250, SchematicElement.GROUND));
        schematic.add(new Polyline(new float[]{300, 350}, new float[]{350, 350}));
        schematic.add(new Polyline(new float[]{300, 350}, new float[]{250, 250}));
        // The dots at x 350 sit at the right-hand ends of the wires at y 250 and 350.
        schematic.add(new Junction(350, 250));
        schematic.add(new Junction(350, 350));

        //--- RG:
        schematic.add(new Component(450, 350, SchematicElement.TRANSFORMER, "L1", 10, 10, 0, -125));
        // The three wires from x 375 to 425 at y 350, 250 and 225 reach the input element, and the
        // lowest one lines up with the chassis ground at y 225.
        schematic.add(new Component(425, 225, SchematicElement.CHASSIS_GROUND));
        schematic.add(new Polyline(new float[]{375, 425}, new float[]{350, 350}));
        schematic.add(new Polyline(new float[]{375, 425}, new float[]{250, 250}));
        schematic.add(new Polyline(new float[]{375, 425}, new float[]{225, 225}));
        schematic.add(new Junction(375, 225));
        schematic.add(new Junction(375, 250));
        schematic.add(new Junction(375, 350));

        //--- Cable:
        schematic.add(new Ellipse(375, 50, 5, 0, 360, SchematicElement.WIRE));
        schematic.add(new Ellipse(375, 75, 5, 0, 360, SchematicElement.WIRE));
        schematic.add(new Ellipse(375, 100, 5, 0, 360, SchematicElement.WIRE));
        // Together with the horizontal wires at y 50 and 125 below, these two vertical lines close
        // a box from x 225 to 325 and y 50 to 125; the shield label at x 275 is centred over it.
        schematic.add(new Polyline(SchematicElement.WIRE, 0.1f, new float[]{225, 225}, new float[]{50, 125}));
        schematic.add(new Polyline(SchematicElement.WIRE, 0.1f, new float[]{325, 325}, new float[]{50, 125}));
        schematic.add(new Ellipse(110, 100, 10, 90, 180, SchematicElement.WIRE));
        schematic.add(new Polyline(SchematicElement.WIRE, new float[]{110, 150, 150, 110}, new float[]{110, 110, 90, 90}));
        // Closed rectangle from x 125 to 175 and y 50 to 150; the output label at (125, 160) sits
        // just above its top edge.
        schematic.add(new Polyline(SchematicElement.WIRE, new float[]{125, 125, 175, 175, 125}, new float[]{50, 150, 150, 50, 50}));
        schematic.add(new Polyline(SchematicElement.WIRE, new float[]{225, 325}, new float[]{50, 50}));
        schematic.add(new Polyline(SchematicElement.WIRE, new float[]{225, 325}, new float[]{125, 125}));
        // Three wires run to the terminals at x 375: at y 100 from x 150, at y 75 from the
        // rectangle's right edge at 175, and at y 50 from the box edge at 325; the dots mark where
        // each one starts.
        schematic.add(new Polyline(new float[]{150, 375}, new float[]{100, 100}));
        schematic.add(new Polyline(new float[]{175, 375}, new float[]{75, 75}));
        schematic.add(new Polyline(new float[]{325, 375}, new float[]{50, 50}));
        schematic.add(new Junction(150, 100));
        schematic.add(new Junction(175, 75));
        schematic.add(new Junction(325, 50));

        schematic.add(new TextLabel(125, 160, TheApp.getStringById(R.string.NoteSchOutput)));
        schematic.add(new TextLabel(385, 125, TheApp.getStringById(R.string.NoteSchInput)));
        schematic.add(new TextLabel(275, 135, TheApp.getStringById(R.string.NoteSchShield), 2));
        schematic.add(new TextLabel(385, 100, TheApp.getStringById(R.string.NoteSchHot), 8));
        schematic.add(new TextLabel(385, 75, TheApp.getStringById(R.string.NoteSchCold), 8));
        schematic.add(new TextLabel(385, 50, TheApp.getStringById(R.string.NoteSchGnd), 8));

        return schematic;
    }

    /**
     * Builds eleven comparison blocks with one shared layout. Blocks 1 to 6 form a left column
     * (resistors at x 25 and 325) and blocks 7 to 11 a right column shifted 400 to the right.
     * Block n in a column is centred at y = 100 + 200 times its row index, e.g. block 3 at y 500.
     * In each block the resistors sit at centre + 25 and the chassis grounds and the dB label at
     * centre - 50. Moving a block means shifting every coordinate in it together, because the
     * wires are hard-coded to the helpers' edges at x ± 75 and y ± 25.
     */
    private static ArrayList buildShieldSchematic()
    {
        ArrayList schematic = new ArrayList();
        //--- 1th block:
        schematic.add(new Component(25, 125, SchematicElement.RESISTOR_VERTICAL, "R", 20, -20, "100", 20, -40));
        schematic.add(new Component(325, 125, SchematicElement.RESISTOR_VERTICAL, "R", 20, -20, "1 M", 20, -40));
        // With x = 175 the coil spans x 100 to 250, which is exactly where the wires on both sides
        // begin.
        addInductorCoil(schematic, 175, 100);
        // From the coil's right end at x 250 the two wires fan out to the resistor column at x
        // 325, one to y 150 and one to y 50.
        schematic.add(new Polyline(new float[]{250, 300, 325}, new float[]{100, 150, 150}));
        schematic.add(new Polyline(new float[]{250, 300, 325}, new float[]{100, 50, 50}));
        // The transformer outline at the same centre spans x 100 to 250 and y 75 to 125, so the
        // dots at (100, 75) and (250, 75) sit on its lower edge.
        addTransformerSymbol(schematic, 175, 100);
        schematic.add(new Component(25, 50, SchematicElement.CHASSIS_GROUND));
        schematic.add(new Component(325, 50, SchematicElement.CHASSIS_GROUND));
        schematic.add(new Polyline(new float[]{25, 50, 100}, new float[]{150, 150, 100}));
        schematic.add(new Polyline(new float[]{25, 50, 100}, new float[]{50, 50, 100}));
        schematic.add(new Polyline(new float[]{25, 75, 100}, new float[]{50, 50, 75}));
        schematic.add(new Polyline(new float[]{250, 275, 325}, new float[]{75, 50, 50}));
        schematic.add(new Junction(25, 50));
        schematic.add(new Junction(100, 75));
        schematic.add(new Junction(250, 75));
        schematic.add(new Junction(325, 50));
        // formatDb turns the block's number into the dB text shown 50 below the centre.
        schematic.add(new TextLabel(175, 50, UnitFormatter.formatDb(28), 2));
        //--- 2nd block:
        schematic.add(new Component(25, 325, SchematicElement.RESISTOR_VERTICAL, "R", 20, -20, "100", 20, -40));
        schematic.add(new Component(325, 325, SchematicElement.RESISTOR_VERTICAL, "R", 20, -20, "1 M", 20, -40));
        schematic.add(new Polyline(new float[]{100, 250, 300, 325}, new float[]{300, 300, 350, 350}));
        addTransformerSymbol(schematic, 175, 300);
        schematic.add(new Component(25, 250, SchematicElement.CHASSIS_GROUND));
        schematic.add(new Component(325, 250, SchematicElement.CHASSIS_GROUND));
        schematic.add(new Polyline(new float[]{25, 50, 100}, new float[]{350, 350, 300}));
        schematic.add(new Polyline(new float[]{25, 75, 100}, new float[]{250, 250, 275}));
        schematic.add(new Polyline(new float[]{250, 275, 325}, new float[]{275, 250, 250}));
        schematic.add(new Junction(25, 250));
        schematic.add(new Junction(100, 275));
        schematic.add(new Junction(250, 275));
        schematic.add(new Junction(325, 250));
        schematic.add(new TextLabel(175, 250, UnitFormatter.formatDb(27), 2));
        //--- 3rd block:
        schematic.add(new Component(25, 525, SchematicElement.RESISTOR_VERTICAL, "R", 20, -20, "100", 20, -40));
        schematic.add(new Component(325, 525, SchematicElement.RESISTOR_VERTICAL, "R", 20, -20, "1 M", 20, -40));
        // Block 3 draws both coil and outline again, but in this block only the right-hand lower
        // edge point at (250, 475) gets a dot.
        addInductorCoil(schematic, 175, 500);
        schematic.add(new Polyline(new float[]{250, 300, 325}, new float[]{500, 550, 550}));
        schematic.add(new Polyline(new float[]{250, 300, 325}, new float[]{500, 450, 450}));
        addTransformerSymbol(schematic, 175, 500);
        schematic.add(new Component(25, 450, SchematicElement.CHASSIS_GROUND));
        schematic.add(new Component(325, 450, SchematicElement.CHASSIS_GROUND));
        schematic.add(new Polyline(new float[]{25, 50, 100}, new float[]{550, 550, 500}));
        schematic.add(new Polyline(new float[]{25, 50, 100}, new float[]{450, 450, 500}));
        schematic.add(new Polyline(new float[]{250, 275, 325}, new float[]{475, 450, 450}));
        schematic.add(new Junction(25, 450));
        schematic.add(new Junction(250, 475));
        schematic.add(new Junction(325, 450));
        schematic.add(new TextLabel(175, 450, UnitFormatter.formatDb(13), 2));
        //--- 4th block:
        schematic.add(new Component(25, 725, SchematicElement.RESISTOR_VERTICAL, "R", 20, -20, "100", 20, -40));
        schematic.add(new Component(325, 725, SchematicElement.RESISTOR_VERTICAL, "R", 20, -20, "1 M", 20, -40));
        // Block 4 has the coil only, with both ends fanning out to resistors and grounds on each
        // side and no outline.
        addInductorCoil(schematic, 175, 700);
        schematic.add(new Component(25, 650, SchematicElement.CHASSIS_GROUND));
        schematic.add(new Component(325, 650, SchematicElement.CHASSIS_GROUND));
        schematic.add(new Polyline(new float[]{25, 50, 100}, new float[]{750, 750, 700}));
        schematic.add(new Polyline(new float[]{25, 50, 100}, new float[]{650, 650, 700}));
        schematic.add(new Polyline(new float[]{250, 300, 325}, new float[]{700, 750, 750}));
        schematic.add(new Polyline(new float[]{250, 300, 325}, new float[]{700, 650, 650}));
        schematic.add(new Junction(25, 650));
        schematic.add(new Junction(325, 650));
        schematic.add(new TextLabel(175, 650, UnitFormatter.formatDb(13), 2));
        //--- 5th block:
        schematic.add(new Component(25, 925, SchematicElement.RESISTOR_VERTICAL, "R", 20, -20, "100", 20, -40));
        schematic.add(new Component(325, 925, SchematicElement.RESISTOR_VERTICAL, "R", 20, -20, "1 M", 20, -40));
        // Block 5 is like block 2 with one ground link fewer on the left.
        schematic.add(new Polyline(new float[]{100, 250, 300, 325}, new float[]{900, 900, 950, 950}));
        addTransformerSymbol(schematic, 175, 900);
        schematic.add(new Component(25, 850, SchematicElement.CHASSIS_GROUND));
        schematic.add(new Component(325, 850, SchematicElement.CHASSIS_GROUND));
        schematic.add(new Polyline(new float[]{25, 50, 100}, new float[]{950, 950, 900}));
        schematic.add(new Polyline(new float[]{250, 275, 325}, new float[]{875, 850, 850}));
        schematic.add(new Junction(250, 875));
        schematic.add(new Junction(325, 850));
        schematic.add(new TextLabel(175, 850, UnitFormatter.formatDb(0), 2));
        //--- 6th block:
        schematic.add(new Component(25, 1125, SchematicElement.RESISTOR_VERTICAL, "R", 20, -20, "100", 20, -40));
        schematic.add(new Component(325, 1125, SchematicElement.RESISTOR_VERTICAL, "R", 20, -20, "1 M", 20, -40));
        // Block 6 keeps only the straight wire and the outline, and adds a second label 25 below
        // the dB text.
        schematic.add(new Polyline(new float[]{100, 250, 300, 325}, new float[]{1100, 1100, 1150, 1150}));
        addTransformerSymbol(schematic, 175, 1100);
        schematic.add(new Component(25, 1050, SchematicElement.CHASSIS_GROUND));
        schematic.add(new Component(325, 1050, SchematicElement.CHASSIS_GROUND));
        schematic.add(new Polyline(new float[]{25, 50, 100}, new float[]{1150, 1150, 1100}));
        schematic.add(new TextLabel(175, 1050, UnitFormatter.formatDb(0), 2));
        schematic.add(new TextLabel(175, 1025, TheApp.getStringById(R.string.NoteTxtConnRef), 2));

        //--- 7th block:
        schematic.add(new Component(425, 325, SchematicElement.RESISTOR_VERTICAL, "R", 20, -20, "100", 20, -40));
        schematic.add(new Component(725, 325, SchematicElement.RESISTOR_VERTICAL, "R", 20, -20, "1 M", 20, -40));
        schematic.add(new Polyline(new float[]{500, 650, 700, 725}, new float[]{300, 300, 350, 350}));
        addTransformerSymbol(schematic, 575, 300);
        schematic.add(new Component(725, 250, SchematicElement.CHASSIS_GROUND));
        schematic.add(new Polyline(new float[]{425, 450, 500}, new float[]{350, 350, 300}));
        schematic.add(new Polyline(new float[]{425, 475, 500}, new float[]{250, 250, 275}));
        schematic.add(new Polyline(new float[]{650, 675, 725}, new float[]{275, 250, 250}));
        schematic.add(new Junction(500, 275));
        schematic.add(new Junction(650, 275));
        schematic.add(new Junction(725, 250));
        schematic.add(new TextLabel(575, 250, UnitFormatter.formatDb(80), 2));
        //--- 8th block:
        schematic.add(new Component(425, 525, SchematicElement.RESISTOR_VERTICAL, "R", 20, -20, "100", 20, -40));
        schematic.add(new Component(725, 525, SchematicElement.RESISTOR_VERTICAL, "R", 20, -20, "1 M", 20, -40));
        addInductorCoil(schematic, 575, 500);
        schematic.add(new Polyline(new float[]{650, 700, 725}, new float[]{500, 550, 550}));
        schematic.add(new Polyline(new float[]{650, 700, 725}, new float[]{500, 450, 450}));
        addTransformerSymbol(schematic, 575, 500);
        schematic.add(new Component(725, 450, SchematicElement.CHASSIS_GROUND));
        schematic.add(new Polyline(new float[]{425, 450, 500}, new float[]{550, 550, 500}));
        // This wire leaves the outline's lower edge at (500, 475), loops round through x 425 and
        // comes back to the coil end at (500, 500).
        schematic.add(new Polyline(new float[]{500, 450, 425, 425, 450, 500}, new float[]{475, 425, 425, 450, 450, 500}));
        schematic.add(new Polyline(new float[]{650, 675, 725}, new float[]{475, 450, 450}));
        schematic.add(new Junction(425, 450));
        schematic.add(new Junction(500, 475));
        schematic.add(new Junction(650, 475));
        schematic.add(new Junction(725, 450));
        schematic.add(new TextLabel(575, 450, UnitFormatter.formatDb(77), 2));
        //--- 9th block:
        schematic.add(new Component(425, 725, SchematicElement.RESISTOR_VERTICAL, "R", 20, -20, "100", 20, -40));
        schematic.add(new Component(725, 725, SchematicElement.RESISTOR_VERTICAL, "R", 20, -20, "1 M", 20, -40));
        addInductorCoil(schematic, 575, 700);
        schematic.add(new Polyline(new float[]{650, 700, 725}, new float[]{700, 750, 750}));
        schematic.add(new Polyline(new float[]{650, 700, 725}, new float[]{700, 650, 650}));
        addTransformerSymbol(schematic, 575, 700);
        schematic.add(new Component(725, 650, SchematicElement.CHASSIS_GROUND));
        schematic.add(new Polyline(new float[]{425, 450, 500}, new float[]{750, 750, 700}));
        schematic.add(new Polyline(new float[]{425, 450, 500}, new float[]{650, 650, 700}));
        schematic.add(new Polyline(new float[]{650, 675, 725}, new float[]{675, 650, 650}));
        schematic.add(new Junction(650, 675));
        schematic.add(new Junction(725, 650));
        schematic.add(new TextLabel(575, 650, UnitFormatter.formatDb(70), 2));
        //--- 10th block:
        schematic.add(new Component(425, 925, SchematicElement.RESISTOR_VERTICAL, "R", 20, -20, "100", 20, -40));
        schematic.add(new Component(725, 925, SchematicElement.RESISTOR_VERTICAL, "R", 20, -20, "1 M", 20, -40));
        addInductorCoil(schematic, 575, 900);
        schematic.add(new Polyline(new float[]{650, 700, 725}, new float[]{900, 950, 950}));
        schematic.add(new Polyline(new float[]{650, 700, 725}, new float[]{900, 850, 850}));
        addTransformerSymbol(schematic, 575, 900);
        // Block 10 also puts a chassis ground on the outline's left lower point at (500, 875),
        // which the dot at the same spot marks.
        schematic.add(new Component(500, 875, SchematicElement.CHASSIS_GROUND));
        schematic.add(new Component(725, 850, SchematicElement.CHASSIS_GROUND));
        schematic.add(new Polyline(new float[]{425, 450, 500}, new float[]{950, 950, 900}));
        schematic.add(new Polyline(new float[]{425, 450, 500}, new float[]{850, 850, 900}));
        schematic.add(new Polyline(new float[]{650, 675, 725}, new float[]{875, 850, 850}));
        schematic.add(new Junction(500, 875));
        schematic.add(new Junction(650, 875));
        schematic.add(new Junction(725, 850));
        schematic.add(new TextLabel(575, 850, UnitFormatter.formatDb(63), 2));
        //--- 11th block:
        schematic.add(new Component(425, 1125, SchematicElement.RESISTOR_VERTICAL, "R", 20, -20, "100", 20, -40));
        schematic.add(new Component(725, 1125, SchematicElement.RESISTOR_VERTICAL, "R", 20, -20, "1 M", 20, -40));
        // Block 11 repeats block 4's coil-only layout, shifted into the right column.
        addInductorCoil(schematic, 575, 1100);
        schematic.add(new Component(725, 1050, SchematicElement.CHASSIS_GROUND));
        schematic.add(new Polyline(new float[]{425, 450, 500}, new float[]{1150, 1150, 1100}));
        schematic.add(new Polyline(new float[]{425, 450, 500}, new float[]{1050, 1050, 1100}));
        schematic.add(new Polyline(new float[]{650, 700, 725}, new float[]{1100, 1150, 1150}));
        schematic.add(new Polyline(new float[]{650, 700, 725}, new float[]{1100, 1050, 1050}));
        schematic.add(new Junction(725, 1050));
        schematic.add(new TextLabel(575, 1050, UnitFormatter.formatDb(55), 2));

        //--- LegendLabels
        schematic.add(new TextLabel(575, 125, TheApp.getStringById(R.string.NoteTxtConnShield), 2));
        schematic.add(new TextLabel(575, 75, TheApp.getStringById(R.string.NoteTxtConnTwistM), 2));
        schematic.add(new TextLabel(575, 50, TheApp.getStringById(R.string.NoteTxtConnTwistFt), 2));

        return schematic;
    }

    /**
     * Draws the balanced output driving the unbalanced input, mirrored from the other direction:
     * the source element on the left, the mirrored op-amp in the middle and the cable with a
     * connector on the right. buildSymToUnbalSchematic shares most coordinates with this method,
     * so a layout change here usually belongs there too.
     */
    private static ArrayList buildBalToUnbalSchematic()
    {
        ArrayList schematic = new ArrayList();

        //--- RG:
        schematic.add(new Component(50, 450, SchematicElement.TRANSFORMER, "L1", 10, 10, 0, -125));
        schematic.add(new Component(125, 300, SchematicElement.CHASSIS_GROUND));
        schematic.add(new Polyline(new float[]{125, 175}, new float[]{450, 450}));
        schematic.add(new Polyline(new float[]{125, 175}, new float[]{350, 350}));
        schematic.add(new Polyline(new float[]{125, 175}, new float[]{300, 300}));
        schematic.add(new Junction(175, 300));
        schematic.add(new Junction(175, 350));
        schematic.add(new Junction(175, 450));

        //--- OpAmp:
        schematic.add(new Component(350, 475, SchematicElement.OPAMP_MIRRORED, "U1", 40, -10, "OpAmp", 40, -100));
        // R1 stands vertically under the op-amp input at x 300 and goes down to ground at y 250;
        // R2 lies across the top at y 350, between x 400 and the output column at x 500.
        schematic.add(new Component(300, 325, SchematicElement.RESISTOR_VERTICAL, "R1", 20, -20, 20, -40));
        schematic.add(new Component(425, 350, SchematicElement.RESISTOR, "R2", 0, -35, 0, -55));
        schematic.add(new Component(300, 250, SchematicElement.GROUND));
        schematic.add(new Polyline(new float[]{200, 300}, new float[]{450, 450}));
        // Carries the second element wire at y 350 across to x 250 and down to the ground level at
        // y 250.
        schematic.add(new Polyline(new float[]{200, 250, 250, 300}, new float[]{350, 350, 250, 250}));
        schematic.add(new Polyline(new float[]{300, 300, 400}, new float[]{400, 350, 350}));
        // Closes the loop from R2's right end at x 500 down to y 450 and out to x 550, with a dot
        // at y 425 on that vertical run.
        schematic.add(new Polyline(new float[]{500, 500, 550}, new float[]{350, 450, 450}));
        schematic.add(new Junction(200, 350));
        schematic.add(new Junction(200, 450));
        schematic.add(new Junction(300, 350));
        schematic.add(new Junction(300, 250));
        schematic.add(new Junction(500, 425));

        //--- Cable:
        schematic.add(new Ellipse(200, 50, 5, 0, 360, SchematicElement.WIRE));
        schematic.add(new Ellipse(200, 75, 5, 0, 360, SchematicElement.WIRE));
        schematic.add(new Ellipse(200, 100, 5, 0, 360, SchematicElement.WIRE));
        schematic.add(new Polyline(SchematicElement.WIRE, 0.1f, new float[]{250, 250}, new float[]{50, 125}));
        schematic.add(new Polyline(SchematicElement.WIRE, 0.1f, new float[]{350, 350}, new float[]{50, 125}));
        // Start angle 270 instead of the 90 used in the unbalanced-to-balanced drawing turns the
        // rounded end to face the opposite side.
        schematic.add(new Ellipse(475, 100, 10, 270, 180, SchematicElement.WIRE));
        schematic.add(new Polyline(SchematicElement.WIRE, new float[]{475, 425, 425, 475}, new float[]{90, 90, 110, 110}));
        schematic.add(new Polyline(SchematicElement.WIRE, new float[]{400, 400, 450, 450, 400}, new float[]{50, 150, 150, 50, 50}));
        schematic.add(new Polyline(SchematicElement.WIRE, new float[]{250, 350}, new float[]{50, 50}));
        schematic.add(new Polyline(SchematicElement.WIRE, new float[]{250, 350}, new float[]{125, 125}));
        // Hot runs from x 200 to 425 and cold to the rectangle's left edge at 400, while ground
        // stops at the shield box corner at 250.
        schematic.add(new Polyline(new float[]{200, 425}, new float[]{100, 100}));
        schematic.add(new Polyline(new float[]{200, 400}, new float[]{75, 75}));
        schematic.add(new Polyline(new float[]{200, 250}, new float[]{50, 50}));
        schematic.add(new Junction(250, 50));
        schematic.add(new Junction(425, 100));
        schematic.add(new Junction(400, 75));

        // The labels at x 190 sit just left of the terminals at x 200, opposite side from the
        // unbalanced-to-balanced drawing.
        schematic.add(new TextLabel(200, 125, TheApp.getStringById(R.string.NoteSchOutput), 1));
        schematic.add(new TextLabel(400, 160, TheApp.getStringById(R.string.NoteSchInput)));
        schematic.add(new TextLabel(300, 135, TheApp.getStringById(R.string.NoteSchShield), 2));
        schematic.add(new TextLabel(190, 100, TheApp.getStringById(R.string.NoteSchHot), 9));
        schematic.add(new TextLabel(190, 75, TheApp.getStringById(R.string.NoteSchCold), 9));
        schematic.add(new TextLabel(190, 50, TheApp.getStringById(R.string.NoteSchGnd), 9));

        return schematic;
    }

    /**
     * Same layout as buildBalToUnbalSchematic except for the source element: it uses the
     * centre-tap type, its ground sits on the middle wire at y 400, and the cold wire takes a
     * bend.
     */
    private static ArrayList buildSymToUnbalSchematic()
    {
        ArrayList schematic = new ArrayList();

        //--- RG:
        schematic.add(new Component(50, 450, SchematicElement.TRANSFORMER_CENTRE_TAP, "L1", 10, 10, 0, -125));
        schematic.add(new Component(150, 400, SchematicElement.CHASSIS_GROUND));
        schematic.add(new Polyline(new float[]{125, 175}, new float[]{450, 450}));
        schematic.add(new Polyline(new float[]{125, 175}, new float[]{400, 400}));
        schematic.add(new Polyline(new float[]{125, 175}, new float[]{350, 350}));
        schematic.add(new Junction(150, 400));
        schematic.add(new Junction(175, 350));
        schematic.add(new Junction(175, 400));
        schematic.add(new Junction(175, 450));

        //--- OpAmp:
        schematic.add(new Component(350, 475, SchematicElement.OPAMP_MIRRORED, "U1", 40, -10, "OpAmp", 40, -100));
        schematic.add(new Component(300, 325, SchematicElement.RESISTOR_VERTICAL, "R1", 20, -20, 20, -40));
        schematic.add(new Component(425, 350, SchematicElement.RESISTOR, "R2", 0, -35, 0, -55));
        schematic.add(new Component(300, 250, SchematicElement.GROUND));
        schematic.add(new Polyline(new float[]{200, 300}, new float[]{450, 450}));
        // The route to ground starts from the centre-tap wire at y 400 instead of y 350.
        schematic.add(new Polyline(new float[]{200, 250, 250, 300}, new float[]{400, 400, 250, 250}));
        schematic.add(new Polyline(new float[]{300, 300, 400}, new float[]{400, 350, 350}));
        schematic.add(new Polyline(new float[]{500, 500, 550}, new float[]{350, 450, 450}));
        schematic.add(new Junction(200, 400));
        schematic.add(new Junction(200, 450));
        schematic.add(new Junction(300, 350));
        schematic.add(new Junction(300, 250));
        schematic.add(new Junction(500, 425));

        //--- Cable:
        schematic.add(new Ellipse(200, 50, 5, 0, 360, SchematicElement.WIRE));
        schematic.add(new Ellipse(200, 75, 5, 0, 360, SchematicElement.WIRE));
        schematic.add(new Ellipse(200, 100, 5, 0, 360, SchematicElement.WIRE));
        schematic.add(new Polyline(SchematicElement.WIRE, 0.1f, new float[]{250, 250}, new float[]{50, 125}));
        schematic.add(new Polyline(SchematicElement.WIRE, 0.1f, new float[]{350, 350}, new float[]{50, 125}));
        schematic.add(new Ellipse(475, 100, 10, 270, 180, SchematicElement.WIRE));
        schematic.add(new Polyline(SchematicElement.WIRE, new float[]{475, 425, 425, 475}, new float[]{90, 90, 110, 110}));
        schematic.add(new Polyline(SchematicElement.WIRE, new float[]{400, 400, 450, 450, 400}, new float[]{50, 150, 150, 50, 50}));
        schematic.add(new Polyline(SchematicElement.WIRE, new float[]{250, 350}, new float[]{50, 50}));
        schematic.add(new Polyline(SchematicElement.WIRE, new float[]{250, 350}, new float[]{125, 125}));
        schematic.add(new Polyline(new float[]{200, 425}, new float[]{100, 100}));
        // Cold wire: from (200, 50) it bends up to y 75 at x 225 and then runs straight to the
        // rectangle at x 400.
        schematic.add(new Polyline(new float[]{200, 225, 400}, new float[]{50, 75, 75}));
        schematic.add(new Polyline(new float[]{200, 250}, new float[]{50, 50}));
        schematic.add(new Junction(250, 50));
        schematic.add(new Junction(425, 100));
        schematic.add(new Junction(400, 75));

        schematic.add(new TextLabel(200, 125, TheApp.getStringById(R.string.NoteSchOutput), 1));
        schematic.add(new TextLabel(400, 160, TheApp.getStringById(R.string.NoteSchInput)));
        schematic.add(new TextLabel(300, 135, TheApp.getStringById(R.string.NoteSchShield), 2));
        schematic.add(new TextLabel(190, 100, TheApp.getStringById(R.string.NoteSchHot), 9));
        schematic.add(new TextLabel(190, 75, TheApp.getStringById(R.string.NoteSchCold), 9));
        schematic.add(new TextLabel(190, 50, TheApp.getStringById(R.string.NoteSchGnd), 9));

        return schematic;
    }

    /**
     * Appends a transformer outline centred on (x, y): two end ellipses 150 apart joined by wires
     * 50 apart. For (175, 100) the ends sit at x 100 and 250 and the wires run along y 75 and 125,
     * which is where the shield blocks put their dots.
     */
    private static void addTransformerSymbol(ArrayList schematic, float x, float y)
    {
        float x1 = x - 75;
        float x2 = x + 75;
        float y1 = y - 25;
        float y2 = y + 25;
        // The left end gets a full 360 sweep but the right end only 180 starting at 270, so the
        // two ends are drawn differently.
        schematic.add(new Ellipse(x1, y, 5, 25, 0, 360f, SchematicElement.WIRE));
        schematic.add(new Ellipse(x2, y, 5, 25, 270, 180f, SchematicElement.WIRE));
        // The two straight edges run from end to end at y - 25 and y + 25.
        schematic.add(new Polyline(SchematicElement.WIRE, new float[]{x1, x2}, new float[]{y1, y1}));
        schematic.add(new Polyline(SchematicElement.WIRE, new float[]{x1, x2}, new float[]{y2, y2}));
    }

    /**
     * Appends five coil turns centred on (x, y), each 30 wide, drawn as two 180-degree halves.
     */
    private static void addInductorCoil(ArrayList schematic, float x, float y)
    {
        float turnWidth = 30;
        // xM is x0 + 150, so x0 takes x - 60, x - 30, x, x + 30 and x + 60 and the loop stops when
        // it reaches x + 90: five turns in all. For x = 175 the turn centres are 115 to 235, and
        // with half-width 15 the coil covers x 100 to 250, matching the transformer outline's
        // ends.
        for (float x0 = x - 2 * turnWidth, xM = x0 + 5 * turnWidth; x0 < xM; x0 += turnWidth)
        {
            // The radii are 15 and 10 (30/2 and 30/3); the two calls draw the halves starting at 0
            // and at 180 degrees.
            schematic.add(new Ellipse(x0, y, turnWidth / 2, turnWidth / 3, 0, 180f, SchematicElement.WIRE));
            schematic.add(new Ellipse(x0, y, turnWidth / 2, turnWidth / 3, 180, 180f, SchematicElement.WIRE));
        }
    }
}
