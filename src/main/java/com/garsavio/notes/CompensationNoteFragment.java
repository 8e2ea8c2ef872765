/*
 * Shows one of four fixed drawings, picked from a spinner: a circuit with its piecewise response
 * sketch, and three pages that compare three colored variants of that sketch and of a sampled
 * curve. onCreateView builds the spinner, a prev/next button pair and a SchematicView, then
 * selects the page named by the "sub" argument. onItemSelected builds the chosen drawing as a new
 * list of schematic elements on each selection. The spinner position is the one index shared by
 * subKeys, getSubtitles and the switch in onItemSelected, so all three must keep the same order.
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

import schematic.Ellipse;
import schematic.ArrowLine;
import schematic.Component;
import schematic.SchematicElement;
import schematic.Junction;
import schematic.Polyline;
import schematic.TextLabel;
import ui2.UiHelper;
import ui2.SchematicView;

import java.util.ArrayList;

public final class CompensationNoteFragment extends DutyFragmentBase
    implements AdapterView.OnItemSelectedListener, View.OnClickListener {

  /**
   * Keys reported by getSelectedKey. Entry i belongs to spinner position i, so this order must
   * match getSubtitles and the cases in onItemSelected.
   */
  private static final String[] subKeys = {"info", "c1", "r1", "c2"};

  /**
   * Created in onCreateView; getSelectedKey, getSelectedLabel and onClick assume it already
   * exists.
   */
  private Spinner spinner = null;
  private SchematicView schematicView;

  /**
   * Spinner captions, one per page, in the same order as subKeys.
   */
  static String[] getSubtitles() {
    return new String[]{
        TheApp.getStringById(R.string.NoteCompIISch),
        TheApp.getStringById(R.string.NoteCompIIEffC1),
        TheApp.getStringById(R.string.NoteCompIIEffR1),
        TheApp.getStringById(R.string.NoteCompIIEffC2)
    };
  }

  @Override
  final String getSelectedKey() {
    return subKeys[spinner.getSelectedItemPosition()];
  }

  @Override
  final String getSelectedLabel() {
    return (String) spinner.getSelectedItem();
  }

  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Activity act = getActivity();

    spinner = new Spinner(act);
    DutyAdapter adapter = new DutyAdapter(act, getSubtitles());
    spinner.setAdapter(adapter);

    schematicView = new SchematicView(act, null, false);

    LinearLayout mainLayout = new LinearLayout(act);
    mainLayout.setOrientation(LinearLayout.VERTICAL);

    LinearLayout spinnerBox = new LinearLayout(act);
    // Zero width with weight 1 lets the spinner take whatever width the two buttons leave.
    spinnerBox.addView(spinner, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
    spinnerBox.addView(UiHelper.createToolbarButton(act, R.drawable.ico_wizard_prev, this));
    spinnerBox.addView(UiHelper.createToolbarButton(act, R.drawable.ico_wizard_next, this));
    mainLayout.addView(spinnerBox, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

    // Zero height with weight 1 makes the schematic fill all the space below the spinner row.
    mainLayout.addView(schematicView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));

    // The listener is attached before setSelection, so the initial selection can draw its page.
    spinner.setOnItemSelectedListener(this);

    Bundle args = getArguments();
    String key = args.getString("sub");
    // The "sub" argument picks the page that opens first. getArguments must be non-null here, or
    // getString throws.
    int position = adapter.positionOf(key);
    spinner.setSelection(position);

    return mainLayout;
  }

  @Override
  public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    // A new element list is built on each selection. A position outside 0..3 leaves the current
    // drawing unchanged.
    switch (position) {
      case 0: schematicView.setSchematic(buildBasicCircuit()); break;
      case 1: schematicView.setSchematic(buildEffC1Circuit()); break;
      case 2: schematicView.setSchematic(buildEffR1Circuit()); break;
      case 3: schematicView.setSchematic(buildEffC2Circuit()); break;
    }
  }

  @Override
  public final void onNothingSelected(AdapterView<?> parent) {
  }

  @Override
  public void onClick(View v) {
    int id = v.getId();
    int result;
    // The buttons are told apart by comparing the view id with the drawable resource ids. Any
    // other id returns without changing the selection.
    if (R.drawable.ico_wizard_prev == id) {
      result = spinner.getSelectedItemPosition() - 1;
      // Wraps around: with four pages, prev from 0 gives 3, and next from 3 gives 4, which resets
      // to 0.
      if (result < 0) result = spinner.getCount() - 1;
    } else if (R.drawable.ico_wizard_next == id) {
      result = spinner.getSelectedItemPosition() + 1;
      if (result >= spinner.getCount()) result = 0;
    } else return;
    // A change of selection fires onItemSelected, which draws the new page.
    spinner.setSelection(result, false);
  }

  // --- contents of schematics ---

  private static void drawGrid(ArrayList comps, float x1, float y1, float x2, float y2, float dx, float dy) {
    // A closed five-point outline comes first, then interior lines strictly between the edges. For
    // 25..475 and 25..350 with steps of 50, this adds verticals at 75..425 and horizontals at
    // 75..325.
    comps.add(new Polyline(SchematicElement.WIRE, 0.1f, new float[]{x1, x1, x2, x2, x1}, new float[]{y1, y2, y2, y1, y1}));
    for (float x = x1+dx; x < x2; x+=dx) comps.add(new Polyline(SchematicElement.WIRE, 0.1f, new float[]{x, x}, new float[]{y1, y2}));
    for (float y = y1+dy; y < y2; y+=dy) comps.add(new Polyline(SchematicElement.WIRE, 0.1f, new float[]{x1, x2}, new float[]{y, y}));
  }

  /**
   * Turns one sample array into a polyline: sample i is placed at x = X0 + i*dx, y = Y0 +
   * series[i]*dy. The array is overwritten in place with the y values. With X0 75, dx 4 and 100
   * samples, x runs from 75 to 471.
   */
  private static void addScaledSeries(ArrayList comps, int color, float[] series, float X0, float Y0, float dx, float dy) {
    float[] x = new float[series.length];
    for (int i = 0; i < series.length; i++) {
      series[i] *= dy;
      series[i] += Y0;
      x[i] = X0;
      X0 += dx;
    }
    comps.add(new Polyline(color, x, series));
  }

  /**
   * The circuit sits in the upper band, y 0..300. Below it come an arrowed axis pair and a
   * piecewise line whose corners at x 75, 175 and 325 line up with the labelled vertical markers.
   */
  private static ArrayList buildBasicCircuit() {
    ArrayList result = new ArrayList();

    result.add(new Component(350, 225, SchematicElement.OPAMP_ALT, "A", -75, -25, "Gm", -75, -100));

    result.add(new Ellipse(230, 175, 10, 0, 360, SchematicElement.WIRE));
    result.add(new Ellipse(240, 175, 10, 0, 360, SchematicElement.WIRE));
    result.add(new Polyline(SchematicElement.WIRE, new float[]{150, 200}, new float[]{175, 175}));

    result.add(new Component(50, 150, SchematicElement.CAPACITOR_VERTICAL, "C1", 10, 0, 10, -40));
    result.add(new Component(125, 150, SchematicElement.CAPACITOR_VERTICAL, "C2", 10, 0, 10, -40));
    result.add(new Component(50, 75, SchematicElement.RESISTOR_VERTICAL, "R1", 20, -20, 20, -40));
    result.add(new Component(200, 150, SchematicElement.RESISTOR_VERTICAL, "Ro", 20, -20, 20, -40));
    result.add(new Component(425, 275, SchematicElement.RESISTOR_VERTICAL, "Rfb1", 20, -50, 20, -70));
    result.add(new Component(425, 125, SchematicElement.RESISTOR_VERTICAL, "Rfb2", 20, -50, 20, -70));

    result.add(new Component(50, 0, SchematicElement.GROUND));
    result.add(new Component(125, 100, SchematicElement.GROUND));
    result.add(new Component(200, 75, SchematicElement.GROUND));
    result.add(new Component(425, 50, SchematicElement.GROUND));

    result.add(new Polyline(SchematicElement.FRAME, new float[]{175, 175, 375, 375, 175}, new float[]{25, 235, 235, 25, 25}));

    result.add(new Polyline(new float[] {0, 500}, new float[]{300, 300}));
    result.add(new Polyline(new float[] {0, 150}, new float[]{175, 175}));
    result.add(new Polyline(new float[] {0, 400, 400}, new float[]{250, 250, 200}));
    result.add(new Polyline(new float[] {400, 425, 425}, new float[]{150, 150, 200}));

    result.add(new Junction(50, 175));
    result.add(new Junction(125, 175));
    result.add(new Junction(200, 175));
    result.add(new Junction(425, 150));
    result.add(new Junction(425, 300));

    result.add(new TextLabel(0, 185, TheApp.getStringById(R.string.CtrCompVerr)));
    result.add(new TextLabel(0, 260, TheApp.getStringById(R.string.SchVref)));

    // Arrowed axes: a vertical one at x 25 rises from y 575 to 400, and the horizontal one at y
    // 400 runs to x 475.
    result.add(new ArrowLine(SchematicElement.WIRE, new float[]{25, 25, 475}, new float[]{575, 400, 400}).setArrows(2, 2));

    // The line is flat to 75, drops 50 units by 175, stays flat to 325, then drops another 50 by
    // 425.
    result.add(new Polyline(SchematicElement.AXIS, new float[]{25, 75, 175, 325, 425}, new float[]{550, 550, 500, 500, 450}));

    result.add(new Polyline(SchematicElement.WIRE, 0.1f, new float[]{75, 75}, new float[]{400, 550}));
    result.add(new Polyline(SchematicElement.WIRE, 0.1f, new float[]{175, 175}, new float[]{400, 500}));
    result.add(new Polyline(SchematicElement.WIRE, 0.1f, new float[]{325, 325}, new float[]{400, 500}));
    result.add(new Polyline(SchematicElement.WIRE, 0.1f, new float[]{275, 275}, new float[]{400, 500}));
    // This double-arrow marker at x 250 spans from the horizontal axis at y 400 to the flat
    // segment at y 500, the height labelled Gm R1.
    result.add(new ArrowLine(SchematicElement.WIRE, 0.1f, new float[]{250, 250}, new float[]{400, 500}).setArrows(2, 2));

    result.add(new TextLabel(75, 375, "fp0", 2));
    result.add(new TextLabel(75, 560, "Ro C1", 2));

    result.add(new TextLabel(175, 375, "fz1", 2));
    result.add(new TextLabel(175, 475, "R1 C1", 2));

    result.add(new TextLabel(325, 375, "fp1", 2));
    result.add(new TextLabel(325, 510, "R1 C2", 2));

    result.add(new TextLabel(275, 375, "fcr", 2));
    result.add(new TextLabel(240, 425, "Gm R1", 1));

    result.add(new TextLabel(225, 550, "C1 >> C2, Ro >> R1", 2));

    return result;
  }

  /**
   * Below, three colored copies of the first sloped segment sit 25 units left (red), in place
   * (green) and 25 units right (blue). Above, a grid holds three sampled curves in the same
   * colors.
   */
  private static ArrayList buildEffC1Circuit() {
    ArrayList result = new ArrayList();

    result.add(new ArrowLine(SchematicElement.WIRE, new float[]{25, 25, 475}, new float[]{575, 400, 400}).setArrows(2, 2));

    result.add(new Polyline(SchematicElement.AXIS, new float[]{25, 75, 175, 325, 425}, new float[]{550, 550, 500, 500, 450}));

    result.add(new Polyline(0xff8080ff, new float[]{75, 100, 200}, new float[]{550, 550, 500}));
    result.add(new Polyline(0xff00c000, new float[]{50, 75, 175, 200}, new float[]{550, 550, 500, 500}));
    result.add(new Polyline(0xffc00000, new float[]{50, 150, 175}, new float[]{550, 500, 500}));

    result.add(new TextLabel(75, 375, "fp0", 2));
    result.add(new TextLabel(75, 560, "Ro C1", 2));

    result.add(new TextLabel(175, 375, "fz1", 2));
    result.add(new TextLabel(175, 475, "R1 C1", 2));

    result.add(new TextLabel(75, 450, "<+ C1 \u2212>"));

    drawGrid(result, 25, 25, 475, 350, 50, 50);
    // Each curve starts at y 325 and reaches 325 + value at its extremum, for example 75 for -250.
    // The k1/k2 pair sets where that extremum lies and how slowly the tail returns.
    addScaledSeries(result, 0xff8080ff, computeExpCurve(70, 100, -250.0, 1.0/6, 0.1639344262295082), 75, 325, 4, 1);
    addScaledSeries(result, 0xff00c000, computeExpCurve(70, 100, -257.0, 2.0/9, 1.0/14), 75, 325, 4, 1);
    addScaledSeries(result, 0xffc00000, computeExpCurve(70, 100, -270.0, 5.0/16, 1.0/44), 75, 325, 4, 1);

    result.add(new TextLabel(235, 200, "<\u2212 C1 +>"));

    return result;
  }

  /**
   * Same layout as the C1 page, but the colored lines vary the corner at x 325, and the curves use
   * other k1, k2 and extremum values.
   */
  private static ArrayList buildEffC2Circuit() {
    ArrayList result = new ArrayList();

    result.add(new ArrowLine(SchematicElement.WIRE, new float[]{25, 25, 475}, new float[]{575, 400, 400}).setArrows(2, 2));

    result.add(new Polyline(SchematicElement.AXIS, new float[]{25, 75, 175, 325, 425}, new float[]{550, 550, 500, 500, 450}));

    result.add(new Polyline(0xff8080ff, new float[]{325, 350, 450}, new float[]{500, 500, 450}));
    result.add(new Polyline(0xff00c000, new float[]{300, 325, 425}, new float[]{500, 500, 450}));
    result.add(new Polyline(0xffc00000, new float[]{300, 400}, new float[]{500, 450}));

    result.add(new ArrowLine(SchematicElement.WIRE, 0.1f, new float[]{250, 250}, new float[]{400, 500}).setArrows(2, 2));

    result.add(new TextLabel(325, 375, "fp1", 2));
    result.add(new TextLabel(325, 510, "R1 C2", 2));

    result.add(new TextLabel(240, 425, "Gm R1", 1));

    result.add(new TextLabel(275, 450, "<+ C2 \u2212>"));

    drawGrid(result, 25, 25, 475, 350, 50, 50);
    // For k1 1/3 and k2 1/22, the extremum falls near sample 10, about x 115, at y 325 - 180 =
    // 145.
    addScaledSeries(result, 0xff8080ff, computeExpCurve(70, 100, -180.0, 1.0/3, 1.0/22), 75, 325, 4, 1);
    addScaledSeries(result, 0xff00c000, computeExpCurve(70, 100, -207.0, 1.0/3, 1.0/20), 75, 325, 4, 1);
    addScaledSeries(result, 0xffc00000, computeExpCurve(70, 100, -250.0, 1.0/4, 1.0/17), 75, 325, 4, 1);

    result.add(new TextLabel(150, 225, "<+ C2 \u2212>", 16));

    return result;
  }

  /**
   * The colored lines move both the 175 and 325 corners and shift the flat level 10 units, up for
   * blue and down for red, around the same Gm R1 marker.
   */
  private static ArrayList buildEffR1Circuit() {
    ArrayList result = new ArrayList();

    result.add(new ArrowLine(SchematicElement.WIRE, new float[]{25, 25, 475}, new float[]{575, 400, 400}).setArrows(2, 2));

    result.add(new Polyline(SchematicElement.AXIS, new float[]{25, 75, 175, 325, 425}, new float[]{550, 550, 500, 500, 450}));

    result.add(new Polyline(0xff8080ff, new float[]{175, 195, 345}, new float[]{500, 490, 490}));
    result.add(new Polyline(0xff00c000, new float[]{155, 175, 325, 345}, new float[]{510, 500, 500, 490}));
    result.add(new Polyline(0xffc00000, new float[]{155, 310, 325}, new float[]{510, 510, 500}));

    result.add(new ArrowLine(SchematicElement.WIRE, 0.1f, new float[]{250, 250}, new float[]{400, 500}).setArrows(2, 2));

    result.add(new TextLabel(175, 375, "fz1", 2));
    result.add(new TextLabel(150, 475, "R1 C1", 2));

    result.add(new TextLabel(325, 375, "fp1", 2));
    result.add(new TextLabel(350, 510, "R1 C2", 2));

    result.add(new TextLabel(240, 425, "Gm R1", 1));
    result.add(new TextLabel(275, 450, "<\u2212 R1 +>", 18));

    drawGrid(result, 25, 25, 475, 350, 50, 50);
    addScaledSeries(result, 0xff8080ff, computeExpCurve(70, 100, -250.0, 1.0/7, 1.0/10), 75, 325, 4, 1);
    addScaledSeries(result, 0xff00c000, computeExpCurve(70, 100, -207.0, 5.0/17, 1.0/18), 75, 325, 4, 1);
    addScaledSeries(result, 0xffc00000, computeExpCurve(70, 100, -150.0, 10.0/23, 1.0/30), 75, 325, 4, 1);

    result.add(new TextLabel(150, 225, "<\u2212 R1 +>", 16));

    return result;
  }

  /**
   * Samples Q*(exp(k1*x) - exp(k2*x)) at amplitude points, x = 0, -dx, -2dx and so on, with dx =
   * damping1/amplitude. The first sample is 0, and the extremum equals value. k1 and k2 must
   * differ: equal values make ratio 1, and the peak becomes 0/0, which gives NaN.
   */
  private static float[] computeExpCurve(double damping1, int amplitude, double value, double k1, double k2) {
    double ratio = k2 / k1;
    // k1*x at the extremum of exp(k1*x) - exp(k2*x)
    double peak = Math.log(ratio) / (1.0 - ratio);
    // scale so that the curve reaches value at its extremum
    double Q = value / (Math.exp(peak) - Math.exp(ratio * peak));
    // Worked case: k1 1/3, k2 1/22 gives ratio 0.136 and peak -2.31. The bracket is then 0.0996 -
    // 0.730 = -0.631, so Q is about 285 for value -180. The extremum sits at x = peak/k1, about
    // -6.9, which is sample 9.9 at dx 0.7.
    float[] result = new float[amplitude];
    double dx = damping1/amplitude, x = 0;
    // x steps downward. For the pairs used here, k1 > k2 > 0, so both exponentials decay and the
    // extremum lies well inside the sampled span down to -69.3.
    for (int i = 0; i < result.length; i++, x-=dx) {
      result[i] = (float) ((Math.exp(k1*x) - Math.exp(k2*x)) * Q);
    }
    return result;
  }

}
