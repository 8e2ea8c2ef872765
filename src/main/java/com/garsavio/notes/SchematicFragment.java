/*
 * Shows electronics reference pages in an Android fragment: a spinner picks one of eleven
 * categories, and onItemSelected calls the matching builder, which returns a list of drawing
 * elements (tables, text labels, polylines, components) for the shared SchematicView. The
 * ferrite-bead and quartz builders also fill the ChartView with a computed 200-point frequency
 * sweep and its markers. Only the taper page shows the row of check boxes, whose states are folded
 * into a bitmask that picks which curves buildTaperSchematic draws. The label list, the keys array
 * and the switch cases are all indexed by spinner position, so they must keep the same order.
 * Every handler uses views that onCreateView creates.
 */
package com.garsavio.notes;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;

import schematic.Ellipse;
import schematic.ArrowLine;
import schematic.Component;
import schematic.SchematicElement;
import schematic.DashedLine;
import schematic.Rectangle;
import schematic.Junction;
import schematic.Polyline;
import schematic.Table;
import schematic.TextLabel;
import numeric.Complex;
import calc2.UnitFormatter;
import ui2.ChartView;
import ui2.UiHelper;
import ui2.SchematicView;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import java.util.ArrayList;

/**
 * Engineering notes fragment: reference tables and schematics chosen from a spinner.
 */
final
public class SchematicFragment extends DutyFragmentBase implements CompoundButton.OnCheckedChangeListener,
	AdapterView.OnItemSelectedListener, View.OnClickListener
{
	/**
	 * Returns the spinner labels in spinner-position order; index i here must describe the page
	 * built by case i in onItemSelected and the key at keys[i], so entries can only be added or
	 * reordered in all three places at once.
	 */
	static String[] getCategoryNames()
	{
		// Eleven labels, matching the eleven entries of keys and the cases 0 to 10 of the
		// selection switch.
		return
			new String[] { TheApp.getStringById(R.string.NoteResTable), TheApp.getStringById(R.string.NoteSmdRes),
				TheApp.getStringById(R.string.NoteCurrSenseRes), TheApp.getStringById(R.string.NoteVarResTapers),
				TheApp.getStringById(R.string.NoteCapCodes),
				TheApp.getStringById(R.string.NoteSafetyCaps),
				TheApp.getStringById(R.string.NoteFETs),
				TheApp.getStringById(R.string.NoteSwitches),
				TheApp.getStringById(R.string.NoteImpReflection),
				TheApp.getStringById(R.string.NoteFBead),
				TheApp.getStringById(R.string.NoteQuartz)};
	}

	/**
	 * Indexed by spinner position in getSelectedKey, so it needs exactly one entry per category
	 * label; positions 4 and 5 both map to the same key.
	 */
	private static final String[] keys = // cap codes and safety caps share a key
		new String[] {"restable","smdres","currres","tapers","xycaps","xycaps","fets","switches",
			"imprefl","fbeads","quartz"};

	// taper curves in percent: rotation (xs) against resistance (ys)
	private static final float[] xs1B = {0, 5, 95, 100};
	private static final float[] ys1B = {0, 0, 100, 100};
	/**
	 * Each xs/ys pair must have the same length because buildTaperSchematic turns the two arrays
	 * into the x and y coordinates of one polyline; every pair starts at (0, 0) and ends at (100,
	 * 100), so after scaling each curve spans the whole plot area.
	 */
	private static final float[] xs3B = {0, 7, 16, 18, 20, 80, 82, 84, 93, 100};
	private static final float[] ys3B = {0, 0, 2, 3, 5, 95, 97, 98, 100, 100};
	private static final float[] xs4B = {0, 5, 30, 32, 35, 38, 40, 60, 62, 65, 68, 70, 95, 100};
	private static final float[] ys4B = {0, 0, 10, 11, 14, 19, 23, 77, 81, 86, 89, 90, 100, 100};
	private static final float[] xs5B = {0, 18, 30, 38, 41, 43, 44, 56, 57, 59, 62, 70, 82, 100};
	private static final float[] ys5B = {0, 1, 5, 9, 11, 14, 16, 84, 86, 89, 91, 95, 99, 100};
	private static final float[] xs15A = {0, 5, 20, 60, 63, 65, 67, 70, 90, 91, 93, 95, 100};
	private static final float[] ys15A = {0, 0, 2, 23, 25, 27, 30, 37, 95, 97, 99, 100, 100};
	private static final float[] xs25A = {0, 5, 20, 50, 60, 90, 91, 93, 95, 100};
	private static final float[] ys25A = {0, 0, 5, 25, 37, 95, 97, 99, 100, 100};
	private static final float[] xs10A = {0, 20, 50, 60, 90, 91, 93, 95, 100};
	private static final float[] ys10A = {0, 1, 9, 20, 95, 97, 99, 100, 100};

	/**
	 * Immutable row of the resistivity table: a localized material name with its resistivity and
	 * temperature coefficient.
	 */
	private static
	class /*struct*/ MaterialEntry
	{
		private final String name;
		/**
		 * Stored as raw numbers; buildResistivityTable derives the conductivity column from
		 * resistivity and formats all three with UnitFormatter.formatNumber.
		 */
		private final double resistivity, tempCoeff;

		private
		MaterialEntry(String name, double ro, double tc)
		{
			super();
			this.name = name;
			this.resistivity = ro;
			this.tempCoeff = tc;
		}
	}

	/**
	 * Views created in onCreateView; they stay null until then, so the selection, check-box and
	 * click handlers can only run after the view hierarchy exists.
	 */
	private Spinner spinner = null;
	private CheckBox linearCheck = null, logCheck = null, invLogCheck = null;
	private SchematicView schematicView = null;
	private ChartView impedanceView = null;
	/**
	 * Holds the three taper check boxes; shown only while the taper page is selected and hidden
	 * for every other category.
	 */
	private LinearLayout checkRow = null;

	/**
	 * Throws an index error if the spinner position falls outside keys, so keys must cover every
	 * spinner entry.
	 */
	@Override
	final
	String getSelectedKey()
	{
		return (keys[spinner.getSelectedItemPosition()]);
	}

	/**
	 * Casts the selected adapter item to String, which holds because the adapter is built from the
	 * String array of getCategoryNames.
	 */
	@Override
	final
	String getSelectedLabel()
	{
		return ((String) spinner.getSelectedItem());
	}

	/**
	 * Builds a header row plus one row per material, followed by a footnote label placed below the
	 * table at y = -25.
	 */
	private
	ArrayList buildResistivityTable()
	{
		// Values listed by ascending resistivity; each entry becomes one table row in this order.
		final MaterialEntry[] metals = new MaterialEntry[]
			{//                          at 20C
				new MaterialEntry(TheApp.getStringById(R.string.NoteTxtSilver), 15.9E-9, 3.819E-3),
				new MaterialEntry(TheApp.getStringById(R.string.NoteTxtCopper), 16.8E-9, 3.9E-3),
				new MaterialEntry(TheApp.getStringById(R.string.NoteTxtGold), 24.4E-9, 3.4E-3),
				new MaterialEntry(TheApp.getStringById(R.string.NoteTxtAluminium), 28.2E-9, 3.49E-3),
				new MaterialEntry(TheApp.getStringById(R.string.NoteTxtTungsten), 56E-9, 4.5E-3),
				new MaterialEntry(TheApp.getStringById(R.string.NoteTxtZinc), 59E-9, 3.7E-3),
				new MaterialEntry(TheApp.getStringById(R.string.NoteTxtNickel), 69.9E-9, 6E-3),
				new MaterialEntry(TheApp.getStringById(R.string.NoteTxtLithium), 92.8E-9, 6E-3),
				new MaterialEntry(TheApp.getStringById(R.string.NoteTxtIron), 97.1E-9, 5.671E-3),
				new MaterialEntry(TheApp.getStringById(R.string.NoteTxtPlatinum), 106E-9, 3.927E-3),
				new MaterialEntry(TheApp.getStringById(R.string.NoteTxtTin), 109E-9, 4.5E-3),
				new MaterialEntry(TheApp.getStringById(R.string.NoteTxtGallium), 140E-9, 4E-3),
				new MaterialEntry(TheApp.getStringById(R.string.NoteTxtLead), 220E-9, 3.9E-3),
				new MaterialEntry(TheApp.getStringById(R.string.NoteTxtManganin), 482E-9, 2E-6),
				new MaterialEntry(TheApp.getStringById(R.string.NoteTxtConstantan), 490E-9, 8E-6),
				new MaterialEntry(TheApp.getStringById(R.string.NoteTxtStainlessSteel), 690E-9, 940E-6),
				new MaterialEntry(TheApp.getStringById(R.string.NoteTxtMercury), 980E-9, 900E-6),
				new MaterialEntry(TheApp.getStringById(R.string.NoteTxtNichrome), 1000E-9, 400E-6)};

		final ArrayList data = new ArrayList();
		final float COL1 = 0;

		// The header has four cells, and every data row added in the loop below also has four, so
		// the columns line up.
		final Table.TableBuilder tb = new Table.TableBuilder(COL1, 0, 0, 1, 1).addRow(
			new String[]
				{TheApp.getStringById(R.string.NoteTxtMaterial), TheApp.getStringById(R.string.NoteTxtResistivity),
					TheApp.getStringById(R.string.NoteTxtConductivity), TheApp.getStringById(R.string.NoteTxtTempCoeff)});

		for (int i = 0; i < metals.length; i++)
		{
			final MaterialEntry eachMetal = metals[i];
			// Conductivity is the reciprocal of resistivity, e.g. copper 16.8E-9 gives 1 / 16.8E-9
			// ≈ 5.95E7; no entry has zero resistivity, so the division never yields infinity.
			tb.addRow(new String[]{eachMetal.name, UnitFormatter.formatNumber(eachMetal.resistivity),
				UnitFormatter.formatNumber(1.0d / eachMetal.resistivity), UnitFormatter.formatNumber(eachMetal.tempCoeff)});
		}
		// The table is built only after all rows are added; later addRow calls would not reach the
		// element already placed in the list.
		data.add(tb.build());
		// Footnote sits at y = -25, below the table at y = 0.
		data.add(new TextLabel(COL1, -25, TheApp.getStringById(R.string.NoteTxtAtTemp20)));
		return (data);
	}

	/**
	 * Builds a three-column table of package size, power rating and voltage rating, plus two
	 * footnote labels stacked 25 units apart below it.
	 */
	private
	ArrayList buildSmdResistorTable()
	{
		final ArrayList data = new ArrayList(3);

		final Table.TableBuilder tb = new Table.TableBuilder(0, 0, 0, 1, 0).addRow(
			new String[]{TheApp.getStringById(R.string.NoteTxtResSize), TheApp.getStringById(R.string.NoteTxtResPwr),
				TheApp.getStringById(R.string.NoteTxtResVolt)});
		// Sizes go from largest to smallest package, with both ratings falling along the way, e.g.
		// 2512 at 1 W and 200 V down to 01005 at 0.03 W and 15 V.
		AddRow(tb, "2512", 1d, 200d);
		AddRow(tb, "1812", 0.75d, 200d);
		AddRow(tb, "1206", 0.25d, 200d);
		AddRow(tb, "0805", 0.125d, 150d);
		AddRow(tb, "0603", 0.1d, 75d);
		AddRow(tb, "0402", 0.063d, 50d);
		AddRow(tb, "0201", 0.050d, 25d);
		AddRow(tb, "01005", 0.030d, 15d);
		data.add(tb.build());
		// The two notes sit at y = -25 and y = -50 so they stack beneath the table without
		// overlapping.
		data.add(new TextLabel(0, -25, TheApp.getStringById(R.string.NoteTxtResThick)));
		data.add(new TextLabel(0, -50, TheApp.getStringById(R.string.NoteTxtResThin)));
		return ((data));
	}

	/**
	 * Formats one row so the power column always uses formatWatts and the voltage column
	 * formatVolts, keeping the cells consistent for every size.
	 */
	private static
	void AddRow(Table.TableBuilder table, String size, double powerRatingW, double voltRatingV)
	{
		table.addRow(
			new String[]{size, UnitFormatter.formatWatts(powerRatingW), UnitFormatter.formatVolts(voltRatingV)});
	}

	/**
	 * Draws four green board areas in a 2 × 2 grid (two 225 × 150 areas on top at y 0..150, two
	 * 225 × 100 areas below at y 200..300), each holding red pads joined by red traces with a part
	 * drawn between them; the upper-right quadrant also has two navy arrows.
	 */
	private static
	ArrayList buildCurrentSenseSchematic()
	{
		final ArrayList instructions = new ArrayList();
		// Colours are packed int values handed straight to the element constructors; every red
		// trace below uses the same RED so the pads and traces match.
		final int RED = -65536, GREEN = -16752640, NAVY = -16777152, GREY = -4805208;

		// The green areas are drawn first so the pads, traces and parts added later are painted on
		// top of them.
		instructions.add(new Rectangle(GREEN, 0, 0, 225, 150));
		instructions.add(new Rectangle(GREEN, 250, 0, 475, 150));
		instructions.add(new Rectangle(GREEN, 0, 200, 225, 300));
		instructions.add(new Rectangle(GREEN, 250, 200, 475, 300));

		// lower left
		instructions.add(new Rectangle(RED, 0, 230, 85, 270));
		// Each quadrant mirrors its pads around a centre line, e.g. the lower-left pads span x
		// 0..85 and 140..225 around x = 112.5.
		instructions.add(new Rectangle(RED, 140, 230, 225, 270));
		{
			// Three-point trace from the left pad at (75, 250) to (100, 250) and up to the area
			// edge at y = 200; addCircles marks only the corner point (100, 250).
			final float[] xs = {75, 100, 100}, ys = {250, 250, 200};
			instructions.add(new Polyline(RED, 10, xs, ys));
			addCircles(instructions, xs, ys, RED);
		}
		{
			final float[] xs = {125, 125, 150}, ys = {200, 250, 250};
			instructions.add(new Polyline(RED, 10, xs, ys));
			addCircles(instructions, xs, ys, RED);
		}
		// The part is centred at x = 112.5, half way between the inner trace ends at x = 100 and x
		// = 125.
		addCapacitorSymbol(instructions, 112.5f, 250);

		// lower right
		instructions.add(new Rectangle(RED, 250, 230, 335, 270));
		instructions.add(new Rectangle(RED, 390, 230, 475, 270));
		// Green strip drawn over the pads in the lower-right quadrant, before the grey blocks and
		// the outline that follow, so those appear above it.
		instructions.add(new Rectangle(GREEN, 308, 240, 417, 260));
		{
			final float[] xs = {325, 350, 350}, ys = {250, 250, 200};
			instructions.add(new Polyline(RED, 10, xs, ys));
			addCircles(instructions, xs, ys, RED);
		}
		{
			final float[] xs = {375, 375, 400}, ys = {200, 250, 250};
			instructions.add(new Polyline(RED, 10, xs, ys));
			addCircles(instructions, xs, ys, RED);
		}
		// Three grey bands at each end, 10 units high with 5-unit gaps between them, fill y
		// 230..270, the same height as the red pads.
		instructions.add(new Rectangle(GREY, 312.5f, 230, 337.5f, 240));
		instructions.add(new Rectangle(GREY, 312.5f, 245, 337.5f, 255));
		instructions.add(new Rectangle(GREY, 312.5f, 260, 337.5f, 270));
		instructions.add(new Rectangle(GREY, 387.5f, 230, 412.5f, 240));
		instructions.add(new Rectangle(GREY, 387.5f, 245, 412.5f, 255));
		instructions.add(new Rectangle(GREY, 387.5f, 260, 412.5f, 270));
		instructions.add(new Rectangle(0, -16777216, 3, 325, 230, 400, 270));

		// upper left
		instructions.add(new Rectangle(RED, 0, 25, 85, 125));
		// The upper quadrants use 100-unit-tall pads (y 25..125), tall enough for two parts
		// stacked at y = 50 and y = 100.
		instructions.add(new Rectangle(RED, 140, 25, 225, 125));
		{
			final float[] xs = {75, 100, 100}, ys = {50, 50, 0};
			instructions.add(new Polyline(RED, 10, xs, ys));
			addCircles(instructions, xs, ys, RED);
		}
		{
			final float[] xs = {125, 125, 150}, ys = {0, 50, 50};
			instructions.add(new Polyline(RED, 10, xs, ys));
			addCircles(instructions, xs, ys, RED);
		}
		addCapacitorSymbol(instructions, 112.5f, 50);
		addCapacitorSymbol(instructions, 112.5f, 100);

		// upper right
		instructions.add(new Rectangle(RED, 250, 0, 335, 125));
		// The right-hand pads in the upper-right quadrant are offset by 25 units (one spans y
		// 0..125, the other y 25..150), unlike the symmetric upper-left pads.
		instructions.add(new Rectangle(RED, 390, 25, 475, 150));
		{
			final float[] xs = {325, 350, 350}, ys = {50, 50, 0};
			instructions.add(new Polyline(RED, 10, xs, ys));
			addCircles(instructions, xs, ys, RED);
		}
		{
			final float[] xs = {375, 375, 400}, ys = {0, 50, 50};
			instructions.add(new Polyline(RED, 10, xs, ys));
			addCircles(instructions, xs, ys, RED);
		}
		addCapacitorSymbol(instructions, 362.5f, 50);
		addCapacitorSymbol(instructions, 362.5f, 100);

		// Both arrows are vertical and 75 units long: x = 275 from y 25 to 100, and x = 450 from y
		// 50 to 125.
		instructions.add(
			new ArrowLine(NAVY, 3, new float[]{275, 275}, new float[]{25, 100}).setArrows(0, 2));
		instructions.add(
			new ArrowLine(NAVY, 3, new float[]{450, 450}, new float[]{50, 125}).setArrows(0, 2));
		return (instructions);
	}

	// marks the inner points of a polyline with small circles
	private static
	void addCircles(ArrayList instructions, final float[] x, final float[] y,int color)
	{
		// Starts at 1 and stops before the last index, so a polyline with fewer than three points
		// gets no circles at all; the three-point traces above each get one.
		for (int i = 1; i < (x.length - 1); i++)
		{
			addCircle(instructions, x[i], y[i],color);
		}
	}

	private static
	void addCircle(ArrayList instructions, final float cx, final float cy,int color)
	{
		// Each circle has radius 2.5 and a full 0 to 360 degree sweep.
		final float R=2.5f;
		instructions.add(new Ellipse(cx,cy, R,0,360,color,5f));
	}

	/**
	 * Draws a part centred on (x, y): two grey end blocks 25 wide and 40 tall at each end of a
	 * 100-unit span, plus an outlined body overlapping both blocks.
	 */
	private static
	void addCapacitorSymbol(ArrayList instructions, float x, float y)
	{
		// With x = 112.5 and y = 250 the outer edges land at 62.5 and 162.5 and the vertical
		// extent is 230..270, matching the red pad height.
		final float dx = 50, dy = 20,gap=25,RR=3;
		// Left block spans x - 50 to x - 25, e.g. 62.5..87.5 for x = 112.5.
		instructions.add(new Rectangle(-4805208,x - dx, y - dy, (x - dx + gap), y + dy));
		instructions.add(new Rectangle(-4805208,(x + dx - gap), y - dy, x + dx, y + dy));
		// Body spans from x - 37.5 to x + 37.5 (half the gap inside each block), e.g. 75..150 for
		// x = 112.5, so it covers the inner half of both end blocks.
		instructions.add(new Rectangle(0,-16777216, RR, (x - dx + gap/2), y - dy, (x + dx - gap/2), y + dy));
	}

	/**
	 * Passes the same factor to interpolateBezier for the x and y arrays separately, so both
	 * smoothed arrays are built the same way before becoming one polyline.
	 */
	private static
	void addScaledPolyline(ArrayList instructions, int color, int factor, float[] x, float[] y)
	{
		instructions.add(new Polyline(color, UnitFormatter.interpolateBezier(factor, x), UnitFormatter.interpolateBezier(factor, y)));
	}

	/**
	 * Draws a 500 × 500 grid with percent and angle labels, then adds one highlighted curve for
	 * each bit set in display: bits 0x01..0x08 for 1B, 3B, 4B and 5B, 0x10..0x40 for 15A, 25A and
	 * 10A, and 0x80..0x200 for the mirrored 15C, 25C and 10C curves.
	 */
	private static
	ArrayList buildTaperSchematic(int display)
	{
		// The grid and labels are added first so the highlighted curves drawn later appear on top.
		final ArrayList schematic = new ArrayList(64);
		{ // plot grid
			// GX is the grid spacing in drawing units and TX the label step; 10 steps of 50 units
			// cover 0 to 100 percent on each axis.
			final float X0 = 100, Y0 = 50, X1 = 600, Y1 = 550,GX=50,TX=10;

			// plot area border
			schematic.add(new Polyline(SchematicElement.GRID, 0.1f, new float[]{X0, X0, X1, X1, X0},
				new float[]{Y0, Y1, Y1, Y0, Y0}));
			{
				// Starts one step inside the border and stops before X1, so only the nine interior
				// lines are drawn (x = 150..550); the border above supplies the outer edges.
				for (float x = X0 + GX; x < X1; x += GX)
				{
					schematic.add(new Polyline(SchematicElement.GRID, 0.1f, new float[]{x, x}, new float[]{Y0, Y1}));
				}
				for (float y = Y0 + GX; y < Y1; y += GX)
				{
					schematic.add(new Polyline(SchematicElement.GRID, 0.1f, new float[]{X0, X1}, new float[]{y, y}));
				}
			}

			// Eleven labels from y = 50 to 550 inclusive, going 0 %, 10 %, ... 100 %; the float
			// steps are whole numbers, so the final y = 550 is reached exactly.
			for (float y = Y0,currentPercent=0; y <= Y1; y += GX, currentPercent+= TX)
			{
				schematic.add(new TextLabel(X0 - 10, y, UnitFormatter.formatPercent(currentPercent),9));
			}
			// Counts in tens along x; each tick gets a percent label from this value and an angle
			// label from three times it, so x = 600 (value 100) is labelled 100 % and 300 degrees.
			double degreesTimes10 = 0;
			for (float x = X0; x <= X1; x += GX, degreesTimes10 += TX)
			{
				final String percentText = UnitFormatter.formatPercent(degreesTimes10);
				schematic.add(new TextLabel(x, Y0 / 2, percentText, 2));
				schematic.add(new TextLabel(x, 0, UnitFormatter.formatDegrees(degreesTimes10 * 3),
					2));
			}
		}

		// Curve points are percent values; scaling by 5 and shifting x by 100 and y by 50 maps (0,
		// 0) to the lower-left grid corner (100, 50) and (100, 100) to (600, 550).
		if ((display & 0x01) != 0) // show 1B taper characteristic
		{
			// Every non-mirrored curve uses the same shift and scale, which must match X0, Y0 and
			// the grid size 500 / 100 = 5 above, or the curves leave the grid.
			final float POS_X = 100, POS_Y = 50,SCALE=5;
			schematic.add(new Polyline(SchematicElement.HIGHLIGHT, scaleAndShift(xs1B, POS_X, SCALE), scaleAndShift(ys1B,
				POS_Y, SCALE)));
			schematic.add(new TextLabel(230, 175, "1B",1));
		}
		if ((display & 0x02) != 0) // show 3B taper characteristic
		{
			final float POS_X = 100, POS_Y = 50,SCALE=5;
			schematic.add(
				new Polyline(SchematicElement.HIGHLIGHT, scaleAndShift(xs3B, POS_X, SCALE), scaleAndShift(ys3B, POS_Y, SCALE)));
			schematic.add(new TextLabel(430, 425, "3B",1));
		}
		if ((display & 0x04) != 0) // show 4B taper characteristic
		{
			final float POS_X = 100, POS_Y = 50,SCALE=5;
			schematic.add(
				new Polyline(SchematicElement.HIGHLIGHT, scaleAndShift(xs4B, POS_X, SCALE), scaleAndShift(ys4B, POS_Y, SCALE)));
			schematic.add(new TextLabel(362.5f, 425, "4B",1));
		}
		if ((display & 0x08) != 0) // show 5B taper characteristic
		{
			final float POS_X = 100, POS_Y = 50,SCALE=5;
			schematic.add(
				new Polyline(SchematicElement.HIGHLIGHT, scaleAndShift(xs5B, POS_X, SCALE), scaleAndShift(ys5B, POS_Y, SCALE)));
			schematic.add(new TextLabel(412.5f, 462.5f, "5B",1));
		}
		if ((display & 0x10) != 0) // show 15A taper characteristic
		{
			final float POS_X = 100, POS_Y = 50,SCALE=5;
			schematic.add(
				new Polyline(SchematicElement.HIGHLIGHT, scaleAndShift(xs15A, POS_X, SCALE), scaleAndShift(ys15A, POS_Y, SCALE)));
			schematic.add(new TextLabel(455, 225, "15A"));
		}
		if ((display & 0x20) != 0) // show 25A taper characteristic
		{
			final float POS_X = 100, POS_Y = 50,SCALE=5;
			schematic.add(
				new Polyline(SchematicElement.HIGHLIGHT, scaleAndShift(xs25A, POS_X, SCALE), scaleAndShift(ys25A, POS_Y, SCALE)));
			schematic.add(new TextLabel(400, 255, "25A",1));
		}
		if ((display & 0x40) != 0) // show 10A taper characteristic
		{
			final float POS_X = 100, POS_Y = 50,SCALE=5;
			schematic.add(
				new Polyline(SchematicElement.HIGHLIGHT, scaleAndShift(xs10A, POS_X, SCALE), scaleAndShift(ys10A, POS_Y, SCALE)));
			schematic.add(new TextLabel(300, 62.5f, "10A"));
		}
		// The C curves reuse the A data mirrored: a point (x, y) becomes (600 - 5x, 50 + 5y), e.g.
		// the 15A point (20, 2) lands at (500, 60).
		if ((display & 0x80) != 0) // show 15C taper characteristic
		{
			final float POS_X = 600, POS_Y = 50,SCALE=5;
			// x and y are both read back to front so each point keeps its own x and y; only x is
			// reflected, through reverseOffsetScale about 600.
			schematic.add(
				new Polyline(SchematicElement.HIGHLIGHT, reverseOffsetScale(xs15A, POS_X, SCALE), reverseScaleAndShift(ys15A, POS_Y,
					SCALE)));
			schematic.add(new TextLabel(225, 262.5f, "15C",1));
		}
		if ((display & 0x100) != 0) // show 25C taper characteristic
		{
			final float POS_X = 600, POS_Y = 50,SCALE=5;
			schematic.add(
				new Polyline(SchematicElement.HIGHLIGHT, reverseOffsetScale(xs25A, POS_X, SCALE), reverseScaleAndShift(ys25A, POS_Y,
					SCALE)));
			schematic.add(new TextLabel(262.5f, 325, "25C"));
		}
		if ((display & 0x200) != 0) // show 10C taper characteristic
		{
			final float POS_X = 600, POS_Y = 50,SCALE=5;
			schematic.add(
				new Polyline(SchematicElement.HIGHLIGHT, reverseOffsetScale(xs10A, POS_X, SCALE), reverseScaleAndShift(ys10A, POS_Y,
					SCALE)));
			schematic.add(new TextLabel(390, 62.5f, "10C",1));
		}
		// Axis caption centred at x = 350, the middle of the 100..600 plot width, below the angle
		// labels.
		schematic.add(new TextLabel(350, -25, TheApp.getStringById(R.string.NoteTxtRotation), 2));
		return (schematic);
	}

	/**
	 * Builds a caption at y = 10 and a three-column table of code letters and digits; shorter
	 * columns are padded with null cells so every row keeps three cells.
	 */
	private static
	ArrayList buildCapCodes()
	{
		final float COL1 = 0;

		final ArrayList data = new ArrayList(1);
		data.add(new TextLabel(COL1, 10, TheApp.getStringById(R.string.NoteCapCodes)));

		// The header names minimum temperature, maximum temperature and capacitance change, and
		// every row below fills those columns in that order.
		final Table.TableBuilder tb = new Table.TableBuilder(COL1, 0, 4, 1, 0).addRow(
			new String[]
				{TheApp.getStringById(R.string.NoteTxtHdrMinTemp), TheApp.getStringById(R.string.NoteTxtHdrMaxTemp),
					TheApp.getStringById(R.string.NoteTxtHdrCapChange)});

		// The first three rows fill all three columns; after that the minimum-temperature column
		// is empty.
		tb.addRow(new String[]{"X = " + UnitFormatter.formatCelsius(-55),
			"2 = " + UnitFormatter.formatCelsius(45), "A = \u00b1" + UnitFormatter.formatPercent(1)});
		tb.addRow(new String[]{"Y = " + UnitFormatter.formatCelsius(-30),
			"4 = " + UnitFormatter.formatCelsius(65), "B = \u00b1" + UnitFormatter.formatPercent(1.5d)});
		tb.addRow(new String[]{"Z = " + UnitFormatter.formatCelsius(10),
			"5 = " + UnitFormatter.formatCelsius(85), "C = \u00b1" + UnitFormatter.formatPercent(2.2d)});
		// A null cell leaves that column empty in this row while the others continue.
		tb.addRow(new String[]{null,
			"6 = " + UnitFormatter.formatCelsius(105), "D = \u00b1" + UnitFormatter.formatPercent(3.3d)});
		tb.addRow(new String[]{null,
			"7 = " + UnitFormatter.formatCelsius(125), "E = \u00b1" + UnitFormatter.formatPercent(4.7d)});
		tb.addRow(new String[]{null,
			"8 = " + UnitFormatter.formatCelsius(150), "F = \u00b1" + UnitFormatter.formatPercent(7.5d)});
		tb.addRow(new String[]{null,
			"9 = " + UnitFormatter.formatCelsius(200), "P = \u00b1" + UnitFormatter.formatPercent(10)});
		// Only the capacitance-change column continues past the 9 = 200 row.
		tb.addRow(new String[]{null, null, "R = \u00b1" + UnitFormatter.formatPercent(15)});
		tb.addRow(new String[]{null, null, "S = \u00b1" + UnitFormatter.formatPercent(22)});
		// Asymmetric tolerances use formatSignedPercent for both limits, joined by an ellipsis,
		// e.g. T gives a negative lower limit and a positive upper limit.
		tb.addRow(new String[]{null, null, String
			.format("T = %s \u2026 %s", UnitFormatter.formatSignedPercent(-33), UnitFormatter.formatSignedPercent(22))});
		tb.addRow(new String[]{null, null, String
			.format("U = %s \u2026 %s", UnitFormatter.formatSignedPercent(-56), UnitFormatter.formatSignedPercent(22))});
		tb.addRow(new String[]{null, null, String
			.format("V = %s \u2026 %s", UnitFormatter.formatSignedPercent(-82), UnitFormatter.formatSignedPercent(22))});
		data.add(tb.build());
		return (data);
	}

	/**
	 * Draws a mains-side diagram (transformer, one capacitor across the two lines and one to
	 * ground) above two tables describing the X and Y subclasses.
	 */
	private static
	ArrayList buildSafetyCapSchematic()
	{
		final ArrayList safetyCaps = new ArrayList(16);

		// Transformer sits at x 350; the line wires below end at x 325 and restart at x 425, so
		// they meet its sides.
		safetyCaps.add(new Component(350, 675, SchematicElement.TRANSFORMER, "T1", 60, -50, 0, 0));

		// X-cap and Y-cap symbols
		safetyCaps.add(new Component(150, 650, SchematicElement.CAPACITOR_VERTICAL, "X",
			10, 0, TheApp.getStringById(R.string.NoteTxtRiskFire), 10, -40));
		safetyCaps.add(new Component(150, 550, SchematicElement.CAPACITOR_VERTICAL, "Y",
			10, 0, TheApp.getStringById(R.string.NoteTxtRiskShock), 10, -40));

		// Ground is placed at y = 500, directly below the Y capacitor at y = 550 on the same x =
		// 150.
		safetyCaps.add(new Component(150, 500, SchematicElement.GROUND));

		// wires
		safetyCaps.add(new Polyline(new float[]{50, 325}, new float[]{675, 675}));
		safetyCaps.add(new Polyline(new float[]{50, 325}, new float[]{575, 575}));
		safetyCaps.add(new Polyline(new float[]{150, 150}, new float[]{575, 600}));
		safetyCaps.add(new Polyline(new float[]{425, 500}, new float[]{675, 675}));
		safetyCaps.add(new Polyline(new float[]{425, 500}, new float[]{575, 575}));

		// wire junction
		safetyCaps.add(new Junction(150, 575));
		// Junction dots at (150, 575) and (150, 675) mark where the vertical capacitor branch at x
		// = 150 meets the two horizontal line wires.
		safetyCaps.add(new Junction(150, 675));

		// text labels
		safetyCaps.add(new TextLabel(40, 675, "L", 9));
		safetyCaps.add(new TextLabel(40, 575, "N", 9));

		// class X table
		safetyCaps.add(new TextLabel(275, 425, TheApp.getStringById(R.string.NoteTxtHdrClassX), 2));
		// Each table is built inline from a header row plus one row per subclass, with its title
		// label 10 units above at the same x.
		safetyCaps.add(new Table.TableBuilder(275, 415, 6, 1, 1).addRow(
			new String[]
				{TheApp.getStringById(R.string.NoteTxtSubclass), TheApp.getStringById(R.string.NoteTxtPeakImpVolt),
					TheApp.getStringById(R.string.NoteTxtPeakImpTest)}).
			addRow(new String[]{"X1", TheApp.getStringById(R.string.NoteTxtServiceX1),
				TheApp.getStringById(R.string.NoteTxtPulseX1)}).
			addRow(new String[]{"X2", TheApp.getStringById(R.string.NoteTxtServiceX2),
				TheApp.getStringById(R.string.NoteTxtPulseX2)}).build());

		// class Y table
		safetyCaps.add(new TextLabel(275, 225, TheApp.getStringById(R.string.NoteTxtHdrClassY), 2));
		// The class Y table starts 200 units below the class X table so the two do not overlap.
		safetyCaps.add(new Table.TableBuilder(275, 215, 6, 1, 1).addRow(
			new String[]
				{TheApp.getStringById(R.string.NoteTxtSubclass), TheApp.getStringById(R.string.NoteTxtPeakImpVolt),
					TheApp.getStringById(R.string.NoteTxtPeakImpTest)}).
			addRow(new String[]{"Y1", TheApp.getStringById(R.string.NoteTxtServiceY1),
				TheApp.getStringById(R.string.NoteTxtPulseY1)}).
			addRow(new String[]{"Y2", TheApp.getStringById(R.string.NoteTxtServiceY2),
				TheApp.getStringById(R.string.NoteTxtPulseY2)}).
			addRow(new String[]{"Y4", TheApp.getStringById(R.string.NoteTxtServiceY4),
				TheApp.getStringById(R.string.NoteTxtPulseY4)}).build());

		return (safetyCaps);
	}

	/**
	 * Draws two sets of axes with transfer curves and then groups of FET symbols; three symbols
	 * are built here from element arrays and the rest use predefined symbols from
	 * SchematicElement.
	 */
	private static
	ArrayList buildFetSchematic()
	{
		// BODY has the same value as WIRE, so the body strokes in the symbol arrays draw in the
		// same style as the wires.
		final int WIRE = SchematicElement.WIRE,BODY=SchematicElement.WIRE;
		// Element coordinates are relative to the symbol origin; the Component that uses the array
		// supplies the position.
		final SchematicElement[] mosfet_n =
			new SchematicElement[]{new Polyline(WIRE, new float[]{25, 25}, new float[]{-25, 0}),
				new Polyline(WIRE, new float[]{25, 25}, new float[]{50, 75}),
				new Polyline(WIRE, new float[]{-25, -5}, new float[]{0, 0}),
				new Polyline(BODY, new float[]{-5, -5}, new float[]{0, 50}),
				new Polyline(BODY, new float[]{5, 5}, new float[]{-10, 60}),
				new Polyline(BODY, new float[]{5, 25}, new float[]{0, 0}),
				new DashedLine(BODY, BODY, 0.1f, new float[]{25, 15, 15}, new float[]{0, -5, 5}),
				new Polyline(BODY, new float[]{5, 25}, new float[]{50, 50}),

				new TextLabel(35, -25, TheApp.getStringById(R.string.NoteFETSource)),
				new TextLabel(-25, 10, TheApp.getStringById(R.string.NoteFETGate)),
				new TextLabel(35, 60, TheApp.getStringById(R.string.NoteFETDrain))};

		// Identical to mosfet_n except that the dashed line starts at x = 5 instead of x = 25.
		final SchematicElement[] mosfet_p =
			new SchematicElement[]{new Polyline(WIRE, new float[]{25, 25}, new float[]{-25, 0}),
				new Polyline(WIRE, new float[]{25, 25}, new float[]{50, 75}),
				new Polyline(WIRE, new float[]{-25, -5}, new float[]{0, 0}),
				new Polyline(BODY, new float[]{-5, -5}, new float[]{0, 50}),
				new Polyline(BODY, new float[]{5, 5}, new float[]{-10, 60}),
				new Polyline(BODY, new float[]{5, 25}, new float[]{0, 0}),
				new DashedLine(BODY, BODY, 0.1f, new float[]{5, 15, 15}, new float[]{0, -5, 5}),
				new Polyline(BODY, new float[]{5, 25}, new float[]{50, 50}),

				new TextLabel(35, -25, TheApp.getStringById(R.string.NoteFETSource)),
				new TextLabel(-25, 10, TheApp.getStringById(R.string.NoteFETGate)),
				new TextLabel(35, 60, TheApp.getStringById(R.string.NoteFETDrain))};

		// Adds a horizontal body line at y = 25 and moves the dashed line to that height, unlike
		// the other two arrays.
		final SchematicElement[] mosfet_n2 =
			new SchematicElement[]{new Polyline(WIRE, new float[]{25, 25}, new float[]{-25, 0}),
				new Polyline(WIRE, new float[]{25, 25}, new float[]{50, 75}),
				new Polyline(WIRE, new float[]{-25, -5}, new float[]{0, 0}),
				new Polyline(BODY, new float[]{-5, -5}, new float[]{0, 50}),
				new Polyline(BODY, new float[]{5, 5}, new float[]{-10, 60}),
				new Polyline(BODY, new float[]{5, 25}, new float[]{0, 0}),
				new Polyline(BODY, new float[]{5, 25}, new float[]{25, 25}),
				new DashedLine(BODY, BODY, 0.1f, new float[]{5, 15, 15}, new float[]{25, 20, 30}),
				new Polyline(BODY, new float[]{5, 25}, new float[]{50, 50}),

				new TextLabel(35, -25, TheApp.getStringById(R.string.NoteFETSource)),
				new TextLabel(-25, 10, TheApp.getStringById(R.string.NoteFETGate)),
				new TextLabel(35, 60, TheApp.getStringById(R.string.NoteFETDrain))};

		// The left and right axes are drawn 300 units apart, so each curve, tick and limit marker
		// on the right repeats its left counterpart shifted by 300.
		final int GRID = SchematicElement.GRID;
		final ArrayList schematic = new ArrayList(16);

		// left axes with ticks
		schematic.add(new ArrowLine(GRID, new float[]{25, 225}, new float[]{50, 50}).setArrows(0, 2));
		schematic.add(new ArrowLine(GRID, new float[]{125, 125}, new float[]{50, 200}).setArrows(0, 2));
		// Ticks every 25 units from x = 25 to 200; the loop stops before 225, where the arrowhead
		// ends the axis.
		for (float x = 25; x < 225; x += 25)
		{
			schematic.add(new Polyline(GRID, 0.1f, new float[]{x, x}, new float[]{45, 50}));
		}
		for (float y = 50; y < 200; y += 25)
		{
			schematic.add(new Polyline(GRID, 0.1f, new float[]{120, 130}, new float[]{y, y}));
		}

		// right axes with ticks
		schematic.add(new ArrowLine(GRID, new float[]{325, 525}, new float[]{50, 50}).setArrows(0, 2));
		schematic.add(new ArrowLine(GRID, new float[]{425, 425}, new float[]{50, 200}).setArrows(0, 2));
		for (float x = 325; x < 525; x += 25)
		{
			schematic.add(new Polyline(GRID, 0.1f, new float[]{x, x}, new float[]{45, 50}));
		}
		for (float y = 50; y < 200; y += 25)
		{
			schematic.add(new Polyline(GRID, 0.1f, new float[]{420, 430}, new float[]{y, y}));
		}

		// limit marker lines
		schematic.add(new Polyline(GRID, 0.1f, new float[]{135, 135}, new float[]{40, 175}));
		schematic.add(new Polyline(GRID, 0.1f, new float[]{415, 415}, new float[]{40, 175}));
		schematic.add(new TextLabel(135, 185, "+" + TheApp.getStringById(R.string.NoteFETId)));
		schematic.add(new TextLabel(435, 185, "\u2212" + TheApp.getStringById(R.string.NoteFETId)));

		schematic.add(new TextLabel(25, 25, "\u2212"));
		schematic.add(new TextLabel(325, 25, "\u2212"));

		// The first caption sits at (225, 65) and the second at (525, 25), so they are not mirror
		// copies of each other.
		schematic.add(new TextLabel(225, 65, TheApp.getStringById(R.string.NoteFETVgs) + "+", 1));
		schematic.add(new TextLabel(525, 25, TheApp.getStringById(R.string.NoteFETVgs) + "+", 1));

		schematic.add(new TextLabel(135, 25, TheApp.getStringById(R.string.NoteFETLimit), 2));
		schematic.add(new TextLabel(415, 25, TheApp.getStringById(R.string.NoteFETLimit), 2));
		schematic.add(new TextLabel(115, 0, TheApp.getStringById(R.string.NoteFETDepletion), 1));
		schematic.add(new TextLabel(135, 0, TheApp.getStringById(R.string.NoteFETEnhancement)));
		schematic.add(new TextLabel(415, 0, TheApp.getStringById(R.string.NoteFETEnhancement), 1));
		schematic.add(new TextLabel(435, 0, TheApp.getStringById(R.string.NoteFETDepletion)));

		// curves:
		addScaledPolyline(schematic, SchematicElement.HIGHLIGHT, 10, new float[]{35, 35, 200}, new float[]{50, 175, 175});
		// Each curve is smoothed from three control points; on the left the curves rise from the
		// horizontal axis, and on the right they are reflected about the vertical axis.
		addScaledPolyline(schematic, SchematicElement.HIGHLIGHT, 10, new float[]{140, 140, 225}, new float[]{50, 150, 175});
		addScaledPolyline(schematic, SchematicElement.HIGHLIGHT, 10, new float[]{415, 500, 500}, new float[]{175, 150, 50});
		addScaledPolyline(schematic, SchematicElement.HIGHLIGHT, 10, new float[]{325, 410, 410}, new float[]{175, 150, 50});

		// n-type enhancement mode devices:
		schematic.add(new Component(125, -475, mosfet_n, TheApp.getStringById(R.string.NoteFETEnhancement), 35, 30,
			TheApp.getStringById(R.string.LblFETn), 35, 5));
		// The custom symbol at y = -475 and the library NMOS symbol at y = -350 share the same
		// captions, so the two drawings appear side by side for comparison.
		schematic.add(new Component(125, -350, SchematicElement.NMOS,
			TheApp.getStringById(R.string.NoteFETEnhancement), 35, 30,
			TheApp.getStringById(R.string.LblFETn), 35, 5));
		// Terminal labels are placed explicitly for the library symbols, whereas the custom arrays
		// carry their own labels inside the symbol.
		schematic.add(new TextLabel(160, -375, TheApp.getStringById(R.string.NoteFETSource)));
		schematic.add(new TextLabel(100, -340, TheApp.getStringById(R.string.NoteFETGate)));
		schematic.add(new TextLabel(160, -290, TheApp.getStringById(R.string.NoteFETDrain)));

		// n-type depletion mode (normally on):
		schematic.add(new Component(125, -225, mosfet_n2, TheApp.getStringById(R.string.NoteFETDepletion), 35, 30,
			TheApp.getStringById(R.string.LblFETn), 35, 5));
		// Depletion devices are placed at y = -225 and -100, continuing the 125-unit vertical
		// spacing.
		schematic.add(new Component(125, -100, SchematicElement.NJFET,
			TheApp.getStringById(R.string.NoteFETDepletion), 35, 30,
			TheApp.getStringById(R.string.LblFETnj), 35, 5));
		schematic.add(new TextLabel(160, -125, TheApp.getStringById(R.string.NoteFETSource)));
		schematic.add(new TextLabel(100, -90, TheApp.getStringById(R.string.NoteFETGate)));
		schematic.add(new TextLabel(160, -40, TheApp.getStringById(R.string.NoteFETDrain)));

		// p-type enhancement mode devices:
		schematic.add(new Component(375, -475, mosfet_p, TheApp.getStringById(R.string.NoteFETEnhancement), 35, 30,
			TheApp.getStringById(R.string.LblFETp), 35, 5));
		schematic.add(new Component(375, -350, SchematicElement.PMOS,
			TheApp.getStringById(R.string.NoteFETEnhancement), 35, 30,
			TheApp.getStringById(R.string.LblFETp), 35, 5));
		schematic.add(new TextLabel(410, -375, TheApp.getStringById(R.string.NoteFETSource)));
		schematic.add(new TextLabel(350, -340, TheApp.getStringById(R.string.NoteFETGate)));
		schematic.add(new TextLabel(410, -290, TheApp.getStringById(R.string.NoteFETDrain)));

		// p-type depletion (normally on) mode devices:
		schematic.add(new Component(375, -100, SchematicElement.PJFET,
			TheApp.getStringById(R.string.NoteFETDepletion), 35, 30,
			TheApp.getStringById(R.string.LblFETpj), 35, 5));
		schematic.add(new TextLabel(410, -125, TheApp.getStringById(R.string.NoteFETSource)));
		schematic.add(new TextLabel(350, -90, TheApp.getStringById(R.string.NoteFETGate)));
		schematic.add(new TextLabel(410, -40, TheApp.getStringById(R.string.NoteFETDrain)));
		return (schematic);
	}

	/**
	 * Builds five switch symbols stacked vertically, each a Component made from a local element
	 * array with a designator and a caption.
	 */
	private static
	ArrayList buildSwitchSchematic()
	{
		// All switch parts use the WIRE style, so every contact, lever and lead is drawn the same
		// way.
		final int WIRE = SchematicElement.WIRE;
		// Common frame of every array: a lead from x = -25 to 0, a lead from 25 to 50, and open
		// contact circles of radius 5 at x = 0 and x = 25.
		final SchematicElement[] pushButtonOn =
			{new Polyline(WIRE, new float[]{-25, 0}, new float[]{0, 0}),
				new Polyline(WIRE, new float[]{25, 50}, new float[]{0, 0}),
				new Ellipse(0, 0, 5, 0, 360, WIRE), new Ellipse(25, 0, 5, 0, 360, WIRE),
				new Polyline(WIRE, new float[]{0, 25}, new float[]{15, 15}),
				new Polyline(WIRE, new float[]{12.5f, 12.5f}, new float[]{15, 20})};
		// Differs from pushButtonOn only in the actuator: the bar sits at y = -7 and the stem runs
		// from -7 up to 10.
		final SchematicElement[] pushButtonOff =
			{new Polyline(WIRE, new float[]{-25, 0}, new float[]{0, 0}),
				new Polyline(WIRE, new float[]{25, 50}, new float[]{0, 0}),
				new Ellipse(0, 0, 5, 0, 360, WIRE), new Ellipse(25, 0, 5, 0, 360, WIRE),
				new Polyline(WIRE, new float[]{0, 25}, new float[]{-7, -7}),
				new Polyline(WIRE, new float[]{12.5f, 12.5f}, new float[]{-7, 10})};
		// The lever runs from the contact at (0, 0) to (25, 15), above the second contact at (25,
		// 0).
		final SchematicElement[] switchOn =
			{new Polyline(WIRE, new float[]{-25, 0}, new float[]{0, 0}),
				new Polyline(WIRE, new float[]{25, 50}, new float[]{0, 0}),
				new Ellipse(0, 0, 5, 0, 360, WIRE), new Ellipse(25, 0, 5, 0, 360, WIRE),
				new Polyline(WIRE, new float[]{0, 25}, new float[]{0, 15})};
		// Two output contacts at y = +25 and y = -25, with the lever pointing toward the upper
		// one.
		final SchematicElement[] switchToggle =
			{new Polyline(WIRE, new float[]{-25, 0}, new float[]{0, 0}),
				new Polyline(WIRE, new float[]{25, 50}, new float[]{25, 25}),
				new Polyline(WIRE, new float[]{25, 50}, new float[]{-25, -25}),
				new Ellipse(0, 0, 5, 0, 360, WIRE), new Ellipse(25, 25, 5, 0, 360, WIRE),
				new Ellipse(25, -25, 5, 0, 360, WIRE),
				new Polyline(WIRE, new float[]{0, 25}, new float[]{0, 15})};
		// Same contacts as switchToggle but the lever ends at (25, 0), half way between them.
		final SchematicElement[] switchCentered =
			{new Polyline(WIRE, new float[]{-25, 0}, new float[]{0, 0}),
				new Polyline(WIRE, new float[]{25, 50}, new float[]{25, 25}),
				new Polyline(WIRE, new float[]{25, 50}, new float[]{-25, -25}),
				new Ellipse(0, 0, 5, 0, 360, WIRE), new Ellipse(25, 25, 5, 0, 360, WIRE),
				new Ellipse(25, -25, 5, 0, 360, WIRE),
				new Polyline(WIRE, new float[]{0, 25}, new float[]{0, 0})};

		// Rows are GAP = 75 apart, so S1 to S4 land at y = 0, -75, -150 and -225.
		final float X = 100, Y = 0, GAP = 75;
		final ArrayList schematic = new ArrayList(8);

		// The caption offset of -25 under the symbol fits the single-contact symbols; S4 and S5
		// use -50 because their lower contact reaches y = -25.
		schematic.add(new Component(X, Y, pushButtonOn, "S1",
			-25, 10, TheApp.getStringById(R.string.NoteSwPBMomOn), 12.5f, -25, 2));
		schematic.add(new Component(X, Y - GAP, pushButtonOff, "S2",
			-25, 10, TheApp.getStringById(R.string.NoteSwPBMomOff), 12.5f, -25, 2));
		schematic.add(new Component(X, Y - 2 * GAP, switchOn, "S3",
			-25, 10, TheApp.getStringById(R.string.NoteSwSwOn), 12.5f, -25, 2));
		schematic.add(new Component(X, Y - 3 * GAP, switchToggle, "S4",
			-25, 10, TheApp.getStringById(R.string.NoteSwSwToggle), 12.5f, -50, 2));
		// Placed at y = -325, 100 units below S4 instead of one GAP.
		schematic.add(new Component(X, -325, switchCentered, "S5",
			-25, 10, TheApp.getStringById(R.string.NoteSwSwCentered), 12.5f, -50, 2));

		return (schematic);
	}

	// ferrite bead impedance plot and its equivalent circuit
	private
	ArrayList buildFerriteBeadSchematic()
	{
		// Fills the chart with a 200-point log-spaced impedance sweep from 1 MHz to 1 GHz plus
		// markers and a legend, then returns the equivalent-circuit drawing; impedanceView must
		// already exist.
		final ArrayList bodePlot = new ArrayList(200);
		{
			final double LOG2 = Math.log(2d);
			// Both limits are converted to base-2 logarithms so equal steps in index give equal
			// frequency ratios; log2(1e6) ≈ 19.93 and log2(1e9) ≈ 29.90.
			final double upper = Math.log(1e9d) / LOG2, lower = Math.log(1e6d) / LOG2;
			// Dividing by 199 rather than 200 makes index 0 land exactly on 1 MHz and index 199
			// exactly on 1 GHz.
			final double STEP = (upper - lower) / 199d;
			for (int index=0; index<200; index++)
			{
				// Recovers the frequency as 2 to the power of the log value; W2 holds -w² because
				// (jw)² = -w² appears in both polynomials below.
				final double HZ = Math.exp((index * STEP + lower) * LOG2), w = TWO_PI * HZ, W2 = -(w * w);
				// The constants combine the component values labelled in the drawing, e.g. 324.6 =
				// 0.3 × 1082 (Rdc × Rac) and 2.193239968e-15 = 1.208e-06 × 1.678e-12 × 1082 (L1 ×
				// Cp × Rac); divide takes the real and imaginary parts of the divisor.
				final Complex cieq =
					new Complex(6.579719904e-16 * W2 + 324.59999999999997, w * 0.0013074183999999998).
						divide(W2 * 2.193239968e-15 + 1082d, w * 1.208e-06);
				// Each sample holds magnitude, imaginary part and real part in that order, the
				// same order as the three legend entries added below.
				bodePlot.add(new ChartView.Sample(HZ,new double[]{cieq.magnitude(), cieq.getImaginary(), cieq.getReal()}));
			}
		}
		// two marked frequencies with an arrow between them
		final double root = Math.sqrt(1.8762209205298013);
		// root ≈ 1.37 is smaller than 2.126, so both square roots are real and lowEdge is always
		// below highEdge.
		final double lowEdge = Math.sqrt(2.1262209205298013 - root) / 1.1407726110974027e-08;
		final double highEdge = Math.sqrt(2.1262209205298013 + root) / 1.1407726110974027e-08;
		// resonance of L1 and Cp
		final double pw0 = 1d / (Math.sqrt(2.027024e-18) * TWO_PI);

		// remove old markers, add new ones
		impedanceView.clearAnnotations();
		// The marker sits on plot 1 (the imaginary part); the constant under the square root is L1
		// × Cp, 1.208e-06 × 1.678e-12 = 2.027024e-18.
		impedanceView.addPointMarker(1, pw0, 0, null);
		impedanceView.addVerticalLine(-1, lowEdge);
		impedanceView.addVerticalLine(-1, highEdge);
		// The vertical lines and the arrow use -1 for the plot index, so they are not tied to any
		// of the three curves.
		impedanceView.addArrow(-1 /*no plot*/, lowEdge, 0, highEdge, 0);

		// Legend order must follow the value order stored in each sample.
		impedanceView.addLegend(new String[]
			{TheApp.getStringById(R.string.NoteFBeadImpMag), TheApp.getStringById(R.string.NoteFBeadImpReact),
				TheApp.getStringById(R.string.NoteFBeadImpRes)}, 0);

		// Y logscale
		impedanceView.setData(bodePlot, /*PLOT_COUNT*/3, 1 /*Y */, null,
			0,
			UnitFormatter::formatHertz, UnitFormatter::formatOhms);

		// schematic
		final ArrayList schematic = new ArrayList();
		// frame
		schematic.add(new Polyline(SchematicElement.FRAME, 0.1f, new float[]{10, 10, 340, 340, 10},
			new float[]{10, 250, 250, 10, 10}));
		{
			schematic.add(new Component(75, 100, SchematicElement.RESISTOR, "Rdc",
				0, 20, UnitFormatter.formatResistanceCompact(0.3), 0, -35));
			schematic.add(new Component(200, 150, SchematicElement.CAPACITOR, "Cp",
				-30, 10, UnitFormatter.formatFaradsCompact(1.678e-12), 25, 10));

			schematic.add(new Component(175, 100, SchematicElement.INDUCTOR, "L1",
				0, -25, UnitFormatter.formatHenrysCompact(1.208e-06), 30, -25));
			schematic.add(new Component(200, 50, SchematicElement.RESISTOR, "Rac",
				-20, -35, UnitFormatter.formatResistanceCompact(1082d), 20, -35));

			// wires connect components
			schematic.add(new Polyline(new float[]{0, 50}, new float[]{100, 100}));
			// The two wires at x = 150 and x = 300 tie L1, Cp and Rac together at both ends,
			// forming the parallel section, with junctions at (150, 100) and (300, 100).
			schematic.add(new Polyline(new float[]{175, 150, 150, 175}, new float[]{50, 50, 150, 150}));
			schematic.add(new Polyline(new float[]{275, 300, 300, 250}, new float[]{50, 50, 150, 150}));
			schematic.add(new Polyline(new float[]{300, 350}, new float[]{100, 100}));
			// junctions
			schematic.add(new Junction(150, 100));
			schematic.add(new Junction(300, 100));
		}

		{ // labels
			schematic.add(new TextLabel(175, 225, TheApp.getStringById(R.string.NoteFBeadEq), 2));
			// Caption combines two formatted values with positional format arguments into one
			// centred line under the title.
			schematic.add(new TextLabel(175, 200,
				String.format("%1$s @ %2$s", UnitFormatter.formatResistance(1000d),
				UnitFormatter.formatHertz(100e6)),
				2));
		}
		return (schematic);
	}

	/**
	 * Builds two transformer arrangements (impedance across a winding and impedance in series)
	 * with highlighted Zeq arrows, then five text lines with the scaling formulas.
	 */
	private static
	ArrayList buildImpedanceReflectionSchematic()
	{
		final ArrayList schematic = new ArrayList();
		{ // impedance Z in parallel
			// Upper drawing: the inductor at x = 225 and the wire at x = 250 form the two
			// windings, and Z is connected to the left side through the wires at y 150, 250 and
			// 300.
			schematic.add(new Polyline(SchematicElement.WIRE, new float[]{200, 225},
				new float[]{225, 225}));

			schematic.add(new Component(225, 275, SchematicElement.INDUCTOR_VERTICAL, "L",
				10, 10, 0, 0));

			schematic.add(new Polyline(SchematicElement.WIRE, new float[]{250, 250},
				new float[]{175, 275}));
			schematic.add(new Component(150, 225, SchematicElement.IMPEDANCE, "Z",
				-45, -30, 20, -50));
			schematic.add(new Polyline(new float[]{100, 225}, new float[]{150, 150}));
			schematic.add(new Polyline(new float[]{100, 225}, new float[]{300, 300}));
			schematic.add(new Polyline(new float[]{150, 200, 200},
				new float[]{250, 250, 225}));
			schematic.add(new Junction(100, 150));
			schematic.add(new Junction(100, 300));
			schematic.add(new Junction(150, 150));
			schematic.add(new Junction(150, 250));

			// Highlight arrow drawn as a shaft from x 50 to 75 plus a three-point head ending at
			// (75, 225), pointing at the circuit.
			schematic.add(new Polyline(SchematicElement.HIGHLIGHT, new float[]{50, 75},
				new float[]{225, 225}));
			schematic.add(new Polyline(SchematicElement.HIGHLIGHT, new float[]{65, 75, 65},
				new float[]{215, 225, 235}));
			schematic.add(new TextLabel(40, 225, "Zeq",9));

			schematic.add(new TextLabel(260, 235, "N1",8));
			schematic.add(new TextLabel(260, 210, "L1",8));
			schematic.add(new TextLabel(210, 200, "N2",9));
			schematic.add(new TextLabel(210, 175, "L2",9));
		}
		{ // impedance Z in series
			// Lower drawing uses the predefined transformer symbol with Z at x = 250, fed by the
			// horizontal wires at y = 0 and y = 100.
			schematic.add(new Component(125, 100, SchematicElement.TRANSFORMER, "T",
				20, 10, 0, 0));
			schematic.add(new Component(250, 75, SchematicElement.IMPEDANCE, "Z",
				20, -30, 20, -50));
			// horizontal wires
			schematic.add(new Polyline(new float[]{200, 250}, new float[]{100, 100}));
			schematic.add(new Polyline(new float[]{200, 250}, new float[]{0, 0}));

			schematic.add(new Junction(100, 0));
			schematic.add(new Junction(100, 100));
			schematic.add(new Junction(200, 0));
			schematic.add(new Junction(200, 100));

			schematic.add(new Polyline(SchematicElement.HIGHLIGHT, new float[]{50, 75},
				new float[]{50, 50}));
			schematic.add(new Polyline(SchematicElement.HIGHLIGHT, new float[]{65, 75, 65},
				new float[]{40, 50, 60}));
			schematic.add(new TextLabel(40, 50, "Zeq",9));

			schematic.add(new TextLabel(115, 60, "N1",9));
			schematic.add(new TextLabel(115, 35, "L1",9));
			schematic.add(new TextLabel(185, 60, "N2",8));
			schematic.add(new TextLabel(185, 35, "L2",8));
		}
		{
			// Formula lines centred at x = 150, starting at y = -25 and stepping down by LH = 25
			// each line.
			final float XN=150;
			final float Y_RULE = -25, LH=25;
			final String Z = "Z", L = "L", R = "R", C = "C";
			final String N1="N1",L1="L1";
			final String N2="N2",L2="L2";

			// States the voltage ratio; the four lines that follow are built from one shared
			// format string.
			schematic.add(new TextLabel(XN, Y_RULE, "U2 = U1 \u00D7 " + N2 + " / " + N1,2));
			// The format fills, in order, the result name, the quantity, the turns ratio and the
			// winding pair, producing one line per quantity.
			schematic.add(new TextLabel(XN, Y_RULE - LH, String.format("%s = %s \u00D7 (%s / %s)\u00B2 = %s \u00D7 %s / %s",
				Z + "eq", Z, N1, N2, Z, L1, L2),2));
			schematic.add(new TextLabel(XN, Y_RULE - LH *2, String.format("%s = %s \u00D7 (%s / %s)\u00B2 = %s \u00D7 %s / %s",
				R + "eq", R, N1, N2, R, L1, L2),2));
			schematic.add(new TextLabel(XN, Y_RULE - LH *3, String.format("%s = %s \u00D7 (%s / %s)\u00B2 = %s \u00D7 %s / %s",
				L + "eq", L, N1, N2, L, L1, L2),2));
			// Only the capacitance line swaps the ratio to N2 / N1 and L2 / L1; the Z, R and L
			// lines use N1 / N2 and L1 / L2.
			schematic.add(new TextLabel(XN, Y_RULE - LH *4, String.format("%s = %s \u00D7 (%s / %s)\u00B2 = %s \u00D7 %s / %s",
				C + "eq", C, N2, N1, C, L2, L1),2));
		}
		return (schematic);
	}

	/**
	 * Returns a new array of v × multiplier + shift for each element, leaving the input untouched;
	 * e.g. 20 with multiplier 5 and shift 100 gives 200.
	 */
	private static
	float[] scaleAndShift(final float[] vector, float shift, float multiplier)
	{
		final float[] scaled = new float[vector.length];
		for (int i= 0; i< scaled.length; i++)
		{
			scaled[i]= vector[i]*multiplier+shift;
		}
		return (scaled);
	}

	/**
	 * Same mapping as scaleAndShift but reading the input back to front, so pairing it with
	 * reverseOffsetScale on the matching array keeps each point's x and y together.
	 */
	private static
	float[] reverseScaleAndShift(final float[] vector, float shift, float multiplier)
	{
		final float[] scaled = new float[vector.length];
		for (int i= 0; i< scaled.length; i++)
		{
			// Index i reads element length - i - 1, so output[0] is the last input scaled, e.g.
			// {0, 100} with shift 50 and scale 5 gives {550, 50}.
			scaled[i]= vector[vector.length-i-1]*multiplier+shift;
		}
		return (scaled);
	}

	/**
	 * Reverses the order and reflects about mirrorPoint; with 600 and 5 the input {0, 20, 100}
	 * gives {100, 500, 600}.
	 */
	private static
	float[] reverseOffsetScale(final float[] vector, float mirrorPoint, float multiplier)
	{
		final float[] scaled = new float[vector.length];
		for (int i= 0; i< scaled.length; i++)
		{
			// The product is subtracted from mirrorPoint, so larger input values end further left
			// when mirrorPoint is the right edge.
			scaled[i]= mirrorPoint-(vector[vector.length-i-1]*multiplier);
		}
		return (scaled);
	}

	// quartz resonator reactance plot and its equivalent circuit
	private ArrayList buildQuartzSchematic()
	{
		// Fills the chart with a 200-point log-spaced reactance sweep from 4.1 MHz to 4.13 MHz for
		// three resonator variants, then returns the equivalent-circuit and load-capacitance
		// drawing; impedanceView must already exist.
		final ArrayList bodePlot = new ArrayList(200);
		{
			final double LOG2 = Math.log(2d);
			final double upper = Math.log(4.13e6d) / LOG2, lower = Math.log(4.1e6d) / LOG2;
			// As in the ferrite-bead sweep, dividing by 199 places the first and last samples
			// exactly on the range limits.
			final double STEP = (upper - lower) / 199d;
			for (int index=0; index<200; index++)
			{
				final double HZ = Math.exp((index * STEP + lower) * LOG2);
				// Only the imaginary part of each impedance is kept: the first variant uses Cs =
				// 1.5e-14 and Cp = 5e-12, the second a slightly smaller Cs, and the third a larger
				// Cp.
				final double[] reactances = {resonatorImpedance(HZ, 1.5e-14, 5e-12, 0.1, 100).getImaginary(),
					resonatorImpedance(HZ, 1.4967925873129008e-14, 5e-12, 0.1, 100).getImaginary(),
					resonatorImpedance(HZ, 1.5e-14, 6.98503207412687e-12, 0.1, 100).getImaginary()};
				bodePlot.add(new ChartView.Sample(HZ, reactances));
			}
		}

		// remove old markers, add series resonance frequencies to plot:
		impedanceView.clearAnnotations();
		// Markers go on plots 0 and 1 at 1 / (2π√(L × Cs)); 1.5e-15 is 0.1 × 1.5e-14, the L and Cs
		// used for plot 0, and the second constant is 0.1 times the Cs used for plot 1.
		impedanceView.addPointMarker(0, 1 / (Math.sqrt(1.5e-15) * TWO_PI), 0, "Im = 0");
		impedanceView.addPointMarker(1, 1 / (Math.sqrt(1.4967925873129007e-15) * TWO_PI), 0, "Im = 0");

		// Legend order matches the order of the reactances array in each sample.
		impedanceView.addLegend(new String[]
			{TheApp.getStringById(R.string.NoteQuartzImp), TheApp.getStringById(R.string.NoteQuartzSerial),
				TheApp.getStringById(R.string.NoteQuartzParallel)}, 0);

		// Y linear
		impedanceView.setData(bodePlot, /*PLOT_COUNT*/3, 0 /*Y Linear*/, null,
			0, UnitFormatter::formatHertz, UnitFormatter::formatOhms);

		// Equivalent circuit at x 0..375 inside a frame, then two crystal-with-load layouts to its
		// right: one with Cload in series at y = 125, one with Cload in parallel at y = 75 and 25.
		final ArrayList schematic = new ArrayList();
		{ // schematic

			schematic.add(new Polyline(SchematicElement.FRAME, 0.1f, new float[]{10, 10, 365, 365, 10},
				new float[]{-10, 150, 150, -10, -10}));

			// The drawn values 1.5e-14, 5e-12, 0.1 and 100 are the ones passed to the first
			// resonatorImpedance variant above.
			schematic.add(new Component(50, 100, SchematicElement.CAPACITOR, "Cs",
				25, 10, UnitFormatter.formatFaradsCompact(1.5e-14), 25, -25));
			schematic.add(new Component(50, 25, SchematicElement.CAPACITOR, "Cp",
				25, 10, UnitFormatter.formatFaradsCompact(5e-12), 25, -25));
			schematic.add(new Component(125, 100, SchematicElement.INDUCTOR, "L1",
				0, -25, UnitFormatter.formatHenrysCompact(0.1), 30, -25));

			schematic.add(new Component(275, 100, SchematicElement.RESISTOR, "Rs",
				-10, -35, UnitFormatter.formatResistanceCompact(100d), 20, -35));

			// wires
			schematic.add(new Polyline(new float[]{0, 25, 25}, new float[]{100, 100, 25}));

			schematic.add(new Polyline(new float[]{100, 350, 350, 375}, new float[]{25, 25, 100, 100}));

			schematic.add(new Junction(25, 100));
			schematic.add(new Junction(350, 100));

			schematic.add(new TextLabel(200, 35, UnitFormatter.formatHertz(4.11e6), 2));
			schematic.add(new TextLabel(187, 130, TheApp.getStringById(R.string.NoteQuartzEq), 2));

			// The same predefined crystal array is placed twice, once for each load arrangement.
			final SchematicElement[] quartz = SchematicElement.CRYSTAL;
			schematic.add(new Component(450, 125, quartz, "Q",
				-25, 10, 25, -25));
			schematic.add(new Component(525, 125, SchematicElement.CAPACITOR, "Cload",
				25, 10, UnitFormatter.formatFaradsCompact(2e-12), 25, -25));

			schematic.add(new Polyline(new float[]{400, 425}, new float[]{125, 125}));
			schematic.add(new Polyline(new float[]{575, 600}, new float[]{125, 125}));

			// The parallel layout puts Q at y = 75 and Cload 50 units lower, joined by the wires
			// at x = 475 and 550 with junctions where they meet y = 75.
			final float X4 = 500, Y4 = 75;
			schematic.add(new Component(X4, Y4, quartz, "Q",
				-25, 10, 25, -25));
			schematic.add(new Component(X4, Y4 - 50, SchematicElement.CAPACITOR, "Cload",
				-60, -25, UnitFormatter.formatFaradsCompact(2e-12), 25, -25));

			schematic.add(new Polyline(new float[]{400, 400 + 75, 400 + 75},
				new float[]{Y4, Y4, Y4 - 50}));
			schematic.add(new Polyline(new float[]{400 + 150, 400 + 150, 400 + 200},
				new float[]{Y4 - 50, Y4, Y4}));

			schematic.add(new Junction(400 + 75, Y4));
			schematic.add(new Junction(400 + 150, Y4));

		}

		return (schematic);
	}

	// impedance of a series Cs, L, Rs branch shunted by Cp
	private static
	Complex resonatorImpedance(final double HZ, final double CS, final double CP, final double L, final double RS)
	{
		// W2 holds -w², the value of (jw)², reused in both polynomials.
		final double w = TWO_PI * HZ, W2 = -(w * w);
		final double CR = CS * RS;
		// Multiplying numerator and denominator by jwCs gives (1 - w²LCs + jwCsRs) / (-w²CsCpRs +
		// j(w(Cs + Cp) - w³CsCpL)); the divide arguments are the real and imaginary parts of that
		// divisor, which is zero only when w is zero.
		return (new Complex(CS * L * W2 + 1, CR * w).
			divide(CR * CP * W2, (CS + CP) * w + CS * CP * L * W2 * w));
	}

	/**
	 * Builds the page for the chosen position, sets the visibility of the check-box row and the
	 * chart, and then hands the element list to the schematic view.
	 */
	@Override
	public
	final
	void onItemSelected(AdapterView parent, View view, int position, long id)
	{
		final ArrayList schematic;
		// Cases follow the order of getCategoryNames and keys; positions 4 and 5 share a key but
		// build different pages.
		switch (position) // key=keys[position]
		{
			// Any position outside 0..10 returns before setSchematic, so the previous drawing and
			// visibility stay unchanged.
			default:
				return;
			case 0:
				checkRow.setVisibility(View.GONE);
				impedanceView.setVisibility(View.GONE);
				schematic = buildResistivityTable();
				break;
			case 1:
				checkRow.setVisibility(View.GONE);
				impedanceView.setVisibility(View.GONE);
				schematic = buildSmdResistorTable();
				break;
			case 2:
				checkRow.setVisibility(View.GONE);
				impedanceView.setVisibility(View.GONE);
				schematic = buildCurrentSenseSchematic();
				break;
			// Only this case shows the check-box row.
			case 3:
				checkRow.setVisibility(View.VISIBLE);
				impedanceView.setVisibility(View.GONE);
				// 0x1f|0x20|0x40|0x80|0x100|0x200 sets all ten curve bits (0x3ff), the same mask
				// onCheckedChanged produces with all three boxes checked, which is their initial
				// state.
				schematic = buildTaperSchematic(0x1f|0x20|0x40|0x80|0x100|0x200);
				break;
			case 4:
				checkRow.setVisibility(View.GONE);
				impedanceView.setVisibility(View.GONE);
				schematic = buildCapCodes();
				break;
			case 5:
				checkRow.setVisibility(View.GONE);
				impedanceView.setVisibility(View.GONE);
				schematic = buildSafetyCapSchematic();
				break;
			case 6:
				checkRow.setVisibility(View.GONE);
				impedanceView.setVisibility(View.GONE);
				schematic = buildFetSchematic();
				break;
			case 7:
				checkRow.setVisibility(View.GONE);
				impedanceView.setVisibility(View.GONE);
				schematic = buildSwitchSchematic();
				break;
			case 8:
				checkRow.setVisibility(View.GONE);
				impedanceView.setVisibility(View.GONE);
				schematic = buildImpedanceReflectionSchematic();
				break;
			// The chart is made visible here and filled inside the builder, so it must be created
			// before the first selection arrives.
			case 9:
				checkRow.setVisibility(View.GONE);
				impedanceView.setVisibility(View.VISIBLE);
				schematic = buildFerriteBeadSchematic();
				break;
			case 10:
				checkRow.setVisibility(View.GONE);
				impedanceView.setVisibility(View.VISIBLE);
				schematic = buildQuartzSchematic();
				break;
		}

		// Reached only from a case that assigned schematic, because the default branch returns
		// first.
		schematicView.setSchematic(schematic);
	}

	@Override
	public
	final
	void onNothingSelected(AdapterView parent)
	{
		// ignore
	}

	/**
	 * Builds a vertical layout: a spinner bar with prev and next buttons, the check-box row, then
	 * the schematic view and the chart, which share the remaining height.
	 */
	@Override
	final
	public
	View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Activity activity = getActivity();
		// A new spinner is created on each call, replacing the field, so handlers always refer to
		// the views of the latest layout.
		spinner = new Spinner(activity);
		// The adapter is filled from getCategoryNames, so adapter positions line up with keys and
		// the switch cases.
		final DutyAdapter duties = new DutyAdapter(activity, getCategoryNames());
		spinner.setAdapter(duties);

		final LinearLayout LL = new LinearLayout(activity);
		LL.setOrientation(LinearLayout.VERTICAL);

		{ // spinner bar
			final LinearLayout instructions = new LinearLayout(activity);
			instructions.addView(spinner, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
			instructions.addView(UiHelper.createToolbarButton(activity, R.drawable.ico_wizard_prev, this));
			instructions.addView(UiHelper.createToolbarButton(activity, R.drawable.ico_wizard_next, this));

			LL.addView(instructions, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		{ // checkboxes
			// One LayoutParams object gives each of the three boxes width 0 with weight 1,
			// splitting the row equally.
			final LinearLayout.LayoutParams cbLayout=new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
			checkRow=new LinearLayout(activity);
			checkRow.addView(linearCheck=new CheckBox(activity),cbLayout);
			linearCheck.setText(R.string.NoteLblLinear);
			// Each box is checked before its listener is attached, so setting the defaults does
			// not trigger onCheckedChanged.
			linearCheck.setChecked(true);
			linearCheck.setOnCheckedChangeListener(this);
			checkRow.addView(logCheck=new CheckBox(activity),cbLayout);
			logCheck.setText(R.string.NoteLblLog);
			logCheck.setChecked(true);
			logCheck.setOnCheckedChangeListener(this);
			checkRow.addView(invLogCheck=new CheckBox(activity),cbLayout);
			invLogCheck.setText(R.string.NoteLblInvLog);
			invLogCheck.setChecked(true);
			invLogCheck.setOnCheckedChangeListener(this);
			LL.addView(checkRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		{ // schematic view and impedance plot share the remaining height
			// Both views use the same weighted params with height 0, so when both are visible they
			// split the leftover height equally.
			final LinearLayout.LayoutParams schematicLayout =
				new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f);
			schematicView=new SchematicView(activity, null,true);
			LL.addView(schematicView, schematicLayout);

			impedanceView=new ChartView(activity);
			LL.addView(impedanceView, schematicLayout);
			// The chart starts hidden; only the ferrite-bead and quartz cases show it.
			impedanceView.setVisibility(View.GONE);
		}

		// The listener is attached after all views exist, because onItemSelected writes to
		// checkRow, impedanceView and schematicView.
		spinner.setOnItemSelectedListener(this);

		Bundle args = getArguments();
		String key = args.getString("sub");
		// Selects the page named by the "sub" argument through the adapter's lookup; the selection
		// reaches onItemSelected through the listener attached above, which builds the first page.
		spinner.setSelection(duties.positionOf(key));
		return (LL);
	}

	/**
	 * A static constant, so it already holds its value when any builder runs even though it is
	 * declared after them.
	 */
	private static
	final double TWO_PI = 2 * Math.PI;

	/**
	 * Rebuilds the taper drawing from the states of all three boxes, not only the toggled one, so
	 * the result does not depend on which box changed.
	 */
	@Override
	public
	void onCheckedChanged(CompoundButton carrier, boolean toggled)
	{
		// Starts from zero, so with every box unchecked only the grid and labels are drawn.
		int display=0;
		// Linear adds the four bits 0x1..0x8 (1B, 3B, 4B, 5B); log adds 0x10..0x40 (15A, 25A,
		// 10A); inverse log adds 0x80..0x200 (15C, 25C, 10C).
		if(linearCheck.isChecked()){
			display|= 0x1|0x2|0x4|0x8;
		}
		if(logCheck.isChecked()){
			display |= 0x10|0x20| 0x40;
		}

		if(invLogCheck.isChecked()){
			display |= 0x80|0x100| 0x200;
		}
		final ArrayList schematic=buildTaperSchematic(display);
		schematicView.setSchematic(schematic);
	}

	/**
	 * Steps the spinner to the previous or next category with wrap-around; the clicked view's id
	 * is compared with the drawable ids passed to createToolbarButton.
	 */
	@Override
	public
	void onClick(View clicked)
	{
		final int viewId = clicked.getId();
		final int i;
		if (R.drawable.ico_wizard_prev == viewId)
		{
			// Position 0 gives -1, which wraps to the last index, e.g. 10 with eleven categories.
			i = spinner.getSelectedItemPosition() - 1;
			// The second argument turns off the selection animation; the new position still
			// reaches onItemSelected, which builds that page.
			spinner.setSelection(i < 0? spinner.getCount()-1:i, false);
		}
		else if (R.drawable.ico_wizard_next == viewId)
		{
			// Stepping past the last index wraps to 0.
			i = spinner.getSelectedItemPosition() + 1;
			spinner.setSelection(i >= spinner.getCount()? 0:i, false);
		}
	}
}
