/*
 * Shows a set of notes on feedback-loop stability, picked from a spinner, with each note drawn as
 * a schematic or a computed chart. onCreateView builds a vertical layout holding a spinner row and
 * a placeholder view. Picking an item, directly or through the prev/next buttons, runs
 * onItemSelected, which builds a new SchematicView or ChartView and swaps it in as the container's
 * last child. The static builders each return a new list of drawing elements, and the two chart
 * cases compute phase margin from second-order damping formulas. noteKeys and getNoteTitles are
 * parallel arrays indexed by spinner position.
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

import numeric.Complex;
import schematic.Ellipse;
import schematic.ArrowLine;
import schematic.Dimension;
import schematic.Component;
import schematic.SchematicElement;
import schematic.Rectangle;
import schematic.Junction;
import schematic.Polyline;
import schematic.TextLabel;
import ui2.ChartView;
import ui2.UiHelper;
import ui2.SchematicView;

import java.util.ArrayList;

public final class CircuitNotesFragment extends DutyFragmentBase
 implements AdapterView.OnItemSelectedListener, View.OnClickListener {

  /**
   * Null until onCreateView runs, so getSelectedKey and getSelectedLabel must not be called before
   * the view exists.
   */
  private Spinner selector = null;
  /**
   * The vertical layout whose last child is always the note view that onItemSelected replaces.
   */
  private LinearLayout container;

  /**
   * Indexed by spinner position, so its order must match the title order in getNoteTitles;
   * reordering one without the other makes getSelectedKey report the wrong note.
   */
  private static final String[] noteKeys = {
   "analysis", "analysis2", "square", "overshoot",
   "sine", "peaking", "regulator", "criterion"
  };

  @Override
  final String getSelectedKey() {
   // An empty or unset selection would give an invalid position here, so callers rely on the
   // spinner having a selection.
   return noteKeys[selector.getSelectedItemPosition()];
  }

  @Override
  final String getSelectedLabel() {
   return (String)selector.getSelectedItem();
  }

  /**
   * The eight titles follow the noteKeys order, and onItemSelected's switch cases 0 to 7 follow
   * the same order.
   */
  static String[] getNoteTitles() {
   return new String[] {
   TheApp.getStringById(R.string.NoteStabilityCommon),
   TheApp.getStringById(R.string.NoteStabilityAlternative),
   TheApp.getStringById(R.string.NoteStabilityTransientSquare),
   TheApp.getStringById(R.string.NotePhaseMarginOvershoot),
   TheApp.getStringById(R.string.NoteStabilitySineWave),
   TheApp.getStringById(R.string.NotePhaseMarginPeaking),
   TheApp.getStringById(R.string.NoteStabilityRegulator),
   TheApp.getStringById(R.string.NoteStabilityCriterion)
    };
  }

  // Feedback loop schematic.
  private static ArrayList buildLoopCircuit() {
   // A new list and new elements on every call, so each selection gets its own schematic objects.
   final ArrayList items = new ArrayList();

   items.add(new Component(200, -25, SchematicElement.OPAMP, "U1",
    40, -10, TheApp.getStringById(R.string.LblOA), 40, -100));

   items.add(new Component(75, 150, SchematicElement.RESISTOR, "R1", 0, 20, 0, -35));
   items.add(new Component(375, 150, SchematicElement.RESISTOR, "R2", 0, 20, 0, -35));
   items.add(new Component(150, 75, SchematicElement.INDUCTOR_VERTICAL, "L1",
    20, -50, "1TH", 20, -75));

   items.add(new Component(375, -75, SchematicElement.RESISTOR, "R3", 0, 20, 0, -35));
   items.add(new Component(100, -50, SchematicElement.CAPACITOR, "C1", 0, 30, "1TF", 0, -40));
   items.add(new Component(75, 100, SchematicElement.CAPACITOR, "C2", -30, 10, "Cd+Ccm", -30, -40));
   items.add(new Component(300, 100, SchematicElement.CAPACITOR, "C3", -30, 10, 0, -40));
   items.add(new Component(450, -100, SchematicElement.CAPACITOR_VERTICAL, "C4", 10, 0, 10, -40));

   items.add(new Component(50, 150, SchematicElement.GROUND_LEFT));
   items.add(new Component(50, 100, SchematicElement.GROUND_LEFT));
   items.add(new Component(150, -100, SchematicElement.GROUND));
   items.add(new Component(450, -150, SchematicElement.GROUND));

   items.add(new Polyline(new float[]{150, 150, 350}, new float[]{100, 150, 150}));
   items.add(new Polyline(new float[]{125, 275}, new float[]{100, 100}));
   items.add(new Polyline(new float[]{0, 75}, new float[]{-50, -50}));
   items.add(new Polyline(new float[]{350, 350}, new float[]{100, -75}));
   items.add(new Polyline(new float[]{450, 450, 525}, new float[]{150, -75, -75}));
   items.add(new Polyline(new float[]{150, 150, 525}, new float[]{150, 200, 200}));

   // Junction dots sit where wires meet, for example (150,150), where the first polyline bends and
   // the output wire at x=150 drops to y=200.
   items.add(new Junction(150, 150));
   items.add(new Junction(150, 100));
   items.add(new Junction(150, -50));
   items.add(new Junction(350, -75));
   items.add(new Junction(450, -75));

   items.add(new TextLabel(0, -40, "Vin"));
   items.add(new TextLabel(475, 210, "Vout"));

   return items;
  }

  // Load Zl circuit schematic.
  private static ArrayList buildZloadCircuit() {
   // Like the loop schematic, built fresh on each call; the three junctions mark the shared nodes
   // at (125,150), (325,150) and (325,0).
   final ArrayList items = new ArrayList();

   items.add(new Component(175, 50, SchematicElement.OPAMP, "U1",
        40, -10, TheApp.getStringById(R.string.LblOA), 40, -100));
   items.add(new Component(50, 150, SchematicElement.RESISTOR,  "R1", 0, 20, 0, -35));
   items.add(new Component(250, 150, SchematicElement.RESISTOR,  "R2", 0, 20, 0, -35));
   items.add(new Component(325, 125, SchematicElement.INDUCTOR_VERTICAL,  "L1", 20, -50, "1TH", 20, -75));
   items.add(new Component(325, -25, SchematicElement.RESISTOR_VERTICAL, "Zload", 20, -20, 20, -40));
   items.add(new Component(350, 150, SchematicElement.CAPACITOR,  "C1", 0, 30, "1TF", 0, -40));

   items.add(new Component(25, 150, SchematicElement.GROUND));
   items.add(new Component(125, -25, SchematicElement.GROUND));
   items.add(new Component(325, -100, SchematicElement.GROUND));

   // The trailing comma in the array initializer is legal Java and still gives three x values to
   // match the three y values.
   items.add(new Polyline(new float[]{125,125,225,}, new float[]{25, 150, 150}));
   items.add(new Polyline(new float[]{400, 450}, new float[]{150, 150}));
   items.add(new Polyline(new float[]{325, 450}, new float[]{0, 0}));

   items.add(new Junction(125, 150));
   items.add(new Junction(325, 150));
   items.add(new Junction(325, 0));

   items.add(new TextLabel(400, 160, "Vin"));
   items.add(new TextLabel(400, 10, "Vout"));

   return items;
  }

  // Bode and Nyquist plots of the loop gain.
  private static ArrayList buildBodeShapes() {
   final ArrayList items = new ArrayList();

   // Sized for 30 samples: six decades (1 to 1e5) times five 0.2 steps of the log offset, so the
   // inner loop count must not change without resizing these arrays.
   final float[] xx = new float[30];
   final float[] yy = new float[30];  // magnitude
   final float[] zz = new float[30];  // phase
   // The screen x starts at 50 and moves 10 per sample, so the 30th point lands at 50 + 29*10 =
   // 340, inside the axes drawn from 50 to 350.
   float x = 50.0f;
   float phase0 = 0.0f;
   int i = 0;

   for (double decade = 1.0; decade < 1E+6; decade *= 10.0) {
    for (double dw = 0.0; dw < 1.0; dw += 0.2) {
     double omega, omega2, numRe, numIm, denRe, denIm;
     // omega runs over 10^dw times the decade, giving log-spaced frequencies from 1 up to just
     // under 1e6.
     omega = Math.pow(10.0, dw) * decade;
     omega2 = omega * omega;

     numRe = 100001.0 - 2.5000285000000008e-05 * omega2;
     numIm = omega * (2.5e-16 * omega2 + 3.500036);
     denRe = (1.1275e-16 * omega2 - 1.15586425e-06) * omega2 + 2.05;
     denIm = (0.0022287999999999995 - omega2 * 1.1390363750000002e-10) * omega;

     // The loop gain at this frequency is the ratio of the complex polynomials evaluated just
     // above.
     final Complex result =
      new Complex(numRe, numIm).divide(denRe, denIm);

     xx[i] = x;
     // Scaled by 40 per decade of magnitude, so a gain of 1 lands on the y=0 axis that is labelled
     // 0 dB.
     yy[i] = (float)(40.0 * Math.log10(result.magnitude()));
     float phase = (float)result.phaseDegrees();
     // Keep the phase curve continuous across the wrap-around.
     if (Math.abs(phase - phase0) > 90.0f)
      phase -= 360.0f;
     // The jump test only subtracts 360, so it unwraps a phase that falls: for example, a previous
     // -170 followed by a raw +175 differs by 345, and the new value becomes -185.
     phase0 = phase;
     // Shifted by 180 so that -180 degrees sits on y=0 and 0 degrees on y=180, matching the degree
     // labels placed at those heights.
     zz[i] = phase0 + 180.0f;

     i++;
     x += 10.0f;
    }
   }

   items.add(new Polyline(SchematicElement.AXIS, 0.1f, new float[] {50,350}, new float[] {180,180}));
   items.add(new Polyline(SchematicElement.AXIS, 0.1f, new float[] {50,350}, new float[] {0,0}));
   items.add(new Polyline(0xFF8080FF, xx, yy));
   items.add(new Polyline(0xFF00C000, xx, zz));
   items.add(new TextLabel(40, 0, UnitFormatter.formatDb(0.0), 9));
   items.add(new TextLabel(360, 180, UnitFormatter.formatDegrees(0.0), 8));
   items.add(new TextLabel(360, 0, UnitFormatter.formatDegrees(-180), 8));
   // The phase-margin arrow at x=320 spans from the -180 degree line at y=0 up to y=45.
   items.add(new ArrowLine(SchematicElement.HIGHLIGHT, new float[] {320, 320}, new float[] {0, 45}).setArrows(3, 3));
   items.add(new TextLabel(330, 15, TheApp.getStringById(R.string.NoteTxtPhaseMargin)));
   items.add(new TextLabel(60, 75, TheApp.getStringById(R.string.NoteTxtBodePlot)));

   // The Nyquist frame spans 50..350 by -350..-50, centred on (200,-200), which becomes the plot
   // origin.
   items.add(new Polyline(SchematicElement.AXIS, new float[] {50,50,350,350,50},
                                           new float[] {-350,-50,-50,-350,-350}));
   items.add(new Polyline(SchematicElement.AXIS, 0.1f, new float[] {200,200}, new float[] {-350,-50}));
   items.add(new Polyline(SchematicElement.AXIS, 0.1f, new float[] {50,350}, new float[] {-200,-200}));
   // The critical point -1 is drawn 50 units left of the origin, so one unit of the real axis
   // equals 50 screen units here.
   items.add(new Ellipse(150, -200, 7, SchematicElement.CURVE));
   items.add(new TextLabel(210, -60, "Im", 4));
   items.add(new TextLabel(340, -190, "Re", 1));
   items.add(new TextLabel(150, -190, "\u22121 + 0j", 2));
   items.add(new TextLabel(150, -270, "\u0394M > 0.5", 2));
   // The curve is given relative to the origin and moved into place by translate below; its last
   // point (150,0) sits on the real axis 150 units right of the origin.
   final Polyline nyquist = new Polyline(0xFF8080FF, new float[] {0, -12, -25, -35, -50, -70, -85, -95, -104, -115, -125, -135, -140,
        -143, -145, -142, -130, -117, -100, -75, -50, -25, 0, 25, 50, 75, 100, 125, 137, 150},
        new float[] {0, -14, -23, -28, -30, -26, -18, -5, 6, 10, 8, 0, -10, -20, -35, -50, -70, -85,
        -97, -108, -115, -119, -120, -117, -110, -97, -78, -50, -30, 0});
   nyquist.translate(200, -200);
   items.add(nyquist);
   // A small chevron on the curve where it passes (200,-320), the translated point (0,-120),
   // marking the curve's direction.
   items.add(new Polyline(0xFF8080FF, new float[] {200,180,200}, new float[] {-325,-320,-315}));
   // A radius of 50 around the origin is the unit circle at this scale, and the radius-25 circle
   // around -1 below is the 0.5 distance that the ΔM label refers to.
   items.add(new Ellipse(200, -200, 50, 0, 360, SchematicElement.HIGHLIGHT, 0.1f));
   items.add(new Ellipse(150, -200, 25, 0, 360, SchematicElement.HIGHLIGHT, 0.1f));
   items.add(new ArrowLine(SchematicElement.HIGHLIGHT, new float[] {150, 150}, new float[] {-200, -230}).setArrows(0, 3));
   items.add(new TextLabel(60, -75, TheApp.getStringById(R.string.NoteTxtNyquistPlot)));
   items.add(new TextLabel(60, -100, TheApp.getStringById(R.string.NoteTxtNotToScale)));

   return items;
  }

  // Fb Injection schematic.
  private static ArrayList buildInjectionCircuit() {
   final ArrayList items = new ArrayList();

   items.add(new Polyline(SchematicElement.WIRE, new float[] {50,100}, new float[] {150,150}));
   items.add(new Polyline(SchematicElement.WIRE, new float[] {200,250}, new float[] {300,300}));
   items.add(new Polyline(SchematicElement.WIRE, new float[] {200,250}, new float[] {100,100}));
   // The first frame spans 100..200 horizontally, so the VIN, VOUT and FB wires attach at its
   // edges at x=100 and x=200.
   items.add(new Rectangle(SchematicElement.FILL, SchematicElement.FRAME, 3, 100, 75, 200, 325));
   items.add(new TextLabel(110, 150, "VIN", 8));
   items.add(new TextLabel(190, 300, "VOUT", 9));
   items.add(new TextLabel(190, 100, "FB", 9));
   items.add(new Rectangle(SchematicElement.FILL, SchematicElement.FRAME, 3, 350, 25, 500, 100));
   // Four half-ellipse arcs, paired with opposite sweeps, draw two small loop shapes inside the
   // second frame at heights 50 and 75.
   items.add(new Ellipse(418, 50, 7, 15, 180, 180, SchematicElement.WIRE, 3));
   items.add(new Ellipse(432, 50, 7, 15, 180, -180, SchematicElement.WIRE, 3));
   items.add(new Ellipse(418, 75, 7, 15, 180, 180, SchematicElement.WIRE, 3));
   items.add(new Ellipse(432, 75, 7, 15, 180, -180, SchematicElement.WIRE, 3));
   items.add(new Polyline(SchematicElement.WIRE, new float[] {375, 375, 400}, new float[] {100, 75, 75}));
   items.add(new Polyline(SchematicElement.WIRE, new float[] {450, 475, 475}, new float[] {50, 50, 100}));
   items.add(new Component(250, 175, SchematicElement.RESISTOR_VERTICAL, "Rfb1", 20, -20, 20, -40));
   items.add(new Component(250, 75, SchematicElement.RESISTOR_VERTICAL, "Rfb2", 20, -20, 20, -40));
   items.add(new Component(250, 275, SchematicElement.RESISTOR_VERTICAL, "Ri", 20, -20, 20, -40));
   items.add(new Component(575, 275, SchematicElement.RESISTOR_VERTICAL, "Zload", 20, -20, 20, -40));

   items.add(new Component(350, 300, SchematicElement.TRANSFORMER, "T", 20, -135, 0, -125));
   items.add(new Component(475, 250, SchematicElement.SINE_SOURCE, "G", 10, 30, 10, -125));

   items.add(new Component(250,   0, SchematicElement.GROUND));
   items.add(new Component(475, 200, SchematicElement.GROUND));
   items.add(new Component(575, 200, SchematicElement.GROUND));
   items.add(new Polyline(new float[] {25,50}, new float[] {150,150}));

   items.add(new Polyline(new float[] {325, 250,250, 575,575}, new float[] {300,300,350,350,300}));
   items.add(new Polyline(new float[] {425,475}, new float[] {200,200}));
   items.add(new Polyline(new float[] {425,475}, new float[] {300,300}));
   items.add(new Polyline(new float[] {250,325}, new float[] {200,200}));

   // The dashed arrows lead from test point a at (325,200) into the second frame and from that
   // frame out to test point b on the wire below.
   items.add(new ArrowLine(SchematicElement.DASHED, new float[] {325,325, 375,375}, new float[] {200,150, 150,100}).setArrows(3, 0));
   items.add(new ArrowLine(SchematicElement.DASHED, new float[] {475,475, 550,550}, new float[] {100,150, 150,350}).setArrows(0, 3));

   items.add(new Junction(250, 100));
   items.add(new Junction(250, 200));
   items.add(new Junction(250, 300));
   items.add(new Junction(475, 200));

   // This dashed box spans 225..440 by 185..360, and its caption is placed just above it at
   // (225,370).
   items.add(new Polyline(SchematicElement.DASHED, 0.1f, new float[] {225,225,440,440,225}, new float[] {185, 360, 360, 185, 185}));
   items.add(new TextLabel(225, 370, TheApp.getStringById(R.string.NoteSchInjection)));
   items.add(new TextLabel(100, 400, "(Rfb1 + Rfb2) >> Ri ≈ 50…100\u03A9 >> (Zo || Rload)"));
   items.add(new TextLabel(350, 310, "10…100 " + TheApp.getStringById(R.string.LblFm) + TheApp.getStringById(R.string.LblVp), 2));
   items.add(new TextLabel(175, 335, "Zo"));
   items.add(new TextLabel(335, 160, "a"));
   items.add(new TextLabel(525, 160, "b"));
   items.add(new TextLabel(425, 0, TheApp.getStringById(R.string.NoteSchOscOrNetAnalyzer), 2));
   items.add(new TextLabel(425, -25, TheApp.getStringById(R.string.NoteSchLPFs), 2));
   items.add(new TextLabel(425, -50, "T(s) = Vb(s)/Va(s), Zb(s) << Za(s)", 2));

   return items;
  }

  // Vout & Vin offset circuit.
  private static ArrayList buildOffsetCircuit() {
   // The same circuit as the step version below, except for a sine input and an arc-drawn
   // waveform.
   final ArrayList items = new ArrayList();

   items.add(new Component(175, 125, SchematicElement.OPAMP, "U1",
        40, -10, TheApp.getStringById(R.string.LblOA), 40, -100));
   items.add(new Component(50, 150, SchematicElement.RESISTOR, "R1", 0, 20, 0, -35));
   items.add(new Component(250, 150, SchematicElement.RESISTOR, "R2", 0, 20, 0, -35));
   items.add(new Component(100, 25, SchematicElement.VOLTAGE_SOURCE, "Voffset", -100, 0, 30, 0));
   items.add(new Component(100, -50, SchematicElement.SINE_SOURCE, "Vin", -75, 0, 30, 0));

   items.add(new Component(25, 150, SchematicElement.GROUND));
   items.add(new Component(100, -100, SchematicElement.GROUND));

   items.add(new Polyline(new float[]{125,125,225,}, new float[]{100, 150, 150}));
   items.add(new Polyline(new float[]{325,325,400,}, new float[]{75, 150, 150}));
   items.add(new Polyline(new float[]{100,125}, new float[]{50,50}));

   items.add(new Junction(126, 150));
   items.add(new Junction(325, 150));

   items.add(new ArrowLine(SchematicElement.AXIS, 3, new float[] {200,200,400},
    new float[] {-25,-150, -150}).setArrows(2, 2));

   // Three half-ellipses of vertical radius 25, with alternating sweeps, form a wave about the
   // y=-100 line from x=200 to 290.
   items.add(new Ellipse(215, -100, 15, 25, 180, 180, SchematicElement.CURVE, 3));
   items.add(new Ellipse(245, -100, 15, 25, 180, -180, SchematicElement.CURVE, 3));
   items.add(new Ellipse(275, -100, 15, 25, 180, 180, SchematicElement.CURVE, 3));

   items.add(new Polyline(SchematicElement.AXIS, 0.1f, new float[] {200,310},
    new float[] {-100, -100}));
   // The dimension spans y -125 to -75, a 50-unit swing that equals twice the arc radius of 25 and
   // matches the 50 mVpp text.
   items.add(new Dimension(null, 3, "50 mVpp", -125, -75, 250, 325));

   items.add(new TextLabel(330, 160, "Vout"));
   items.add(new TextLabel(175, -15, "Volts"));
   items.add(new TextLabel(190, -100, "Voffset", 9));
   items.add(new TextLabel(300, -65, "Vout"));

   return items;
  }

  // Vout & Vin offset step-test circuit.
  private static ArrayList buildOffsetStepCircuit() {
   final ArrayList items = new ArrayList();

   items.add(new Component(175, 125, SchematicElement.OPAMP, "U1",
        40, -10, TheApp.getStringById(R.string.LblOA), 40, -100));
   items.add(new Component(50, 150, SchematicElement.RESISTOR, "R1", 0, 20, 0, -35));
   items.add(new Component(250, 150, SchematicElement.RESISTOR, "R2", 0, 20, 0, -35));
   items.add(new Component(100, 25, SchematicElement.VOLTAGE_SOURCE, "Voffset", -100, 0, 30, 0));
   items.add(new Component(100, -50, SchematicElement.PULSE_SOURCE, "Vin", -75, 0, 30, 0));

   items.add(new Component(25, 150, SchematicElement.GROUND));
   items.add(new Component(100, -100, SchematicElement.GROUND));

   items.add(new Polyline(new float[]{125,125,225,}, new float[]{100, 150, 150}));
   items.add(new Polyline(new float[]{325,325,400,}, new float[]{75, 150, 150}));
   items.add(new Polyline(new float[]{100,125}, new float[]{50,50}));

   items.add(new Junction(126, 150));
   items.add(new Junction(325, 150));

   items.add(new ArrowLine(SchematicElement.AXIS, 3, new float[] {200,200,400},
    new float[] {-25, -150, -150}).setArrows(2, 2));

   // A square wave toggling between y=-125 and y=-75 every 25 units in x, giving the same 50-unit
   // swing as the sine version.
   items.add(new Polyline(SchematicElement.CURVE, 3,
    new float[] {200,225,225,250,250,275,275,300,300},
    new float[] {-125, -125, -75, -75, -125, -125, -75, -75, -125}));

   items.add(new Polyline(SchematicElement.AXIS, 0.1f, new float[] {200,310},
    new float[] {-100, -100}));
   items.add(new Dimension(null, 3, "50 mVpp", -125, -75, 300, 325));

   items.add(new TextLabel(330, 160, "Vout"));
   items.add(new TextLabel(175, -15, "Volts"));
   items.add(new TextLabel(190, -100, "Voffset", 9));
   items.add(new TextLabel(300, -65, "Vout"));

   return items;
  }

@Override
  public final void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
   View subview;
   // arg2 is the spinner position, so each case number follows the noteKeys order; case 6 sits
   // before case 5 in the source, which does not change the result.
   switch (arg2) {
   case 0:
    subview = new SchematicView(arg1.getContext(), null, false);
    ((SchematicView)subview).setSchematic(buildZloadCircuit());
    break;

   case 1:
    subview = new SchematicView(arg1.getContext(), null, false);
    ((SchematicView)subview).setSchematic(buildLoopCircuit());
    break;

   case 2:
    subview = new SchematicView(arg1.getContext(), null, false);
    ((SchematicView)subview).setSchematic(buildOffsetStepCircuit());
    break;

   case 3:
    final ChartView bodeView = new ChartView(arg1.getContext());
    final ArrayList plotVals = new ArrayList();
    // The curve starts at the point (0, 90): with no overshoot, the phase margin is plotted as 90
    // degrees.
    plotVals.add(new ChartView.Sample(0.0, new double[] {90.0}));
    // Phase margin versus step overshoot.
    for (double overshoot = 5e-3; overshoot <= 1.0; overshoot += 5e-3) {
      final double ln = Math.log(overshoot);
      // Damping ratio from fractional overshoot. For example, overshoot 0.1 gives ln = -2.3026 and
      // sqrt(5.302 + 9.870) = 3.895, so zeta = 0.591.
      final double zeta = -ln / Math.sqrt(ln * ln + (Math.PI * Math.PI));
      final double twoZeta = zeta * 2.0;
      final double twoZetaSq = zeta * twoZeta;
      // Phase margin of a second-order loop, atan(2ζ / sqrt(sqrt(4ζ⁴+1) - 2ζ²)). For ζ = 0.591,
      // twoZetaSq = 0.699 and sqrt(1.4886) = 1.2201, leaving 0.5211 under the outer root; 1.1823 /
      // 0.7219 = 1.638, and atan gives about 58.6 degrees.
      final double margin = Math.toDegrees(Math.atan(twoZeta / Math.sqrt(-twoZetaSq + Math.sqrt(twoZetaSq * twoZetaSq + 1.0))));
      // The x value is the overshoot in percent, so 0.1 is plotted at 10 to suit the formatPercent
      // axis.
      plotVals.add(new ChartView.Sample(100.0 * overshoot, new double[] {margin}));
    }
    bodeView.setData(plotVals, 1, 0, null, 0.0, UnitFormatter::formatPercent, UnitFormatter::formatDegrees);
    subview = bodeView;
    break;

   case 4:
    subview = new SchematicView(arg1.getContext(), null, false);
    ((SchematicView)subview).setSchematic(buildOffsetCircuit());
    break;

   case 6:
    subview = new SchematicView(arg1.getContext(), null, false);
    ((SchematicView)subview).setSchematic(buildInjectionCircuit());
    break;

   case 5:
    final ChartView bodeView2 = new ChartView(arg1.getContext());
    final ArrayList plotVals2 = new ArrayList();
    // As in the overshoot chart, the zero point is fixed at 90 degrees.
    plotVals2.add(new ChartView.Sample(0.0, new double[] {90.0}));
    // Phase margin versus closed-loop peaking in dB.
    for (double ripple = 5e-3; ripple <= 20.0; ripple += 5e-3) {
      final double rippleRatio = UnitFormatter.dbToRatio(ripple);
      // Inverts the resonant peak M = 1/(2ζ·sqrt(1-ζ²)) into ζ² = 0.5 - sqrt(M²-1)/(2M), which
      // needs a ratio of at least 1. For example, M = 2 gives 0.5 - 0.433 = 0.067 and ζ = 0.259;
      // as M falls toward 1, ζ rises toward 0.707.
      final double zita = Math.sqrt(0.5 - Math.sqrt(rippleRatio * rippleRatio - 1) / rippleRatio / 2);
      final double twoZita = zita * 2.0;
      final double twoZitaSq = zita * twoZita;
      // The same margin formula as the overshoot chart. For ζ = 0.259, it gives 0.5176 / 0.9354 =
      // 0.553, or about 29 degrees.
      final double margin = Math.toDegrees(Math.atan(twoZita / Math.sqrt(-twoZitaSq + Math.sqrt(twoZitaSq * twoZitaSq + 1.0))));
      plotVals2.add(new ChartView.Sample(ripple, new double[] {margin}));
    }
    bodeView2.setData(plotVals2, 1, 0, null, 0.0, UnitFormatter::formatDb, UnitFormatter::formatDegrees);
    subview = bodeView2;
    break;

   default:
    // Position 7, the last title, falls to this default and shows the Bode and Nyquist drawing.
    subview = new SchematicView(arg1.getContext(), null, false);
    ((SchematicView)subview).setSchematic(buildBodeShapes());
   }

   // Removes the last child, which is the placeholder from onCreateView or the previous note view,
   // so exactly one note view stays below the spinner row.
   container.removeViewAt(container.getChildCount() - 1);
   // Height 0 with weight 1 makes the note view fill whatever height the spinner row leaves.
   container.addView(subview, new LinearLayout.LayoutParams
    (ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
  }

  @Override
  public final void onNothingSelected(AdapterView<?> arg0) {
  }

  @Override
  public void onClick(View v) {
 	int pos;
  // The cases compare the view id with drawable resource ids, so each toolbar button must carry
  // its drawable's id as its view id.
  switch (v.getId()) {
  case R.drawable.ico_wizard_prev:
   pos = selector.getSelectedItemPosition();
   // Wraps to the last entry when stepping back from position 0.
   if (--pos < 0)
    pos = selector.getCount() - 1;
   // A changed selection makes the spinner call onItemSelected, which swaps in the new note view.
   selector.setSelection(pos, false);
   break;

  case R.drawable.ico_wizard_next:
   pos = selector.getSelectedItemPosition();
   // Wraps to position 0 when stepping past the last entry.
   if (++pos >= selector.getCount())
    pos = 0;
   selector.setSelection(pos, false);
  }
 }

 @Override
 public View onCreateView(LayoutInflater arg0, ViewGroup arg1, Bundle arg2) {
  final Activity context = getActivity();
  Spinner combo = new Spinner(context);
  // Stored before any listener is set, so getSelectedKey and onClick can use it once this method
  // returns.
  selector = combo;
  DutyAdapter adapter = new DutyAdapter(context, getNoteTitles());
  combo.setAdapter(adapter);

  LinearLayout container = new LinearLayout(context);
  container.setOrientation(LinearLayout.VERTICAL);
	
  ViewGroup row = new LinearLayout(context);
  row.addView(combo, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
  row.addView(UiHelper.createToolbarButton(context, R.drawable.ico_wizard_prev, this));
  row.addView(UiHelper.createToolbarButton(context, R.drawable.ico_wizard_next, this));
  container.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
  // An empty placeholder that keeps the container's last child as the slot that onItemSelected
  // replaces.
  container.addView(new View(context));

  this.container = container;
  // The listener is set before the initial selection below, so the placeholder is replaced by the
  // note view for that selection.
  combo.setOnItemSelectedListener(this);
  // Requires fragment arguments with a "sub" key; positionOf maps that key to the initial spinner
  // entry.
  combo.setSelection(adapter.positionOf(getArguments().getString("sub")));
  return container;
 }

}
