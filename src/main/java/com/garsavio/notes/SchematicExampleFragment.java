/*
 * Shows one of seven booster circuit schematics, chosen with a spinner and with previous and next
 * buttons that cycle through them. onCreateView builds a toolbar row with the spinner and two
 * buttons above a SchematicView. It registers this fragment as the spinner's selection listener
 * and selects the sub-category named by the "sub" argument. Each selection reaches onItemSelected,
 * which calls one static builder for a fresh list of parts, wires, junctions and labels and passes
 * it to SchematicView.setSchematic. The titles from getBoostTitles, the SUB_KEYS array and the
 * cases of onItemSelected share one order, and the spinner position is the only state that links
 * them.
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
import calc2.UnitFormatter;

/**
 * The spinner position is the shared index: getSelectedKey reads SUB_KEYS by it and onItemSelected
 * picks a builder by it. Adding a circuit therefore means adding a title in getBoostTitles, a key
 * in SUB_KEYS and a case in onItemSelected, all at the same position. For example, position 4 is
 * the rail-to-rail title, the key r2rout and buildRailToRailCircuit.
 */
public final class SchematicExampleFragment extends DutyFragmentBase implements AdapterView.OnItemSelectedListener, View.OnClickListener {

  // Current schematic view of the selected sub-category.
  private SchematicView schematicView;

  // Spinner for sub-category selection (top control).
  private Spinner wizSp = null;

  // Keys of the sub-categories, in spinner order.
  private static final String SUB_KEYS[] = {"buf", "dual", "dual2", "currboost", "r2rout", "voltboost", "currsrcboost"};

  /**
   * Constructs the list of schematic building blocks for the booster buffer circuit.
   * 
   * @return List of schematic building blocks.
   */
  private static ArrayList buildBufferCircuit() {
    // The list is an anonymous ArrayList subclass filled by an instance initializer, so each call
    // creates a new list with new elements. Parts, wires and junctions all sit on one grid of
    // multiples of 25, and wire ends use the same grid points as the parts. For example, the input
    // wire runs from (0, 0) to (50, 0), just before R1 at (75, 0).
    return new ArrayList() { {
      // Component takes a position, a symbol constant and a name, then number pairs, with an
      // optional value string before the last pair; U1 and U2 pass no value string.
      add(new Component(200, 75, SchematicElement.OPAMP, "U1", 40, -10, 40, -100));
      add(new Component(400, -50, SchematicElement.OPAMP_MIRRORED, "U2", 40, -10, 40, -100));
      // R1's value text is the expression R2 || R3 rather than a number, naming the parallel
      // combination of the two resistors used in the gain label below.
      add(new Component(75, 0, SchematicElement.RESISTOR, "R1", 0, 20, "R2 || R3", 0, -35));
      // R2 to R5 use the form without a value string, so only their names are shown with them.
      add(new Component(75, 150, SchematicElement.RESISTOR, "R2", 0, 20, 0, -35));
      add(new Component(475, 150, SchematicElement.RESISTOR, "R3", 20, 20, 0, -35));
      add(new Component(350, 0, SchematicElement.RESISTOR_VERTICAL, "R4", 20, -20, 20, -40));
      add(new Component(475, -175, SchematicElement.RESISTOR, "R5", 0, -35, 30, -35));
      // UnitFormatter.formatResistance(10) supplies R6's value text, so the unit and prefix shown
      // follow that formatter.
      add(new Component(575, 0, SchematicElement.RESISTOR, "R6", 0, 20, UnitFormatter.formatResistance(10), 0, -35));
      add(new Component(50, 150, SchematicElement.GROUND));
      // Each Polyline takes its x coordinates and its y coordinates as two arrays of equal length,
      // point i being (x[i], y[i]). This one runs from (0, 0) to (50, 0).
      add(new Polyline(new float[] { 0, 50 }, new float[] { 0, 0 }));
      // Three points make an L: up from (150, 50) to (150, 150), then right to (450, 150). The
      // junction at (150, 150) marks where R2's row at y = 150 meets it.
      add(new Polyline(new float[] { 150, 150, 450 }, new float[] { 50, 150, 150 }));
      add(new Polyline(new float[] { 550, 550 }, new float[] { 150, -175 }));
      add(new Polyline(new float[] { 350, 350, 450 }, new float[] { -125, -175, -175 }));
      add(new Polyline(new float[] { 650, 725 }, new float[] { 0, 0 }));
      // Junctions mark points where another connection meets a wire along its span; for example,
      // (550, -100) lies on the vertical wire from (550, 150) to (550, -175).
      add(new Junction(550, 0));
      add(new Junction(150, 150));
      add(new Junction(550, -100));
      // Labels sit 10 units above the wire end they name: Vi at (0, 10) over the input end (0, 0),
      // and Vo at (725, 10) over the output end (725, 0).
      add(new TextLabel(0, 10, TheApp.getStringById(R.string.NoteSchVi)));
      // The extra argument 1 appears on the Vo label at the right-hand end of the output wire, and
      // on the Vo label of every other circuit here that has one.
      add(new TextLabel(725, 10, TheApp.getStringById(R.string.NoteSchVo), 1));
      // The gain formula R3 / R2 + 1 is passed as text into the NoteSchGain1 string resource
      // through TheApp.formatString; the resource supplies the surrounding wording.
      add(new TextLabel(50, -100, TheApp.formatString(R.string.NoteSchGain1, "R3 / R2 + 1")));
    } };
  }

  /**
   * Returns the schematic building blocks (components, polylines, junctions, labels) of
   * the schematic of a dual op amp booster circuit.
   * 
   * @return List of schematic building blocks.
   */
  private static ArrayList buildDualOpAmpCircuit() {
    // This uses the same double-brace list building as buildBufferCircuit. The initializer block
    // is ordinary code run once per list, so it can hold a local such as E2 before the adds.
    return new ArrayList() { {
      // Q2 is drawn with E2, which is SchematicElement.PNP passed through copy and then rotate(E2,
      // 0, 0), base up. The PNP constant itself is never passed to rotate here.
      final SchematicElement[] E2 = SchematicElement.copy(SchematicElement.PNP);
      SchematicElement.rotate(E2, 0, 0);
      add(new Component(200, 175, SchematicElement.OPAMP, "U1A", 40, -10, 40, -100));
      add(new Component(200, -75, SchematicElement.OPAMP_MIRRORED, "U1B", 40, -105, 40, -105));
      // R1 is given 100 Ω here, and the two 10 Ω resistors R4 and R5 sit one above and one below
      // the y = 0 line.
      add(new Component(75, 0, SchematicElement.RESISTOR, "R1", 0, 20, UnitFormatter.formatResistance(100), 0, -35));
      add(new Component(275, 200, SchematicElement.RESISTOR, "R2", 20, 20, 0, -35));
      add(new Component(275, -200, SchematicElement.RESISTOR, "R3", 20, 20, 0, -35));
      add(new Component(375, 125, SchematicElement.RESISTOR, "R4", 0, 20, UnitFormatter.formatResistance(10), 0, -35));
      add(new Component(375, -125, SchematicElement.RESISTOR, "R5", 0, 20, UnitFormatter.formatResistance(10), 0, -35));
      add(new Component(225, 0, SchematicElement.RESISTOR, "R6", 0, 20, UnitFormatter.formatResistance(1e3), 0, -35));
      add(new Component(325, 0, SchematicElement.RESISTOR, "R7", 20, 20, UnitFormatter.formatResistance(1e3), 20, -35));
      // Q1 uses the stock NPN_BASE_DOWN symbol at (300, 25), while Q2 uses the rotated copy E2 at
      // (300, -25), so the pair faces each other across y = 0. Their label pairs have opposite
      // signs of y to match.
      add(new Component(300, 25, SchematicElement.NPN_BASE_DOWN, "Q1", -10, 55, "PN2222A", -40, 35));
      add(new Component(300, -25, E2, "Q2", -10, -50, "PN2907A", -40, -70));
      add(new Polyline(new float[] { 0, 50 }, new float[] { 0, 0 }));
      // The vertical wire at x = 150 from y = 100 to y = -100 links the upper and lower halves of
      // the drawing; the junction at (150, 0) marks where the input side meets it.
      add(new Polyline(new float[] { 150, 150 }, new float[] { 100, -100 }));
      add(new Polyline(new float[] { 150, 150, 250 }, new float[] { 150, 200, 200 }));
      add(new Polyline(new float[] { 150, 150, 250 }, new float[] { -150, -200, -200 }));
      add(new Polyline(new float[] { 350, 350 }, new float[] { 200, 125 }));
      add(new Polyline(new float[] { 350, 350 }, new float[] { -200, -125 }));
      add(new Polyline(new float[] { 450, 450 }, new float[] { 125, -125 }));
      add(new Polyline(new float[] { 450, 525 }, new float[] { 0, 0 }));
      // These two four-point wires form brackets through x = 200 and x = 400. Their vertical
      // segments pass y = 0, where the junctions (200, 0) and (400, 0) sit.
      add(new Polyline(new float[] { 250, 200, 200, 250 }, new float[] { 50, 50, -50, -50 }));
      add(new Polyline(new float[] { 350, 400, 400, 350 }, new float[] { 50, 50, -50, -50 }));
      add(new Polyline(new float[] { 175, 200 }, new float[] { 0, 0 }));
      add(new Polyline(new float[] { 400, 425 }, new float[] { 0, 0 }));
      // Five junctions lie along y = 0 at x = 150, 200, 300, 400 and 450, where R6 at (225, 0) and
      // R7 at (325, 0) join the vertical wires.
      add(new Junction(150, 0));
      add(new Junction(200, 0));
      add(new Junction(300, 0));
      add(new Junction(400, 0));
      add(new Junction(450, 0));
      add(new Junction(350, 125));
      add(new Junction(350, -125));
      add(new TextLabel(0, 10, TheApp.getStringById(R.string.NoteSchVi)));
      add(new TextLabel(525, 10, TheApp.getStringById(R.string.NoteSchVo), 1));
      // Here the gain text is the literal 1 instead of a resistor ratio.
      add(new TextLabel(25, -125, TheApp.formatString(R.string.NoteSchGain1, "1")));
    } };
  }

  /**
   * Builds the high output voltage example: op amp U1 with ±15 V supply terminals, eight
   * transistors, four diodes, eleven resistors, two capacitors and output terminals labeled ±120
   * V. Like the other builders, it returns a new raw ArrayList on each call.
   */
  private static ArrayList buildHighOutputVoltageCircuit() {
    return new ArrayList() { {
      // The two WIRE stubs at x = 250, from y = 200 to 250 and from 150 to 100, end on the supply
      // terminals +Vs at (250, 250) and −Vs at (250, 100). They pass SchematicElement.WIRE,
      // whereas most wires here use the two-array form.
      add(new Polyline(SchematicElement.WIRE, new float[] { 250, 250 }, new float[] { 200, 250 }));
      add(new Polyline(SchematicElement.WIRE, new float[] { 250, 250 }, new float[] { 100, 150 }));
      add(new Component(200, 225, SchematicElement.OPAMP, "U1", 60, -20, TheApp.getStringById(R.string.LblOA), 60, -90));
      add(new Component(475, 225, SchematicElement.NPN_MIRRORED, "Q1", -50, 0, -50, -30));
      add(new Component(475, 125, SchematicElement.PNP_MIRRORED, "Q2", -50, -10, -50, -30));
      add(new Component(500, 425, SchematicElement.PNP, "Q3", -40, -30, -50, -50));
      add(new Component(500, -75, SchematicElement.NPN, "Q4", -40, 10, -50, -30));
      add(new Component(575, 375, SchematicElement.PNP, "Q5", 20, -10, 50, -30));
      add(new Component(575, -25, SchematicElement.PNP, "Q6", 20, -10, 50, -30));
      add(new Component(625, 325, SchematicElement.NPN, "Q7", 15, -5, 30, -30));
      add(new Component(625, 25, SchematicElement.PNP, "Q8", 15, -10, 30, -30));
      add(new Component(550, 500, SchematicElement.DIODE_VERTICAL_REVERSED, "D1", 5, -45, 0, -40));
      add(new Component(550, 425, SchematicElement.DIODE_VERTICAL_REVERSED, "D2", 5, 10, 0, -40));
      add(new Component(600, 225, SchematicElement.DIODE_VERTICAL_REVERSED, "D3", -50, -20, -100, -40));
      add(new Component(600, 150, SchematicElement.DIODE_VERTICAL_REVERSED, "D4", -50, -20, -100, -40));
      // With R3 = 1e5 and R2 = 10000, the gain label R3 / R2 below comes to 100000 / 10000 = 10.
      add(new Component(75, 200, SchematicElement.RESISTOR, "R1", 0, 40, UnitFormatter.formatResistance(27000), 0, 20));
      add(new Component(75, 150, SchematicElement.RESISTOR, "R2", 0, -35, UnitFormatter.formatResistance(10000), 0, -55));
      add(new Component(150, -25, SchematicElement.RESISTOR_VERTICAL, "R3", 20, -20, UnitFormatter.formatResistance(1e5), 20, -40));
      add(new Component(375, 175, SchematicElement.RESISTOR, "R4", 0, 20, UnitFormatter.formatResistance(10000), 0, -35));
      add(new Component(450, 500, SchematicElement.RESISTOR_VERTICAL, "R5", 20, -20, UnitFormatter.formatResistance(1e3), 20, -40));
      add(new Component(450, -100, SchematicElement.RESISTOR_VERTICAL, "R6", 20, -20, UnitFormatter.formatResistance(1e3), 20, -40));
      add(new Component(550, 350, SchematicElement.RESISTOR_VERTICAL, "R7", -60, -20, UnitFormatter.formatResistance(68000), -35, -40, 1));
      add(new Component(550, -100, SchematicElement.RESISTOR_VERTICAL, "R8", 20, -60, UnitFormatter.formatResistance(120000), -30, -100));
      add(new Component(600, 500, SchematicElement.RESISTOR_VERTICAL, "R9", 60, -20, UnitFormatter.formatResistance(330), 60, -40));
      add(new Component(650, 250, SchematicElement.RESISTOR_VERTICAL, "R10", 20, -20, UnitFormatter.formatResistance(100), 20, -40));
      add(new Component(650, 150, SchematicElement.RESISTOR_VERTICAL, "R11", 35, -20, UnitFormatter.formatResistance(100), 35, -40));
      // formatFarads takes farads, so C1's 1E-10 is 100 pF and C2's 2E-11 is 20 pF.
      add(new Component(150, 250, SchematicElement.CAPACITOR_VERTICAL, "C1", 10, 20, UnitFormatter.formatFarads(1E-10), 10, 0));
      add(new Component(250, -25, SchematicElement.CAPACITOR_VERTICAL, "C2", 10, 0, UnitFormatter.formatFarads(2E-11), 10, -40));
      // Terminals take an extra lead constant: LEAD_DOWN on every positive supply and LEAD_UP on
      // every negative one in this file. Their value text comes from formatSignedVolts, 15 and -15
      // here.
      add(new Component(250, 250, SchematicElement.TERMINAL, SchematicElement.LEAD_DOWN, "+Vs", -20, 50, UnitFormatter.formatSignedVolts(15), -25, 30));
      add(new Component(250, 100, SchematicElement.TERMINAL, SchematicElement.LEAD_UP, "\u2212Vs", -20, -65, UnitFormatter.formatSignedVolts(-15), -25, -45));
      add(new Component(600, 525, SchematicElement.TERMINAL, SchematicElement.LEAD_DOWN, "+VO", -20, 50, UnitFormatter.formatSignedVolts(120.0), -35, 30));
      add(new Component(600, -175, SchematicElement.TERMINAL, SchematicElement.LEAD_UP, "\u2212VO", -20, -65, UnitFormatter.formatSignedVolts(-120.0), -35, -45));
      add(new Component(50, 200, SchematicElement.GROUND));
      add(new Component(500, 100, SchematicElement.GROUND));
      add(new Component(550, 275, SchematicElement.GROUND));
      add(new Polyline(new float[] { 0, 50 }, new float[] { 150, 150 }));
      add(new Polyline(new float[] { 650, 750 }, new float[] { 175, 175 }));
      add(new Polyline(new float[] { 150, 150, 350, 350 }, new float[] { 275, 325, 325, 175 }));
      add(new Polyline(new float[] { 150, 150, 250 }, new float[] { 150, 0, 0 }));
      // This six-point wire runs from (250, -75) down to y = -100, left to x = 150, down to y =
      // -250, right to x = 675 and up to (675, 175). There the junction (675, 175) joins it to the
      // output wire from (650, 175) to (750, 175).
      add(new Polyline(new float[] { 250, 250, 150, 150, 675, 675 }, new float[] { -75, -100, -100, -250, -250, 175 }));
      add(new Polyline(new float[] { 450, 650, 650 }, new float[] { 525, 525, 375 }));
      add(new Polyline(new float[] { 450, 650, 650 }, new float[] { -175, -175, -25 }));
      add(new Polyline(new float[] { 450, 450, 475 }, new float[] { 275, 425, 425 }));
      add(new Polyline(new float[] { 450, 450, 475 }, new float[] { 75, -75, -75 }));
      add(new Polyline(new float[] { 500, 500 }, new float[] { 100, 225 }));
      add(new Polyline(new float[] { 525, 525 }, new float[] { 475, 525 }));
      add(new Polyline(new float[] { 525, 525 }, new float[] { -175, -125 }));
      add(new Polyline(new float[] { 525, 525, 550, 550 }, new float[] { 375, -25, -25, -75 }));
      add(new Polyline(new float[] { 600, 600 }, new float[] { 250, 325 }));
      add(new Polyline(new float[] { 600, 600 }, new float[] { 25, 100 }));
      add(new Polyline(new float[] { 600, 600 }, new float[] { -175, -75 }));
      // The 22 junctions below are kept sorted by x, then by y, which makes a duplicate or missing
      // point easy to spot when wires move.
      add(new Junction(150, -100));
      add(new Junction(150, 0));
      add(new Junction(150, 150));
      add(new Junction(150, 200));
      add(new Junction(350, 175));
      add(new Junction(450, -75));
      add(new Junction(450, 175));
      add(new Junction(450, 425));
      add(new Junction(500, 125));
      add(new Junction(525, -175));
      add(new Junction(525, -25));
      add(new Junction(525, 525));
      add(new Junction(550, -175));
      add(new Junction(550, -25));
      add(new Junction(550, 375));
      add(new Junction(550, 525));
      add(new Junction(600, -175));
      add(new Junction(600, 25));
      add(new Junction(600, 325));
      add(new Junction(600, 525));
      add(new Junction(650, 175));
      add(new Junction(675, 175));
      add(new TextLabel(0, 160, TheApp.getStringById(R.string.NoteSchVi)));
      add(new TextLabel(750, 185, TheApp.getStringById(R.string.NoteSchVo), 1));
      add(new TextLabel(175, 350, TheApp.formatString(R.string.NoteSchGain1, "R3 / R2")));
      // Transistor part numbers go into plain text labels here rather than into a value string on
      // each Component.
      add(new TextLabel(175, -200, "Q1, Q4, Q7 2N3440 (NPN)"));
      add(new TextLabel(175, -225, "Q2, Q3, Q5, Q6, Q8 2N5415 (PNP)"));
      add(new TextLabel(175, 400, "\u00b1" + UnitFormatter.formatVolts(100) + " @ \u2265 " + UnitFormatter.formatResistance(2000)));
    } };
  }
  
  /**
   * Current source booster circuit.
   * 
   * @return List of schematic building blocks.
   */
  private static ArrayList buildCurrentSourceBoostCircuit() { return new ArrayList() { {
    // The current source example begins with two WIRE stubs at x = 300 near the INA149 at (250,
    // 50). They end at the junctions (300, 75) and (300, -75), which later wires join to the +Vs2
    // and −Vs2 terminals at (350, 75) and (350, -75).
    add(new Polyline(SchematicElement.WIRE, new float[] { 300, 300 }, new float[] { 25, 75 }));
    add(new Polyline(SchematicElement.WIRE, new float[] { 300, 300 }, new float[] { -25, -75 }));
    add(new Component(250, 50, SchematicElement.OPAMP, "U1", 60, -20, "INA149", 60, -90));
    add(new Polyline(SchematicElement.WIRE, new float[] { 600, 600 }, new float[] { -75, -125 }));
    add(new Polyline(SchematicElement.WIRE, new float[] { 600, 600 }, new float[] { -175, -225 }));
    // U2 uses the OPAMP_ALT symbol at (650, -100). Its own WIRE stubs at x = 600 end on the second
    // pair of +Vs2 and −Vs2 terminals at (600, -75) and (600, -225).
    add(new Component(650, -100, SchematicElement.OPAMP_ALT, "U2", -85, -10, "OPA140", -135, -100));
    add(new Component(325, 225, SchematicElement.NPN_MIRRORED, "Q1", -75, -10, "MJD340", -110, -30));
    add(new Component(325, -225, SchematicElement.PNP_MIRRORED, "Q2", -75, 10, "MJD350", -110, -10));
    add(new Component(475, 50, SchematicElement.DIODE_VERTICAL, "D1", 20, -10, "1N4007", 20, -30));
    add(new Component(475, -25, SchematicElement.DIODE_VERTICAL, "D2", 20, -10, "1N4007", 20, -30));
    add(new Component(250, 275, SchematicElement.CAPACITOR, "C1", -30, 10, UnitFormatter.formatFarads(1E-6), -35, -25));
    add(new Component(250, -275, SchematicElement.CAPACITOR, "C2", -30, 10, UnitFormatter.formatFarads(1E-6), -35, -25));
    add(new Component(425, 200, SchematicElement.CAPACITOR_VERTICAL, "C3", -40, 0, UnitFormatter.formatFarads(1E-7), -10, -40, 1));
    // R1, R2 and R3 are 380 kΩ and R4 is 19 kΩ, which is one twentieth of that: 380000 / 20 =
    // 19000. R5 is 20 kΩ.
    add(new Component(75, 150, SchematicElement.RESISTOR, "R1", 0, 20, UnitFormatter.formatResistance(380000), 0, -35));
    add(new Component(200, 150, SchematicElement.RESISTOR, "R2", 0, 20, UnitFormatter.formatResistance(380000), 0, -35));
    add(new Component(75, -150, SchematicElement.RESISTOR, "R3", 0, 20, UnitFormatter.formatResistance(380000), 0, -35));
    add(new Component(200, -150, SchematicElement.RESISTOR, "R4", 0, -35, UnitFormatter.formatResistance(19000), 40, -35));
    add(new Component(200, -100, SchematicElement.RESISTOR, "R5", 0, 20, UnitFormatter.formatResistance(20000), 40, 20));
    // R6 and R7 share the 88.4 kΩ value, one at y = 275 and one at y = -275, mirroring each other
    // across y = 0.
    add(new Component(350, 275, SchematicElement.RESISTOR, "R6", 0, 20, UnitFormatter.formatResistance(88400), 40, 20));
    add(new Component(350, -275, SchematicElement.RESISTOR, "R7", 0, -35, UnitFormatter.formatResistance(88400), 40, -35));
    add(new Component(475, 150, SchematicElement.RESISTOR_VERTICAL, "R8", 20, -20, UnitFormatter.formatResistance(10000), 20, -40));
    add(new Component(475, -200, SchematicElement.RESISTOR_VERTICAL, "R9", 35, -25, UnitFormatter.formatResistance(10000), 35, -45));
    add(new Component(625, 0, SchematicElement.RESISTOR, "R10", 0, 20, UnitFormatter.formatResistance(1000), 0, -35));
    // The grounds at (225, 275) and (225, -275) sit next to C1 and C2 at (250, 275) and (250,
    // -275).
    add(new Component(225, 275, SchematicElement.GROUND));
    add(new Component(225, -275, SchematicElement.GROUND));
    // The main supply terminals carry ±145 V values. The four Vs2 terminals below pass no value
    // text, only a name and two number pairs.
    add(new Component(300, 275, SchematicElement.TERMINAL, SchematicElement.LEAD_DOWN, "+Vs", -20, 50, UnitFormatter.formatSignedVolts(145), -25, 30));
    add(new Component(300, -275, SchematicElement.TERMINAL, SchematicElement.LEAD_UP, "\u2212Vs", -20, -65, UnitFormatter.formatSignedVolts(-145), -25, -45));
    add(new Component(350, 75, SchematicElement.TERMINAL, SchematicElement.LEAD_DOWN, "+Vs2", -25, 30, -25, 30));
    add(new Component(350, -75, SchematicElement.TERMINAL, SchematicElement.LEAD_UP, "\u2212Vs2", -25, -45, -25, -45));
    add(new Component(600, -75, SchematicElement.TERMINAL, SchematicElement.LEAD_DOWN, "+Vs2", -25, 30, -30, 30));
    add(new Component(600, -225, SchematicElement.TERMINAL, SchematicElement.LEAD_UP, "\u2212Vs2", -25, -45, -30, -45));
    add(new Polyline(new float[] { 0, 50 }, new float[] { 150, 150 }));
    add(new Polyline(new float[] { 0, 50 }, new float[] { -150, -150 }));
    add(new Polyline(new float[] { 175, 150, 150, 200 }, new float[] { 150, 150, 25, 25 }));
    add(new Polyline(new float[] { 175, 150, 150, 200 }, new float[] { -150, -150, -25, -25 }));
    add(new Polyline(new float[] { 175, 175 }, new float[] { 25, -100 }));
    // This wire runs from (275, 150) right to x = 400, down to y = 0 and right to (600, 0). The
    // junctions (400, 0) and (475, 0) lie on it.
    add(new Polyline(new float[] { 275, 400, 400, 600 }, new float[] { 150, 150, 0, 0 }));
    add(new Polyline(new float[] { 350, 425, 425, 475, 475 }, new float[] { 225, 225, 275, 275, 175 }));
    add(new Polyline(new float[] { 425, 425, 475 }, new float[] { 150, -275, -275 }));
    add(new Polyline(new float[] { 475, 475 }, new float[] { -75, -175 }));
    // This six-point wire turns at (275, -150) and (500, -150), both marked by junctions, then
    // passes under the drawing at y = -300 and rises to (700, -175) below U2.
    add(new Polyline(new float[] { 275, 275, 500, 500, 700, 700 }, new float[] { -100, -150, -150, -300, -300, -175 }));
    // The output leg rises from (700, -125) to (700, 0) and runs right to (750, 0); the junction
    // (700, 0) is where the 1 kΩ R10 at (625, 0) joins it.
    add(new Polyline(new float[] { 700, 700, 750 }, new float[] { -125, 0, 0 }));
    add(new Polyline(new float[] { 300, 300, 350 }, new float[] { 175, 75, 75 }));
    add(new Polyline(new float[] { 300, 300, 350 }, new float[] { -175, -75, -75 }));
    add(new Polyline(new float[] { 300, 325 }, new float[] { 275, 275 }));
    add(new Polyline(new float[] { 300, 325 }, new float[] { -275, -275 }));
    add(new Polyline(new float[] { 350, 425 }, new float[] { -225, -225 }));
    add(new Junction(150, 150));
    add(new Junction(150, -150));
    add(new Junction(175, 25));
    add(new Junction(275, -150));
    add(new Junction(300, 275));
    add(new Junction(300, 75));
    add(new Junction(300, -75));
    add(new Junction(300, -275));
    add(new Junction(400, 0));
    add(new Junction(425, 225));
    add(new Junction(425, 275));
    add(new Junction(425, -225));
    add(new Junction(425, -275));
    add(new Junction(475, 0));
    add(new Junction(500, -150));
    add(new Junction(700, 0));
    // The two input wires at y = 150 and y = -150 get the − and + signs as labels, 10 units above
    // each wire start, at (10, 160) and (10, -140).
    add(new TextLabel(10, 160, "\u2212"));
    add(new TextLabel(10, -140, "+"));
    // The labels are joined with " @ " around values from UnitFormatter, so the units follow that
    // formatter.
    add(new TextLabel(500, 175, UnitFormatter.formatAmps(1E-2) + " @ " + UnitFormatter.formatResistance(1e4) + " @ " + UnitFormatter.formatHertz(5E4)));
  } }; }

  /**
   * Returns the schematic building blocks (components, polylines, junctions, labels) of
   * the schematic of the second dual op amp booster circuit.
   * 
   * @return List of schematic building blocks.
   */
  private static ArrayList buildDualOpAmp2Circuit() {
    // This uses the same positions as buildBufferCircuit for the two op amp sections, R1, R2 and
    // R4. It adds the OP275 part number to both sections and values on R4 to R7.
    return new ArrayList() { {
      add(new Component(200, 75, SchematicElement.OPAMP, "U1A", 40, -10, "OP275", 40, -100));
      add(new Component(400, -50, SchematicElement.OPAMP_MIRRORED, "U1B", 40, -10, "OP275", 40, -100));
      add(new Component(75, 0, SchematicElement.RESISTOR, "R1", 0, 20, "R2 || R3", 0, -35));
      add(new Component(75, 150, SchematicElement.RESISTOR, "R2", 0, 20, 0, -35));
      add(new Component(275, 150, SchematicElement.RESISTOR, "R3", 20, 20, 0, -35));
      add(new Component(350, 0, SchematicElement.RESISTOR_VERTICAL, "R4", 20, -20, UnitFormatter.formatResistance(1e3), 20, -40));
      add(new Component(475, -175, SchematicElement.RESISTOR, "R5", 0, -35, UnitFormatter.formatResistance(1e3), 30, -35));
      // R6 and R7 take fractional ohm values, 33.2 and 49.9, passed to formatResistance like any
      // other value.
      add(new Component(475, 25, SchematicElement.RESISTOR, "R6", 0, 20, UnitFormatter.formatResistance(33.2), 0, -35));
      add(new Component(550, -25, SchematicElement.RESISTOR_VERTICAL, "R7", 20, -20, UnitFormatter.formatResistance(49.9), 20, -40));
      add(new Component(50, 150, SchematicElement.GROUND));
      add(new Polyline(new float[] { 0, 50 }, new float[] { 0, 0 }));
      add(new Polyline(new float[] { 150, 150, 250 }, new float[] { 50, 150, 150 }));
      add(new Polyline(new float[] { 350, 350, 450 }, new float[] { 150, 25, 25 }));
      add(new Polyline(new float[] { 350, 350, 450 }, new float[] { -125, -175, -175 }));
      add(new Polyline(new float[] { 550, 550 }, new float[] { -100, -175 }));
      // The output wire goes from (550, 0) up to (550, 25) and right to (625, 25), where the Vo
      // label sits 10 units above at (625, 35).
      add(new Polyline(new float[] { 550, 550, 625 }, new float[] { 0, 25, 25 }));
      add(new Junction(350, 25));
      add(new Junction(550, 25));
      add(new Junction(150, 150));
      add(new Junction(550, -100));
      add(new TextLabel(0, 10, TheApp.getStringById(R.string.NoteSchVi)));
      add(new TextLabel(625, 35, TheApp.getStringById(R.string.NoteSchVo), 1));
      add(new TextLabel(50, -100, TheApp.formatString(R.string.NoteSchGain1, "R3 / R2 + 1")));
    } };
  }

  /**
   * Current boost circuit for higher output currents from an op amp.
   * 
   * @return Schematic circuit.
   */
  private static ArrayList buildCurrentBoostCircuit() { return new ArrayList() { {
    // Most parts here pass no value string, so only names appear. The op amp's value is the LblOA
    // string resource, and Q1 and Q2 get the words NPN and PNP.
    add(new Component(200, 75, SchematicElement.OPAMP, "U1", 50, -10, TheApp.getStringById(R.string.LblOA), 50, -100));
    add(new Component(475, 300, SchematicElement.NPN, "Q1", -50, 10, "NPN", -50, -25));
    add(new Component(475, -125, SchematicElement.PNP, "Q2", -50, 10, "PNP", -50, -25));
    add(new Component(350, 75, SchematicElement.DIODE_VERTICAL, "D1", 30, -20, -100, -40));
    add(new Component(350, 0, SchematicElement.DIODE_VERTICAL, "D2", 30, -20, -100, -40));
    add(new Component(75, 150, SchematicElement.RESISTOR, "R1", 0, 20, 0, -35));
    // R2's value text R1 || R5 names the parallel pair made of the two resistors in the gain label
    // R5 / R1 below.
    add(new Component(75, 0, SchematicElement.RESISTOR, "R2", 0, 20, "R1 || R5", 0, -35));
    add(new Component(350, 375, SchematicElement.RESISTOR_VERTICAL, "R3", 20, -20, 20, -40));
    add(new Component(350, -150, SchematicElement.RESISTOR_VERTICAL, "R4", 20, -20, 20, -40));
    add(new Component(425, 150, SchematicElement.RESISTOR, "R5", 0, 20, 20, 20));
    add(new Component(425, 25, SchematicElement.RESISTOR, "R6", 0, 20, 0, -35));
    add(new Component(500, 225, SchematicElement.RESISTOR_VERTICAL, "R7", 20, -20, 20, -40));
    add(new Component(500, 0, SchematicElement.RESISTOR_VERTICAL, "R8", 20, -20, 20, -40));
    add(new Component(450, 100, SchematicElement.CAPACITOR, "C1", -30, 10, -50, -25));
    add(new Component(500, 400, SchematicElement.TERMINAL, SchematicElement.LEAD_DOWN, "+Vs", -20, 30, -20, 30));
    add(new Component(500, -225, SchematicElement.TERMINAL, SchematicElement.LEAD_UP, "\u2212Vs", -20, -45, -20, -45));
    add(new Component(50, 0, SchematicElement.GROUND));
    add(new Polyline(new float[] { 0, 50 }, new float[] { 150, 150 }));
    // This five-point wire goes from (150, 50) up to y = 150, right to x = 400, down to y = 100
    // and ends at (425, 100), next to C1 at (450, 100).
    add(new Polyline(new float[] { 150, 150, 400, 400, 425 }, new float[] { 50, 150, 150, 100, 100 }));
    add(new Polyline(new float[] { 350, 350, 450 }, new float[] { 100, 300, 300 }));
    add(new Polyline(new float[] { 350, 350, 450 }, new float[] { -50, -125, -125 }));
    add(new Polyline(new float[] { 350, 400 }, new float[] { 25, 25 }));
    add(new Polyline(new float[] { 500, 500 }, new float[] { 150, 25 }));
    add(new Polyline(new float[] { 500, 575 }, new float[] { 25, 25 }));
    // These wires run from x = 350 to x = 500 at y = 400 and y = -225. They end on the +Vs
    // terminal at (500, 400) and the −Vs terminal at (500, -225), each marked by a junction.
    add(new Polyline(new float[] { 350, 500, 500 }, new float[] { 400, 400, 350 }));
    add(new Polyline(new float[] { 350, 500, 500 }, new float[] { -225, -225, -175 }));
    add(new Junction(150, 150));
    add(new Junction(350, 25));
    add(new Junction(350, 300));
    add(new Junction(350, -125));
    add(new Junction(400, 150));
    add(new Junction(500, 25));
    add(new Junction(500, 100));
    add(new Junction(500, 150));
    add(new Junction(500, 400));
    add(new Junction(500, -225));
    add(new TextLabel(0, 160, TheApp.getStringById(R.string.NoteSchVi)));
    add(new TextLabel(575, 35, TheApp.getStringById(R.string.NoteSchVo), 1));
    add(new TextLabel(50, -125, TheApp.formatString(R.string.NoteSchGain1, "R5 / R1")));
  } }; }

  /**
   * Builds the rail-to-rail output example around an OP97 op amp, with MMDT2907A and MMDT2222A
   * transistors, 1N4148 diodes and supply terminals labeled with a voltage range. It ends with
   * labels built from the NoteSchGain1, NoteSchRload1, NoteSchIq1 and NoteSchIb1 string resources.
   */
  private static ArrayList buildRailToRailCircuit() { return new ArrayList() { {
    add(new Polyline(SchematicElement.WIRE, new float[] { 250, 250 }, new float[] { 50, 100 }));
    add(new Polyline(SchematicElement.WIRE, new float[] { 250, 250 }, new float[] { 0, -50 }));
    add(new Component(200, 75, SchematicElement.OPAMP, "U1", 60, -20, "OP97", 60, -90));
    add(new Component(275, 225, SchematicElement.PNP_MIRRORED, "Q1", 35, 10, "MMDT2907A", 35, -30));
    add(new Component(275, -150, SchematicElement.NPN_MIRRORED, "Q2", 35, 10, "MMDT2222A", 35, -30));
    add(new Component(475, 225, SchematicElement.PNP, "Q3", -50, 55, "MMDT2907A", 15, 30, 1));
    add(new Component(475, -150, SchematicElement.NPN, "Q4", -50, 55, "MMDT2222A", 15, 30, 1));
    add(new Component(200, 350, SchematicElement.DIODE_VERTICAL, "D1", -50, -20, "1N4148", -20, -40, 1));
    add(new Component(200, -250, SchematicElement.DIODE_VERTICAL, "D2", -50, -20, "1N4148", -20, -40, 1));
    // R1 = 10 kΩ and R6 = 100 kΩ give the gain label R6 / R1 the value 10. R2 = 9.09 kΩ is close
    // to R1 || R6 = 10000 × 100000 / 110000 ≈ 9091 Ω.
    add(new Component(75, 150, SchematicElement.RESISTOR, "R1", 0, 20, UnitFormatter.formatResistance(10000), 0, -35));
    add(new Component(75, 0, SchematicElement.RESISTOR, "R2", 0, 20, UnitFormatter.formatResistance(9090), 0, -35));
    add(new Component(250, 350, SchematicElement.RESISTOR_VERTICAL, "R3", 20, -20, UnitFormatter.formatResistance(249), 20, -40));
    add(new Component(250, -225, SchematicElement.RESISTOR_VERTICAL, "R4", 20, -20, UnitFormatter.formatResistance(249), 20, -40));
    add(new Component(350, 0, SchematicElement.RESISTOR_VERTICAL, "R5", -50, -50, UnitFormatter.formatResistance(100), -60, -70));
    add(new Component(425, 150, SchematicElement.RESISTOR, "R6", -20, 20, UnitFormatter.formatResistance(1e5), 20, 20));
    add(new Component(425, 25, SchematicElement.RESISTOR, "R7", 0, 20, UnitFormatter.formatResistance(499), 0, -35));
    add(new Component(500, 350, SchematicElement.RESISTOR_VERTICAL, "R8", 20, -20, UnitFormatter.formatResistance(10), 20, -40));
    add(new Component(500, -225, SchematicElement.RESISTOR_VERTICAL, "R9", 20, -20, UnitFormatter.formatResistance(10), 20, -40));
    // formatFarads(3.3E-11) is 33 pF for C1, and 1E-8 is 10 nF for C2.
    add(new Component(450, 100, SchematicElement.CAPACITOR, "C1", -40, 10, UnitFormatter.formatFarads(3.3E-11), -50, -25));
    add(new Component(450, -50, SchematicElement.CAPACITOR, "C2", -40, 10, UnitFormatter.formatFarads(1E-8), -50, -25));
    // The supply value label is a range, two UnitFormatter voltages joined with "…", from 6 V to 15
    // V.
    add(new Component(500, 375, SchematicElement.TERMINAL, SchematicElement.LEAD_DOWN, "+Vs", -20, 50, UnitFormatter.formatSignedVolts(6) + "…" + UnitFormatter.formatSignedVolts(15), -50, 30));
    // −Vs mirrors +Vs: its range runs from formatSignedVolts(-6) to formatSignedVolts(-15), and
    // its position (500, -300) is the end of the wire running from (200, -300).
    add(new Component(500, -300, SchematicElement.TERMINAL, SchematicElement.LEAD_UP, "\u2212Vs", -20, -65, UnitFormatter.formatSignedVolts(-6) + "…" + UnitFormatter.formatSignedVolts(-15), -50, -45));
    add(new Component(50, 0, SchematicElement.GROUND));
    add(new Component(350, -75, SchematicElement.GROUND));
    add(new Polyline(new float[] { 0, 50 }, new float[] { 150, 150 }));
    add(new Polyline(new float[] { 150, 150, 400, 400, 425 }, new float[] { 50, 150, 150, 100, 100 }));
    add(new Polyline(new float[] { 350, 400, 400, 425 }, new float[] { 25, 25, -50, -50 }));
    add(new Polyline(new float[] { 250, 250, 300, 300, 450 }, new float[] { 100, 175, 175, 225, 225 }));
    add(new Polyline(new float[] { 250, 250, 300, 300, 450 }, new float[] { -50, -100, -100, -150, -150 }));
    add(new Polyline(new float[] { 500, 500 }, new float[] { 175, -100 }));
    add(new Polyline(new float[] { 500, 575 }, new float[] { 25, 25 }));
    // Wires at y = 375 and y = -300 span x = 200 to x = 500. Junctions at x = 250 and x = 500 on
    // each mark where the resistor branches meet them.
    add(new Polyline(new float[] { 200, 500 }, new float[] { 375, 375 }));
    add(new Polyline(new float[] { 200, 500 }, new float[] { -300, -300 }));
    add(new Polyline(new float[] { 200, 200, 250 }, new float[] { 300, 275, 275 }));
    add(new Polyline(new float[] { 200, 200, 250 }, new float[] { -225, -200, -200 }));
    add(new Junction(150, 150));
    add(new Junction(250, 175));
    add(new Junction(250, 275));
    add(new Junction(250, 375));
    add(new Junction(250, -100));
    add(new Junction(250, -200));
    add(new Junction(250, -300));
    add(new Junction(300, 225));
    add(new Junction(300, -150));
    add(new Junction(350, 25));
    add(new Junction(400, 25));
    add(new Junction(400, 150));
    add(new Junction(500, 25));
    add(new Junction(500, 100));
    add(new Junction(500, 150));
    add(new Junction(500, 375));
    add(new Junction(500, -50));
    add(new Junction(500, -300));
    // Vi and Vo are read once into locals, and formatString is reassigned for each later label,
    // each built just before it is added.
    final String Vi = TheApp.getStringById(R.string.NoteSchVi);
    add(new TextLabel(0, 160, Vi));
    final String Vo = TheApp.getStringById(R.string.NoteSchVo);
    add(new TextLabel(575, 35, Vo, 1));
    String formatString = TheApp.formatString(R.string.NoteSchGain1, "R6 / R1");
    add(new TextLabel(50, -125, formatString));
    // NoteSchRload1 receives formatResistance(100), the same 100 Ω given to R5 at (350, 0).
    formatString = TheApp.formatString(R.string.NoteSchRload1, UnitFormatter.formatResistance(100));
    add(new TextLabel(50, -175, formatString));
    // formatAmps(4e-4) is 0.4 mA for the NoteSchIq1 labels, and the NoteSchIb1 labels use 1e-2,
    // which is 10 mA.
    formatString = TheApp.formatString(R.string.NoteSchIq1, UnitFormatter.formatAmps(4e-4));
    add(new TextLabel(260, 100, formatString));
    // Each current label appears twice, once above and once below y = 0. The text is rebuilt
    // rather than reused: Iq at (260, 100) and (240, -75), and Ib at (470, 325) and (470, -275).
    formatString = TheApp.formatString(R.string.NoteSchIq1, UnitFormatter.formatAmps(4e-4));
    add(new TextLabel(240, -75, formatString, 1));
    formatString = TheApp.formatString(R.string.NoteSchIb1, UnitFormatter.formatAmps(1e-2));
    add(new TextLabel(470, 325, formatString, 1));
    formatString = TheApp.formatString(R.string.NoteSchIb1, UnitFormatter.formatAmps(1e-2));
    add(new TextLabel(470, -275, formatString, 1));
  } }; }

  /**
   * Returns the titles of the booster circuit examples.
   * 
   * @return Array of the titles of the booster circuit examples.
   */
  static String[] getBoostTitles() {
    // Titles are read from string resources on each call, seven of them, in the order that
    // SUB_KEYS and the onItemSelected cases rely on.
    return new String[] { TheApp.getStringById(R.string.NoteBoostBuf), TheApp.getStringById(R.string.NoteBoostDualOpAmp),
        TheApp.getStringById(R.string.NoteBoostDualOpAmp2), TheApp.getStringById(R.string.NoteBoostCurrent),
        TheApp.getStringById(R.string.NoteBoostVoltRailRailOpAmp), TheApp.getStringById(R.string.NoteHighOutVolt),
        TheApp.getStringById(R.string.NoteCurrSrcBoost) };
  }

  // Returns the key of the selected sub-category.
  @Override
  final String getSelectedKey() {
    // Indexes SUB_KEYS by the spinner position, so the position must be in 0 to 6 and the adapter
    // must list items in getBoostTitles order; for example, position 2 gives "dual2".
    return SUB_KEYS[wizSp.getSelectedItemPosition()];
  }

  // Returns the label of the selected sub-category.
  @Override
  final String getSelectedLabel() {
    // The cast needs the adapter's items to be Strings, such as the titles given to the
    // DutyAdapter in onCreateView.
    return (String)wizSp.getSelectedItem();
  }

  // --- OnItemSelectedListener callbacks.
  @Override
  public final void onItemSelected(AdapterView parent, View view, int position, long id) {
    // Each case calls a builder, so every selection gets a newly built list. A position outside 0
    // to 6 matches no case and leaves the current schematic in the view.
    switch (position) {
    case 0:
      schematicView.setSchematic(buildBufferCircuit());
      // Shows the booster buffer circuit example.
      break;
    case 1:
      schematicView.setSchematic(buildDualOpAmpCircuit());
      // Shows the dual op amp example.
      break;
    case 2:
      schematicView.setSchematic(buildDualOpAmp2Circuit());
      // Shows the second dual op amp example.
      break;
    case 3:
      // Shows the current booster circuit example.
      schematicView.setSchematic(buildCurrentBoostCircuit());
      break;
    case 4:
      // Shows the rail-to-rail example.
      schematicView.setSchematic(buildRailToRailCircuit());
      break;
    case 5:
      // Shows the high output voltage circuit example.
      schematicView.setSchematic(buildHighOutputVoltageCircuit());
      break;
    case 6:
      // Shows the current source booster circuit example.
      schematicView.setSchematic(buildCurrentSourceBoostCircuit());
      break;
    }
  }

  /**
   * The method is empty, so the last schematic stays in the view when the spinner reports no
   * selection.
   */
  @Override
  public final void onNothingSelected(AdapterView parent) {}

  // --- OnClickListener callback.
  @Override
  public void onClick(View view) {
    // The buttons are told apart by view id, compared with the two drawable ids that onCreateView
    // passes to UiHelper.createToolbarButton. Any other id returns without a change.
    final int ResId = view.getId();
    int nextIndex;
    if (R.drawable.ico_wizard_prev == ResId) {
      // Previous wraps from the first item to the last: with 7 items, position 0 gives -1, which
      // becomes 7 - 1 = 6.
      nextIndex = wizSp.getSelectedItemPosition() - 1;
      if (nextIndex < 0)
        nextIndex = wizSp.getCount() - 1;
    }
    else if (R.drawable.ico_wizard_next == ResId) {
      // Next wraps from the last item to the first: position 6 gives 7, which is not below the
      // count of 7, so it becomes 0.
      nextIndex = wizSp.getSelectedItemPosition() + 1;
      if (nextIndex >= wizSp.getCount())
        nextIndex = 0;
    }
    else
      return;
    
    // Implements cycling selection; the spinner then calls onItemSelected().
    wizSp.setSelection(nextIndex, false);
  }

  // --- Fragment methods.

  /**
   * Builds the GUI of the fragment: the sub-category spinner with two arrow buttons above
   * the schematic view.
   */
  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The host Activity from getActivity() is the context for every view created below.
    final Activity A = getActivity();

    // Create the sub-category spinner.
    wizSp = new Spinner(A);
    // spa is kept in a local because it is needed again at the end, to turn the "sub" argument
    // into a spinner position through positionOf.
    final DutyAdapter spa = new DutyAdapter(A, getBoostTitles());
    wizSp.setAdapter(spa);

    // Creates the schematic view.
    schematicView = new SchematicView(A, null, false);

    // Create the layout of the root view.
    final LinearLayout root = new LinearLayout(A);
    root.setOrientation(LinearLayout.VERTICAL);

    // Fill in the horizontal layout of the spinner and the arrow buttons.
    final LinearLayout line0 = new LinearLayout(A);
    // A width of 0 with weight 1 lets the spinner take whatever width the two buttons leave in the
    // row.
    line0.addView(wizSp, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
    // Both buttons get this fragment as their click listener, and onClick tells them apart by
    // these same drawable ids.
    line0.addView(UiHelper.createToolbarButton(A, R.drawable.ico_wizard_prev, this));
    line0.addView(UiHelper.createToolbarButton(A, R.drawable.ico_wizard_next, this));

    // Fill the root vertical layout with both the line and the schematic view.
    root.addView(line0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    // A height of 0 with weight 1 gives the schematic view all the height below the wrap-content
    // toolbar row.
    root.addView(schematicView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

    // Register the event listeners.
    wizSp.setOnItemSelectedListener(this);

    // Select the sub-category passed in the arguments.
    wizSp.setSelection(spa.positionOf(getArguments().getString("sub")));

    // The listener is registered before the position from the "sub" argument is applied, so the
    // spinner can report that selection to onItemSelected, which gives schematicView its first
    // schematic. The arguments bundle with "sub" must therefore be set before the view is created.
    return root;
  }
  
} // class SchematicExampleFragment
