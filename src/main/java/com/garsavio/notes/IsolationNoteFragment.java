/*
 * Shows one of seven reference sketches or tables, chosen from a spinner with previous and next
 * buttons above a SchematicView. Each static build method returns a fresh list of drawing
 * elements: rectangles, ellipses, polylines, labels and tables. onItemSelected passes the list for
 * the chosen spinner position to the view. Three board sketches share one frame, one set of pad
 * positions and the same side labels, and differ in their region and band rectangles. onCreateView
 * must run before any callback, because it creates both the spinner and the view that the other
 * methods dereference. The categories keys, the getCategoryNames labels and the switch cases are
 * matched only by position.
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

import java.util.ArrayList;

public final class IsolationNoteFragment extends DutyFragmentBase
        implements AdapterView.OnItemSelectedListener, View.OnClickListener {
    /**
     * Keys returned by getSelectedKey and looked up by spinner position, so entry i must describe
     * the same item as name i in getCategoryNames and case i in onItemSelected. For example,
     * position 3 gives "creepage" and draws buildAirClearanceSchematic.
     */
    private static final String[] categories = {"impulse", "space2221", "space9592", "creepage", "basic", "reinforced", "medical"};
    private static final int[] ratedVoltages = {
        50, 330, 500, 800, 1500,
        100, 500, 800, 1500, 2500,
        150, 800, 1500, 2500, 4000,
        300, 1500, 2500, 4000, 6000,
        600, 2500, 4000, 6000, 8000,
        1250, 4000, 6000, 8000, 12000,
        1500, 6000, 8000, 10000, 15000
    };

    /**
     * Created in onCreateView and given a newly built element list on every spinner selection.
     */
    private ui2.SchematicView schematicView;
    /**
     * Stays null until onCreateView runs; getSelectedKey, getSelectedLabel and onClick all
     * dereference it without a check.
     */
    private Spinner selector = null;

    /**
     * Builds one row of values.length + 1 cells: the label, then one cell per value holding its
     * mil conversion above its mm text, split by a newline. The seven-value arrays from
     * buildPcbSpacingSchematic therefore give eight cells, matching the label column plus B1 to
     * A7. Values are in millimetres, and the mil-then-mm order here is the reverse of
     * buildVoltageRangeSchematic.
     */
    private static void addValueRow(schematic.Table.TableBuilder builder, String label, double[] values) {
        String[] row = new String[values.length + 1];
        int rowIndex = 0;
        row[rowIndex++] = label;
        for (int i = 0; i < values.length; ++i) {
            String convStr = UnitFormatter.formatConverted(values[i], LengthUnit2.mm, LengthUnit2.mil);
            String mmStr = UnitFormatter.formatWithUnit(values[i], LengthUnit2.mm);
            row[rowIndex++] = convStr + "\n" + mmStr;
        }
        builder.addRow(row);
    }

    /**
     * Adds the full grid of 24 pads used by the creepage and chassis sketches.
     * buildPcbLayoutSchematic calls addPadPair directly for a 12-pad subset of these positions, so
     * moving a pad here does not move it there.
     */
    private static void addPadPairs(ArrayList list) {
        addPadPair(list, 125.0f, 200.0f);
        addPadPair(list, 125.0f, 250.0f);
        addPadPair(list, 125.0f, 300.0f);
        addPadPair(list, 125.0f, 350.0f);
        addPadPair(list, 160.0f, 375.0f);
        addPadPair(list, 220.0f, 375.0f);
        addPadPair(list, 250.0f, 200.0f);
        addPadPair(list, 250.0f, 250.0f);
        addPadPair(list, 250.0f, 300.0f);
        addPadPair(list, 250.0f, 350.0f);
        addPadPair(list, 160.0f, 175.0f);
        addPadPair(list, 220.0f, 175.0f);
        addPadPair(list, 350.0f, 200.0f);
        addPadPair(list, 350.0f, 250.0f);
        addPadPair(list, 350.0f, 300.0f);
        addPadPair(list, 350.0f, 350.0f);
        addPadPair(list, 385.0f, 375.0f);
        addPadPair(list, 435.0f, 375.0f);
        addPadPair(list, 475.0f, 200.0f);
        addPadPair(list, 475.0f, 250.0f);
        addPadPair(list, 475.0f, 300.0f);
        addPadPair(list, 475.0f, 350.0f);
        addPadPair(list, 385.0f, 175.0f);
        addPadPair(list, 435.0f, 175.0f);
    }

    /**
     * Appends two Ellipse elements on the same x and y, with 5 and then 2 as their third argument,
     * so each pad is a pair of concentric shapes. Every pad in the three board sketches comes
     * through here, so changing these arguments restyles all of them.
     */
    private static void addPadPair(ArrayList list, float x, float y) {
        list.add(new schematic.Ellipse(x, y, 5.0f, 0.0f, 360.0f, -10469376, 10.0f));
        list.add(new schematic.Ellipse(x, y, 2.0f, 0.0f, 360.0f, -8297984, 4.0f));
    }

    /**
     * Draws the board frame and four overlapping region rectangles, two sharing one style on the
     * left and two on the right. It then adds the 24-pad grid, a lower band of rectangles with
     * side labels, and a bracket with the NoteSchCreepage caption plus a pointer to the
     * NoteSchCement caption.
     */
    private static ArrayList buildCreepageSchematic() {
        ArrayList<Object> list = new ArrayList<>();
        // Frame from 100 to 500 in x and 150 to 400 in y. buildChassisSchematic and
        // buildPcbLayoutSchematic start with the same rectangle, so the pad and region coordinates
        // in all three fit inside it.
        list.add(new schematic.Rectangle(-12619218, 100.0f, 150.0f, 500.0f, 400.0f));
        list.add(new schematic.Rectangle(-12582912, 110.0f, 160.0f, 260.0f, 390.0f, 10.0f));
        list.add(new schematic.Rectangle(-12582912, 250.0f, 170.0f, 330.0f, 380.0f, 10.0f));
        list.add(new schematic.Rectangle(-10481664, 270.0f, 170.0f, 350.0f, 380.0f, 10.0f));
        list.add(new schematic.Rectangle(-10481664, 340.0f, 160.0f, 490.0f, 390.0f, 10.0f));
        addPadPairs(list);
        // This seven-argument form spans x 100 to 500 and y 25 to 100: the band that holds the
        // four narrow vertical bars and the horizontal rectangles added next.
        list.add(new schematic.Rectangle(-12619218, -8888832, 3.0f, 100.0f, 25.0f, 500.0f, 100.0f));
        list.add(new schematic.Rectangle(-10469376, 120.0f, 25.0f, 130.0f, 100.0f));
        list.add(new schematic.Rectangle(-10469376, 245.0f, 25.0f, 255.0f, 100.0f));
        list.add(new schematic.Rectangle(-10469376, 345.0f, 25.0f, 355.0f, 100.0f));
        list.add(new schematic.Rectangle(-10469376, 470.0f, 25.0f, 480.0f, 100.0f));
        list.add(new schematic.Rectangle(-12582912, 110.0f, 15.0f, 140.0f, 25.0f));
        list.add(new schematic.Rectangle(-12582912, 110.0f, 45.0f, 330.0f, 55.0f));
        list.add(new schematic.Rectangle(-12582912, 110.0f, 70.0f, 140.0f, 80.0f));
        list.add(new schematic.Rectangle(-12582912, 110.0f, 100.0f, 140.0f, 110.0f));
        list.add(new schematic.Rectangle(-12582912, 150.0f, 15.0f, 230.0f, 25.0f));
        list.add(new schematic.Rectangle(-12582912, 150.0f, 70.0f, 230.0f, 80.0f));
        list.add(new schematic.Rectangle(-12582912, 150.0f, 100.0f, 230.0f, 110.0f));
        list.add(new schematic.Rectangle(-12582912, 240.0f, 15.0f, 260.0f, 25.0f));
        list.add(new schematic.Rectangle(-12582912, 240.0f, 70.0f, 260.0f, 80.0f));
        list.add(new schematic.Rectangle(-12582912, 240.0f, 100.0f, 260.0f, 110.0f));
        list.add(new schematic.Rectangle(-10481664, 340.0f, 15.0f, 360.0f, 25.0f));
        list.add(new schematic.Rectangle(-10481664, 340.0f, 45.0f, 360.0f, 55.0f));
        list.add(new schematic.Rectangle(-10481664, 340.0f, 100.0f, 360.0f, 110.0f));
        list.add(new schematic.Rectangle(-10481664, 370.0f, 15.0f, 450.0f, 25.0f));
        list.add(new schematic.Rectangle(-10481664, 370.0f, 45.0f, 450.0f, 55.0f));
        list.add(new schematic.Rectangle(-10481664, 370.0f, 100.0f, 450.0f, 110.0f));
        list.add(new schematic.Rectangle(-10481664, 460.0f, 15.0f, 490.0f, 25.0f));
        list.add(new schematic.Rectangle(-10481664, 460.0f, 45.0f, 490.0f, 55.0f));
        list.add(new schematic.Rectangle(-10481664, 270.0f, 70.0f, 490.0f, 80.0f));
        list.add(new schematic.Rectangle(-10481664, 460.0f, 100.0f, 490.0f, 110.0f));
        // Labels
        list.add(new schematic.TextLabel(75.0f, 100.0f, "S/GND", 9));
        list.add(new schematic.TextLabel(75.0f, 75.0f, "PWR", 9));
        list.add(new schematic.TextLabel(75.0f, 50.0f, "GND", 9));
        list.add(new schematic.TextLabel(75.0f, 25.0f, "S/PWR", 9));
        list.add(new schematic.TextLabel(525.0f, 100.0f, "S/PWR", 8));
        list.add(new schematic.TextLabel(525.0f, 75.0f, "GND", 8));
        list.add(new schematic.TextLabel(525.0f, 50.0f, "PWR", 8));
        list.add(new schematic.TextLabel(525.0f, 25.0f, "S/GND", 8));
        // Bracket from (260, 10) to y 0, across to x 340 and back to y 10, marking an 80-unit gap;
        // the caption's x of 300 is the midpoint of 260 and 340.
        list.add(new schematic.Polyline(new float[]{260.0f, 260.0f, 340.0f, 340.0f}, new float[]{10.0f, 0.0f, 0.0f, 10.0f}));
        list.add(new schematic.TextLabel(300.0f, -25.0f, TheApp.getStringById(R.string.NoteSchCreepage), 2));
        list.add(new schematic.TextLabel(300.0f, 125.0f, TheApp.getStringById(R.string.NoteSchCement), 2));
        // Pointer from (265, 75) through (300, 115), just under the caption at y 125, to (335,
        // 50).
        list.add(new schematic.Polyline(new float[]{265.0f, 300.0f, 335.0f}, new float[]{75.0f, 115.0f, 50.0f}));
        return list;
    }

    /**
     * Returns a closed seven-point outline 100 wide and 40 tall with bevelled ends: the sides meet
     * at y + 20, and the edges at y and y + 40 run from baseX + 10 to baseX + 90. For baseX 150
     * and y 310 it spans x 150 to 250 and y 310 to 350; the first and last points are equal, so
     * the shape closes.
     */
    private static schematic.SchematicElement makeTerminalShape(float baseX, float y) {
        float x0 = baseX + 0.0f;
        float x1 = baseX + 10.0f;
        float x2 = baseX + 90.0f;
        float x3 = baseX + 100.0f;
        float yTop = y + 0.0f;
        float yBot2 = y + 20.0f;
        float yBot3 = y + 40.0f;
        return new schematic.DashedLine(schematic.SchematicElement.FILL, schematic.SchematicElement.FRAME,
                new float[]{x0, x1, x2, x3, x2, x1, x0},
                new float[]{yBot2, yBot3, yBot3, yBot2, yTop, yTop, yBot2});
    }

    /**
     * Draws two identical groups 250 units apart, each a terminal outline flanked by the two slot
     * shapes, then surface arrows, captions and two value tables.
     */
    private static ArrayList buildAirClearanceSchematic() {
        ArrayList<Object> list = new ArrayList<>();
        // In the left group, slot A at 100 spans x 100 to 160 and slot B at 240 spans 240 to 300,
        // each overlapping the terminal's 150 to 250 span by 10 units. The right group repeats
        // this with every x raised by 250.
        list.add(makeTerminalShape(150.0f, 310.0f));
        list.add(makeSlotShapeA(100.0f, 300.0f));
        list.add(makeSlotShapeB(240.0f, 300.0f));
        list.add(makeTerminalShape(400.0f, 310.0f));
        list.add(makeSlotShapeA(350.0f, 300.0f));
        list.add(makeSlotShapeB(490.0f, 300.0f));
        list.add(new schematic.Dimension(null, 1, TheApp.getStringById(R.string.NoteTxtAir), 380.0f, 520.0f, 310.0f, 270.0f));
        // Path from (150, 340) to y 365, across to x 250 and back to y 340, passing outside the
        // terminal edge at y 350. The next line mirrors it past the edge at y 310, reaching y 295.
        // setArrows(2, 2) is applied to both.
        list.add(new schematic.ArrowLine(schematic.SchematicElement.ANNOTATION,
                new float[]{150.0f, 150.0f, 250.0f, 250.0f},
                new float[]{340.0f, 365.0f, 365.0f, 340.0f}).setArrows(2, 2));
        list.add(new schematic.ArrowLine(schematic.SchematicElement.ANNOTATION,
                new float[]{150.0f, 150.0f, 250.0f, 250.0f},
                new float[]{320.0f, 295.0f, 295.0f, 320.0f}).setArrows(2, 2));
        // Labels
        list.add(new schematic.TextLabel(200.0f, 375.0f, TheApp.getStringById(R.string.NoteTxtSurface), 2));
        list.add(new schematic.TextLabel(200.0f, 425.0f, TheApp.getStringById(R.string.NoteCreeClearTxtCreepage), 2));
        list.add(new schematic.TextLabel(450.0f, 425.0f, TheApp.getStringById(R.string.NoteCreeClearTxtClearance), 2));
        // The header takes four rows of seven cells. The merge arguments read as start column,
        // start row, end column, end row: merge(0, 1, 0, 3) lets the voltage label in column 0
        // cover rows 1 to 3, and merge(1, 0, 6, 0) stretches the title over columns 1 to 6. The
        // null cells are those the merges cover, apart from the top-left corner, which stays
        // blank. The four data rows are fixed strings.
        list.add(new schematic.Table.TableBuilder(425.0f, 250.0f, 5, 4, 1)
                .addRow(new String[]{null, TheApp.getStringById(R.string.NoteCreeClearTxtMinCree), null, null, null, null, null})
                .addRow(new String[]{TheApp.getStringById(R.string.NoteCreeClearTxtVolt), TheApp.getStringById(R.string.NoteCreeClearTxtPollution2), null, null, TheApp.getStringById(R.string.NoteCreeClearTxtPollution3), null, null})
                .addRow(new String[]{null, TheApp.getStringById(R.string.NoteCreeClearTxtMatGr), null, null, TheApp.getStringById(R.string.NoteCreeClearTxtMatGr), null, null})
                .addRow(new String[]{null, "I", "II", "III", "I", "II", "III"})
                .merge(0, 1, 0, 3)
                .merge(1, 0, 6, 0)
                .merge(1, 1, 3, 1)
                .merge(4, 1, 6, 1)
                .merge(1, 2, 3, 2)
                .merge(4, 2, 6, 2)
                .addRow(new String[]{"200", "2", "2.4", "4", "5", "5.6", "6.4"})
                .addRow(new String[]{"600", "4", "5.6", "8", "10", "11.2", "12.6"})
                .addRow(new String[]{"800", "8", "11.2", "16", "20", "22", "25"})
                .addRow(new String[]{"1000", "10", "14.2", "20", "25", "28", "32"})
                .build());
        // Second table: two columns pairing an altitude with a factor, one header row plus six
        // data rows, also as fixed strings.
        list.add(new schematic.Table.TableBuilder(435.0f, 250.0f, 4, 1, 1)
                .addRow(new String[]{TheApp.getStringById(R.string.NoteCreeClearTxtAltitude), TheApp.getStringById(R.string.NoteCreeClearTxtFactorClr)})
                .addRow(new String[]{"2000", "1"})
                .addRow(new String[]{"3000", "1.14"})
                .addRow(new String[]{"4000", "1.29"})
                .addRow(new String[]{"5000", "1.48"})
                .addRow(new String[]{"6000", "1.7"})
                .addRow(new String[]{"7000", "1.95"})
                .build());
        return list;
    }

    /**
     * Uses the same frame, pad grid, band and side labels as buildCreepageSchematic. It differs in
     * having one region rectangle per side (110 to 265 and 335 to 490) instead of two overlapping
     * ones, different band rectangles, and an outline around the whole board.
     */
    private static ArrayList buildChassisSchematic() {
        ArrayList<Object> list = new ArrayList<>();
        list.add(new schematic.Rectangle(-12619218, 100.0f, 150.0f, 500.0f, 400.0f));
        list.add(new schematic.Rectangle(-12582912, 110.0f, 160.0f, 265.0f, 390.0f, 10.0f));
        list.add(new schematic.Rectangle(-10481664, 335.0f, 160.0f, 490.0f, 390.0f, 10.0f));
        addPadPairs(list);
        list.add(new schematic.Rectangle(-12619218, -8888832, 3.0f, 100.0f, 25.0f, 500.0f, 100.0f));
        list.add(new schematic.Rectangle(-10469376, 120.0f, 25.0f, 130.0f, 100.0f));
        list.add(new schematic.Rectangle(-10469376, 245.0f, 25.0f, 255.0f, 100.0f));
        list.add(new schematic.Rectangle(-10469376, 345.0f, 25.0f, 355.0f, 100.0f));
        list.add(new schematic.Rectangle(-10469376, 470.0f, 25.0f, 480.0f, 100.0f));
        list.add(new schematic.Rectangle(-12582912, 110.0f, 15.0f, 140.0f, 25.0f));
        list.add(new schematic.Rectangle(-12582912, 110.0f, 45.0f, 260.0f, 55.0f));
        list.add(new schematic.Rectangle(-12582912, 110.0f, 70.0f, 260.0f, 80.0f));
        list.add(new schematic.Rectangle(-12582912, 110.0f, 100.0f, 140.0f, 110.0f));
        list.add(new schematic.Rectangle(-12582912, 150.0f, 15.0f, 230.0f, 25.0f));
        list.add(new schematic.Rectangle(-12582912, 150.0f, 100.0f, 230.0f, 110.0f));
        list.add(new schematic.Rectangle(-12582912, 240.0f, 15.0f, 260.0f, 25.0f));
        list.add(new schematic.Rectangle(-12582912, 240.0f, 100.0f, 260.0f, 110.0f));
        list.add(new schematic.Rectangle(-10481664, 340.0f, 15.0f, 360.0f, 25.0f));
        list.add(new schematic.Rectangle(-10481664, 340.0f, 45.0f, 490.0f, 55.0f));
        list.add(new schematic.Rectangle(-10481664, 340.0f, 70.0f, 490.0f, 80.0f));
        list.add(new schematic.Rectangle(-10481664, 340.0f, 100.0f, 360.0f, 110.0f));
        list.add(new schematic.Rectangle(-10481664, 370.0f, 15.0f, 450.0f, 25.0f));
        list.add(new schematic.Rectangle(-10481664, 370.0f, 100.0f, 450.0f, 110.0f));
        list.add(new schematic.Rectangle(-10481664, 460.0f, 15.0f, 490.0f, 25.0f));
        list.add(new schematic.Rectangle(-10481664, 460.0f, 100.0f, 490.0f, 110.0f));
        list.add(new schematic.Polyline(new float[]{260.0f, 260.0f, 340.0f, 340.0f}, new float[]{10.0f, 0.0f, 0.0f, 10.0f}));
        // Closed five-point outline from (85, 135) to (515, 415), 15 units outside the frame on
        // every side; the last point repeats the first. The NoteSchGndChasis caption sits at y
        // 435, 20 units beyond the outline's y of 415.
        list.add(new schematic.Polyline(-12582912, 7.0f,
                new float[]{85.0f, 85.0f, 515.0f, 515.0f, 85.0f},
                new float[]{135.0f, 415.0f, 415.0f, 135.0f, 135.0f}));
        list.add(new schematic.TextLabel(75.0f, 100.0f, "S/GND", 9));
        list.add(new schematic.TextLabel(75.0f, 75.0f, "PWR", 9));
        list.add(new schematic.TextLabel(75.0f, 50.0f, "GND", 9));
        list.add(new schematic.TextLabel(75.0f, 25.0f, "S/PWR", 9));
        list.add(new schematic.TextLabel(525.0f, 100.0f, "S/GND", 8));
        list.add(new schematic.TextLabel(525.0f, 75.0f, "PWR", 8));
        list.add(new schematic.TextLabel(525.0f, 50.0f, "GND", 8));
        list.add(new schematic.TextLabel(525.0f, 25.0f, "S/PWR", 8));
        list.add(new schematic.TextLabel(300.0f, -25.0f, TheApp.getStringById(R.string.NoteSchCreepage), 2));
        list.add(new schematic.TextLabel(300.0f, 435.0f, TheApp.getStringById(R.string.NoteSchGndChasis), 2));
        return list;
    }

    /**
     * Spinner labels, read from string resources on each call. Position i here must stay in step
     * with categories[i] and case i of onItemSelected.
     */
    static String[] getCategoryNames() {
        return new String[]{
            TheApp.getStringById(R.string.NoteRatedImpulseVoltages),
            TheApp.getStringById(R.string.NotePcbConductorSpacing2221),
            TheApp.getStringById(R.string.NotePcbConductorSpacing9592),
            TheApp.getStringById(R.string.NoteIsoCreepageClearance),
            TheApp.getStringById(R.string.NoteIsoBasic),
            TheApp.getStringById(R.string.NoteIsoReinforced),
            TheApp.getStringById(R.string.NoteIsoMedical)
        };
    }

    /**
     * Builds a single table with two header rows, nine value rows from addValueRow and a last row
     * labelled >500, followed by seven note labels.
     */
    private static ArrayList buildPcbSpacingSchematic() {
        ArrayList<Object> list = new ArrayList<>();
        // Eight columns: the voltage label, then B1 to B4 and A5 to A7. merge(1, 0, 4, 0) lays the
        // bare-board caption over the four B columns, and merge(5, 0, 7, 0) lays the assembly
        // caption over the three A columns.
        schematic.Table.TableBuilder tb = new schematic.Table.TableBuilder(0.0f, 0.0f, 0, 2, 1)
                .addRow(new String[]{null, TheApp.getStringById(R.string.NoteTxtPcbBareBrd), null, null, null,
                        TheApp.getStringById(R.string.NoteTxtPcbAssembly), null, null})
                .addRow(new String[]{TheApp.getStringById(R.string.NoteTxtPcbVolt),
                        "B1", "B2", "B3", "B4", "A5", "A6", "A7"})
                .merge(1, 0, 4, 0)
                .merge(5, 0, 7, 0);
        // Voltage range rows
        // B1    B2    B3    B4    A5    A6    A7
        addValueRow(tb, "0-15", new double[]{0.05, 0.1, 0.1, 0.05, 0.13, 0.13, 0.13});
        addValueRow(tb, "16-30", new double[]{0.05, 0.1, 0.1, 0.05, 0.13, 0.25, 0.13});
        addValueRow(tb, "31-50", new double[]{0.1, 0.6, 0.6, 0.13, 0.13, 0.4, 0.13});
        addValueRow(tb, "51-100", new double[]{0.1, 0.6, 1.5, 0.13, 0.13, 0.5, 0.13});
        addValueRow(tb, "101-150", new double[]{0.2, 0.6, 3.2, 0.4, 0.4, 0.8, 0.4});
        addValueRow(tb, "151-170", new double[]{0.2, 1.25, 3.2, 0.4, 0.4, 0.8, 0.4});
        addValueRow(tb, "171-250", new double[]{0.2, 1.25, 6.4, 0.4, 0.4, 0.8, 0.4});
        addValueRow(tb, "251-300", new double[]{0.2, 1.25, 12.5, 0.4, 0.4, 0.8, 0.8});
        addValueRow(tb, "301-500", new double[]{0.25, 2.5, 12.5, 0.8, 0.8, 1.5, 0.8});
        // The last row passes each column's figure through the fmt resource string with only the
        // mm text as its argument, so unlike the rows above it shows no mil conversion.
        // String.format uses the default locale.
        String fmt = TheApp.getStringById(R.string.NoteTxtPcbFmt5001);
        tb.addRow(new String[]{">500",
                String.format(fmt, UnitFormatter.formatWithUnit(0.0025, LengthUnit2.mm)),
                String.format(fmt, UnitFormatter.formatWithUnit(0.005, LengthUnit2.mm)),
                String.format(fmt, UnitFormatter.formatWithUnit(0.025, LengthUnit2.mm)),
                String.format(fmt, UnitFormatter.formatWithUnit(0.00305, LengthUnit2.mm)),
                String.format(fmt, UnitFormatter.formatWithUnit(0.00305, LengthUnit2.mm)),
                String.format(fmt, UnitFormatter.formatWithUnit(0.00305, LengthUnit2.mm)),
                String.format(fmt, UnitFormatter.formatWithUnit(0.00305, LengthUnit2.mm))
        });
        list.add(tb.build());
        // Notes
        list.add(new schematic.TextLabel(0.0f, -25.0f, TheApp.getStringById(R.string.NoteTxtPcbB1)));
        list.add(new schematic.TextLabel(0.0f, -50.0f, TheApp.getStringById(R.string.NoteTxtPcbB2)));
        list.add(new schematic.TextLabel(0.0f, -75.0f, TheApp.getStringById(R.string.NoteTxtPcbB3)));
        list.add(new schematic.TextLabel(0.0f, -100.0f, TheApp.getStringById(R.string.NoteTxtPcbB4)));
        list.add(new schematic.TextLabel(0.0f, -125.0f, TheApp.getStringById(R.string.NoteTxtPcbA5)));
        list.add(new schematic.TextLabel(0.0f, -150.0f, TheApp.getStringById(R.string.NoteTxtPcbA6)));
        list.add(new schematic.TextLabel(0.0f, -175.0f, TheApp.getStringById(R.string.NoteTxtPcbA7)));
        return list;
    }

    private static ArrayList buildVoltageRangeSchematic() {
        ArrayList<Object> list = new ArrayList<>();
        // The first two value rows are formatted by UnitFormatter, mm first and mil second. The
        // last two pass fixed strings to the NoteTxtSpaceVp4 resource, where each mil figure is
        // the mm one times 39.37 (0.6 to 23.622, 0.005 to 0.19685); they must be kept in step by
        // hand.
        schematic.Table.TableBuilder tb = new schematic.Table.TableBuilder(0.0f, 0.0f, 0, 1, 0)
                .addRow(new String[]{TheApp.getStringById(R.string.NoteTxtPcbVoltRange), TheApp.getStringById(R.string.NoteTxtPcbMinSpace)})
                .addRow(new String[]{TheApp.getStringById(R.string.NoteTxtVp14),
                        UnitFormatter.formatWithUnit(0.13, LengthUnit2.mm) + "\n" +
                        UnitFormatter.formatConverted(0.13, LengthUnit2.mm, LengthUnit2.mil)})
                .addRow(new String[]{TheApp.getStringById(R.string.NoteTxtVp29),
                        UnitFormatter.formatWithUnit(0.25, LengthUnit2.mm) + "\n" +
                        UnitFormatter.formatConverted(0.25, LengthUnit2.mm, LengthUnit2.mil)})
                .addRow(new String[]{TheApp.getStringById(R.string.NoteTxtVp99),
                        TheApp.formatString(R.string.NoteTxtSpaceVp4, "0.1", "0.001", "3.937", "0.03937")})
                .addRow(new String[]{TheApp.getStringById(R.string.NoteTxtVp100),
                        TheApp.formatString(R.string.NoteTxtSpaceVp4, "0.6", "0.005", "23.622", "0.19685")});
        // The returned list holds only this table, with no drawing elements.
        list.add(tb.build());
        return list;
    }

    /**
     * Returns a closed nine-point slanted strip 60 wide and 30 tall. From (x, y) it rises 5 and
     * steps to x + 10, then climbs diagonally to (x + 40, y + 30) and runs to x + 60. It drops 5,
     * returns to x + 45, slopes back to (x + 15, y) and closes at the start.
     */
    private static schematic.SchematicElement makeSlotShapeA(float x, float y) {
        float x0 = x + 0.0f;
        float x1 = x + 10.0f;
        float x2 = x + 40.0f;
        float x3 = x + 60.0f;
        float y0 = y + 0.0f;
        float y1 = y + 5.0f;
        float y2 = y + 25.0f;
        float y3 = y + 30.0f;
        return new schematic.Polyline(schematic.SchematicElement.WIRE,
                new float[]{x0, x0, x1, x2, x3, x3, x + 45.0f, x + 15.0f, x0},
                new float[]{y0, y1, y1, y3, y3, y2, y2, y0, y0});
    }

    /**
     * Same 60 by 30 box as makeSlotShapeA, but the strip slopes the other way: it runs from (x +
     * 20, y + 30) to (x + 50, y + 5), going from high y on the left to low y on the right.
     */
    private static schematic.SchematicElement makeSlotShapeB(float x, float y) {
        float x0 = x + 0.0f;
        float x5 = x + 60.0f;
        float y0 = y + 0.0f;
        float y1 = y + 5.0f;
        float y2 = y + 25.0f;
        float y3 = y + 30.0f;
        return new schematic.Polyline(schematic.SchematicElement.WIRE,
                new float[]{x0, x0, x + 20.0f, x + 50.0f, x5, x5, x + 45.0f, x + 15.0f, x0},
                new float[]{y2, y3, y3, y1, y1, y0, y0, y2, y2});
    }

    private static ArrayList buildMainsInsulationSchematic() {
        ArrayList<Object> list = new ArrayList<>();
        list.add(new schematic.Rectangle(schematic.SchematicElement.WIRE, 20.0f, 375.0f, 30.0f, 530.0f));
        list.add(new schematic.Rectangle(0, schematic.SchematicElement.WIRE, 3.0f, 30.0f, 500.0f, 50.0f, 525.0f));
        // Dashed six-point outline, closed by repeating (100, 375), with a peak at (250, 535)
        // between walls at x 100 and 400.
        list.add(new schematic.DashedLine(0, schematic.SchematicElement.WIRE,
                new float[]{100.0f, 100.0f, 250.0f, 400.0f, 400.0f, 100.0f},
                new float[]{375.0f, 510.0f, 535.0f, 510.0f, 375.0f, 375.0f}));
        list.add(new schematic.Rectangle(0, schematic.SchematicElement.WIRE, 3.0f, 100.0f, 450.0f, 120.0f, 475.0f));
        list.add(new schematic.Ellipse(200.0f, 425.0f, 20.0f, 0.0f, 360.0f, schematic.SchematicElement.WIRE));
        list.add(new schematic.Polyline(schematic.SchematicElement.WIRE,
                new float[]{40.0f, 40.0f, 100.0f}, new float[]{500.0f, 470.0f, 470.0f}));
        list.add(new schematic.Polyline(schematic.SchematicElement.WIRE,
                new float[]{110.0f, 110.0f, 180.0f}, new float[]{450.0f, 425.0f, 425.0f}));
        list.add(new schematic.Polyline(schematic.SchematicElement.WIRE,
                new float[]{200.0f, 295.0f, 295.0f, 200.0f}, new float[]{415.0f, 415.0f, 435.0f, 435.0f}));
        list.add(new schematic.Polyline(schematic.SchematicElement.WIRE,
                new float[]{335.0f, 305.0f, 305.0f, 335.0f}, new float[]{415.0f, 415.0f, 435.0f, 435.0f}));
        list.add(new schematic.Polyline(schematic.SchematicElement.WIRE,
                new float[]{300.0f, 300.0f}, new float[]{415.0f, 435.0f}));
        list.add(new schematic.Polyline(schematic.SchematicElement.WIRE,
                new float[]{275.0f, 275.0f, 325.0f, 325.0f, 275.0f},
                new float[]{400.0f, 450.0f, 450.0f, 400.0f, 400.0f}));
        // Labels
        list.add(new schematic.TextLabel(25.0f, 550.0f, TheApp.getStringById(R.string.NoteTxtPoleMountTrans)));
        list.add(new schematic.TextLabel(110.0f, 485.0f, TheApp.getStringById(R.string.NoteTxtDistrBoard)));
        list.add(new schematic.TextLabel(200.0f, 460.0f, TheApp.getStringById(R.string.NoteTxtPwrOutlet), 2));
        list.add(new schematic.TextLabel(275.0f, 460.0f, TheApp.getStringById(R.string.NoteTxtInsulation)));
        // Category arrows
        list.add(new schematic.ArrowLine(schematic.SchematicElement.WIRE,
                new float[]{25.0f, 100.0f}, new float[]{350.0f, 350.0f}).setArrows(2, 2));
        list.add(new schematic.ArrowLine(schematic.SchematicElement.WIRE,
                new float[]{100.0f, 200.0f}, new float[]{350.0f, 350.0f}).setArrows(2, 2));
        list.add(new schematic.ArrowLine(schematic.SchematicElement.WIRE,
                new float[]{200.0f, 300.0f}, new float[]{350.0f, 350.0f}).setArrows(2, 2));
        list.add(new schematic.ArrowLine(schematic.SchematicElement.WIRE,
                new float[]{300.0f, 375.0f}, new float[]{350.0f, 350.0f}).setArrows(2, 2));
        // Each numeral is centred over its arrow. 62.5 is the midpoint of 25 and 100; 150, 250 and
        // 337.5 are the midpoints of the spans 100 to 200, 200 to 300 and 300 to 375. The arrows
        // meet end to end, covering x 25 to 375.
        list.add(new schematic.TextLabel(62.5f, 325.0f, "IV", 2));
        list.add(new schematic.TextLabel(150.0f, 325.0f, "III", 2));
        list.add(new schematic.TextLabel(250.0f, 325.0f, "II", 2));
        list.add(new schematic.TextLabel(337.5f, 325.0f, "I", 2));
        // Table
        schematic.Table.TableBuilder tb = new schematic.Table.TableBuilder(215.0f, 300.0f, 6, 2, 1)
                .addRow(new String[]{null, TheApp.getStringById(R.string.NoteTxtRatedImpVolt), null, null, null})
                .addRow(new String[]{TheApp.getStringById(R.string.NoteTxtMainVolt), "I", "II", "III", "IV"})
                .merge(1, 0, 4, 0)
                .setPaddingX(0.0f).setPaddingY(0.0f).setSpacing(0.0f);
        // Five values per row
        int idx = 0;
        // The header above has two rows, with the impulse caption merged across columns 1 to 4 and
        // padding and spacing set to zero. idx carries on across rows, so row r reads entries 5r
        // to 5r + 4; for r = 2 that is 150, 800, 1500, 2500 and 4000.
        for (int row = 0; row < ratedVoltages.length / 5; ++row) {
            String[] rowData = new String[5];
            for (int col = 0; col < 5; ++col) {
                rowData[col] = Integer.toString(ratedVoltages[idx++]);
            }
            tb.addRow(rowData);
        }
        list.add(tb.build());
        return list;
    }

    /**
     * Uses the same frame, band and side labels as the other board sketches, with these
     * differences. The side regions are narrower (110 to 285 and 315 to 490), and a central
     * rectangle from 200 to 400 overlaps their inner edges. Only the 12 outer pads and the two
     * outer band bars are drawn, and the bracket spans 250 to 350.
     */
    private static ArrayList buildPcbLayoutSchematic() {
        ArrayList<Object> list = new ArrayList<>();
        list.add(new schematic.Rectangle(-12619218, 100.0f, 150.0f, 500.0f, 400.0f));
        list.add(new schematic.Rectangle(-12582912, 110.0f, 160.0f, 285.0f, 390.0f, 10.0f));
        list.add(new schematic.Rectangle(-10481664, 315.0f, 160.0f, 490.0f, 390.0f, 10.0f));
        list.add(new schematic.Rectangle(-10469376, 200.0f, 170.0f, 400.0f, 380.0f, 10.0f));
        addPadPair(list, 125.0f, 200.0f);
        addPadPair(list, 125.0f, 250.0f);
        addPadPair(list, 125.0f, 300.0f);
        addPadPair(list, 125.0f, 350.0f);
        addPadPair(list, 160.0f, 375.0f);
        addPadPair(list, 160.0f, 175.0f);
        addPadPair(list, 435.0f, 375.0f);
        addPadPair(list, 475.0f, 200.0f);
        addPadPair(list, 475.0f, 250.0f);
        addPadPair(list, 475.0f, 300.0f);
        addPadPair(list, 475.0f, 350.0f);
        addPadPair(list, 435.0f, 175.0f);
        list.add(new schematic.Rectangle(-12619218, -8888832, 3.0f, 100.0f, 25.0f, 500.0f, 100.0f));
        list.add(new schematic.Rectangle(-10469376, 120.0f, 25.0f, 130.0f, 100.0f));
        list.add(new schematic.Rectangle(-10469376, 470.0f, 25.0f, 480.0f, 100.0f));
        list.add(new schematic.Rectangle(-12582912, 110.0f, 15.0f, 140.0f, 25.0f));
        list.add(new schematic.Rectangle(-12582912, 110.0f, 45.0f, 285.0f, 55.0f));
        list.add(new schematic.Rectangle(-12582912, 110.0f, 70.0f, 185.0f, 80.0f));
        list.add(new schematic.Rectangle(-12582912, 110.0f, 100.0f, 140.0f, 110.0f));
        list.add(new schematic.Rectangle(-12582912, 150.0f, 15.0f, 250.0f, 25.0f));
        list.add(new schematic.Rectangle(-12582912, 150.0f, 100.0f, 250.0f, 110.0f));
        list.add(new schematic.Rectangle(-10481664, 350.0f, 15.0f, 450.0f, 25.0f));
        list.add(new schematic.Rectangle(-10481664, 350.0f, 100.0f, 450.0f, 110.0f));
        list.add(new schematic.Rectangle(-10481664, 460.0f, 15.0f, 490.0f, 25.0f));
        list.add(new schematic.Rectangle(-10481664, 315.0f, 45.0f, 490.0f, 55.0f));
        list.add(new schematic.Rectangle(-10481664, 415.0f, 70.0f, 490.0f, 80.0f));
        list.add(new schematic.Rectangle(-10481664, 460.0f, 100.0f, 490.0f, 110.0f));
        list.add(new schematic.Rectangle(-10481664, 200.0f, 70.0f, 400.0f, 80.0f));
        list.add(new schematic.TextLabel(75.0f, 100.0f, "S/GND", 9));
        list.add(new schematic.TextLabel(75.0f, 75.0f, "PWR", 9));
        list.add(new schematic.TextLabel(75.0f, 50.0f, "GND", 9));
        list.add(new schematic.TextLabel(75.0f, 25.0f, "S/PWR", 9));
        list.add(new schematic.TextLabel(525.0f, 100.0f, "S/GND", 8));
        list.add(new schematic.TextLabel(525.0f, 75.0f, "PWR", 8));
        list.add(new schematic.TextLabel(525.0f, 50.0f, "GND", 8));
        list.add(new schematic.TextLabel(525.0f, 25.0f, "S/PWR", 8));
        // Bracket 100 units wide, from x 250 to 350, with the caption at their midpoint of 300.
        list.add(new schematic.Polyline(new float[]{250.0f, 250.0f, 350.0f, 350.0f}, new float[]{10.0f, 0.0f, 0.0f, 10.0f}));
        list.add(new schematic.TextLabel(300.0f, -25.0f, TheApp.getStringById(R.string.NoteSchCreepage), 2));
        // Two cement captions sit either side of x 300: the "2x" one at 290 with 1 as its last
        // argument, and the plain one at 310 with none. The polylines after them reach from y 115,
        // just under the captions, to points in the band.
        list.add(new schematic.TextLabel(290.0f, 125.0f, "2x " + TheApp.getStringById(R.string.NoteSchCement), 1));
        list.add(new schematic.Polyline(new float[]{260.0f, 300.0f}, new float[]{115.0f, 50.0f}));
        list.add(new schematic.TextLabel(310.0f, 125.0f, TheApp.getStringById(R.string.NoteSchCement)));
        list.add(new schematic.Polyline(new float[]{190.0f, 350.0f, 405.0f}, new float[]{75.0f, 115.0f, 75.0f}));
        return list;
    }

    /**
     * Position indexes categories directly, so this needs onCreateView to have run and a selection
     * in 0 to 6, with the adapter holding its items in getCategoryNames order.
     */
    @Override
    final String getSelectedKey() {
        return categories[selector.getSelectedItemPosition()];
    }

    @Override
    final String getSelectedLabel() {
        // Returns the adapter's item for the current selection; the cast holds only while that
        // item is a String.
        return (String) selector.getSelectedItem();
    }

    /**
     * Moves the spinner one step with wrap-around. With seven items, previous from 0 gives -1,
     * which becomes 6, and next from 6 gives 7, which becomes 0. Buttons are told apart by
     * comparing the view id with the drawable ids passed to createToolbarButton; any other id
     * returns unchanged. The schematic is redrawn by onItemSelected, not here.
     */
    @Override
    public void onClick(View v) {
        int pos = selector.getSelectedItemPosition();
        int newPos;
        if (R.drawable.ico_wizard_prev == v.getId()) {
            newPos = pos - 1;
            if (newPos < 0) newPos = selector.getCount() - 1;
        } else {
            if (R.drawable.ico_wizard_next != v.getId()) return;
            newPos = pos + 1;
            if (newPos >= selector.getCount()) newPos = 0;
        }
        selector.setSelection(newPos, false);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the layout in code: a vertical root holding a toolbar row (spinner, previous and
        // next buttons) above the schematic view. Both fields are assigned here, before anything
        // can call back into the fragment.
        Activity context = getActivity();
        Spinner spinner = new Spinner(context);
        selector = spinner;
        DutyAdapter adapter = new DutyAdapter(context, getCategoryNames());
        spinner.setAdapter(adapter);
        schematicView = new ui2.SchematicView(context, null, true);
        LinearLayout rootLayout = new LinearLayout(context);
        rootLayout.setOrientation(1); // VERTICAL
        LinearLayout toolbar = new LinearLayout(context);
        // Width 0 with weight 1 gives the spinner whatever width the two buttons leave; -1 is
        // MATCH_PARENT for its height.
        toolbar.addView(spinner, new LinearLayout.LayoutParams(0, -1, 1.0f));
        toolbar.addView(ui2.UiHelper.createToolbarButton(context, R.drawable.ico_wizard_prev, this));
        toolbar.addView(ui2.UiHelper.createToolbarButton(context, R.drawable.ico_wizard_next, this));
        // The toolbar fills the width (-1, MATCH_PARENT) and wraps its content in height (-2).
        rootLayout.addView(toolbar, new LinearLayout.LayoutParams(-1, -2));
        // Height 0 with weight 1 lets the schematic view take all the height left under the
        // toolbar.
        rootLayout.addView(schematicView, new LinearLayout.LayoutParams(-1, 0, 1.0f));
        // The listener is attached before the initial selection is set, so that selection reaches
        // onItemSelected and its schematic gets drawn.
        spinner.setOnItemSelectedListener(this);
        Bundle args = getArguments();
        // The fragment must be created with an arguments Bundle; its "sub" string picks the
        // starting category through the adapter's positionOf.
        spinner.setSelection(adapter.positionOf(args.getString("sub")));
        return rootLayout;
    }

    @Override
    public final void onItemSelected(AdapterView parent, View view, int position, long id) {
        // Each case builds a fresh element list, so nothing is cached between selections.
        // Positions outside 0 to 6 match no case and leave the current schematic in place.
        switch (position) {
            case 0:
                schematicView.setSchematic(buildMainsInsulationSchematic());
                break;
            case 1:
                schematicView.setSchematic(buildPcbSpacingSchematic());
                break;
            case 2:
                schematicView.setSchematic(buildVoltageRangeSchematic());
                break;
            case 3:
                schematicView.setSchematic(buildAirClearanceSchematic());
                break;
            case 4:
                schematicView.setSchematic(buildCreepageSchematic());
                break;
            case 5:
                schematicView.setSchematic(buildPcbLayoutSchematic());
                break;
            case 6:
                schematicView.setSchematic(buildChassisSchematic());
                break;
        }
    }

    /**
     * Left empty, so the last schematic stays on screen when the spinner loses its selection.
     */
    @Override
    public final void onNothingSelected(AdapterView parent) {
    }
}
