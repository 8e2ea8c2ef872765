/*
 * Shows a set of illustrated PCB layout notes: a spinner of topic titles and previous/next buttons
 * sit above a SchematicView. Each selection builds a fresh list of schematic elements for that
 * topic and hands it to the view. onCreateView creates the widgets, registers this fragment as the
 * spinner's selection listener and the buttons' click handler, and selects the topic named by the
 * "sub" argument. onItemSelected maps the spinner position to one of the static build methods,
 * which place shapes, components and labels by coordinate, mostly through small add helpers that
 * append vias, pads, connectors and hatching to the list passed in. The title array, the key array
 * and the switch cases are parallel by index, so reordering one means reordering all three.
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

import calc2.LengthUnit2;
import calc2.UnitFormatter;

import schematic.Ellipse;
import schematic.ArrowLine;
import schematic.Dimension;
import schematic.Component;
import schematic.SchematicElement;
import schematic.DashedLine;
import schematic.Rectangle;
import schematic.Junction;
import schematic.Polyline;
import schematic.TextLabel;

import ui2.UiHelper;
import ui2.SchematicView;

import java.util.ArrayList;

/** Note tab with schematic illustrations. */
public final class NoteSchematicFragment extends DutyFragmentBase implements AdapterView.OnItemSelectedListener, View.OnClickListener {

	/**
	 * Schematic's view (element)
	 */
	private SchematicView view;
	/**
	 * Section selector (spinner)
	 */
	private Spinner spinner = null;

	/**
	 * Titles of the note topics, in spinner order.
	 */
	static final String[] getNoteTexts() {

		// Builds a new array on every call, looking up each title through TheApp. Its 16 entries
		// line up by index with sectionKeys and with the cases in onItemSelected; for example,
		// index 12 is the NoteStubConn title, which the switch draws with buildStubSchematic.
		return new String[] {
				TheApp.getStringById(R.string.NoteDiffMatch1),
				TheApp.getStringById(R.string.NoteDiffMatch2),
				TheApp.getStringById(R.string.NoteOneDrv),
				TheApp.getStringById(R.string.NoteDiffPairSpace),
				TheApp.getStringById(R.string.NoteDiffPairSymm),
				TheApp.getStringById(R.string.NoteDiffPairViaReturnPath),
				TheApp.getStringById(R.string.NoteTriplets),
				TheApp.getStringById(R.string.NoteOverSplitRefPlane),
				TheApp.getStringById(R.string.NotePwrRefPlane),
				TheApp.getStringById(R.string.NoteSmdOnDiffTraces),
				TheApp.getStringById(R.string.NoteStubReduce),
				TheApp.getStringById(R.string.NoteStubViaReduce),
				TheApp.getStringById(R.string.NoteStubConn),
				TheApp.getStringById(R.string.NoteSignalBend),
				TheApp.getStringById(R.string.NoteLengthDiffCompensation),
				TheApp.getStringById(R.string.NoteMetalIsland),
		};
	}

	/** Internal topic identifiers, one per spinner position. */
	private final static String[] sectionKeys = {
		"match", "match", "match", "space", "symmetry", "return", "triplets", "split",
		"pwr", "smd", "stub", "viastub", "connstub", "bend", "length", "island"
	};

	/**
	 * An S-shaped line.
	 */
	private static final SchematicElement makeBendPath(float originX, float originY) {

		// The first and last of the nine points are both the origin, so the polyline closes on
		// itself and outlines a slanted band five units thick. Relative points run (0,0), (0,5),
		// (10,5), (40,30), (60,30), (60,25), (45,25), (15,0). With the origin (125, 285) that
		// buildStubSchematic passes, it spans x 125 to 185 and y 285 to 315.
		return new Polyline(SchematicElement.WIRE, new float[] {
				originX +  0f, originX +  0f, originX + 10f, originX + 40f, originX + 60f, originX + 60f, originX + 45f, originX + 15f, originX +  0f
			}, new float[] {
				originY +  0f, originY +  5f, originY +  5f, originY + 30f, originY + 30f, originY + 25f, originY + 25f, originY +  0f, originY +  0f
		});
	}

	/**
	 * Stubs of surface-mount and through-hole connectors.
	 */
	private static final ArrayList buildStubSchematic() {

		// Every builder starts from a new raw ArrayList, so no element list is shared between
		// selections.
		final ArrayList schematic = new ArrayList();

		// SM connector
		schematic.add(new TextLabel(150f, 335f, TheApp.getStringById(R.string.NoteSchStubsSMConn), 2));
		// Board band spanning x 0 to 300 and y 200 to 275; the surface trace on the next line
		// starts at its edge at y 275.
		schematic.add(new Rectangle(-12619218, -8888832, 3f, 0f, 200f, 300f, 275f));
		// Surface trace from x 0 to 150 between y 275 and 285, where the bend outline starting at
		// (125, 285) takes over.
		schematic.add(new Rectangle(-65536, 0f, 275f, 150f, 285f));
		schematic.add(makeBendPath(125f, 285f));
		// Highlight box over x 175 to 300, reaching from the board edge at 275 out to 325.
		schematic.add(new Rectangle(SchematicElement.FILL, SchematicElement.HIGHLIGHT, 3f, 175f, 275f, 300f, 325f));

		// TH connector
		schematic.add(new TextLabel(150f, 165f, TheApp.getStringById(R.string.NoteSchStubsTHConn), 2));
		// Second board band, from y 25 to 100, for the through-hole case.
		schematic.add(new Rectangle(-12619218, -8888832, 3f, 0f, 25f, 300f, 100f));
		schematic.add(new Rectangle(SchematicElement.FILL, SchematicElement.HIGHLIGHT, 3f, 175f, 100f, 300f, 150f));
		// Pin from x 190 to 210 across the full board height, with its 6-unit core at 197 to 203
		// on the next line. This is the same pin geometry that addConnector draws at x 90 and x
		// 190.
		schematic.add(new Rectangle(-14671840, 190f, 25f, 210f, 100f));
		schematic.add(new Rectangle(-4144960, 197f, 25f, 203f, 100f));
		// Trace just outside the board (y 15 to 25), running from x 0 to the pin's far edge at
		// 210, so the pin extends past it through the whole board.
		schematic.add(new Rectangle(-16777024, 0f, 15f, 210f, 25f));

		return schematic;
	}

	/**
	 * Circuit of a differential pair with source, receiver and common-mode bias.
	 */
	private static final ArrayList buildDiffPairSchematic() {

		// Driver at x 75 and receiver at x 650 share y 225. The two signal rows run at y 125 and
		// 225, and every resistor, capacitor and wire below sits on one of those rows or on the
		// bias columns at x 500 and 575.
		final ArrayList schematic = new ArrayList();

		// The four trailing numbers on each Component are placement offsets for its label text;
		// they vary per part so labels clear neighbouring wires.
		schematic.add(new Component(75f, 225f, SchematicElement.LINE_DRIVER, "U", 20f, 0f, 20f, -40f));
		schematic.add(new Component(650f, 225f, SchematicElement.LINE_RECEIVER, "U", 20f, 0f, 20f, -40f));

		// Series resistors, one on each row at x 200; each carries a second label text, Zse.
		schematic.add(new Component(200f, 125f, SchematicElement.RESISTOR, "Rs", 0f, -40f, "Zse", 35f, -40f));
		schematic.add(new Component(200f, 225f, SchematicElement.RESISTOR, "Rs", 0f, 20f, "Zse", 35f, 20f));
		// Vertical resistors across the pair at the source end (x 275) and the receiver end (x
		// 475). The junction dots that tie them to both rows are added further down.
		schematic.add(new Component(275f, 200f, SchematicElement.RESISTOR_VERTICAL, "Rsd*", 20f, -30f, 20f, -50f));
		schematic.add(new Component(475f, 200f, SchematicElement.RESISTOR_VERTICAL, "Rrd*", 35f, -30f, 35f, -50f));
		// Bias network at the receiver: Rp parts at y 325 run toward the +Vdd terminals at 350,
		// and Rn parts at y 75 run toward the grounds at 0, with one column per line at x 500 and
		// 575.
		schematic.add(new Component(500f, 325f, SchematicElement.RESISTOR_VERTICAL, "Rp", 20f, -20f, 20f, -40f));
		schematic.add(new Component(500f, 75f, SchematicElement.RESISTOR_VERTICAL, "Rn", 20f, -20f, 20f, -40f));
		schematic.add(new Component(575f, 325f, SchematicElement.RESISTOR_VERTICAL, "Rp", 20f, -20f, 20f, -40f));
		schematic.add(new Component(575f, 75f, SchematicElement.RESISTOR_VERTICAL, "Rn", 20f, -20f, 20f, -40f));

		schematic.add(new Component(300f, 125f, SchematicElement.CAPACITOR, "Cs", 0f, -45f, -10f, -45f));
		schematic.add(new Component(300f, 225f, SchematicElement.CAPACITOR, "Cs", 0f, 30f, -10f, 30f));

		schematic.add(new Component(500f, 350f, SchematicElement.TERMINAL, "+Vdd", -25f, 30f, -20f, 30f));
		schematic.add(new Component(575f, 350f, SchematicElement.TERMINAL, "+Vdd", -25f, 30f, -20f, 30f));

		schematic.add(new Component(500f, 0f, SchematicElement.GROUND));
		schematic.add(new Component(575f, 0f, SchematicElement.GROUND));

		// Differential pair lines
		schematic.add(new Polyline(SchematicElement.CURVE, 7f, new float[] { 350f, 450f }, new float[] { 125f, 125f }));
		schematic.add(new Polyline(SchematicElement.CURVE, 7f, new float[] { 350f, 450f }, new float[] { 225f, 225f }));

		// Short verticals at x 175 reach the rows at 225 and 125 from y 200 and 150.
		schematic.add(new Polyline(new float[] { 175f, 175f }, new float[] { 200f, 225f }));
		schematic.add(new Polyline(new float[] { 175f, 175f }, new float[] { 125f, 150f }));

		// Each row continues from the line end at 450 to x 600, then turns toward the receiver
		// inputs at y 150 and 200.
		schematic.add(new Polyline(new float[] { 450f, 600f, 600f }, new float[] { 125f, 125f, 150f }));
		schematic.add(new Polyline(new float[] { 450f, 600f, 600f }, new float[] { 225f, 225f, 200f }));

		// Bias columns span y 100 to 250 and cross both rows. Dots are placed only at (500, 225)
		// and (575, 125), so each column connects to one line and merely crosses the other.
		schematic.add(new Polyline(new float[] { 500f, 500f }, new float[] { 100f, 250f }));
		schematic.add(new Polyline(new float[] { 575f, 575f }, new float[] { 100f, 250f }));

		// Junction dots mark the crossings that are real connections; the four at x 275 and 475
		// join the vertical resistors to both rows.
		schematic.add(new Junction(275f, 125f));
		schematic.add(new Junction(275f, 225f));
		schematic.add(new Junction(475f, 125f));
		schematic.add(new Junction(475f, 225f));
		schematic.add(new Junction(500f, 225f));
		schematic.add(new Junction(575f, 125f));

		// Impedance labels: Zse just off each row and Zdiff at y 175, midway between the rows.
		schematic.add(new TextLabel(400f, 235f, "Zse", 2));
		schematic.add(new TextLabel(400f, 100f, "Zse", 2));
		schematic.add(new TextLabel(400f, 175f, "Zdiff", 10));

		// Formula text uses Unicode escapes for the multiplication sign and, further down, the
		// less-or-equal sign.
		schematic.add(new TextLabel(200f, 50f, "Rsd || [2 \u00d7 Zse] = Zdiff"));
		schematic.add(new TextLabel(450f, 0f, "Vcm = Vdd \u00d7 Rn / (Rn + Rp)", 1));

		schematic.add(new TextLabel(200f, 300f, "Rrd || [2 \u00d7 Zse] = Zdiff"));
		schematic.add(new TextLabel(200f, 325f, "Rp || Rn = Zse"));
		schematic.add(new TextLabel(200f, 350f, "Zdiff \u2264 2 \u00d7 Zse"));

		return schematic;
	}

	/**
	 * Circuit of a differential pair with per-line termination and a filtered common-mode bias.
	 */
	private static final ArrayList buildDiffPairAltSchematic() {

		// Uses the same driver, receiver, source network and line segments as
		// buildDiffPairSchematic. Only the receiver end differs: a series Rt on each line, a
		// single Rp/Rn divider at x 575, and a grounded Cd at x 675.
		final ArrayList schematic = new ArrayList();

		schematic.add(new Component(75f, 225f, SchematicElement.LINE_DRIVER, "U", 20f, 0f, 20f, -40f));
		schematic.add(new Component(650f, 225f, SchematicElement.LINE_RECEIVER, "U", 20f, 0f, 20f, -40f));

		schematic.add(new Component(200f, 125f, SchematicElement.RESISTOR, "Rs", 0f, -40f, "Zse", 35f, -40f));
		schematic.add(new Component(200f, 225f, SchematicElement.RESISTOR, "Rs", 0f, 20f, "Zse", 35f, 20f));
		schematic.add(new Component(275f, 200f, SchematicElement.RESISTOR_VERTICAL, "Rsd*", 20f, -30f, 20f, -50f));
		schematic.add(new Component(475f, 200f, SchematicElement.RESISTOR_VERTICAL, "Rrd*", 20f, -30f, 20f, -50f));

		// The Rt resistors sit off the rows, at y 250 and 100, and are reached by the short
		// verticals at x 475 below.
		schematic.add(new Component(500f, 250f, SchematicElement.RESISTOR, "Rt", 0f, 40f, "Zse", 0f, 20f));
		schematic.add(new Component(500f, 100f, SchematicElement.RESISTOR, "Rt", 0f, -35f, "Zse", 0f, -55f));

		schematic.add(new Component(575f, 325f, SchematicElement.RESISTOR_VERTICAL, "Rp", 20f, -20f, 20f, -40f));
		schematic.add(new Component(575f, 75f, SchematicElement.RESISTOR_VERTICAL, "Rn", 20f, -20f, 20f, -40f));

		schematic.add(new Component(300f, 125f, SchematicElement.CAPACITOR, "Cs", 0f, -45f, -10f, -45f));
		schematic.add(new Component(300f, 225f, SchematicElement.CAPACITOR, "Cs", 0f, 30f, -10f, 30f));

		schematic.add(new Component(675f, 50f, SchematicElement.CAPACITOR_VERTICAL, "Cd", 10f, 0f, 10f, -40f));

		schematic.add(new Component(575f, 350f, SchematicElement.TERMINAL, "+Vdd", -25f, 30f, -20f, 30f));

		schematic.add(new Component(575f, 0f, SchematicElement.GROUND));
		schematic.add(new Component(675f, 0f, SchematicElement.GROUND));

		// Differential pair lines
		schematic.add(new Polyline(SchematicElement.CURVE, 7f, new float[] { 350f, 450f }, new float[] { 125f, 125f }));
		schematic.add(new Polyline(SchematicElement.CURVE, 7f, new float[] { 350f, 450f }, new float[] { 225f, 225f }));

		schematic.add(new Polyline(new float[] { 175f, 175f }, new float[] { 200f, 225f }));
		schematic.add(new Polyline(new float[] { 175f, 175f }, new float[] { 125f, 150f }));

		schematic.add(new Polyline(new float[] { 450f, 600f, 600f }, new float[] { 125f, 125f, 150f }));
		schematic.add(new Polyline(new float[] { 450f, 600f, 600f }, new float[] { 225f, 225f, 200f }));

		// Verticals from each row at x 475 out to the Rt resistors at y 100 and 250.
		schematic.add(new Polyline(new float[] { 475f, 475f }, new float[] { 100f, 125f }));
		schematic.add(new Polyline(new float[] { 475f, 475f }, new float[] { 225f, 250f }));
		// Common node: from (575, 250) up the divider column to y 100, across to x 675 and down to
		// Cd at y 75. The dots at (575, 100) and (575, 250) join both Rt outputs to it.
		schematic.add(new Polyline(new float[] { 575f, 575f, 675f, 675f }, new float[] { 250f, 100f, 100f, 75f }));

		schematic.add(new Junction(275f, 125f));
		schematic.add(new Junction(275f, 225f));
		schematic.add(new Junction(475f, 125f));
		schematic.add(new Junction(475f, 225f));
		schematic.add(new Junction(575f, 100f));
		schematic.add(new Junction(575f, 250f));

		schematic.add(new TextLabel(400f, 235f, "Zse", 2));
		schematic.add(new TextLabel(400f, 100f, "Zse", 2));
		schematic.add(new TextLabel(400f, 175f, "Zdiff", 10));

		schematic.add(new TextLabel(200f, 50f, "Rsd || [2 \u00d7 Zse] = Zdiff"));
		schematic.add(new TextLabel(450f, 0f, "Vcm = Vdd \u00d7 Rn / (Rn + Rp)", 1));

		schematic.add(new TextLabel(200f, 300f, "Rrd || [2 \u00d7 Zse] = Zdiff"));
		// This variant has no Rp || Rn line, since here the divider is not what terminates each
		// line.
		schematic.add(new TextLabel(200f, 350f, "Zdiff \u2264 2 \u00d7 Zse"));

		return schematic;
	}

	/**
	 * Spacing of a differential pair to clock and other traces.
	 */
	private static final ArrayList buildPcbDiffSchematic() {

		// Coordinates work out to multiples of the 25-unit trace width. The pair occupies x
		// 250–275 and 300–325, a neighbour ends at 125 and another starts at 450, so the 125-unit
		// gap from 125 to 250 is the five widths in the label.
		final ArrayList schematic = new ArrayList();

		// Spacing to other traces
		schematic.add(new Rectangle(-12619218, -8888832, 3f, 0f, 200f, 575f, 250f));
		schematic.add(new Rectangle(-3773584, -8502465, 3f, 250f, 250f, 275f, 260f));
		schematic.add(new Rectangle(-3773584, -8502465, 3f, 300f, 250f, 325f, 260f));
		schematic.add(new Rectangle(-3773584, -8502465, 3f, 100f, 250f, 125f, 260f));
		schematic.add(new Rectangle(-3773584, -8502465, 3f, 450f, 250f, 475f, 260f));
		// Runs from the neighbour's edge at 125 to the pair's edge at 250: 125 units, or five
		// 25-unit widths.
		schematic.add(new Dimension(null, 1, "\u2265 5x W", 125f, 250f, 260f, 290f));
		// Marks one trace width over the trace at 300 to 325.
		schematic.add(new Dimension(null, 1, "W", 300f, 325f, 260f, 290f));

		// Spacing to clock traces
		schematic.add(new Rectangle(-12619218, -8888832, 3f, 0f, 0f, 575f, 50f));
		schematic.add(new Rectangle(-3773584, -8502465, 3f, 250f, 50f, 275f, 60f));
		schematic.add(new Rectangle(-3773584, -8502465, 3f, 300f, 50f, 325f, 60f));
		schematic.add(new Rectangle(-3773584, -8502465, 3f, 25f, 50f, 50f, 60f));
		schematic.add(new Rectangle(-3773584, -8502465, 3f, 525f, 50f, 550f, 60f));
		// Clock traces end at 50 and start at 525. The 200-unit span from 50 to 250 equals eight
		// 25-unit widths, hence "> 8x W".
		schematic.add(new Dimension(null, 1, "> 8x W", 50f, 250f, 60f, 90f));
		schematic.add(new Dimension(null, 1, "W", 300f, 325f, 60f, 90f));

		// Labels are centred at x 287.5, midway between the pair's outer edges at 250 and 325.
		schematic.add(new TextLabel(287.5f, 125f, TheApp.getStringById(R.string.NoteSchPcbDiffToClock), 2));
		schematic.add(new TextLabel(287.5f, 325f, TheApp.getStringById(R.string.NoteSchPcbDiffToOther), 2));

		return schematic;
	}

	/**
	 * Symmetric routing of a differential pair around a part and through vias.
	 */
	private static final ArrayList buildPcbViaSchematic() {

		final ArrayList schematic = new ArrayList();

		// Layer
		schematic.add(new Rectangle(-16752640, 0f, 0f, 400f, 300f));

		// Both traces jog from y 200/225 to 250/275 to pass the part at (200, 200). The lower
		// trace's bend points sit 5 units further out on each side, so the pair keeps its spacing
		// through the diagonals.
		final float[] upperX = { 25f, 125f, 175f, 225f, 275f, 375f };
		final float[] upperY = { 200f, 200f, 250f, 250f, 200f, 200f };
		schematic.add(new Polyline(-65536, 10f, upperX, upperY));
		// Puts a small via on each of the four inner bend points but not on the two ends.
		addViasAlongPath(schematic, upperX, upperY, -65536);

		final float[] lowerX = { 25f, 120f, 170f, 230f, 280f, 375f };
		final float[] lowerY = { 225f, 225f, 275f, 275f, 225f, 225f };
		schematic.add(new Polyline(-65536, 10f, lowerX, lowerY));
		addViasAlongPath(schematic, lowerX, lowerY, -65536);

		// The part's pads span x 165 to 235 and y 185 to 215, the stretch the traces detour
		// around.
		addSmdPad(schematic, 200f, 200f);

		// The second group is mirrored about y = 75, with pads at 35 and 115 and bends at 55 and
		// 95, so both lines of the pair get identical via transitions.
		addLargeVia(schematic, 200f, 35f);
		addLargeVia(schematic, 200f, 115f);

		// Traces leave each large pad diagonally to x 220, then run straight to 375.
		schematic.add(new Polyline(-16777024, 10f, new float[] { 200f, 220f, 375f }, new float[] { 35f, 55f, 55f }));
		schematic.add(new Polyline(-16777024, 10f, new float[] { 200f, 220f, 375f }, new float[] { 115f, 95f, 95f }));

		addSmallVia(schematic, 220f, 55f, -16777024);
		addSmallVia(schematic, 220f, 95f, -16777024);

		// Stitch via pairs sit on the large pads' centres, drawn over them.
		addStitchViaPair(schematic, 200f, 35f);
		addStitchViaPair(schematic, 200f, 115f);

		// Incoming traces from x 25 bend at x 180 into the same pads, so each pad joins one trace
		// of each color.
		schematic.add(new Polyline(-65536, 10f, new float[] { 25f, 180f, 200f }, new float[] { 55f, 55f, 35f }));
		schematic.add(new Polyline(-65536, 10f, new float[] { 25f, 180f, 200f }, new float[] { 95f, 95f, 115f }));

		addSmallVia(schematic, 180f, 55f, -65536);
		addSmallVia(schematic, 180f, 95f, -65536);
		addSmallVia(schematic, 200f, 35f, -65536);
		addSmallVia(schematic, 200f, 115f, -65536);

		return schematic;
	}

	/**
	 * Ground vias next to the signal vias of a differential pair.
	 */
	private static final ArrayList buildPcbGroundSchematic() {

		final ArrayList schematic = new ArrayList();

		// Layer
		schematic.add(new Rectangle(-16752640, 0f, 0f, 400f, 300f));

		// Signal pads at y 110 and 190 are mirrored about y = 150, like the trace runs at 130 and
		// 170 below.
		addLargeVia(schematic, 200f, 110f);
		addLargeVia(schematic, 200f, 190f);

		// Medium vias at the outer ends of the traces, on x 25 and x 375.
		addMediumVia(schematic, 25f, 170f, -65536);
		addMediumVia(schematic, 25f, 130f, -65536);
		addMediumVia(schematic, 375f, 170f, -16777024);
		addMediumVia(schematic, 375f, 130f, -16777024);

		schematic.add(new Polyline(-16777024, 10f, new float[] { 200f, 220f, 375f }, new float[] { 110f, 130f, 130f }));
		schematic.add(new Polyline(-16777024, 10f, new float[] { 200f, 220f, 375f }, new float[] { 190f, 170f, 170f }));

		addSmallVia(schematic, 220f, 130f, -16777024);
		addSmallVia(schematic, 220f, 170f, -16777024);

		addStitchViaPair(schematic, 200f, 110f);
		addStitchViaPair(schematic, 200f, 190f);

		schematic.add(new Polyline(-65536, 10f, new float[] { 25f, 180f, 200f }, new float[] { 130f, 130f, 110f }));
		schematic.add(new Polyline(-65536, 10f, new float[] { 25f, 180f, 200f }, new float[] { 170f, 170f, 190f }));

		addSmallVia(schematic, 180f, 130f, -65536);
		addSmallVia(schematic, 180f, 170f, -65536);
		addSmallVia(schematic, 200f, 110f, -65536);
		addSmallVia(schematic, 200f, 190f, -65536);

		// Ground vias
		addStitchViaPair(schematic, 200f, 50f);
		addStitchViaPair(schematic, 200f, 250f);

		// Maximum distance to the ground vias
		final String distance = String.format("< %1$s/%2$s", UnitFormatter.formatWithUnit(5.0, LengthUnit2.mm), UnitFormatter.formatWithUnit(200.0, LengthUnit2.mil));
		schematic.add(new Dimension(null, 3, -1, distance, 50f, 110f, 200f, 250f));
		schematic.add(new Dimension(null, 3, -1, distance, 190f, 250f, 200f, 250f));

		schematic.add(new TextLabel(-1, 25f, 10f, TheApp.getStringById(R.string.NoteSchPcbL6)));
		schematic.add(new TextLabel(-1, 25f, 275f, TheApp.getStringById(R.string.NoteSchPcbGndRefL)));

		{
			// The block scope keeps the shared via label local to the two labels that use it.
			final String strSolGnd = TheApp.getStringById(R.string.NoteSchPcbGndVia);

			schematic.add(new TextLabel(-1, 175f, 50f, strSolGnd, 1));
			schematic.add(new TextLabel(-1, 175f, 250f, strSolGnd, 1));
		}

		// Layer labels beside the medium vias on each side, at y 150 between the two trace rows.
		schematic.add(new TextLabel(-1, 50f, 150f, TheApp.getStringById(R.string.NoteSchPcbGndL2), 8));
		schematic.add(new TextLabel(-1, 350f, 150f, TheApp.getStringById(R.string.NoteSchPcbGndL5), 9));

		return schematic;
	}

	/**
	 * Annotation about differential pair length compensation.
	 */
	private static final ArrayList buildLengthCompSchematic() {

		final ArrayList schematic = new ArrayList();

		// Layer
		schematic.add(new Rectangle(-16752640, 0f, 0f, 500f, 300f));

		addLargeVia(schematic, 250f, 110f);
		addLargeVia(schematic, 250f, 190f);

		// The lower right trace has meander bumps between x 285 and 450 before it drops to y 275;
		// every interior point gets a via.
		final float[] rightLowerX = { 250f, 285f, 310f, 335f, 350f, 375f, 390f, 425f, 450f, 450f };
		final float[] rightLowerY = { 190f, 190f, 165f, 165f, 180f, 180f, 165f, 165f, 190f, 275f };
		schematic.add(new Polyline(-16777024, 10f, rightLowerX, rightLowerY));
		addViasAlongPath(schematic, rightLowerX, rightLowerY, -16777024);

		// The upper right trace takes a single offset step to y 135, then runs out to y 275 at x
		// 475.
		final float[] rightUpperX = { 250f, 285f, 310f, 435f, 475f, 475f };
		final float[] rightUpperY = { 110f, 110f, 135f, 135f, 175f, 275f };
		schematic.add(new Polyline(-16777024, 10f, rightUpperX, rightUpperY));
		addViasAlongPath(schematic, rightUpperX, rightUpperY, -16777024);

		addStitchViaPair(schematic, 250f, 110f);
		addStitchViaPair(schematic, 250f, 190f);

		// The left traces start at the top edge (y 25) and end in the pads at (250, 190) and (250,
		// 110). The inner one carries a bump up to y 120 between x 110 and 165; the outer one has
		// none.
		final float[] leftOuterX = { 25f, 25f, 65f, 190f, 215f, 250f };
		final float[] leftOuterY = { 25f, 125f, 165f, 165f, 190f, 190f };
		schematic.add(new Polyline(-65536, 10f, leftOuterX, leftOuterY));
		addViasAlongPath(schematic, leftOuterX, leftOuterY, -65536);

		final float[] leftInnerX = { 50f, 50f, 75f, 110f, 125f, 150f, 165f, 190f, 215f, 250f };
		final float[] leftInnerY = { 25f, 110f, 135f, 135f, 120f, 120f, 135f, 135f, 110f, 110f };
		schematic.add(new Polyline(-65536, 10f, leftInnerX, leftInnerY));
		addViasAlongPath(schematic, leftInnerX, leftInnerY, -65536);

		addSmallVia(schematic, 250f, 110f, -65536);
		addSmallVia(schematic, 250f, 190f, -65536);
		addViasAlongPath(schematic, leftInnerX, leftInnerY, -65536);

		// Info
		schematic.add(new Dimension(null, 3, -1, "S", 140f, 160f, 70f, 100f));
		schematic.add(new Dimension(null, 3, -1, "< 2S", 125f, 160f, 120f, 150f));

		schematic.add(new Dimension(null, 1, -1, "W", 45f, 55f, 70f, 40f, 30f));
		schematic.add(new Dimension(null, 1, -1, "< 3W", 125f, 150f, 120f, 80f, 20f));

		// Label placed above the drawing at y 10.
		schematic.add(new TextLabel(-1, 75f, 10f, TheApp.getStringById(R.string.NoteLengthDiffCompEachSegm)));

		return schematic;
	}

	/**
	 * Annotation about metal islands between traces.
	 */
	private static final ArrayList buildMetalIslandSchematic() {

		final ArrayList schematic = new ArrayList();

		// Layer
		schematic.add(new Rectangle(-16752640, 0f, 0f, 500f, 300f));

		// Metal island
		schematic.add(new DashedLine(-65536, -65536,
				new float[] { 85f, 110f, 390f, 415f, 415f, 390f, 110f, 85f },
				new float[] { 160f, 185f, 185f, 160f, 140f, 115f, 115f, 140f }));

		// Traces
		final float[] topX = { 25f, 50f, 100f, 400f, 450f, 475f };
		// Between x 110 and 390 the middle trace rises to y 210 and the bottom one drops to 90.
		// This leaves the dashed island outline (x 85–415, y 115–185) clear between them, while
		// the top trace runs further out at 230.
		final float[] topY = { 180f, 180f, 230f, 230f, 180f, 180f };
		schematic.add(new Polyline(-65536, 10f, topX, topY));
		addViasAlongPath(schematic, topX, topY, -65536);

		final float[] middleX = { 25f, 60f, 110f, 390f, 440f, 475f };
		final float[] middleY = { 160f, 160f, 210f, 210f, 160f, 160f };
		schematic.add(new Polyline(-65536, 10f, middleX, middleY));
		addViasAlongPath(schematic, middleX, middleY, -65536);

		final float[] bottomX = { 25f, 60f, 110f, 390f, 440f, 475f };
		final float[] bottomY = { 140f, 140f, 90f, 90f, 140f, 140f };
		schematic.add(new Polyline(-65536, 10f, bottomX, bottomY));
		addViasAlongPath(schematic, bottomX, bottomY, -65536);

		// Island ties
		addStitchViaPair(schematic, 125f, 150f);
		addStitchViaPair(schematic, 375f, 150f);

		// Info
		schematic.add(new TextLabel(-1, 250f, 10f, TheApp.getStringById(R.string.NoteMetalIslandTie), 2));

		return schematic;
	}

	/**
	 * Signal over a power reference plane with stitching capacitors.
	 */
	private static final ArrayList buildPwrRefSchematic() {

		final ArrayList schematic = new ArrayList();

		// Layer
		schematic.add(new Rectangle(-10461184, 0f, 0f, 550f, 300f));

		// Large vias at x 125 and 425, with medium vias below them at y 200 joined by the
		// horizontal trace along y 200.
		addLargeVia(schematic, 125f, 150f);
		addLargeVia(schematic, 425f, 150f);

		addMediumVia(schematic, 125f, 200f, -65536);
		addMediumVia(schematic, 425f, 200f, -65536);

		schematic.add(new Polyline(-65536, 10f, new float[] { 125f, 425f }, new float[] { 200f, 200f }));
		// Four vertical stubs run from y 150 up to 110 at x 125, 175, 375 and 425 to reach the two
		// parts. The part centred at x 150 has pads covering 115–145 and 155–185, so the stubs at
		// 125 and 175 each land on one pad; the part at 400 mirrors this.
		schematic.add(new Polyline(-65536, 10f, new float[] { 125f, 125f }, new float[] { 150f, 110f }));
		schematic.add(new Polyline(-65536, 10f, new float[] { 175f, 175f }, new float[] { 150f, 110f }));
		schematic.add(new Polyline(-65536, 10f, new float[] { 375f, 375f }, new float[] { 150f, 110f }));
		schematic.add(new Polyline(-65536, 10f, new float[] { 425f, 425f }, new float[] { 150f, 110f }));

		addStitchViaPair(schematic, 125f, 150f);
		addStitchViaPair(schematic, 175f, 150f);
		addStitchViaPair(schematic, 375f, 150f);
		addStitchViaPair(schematic, 425f, 150f);

		addSmdPad(schematic, 150f, 110f);
		addSmdPad(schematic, 400f, 110f);

		// Currents
		schematic.add(new ArrowLine(-12582912, 3f, new float[] { 125f, 425f }, new float[] { 225f, 225f }).setArrows(0, 2));
		// Return-current arrows take the reversed setArrows arguments of the signal arrow above.
		// The second one loops over each part at y 75 and crosses between them along y 150.
		schematic.add(new ArrowLine(-16777212, 3f, new float[] { 150f, 400f }, new float[] { 185f, 185f }).setArrows(2, 0));
		schematic.add(new ArrowLine(-16777212, 3f,
				new float[] { 100f, 100f, 200f, 200f, 350f, 350f, 450f, 450f },
				new float[] { 115f, 75f, 75f, 150f, 150f, 75f, 75f, 115f }).setArrows(2, 0));

		// Info
		schematic.add(new TextLabel(-1, 25f, 275f, TheApp.getStringById(R.string.NoteSchPcbPwrRefL)));

		// The left via label passes an extra placement argument; the right one at x 460 uses the
		// default.
		schematic.add(new TextLabel(-1, 90f, 140f, TheApp.getStringById(R.string.NoteSchPcbGndVia), 1));
		schematic.add(new TextLabel(-1, 460f, 140f, TheApp.getStringById(R.string.NoteSchPcbGndVia)));

		schematic.add(new TextLabel(-1, 210f, 160f, TheApp.getStringById(R.string.NoteSchPcbPwrVia)));
		schematic.add(new TextLabel(-1, 340f, 130f, TheApp.getStringById(R.string.NoteSchPcbPwrVia), 1));

		schematic.add(new TextLabel(-1, 150f, 50f, TheApp.getStringById(R.string.NoteSchPcbStitchCap), 2));
		schematic.add(new TextLabel(-1, 400f, 50f, TheApp.getStringById(R.string.NoteSchPcbStitchCap), 2));

		return schematic;
	}

	/**
	 * Annotation on stubs left by vias.
	 */
	private static final ArrayList buildStubViaSchematic() {

		final ArrayList schematic = new ArrayList();

		// Layer
		schematic.add(new Rectangle(-16752640, 0f, 0f, 400f, 300f));

		// The main trace bends at (250, 100) and (150, 200), where small vias are added below.
		// Stitch via pairs at (50, 225) and (350, 75) feed short traces toward the parts.
		schematic.add(new Polyline(-65536, 10f, new float[] { 250f, 250f, 150f, 150f }, new float[] { 25f, 100f, 200f, 275f }));

		addStitchViaPair(schematic, 50f, 225f);
		// Short trace from the via at x 50 to x 100, landing inside the left pad of the part at
		// (125, 225), whose pads span 90–120 and 130–160.
		schematic.add(new Polyline(-65536, 10f, new float[] { 50f, 100f }, new float[] { 225f, 225f }));

		addStitchViaPair(schematic, 350f, 75f);
		// Mirror of the stub above: it runs from 300 to 350 and reaches the right pad (280–310) of
		// the part at (275, 75).
		schematic.add(new Polyline(-65536, 10f, new float[] { 300f, 350f }, new float[] { 75f, 75f }));

		addSmallVia(schematic, 150f, 200f, -65536);
		addSmallVia(schematic, 250f, 100f, -65536);
		addSmallVia(schematic, 50f, 225f, -65536);
		addSmallVia(schematic, 350f, 75f, -65536);

		// Parts
		addSmdPad(schematic, 125f, 225f);
		addSmdPad(schematic, 275f, 75f);

		return schematic;
	}

	/**
	 * Annotation about connector stubs: none, short and back-drilled.
	 */
	private static final ArrayList buildStubConnSchematic() {

		final ArrayList schematic = new ArrayList();

		// No stub
		schematic.add(new TextLabel(150f, 365f, TheApp.getStringById(R.string.NoteSchStubsNo), 2));
		// addConnector(…, 275) fills y 275 to 350, with its traces from 350 to 360. The label at
		// 365 sits just past them, and the same 15-unit offset places the labels at 240 and 115
		// for the connectors at 150 and 25.
		addConnector(schematic, 275f);
		// Bar from x 90 to 210 spanning both pins at y 265–275, just outside the board's top edge
		// at 275.
		schematic.add(new Rectangle(-16777024, 90f, 265f, 210f, 275f));

		// Short stub
		schematic.add(new TextLabel(150f, 240f, TheApp.getStringById(R.string.NoteSchStubsShort), 2));
		addConnector(schematic, 150f);
		// The same bar at 160–170 lies 10 to 20 units inside the board that starts at 150.
		schematic.add(new Rectangle(-10481664, 90f, 160f, 210f, 170f));

		// Drilled stub
		schematic.add(new TextLabel(150f, 115f, TheApp.getStringById(R.string.NoteSchStubsDrills), 2));
		addConnector(schematic, 25f);
		// Here the bar at 80–90 lies deep inside the board (25 to 100). The hatched regions from y
		// 25 to 80 over each pin (x 90–110 and 190–210) end where the bar begins.
		schematic.add(new Rectangle(-10481664, 90f, 80f, 210f, 90f));
		// Hatching is centred on each pin, at x 100 and 200, with a 55-unit band.
		addHatchedRegion(schematic, 100f, 25f, 55f);
		addHatchedRegion(schematic, 200f, 25f, 55f);

		return schematic;
	}

	/**
	 * Traces crossing a split in the ground plane, bridged by a stitching capacitor.
	 */
	private static final ArrayList buildSplitRefSchematic() {

		final ArrayList schematic = new ArrayList();

		// Split layer
		schematic.add(new Rectangle(-16752640, 0f, 0f, 245f, 300f));
		// Planes at x 0–245 and 255–500 leave a 10-unit gap, bridged only for y 0–75 by this
		// 240–260 strip. The signal trace at y 185 crosses the gap where it is open.
		schematic.add(new Rectangle(-16752640, 240f, 0f, 260f, 75f));
		schematic.add(new Rectangle(-16752640, 255f, 0f, 500f, 300f));

		// Medium vias at both ends of the signal trace, x 50 and 450.
		addMediumVia(schematic, 50f, 185f, -65536);
		addMediumVia(schematic, 450f, 185f, -65536);

		schematic.add(new Polyline(-65536, 10f, new float[] { 50f, 450f }, new float[] { 185f, 185f }));
		// Short traces from the stitch vias at x 190 and 310 end at 225 and 275. These points fall
		// inside the pads of the part at (250, 150), whose pads span 215–245 and 255–285, so the
		// part straddles the gap.
		schematic.add(new Polyline(-65536, 10f, new float[] { 190f, 225f }, new float[] { 150f, 150f }));
		schematic.add(new Polyline(-65536, 10f, new float[] { 275f, 310f }, new float[] { 150f, 150f }));

		addStitchViaPair(schematic, 190f, 150f);
		addStitchViaPair(schematic, 310f, 150f);

		// Stitching capacitor
		addSmdPad(schematic, 250f, 150f);

		// Currents
		schematic.add(new ArrowLine(-12582912, 3f, new float[] { 75f, 425f }, new float[] { 210f, 210f }).setArrows(0, 2));
		// Return current arrow along y 150 through the part, with its setArrows arguments reversed
		// relative to the signal arrow at y 210.
		schematic.add(new ArrowLine(-16777212, 3f, new float[] { 100f, 400f }, new float[] { 150f, 150f }).setArrows(2, 0));

		// Info
		schematic.add(new TextLabel(-1, 25f, 275f, TheApp.getStringById(R.string.NoteSchPcbGndRefL)));
		schematic.add(new TextLabel(-1, 250f, 50f, TheApp.getStringById(R.string.NoteSchPcbStitchCap), 2));

		return schematic;
	}

	/**
	 * Annotation about bends and their angles.
	 */
	private static final ArrayList buildBendSchematic() {

		final ArrayList schematic = new ArrayList();

		// Layer
		schematic.add(new Rectangle(-16752640, 0f, 0f, 400f, 300f));

		// The segment from (25, 150) to (75, 200) is a 45° diagonal, so the angle it forms with
		// the horizontal run from 75 to 175 is 135°, the value in the label. The 100-unit
		// horizontal and the 200-unit span from 25 to 225 are what the two dimensions below mark.
		final float polyX[] = { 25f, 25f, 75f, 175f, 225f, 225f };
		final float polyY[] = { 75f, 150f, 200f, 200f, 150f, 75f };

		schematic.add(new Polyline(-65536, 10f, polyX, polyY));
		addViasAlongPath(schematic, polyX, polyY, -65536);

		schematic.add(new Dimension(null, 1, -1,
				"\u2265 1.5\u00d7 " + TheApp.getStringById(R.string.NoteSchPcbTraceWidth),
				75f, 175f, 200f, 250f, 60f));

		schematic.add(new Dimension(null, 1, -1,
				"\u2265 5\u00d7 " + TheApp.getStringById(R.string.NoteSchPcbTraceWidth),
				25f, 225f, 75f, 25f));

		// Arc centred on the corner (75, 200) with radius 25, sweeping 0 to 135 degrees to show
		// the angle the label refers to.
		schematic.add(new Ellipse(75f, 200f, 25f, 0f, 135f, -1));

		schematic.add(new TextLabel(-1, 75f, 150f, "\u2265 135\u00b0"));

		return schematic;
	}

	/** One driver feeding several terminated lines. */
	private static final ArrayList buildOneDriverSchematic() {

		final ArrayList schematic = new ArrayList();

		// Input wire into the driver symbol and output wire from its tip at x 250 to the bus at
		// 300.
		schematic.add(new Polyline(SchematicElement.WIRE, new float[] { 50f, 100f }, new float[] { 100f, 100f }));
		schematic.add(new Polyline(SchematicElement.WIRE, new float[] { 250f, 300f }, new float[] { 100f, 100f }));

		// Driver
		schematic.add(new DashedLine(SchematicElement.FILL, SchematicElement.FRAME,
				new float[] { 100f, 100f, 250f, 100f }, new float[] { 25f, 175f, 100f, 25f }));

		// Rdrv is placed inside the driver outline, with the ground symbol beside it at x 150.
		schematic.add(new Component(175f, 100f, SchematicElement.RESISTOR, "Rdrv", 20f, 40f, 20f, -40f));

		// Three identical branches at y 25, 100 and 175. Each has a series Rs at x 325, a line
		// from 400 to 550, and a Zload at 575 ending in a terminal at 650.
		schematic.add(new Component(325f, 25f, SchematicElement.RESISTOR, "Rs", 10f, 20f, 20f, -40f));
		schematic.add(new Component(575f, 25f, SchematicElement.RESISTOR, "Zload", 0f, 20f, 20f, -40f));
		schematic.add(new Component(325f, 100f, SchematicElement.RESISTOR, "Rs", 10f, 20f, 20f, -40f));
		schematic.add(new Component(575f, 100f, SchematicElement.RESISTOR, "Zload", 0f, 20f, 20f, -40f));
		schematic.add(new Component(325f, 175f, SchematicElement.RESISTOR, "Rs", 10f, 20f, 20f, -40f));
		schematic.add(new Component(575f, 175f, SchematicElement.RESISTOR, "Zload", 0f, 20f, 20f, -40f));

		schematic.add(new Component(150f, 100f, SchematicElement.GROUND));

		schematic.add(new Component(650f, 25f, SchematicElement.TERMINAL));
		schematic.add(new Component(650f, 100f, SchematicElement.TERMINAL));
		schematic.add(new Component(650f, 175f, SchematicElement.TERMINAL));

		// The bus at x 300 from y 25 to 175 feeds all three branches. The driver output meets it
		// at y 100, so that is the only junction dot.
		schematic.add(new Polyline(new float[] { 300f, 300f }, new float[] { 25f, 175f }));

		// Lines
		schematic.add(new Polyline(SchematicElement.CURVE, 7f, new float[] { 400f, 550f }, new float[] { 25f, 25f }));
		schematic.add(new Polyline(SchematicElement.CURVE, 7f, new float[] { 400f, 550f }, new float[] { 100f, 100f }));
		schematic.add(new Polyline(SchematicElement.CURVE, 7f, new float[] { 400f, 550f }, new float[] { 175f, 175f }));

		schematic.add(new Junction(300f, 100f));

		// Branch labels sit 10 units past each line's y. The third takes N rather than 3, so the
		// drawing stands for any count of lines, matching the N in the Rs formula below.
		schematic.add(new TextLabel(425f, 185f, TheApp.formatString(R.string.NoteOneDrvLn1, "1")));
		schematic.add(new TextLabel(425f, 110f, TheApp.formatString(R.string.NoteOneDrvLn1, "2")));
		schematic.add(new TextLabel(425f, 35f, TheApp.formatString(R.string.NoteOneDrvLn1, "N")));

		// Formula text uses the Unicode minus and multiplication signs.
		schematic.add(new TextLabel(300f, -25f, "Rs = Z \u2212 N \u00d7 Rdrv"));

		// Info
		schematic.add(new TextLabel(325f, -50f, TheApp.getStringById(R.string.NoteOneDrvDescr), 2));

		return schematic;
	}

	/**
	 * Two cutouts sit under the parts at (200, 175) and (200, 125). Each cut spans x 160–240, 5
	 * units beyond the parts' pads at 165–235, and 40 units in y against the pads' 30.
	 */
	private static final ArrayList buildRemoveRefPlaneSchematic() {

		final ArrayList schematic = new ArrayList();

		// Layer
		schematic.add(new Rectangle(-16752640, 0f, 0f, 400f, 300f));

		// Cut-outs under the pads
		schematic.add(new Rectangle(-14671840, 160f, 155f, 240f, 195f));
		schematic.add(new Rectangle(-14671840, 160f, 105f, 240f, 145f));

		// Lines
		final float[] lowerX = { 25f, 150f, 165f, 235f, 250f, 375f };
		// Traces jog from y 140 and 160 out to 125 and 175 between x 150 and 250, so each runs
		// through the pad row of one part.
		final float[] lowerY = { 140f, 140f, 125f, 125f, 140f, 140f };
		schematic.add(new Polyline(-65536, 10f, lowerX, lowerY));
		addViasAlongPath(schematic, lowerX, lowerY, -65536);

		final float[] upperX = { 25f, 150f, 165f, 235f, 250f, 375f };
		final float[] upperY = { 160f, 160f, 175f, 175f, 160f, 160f };
		schematic.add(new Polyline(-65536, 10f, upperX, upperY));
		addViasAlongPath(schematic, upperX, upperY, -65536);

		// Parts
		addSmdPad(schematic, 200f, 175f);
		addSmdPad(schematic, 200f, 125f);

		// Info
		schematic.add(new TextLabel(-1, 200f, 75f, TheApp.getStringById(R.string.NoteSchPcbRemoveRefPlane1), 2));
		schematic.add(new TextLabel(-1, 200f, 50f, TheApp.getStringById(R.string.NoteSchPcbRemoveRefPlane2), 2));

		return schematic;
	}

	/**
	 * Three traces enter from x 25: the outer two bend at x 345 into vias at y 100 and 200, and
	 * the centre one runs straight to the via at 150. Small vias mark each bend and end point, and
	 * the labels name two signals with the ground between them.
	 */
	private static final ArrayList buildReturnPathSchematic() {

		final ArrayList schematic = new ArrayList();

		addStitchViaPair(schematic, 375f, 100f);
		addStitchViaPair(schematic, 375f, 150f);
		addStitchViaPair(schematic, 375f, 200f);

		schematic.add(new Polyline(-65536, 10f, new float[] { 25f, 345f, 375f }, new float[] { 130f, 130f, 100f }));
		schematic.add(new Polyline(-65536, 10f, new float[] { 25f, 345f, 375f }, new float[] { 170f, 170f, 200f }));
		schematic.add(new Polyline(-65536, 10f, new float[] { 25f, 375f }, new float[] { 150f, 150f }));

		addSmallVia(schematic, 345f, 130f, -65536);
		addSmallVia(schematic, 345f, 170f, -65536);
		addSmallVia(schematic, 375f, 100f, -65536);
		addSmallVia(schematic, 375f, 150f, -65536);
		addSmallVia(schematic, 375f, 200f, -65536);

		// Info
		schematic.add(new TextLabel(25f, 50f, TheApp.getStringById(R.string.NoteSchPcbL2)));
		schematic.add(new TextLabel(200f, 100f, TheApp.formatString(R.string.NoteSchPcbS1, "1"), 2));
		schematic.add(new TextLabel(200f, 150f, TheApp.getStringById(R.string.NoteSchPcbGnd), 10));
		schematic.add(new TextLabel(200f, 190f, TheApp.formatString(R.string.NoteSchPcbS1, "2"), 2));

		return schematic;
	}

	/**
	 * Large via (pad).
	 */
	private static void addLargeVia(ArrayList schematic, float centerX, float centerY) {

		// Each Ellipse gets the centre, radius 16, a 0–360° sweep for a full circle, the color,
		// then 32. That last value is twice the radius in every via helper (2.5/5, 8/16, 10/20,
		// 5/10).
		schematic.add(new Ellipse(centerX, centerY, 16f, 0f, 360f, -14671840, 32f));
	}

	/**
	 * Hatched region below a V-shaped bottom edge.
	 */
	private static void addHatchedRegion(ArrayList schematic, float x, float y, float bandH) {

		// Worked example from buildStubConnSchematic with x 100, y 25, bandH 55: the band bottom
		// is at 80, the hatch stops at 70, and the band spans x 90 to 110. The outline runs down
		// both sides to 70 and meets at the V point (100, 80).
		final float bandY1 = bandH + y;
		final float hatchY0 = bandY1 - 10f;
		final float bandX0 = x - 10f;
		final float bandX1 = x + 10f;

		// Outline
		schematic.add(new Polyline(-1, 3f,
				new float[] { bandX0, bandX0, x, bandX1, bandX1, bandX0 },
				new float[] { y, hatchY0, bandY1, hatchY0, y, y }));

		// Hatch lines
		while (y < hatchY0) {
			// Each hatch line climbs 10 in y across the full 20-unit width. In the example, y =
			// 25, 35, 45 and 55 give full lines to x 110. At y = 65 the next step (75) passes 70,
			// so the line is cut at y 70 and x = (75 − 70) × 2 + 90 = 100.
			final float yi = y + 10f;
			final float xi_a, yi_a;

			if (yi > hatchY0) {
				xi_a = (yi - hatchY0) * 2f + bandX0;
				yi_a = hatchY0;
			} else {
				yi_a = yi;
				xi_a = bandX1;
			}
			// Reassigning the parameter y drives the loop, which ends once y reaches hatchY0 (at
			// 75 in the example). A bandH of 10 or less draws no hatch lines at all.
			schematic.add(new Polyline(-1, 3f, new float[] { bandX0, xi_a }, new float[] { y, yi_a }));
			y = yi;
		}

		// Closing line across the band at hatchY0, the top of the V.
		schematic.add(new Polyline(-1, 3f, new float[] { bandX0, bandX1 }, new float[] { hatchY0, hatchY0 }));
	}

	/**
	 * SMD part on its two pads.
	 */
	private static void addSmdPad(ArrayList schematic, float centerX, float centerY) {

		// Pads
		final float padLeft = centerX - 35f;
		// Each pad is 30 by 30: the left pad spans centerX − 35 to −5 and the right one +5 to +35,
		// leaving a 10-unit gap in the middle. For the centre (200, 200), the pads cover 165–195
		// and 205–235 in x and 185–215 in y.
		final float padTop = centerY - 15f;
		final float padBottom = centerY + 15f;
		schematic.add(new Rectangle(-65536, padLeft, padTop, padLeft + 30f, padBottom));
		final float padRight = centerX + 35f;
		schematic.add(new Rectangle(-65536, padRight - 30f, padTop, padRight, padBottom));

		// Terminals and body
		final float bodyLeft = centerX - 25f;
		// The body is 50 wide and 25 tall, inside the pad span. Two 15-unit terminals run from
		// centerX − 25 to −10 and +10 to +25, and the middle piece between them is added last in
		// its own color.
		final float bodyTop = centerY - 12.5f;
		final float leftTerminalEnd = bodyLeft + 15f;
		final float bodyBottom = centerY + 12.5f;
		schematic.add(new Rectangle(-4805208, bodyLeft, bodyTop, leftTerminalEnd, bodyBottom));
		final float bodyRight = centerX + 25f;
		final float rightTerminalStart = bodyRight - 15f;
		schematic.add(new Rectangle(-4805208, rightTerminalStart, bodyTop, bodyRight, bodyBottom));
		schematic.add(new Rectangle(-5532810, leftTerminalEnd, bodyTop, rightTerminalStart, bodyBottom));
	}

	/**
	 * Small via in the given color.
	 */
	private static void addSmallVia(ArrayList schematic, float centerX, float centerY, int color) {

		// Radius 2.5 with a full circle, in whatever color the caller passes, so vias take on
		// their trace's color.
		schematic.add(new Ellipse(centerX, centerY, 2.5f, 0f, 360f, color, 5f));
	}

	/**
	 * Places small vias on the inner points of a path.
	 */
	private static void addViasAlongPath(ArrayList schematic, float[] polyX, float[] polyY, int color) {

		// it is the last index, so the loop covers indices 1 to length − 2 and skips both
		// endpoints; a six-point path gets four vias. Arrays with fewer than three points add
		// none, and polyY must be at least as long as polyX.
		final int it = polyX.length - 1;

		// Vias in between
		for (int i = 1; i < it; i++)
			addSmallVia(schematic, polyX[i], polyY[i], color);
	}

	/**
	 * Connector on a board section, 75 units high.
	 */
	private static void addConnector(ArrayList schematic, float top) {

		// The board section always spans x 0 to 300 and y top to top + 75; only the vertical
		// position varies.
		final float bottom = 75f + top;

		// Board
		schematic.add(new Rectangle(-12619218, -8888832, 3f, 0f, top, 300f, bottom));

		// Pins
		schematic.add(new Rectangle(-14671840, 90f, top, 110f, bottom));
		schematic.add(new Rectangle(-14671840, 190f, top, 210f, bottom));
		// Narrow 6-unit cores centred at x 100 and 200 inside the 20-unit pins.
		schematic.add(new Rectangle(-4144960, 97f, top, 103f, bottom));
		schematic.add(new Rectangle(-4144960, 197f, top, 203f, bottom));

		// Traces
		schematic.add(new Rectangle(-65536, 0f, bottom, 110f, bottom + 10f));
		// Traces start at the board bottom and are 10 units deep. Each runs from an outer edge to
		// the far side of its pin: 0–110 for the left pin, 190–300 for the right.
		schematic.add(new Rectangle(-65536, 190f, bottom, 300f, bottom + 10f));
	}

	/**
	 * Medium via in the given color.
	 */
	private static void addMediumVia(ArrayList schematic, float centerX, float centerY, int color) {

		// Radius 8 full circle in the caller's color.
		schematic.add(new Ellipse(centerX, centerY, 8f, 0f, 360f, color, 16f));
	}

	/**
	 * Via pad with its drill hole.
	 */
	private static void addStitchViaPair(ArrayList schematic, float x1, float y) {

		// Outer disc of radius 10, then a radius 5 circle on the same centre, added second.
		schematic.add(new Ellipse(x1, y, 10f, 0f, 360f, -4144960, 20f));
		schematic.add(new Ellipse(x1, y, 5f, 0f, 360f, -8297984, 10f));
	}

	/**
	 * Indexes sectionKeys by the spinner position, so it needs onCreateView to have run and a
	 * valid selection. Positions 0 to 2 all return "match", because the first three entries are
	 * the same.
	 */
	@Override
	final String getSelectedKey() {
		return sectionKeys[spinner.getSelectedItemPosition()];
	}

	/**
	 * The cast expects the adapter's items to be the Strings passed in from getNoteTexts.
	 */
	@Override
	final String getSelectedLabel() {
		return (String)spinner.getSelectedItem();
	}

	/**
	 * Prev and next wrap around: with 16 topics, prev at position 0 goes to 15 and next at 15 goes
	 * to 0. The view id is compared with the drawable ids given to the toolbar buttons in
	 * onCreateView, so this relies on those buttons carrying the drawable id as their view id. Any
	 * other click returns without change.
	 */
	@Override
	public void onClick(View v) {
		final int drawableId = v.getId();
		int newPos;

		if (R.drawable.ico_wizard_prev == drawableId) {
			newPos = spinner.getSelectedItemPosition() - 1;
			if (newPos < 0)
				newPos = spinner.getCount() - 1;
		}
		else if (R.drawable.ico_wizard_next == drawableId) {
			newPos = spinner.getSelectedItemPosition() + 1;
			if (newPos >= spinner.getCount())
				newPos = 0;
		}
		else
			return;
		// Passing false skips the animation; the spinner then reports the new position to
		// onItemSelected, which draws it.
		spinner.setSelection(newPos, false);
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The activity is the context for every widget built here.
		final Activity activity = getActivity();

		spinner = new Spinner(activity);

		// The adapter holds the titles in getNoteTexts order, which sectionKeys and the switch
		// depend on.
		final DutyAdapter adapter = new DutyAdapter(activity, NoteSchematicFragment.getNoteTexts());

		spinner.setAdapter(adapter);

		// Stored in a field so onItemSelected can swap its schematic.
		view = new SchematicView(activity, null, false);

		final LinearLayout layout = new LinearLayout(activity);

		layout.setOrientation(LinearLayout.VERTICAL);

			// In the top row the spinner gets width 0 and weight 1, so it takes whatever width the
			// two toolbar buttons leave.
			final ViewGroup line = new LinearLayout(activity);
			line.addView(spinner, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
			line.addView(UiHelper.createToolbarButton(activity, R.drawable.ico_wizard_prev, this));
			line.addView(UiHelper.createToolbarButton(activity, R.drawable.ico_wizard_next, this));

		layout.addView(line, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		// Height 0 with weight 1 lets the schematic view fill all the space below the top row.
		layout.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

		// The listener is attached before the initial setSelection, so the topic found from the
		// "sub" argument is drawn through onItemSelected. getArguments() must be non-null here.
		spinner.setOnItemSelectedListener(this);

		// Set start view
		spinner.setSelection(adapter.positionOf(getArguments().getString("sub")));

		return layout;
	}

	@Override
	public final void onItemSelected(AdapterView parent, View v, int position, long id) {
		// Each selection rebuilds its element list from scratch, with positions following
		// getNoteTexts order. Any position outside 0–15 leaves the current schematic unchanged.
		switch (position) {
	    case 0:				view.setSchematic(buildDiffPairSchematic());				break;
	    case 1:				view.setSchematic(buildDiffPairAltSchematic());			break;
	    case 2:				view.setSchematic(buildOneDriverSchematic());				break;
	    case 3:				view.setSchematic(buildPcbDiffSchematic());				break;
	    case 4:				view.setSchematic(buildPcbViaSchematic());					break;
		case 5:				view.setSchematic(buildPcbGroundSchematic());					break;
		case 6:				view.setSchematic(buildReturnPathSchematic());			break;
	    case 7:				view.setSchematic(buildSplitRefSchematic());				break;
	    case 8:				view.setSchematic(buildPwrRefSchematic());			break;
	    case 9:				view.setSchematic(buildRemoveRefPlaneSchematic());					break;
	    case 10:			view.setSchematic(buildStubViaSchematic());					break;
	    case 11:			view.setSchematic(buildStubConnSchematic());					break;
	    case 12:			view.setSchematic(buildStubSchematic());					break;
	    case 13:			view.setSchematic(buildBendSchematic());					break;
	    case 14:			view.setSchematic(buildLengthCompSchematic());				break;
	    case 15:			view.setSchematic(buildMetalIslandSchematic());				break;
		default:
			return;
		}
	}

	/**
	 * Nothing is cleared when the selection goes away, so the last schematic stays shown.
	 */
	@Override
	public final void onNothingSelected(AdapterView parent) {}
}
