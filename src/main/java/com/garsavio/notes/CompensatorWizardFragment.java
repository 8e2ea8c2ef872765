/*
 * Builds a page with a drop-down of eight circuit configurations, previous and next buttons, and a
 * schematic view that draws the chosen configuration. onCreateView creates the spinner and the
 * view and stores them in the two fields, so it must run before any other instance method here.
 * When the spinner reports a choice, onItemSelected picks one of the static builders by position,
 * and the builder returns a fresh list of drawing elements for the view. Each list has a circuit
 * in the upper band (y up to 150) and a chart with labels in the lower band (y from 225 to 425).
 * The two buttons step the selection around the list in a circle, and getSelectedLabel and
 * getSelectedKey report the current choice to the base class. Three lists have to stay in the same
 * order: typeKeys, getTypeNames and the cases of the switch.
 */
package com.garsavio.notes;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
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
import ui2.SchematicView;
import ui2.UiHelper;

public final class CompensatorWizardFragment extends DutyFragmentBase implements AdapterView.OnItemSelectedListener, View.OnClickListener
{
  /**
   * Keys indexed by spinner position, so entry n must describe the same configuration as entry n
   * of getTypeNames and case n of onItemSelected. Inserting or reordering an entry here without
   * doing the same in both places would report a key that does not match the drawing on screen.
   */
  private static final String[] typeKeys=new String[]{"p", "i", "d", "type2a", "type2b", "type2", "type3a", "type3"};
  /**
   * Stays null until onCreateView runs, and every method that reads the selection goes through it.
   */
  private Spinner typeSpinner=null;
  /**
   * Created once in onCreateView, then given a new element list on every selection.
   */
  private SchematicView schematicView;

  /**
   * Resolves the eight display names from string resources each time it is called and returns a
   * new array. Its order lines up one-to-one with typeKeys: for example, index 3 is the
   * NoteCompConfigPI2A string and pairs with the key "type2a".
   */
  static String[] getTypeNames()
  {
    return new String[]{TheApp.getStringById(R.string.NoteCompConfigP),
                        TheApp.getStringById(R.string.NoteCompConfigI),
                        TheApp.getStringById(R.string.NoteCompConfigD),
                        TheApp.getStringById(R.string.NoteCompConfigPI2A),
                        TheApp.getStringById(R.string.NoteCompConfigPI2B),
                        TheApp.getStringById(R.string.NoteCompConfigPI2),
                        TheApp.getStringById(R.string.NoteCompConfigPID),
                        TheApp.getStringById(R.string.NoteCompConfigPID2),
    };
  }//getTypeNames

  /**
   * Casts the selected item to String, which holds because the adapter is built from the String
   * array of getTypeNames.
   */
  @Override
  final String getSelectedLabel()
  {
    return (String)typeSpinner.getSelectedItem();
  }//getSelectedLabel

  /**
   * Maps the selected position to its key, so position 0 gives "p" and position 7 gives "type3". A
   * selection must exist: Spinner reports -1 when nothing is selected, and that is outside the
   * array.
   */
  @Override
  final String getSelectedKey()
  {
    return typeKeys[typeSpinner.getSelectedItemPosition()];
  }//getSelectedKey


  /**
   * Builds the whole view in code, with no layout resource: a vertical LinearLayout whose top row
   * holds the spinner and two toolbar buttons, with the schematic view below. The fragment must be
   * created with an arguments Bundle, because getArguments() is dereferenced directly when the
   * start position is chosen.
   */
  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    SchematicView sv;
    Activity activity=getActivity();
    typeSpinner=new Spinner(activity);
    DutyAdapter da=new DutyAdapter(activity, getTypeNames());
    typeSpinner.setAdapter(da);

    // false and null are passed straight to SchematicView. The instance is kept in the field
    // because onItemSelected replaces its schematic later.
    schematicView=sv=new SchematicView(activity, null, false);
    LinearLayout r, view=new LinearLayout(activity);
    view.setOrientation(LinearLayout.VERTICAL);
    r=new LinearLayout(activity);
    // Width 0 with weight 1 lets the spinner take all the row width that the two buttons leave
    // over.
    r.addView(typeSpinner, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
    // The fragment itself is the click listener for both buttons, and onClick tells them apart by
    // view id.
    r.addView(UiHelper.createToolbarButton(activity, R.drawable.ico_wizard_prev, this));
    r.addView(UiHelper.createToolbarButton(activity, R.drawable.ico_wizard_next, this));
    view.addView(r, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    // Height 0 with weight 1 makes the schematic fill the space below the top row.
    view.addView(sv, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

    // Registered before the initial setSelection, so the preset position also reaches
    // onItemSelected and something is drawn from the start.
    typeSpinner.setOnItemSelectedListener(this);
    // The start position comes from DutyAdapter.positionOf applied to the "sub" argument string.
    typeSpinner.setSelection(da.positionOf(getArguments().getString("sub")));
    return view;
  }//onCreateView

  /**
   * Nothing is redrawn when the selection clears, so the view keeps the last schematic.
   */
  @Override
  public final void onNothingSelected(AdapterView parent)
  {
  }//onNothingSelected

  /**
   * Runs for selections made in the spinner, through onClick, and at start-up. Each case builds a
   * new element list, and the single setSelection call at the end installs it. Every case targets
   * the same schematicView. Positions outside 0 to 7 return early and leave the current drawing as
   * it is.
   */
  @Override
  public final void onItemSelected(AdapterView parent, View view, int position, long id)
  {
    SchematicView view2;
    ArrayList list;
    switch (position)
    {
      // The trailing comments give the key of each position. The builder called is the one written
      // in the case, not one matched by name; for example, position 1 ("i") draws
      // buildLeadSchematic and position 2 ("d") draws buildPiSchematic.
      case 0:
        view2=schematicView; // p
        list=buildInvertingSchematic();
      break;
      case 1:
        view2=schematicView; // i
        list=buildLeadSchematic();
      break;
      case 2:
        view2=schematicView; // d
        list=buildPiSchematic();
      break;
      case 3:
        view2=schematicView; // type2a
        list=buildLeadLagSchematic();
      break;
      case 4:
        view2=schematicView; // type2b
        list=buildIntegratorSchematic();
      break;
      case 5:
        view2=schematicView; // type2
        list=buildLagLeadSchematic();
      break;
      case 6:
        view2=schematicView; // type3a
        list=buildLeadLagTwoSchematic();
      break;
      case 7:
        view2=schematicView; // type3
        list=buildDoubleLagSchematic();
      break;
      default:
        return;
    }
    // Passes a newly built list each time, so no element is shared between two drawings.
    view2.setSchematic(list);
  }//onItemSelected

  /**
   * Two resistors around an op-amp, drawn above a chart of two flat traces. The input wire runs
   * from x 0 to 100 and meets R1 at x 125. The op-amp lead comes down from y 100 to the node at
   * (200,150), and that wire continues to x 300 where R2 starts. The output lead comes down from y
   * 75 at x 400, joins R2 at a second junction, and runs on to x 475.
   */
  private static ArrayList buildInvertingSchematic()
  {
    ArrayList components=new ArrayList();

    components.add(new Component(250, 125, SchematicElement.OPAMP, "U1", 40, -10, "OpAmp", 40, -100));
    components.add(new Component(125, 150, SchematicElement.RESISTOR, "R1", 0, 20, 0, -35));
    components.add(new Component(325, 150, SchematicElement.RESISTOR, "R2", 0, 20, 0, -35));
    components.add(new Polyline(new float[]{0, 100}, new float[]{150, 150}));

    components.add(new Polyline(new float[]{200, 200, 300}, new float[]{100, 150, 150}));

    components.add(new Polyline(new float[]{400, 400, 475}, new float[]{75, 150, 150}));
    components.add(new Junction(200, 150));
    components.add(new Junction(400, 150));
    // Chart frame shared by every builder: one polyline from (25,425) up to (25,250) and across to
    // (475,250), with arrows set at both ends.
    components.add(new ArrowLine(SchematicElement.AXIS, new float[]{25, 25, 475}, new float[]{425, 250, 250}).setArrows(2, 2));

    // Flat trace at y 350. The second trace sits at y 300 and carries the 180° label at x 435. The
    // double arrow at x 250 spans from y 250 to y 350 and is labelled A=R2/R1.
    components.add(new Polyline(0xFF8080FF, new float[]{25, 425}, new float[]{350, 350}));
    components.add(new ArrowLine(SchematicElement.AXIS, .1f, new float[]{250, 250}, new float[]{250, 350}).setArrows(2, 2));
    components.add(new Polyline(0xFF00C000, new float[]{25, 425}, new float[]{300, 300}));
    components.add(new TextLabel(435, 300, "180°", 8));
    components.add(new TextLabel(245, 275, "A=R2/R1", 1));
    return components;
  }//buildInvertingSchematic

  /**
   * Same op-amp layout as buildInvertingSchematic, but with capacitor C1 at x 350 as the feedback
   * part instead of R2. The wire from the node therefore stops at x 325 rather than 300.
   */
  private static ArrayList buildLeadSchematic()
  {
    ArrayList components=new ArrayList();

    components.add(new Component(250, 125, SchematicElement.OPAMP, "U1", 40, -10, "OpAmp", 40, -100));
    components.add(new Component(125, 150, SchematicElement.RESISTOR, "R1", 0, 20, 0, -35));
    components.add(new Component(350, 150, SchematicElement.CAPACITOR, "C1", -25, 10, 0, 10));
    components.add(new Polyline(new float[]{0, 100}, new float[]{150, 150}));

    components.add(new Polyline(new float[]{200, 200, 325}, new float[]{100, 150, 150}));

    components.add(new Polyline(new float[]{400, 400, 475}, new float[]{75, 150, 150}));
    components.add(new Junction(200, 150));
    components.add(new Junction(400, 150));
    components.add(new ArrowLine(SchematicElement.AXIS, new float[]{25, 25, 475}, new float[]{425, 250, 250}).setArrows(2, 2));

    // First trace: flat from x 25 to 75 at y 400, then a straight slope up to (425,225). Second
    // trace: steps from y 350 down to y 300 between x 50 and 100, and that level is labelled +90°.
    // Its starting level, 350, is labelled +180°.
    components.add(new Polyline(0xFF8080FF, new float[]{25, 75, 425}, new float[]{400, 400, 225}));
    components.add(new Polyline(0xFF00C000, new float[]{25, 50, 100, 425}, new float[]{350, 350, 300, 300}));
    // The vertical guide at x 375 from y 250 to 375 marks the point labelled fp, with "R1 C1"
    // placed under it at y 380. The double arrow at x 250 stops at y 312 and is labelled fc at the
    // top.
    components.add(new Polyline(SchematicElement.AXIS, .1f, new float[]{375, 375}, new float[]{250, 375}));
    components.add(new Polyline(SchematicElement.AXIS, .1f, new float[]{25, 425}, new float[]{300, 300}));
    components.add(new Polyline(SchematicElement.AXIS, .1f, new float[]{25, 425}, new float[]{350, 350}));
    components.add(new TextLabel(435, 350, "+180°", 8));
    components.add(new TextLabel(435, 300, "+90°", 8));

    components.add(new ArrowLine(SchematicElement.AXIS, .1f, new float[]{250, 250}, new float[]{250, 312}).setArrows(2, 2));
    components.add(new TextLabel(250, 225, "fc", 2));

    components.add(new TextLabel(375, 380, "R1 C1", 2));
    components.add(new TextLabel(375, 225, "fp", 2));
    return components;
  }//buildLeadSchematic

  /**
   * Input capacitor C1 at x 150 and feedback resistor R1. The input wire stops at x 125 instead of
   * 100, to reach the capacitor's position.
   */
  private static ArrayList buildPiSchematic()
  {
    ArrayList components=new ArrayList();

    components.add(new Component(250, 125, SchematicElement.OPAMP, "U1", 40, -10, "OpAmp", 40, -100));
    components.add(new Component(150, 150, SchematicElement.CAPACITOR, "C1", -25, 10, 0, 10));
    components.add(new Component(325, 150, SchematicElement.RESISTOR, "R1", 0, 20, 0, -35));
    components.add(new Polyline(new float[]{0, 125}, new float[]{150, 150}));

    components.add(new Polyline(new float[]{200, 200, 300}, new float[]{100, 150, 150}));

    components.add(new Polyline(new float[]{400, 400, 475}, new float[]{75, 150, 150}));
    components.add(new Junction(200, 150));
    components.add(new Junction(400, 150));
    components.add(new ArrowLine(SchematicElement.AXIS, new float[]{25, 25, 475}, new float[]{425, 250, 250}).setArrows(2, 2));

    // First trace slopes from (25,225) down to (375,400), then rises to (425,375). Second trace
    // holds at y 325 (−90°) until x 350, then steps to y 275 (−270°) by x 400. The guide at x 75
    // is labelled fz, with "R1 C1" beneath it.
    components.add(new Polyline(0xFF8080FF, new float[]{25, 375, 425}, new float[]{225, 400, 375}));
    components.add(new Polyline(0xFF00C000, new float[]{25, 350, 400, 425}, new float[]{325, 325, 275, 275}));
    components.add(new Polyline(SchematicElement.AXIS, .1f, new float[]{75, 75}, new float[]{250, 375}));
    components.add(new Polyline(SchematicElement.AXIS, .1f, new float[]{25, 425}, new float[]{275, 275}));
    components.add(new Polyline(SchematicElement.AXIS, .1f, new float[]{25, 425}, new float[]{325, 325}));
    components.add(new TextLabel(435, 325, "−90°", 8));
    components.add(new TextLabel(435, 275, "−270°", 8));
    components.add(new TextLabel(75, 380, "R1 C1", 2));
    components.add(new TextLabel(75, 225, "fz", 2));
    return components;
  }//buildPiSchematic

  /**
   * The op-amp is moved up to y 75, which makes room for a second feedback path at y 100 (C1)
   * above R2 at y 150. The op-amp lead now starts at y 50 and the output lead at y 25. Four
   * junctions join the two parallel paths at x 200 and x 400.
   */
  private static ArrayList buildIntegratorSchematic()
  {
    ArrayList components=new ArrayList();

    components.add(new Component(250, 75, SchematicElement.OPAMP, "U1", 40, -10, "OpAmp", 40, -100));
    components.add(new Component(125, 150, SchematicElement.RESISTOR, "R1", 0, 20, 0, -35));
    components.add(new Component(325, 150, SchematicElement.RESISTOR, "R2", 0, 20, 0, -35));
    components.add(new Component(350, 100, SchematicElement.CAPACITOR, "C1", -25, 10, 0, 10));
    components.add(new Polyline(new float[]{0, 100}, new float[]{150, 150}));

    components.add(new Polyline(new float[]{200, 200, 300}, new float[]{50, 150, 150}));

    components.add(new Polyline(new float[]{200, 325}, new float[]{100, 100}));
    components.add(new Polyline(new float[]{400, 400, 475}, new float[]{25, 150, 150}));
    components.add(new Junction(200, 100));
    components.add(new Junction(200, 150));
    components.add(new Junction(400, 100));
    components.add(new Junction(400, 150));
    components.add(new ArrowLine(SchematicElement.AXIS, new float[]{25, 25, 475}, new float[]{425, 250, 250}).setArrows(2, 2));

    // First trace is flat at y 350 until x 325, then slopes to (425,300). Second trace sits at y
    // 325 (180°) until x 300, then moves to y 275 (90°) by x 350. The guide at x 325 is the fp1
    // point, labelled "R2 C1". The gain arrow at x 250 again spans y 250 to 350.
    components.add(new Polyline(0xFF8080FF, new float[]{25, 325, 425}, new float[]{350, 350, 300}));
    components.add(new Polyline(0xFF00C000, new float[]{25, 300, 350, 425}, new float[]{325, 325, 275, 275}));
    components.add(new Polyline(SchematicElement.AXIS, .1f, new float[]{325, 325}, new float[]{250, 350}));
    components.add(new Polyline(SchematicElement.AXIS, .1f, new float[]{25, 425}, new float[]{275, 275}));
    components.add(new Polyline(SchematicElement.AXIS, .1f, new float[]{25, 425}, new float[]{325, 325}));
    components.add(new TextLabel(435, 325, "180°", 8));
    components.add(new TextLabel(435, 275, "90°", 8));

    components.add(new ArrowLine(SchematicElement.AXIS, .1f, new float[]{250, 250}, new float[]{250, 350}).setArrows(2, 2));
    components.add(new TextLabel(250, 225, "fc", 2));

    components.add(new TextLabel(325, 225, "fp1", 2));
    components.add(new TextLabel(325, 355, "R2 C1", 2));
    components.add(new TextLabel(245, 280, "A=R2/R1", 1));
    return components;
  }//buildIntegratorSchematic

  /**
   * R2 and C1 in series form the feedback path: R2 at x 250 and C1 at x 350. The wire from the
   * node therefore ends at x 225, where R2 begins.
   */
  private static ArrayList buildLeadLagSchematic()
  {
    ArrayList components=new ArrayList();

    components.add(new Component(250, 125, SchematicElement.OPAMP, "U1", 40, -10, "OpAmp", 40, -100));
    components.add(new Component(125, 150, SchematicElement.RESISTOR, "R1", 0, 20, 0, -35));
    components.add(new Component(250, 150, SchematicElement.RESISTOR, "R2", 0, 20, 0, -35));
    components.add(new Component(350, 150, SchematicElement.CAPACITOR, "C1", -25, 10, 0, 10));
    components.add(new Polyline(new float[]{0, 100}, new float[]{150, 150}));

    components.add(new Polyline(new float[]{200, 200, 225}, new float[]{100, 150, 150}));
    components.add(new Polyline(new float[]{400, 400, 475}, new float[]{75, 150, 150}));
    components.add(new Junction(200, 150));
    components.add(new Junction(400, 150));
    components.add(new ArrowLine(SchematicElement.AXIS, new float[]{25, 25, 475}, new float[]{425, 250, 250}).setArrows(2, 2));

    // First trace runs flat at y 400, slopes to y 350 between x 75 and 175, then stays flat.
    // Second trace dips from y 325 to 275 and comes back to 325 between x 50 and 200. Guides at x
    // 75 and x 175 mark the start and end of the slope. The guide at x 175 is labelled fz1 / "R2
    // C1".
    components.add(new Polyline(0xFF8080FF, new float[]{25, 75, 175, 425}, new float[]{400, 400, 350, 350}));
    components.add(new Polyline(0xFF00C000, new float[]{25, 50, 100, 150, 200, 425}, new float[]{325, 325, 275, 275, 325, 325}));
    components.add(new Polyline(SchematicElement.AXIS, .1f, new float[]{75, 75}, new float[]{250, 400}));
    components.add(new Polyline(SchematicElement.AXIS, .1f, new float[]{175, 175}, new float[]{250, 350}));

    // Diagonal guide from (175,350) to (375,250), meeting the vertical at x 375. That crossing is
    // labelled fp0, with "R1 C1" under it.
    components.add(new Polyline(SchematicElement.AXIS, .1f, new float[]{175, 375}, new float[]{350, 250}));
    components.add(new Polyline(SchematicElement.AXIS, .1f, new float[]{375, 375}, new float[]{250, 300}));
    components.add(new Polyline(SchematicElement.AXIS, .1f, new float[]{25, 425}, new float[]{275, 275}));
    components.add(new Polyline(SchematicElement.AXIS, .1f, new float[]{25, 425}, new float[]{325, 325}));
    components.add(new TextLabel(435, 325, "180°", 8));
    components.add(new TextLabel(435, 275, "90°", 8));

    // Two double arrows start at (250,250): one vertical to y 350, and one slanted to (275,325).
    // The label for the pair is A=R2/R1.
    components.add(new ArrowLine(SchematicElement.AXIS, .1f, new float[]{250, 250}, new float[]{250, 350}).setArrows(2, 2));
    components.add(new ArrowLine(SchematicElement.AXIS, .1f, new float[]{250, 250}, new float[]{275, 325}).setArrows(2, 2));

    components.add(new TextLabel(175, 225, "fz1", 2));
    components.add(new TextLabel(250, 225, "fc", 2));
    components.add(new TextLabel(175, 330, "R2 C1", 2));
    components.add(new TextLabel(375, 225, "fp0", 2));
    components.add(new TextLabel(375, 280, "R1 C1", 2));
    components.add(new TextLabel(245, 280, "A=R2/R1", 1));
    return components;
  }//buildLeadLagSchematic

  /**
   * Combines the series R2–C1 path of buildLeadLagSchematic with a parallel C2 at y 100. The
   * op-amp is raised to y 75 as in buildIntegratorSchematic, and four junctions are used. The note
   * "C1 >> C2" at the bottom states the size relation the drawing assumes.
   */
  private static ArrayList buildLagLeadSchematic()
  {
    ArrayList components=new ArrayList();

    components.add(new Component(250, 75, SchematicElement.OPAMP, "U1", 40, -10, "OpAmp", 40, -100));
    components.add(new Component(125, 150, SchematicElement.RESISTOR, "R1", 0, 20, 0, -35));
    components.add(new Component(250, 150, SchematicElement.RESISTOR, "R2", 0, 20, 0, -35));
    components.add(new Component(350, 150, SchematicElement.CAPACITOR, "C1", -25, 10, 0, 10));
    components.add(new Component(350, 100, SchematicElement.CAPACITOR, "C2", -25, 10, 0, 10));
    components.add(new Polyline(new float[]{0, 100}, new float[]{150, 150}));

    components.add(new Polyline(new float[]{200, 200, 225}, new float[]{50, 150, 150}));
    components.add(new Polyline(new float[]{200, 325}, new float[]{100, 100}));
    components.add(new Polyline(new float[]{400, 400, 475}, new float[]{25, 150, 150}));
    components.add(new Junction(200, 100));
    components.add(new Junction(200, 150));
    components.add(new Junction(400, 100));
    components.add(new Junction(400, 150));
    components.add(new ArrowLine(SchematicElement.AXIS, new float[]{25, 25, 475}, new float[]{425, 250, 250}).setArrows(2, 2));

    // First trace has five points: flat at 400, slope to 350 by x 175, flat to x 325, then a drop
    // to 300 by x 425. The guide at x 325 marks fp1 ("R2 C2"), and its second trace step from 325
    // to 275 between x 300 and 350 shows the extra break.
    components.add(new Polyline(0xFF8080FF, new float[]{25, 75, 175, 325, 425}, new float[]{400, 400, 350, 350, 300}));
    components.add(new Polyline(0xFF00C000, new float[]{25, 50, 100, 150, 200, 300, 350, 425}, new float[]{325, 325, 275, 275, 325, 325, 275, 275}));
    components.add(new Polyline(SchematicElement.AXIS, .1f, new float[]{75, 75}, new float[]{250, 400}));
    components.add(new Polyline(SchematicElement.AXIS, .1f, new float[]{175, 175}, new float[]{250, 350}));
    components.add(new Polyline(SchematicElement.AXIS, .1f, new float[]{325, 325}, new float[]{250, 350}));
    components.add(new Polyline(SchematicElement.AXIS, .1f, new float[]{175, 375}, new float[]{350, 250}));
    components.add(new Polyline(SchematicElement.AXIS, .1f, new float[]{375, 375}, new float[]{250, 300}));
    components.add(new Polyline(SchematicElement.AXIS, .1f, new float[]{25, 425}, new float[]{275, 275}));
    components.add(new Polyline(SchematicElement.AXIS, .1f, new float[]{25, 425}, new float[]{325, 325}));
    components.add(new TextLabel(435, 325, "180°", 8));
    components.add(new TextLabel(435, 275, "90°", 8));

    components.add(new ArrowLine(SchematicElement.AXIS, .1f, new float[]{250, 250}, new float[]{250, 350}).setArrows(2, 2));
    components.add(new ArrowLine(SchematicElement.AXIS, .1f, new float[]{250, 250}, new float[]{275, 325}).setArrows(2, 2));

    components.add(new TextLabel(175, 225, "fz1", 2));
    components.add(new TextLabel(175, 330, "R2 C1", 2));
    components.add(new TextLabel(250, 225, "fc", 2));
    components.add(new TextLabel(325, 225, "fp1", 2));
    components.add(new TextLabel(325, 355, "R2 C2", 2));
    components.add(new TextLabel(375, 225, "fp0", 2));
    components.add(new TextLabel(375, 280, "R1 C1", 2));
    components.add(new TextLabel(245, 280, "A=R2/R1", 1));
    components.add(new TextLabel(225, 400, "C1 >> C2", 2));
    return components;
  }//buildLagLeadSchematic

  /**
   * C1 sits in a branch at y 100 in parallel with R1. The input polyline goes from (0,150) to x
   * 100, climbs to y 100, and enters C1 at x 125. The junction at (100,150) splits the input
   * current into R1 and C1. Feedback is R2 in series with C2.
   */
  private static ArrayList buildLeadLagTwoSchematic()
  {
    ArrayList components=new ArrayList();

    components.add(new Component(250, 125, SchematicElement.OPAMP, "U1", 40, -10, "OpAmp", 40, -100));
    components.add(new Component(125, 150, SchematicElement.RESISTOR, "R1", 0, 20, 0, -35));
    components.add(new Component(250, 150, SchematicElement.RESISTOR, "R2", 0, 20, 0, -35));
    components.add(new Component(150, 100, SchematicElement.CAPACITOR, "C1", -25, 10, 0, 10));
    components.add(new Component(350, 150, SchematicElement.CAPACITOR, "C2", -25, 10, 0, 10));
    components.add(new Polyline(new float[]{0, 100, 100, 125}, new float[]{150, 150, 100, 100}));

    components.add(new Polyline(new float[]{200, 200, 225}, new float[]{100, 150, 150}));
    components.add(new Polyline(new float[]{400, 400, 475}, new float[]{75, 150, 150}));
    components.add(new Junction(100, 150));
    components.add(new Junction(200, 100));
    components.add(new Junction(200, 150));
    components.add(new Junction(400, 150));
    components.add(new ArrowLine(SchematicElement.AXIS, new float[]{25, 25, 475}, new float[]{425, 250, 250}).setArrows(2, 2));

    // First trace has seven points and ends below the frame at y 425 to 412. The guides at x 75,
    // 175 and 225 mark its bends. The second trace falls to y 375, and a third horizontal guide at
    // that level is labelled 270°.
    components.add(new Polyline(0xFF8080FF, new float[]{25, 75, 175, 225, 375, 400, 425}, new float[]{400, 400, 350, 350, 425, 425, 412}));
    components.add(new Polyline(0xFF00C000, new float[]{25, 50, 100, 150, 250, 350, 425}, new float[]{325, 325, 275, 275, 375, 375, 300}));
    components.add(new Polyline(SchematicElement.AXIS, .1f, new float[]{75, 75}, new float[]{250, 400}));
    components.add(new Polyline(SchematicElement.AXIS, .1f, new float[]{175, 175}, new float[]{250, 350}));
    components.add(new Polyline(SchematicElement.AXIS, .1f, new float[]{225, 225}, new float[]{250, 350}));
    components.add(new Polyline(SchematicElement.AXIS, .1f, new float[]{175, 375}, new float[]{350, 250}));
    components.add(new Polyline(SchematicElement.AXIS, .1f, new float[]{375, 375}, new float[]{250, 300}));
    components.add(new Polyline(SchematicElement.AXIS, .1f, new float[]{25, 425}, new float[]{275, 275}));
    components.add(new Polyline(SchematicElement.AXIS, .1f, new float[]{25, 425}, new float[]{325, 325}));
    components.add(new Polyline(SchematicElement.AXIS, .1f, new float[]{25, 425}, new float[]{375, 375}));
    components.add(new TextLabel(435, 275, "90°", 8));
    components.add(new TextLabel(435, 325, "180°", 8));
    components.add(new TextLabel(435, 375, "270°", 8));

    // Both gain arrows start at x 300 here, not 250, so the fc label and A=R2/R1 are moved to x
    // 300 and x 295 to stay with them. The vertical arrow ends at y 387.
    components.add(new ArrowLine(SchematicElement.AXIS, .1f, new float[]{300, 300}, new float[]{250, 387}).setArrows(2, 2));
    components.add(new ArrowLine(SchematicElement.AXIS, .1f, new float[]{300, 300}, new float[]{275, 375}).setArrows(2, 2));
    components.add(new TextLabel(175, 225, "fz1", 2));
    components.add(new TextLabel(170, 330, "R2 C2", 1));
    components.add(new TextLabel(300, 225, "fc", 2));
    components.add(new TextLabel(225, 225, "fz2", 2));
    components.add(new TextLabel(255, 330, "R1 C1", 2));
    components.add(new TextLabel(375, 225, "fp0", 2));
    components.add(new TextLabel(375, 280, "R1 C2", 2));
    components.add(new TextLabel(295, 280, "A=R2/R1", 1));
    components.add(new TextLabel(200, 400, "C2 >> C1", 2));
    return components;
  }//buildLeadLagTwoSchematic

  /**
   * Richest layout, with six passive parts. R3 and C1 form a branch at y 100 that is tied back to
   * the input at (50,150) by a vertical wire at x 50. Feedback is R2 with C2 in series, plus C3 in
   * parallel at y 100. The op-amp is moved right to x 275, so the wires that earlier ran at x 200
   * and 400 now run at x 225 and 425.
   */
  private static ArrayList buildDoubleLagSchematic()
  {
    ArrayList components=new ArrayList();

    components.add(new Component(275, 75, SchematicElement.OPAMP, "U1", 40, -10, "OpAmp", 40, -100));
    components.add(new Component(75, 100, SchematicElement.RESISTOR, "R3", 0, 20, 0, -35));
    components.add(new Component(150, 150, SchematicElement.RESISTOR, "R1", 0, 20, 0, -35));
    components.add(new Component(275, 150, SchematicElement.RESISTOR, "R2", 0, 20, 0, -35));
    components.add(new Component(175, 100, SchematicElement.CAPACITOR, "C1", -25, 10, 0, 10));
    components.add(new Component(375, 150, SchematicElement.CAPACITOR, "C2", -25, 10, 0, 10));
    components.add(new Component(375, 100, SchematicElement.CAPACITOR, "C3", -25, 10, 0, 10));
    components.add(new Polyline(new float[]{0, 125}, new float[]{150, 150}));
    components.add(new Polyline(new float[]{50, 50}, new float[]{100, 150}));

    components.add(new Polyline(new float[]{225, 225, 250}, new float[]{50, 150, 150}));
    components.add(new Polyline(new float[]{225, 350}, new float[]{100, 100}));
    components.add(new Polyline(new float[]{425, 425, 475}, new float[]{25, 150, 150}));

    components.add(new Junction(50, 150));
    components.add(new Junction(225, 100));
    components.add(new Junction(225, 150));
    components.add(new Junction(425, 100));
    components.add(new Junction(425, 150));
    components.add(new ArrowLine(SchematicElement.AXIS, new float[]{25, 25, 475}, new float[]{425, 250, 250}).setArrows(2, 2));

    // Each trace has a pair of close bends: x 175/200 on the first trace and x 300/325 on the
    // second. Vertical guides at those four x values mark them, with the zero labels fz1 and fz2
    // at the left pair and the pole labels fp1 and fp2 at the right pair.
    components.add(new Polyline(0xFF8080FF, new float[]{25, 175, 200, 300, 325, 425}, new float[]{425, 350, 350, 400, 400, 350}));
    components.add(new Polyline(0xFF00C000, new float[]{25, 50, 150, 200, 225, 275, 350, 425}, new float[]{300, 275, 275, 325, 350, 350, 275, 275}));
    components.add(new Polyline(SchematicElement.AXIS, .1f, new float[]{175, 175}, new float[]{250, 350}));
    components.add(new Polyline(SchematicElement.AXIS, .1f, new float[]{200, 200}, new float[]{250, 350}));

    components.add(new Polyline(SchematicElement.AXIS, .1f, new float[]{300, 300}, new float[]{250, 400}));
    components.add(new Polyline(SchematicElement.AXIS, .1f, new float[]{325, 325}, new float[]{250, 400}));
    components.add(new Polyline(SchematicElement.AXIS, .1f, new float[]{175, 375}, new float[]{350, 250}));
    components.add(new Polyline(SchematicElement.AXIS, .1f, new float[]{375, 375}, new float[]{250, 300}));
    components.add(new Polyline(SchematicElement.AXIS, .1f, new float[]{25, 425}, new float[]{275, 275}));
    components.add(new Polyline(SchematicElement.AXIS, .1f, new float[]{25, 425}, new float[]{325, 325}));
    components.add(new Polyline(SchematicElement.AXIS, .1f, new float[]{25, 425}, new float[]{375, 375}));
    components.add(new TextLabel(435, 275, "90°", 8));
    components.add(new TextLabel(435, 325, "180°", 8));
    components.add(new TextLabel(435, 375, "270°", 8));

    components.add(new ArrowLine(SchematicElement.AXIS, .1f, new float[]{250, 250}, new float[]{250, 375}).setArrows(2, 2));
    components.add(new ArrowLine(SchematicElement.AXIS, .1f, new float[]{250, 250}, new float[]{275, 350}).setArrows(2, 2));
    // This note sits at y 405, which is the same row as the "R3 C1" and "R2 C3" labels under the
    // fp1 and fp2 guides.
    components.add(new TextLabel(150, 405, "C2 >> C1, C2 >> C3", 2));
    components.add(new TextLabel(175, 225, "fz1", 2));
    components.add(new TextLabel(170, 330, "R1+R3 C1", 1));
    components.add(new TextLabel(250, 225, "fc", 2));
    components.add(new TextLabel(245, 280, "A=R2/R1", 1));

    // Only label built with the three-argument TextLabel constructor. Every other label passes an
    // explicit final number.
    components.add(new TextLabel(190, 330, "R2 C2"));
    components.add(new TextLabel(200, 255, "fz2", 2));
    components.add(new TextLabel(300, 405, "R3 C1", 1));
    components.add(new TextLabel(300, 225, "fp1", 2));
    components.add(new TextLabel(350, 405, "R2 C3", 2));
    components.add(new TextLabel(325, 255, "fp2", 2));
    components.add(new TextLabel(375, 225, "fp0", 2));
    components.add(new TextLabel(375, 280, "R1 C2", 2));
    return components;
  }//buildDoubleLagSchematic

  /**
   * Moves the selection one step and wraps at both ends. With eight entries, previous from
   * position 0 gives -1, which becomes getCount()-1 = 7, and next from 7 gives 8, which becomes 0.
   * The button is identified by comparing the view id with the drawable resource ids passed when
   * the buttons were created. Any other id returns without changing the selection.
   */
  @Override
  public void onClick(View view)
  {
    int i, id=view.getId();
    if (R.drawable.ico_wizard_prev==id)
    {
      i=typeSpinner.getSelectedItemPosition()-1;
      if (0>i)i=typeSpinner.getCount()-1;
    }
    else
    if (R.drawable.ico_wizard_next==id)
    {
      i=typeSpinner.getSelectedItemPosition()+1;
      if (i>=typeSpinner.getCount())i=0;
    }
    else
      return;

    // Only changes the selection. The spinner then reports the new position to onItemSelected,
    // which rebuilds the schematic.
    typeSpinner.setSelection(i, false);
  }//onClick
}
