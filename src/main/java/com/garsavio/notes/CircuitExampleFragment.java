/*
 * Shows a set of example analog circuits, one at a time, in a single schematic view chosen from a
 * spinner. onCreateView builds a toolbar (spinner plus previous/next buttons) above a
 * SchematicView and selects the entry named by the "sub" fragment argument. Each spinner change
 * reaches onItemSelected, which calls one static builder to make a fresh list of components,
 * wires, junction dots and labels and hands it to the view. The previous/next buttons only move
 * the spinner selection, with wraparound, so every schematic change goes through that same
 * listener. SUB_KEYS, getSubTitles and the switch cases must keep the same order.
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
import schematic.ArrowLine;
import schematic.Polyline;
import schematic.TextLabel;
import calc2.UnitFormatter;
import ui2.UiHelper;
import ui2.SchematicView;

/** Viewer for the logamp/cube/sqroot/muldiv/rms/sqtocurr example circuits (one spinner, shared schematic). */
public final class CircuitExampleFragment extends DutyFragmentBase implements AdapterView.OnItemSelectedListener, View.OnClickListener
{
	/**
	 * Created in onCreateView and null before it; its selected position is the single index that
	 * picks the key, the label and the builder.
	 */
	private Spinner spinner = null;
	/**
	 * Gets a newly built element list on every selection; nothing here keeps the old list, so each
	 * switch rebuilds the schematic from scratch.
	 */
	private SchematicView schematicView;

	/**
	 * Index i here, title i from getSubTitles and case i in onItemSelected must all name the same
	 * circuit; adding a circuit means extending all three in the same order.
	 */
	private static final String[] SUB_KEYS = { "logamp", "cube", "sqroot", "muldiv", "rms", "sqtocurr" };

	/**
	 * Turns the spinner position into the stable key, e.g. position 4 gives "rms". Call it only
	 * after onCreateView has set the spinner and while a valid position is selected, because the
	 * position is used directly as an array index.
	 */
	@Override final String getSelectedKey()
	{
		return SUB_KEYS[spinner.getSelectedItemPosition()];
	}

	/**
	 * Returns the visible title of the current entry; the cast expects the adapter's items to be
	 * the strings that getSubTitles supplies.
	 */
	@Override final String getSelectedLabel()
	{
		return (String) spinner.getSelectedItem();
	}

	/**
	 * Static so the titles can be built without a fragment instance; each call makes a new array,
	 * with each entry looked up through TheApp.getStringById, in the same order as SUB_KEYS.
	 */
	static String[] getSubTitles()
	{
		return new String[] { TheApp.getStringById(R.string.NoteLogExpAmp), TheApp.getStringById(R.string.NoteCube),
			TheApp.getStringById(R.string.NoteSqRoot), TheApp.getStringById(R.string.NoteMulDiv), TheApp.getStringById(R.string.NoteTrueRms),
			TheApp.getStringById(R.string.NoteSqToCurr) };
	}

	/**
	 * Called by the spinner for each selection change, including the one made from onCreateView
	 * and the ones made by onClick, so this is the only place where the schematic is replaced.
	 */
	@Override public final void onItemSelected(final AdapterView parent, final View view, final int pos, final long id)
	{
		// Positions follow SUB_KEYS: 0 logamp, 1 cube, 2 sqroot, 3 muldiv, 4 rms, 5 sqtocurr; any
		// other position matches no case and leaves the current schematic shown.
		switch (pos)
		{
			case 0:
				schematicView.setSchematic(buildLogAmpSchematic());
				break;
			case 1:
				schematicView.setSchematic(buildCubeSchematic());
				break;
			case 2:
				schematicView.setSchematic(buildSqRootSchematic());
				break;
			case 3:
				schematicView.setSchematic(buildMulDivSchematic());
				break;
			case 4:
				schematicView.setSchematic(buildRmsSchematic());
				break;
			case 5:
				schematicView.setSchematic(buildSqToCurrSchematic());
				break;
		}
	}

	/**
	 * With no selection, the view keeps whatever schematic was set last.
	 */
	@Override public final void onNothingSelected(final AdapterView parent)
	{
		// nothing needed
	}

	/**
	 * Steps the spinner one entry back or forward with wraparound. With six entries, "previous" at
	 * position 0 gives -1, which becomes 5; "next" at position 5 gives 6, which becomes 0.
	 */
	@Override public void onClick(final View v)
	{
		int pos;
		// The clicked view's id is compared with the same drawable ids that onCreateView passes to
		// createToolbarButton, so those ids must stay in step.
		switch (v.getId())
		{
			case R.drawable.ico_wizard_prev:
				pos = spinner.getSelectedItemPosition() - 1;
				if (pos < 0) pos = spinner.getCount() - 1;
				break;
			case R.drawable.ico_wizard_next:
				pos = spinner.getSelectedItemPosition() + 1;
				if (pos >= spinner.getCount()) pos = 0;
				break;
			// Clicks from any other view return without touching the selection.
			default:
				return;
		}
		// The false argument turns off the selection animation; the spinner's listener then runs
		// onItemSelected, which loads the matching schematic.
		spinner.setSelection(pos, false);
	}

	/**
	 * Builds the whole layout in code: a horizontal toolbar holding the spinner and two buttons,
	 * stacked above the schematic view in a vertical wrapper.
	 */
	@Override public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		final Activity activity = getActivity();
		// A new spinner is made for every view creation and replaces the field, so the key and
		// label getters always read the spinner currently on screen.
		spinner = new Spinner(activity);
		// The adapter gets the titles in SUB_KEYS order, which is why a spinner position can index
		// SUB_KEYS directly.
		final DutyAdapter adapter = new DutyAdapter(activity, getSubTitles());
		spinner.setAdapter(adapter);

		// Created with a null attribute set because the view is built in code rather than inflated
		// from XML.
		schematicView = new SchematicView(activity, null, true);

		final LinearLayout wrapper = new LinearLayout(activity);
		wrapper.setOrientation(LinearLayout.VERTICAL);

		final LinearLayout toolbar = new LinearLayout(activity);
		// Width 0 with weight 1 lets the spinner take whatever width the two fixed buttons leave
		// over.
		toolbar.addView(spinner, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
		toolbar.addView(UiHelper.createToolbarButton(activity, R.drawable.ico_wizard_prev, this));
		toolbar.addView(UiHelper.createToolbarButton(activity, R.drawable.ico_wizard_next, this));
		wrapper.addView(toolbar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		// Height 0 with weight 1 makes the schematic fill all the vertical space below the
		// toolbar, which only wraps its content.
		wrapper.addView(schematicView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

		// The listener is attached before the initial selection is set, so that selection also
		// goes through onItemSelected and loads the first schematic.
		spinner.setOnItemSelectedListener(this);
		// The starting entry comes from the "sub" string argument, mapped to a position by the
		// adapter; getArguments must therefore be non-null when the view is created.
		spinner.setSelection(adapter.positionOf(getArguments().getString("sub")));

		// The wrapper is the fragment's root view; the spinner and schematic view are reached only
		// through the fields.
		return wrapper;
	}

	// ---- Example circuit builders ----

	private static ArrayList buildLogAmpSchematic()
	{
		// Draws two log/exp amplifier circuits in one list: row 1 near y 0–150, and row 2 about
		// 350–400 units lower. Element order in the list is only insertion order; no connectivity
		// is computed, because wires and dots are placed by coordinates alone.
		final ArrayList list = new ArrayList<>();
		// Local alias for the mirrored NPN symbol; its declared type shows this element constant
		// is a SchematicElement array. It is reused for the second transistor of each matched
		// pair.
		final SchematicElement[] npnPair = SchematicElement.NPN_BASE_DOWN_MIRRORED;

		// Row 1
		list.add(new Component(50, 50, SchematicElement.VOLTAGE_SOURCE, "V1", 30, 10, UnitFormatter.formatVolts(7.0), 30, -20));
		// Each Component here takes a position, an element symbol, a designator with a pair of
		// numbers, a value text with a pair of numbers, and in some calls one more int; the value
		// text is resolved or formatted when the builder runs.
		list.add(new Component(200, 100, SchematicElement.OPAMP, "U1", 40, -10, TheApp.getStringById(R.string.LblOA), 40, -100));
		list.add(new Component(600, 100, SchematicElement.OPAMP, "U2", 40, -10, TheApp.getStringById(R.string.LblOA), 40, -100));
		list.add(new Component(400, 125, SchematicElement.NPN_BASE_DOWN, "Q1.1", -20, 55, "NPN", 0, 35, 2));
		list.add(new Component(500, 125, npnPair, "Q1.2", -20, 55, "NPN", 0, 35, 2));
		// Values are given in base units and formatted for display, e.g. 70e3 for 70 kΩ and 33e-12
		// for 33 pF.
		list.add(new Component(75, 150, SchematicElement.RESISTOR, "R1", 0, 20, UnitFormatter.formatResistance(70e3), 0, -35));
		list.add(new Component(325, -25, SchematicElement.RESISTOR, "R2", 0, 20, UnitFormatter.formatResistance(15.7e3), 0, -35));
		list.add(new Component(400, -50, SchematicElement.RESISTOR_VERTICAL, "R3", 20, -20, UnitFormatter.formatResistance(1e3), 20, -40));
		list.add(new Component(450, 125, SchematicElement.RESISTOR_VERTICAL, "R4", 10, -80, UnitFormatter.formatResistance(2e3), 10, -100));
		list.add(new Component(675, 150, SchematicElement.RESISTOR, "R5", 0, 20, UnitFormatter.formatResistance(10e3), 0, -35));
		list.add(new Component(350, 125, SchematicElement.CAPACITOR_VERTICAL, "C1", -45, 0, UnitFormatter.formatFaradsCompact(33e-12), -60, -40));

		// Ground symbols use the short form with only a position and an element, since they have
		// no designator or value.
		list.add(new Component(50, 25, SchematicElement.GROUND));
		list.add(new Component(150, 25, SchematicElement.GROUND));
		list.add(new Component(400, -125, SchematicElement.GROUND));
		list.add(new Component(500, 100, SchematicElement.GROUND));
		list.add(new Component(550, 25, SchematicElement.GROUND));

		// Wires appear to take parallel x and y arrays: the three-point wire below goes from
		// (750,50) to (750,150) and then to (850,150), and that last corner matches the junction
		// dot at (750,150).
		list.add(new Polyline(new float[] { 50, 50 }, new float[] { 75, 150 }));
		list.add(new Polyline(new float[] { 0, 300 }, new float[] { -25, -25 }));
		list.add(new Polyline(new float[] { 750, 750, 850 }, new float[] { 50, 150, 150 }));
		list.add(new Polyline(new float[] { 150, 150, 350 }, new float[] { 75, 150, 150 }));
		list.add(new Polyline(new float[] { 350, 350, 450 }, new float[] { 75, 50, 50 }));
		list.add(new Polyline(new float[] { 400, 400 }, new float[] { -25, 100 }));
		list.add(new Polyline(new float[] { 550, 550, 650 }, new float[] { 75, 150, 150 }));

		// Dots are placed by hand at points where wires meet or branch, e.g. (150,150) on the
		// corner of the wire that runs through x 150 to 350 at y 150; moving a wire means moving
		// its dots too.
		list.add(new Junction(150, 150));
		list.add(new Junction(350, 50));
		list.add(new Junction(350, 150));
		list.add(new Junction(400, -25));
		list.add(new Junction(450, 150));
		list.add(new Junction(550, 150));
		list.add(new Junction(750, 150));

		// Tolerance marks are literal strings placed beside resistors, while the signal names
		// below come from string resources.
		list.add(new TextLabel(325, -80, "1%"));
		list.add(new TextLabel(420, -110, "1%"));
		list.add(new TextLabel(420, -130, UnitFormatter.formatPpm(3500)));
		list.add(new TextLabel(0, -50, TheApp.getStringById(R.string.NoteSchVi)));
		list.add(new TextLabel(800, 160, TheApp.getStringById(R.string.NoteSchVo)));
		list.add(new TextLabel(100, -100, TheApp.getStringById(R.string.NoteSchExp)));

		// Row 2
		list.add(new Component(850, 450, SchematicElement.VOLTAGE_SOURCE, "V1", -60, 10, UnitFormatter.formatVolts(7.0), -60, -20));
		// Row 2 reuses the designators V1, U1, U2, Q1.1 and so on, so names are not unique within
		// one list.
		list.add(new Component(200, 450, SchematicElement.OPAMP, "U1", 40, -10, TheApp.getStringById(R.string.LblOA), 40, -100));
		// The alternate op-amp symbol takes negative number pairs, placing its text to the left,
		// and has the extra trailing int.
		list.add(new Component(700, 500, SchematicElement.OP_AMP_ALT, "U2", -80, -10, TheApp.getStringById(R.string.LblOA), -50, -100, 1));
		list.add(new Component(400, 525, SchematicElement.NPN_BASE_DOWN, "Q1.1", -20, 55, "NPN", 0, 35, 2));
		list.add(new Component(500, 525, npnPair, "Q1.2", -20, 55, "NPN", 0, 35, 2));
		list.add(new Component(75, 550, SchematicElement.RESISTOR, "R1", 0, 20, UnitFormatter.formatResistance(100e3), 0, -35));
		list.add(new Component(375, 400, SchematicElement.RESISTOR, "R2", 0, 20, UnitFormatter.formatResistance(15.7e3), 0, -35));
		list.add(new Component(500, 375, SchematicElement.RESISTOR_VERTICAL, "R3", 20, -20, UnitFormatter.formatResistance(1e3), 20, -40));
		list.add(new Component(450, 525, SchematicElement.RESISTOR_VERTICAL, "R4", -20, -100, UnitFormatter.formatResistance(2e3), 10, -100));
		list.add(new Component(775, 550, SchematicElement.RESISTOR, "R5", 0, 20, UnitFormatter.formatResistance(700e3), 0, -35));
		list.add(new Component(350, 525, SchematicElement.CAPACITOR_VERTICAL, "C1", -45, 0, UnitFormatter.formatFaradsCompact(220e-12), -70, -40));
		list.add(new Component(550, 525, SchematicElement.CAPACITOR_VERTICAL, "C2", 10, 0, UnitFormatter.formatFaradsCompact(33e-12), 10, -40));

		list.add(new Component(150, 375, SchematicElement.GROUND));
		list.add(new Component(400, 500, SchematicElement.GROUND));
		list.add(new Component(500, 300, SchematicElement.GROUND));
		list.add(new Component(750, 425, SchematicElement.GROUND));
		list.add(new Component(850, 425, SchematicElement.GROUND));

		// Input lead of row 2 runs from x 0 to the resistor R1 at (75,550), where the input label
		// at (0,560) sits.
		list.add(new Polyline(new float[] { 0, 50 }, new float[] { 550, 550 }));
		// Long feedback-style wire from (350,475) up to y 250 and across to x 850, with its corner
		// at (850,250) close to the output label at (800,260).
		list.add(new Polyline(new float[] { 350, 350, 850 }, new float[] { 475, 250, 250 }));
		list.add(new Polyline(new float[] { 850, 850 }, new float[] { 475, 550 }));
		list.add(new Polyline(new float[] { 0, 150, 150, 350 }, new float[] { 425, 425, 550, 550 }));
		list.add(new Polyline(new float[] { 450, 550, 550 }, new float[] { 450, 450, 475 }));
		list.add(new Polyline(new float[] { 450, 500, 500 }, new float[] { 400, 400, 500 }));
		list.add(new Polyline(new float[] { 550, 750, 750 }, new float[] { 550, 550, 475 }));

		list.add(new Junction(150, 425));
		list.add(new Junction(150, 550));
		list.add(new Junction(350, 400));
		list.add(new Junction(350, 550));
		list.add(new Junction(450, 550));
		list.add(new Junction(500, 400));
		list.add(new Junction(550, 450));
		list.add(new Junction(550, 550));
		list.add(new Junction(750, 550));

		// Row 2 labels mirror row 1 but add a second input label at (0,435), on the wire that
		// starts at (0,425).
		list.add(new TextLabel(375, 345, "1%"));
		list.add(new TextLabel(520, 315, "1%"));
		list.add(new TextLabel(520, 295, UnitFormatter.formatPpm(3500)));
		list.add(new TextLabel(0, 560, TheApp.getStringById(R.string.NoteSchVi)));
		list.add(new TextLabel(0, 435, TheApp.getStringById(R.string.NoteSchCurri)));
		list.add(new TextLabel(800, 260, TheApp.getStringById(R.string.NoteSchVo)));
		list.add(new TextLabel(100, 275, TheApp.getStringById(R.string.NoteSchLog)));

		// Returns a new list on every call, so the view never shares element objects between
		// selections.
		return list;
	}

	/**
	 * Draws two cube-function circuits in rows, laid out like the log/exp example but with
	 * different part values and an extra vertical resistor R6 in row 2.
	 */
	private static ArrayList buildCubeSchematic()
	{
		final ArrayList list = new ArrayList<>();
		final SchematicElement[] npnPair = SchematicElement.NPN_BASE_DOWN_MIRRORED;

		// Row 1
		list.add(new Component(50, 75, SchematicElement.VOLTAGE_SOURCE, "V2", 30, 10, UnitFormatter.formatVolts(15.0), 30, -20));
		list.add(new Component(200, 100, SchematicElement.OPAMP, "U3", 40, -10, TheApp.getStringById(R.string.LblOA), 40, -100));
		list.add(new Component(600, 100, SchematicElement.OPAMP, "U4", 40, -10, TheApp.getStringById(R.string.LblOA), 40, -100));
		// Q2.1 uses the base-up mirrored symbol, and its value text pair (0,-50) puts the text
		// above the part rather than below.
		list.add(new Component(400, 175, SchematicElement.NPN_BASE_UP_MIRRORED, "Q2.1", 10, 10, "NPN", 0, -50, 2));
		list.add(new Component(500, 125, npnPair, "Q2.2", -20, 55, "NPN", 0, 35, 2));
		list.add(new Component(350, 375, SchematicElement.RESISTOR_VERTICAL, "R7", -40, -80, UnitFormatter.formatResistance(4.55e3), -40, -100));
		list.add(new Component(425, 300, SchematicElement.RESISTOR, "R8", 0, 20, UnitFormatter.formatResistance(1e3), 0, -35));
		// R9 and R10 carry the same 1.5e6 value; R10's designator pair (0,-35) places its text
		// above the resistor at y 25.
		list.add(new Component(75, 150, SchematicElement.RESISTOR, "R9", 0, 20, UnitFormatter.formatResistance(1.5e6), 30, 20));
		list.add(new Component(75, 25, SchematicElement.RESISTOR, "R10", 0, -35, UnitFormatter.formatResistance(1.5e6), 40, -35));
		list.add(new Component(450, 125, SchematicElement.RESISTOR_VERTICAL, "R11", -60, -30, UnitFormatter.formatResistance(2e3), -60, -50));
		list.add(new Component(675, 150, SchematicElement.RESISTOR, "R12", 0, 20, UnitFormatter.formatResistance(10e3), 0, -35));
		list.add(new Component(350, 125, SchematicElement.CAPACITOR_VERTICAL, "C3", -45, 0, UnitFormatter.formatFaradsCompact(20e-12), -60, -40));

		list.add(new Component(50, 25, SchematicElement.GROUND));
		list.add(new Component(500, 100, SchematicElement.GROUND));
		list.add(new Component(550, 25, SchematicElement.GROUND));

		list.add(new Polyline(new float[] { 50, 50 }, new float[] { 100, 150 }));
		// Short wire from y 25 to 50 joins the ground at (50,25) to the source; the dot added at
		// (50,25) marks that shared point.
		list.add(new Polyline(new float[] { 50, 50 }, new float[] { 25, 50 }));
		list.add(new Polyline(new float[] { 750, 750, 850 }, new float[] { 50, 150, 150 }));
		list.add(new Polyline(new float[] { 150, 150, 350 }, new float[] { 75, 150, 150 }));
		list.add(new Polyline(new float[] { 350, 350, 450 }, new float[] { 75, 50, 50 }));
		list.add(new Polyline(new float[] { 550, 550, 650 }, new float[] { 75, 150, 150 }));
		// Three-point wire from (350,300) to (400,300) and up to (400,200) ties R7 to Q2.1; the
		// dot at (400,300) marks where R8 branches off.
		list.add(new Polyline(new float[] { 350, 400, 400 }, new float[] { 300, 300, 200 }));

		list.add(new Junction(50, 25));
		list.add(new Junction(150, 150));
		list.add(new Junction(350, 50));
		list.add(new Junction(350, 150));
		list.add(new Junction(400, 300));
		list.add(new Junction(450, 150));
		list.add(new Junction(550, 150));
		list.add(new Junction(750, 150));

		list.add(new TextLabel(75, 115, "1%"));
		list.add(new TextLabel(310, 255, "1%"));
		list.add(new TextLabel(425, 245, "1%"));
		list.add(new TextLabel(800, 160, TheApp.getStringById(R.string.NoteSchVo)));

		// Row 2
		list.add(new Component(850, 450, SchematicElement.VOLTAGE_SOURCE, "V1", -60, 10, UnitFormatter.formatVolts(15.0), -70, -20));
		list.add(new Component(200, 450, SchematicElement.OPAMP, "U1", 40, -10, TheApp.getStringById(R.string.LblOA), 40, -100));
		list.add(new Component(700, 500, SchematicElement.OP_AMP_ALT, "U2", -80, -10, TheApp.getStringById(R.string.LblOA), -50, -100, 1));
		list.add(new Component(400, 525, SchematicElement.NPN_BASE_DOWN, "Q1.1", -20, 55, "NPN", 0, 35, 2));
		final Component oa1 = new Component(500, 525, npnPair, "Q1.2", -20, 55, "NPN", 0, 35, 2);
		list.add(oa1);
		list.add(new Component(75, 550, SchematicElement.RESISTOR, "R1", 0, 20, UnitFormatter.formatResistance(100e3), 0, -35));
		list.add(new Component(375, 400, SchematicElement.RESISTOR, "R2", 0, 20, UnitFormatter.formatResistance(15.7e3), 0, -35));
		list.add(new Component(500, 375, SchematicElement.RESISTOR_VERTICAL, "R3", 20, -20, UnitFormatter.formatResistance(1e3), 20, -40));
		list.add(new Component(450, 525, SchematicElement.RESISTOR_VERTICAL, "R4", -20, -100, UnitFormatter.formatResistance(2e3), 10, -100));
		list.add(new Component(775, 550, SchematicElement.RESISTOR, "R5", 0, 20, UnitFormatter.formatResistance(1.5e6), 0, -35));
		// R6 sits on the vertical at x 750 between the ground at (750,325) and the wire that ends
		// at (750,475).
		list.add(new Component(750, 400, SchematicElement.RESISTOR_VERTICAL, "R6", 20, -20, UnitFormatter.formatResistance(1.5e6), 20, -40));
		list.add(new Component(350, 525, SchematicElement.CAPACITOR_VERTICAL, "C1", -45, 0, UnitFormatter.formatFaradsCompact(300e-12), -70, -40));
		list.add(new Component(550, 525, SchematicElement.CAPACITOR_VERTICAL, "C2", 10, 0, UnitFormatter.formatFaradsCompact(20e-12), 10, -40));

		list.add(new Component(150, 375, SchematicElement.GROUND));
		list.add(new Component(400, 500, SchematicElement.GROUND));
		list.add(new Component(500, 300, SchematicElement.GROUND));
		list.add(new Component(750, 325, SchematicElement.GROUND));
		list.add(new Component(850, 425, SchematicElement.GROUND));

		list.add(new Polyline(new float[] { 0, 50 }, new float[] { 550, 550 }));
		list.add(new Polyline(new float[] { 350, 350 }, new float[] { 400, 475 }));
		list.add(new Polyline(new float[] { 850, 850 }, new float[] { 475, 550 }));
		list.add(new Polyline(new float[] { 0, 150, 150, 350 }, new float[] { 425, 425, 550, 550 }));
		list.add(new Polyline(new float[] { 450, 550, 550 }, new float[] { 450, 450, 475 }));
		list.add(new Polyline(new float[] { 450, 500, 500 }, new float[] { 400, 400, 500 }));
		list.add(new Polyline(new float[] { 550, 750, 750 }, new float[] { 550, 550, 475 }));

		list.add(new Junction(150, 425));
		list.add(new Junction(150, 550));
		list.add(new Junction(350, 400));
		list.add(new Junction(350, 550));
		list.add(new Junction(450, 550));
		// The dot at (500,300) lands on the ground symbol placed at the same point in row 2.
		list.add(new Junction(500, 300));
		list.add(new Junction(500, 400));
		list.add(new Junction(550, 450));
		list.add(new Junction(550, 550));
		list.add(new Junction(750, 550));

		list.add(new TextLabel(375, 345, "1%"));
		list.add(new TextLabel(520, 315, "1%"));
		// The tolerance label at (775,495) is placed above R5, which sits at (775,550).
		list.add(new TextLabel(775, 495, "1%"));
		list.add(new TextLabel(0, 560, TheApp.getStringById(R.string.NoteSchVi)));
		list.add(new TextLabel(0, 435, TheApp.getStringById(R.string.NoteSchCurri)));

		// Fresh list per call, as with the other builders.
		return list;
	}

	/**
	 * Draws a single square-root circuit with three op-amps, two matched transistor pairs and two
	 * diodes, with elements grouped by kind under the existing headings.
	 */
	private static ArrayList buildSqRootSchematic()
	{
		final ArrayList list = new ArrayList<>();
		final SchematicElement[] npnPair = SchematicElement.NPN_BASE_DOWN_MIRRORED;

		// ---- Op-amps ----
		list.add(new Component(200, 125, SchematicElement.OPAMP, "U1", 40, -10, TheApp.getStringById(R.string.LblOA), 40, -100));
		list.add(new Component(500, 125, SchematicElement.OPAMP, "U2", 40, -10, TheApp.getStringById(R.string.LblOA), 40, -100));
		list.add(new Component(775, 125, SchematicElement.OPAMP, "U3", 40, -10, TheApp.getStringById(R.string.LblOA), 40, -100));

		// ---- Transistors ----
		list.add(new Component(200, 225, SchematicElement.NPN_BASE_DOWN, "Q1", -15, 55, "NPN", 0, 35, 2));
		list.add(new Component(400, 225, npnPair, "Q2", -15, 55, "NPN", 0, 35, 2));
		// Q3's value text pair (0,-50) puts its "NPN" text above the part, unlike Q1, Q2 and Q4.
		list.add(new Component(600, 275, SchematicElement.NPN_BASE_DOWN, "Q3", -15, 35, "NPN", 0, -50, 2));
		list.add(new Component(725, 275, npnPair, "Q4", -15, 55, "NPN", 0, 35, 2));

		// ---- Diodes ----
		list.add(new Component(225, 200, SchematicElement.DIODE, "D1", 10, 25, 0, 25));
		// Diodes use a form with a designator and two number pairs but no value text; D2 uses the
		// reversed symbol.
		list.add(new Component(675, 250, SchematicElement.DIODE_REVERSED, "D2", -10, 25, 0, 25));

		// ---- Resistors ----
		list.add(new Component(75, 150, SchematicElement.RESISTOR, "R1", 0, 20, UnitFormatter.formatResistance(10e3), 0, -35));
		list.add(new Component(150, 25, SchematicElement.RESISTOR_VERTICAL, "R2", 20, -25, UnitFormatter.formatResistance(10e3), 20, -45));
		list.add(new Component(350, 225, SchematicElement.RESISTOR_VERTICAL, "R3", 10, -70, UnitFormatter.formatResistance(1e3), 10, -90));
		list.add(new Component(450, 325, SchematicElement.RESISTOR_VERTICAL, "R4", 20, -20, UnitFormatter.formatResistance(150e3), 20, -40));
		list.add(new Component(400, 125, SchematicElement.RESISTOR_VERTICAL, "R5", 20, -30, UnitFormatter.formatResistance(20e3), 20, -50));
		list.add(new Component(400, 25, SchematicElement.RESISTOR_VERTICAL, "R6", 20, -25, UnitFormatter.formatResistance(20e3), 20, -45));
		list.add(new Component(475, 350, SchematicElement.RESISTOR, "R7", -10, 20, UnitFormatter.formatResistance(150e3), 25, 20));
		list.add(new Component(575, 350, SchematicElement.RESISTOR, "R8", -10, 20, UnitFormatter.formatResistance(20e3), 25, 20));
		list.add(new Component(650, 225, SchematicElement.RESISTOR_VERTICAL, "R9", 20, -20, UnitFormatter.formatResistance(1e3), 20, -40));
		list.add(new Component(725, 25, SchematicElement.RESISTOR_VERTICAL, "R10", 20, -25, UnitFormatter.formatResistance(10e3), 20, -45));
		list.add(new Component(800, 300, SchematicElement.RESISTOR, "R11", 0, 20, UnitFormatter.formatResistance(10e3), 0, -35));

		// ---- Capacitors ----
		list.add(new Component(300, 150, SchematicElement.CAPACITOR, "C1", 0, 25, UnitFormatter.formatFaradsCompact(300e-12), -15, -40));
		list.add(new Component(600, 150, SchematicElement.CAPACITOR, "C2", 0, 25, UnitFormatter.formatFaradsCompact(300e-12), -15, -40));
		list.add(new Component(875, 150, SchematicElement.CAPACITOR, "C3", 0, 25, UnitFormatter.formatFaradsCompact(30e-12), -10, -40));

		// ---- Supply ----
		list.add(new Component(350, 325, SchematicElement.VOLTAGE_SOURCE, "V1", -60, 10, UnitFormatter.formatVolts(15.0), -70, -20));

		list.add(new Component(150, -50, SchematicElement.GROUND));
		list.add(new Component(200, 200, SchematicElement.GROUND));
		list.add(new Component(350, 300, SchematicElement.GROUND));
		list.add(new Component(400, -50, SchematicElement.GROUND));
		// A terminal symbol, rather than a ground, is placed in the ground group at (650,350), on
		// the line x 650.
		list.add(new Component(650, 350, SchematicElement.TERMINAL));
		list.add(new Component(725, -50, SchematicElement.GROUND));
		list.add(new Component(725, 250, SchematicElement.GROUND));

		// ---- Polylines ----
		list.add(new Polyline(new float[] { 0, 50 }, new float[] { 150, 150 }));
		// The output lead runs from x 925 to 975 at y 150, matching the output label at (935,160)
		// and the dot at (925,150).
		list.add(new Polyline(new float[] { 925, 975 }, new float[] { 150, 150 }));
		list.add(new Polyline(new float[] { 150, 275 }, new float[] { 150, 150 }));
		list.add(new Polyline(new float[] { 150, 150 }, new float[] { 100, 250 }));
		list.add(new Polyline(new float[] { 350, 350 }, new float[] { 75, 150 }));
		list.add(new Polyline(new float[] { 250, 350 }, new float[] { 250, 250 }));
		list.add(new Polyline(new float[] { 275, 275 }, new float[] { 200, 250 }));
		list.add(new Polyline(new float[] { 350, 450 }, new float[] { 350, 350 }));
		// Four-point wire from (400,150) down to y 200, over to x 450 and down to (450,250); the
		// dots at (400,200) and (450,250) mark its branches.
		list.add(new Polyline(new float[] { 400, 400, 450, 450 }, new float[] { 150, 200, 200, 250 }));
		list.add(new Polyline(new float[] { 400, 450 }, new float[] { 50, 50 }));
		list.add(new Polyline(new float[] { 450, 450, 550, 550 }, new float[] { 100, 150, 150, 350 }));
		list.add(new Polyline(new float[] { 550, 600 }, new float[] { 250, 250 }));
		list.add(new Polyline(new float[] { 650, 650 }, new float[] { 75, 150 }));
		list.add(new Polyline(new float[] { 550, 575 }, new float[] { 150, 150 }));
		list.add(new Polyline(new float[] { 650, 650, 675 }, new float[] { 225, 300, 300 }));
		list.add(new Polyline(new float[] { 725, 725, 850 }, new float[] { 100, 150, 150 }));
		list.add(new Polyline(new float[] { 775, 775 }, new float[] { 150, 300 }));
		// The output feedback path goes from (875,300) right to x 925 and up to y 75, and it meets
		// the output lead at the dot (925,150).
		list.add(new Polyline(new float[] { 875, 925, 925 }, new float[] { 300, 300, 75 }));

		// ---- Junctions ----
		list.add(new Junction(150, 150));
		// The dot at (200,200) coincides with the ground symbol at the same point.
		list.add(new Junction(200, 200));
		list.add(new Junction(275, 250));
		list.add(new Junction(350, 250));
		list.add(new Junction(350, 150));
		list.add(new Junction(400, 50));
		list.add(new Junction(400, 200));
		list.add(new Junction(450, 250));
		list.add(new Junction(450, 350));
		list.add(new Junction(550, 150));
		list.add(new Junction(550, 250));
		list.add(new Junction(550, 300));
		list.add(new Junction(550, 350));
		list.add(new Junction(650, 150));
		list.add(new Junction(650, 250));
		list.add(new Junction(650, 300));
		list.add(new Junction(725, 250));
		list.add(new Junction(775, 150));
		list.add(new Junction(775, 300));
		list.add(new Junction(925, 150));

		// ---- TextLabels ----
		list.add(new TextLabel(0, 160, TheApp.getStringById(R.string.NoteSchVi)));
		// Output label at the right edge, placed with the same 10-unit offset from its wire as the
		// input label at (0,160).
		list.add(new TextLabel(935, 160, TheApp.getStringById(R.string.NoteSchVo)));

		return list;
	}

	/**
	 * Draws a multiplier/divider with three inputs (X, Y, Z) and four op-amps; it uses the element
	 * constants directly, including the mirrored NPN symbol for Q4, without a local alias.
	 */
	private static ArrayList buildMulDivSchematic()
	{
		final ArrayList list = new ArrayList<>();

		// ---- Op-amps ----
		list.add(new Component(200, 350, SchematicElement.OPAMP, "U1", 40, -10, TheApp.getStringById(R.string.LblOA), 80, -80));
		list.add(new Component(300, 125, SchematicElement.OPAMP, "U2", 40, -10, TheApp.getStringById(R.string.LblOA), 40, -100));
		list.add(new Component(700, 350, SchematicElement.OP_AMP_ALT, "U3", -70, -10, TheApp.getStringById(R.string.LblOA), -50, -100, 1));
		list.add(new Component(600, 125, SchematicElement.OPAMP, "U4", 40, -10, TheApp.getStringById(R.string.LblOA), 40, -100));

		// ---- BJTs ----
		list.add(new Component(200, 450, SchematicElement.NPN_BASE_DOWN, "Q1", -15, 55, "NPN", 0, 35, 2));
		// Q2 and Q3 face each other using the base-up symbol and its mirrored form, each with its
		// value text above.
		list.add(new Component(400, 275, SchematicElement.NPN_BASE_UP_MIRRORED, "Q2", 10, 10, "NPN", 0, -50, 2));
		list.add(new Component(500, 275, SchematicElement.NPN_BASE_UP, "Q3", 10, 10, "NPN", 0, -50, 2));
		list.add(new Component(700, 450, SchematicElement.NPN_BASE_DOWN_MIRRORED, "Q4", -15, 55, "NPN", 0, 35, 2));

		// ---- Resistors ----
		list.add(new Component(75, 325, SchematicElement.RESISTOR, "R1", 0, 20, UnitFormatter.formatResistance(50e3), 0, -35));
		list.add(new Component(75, 150, SchematicElement.RESISTOR, "R2", 0, 20, UnitFormatter.formatResistance(50e3), 0, -35));
		list.add(new Component(350, 450, SchematicElement.RESISTOR_VERTICAL, "R3", -50, -20, UnitFormatter.formatResistance(3e3), -50, -40));
		list.add(new Component(450, 225, SchematicElement.RESISTOR_VERTICAL, "R4", 20, -20, UnitFormatter.formatResistance(3e3), 20, -40));
		list.add(new Component(550, 450, SchematicElement.RESISTOR_VERTICAL, "R5", 20, -20, UnitFormatter.formatResistance(3e3), 20, -40));
		// The designator carries an asterisk; the formula label refers to this part as R6.
		list.add(new Component(575, 200, SchematicElement.RESISTOR, "R6*", 0, 20, UnitFormatter.formatResistance(50e3), 0, -35));
		list.add(new Component(775, 325, SchematicElement.RESISTOR, "R7", 0, 20, UnitFormatter.formatResistance(50e3), 0, -35));

		// ---- Capacitors ----
		list.add(new Component(300, 375, SchematicElement.CAPACITOR, "C1", -30, 10, UnitFormatter.formatFaradsCompact(300e-12), -15, -40));
		list.add(new Component(400, 150, SchematicElement.CAPACITOR, "C2", 0, 25, UnitFormatter.formatFaradsCompact(300e-12), -15, -40));
		list.add(new Component(575, 375, SchematicElement.CAPACITOR, "C3", 30, 10, UnitFormatter.formatFaradsCompact(300e-12), -15, -40));
		list.add(new Component(700, 150, SchematicElement.CAPACITOR, "C4", 0, 25, UnitFormatter.formatFaradsCompact(300e-12), -15, -40));

		list.add(new Component(150, 275, SchematicElement.GROUND));
		list.add(new Component(200, 425, SchematicElement.GROUND));
		list.add(new Component(250, 50, SchematicElement.GROUND));
		list.add(new Component(550, 50, SchematicElement.GROUND));
		list.add(new Component(700, 425, SchematicElement.GROUND));
		list.add(new Component(750, 275, SchematicElement.GROUND));

		// ---- Polywires ----
		list.add(new Polyline(new float[] { 0, 50 }, new float[] { 325, 325 }));            // X input
		list.add(new Polyline(new float[] { 0, 50 }, new float[] { 150, 150 }));            // Y input
		// Z enters from the right edge, so its wire starts at x 850 and ends at x 900, where the
		// right-side labels sit.
		list.add(new Polyline(new float[] { 850, 900 }, new float[] { 325, 325 }));          // Z input
		list.add(new Polyline(new float[] { 750, 900 }, new float[] { 150, 150 }));          // Vo output
		list.add(new Polyline(new float[] { 150, 150 }, new float[] { 325, 475 }));
		list.add(new Polyline(new float[] { 150, 275 }, new float[] { 375, 375 }));
		list.add(new Polyline(new float[] { 350, 350 }, new float[] { 300, 375 }));
		// Three-point wire from (250,475) to (400,475) and up to (400,300) joins U1's transistor
		// stage to Q2; the dot at (350,475) marks R3's tap on it.
		list.add(new Polyline(new float[] { 250, 400, 400 }, new float[] { 475, 475, 300 }));
		list.add(new Polyline(new float[] { 150, 375 }, new float[] { 150, 150 }));
		list.add(new Polyline(new float[] { 250, 250, 350 }, new float[] { 100, 250, 250 }));
		list.add(new Polyline(new float[] { 450, 450 }, new float[] { 75, 150 }));
		list.add(new Polyline(new float[] { 500, 500, 650 }, new float[] { 300, 475, 475 }));
		list.add(new Polyline(new float[] { 550, 550 }, new float[] { 300, 375 }));
		list.add(new Polyline(new float[] { 750, 750 }, new float[] { 325, 475 }));
		list.add(new Polyline(new float[] { 625, 750 }, new float[] { 375, 375 }));
		list.add(new Polyline(new float[] { 550, 550 }, new float[] { 100, 250 }));
		list.add(new Polyline(new float[] { 550, 675 }, new float[] { 150, 150 }));
		// Output feedback from (650,200) across to x 750 and up to y 75; the dot at (750,150)
		// joins it to the output lead.
		list.add(new Polyline(new float[] { 650, 750, 750 }, new float[] { 200, 200, 75 }));

		// ---- Junctions ----
		list.add(new Junction(150, 325));
		list.add(new Junction(150, 375));
		list.add(new Junction(250, 150));
		list.add(new Junction(350, 375));
		list.add(new Junction(350, 475));
		list.add(new Junction(450, 150));
		list.add(new Junction(450, 250));
		list.add(new Junction(550, 150));
		list.add(new Junction(550, 200));
		list.add(new Junction(550, 375));
		list.add(new Junction(550, 475));
		list.add(new Junction(750, 150));
		list.add(new Junction(750, 325));
		list.add(new Junction(750, 375));

		// ---- Text labels ----
		list.add(new TextLabel(0, 335, "X"));
		list.add(new TextLabel(0, 160, "Y"));
		list.add(new TextLabel(900, 335, "Z", 1));
		list.add(new TextLabel(900, 160, TheApp.getStringById(R.string.NoteSchVo), 1));
		// The label states the transfer function. With R6 = R1 = R2 = R7 = 50e3, the ratio
		// R6·R7/(R1·R2) is 1, so X = 2, Y = 3, Z = 1 gives Vo = 6 by the formula as written.
		list.add(new TextLabel(900, -25, String.format("%s = R6 × X/R1 × Y/R2 × R7/Z, X ≥ 0, Y ≥ 0, Z > 0", TheApp.getStringById(R.string.NoteSchVo)), 1));

		return list;
	}

	/**
	 * Draws a circuit whose output is a current; the output is shown by an arrow line and a
	 * formula label instead of a voltage output lead.
	 */
	private static ArrayList buildSqToCurrSchematic()
	{
		final ArrayList list = new ArrayList<>();
		final SchematicElement[] npnPair = SchematicElement.NPN_BASE_DOWN_MIRRORED;

		list.add(new Component(200, 125, SchematicElement.OPAMP, "U1", 40, -10, TheApp.getStringById(R.string.LblOA), 40, -100));
		list.add(new Component(200, 225, SchematicElement.NPN_BASE_DOWN, "Q1", -15, 55, "NPN", 0, 35, 2));
		// Q1 and Q2 both use the plain base-down symbol, while Q3 and Q4 use the mirrored alias.
		list.add(new Component(300, 225, SchematicElement.NPN_BASE_DOWN, "Q2", -15, 55, "NPN", 0, 35, 2));
		list.add(new Component(500, 225, npnPair, "Q3", -15, 55, "NPN", 0, 35, 2));
		list.add(new Component(600, 125, npnPair, "Q4", -15, 55, "NPN", 0, 35, 2));

		// ---- Resistors ----
		list.add(new Component(75, 150, SchematicElement.RESISTOR, "R1", 0, 20, UnitFormatter.formatResistance(100e3), 0, -35));
		list.add(new Component(350, 225, SchematicElement.RESISTOR_VERTICAL, "R2", 20, -20, UnitFormatter.formatResistance(2e3), 20, -40));
		list.add(new Component(450, 225, SchematicElement.RESISTOR_VERTICAL, "R3", -50, -60, UnitFormatter.formatResistance(150e3), -60, -80));
		list.add(new Component(500, 125, SchematicElement.RESISTOR_VERTICAL, "R4", 20, -20, UnitFormatter.formatResistance(150e3), 20, -40));

		// ---- Capacitor ----
		list.add(new Component(300, 150, SchematicElement.CAPACITOR, "C1", 0, 25, UnitFormatter.formatFaradsCompact(300e-12), -15, -40));

		// ---- Supply ----
		list.add(new Component(450, 75, SchematicElement.VOLTAGE_SOURCE, "V1", -50, -25, UnitFormatter.formatVolts(15), -60, -50));

		list.add(new Component(150, 50, SchematicElement.GROUND));
		list.add(new Component(200, 200, SchematicElement.GROUND));
		list.add(new Component(425, 100, SchematicElement.GROUND));
		list.add(new Component(600, 100, SchematicElement.GROUND));

		// ---- Polylines ----
		list.add(new Polyline(new float[] { 0, 50 }, new float[] { 150, 150 }));
		list.add(new Polyline(new float[] { 550, 650 }, new float[] { 250, 250 }));
		list.add(new Polyline(new float[] { 150, 275 }, new float[] { 150, 150 }));
		list.add(new Polyline(new float[] { 150, 150 }, new float[] { 100, 250 }));
		list.add(new Polyline(new float[] { 250, 250, 300 }, new float[] { 250, 200, 200 }));
		list.add(new Polyline(new float[] { 350, 350 }, new float[] { 75, 150 }));
		list.add(new Polyline(new float[] { 350, 450 }, new float[] { 250, 250 }));
		list.add(new Polyline(new float[] { 450, 550 }, new float[] { 150, 150 }));
		list.add(new Polyline(new float[] { 500, 500 }, new float[] { 150, 200 }));
		// Three-point wire from (600,100) to (650,100) and down to (650,150); the dot at (600,100)
		// coincides with the ground at that point.
		list.add(new Polyline(new float[] { 600, 650, 650 }, new float[] { 100, 100, 150 }));
		list.add(new Polyline(new float[] { 425, 450 }, new float[] { 100, 100 }));
		list.add(new Polyline(new float[] { 450, 500 }, new float[] { 50, 50 }));

		// ---- Junctions ----
		list.add(new Junction(150, 150));
		list.add(new Junction(250, 250));
		list.add(new Junction(350, 150));
		list.add(new Junction(350, 250));
		list.add(new Junction(450, 250));
		list.add(new Junction(500, 150));
		// The next element is an arrow-marked wire along y 225 from x 600 to 650; setArrows
		// returns the line itself, which is why its result can be added to the list directly.
		list.add(new Junction(600, 100));

		// output current line
		list.add(new ArrowLine(SchematicElement.WIRE, new float[] { 600, 650 }, new float[] { 225, 225 }).setArrows(2, 0));

		// ---- TextLabel ----
		list.add(new TextLabel(0, 160, TheApp.getStringById(R.string.NoteSchVi)));
		// The output-current label at (650,260) sits below the right end of that arrow line.
		list.add(new TextLabel(650, 260, TheApp.getStringById(R.string.NoteSchIo), 1));
		// The positional specifiers put the current name first and the input name second. Per the
		// formula text, Vi = 2 gives 4 × 10e−6, which is 4e−5.
		list.add(new TextLabel(650, 0, String.format("%1$s = 10e−6 × %2$s²", TheApp.getStringById(R.string.NoteSchIo), TheApp.getStringById(R.string.NoteSchVi)), 1));

		return list;
	}

	/**
	 * Draws a true-RMS converter with five op-amps, four transistors and five diodes; it uses the
	 * widest coordinate range here, x 0 to 1100 and y -225 to 250.
	 */
	private static ArrayList buildRmsSchematic()
	{
		final ArrayList list = new ArrayList<>();
		final SchematicElement[] npnPair = SchematicElement.NPN_BASE_DOWN_MIRRORED;

		// ---- Op-amps ----
		list.add(new Component(200, 50, SchematicElement.OPAMP, "U1", 40, -10, TheApp.getStringById(R.string.LblOA), 40, -100));
		// U2 and U5 sit at y -150, so part of this schematic lies at negative coordinates.
		list.add(new Component(425, -150, SchematicElement.OPAMP, "U2", 40, -10, TheApp.getStringById(R.string.LblOA), 40, -100));
		list.add(new Component(525, 125, SchematicElement.OPAMP, "U3", 40, -10, TheApp.getStringById(R.string.LblOA), 40, -100));
		list.add(new Component(900, 100, SchematicElement.OP_AMP_ALT, "U4", -80, -10, TheApp.getStringById(R.string.LblOA), -50, -100, 1));
		list.add(new Component(900, -150, SchematicElement.OPAMP, "U5", 40, -10, TheApp.getStringById(R.string.LblOA), 40, -100));

		// ---- Transistors ----
		list.add(new Component(700, 225, SchematicElement.NPN_BASE_DOWN, "Q1", -15, 55, "NPN", 0, 35, 2));
		list.add(new Component(700, -75, SchematicElement.NPN_BASE_UP_MIRRORED, "Q2", 10, 10, "NPN", 0, -45, 2));
		list.add(new Component(800, 225, npnPair, "Q3", -15, 55, "NPN", 0, 35, 2));
		list.add(new Component(800, -125, npnPair, "Q4", -15, 55, "NPN", 0, 35, 2));

		// ---- Diodes ----
		list.add(new Component(175, 75, SchematicElement.DIODE, "D1", 0, 20, 30, 20));
		// Vertical diodes use the same four-number form, with both pairs giving the same offset.
		list.add(new Component(350, 125, SchematicElement.DIODE_VERTICAL, "D2", -50, -20, -50, -20));
		list.add(new Component(650, -125, SchematicElement.DIODE_VERTICAL, "D3", 25, -20, 25, -20));
		list.add(new Component(700, 125, SchematicElement.DIODE, "D4", 10, 10, 10, 10));
		list.add(new Component(925, 225, SchematicElement.DIODE_VERTICAL, "D5", 30, -20, 30, -20));

		// ---- Resistors ----
		list.add(new Component(75, 250, SchematicElement.RESISTOR, "R1", 0, 20, UnitFormatter.formatResistance(100e3), 30, 20));
		list.add(new Component(75, 150, SchematicElement.RESISTOR, "R2", 0, 20, UnitFormatter.formatResistance(100e3), 30, 20));
		list.add(new Component(75, -175, SchematicElement.RESISTOR, "R3", 0, 20, UnitFormatter.formatResistance(100e3), 30, 20));
		list.add(new Component(175, 150, SchematicElement.RESISTOR, "R4", 0, 20, UnitFormatter.formatResistance(100e3), 30, 20));
		list.add(new Component(350, 225, SchematicElement.RESISTOR_VERTICAL, "R5", 20, -20, UnitFormatter.formatResistance(50e3), 20, -40));
		list.add(new Component(375, -25, SchematicElement.RESISTOR_VERTICAL, "R6", 20, -20, UnitFormatter.formatResistance(50e3), 20, -40));
		list.add(new Component(475, 225, SchematicElement.RESISTOR_VERTICAL, "R7", 20, -20, UnitFormatter.formatResistance(1e3), 20, -40));
		list.add(new Component(475, 25, SchematicElement.RESISTOR_VERTICAL, "R8", 20, -20, UnitFormatter.formatResistance(1e3), 20, -40));
		list.add(new Component(750, 225, SchematicElement.RESISTOR_VERTICAL, "R9", 10, -100, UnitFormatter.formatResistance(2e3), 10, -125));
		list.add(new Component(750, -125, SchematicElement.RESISTOR_VERTICAL, "R10", -35, -100, UnitFormatter.formatResistance(2e3), 10, -100));
		list.add(new Component(975, 75, SchematicElement.RESISTOR, "R11", 0, 20, UnitFormatter.formatResistance(100e3), 0, -35));
		// R11 and R12 stand one above the other on the output side, at y 75 and y -100.
		list.add(new Component(975, -100, SchematicElement.RESISTOR, "R12", 0, 20, UnitFormatter.formatResistance(100e3), 0, -35));

		// ---- Capacitors ----
		list.add(new Component(575, -125, SchematicElement.CAPACITOR_VERTICAL, "C1", 10, 0, UnitFormatter.formatFaradsCompact(15e-12), 10, -45));
		list.add(new Component(625, 150, SchematicElement.CAPACITOR, "C2", 0, 25, UnitFormatter.formatFaradsCompact(20e-12), -15, -40));
		list.add(new Component(850, 225, SchematicElement.CAPACITOR_VERTICAL, "C3", 10, 0, UnitFormatter.formatFaradsCompact(15e-12), 10, -45));
		// C4 is 1e-6 (1 µF), six orders of magnitude above the picofarad capacitors, and goes
		// through the same compact formatter.
		list.add(new Component(875, -50, SchematicElement.CAPACITOR, "C4", 30, 10, UnitFormatter.formatFaradsCompact(1e-6), 30, -25));

		list.add(new Component(150, -25, SchematicElement.GROUND));
		list.add(new Component(375, -225, SchematicElement.GROUND));
		list.add(new Component(475, -50, SchematicElement.GROUND));
		list.add(new Component(800, -150, SchematicElement.GROUND));
		list.add(new Component(850, -225, SchematicElement.GROUND));
		list.add(new Component(950, 25, SchematicElement.GROUND));

		// ---- Polylines ----
		list.add(new Polyline(new float[] { 0, 50 }, new float[] { 150, 150 }));
		// A vertical bus at x 50 from y -175 to 250 feeds the input to R3, R2 and R1, which all
		// sit at x 75; the dot at (50,150) is where the input lead meets it.
		list.add(new Polyline(new float[] { 50, 50 }, new float[] { -175, 250 }));
		// The output bus at x 1050 runs from y -200 down to 150 and then out to x 1100, where the
		// output label sits; the dots at x 1050 mark where R11, R12 and C4 join it.
		list.add(new Polyline(new float[] { 1050, 1050, 1100 }, new float[] { -200, 150, 150 }));
		list.add(new Polyline(new float[] { 150, 150 }, new float[] { 25, 150 }));
		list.add(new Polyline(new float[] { 225, 350, 350 }, new float[] { 75, 75, 0 }));
		// Five-point wire from (150,250) out to (650,250), up to (650,200), across to (700,200)
		// and up to (700,150), joining the input stage to Q1 and D4.
		list.add(new Polyline(new float[] { 150, 650, 650, 700, 700 }, new float[] { 250, 250, 200, 200, 150 }));
		list.add(new Polyline(new float[] { 250, 375, 375 }, new float[] { 150, 150, 0 }));
		list.add(new Polyline(new float[] { 150, 375, 375, 650 }, new float[] { -175, -175, -100, -100 }));
		list.add(new Polyline(new float[] { 575, 750 }, new float[] { -200, -200 }));
		list.add(new Polyline(new float[] { 575, 575 }, new float[] { -200, -175 }));
		list.add(new Polyline(new float[] { 650, 650 }, new float[] { -200, -175 }));
		list.add(new Polyline(new float[] { 450, 475 }, new float[] { 50, 50 }));
		list.add(new Polyline(new float[] { 475, 475, 600 }, new float[] { 100, 150, 150 }));
		list.add(new Polyline(new float[] { 675, 675, 800, 800 }, new float[] { 150, 75, 75, 200 }));
		list.add(new Polyline(new float[] { 700, 700 }, new float[] { -50, 75 }));
		list.add(new Polyline(new float[] { 750, 750, 925, 925 }, new float[] { 50, 150, 150, 175 }));
		list.add(new Polyline(new float[] { 850, 950, 950 }, new float[] { 250, 250, 75 }));
		list.add(new Polyline(new float[] { 850, 850 }, new float[] { 150, 175 }));
		list.add(new Polyline(new float[] { 850, 850 }, new float[] { -175, -50 }));
		list.add(new Polyline(new float[] { 850, 950 }, new float[] { -100, -100 }));
		list.add(new Polyline(new float[] { 925, 1050 }, new float[] { -50, -50 }));

		// ---- Junctions ----
		list.add(new Junction(50, 150));
		// The dots at (150,75) and (150,150) lie on the vertical wire at x 150 running from y 25
		// to 150.
		list.add(new Junction(150, 75));
		list.add(new Junction(150, 150));
		list.add(new Junction(350, 75));
		list.add(new Junction(350, 150));
		list.add(new Junction(350, 250));
		list.add(new Junction(375, -175));
		list.add(new Junction(375, -100));
		list.add(new Junction(450, 50));
		list.add(new Junction(475, 50));
		list.add(new Junction(475, 150));
		list.add(new Junction(475, 250));
		list.add(new Junction(575, -200));
		list.add(new Junction(575, -100));
		list.add(new Junction(650, -200));
		list.add(new Junction(650, -100));
		list.add(new Junction(650, 250));
		list.add(new Junction(675, 75));
		list.add(new Junction(700, 75));
		list.add(new Junction(700, 200));
		list.add(new Junction(750, -100));
		list.add(new Junction(750, 150));
		list.add(new Junction(750, 250));
		list.add(new Junction(850, 150));
		list.add(new Junction(850, 250));
		list.add(new Junction(850, -100));
		list.add(new Junction(925, 250));
		list.add(new Junction(950, 75));
		// The dots at (1050,-100) and (1050,-50) are where R12 and C4 meet the output bus.
		list.add(new Junction(1050, -100));
		list.add(new Junction(1050, -50));
		list.add(new Junction(1050, 75));

		// ---- TextLabels ----
		list.add(new TextLabel(0, 160, TheApp.getStringById(R.string.NoteSchVi)));
		// The output label at the right edge carries the same trailing 1 as the right-side labels
		// in the multiplier.
		list.add(new TextLabel(1100, 160, TheApp.getStringById(R.string.NoteSchVo), 1));

		// Returns a fresh list, as every builder does.
		return list;
	}
}
