/*
 * Shows three reference notes on one screen, picked from a spinner: a table of accuracy figures, a
 * chart of bits settled against time constants, and a drawn frequency-response sketch.
 * onCreateView builds a vertical root with a toolbar row (spinner plus prev/next buttons) and one
 * content view below it. Selecting an item, by spinner or buttons, makes onItemSelected replace
 * that content view. The subtitle order in getSubTitles, the subKeys entries and the switch cases
 * in onItemSelected must stay aligned by position.
 */
package com.garsavio.notes;

import android.app.Activity;
import android.content.Context;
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

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;

public final class NoteFragment extends DutyFragmentBase implements AdapterView.OnItemSelectedListener, View.OnClickListener {
  /**
   * Indexed by spinner position; positions 0 and 1 both map to "factors", so getSelectedKey cannot
   * tell those two notes apart.
   */
  private static final String[] subKeys = new String[]{"factors", "factors", "brick"};
  /**
   * About 6.02 dB per doubling of ratio, used as the dB value of one bit.
   */
  private static final double dbPerOctave = 20.0 * Math.log10(2.0);
  /**
   * Equals 10·log10(1.5), about 1.76 dB, subtracted before dividing by dbPerOctave in the bits
   * column.
   */
  private static final double dbPerHalfRatio = 20.0 * Math.log10(Math.sqrt(1.5));
  
  /**
   * Set up in the constructor and used only by buildCfTable for the percent and ppm columns.
   */
  private final DecimalFormat decimalFormat;
  /**
   * Its last child is always the current content view, which onItemSelected removes and replaces.
   */
  private LinearLayout root;
  private Spinner spinner;
  
  private View buildSchematicView(final Context ctx) {
    final ArrayList<schematic.SchematicElement> sch = new ArrayList();
    final float gh = 300;
    float y = 50;
    // Operands evaluate left to right, so yy becomes {50, 350, 350, 50, 50}, closing the frame
    // rectangle from (100,50) to (600,350).
    final float[] xx = new float[] {100, 100, 600, 600, 100}, yy = new float[] {y, y += gh, y, y -= gh, y};
    sch.add(new schematic.Polyline(schematic.SchematicElement.FRAME, 0.1f, xx, yy));
    for (float yLine = 150; yLine <= 250; yLine += 100) {
      sch.add(new schematic.Polyline(schematic.SchematicElement.GRID, 0.1f, new float[] { 100, 600 }, new float[] { yLine, yLine }));
    }
    for (float xLine = 200; xLine <= 500; xLine += 100) {
      sch.add(new schematic.Polyline(schematic.SchematicElement.GRID, 0.1f, new float[] { xLine, xLine }, new float[] { 50, 350 }));
    }
    // Four dB labels, -60 at y 50 through 0 at y 350, one per 100 units.
    for (double db = -60, y2 = 50; db <= 0; db += 20, y2 += 100) {
      sch.add(new schematic.TextLabel(90, (float)y2, calc2.UnitFormatter.formatDb(db), 9));
    }
    // Six decade labels, 10 Hz at x 100 through 1 MHz at x 600; the products of ten stay exact in
    // double, so the loop ends at 1e6.
    for (double freq = 10, x2 = 100; freq <= 1e6; freq *= 10, x2 += 100) {
      sch.add(new schematic.TextLabel((float)x2, 25, calc2.UnitFormatter.formatHertz(freq), 2));
    }
    
    sch.add(new schematic.Polyline(Color.RED, new float[] {308, 375}, new float[] {320, 50}));
    sch.add(new schematic.Polyline(Color.rgb(64, 64, 255), new float[] {308, 400}, new float[] {320, 50}));
    sch.add(new schematic.Polyline(Color.GREEN, new float[] {309, 450}, new float[] {317, 50}));
    sch.add(new schematic.Polyline(Color.CYAN, new float[] {100, 240}, new float[] {350, 350}));
    sch.add(new schematic.Polyline(Color.CYAN, new float[] {320, 600}, new float[] {320, 50}));
    sch.add(new schematic.Ellipse(240, 260, 90, 270, 50, Color.GREEN));
    sch.add(new schematic.Ellipse(240, 225, 125, 270, 40, Color.CYAN));
    
    // Marks the band from x 100 to 350 at y 300 with its localized caption.
    sch.add(new schematic.Dimension("", 1, TheApp.getStringById(R.string.NoteTxtBand3dB), 100, 300, 350, 300));
    sch.add(new schematic.ArrowLine(schematic.SchematicElement.ARROW, new float[] { 290, 395 }, new float[] { 240, 240 }).setArrows(0, 2));
    sch.add(new schematic.ArrowLine(schematic.SchematicElement.ARROW, new float[] { 290, 355 }, new float[] { 215, 215 }).setArrows(0, 2));
    sch.add(new schematic.ArrowLine(schematic.SchematicElement.ARROW, new float[] { 290, 345 }, new float[] { 190, 190 }).setArrows(0, 2));
    sch.add(new schematic.ArrowLine(schematic.SchematicElement.ARROW, new float[] { 290, 335 }, new float[] { 165, 165 }).setArrows(0, 2));
    sch.add(new schematic.TextLabel(280, 240, "1, 1.57×", 9));
    sch.add(new schematic.TextLabel(280, 215, "2, 1.22×", 9));
    sch.add(new schematic.TextLabel(280, 190, "3, 1.16×", 9));
    sch.add(new schematic.TextLabel(280, 165, "4, 1.13×", 9));
    final ui2.SchematicView view = new ui2.SchematicView(ctx, null, false);
    view.setSchematic(sch);
    return view;
  }

  private View buildCfTable(final Context ctx) {
    final ArrayList<schematic.SchematicElement> sch = new ArrayList(1);
    final schematic.Table.TableBuilder tb = new schematic.Table.TableBuilder(0, 0, 0, 1, 0).addRow(new String[] {
        TheApp.getStringById(R.string.NoteTxtCFPercent), TheApp.getStringById(R.string.NoteTxtCFPPM), TheApp.getStringById(R.string.NoteTxtCFPart1V), TheApp.getStringById(R.string.LblDb), TheApp.getStringById(R.string.NoteTxtCFBits), TheApp.getStringById(R.string.NoteTxtCFSetTime)
    }).setPaddingX(0).setPaddingY(0);
    
    double ppm = 1e-3;
    // Nine rows, ppm running 1e-3, 1e-2, … up to 1e5.
    for (int row = 0; row < 9; row++, ppm *= 10) {
      // Bits column: the dB figure of 1e6/ppm less about 1.76 dB, divided by about 6.02 dB per
      // bit.
      final double logSettlingTime_t = (calc2.UnitFormatter.ratioToDb20(1e6 / ppm) - dbPerHalfRatio) / dbPerOctave;
      // Time-constant column: settling to n bits needs e^-t = 2^-n, so t = n·ln 2, roughly 0.693
      // per bit.
      final double log2SettlingTime_t = logSettlingTime_t * Math.log(2);
      tb.addRow(new String[] {
          decimalFormat.format(ppm / 10000) + "%",
          decimalFormat.format(ppm),
          calc2.UnitFormatter.formatVolts(ppm / 1e6),
          calc2.UnitFormatter.formatNumber(calc2.UnitFormatter.ratioToDb20(ppm / 1e6)),
          calc2.UnitFormatter.formatNumber(logSettlingTime_t),
          calc2.UnitFormatter.formatNumber(log2SettlingTime_t),
      });
    }
    sch.add(tb.build());
    final ui2.SchematicView view = new ui2.SchematicView(ctx, null, true);
    view.setSchematic(sch);
    return view;
  }

  static String[] getSubTitles() {
    return new String[] {
        TheApp.getStringById(R.string.NoteCFTable),
        TheApp.getStringById(R.string.NoteSettlingTimeADC),
        TheApp.getStringById(R.string.NoteNoiseBand),
    };
  }

  @Override
  final String getSelectedKey() {
    // Throws if the spinner has no valid selection, since the position indexes subKeys directly.
    return subKeys[spinner.getSelectedItemPosition()];
  }

  @Override
  final String getSelectedLabel() {
    // Depends on the adapter's items being the subtitle strings.
    return (String)spinner.getSelectedItem();
  }

  private static View buildChartView(final Context ctx) {
    final ui2.ChartView chart = new ui2.ChartView(ctx);
    final ArrayList<ui2.ChartView.Sample> seriesA = new ArrayList();
    // Bits settled after x time constants: log2(e^x)
    for (double x = 1.0; x <= 23.0; x += 0.115) {
      // Reduces to x/ln 2, about 1.443 bits per time constant.
      final double y = Math.log(Math.exp(x)) / Math.log(2);
      seriesA.add(new ui2.ChartView.Sample(x, new double[] { y }));
    }
    chart.setData(seriesA, 1, 0, null, 0,
        (double v) -> formatTimeLabel(v),
        (double v) -> formatBitsLabel(v));
    return chart;
  }

  private static String formatTimeLabel(double x) {
    return calc2.UnitFormatter.formatNumber(x) + "t";
  }

  private static String formatBitsLabel(double x) {
    return calc2.UnitFormatter.formatNumber(x) + " " + TheApp.getStringById(R.string.NoteChartBits);
  }

  public NoteFragment() {
    final DecimalFormatSymbols formatSymbols = new DecimalFormatSymbols();
    formatSymbols.setDecimalSeparator('.');
    // The '.' separator set just before makes output independent of the device locale.
    this.decimalFormat = new DecimalFormat("0.#######");
    this.decimalFormat.setDecimalFormatSymbols(formatSymbols);
    // Stays null until onCreateView runs; onClick and the selection getters assume it has been
    // set.
    this.spinner = null;
  }

  @Override
  public void onClick(final View v) {
    final int id = v.getId();
    int newPos;
    // Wraps around: with three items, prev from position 0 goes to 2 and next from 2 goes to 0.
    if (R.drawable.ico_wizard_prev == id) {
      newPos = this.spinner.getSelectedItemPosition() - 1;
      if (newPos < 0) {
        newPos = this.spinner.getCount() - 1;
      }
    } else if (R.drawable.ico_wizard_next == id){
      newPos = this.spinner.getSelectedItemPosition() + 1;
      if (newPos >= this.spinner.getCount()) {
        newPos = 0;
      }
    } else {
      return;
    }
    // Passing false for animation still fires onItemSelected, which swaps the content view.
    this.spinner.setSelection(newPos, false);
  }

  @Override
  public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    final Activity act = this.getActivity();
    final Spinner spinner = new Spinner(act);
    this.spinner = spinner;
    final DutyAdapter adapter = new DutyAdapter(act, getSubTitles());
    spinner.setAdapter(adapter);
    final LinearLayout root = new LinearLayout(act);
    this.root = root;
    root.setOrientation(LinearLayout.VERTICAL);
    final LinearLayout tbl = new LinearLayout(act);
    tbl.addView(spinner, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1F));
    tbl.addView(ui2.UiHelper.createToolbarButton(act, R.drawable.ico_wizard_prev, this));
    tbl.addView(ui2.UiHelper.createToolbarButton(act, R.drawable.ico_wizard_next, this));
    root.addView(tbl, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    // Placeholder content, so the first onItemSelected always has a last child to remove.
    root.addView(buildCfTable(act), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0,  1F));
    // Registered only after root and its placeholder exist, since the callback touches root.
    spinner.setOnItemSelectedListener(this);
    // Picks the initial note from the "sub" argument, so the fragment needs arguments carrying
    // that key.
    final int pos = adapter.positionOf(this.getArguments().getString("sub"));
    spinner.setSelection(pos);
    return root;
  }

  @Override
  public final void onItemSelected(final AdapterView a, final View v, final int pos, final long id) {
    final ViewGroup container = root;
    // Assumes the content view is last; adding any other child after it would make this remove the
    // wrong view.
    container.removeViewAt(container.getChildCount() - 1);
    switch (pos) {
    case 0: container.addView(buildCfTable(v.getContext()), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0,  1F)); break;
    case 1: container.addView(buildChartView(v.getContext()), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0,  1F)); break;
    case 2: container.addView(buildSchematicView(v.getContext()), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0,  1F)); break;
    }
  }

  @Override
  public final void onNothingSelected(final AdapterView a) {
  }
}
