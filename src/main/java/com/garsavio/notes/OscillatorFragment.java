/*
 * Shows one of five oscillator circuit diagrams, chosen with a spinner or stepped through with
 * prev/next toolbar buttons that wrap around. The spinner's selection drives everything:
 * onItemSelected turns the position into a freshly built list of schematic elements and hands it
 * to the schematic view. getSelectedKey and getSelectedLabel read the same spinner, so they only
 * work after onCreateView has created it. Spinner positions, the labels from getTypeLabels,
 * TOPOLOGY_KEYS and the cases in onItemSelected all share the same 0–4 order, so a new topology
 * must be added at the same index in all four places.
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

public final class OscillatorFragment extends DutyFragmentBase
  implements AdapterView.OnItemSelectedListener, View.OnClickListener
{
  // Key per spinner position; both Colpitts variants share one key.
  private static final String[] TOPOLOGY_KEYS = { "oneport", "colpitts", "colpitts", "pierce", "clapp" };
  /**
   * Created in onCreateView and reused for the life of the view. Each selection replaces its whole
   * content through setSchematic rather than editing it.
   */
  private ui2.SchematicView schematicView;
  /**
   * Stays null until onCreateView runs. Its position, 0 to 4, is the index used by TOPOLOGY_KEYS,
   * getTypeLabels and onItemSelected.
   */
  private Spinner typeSpinner = null;

  /**
   * Builds a new array on every call, resolving each label through TheApp. The order here fixes
   * which builder each spinner position draws and which key it reports.
   */
  static String[] getTypeLabels()
  {
      return new String[] { TheApp.getStringById(R.string.NoteOscOnPort),
                TheApp.getStringById(R.string.NoteOscColpitts1),
                TheApp.getStringById(R.string.NoteOscColpitts2),
                TheApp.getStringById(R.string.NoteOscPierce),
                TheApp.getStringById(R.string.NoteOscClapp) };
  }

  /**
   * Describes the Clapp diagram as two separate groups on one canvas, built from components,
   * wires, junction dots and one text label. The group between y 400 and 550 is the small-signal
   * loop: Rs and Ls on the left, Q1 with C1 and C2, a ground and the NoteSchZi label. The group
   * between y 0 and 300 is the full biased circuit, with Rb1, Rb2, Re, Rc, L1, coupling
   * capacitors, a +Vcc terminal and five grounds on the y 0 row. Every call returns a new list, so
   * no element is shared between redraws.
   */
  private static ArrayList buildClappElements()
  {
    ArrayList elements = new ArrayList();
    // Each Component takes a position, a symbol type and a name. The four trailing floats are
    // passed to Component unchanged and repeat the same pair twice, as in every builder here.
    elements.add(new schematic.Component(225.0F, 475.0F, schematic.SchematicElement.NPN, "Q1", 30.0F, -10.0F, 30.0F, -10.0F));
    elements.add(new schematic.Component(50.0F, 550.0F, schematic.SchematicElement.INDUCTOR, "Ls", 40.0F, -25.0F, 40.0F, -25.0F));
    elements.add(new schematic.Component(50.0F, 475.0F, schematic.SchematicElement.RESISTOR, "Rs", 0.0F, 20.0F, 0.0F, 20.0F));
    elements.add(new schematic.Component(200.0F, 400.0F, schematic.SchematicElement.CAPACITOR, "C1", 0.0F, 25.0F, 0.0F, 25.0F));
    elements.add(new schematic.Component(300.0F, 450.0F, schematic.SchematicElement.CAPACITOR_VERTICAL, "C2", 10.0F, 0.0F, 10.0F, 0.0F));
    elements.add(new schematic.Component(150.0F, 450.0F, schematic.SchematicElement.GROUND));
    // A Polyline takes parallel x and y arrays, so point k is (x[k], y[k]). This one is a vertical
    // wire at x 25 from y 475 to 550.
    elements.add(new schematic.Polyline(new float[] { 25.0F, 25.0F }, new float[] { 475.0F, 550.0F }));
    elements.add(new schematic.Polyline(new float[] { 125.0F, 200.0F }, new float[] { 475.0F, 475.0F }));
    elements.add(new schematic.Polyline(new float[] { 175.0F, 300.0F, 300.0F }, new float[] { 550.0F, 550.0F, 475.0F }));
    elements.add(new schematic.Polyline(new float[] { 250.0F, 250.0F }, new float[] { 525.0F, 550.0F }));
    elements.add(new schematic.Polyline(new float[] { 175.0F, 175.0F }, new float[] { 400.0F, 475.0F }));
    elements.add(new schematic.Polyline(new float[] { 250.0F, 250.0F, 300.0F }, new float[] { 425.0F, 400.0F, 400.0F }));
    // Runs diagonally from the ground at (150, 450) to (175, 475). That point also lies on the
    // horizontal wire at y 475 and on the vertical wire at x 175, which is why a junction is
    // placed there.
    elements.add(new schematic.Polyline(new float[] { 150.0F, 175.0F }, new float[] { 450.0F, 475.0F }));
    // Junctions mark points where three or more wires meet. (175, 550) is where the wire drawn
    // from 175 to 300 at y 550 begins.
    elements.add(new schematic.Junction(175.0F, 475.0F));
    elements.add(new schematic.Junction(175.0F, 550.0F));
    elements.add(new schematic.Junction(250.0F, 400.0F));
    elements.add(new schematic.Junction(250.0F, 550.0F));
    elements.add(new schematic.TextLabel(150.0F, 500.0F, TheApp.getStringById(R.string.NoteSchZi)));
    // From here the elements belong to the biased circuit group. Q1 and the two capacitor names
    // repeat, because this group is a separate drawing.
    elements.add(new schematic.Component(225.0F, 150.0F, schematic.SchematicElement.NPN, "Q1", 30.0F, -10.0F, 30.0F, -10.0F));
    elements.add(new schematic.Component(450.0F, 125.0F, schematic.SchematicElement.INDUCTOR_VERTICAL, "L1", 25.0F, -50.0F, 25.0F, -50.0F));
    elements.add(new schematic.Component(150.0F, 275.0F, schematic.SchematicElement.RESISTOR_VERTICAL, "Rb1", 20.0F, -20.0F, 20.0F, -20.0F));
    elements.add(new schematic.Component(150.0F, 75.0F, schematic.SchematicElement.RESISTOR_VERTICAL, "Rb2", 20.0F, -20.0F, 20.0F, -20.0F));
    elements.add(new schematic.Component(250.0F, 75.0F, schematic.SchematicElement.RESISTOR_VERTICAL, "Re", 20.0F, -20.0F, 20.0F, -20.0F));
    elements.add(new schematic.Component(250.0F, 275.0F, schematic.SchematicElement.RESISTOR_VERTICAL, "Rc", 20.0F, -20.0F, 20.0F, -20.0F));
    elements.add(new schematic.Component(50.0F, 50.0F, schematic.SchematicElement.CAPACITOR_VERTICAL, "C", 10.0F, 0.0F, 10.0F, 0.0F));
    elements.add(new schematic.Component(350.0F, 50.0F, schematic.SchematicElement.CAPACITOR_VERTICAL, "C1", 10.0F, 0.0F, 10.0F, 0.0F));
    elements.add(new schematic.Component(350.0F, 150.0F, schematic.SchematicElement.CAPACITOR_VERTICAL, "C2", 10.0F, 0.0F, 10.0F, 0.0F));
    elements.add(new schematic.Component(400.0F, 200.0F, schematic.SchematicElement.CAPACITOR, "C", 0.0F, 25.0F, 0.0F, 25.0F));
    // The +Vcc terminal sits at (250, 300), where the wire from Rb1's side at x 150 joins Rc's
    // column. A junction at the same point marks that join.
    elements.add(new schematic.Component(250.0F, 300.0F, schematic.SchematicElement.TERMINAL, schematic.SchematicElement.LEAD_DOWN, "+Vcc", -20.0F, 30.0F, -20.0F, 30.0F));
    elements.add(new schematic.Component(50.0F, 0.0F, schematic.SchematicElement.GROUND));
    elements.add(new schematic.Component(150.0F, 0.0F, schematic.SchematicElement.GROUND));
    elements.add(new schematic.Component(250.0F, 0.0F, schematic.SchematicElement.GROUND));
    elements.add(new schematic.Component(350.0F, 0.0F, schematic.SchematicElement.GROUND));
    elements.add(new schematic.Component(450.0F, 0.0F, schematic.SchematicElement.GROUND));
    // Joins C at x 50 through a corner at (50, 150) to x 200, which brings it into the base node.
    // The junction at (150, 150) marks where the Rb2 wire at x 150 crosses it.
    elements.add(new schematic.Polyline(new float[] { 50.0F, 50.0F, 200.0F }, new float[] { 75.0F, 150.0F, 150.0F }));
    elements.add(new schematic.Polyline(new float[] { 150.0F, 150.0F }, new float[] { 100.0F, 200.0F }));
    elements.add(new schematic.Polyline(new float[] { 150.0F, 250.0F }, new float[] { 300.0F, 300.0F }));
    elements.add(new schematic.Polyline(new float[] { 250.0F, 350.0F, 350.0F }, new float[] { 100.0F, 100.0F, 75.0F }));
    elements.add(new schematic.Polyline(new float[] { 250.0F, 375.0F }, new float[] { 200.0F, 200.0F }));
    elements.add(new schematic.Polyline(new float[] { 350.0F, 350.0F }, new float[] { 175.0F, 200.0F }));
    elements.add(new schematic.Polyline(new float[] { 450.0F, 450.0F }, new float[] { 150.0F, 200.0F }));
    elements.add(new schematic.Junction(150.0F, 150.0F));
    elements.add(new schematic.Junction(250.0F, 100.0F));
    elements.add(new schematic.Junction(250.0F, 200.0F));
    elements.add(new schematic.Junction(250.0F, 300.0F));
    elements.add(new schematic.Junction(350.0F, 100.0F));
    elements.add(new schematic.Junction(350.0F, 200.0F));
    return elements;
  }

  /**
   * Builds the first Colpitts diagram with the same two-group layout as the Clapp builder. The
   * small-signal group sits between y 400 and 550 with its ground on the y 550 wire at x 250. The
   * biased group has no Rc and places L1 at x 50, feeding C from the left.
   */
  private static ArrayList buildColpitts1Elements()
  {
    ArrayList elements = new ArrayList();
    elements.add(new schematic.Component(250.0F, 475.0F, schematic.SchematicElement.NPN, "Q1", 30.0F, -10.0F, 30.0F, -10.0F));
    elements.add(new schematic.Component(75.0F, 550.0F, schematic.SchematicElement.INDUCTOR, "Ls", 40.0F, -25.0F, 40.0F, -25.0F));
    elements.add(new schematic.Component(75.0F, 475.0F, schematic.SchematicElement.RESISTOR, "Rs", 0.0F, 20.0F, 0.0F, 20.0F));
    elements.add(new schematic.Component(225.0F, 400.0F, schematic.SchematicElement.CAPACITOR, "C2", 0.0F, 25.0F, 0.0F, 25.0F));
    elements.add(new schematic.Component(325.0F, 450.0F, schematic.SchematicElement.CAPACITOR_VERTICAL, "C1", 10.0F, 0.0F, 10.0F, 0.0F));
    // This ground lies on the wire drawn from 200 to 325 at y 550, so the junction list also
    // carries (250, 550).
    elements.add(new schematic.Component(250.0F, 550.0F, schematic.SchematicElement.GROUND));
    elements.add(new schematic.Polyline(new float[] { 50.0F, 50.0F }, new float[] { 475.0F, 550.0F }));
    elements.add(new schematic.Polyline(new float[] { 150.0F, 225.0F }, new float[] { 475.0F, 475.0F }));
    elements.add(new schematic.Polyline(new float[] { 200.0F, 325.0F, 325.0F }, new float[] { 550.0F, 550.0F, 475.0F }));
    elements.add(new schematic.Polyline(new float[] { 275.0F, 275.0F }, new float[] { 525.0F, 550.0F }));
    elements.add(new schematic.Polyline(new float[] { 200.0F, 200.0F }, new float[] { 400.0F, 475.0F }));
    elements.add(new schematic.Polyline(new float[] { 275.0F, 275.0F, 325.0F }, new float[] { 425.0F, 400.0F, 400.0F }));
    elements.add(new schematic.Junction(200.0F, 475.0F));
    elements.add(new schematic.Junction(200.0F, 550.0F));
    elements.add(new schematic.Junction(250.0F, 550.0F));
    elements.add(new schematic.Junction(275.0F, 400.0F));
    elements.add(new schematic.Junction(275.0F, 550.0F));
    elements.add(new schematic.TextLabel(175.0F, 500.0F, TheApp.getStringById(R.string.NoteSchZi)));
    // The biased group starts here. Q1 sits at (325, 175), to the right of the bias resistors
    // rather than between them as in the other builders.
    elements.add(new schematic.Component(325.0F, 175.0F, schematic.SchematicElement.NPN, "Q1", 30.0F, -10.0F, 30.0F, -10.0F));
    elements.add(new schematic.Component(50.0F, 125.0F, schematic.SchematicElement.INDUCTOR_VERTICAL, "L1", 25.0F, -50.0F, 25.0F, -50.0F));
    elements.add(new schematic.Component(150.0F, 250.0F, schematic.SchematicElement.RESISTOR_VERTICAL, "Rb1", 20.0F, -20.0F, 20.0F, -20.0F));
    elements.add(new schematic.Component(150.0F, 75.0F, schematic.SchematicElement.RESISTOR_VERTICAL, "Rb2", 20.0F, -20.0F, 20.0F, -20.0F));
    elements.add(new schematic.Component(350.0F, 75.0F, schematic.SchematicElement.RESISTOR_VERTICAL, "Re", 20.0F, -20.0F, 20.0F, -20.0F));
    elements.add(new schematic.Component(100.0F, 175.0F, schematic.SchematicElement.CAPACITOR, "C", 0.0F, 25.0F, 0.0F, 25.0F));
    elements.add(new schematic.Component(250.0F, 50.0F, schematic.SchematicElement.CAPACITOR_VERTICAL, "C1", 10.0F, 0.0F, 10.0F, 0.0F));
    elements.add(new schematic.Component(250.0F, 150.0F, schematic.SchematicElement.CAPACITOR_VERTICAL, "C2", 10.0F, 0.0F, 10.0F, 0.0F));
    elements.add(new schematic.Component(250.0F, 275.0F, schematic.SchematicElement.TERMINAL, schematic.SchematicElement.LEAD_DOWN, "+Vcc", -20.0F, 30.0F, -20.0F, 30.0F));
    elements.add(new schematic.Component(50.0F, 0.0F, schematic.SchematicElement.GROUND));
    elements.add(new schematic.Component(150.0F, 0.0F, schematic.SchematicElement.GROUND));
    elements.add(new schematic.Component(250.0F, 0.0F, schematic.SchematicElement.GROUND));
    elements.add(new schematic.Component(350.0F, 0.0F, schematic.SchematicElement.GROUND));
    elements.add(new schematic.Polyline(new float[] { 50.0F, 50.0F, 75.0F }, new float[] { 150.0F, 175.0F, 175.0F }));
    elements.add(new schematic.Polyline(new float[] { 150.0F, 150.0F, 300.0F }, new float[] { 100.0F, 175.0F, 175.0F }));
    elements.add(new schematic.Polyline(new float[] { 150.0F, 350.0F, 350.0F }, new float[] { 275.0F, 275.0F, 225.0F }));
    // The four points run from C1 down to y 100, across to Re's column and on to y 125. The
    // junctions at (250, 100) and (350, 100) mark where this wire meets C1 and Re.
    elements.add(new schematic.Polyline(new float[] { 250.0F, 250.0F, 350.0F, 350.0F }, new float[] { 75.0F, 100.0F, 100.0F, 125.0F }));
    elements.add(new schematic.Junction(150.0F, 175.0F));
    elements.add(new schematic.Junction(250.0F, 100.0F));
    elements.add(new schematic.Junction(250.0F, 175.0F));
    elements.add(new schematic.Junction(250.0F, 275.0F));
    elements.add(new schematic.Junction(350.0F, 100.0F));
    return elements;
  }

  /**
   * Builds the second Colpitts diagram. It follows the Clapp builder's layout, but the
   * small-signal group moves down to y 450–600. The biased group replaces Rc with L1 at (250,
   * 325), moves +Vcc to (250, 350) and adds Rp at (450, 75) with a fifth ground.
   */
  private static ArrayList buildColpitts2Elements()
  {
    ArrayList elements = new ArrayList();
    elements.add(new schematic.Component(225.0F, 525.0F, schematic.SchematicElement.NPN, "Q1", 30.0F, -10.0F, 30.0F, -10.0F));
    elements.add(new schematic.Component(50.0F, 600.0F, schematic.SchematicElement.INDUCTOR, "Ls", 40.0F, -25.0F, 40.0F, -25.0F));
    elements.add(new schematic.Component(50.0F, 525.0F, schematic.SchematicElement.RESISTOR, "Rs", 0.0F, 20.0F, 0.0F, 20.0F));
    elements.add(new schematic.Component(200.0F, 450.0F, schematic.SchematicElement.CAPACITOR, "C1", 0.0F, 25.0F, 0.0F, 25.0F));
    elements.add(new schematic.Component(300.0F, 500.0F, schematic.SchematicElement.CAPACITOR_VERTICAL, "C2", 10.0F, 0.0F, 10.0F, 0.0F));
    elements.add(new schematic.Component(225.0F, 600.0F, schematic.SchematicElement.GROUND));
    elements.add(new schematic.Polyline(new float[] { 25.0F, 25.0F }, new float[] { 525.0F, 600.0F }));
    elements.add(new schematic.Polyline(new float[] { 125.0F, 200.0F }, new float[] { 525.0F, 525.0F }));
    elements.add(new schematic.Polyline(new float[] { 175.0F, 300.0F, 300.0F }, new float[] { 600.0F, 600.0F, 525.0F }));
    elements.add(new schematic.Polyline(new float[] { 250.0F, 250.0F }, new float[] { 575.0F, 600.0F }));
    elements.add(new schematic.Polyline(new float[] { 175.0F, 175.0F }, new float[] { 450.0F, 525.0F }));
    elements.add(new schematic.Polyline(new float[] { 250.0F, 250.0F, 300.0F }, new float[] { 475.0F, 450.0F, 450.0F }));
    elements.add(new schematic.Junction(175.0F, 525.0F));
    elements.add(new schematic.Junction(175.0F, 600.0F));
    elements.add(new schematic.Junction(225.0F, 600.0F));
    elements.add(new schematic.Junction(250.0F, 450.0F));
    elements.add(new schematic.Junction(250.0F, 600.0F));
    elements.add(new schematic.TextLabel(150.0F, 550.0F, TheApp.getStringById(R.string.NoteSchZi)));
    elements.add(new schematic.Component(225.0F, 150.0F, schematic.SchematicElement.NPN, "Q1", 30.0F, -10.0F, 30.0F, -10.0F));
    elements.add(new schematic.Component(250.0F, 325.0F, schematic.SchematicElement.INDUCTOR_VERTICAL, "L1", 25.0F, -50.0F, 25.0F, -50.0F));
    elements.add(new schematic.Component(150.0F, 325.0F, schematic.SchematicElement.RESISTOR_VERTICAL, "Rb1", 20.0F, -20.0F, 20.0F, -20.0F));
    elements.add(new schematic.Component(150.0F, 75.0F, schematic.SchematicElement.RESISTOR_VERTICAL, "Rb2", 20.0F, -20.0F, 20.0F, -20.0F));
    elements.add(new schematic.Component(250.0F, 75.0F, schematic.SchematicElement.RESISTOR_VERTICAL, "Re", 20.0F, -20.0F, 20.0F, -20.0F));
    // Rp's column at x 450 is wired from y 100 up to 200, where it joins the C at (400, 200)
    // through the wire that ends at 375.
    elements.add(new schematic.Component(450.0F, 75.0F, schematic.SchematicElement.RESISTOR_VERTICAL, "Rp", 20.0F, -20.0F, 20.0F, -20.0F));
    elements.add(new schematic.Component(50.0F, 50.0F, schematic.SchematicElement.CAPACITOR_VERTICAL, "C", 10.0F, 0.0F, 10.0F, 0.0F));
    elements.add(new schematic.Component(350.0F, 50.0F, schematic.SchematicElement.CAPACITOR_VERTICAL, "C1", 10.0F, 0.0F, 10.0F, 0.0F));
    elements.add(new schematic.Component(350.0F, 150.0F, schematic.SchematicElement.CAPACITOR_VERTICAL, "C2", 10.0F, 0.0F, 10.0F, 0.0F));
    elements.add(new schematic.Component(400.0F, 200.0F, schematic.SchematicElement.CAPACITOR, "C", 0.0F, 25.0F, 0.0F, 25.0F));
    elements.add(new schematic.Component(250.0F, 350.0F, schematic.SchematicElement.TERMINAL, schematic.SchematicElement.LEAD_DOWN, "+Vcc", -20.0F, 30.0F, -20.0F, 30.0F));
    elements.add(new schematic.Component(50.0F, 0.0F, schematic.SchematicElement.GROUND));
    elements.add(new schematic.Component(150.0F, 0.0F, schematic.SchematicElement.GROUND));
    elements.add(new schematic.Component(250.0F, 0.0F, schematic.SchematicElement.GROUND));
    elements.add(new schematic.Component(350.0F, 0.0F, schematic.SchematicElement.GROUND));
    elements.add(new schematic.Component(450.0F, 0.0F, schematic.SchematicElement.GROUND));
    elements.add(new schematic.Polyline(new float[] { 50.0F, 50.0F, 200.0F }, new float[] { 75.0F, 150.0F, 150.0F }));
    elements.add(new schematic.Polyline(new float[] { 150.0F, 150.0F }, new float[] { 100.0F, 250.0F }));
    elements.add(new schematic.Polyline(new float[] { 150.0F, 250.0F }, new float[] { 350.0F, 350.0F }));
    elements.add(new schematic.Polyline(new float[] { 250.0F, 350.0F, 350.0F }, new float[] { 100.0F, 100.0F, 75.0F }));
    elements.add(new schematic.Polyline(new float[] { 250.0F, 375.0F }, new float[] { 200.0F, 200.0F }));
    elements.add(new schematic.Polyline(new float[] { 350.0F, 350.0F }, new float[] { 175.0F, 200.0F }));
    elements.add(new schematic.Polyline(new float[] { 450.0F, 450.0F }, new float[] { 100.0F, 200.0F }));
    elements.add(new schematic.Junction(150.0F, 150.0F));
    elements.add(new schematic.Junction(250.0F, 100.0F));
    elements.add(new schematic.Junction(250.0F, 200.0F));
    elements.add(new schematic.Junction(250.0F, 350.0F));
    elements.add(new schematic.Junction(350.0F, 100.0F));
    elements.add(new schematic.Junction(350.0F, 200.0F));
    return elements;
  }

  /**
   * Builds the one-port view, which has a single small-signal group between y 0 and 150 and no
   * bias network. Beside it, at x 450–550, is the equivalent: a resistor and a capacitor in series
   * between two junctions, with the NoteSchZi label. A formula line at y −50 ties them together.
   */
  private static ArrayList buildOnePortElements()
  {
    ArrayList elements = new ArrayList();
    elements.add(new schematic.Component(225.0F, 75.0F, schematic.SchematicElement.NPN, "Q1", 30.0F, -10.0F, 30.0F, -10.0F));
    elements.add(new schematic.Component(50.0F, 150.0F, schematic.SchematicElement.INDUCTOR, "Ls", 40.0F, -25.0F, 40.0F, -25.0F));
    elements.add(new schematic.Component(50.0F, 75.0F, schematic.SchematicElement.RESISTOR, "Rs", 0.0F, 20.0F, 0.0F, 20.0F));
    elements.add(new schematic.Component(200.0F, 0.0F, schematic.SchematicElement.CAPACITOR, "C1", 0.0F, 25.0F, 0.0F, 25.0F));
    elements.add(new schematic.Component(300.0F, 50.0F, schematic.SchematicElement.CAPACITOR_VERTICAL, "C2", 10.0F, 0.0F, 10.0F, 0.0F));
    elements.add(new schematic.Polyline(new float[] { 25.0F, 25.0F }, new float[] { 75.0F, 150.0F }));
    elements.add(new schematic.Polyline(new float[] { 125.0F, 200.0F }, new float[] { 75.0F, 75.0F }));
    elements.add(new schematic.Polyline(new float[] { 175.0F, 300.0F, 300.0F }, new float[] { 150.0F, 150.0F, 75.0F }));
    elements.add(new schematic.Polyline(new float[] { 250.0F, 250.0F }, new float[] { 125.0F, 150.0F }));
    elements.add(new schematic.Polyline(new float[] { 175.0F, 175.0F }, new float[] { 0.0F, 75.0F }));
    elements.add(new schematic.Polyline(new float[] { 250.0F, 250.0F, 300.0F }, new float[] { 25.0F, 0.0F, 0.0F }));
    elements.add(new schematic.Junction(175.0F, 75.0F));
    elements.add(new schematic.Junction(175.0F, 150.0F));
    elements.add(new schematic.Junction(250.0F, 0.0F));
    elements.add(new schematic.Junction(250.0F, 150.0F));
    elements.add(new schematic.TextLabel(150.0F, 100.0F, TheApp.getStringById(R.string.NoteSchZi)));
    // The name carries the negative real part, −gm/(C1×C2×ω²). With a positive gm it stays below
    // zero, which is why the label starts with a minus sign.
    elements.add(new schematic.Component(475.0F, 150.0F, schematic.SchematicElement.RESISTOR, "−gm/(C1×C2×ω²)", -25.0F, 20.0F, -25.0F, 20.0F));
    // The two reactances −j/(ω×C1) and −j/(ω×C2) in the formula below add up to one capacitor of
    // C1×C2/(C1+C2). For example, C1 = C2 = 100 pF gives 10000/200 = 50 pF.
    elements.add(new schematic.Component(475.0F, 75.0F, schematic.SchematicElement.CAPACITOR, "C1×C2/(C1+C2)", -25.0F, -40.0F, -25.0F, -40.0F));
    // Closes the series loop on the right: from the capacitor's end at x 525 across to x 550, then
    // down to the resistor's row at y 150.
    elements.add(new schematic.Polyline(new float[] { 525.0F, 550.0F, 550.0F }, new float[] { 75.0F, 75.0F, 150.0F }));
    elements.add(new schematic.Junction(450.0F, 75.0F));
    elements.add(new schematic.Junction(450.0F, 150.0F));
    elements.add(new schematic.TextLabel(400.0F, 100.0F, TheApp.getStringById(R.string.NoteSchZi)));
    // Unlike the other labels, this TextLabel takes a fifth argument, 2. Its text is the NoteSchZi
    // string followed by the full impedance expression whose terms the two components above show.
    elements.add(new schematic.TextLabel(275.0F, -50.0F, TheApp.getStringById(R.string.NoteSchZi) + " = − gm/(C1×C2×ω²) − j/(ω×C1) − j/(ω×C2)", 2));
    return elements;
  }

  /**
   * Builds the Pierce diagram. The small-signal group sits between y 500 and 650 with its ground
   * at (250, 500). The biased group below it has a horizontal L1 at (150, 0), C1 and C2 as
   * horizontal capacitors on the y 100 row, and an R at x 450 grounded at (450, 100).
   */
  private static ArrayList buildPierceElements()
  {
    ArrayList elements = new ArrayList();
    elements.add(new schematic.Component(225.0F, 575.0F, schematic.SchematicElement.NPN, "Q1", 30.0F, -10.0F, 30.0F, -10.0F));
    elements.add(new schematic.Component(50.0F, 650.0F, schematic.SchematicElement.INDUCTOR, "Ls", 40.0F, -25.0F, 40.0F, -25.0F));
    elements.add(new schematic.Component(50.0F, 575.0F, schematic.SchematicElement.RESISTOR, "Rs", 0.0F, 20.0F, 0.0F, 20.0F));
    elements.add(new schematic.Component(200.0F, 500.0F, schematic.SchematicElement.CAPACITOR, "C1", 0.0F, 25.0F, 0.0F, 25.0F));
    elements.add(new schematic.Component(300.0F, 550.0F, schematic.SchematicElement.CAPACITOR_VERTICAL, "C2", 10.0F, 0.0F, 10.0F, 0.0F));
    elements.add(new schematic.Component(250.0F, 500.0F, schematic.SchematicElement.GROUND));
    elements.add(new schematic.Polyline(new float[] { 25.0F, 25.0F }, new float[] { 575.0F, 650.0F }));
    elements.add(new schematic.Polyline(new float[] { 125.0F, 200.0F }, new float[] { 575.0F, 575.0F }));
    elements.add(new schematic.Polyline(new float[] { 175.0F, 300.0F, 300.0F }, new float[] { 650.0F, 650.0F, 575.0F }));
    elements.add(new schematic.Polyline(new float[] { 250.0F, 250.0F }, new float[] { 625.0F, 650.0F }));
    elements.add(new schematic.Polyline(new float[] { 175.0F, 175.0F }, new float[] { 500.0F, 575.0F }));
    elements.add(new schematic.Polyline(new float[] { 250.0F, 250.0F, 300.0F }, new float[] { 525.0F, 500.0F, 500.0F }));
    elements.add(new schematic.Junction(175.0F, 575.0F));
    elements.add(new schematic.Junction(175.0F, 650.0F));
    elements.add(new schematic.Junction(250.0F, 500.0F));
    elements.add(new schematic.Junction(250.0F, 650.0F));
    elements.add(new schematic.TextLabel(150.0F, 600.0F, TheApp.getStringById(R.string.NoteSchZi)));
    elements.add(new schematic.Component(175.0F, 250.0F, schematic.SchematicElement.NPN, "Q1", 30.0F, -10.0F, 30.0F, -10.0F));
    elements.add(new schematic.Component(150.0F, 0.0F, schematic.SchematicElement.INDUCTOR, "L1", 25.0F, 25.0F, 25.0F, 25.0F));
    elements.add(new schematic.Component(100.0F, 375.0F, schematic.SchematicElement.RESISTOR_VERTICAL, "Rb1", 20.0F, -20.0F, 20.0F, -20.0F));
    elements.add(new schematic.Component(100.0F, 175.0F, schematic.SchematicElement.RESISTOR_VERTICAL, "Rb2", 20.0F, -20.0F, 20.0F, -20.0F));
    elements.add(new schematic.Component(200.0F, 175.0F, schematic.SchematicElement.RESISTOR_VERTICAL, "Re", 20.0F, -20.0F, 20.0F, -20.0F));
    elements.add(new schematic.Component(200.0F, 375.0F, schematic.SchematicElement.RESISTOR_VERTICAL, "Rc", 20.0F, -20.0F, 20.0F, -20.0F));
    elements.add(new schematic.Component(450.0F, 175.0F, schematic.SchematicElement.RESISTOR_VERTICAL, "R", 20.0F, -20.0F, 20.0F, -20.0F));
    elements.add(new schematic.Component(300.0F, 150.0F, schematic.SchematicElement.CAPACITOR_VERTICAL, "C", 10.0F, 0.0F, 10.0F, 0.0F));
    elements.add(new schematic.Component(350.0F, 300.0F, schematic.SchematicElement.CAPACITOR, "C", 0.0F, 25.0F, 0.0F, 25.0F));
    elements.add(new schematic.Component(50.0F, 100.0F, schematic.SchematicElement.CAPACITOR, "C1", 0.0F, 25.0F, 0.0F, 25.0F));
    elements.add(new schematic.Component(350.0F, 100.0F, schematic.SchematicElement.CAPACITOR, "C2", 0.0F, 25.0F, 0.0F, 25.0F));
    elements.add(new schematic.Component(200.0F, 400.0F, schematic.SchematicElement.TERMINAL, schematic.SchematicElement.LEAD_DOWN, "+Vcc", -20.0F, 30.0F, -20.0F, 30.0F));
    elements.add(new schematic.Component(200.0F, 100.0F, schematic.SchematicElement.GROUND));
    elements.add(new schematic.Component(450.0F, 100.0F, schematic.SchematicElement.GROUND));
    elements.add(new schematic.Polyline(new float[] { 100.0F, 200.0F }, new float[] { 400.0F, 400.0F }));
    // Runs from L1's left end at x 125 out to x 25, up to y 250 and into Q1 at x 150. The
    // junctions at (25, 100) and (100, 250) mark where other wires meet it.
    elements.add(new schematic.Polyline(new float[] { 125.0F, 25.0F, 25.0F, 150.0F }, new float[] { 0.0F, 0.0F, 250.0F, 250.0F }));
    elements.add(new schematic.Polyline(new float[] { 100.0F, 100.0F }, new float[] { 200.0F, 300.0F }));
    elements.add(new schematic.Polyline(new float[] { 200.0F, 300.0F, 300.0F }, new float[] { 200.0F, 200.0F, 175.0F }));
    elements.add(new schematic.Polyline(new float[] { 200.0F, 325.0F }, new float[] { 300.0F, 300.0F }));
    // A five-point wire from L1's right end at x 275 across to x 400, up to y 300, over to x 450
    // and down to R at y 200. The junction at (400, 300) marks where the C on the y 300 row joins
    // it.
    elements.add(new schematic.Polyline(new float[] { 275.0F, 400.0F, 400.0F, 450.0F, 450.0F }, new float[] { 0.0F, 0.0F, 300.0F, 300.0F, 200.0F }));
    elements.add(new schematic.Polyline(new float[] { 100.0F, 325.0F }, new float[] { 100.0F, 100.0F }));
    elements.add(new schematic.Junction(25.0F, 100.0F));
    elements.add(new schematic.Junction(100.0F, 100.0F));
    elements.add(new schematic.Junction(100.0F, 250.0F));
    elements.add(new schematic.Junction(200.0F, 100.0F));
    elements.add(new schematic.Junction(200.0F, 200.0F));
    elements.add(new schematic.Junction(200.0F, 300.0F));
    elements.add(new schematic.Junction(200.0F, 400.0F));
    elements.add(new schematic.Junction(300.0F, 100.0F));
    elements.add(new schematic.Junction(400.0F, 100.0F));
    elements.add(new schematic.Junction(400.0F, 300.0F));
    return elements;
  }

  /**
   * Maps the spinner position to its topology key, so positions 1 and 2 both give "colpitts". It
   * relies on the spinner existing and holding a position in 0–4.
   */
  @Override
  final String getSelectedKey()
  {
    return TOPOLOGY_KEYS[this.typeSpinner.getSelectedItemPosition()];
  }

  /**
   * Returns the label shown in the spinner. The cast relies on the adapter handing back the String
   * labels it was built with.
   */
  @Override
  final String getSelectedLabel()
  {
    return (String)this.typeSpinner.getSelectedItem();
  }

  // Steps the spinner backwards or forwards, wrapping around at both ends.
  @Override
  public void onClick(View view)
  {
    // The buttons are told apart by comparing this id with the same drawable ids that onCreateView
    // passed to createToolbarButton.
    int id = view.getId();
    int i;
    if (R.drawable.ico_wizard_prev == id)
    {
      // With five items, pressing prev at position 0 gives −1, which wraps to 4.
      i = this.typeSpinner.getSelectedItemPosition() - 1;
      if (i < 0)
        i = this.typeSpinner.getCount() - 1;
    }
    else
    {
      // Any view other than the two toolbar buttons is ignored.
      if (R.drawable.ico_wizard_next != id)
        return;
      // Pressing next at position 4 gives 5, which equals getCount() and wraps to 0.
      i = this.typeSpinner.getSelectedItemPosition() + 1;
      if (i >= this.typeSpinner.getCount())
        i = 0;
    }
    // Changing the spinner position makes it report the new item to onItemSelected, and that
    // redraws the schematic. The false argument only turns off animation.
    this.typeSpinner.setSelection(i, false);
  }

  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // Builds the whole layout in code, without inflating a resource, so inflater and container are
    // unused.
    Activity activity = getActivity();
    Spinner spinner = new Spinner(activity);
    this.typeSpinner = spinner;
    DutyFragmentBase.DutyAdapter adapter = new DutyFragmentBase.DutyAdapter(activity, getTypeLabels());
    spinner.setAdapter(adapter);
    // The schematic view stays empty until the first selection reaches onItemSelected.
    this.schematicView = new ui2.SchematicView(activity, null, false);
    LinearLayout root = new LinearLayout(activity);
    // Orientation 1 is LinearLayout.VERTICAL, so the toolbar sits above the schematic.
    root.setOrientation(1);
    LinearLayout toolbar = new LinearLayout(activity);
    // Width 0 with weight 1 gives the spinner all the toolbar width that the two fixed buttons
    // leave over. −1 is MATCH_PARENT for the height.
    toolbar.addView(spinner, new LinearLayout.LayoutParams(0, -1, 1.0F));
    toolbar.addView(ui2.UiHelper.createToolbarButton(activity, R.drawable.ico_wizard_prev, this));
    toolbar.addView(ui2.UiHelper.createToolbarButton(activity, R.drawable.ico_wizard_next, this));
    // −1 and −2 are MATCH_PARENT and WRAP_CONTENT, so the toolbar spans the full width but only
    // takes the height it needs.
    root.addView(toolbar, new LinearLayout.LayoutParams(-1, -2));
    // Height 0 with weight 1 lets the schematic fill all the height below the toolbar.
    root.addView(this.schematicView, new LinearLayout.LayoutParams(-1, 0, 1.0F));
    // The listener is registered before the initial position is set, so the starting selection is
    // also reported and drawn.
    spinner.setOnItemSelectedListener(this);
    // The starting topology comes from the "sub" string in the fragment arguments, looked up
    // through positionOf. The fragment must therefore be created with an arguments Bundle.
    spinner.setSelection(adapter.positionOf(getArguments().getString("sub")));
    return root;
  }

  @Override
  public final void onItemSelected(AdapterView parent, View itemView, int position, long id)
  {
      // Each case picks a builder, and the list is built anew on every selection, so switching
      // back to a topology rebuilds its elements from scratch.
      ui2.SchematicView view = null;
      ArrayList elements = null;
    switch (position)
    {
    // Positions outside 0–4 return before setSchematic, so the view keeps whatever it showed last.
    default:
        return;
    case 0:
      view = this.schematicView;
      elements = buildOnePortElements();
      break;
    case 1:
          view = this.schematicView;
          elements = buildColpitts1Elements();
          break;
    case 2:
          view = this.schematicView;
          elements = buildColpitts2Elements();
          break;
    case 3:
          view = this.schematicView;
          elements = buildPierceElements();
          break;
    case 4:
          view = this.schematicView;
          elements = buildClappElements();
          break;
    }
      // Reached only from cases 0–4, each of which has set both the view and the list.
      view.setSchematic(elements);
  }

  /**
   * The spinner is never emptied here, so there is nothing to clear, and the last schematic stays
   * on screen.
   */
  @Override
  public final void onNothingSelected(AdapterView parent)
  {
  }
}
