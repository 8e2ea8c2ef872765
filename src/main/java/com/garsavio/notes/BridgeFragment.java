/*
 * Builds a note screen about resistive bridge circuits: a dropdown lists seven topics, two toolbar
 * buttons step through them, and a schematic view below shows a diagram for the chosen topic.
 * onCreateView creates the dropdown, the buttons and the view, registers this fragment as the
 * dropdown's listener, then selects the entry named by the "sub" argument. Each selection reaches
 * onItemSelected, which rebuilds the matching drawing as a fresh list of schematic elements and
 * hands it to the view. Three parallel orderings must stay in step: the titles from noteTitles,
 * the keys in SUB_KEYS and the position cases in onItemSelected.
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

/**
 * Fragment that owns the dropdown and the schematic view and acts as both the dropdown's selection
 * listener and the click listener for the previous and next buttons. The getSelectedKey and
 * getSelectedLabel overrides report the current topic to DutyFragmentBase.
 */
public class BridgeFragment extends DutyFragmentBase implements AdapterView.OnItemSelectedListener, View.OnClickListener {
    /**
     * Dropdown of topic titles. It stays null until onCreateView runs, so the selection getters
     * and the click handler can only be used once the view exists.
     */
    private Spinner subSpinner = null;
    /**
     * Canvas that draws whichever element list onItemSelected last passed to setSchematic.
     */
    private ui2.SchematicView schematicView;

    /**
     * Topic keys indexed by dropdown position. Entry i must describe the same topic as title i in
     * noteTitles and case i in onItemSelected; for example, position 5 gives "wiring", the
     * ReduceErrorRemote title and wiringSchematic. Adding a topic means extending all three in the
     * same order.
     */
    private static final String[] SUB_KEYS = {"sens", "single1", "single2", "two1", "two2", "wiring", "kelvin"};

    /**
     * Returns the seven localized topic titles in dropdown order, looked up through TheApp on
     * every call, so a new array is built each time. The order is the index contract shared with
     * SUB_KEYS and onItemSelected.
     */
    static String[] noteTitles() {
        return new String[]{TheApp.getStringById(R.string.NoteBridgeSensitivityLinearity),
                TheApp.getStringById(R.string.NoteBridgeLinearizingSingleElm1),
                TheApp.getStringById(R.string.NoteBridgeLinearizingSingleElm2),
                TheApp.getStringById(R.string.NoteBridgeLinearizingTwoElm1),
                TheApp.getStringById(R.string.NoteBridgeLinearizingTwoElm2),
                TheApp.getStringById(R.string.NoteBridgeReduceErrorRemote),
                TheApp.getStringById(R.string.NoteBridgeKelvinSensing)};
    }

    /**
     * Builds a bridge with sensing elements in two opposite arms, at (50,275) and (150,75),
     * feeding one op amp. Apart from those two arms and the formula label, the wiring, junctions
     * and labels match singleLinearizing1Schematic coordinate for coordinate, so a change to one
     * layout usually needs the same change in the other.
     */
    private static ArrayList twoLinearizing1Schematic() {
        ArrayList retVal = new ArrayList();
        // Alias for the sensor element type. Component accepts it as an array, the same value
        // singleLinearizing1Schematic passes directly.
        schematic.SchematicElement[] resistiveTypes = schematic.SchematicElement.SENSOR;
        retVal.add(new schematic.Component(250, 200, schematic.SchematicElement.OPAMP, "U", 40, -10, TheApp.getStringById(R.string.LblOA), 40, -100));
        retVal.add(new schematic.Component(50, 75, schematic.SchematicElement.RESISTOR_VERTICAL, "R", 20, -35, 20, -35));
        retVal.add(new schematic.Component(50, 275, resistiveTypes, "R+\u0394R", 20, -35, 20, -35));
        retVal.add(new schematic.Component(150, 75, resistiveTypes, "R+\u0394R", 20, -35, 20, -35));
        retVal.add(new schematic.Component(150, 275, schematic.SchematicElement.RESISTOR_VERTICAL, "R", 20, -35, 20, -35));
        retVal.add(new schematic.Component(50, 0, schematic.SchematicElement.GROUND));
        // Each Polyline takes parallel x and y arrays, point by point. Here {0,150} and {300,300}
        // give the straight run from (0,300) to (150,300), which is the supply rail labelled "Vb"
        // at (0,310).
        retVal.add(new schematic.Polyline(new float[]{0, 150}, new float[]{300, 300}));
        retVal.add(new schematic.Polyline(new float[]{50, 50}, new float[]{100, 200}));
        retVal.add(new schematic.Polyline(new float[]{150, 150}, new float[]{100, 200}));
        retVal.add(new schematic.Polyline(new float[]{50, 200}, new float[]{125, 125}));
        retVal.add(new schematic.Polyline(new float[]{150, 200}, new float[]{175, 175}));
        // Four-point wire traced from the arrays: (150,0) to (400,0), up to (400,150), then out to
        // (450,150), where the output label sits. The junction at (400,150) marks the corner where
        // this wire meets the op amp side.
        retVal.add(new schematic.Polyline(new float[]{150, 400, 400, 450}, new float[]{0, 0, 150, 150}));
        retVal.add(new schematic.Junction(50, 125));
        retVal.add(new schematic.Junction(50, 300));
        retVal.add(new schematic.Junction(150, 175));
        retVal.add(new schematic.Junction(400, 150));
        retVal.add(new schematic.TextLabel(0, 310, "Vb"));
        retVal.add(new schematic.TextLabel(450, 160, TheApp.getStringById(R.string.NoteSchVo), 1));
        retVal.add(new schematic.TextLabel(150, -25, "Vout = \u2212Vb \u0394R / R"));
        return retVal;
    }

    /**
     * Builds a current-driven variant. An alternate op amp symbol and the resistor labelled Rsense
     * set the bridge current, the label reading Ib = Vb / Rsense. An instrumentation amplifier
     * with gain resistor Rg reads the bridge, and its output and reference are labelled Vo and
     * Vref at x = 625.
     */
    private static ArrayList twoLinearizing2Schematic() {
        ArrayList retVal = new ArrayList();
        schematic.SchematicElement[] resistiveTypes = schematic.SchematicElement.SENSOR;
        // Negative label offsets (-75, -125) put this amplifier's name and caption to its left,
        // where the other schematics use positive offsets.
        retVal.add(new schematic.Component(150, 25, schematic.SchematicElement.OP_AMP_ALT, "U1", -75, -10, TheApp.getStringById(R.string.LblOA), -125, -100));
        retVal.add(new schematic.Component(425, 275, schematic.SchematicElement.INSTRUMENTATION_AMP, "U2", 40, -10, TheApp.getStringById(R.string.LblIA), 40, -200));
        retVal.add(new schematic.Component(200, 75, schematic.SchematicElement.RESISTOR_VERTICAL, "R", 20, -35, 20, -35));
        retVal.add(new schematic.Component(200, 325, resistiveTypes, "R+\u0394R", 20, -35, 20, -35));
        retVal.add(new schematic.Component(300, 75, resistiveTypes, "R+\u0394R", 20, -35, 20, -35));
        retVal.add(new schematic.Component(300, 325, schematic.SchematicElement.RESISTOR_VERTICAL, "R", 20, -35, 20, -35));
        // Rsense sits directly above the top of the bridge at (300,-25), with its ground at
        // (300,-100).
        retVal.add(new schematic.Component(300, -25, schematic.SchematicElement.RESISTOR_VERTICAL, "Rsense", 20, -35, 20, -35));
        retVal.add(new schematic.Component(375, 200, schematic.SchematicElement.RESISTOR, "Rg", -50, -35, -50, -35));
        retVal.add(new schematic.Component(300, -100, schematic.SchematicElement.GROUND));
        // Left-hand return wire: (0,-25) down to (0,350), then across to (300,350). It ties the
        // lower bridge node to the rail carrying the Ib label at (0,360).
        retVal.add(new schematic.Polyline(new float[]{0, 0, 300}, new float[]{-25, 350, 350}));
        retVal.add(new schematic.Polyline(new float[]{200, 300}, new float[]{0, 0}));
        retVal.add(new schematic.Polyline(new float[]{200, 200, 375}, new float[]{100, 250, 250}));
        retVal.add(new schematic.Polyline(new float[]{300, 300, 375}, new float[]{250, 100, 100}));
        retVal.add(new schematic.Polyline(new float[]{500, 625}, new float[]{100, 100}));
        retVal.add(new schematic.Polyline(new float[]{575, 625}, new float[]{175, 175}));
        retVal.add(new schematic.Junction(200, 0));
        retVal.add(new schematic.Junction(200, 250));
        retVal.add(new schematic.Junction(200, 350));
        retVal.add(new schematic.Junction(300, 0));
        retVal.add(new schematic.Junction(300, 100));
        // Formula text only. Ib and the Vout expression below are written in as labels and nothing
        // here evaluates them.
        retVal.add(new schematic.TextLabel(0, 360, "Ib = Vb / Rsense"));
        retVal.add(new schematic.TextLabel(200, -40, "Vb"));
        retVal.add(new schematic.TextLabel(625, 185, TheApp.getStringById(R.string.NoteSchVo), 1));
        retVal.add(new schematic.TextLabel(625, 110, TheApp.getStringById(R.string.NoteSchVref), 1));
        retVal.add(new schematic.TextLabel(325, 360, "Vout = Ib Gain \u0394R / 2"));
        return retVal;
    }

    /**
     * Builds the single-sensor bridge with one op amp: three fixed R arms and one sensing arm at
     * (150,75). Its coordinates match twoLinearizing1Schematic except for the sensor placement and
     * the formula, which divides by 2 R instead of R.
     */
    private static ArrayList singleLinearizing1Schematic() {
        ArrayList retVal = new ArrayList();
        retVal.add(new schematic.Component(250, 200, schematic.SchematicElement.OPAMP, "U", 40, -10, TheApp.getStringById(R.string.LblOA), 40, -100));
        retVal.add(new schematic.Component(50, 75, schematic.SchematicElement.RESISTOR_VERTICAL, "R", 20, -35, 20, -35));
        retVal.add(new schematic.Component(50, 275, schematic.SchematicElement.RESISTOR_VERTICAL, "R", 20, -35, 20, -35));
        // The only sensing element in this circuit. SENSOR is passed straight in here instead of
        // through a local alias.
        retVal.add(new schematic.Component(150, 75, schematic.SchematicElement.SENSOR, "R+\u0394R", 20, -35, 20, -35));
        retVal.add(new schematic.Component(150, 275, schematic.SchematicElement.RESISTOR_VERTICAL, "R", 20, -35, 20, -35));
        retVal.add(new schematic.Component(50, 0, schematic.SchematicElement.GROUND));
        retVal.add(new schematic.Polyline(new float[]{0, 150}, new float[]{300, 300}));
        retVal.add(new schematic.Polyline(new float[]{50, 50}, new float[]{100, 200}));
        retVal.add(new schematic.Polyline(new float[]{150, 150}, new float[]{100, 200}));
        retVal.add(new schematic.Polyline(new float[]{50, 200}, new float[]{125, 125}));
        retVal.add(new schematic.Polyline(new float[]{150, 200}, new float[]{175, 175}));
        retVal.add(new schematic.Polyline(new float[]{150, 400, 400, 450}, new float[]{0, 0, 150, 150}));
        retVal.add(new schematic.Junction(50, 125));
        retVal.add(new schematic.Junction(50, 300));
        retVal.add(new schematic.Junction(150, 175));
        retVal.add(new schematic.Junction(400, 150));
        retVal.add(new schematic.TextLabel(0, 310, "Vb"));
        retVal.add(new schematic.TextLabel(450, 160, TheApp.getStringById(R.string.NoteSchVo), 1));
        // Formula shown under the circuit. Compared with the two-sensor version, the extra factor
        // 2 in the denominator halves the printed output for the same ΔR.
        retVal.add(new schematic.TextLabel(150, -25, "Vout = \u2212Vb \u0394R / (2 R)"));
        return retVal;
    }

    /**
     * Builds the single-sensor bridge with two amplifiers. U1 (plain symbol) drives the bridge
     * from the left, and U2 (mirrored symbol) on the right has feedback resistors R1 and R2, each
     * tied to its own ground. The formula label carries the resulting (1+R2/R1) factor.
     */
    private static ArrayList singleLinearizing2Schematic() {
        ArrayList retVal = new ArrayList();
        retVal.add(new schematic.Component(75, 50, schematic.SchematicElement.OPAMP, "U1", 40, -10, TheApp.getStringById(R.string.LblOA), 40, -100));
        // OPAMP_MIRRORED draws the amplifier facing the other way, so its inputs face the bridge
        // on its left.
        retVal.add(new schematic.Component(425, 125, schematic.SchematicElement.OPAMP_MIRRORED, "U2", 40, -10, TheApp.getStringById(R.string.LblOA), 40, -100));
        retVal.add(new schematic.Component(225, 75, schematic.SchematicElement.SENSOR, "R+\u0394R", 20, -35, 20, -35));
        retVal.add(new schematic.Component(225, 175, schematic.SchematicElement.RESISTOR_VERTICAL, "R", 20, -35, 20, -35));
        retVal.add(new schematic.Component(325, 75, schematic.SchematicElement.RESISTOR_VERTICAL, "R", 20, -35, 20, -35));
        retVal.add(new schematic.Component(325, 175, schematic.SchematicElement.RESISTOR_VERTICAL, "R", 20, -35, 20, -35));
        // R1 and R2 are stacked at x = 575, with a ground at (575,-125) above R1. The junction at
        // (575,75) between them feeds the Vo wire that runs out to x = 625.
        retVal.add(new schematic.Component(575, -50, schematic.SchematicElement.RESISTOR_VERTICAL, "R1", 20, -35, 20, -35));
        retVal.add(new schematic.Component(575, 50, schematic.SchematicElement.RESISTOR_VERTICAL, "R2", 20, -35, 20, -35));
        retVal.add(new schematic.Component(25, -25, schematic.SchematicElement.GROUND));
        retVal.add(new schematic.Component(575, -125, schematic.SchematicElement.GROUND));
        retVal.add(new schematic.Polyline(new float[]{0, 325}, new float[]{200, 200}));
        retVal.add(new schematic.Polyline(new float[]{25, 25, 225}, new float[]{25, 100, 100}));
        retVal.add(new schematic.Polyline(new float[]{225, 325}, new float[]{0, 0}));
        retVal.add(new schematic.Polyline(new float[]{325, 375}, new float[]{100, 100}));
        // Three-point wire from the bridge's right node: (375,50) up to (375,-25), then across to
        // (575,-25), ending at the junction at the foot of R1.
        retVal.add(new schematic.Polyline(new float[]{375, 375, 575}, new float[]{50, -25, -25}));
        retVal.add(new schematic.Polyline(new float[]{575, 625}, new float[]{75, 75}));
        retVal.add(new schematic.Junction(225, 0));
        retVal.add(new schematic.Junction(225, 100));
        retVal.add(new schematic.Junction(225, 200));
        retVal.add(new schematic.Junction(325, 100));
        retVal.add(new schematic.Junction(575, -25));
        retVal.add(new schematic.Junction(575, 75));
        retVal.add(new schematic.TextLabel(0, 210, "Vb"));
        retVal.add(new schematic.TextLabel(625, 85, TheApp.getStringById(R.string.NoteSchVo), 1));
        // Multi-line formula label placed under the bridge at (325,210).
        retVal.add(new schematic.TextLabel(325, 210, "Vout = \u2212Vb (1+R2/R1) \u0394R / (2 R)"));
        return retVal;
    }

    /**
     * Draws eight small bridges in a four-column, two-row grid for comparison. The upper row is
     * voltage-driven, labelled Vb, with y from about 350 to 560. The lower row is current-driven,
     * labelled Ib, with y from about -100 to 210. Column centres are x = 100, 300, 500 and 700,
     * each column 200 units apart. Each bridge is built from the same pattern: four arms, two
     * grounds, three wires, five junctions and four labels, namely supply, Vo, output expression
     * and a percentage.
     */
    private static ArrayList sensitivitySchematic() {
        ArrayList retVal = new ArrayList();
        // Two sensor symbols are used: the plain one and a mirrored one. Bridges whose adjacent
        // arms both sense use the mirrored symbol for one of them.
        schematic.SchematicElement[] resistiveTypes = schematic.SchematicElement.SENSOR;
        schematic.SchematicElement[] sensorsTypes = schematic.SchematicElement.SENSOR_MIRRORED;
        // Upper row, first column: one sensing arm at (150,425) among three fixed R arms. The
        // output expression keeps ΔR in its denominator and is labelled 0.5% / %.
        retVal.add(new schematic.Component(50, 425, schematic.SchematicElement.RESISTOR_VERTICAL, "R", 20, -35, 20, -35));
        retVal.add(new schematic.Component(50, 525, schematic.SchematicElement.RESISTOR_VERTICAL, "R", 20, -35, 20, -35));
        retVal.add(new schematic.Component(150, 425, resistiveTypes, "R+\u0394R", 20, -35, 20, -35));
        retVal.add(new schematic.Component(150, 525, schematic.SchematicElement.RESISTOR_VERTICAL, "R", 20, -35, 20, -35));
        retVal.add(new schematic.Component(50, 350, schematic.SchematicElement.GROUND));
        retVal.add(new schematic.Component(150, 350, schematic.SchematicElement.GROUND));
        retVal.add(new schematic.Polyline(new float[]{50, 150}, new float[]{550, 550}));
        retVal.add(new schematic.Polyline(new float[]{50, 75}, new float[]{450, 450}));
        retVal.add(new schematic.Polyline(new float[]{125, 150}, new float[]{450, 450}));
        retVal.add(new schematic.Junction(50, 450));
        retVal.add(new schematic.Junction(75, 450));
        retVal.add(new schematic.Junction(100, 550));
        retVal.add(new schematic.Junction(125, 450));
        retVal.add(new schematic.Junction(150, 450));
        retVal.add(new schematic.TextLabel(100, 560, "Vb", 2));
        retVal.add(new schematic.TextLabel(100, 460, TheApp.getStringById(R.string.NoteSchVo), 2));
        // Text labels in this method take a fourth argument of 2, while most other builders use 1
        // or omit it. The labels are centred by x on their bridge's column, for example 100 here.
        retVal.add(new schematic.TextLabel(100, 275, "Vb \u0394R / [4 (R+\u0394R/2)]", 2));
        retVal.add(new schematic.TextLabel(100, 250, "0.5% / %", 2));
        // Upper row, second column: sensors on opposite arms at (250,525) and (350,425). The
        // output doubles to Vb ΔR / [2 (R+ΔR/2)], and the percentage label stays 0.5% / %.
        retVal.add(new schematic.Component(250, 425, schematic.SchematicElement.RESISTOR_VERTICAL, "R", 20, -35, 20, -35));
        retVal.add(new schematic.Component(250, 525, resistiveTypes, "R+\u0394R", 20, -35, 20, -35));
        retVal.add(new schematic.Component(350, 425, resistiveTypes, "R+\u0394R", 20, -35, 20, -35));
        retVal.add(new schematic.Component(350, 525, schematic.SchematicElement.RESISTOR_VERTICAL, "R", 20, -35, 20, -35));
        retVal.add(new schematic.Component(250, 350, schematic.SchematicElement.GROUND));
        retVal.add(new schematic.Component(350, 350, schematic.SchematicElement.GROUND));
        retVal.add(new schematic.Polyline(new float[]{250, 350}, new float[]{550, 550}));
        retVal.add(new schematic.Polyline(new float[]{250, 275}, new float[]{450, 450}));
        retVal.add(new schematic.Polyline(new float[]{325, 350}, new float[]{450, 450}));
        retVal.add(new schematic.Junction(250, 450));
        retVal.add(new schematic.Junction(275, 450));
        retVal.add(new schematic.Junction(300, 550));
        retVal.add(new schematic.Junction(325, 450));
        retVal.add(new schematic.Junction(350, 450));
        retVal.add(new schematic.TextLabel(300, 560, "Vb", 2));
        retVal.add(new schematic.TextLabel(300, 460, TheApp.getStringById(R.string.NoteSchVo), 2));
        retVal.add(new schematic.TextLabel(300, 275, "Vb \u0394R / [2 (R+\u0394R/2)]", 2));
        retVal.add(new schematic.TextLabel(300, 250, "0.5% / %", 2));
        // Upper row, third column: both right-hand arms sense, one drawn mirrored. This layout's
        // expression Vb ΔR / [2 R] has no ΔR in the denominator, and its percentage label reads
        // 0%.
        retVal.add(new schematic.Component(450, 425, schematic.SchematicElement.RESISTOR_VERTICAL, "R", 20, -35, 20, -35));
        retVal.add(new schematic.Component(450, 525, schematic.SchematicElement.RESISTOR_VERTICAL, "R", 20, -35, 20, -35));
        retVal.add(new schematic.Component(550, 425, resistiveTypes, "R+\u0394R", 20, -35, 20, -35));
        retVal.add(new schematic.Component(550, 525, sensorsTypes, "R+\u0394R", 20, -35, 20, -35));
        retVal.add(new schematic.Component(450, 350, schematic.SchematicElement.GROUND));
        retVal.add(new schematic.Component(550, 350, schematic.SchematicElement.GROUND));
        retVal.add(new schematic.Polyline(new float[]{450, 550}, new float[]{550, 550}));
        retVal.add(new schematic.Polyline(new float[]{450, 475}, new float[]{450, 450}));
        retVal.add(new schematic.Polyline(new float[]{525, 550}, new float[]{450, 450}));
        retVal.add(new schematic.Junction(450, 450));
        retVal.add(new schematic.Junction(475, 450));
        retVal.add(new schematic.Junction(500, 550));
        retVal.add(new schematic.Junction(525, 450));
        retVal.add(new schematic.Junction(550, 450));
        retVal.add(new schematic.TextLabel(500, 560, "Vb", 2));
        retVal.add(new schematic.TextLabel(500, 460, TheApp.getStringById(R.string.NoteSchVo), 2));
        retVal.add(new schematic.TextLabel(500, 275, "Vb \u0394R / [2 R]", 2));
        retVal.add(new schematic.TextLabel(500, 250, "0%", 2));
        // Upper row, fourth column: all four arms sense, mixing the plain and mirrored symbols.
        // The expression is Vb ΔR / R, with 0%.
        retVal.add(new schematic.Component(650, 425, sensorsTypes, "R+\u0394R", 20, -35, 20, -35));
        retVal.add(new schematic.Component(650, 525, resistiveTypes, "R+\u0394R", 20, -35, 20, -35));
        retVal.add(new schematic.Component(750, 425, resistiveTypes, "R+\u0394R", 20, -35, 20, -35));
        retVal.add(new schematic.Component(750, 525, sensorsTypes, "R+\u0394R", 20, -35, 20, -35));
        retVal.add(new schematic.Component(650, 350, schematic.SchematicElement.GROUND));
        retVal.add(new schematic.Component(750, 350, schematic.SchematicElement.GROUND));
        retVal.add(new schematic.Polyline(new float[]{650, 750}, new float[]{550, 550}));
        retVal.add(new schematic.Polyline(new float[]{650, 675}, new float[]{450, 450}));
        retVal.add(new schematic.Polyline(new float[]{725, 750}, new float[]{450, 450}));
        retVal.add(new schematic.Junction(650, 450));
        retVal.add(new schematic.Junction(675, 450));
        retVal.add(new schematic.Junction(700, 550));
        retVal.add(new schematic.Junction(725, 450));
        retVal.add(new schematic.Junction(750, 450));
        retVal.add(new schematic.TextLabel(700, 560, "Vb", 2));
        retVal.add(new schematic.TextLabel(700, 460, TheApp.getStringById(R.string.NoteSchVo), 2));
        retVal.add(new schematic.TextLabel(700, 275, "Vb \u0394R / R", 2));
        retVal.add(new schematic.TextLabel(700, 250, "0%", 2));
        // Lower row starts here. It repeats the same four arm layouts 350 units lower, with the
        // supply labelled Ib instead of Vb.
        retVal.add(new schematic.Component(50, 75, schematic.SchematicElement.RESISTOR_VERTICAL, "R", 20, -35, 20, -35));
        retVal.add(new schematic.Component(50, 175, schematic.SchematicElement.RESISTOR_VERTICAL, "R", 20, -35, 20, -35));
        retVal.add(new schematic.Component(150, 75, resistiveTypes, "R+\u0394R", 20, -35, 20, -35));
        retVal.add(new schematic.Component(150, 175, schematic.SchematicElement.RESISTOR_VERTICAL, "R", 20, -35, 20, -35));
        retVal.add(new schematic.Component(50, 0, schematic.SchematicElement.GROUND));
        retVal.add(new schematic.Component(150, 0, schematic.SchematicElement.GROUND));
        retVal.add(new schematic.Polyline(new float[]{50, 150}, new float[]{200, 200}));
        retVal.add(new schematic.Polyline(new float[]{50, 75}, new float[]{100, 100}));
        retVal.add(new schematic.Polyline(new float[]{125, 150}, new float[]{100, 100}));
        retVal.add(new schematic.Junction(50, 100));
        retVal.add(new schematic.Junction(75, 100));
        retVal.add(new schematic.Junction(100, 200));
        retVal.add(new schematic.Junction(125, 100));
        retVal.add(new schematic.Junction(150, 100));
        // In each column, the lower-row label set sits 350 units below the upper-row one: supply
        // at y = 210 instead of 560, Vo at 110 instead of 460.
        retVal.add(new schematic.TextLabel(100, 210, "Ib", 2));
        retVal.add(new schematic.TextLabel(100, 110, TheApp.getStringById(R.string.NoteSchVo), 2));
        // Current-driven single sensor. The denominator term becomes R+ΔR/4 and the percentage
        // label is 0.25% / %, half the voltage-driven figure above it.
        retVal.add(new schematic.TextLabel(100, -75, "Ib \u0394R / [4 (R+\u0394R/4)]", 2));
        retVal.add(new schematic.TextLabel(100, -100, "0.25% / %", 2));
        // Current-driven opposite-arm pair. Unlike its voltage-driven counterpart, its expression
        // Ib ΔR / 2 carries no ΔR in the denominator, so it is labelled 0%.
        retVal.add(new schematic.Component(250, 75, schematic.SchematicElement.RESISTOR_VERTICAL, "R", 20, -35, 20, -35));
        retVal.add(new schematic.Component(250, 175, resistiveTypes, "R+\u0394R", 20, -35, 20, -35));
        retVal.add(new schematic.Component(350, 75, resistiveTypes, "R+\u0394R", 20, -35, 20, -35));
        retVal.add(new schematic.Component(350, 175, schematic.SchematicElement.RESISTOR_VERTICAL, "R", 20, -35, 20, -35));
        retVal.add(new schematic.Component(250, 0, schematic.SchematicElement.GROUND));
        retVal.add(new schematic.Component(350, 0, schematic.SchematicElement.GROUND));
        retVal.add(new schematic.Polyline(new float[]{250, 350}, new float[]{200, 200}));
        retVal.add(new schematic.Polyline(new float[]{250, 275}, new float[]{100, 100}));
        retVal.add(new schematic.Polyline(new float[]{325, 350}, new float[]{100, 100}));
        retVal.add(new schematic.Junction(250, 100));
        retVal.add(new schematic.Junction(275, 100));
        retVal.add(new schematic.Junction(300, 200));
        retVal.add(new schematic.Junction(325, 100));
        retVal.add(new schematic.Junction(350, 100));
        retVal.add(new schematic.TextLabel(300, 210, "Ib", 2));
        retVal.add(new schematic.TextLabel(300, 110, TheApp.getStringById(R.string.NoteSchVo), 2));
        retVal.add(new schematic.TextLabel(300, -75, "Ib \u0394R / 2", 2));
        retVal.add(new schematic.TextLabel(300, -100, "0%", 2));
        retVal.add(new schematic.Component(450, 75, schematic.SchematicElement.RESISTOR_VERTICAL, "R", 20, -35, 20, -35));
        retVal.add(new schematic.Component(450, 175, schematic.SchematicElement.RESISTOR_VERTICAL, "R", 20, -35, 20, -35));
        retVal.add(new schematic.Component(550, 75, resistiveTypes, "R+\u0394R", 20, -35, 20, -35));
        retVal.add(new schematic.Component(550, 175, sensorsTypes, "R+\u0394R", 20, -35, 20, -35));
        retVal.add(new schematic.Component(450, 0, schematic.SchematicElement.GROUND));
        retVal.add(new schematic.Component(550, 0, schematic.SchematicElement.GROUND));
        retVal.add(new schematic.Polyline(new float[]{450, 550}, new float[]{200, 200}));
        retVal.add(new schematic.Polyline(new float[]{450, 475}, new float[]{100, 100}));
        retVal.add(new schematic.Polyline(new float[]{525, 550}, new float[]{100, 100}));
        retVal.add(new schematic.Junction(450, 100));
        retVal.add(new schematic.Junction(475, 100));
        retVal.add(new schematic.Junction(500, 200));
        retVal.add(new schematic.Junction(525, 100));
        retVal.add(new schematic.Junction(550, 100));
        retVal.add(new schematic.TextLabel(500, 210, "Ib", 2));
        retVal.add(new schematic.TextLabel(500, 110, TheApp.getStringById(R.string.NoteSchVo), 2));
        retVal.add(new schematic.TextLabel(500, -75, "Ib \u0394R / 2", 2));
        retVal.add(new schematic.TextLabel(500, -100, "0%", 2));
        retVal.add(new schematic.Component(650, 75, sensorsTypes, "R+\u0394R", 20, -35, 20, -35));
        retVal.add(new schematic.Component(650, 175, resistiveTypes, "R+\u0394R", 20, -35, 20, -35));
        retVal.add(new schematic.Component(750, 75, resistiveTypes, "R+\u0394R", 20, -35, 20, -35));
        retVal.add(new schematic.Component(750, 175, sensorsTypes, "R+\u0394R", 20, -35, 20, -35));
        retVal.add(new schematic.Component(650, 0, schematic.SchematicElement.GROUND));
        retVal.add(new schematic.Component(750, 0, schematic.SchematicElement.GROUND));
        retVal.add(new schematic.Polyline(new float[]{650, 750}, new float[]{200, 200}));
        retVal.add(new schematic.Polyline(new float[]{650, 675}, new float[]{100, 100}));
        retVal.add(new schematic.Polyline(new float[]{725, 750}, new float[]{100, 100}));
        retVal.add(new schematic.Junction(650, 100));
        retVal.add(new schematic.Junction(675, 100));
        retVal.add(new schematic.Junction(700, 200));
        retVal.add(new schematic.Junction(725, 100));
        retVal.add(new schematic.Junction(750, 100));
        retVal.add(new schematic.TextLabel(700, 210, "Ib", 2));
        retVal.add(new schematic.TextLabel(700, 110, TheApp.getStringById(R.string.NoteSchVo), 2));
        retVal.add(new schematic.TextLabel(700, -75, "Ib \u0394R", 2));
        retVal.add(new schematic.TextLabel(700, -100, "0%", 2));
        // The single list holds all eight bridges. Element order matters only for drawing order,
        // not for grouping, since each bridge's membership comes from its coordinates alone.
        return retVal;
    }

    /**
     * Builds a bridge whose sensing arm sits away from the bridge at x = 400 and is reached
     * through three lead resistors labelled Rlead, at y = 0, 150 and 200. This shows how the
     * connecting wires add resistance to the sensor arm. An ellipse drawn with the WIRE element
     * type encloses the region around x = 200.
     */
    private static ArrayList wiringSchematic() {
        ArrayList retVal = new ArrayList();
        retVal.add(new schematic.Component(50, 75, schematic.SchematicElement.RESISTOR_VERTICAL, "R", 20, -35, 20, -35));
        retVal.add(new schematic.Component(50, 275, schematic.SchematicElement.RESISTOR_VERTICAL, "R", 20, -35, 20, -35));
        retVal.add(new schematic.Component(400, 75, schematic.SchematicElement.SENSOR, "R+\u0394R", 20, -35, 20, -35));
        retVal.add(new schematic.Component(150, 275, schematic.SchematicElement.RESISTOR_VERTICAL, "R", 20, -35, 20, -35));
        // The first and third Rlead labels use a label offset of +20, and the middle one uses -35.
        // This keeps the three stacked labels from overlapping.
        retVal.add(new schematic.Component(275, 0, schematic.SchematicElement.RESISTOR, "Rlead", 0, 20, 0, -35));
        retVal.add(new schematic.Component(275, 150, schematic.SchematicElement.RESISTOR, "Rlead", 0, -35, 0, -35));
        retVal.add(new schematic.Component(275, 200, schematic.SchematicElement.RESISTOR, "Rlead", 0, 20, 0, -35));
        retVal.add(new schematic.Component(50, 0, schematic.SchematicElement.GROUND));
        retVal.add(new schematic.Polyline(new float[]{0, 150}, new float[]{300, 300}));
        retVal.add(new schematic.Polyline(new float[]{50, 50}, new float[]{100, 200}));
        retVal.add(new schematic.Polyline(new float[]{50, 75}, new float[]{150, 150}));
        // Top wire from the bridge's upper-left corner at (50,0) out to the first lead resistor at
        // x = 250. The junction at (50,0) marks this branch.
        retVal.add(new schematic.Polyline(new float[]{50, 250}, new float[]{0, 0}));
        retVal.add(new schematic.Polyline(new float[]{125, 250}, new float[]{150, 150}));
        retVal.add(new schematic.Polyline(new float[]{150, 250}, new float[]{200, 200}));
        retVal.add(new schematic.Polyline(new float[]{350, 400}, new float[]{0, 0}));
        retVal.add(new schematic.Polyline(new float[]{350, 400}, new float[]{150, 150}));
        retVal.add(new schematic.Polyline(new float[]{350, 400, 400}, new float[]{200, 200, 100}));
        retVal.add(new schematic.Junction(50, 0));
        retVal.add(new schematic.Junction(50, 150));
        retVal.add(new schematic.Junction(50, 300));
        retVal.add(new schematic.Junction(75, 150));
        retVal.add(new schematic.Junction(125, 150));
        retVal.add(new schematic.Junction(400, 150));
        // Ellipse centred at (200,100) with extents 25 and 125. The arguments 0 and 360f are
        // passed as given, and the WIRE type picks its drawing style.
        retVal.add(new schematic.Ellipse(200, 100, 25, 125, 0, 360f, schematic.SchematicElement.WIRE));
        retVal.add(new schematic.TextLabel(0, 310, "Vb"));
        retVal.add(new schematic.TextLabel(100, 160, TheApp.getStringById(R.string.NoteSchVo), 2));
        return retVal;
    }

    /**
     * Builds a bridge driven through four lead resistors, two to the top and two to the bottom.
     * Two op amps on the left (U1 mirrored, U2 plain) connect to the far side of the leads, and a
     * WIRE ellipse centred at (325,125) encloses the leads. Output is labelled Vo between the two
     * bridge arms at (475,135).
     */
    private static ArrayList kelvinSchematic() {
        ArrayList retVal = new ArrayList();
        // U1 sits on the lower half at y = 300 and U2 on the upper half at y = 50, sharing x = 75.
        // Each drives its own pair of lead wires.
        retVal.add(new schematic.Component(75, 300, schematic.SchematicElement.OPAMP_MIRRORED, "U1", 40, -10, TheApp.getStringById(R.string.LblOA), 40, -100));
        retVal.add(new schematic.Component(75, 50, schematic.SchematicElement.OPAMP, "U2", 40, -10, TheApp.getStringById(R.string.LblOA), 40, -100));
        retVal.add(new schematic.Component(425, 75, schematic.SchematicElement.RESISTOR_VERTICAL, "R", 20, -35, 20, -35));
        retVal.add(new schematic.Component(425, 225, schematic.SchematicElement.RESISTOR_VERTICAL, "R", 20, -35, 20, -35));
        retVal.add(new schematic.Component(525, 75, schematic.SchematicElement.RESISTOR_VERTICAL, "R", 20, -35, 20, -35));
        retVal.add(new schematic.Component(525, 225, schematic.SchematicElement.RESISTOR_VERTICAL, "R", 20, -35, 20, -35));
        // Rlead pairs at y = 0 and 75 serve the top node, and the pairs at y = 175 and 250 serve
        // the bottom node. Within each pair, one wire reaches the bridge corner directly and the
        // other returns through x = 375.
        retVal.add(new schematic.Component(300, 0, schematic.SchematicElement.RESISTOR, "Rlead", 0, 20, 0, -35));
        retVal.add(new schematic.Component(300, 75, schematic.SchematicElement.RESISTOR, "Rlead", 0, 20, 0, -35));
        retVal.add(new schematic.Component(300, 175, schematic.SchematicElement.RESISTOR, "Rlead", 0, 20, 0, -35));
        retVal.add(new schematic.Component(300, 250, schematic.SchematicElement.RESISTOR, "Rlead", 0, 20, 0, -35));
        retVal.add(new schematic.Component(25, -25, schematic.SchematicElement.GROUND));
        // Three-point wire from the left rail: (25,225) up to (25,175), then across to the lead
        // resistor at x = 275. The matching wire for the upper amplifier follows at y = 25 to 75.
        retVal.add(new schematic.Polyline(new float[]{25, 25, 275}, new float[]{225, 175, 175}));
        retVal.add(new schematic.Polyline(new float[]{25, 25, 275}, new float[]{25, 75, 75}));
        retVal.add(new schematic.Polyline(new float[]{225, 275}, new float[]{250, 250}));
        retVal.add(new schematic.Polyline(new float[]{225, 275}, new float[]{0, 0}));
        retVal.add(new schematic.Polyline(new float[]{375, 375, 525}, new float[]{175, 250, 250}));
        retVal.add(new schematic.Polyline(new float[]{375, 375, 525}, new float[]{75, 0, 0}));
        retVal.add(new schematic.Polyline(new float[]{425, 425}, new float[]{100, 150}));
        retVal.add(new schematic.Polyline(new float[]{525, 525}, new float[]{100, 150}));
        retVal.add(new schematic.Polyline(new float[]{425, 450}, new float[]{125, 125}));
        retVal.add(new schematic.Polyline(new float[]{500, 525}, new float[]{125, 125}));
        retVal.add(new schematic.Junction(375, 0));
        retVal.add(new schematic.Junction(375, 250));
        retVal.add(new schematic.Junction(425, 0));
        retVal.add(new schematic.Junction(425, 125));
        retVal.add(new schematic.Junction(425, 250));
        retVal.add(new schematic.Junction(450, 125));
        retVal.add(new schematic.Junction(500, 125));
        retVal.add(new schematic.Junction(525, 125));
        // Ellipse with extents 75 and 175 around x = 325, spanning all four lead resistors.
        retVal.add(new schematic.Ellipse(325, 125, 75, 175, 0, 360f, schematic.SchematicElement.WIRE));
        retVal.add(new schematic.TextLabel(0, 285, "Vb"));
        retVal.add(new schematic.TextLabel(475, 135, TheApp.getStringById(R.string.NoteSchVo), 2));
        return retVal;
    }

    /**
     * Maps the current dropdown position to its topic key through SUB_KEYS. The two arrays must
     * have the same length, or a position past the end of SUB_KEYS fails.
     */
    @Override
    final String getSelectedKey() {
        // For example, with "kelvin" selected the position is 6 and the key is SUB_KEYS[6],
        // "kelvin".
        return SUB_KEYS[subSpinner.getSelectedItemPosition()];
    }

    /**
     * Returns the visible title of the current entry. The cast relies on the adapter's items being
     * the String titles from noteTitles.
     */
    @Override
    final String getSelectedLabel() {
        return (String) subSpinner.getSelectedItem();
    }

    /**
     * Handles the previous and next toolbar buttons by cycling the dropdown with wrap-around. Any
     * other view id falls through both cases and changes nothing.
     */
    @Override
    public void onClick(View v) {
        int newPos;
        // Buttons are told apart by comparing the view id with the drawable resource IDs passed to
        // createToolbarButton in onCreateView. This only works if that helper gives each button
        // its drawable's ID as its view id.
        switch (v.getId()) {
            case R.drawable.ico_wizard_prev:
                newPos = subSpinner.getSelectedItemPosition() - 1;
                // Wrap to the last entry. With 7 entries, position 0 gives -1, which becomes 6.
                if (newPos < 0) {
                    newPos = subSpinner.getCount() - 1;
                }
                // Passing false selects without animation. The change still reaches
                // onItemSelected, which swaps the drawing.
                subSpinner.setSelection(newPos, false);
                break;
            case R.drawable.ico_wizard_next:
                newPos = subSpinner.getSelectedItemPosition() + 1;
                // Wrap to the first entry. With 7 entries, position 6 gives 7, which becomes 0.
                if (newPos >= subSpinner.getCount()) {
                    newPos = 0;
                }
                subSpinner.setSelection(newPos, false);
                break;
        }
    }

    /**
     * Rebuilds the drawing for the chosen position and hands it to the view. Each call creates a
     * new element list, so the view never shares a list between selections. Positions outside 0 to
     * 6 leave the current drawing in place.
     */
    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The case order must mirror noteTitles and SUB_KEYS. For example, position 0 is the
        // sensitivity topic and draws the eight-bridge grid.
        switch (position) {
            case 0:
                schematicView.setSchematic(sensitivitySchematic());
                break;
            case 1:
                schematicView.setSchematic(singleLinearizing1Schematic());
                break;
            case 2:
                schematicView.setSchematic(singleLinearizing2Schematic());
                break;
            case 3:
                schematicView.setSchematic(twoLinearizing1Schematic());
                break;
            case 4:
                schematicView.setSchematic(twoLinearizing2Schematic());
                break;
            case 5:
                schematicView.setSchematic(wiringSchematic());
                break;
            case 6:
                schematicView.setSchematic(kelvinSchematic());
                break;
        }
    }

    /**
     * Nothing to clear when the selection disappears, so the last drawing stays visible.
     */
    @Override
    public final void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Builds the screen as a vertical stack. The top row holds the dropdown with previous and next
     * buttons, and the schematic view fills the rest. The selection listener is attached before
     * the initial setSelection, so the starting entry goes through onItemSelected like any later
     * pick. The fragment must have an arguments bundle: its "sub" string goes to the adapter's
     * positionOf to choose that entry.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The hosting activity serves as the context for every view created here.
        Activity context = getActivity();
        // create controls
        subSpinner = new Spinner(context);
        // The adapter is built from the same ordered titles that SUB_KEYS and onItemSelected index
        // into.
        DutyAdapter dutyAdapter = new DutyAdapter(context, noteTitles());
        subSpinner.setAdapter(dutyAdapter);
        // The schematic view starts empty and gets its first drawing only when the initial
        // selection is reported.
        schematicView = new ui2.SchematicView(context, null, false);
        // layout
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout subLayout = new LinearLayout(context);
        // Zero width with weight 1 lets the dropdown take whatever width the two fixed-size
        // buttons leave in the row.
        subLayout.addView(subSpinner, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
        subLayout.addView(ui2.UiHelper.createToolbarButton(context, R.drawable.ico_wizard_prev, this));
        subLayout.addView(ui2.UiHelper.createToolbarButton(context, R.drawable.ico_wizard_next, this));
        layout.addView(subLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Zero height with weight 1 gives the schematic view all vertical space below the
        // wrap-content toolbar row.
        layout.addView(schematicView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
        // wire selection controls
        subSpinner.setOnItemSelectedListener(this);
        // initialize interface
        subSpinner.setSelection(dutyAdapter.positionOf(getArguments().getString("sub")));
        // complete
        return layout;
    }
}
