/*
 * Shows a fixed set of annotated circuit schematics one at a time, below a topic spinner with
 * previous and next buttons. onCreateView fills the spinner from getNoteTitles, adds a
 * SchematicView and two toolbar buttons, and selects the topic named by the "sub" argument. Every
 * spinner selection reaches onItemSelected, which calls one static build method to make a fresh
 * ArrayList of components, wires, junction dots and text labels and passes it to the
 * SchematicView. topicKeys, the titles from getNoteTitles and the cases in onItemSelected must
 * keep the same order, so that index 0 to 11 names the same topic in all three. The previous and
 * next buttons only move the spinner selection, so all drawing still goes through onItemSelected.
 */
package com.garsavio.notes;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import java.util.ArrayList;

import schematic.ArrowLine;
import schematic.Component;
import schematic.SchematicElement;
import schematic.Junction;
import schematic.Polyline;
import schematic.TextLabel;
import ui2.UiHelper;
import ui2.SchematicView;
import calc2.UnitFormatter;

/**
 * Acts as the spinner's selection listener and as the buttons' click listener; onCreateView
 * registers this instance for both, so none of the callbacks can fire before the view hierarchy
 * exists.
 */
public class CircuitExamplesFragment extends DutyFragmentBase implements AdapterView.OnItemSelectedListener, View.OnClickListener {

	/**
	 * Assigned in onCreateView and given new content on every selection; onItemSelected uses it
	 * without a null check, so it relies on onCreateView having run first.
	 */
	private SchematicView schematicView;

	/**
	 * Stays null until onCreateView, so getSelectedKey, getSelectedLabel and onClick may only be
	 * called after the view has been created.
	 */
	private Spinner topicSpinner = null;
	/**
	 * Stable keys for the twelve topics, indexed by spinner position in getSelectedKey. Entry i
	 * must match title i from getNoteTitles and case i in onItemSelected; for example, position 6
	 * is "tcoil", the TCoil title and buildTCoilSchematic. A new topic must go in at the same
	 * index in all three places.
	 */
	private static final String[] topicKeys = {
		"divider", "bjtschmitt", "bjtbiasing", "bjtwilson",
		"bjtcascode", "bjtbootce", "tcoil","currprotection",
		"currmirrornonunary","i2c","ballast","tc"
		};
	/**
	 * Builds the T-coil example: one transistor, a two-winding inductor labelled L1 and L2, a
	 * resistor, two capacitors, a supply terminal and two grounds, joined by polylines. The four
	 * formula labels are fixed text, stacked 25 units apart from y -25 to -100. Nothing evaluates
	 * them, so changing a coefficient means editing the string.
	 */
	static  private ArrayList buildTCoilSchematic() {
		ArrayList schematic1 = new ArrayList();
		schematic1.add(new Component(50,75, SchematicElement.NPN_SHIFTED, "Q1",
			30,25, 30,25));
		schematic1.add(new Component(100,250, SchematicElement.INDUCTOR_SHORT, "L1",
			-30,-50, "L2", 60, -50));
		schematic1.add(new Component(175,375, SchematicElement.RESISTOR_VERTICAL, "R1",
			20,-30, 20,-30));
		schematic1.add(new Component(25,200, SchematicElement.CAPACITOR_VERTICAL, "C1",
			10,0, 10,-40));
		schematic1.add(new Component(200,100, SchematicElement.CAPACITOR_VERTICAL, "CL",
			10,0, 10,-40));
		schematic1.add(new Component(175,400, SchematicElement.TERMINAL, SchematicElement.LEAD_DOWN, "+Vs",
			-20, 30, -20, 30));
		schematic1.add(new Component(75,50, SchematicElement.GROUND));
		schematic1.add(new Component(200,50, SchematicElement.GROUND));
		// The two float arrays pair up as x and y points, so {25,25,175,175} with
		// {225,300,300,250} is a three-segment wire through (25,225), (25,300), (175,300) and
		// (175,250). That is why Junction(175,300) lands on one of its corners.
		schematic1.add(new Polyline(new float[] {25,75},
						 new float[] {150,150}));
		schematic1.add(new Polyline(new float[] {25,25,175,175},
						 new float[] {225,300,300,250}));
		schematic1.add(new Polyline(new float[] {75,75,200,200},
						 new float[] {250,275,275,125}));
		schematic1.add(new Polyline(new float[] {175,250},
						 new float[] {150,150}));
		// Junction dots are placed exactly on wire coordinates, such as (75,150) at the end of the
		// first wire, so moving a wire means moving its dots as well.
		schematic1.add(new Junction(75,150));
		schematic1.add(new Junction(175,300));
		schematic1.add(new Junction(200,150));
		schematic1.add(new TextLabel(25,-25, "K = 0.333"));
		schematic1.add(new TextLabel(25,-50, "L1 = L2 = 0.375 R1² CL"));
		schematic1.add(new TextLabel(25,-75, "C1 = 0.125 CL"));
		schematic1.add(new TextLabel(25,-100, "ω = 2.828 / (R1 CL)"));
		return schematic1;
	}
	/**
	 * Builds the bootstrapped common-emitter example: transistor Q1, resistors R1, R2, Rb, Rc and
	 * Re, coupling capacitors C1 and C2, a +V terminal and two grounds. The ends of the signal
	 * path are marked by the junctions at (0,150) and (425,200).
	 */
	static  private ArrayList buildBootstrapSchematic() {
		ArrayList schematic1 = new ArrayList();
		schematic1.add(new Component(300,150, SchematicElement.NPN, "Q1",
			35,-10, 35,-10));
		schematic1.add(new Component(175,275, SchematicElement.RESISTOR_VERTICAL, "R1",
			20,-30, 20,-50));
		schematic1.add(new Component(175,25, SchematicElement.RESISTOR_VERTICAL, "R2",
			20,-30, 20,-50));
		schematic1.add(new Component(225,125, SchematicElement.RESISTOR_VERTICAL, "Rb",
			20,-30, 20,-50));
		schematic1.add(new Component(325,275, SchematicElement.RESISTOR_VERTICAL, "Rc",
			20,-30, 20,-50));
		schematic1.add(new Component(325,25, SchematicElement.RESISTOR_VERTICAL, "Re",
			20,-30, 20,-50));
		schematic1.add(new Component(100,150, SchematicElement.CAPACITOR, "C1",
			-30,10, 0, 0));
		schematic1.add(new Component(275,50, SchematicElement.CAPACITOR, "C2",
			-30,10, 0, 0));
		schematic1.add(new Component(325,300, SchematicElement.TERMINAL, SchematicElement.LEAD_DOWN,"+V",
			-15, 30, -20, 30));
		schematic1.add(new Component(175,-50, SchematicElement.GROUND));
		schematic1.add(new Component(325,-50, SchematicElement.GROUND));
		schematic1.add(new Polyline(new float[] {0,75},
						 new float[] {150,150}));
		schematic1.add(new Polyline(new float[] {175,325},
						 new float[] {300,300}));
		schematic1.add(new Polyline(new float[] {325,425},
						 new float[] {200,200}));
		schematic1.add(new Polyline(new float[] {150,275},
						 new float[] {150,150}));
		schematic1.add(new Polyline(new float[] {175,175,250},
						 new float[] {200,50, 50}));
		schematic1.add(new Polyline(new float[] {325,325},
						 new float[] {50, 100}));
		schematic1.add(new Junction(0, 150));
		schematic1.add(new Junction(175,50));
		schematic1.add(new Junction(225,50));
		schematic1.add(new Junction(225,150));
		schematic1.add(new Junction(325,50));
		schematic1.add(new Junction(325,200));
		schematic1.add(new Junction(325,300));
		schematic1.add(new Junction(425,200));

		// The two signal labels take their text from string resources, read each time the list is
		// built. They sit 10 units off the end junctions (0,150) and (425,200).
		schematic1.add(new TextLabel(0, 160, TheApp.getStringById(R.string.NoteSchVi)));
		schematic1.add(new TextLabel(425,210,TheApp.getStringById(R.string.NoteSchVo),1));
		// The design rules are literal Unicode strings (parallel bars, β, π, ≥). They are drawn as
		// part of the picture and are never checked against any value.
		schematic1.add(new TextLabel(200, -125,"R1 || R2 + Rb << β Re",2));
		schematic1.add(new TextLabel(200, -150,"C1 ≥ 1 / [2 π F (R1 || R2 + Rb)]",2));
		return schematic1;
	}
	/**
	 * Builds four amplifier variants side by side in one list, each shifted right by about 175
	 * units, with the main NPN at x 75, 250, 425 and 600. Each variant has its own bandwidth and
	 * gain labels. Designators such as Q1 repeat in every variant because each variant is drawn as
	 * its own small circuit.
	 */
	static  private ArrayList buildCommonEmitterSchematic() {
		ArrayList schematic1 = new ArrayList();

		schematic1.add(new Component(75,50, SchematicElement.NPN, "Q1",
			30,0, "NPN", 30,-25));
		schematic1.add(new Component(100,375, SchematicElement.RESISTOR_VERTICAL, "R1",
			20,-30, 20,-30));
		schematic1.add(new Component(100,0, SchematicElement.GROUND));
		schematic1.add(new Polyline(new float[] {25,50},
						 new float[] {50,50}));
		schematic1.add(new Polyline(new float[] {100,100},
						 new float[] {100,300}));
		schematic1.add(new Polyline(new float[] {100,125},
						 new float[] {200,200}));
		schematic1.add(new Junction(25,50));
		schematic1.add(new Junction(100,200));
		schematic1.add(new Junction(125,200));
		// The bandwidth and gain labels fill a format string resource with a literal number
		// string, here "1" and "1". Those numbers are plain text, not values passed through
		// UnitFormatter.
		schematic1.add(new TextLabel(25,-75, TheApp.formatString(R.string.NoteSchBjtBand1, "1")));
		schematic1.add(new TextLabel(25,-100, TheApp.formatString(R.string.NoteSchBjtGain1, "1")));

		// The second variant keeps the NPN stage, puts the PNP pair Q2 and Q3 at y 350 where the
		// first variant had resistor R1, and labels its gain "20".
		schematic1.add(new Component(250,50, SchematicElement.NPN, "Q1",
			30,0, "NPN", 30,-25));
		schematic1.add(new Component(200,350, SchematicElement.PNP_MIRRORED, "Q2",
			-15,35, "PNP", -15,-75));
		schematic1.add(new Component(250,350, SchematicElement.PNP, "Q3",
			30,0, "PNP", 30,-25));
		schematic1.add(new Component(275,0, SchematicElement.GROUND));
		schematic1.add(new Polyline(new float[] {200,225},
						 new float[] {50,50}));
		schematic1.add(new Polyline(new float[] {275,275},
						 new float[] {100,300}));
		schematic1.add(new Polyline(new float[] {175,175,225,225},
						 new float[] {275,300,300,350}));
		schematic1.add(new Polyline(new float[] {275,300},
						 new float[] {200,200}));
		schematic1.add(new Junction(200,50));
		schematic1.add(new Junction(175,300));
		schematic1.add(new Junction(225,350));
		schematic1.add(new Junction(275,200));
		schematic1.add(new Junction(300,200));
		schematic1.add(new TextLabel(200,-75, TheApp.formatString(R.string.NoteSchBjtBand1, "1")));
		schematic1.add(new TextLabel(200,-100, TheApp.formatString(R.string.NoteSchBjtGain1, "20")));


		// The third variant stacks a second NPN Q2 on Q1 (y 50 and 150) with source V1 and its own
		// ground at (400,100), under the PNP pair Q3 and Q4. Its labels read "2.5" and "40".
		schematic1.add(new Component(425,50, SchematicElement.NPN, "Q1",
			30,0, "NPN", 30,-25));
		schematic1.add(new Component(425,150, SchematicElement.NPN, "Q2",
			30,0, "NPN", 30,-25));
		schematic1.add(new Component(375,350, SchematicElement.PNP_MIRRORED, "Q3",
			-15,35, "PNP", -15,-75));
		schematic1.add(new Component(425,350, SchematicElement.PNP, "Q4",
			30,0, "PNP", 30,-25));
		schematic1.add(new Component(400,125, SchematicElement.VOLTAGE_SOURCE, "V1",
			-50,0, -50,0));
		schematic1.add(new Component(400,100, SchematicElement.GROUND));
		schematic1.add(new Component(450,0, SchematicElement.GROUND));
		schematic1.add(new Polyline(new float[] {375,400},
						 new float[] {50,50}));
		schematic1.add(new Polyline(new float[] {450,450},
						 new float[] {200,300}));
		schematic1.add(new Polyline(new float[] {350,350,400,400},
						 new float[] {275,300,300,350}));
		schematic1.add(new Polyline(new float[] {450,475},
						 new float[] {200,200}));
		schematic1.add(new Junction(375,50));
		schematic1.add(new Junction(350,300));
		schematic1.add(new Junction(400,350));
		schematic1.add(new Junction(450,200));
		schematic1.add(new Junction(475,200));
		schematic1.add(new TextLabel(375,-75, TheApp.formatString(R.string.NoteSchBjtBand1, "2.5")));
		schematic1.add(new TextLabel(375,-100, TheApp.formatString(R.string.NoteSchBjtGain1, "40")));


		// The fourth variant stacks three transistors at y 50, 150 and 250. The two upper ones
		// have sources V1 and V2, each with its own ground, and the whole stack sits under the PNP
		// pair Q4 and Q5. Its labels read "2.5" and "2000".
		schematic1.add(new Component(600,50, SchematicElement.NPN, "Q1",
			30,0, "NPN", 30,-25));
		schematic1.add(new Component(600,150, SchematicElement.NPN, "Q2",
			30,0, "NPN", 30,-25));
		schematic1.add(new Component(600,250, SchematicElement.PNP, "Q3",
			30,0, "PNP", 30,-25));
		schematic1.add(new Component(550,350, SchematicElement.PNP_MIRRORED, "Q4",
			-15,35, "PNP", -15,-75));
		schematic1.add(new Component(600,350, SchematicElement.PNP, "Q5",
			30,0, "PNP", 30,-25));
		schematic1.add(new Component(575,125, SchematicElement.VOLTAGE_SOURCE, "V1",
			-50,0, -50,0));
		schematic1.add(new Component(575,225, SchematicElement.VOLTAGE_SOURCE, "V2",
			-50,0, -50,0));
		schematic1.add(new Component(575,100, SchematicElement.GROUND));
		schematic1.add(new Component(575,200, SchematicElement.GROUND));
		schematic1.add(new Component(625,0, SchematicElement.GROUND));
		schematic1.add(new Polyline(new float[] {550,575},
						 new float[] {50,50}));
		schematic1.add(new Polyline(new float[] {525,525,575,575},
						 new float[] {275,300,300,350}));
		schematic1.add(new Polyline(new float[] {625,650},
						 new float[] {200,200}));
		schematic1.add(new Junction(550,50));
		schematic1.add(new Junction(525,300));
		schematic1.add(new Junction(575,350));
		schematic1.add(new Junction(625,200));
		schematic1.add(new Junction(650,200));
		schematic1.add(new TextLabel(550,-75, TheApp.formatString(R.string.NoteSchBjtBand1, "2.5")));
		schematic1.add(new TextLabel(550,-100, TheApp.formatString(R.string.NoteSchBjtGain1, "2000")));
		return schematic1;
	}
	/**
	 * Builds the biasing example: a mirrored NPN and a normal NPN (Q1.1 and Q1.2) at x 50 and 300,
	 * with resistors around them, capacitor C1 and a +V terminal. Designator R3 is used for both
	 * horizontal resistors, and R2 for the vertical resistors at (25,75) and (325,75). The Vi and
	 * Vo text comes from string resources, as in the bootstrap example.
	 */
	static  private ArrayList buildBiasingSchematic() {
		ArrayList schematic1 = new ArrayList();

		schematic1.add(new Component(50,150, SchematicElement.NPN_MIRRORED, "Q1.1",
			10,-50, "NPN", 10,-75));
		schematic1.add(new Component(300,150, SchematicElement.NPN, "Q1.2",
			-60,-50, "NPN", -60,-75));
		schematic1.add(new Component(25,275, SchematicElement.RESISTOR_VERTICAL, "R1",
			20,-30, 20,-50));
		schematic1.add(new Component(25,75, SchematicElement.RESISTOR_VERTICAL, "R2",
			20,-30, -20,-50));
		schematic1.add(new Component(100,150, SchematicElement.RESISTOR, "R3",
			0,20, 0,-35));
		schematic1.add(new Component(200,150, SchematicElement.RESISTOR, "R3",
			0,20, 0,-35));
		schematic1.add(new Component(325,275, SchematicElement.RESISTOR_VERTICAL, "R4",
			20,-30, 20,-50));
		schematic1.add(new Component(325,75, SchematicElement.RESISTOR_VERTICAL, "R2",
			20,-30, 20,-50));
		schematic1.add(new Component(225,250, SchematicElement.CAPACITOR, "C1",
			-30,10, 0,0));
		schematic1.add(new Component(325,300, SchematicElement.TERMINAL, SchematicElement.LEAD_DOWN,"+V",
			-15, 30, -20, 30));
		schematic1.add(new Component(25, 0, SchematicElement.GROUND));
		schematic1.add(new Component(325,0, SchematicElement.GROUND));
		schematic1.add(new Polyline(new float[] {25,175,175},
						 new float[] {200,200,150}));
		schematic1.add(new Polyline(new float[] {25,325},
						 new float[] {300,300}));
		schematic1.add(new Polyline(new float[] {325,425},
						 new float[] {200,200}));
		schematic1.add(new Polyline(new float[] {275,275},
						 new float[] {150,250}));
		schematic1.add(new Polyline(new float[] {100,200},
						 new float[] {250,250}));

		schematic1.add(new Junction(25,200));
		schematic1.add(new Junction(100,250));
		schematic1.add(new Junction(175,150));
		schematic1.add(new Junction(275,150));
		schematic1.add(new Junction(325,200));
		schematic1.add(new Junction(325,300));
		schematic1.add(new Junction(425,200));
		schematic1.add(new TextLabel(100, 260, TheApp.getStringById(R.string.NoteSchVi)));
		schematic1.add(new TextLabel(425,210,TheApp.getStringById(R.string.NoteSchVo),1));
		return schematic1;
	}
	/**
	 * Builds the Schmitt example with component values. The resistor values (25000, 1000, 1000 and
	 * 20) and the terminal's 5 are passed as numbers and turned into label text by UnitFormatter,
	 * so the displayed style follows that formatter.
	 */
	static  private ArrayList buildSchmittSchematic() {
		ArrayList schematic1 = new ArrayList();
		schematic1.add(new Component(175,150, SchematicElement.NPN, "Q1",
			-30,-50, "NPN", -30,-75));
		schematic1.add(new Component(225,200, SchematicElement.NPN, "Q2",
			30,0, "NPN", 30,-25));
		schematic1.add(new Component(75,150, SchematicElement.RESISTOR, "R1",
			0,20, UnitFormatter.formatResistanceCompact(25000), 0, -35));
		schematic1.add(new Component(200,325, SchematicElement.RESISTOR_VERTICAL, "R2",
			-40,-30, UnitFormatter.formatResistanceCompact(1000),-20,-50,1));
		schematic1.add(new Component(250,325, SchematicElement.RESISTOR_VERTICAL, "R3",
			20,-30, UnitFormatter.formatResistanceCompact(1000), 20,-50));
		schematic1.add(new Component(250,75, SchematicElement.RESISTOR_VERTICAL, "R4",
			20,-30, UnitFormatter.formatResistanceCompact(20), 20,-50));
		schematic1.add(new Component(250,350, SchematicElement.TERMINAL, SchematicElement.LEAD_DOWN, UnitFormatter.formatSignedVolts(5),
			-20,30, -20, 30));
		schematic1.add(new Component(250, 0, SchematicElement.GROUND));
		schematic1.add(new Polyline(new float[] {0,50},
						 new float[] {150,150}));
		schematic1.add(new Polyline(new float[] {200,250},
						 new float[] {350,350}));
		schematic1.add(new Polyline(new float[] {250,325},
						 new float[] {250,250}));

		// The short vertical wire at x 200 and the three-point wire meeting (250,150) join the
		// second transistor to the resistor nodes; their ends match the junctions at (200,200) and
		// (250,100).
		schematic1.add(new Polyline(new float[] {200,200},
						 new float[] {200,250}));
		schematic1.add(new Polyline(new float[] {200,250,250},
						 new float[] {100,100,150}));
		schematic1.add(new Junction(200,200));
		schematic1.add(new Junction(250,100));
		schematic1.add(new Junction(250,250));
		schematic1.add(new Junction(250,350));
		// This estimate is fixed text. With the drawn values it gives 5 × 20 / 1000 = 0.1 V.
		// Nothing recomputes it, so changing a value label above does not update it.
		schematic1.add(new TextLabel(50, 0, "ΔV ≈ Vcc R4 / R3"));
		return schematic1;
	}
	/**
	 * Builds the ratioed current mirror: the pair Q1.1 and Q1.2, a third NPN Q2, resistor R1,
	 * emitter resistor Re, a +V terminal and two grounds. Two arrows mark the input and output
	 * currents, Ip and the resource-named output.
	 */
	static  private ArrayList buildCurrentMirrorSchematic() {
		ArrayList schematic1 = new ArrayList();

		schematic1.add(new Component(50,150, SchematicElement.NPN_MIRRORED, "Q1.1",
			-10,-50, "NPN", -10,-75));
		schematic1.add(new Component(150,150, SchematicElement.NPN, "Q1.2",
			-30,-50, "NPN", -30,-75));
		schematic1.add(new Component(150,250, SchematicElement.NPN, "Q2",
			-50,35, "NPN", -50,10));
		schematic1.add(new Component(25,325, SchematicElement.RESISTOR_VERTICAL, "R1",
			20,-30, 20,-50));
		schematic1.add(new Component(175,75, SchematicElement.RESISTOR_VERTICAL, "Re",
			-45,-30, -45,-50));
		schematic1.add(new Component(25,350, SchematicElement.TERMINAL, SchematicElement.LEAD_DOWN,"+V",
			-15, 30, -20, 30));
		schematic1.add(new Component(25, 0, SchematicElement.GROUND));
		schematic1.add(new Component(175, 0, SchematicElement.GROUND));
		schematic1.add(new Polyline(new float[] {75,125,125,175},
						 new float[] {150,150,200,200}));
		schematic1.add(new Polyline(new float[] {25,25,125},
						 new float[] {200,250,250}));
		schematic1.add(new Polyline(new float[] {25,25},
						 new float[] {0,100}));
		schematic1.add(new Junction(25, 250));
		schematic1.add(new Junction(125, 150));
		schematic1.add(new Junction(175, 200));
		// ArrowLine takes the same paired x and y arrays as Polyline. Both arrows run from y 325
		// to 375, at x 50 and x 175. The result of setArrows is what gets added to the list, so
		// the chained call must stay inside add.
		schematic1.add(new ArrowLine(SchematicElement.ARROW, 3,new float[] {50,50},new float[] {325,375}).setArrows(2, 0));
		schematic1.add(new ArrowLine(SchematicElement.ARROW, 3,new float[] {175,175},new float[] {325,375}).setArrows(2, 0));
		schematic1.add(new TextLabel(60, 350, "Ip"));
		// Read once so that all three labels below show the same output-current name.
		String ioName = TheApp.getStringById(R.string.NoteSchIo); 
		schematic1.add(new TextLabel(165, 350, ioName, 1));
		// %1$s refers to the first argument both times, so one argument fills both slots. With a
		// name "Io" the text becomes "Io = Ip e^(−Io Re / Vt)". The minus is the Unicode minus
		// sign, not a hyphen.
		schematic1.add(new TextLabel(100, -75, String.format("%1$s = Ip e^(−%1$s Re / Vt)", ioName), 2));
		// Uses plain %s; with "Io" the text becomes "Io = Ip @ Re = 0".
		schematic1.add(new TextLabel(100, -100,  String.format("%s = Ip @ Re = 0", ioName), 2));
		return schematic1;
	}
	/**
	 * Builds the compensated divider. R1 is in series from the left end; C1 spans the same two
	 * nodes, from the wire that turns at x 75 to the vertical at x 175. R2 and Cin run from the
	 * output line at y 150 down to the bottom rail.
	 */
	private static ArrayList buildDividerSchematic() {
		ArrayList schematic1 = new ArrayList();
		schematic1.add(new Component(100,150, SchematicElement.RESISTOR, "R1",
			0,20, 0, -35));
		schematic1.add(new Component(175,75, SchematicElement.RESISTOR_VERTICAL, "R2",
			20,-30, 20,-50));
		// C1's value label is the expression "Cin × R2 / R1", so the picture shows the required
		// capacitance as a formula instead of a number.
		schematic1.add(new Component(125,225, SchematicElement.CAPACITOR, "C1",
			-25,10, "Cin × R2 / R1", 25,10));
		schematic1.add(new Component(275,50, SchematicElement.CAPACITOR_VERTICAL, "Cin",
			25,-20, 25,-30));
		schematic1.add(new Polyline(new float[] {0,75,75,100},
						 new float[] {150,150,225,225}));
		schematic1.add(new Polyline(new float[] {175,375},
						 new float[] {150,150}));
		schematic1.add(new Polyline(new float[] {175,175},
						 new float[] {100,225}));
		schematic1.add(new Polyline(new float[] {275,275},
						 new float[] {75,150}));
		// This is the bottom rail along y 0 from x 0 to 375. R2 and Cin reach it at the junctions
		// (175,0) and (275,0).
		schematic1.add(new Polyline(new float[] {0,375},
						 new float[] {0, 0}));
		schematic1.add(new Junction(75,150));
		schematic1.add(new Junction(175, 150));
		schematic1.add(new Junction(275, 150));
		schematic1.add(new Junction(175, 0));
		schematic1.add(new Junction(275, 0));
		schematic1.add(new TextLabel(0, 160, TheApp.getStringById(R.string.NoteSchVi)));
		schematic1.add(new TextLabel(375,160,TheApp.getStringById(R.string.NoteSchVo),1));
		return schematic1;
	}

	/**
	 * Builds the non-unary current mirror: two mirrored NPNs (Q1, Q2) on the left and three NPNs
	 * (Q3 to Q5) on the right, with one resistor R1 and a ground. The M and N letters sit above
	 * the left and right groups at x 100 and 300.
	 */
	private static ArrayList buildNonUnaryMirrorSchematic() {
		ArrayList schematic1 = new ArrayList();

		schematic1.add(new Component(50,50, SchematicElement.NPN_MIRRORED, "Q1",
			10,-25, 0,0));
		schematic1.add(new Component(125,50, SchematicElement.NPN_MIRRORED, "Q2",
			10,-25, 0,0));
		schematic1.add(new Component(225,50, SchematicElement.NPN, "Q3",
			-35,-25, 0,0));
		schematic1.add(new Component(300,50, SchematicElement.NPN, "Q4",
			-35,-25, 0,0));
		schematic1.add(new Component(375,50, SchematicElement.NPN, "Q5",
			-35,-25, 0,0));
		schematic1.add(new Component(25,175, SchematicElement.RESISTOR_VERTICAL, "R1",
			20,-20, 20,-40));
		schematic1.add(new Component(250,0, SchematicElement.GROUND));
		schematic1.add(new Polyline(new float[] {25,25},
						 new float[] {200,225}));
		schematic1.add(new Polyline(new float[] {250, 400,400},
						 new float[] {100,100,225}));
		schematic1.add(new Polyline(new float[] {25, 400},
						 new float[] {0,0}));
		// One five-point wire joins the left and right groups through (25,100), (100,100),
		// (100,125), (350,125) and (350,50). The vertical stubs at x 75, 150, 200 and 275 meet it
		// at y 100 or 125, where junction dots are placed.
		schematic1.add(new Polyline(new float[] {25,100,100,350,350},
						 new float[] {100,100,125,125, 50}));
		schematic1.add(new Polyline(new float[] {75,75},
						 new float[] {50,100}));
		schematic1.add(new Polyline(new float[] {150,150},
						 new float[] {50,125}));
		schematic1.add(new Polyline(new float[] {200,200},
						 new float[] {50,125}));
		schematic1.add(new Polyline(new float[] {275,275},
						 new float[] {50,125}));

		schematic1.add(new Junction(25,100));
		schematic1.add(new Junction(75,100));
		schematic1.add(new Junction(100,100));
		schematic1.add(new Junction(100,0));
		schematic1.add(new Junction(150,125));
		schematic1.add(new Junction(200,125));
		schematic1.add(new Junction(250,0));
		schematic1.add(new Junction(275,125));
		schematic1.add(new Junction(325,0));
		schematic1.add(new Junction(325,100));
		schematic1.add(new Junction(400,100));
		schematic1.add(new TextLabel(100,-25,"M"));
		schematic1.add(new TextLabel(300,-25,"N"));
		// Both names come from string resources and are fetched once, so the plain labels and the
		// formula use the same text.
		String iiName = TheApp.getStringById(R.string.NoteSchIi); 
		String ioName = TheApp.getStringById(R.string.NoteSchIo); 
		schematic1.add(new TextLabel(35, 200, iiName));
		schematic1.add(new TextLabel(390, 200, ioName, 1));
		// %1$s is the output name and %2$s the input name, each used as many times as it appears.
		// With "Io" and "Ii" the text becomes "Io = Ii M / N = Ii 3 / 2". The 3 / 2 is fixed text,
		// not computed from the drawing.
		schematic1.add(new TextLabel(390, 175, String.format("%1$s = %2$s M / N = %2$s 3 / 2", ioName, iiName), 1));
		return schematic1;
	}

	/**
	 * Builds the protection example: a JFET Q1 labelled with a part number, eight PNPs in two
	 * columns of four (x 125 and 175) spaced 100 units apart in y, diode D1, four equal resistors
	 * and one ground. The part numbers are fixed strings drawn as value labels.
	 */
	static private ArrayList buildCurrentProtectionSchematic() {
		ArrayList schematic1 = new ArrayList();

		schematic1.add(new Component(75,500, SchematicElement.NJFET, "Q1",
			-50,110, "MMBF4117A", -50, 85));

		schematic1.add(new Component(125,425, SchematicElement.PNP, "Q2",
			20,-10,-25,75));
		schematic1.add(new Component(125,325, SchematicElement.PNP, "Q3",
			20,-10,-25,75));
		schematic1.add(new Component(125,225, SchematicElement.PNP, "Q4",
			20,-10,-25,75));
		schematic1.add(new Component(125,125, SchematicElement.PNP, "Q5",
			20,-10,-25,75));

		schematic1.add(new Component(175,475, SchematicElement.PNP, "Q6",
			20,-10,-25,75));
		schematic1.add(new Component(175,375, SchematicElement.PNP, "Q7",
			20,-10,-25,75));
		schematic1.add(new Component(175,275, SchematicElement.PNP, "Q8",
			20,-10,-25,75));
		schematic1.add(new Component(175,175, SchematicElement.PNP, "Q9",
			20,-10,-25,75));

		schematic1.add(new Component(150,0, SchematicElement.DIODE_VERTICAL, "D1",
			25,-10,"CR202",25,-30));

		// The four resistors are identical apart from y (400, 300, 200, 100). Each passes 196000
		// to formatResistanceCompact, so all four show the same value text beside the Q2 to Q5
		// column.
		schematic1.add(new Component(100,400, SchematicElement.RESISTOR_VERTICAL, "R1",
			-50,-20, UnitFormatter.formatResistanceCompact(196000), -20,-40,1));
		schematic1.add(new Component(100,300, SchematicElement.RESISTOR_VERTICAL, "R2",
			-50,-20, UnitFormatter.formatResistanceCompact(196000), -20,-40,1));
		schematic1.add(new Component(100,200, SchematicElement.RESISTOR_VERTICAL, "R3",
			-50,-20, UnitFormatter.formatResistanceCompact(196000), -20,-40,1));
		schematic1.add(new Component(100,100, SchematicElement.RESISTOR_VERTICAL, "R4",
			-50,-20, UnitFormatter.formatResistanceCompact(196000), -20,-40,1));

		schematic1.add(new Component(50,500, SchematicElement.GROUND));

		schematic1.add(new Polyline(new float[] {200,200},
						 new float[] {525,575}));
		schematic1.add(new Polyline(new float[] {150,150},
						 new float[] {-100,-50}));

		// This wire runs from the R1 column down past the JFET and back, through (100,425),
		// (100,475), (125,475), (125,575) and (100,575); its corners at (100,425) and (100,475)
		// carry junction dots.
		schematic1.add(new Polyline(new float[] {100,100,125,125,100},
						 new float[] {425,475,475,575,575}));
		schematic1.add(new Polyline(new float[] {100,200,200},
						 new float[] {25,25,125}));
		schematic1.add(new Polyline(new float[] {150,150},
						 new float[] {25,75}));

		schematic1.add(new Junction(100,125));
		schematic1.add(new Junction(100,225));
		schematic1.add(new Junction(100,325));
		schematic1.add(new Junction(100,425));
		schematic1.add(new Junction(100,475));
		schematic1.add(new Junction(150,175));
		schematic1.add(new Junction(150,275));
		schematic1.add(new Junction(150,375));

		schematic1.add(new Junction(150,25));

		// The two arrows sit beside the supply wire at x 200 (y 525 to 575) and the bottom wire at
		// x 150 (y -100 to -50). Each spans the same y range as the wire it runs alongside.
		schematic1.add(new ArrowLine(SchematicElement.ARROW, 3,new float[] {175,175},new float[] {525,575}).setArrows(2, 0));
		schematic1.add(new ArrowLine(SchematicElement.ARROW, 3,new float[] {125,125},new float[] {-100,-50}).setArrows(2, 0));

		schematic1.add(new TextLabel(175,610, "Q2…Q9:"));
		schematic1.add(new TextLabel(175,585, "MMBT6520L"));

		// The supply and rating labels are built from UnitFormatter output: formatSignedVolts(18),
		// "±" prefixed to formatVolts(1000), and a current range made by joining
		// formatAmps(5.0e-7) and formatAmps(1.0e-3) with an ellipsis.
		schematic1.add(new TextLabel(210,550, UnitFormatter.formatSignedVolts(18)));

		schematic1.add(new TextLabel(175,-100, "±" + UnitFormatter.formatVolts(1000)));
		schematic1.add(new TextLabel(210,525, UnitFormatter.formatAmps(5.0e-7) + "…" + UnitFormatter.formatAmps(1.0e-3)));
		return schematic1;
	}

	/**
	 * Builds the I²C level-shift example: two N-FETs, each with a diode drawn next to it, four
	 * vertical resistors, the SCL and SDA lines on both sides, and supply labels for the two
	 * sides.
	 */
	private static ArrayList buildI2cSchematic() {
		ArrayList schematic1 = new ArrayList();

		// both FETs share the same symbol array
		SchematicElement[] fetTypes = SchematicElement.NMOS_TURNED;
		// Q1 and Q2 differ only in position; both use the same symbol array, designator offsets
		// and "N-FET" label.
		schematic1.add(new Component(175,50, fetTypes, "Q1",
			10,15, "N-FET",0,-85));
		schematic1.add(new Component(275,-25, fetTypes, "Q2",
			10,15, "N-FET",0,-85));

		// The diodes pass an empty designator string, while still giving the two label offsets the
		// constructor takes.
		schematic1.add(new Component(175,0, SchematicElement.DIODE, "",
			40,-10, 40,-100));
		schematic1.add(new Component(275,-75, SchematicElement.DIODE, "",
			40,-10, 40,-100));
		schematic1.add(new Component(75,125, SchematicElement.RESISTOR_VERTICAL, "R1",
			-40,-20, 20,-40));
		schematic1.add(new Component(125,125, SchematicElement.RESISTOR_VERTICAL, "R2",
			20,-20, 20,-40));
		schematic1.add(new Component(325,125, SchematicElement.RESISTOR_VERTICAL, "R3",
			-40,-20, 20,-40));
		schematic1.add(new Component(375,125, SchematicElement.RESISTOR_VERTICAL, "R4",
			20,-20, 20,-40));
		schematic1.add(new Polyline(new float[] {0,275,275},
						 new float[] {150,150,0}));
		schematic1.add(new Polyline(new float[] {325,450},
						 new float[] {150, 150}));
		schematic1.add(new Polyline(new float[] {0,150,150},
						 new float[] {25, 25, 0}));
		schematic1.add(new Polyline(new float[] {0,250,250},
						 new float[] {-50,-50,-75}));
		schematic1.add(new Polyline(new float[] {225,250,250,450},
						 new float[] {0,0,25,25}));
		schematic1.add(new Polyline(new float[] {325,350,350,450},
						 new float[] {-75,-75,-50,-50}));
		schematic1.add(new Polyline(new float[] {75,75},
						 new float[] {25,50}));
		schematic1.add(new Polyline(new float[] {125,125},
						 new float[] {-50,50}));
		schematic1.add(new Polyline(new float[] {175,175},
						 new float[] {75,150}));
		schematic1.add(new Polyline(new float[] {325,325},
						 new float[] {25,50}));
		schematic1.add(new Polyline(new float[] {375,375},
						 new float[] {-50,50}));
		schematic1.add(new Junction(75,25));
		schematic1.add(new Junction(75,150));
		schematic1.add(new Junction(125,-50));
		schematic1.add(new Junction(125,150));
		schematic1.add(new Junction(150,25));
		schematic1.add(new Junction(175,150));
		schematic1.add(new Junction(250,-50));
		schematic1.add(new Junction(250,25));
		schematic1.add(new Junction(325,25));
		schematic1.add(new Junction(350,-50));
		schematic1.add(new Junction(375,-50));
		schematic1.add(new Junction(375,150));

		// The supply labels combine literal text with formatVolts, for example "Vdd1 = " followed
		// by the formatted 3.3. The condition "Vdd1 ≤ Vdd2" is drawn as text and never checked
		// against those two values.
		schematic1.add(new TextLabel(0,160, "Vdd1 = " + UnitFormatter.formatVolts(3.3)));
		schematic1.add(new TextLabel(0,35, "SCL1"));
		schematic1.add(new TextLabel(0,-40, "SDA1"));
		schematic1.add(new TextLabel(450,160, "Vdd2 = " + UnitFormatter.formatVolts(5),1));
		schematic1.add(new TextLabel(400,35, "SCL2"));
		schematic1.add(new TextLabel(400,-40, "SDA2"));
		schematic1.add(new TextLabel(225,160, "Vdd1 ≤ Vdd2",2));
		return schematic1;
	}

	/**
	 * Returns the twelve spinner titles from string resources as a new array on each call. Its
	 * order is the index order shared with topicKeys and with the cases in onItemSelected.
	 */
	static String[] getNoteTitles() {
		String titles[] = {
				TheApp.getStringById(R.string.NoteCompensatedDivider),
				TheApp.getStringById(R.string.NoteBjtSchmitt),
				TheApp.getStringById(R.string.NoteBjtBiasing),
				TheApp.getStringById(R.string.NoteBjtRatioCurrMirror),
				TheApp.getStringById(R.string.NoteBjtComEm),
				TheApp.getStringById(R.string.NoteBjtBootComEm),
				TheApp.getStringById(R.string.NoteTCoil),
				TheApp.getStringById(R.string.NoteCurrSrcProtection),
				TheApp.getStringById(R.string.NoteCurrMirrorNonUnary),
				TheApp.getStringById(R.string.NoteIICShift),
				TheApp.getStringById(R.string.NoteTransistorActiveBallasting),
				TheApp.getStringById(R.string.NoteTransistorCounter),
				};
		return titles;
	}
	/**
	 * Builds the active ballasting example: three identical stages spaced 150 units in x. Each
	 * stage has an NPN Qn, a mirrored NPN Q(n+3), a resistor R1.n of 220 and a resistor R2.n of
	 * 0.05, all fed from an unlabelled current source at (50,-175).
	 */
	private static ArrayList buildBallastSchematic() {
		ArrayList schematic1 = new ArrayList();

		schematic1.add(new Component(100,50, SchematicElement.NPN, "Q1",
			20,-10,-15,50));
		schematic1.add(new Component(250,50, SchematicElement.NPN, "Q2",
			20,-10,-15,50));
		schematic1.add(new Component(400,50, SchematicElement.NPN, "Q3",
			20,-10,-15,50));

		schematic1.add(new Component(75,0, SchematicElement.NPN_MIRRORED, "Q4",
			-50,-10,-15,50));
		schematic1.add(new Component(225,0, SchematicElement.NPN_MIRRORED, "Q5",
			-50,-10,-15,50));
		schematic1.add(new Component(375,0, SchematicElement.NPN_MIRRORED, "Q6",
			-50,-10,-15,50));
		schematic1.add(new Component(50,-175, SchematicElement.CURRENT_SOURCE, "",
			20,-10,-15,50));
		schematic1.add(new Component(50,125, SchematicElement.RESISTOR_VERTICAL, "R1.1",
			20,-20, UnitFormatter.formatResistanceCompact(220), 20,-40));
		schematic1.add(new Component(200,125, SchematicElement.RESISTOR_VERTICAL, "R1.2",
			20,-20, UnitFormatter.formatResistanceCompact(220), 20,-40));
		schematic1.add(new Component(350,125, SchematicElement.RESISTOR_VERTICAL, "R1.3",
			20,-20, UnitFormatter.formatResistanceCompact(220), 20,-40));
		schematic1.add(new Component(125,-25, SchematicElement.RESISTOR_VERTICAL, "R2.1",
			20,-20, UnitFormatter.formatResistanceCompact(0.05), 20,-40));
		schematic1.add(new Component(275,-25, SchematicElement.RESISTOR_VERTICAL, "R2.2",
			20,-20, UnitFormatter.formatResistanceCompact(0.05), 20,-40));
		schematic1.add(new Component(425,-25, SchematicElement.RESISTOR_VERTICAL, "R2.3",
			20,-20, UnitFormatter.formatResistanceCompact(0.05), 20,-40));

		// The long rail along y 150 links the top ends of the three R1 resistors. The verticals at
		// x 125, 275 and 425 gather the stages into the column ending at (425,225).
		schematic1.add(new Polyline(new float[] {0,350},
						 new float[] {150,150}));
		schematic1.add(new Polyline(new float[] {125,125,425},
						 new float[] {100,175,175}));
		schematic1.add(new Polyline(new float[] {275,275},
						 new float[] {100,175}));
		schematic1.add(new Polyline(new float[] {425,425},
						 new float[] {100,225}));
		// These two wires close the loop over the current source: the top path at y -100 up to
		// (425,-150), and the path along y -125 linking x 50, 200 and 350.
		schematic1.add(new Polyline(new float[] {125,425,425},
						 new float[] {-100,-100,-150}));
		schematic1.add(new Polyline(new float[] {50,50,350,350},
						 new float[] {-50,-125,-125,-50}));
		schematic1.add(new Polyline(new float[] {200,200},
						 new float[] {-50,-125}));

		// The six 25-unit stubs join each stage's resistor columns to its transistors, at y 50 for
		// the first group and at y 0 for the mirrored group.
		schematic1.add(new Polyline(new float[] {50,75},
						 new float[] {50,50}));
		schematic1.add(new Polyline(new float[] {200,225},
						 new float[] {50,50}));
		schematic1.add(new Polyline(new float[] {350,375},
						 new float[] {50,50}));
		schematic1.add(new Polyline(new float[] {100,125},
						 new float[] {0, 0}));
		schematic1.add(new Polyline(new float[] {250,275},
						 new float[] {0, 0}));
		schematic1.add(new Polyline(new float[] {400,425},
						 new float[] {0, 0}));
		schematic1.add(new Junction(0,150));
		schematic1.add(new Junction(425,225));
		schematic1.add(new Junction(425,-150));
		schematic1.add(new Junction(50,-125));
		schematic1.add(new Junction(50,50));
		schematic1.add(new Junction(50,150));
		schematic1.add(new Junction(125,0));
		schematic1.add(new Junction(200,-125));
		schematic1.add(new Junction(200,50));
		schematic1.add(new Junction(200,150));
		schematic1.add(new Junction(275,-100));
		schematic1.add(new Junction(275,0));
		schematic1.add(new Junction(275,175));
		schematic1.add(new Junction(350,50));
		schematic1.add(new Junction(425,-100));
		schematic1.add(new Junction(425,0));
		schematic1.add(new Junction(425,175));
		// The B, C and E labels sit beside the end junctions (0,150), (425,225) and (425,-150),
		// with C and E passing the same extra argument as right-hand labels elsewhere.
		schematic1.add(new TextLabel(0,160, "B"));
		schematic1.add(new TextLabel(425,235, "C", 1));
		schematic1.add(new TextLabel(425,-175, "E", 1));
		return schematic1;
	}

	/**
	 * Builds the transistor counter example: switch S1, three diodes, two NPNs labelled "3904",
	 * eleven resistors (R1 to R11), four capacitors, four grounds and one unlabelled terminal. All
	 * component values pass through UnitFormatter.
	 */
	private static ArrayList buildCounterSchematic() {
		ArrayList schematic1 = new ArrayList();
		schematic1.add(new Component(25,-175, SchematicElement.SWITCH_VERTICAL, "S1",
			10,-25, 10,-50));
		schematic1.add(new Component(250,50, SchematicElement.DIODE, "D1",
			0	,-50, 0, -70));
		schematic1.add(new Component(325,-50, SchematicElement.DIODE_VERTICAL, "D2",
			10,10, 50, 10));
		schematic1.add(new Component(450,0, SchematicElement.DIODE_VERTICAL, "D3",
			-50,-20, 20, -20));
		schematic1.add(new Component(250,-175, SchematicElement.NPN_MIRRORED, "Q1",
			10,30, "3904", 10, 10));
		schematic1.add(new Component(525,-175, SchematicElement.NPN, "Q2",
			-40,30,"3904", -10,10,1));
		schematic1.add(new Component(50,25, SchematicElement.RESISTOR, "R1",
			0,20, UnitFormatter.formatResistanceCompact(3900), 0, -35));
		schematic1.add(new Component(125,125, SchematicElement.RESISTOR_VERTICAL, "R2",
			-50,-20, UnitFormatter.formatResistanceCompact(100000), -20,-40,1));
		schematic1.add(new Component(225,125, SchematicElement.RESISTOR_VERTICAL, "R3",
			-50,-10, UnitFormatter.formatResistanceCompact(3900), -20,-30,1));
		schematic1.add(new Component(250,-50, SchematicElement.RESISTOR_VERTICAL, "R4",
			20,-20, UnitFormatter.formatResistanceCompact(51000), 20, -40));
		schematic1.add(new Component(250,-225, SchematicElement.RESISTOR, "R5",
			10,20, UnitFormatter.formatResistanceCompact(20000), 10, -35));
		schematic1.add(new Component(300,125, SchematicElement.RESISTOR_VERTICAL, "R6",
			20,-10, UnitFormatter.formatResistanceCompact(51000), 20,-30));
		schematic1.add(new Component(350,-100, SchematicElement.RESISTOR, "R7",
			10,20, UnitFormatter.formatResistanceCompact(51000), 10, -35));
		schematic1.add(new Component(375,-175, SchematicElement.RESISTOR, "R8",
			0,20, UnitFormatter.formatResistanceCompact(51000), 0, -35));
		schematic1.add(new Component(475,25, SchematicElement.RESISTOR, "R9",
			0,20, UnitFormatter.formatResistanceCompact(51000), 0, -35));
		schematic1.add(new Component(475,-225, SchematicElement.RESISTOR, "R10",
			0,20, UnitFormatter.formatResistanceCompact(20000), 0, -35));
		schematic1.add(new Component(550,125, SchematicElement.RESISTOR_VERTICAL, "R11",
			-60,-20, UnitFormatter.formatResistanceCompact(3900), -20,-40,1));
		// Capacitor values are passed as farads to formatFaradsCompact: 100.0e-9 for C1 to C3 and
		// 1.0e-6 for C4.
		schematic1.add(new Component(125,-175, SchematicElement.CAPACITOR_VERTICAL, "C1",
			10,0, UnitFormatter.formatFaradsCompact(100.0e-9), 10, -40));
		schematic1.add(new Component(150,25, SchematicElement.CAPACITOR, "C2",
			0,45, UnitFormatter.formatFaradsCompact(100.0e-9), -10,25));
		schematic1.add(new Component(150,-25, SchematicElement.CAPACITOR, "C3",
			0,-40, UnitFormatter.formatFaradsCompact(100.0e-9), -10,-60));


		schematic1.add(new Component(325,50, SchematicElement.CAPACITOR, "C4",
			0,25, UnitFormatter.formatFaradsCompact(1.0e-6), 0,-50));

		schematic1.add(new Component(25,-225, SchematicElement.GROUND));
		schematic1.add(new Component(125,-225, SchematicElement.GROUND));
		schematic1.add(new Component(225,-225, SchematicElement.GROUND));
		// Uses the short constructor with no designator and no offsets, so this terminal is drawn
		// without the labels the supply terminals in other examples carry.
		schematic1.add(new Component(375,50, SchematicElement.TERMINAL));
		schematic1.add(new Component(550,-225, SchematicElement.GROUND));

		// The top rail along y 150 spans the full width, from x 0 to 550. The resistors at x 125,
		// 225 and 300 connect to it at their junctions.
		schematic1.add(new Polyline(new float[] {0,550},
						 new float[] {150,150}));
		schematic1.add(new Polyline(new float[] {25,25},
						 new float[] {-150,25}));
		schematic1.add(new Polyline(new float[] {125,125},
						 new float[] {-150,50}));
		schematic1.add(new Polyline(new float[] {200,450},
						 new float[] {25,25}));
		schematic1.add(new Polyline(new float[] {200,325},
						 new float[] {-25,-25}));
		schematic1.add(new Polyline(new float[] {425,550},
						 new float[] {-100,-100}));
		schematic1.add(new Polyline(new float[] {225,225,350,350},
						 new float[] {50, -125, -125, -175}));
		schematic1.add(new Polyline(new float[] {275,325},
						 new float[] {-175, -175}));
		schematic1.add(new Polyline(new float[] {450,500},
						 new float[] {-175, -175}));
		schematic1.add(new Polyline(new float[] {325,325},
						 new float[] {-225,-100}));
		schematic1.add(new Polyline(new float[] {450,450},
						 new float[] {-225,-50}));
		schematic1.add(new Polyline(new float[] {550,550},
						 new float[] {-125,50}));

		schematic1.add(new Junction(125,-25));
		schematic1.add(new Junction(125,25));
		schematic1.add(new Junction(125,150));
		schematic1.add(new Junction(225,-225));
		schematic1.add(new Junction(225,-125));
		schematic1.add(new Junction(225,50));
		schematic1.add(new Junction(225,150));
		schematic1.add(new Junction(250,-125));
		schematic1.add(new Junction(250,-25));
		schematic1.add(new Junction(300,50));
		schematic1.add(new Junction(300,150));
		schematic1.add(new Junction(325,-175));
		schematic1.add(new Junction(325,-100));
		schematic1.add(new Junction(450,-175));
		schematic1.add(new Junction(450,25));
		schematic1.add(new Junction(550,-225));
		schematic1.add(new Junction(550,-100));
		schematic1.add(new Junction(550,25));

		// The only free text label is the supply range, formatVolts(5) and formatVolts(12) joined
		// by an ellipsis. It sits at (0,160) beside the left end of the top rail.
		schematic1.add(new TextLabel(0,160, UnitFormatter.formatVolts(5) + "…" + UnitFormatter.formatVolts(12)));

		return schematic1;
	}


	/**
	 * Maps the current spinner position to its key in topicKeys. getSelectedItemPosition returns
	 * -1 when nothing is selected, which is not a valid index, so this must only be called while
	 * an item is selected.
	 */
	@Override
	final String getSelectedKey() {
		return topicKeys[topicSpinner.getSelectedItemPosition()];
	}
	/**
	 * The cast expects the adapter's items to be the String titles passed in onCreateView.
	 * getSelectedItem returns null when nothing is selected, and the cast then returns null.
	 */
	@Override
	final String getSelectedLabel() {
		return (String) topicSpinner.getSelectedItem();
	}

	/**
	 * Steps the spinner one topic back or forward and wraps at the ends. With 12 topics,
	 * "previous" at 0 gives -1 and moves to 11, and "next" at 11 gives 12 and moves to 0. The new
	 * selection reaches onItemSelected through the spinner listener. The ids compared are the
	 * drawable ids passed to createToolbarButton, and any other id does nothing.
	 */
	@Override
	public void onClick(View v) {
		final int i;
		switch (v.getId()) {
		case R.drawable.ico_wizard_prev: 
			i = topicSpinner.getSelectedItemPosition() - 1;
			if (i < 0) {
				// getCount() - 1 is the last position; with an empty adapter it would be -1.
				topicSpinner.setSelection(topicSpinner.getCount() - 1, false);
			} else {
				topicSpinner.setSelection(i, false);
			}
			break;
		case R.drawable.ico_wizard_next: 
			i = topicSpinner.getSelectedItemPosition() + 1;
			if (i >= topicSpinner.getCount()) {
				topicSpinner.setSelection(0, false);
			} else {
				topicSpinner.setSelection(i, false);
			}
			break;
		}
	}

	/**
	 * Builds the whole view in code: a vertical LinearLayout whose first row holds the spinner and
	 * two toolbar buttons, with the SchematicView below it. It then restores the requested topic.
	 */
	@Override
	public final View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		final Activity activity = getActivity();

		topicSpinner = new Spinner(activity);
		// The adapter gets the titles in the shared index order, so spinner position i means topic
		// i everywhere in this class.
		DutyAdapter ad  = new DutyAdapter(activity, getNoteTitles());
		topicSpinner.setAdapter(ad);
		schematicView = new SchematicView(activity, null, false);
		LinearLayout l = new LinearLayout(activity);
		l.setOrientation(LinearLayout.VERTICAL);
		LinearLayout ll = new LinearLayout(activity);
		// Width 0 with weight 1 gives the spinner all the row width left after the two buttons
		// take their own size.
		ll.addView(topicSpinner, new LinearLayout.LayoutParams(0,LayoutParams.MATCH_PARENT,1.0f));
		ll.addView(UiHelper.createToolbarButton(activity, 
				R.drawable.ico_wizard_prev, this));
		ll.addView(UiHelper.createToolbarButton(activity, 
				R.drawable.ico_wizard_next, this));
		l.addView(ll, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		// Height 0 with weight 1 lets the schematic fill all height left under the toolbar row.
		l.addView(schematicView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));
		// The listener is attached before the initial setSelection below, so the topic chosen from
		// the arguments is drawn through onItemSelected.
		topicSpinner.setOnItemSelectedListener(this);

		// getArguments() must be non-null when the view is created. The "sub" string is mapped by
		// the adapter's positionOf to the spinner position to start on.
		String sub = getArguments().getString("sub");
		topicSpinner.setSelection(ad.positionOf(sub));
		return l; 
	}

	/**
	 * Builds a fresh list for the chosen position on every call, so no element is shared between
	 * selections and the previous schematic is simply replaced. Positions outside 0 to 11 match no
	 * case and leave the current drawing unchanged.
	 */
	@Override
	public final void onItemSelected(AdapterView parent, View v, int position, long id) {
		SchematicView sv = schematicView; 
		switch (position) {
		case 0: 
			sv.setSchematic(buildDividerSchematic());
			break;
		case 1: 
			sv.setSchematic(buildSchmittSchematic());
			break;
		case 2: 
			sv.setSchematic(buildBiasingSchematic());
			break;
		case 3: 
			sv.setSchematic(buildCurrentMirrorSchematic());
			break;
		case 4: 
			sv.setSchematic(buildCommonEmitterSchematic());
			break;
		case 5: 
			sv.setSchematic(buildBootstrapSchematic());
			break;
		case 6: 
			sv.setSchematic(buildTCoilSchematic());
			break;
		case 7: 
			sv.setSchematic(buildCurrentProtectionSchematic());
			break;
		case 8: 
			sv.setSchematic(buildNonUnaryMirrorSchematic());
			break;
		case 9: 
			sv.setSchematic(buildI2cSchematic());
			break;
		case 10: 
			sv.setSchematic(buildBallastSchematic());
			break;
		case 11: 
			sv.setSchematic(buildCounterSchematic());
			break;
		}
	}
	/**
	 * Does nothing, so when the selection is cleared the last schematic stays on screen.
	 */
	@Override
	public final void onNothingSelected(AdapterView parent) {
	}
}
