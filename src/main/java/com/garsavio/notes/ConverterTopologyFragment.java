/*
 * Shows a picker of nine switching-converter topologies above a drawn preview of the selected one.
 * onCreateView builds a row holding a spinner and previous/next buttons, places a SchematicView
 * under it, and selects the entry named by the "sub" argument. Each selection change reaches
 * onItemSelected, which maps the spinner position to one of the static builders and passes the
 * resulting element list to the view. The builders place components, wires, junction dots, red
 * outlines, labels and small waveform sketches at fixed coordinates. The order of titles in
 * getNoteTitles must stay aligned with the case numbers in onItemSelected.
 */
package com.garsavio.notes;

import android.app.Activity;
import android.graphics.Color;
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
import schematic.*;

/**
 * Serves both as the spinner's selection listener and as the click handler of the two toolbar
 * buttons, so button navigation ends up in the same selection path as picking from the list.
 */
public final class ConverterTopologyFragment extends DutyFragmentBase implements AdapterView.OnItemSelectedListener, View.OnClickListener
{
/**
 * Set in onCreateView; getSelectedLabel and onClick dereference it, so they depend on the view
 * having been created first.
 */
private Spinner topologySpinner = null;
/**
 * Assigned in onCreateView; onItemSelected pushes every newly built schematic into it.
 */
private ui2.SchematicView schematicView;

// ============================ Fragment ====================================================================================

@Override
final String getSelectedKey()
{
// This fragment reports no key; callers get null whatever is selected.
return null;
}

@Override
final String getSelectedLabel()
{
// The adapter is filled from getNoteTitles, so the selected item is the displayed title; the cast
// relies on the adapter items being Strings.
return (String) topologySpinner.getSelectedItem();
}

@Override
public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
{
// The spinner, adapter, preview and containers are all created in code on each call, so no layout
// resource is involved.
final Activity	myActivity				= getActivity();
topologySpinner							= new Spinner(myActivity);
// Adapter positions follow the getNoteTitles order, which fixes the position numbers tested in
// onItemSelected.
final DutyFragmentBase.DutyAdapter topologiesSpinnerAdapter			= new DutyFragmentBase.DutyAdapter(myActivity, getNoteTitles());
topologySpinner.setAdapter(topologiesSpinnerAdapter);

// Kept in the field for later schematic updates and in a local for adding to the layout below.
final ui2.SchematicView previewView	= schematicView = new ui2.SchematicView(myActivity, null, false);
final LinearLayout rootContainer				= new LinearLayout(myActivity);
rootContainer.setOrientation(LinearLayout.VERTICAL);
final ViewGroup selectorContainer				= new LinearLayout(myActivity);
// Width 0 with weight 1 gives the spinner all the row width left over after the two buttons.
selectorContainer.addView(topologySpinner, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
// Both buttons report to onClick, which tells them apart by comparing the clicked view's id with
// these drawable ids.
selectorContainer.addView(ui2.UiHelper.createToolbarButton(myActivity, R.drawable.ico_wizard_prev, this));
selectorContainer.addView(ui2.UiHelper.createToolbarButton(myActivity, R.drawable.ico_wizard_next, this));
rootContainer.addView(selectorContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
// Height 0 with weight 1 gives the preview all the height left under the selector row.
rootContainer.addView(previewView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0, 1));

// The listener is attached before the initial selection is set, so the first preview is produced
// by onItemSelected rather than built here.
topologySpinner.setOnItemSelectedListener(this);
//	Select the topology passed in the arguments
final String topologyKey = getArguments().getString("sub");
// positionOf turns the key from the "sub" argument into a spinner position; getArguments() is
// dereferenced directly, so the fragment has to be created with an arguments bundle.
final int setIndex = topologiesSpinnerAdapter.positionOf(topologyKey);
topologySpinner.setSelection(setIndex);

return rootContainer;
}

// ============================ Methods =====================================================================================

static String[] getNoteTitles()
{
// Index order is the contract with onItemSelected: position 0 is buck, 2 the inverting buck-boost,
// 6 the buck-boost, 7 flyback and 8 forward. The strings are resolved through TheApp on every
// call.
return new String[]
{
TheApp.getStringById(R.string.NoteBuck),
TheApp.getStringById(R.string.NoteBoost),
TheApp.getStringById(R.string.NoteInvBuckBoost),
TheApp.getStringById(R.string.NoteCALDATIA),
TheApp.getStringById(R.string.NoteCuk),
TheApp.getStringById(R.string.NoteZETA),
TheApp.getStringById(R.string.NoteBuckBoost),
TheApp.getStringById(R.string.NoteFlyback),
TheApp.getStringById(R.string.NoteForward),
};
}

/**
 * Adds a two-period waveform sketch from coilX to coilX+100 with y between topY and topY+25. Each
 * 50-unit period steps from topY to topY+12.5, slopes to topY+25 over 25 units, returns to topY
 * and stays flat for 25. Example: coilX 125, topY 200 gives x 125,125,150,150,175,175,200,200,225
 * and y 200,212.5,225,200,200,212.5,225,200,200.
 */
private static void addCoilBumpsUp(ArrayList schematic, final float coilX, final float topY)
{
final float x1 = coilX + 25;
final float x2 = coilX + 50;
final float x3 = coilX + 75;
final float y1 = topY + 12.5f;
final float y2 = topY + 25;

schematic.add(
	new Polyline(	SchematicElement.CURVE,
		3,
		new float[]{coilX,coilX, x1,x1, x2,x2, x3,x3, coilX+100},
		new float[]{topY, y1, y2, topY, topY, y1, y2, topY, topY}
	)
);
}

/**
 * Counterpart of addCoilBumpsUp: each 50-unit period is flat for 25 units, steps to topY+25,
 * slopes back to topY+12.5 at the period end and returns to topY. With coilX 175 and topY -25 the
 * slopes run from (200,0) to (225,-12.5) and from (250,0) to (275,-12.5).
 */
private static void addCoilBumpsDown(ArrayList schematic, final float coilX, final float topY)
{
final float x1 = coilX + 25;
final float x2 = coilX + 50;
final float x3 = coilX + 75;
final float x4 = coilX + 100;
final float y2 = topY + 25;
final float y1 = topY + 12.5f;

schematic.add(
	new Polyline(	SchematicElement.CURVE,
		3,
		new float[]{coilX, x1, x1, x2, x2, x3, x3, x4, x4},
		new float[]{topY, topY, y2, y1, topY, topY, y2, y1, topY}
	)
);
}

/**
 * Same shape as addCoilBumpsDown, but each 50-unit period splits into a 15-unit flat part and a
 * 35-unit slope, e.g. from (coilX+15, topY+25) to (coilX+50, topY+12.5).
 */
private static void addCoilNarrow(ArrayList schematic, final float coilX, final float topY)
{
final float x1 = coilX + 15;
final float x2 = coilX + 50;
final float x3 = coilX + 65;
final float y2 = topY + 25;
final float y1 = topY + 12.5f;

schematic.add(
	new Polyline(	SchematicElement.CURVE,
		3,
		new float[]{coilX, x1, x1, x2, x2, x3, x3, coilX + 100, coilX + 100},
		new float[]{topY, topY, y2, y1, topY, topY, y2, y1, topY}
	)
);
}

/**
 * Same shape as addCoilBumpsUp with a 15-unit slope and a 35-unit flat part per period, so its
 * sloped sections line up with the flat sections of addCoilNarrow; forwardSchematic uses both.
 */
private static void addCoilCompact(ArrayList schematic, final float coilX, final float topY)
{
final float x1 = coilX + 15;
final float x2 = coilX + 50;
final float x3 = coilX + 65;
final float y1 = topY + 12.5f;
final float y2 = topY + 25;

schematic.add(
	new Polyline(	SchematicElement.CURVE,
		3,
		new float[]{coilX, coilX, x1, x1, x2, x2, x3, x3, coilX + 100},
		new float[]{topY, y1, y2, topY, topY, y1, y2, topY, topY}
	)
);
}

/**
 * Triangle wave of two periods: the points at coilX+25 and coilX+75 reach topY+25, while both ends
 * and the midpoint stay on topY.
 */
private static void addZigzagWire(ArrayList schematic, final float coilX, final float topY)
{
final float y1 = topY + 25;

schematic.add(
	new Polyline(	SchematicElement.CURVE,
		3,
		new float[]{coilX, coilX + 25, coilX + 50, coilX + 75, coilX + 100},
		new float[]{topY, y1, topY, y1, topY}
	)
);
}

/**
 * Wires run along y 25 on top and y 150 below, from the source at x 75 to the load at x 450, with
 * branches at x 150, 225 and 375. A new list and new elements are made on every call.
 */
private static ArrayList buckSchematic()
{
final ArrayList schematic = new ArrayList<>();
schematic.add(new Component(75, 75, SchematicElement.VOLTAGE_SOURCE, "V1", 10, 20, 10, -10));
schematic.add(new Component(175, 150, SchematicElement.SWITCH, "SW1", 0, 20, 0, -30));
schematic.add(new Component(250, 150, SchematicElement.INDUCTOR, "L1", 40, 20, 40, -30));
schematic.add(new Component(225, 100, SchematicElement.DIODE_VERTICAL, "D1", 10, 10, 10, -20));
schematic.add(new Component(450, 125, SchematicElement.RESISTOR_VERTICAL, "Rload", 20, -20, 20, -40));
schematic.add(new Component(150, 100, SchematicElement.CAPACITOR_VERTICAL, "Cin", -35, 0, -35, -40));
schematic.add(new Component(375, 100, SchematicElement.CAPACITOR_VERTICAL, "Cout", 10, 0, 10, -40));

// Lower wire from the source's bottom at y 100 down to y 150 and across to x 150, where the Cin
// branch meets it.
schematic.add(new Polyline(new float[]{75,75, 150}, new float[]{100,150, 150}));
schematic.add(new Polyline(new float[]{375,375, 450}, new float[]{125,150, 150}));

// Upper wire: rises from the source at (75,50) to y 25, crosses to x 450 and drops to the load at
// (450,50).
schematic.add(new Polyline(new float[]{75,75, 450,450}, new float[]{50,25, 25,50}));
schematic.add(new Polyline(new float[]{150,150}, new float[]{125,150}));
schematic.add(new Polyline(new float[]{150,150}, new float[]{25,50}));
schematic.add(new Polyline(new float[]{225,225}, new float[]{150,125}));
schematic.add(new Polyline(new float[]{225,225}, new float[]{25,50}));
schematic.add(new Polyline(new float[]{375,375}, new float[]{25,50}));

// A dot is placed at each point where a vertical branch wire meets the upper or lower horizontal
// wire.
schematic.add(new Junction(150,25));
schematic.add(new Junction(150,150));
schematic.add(new Junction(225,25));
schematic.add(new Junction(225,150));
schematic.add(new Junction(375,25));
schematic.add(new Junction(375,150));

// The sketches sit outside the wire band (y 25 to 150), two below at y 200 and one above at y -25,
// covering x 125–225, 250–350 and 175–275.
addCoilBumpsUp( schematic, 125, 200);
addCoilBumpsDown( schematic, 175, -25);
addZigzagWire( schematic, 250, 200);

// Closed red rectangle, its last point repeating the first, spanning x 180–200 and y 35–140.
schematic.add(
	new Polyline(	Color.RED,
		new float[]{180,180, 200,200, 180},
		new float[]{ 35, 140, 140, 35, 35})
);

// Vi goes under the source at x 75 and Vo under the load at x 450, each 10 units below the lower
// wire.
schematic.add(new TextLabel( 75, 160, TheApp.getStringById(R.string.NoteSchVi)));
schematic.add(new TextLabel( 450, 160, TheApp.getStringById(R.string.NoteSchVo), 1));
return schematic;
}

/**
 * Same frame as buckSchematic, with horizontal wires at y 25 and 150 and the load at x 450, but
 * the switch branch is vertical at x 300 and the diode sits in the lower wire.
 */
private static ArrayList boostSchematic()
{
final ArrayList schematic = new ArrayList<>();
schematic.add(new Component(75, 75, SchematicElement.VOLTAGE_SOURCE, "V1", 10, 20, 10, -10));
schematic.add(new Component(300, 100, SchematicElement.SWITCH_VERTICAL, "SW1", -50, 20, -50, -30));
schematic.add(new Component(175, 150, SchematicElement.INDUCTOR, "L1", 40, 20, 40, -30));
schematic.add(new Component(325, 150, SchematicElement.DIODE, "D1", 0, 20, 40, 20));
schematic.add(new Component(450, 125, SchematicElement.RESISTOR_VERTICAL, "Rload", 20, -20, 20, -40));
schematic.add(new Component(150, 100, SchematicElement.CAPACITOR_VERTICAL, "Cin", -35, 0, -35, -40));
schematic.add(new Component(375, 100, SchematicElement.CAPACITOR_VERTICAL, "Cout", 10, 0, 10, -40));

// The lower wire ends by rising to y 125 at x 150, so the Cin branch needs no separate lower stub.
schematic.add(new Polyline(new float[]{75,75, 150,150}, new float[]{100,150, 150,125}));
schematic.add(new Polyline(new float[]{375,375, 450}, new float[]{125,150, 150}));

schematic.add(new Polyline(new float[]{75,75, 450,450}, new float[]{50,25, 25,50}));
schematic.add(new Polyline(new float[]{150,150}, new float[]{25,50}));
schematic.add(new Polyline(new float[]{300,300}, new float[]{125,150}));
schematic.add(new Polyline(new float[]{300,300}, new float[]{25,50}));
schematic.add(new Polyline(new float[]{375,375}, new float[]{25,50}));

schematic.add(new Junction(150,25));
schematic.add(new Junction(150,150));
schematic.add(new Junction(300,25));
schematic.add(new Junction(300,150));
schematic.add(new Junction(375,25));
schematic.add(new Junction(375,150));

// Below the circuit, the zigzag covers x 175–275 and the second sketch x 300–400 on the same y 200
// row without overlapping; the one above spans x 250–350.
addZigzagWire( schematic, 175, 200);
addCoilBumpsUp( schematic, 250, -25);
addCoilBumpsDown( schematic, 300, 200);

// Red outline around x 310–345, y 35–120, beside the vertical switch at x 300.
schematic.add(
	new Polyline(	Color.RED,
		new float[]{310,310, 345,345, 310},
		new float[]{ 35, 120, 120, 35, 35})
);

schematic.add(new TextLabel( 75, 160, TheApp.getStringById(R.string.NoteSchVi)));
schematic.add(new TextLabel( 450, 160, TheApp.getStringById(R.string.NoteSchVo), 1));
return schematic;
}

/**
 * The horizontal wires move to y 0 and 150 and the load to x 375; L1 stands vertically at x 225
 * between them, and D2 sits in the lower wire.
 */
private static ArrayList invertingBuckBoostSchematic()
{
final ArrayList schematic = new ArrayList<>();
schematic.add(new Component(75, 75, SchematicElement.VOLTAGE_SOURCE, "V1", 10, 20, 10, -10));
schematic.add(new Component(175, 150, SchematicElement.SWITCH, "SW1", 0, 20, 0, -30));
schematic.add(new Component(225, 125, SchematicElement.INDUCTOR_VERTICAL, "L1", -30, -40, -30, -60));
schematic.add(new Component(250, 150, SchematicElement.DIODE_REVERSED, "D2", 0, 20, 40, 20));
schematic.add(new Component(375, 100, SchematicElement.RESISTOR_VERTICAL, "Rload", 20, -20, 20, -40));
schematic.add(new Component(150, 75, SchematicElement.CAPACITOR_VERTICAL, "Cin", -35, 0, -35, -40));
schematic.add(new Component(300, 75, SchematicElement.CAPACITOR_VERTICAL, "Cout", 10, 0, 10, -40));

schematic.add(new Polyline(new float[]{75,75, 150,150}, new float[]{100,150, 150,100}));
// Three-point wire from x 300 on the lower line to the load, rising to its bottom at y 125.
schematic.add(new Polyline(new float[]{300,375,375}, new float[]{150,150, 125}));

// Upper wire at y 0, with branch stubs at x 150 and 300 dropping to the capacitors' tops at y 25.
schematic.add(new Polyline(new float[]{75,75, 375,375}, new float[]{50,0, 0,25}));
schematic.add(new Polyline(new float[]{150,150}, new float[]{0,25}));
schematic.add(new Polyline(new float[]{300,300}, new float[]{100,150}));
schematic.add(new Polyline(new float[]{300,300}, new float[]{0,25}));

schematic.add(new Junction(150,0));
schematic.add(new Junction(150,150));
schematic.add(new Junction(225,0));
schematic.add(new Junction(225,150));
schematic.add(new Junction(300,0));
schematic.add(new Junction(300,150));

// Two sketches below at y 200 (x 125–225 and 250–350) and one above at y -50 (x 175–275).
addCoilBumpsUp( schematic, 125, 200);
addZigzagWire( schematic, 175, -50);
addCoilBumpsDown( schematic, 250, 200);

schematic.add(
	new Polyline(	Color.RED,
		new float[]{180,180, 270,270, 180},
		new float[]{ 10, 120, 120, 10, 10})
);

schematic.add(new TextLabel( 75, 160, TheApp.getStringById(R.string.NoteSchVi)));
schematic.add(new TextLabel( 375, 160, TheApp.getStringById(R.string.NoteSchVo), 1));
return schematic;
}

/**
 * Extends the y 0 / y 150 frame to a load at x 525, with L2 vertical at x 375, Cdc in the lower
 * wire between L1 and D1, and four branch positions: x 150, 300, 375 and 450.
 */
private static ArrayList sepicSchematic()
{
final ArrayList schematic = new ArrayList<>();
schematic.add(new Component(75, 75, SchematicElement.VOLTAGE_SOURCE, "V1", 10, 20, 10, -10));
schematic.add(new Component(300, 75, SchematicElement.SWITCH_VERTICAL, "SW1", -50, 20, -50, -30));
schematic.add(new Component(175, 150, SchematicElement.INDUCTOR, "L1", 40, 20, 40, -30));
schematic.add(new Component(375, 125, SchematicElement.INDUCTOR_VERTICAL, "L2", -30, -40, -30, -60));
schematic.add(new Component(400, 150, SchematicElement.DIODE, "D1", 0, 20, 40, 20));
schematic.add(new Component(525, 100, SchematicElement.RESISTOR_VERTICAL, "Rload", 20, -20, 20, -40));
schematic.add(new Component(150, 75, SchematicElement.CAPACITOR_VERTICAL, "Cin", -35, 0, -35, -40));
schematic.add(new Component(325, 150, SchematicElement.CAPACITOR, "Cdc", -5, 30, -5, -40));
schematic.add(new Component(450, 75, SchematicElement.CAPACITOR_VERTICAL, "Cout", 10, 0, 10, -40));

schematic.add(new Polyline(new float[]{75,75, 150,150}, new float[]{100,150, 150,100}));
schematic.add(new Polyline(new float[]{450,450, 525,525}, new float[]{100,150, 150,125}));

// Upper wire spans x 75 to 525, with stubs at x 150, 300 and 450 dropping to y 25.
schematic.add(new Polyline(new float[]{75,75, 525,525}, new float[]{50,0, 0,25}));
schematic.add(new Polyline(new float[]{150,150}, new float[]{0,25}));
schematic.add(new Polyline(new float[]{300,300}, new float[]{100,150}));
schematic.add(new Polyline(new float[]{300,300}, new float[]{0,25}));
schematic.add(new Polyline(new float[]{450,450}, new float[]{0,25}));

schematic.add(new Junction(150,0));
schematic.add(new Junction(150,150));
schematic.add(new Junction(300,0));
schematic.add(new Junction(300,150));
schematic.add(new Junction(375,0));
schematic.add(new Junction(375,150));
schematic.add(new Junction(450,0));
schematic.add(new Junction(450,150));

// Four sketches: two below at y 200 (x 175–275 and 375–475) and two above at y -50 (x 225–325 and
// 350–450).
addZigzagWire( schematic, 175, 200);
addCoilBumpsUp( schematic, 225, -50);
addZigzagWire( schematic, 350, -50);
addCoilBumpsDown( schematic, 375, 200);

// Red outline around x 310–420, y 10–120, covering the switch branch and the L2 position.
schematic.add(
	new Polyline(	Color.RED,
		new float[]{310,310, 420,420, 310},
		new float[]{ 10, 120, 120, 10, 10})
);

schematic.add(new TextLabel( 75, 160, TheApp.getStringById(R.string.NoteSchVi)));
schematic.add(new TextLabel( 525, 160, TheApp.getStringById(R.string.NoteSchVo), 1));
return schematic;
}

/**
 * Widest frame in this set: the load sits at x 600, with two horizontal inductors in the lower
 * wire, Cdc between them and D2 vertical at x 375.
 */
private static ArrayList cukSchematic()
{
final ArrayList schematic = new ArrayList<>();
schematic.add(new Component(75, 75, SchematicElement.VOLTAGE_SOURCE, "V1", 10, 20, 10, -10));
schematic.add(new Component(300, 75, SchematicElement.SWITCH_VERTICAL, "SW1", -50, 20, -50, -30));
schematic.add(new Component(175, 150, SchematicElement.INDUCTOR, "L1", 40, 20, 40, -30));
schematic.add(new Component(400, 150, SchematicElement.INDUCTOR, "L2", 40, 20, 40, -30));
schematic.add(new Component(375, 75, SchematicElement.DIODE_VERTICAL_REVERSED, "D2", 10, 10, 10, -20));
schematic.add(new Component(600, 100, SchematicElement.RESISTOR_VERTICAL, "Rload", 20, -20, 20, -40));
schematic.add(new Component(150, 75, SchematicElement.CAPACITOR_VERTICAL, "Cin", -35, 0, -35, -40));
schematic.add(new Component(325, 150, SchematicElement.CAPACITOR, "Cdc", -5, 30, -5, -40));
schematic.add(new Component(525, 75, SchematicElement.CAPACITOR_VERTICAL, "Cout", 10, 0, 10, -40));

schematic.add(new Polyline(new float[]{75,75, 150,150}, new float[]{100,150, 150,100}));
schematic.add(new Polyline(new float[]{525,525, 600,600}, new float[]{100,150, 150,125}));

schematic.add(new Polyline(new float[]{75,75, 600,600}, new float[]{50,0, 0,25}));
schematic.add(new Polyline(new float[]{150,150}, new float[]{0,25}));
schematic.add(new Polyline(new float[]{300,300}, new float[]{100,150}));
// Written from y 150 up to y 100, the reverse of the other stubs; as a straight two-point segment
// it draws the same line.
schematic.add(new Polyline(new float[]{375,375}, new float[]{150,100}));
schematic.add(new Polyline(new float[]{300,300}, new float[]{0,25}));
schematic.add(new Polyline(new float[]{375,375}, new float[]{0,25}));
schematic.add(new Polyline(new float[]{525,525}, new float[]{0,25}));

schematic.add(new Junction(150,0));
schematic.add(new Junction(150,150));
schematic.add(new Junction(300,0));
schematic.add(new Junction(300,150));
schematic.add(new Junction(375,0));
schematic.add(new Junction(375,150));
schematic.add(new Junction(525,0));
schematic.add(new Junction(525,150));

// Two sketches below at y 200 (x 175–275 and 400–500) and two above at y -50 (x 225–325 and
// 350–450).
addZigzagWire( schematic, 175, 200);
addCoilBumpsUp( schematic, 225, -50);
addCoilBumpsDown( schematic, 350, -50);
addZigzagWire( schematic, 400, 200);

schematic.add(
	new Polyline(	Color.RED,
		new float[]{310,310, 350,350, 310},
		new float[]{ 10, 120, 120, 10, 10})
);

schematic.add(new TextLabel( 75, 160, TheApp.getStringById(R.string.NoteSchVi)));
schematic.add(new TextLabel( 600, 160, TheApp.getStringById(R.string.NoteSchVo), 1));
return schematic;
}

/**
 * Mirrors the arrangement of sepicSchematic: the switch is in the lower wire, L1 is vertical at x
 * 225, and L2 follows Cdc, with the load at x 525.
 */
private static ArrayList zetaSchematic()
{
final ArrayList schematic = new ArrayList<>();
schematic.add(new Component(75, 75, SchematicElement.VOLTAGE_SOURCE, "V1", 10, 20, 10, -10));
schematic.add(new Component(175, 150, SchematicElement.SWITCH, "SW1", 0, 20, 0, -30));
schematic.add(new Component(225, 125, SchematicElement.INDUCTOR_VERTICAL, "L1", -30, -40, -30, -60));
schematic.add(new Component(325, 150, SchematicElement.INDUCTOR, "L2", 40, 20, 40, -30));
schematic.add(new Component(300, 75, SchematicElement.DIODE_VERTICAL, "D1", 10, 10, 10, -20));
schematic.add(new Component(525, 100, SchematicElement.RESISTOR_VERTICAL, "Rload", 20, -20, 20, -40));
schematic.add(new Component(150, 75, SchematicElement.CAPACITOR_VERTICAL, "Cin", -35, 0, -35, -40));
schematic.add(new Component(250, 150, SchematicElement.CAPACITOR, "Cdc", -5, 30, -5, -40));
schematic.add(new Component(450, 75, SchematicElement.CAPACITOR_VERTICAL, "Cout", 10, 0, 10, -40));

schematic.add(new Polyline(new float[]{75,75, 150,150}, new float[]{100,150, 150,100}));
schematic.add(new Polyline(new float[]{450,450, 525,525}, new float[]{100,150, 150,125}));

schematic.add(new Polyline(new float[]{75,75, 525,525}, new float[]{50,0, 0,25}));
schematic.add(new Polyline(new float[]{150,150}, new float[]{0,25}));
schematic.add(new Polyline(new float[]{300,300}, new float[]{100,150}));
schematic.add(new Polyline(new float[]{300,300}, new float[]{0,25}));
schematic.add(new Polyline(new float[]{450,450}, new float[]{0,25}));

schematic.add(new Junction(150,0));
schematic.add(new Junction(150,150));
schematic.add(new Junction(225,0));
schematic.add(new Junction(225,150));
schematic.add(new Junction(300,0));
schematic.add(new Junction(300,150));
schematic.add(new Junction(450,0));
schematic.add(new Junction(450,150));

// Below at y 200: x 125–225 and 325–425; above at y -50: x 150–250 and 275–375.
addCoilBumpsUp( schematic, 125, 200);
addZigzagWire( schematic, 150, -50);
addCoilBumpsDown( schematic, 275, -50);
addZigzagWire( schematic, 325, 200);

schematic.add(
	new Polyline(	Color.RED,
		new float[]{180,180, 275,275, 180},
		new float[]{ 10, 120, 120, 10, 10})
);

schematic.add(new TextLabel( 75, 160, TheApp.getStringById(R.string.NoteSchVi)));
schematic.add(new TextLabel( 525, 160, TheApp.getStringById(R.string.NoteSchVo), 1));
return schematic;
}

/**
 * Four switches: SW1 and SW4 in the lower wire on either side of L1, and SW2 and SW3 as vertical
 * branches at x 225 and 375. Both outer horizontal wires reach the load at x 525.
 */
private static ArrayList buckBoostSchematic()
{
final ArrayList schematic = new ArrayList<>();
schematic.add(new Component(75, 75, SchematicElement.VOLTAGE_SOURCE, "V1", 10, 20, 10, -10));
schematic.add(new Component(175, 150, SchematicElement.SWITCH, "SW1", 0, 20, 0, -30));
schematic.add(new Component(225, 100, SchematicElement.SWITCH_VERTICAL, "SW2", 10, -20, 10, -20));
schematic.add(new Component(375, 100, SchematicElement.SWITCH_VERTICAL, "SW3", -60, -20, -60, -20));
schematic.add(new Component(400, 150, SchematicElement.SWITCH, "SW4", 0, 20, 0, -30));
schematic.add(new Component(250, 150, SchematicElement.INDUCTOR, "L1", 40, 20, 40, -30));
schematic.add(new Component(525, 125, SchematicElement.RESISTOR_VERTICAL, "Rload", 20, -20, 20, -40));
schematic.add(new Component(150, 100, SchematicElement.CAPACITOR_VERTICAL, "Cin", -35, 0, -35, -40));
schematic.add(new Component(450, 100, SchematicElement.CAPACITOR_VERTICAL, "Cout", 10, 0, 10, -40));

schematic.add(new Polyline(new float[]{75,75, 150,150}, new float[]{100,150, 150,125}));
schematic.add(new Polyline(new float[]{450,450, 525}, new float[]{125,150, 150}));

schematic.add(new Polyline(new float[]{75,75, 525,525}, new float[]{50,25, 25,50}));
schematic.add(new Polyline(new float[]{150,150}, new float[]{25,50}));
schematic.add(new Polyline(new float[]{225,225}, new float[]{150,125}));
schematic.add(new Polyline(new float[]{375,375}, new float[]{125,150}));
schematic.add(new Polyline(new float[]{225,225}, new float[]{25,50}));
schematic.add(new Polyline(new float[]{375,375}, new float[]{25,50}));
schematic.add(new Polyline(new float[]{450,450}, new float[]{25,50}));

schematic.add(new Junction(150,25));
schematic.add(new Junction(150,150));
schematic.add(new Junction(225,25));
schematic.add(new Junction(225,150));
schematic.add(new Junction(375,25));
schematic.add(new Junction(375,150));
schematic.add(new Junction(450,25));
schematic.add(new Junction(450,150));

// Three sketch rows: y -50 above, and y 200 and y 235 below; each row has one sketch on the left
// (x 125 or 175) and one on the right (x 325 or 375).
addCoilBumpsUp( schematic, 125, 235);
addCoilBumpsDown( schematic, 375, 200);
addZigzagWire( schematic, 125, 200);
addZigzagWire( schematic, 375, 235);
addCoilBumpsDown( schematic, 175, -50);
addCoilBumpsUp( schematic, 325, -50);

// Two red outlines, one per switch pair: x 180–200 and x 385–420, both spanning y 35–140.
schematic.add(
	new Polyline(	Color.RED,
		new float[]{180,180, 200,200, 180},
		new float[]{ 35, 140, 140, 35, 35})
);
schematic.add(
	new Polyline(	Color.RED,
		new float[]{385,385, 420,420, 385},
		new float[]{ 35, 140, 140, 35, 35})
);

schematic.add(new TextLabel( 75, 160, TheApp.getStringById(R.string.NoteSchVi)));
schematic.add(new TextLabel( 525, 160, TheApp.getStringById(R.string.NoteSchVo), 1));
// Mode labels are placed next to the sketch rows: at y 0 over the upper sketches, and at x 300,
// between the left and right sketches, on the y 235 and y 200 rows.
schematic.add(new TextLabel( 175, 0, TheApp.getStringById(R.string.NoteSchBuckMode), 2));
schematic.add(new TextLabel( 300, 235, TheApp.getStringById(R.string.NoteSchBuckMode), 2));
schematic.add(new TextLabel( 425, 0, TheApp.getStringById(R.string.NoteSchBoostMode), 2));
schematic.add(new TextLabel( 300, 200, TheApp.getStringById(R.string.NoteSchBoostMode), 2));

return schematic;
}

/**
 * The lower wire moves to y 200 for the transformer at (250,200); on the output side a separate
 * upper wire at y 100 runs from x 325 to the load at x 475.
 */
private static ArrayList flybackSchematic()
{
final ArrayList schematic = new ArrayList<>();
schematic.add(new Component(75, 75, SchematicElement.VOLTAGE_SOURCE, "V1", 10, 20, 10, -10));
schematic.add(new Component(225, 75, SchematicElement.SWITCH_VERTICAL, "SW1", 10, -20, 10, -20));
schematic.add(new Component(350, 200, SchematicElement.DIODE, "D1", 0, 20, 0, -30));
schematic.add(new Component(250, 200, SchematicElement.TRANSFORMER, "L1", 10, 20, 10, 20));
schematic.add(new Component(475, 175, SchematicElement.RESISTOR_VERTICAL, "Rload", 20, -20, 20, -40));
schematic.add(new Component(150, 100, SchematicElement.CAPACITOR_VERTICAL, "Cin", -35, 0, -35, -40));
schematic.add(new Component(400, 150, SchematicElement.CAPACITOR_VERTICAL, "Cout", 10, 0, 10, -40));

// Left-side wires stop at x 225, where the vertical switch begins; the right side connects through
// the transformer, diode and Cout.
schematic.add(new Polyline(new float[]{75,75, 225}, new float[]{100,200, 200}));
schematic.add(new Polyline(new float[]{400,400, 475}, new float[]{175,200, 200}));

schematic.add(new Polyline(new float[]{75,75, 225}, new float[]{50,25, 25}));
// Output-side upper wire from x 325 to 475, with a junction dot at x 400 where Cout joins it.
schematic.add(new Polyline(new float[]{325,475}, new float[]{100,100}));
schematic.add(new Polyline(new float[]{150,150}, new float[]{125,200}));
schematic.add(new Polyline(new float[]{150,150}, new float[]{25,50}));

schematic.add(new Junction(150,25));
schematic.add(new Junction(150,200));
schematic.add(new Junction(400,100));
schematic.add(new Junction(400,200));

// Both sketches sit below at y 250: x 150–250 on the input side and x 300–400 on the output side.
addCoilBumpsDown( schematic, 300, 250);
addCoilBumpsUp( schematic, 150, 250);

// Two red outlines: x 180–200 by y 35–190 on the input side, and x 315–370 by y 110–175 on the
// output side.
schematic.add(
	new Polyline(	Color.RED,
		new float[]{180,180, 200,200, 180},
		new float[]{ 35, 190, 190, 35, 35})
);
schematic.add(
	new Polyline(	Color.RED,
		new float[]{315,315, 370,370, 315},
		new float[]{ 110, 175, 175, 110, 110})
);

schematic.add(new TextLabel( 75, 210, TheApp.getStringById(R.string.NoteSchVi)));
schematic.add(new TextLabel( 475, 210, TheApp.getStringById(R.string.NoteSchVo), 1));
return schematic;
}

/**
 * Uses a centre-tap transformer, three diodes, an output inductor, a ground symbol and an output
 * stage reaching x 625. The lower wire on the input side is at y 150 and the output wire at y 200.
 */
private static ArrayList forwardSchematic()
{
final ArrayList schematic = new ArrayList<>();
schematic.add(new Component(75, 75, SchematicElement.VOLTAGE_SOURCE, "V1", 10, 20, 10, -10));
schematic.add(new Component(225, 75, SchematicElement.SWITCH_VERTICAL, "SW1", 10, -20, 10, -20));
schematic.add(new Component(175, 200, SchematicElement.DIODE, "D1", 0, 20, 0, -30));
schematic.add(new Component(350, 200, SchematicElement.DIODE, "D2", 0, 20, 0, -30));
schematic.add(new Component(400, 150, SchematicElement.DIODE_VERTICAL, "D3", 25, -25, 25, -50));
schematic.add(new Component(425, 200, SchematicElement.INDUCTOR, "L1", 0, 25, 30, 25));
{
// The transformer element array comes from copy(...) and passes through rotate twice with
// arguments 0,0 before being placed as T1; the enclosing braces limit comp to this block.
final SchematicElement[] comp = SchematicElement.copy(SchematicElement.TRANSFORMER_CENTRE_TAP);
SchematicElement.rotate(comp,0,0);
SchematicElement.rotate(comp,0,0);
schematic.add(new Component(300, 100, comp, "T1", -40, 110, 10, 20));
}
schematic.add(new Component(625, 175, SchematicElement.RESISTOR_VERTICAL, "Rload", 20, -20, 20, -40));
schematic.add(new Component(150, 100, SchematicElement.CAPACITOR_VERTICAL, "Cin", -35, 0, -35, -40));
schematic.add(new Component(550, 150, SchematicElement.CAPACITOR_VERTICAL, "Cout", 10, 0, 10, -40));
// Ground symbol with no name or extra numbers, placed at (150,200).
schematic.add(new Component(150, 200, SchematicElement.GROUND));

schematic.add(new Polyline(new float[]{75,75, 225}, new float[]{100,150, 150}));
schematic.add(new Polyline(new float[]{550,550, 625}, new float[]{175,200, 200}));
// Short vertical wire at x 400 from y 175 down to the output wire at y 200, where a junction dot
// sits.
schematic.add(new Polyline(new float[]{400,400}, new float[]{175,200}));

schematic.add(new Polyline(new float[]{75,75, 225}, new float[]{50,25, 25}));
// Upper output wire at y 100 from x 325 to the load at x 625, with dots at x 400 and 550.
schematic.add(new Polyline(new float[]{325,625}, new float[]{100,100}));
schematic.add(new Polyline(new float[]{150,150}, new float[]{125,150}));
schematic.add(new Polyline(new float[]{150,150}, new float[]{25,50}));

schematic.add(new Junction(150,25));
schematic.add(new Junction(150,150));
schematic.add(new Junction(400,100));
schematic.add(new Junction(400,200));
schematic.add(new Junction(550,100));
schematic.add(new Junction(550,200));


// Compact and Narrow sketches are paired: compact at (250,25) and (300,250), narrow at (125,250)
// and (350,50). A triangle wave at (425,250) completes the set.
addCoilCompact( schematic, 250, 25);
addCoilCompact( schematic, 300, 250);
addCoilNarrow( schematic, 125, 250);
addCoilNarrow( schematic, 350, 50);
addZigzagWire( schematic, 425, 250);

// Three red outlines: a short one at x 180–200, y 160–175, a tall one at the same x over y 35–135,
// and one at x 315–370, y 110–175.
schematic.add(
	new Polyline(	Color.RED,
		new float[]{180,180, 200,200, 180},
		new float[]{ 160, 175, 175, 160, 160})
);
schematic.add(
	new Polyline(	Color.RED,
		new float[]{180,180, 200,200, 180},
		new float[]{ 35, 135, 135, 35, 35})
);
schematic.add(
	new Polyline(	Color.RED,
		new float[]{315,315, 370,370, 315},
		new float[]{ 110, 175, 175, 110, 110})
);

schematic.add(new TextLabel( 75, 160, TheApp.getStringById(R.string.NoteSchVi)));
// Vo sits at y 210 under the output wire at y 200, while Vi stays at y 160 under the input-side
// wire.
schematic.add(new TextLabel( 625, 210, TheApp.getStringById(R.string.NoteSchVo), 1));
return schematic;
}


@Override
public final void onItemSelected( final AdapterView adapterView, final View view, final int selectedItem, final long l)
{
	// Show the schematic of the selected topology
ArrayList schematic;
// Case numbers must match the title order in getNoteTitles; for example, position 6 shows
// NoteBuckBoost and builds buckBoostSchematic, and position 3 builds sepicSchematic.
switch( selectedItem)
	{
	case 0:
		schematic = buckSchematic();
		break;
	case 1:
		schematic = boostSchematic();
		break;
	case 2:
		schematic = invertingBuckBoostSchematic();
		break;
	case 3:
		schematic = sepicSchematic();
		break;
	case 4:
		schematic = cukSchematic();
		break;
	case 5:
		schematic = zetaSchematic();
		break;
	case 6:
		schematic = buckBoostSchematic();
		break;
	case 7:
		schematic = flybackSchematic();
		break;
	case 8:
		schematic = forwardSchematic();
		break;

	// Positions outside 0 to 8 return before the view is touched, so the previous preview stays on
	// screen.
	default:
		return;
	}
// A freshly built list replaces whatever the view showed; each selection rebuilds its list from
// scratch.
schematicView.setSchematic(schematic);
}


/**
 * Required by the listener interface; having no selection leaves the current preview as it is.
 */
@Override
public final void onNothingSelected( final AdapterView adapterView)
{
}


@Override
public void onClick(View view)
{
// The clicked button is identified by its view id, compared below with the drawable ids passed to
// createToolbarButton.
final int iconID = view.getId();
final int curPosition = topologySpinner.getSelectedItemPosition();
int newPosition;
if( R.drawable.ico_wizard_prev == iconID)
	{
	// Wraps backward: from position 0 this gives -1, which becomes getCount() - 1, i.e. 8 for the
	// nine titles.
	newPosition = curPosition - 1;
	if( newPosition < 0)
		newPosition = topologySpinner.getCount() - 1;
	}
else if( R.drawable.ico_wizard_next == iconID)
	{
	// Wraps forward: from position 8 of nine this gives 9, which is not below the count, so it
	// becomes 0.
	newPosition = curPosition + 1;
	if( newPosition >= topologySpinner.getCount())
		newPosition = 0;
	}
else
	return;
// Setting the spinner's selection to a new position leads to onItemSelected, which draws the new
// topology; false turns off the selection animation.
topologySpinner.setSelection(newPosition, false);
}


}
