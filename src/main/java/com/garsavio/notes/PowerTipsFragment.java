/*
 * Shows a chooser of twenty power-circuit example schematics and draws the one picked. Each
 * example comes from a private static builder that returns a new list of drawing elements:
 * components, polylines, junctions, text labels and arrow lines, placed in coordinates that are
 * mostly multiples of 25. onCreateView puts a spinner of titles from exampleNames and two step
 * buttons above a SchematicView, then selects the entry named by the "sub" argument. The spinner
 * reports each selection to onItemSelected, which hands the matching builder's list to the view.
 * The spinner position is the single index shared by the titles, the schematicKeys table and the
 * builder switch.
 */
package com.garsavio.notes;

import calc2.UnitFormatter;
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

import ui2.UiHelper;
import ui2.SchematicView;

/**
 * Keeps no schematic data between selections, only the spinner and the view. Every builder is
 * static and makes a new list on each call, so switching examples rebuilds the drawing from
 * scratch and nothing is cached. The fragment listens both for spinner selections and for clicks
 * on its own previous and next toolbar buttons.
 */
public final class PowerTipsFragment extends DutyFragmentBase implements AdapterView.OnItemSelectedListener, View.OnClickListener {

    /**
     * Maps each spinner position to the key returned by getSelectedKey, index for index with the
     * titles from exampleNames. It has twenty entries, one for each case in onItemSelected. Keys
     * need not be unique: positions 3, 4 and 5 all give "revvolt". A new example needs its key at
     * the same index as its title and its case; otherwise getSelectedKey returns a neighbour's key
     * or runs past the end of the array.
     */
    private static final String[] schematicKeys = {"bjtvreg", "diode", "usbsw", "revvolt", "revvolt", "revvolt", "battpolarity", "over", "pwrzener", "crowbarscr", "crowbartriac", "curr", "revcurr", "currmon", "trcurrmon", "extinldo", "tbuck", "tled1", "tled2", "currboostbuck"};

    /**
     * Returns a new list on every call, so the caller owns it. Each Polyline gets its vertex x
     * values and y values as two arrays of equal length, taken pairwise. For example, the wire
     * from (0,150) to (100,150) and the one from (50,100) up to (50,150) meet at (50,150), and a
     * Junction dot is added there.
     */
    private static ArrayList buildBjtVoltageRegSchematic() {
        final ArrayList sch = new ArrayList();
        sch.add(new schematic.Component(150, 125, schematic.SchematicElement.NPN_BASE_DOWN, "Q1", -40, 35, "NPN", 0, 35));
        sch.add(new schematic.Component(175, 50, schematic.SchematicElement.NPN_MIRRORED, "Q2", -65, 0, "NPN", -75, -25));
        sch.add(new schematic.Component(150, -25, schematic.SchematicElement.DIODE_VERTICAL, "D1", 10, -50, 10, -50));
        // resistors
        sch.add(new schematic.Component(75, 100, schematic.SchematicElement.RESISTOR, "R1", 0, 20, 0, -35));
        sch.add(new schematic.Component(175, 0, schematic.SchematicElement.RESISTOR, "R2*", 20, 20, 0, -35));
        sch.add(new schematic.Component(275, 125, schematic.SchematicElement.RESISTOR_VERTICAL, "R3", 20, -30, 20, -30));
        sch.add(new schematic.Component(275, 0, schematic.SchematicElement.RESISTOR_VERTICAL, "R4", 20, -30, 20, -30));
        // capacitor
        sch.add(new schematic.Component(175, 100, schematic.SchematicElement.CAPACITOR_SMALL, "C1*", 10, 25, 0, -40));
        // terminals
        sch.add(new schematic.Component(150, -75, schematic.SchematicElement.TERMINAL));
        sch.add(new schematic.Component(275, -75, schematic.SchematicElement.TERMINAL));
        // wires
        sch.add(new schematic.Polyline(new float[]{0, 100}, new float[]{150, 150}));
        sch.add(new schematic.Polyline(new float[]{50, 50}, new float[]{100, 150}));
        sch.add(new schematic.Polyline(new float[]{200, 350}, new float[]{150, 150}));
        sch.add(new schematic.Polyline(new float[]{250, 250}, new float[]{0, 150}));
        sch.add(new schematic.Polyline(new float[]{200, 275, 275}, new float[]{50, 50, 25}));
        sch.add(new schematic.Polyline(new float[]{225, 225}, new float[]{50, 100}));
        // junction points
        sch.add(new schematic.Junction(50, 150));
        sch.add(new schematic.Junction(150, 0));
        sch.add(new schematic.Junction(150, 100));
        sch.add(new schematic.Junction(225, 50));
        sch.add(new schematic.Junction(250, 150));
        sch.add(new schematic.Junction(275, 50));
        sch.add(new schematic.Junction(275, 150));
        // label
        sch.add(new schematic.TextLabel(0, 160, TheApp.getStringById(R.string.NoteSchVi)));
        sch.add(new schematic.TextLabel(350, 160, TheApp.getStringById(R.string.NoteSchVo), 1));
        return sch;
    }

    /**
     * Values go to UnitFormatter in base units, so 4.7e6 is 4.7 megohm, 100e3 is 100 kilohm and
     * 120e3 is 120 kilohm. The formatted results are passed to each resistor Component in place of
     * a plain second text.
     */
    private static ArrayList buildIdealDiodeSchematic() {
        final ArrayList sch = new ArrayList();
        // main FET
        sch.add(new schematic.Component(225, 125, schematic.SchematicElement.PMOS_GATE_DOWN_MIRRORED, "Q1", -75, 75, "P-FET", -25, 75));
        // nodes, junctions
        sch.add(new schematic.Component(175, 175, schematic.SchematicElement.DIODE, "", 40, -10, 40, -100));
        // comparator BJTs
        sch.add(new schematic.Component(75, 75, schematic.SchematicElement.PNP_MIRRORED, "Q2.1", -60, -10, "BC807DS", 35, -60));
        sch.add(new schematic.Component(275, 75, schematic.SchematicElement.PNP, "Q2.2", 20, -10, "BC807DS", -85, -85));
        // D1
        sch.add(new schematic.Component(350, 125, schematic.SchematicElement.DIODE_VERTICAL, "D1", 20, -25, 10, -50));
        // resistors
        sch.add(new schematic.Component(100, 0, schematic.SchematicElement.RESISTOR_VERTICAL, "R1", 20, -20,
                UnitFormatter.formatResistance(4.7e6), 20, -40));
        sch.add(new schematic.Component(125, 75, schematic.SchematicElement.RESISTOR, "R2", 0, 20,
                UnitFormatter.formatResistance(100e3), 0, -35));
        sch.add(new schematic.Component(300, 0, schematic.SchematicElement.RESISTOR_VERTICAL, "R3", 20, -20,
                UnitFormatter.formatResistance(120e3), 20, -40));
        // ground components
        sch.add(new schematic.Component(100, -75, schematic.SchematicElement.GROUND));
        sch.add(new schematic.Component(300, -75, schematic.SchematicElement.GROUND));
        // wires
        sch.add(new schematic.Polyline(new float[]{0, 150, 150}, new float[]{150, 150, 175}));
        sch.add(new schematic.Polyline(new float[]{225, 250, 250, 425}, new float[]{175, 175, 150, 150}));
        sch.add(new schematic.Polyline(new float[]{50, 50}, new float[]{125, 150}));
        sch.add(new schematic.Polyline(new float[]{50, 100, 100}, new float[]{25, 25, 75}));
        sch.add(new schematic.Polyline(new float[]{200, 250}, new float[]{75, 75}));
        sch.add(new schematic.Polyline(new float[]{300, 300}, new float[]{125, 150}));
        // Four-vertex wire: it starts at (225,100), drops to (225,25), runs right to (350,25) and
        // rises to (350,75). The junction at (300,25) marks where the R3 column meets it on the
        // way.
        sch.add(new schematic.Polyline(new float[]{225, 225, 350, 350}, new float[]{100, 25, 25, 75}));
        // junction points
        sch.add(new schematic.Junction(50, 150));
        sch.add(new schematic.Junction(100, 25));
        sch.add(new schematic.Junction(100, 75));
        sch.add(new schematic.Junction(150, 150));
        sch.add(new schematic.Junction(250, 150));
        sch.add(new schematic.Junction(300, 25));
        sch.add(new schematic.Junction(300, 150));
        sch.add(new schematic.Junction(350, 150));
        // label
        sch.add(new schematic.TextLabel(0, 160, TheApp.getStringById(R.string.NoteSchVi)));
        sch.add(new schematic.TextLabel(425, 160, TheApp.getStringById(R.string.NoteSchVo), 1));
        return sch;
    }

    /**
     * Three inputs enter on the left and one output leaves on the right. The rail labels are fixed
     * text here rather than string resources, each placed 10 units above its wire: VBUS at y 110
     * over the wire at y 100, VBAT at y 160 over y 150, and VREG at y 260 over y 250.
     */
    private static ArrayList buildUsbSwitchSchematic() {
        final ArrayList sch = new ArrayList();
        // for FDC6420C
        // main FET
        sch.add(new schematic.Component(100, 225, schematic.SchematicElement.NMOS_GATE_DOWN, "Q1.1", -30, 60, "N-FET", 60, 60));
        sch.add(new schematic.Component(200, 125, schematic.SchematicElement.PMOS_GATE_DOWN_MIRRORED, "Q1.2", -80, 60, "P-FET", 35, 60));
        // nodes, junctions
        sch.add(new schematic.Component(175, 175, schematic.SchematicElement.DIODE, "", 40, -10, 40, -100));
        sch.add(new schematic.Component(125, 275, schematic.SchematicElement.DIODE, "", 40, -10, 40, -100));
        // resistors
        sch.add(new schematic.Component(125, 100, schematic.SchematicElement.RESISTOR, "R1", 0, -35,
                UnitFormatter.formatResistance(4.7e3), 0, -55));
        sch.add(new schematic.Component(200, 75, schematic.SchematicElement.RESISTOR_VERTICAL, "R2", 20, -20,
                UnitFormatter.formatResistance(6.8e3), 20, -40));
        // ground connector
        sch.add(new schematic.Component(200, 0, schematic.SchematicElement.GROUND));
        // wires
        sch.add(new schematic.Polyline(new float[]{0, 75, 75, 100}, new float[]{250, 250, 275, 275}));
        sch.add(new schematic.Polyline(new float[]{0, 125, 125, 150}, new float[]{150, 150, 175, 175}));
        sch.add(new schematic.Polyline(new float[]{0, 100, 100}, new float[]{100, 100, 200}));
        sch.add(new schematic.Polyline(new float[]{175, 175, 225, 225, 300}, new float[]{275, 250, 250, 150, 150}));
        // junction points
        sch.add(new schematic.Junction(75, 250));
        sch.add(new schematic.Junction(100, 100));
        sch.add(new schematic.Junction(125, 150));
        sch.add(new schematic.Junction(200, 100));
        sch.add(new schematic.Junction(175, 250));
        sch.add(new schematic.Junction(225, 150));
        sch.add(new schematic.Junction(225, 175));
        // labels
        sch.add(new schematic.TextLabel(25, 0, "Q1 FDC6420C"));
        sch.add(new schematic.TextLabel(0, 160, "VBAT"));
        sch.add(new schematic.TextLabel(0, 110, "VBUS"));
        sch.add(new schematic.TextLabel(0, 260, "VREG"));
        sch.add(new schematic.TextLabel(300, 160, "VDD", 1));
        return sch;
    }

    /**
     * A single P-channel element Q1 sits in the rail between the input at x 0 and the output at x
     * 250. R1, R2 and D1 are placed below the rail, with the ground at (125,-50) under the R1
     * column. The last wire climbs from (125,100) down to y 50, across to x 200 and up to D1 at y
     * 75.
     */
    private static ArrayList buildRevProtectionPSchematic() {
        final ArrayList sch = new ArrayList();
        // main FET
        sch.add(new schematic.Component(125, 125, schematic.SchematicElement.PMOS_GATE_DOWN_MIRRORED, "Q1", -75, 75, "P-FET", -25, 75));
        // node
        sch.add(new schematic.Component(75, 175, schematic.SchematicElement.DIODE, "", 0, 0, 0, 0));
        // diode
        sch.add(new schematic.Component(200, 125, schematic.SchematicElement.DIODE_VERTICAL, "D1", 20, -25, 20, -25));
        // resistors
        sch.add(new schematic.Component(125, 25, schematic.SchematicElement.RESISTOR_VERTICAL, "R1", 20, -20, 20, -40));
        sch.add(new schematic.Component(150, 125, schematic.SchematicElement.RESISTOR_VERTICAL, "R2", 20, -50, 20, -40));
        // ground components
        sch.add(new schematic.Component(125, -50, schematic.SchematicElement.GROUND));
        // wires
        sch.add(new schematic.Polyline(new float[]{0, 50, 50}, new float[]{150, 150, 175}));
        sch.add(new schematic.Polyline(new float[]{125, 150, 150, 250}, new float[]{175, 175, 150, 150}));
        sch.add(new schematic.Polyline(new float[]{125, 125, 200, 200}, new float[]{100, 50, 50, 75}));
        // junction points
        sch.add(new schematic.Junction(50, 150));
        sch.add(new schematic.Junction(125, 50));
        sch.add(new schematic.Junction(150, 150));
        sch.add(new schematic.Junction(150, 50));
        sch.add(new schematic.Junction(200, 150));
        // label
        sch.add(new schematic.TextLabel(0, 160, TheApp.getStringById(R.string.NoteSchVi)));
        sch.add(new schematic.TextLabel(250, 160, TheApp.getStringById(R.string.NoteSchVo), 1));
        return sch;
    }

    /**
     * The rail at y 150 runs straight from x 0 to x 250 with no part in it. Q1 sits on a second,
     * lower line between y -75 and y -50 instead. That line ends at x 250 under a third right-hand
     * label, drawn from another string resource.
     */
    private static ArrayList buildRevProtectionNSchematic() {
        final ArrayList sch = new ArrayList();
        // main FET
        sch.add(new schematic.Component(100, -25, schematic.SchematicElement.NMOS_GATE_UP, "Q1", -50, 15, "N-FET", -15, -75));
        // node
        sch.add(new schematic.Component(50, -75, schematic.SchematicElement.DIODE_REVERSED, "", 0, 0, 0, 0));
        // diode
        sch.add(new schematic.Component(175, 0, schematic.SchematicElement.DIODE_VERTICAL, "D1", 20, -25, 20, -25));
        // resistors
        sch.add(new schematic.Component(100, 125, schematic.SchematicElement.RESISTOR_VERTICAL, "R1", 20, -20, 20, -40));
        sch.add(new schematic.Component(125, 25, schematic.SchematicElement.RESISTOR_VERTICAL, "R2", 20, -20, 20, -40));
        // ground components
        sch.add(new schematic.Component(25, -75, schematic.SchematicElement.GROUND));
        // wires
        sch.add(new schematic.Polyline(new float[]{0, 250}, new float[]{150, 150}));
        sch.add(new schematic.Polyline(new float[]{100, 125, 125, 250}, new float[]{-75, -75, -50, -50}));
        sch.add(new schematic.Polyline(new float[]{100, 100, 175, 175}, new float[]{0, 50, 50, 25}));
        sch.add(new schematic.Polyline(new float[]{25, 25}, new float[]{-75, -50}));
        // junction points
        sch.add(new schematic.Junction(25, -75));
        sch.add(new schematic.Junction(100, 50));
        sch.add(new schematic.Junction(100, 150));
        sch.add(new schematic.Junction(125, 50));
        sch.add(new schematic.Junction(125, -50));
        sch.add(new schematic.Junction(175, -50));
        // label
        sch.add(new schematic.TextLabel(0, 160, TheApp.getStringById(R.string.NoteSchVi)));
        sch.add(new schematic.TextLabel(250, 160, TheApp.getStringById(R.string.NoteSchVo), 1));
        sch.add(new schematic.TextLabel(250, -75, TheApp.getStringById(R.string.NoteSchPcbGnd), 1));
        return sch;
    }

    /**
     * The rail at y 150 is broken between x 100 and x 175, and the switch K1 at (125,150) fills
     * that gap. So the drawn path from input to output goes through the switch symbol, while the
     * relay coil and its parts sit below at y 25 to 75.
     */
    private static ArrayList buildRevProtectionRelaySchematic() {
        final ArrayList sch = new ArrayList();
        sch.add(new schematic.Component(50, 125, schematic.SchematicElement.DIODE_VERTICAL, "D1", 20, -10, 20, -100));
        // relay coil components
        sch.add(new schematic.Component(175, 25, schematic.SchematicElement.DIODE_REVERSED, "D2", 0, -40, 0, -40));
        sch.add(new schematic.Component(75, 25, schematic.SchematicElement.RESISTOR, "R1", 0, 20, 20, -40));
        sch.add(new schematic.Component(100, 75, schematic.SchematicElement.CAPACITOR_SMALL, "C1", 0, 25, 0, -40));
        // relay
        sch.add(new schematic.Component(175, 75, schematic.SchematicElement.RELAY_COIL_LONG, "Relay", -10, 30, -40, 0));
        // switch in the load path
        sch.add(new schematic.Component(125, 150, schematic.SchematicElement.SWITCH, "K1", 0, 20, 0, -30));
        // ground components
        sch.add(new schematic.Component(225, 0, schematic.SchematicElement.GROUND));
        // wires
        sch.add(new schematic.Polyline(new float[]{0, 100}, new float[]{150, 150}));
        // Second half of the rail: it resumes at x 175, after the switch symbol, and runs to the
        // output at x 250.
        sch.add(new schematic.Polyline(new float[]{175, 250}, new float[]{150, 150}));
        sch.add(new schematic.Polyline(new float[]{50, 50, 75}, new float[]{25, 75, 75}));
        sch.add(new schematic.Polyline(new float[]{150, 150}, new float[]{25, 75}));
        sch.add(new schematic.Polyline(new float[]{225, 225}, new float[]{0, 75}));
        // junction points
        sch.add(new schematic.Junction(50, 150));
        sch.add(new schematic.Junction(50, 75));
        sch.add(new schematic.Junction(150, 25));
        sch.add(new schematic.Junction(150, 75));
        sch.add(new schematic.Junction(225, 25));
        // label
        sch.add(new schematic.TextLabel(0, 160, TheApp.getStringById(R.string.NoteSchVi)));
        sch.add(new schematic.TextLabel(250, 160, TheApp.getStringById(R.string.NoteSchVo), 1));
        return sch;
    }

    /**
     * Draws two variants side by side in one list. The second is mostly the first moved 175 units
     * right: D1 from x 25 to 200, Q1 from 100 to 275, R1 from 25 to 200, and the junctions from x
     * 125 to 300. Its transistor symbol is the long-collector form and its wiring is adjusted to
     * fit. Both variants carry the same designators, and each gets its own "+" label at y 160 and
     * minus label at y -50.
     */
    private static ArrayList buildPowerZenerSchematic() {
        final ArrayList sch = new ArrayList();
        // first variant
        // Zener diode
        sch.add(new schematic.Component(25, 125, schematic.SchematicElement.DIODE_VERTICAL, "D1", 20, -20, 20, -20));
        // NPN
        sch.add(new schematic.Component(100, 75, schematic.SchematicElement.NPN, "Q1", -35, 10, -35, 10));
        // resistor
        sch.add(new schematic.Component(25, 50, schematic.SchematicElement.RESISTOR_VERTICAL, "R1", 20, -20, 20, -40));
        // wires
        sch.add(new schematic.Polyline(new float[]{25, 125, 125}, new float[]{150, 150, 175}));
        sch.add(new schematic.Polyline(new float[]{125, 125}, new float[]{125, 175}));
        sch.add(new schematic.Polyline(new float[]{25, 125}, new float[]{-25, -25}));
        sch.add(new schematic.Polyline(new float[]{125, 125}, new float[]{-50, 25}));
        sch.add(new schematic.Polyline(new float[]{25, 75}, new float[]{75, 75}));
        // junctions
        sch.add(new schematic.Junction(25, 75));
        sch.add(new schematic.Junction(125, -25));
        sch.add(new schematic.Junction(125, -50));
        sch.add(new schematic.Junction(125, 150));
        sch.add(new schematic.Junction(125, 175));
        // polarities
        sch.add(new schematic.TextLabel(100, 160, "+"));
        sch.add(new schematic.TextLabel(100, -50, "\u2212"));
        // second variant
        // Zener diode
        sch.add(new schematic.Component(200, 125, schematic.SchematicElement.DIODE_VERTICAL, "D1", 20, -20, 20, -20));
        // NPN
        sch.add(new schematic.Component(275, 75, schematic.SchematicElement.NPN_LONG_COLLECTOR, "Q1", -35, 10, -35, 10));
        // resistor
        sch.add(new schematic.Component(200, 50, schematic.SchematicElement.RESISTOR_VERTICAL, "R1", 20, -20, 20, -40));
        // wires
        sch.add(new schematic.Polyline(new float[]{200, 300, 300}, new float[]{150, 150, 175}));
        sch.add(new schematic.Polyline(new float[]{200, 300, 300}, new float[]{-25, -25, -25}));
        sch.add(new schematic.Polyline(new float[]{300, 300}, new float[]{50, -50}));
        sch.add(new schematic.Polyline(new float[]{200, 250}, new float[]{75, 75}));
        // junctions
        sch.add(new schematic.Junction(200, 75));
        sch.add(new schematic.Junction(300, -25));
        sch.add(new schematic.Junction(300, -50));
        sch.add(new schematic.Junction(300, 150));
        sch.add(new schematic.Junction(300, 175));
        // polarities
        sch.add(new schematic.TextLabel(275, 160, "+"));
        sch.add(new schematic.TextLabel(275, -50, "\u2212"));
        return sch;
    }

    /**
     * The parts are placed as a left-right mirror about x 300. Q1 at x 225 faces Q2 at x 375; D1
     * and D3 at x 175 face D2 and D4 at x 425. The battery B at (25,0) feeds a plus wire that
     * rises to y 150 and runs right to x 300, and a minus wire that falls to y -150 and runs to
     * the same x.
     */
    private static ArrayList buildPolarityProtectionSchematic() {
        final ArrayList sch = new ArrayList();
        // battery source
        sch.add(new schematic.Component(25, 0, schematic.SchematicElement.VOLTAGE_SOURCE, "B", 10, 20, "", 0, 0));
        // N-FETs and nodes
        sch.add(new schematic.Component(225, 100, schematic.SchematicElement.NMOS_TURNED, "Q1", -25, 60, "N-FET", 10, 60));
        sch.add(new schematic.Component(225, 50, schematic.SchematicElement.DIODE, "", 40, -10, 40, -100));
        sch.add(new schematic.Component(225, -100, schematic.SchematicElement.MOSFET_MIRRORED, "Q3", -25, 85, "N-FET", 10, 85));
        sch.add(new schematic.Component(225, -50, schematic.SchematicElement.DIODE, "", 40, -10, 40, -100));
        // P-FETs and nodes
        sch.add(new schematic.Component(375, 100, schematic.SchematicElement.PMOS_TURNED, "Q2", -60, 60, "P-FET", -25, 60));
        sch.add(new schematic.Component(350, 50, schematic.SchematicElement.DIODE, "", 40, -10, 40, -100));
        sch.add(new schematic.Component(375, -100, schematic.SchematicElement.PMOS_TURNED_FLIPPED, "Q4", -60, 85, "P-FET", -25, 85));
        sch.add(new schematic.Component(350, -50, schematic.SchematicElement.DIODE, "", 40, -10, 40, -100));
        // diodes
        sch.add(new schematic.Component(175, 100, schematic.SchematicElement.DIODE_VERTICAL, "D1", -45, -25, 10, -50));
        sch.add(new schematic.Component(425, 100, schematic.SchematicElement.DIODE_VERTICAL_REVERSED, "D2", 20, -25, 10, -50));
        sch.add(new schematic.Component(175, -75, schematic.SchematicElement.DIODE_VERTICAL_REVERSED, "D3", -45, -25, 10, -50));
        sch.add(new schematic.Component(425, -75, schematic.SchematicElement.DIODE_VERTICAL, "D4", 20, -25, 10, -50));
        // resistors
        sch.add(new schematic.Component(75, 125, schematic.SchematicElement.RESISTOR_VERTICAL, "R1", -40, -20, 20, -40));
        sch.add(new schematic.Component(100, -75, schematic.SchematicElement.RESISTOR_VERTICAL, "R2", -40, -20, 20, -40));
        // plus wire
        sch.add(new schematic.Polyline(new float[]{25, 25, 300, 300}, new float[]{25, 150, 150, 50}));
        // minus wire
        sch.add(new schematic.Polyline(new float[]{25, 25, 300, 300}, new float[]{-25, -150, -150, -50}));
        // output wires
        sch.add(new schematic.Polyline(new float[]{175, 500}, new float[]{-25, -25}));
        // The two outputs leave at x 500, minus at y -25 and plus at y 25. Their polarity labels
        // at x 475 sit 10 units above each wire, at y -15 and y 35.
        sch.add(new schematic.Polyline(new float[]{425, 500}, new float[]{25, 25}));
        // gate wires
        sch.add(new schematic.Polyline(new float[]{75, 125, 125, 425}, new float[]{50, 50, -125, -125}));
        // This gate wire runs from (100,-50) up to (100,125) and right to (425,125). The junctions
        // at x 175, 225 and 375 on y 125 mark where parts connect along it. The wire above mirrors
        // it at y -125 with junctions at the same x values.
        sch.add(new schematic.Polyline(new float[]{100, 100, 425}, new float[]{-50, 125, 125}));
        sch.add(new schematic.Polyline(new float[]{275, 325}, new float[]{50, 50}));
        sch.add(new schematic.Polyline(new float[]{275, 325}, new float[]{-50, -50}));
        // diode-to-FET wires
        sch.add(new schematic.Polyline(new float[]{200, 200, 175, 175, 200, 200},
                new float[]{-75, -50, -50, 50, 50, 75}));
        // Six-vertex wire on the right, the mirror of the one before it about x 300. Its x values
        // 400 and 425 match 200 and 175 on the left, and it runs from (400,-75) to (400,75) with a
        // detour to x 425 between y -50 and y 50.
        sch.add(new schematic.Polyline(new float[]{400, 400, 425, 425, 400, 400},
                new float[]{-75, -50, -50, 50, 50, 75}));
        // junction points
        sch.add(new schematic.Junction(75, 150));
        sch.add(new schematic.Junction(100, -150));
        sch.add(new schematic.Junction(175, 125));
        sch.add(new schematic.Junction(175, 50));
        sch.add(new schematic.Junction(175, -25));
        sch.add(new schematic.Junction(175, -50));
        sch.add(new schematic.Junction(175, -125));
        sch.add(new schematic.Junction(200, -50));
        sch.add(new schematic.Junction(200, 50));
        sch.add(new schematic.Junction(225, 125));
        sch.add(new schematic.Junction(225, -125));
        sch.add(new schematic.Junction(300, 50));
        sch.add(new schematic.Junction(300, 75));
        sch.add(new schematic.Junction(300, -50));
        sch.add(new schematic.Junction(300, -75));
        sch.add(new schematic.Junction(375, 125));
        sch.add(new schematic.Junction(375, -125));
        sch.add(new schematic.Junction(400, -50));
        sch.add(new schematic.Junction(400, 50));
        sch.add(new schematic.Junction(425, -50));
        sch.add(new schematic.Junction(425, 25));
        sch.add(new schematic.Junction(425, 50));
        // polarities
        sch.add(new schematic.TextLabel(475, -15, "\u2212"));
        sch.add(new schematic.TextLabel(475, 35, "+"));
        return sch;
    }

    /**
     * The rail runs from the input at x 0 to the output at x 350 through R1 and Q1. The last wire
     * has five vertices, (50,50), (175,50), (175,75), (225,75) and (225,100), stepping up at x 175
     * and x 225 as it crosses from the left side to the column of Q1, R2 and the ground at x 225.
     */
    private static ArrayList buildCurrentLimitSchematic() {
        final ArrayList sch = new ArrayList();
        // main FET
        sch.add(new schematic.Component(225, 125, schematic.SchematicElement.PMOS_GATE_DOWN, "Q1", -25, 35, "P-FET", 15, 35));
        // BJT transistor
        sch.add(new schematic.Component(75, 100, schematic.SchematicElement.PNP_MIRRORED, "Q2", 10, 10, "PNP", 10, -25));
        // diode components
        sch.add(new schematic.Component(175, 125, schematic.SchematicElement.DIODE_VERTICAL, "D1", 20, -25, 10, -50));
        // resistors
        sch.add(new schematic.Component(75, 150, schematic.SchematicElement.RESISTOR, "R1", 0, 20, 0, -35));
        sch.add(new schematic.Component(225, 50, schematic.SchematicElement.RESISTOR_VERTICAL, "R2", 20, -20, 20, -40));
        // ground connector
        sch.add(new schematic.Component(225, -25, schematic.SchematicElement.GROUND));
        // wires
        sch.add(new schematic.Polyline(new float[]{0, 50}, new float[]{150, 150}));
        sch.add(new schematic.Polyline(new float[]{100, 150, 150, 200}, new float[]{100, 100, 150, 150}));
        sch.add(new schematic.Polyline(new float[]{300, 350}, new float[]{150, 150}));
        sch.add(new schematic.Polyline(new float[]{50, 175, 175, 225, 225}, new float[]{50, 50, 75, 75, 100}));
        // junction points
        sch.add(new schematic.Junction(50, 150));
        sch.add(new schematic.Junction(150, 150));
        sch.add(new schematic.Junction(175, 75));
        sch.add(new schematic.Junction(175, 150));
        sch.add(new schematic.Junction(225, 75));
        // labels
        sch.add(new schematic.TextLabel(0, 160, TheApp.getStringById(R.string.NoteSchVi)));        // schVi
        sch.add(new schematic.TextLabel(350, 160, TheApp.getStringById(R.string.NoteSchVo), 1));   // schVo
        return sch;
    }

    /**
     * Only an input label is drawn: the rail at y 150 runs the full width to x 300 with no output
     * label. The three grounds at x 50, 150 and 250 all sit at y -25. D1's value text comes from a
     * string resource rather than from UnitFormatter.
     */
    private static ArrayList buildCrowbarScrSchematic() {
        final ArrayList sch = new ArrayList();
        // protection diode line
        sch.add(new schematic.Component(50, 125, schematic.SchematicElement.DIODE_VERTICAL, "D1", 20, 0,
                TheApp.getStringById(R.string.NoteSchViMax), 20, -25));      // schVi max
        // SCR
        sch.add(new schematic.Component(250, 125, schematic.SchematicElement.SCR_DOWN, "SCR1", -75, -10, -75, -10));
        // resistors and caps
        sch.add(new schematic.Component(50, 50, schematic.SchematicElement.RESISTOR_VERTICAL, "R1", 20, -20, 20, -40));
        sch.add(new schematic.Component(150, 50, schematic.SchematicElement.CAPACITOR_VERTICAL, "C1", 10, 0, 10, -45));
        // ground wires
        sch.add(new schematic.Component(50, -25, schematic.SchematicElement.GROUND));
        sch.add(new schematic.Component(150, -25, schematic.SchematicElement.GROUND));
        sch.add(new schematic.Component(250, -25, schematic.SchematicElement.GROUND));
        // wires
        sch.add(new schematic.Polyline(new float[]{0, 300}, new float[]{150, 150}));
        sch.add(new schematic.Polyline(new float[]{50, 225}, new float[]{75, 75}));
        sch.add(new schematic.Polyline(new float[]{150, 150}, new float[]{-25, 0}));
        sch.add(new schematic.Polyline(new float[]{250, 250}, new float[]{-25, 75}));
        // junction points
        sch.add(new schematic.Junction(50, 150));
        sch.add(new schematic.Junction(50, 75));
        sch.add(new schematic.Junction(150, 75));
        sch.add(new schematic.Junction(250, 150));
        // labels
        sch.add(new schematic.TextLabel(0, 160, TheApp.getStringById(R.string.NoteSchVi)));        // schVi
        return sch;
    }

    /**
     * The rail is split around Q1: one wire runs from x 0 to 325 and another from 425 to 550, with
     * Q1 at x 350 between them. Values are in base units: 300e3 and 10e3 ohm for R3 and R4, and
     * 1e-6 and 100e-9 farad, that is 1 microfarad and 100 nanofarad, for C1 and C2.
     */
    private static ArrayList buildOverVoltageSchematic() {
        final ArrayList sch = new ArrayList();
        // main FET
        sch.add(new schematic.Component(350, 125, schematic.SchematicElement.PMOS_GATE_DOWN, "Q1", -25, 35, "P-FET", 15, 35));
        // main FET Q2 control
        sch.add(new schematic.Component(175, 50, schematic.SchematicElement.PMOS, "Q2", -40, -30, "P-FET", -15, -55, 1));
        // diode and resistor lines
        sch.add(new schematic.Component(50, 25, schematic.SchematicElement.DIODE_VERTICAL, "D1", 20, -25,
                TheApp.getStringById(R.string.NoteSchViMax), 10, -50));      // schVi max
        sch.add(new schematic.Component(150, 125, schematic.SchematicElement.DIODE_VERTICAL, "D2", -45, -25, 10, -50));
        // transistor protection line
        sch.add(new schematic.Component(300, 125, schematic.SchematicElement.DIODE_VERTICAL, "D3", 20, -25, 10, -50));
        sch.add(new schematic.Component(300, 25, schematic.SchematicElement.ZENER_DIODE, "D4", 10, -50, 10, -50));
        sch.add(new schematic.Component(450, 25, schematic.SchematicElement.ZENER_DIODE, "D5", 10, -50, 10, -50));
        // resistors
        sch.add(new schematic.Component(50, 125, schematic.SchematicElement.RESISTOR_VERTICAL, "R1", 20, -20, 20, -40));
        sch.add(new schematic.Component(75, 50, schematic.SchematicElement.RESISTOR, "R2", 0, 20, 0, -35));
        sch.add(new schematic.Component(350, 50, schematic.SchematicElement.RESISTOR_VERTICAL, "R3", 20, -40,
                UnitFormatter.formatResistance(300e3), 20, -60));
        sch.add(new schematic.Component(375, 75, schematic.SchematicElement.RESISTOR, "R4", 0, 20,
                UnitFormatter.formatResistance(10e3), 0, -35));
        // caps
        sch.add(new schematic.Component(225, 125, schematic.SchematicElement.CAPACITOR_VERTICAL, "C1", 10, 0,
                UnitFormatter.formatFarads(1e-6), 10, -40));
        sch.add(new schematic.Component(450, 125, schematic.SchematicElement.CAPACITOR_VERTICAL, "C2", 10, 0,
                UnitFormatter.formatFarads(100e-9), 10, -40));
        // ground wires
        sch.add(new schematic.Component(50, -25, schematic.SchematicElement.GROUND));
        sch.add(new schematic.Component(300, -25, schematic.SchematicElement.GROUND));
        sch.add(new schematic.Component(350, -25, schematic.SchematicElement.GROUND));
        sch.add(new schematic.Component(450, -25, schematic.SchematicElement.GROUND));
        // wires
        sch.add(new schematic.Polyline(new float[]{0, 325}, new float[]{150, 150}));
        sch.add(new schematic.Polyline(new float[]{425, 550}, new float[]{150, 150}));
        sch.add(new schematic.Polyline(new float[]{150, 150}, new float[]{50, 75}));
        sch.add(new schematic.Polyline(new float[]{200, 200}, new float[]{75, 150}));
        // Five-vertex wire from (200,-25) across to x 225, up to y 75, right to x 350 and up to Q1
        // at y 100. Junctions at (225,75) and (350,75) mark its connections.
        sch.add(new schematic.Polyline(new float[]{200, 225, 225, 350, 350}, new float[]{-25, -25, 75, 75, 100}));
        sch.add(new schematic.Polyline(new float[]{300, 300}, new float[]{50, 75}));
        sch.add(new schematic.Polyline(new float[]{450, 450}, new float[]{50, 75}));
        // junction points
        sch.add(new schematic.Junction(50, 150));
        sch.add(new schematic.Junction(50, 50));
        sch.add(new schematic.Junction(150, 50));
        sch.add(new schematic.Junction(150, 150));
        sch.add(new schematic.Junction(200, 150));
        sch.add(new schematic.Junction(225, 75));
        sch.add(new schematic.Junction(225, 150));
        sch.add(new schematic.Junction(300, 75));
        sch.add(new schematic.Junction(300, 150));
        sch.add(new schematic.Junction(350, 75));
        sch.add(new schematic.Junction(450, 75));
        sch.add(new schematic.Junction(450, 150));
        // labels
        sch.add(new schematic.TextLabel(0, 160, TheApp.getStringById(R.string.NoteSchVi)));        // schVi
        sch.add(new schematic.TextLabel(550, 160, TheApp.getStringById(R.string.NoteSchVo), 1));   // schVo
        return sch;
    }

    /**
     * Like the SCR crowbar, it labels only the input. The transformer TR1 at (350,25) hangs below
     * the rail on the wire from (350,50) up to (350,150). Four grounds sit at y -50, in the
     * columns at x 50, 150, 250 and 350.
     */
    private static ArrayList buildCrowbarTriacSchematic() {
        final ArrayList sch = new ArrayList();
        // protection circuit
        sch.add(new schematic.Component(250, 0, schematic.SchematicElement.SHUNT_REGULATOR, "U1", -35, -50, "TL431", 10, -50));
        // TR1
        sch.add(new schematic.Component(350, 25, schematic.SchematicElement.TRANSFORMER_TURNED, "TR1", -45, 35, -45, 35));
        // resistors and caps
        sch.add(new schematic.Component(50, 125, schematic.SchematicElement.RESISTOR_VERTICAL, "R1", 20, -20, 20, -40));
        sch.add(new schematic.Component(50, 25, schematic.SchematicElement.RESISTOR_VERTICAL, "R2", 20, -20, 20, -40));
        sch.add(new schematic.Component(250, 125, schematic.SchematicElement.RESISTOR_VERTICAL, "R3", -45, -20, -45, -40));
        sch.add(new schematic.Component(150, 25, schematic.SchematicElement.CAPACITOR_VERTICAL, "C1", 10, 0, 10, -45));
        // ground wires
        sch.add(new schematic.Component(50, -50, schematic.SchematicElement.GROUND));
        sch.add(new schematic.Component(150, -50, schematic.SchematicElement.GROUND));
        sch.add(new schematic.Component(250, -50, schematic.SchematicElement.GROUND));
        sch.add(new schematic.Component(350, -50, schematic.SchematicElement.GROUND));
        // wires
        sch.add(new schematic.Polyline(new float[]{0, 400}, new float[]{150, 150}));
        sch.add(new schematic.Polyline(new float[]{50, 200, 200}, new float[]{50, 50, 0}));
        sch.add(new schematic.Polyline(new float[]{250, 300}, new float[]{50, 50}));
        sch.add(new schematic.Polyline(new float[]{350, 350}, new float[]{50, 150}));
        sch.add(new schematic.Polyline(new float[]{150, 150}, new float[]{-50, -25}));
        sch.add(new schematic.Polyline(new float[]{350, 350}, new float[]{-50, -25}));
        // junction points
        sch.add(new schematic.Junction(50, 150));
        sch.add(new schematic.Junction(50, 50));
        sch.add(new schematic.Junction(150, 50));
        sch.add(new schematic.Junction(250, 50));
        sch.add(new schematic.Junction(250, 150));
        sch.add(new schematic.Junction(350, 150));
        // labels
        sch.add(new schematic.TextLabel(0, 160, TheApp.getStringById(R.string.NoteSchVi)));        // schVi
        return sch;
    }

    /**
     * Three PNP symbols sit in a row at y -50. Above each, at x 50, 150 and 250, are a 10-kilohm
     * resistor at y -125 and a terminal at y -200. The 0.1-ohm sense resistor Rs sits in the rail
     * at y 150, in the gap between the wire ending at x 50 and the one starting at x 150.
     */
    private static ArrayList buildTransistorBuckSchematic() {
        final ArrayList sch = new ArrayList();
        // PNP transistors
        sch.add(new schematic.Component(75, -50, schematic.SchematicElement.PNP_MIRRORED, "Q1a", -60, -10, "BCM857", -15, 50));
        sch.add(new schematic.Component(125, -50, schematic.SchematicElement.PNP, "Q1b", 20, -10, "BCM857", 35, 50));
        sch.add(new schematic.Component(225, -50, schematic.SchematicElement.PNP, "Q2", 35, 50, "PNP", 35, 25));
        // resistors
        sch.add(new schematic.Component(50, 125, schematic.SchematicElement.RESISTOR_VERTICAL, "R1", 20, -20,
                UnitFormatter.formatResistance(100), 20, -40));
        sch.add(new schematic.Component(150, 125, schematic.SchematicElement.RESISTOR_VERTICAL, "R2", 20, -20,
                UnitFormatter.formatResistance(100), 20, -40));
        sch.add(new schematic.Component(50, -125, schematic.SchematicElement.RESISTOR_VERTICAL, "R3", 20, -20,
                UnitFormatter.formatResistance(10e3), 20, -40));
        sch.add(new schematic.Component(150, -125, schematic.SchematicElement.RESISTOR_VERTICAL, "R4", 20, -20,
                UnitFormatter.formatResistance(10e3), 20, -40));
        sch.add(new schematic.Component(250, -125, schematic.SchematicElement.RESISTOR_VERTICAL, "R5", 20, -20,
                UnitFormatter.formatResistance(10e3), 20, -40));
        sch.add(new schematic.Component(75, 150, schematic.SchematicElement.RESISTOR, "Rs", 0, 20,
                UnitFormatter.formatResistance(0.1), 30, 20));
        // terminals
        sch.add(new schematic.Component(50, -200, schematic.SchematicElement.TERMINAL));
        sch.add(new schematic.Component(150, -200, schematic.SchematicElement.TERMINAL));
        sch.add(new schematic.Component(250, -200, schematic.SchematicElement.TERMINAL));
        // wires
        sch.add(new schematic.Polyline(new float[]{0, 50}, new float[]{150, 150}));
        sch.add(new schematic.Polyline(new float[]{150, 425}, new float[]{150, 150}));
        sch.add(new schematic.Polyline(new float[]{50, 50}, new float[]{0, 50}));
        sch.add(new schematic.Polyline(new float[]{150, 150}, new float[]{0, 50}));
        sch.add(new schematic.Polyline(new float[]{50, 100, 100}, new float[]{-100, -100, -50}));
        sch.add(new schematic.Polyline(new float[]{150, 200, 200}, new float[]{-100, -100, -50}));
        sch.add(new schematic.Polyline(new float[]{50, 250, 250}, new float[]{25, 25, 0}));
        sch.add(new schematic.Polyline(new float[]{250, 425}, new float[]{-100, -100}));
        // junction points
        sch.add(new schematic.Junction(50, -100));
        sch.add(new schematic.Junction(50, 25));
        sch.add(new schematic.Junction(50, 150));
        sch.add(new schematic.Junction(100, -50));
        sch.add(new schematic.Junction(150, -100));
        sch.add(new schematic.Junction(150, 150));
        sch.add(new schematic.Junction(250, -100));
        // labels
        sch.add(new schematic.TextLabel(0, 160, TheApp.getStringById(R.string.NoteSchVi)));        // schVi
        sch.add(new schematic.TextLabel(425, 160, TheApp.getStringById(R.string.NoteSchToLoad), 1));      // load
        sch.add(new schematic.TextLabel(260, -65, TheApp.getStringById(R.string.NoteSchMonOut)));   // current monitor
        // Formula text for the monitor output. With the values drawn here (Rs = 0.1 ohm, R5 = 10
        // kilohm, R1 = 100 ohm) it gives Vo ≈ I × 0.1 × 10000 / 100 = 10 × I, so 0.2 A reads as
        // about 2 V. Changing any of those three values leaves this fixed text as it is.
        sch.add(new schematic.TextLabel(260, -90, "Vo \u2248 I Rs R5 / R1"));
        // The arrow runs from (375,125) to (425,125), 25 units below the rail and ending under the
        // load label at x 425. setArrows(0, 2) is applied before the result is added to the list.
        sch.add(new schematic.ArrowLine(schematic.SchematicElement.ARROW, new float[]{375, 425}, new float[]{125, 125}).setArrows(0, 2));  // arrow for load
        return sch;
    }

    /**
     * Unlike the builders whose rail is at y 150, the input label here sits at (75,285), above the
     * wire at y 275. The output label sits at (475,110), above the wire at y 100 that ends at
     * Rload's column.
     */
    private static ArrayList buildBoostBuckSchematic() {
        final ArrayList sch = new ArrayList();
        // Vin and the push switch
        sch.add(new schematic.Component(75, 75, schematic.SchematicElement.VOLTAGE_SOURCE, "V1", 10, 20, 10, -10));
        sch.add(new schematic.Component(225, 150, schematic.SchematicElement.SWITCH_VERTICAL, "SW1", 10, -20, 10, -20));
        // diode
        sch.add(new schematic.Component(350, 275, schematic.SchematicElement.SCHOTTKY, "D1", 0, 20, 0, -30));
        // transformer
        sch.add(new schematic.Component(250, 275, schematic.SchematicElement.TRANSFORMER, "T1", 10, 10, "N", 60, -55));
        // resistor and caps
        sch.add(new schematic.Component(475, 75, schematic.SchematicElement.RESISTOR_VERTICAL, "Rload", 20, -20, 20, -40));
        sch.add(new schematic.Component(150, 50, schematic.SchematicElement.CAPACITOR_VERTICAL, "Cin", -35, 0, -35, -40));
        sch.add(new schematic.Component(400, 50, schematic.SchematicElement.CAPACITOR_VERTICAL, "Cout", 10, 0, 10, -40));
        // wires
        sch.add(new schematic.Polyline(new float[]{75, 75, 225}, new float[]{100, 275, 275}));
        sch.add(new schematic.Polyline(new float[]{225, 475}, new float[]{100, 100}));
        sch.add(new schematic.Polyline(new float[]{400, 400}, new float[]{75, 275}));
        sch.add(new schematic.Polyline(new float[]{75, 75, 475}, new float[]{50, 0, 0}));
        sch.add(new schematic.Polyline(new float[]{325, 325}, new float[]{0, 175}));
        sch.add(new schematic.Polyline(new float[]{150, 150}, new float[]{75, 275}));
        // junction points
        sch.add(new schematic.Junction(150, 0));
        sch.add(new schematic.Junction(150, 275));
        sch.add(new schematic.Junction(325, 0));
        sch.add(new schematic.Junction(400, 0));
        sch.add(new schematic.Junction(400, 100));
        // labels
        sch.add(new schematic.TextLabel(230, 220, "1"));                           // transformer
        sch.add(new schematic.TextLabel(75, 285, TheApp.getStringById(R.string.NoteSchVi)));        // schVi
        sch.add(new schematic.TextLabel(475, 110, TheApp.getStringById(R.string.NoteSchVo), 1));   // schVo
        return sch;
    }

    /**
     * Values are in base units: 1 amp for the LED, 0.13e-3 henry (130 microhenry) for L1, 3.9e3
     * ohm for R1 and R2, and 0.470e3 = 470 ohm for R4. R5 is 3.6 ohm, and both capacitors are
     * 10e-6 farad (10 microfarad). R3 is given 0 ohm. Six grounds are placed, one under each
     * column that reaches the bottom of the drawing.
     */
    private static ArrayList buildTransistorLedDriver1Schematic() {
        final ArrayList sch = new ArrayList();
        // LED and main FET
        sch.add(new schematic.Component(500, 150, schematic.SchematicElement.LED, "LED1", -50, 50,
                UnitFormatter.formatAmps(1), 10, 50));
        sch.add(new schematic.Component(225, 125, schematic.SchematicElement.PMOS_GATE_DOWN, "Q1", -20, 35, "IRF9540", 20, 35));
        // transistors and inductor
        sch.add(new schematic.Component(200, -50, schematic.SchematicElement.NPN, "Q2", 30, 0, "BC547", 30, -20));
        sch.add(new schematic.Component(150, -150, schematic.SchematicElement.NPN_MIRRORED, "Q3", 10, 10, "BC547", 10, -25));
        sch.add(new schematic.Component(350, 150, schematic.SchematicElement.INDUCTOR, "L1", 20, 20,
                UnitFormatter.formatHenrys(0.13e-3), 20, -25));
        // Schottky diode
        sch.add(new schematic.Component(325, 125, schematic.SchematicElement.SCHOTTKY_VERTICAL, "D1", 25, -30, "1N5819", 25, -50));
        // LED driver resistors
        sch.add(new schematic.Component(125, 75, schematic.SchematicElement.RESISTOR_VERTICAL, "R1", 20, -40,
                UnitFormatter.formatResistance(3.9e3), 20, -60));
        sch.add(new schematic.Component(150, 100, schematic.SchematicElement.RESISTOR, "R2", 0, 20,
                UnitFormatter.formatResistance(3.9e3), 0, -35));
        sch.add(new schematic.Component(225, 75, schematic.SchematicElement.RESISTOR_VERTICAL, "R3", 20, -20,
                UnitFormatter.formatResistance(0), 20, -40));
        // further resistors and capacitors
        sch.add(new schematic.Component(475, -100, schematic.SchematicElement.RESISTOR, "R4", 0, 20,
                UnitFormatter.formatResistance(0.470e3), 0, -35));
        sch.add(new schematic.Component(550, -125, schematic.SchematicElement.RESISTOR_VERTICAL, "R5", -50, -40,
                UnitFormatter.formatResistance(3.6), -20, -60, 1));
        sch.add(new schematic.Component(50, -150, schematic.SchematicElement.CAPACITOR_VERTICAL, "C1", 10, 0,
                UnitFormatter.formatFarads(10e-6), 10, -40));
        sch.add(new schematic.Component(475, 125, schematic.SchematicElement.CAPACITOR_VERTICAL, "C2", 10, -40,
                UnitFormatter.formatFarads(10e-6), 10, -60));
        // ground components
        sch.add(new schematic.Component(50, -200, schematic.SchematicElement.GROUND));
        sch.add(new schematic.Component(125, -200, schematic.SchematicElement.GROUND));
        sch.add(new schematic.Component(225, -100, schematic.SchematicElement.GROUND));
        sch.add(new schematic.Component(325, 75, schematic.SchematicElement.GROUND));
        sch.add(new schematic.Component(475, 75, schematic.SchematicElement.GROUND));
        sch.add(new schematic.Component(550, -200, schematic.SchematicElement.GROUND));
        // main circuit wires
        sch.add(new schematic.Polyline(new float[]{0, 200}, new float[]{150, 150}));
        sch.add(new schematic.Polyline(new float[]{50, 50}, new float[]{-125, 150}));
        sch.add(new schematic.Polyline(new float[]{125, 125}, new float[]{100, 150}));
        // Q2 wires
        sch.add(new schematic.Polyline(new float[]{125, 125}, new float[]{-100, 0}));
        sch.add(new schematic.Polyline(new float[]{125, 175}, new float[]{-50, -50}));
        // LED path
        sch.add(new schematic.Polyline(new float[]{300, 325}, new float[]{150, 150}));
        sch.add(new schematic.Polyline(new float[]{175, 450, 450}, new float[]{-150, -150, -100}));
        sch.add(new schematic.Polyline(new float[]{550, 550}, new float[]{-100, 150}));
        // junction points
        sch.add(new schematic.Junction(50, 150));
        sch.add(new schematic.Junction(125, 150));
        sch.add(new schematic.Junction(125, 100));
        sch.add(new schematic.Junction(125, -50));
        sch.add(new schematic.Junction(225, 100));
        sch.add(new schematic.Junction(325, 150));
        sch.add(new schematic.Junction(475, 150));
        sch.add(new schematic.Junction(550, -100));
        // labels
        sch.add(new schematic.TextLabel(0, 160, UnitFormatter.formatVolts(6) + "…" + UnitFormatter.formatVolts(10)));        // schVi
        return sch;
    }

    /**
     * Values are in base units: 300e-3 watt for the LED, 33e-6 henry for L1, 2.2 kilohm, 390 ohm
     * and 2.2 ohm for R1 to R3, and 1e-9 farad for C1. The inductor here stands vertically at
     * (300,125). The input label is a single 12 V value rather than a range.
     */
    private static ArrayList buildTransistorLedDriver2Schematic() {
        final ArrayList sch = new ArrayList();
        // LED, main transistors, freewheeling diode, inductor
        sch.add(new schematic.Component(250, 150, schematic.SchematicElement.LED, "LED1", -50, 50,
                UnitFormatter.formatWatts(300e-3), 10, 50));
        sch.add(new schematic.Component(75, -150, schematic.SchematicElement.NPN_MIRRORED, "Q1", 10, 10, "BC547", 10, -25));
        sch.add(new schematic.Component(275, -50, schematic.SchematicElement.NPN, "Q2", 30, 0, "BD139", 30, -20));
        sch.add(new schematic.Component(300, 125, schematic.SchematicElement.INDUCTOR_VERTICAL, "L1", -50, -75,
                UnitFormatter.formatHenrys(33e-6), -70, -100));
        sch.add(new schematic.Component(150, 125, schematic.SchematicElement.SCHOTTKY_VERTICAL, "D1", 25, -10, "1N5819", 25, -30));
        // control resistors
        sch.add(new schematic.Component(50, 75, schematic.SchematicElement.RESISTOR_VERTICAL, "R1", 20, -20,
                UnitFormatter.formatResistance(2.2e3), 20, -40));
        sch.add(new schematic.Component(225, -100, schematic.SchematicElement.RESISTOR, "R2", 0, 20,
                UnitFormatter.formatResistance(390), 0, -35));
        // further resistor and capacitor
        sch.add(new schematic.Component(300, -125, schematic.SchematicElement.RESISTOR_VERTICAL, "R3", -50, -40,
                UnitFormatter.formatResistance(2.2), -20, -60, 1));
        sch.add(new schematic.Component(150, -100, schematic.SchematicElement.CAPACITOR_VERTICAL, "C1", -35, 10,
                UnitFormatter.formatFarads(1e-9), 10, 10));
        // ground components
        sch.add(new schematic.Component(50, -200, schematic.SchematicElement.GROUND));
        sch.add(new schematic.Component(300, -200, schematic.SchematicElement.GROUND));
        // main circuit wires
        sch.add(new schematic.Polyline(new float[]{0, 225}, new float[]{150, 150}));
        sch.add(new schematic.Polyline(new float[]{50, 50}, new float[]{100, 150}));
        sch.add(new schematic.Polyline(new float[]{50, 50}, new float[]{-100, 0}));
        sch.add(new schematic.Polyline(new float[]{50, 250}, new float[]{-50, -50}));
        // main path
        sch.add(new schematic.Polyline(new float[]{150, 150}, new float[]{-75, 75}));
        sch.add(new schematic.Polyline(new float[]{150, 300}, new float[]{0, 0}));
        // capacitor wires
        sch.add(new schematic.Polyline(new float[]{100, 200, 200}, new float[]{-150, -150, -100}));
        // junction points
        sch.add(new schematic.Junction(50, 150));
        sch.add(new schematic.Junction(50, -50));
        sch.add(new schematic.Junction(150, -150));
        sch.add(new schematic.Junction(150, 150));
        sch.add(new schematic.Junction(150, 0));
        sch.add(new schematic.Junction(300, 0));
        sch.add(new schematic.Junction(300, -100));
        // labels
        sch.add(new schematic.TextLabel(0, 160, UnitFormatter.formatVolts(12)));        // schVi
        return sch;
    }

    /**
     * Q1 and Q2 are mirror-image P-channel symbols at x 125 and 225. Two name-less diode symbols
     * are drawn forward at x 75 and reversed at x 250, and Q3 sits below at (175,-100) with its
     * ground at (200,-150). The rail runs from the input at x 0 through both transistors to the
     * output at x 350.
     */
    private static ArrayList buildRevCurrBlockSchematic() {
        final ArrayList sch = new ArrayList();
        // FETs
        sch.add(new schematic.Component(125, 125, schematic.SchematicElement.PMOS_GATE_DOWN_MIRRORED, "Q1", -75, 75, "P-FET", -25, 75));
        sch.add(new schematic.Component(225, 125, schematic.SchematicElement.PMOS_GATE_DOWN, "Q2", -25, 75, "P-FET", 25, 75));
        // BJT
        sch.add(new schematic.Component(175, -100, schematic.SchematicElement.NPN, "Q3", 35, 10, "NPN", 35, -15));
        // nodes
        sch.add(new schematic.Component(75, 175, schematic.SchematicElement.DIODE, "", 40, -10, 40, -100));
        sch.add(new schematic.Component(250, 175, schematic.SchematicElement.DIODE_REVERSED, "", 40, -10, 40, -100));
        // diode
        sch.add(new schematic.Component(200, 100, schematic.SchematicElement.DIODE_VERTICAL, "D1", 35, -25, 35, -50));
        // resistors and ground
        sch.add(new schematic.Component(75, -100, schematic.SchematicElement.RESISTOR, "R1", 0, 20, 0, -40));
        sch.add(new schematic.Component(150, 125, schematic.SchematicElement.RESISTOR_VERTICAL, "R2", 20, -15, 20, -40));
        sch.add(new schematic.Component(200, 25, schematic.SchematicElement.RESISTOR_VERTICAL, "R3", 20, -20, 20, -40));
        sch.add(new schematic.Component(200, -150, schematic.SchematicElement.GROUND));
        // connecting wires
        sch.add(new schematic.Polyline(new float[]{0, 50, 50}, new float[]{150, 150, 175}));
        sch.add(new schematic.Polyline(new float[]{300, 300, 350}, new float[]{175, 150, 150}));
        sch.add(new schematic.Polyline(new float[]{125, 150, 150, 200, 200, 225}, new float[]{175, 175, 150, 150, 175, 175}));
        sch.add(new schematic.Polyline(new float[]{200, 200}, new float[]{125, 150}));
        sch.add(new schematic.Polyline(new float[]{125, 125, 225, 225}, new float[]{100, 50, 50, 100}));
        // junction points
        sch.add(new schematic.Junction(50, 150));
        sch.add(new schematic.Junction(150, 150));
        sch.add(new schematic.Junction(150, 50));
        sch.add(new schematic.Junction(200, 50));
        sch.add(new schematic.Junction(200, 150));
        sch.add(new schematic.Junction(300, 150));
        // labels
        sch.add(new schematic.TextLabel(0, 160, TheApp.getStringById(R.string.NoteSchVi)));        // schVi
        sch.add(new schematic.TextLabel(350, 160, TheApp.getStringById(R.string.NoteSchVo), 1));   // schVo
        // This step wire is built with the explicit WIRE element: low from (0,-100) to (25,-100),
        // up to (25,-75), then high to (50,-75). The next two labels go below the low part at y
        // -125 and above the high part at (25,-65).
        sch.add(new schematic.Polyline(schematic.SchematicElement.WIRE, new float[]{0, 25, 25, 50}, new float[]{-100, -100, -75, -75}));  // off/on switching signal
        sch.add(new schematic.TextLabel(0, -125, TheApp.getStringById(R.string.NoteSchOff)));
        sch.add(new schematic.TextLabel(25, -65, TheApp.getStringById(R.string.NoteSchOn)));
        return sch;
    }

    /**
     * Two versions share one list, the second shifted 400 units right: U1 from x 200 to 600, R1
     * and R2 from 50 to 450, Rs from 75 to 475, and the labels from 350 to 750. The op-amp symbol
     * is mirrored in the first version and plain in the second. The transistor changes from a
     * long-drain P-MOSFET at (75,25) to a short mirrored N-JFET at (475,-25). Designators and
     * values are the same in both.
     */
    private static ArrayList buildCurrentMonitorSchematic() {
        final ArrayList sch = new ArrayList();
        // P-MOSFET version
        // op-amp and FET
        sch.add(new schematic.Component(200, 125, schematic.SchematicElement.OPAMP_MIRRORED, "U1", 50, -10, TheApp.getStringById(R.string.LblOA), 50, -100));
        sch.add(new schematic.Component(75, 25, schematic.SchematicElement.PMOS_LONG_DRAIN_MIRRORED, "Q1", 10, -25, "P-MOSFET", 10, -50));
        // resistors
        sch.add(new schematic.Component(50, 125, schematic.SchematicElement.RESISTOR_VERTICAL, "R1", 20, -20, UnitFormatter.formatResistance(100), 20, -40));
        sch.add(new schematic.Component(50, -75, schematic.SchematicElement.RESISTOR_VERTICAL, "R2", 20, -20, UnitFormatter.formatResistance(5e3), 20, -40));
        sch.add(new schematic.Component(75, 150, schematic.SchematicElement.RESISTOR, "Rs", 0, 20, UnitFormatter.formatResistance(0.1), 30, 20));
        // terminals
        sch.add(new schematic.Component(50, -150, schematic.SchematicElement.TERMINAL));
        // wires
        sch.add(new schematic.Polyline(new float[]{0, 50}, new float[]{150, 150}));
        sch.add(new schematic.Polyline(new float[]{150, 150, 350}, new float[]{100, 150, 150}));
        sch.add(new schematic.Polyline(new float[]{50, 150}, new float[]{50, 50}));
        sch.add(new schematic.Polyline(new float[]{100, 150, 150, 350, 350}, new float[]{25, 25, 0, 0, 75}));
        sch.add(new schematic.Polyline(new float[]{50, 350}, new float[]{-50, -50}));
        // junction points
        sch.add(new schematic.Junction(50, -50));
        sch.add(new schematic.Junction(50, 50));
        sch.add(new schematic.Junction(50, 150));
        sch.add(new schematic.Junction(150, 150));
        // labels
        sch.add(new schematic.TextLabel(0, 160, TheApp.getStringById(R.string.NoteSchVi)));
        sch.add(new schematic.TextLabel(350, 160, TheApp.getStringById(R.string.NoteSchToLoad), 1));
        sch.add(new schematic.TextLabel(350, -40, TheApp.getStringById(R.string.NoteSchMonOut), 1));
        // With the values drawn here (Rs = 0.1 ohm, R2 = 5 kilohm, R1 = 100 ohm) the formula gives
        // Vo = I × 0.1 × 5000 / 100 = 5 × I.
        sch.add(new schematic.TextLabel(350, -75, "Vo = I Rs R2 / R1", 1));
        // The 5.0 passed here is that same ratio, 0.1 × 5000 / 100 = 5. If a resistor value
        // changes, this number and the matching one in the second version must change with it.
        sch.add(new schematic.TextLabel(350, -100, TheApp.formatString(R.string.SchGainVA1, 5.0), 1));
        sch.add(new schematic.ArrowLine(schematic.SchematicElement.ARROW, new float[]{300, 350}, new float[]{125, 125}).setArrows(0, 2));

        // N-JFET version
        sch.add(new schematic.Component(600, 125, schematic.SchematicElement.OPAMP, "U1", 50, -10, TheApp.getStringById(R.string.LblOA), 50, -100));
        sch.add(new schematic.Component(475, -25, schematic.SchematicElement.NJFET_SHORT_MIRRORED, "Q1", 10, 35, "N-JFET", 45, 35));
        sch.add(new schematic.Component(450, 125, schematic.SchematicElement.RESISTOR_VERTICAL, "R1", 20, -20, UnitFormatter.formatResistance(100), 20, -40));
        sch.add(new schematic.Component(450, -75, schematic.SchematicElement.RESISTOR_VERTICAL, "R2", 20, -20, UnitFormatter.formatResistance(5e3), 20, -40));
        sch.add(new schematic.Component(475, 150, schematic.SchematicElement.RESISTOR, "Rs", 0, 20, UnitFormatter.formatResistance(0.1), 30, 20));
        sch.add(new schematic.Component(450, -150, schematic.SchematicElement.TERMINAL));
        // wires
        sch.add(new schematic.Polyline(new float[]{400, 450}, new float[]{150, 150}));
        sch.add(new schematic.Polyline(new float[]{550, 550, 750}, new float[]{100, 150, 150}));
        sch.add(new schematic.Polyline(new float[]{450, 550}, new float[]{50, 50}));
        sch.add(new schematic.Polyline(new float[]{500, 550, 550, 750, 750}, new float[]{-25, -25, 0, 0, 75}));
        sch.add(new schematic.Polyline(new float[]{450, 750}, new float[]{-50, -50}));
        // junction points
        sch.add(new schematic.Junction(450, -50));
        sch.add(new schematic.Junction(450, 50));
        sch.add(new schematic.Junction(450, 150));
        sch.add(new schematic.Junction(550, 150));
        // labels
        sch.add(new schematic.TextLabel(400, 160, TheApp.getStringById(R.string.NoteSchVi)));
        sch.add(new schematic.TextLabel(750, 160, TheApp.getStringById(R.string.NoteSchToLoad), 1));
        sch.add(new schematic.TextLabel(750, -40, TheApp.getStringById(R.string.NoteSchMonOut), 1));
        sch.add(new schematic.TextLabel(750, -75, "Vo = I Rs R2 / R1", 1));
        sch.add(new schematic.TextLabel(750, -100, TheApp.formatString(R.string.SchGainVA1, 5.0), 1));
        sch.add(new schematic.ArrowLine(schematic.SchematicElement.ARROW, new float[]{700, 750}, new float[]{125, 125}).setArrows(0, 2));
        return sch;
    }

    /**
     * Parts spread over y -175 to 225. Q1 is at the rail on the left, Q2 is below it, and Q3 is at
     * the right end of the rail at (500,150) beside L1 and D2. Values are in base units, for
     * example 0.47e-3 henry for L1, 3.9e-9 farad for C2 and 1.2 ohm for R5. D1 shows a voltage,
     * formatVolts(13), as its value text.
     */
    private static ArrayList buildTransistorCurrentMonitorSchematic() {
        final ArrayList sch = new ArrayList();
        // BJT stage
        sch.add(new schematic.Component(275, 125, schematic.SchematicElement.PNP_BASE_DOWN, "Q1", -70, 35, "BC327", -30, 35));
        sch.add(new schematic.Component(250, -50, schematic.SchematicElement.NPN, "Q2", 30, 0, "BC337", 30, -20));
        sch.add(new schematic.Component(500, 150, schematic.SchematicElement.NPN, "Q3", 30, 0, "BC337", 30, -20));
        sch.add(new schematic.Component(350, 150, schematic.SchematicElement.INDUCTOR, "L1", 20, 20,
                UnitFormatter.formatHenrys(0.47e-3), 20, -25));
        sch.add(new schematic.Component(175, -125, schematic.SchematicElement.DIODE_VERTICAL, "D1", 20, -20,
                UnitFormatter.formatVolts(13), 10, -50));
        sch.add(new schematic.Component(325, 125, schematic.SchematicElement.SCHOTTKY_VERTICAL, "D2", 25, -30, "1N5819", 25, -50));
        // resistors
        sch.add(new schematic.Component(175, 75, schematic.SchematicElement.RESISTOR_VERTICAL, "R1", 20, -40,
                UnitFormatter.formatResistance(15e3), 20, -60));
        sch.add(new schematic.Component(200, 100, schematic.SchematicElement.RESISTOR, "R2", 0, 20,
                UnitFormatter.formatResistance(470), 0, -35));
        sch.add(new schematic.Component(275, 75, schematic.SchematicElement.RESISTOR_VERTICAL, "R3", 20, -60,
                UnitFormatter.formatResistance(2.7e3), 20, -80));
        sch.add(new schematic.Component(450, 225, schematic.SchematicElement.RESISTOR, "R4", 0, 20,
                UnitFormatter.formatResistance(68), 0, -35));
        sch.add(new schematic.Component(475, 125, schematic.SchematicElement.RESISTOR_VERTICAL, "R5", -35, -100,
                UnitFormatter.formatResistance(1.2), 0, -100));
        // capacitors
        sch.add(new schematic.Component(50, -125, schematic.SchematicElement.CAPACITOR_VERTICAL, "C1", 10, 0,
                UnitFormatter.formatFarads(100e-6), 10, -40));
        sch.add(new schematic.Component(250, -125, schematic.SchematicElement.CAPACITOR_VERTICAL, "C2", 10, 0,
                UnitFormatter.formatFarads(3.9e-9), 10, -40));
        sch.add(new schematic.Component(325, 200, schematic.SchematicElement.CAPACITOR_VERTICAL, "C3", -35, 0,
                UnitFormatter.formatFarads(1e-9), 10, 0));
        sch.add(new schematic.Component(525, -125, schematic.SchematicElement.CAPACITOR_VERTICAL, "C4", 10, 0,
                UnitFormatter.formatFarads(100e-6), 10, -40));
        // ground components
        sch.add(new schematic.Component(50, -175, schematic.SchematicElement.GROUND));
        sch.add(new schematic.Component(175, -175, schematic.SchematicElement.GROUND));
        sch.add(new schematic.Component(250, -175, schematic.SchematicElement.GROUND));
        sch.add(new schematic.Component(325, 75, schematic.SchematicElement.GROUND));
        sch.add(new schematic.Component(525, -175, schematic.SchematicElement.GROUND));
        // main wires
        sch.add(new schematic.Polyline(new float[]{0, 225}, new float[]{150, 150}));
        // Several coordinates are written as sums. 50 + 575 = 625 ends this wire at y 50. 275 +
        // 250 = 525 is the corner where a later wire turns up the x 525 column. 225 - 100 = 125
        // and 225 + 200 = 425 route the last wire down to y 225, level with R4.
        sch.add(new schematic.Polyline(new float[]{475, 50 + 575}, new float[]{50, 50}));
        sch.add(new schematic.Polyline(new float[]{50, 50}, new float[]{-125, 150}));
        sch.add(new schematic.Polyline(new float[]{175, 175}, new float[]{100, 150}));
        sch.add(new schematic.Polyline(new float[]{175, 175, 250}, new float[]{25, -100, -100}));
        sch.add(new schematic.Polyline(new float[]{525, 525}, new float[]{200, 225}));
        sch.add(new schematic.Polyline(new float[]{275, 275 + 250, 525}, new float[]{-100, -100, 100}));
        sch.add(new schematic.Polyline(new float[]{225, 225 - 100, 225 - 100, 225 + 200}, new float[]{-50, -50, 225, 225}));
        // junction points
        sch.add(new schematic.Junction(50, 150));
        sch.add(new schematic.Junction(175, 150));
        sch.add(new schematic.Junction(175, 100));
        sch.add(new schematic.Junction(175, -100));
        sch.add(new schematic.Junction(175, -50));
        sch.add(new schematic.Junction(275, 100));
        sch.add(new schematic.Junction(325, 150));
        sch.add(new schematic.Junction(325, 225));
        sch.add(new schematic.Junction(475, 150));
        sch.add(new schematic.Junction(525, -100));
        sch.add(new schematic.Junction(525, 50));
        // labels
        sch.add(new schematic.TextLabel(0, 160, UnitFormatter.formatVolts(22) + "…" + UnitFormatter.formatVolts(30)));
        sch.add(new schematic.TextLabel(525 + 10, 150 - 65, UnitFormatter.formatVolts(12.5)));
        sch.add(new schematic.TextLabel(525 + 10, 150 - 90, UnitFormatter.formatWatts(450e-3)));
        return sch;
    }

    /**
     * Q1 lies turned at the top, (125,225), with R1 and R2 beside it at y 200 and 250. The
     * regulator U1 is flipped at (300,50), and R3 and R4 form a column at x 450. The long wire at
     * y 0 spans the full width from x 0 to 500, with junctions at x 250, 350 and 450 where the C1
     * column, the terminal and the resistor column meet it.
     */
    private static ArrayList buildExtendingLdoSchematic() {
        final ArrayList sch = new ArrayList();
        // main FET
        sch.add(new schematic.Component(125, 225, schematic.SchematicElement.NJFET_SHORT_TURNED, "Q1", -50, 10, "IXTP08N50, DN2450", -100, -75));
        // regulator
        sch.add(new schematic.Component(300, 50, schematic.SchematicElement.OPAMP_FLIPPED, "U1", 20, -20, 20, -20));
        // resistors
        sch.add(new schematic.Component(175, 200, schematic.SchematicElement.RESISTOR, "R1", 0, 20, 0, 20));
        sch.add(new schematic.Component(300, 250, schematic.SchematicElement.RESISTOR, "R2", 0, 20, 0, 20));
        sch.add(new schematic.Component(450, 175, schematic.SchematicElement.RESISTOR_VERTICAL, "R3", 20, -25, 20, -45));
        sch.add(new schematic.Component(450, 75, schematic.SchematicElement.RESISTOR_VERTICAL, "R4", 20, -25, 20, -45));
        // stab cap
        sch.add(new schematic.Component(250, 50, schematic.SchematicElement.CAPACITOR_VERTICAL, "C1", 10, 0, 10, -45));
        // terminal
        sch.add(new schematic.Component(350, 0, schematic.SchematicElement.TERMINAL));
        // wires
        sch.add(new schematic.Polyline(new float[]{0, 50}, new float[]{200, 200}));
        sch.add(new schematic.Polyline(new float[]{0, 500}, new float[]{0, 0}));
        sch.add(new schematic.Polyline(new float[]{375, 450, 450, 500}, new float[]{250, 250, 200, 200}));
        sch.add(new schematic.Polyline(new float[]{125, 275}, new float[]{250, 250}));
        sch.add(new schematic.Polyline(new float[]{250, 250}, new float[]{75, 200}));
        // junction points
        sch.add(new schematic.Junction(250, 0));
        sch.add(new schematic.Junction(250, 200));
        sch.add(new schematic.Junction(350, 0));
        sch.add(new schematic.Junction(450, 0));
        sch.add(new schematic.Junction(450, 100));
        sch.add(new schematic.Junction(450, 200));
        // Vi, Ilim
        sch.add(new schematic.TextLabel(0, 210, TheApp.getStringById(R.string.NoteSchVi)));
        // Only two labels are drawn: Vi 10 units above the input wire at y 200, and the
        // NoteSchIlim text at (50,100).
        sch.add(new schematic.TextLabel(50, 100, TheApp.getStringById(R.string.NoteSchIlim)));
        return sch;
    }


    /**
     * Resolves the twenty titles through TheApp.getStringById on each call and returns a new
     * array. Index i of this array is the title shown at spinner position i, and that same
     * position also selects schematicKeys[i] and case i of onItemSelected. Inserting a title
     * anywhere but the end shifts every later entry, so the other two must shift with it.
     */
    static String[] exampleNames() {
        return new String[] { TheApp.getStringById(R.string.NoteBjtVoltReg),
                TheApp.getStringById(R.string.NoteIdealDiode), TheApp.getStringById(R.string.NoteUsbBatteryPwrSw),
                TheApp.getStringById(R.string.NoteRevProtectionP), TheApp.getStringById(R.string.NoteRevProtectionN),
                TheApp.getStringById(R.string.NoteRevProtectionR),
                TheApp.getStringById(R.string.NotePolarityCorr), TheApp.getStringById(R.string.NoteOverVltProtection),
                TheApp.getStringById(R.string.NoteActivePwrZener), TheApp.getStringById(R.string.NoteOverVltCrowbarSCR),
                TheApp.getStringById(R.string.NoteOverVltCrowbarTriac), TheApp.getStringById(R.string.NoteActiveCurrLimit),
                TheApp.getStringById(R.string.NoteRevCurrBlock), TheApp.getStringById(R.string.NoteCurrMonitor),
                TheApp.getStringById(R.string.NoteTransistorCurrMonitor),
                TheApp.getStringById(R.string.NoteExtendingInLDO), TheApp.getStringById(R.string.NoteTransistorBuck),
                TheApp.getStringById(R.string.NoteTransistorLedDrv1), TheApp.getStringById(R.string.NoteTransistorLedDrv2),
                TheApp.getStringById(R.string.NoteCurrBoostBuck)
        };
    }


    /**
     * Set in onCreateView and read by the two selection getters and onClick. It stays null until
     * the view is created, so those methods assume onCreateView has already run.
     */
    private Spinner exampleSpinner = null;
    /**
     * Receives each new schematic list from onItemSelected. onCreateView creates it before any
     * selection is made so the first callback has somewhere to draw.
     */
    private SchematicView schematicView;


    /**
     * Uses the spinner position directly as the index into schematicKeys, so it needs a valid
     * selection in the range 0 to 19. Positions 3, 4 and 5 give the same "revvolt" key.
     */
    @Override
    final String getSelectedKey() {
        return schematicKeys[exampleSpinner.getSelectedItemPosition()];
    }

    /**
     * Returns the selected spinner item, which comes from the DutyAdapter built over exampleNames.
     * The cast assumes that adapter hands back its titles as strings.
     */
    @Override
    final String getSelectedLabel() {
        return (String)exampleSpinner.getSelectedItem();
    }


    /**
     * Steps the spinner one entry back or forward, wrapping at both ends. setSelection with false
     * changes the selection without animation. The spinner then reports it through onItemSelected,
     * which redraws the schematic; this method draws nothing itself.
     */
    @Override
    public void onClick(View v) {
        final int pos, id;
        // The ids matched here are the drawable ids given to UiHelper.createToolbarButton in
        // onCreateView. A clicked view with any other id is ignored.
        switch (id = v.getId()) {
            default:
                return;
            case R.drawable.ico_wizard_prev:
                // With twenty entries, previous from position 0 gives -1, so the selection wraps
                // to getCount() - 1 = 19.
                pos = exampleSpinner.getSelectedItemPosition() - 1;
                if (pos < 0)
                    exampleSpinner.setSelection(exampleSpinner.getCount() - 1, false);
                else
                    exampleSpinner.setSelection(pos, false);
                break;
            case R.drawable.ico_wizard_next:
                // Next from position 19 gives 20, which is not below getCount() = 20, so the
                // selection wraps to 0.
                pos = exampleSpinner.getSelectedItemPosition() + 1;
                if (pos >= exampleSpinner.getCount())
                    exampleSpinner.setSelection(0, false);
                else
                    exampleSpinner.setSelection(pos, false);
                break;
        }
    }

    /**
     * Builds the whole view in code: a vertical layout with a toolbar row on top and the schematic
     * view below. The spinner is stored in exampleSpinner first, because the getters and onClick
     * read it from there.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Activity ctx = getActivity();
        final Spinner spinner = new Spinner(ctx);
        exampleSpinner = spinner;
        final DutyAdapter dutyAdapter = new DutyAdapter(ctx, exampleNames());
        spinner.setAdapter(dutyAdapter);
        // Created before any selection is made, because the setSelection at the end of this method
        // leads to onItemSelected, which draws into this view.
        schematicView = new SchematicView(ctx, null, false);
        // toolbar above the schematic
        final LinearLayout layout = new LinearLayout(ctx);
        layout.setOrientation(LinearLayout.VERTICAL);
        final LinearLayout toolbar = new LinearLayout(ctx);
        // Width 0 with weight 1 lets the spinner take all the toolbar width left after the two
        // buttons.
        toolbar.addView(spinner, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        // Both buttons report their clicks to onClick through this fragment, which is passed as
        // the listener.
        toolbar.addView(UiHelper.createToolbarButton(ctx, R.drawable.ico_wizard_prev, this));
        toolbar.addView(UiHelper.createToolbarButton(ctx, R.drawable.ico_wizard_next, this));
        layout.addView(toolbar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Height 0 with weight 1 gives the schematic view all the vertical space below the
        // toolbar, whose height wraps its content.
        layout.addView(schematicView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0, 1));
        // listener and state
        spinner.setOnItemSelectedListener(this);
        // The "sub" argument names the example to open, and DutyAdapter.positionOf turns it into a
        // spinner position. The fragment therefore expects an arguments bundle to be set before
        // its view is created.
        final int subPos = dutyAdapter.positionOf(getArguments().getString("sub"));
        spinner.setSelection(subPos);
        return layout;
    }

    /**
     * Gives the view a newly built list for the chosen position, and each case returns at once. A
     * position outside 0 to 19 matches no case and leaves the previous schematic on screen. Cases
     * follow spinner positions, so a new example needs its title in exampleNames, its key in
     * schematicKeys and a case here, all at the same index.
     */
    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        switch (position) {
            case 0:
                schematicView.setSchematic(buildBjtVoltageRegSchematic());
                return;
            case 1:
                schematicView.setSchematic(buildIdealDiodeSchematic());
                return;
            case 2:
                schematicView.setSchematic(buildUsbSwitchSchematic());
                return;
            case 3:
                schematicView.setSchematic(buildRevProtectionPSchematic());
                return;
            case 4:
                schematicView.setSchematic(buildRevProtectionNSchematic());
                return;
            case 5:
                schematicView.setSchematic(buildRevProtectionRelaySchematic());
                return;
            case 6:
                schematicView.setSchematic(buildPolarityProtectionSchematic());
                return;
            case 7:
                schematicView.setSchematic(buildOverVoltageSchematic());
                return;
            case 8:
                schematicView.setSchematic(buildPowerZenerSchematic());
                return;
            case 9:
                schematicView.setSchematic(buildCrowbarScrSchematic());
                return;
            case 10:
                schematicView.setSchematic(buildCrowbarTriacSchematic());
                return;
            case 11:
                schematicView.setSchematic(buildCurrentLimitSchematic());
                return;
            case 12:
                schematicView.setSchematic(buildRevCurrBlockSchematic());
                return;
            case 13:
                schematicView.setSchematic(buildCurrentMonitorSchematic());
                return;
            case 14:
                schematicView.setSchematic(buildTransistorBuckSchematic());
                return;
            case 15:
                schematicView.setSchematic(buildExtendingLdoSchematic());
                return;
            case 16:
                schematicView.setSchematic(buildTransistorCurrentMonitorSchematic());
                return;
            case 17:
                schematicView.setSchematic(buildTransistorLedDriver1Schematic());
                return;
            case 18:
                schematicView.setSchematic(buildTransistorLedDriver2Schematic());
                return;
            case 19:
                schematicView.setSchematic(buildBoostBuckSchematic());
                return;
        }
    }

    /**
     * Does nothing, so the last schematic drawn stays in the view.
     */
    @Override
    public final void onNothingSelected(AdapterView<?> parent) {
    }
}
