/*
 * Shows one of twenty fixed circuit drawings in a SchematicView, chosen from a spinner.
 * onCreateView puts a toolbar row (spinner plus previous and next buttons) above the view and
 * starts at the position the adapter returns for the "sub" argument. Each selection change reaches
 * onItemSelected, which calls the matching static builder and passes the new element list to
 * setSchematic. The titles from getNoteTitles, the switch cases and sectionKeys are matched by
 * index, so adding, removing or moving an entry in one means changing the other two. The builders
 * share no state and each returns new objects with hard-coded coordinates.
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

import calc2.UnitFormatter;
import schematic.Ellipse;
import schematic.ArrowLine;
import schematic.Component;
import schematic.SchematicElement;
import schematic.Junction;
import schematic.Polyline;
import schematic.TextLabel;
import ui2.UiHelper;
import ui2.SchematicView;

/**
 * Fragment demonstrating various schematics.
 */
public final class SchematicExamplesFragment extends DutyFragmentBase implements AdapterView.OnItemSelectedListener, View.OnClickListener {
   /**
    * Assigned in onCreateView, and reassigned on every later call. onItemSelected draws into
    * whichever instance the field holds at that moment.
    */
   private SchematicView schematicView;
   /**
    * Stays null until onCreateView runs. getSelectedKey, getSelectedLabel and onClick all
    * dereference it, so they need the view to exist first.
    */
   private Spinner spinner = null;

   /**
    * Turns the spinner position into a stable key by indexing sectionKeys, which has one entry per
    * title in the same order. Positions 2 and 3 both give "protect", so the key alone does not
    * tell the AC and DC protector drawings apart. With no selection, getSelectedItemPosition
    * returns AdapterView.INVALID_POSITION (-1), which is not a valid array index.
    */
   @Override
   final String getSelectedKey() {
      return sectionKeys[this.spinner.getSelectedItemPosition()];
   }

   /**
    * Returns the title currently shown. The cast expects the adapter to hand back the strings it
    * was built from in onCreateView.
    */
   @Override
   final String getSelectedLabel() {
      return (String) this.spinner.getSelectedItem();
   }

   /**
    * Serves both toolbar buttons. The clicked view's id is compared with the same drawable ids
    * passed to createToolbarButton in onCreateView, and the spinner moves one step with
    * wrap-around at both ends.
    */
   @Override
   public void onClick(View view) {
      int index;
      int id = view.getId();

      if (R.drawable.ico_wizard_prev == id) {
         // Previous button: from position 0 with 20 titles the index becomes -1, which wraps to
         // getCount() - 1 = 19.
         index = this.spinner.getSelectedItemPosition() - 1;
         if (index < 0) {
            index = this.spinner.getCount() - 1;
         }
      } else if (R.drawable.ico_wizard_next == id) {
         // Next button: from position 19 the index becomes 20, which equals getCount(), so it
         // wraps to 0.
         index = this.spinner.getSelectedItemPosition() + 1;
         if (index >= this.spinner.getCount()) {
            index = 0;
         }

      } else {
         // Any other id returns here, so setSelection below only runs for the two toolbar buttons.
         return;
      }
      // The second argument turns off animation. The spinner reports the new position to
      // onItemSelected, so the buttons never call a builder directly; the drawing always follows
      // the spinner.
      this.spinner.setSelection(index, false);
   }

   /**
    * Builds the whole screen in code rather than from a layout resource: a vertical LinearLayout
    * holds a horizontal toolbar row, with the schematic view underneath.
    */
   @Override
   public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      Activity activity = getActivity();
      final LinearLayout mainView = new LinearLayout(activity);
      mainView.setOrientation(LinearLayout.VERTICAL);

      // Kept in the field as well as the local, because the key, label and click handlers read the
      // spinner after this method returns.
      Spinner sp = new Spinner(activity);
      this.spinner = sp;

      // The adapter receives the titles in the same order as the cases in onItemSelected, which
      // keeps each list position tied to the right builder.
      DutyAdapter adapter = new DutyAdapter(activity, getNoteTitles());
      sp.setAdapter(adapter);

      this.schematicView = new SchematicView(activity, null, false);

      // i is MATCH_PARENT. It is used below as the spinner's height inside the row and as the
      // schematic view's width.
      int i = LinearLayout.LayoutParams.MATCH_PARENT;
      LinearLayout p1 = new LinearLayout(activity);

      // Width 0 with weight 1 lets the spinner take whatever row width the two buttons leave over.
      // The buttons are added without layout params, so they keep the row's default sizing.
      p1.addView(sp, new LinearLayout.LayoutParams(0, i, 1f));
      p1.addView(UiHelper.createToolbarButton(activity, R.drawable.ico_wizard_prev, this));
      p1.addView(UiHelper.createToolbarButton(activity, R.drawable.ico_wizard_next, this));
      // The toolbar row spans the parent's width but is only as tall as its content.
      mainView.addView(p1, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      // Height 0 with weight 1 gives the schematic view all the vertical space under the toolbar
      // row.
      mainView.addView(this.schematicView, new LinearLayout.LayoutParams(i, 0, 1f));
      // The listener is attached before the initial setSelection, so the starting position also
      // reaches onItemSelected and the view gets its first drawing without a separate call.
      sp.setOnItemSelectedListener(this);

      // Requires fragment arguments that contain a "sub" string. getArguments() returns null when
      // none were set, and this line would then throw. Whatever positionOf returns becomes the
      // first selection.
      int pos = adapter.positionOf(getArguments().getString("sub"));
      sp.setSelection(pos);

      return mainView;
   }

   /**
    * Dispatches by list position to one builder per note. Each call builds a new list, so nothing
    * is cached between selections and switching back rebuilds the drawing.
    */
   @Override
   public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
      SchematicView v = this.schematicView;
      // Cases 0 to 19 follow the order of getNoteTitles. A position without a case leaves the
      // current drawing unchanged.
      switch (position) {
         case 0:
            v.setSchematic(buildGuardSchematic());
            break;

         case 1:
            v.setSchematic(buildCableSchematic());
            break;
         case 2:
            v.setSchematic(buildProtectAcSchematic());
            break;
         case 3:
            v.setSchematic(buildProtectDcSchematic());
            break;
         case 4:
            v.setSchematic(buildProtectDepletionSchematic());
            break;
         case 5:
            v.setSchematic(buildCurrentLimitSchematic());
            break;
         case 6:
            v.setSchematic(buildPolaritySchematic());
            break;
         case 7:
            v.setSchematic(buildAcAmpSchematic());
            break;
         case 8:
            v.setSchematic(buildFloatingPowerSchematic());
            break;
         case 9:
            v.setSchematic(buildShuntCapSchematic());
            break;
         case 10:
            v.setSchematic(buildFeedbackCapSchematic());
            break;
         case 11:
            v.setSchematic(buildOpAmpCapSchematic());
            break;
         case 12:
            v.setSchematic(buildVarCapSchematic());
            break;
         case 13:
            v.setSchematic(buildOctaveSchematic());
            break;
         case 14:
            v.setSchematic(buildHighVoltDiffAmpSchematic());
            break;
         case 15:
            v.setSchematic(buildDiffInDiffOutSchematic());
            break;
         case 16:
            v.setSchematic(buildLinearizingOptoSchematic());
            break;
         case 17:
            v.setSchematic(buildBjtSinkSchematic());
            break;
         case 18:
            v.setSchematic(buildRcOscSchematic());
            break;
         case 19:
            v.setSchematic(buildVoltToFreqSchematic());
            break;
      }
   }

   /**
    * Left empty: when the selection is cleared, the last drawing stays on screen.
    */
   @Override
   public final void onNothingSelected(AdapterView<?> parent) {
   }

   /**
    * Builds complete guard schematic.
    */
   private static ArrayList buildGuardSchematic() {

      // Two guarded circuits are drawn: the op amp at y 100 with R1 and R2, and the mirrored op
      // amp at y -100 with R1 to R5. The lower circuit reuses the names R1 and R2. R4 and R5 carry
      // the texts "= R2" and "= R3" in place of values. Each Polyline gets two equal-length
      // arrays, read index by index as the vertices of one wire.
      ArrayList items = new ArrayList();
      items.add(new Component(200, 100, SchematicElement.OPAMP, "U", 40, -10, TheApp.getStringById(R.string.LblOA), 40, -100));
      items.add(new Component(200, -100, SchematicElement.OPAMP_MIRRORED, "U", 40, -10, TheApp.getStringById(R.string.LblOA), 40, -100));

      items.add(new Component(50, 150, SchematicElement.RESISTOR, "R1", 0, 20, 0, -35));
      items.add(new Component(200, 150, SchematicElement.RESISTOR, "R2", 0, 20, 0, -35));
      items.add(new Component(50, -175, SchematicElement.RESISTOR_VERTICAL, "R1", 20, -20, 20, -40));
      items.add(new Component(75, -250, SchematicElement.RESISTOR, "R2", 0, 20, 0, -35));
      items.add(new Component(275, -250, SchematicElement.RESISTOR, "R3", 0, 20, 0, -35));
      items.add(new Component(75, -50, SchematicElement.RESISTOR, "R4", 0, 20, "= R2", 0, -35));
      items.add(new Component(275, -50, SchematicElement.RESISTOR, "R5", 0, 20, "= R3", 0, -35));

      items.add(new Component(50, -50, SchematicElement.TERMINAL));
      items.add(new Component(150, 25, SchematicElement.GROUND));
      items.add(new Component(50, -250, SchematicElement.GROUND));

      items.add(new Polyline(new float[]{0, 25}, new float[]{150, 150}));
      items.add(new Polyline(new float[]{125, 175}, new float[]{150, 150}));
      items.add(new Polyline(new float[]{0, 150}, new float[]{-125, -125}));
      items.add(new Polyline(new float[]{50, 50}, new float[]{-125, -150}));
      items.add(new Polyline(new float[]{150, 150}, new float[]{75, 150}));
      items.add(new Polyline(new float[]{150, 150, 250}, new float[]{-175, -250, -250}));
      items.add(new Polyline(new float[]{275, 375}, new float[]{150, 150}));
      items.add(new Polyline(new float[]{350, 350}, new float[]{50, 150}));
      items.add(new Polyline(new float[]{350, 350}, new float[]{-250, -50}));
      items.add(new Polyline(new float[]{350, 375}, new float[]{-150, -150}));
      items.add(new Polyline(new float[]{150, 150}, new float[]{25, 50}));
      items.add(new Polyline(new float[]{150, 150, 250}, new float[]{-100, -50, -50}));

      // Junction dots sit where wires meet. For example, (150,150) is the top end of the wire
      // rising from (150,75), and it lies on the short wire from x 125 to 175 at y 150.
      items.add(new Junction(25, -125));
      items.add(new Junction(50, -125));
      items.add(new Junction(50, -250));
      items.add(new Junction(125, 150));
      items.add(new Junction(150, 150));
      items.add(new Junction(150, 75));
      items.add(new Junction(150, 25));
      items.add(new Junction(150, -50));
      items.add(new Junction(150, -125));
      items.add(new Junction(150, -250));
      items.add(new Junction(175, 150));
      items.add(new Junction(350, 150));
      items.add(new Junction(350, -150));

      // guard outlines
      items.add(new Polyline(SchematicElement.WIRE, 3f, new float[]{115, 185, 185, 115, 115}, new float[]{50, 50, 175, 175, 50}));
      // Like the outline above, this one closes by repeating its first point, (10,-150). It spans
      // x 10 to 175 and y -150 to -100, enclosing the junctions on y -125. The first outline spans
      // x 115 to 185 and y 50 to 175, around the junctions on x 150.
      items.add(new Polyline(SchematicElement.WIRE, 3f, new float[]{10, 175, 175, 10, 10}, new float[]{-150, -150, -100, -100, -150}));
      return items;
   }

   /**
    * Builds schematic of a non-inverting amplifier operating with AC signal.
    */
   private static ArrayList buildAcAmpSchematic() {
      ArrayList items = new ArrayList();

      // The mirrored op amp's name and type labels both sit at x offset 65. The components are
      // kept in locals only so they can be added one by one; nothing else reads them.
      Component u = new Component(250, 175, SchematicElement.OPAMP_MIRRORED, "U1", 65, 0, TheApp.getStringById(R.string.LblOA), 65, -25);
      items.add(u);

      Component r1 = new Component(125, 25, SchematicElement.RESISTOR_VERTICAL, "R1", 20, -20, 20, -20),
              r2 = new Component(325, 50, SchematicElement.RESISTOR, "R2", 0, 20, 30, 20),
              r3 = new Component(125, 125, SchematicElement.RESISTOR_VERTICAL, "R3", 20, -20, 20, -20);
      items.add(r1);
      items.add(r2);
      items.add(r3);

      Component c1 = new Component(75, 150, SchematicElement.CAPACITOR, "C1", 0, 25, -10, -40),
              c2 = new Component(150, 50, SchematicElement.CAPACITOR, "C2", 0, 25, -10, -40);
      items.add(c1);
      items.add(c2);

      Component gnd = new Component(125, -50, SchematicElement.GROUND);
      items.add(gnd);

      // The input wire stops at x 50, next to C1 at (75,150). The wire along y 150 from x 125 to
      // 200 carries the junction at (125,150), where R3's vertical leg meets it.
      items.add(new Polyline(new float[]{0, 50}, new float[]{150, 150}));
      items.add(new Polyline(new float[]{400, 400, 450}, new float[]{50, 125, 125}));
      items.add(new Polyline(new float[]{125, 200}, new float[]{150, 150}));
      items.add(new Polyline(new float[]{200, 200, 300}, new float[]{100, 50, 50}));

      items.add(new Junction(125, 150));
      items.add(new Junction(125, 50));
      items.add(new Junction(200, 50));
      items.add(new Junction(400, 125));
      // The gain text is a fixed string, not a computed value. It names only R1 and R2: for
      // example, R2 = 9 × R1 reads as an AC gain of 10.
      items.add(new TextLabel(200, -75, "Aac = 1 + R2 / R1"));
      return items;
   }

   /**
    * Builds schematic of amplifier with 3 dB per octave slope.
    */
   private static ArrayList buildOctaveSchematic() {
      // Three parallel resistor–capacitor branches are scaled 1, 2 and 4 times R and C. Their
      // values are printed as ratios ("1×R", "2×C" and so on), not as absolute values, so the
      // drawing needs no unit formatting for them.
      ArrayList items = new ArrayList();
      items.add(new Component(200, 125, SchematicElement.OPAMP, "U1", 40, -10, TheApp.getStringById(R.string.LblOA), 40, -100));

      items.add(new Component(75, 150, SchematicElement.RESISTOR, "R1", 0, 20, 0, -35));
      items.add(new Component(175, 250, SchematicElement.RESISTOR, "R2", -10, 20, "1×R", 25, 20));
      items.add(new Component(175, 200, SchematicElement.RESISTOR, "R3", -10, 20, "2×R", 25, 20));
      items.add(new Component(175, 150, SchematicElement.RESISTOR, "R4", -10, 20, "4×R", 25, 20));

      items.add(new Component(275, 250, SchematicElement.CAPACITOR, "C1", -30, 10, "1×C", 30, 10));
      items.add(new Component(275, 200, SchematicElement.CAPACITOR, "C2", -30, 10, "2×C", 30, 10));
      items.add(new Component(275, 150, SchematicElement.CAPACITOR, "C3", -30, 10, "4×C", 30, 10));

      items.add(new Component(150, 50, SchematicElement.GROUND));

      items.add(new Polyline(new float[]{0, 50}, new float[]{150, 150}));
      items.add(new Polyline(new float[]{325, 400}, new float[]{150, 150}));
      items.add(new Polyline(new float[]{150, 150}, new float[]{100, 250}));
      items.add(new Polyline(new float[]{350, 350, 325}, new float[]{75, 250, 250}));
      items.add(new Polyline(new float[]{325, 350}, new float[]{200, 200}));

      items.add(new Junction(150, 150));
      items.add(new Junction(150, 200));
      items.add(new Junction(350, 150));
      items.add(new Junction(350, 200));

      // frequency response sketch
      ArrowLine axes = new ArrowLine(SchematicElement.ARROW, new float[]{25, 25, 375}, new float[]{500, 350, 350});
      // The axes are one three-point line with its corner at (25,350): one arm reaches up to
      // (25,500) and the other right to (375,350).
      items.add(axes.setArrows(2, 2));

      // The response curve drops 75 units over the 75 from x 25 to 100, then 75 units over 150
      // from x 100 to 250, which is half the slope. It is flat from 250 to 375. The -6 dB text is
      // placed by the first segment and the -3 dB text by the second.
      items.add(new Polyline(SchematicElement.ARROW, new float[]{25, 100, 250, 375}, new float[]{475, 400, 325, 325}));
      // Each marker joins the curve and the horizontal axis: at x 100 from y 350 to 400, and below
      // at x 250 from 325 to 350. These x values match the "16×RC" and "RC" labels.
      items.add(new Polyline(SchematicElement.ARROW, 0.1f, new float[]{100, 100}, new float[]{350, 400}));
      items.add(new Polyline(SchematicElement.ARROW, 0.1f, new float[]{250, 250}, new float[]{325, 350}));

      // The same NoteSchOctave1 template is filled twice, once with formatDb(-6.0) and once with
      // formatDb(-3.0). The dB text therefore follows UnitFormatter's formatting and the localized
      // template.
      String txt = TheApp.formatString(R.string.NoteSchOctave1, UnitFormatter.formatDb(-6.0));
      items.add(new TextLabel(75, 450, txt));
      items.add(new TextLabel(100, 325, "16×RC", 2));
      txt = TheApp.formatString(R.string.NoteSchOctave1, UnitFormatter.formatDb(-3.0));
      items.add(new TextLabel(125, 400, txt));
      items.add(new TextLabel(250, 360, "RC", 2));
      // NoteSchGain1 receives the gain as a literal expression, the parallel combination of the
      // three branch resistors over R1.
      txt = TheApp.formatString(R.string.NoteSchGain1, "(R2 || R3 || R4) / R1");
      items.add(new TextLabel(50, 300, txt));
      return items;
   }

   /**
    * Builds complete schematic of BJT current sink.
    */
   private static ArrayList buildBjtSinkSchematic() {
      // The two short wires on x 250 (y 75 to 100 and 0 to 25) are added before the op amp. They
      // run to the +V terminal at (250,100) and the ground at (250,0), which form the supply
      // leads.
      ArrayList items = new ArrayList();

      Polyline x1 = new Polyline(SchematicElement.WIRE, new float[]{250, 250}, new float[]{75, 100});
      items.add(x1);

      x1 = new Polyline(SchematicElement.WIRE, new float[]{250, 250}, new float[]{0, 25});
      items.add(x1);

      Component u1 = new Component(200, 100, SchematicElement.OPAMP_MIRRORED, "U1", 60, 0, TheApp.getStringById(R.string.LblOA), 60, -20);
      items.add(u1);

      Component Q1 = new Component(475, 50, SchematicElement.NPN, "Q1", 30, -10, 30, -10);
      items.add(Q1);

      // Each value goes through UnitFormatter.formatResistance, so the printed text depends on
      // that formatter, not on how the literal is written in code.
      Component R1 = new Component(75, 150, SchematicElement.RESISTOR, "R1", 0, 20, UnitFormatter.formatResistance(1000.0), 30, 20);
      items.add(R1);

      Component R2 = new Component(275, 150, SchematicElement.RESISTOR, "R2", 0, 20, UnitFormatter.formatResistance(47000.0), 30, 20);
      items.add(R2);

      Component R3 = new Component(375, 50, SchematicElement.RESISTOR, "R3", 0, 20, UnitFormatter.formatResistance(47.0), 30, 20);
      items.add(R3);

      Component R4 = new Component(375, -25, SchematicElement.RESISTOR, "R4", 0, 20, UnitFormatter.formatResistance(47000.0), 30, 20);
      items.add(R4);

      Component R5 = new Component(375, -75, SchematicElement.RESISTOR, "R5", 0, -35, UnitFormatter.formatResistance(1000.0), 30, -35);
      items.add(R5);

      Component R6 = new Component(500, -100, SchematicElement.RESISTOR_VERTICAL, "R6", 20, -20, UnitFormatter.formatResistance(1.0), 20, -40);
      items.add(R6);

      Component C1 = new Component(350, 25, SchematicElement.POLARIZED_CAPACITOR, "C1", -35, 0, -35, -40);
      items.add(C1);

      Component Vcc = new Component(250, 100, SchematicElement.TERMINAL, SchematicElement.LEAD_DOWN, "+V", -15, 30, 0, 0);
      items.add(Vcc);

      Component gnd1 = new Component(50, 0, SchematicElement.GROUND);
      items.add(gnd1);

      Component gnd2 = new Component(500, -175, SchematicElement.GROUND);
      items.add(gnd2);

      Component gnd3 = new Component(250, 0, SchematicElement.GROUND);
      items.add(gnd3);

      Polyline wire = new Polyline(new float[]{0, 50}, new float[]{150, 150});
      items.add(wire);
      wire = new Polyline(new float[]{0, 50}, new float[]{0, 0});
      items.add(wire);
      wire = new Polyline(new float[]{500, 500}, new float[]{100, 150});
      items.add(wire);

      wire = new Polyline(new float[]{150, 150, 250}, new float[]{75, 150, 150});
      items.add(wire);
      wire = new Polyline(new float[]{350, 350}, new float[]{50, 150});
      items.add(wire);
      wire = new Polyline(new float[]{150, 150, 350, 350}, new float[]{25, -75, -75, -25});
      items.add(wire);
      wire = new Polyline(new float[]{450, 450}, new float[]{-25, 50});
      items.add(wire);
      wire = new Polyline(new float[]{450, 500, 500}, new float[]{-75, -75, 0});
      items.add(wire);


      items.add(new Junction(150, 150));
      items.add(new Junction(350, 50));
      items.add(new Junction(350, -75));
      items.add(new Junction(350, -25));
      items.add(new Junction(450, 50));
      items.add(new Junction(500, -75));

      // The drawn values satisfy these rules. R3 / R6 = 47 / 1 = 47 and R2 / R1 = 47000 / 1000 =
      // 47. R2 and R4 are both 47 k, and R1 and R5 are both 1 k. The three lines are stacked 25
      // units apart at y -125, -150 and -175.
      TextLabel nt = new TextLabel(150, -125, "R3 / R6 = R2 / R1");
      items.add(nt);
      nt = new TextLabel(150, -125 - 25, "R2 = R4, R1 = R5");
      items.add(nt);
      nt = new TextLabel(150, -125 - 50, "R2 >> R1, R5 >> R6");
      items.add(nt);

      // The current arrow runs along x 475 from y 100 to 150, next to Q1 at (475,50). Only the
      // first setArrows argument is non-zero here, unlike the (2, 2) given to the octave axes.
      ArrowLine arrow = new ArrowLine(SchematicElement.ARROW, 3f, new float[]{475, 475}, new float[]{100, 150});
      items.add(arrow.setArrows(2, 0));

      return items;
   }

   /**
    * Builds complete schematic of differential-in, differential-out amplifier.
    */
   private static ArrayList buildDiffInDiffOutSchematic() {
      // R2, R3 and R4 each appear twice under the same name, at mirrored heights above and below y
      // 0 (R3 at y 125 and -125, for example), so one name covers a matched pair. U1 to U4 are not
      // placed symmetrically.
      ArrayList items = new ArrayList();
      items.add(new Component(100, 175, SchematicElement.OPAMP_MIRRORED, "U1", 40, -10, TheApp.getStringById(R.string.LblOA), 80, -10));
      items.add(new Component(100, -75, SchematicElement.OPAMP, "U2", 40, -100, TheApp.getStringById(R.string.LblOA), 80, -100));
      items.add(new Component(400, 75, SchematicElement.OPAMP, "U3", 40, -10, TheApp.getStringById(R.string.LblOA), 40, -100));
      items.add(new Component(400, -225, SchematicElement.OPAMP, "U4", 40, -10, TheApp.getStringById(R.string.LblOA), 40, -100));

      items.add(new Component(50, 25, SchematicElement.RESISTOR_VERTICAL, "R1", 20, -20, 20, -40));
      items.add(new Component(175, 50, SchematicElement.RESISTOR, "R2", 0, 20, 0, -35));
      items.add(new Component(175, -50, SchematicElement.RESISTOR, "R2", 0, 20, 0, -35));
      items.add(new Component(275, 125, SchematicElement.RESISTOR, "R3", 0, 20, 0, -35));
      items.add(new Component(275, -125, SchematicElement.RESISTOR, "R3", 0, 20, 0, -35));
      items.add(new Component(475, 125, SchematicElement.RESISTOR, "R4", 0, 20, 0, -35));
      items.add(new Component(475, -125, SchematicElement.RESISTOR, "R4", 0, 20, 0, -35));
      items.add(new Component(475, -75, SchematicElement.RESISTOR, "R5", 0, 20, 0, -35));
      items.add(new Component(475, -175, SchematicElement.RESISTOR, "R5", 0, 20, 0, -35));

      items.add(new Polyline(new float[]{0, 50}, new float[]{150, 150}));
      items.add(new Polyline(new float[]{0, 50}, new float[]{-150, -150}));
      items.add(new Polyline(new float[]{50, 50, 150}, new float[]{100, 50, 50}));
      items.add(new Polyline(new float[]{50, 50, 150}, new float[]{-100, -50, -50}));
      items.add(new Polyline(new float[]{250, 250}, new float[]{50, 125}));
      items.add(new Polyline(new float[]{250, 250}, new float[]{-50, -125}));
      items.add(new Polyline(new float[]{350, 350, 450}, new float[]{50, 125, 125}));
      items.add(new Polyline(new float[]{350, 350, 450}, new float[]{0, -125, -125}));
      items.add(new Polyline(new float[]{550, 550, 650}, new float[]{-75, 125, 125}));
      items.add(new Polyline(new float[]{350, 350, 400, 400, 450}, new float[]{-250, -175, -175, -75, -75}));
      items.add(new Polyline(new float[]{400, 450}, new float[]{-175, -175}));
      items.add(new Polyline(new float[]{250, 350}, new float[]{-300, -300}));
      items.add(new Polyline(new float[]{550, 550, 650}, new float[]{-275, -125, -125}));

      items.add(new Junction(50, 50));
      items.add(new Junction(50, -50));
      items.add(new Junction(250, 125));
      items.add(new Junction(250, -125));
      items.add(new Junction(350, 125));
      items.add(new Junction(350, -125));
      items.add(new Junction(400, -175));
      items.add(new Junction(550, -175));
      items.add(new Junction(550, -125));
      items.add(new Junction(550, 25));
      items.add(new Junction(550, 125));

      // The gain expression is passed as text. With R2 = R1 and R4 = R3 it works out to (2 + 1) ×
      // 1 = 3.
      String text = TheApp.formatString(R.string.NoteSchGain1, "(2 × R2 / R1 + 1) × R4 / R3");
      items.add(new TextLabel(25, -225, text));
      items.add(new TextLabel(0, 160, "Vi+"));
      items.add(new TextLabel(0, -140, "Vi−"));

      // One localized reference name feeds three labels. The output labels append " + Vo−" and " +
      // Vo+" to it.
      text = TheApp.getStringById(R.string.SchVref);
      items.add(new TextLabel(250, -290, text));
      items.add(new TextLabel(550, 135, text + " + Vo−"));
      items.add(new TextLabel(550, -115, text + " + Vo+"));
      return items;
   }

   /**
    * Builds schematic of external current limiter of an op amp output.
    */
   private static ArrayList buildCurrentLimitSchematic() {
      ArrayList items = new ArrayList();
      // The same CURRENT_LIMITER symbol array is used for both limiters, Ilim+ at (325,250) and
      // Ilim− at (325,0), on the same x as the +Vs and −Vs terminals.
      SchematicElement[] limiter = SchematicElement.CURRENT_LIMITER;
      items.add(new Component(100, 175, SchematicElement.OPAMP_MIRRORED, "U1", 50, 15, TheApp.getStringById(R.string.LblOA), 50, -10));
      items.add(new Component(400, 200, SchematicElement.NPN, "Q1", 0, 85, "NPN", 0, 60));
      items.add(new Component(400, 50, SchematicElement.PNP, "Q2", 0, -75, "PNP", 0, -100));
      // D1 to D4 form a block at x 300 and 350, y 175 and 100. The short wires at y 200 and 50 and
      // the junction at (300,125) join them to the wire from D5 and D6.
      items.add(new Component(300, 175, SchematicElement.DIODE_VERTICAL, "D1", -35, 10, -100, -40));
      items.add(new Component(350, 175, SchematicElement.DIODE_VERTICAL, "D2", 25, -30, -100, -40));
      items.add(new Component(300, 100, SchematicElement.DIODE_VERTICAL, "D3", -35, -50, -100, -40));
      items.add(new Component(350, 100, SchematicElement.DIODE_VERTICAL, "D4", 25, -10, -100, -40));
      items.add(new Component(150, 50, SchematicElement.DIODE, "D5", -35, 10, -100, -40));
      items.add(new Component(150, 0, SchematicElement.DIODE_REVERSED, "D6", -35, 10, -100, -40));
      items.add(new Component(175, -100, SchematicElement.RESISTOR, "R1", 0, 20, 0, -35));
      items.add(new Component(325, 250, limiter, "Ilim+", 25, -10, 20, -40));
      items.add(new Component(325, 0, limiter, "Ilim−", 25, -10, 20, -40));
      items.add(new Component(325, 300, SchematicElement.TERMINAL, SchematicElement.LEAD_DOWN, "+Vs", -20, 30, -20, 30));
      items.add(new Component(325, -50, SchematicElement.TERMINAL, SchematicElement.LEAD_UP, "−Vs", -20, -45, -20, -45));

      items.add(new Polyline(new float[]{0, 50}, new float[]{150, 150}));
      items.add(new Polyline(new float[]{350, 500}, new float[]{125, 125}));
      items.add(new Polyline(new float[]{50, 50, 150}, new float[]{100, -100, -100}));
      items.add(new Polyline(new float[]{250, 450, 450}, new float[]{-100, -100, 125}));
      items.add(new Polyline(new float[]{200, 250, 250, 300}, new float[]{0, 0, 125, 125}));
      items.add(new Polyline(new float[]{50, 125}, new float[]{50, 50}));
      items.add(new Polyline(new float[]{200, 250}, new float[]{50, 50}));
      items.add(new Polyline(new float[]{50, 125}, new float[]{0, 0}));
      items.add(new Polyline(new float[]{300, 350}, new float[]{200, 200}));
      items.add(new Polyline(new float[]{300, 350}, new float[]{50, 50}));

      items.add(new Junction(50, 0));
      items.add(new Junction(50, 50));
      items.add(new Junction(250, 50));
      items.add(new Junction(250, 125));
      items.add(new Junction(300, 125));
      items.add(new Junction(325, 50));
      items.add(new Junction(325, 200));
      items.add(new Junction(350, 125));
      items.add(new Junction(450, 125));

      // The input and output labels come from string resources. The output label gets an extra
      // argument of 1, as the right-hand output labels in the other builders do.
      items.add(new TextLabel(0, 160, TheApp.getStringById(R.string.NoteSchVi)));
      items.add(new TextLabel(500, 135, TheApp.getStringById(R.string.NoteSchVo), 1));
      return items;
   }

   /**
    * Builds schematic of high voltage differential amplifier.
    */
   private static ArrayList buildHighVoltDiffAmpSchematic() {
      ArrayList items = new ArrayList();
      // U1 takes a trailing argument of 1 after its label offsets, like the other OPAMP_ALT
      // placements in the protector builders.
      items.add(new Component(375, -175, SchematicElement.OP_AMP_ALT, "U1", -80, -10, TheApp.getStringById(R.string.LblOA), -40, -100, 1));
      items.add(new Component(500, 50, SchematicElement.OPAMP, "U2", 40, -10, TheApp.getStringById(R.string.LblOA), 40, -100));
      items.add(new Component(100, 25, SchematicElement.RESISTOR_VERTICAL, "Rs", 20, -20, 20, -40));

      // the same annotation array is shared by the matched resistors
      Component.ComponentLabel[] tolerance = {new Component.ComponentLabel("T", 0, -55, UnitFormatter.formatPercent(0.01))};
      items.add(new Component(125, 150, SchematicElement.RESISTOR, "R1", 0, 20, UnitFormatter.formatResistance(200000.0), 0, -35, tolerance));
      items.add(new Component(475, 150, SchematicElement.RESISTOR, "R2", 0, 20, UnitFormatter.formatResistance(200000.0), 0, -35));
      items.add(new Component(125, -150, SchematicElement.RESISTOR, "R3", 0, 20, UnitFormatter.formatResistance(200000.0), 0, -35, tolerance));
      items.add(new Component(475, -150, SchematicElement.RESISTOR, "R4", 0, 20, UnitFormatter.formatResistance(200000.0), 0, -35));
      // Replacing element 0 gives R5 and R6 a tolerance label with the arguments (20, -60) instead
      // of (0, -55), and the same 0.01 passed to formatPercent. R2, R4, R7 and R8 get no tolerance
      // label.
      tolerance[0] = new Component.ComponentLabel("T", 20, -60, UnitFormatter.formatPercent(0.01));
      items.add(new Component(250, 125, SchematicElement.RESISTOR_VERTICAL, "R5", 20, -20, UnitFormatter.formatResistance(10000.0), 20, -40, tolerance));
      items.add(new Component(250, -75, SchematicElement.RESISTOR_VERTICAL, "R6", 20, -20, UnitFormatter.formatResistance(10000.0), 20, -40, tolerance));
      items.add(new Component(350, 125, SchematicElement.RESISTOR_VERTICAL, "R7", 20, -20, UnitFormatter.formatResistance(10000.0), 20, -40));
      items.add(new Component(350, -75, SchematicElement.RESISTOR_VERTICAL, "R8", 20, -20, UnitFormatter.formatResistance(10000.0), 20, -40));
      items.add(new Component(650, -150, SchematicElement.GROUND));
      items.add(new Component(425, -250, SchematicElement.GROUND));

      // mains source
      items.add(new Ellipse(50, -50, 25, 0, 360, SchematicElement.WIRE));
      // The circle spans 0 to 360, centred at (50,-50), with the letter M at its centre. The two
      // wires meet it at x 25 and 75, which is the centre minus and plus 25, the third Ellipse
      // argument.
      items.add(new TextLabel(50, -50, "M", 10));
      items.add(new Polyline(SchematicElement.WIRE, new float[]{0, 25}, new float[]{-50, -50}));
      items.add(new Polyline(SchematicElement.WIRE, new float[]{75, 100}, new float[]{-50, -50}));

      // The wire from (75,150) down to (75,50), across to 100 and back up to (100,150) joins the
      // source side to Rs and the resistor rows. Its corners carry the junctions at (100,50) and
      // (100,-50).
      items.add(new Polyline(new float[]{75, 75, 100, 100}, new float[]{150, 50, 50, 150}));
      items.add(new Polyline(new float[]{0, 0}, new float[]{150, -50}));
      items.add(new Polyline(new float[]{100, 100}, new float[]{-50, -150}));
      items.add(new Polyline(new float[]{200, 450, 450}, new float[]{150, 150, 25}));
      items.add(new Polyline(new float[]{200, 450, 450}, new float[]{-150, -150, -25}));
      items.add(new Polyline(new float[]{550, 700}, new float[]{150, 150}));
      items.add(new Polyline(new float[]{550, 650}, new float[]{-150, -150}));
      items.add(new Polyline(new float[]{650, 650}, new float[]{0, 150}));
      items.add(new Polyline(new float[]{250, 250}, new float[]{-50, 50}));
      items.add(new Polyline(new float[]{350, 350}, new float[]{-50, 50}));
      items.add(new Polyline(new float[]{225, 225, 250}, new float[]{-225, 0, 0}));
      items.add(new Polyline(new float[]{350, 425, 425}, new float[]{0, 0, -200}));

      items.add(new Junction(100, 50));
      items.add(new Junction(100, -50));
      items.add(new Junction(250, 150));
      items.add(new Junction(350, 150));
      items.add(new Junction(250, 0));
      items.add(new Junction(350, 0));
      items.add(new Junction(450, 150));
      items.add(new Junction(250, -150));
      items.add(new Junction(350, -150));
      items.add(new Junction(450, -150));
      items.add(new Junction(650, 150));

      // The mains value is drawn as "~" followed by the text from formatVolts(110.0).
      items.add(new TextLabel(35, 160, "~" + UnitFormatter.formatVolts(110.0), 2));
      // The ratio label sits between the 10 k resistors at x 250 and 350. The divider's 10 k over
      // the 200 k input resistors gives 10000 / 200000 = 1/20.
      items.add(new TextLabel(275, 0, "1/20"));
      return items;
   }

   /**
    * Builds schematic illustrating usage of galvanic isolator.
    */
   private static ArrayList buildLinearizingOptoSchematic() {
      ArrayList items = new ArrayList();

      items.add(new Component(200, 225, SchematicElement.OPAMP_MIRRORED, "U1", 40, -10, TheApp.getStringById(R.string.LblOA), 40, -100));
      items.add(new Component(575, 275, SchematicElement.OPAMP, "U3", 40, -10, TheApp.getStringById(R.string.LblOA), 40, -100));

      // The U2 symbol array is prepared from LED_LONG and used only for the U2 component below,
      // which is labelled with its part number.
      SchematicElement[] pkg = SchematicElement.copy(SchematicElement.LED_LONG);
      SchematicElement.translate(pkg, 0, 0);
      items.add(new Component(400, 225, pkg, "U2", 110, -125, "HCNR200", 110, -150));

      // The two diodes inside the package get empty names, so only their symbols and offsets
      // appear.
      items.add(new Component(475, 225, SchematicElement.DIODE_VERTICAL, "", 40, 35, -50, -125));
      items.add(new Component(475, 75, SchematicElement.DIODE_VERTICAL, "", 40, 35, -50, -125));

      items.add(new Polyline(SchematicElement.WIRE, new float[]{350, 400}, new float[]{175, 175}));
      items.add(new Polyline(SchematicElement.WIRE, new float[]{350, 475}, new float[]{100, 100}));
      items.add(new Polyline(SchematicElement.WIRE, new float[]{475, 525}, new float[]{175, 175}));
      // The FRAME outline closes on its first point, (375,35). It spans x 375 to 500 and y 35 to
      // 240, enclosing U2 at (400,225) and both diodes at x 475.
      items.add(new Polyline(SchematicElement.FRAME, new float[]{375, 375, 500, 500, 375}, new float[]{35, 240, 240, 35, 35}));

      // Rin and Rfb both get formatResistance(100000.0), so the input and feedback sides show the
      // same value.
      items.add(new Component(75, 150, SchematicElement.RESISTOR, "Rin", 0, 20, UnitFormatter.formatResistance(100000.0), 0, -35));
      items.add(new Component(400, 325, SchematicElement.RESISTOR_VERTICAL, "Rd", 20, -20, 20, -40));
      items.add(new Component(550, 350, SchematicElement.RESISTOR, "Rfb", 0, 20, UnitFormatter.formatResistance(100000.0), 0, -35));
      items.add(new Component(350, 150, SchematicElement.POLARIZED_CAPACITOR, "C1", -35, 0, -10, -40));
      items.add(new Component(675, 300, SchematicElement.CAPACITOR, "C2", 0, 25, -10, -40));
      items.add(new Component(400, 350, SchematicElement.TERMINAL, SchematicElement.LEAD_DOWN, "+V", -15, 30, 0, 0));
      items.add(new Component(150, 200, SchematicElement.TERMINAL));
      items.add(new Component(525, 175, SchematicElement.GROUND));
      items.add(new Component(475, 25, SchematicElement.GROUND));

      items.add(new Polyline(new float[]{0, 50}, new float[]{150, 150}));
      items.add(new Polyline(new float[]{625, 725, 725, 775}, new float[]{350, 350, 225, 225}));
      items.add(new Polyline(new float[]{150, 150, 350}, new float[]{150, 100, 100}));
      items.add(new Polyline(new float[]{525, 525}, new float[]{175, 200}));
      items.add(new Polyline(new float[]{475, 525, 525}, new float[]{250, 250, 350}));
      items.add(new Polyline(new float[]{525, 650}, new float[]{300, 300}));

      items.add(new Junction(150, 150));
      items.add(new Junction(350, 100));
      items.add(new Junction(350, 175));
      items.add(new Junction(525, 175));
      items.add(new Junction(525, 250));
      items.add(new Junction(525, 300));
      items.add(new Junction(725, 225));
      items.add(new Junction(725, 300));

      // labels
      items.add(new TextLabel(0, 160, TheApp.getStringById(R.string.NoteSchVi)));
      // The input label sits at (0,160), just off the input wire on y 150. The output label sits
      // at x 775, where the output wire ends.
      items.add(new TextLabel(775, 200, TheApp.getStringById(R.string.NoteSchVo), 1));

      return items;
   }

   /**
    * Builds schematic of amplifier with capacitive divider in the feedback.
    */
   private static ArrayList buildFeedbackCapSchematic() {
      ArrayList items = new ArrayList();

      Component u1 = new Component(200, 100, SchematicElement.OPAMP, "U1", 40, -10, TheApp.getStringById(R.string.LblOA), 40, -100);
      items.add(u1);

      // Values are given only as ratios. With Rf = 1 MΩ, R2 reads 1e6 / 100 = 10 k and R1 reads
      // about 10000 / 9 ≈ 1.1 k. C1 and C2 are 10 and 100 times Cf.
      Component r1 = new Component(75, 225, SchematicElement.RESISTOR, "R1", 0, 20, "R2/9", 0, -35),
              r2 = new Component(275, 225, SchematicElement.RESISTOR, "R2", 0, 20, "Rf/100", 0, -35),
              rf = new Component(275, 150, SchematicElement.RESISTOR, "Rf", 0, 20, 0, -35);
      items.add(r1);
      items.add(r2);
      items.add(rf);

      Component C1 = new Component(150, 200, SchematicElement.POLARIZED_CAPACITOR, "C1", 5, 0, "10×Cf", 5, -40),
              C2 = new Component(175, 275, SchematicElement.CAPACITOR, "C2", 0, 25, "100×Cf", -10, -40);
      items.add(C1);
      items.add(C2);

      Component input = new Component(50, 225, SchematicElement.TERMINAL);
      items.add(input);

      Component gnd1 = new Component(150, 25, SchematicElement.GROUND);
      items.add(gnd1);

      // The input wire runs straight along y 150 from x 0 to 150. The wires below branch off it at
      // the junctions (150,150) and (150,225).
      Polyline wire = new Polyline(new float[]{0, 150}, new float[]{150, 150});
      items.add(wire);

      wire = new Polyline(new float[]{150, 150, 250}, new float[]{75, 150, 150});
      items.add(wire);

      wire = new Polyline(new float[]{150, 150, 250}, new float[]{275, 225, 225});
      items.add(wire);

      wire = new Polyline(new float[]{225, 350, 350}, new float[]{275, 275, 50});
      items.add(wire);

      wire = new Polyline(new float[]{350, 400}, new float[]{150, 150});
      items.add(wire);

      items.add(new Junction(150, 150));
      items.add(new Junction(150, 225));
      items.add(new Junction(350, 150));
      items.add(new Junction(350, 225));
      return items;
   }

   /**
    * Builds schematic of neutralizing a shunt capacitance.
    */
   private static ArrayList buildShuntCapSchematic() {
      ArrayList items = new ArrayList();
      items.add(new Component(175, 25, SchematicElement.OPAMP, "U1", 40, -10, TheApp.getStringById(R.string.LblOA), 40, -100));
      // R2 takes its name at offset -35 and its value offset at -55, unlike R1 and R3, which use
      // 20 and -35.
      items.add(new Component(50, 150, SchematicElement.RESISTOR, "R1", 0, 20, 0, -35));
      items.add(new Component(150, 150, SchematicElement.RESISTOR, "R2", 0, -35, 0, -55));
      items.add(new Component(250, 150, SchematicElement.RESISTOR, "R3", 0, 20, 0, -35));
      items.add(new Component(150, 200, SchematicElement.CAPACITOR, "Cf", 0, 25, -10, -25));
      items.add(new Component(225, 125, SchematicElement.POLARIZED_CAPACITOR, "C1", 10, -40, 10, -40));
      items.add(new Component(125, -50, SchematicElement.GROUND));
      items.add(new Component(225, 75, SchematicElement.GROUND));

      items.add(new Polyline(new float[]{0, 25}, new float[]{150, 150}));
      items.add(new Polyline(new float[]{125, 125}, new float[]{0, 200}));
      items.add(new Polyline(new float[]{200, 225, 225}, new float[]{200, 200, 150}));
      items.add(new Polyline(new float[]{325, 325, 375}, new float[]{-25, 150, 150}));

      items.add(new Junction(125, 150));
      items.add(new Junction(225, 150));
      items.add(new Junction(325, 150));
      // The label states matching time constants as text. For example, R2 = R3 requires Cf = C1,
      // and R2 = 2 × R3 requires C1 = 2 × Cf.
      items.add(new TextLabel(200, 225, "R2 × Cf = R3 × C1"));
      return items;
   }

   /**
    * Builds schematic of non-inverting amplifier with floating power supply.
    */
   private static ArrayList buildFloatingPowerSchematic() {
      ArrayList items = new ArrayList();
      // The short supply-lead wires on x 250 come first, as in the BJT sink. Here the lower lead
      // joins the wire that runs down from (250,0) to the −V terminal row at y -125.
      items.add(new Polyline(SchematicElement.WIRE, new float[]{250, 250}, new float[]{75, 100}));
      items.add(new Polyline(SchematicElement.WIRE, new float[]{250, 250}, new float[]{0, 25}));
      items.add(new Component(200, 100, SchematicElement.OPAMP, "U1", 65, -25, TheApp.getStringById(R.string.LblOA), 65, -90));
      items.add(new Component(400, 0, SchematicElement.SCHOTTKY_VERTICAL, "D1", 20, -20, 20, -20));
      items.add(new Component(400, -75, SchematicElement.SCHOTTKY_VERTICAL, "D2", 20, -20, 20, -20));
      items.add(new Component(75, 150, SchematicElement.RESISTOR, "R1", 0, 20, 30, 20));
      items.add(new Component(275, 150, SchematicElement.RESISTOR, "R2", 0, 20, 30, 20));
      items.add(new Component(425, 100, SchematicElement.RESISTOR, "R3", 0, 20, 30, 20));
      items.add(new Component(525, 100, SchematicElement.TERMINAL, SchematicElement.LEAD_DOWN, "+V", -15, 30, 0, 0));
      items.add(new Component(525, -125, SchematicElement.TERMINAL, SchematicElement.LEAD_UP, "−V", -15, -45, -15, -45));
      items.add(new Component(50, 0, SchematicElement.GROUND));
      items.add(new Component(350, 0, SchematicElement.GROUND));
      items.add(new Component(500, -75, SchematicElement.GROUND));

      items.add(new Polyline(new float[]{0, 50}, new float[]{150, 150}));
      items.add(new Polyline(new float[]{0, 50}, new float[]{0, 0}));
      items.add(new Polyline(new float[]{500, 550}, new float[]{-75, -75}));
      items.add(new Polyline(new float[]{500, 525}, new float[]{100, 100}));
      items.add(new Polyline(new float[]{250, 400, 400}, new float[]{100, 100, 25}));
      items.add(new Polyline(new float[]{250, 250, 525}, new float[]{0, -125, -125}));
      items.add(new Polyline(new float[]{150, 150, 250}, new float[]{75, 150, 150}));
      items.add(new Polyline(new float[]{350, 350}, new float[]{0, 150}));
      items.add(new Polyline(new float[]{150, 150, 550}, new float[]{25, -50, -50}));

      items.add(new Junction(150, 150));
      items.add(new Junction(350, 50));
      items.add(new Junction(400, 100));
      items.add(new Junction(400, -50));
      items.add(new Junction(400, -125));
      // The labels hold fixed formulas. With R1 = R2 = R they read A = 0.5 and Rin = 2R.
      items.add(new TextLabel(50, -100, "A = R2 / (R1 + R2)"));
      items.add(new TextLabel(50, -125, "Rin = R1 + R2"));
      return items;
   }

   /**
    * Builds schematic of op amp capacitance multiplier.
    */
   private static ArrayList buildOpAmpCapSchematic() {
      ArrayList items = new ArrayList();
      // Resistor R1 is labelled "N×R" and C1 "C/N", so the drawing is scaled by one symbolic
      // factor N instead of absolute values.
      items.add(new Component(200, 125, SchematicElement.OPAMP, "U1", 40, -10, TheApp.getStringById(R.string.LblOA), 40, -100));
      items.add(new Component(75, 150, SchematicElement.RESISTOR, "R", 0, 20, 0, -35));
      items.add(new Component(75, 50, SchematicElement.RESISTOR, "R1", 0, 20, "N×R", 0, -35));
      items.add(new Component(150, 0, SchematicElement.POLARIZED_CAPACITOR, "C1", 10, 0, "C/N", 10, -40));
      items.add(new Component(150, -50, SchematicElement.GROUND));

      items.add(new Polyline(new float[]{0, 50, 50}, new float[]{150, 150, 50}));
      items.add(new Polyline(new float[]{150, 150, 400}, new float[]{100, 150, 150}));
      items.add(new Polyline(new float[]{150, 150}, new float[]{25, 50}));
      items.add(new Polyline(new float[]{350, 350}, new float[]{75, 150}));

      items.add(new Junction(50, 150));
      items.add(new Junction(150, 150));
      items.add(new Junction(150, 50));
      items.add(new Junction(350, 150));
      // The relation is printed, not checked. With C1 = C/N, R × N × C1 = R × N × C / N = R × C.
      // For example, N = 10 means a 10 × R resistor with a C/10 capacitor.
      items.add(new TextLabel(175, 160, "R × C = R × N × C1"));
      return items;
   }

   /**
    * Returns titles of the notes in spinner order.
    */
   static final String[] getNoteTitles() {

      // Returns a new array on each call holding 20 titles read through TheApp.getStringById. Its
      // order defines the spinner positions, which must match the cases in onItemSelected and the
      // entries of sectionKeys. Being static and package-private, it can be called without a
      // fragment instance.
      String[] titles = new String[]{
              TheApp.getStringById(R.string.NoteGuardTechniques),
              TheApp.getStringById(R.string.NoteGuardCable),
              TheApp.getStringById(R.string.NoteProtectHighImpAc),
              TheApp.getStringById(R.string.NoteProtectHighImpDc),
              TheApp.getStringById(R.string.NoteProtectHighImpDepletion),
              TheApp.getStringById(R.string.NoteExtCurrLimit),
              TheApp.getStringById(R.string.NotePolaritySwitcher),
              TheApp.getStringById(R.string.NoteAcAmp),
              TheApp.getStringById(R.string.NoteNonInvAmpWithFloatingPwr),
              TheApp.getStringById(R.string.NoteNeutralizingShuntCap),
              TheApp.getStringById(R.string.NoteFeedbackCapDivider),
              TheApp.getStringById(R.string.NoteOpAmpCapMul),
              TheApp.getStringById(R.string.NoteVarCapMul),
              TheApp.getStringById(R.string.NoteAmp3dBOctave),
              TheApp.getStringById(R.string.NoteHighVoltDiffAmp),
              TheApp.getStringById(R.string.NoteDiffInDiffOutAmp),
              TheApp.getStringById(R.string.NoteLinearizingOpto),
              TheApp.getStringById(R.string.NoteBjtCurrSink),
              TheApp.getStringById(R.string.NoteOpAmpOscRC),
              TheApp.getStringById(R.string.NoteVoltToFreq)
      };

      return titles;
   }

   /**
    * Builds complete schematic of op amp oscillator.
    */
   private static ArrayList buildRcOscSchematic() {

      ArrayList items = new ArrayList();
      // The two short wires on x 250 lead to the +V terminal at (250,100) and the ground at
      // (250,0), in the same pattern as the BJT sink.
      Polyline x1 = new Polyline(SchematicElement.WIRE, new float[]{250, 250}, new float[]{75, 100});
      items.add(x1);

      x1 = new Polyline(SchematicElement.WIRE, new float[]{250, 250}, new float[]{0, 25});
      items.add(x1);

      Component u1 = new Component(200, 100, SchematicElement.OPAMP_MIRRORED, "U1", 60, -10, TheApp.getStringById(R.string.LblOA), 60, -100);
      items.add(u1);

      // R1 and R2 are both 20 k. R4 gets no value text, unlike R1 to R3, and C2 gets none either.
      Component r1 = new Component(50, 250, SchematicElement.RESISTOR_VERTICAL, "R1", 20, -20, UnitFormatter.formatResistance(20000.0), 20, -40),
              r2 = new Component(50, -50, SchematicElement.RESISTOR_VERTICAL, "R2", 20, -20, UnitFormatter.formatResistance(20000.0), 20, -40);
      items.add(r1);
      items.add(r2);

      Component r3 = new Component(275, 175, SchematicElement.RESISTOR, "R3", 0, 20, UnitFormatter.formatResistance(10000.0), 0, -35),
              r4 = new Component(275, -50, SchematicElement.RESISTOR, "R4", 0, 20, 30, 20);
      items.add(r3);
      items.add(r4);

      Component C1 = new Component(300, 250, SchematicElement.CAPACITOR, "C1", -25, 10, UnitFormatter.formatFarads(1e-11), 30, 10),
              C2 = new Component(150, -75, SchematicElement.POLARIZED_CAPACITOR, "C2", 10, 0, 10, -40);
      items.add(C1);
      items.add(C2);

      Component vcc1 = new Component(50, 275, SchematicElement.TERMINAL, SchematicElement.LEAD_DOWN, "+V", -15, 30, 0, 0),
              vcc2 = new Component(250, 100, SchematicElement.TERMINAL, SchematicElement.LEAD_DOWN, "+V", -15, 30, 0, 0);
      items.add(vcc1);
      items.add(vcc2);

      Component gnd1 = new Component(50, -125, SchematicElement.GROUND);
      items.add(gnd1);

      Component gnd2 = new Component(150, -125, SchematicElement.GROUND);
      items.add(gnd2);

      Component gnd3 = new Component(250, 0, SchematicElement.GROUND);
      items.add(gnd3);

      // This wire runs from (50,-25) up to (50,175), across to (250,175), up to (250,250) and on
      // to (275,250). The junctions at (50,175) and (250,175) sit on its corners.
      x1 = new Polyline(new float[]{50, 50, 250, 250, 275}, new float[]{-25, 175, 175, 250, 250});
      items.add(x1);

      x1 = new Polyline(new float[]{50, 150}, new float[]{75, 75});
      items.add(x1);

      x1 = new Polyline(new float[]{350, 400}, new float[]{50, 50});
      items.add(x1);

      x1 = new Polyline(new float[]{350, 350}, new float[]{-50, 250});
      items.add(x1);

      x1 = new Polyline(new float[]{150, 150, 250}, new float[]{25, -50, -50});
      items.add(x1);


      // The junctions include (350,175) and (350,50), both on the vertical wire along x 350 from y
      // -50 to 250.
      items.add(new Junction(50, 75));
      items.add(new Junction(50, 175));
      items.add(new Junction(150, -50));
      items.add(new Junction(250, 175));
      items.add(new Junction(350, 175));
      items.add(new Junction(350, 50));

      // output waveform
      x1 = new Polyline(SchematicElement.ARROW, 3f,
              new float[]{300, 325, 325, 350, 350, 375, 375, 400, 400},
              new float[]{-125, -125, -75, -75, -125, -125, -75, -75, -125});
      // The waveform alternates between y -125 and -75 every 25 units of x from 300 to 400. That
      // gives low, high, low, high segments, a square wave with a period of 50, ending with a drop
      // back to -125 at x 400.
      items.add(x1);
      return items;
   }

   /**
    * Builds complete schematic of polarity switcher.
    */
   private static ArrayList buildPolaritySchematic() {
      ArrayList items = new ArrayList();

      // Both fixed resistors are named "R1"; they differ only in their second label offset (-35
      // and -55). The potentiometer is named "R2" even though its local variable is Rg.
      Component u1 = new Component(225, 125, SchematicElement.OPAMP, "U1", 40, -10, TheApp.getStringById(R.string.LblOA), 40, -100);
      items.add(u1);
      Component r1 = new Component(100, 150, SchematicElement.RESISTOR, "R1", 0, 20, 0, -35),
              r2 = new Component(300, 150, SchematicElement.RESISTOR, "R1", 0, 20, 0, -55);
      items.add(r1);
      items.add(r2);

      Component Rg = new Component(75, 75, SchematicElement.POTENTIOMETER_VERTICAL, "R2", 20, -10, 20, -100);
      items.add(Rg);

      Component gnd = new Component(75, 0, SchematicElement.GROUND);
      items.add(gnd);

      // The input wire runs from x 0 to the potentiometer column at x 75 and then down to its top
      // at y 100. The junction at (75,150) marks the turn.
      Polyline x1 = new Polyline(new float[]{0, 75, 75}, new float[]{150, 150, 100});
      items.add(x1);

      x1 = new Polyline(new float[]{125, 175}, new float[]{50, 50});
      items.add(x1);

      x1 = new Polyline(new float[]{175, 175, 275}, new float[]{100, 150, 150});
      items.add(x1);

      x1 = new Polyline(new float[]{375, 375, 425}, new float[]{75, 150, 150});
      items.add(x1);

      items.add(new Junction(75, 150));
      items.add(new Junction(175, 150));
      items.add(new Junction(375, 150));

      // labels
      items.add(new TextLabel(50, 0, "−1", 1));
      // The scale marks "−1", "0" and "+1" sit at y 0, 50 and 100 beside the potentiometer centred
      // at (75,75). Each passes a different last argument: 1, 9 and 5.
      items.add(new TextLabel(50, 50, "0", 9));
      items.add(new TextLabel(50, 100, "+1", 5));
      return items;
   }

   /**
    * Builds schematic of AC signal protector.
    */
   private static ArrayList buildProtectAcSchematic() {
      // Shares its layout and values with buildProtectDcSchematic except at Rg. Here C2 sits below
      // Rg with its own ground at (425,-150), and U2's lead at x 375 runs across to (425,-75), the
      // Rg–C2 node.
      ArrayList items = new ArrayList();

      // U1
      items.add(new Component(250, 175, SchematicElement.OPAMP_MIRRORED, "U1", 40, -10, TheApp.getStringById(R.string.LblOA), 80, -10));
      // U2
      items.add(new Component(325, -50, SchematicElement.OPAMP_ALT, "U2", -70, -10, TheApp.getStringById(R.string.LblOA), -40, -100, 1));

      items.add(new Component(50, 125, SchematicElement.DIODE_VERTICAL, "D1", -50, -20, 10, -20));
      items.add(new Component(100, 125, SchematicElement.DIODE_VERTICAL, "D2", 20, -20, 10, -20));
      items.add(new Component(50, 50, SchematicElement.SCHOTTKY_VERTICAL, "D3", -50, -20, 10, -20));
      items.add(new Component(50, -25, SchematicElement.DIODE_VERTICAL, "D4", -50, -20, 10, -20));

      // R1 and R2 are both 200 Ω and C1 is 1e-08 F. Each value is printed through UnitFormatter.
      items.add(new Component(125, 150, SchematicElement.RESISTOR, "R1", 0, 20, UnitFormatter.formatResistance(200.0), 30, 20));
      items.add(new Component(175, -25, SchematicElement.RESISTOR_VERTICAL, "R2", 20, -20, UnitFormatter.formatResistance(200.0), 20, -40));
      items.add(new Component(425, 100, SchematicElement.RESISTOR_VERTICAL, "Rf", 20, -20, 20, -40));
      items.add(new Component(425, 0, SchematicElement.RESISTOR_VERTICAL, "Rg", 20, -20, 20, -40));

      items.add(new Component(100, -25, SchematicElement.POLARIZED_CAPACITOR, "C1", 5, 0, UnitFormatter.formatFarads(1e-08), 5, -40));
      items.add(new Component(425, -100, SchematicElement.POLARIZED_CAPACITOR, "C2", 5, 0, UnitFormatter.formatFarads(1e-07), 5, -40));

      items.add(new Component(50, -75, SchematicElement.GROUND));
      items.add(new Component(100, -75, SchematicElement.GROUND));
      items.add(new Component(425, -150, SchematicElement.GROUND));

      items.add(new Polyline(new float[]{0, 100}, new float[]{150, 150}));
      items.add(new Polyline(new float[]{400, 500}, new float[]{125, 125}));
      items.add(new Polyline(new float[]{50, 100, 100, 175}, new float[]{75, 75, 0, 0}));
      items.add(new Polyline(new float[]{200, 200, 425}, new float[]{100, 25, 25}));
      items.add(new Polyline(new float[]{375, 425}, new float[]{-75, -75}));
      items.add(new Polyline(new float[]{175, 175, 375, 375}, new float[]{-100, -175, -175, -125}));

      items.add(new Junction(50, 150));
      items.add(new Junction(50, 75));
      items.add(new Junction(100, 150));
      items.add(new Junction(100, 75));
      items.add(new Junction(100, 0));
      items.add(new Junction(175, -100));
      items.add(new Junction(425, 125));
      items.add(new Junction(425, 25));
      items.add(new Junction(425, -75));

      // NoteSchGainAbove2 takes two arguments, the gain and the frequency condition. With Rg = 10
      // k and C2 = 100 nF, the bound is 1 / (2π × 1e4 × 1e-7) ≈ 159 Hz.
      String txt = TheApp.formatString(R.string.NoteSchGainAbove2, "1 + Rf / Rg", "F > 1 / (2 π Rg C2)");
      items.add(new TextLabel(0, -225, txt));
      return items;
   }

   /**
    * Builds schematic of DC signal protector.
    */
   private static ArrayList buildProtectDcSchematic() {
      // Without C2, Rg is grounded directly at (425,-75). U2's lead at x 375 goes up to the Rf–Rg
      // wire at y 25, which is marked by the junction (375,25).
      ArrayList items = new ArrayList();

      // U1
      items.add(new Component(250, 175, SchematicElement.OPAMP_MIRRORED, "U1", 40, -10, TheApp.getStringById(R.string.LblOA), 80, -10));
      // U2
      items.add(new Component(325, -50, SchematicElement.OPAMP_ALT, "U2", -70, -10, TheApp.getStringById(R.string.LblOA), -40, -100, 1));

      items.add(new Component(50, 125, SchematicElement.DIODE_VERTICAL, "D1", -50, -20, 10, -20));
      items.add(new Component(100, 125, SchematicElement.DIODE_VERTICAL, "D2", 20, -20, 10, -20));
      items.add(new Component(50, 50, SchematicElement.SCHOTTKY_VERTICAL, "D3", -50, -20, 10, -20));
      items.add(new Component(50, -25, SchematicElement.DIODE_VERTICAL, "D4", -50, -20, 10, -20));

      items.add(new Component(125, 150, SchematicElement.RESISTOR, "R1", 0, 20, UnitFormatter.formatResistance(200.0), 30, 20));
      items.add(new Component(175, -25, SchematicElement.RESISTOR_VERTICAL, "R2", 20, -20, UnitFormatter.formatResistance(200.0), 20, -40));
      items.add(new Component(425, 100, SchematicElement.RESISTOR_VERTICAL, "Rf", 20, -20, 20, -40));
      items.add(new Component(425, 0, SchematicElement.RESISTOR_VERTICAL, "Rg", 20, -20, 20, -40));

      items.add(new Component(100, -25, SchematicElement.POLARIZED_CAPACITOR, "C1", 5, 0, UnitFormatter.formatFarads(1e-08), 5, -40));

      items.add(new Component(50, -75, SchematicElement.GROUND));
      items.add(new Component(100, -75, SchematicElement.GROUND));
      items.add(new Component(425, -75, SchematicElement.GROUND));

      items.add(new Polyline(new float[]{0, 100}, new float[]{150, 150}));
      items.add(new Polyline(new float[]{400, 500}, new float[]{125, 125}));
      items.add(new Polyline(new float[]{50, 100, 100, 175}, new float[]{75, 75, 0, 0}));
      items.add(new Polyline(new float[]{200, 200, 425}, new float[]{100, 25, 25}));
      // This vertical wire takes the place of the AC version's horizontal link to the Rg–C2 node.
      items.add(new Polyline(new float[]{375, 375}, new float[]{-75, 25}));
      items.add(new Polyline(new float[]{175, 175, 375, 375}, new float[]{-100, -175, -175, -125}));

      items.add(new Junction(50, 150));
      items.add(new Junction(50, 75));
      items.add(new Junction(100, 150));
      items.add(new Junction(100, 75));
      items.add(new Junction(100, 0));
      items.add(new Junction(175, -100));
      items.add(new Junction(375, 25));
      items.add(new Junction(425, 125));
      items.add(new Junction(425, 25));

      String txt = TheApp.formatString(R.string.NoteSchGain1, "1 + Rf / Rg");
      items.add(new TextLabel(100, -225, txt));
      return items;
   }

   /**
    * Builds schematic of input protection with depletion mode MOSFETs.
    */
   private static ArrayList buildProtectDepletionSchematic() {
      ArrayList items = new ArrayList();

      // U1
      items.add(new Component(450, 175, SchematicElement.OPAMP, "U1", 40, -10, TheApp.getStringById(R.string.LblOA), 80, -10));

      // Q1
      items.add(new Component(125, 175, SchematicElement.NMOS_TURNED_MIRRORED, "Q1", -50, -50, "LND150", -50, -75));
      // Q2
      items.add(new Component(275, 175, SchematicElement.PMOS_TURNED_MIRRORED, "Q2", 0, -50, "LND150", 0, -75));

      // D1, D2
      items.add(new Component(375, 200, SchematicElement.DIODE_VERTICAL, "D1", 20, -20, 10, -20));
      // D1 and D2 sit between the +V terminal at (375,225) and the −V terminal at (375,75). They
      // meet the signal wire from x 350 to 400 at the junction (375,150).
      items.add(new Component(375, 125, SchematicElement.DIODE_VERTICAL, "D2", 20, -20, 10, -20));

      // R1's name goes at offset -35 with its formatted 1 k value at -55.
      items.add(new Component(175, 150, SchematicElement.RESISTOR, "R1", 0, -35, UnitFormatter.formatResistance(1000.0), 0, -55));
      items.add(new Component(600, 100, SchematicElement.RESISTOR_VERTICAL, "Rf", 20, -20, 20, -40));
      items.add(new Component(600, 0, SchematicElement.RESISTOR_VERTICAL, "Rg", 20, -20, 20, -40));

      items.add(new Component(375, 225, SchematicElement.TERMINAL, SchematicElement.LEAD_DOWN, "+V", -15, 35, 0, 0));
      items.add(new Component(375, 75, SchematicElement.TERMINAL, SchematicElement.LEAD_UP, "−V", -15, -50, 0, 0));
      items.add(new Component(600, -75, SchematicElement.GROUND));

      items.add(new Polyline(new float[]{0, 50}, new float[]{150, 150}));
      items.add(new Polyline(new float[]{125, 250, 250}, new float[]{200, 200, 150}));
      items.add(new Polyline(new float[]{150, 150, 275, 275}, new float[]{150, 225, 225, 200}));
      items.add(new Polyline(new float[]{350, 400}, new float[]{150, 150}));
      items.add(new Polyline(new float[]{400, 400, 600}, new float[]{100, 25, 25}));

      items.add(new Junction(150, 150));
      items.add(new Junction(250, 150));
      items.add(new Junction(375, 150));
      items.add(new Junction(600, 25));
      // A single localized text holds all the explanation for this drawing, placed at (75,0).
      TextLabel nt = new TextLabel(75, 0, TheApp.getStringById(R.string.NoteSchProtectionDFOSFETInfo));
      items.add(nt);
      return items;
   }

   /**
    * Builds complete schematic of guarded cable example.
    */
   private static ArrayList buildCableSchematic() {
      ArrayList items = new ArrayList();

      // U1 and U2 take name offsets 40,-10 and 40,-100, while the mirrored U3 uses negative x
      // offsets so its labels stay on its other side.
      items.add(new Component(250, 175, SchematicElement.OPAMP, "U1", 40, -10, TheApp.getStringById(R.string.LblOA), 80, -10));
      items.add(new Component(250, -75, SchematicElement.OPAMP, "U2", 40, -100, TheApp.getStringById(R.string.LblOA), 80, -100));
      items.add(new Component(375, -200, SchematicElement.OPAMP_ALT, "U3", -80, -10, TheApp.getStringById(R.string.LblOA), -130, -100));

      // Rs and R2 each appear twice under the same name, at y 150 and -150 and at y 50 and -50.
      items.add(new Component(125, 150, SchematicElement.RESISTOR, "Rs", 0, 20, 0, -35));
      items.add(new Component(125, -150, SchematicElement.RESISTOR, "Rs", 0, 20, 0, -35));
      items.add(new Component(200, 25, SchematicElement.RESISTOR_VERTICAL, "R1", 20, -20, 20, -40));
      items.add(new Component(325, 50, SchematicElement.RESISTOR, "R2", 0, 20, 0, -35));
      items.add(new Component(325, -50, SchematicElement.RESISTOR, "R2", 0, 20, 0, -35));
      items.add(new Component(450, 125, SchematicElement.RESISTOR_VERTICAL, "R5", 20, -20, 20, -40));
      items.add(new Component(450, -75, SchematicElement.RESISTOR_VERTICAL, "R6", 20, -20, 20, -40));

      // wires
      items.add(new Polyline(new float[]{0, 100, 100}, new float[]{25, 25, 150}));
      // Both input conductors enter at x 0, y ±25, inside both shield outlines (±37.5 and ±50).
      // They turn at x 100 to reach the Rs resistors at y ±150.
      items.add(new Polyline(new float[]{0, 100, 100}, new float[]{-25, -25, -150}));
      items.add(new Polyline(new float[]{200, 200, 300}, new float[]{100, 50, 50}));
      items.add(new Polyline(new float[]{200, 200, 300}, new float[]{-100, -50, -50}));
      items.add(new Polyline(new float[]{400, 400, 550}, new float[]{50, 150, 150}));
      items.add(new Polyline(new float[]{400, 400, 550}, new float[]{-50, -150, -150}));
      // The wire along x 450 from y 50 to -50 joins R5 and R6. Its midpoint (450,0) is where U3's
      // feedback wire arrives, marked by a junction.
      items.add(new Polyline(new float[]{450, 450}, new float[]{50, -50}));
      items.add(new Polyline(new float[]{425, 425, 450}, new float[]{-225, 0, 0}));

      items.add(new Junction(200, 50));
      items.add(new Junction(200, -50));
      items.add(new Junction(400, 125));
      items.add(new Junction(400, -125));
      items.add(new Junction(450, 150));
      items.add(new Junction(450, 0));
      items.add(new Junction(450, -150));

      // shield
      items.add(new Ellipse(75, 0, 10, 37.5f, 0, 360, SchematicElement.WIRE, 3f));
      // The shield's side lines run from x 0 to 75 at y ±37.5, the same 37.5 passed to the Ellipse
      // centred at (75,0). The ends meet the ellipse.
      items.add(new Polyline(SchematicElement.WIRE, new float[]{0, 75}, new float[]{-37.5f, -37.5f}));
      items.add(new Polyline(SchematicElement.WIRE, new float[]{0, 75}, new float[]{37.5f, 37.5f}));
      // The guard wire runs from the shield's lower line at (75,-37.5) down to y -250, across to
      // 225, down to -325, across to 425 and up to (425,-275), near U3. The junctions at
      // (75,-37.5) and (225,-250) mark the shield tap and the corner by the guard label.
      items.add(new Polyline(new float[]{75, 75, 225, 225, 425, 425}, new float[]{-37.5f, -250, -250, -325, -325, -275}));
      items.add(new Junction(75, -37.5f));
      items.add(new Junction(225, -250));

      TextLabel nt = new TextLabel(85, -240, TheApp.getStringById(R.string.NoteSchGuard));
      items.add(nt);

      // second shield
      items.add(new Ellipse(50, 0, 10, 50, 0, 360, SchematicElement.WIRE, 3f));
      // The outer shield uses 50 instead of 37.5 and is centred at x 50. Its lower line at y -50
      // carries the ground symbol and junction at (50,-50).
      items.add(new Polyline(SchematicElement.WIRE, new float[]{0, 50}, new float[]{-50, -50}));
      items.add(new Polyline(SchematicElement.WIRE, new float[]{0, 50}, new float[]{50, 50}));
      items.add(new Component(50, -50, SchematicElement.GROUND));
      items.add(new Junction(50, -50));

      return items;
   }


   /**
    * Builds schematic of variable capacitance multiplier.
    */
   private static ArrayList buildVarCapSchematic() {
      ArrayList items = new ArrayList();

      items.add(new Component(100, 125, SchematicElement.OPAMP, "U1", 40, -10, TheApp.getStringById(R.string.LblOA), 40, -100));
      items.add(new Component(350, 50, SchematicElement.OPAMP, "U2", 40, -10, TheApp.getStringById(R.string.LblOA), 40, -100));

      // VR1 is the potentiometer whose two sides the "R1" and "R2" labels name, at x 265 and 335
      // on either side of its position (275,75).
      Component VR1 = new Component(275, 75, SchematicElement.POTENTIOMETER, "VR1", 0, 20, 0, -35);
      items.add(VR1);

      items.add(new Component(300, 150, SchematicElement.CAPACITOR, "C1", -25, 10, 25, 10));
      items.add(new Component(300, -25, SchematicElement.GROUND));

      Polyline wire = new Polyline(new float[]{0, 275}, new float[]{150, 150});
      items.add(wire);
      wire = new Polyline(new float[]{50, 50}, new float[]{100, 150});
      items.add(wire);
      wire = new Polyline(new float[]{50, 50, 250, 250}, new float[]{50, 0, 0, 75});
      items.add(wire);
      wire = new Polyline(new float[]{350, 500, 500}, new float[]{150, 150, 0});
      items.add(wire);
      wire = new Polyline(new float[]{350, 500}, new float[]{75, 75});
      items.add(wire);

      items.add(new Junction(50, 150));
      items.add(new Junction(250, 75));
      items.add(new Junction(500, 75));

      // The formula is text only. For example, setting R2 = R1 reads as C = 2 × C1, and R2 = 9 ×
      // R1 as 10 × C1.
      items.add(new TextLabel(0, 160, "C = (1 + R2 / R1) × C1"));
      items.add(new TextLabel(265, 85, "R1", 1));
      items.add(new TextLabel(335, 85, "R2"));
      return items;
   }

   /**
    * Builds simplified Volt to Frequency converter schematic.
    */
   private static ArrayList buildVoltToFreqSchematic() {
      // The D10 symbol array is prepared here, from SCHOTTKY_LEFT, and used only for the D10
      // component placed further down.
      SchematicElement[] pkg = SchematicElement.copy(SchematicElement.SCHOTTKY_LEFT);
      SchematicElement.translate(pkg, 0, 0);

      ArrayList items = new ArrayList();

      // U1
      items.add(new Component(400, 175, SchematicElement.OPAMP, "U1", 60, -10, "LT1056", 60, -100));

      // Q1
      items.add(new Component(175, 0, SchematicElement.PNP_MIRRORED, "Q1", -60, 0, "2N3906", -35, -25, 1));

      // D1, D2
      items.add(new Component(175, 300, SchematicElement.DIODE, "D1", 0, 25, 0, 25));
      items.add(new Component(250, 300, SchematicElement.DIODE, "D2", 0, 25, 0, 25));

      // D3 ... D9
      items.add(new Component(150, 275, SchematicElement.DIODE_VERTICAL, "D3", 25, -20, 25, -20));
      items.add(new Component(150, 200, SchematicElement.DIODE_VERTICAL, "D4", 25, -20, 25, -20));
      items.add(new Component(200, -25, SchematicElement.DIODE_VERTICAL_REVERSED, "D5", 10, -50, 10, -50));
      items.add(new Component(575, 50, SchematicElement.DIODE_VERTICAL, "D6", 25, -20, 25, -20));
      items.add(new Component(575, -25, SchematicElement.DIODE_VERTICAL_REVERSED, "D7", 25, -20, 25, -20));
      items.add(new Component(650, 50, SchematicElement.DIODE_VERTICAL_REVERSED, "D8", 25, -20, 25, -20));
      items.add(new Component(650, -25, SchematicElement.DIODE_VERTICAL, "D9", 25, -20, 25, -20));

      // D10 voltage reference
      items.add(new Component(625, 0, pkg, "D10", -125, 35, "LM329", -85, 10, 1));

      // R4 and R5 are written as 3.3E06 and 3E06. formatResistance decides how they print. The
      // name "R1*" keeps its asterisk in the drawn label.
      items.add(new Component(75, 150, SchematicElement.RESISTOR, "R1*", 0, 20, UnitFormatter.formatResistance(80000.0), 0, -35));
      items.add(new Component(75, 300, SchematicElement.RESISTOR, "R2", 0, 20, UnitFormatter.formatResistance(4700.0), 0, -35));
      items.add(new Component(275, 100, SchematicElement.RESISTOR, "R3", 0, 20, UnitFormatter.formatResistance(22000.0), 0, -35));
      items.add(new Component(275, 0, SchematicElement.RESISTOR, "R4", 0, 20, UnitFormatter.formatResistance(3.3E06), 0, -35));
      items.add(new Component(575, 300, SchematicElement.RESISTOR, "R5", 0, 20, UnitFormatter.formatResistance(3E06), 0, -35));
      items.add(new Component(575, 125, SchematicElement.RESISTOR, "R6", 0, 35, UnitFormatter.formatResistance(1500.0), 0, -35));

      // C1 ... C4
      items.add(new Component(175, 125, SchematicElement.POLARIZED_CAPACITOR, "C1", 10, 0, UnitFormatter.formatFarads(1e-07), 10, -40));
      // C2 takes its name at offset -40 and its value at -60, lower than C1 and C3, which use 0
      // and -40.
      items.add(new Component(250, -25, SchematicElement.POLARIZED_CAPACITOR, "C2", 10, -40, UnitFormatter.formatFarads(1e-07), 10, -60));
      items.add(new Component(350, 50, SchematicElement.POLARIZED_CAPACITOR, "C3", 10, 0, UnitFormatter.formatFarads(3.3e-11), 10, -40));
      items.add(new Component(600, 225, SchematicElement.CAPACITOR, "C4", -25, 10, UnitFormatter.formatFarads(1e-09), 0, -25, 1));

      // supply
      items.add(new Component(50, 300, SchematicElement.TERMINAL, SchematicElement.LEAD_DOWN, "+V", -12, 50, UnitFormatter.formatSignedVolts(15.0), -30, 30));
      // The supply terminals show signed values from formatSignedVolts: +15 at the top terminal
      // with LEAD_DOWN, and -15 at the bottom terminal with LEAD_UP.
      items.add(new Component(150, -50, SchematicElement.TERMINAL, SchematicElement.LEAD_UP, "−V", -12, -65, UnitFormatter.formatSignedVolts(-15.0), -30, -45));

      items.add(new Component(175, 75, SchematicElement.GROUND));
      items.add(new Component(200, -75, SchematicElement.GROUND));
      items.add(new Component(250, -75, SchematicElement.GROUND));
      items.add(new Component(250, 75, SchematicElement.GROUND));
      items.add(new Component(300, 300, SchematicElement.GROUND));
      items.add(new Component(575, -75, SchematicElement.GROUND));
      items.add(new Component(650, -75, SchematicElement.GROUND));

      items.add(new Polyline(new float[]{0, 50}, new float[]{150, 150}));
      // The output wire runs from (350,0) to (550,0), up to y 150 and out to x 700. The junctions
      // at (350,0) and (550,125) lie on it.
      items.add(new Polyline(new float[]{350, 550, 550, 700}, new float[]{0, 0, 150, 150}));
      items.add(new Polyline(new float[]{150, 150, 350}, new float[]{50, 150, 150}));
      items.add(new Polyline(new float[]{150, 575}, new float[]{225, 225}));
      items.add(new Polyline(new float[]{250, 250}, new float[]{75, 100}));
      items.add(new Polyline(new float[]{350, 350}, new float[]{75, 100}));
      items.add(new Polyline(new float[]{200, 250}, new float[]{0, 0}));
      items.add(new Polyline(new float[]{550, 550}, new float[]{225, 300}));
      items.add(new Polyline(new float[]{575, 650, 650}, new float[]{75, 75, 300}));

      items.add(new Junction(150, 150));
      items.add(new Junction(150, 225));
      items.add(new Junction(150, 300));
      items.add(new Junction(175, 150));
      items.add(new Junction(200, 0));
      items.add(new Junction(250, 0));
      items.add(new Junction(350, 0));
      items.add(new Junction(350, 100));
      items.add(new Junction(550, 125));
      items.add(new Junction(550, 225));
      items.add(new Junction(575, 0));
      items.add(new Junction(650, 0));
      items.add(new Junction(650, 75));
      items.add(new Junction(650, 125));
      items.add(new Junction(650, 225));

      // One label gives the part type for all nine diodes, D1 to D9, in place of separate
      // per-diode labels.
      TextLabel tl = new TextLabel(375, -75, "D1…D9 1N4148");
      items.add(tl);

      // input range label
      tl = new TextLabel(0, 200, UnitFormatter.formatVolts(0.0) + "…" + UnitFormatter.formatVolts(10.0));
      // The input range label joins formatVolts(0.0) and formatVolts(10.0) with an ellipsis
      // character, so both ends use the same formatter.
      items.add(tl);

      // output frequency range label
      tl = new TextLabel(350, 275, UnitFormatter.formatHertz(1.0) + "…" + UnitFormatter.formatHertz(10000.0));
      // The output range label does the same with formatHertz for 1 and 10000.
      items.add(tl);
      return items;
   }

   /**
    * One key per spinner position, in the same order as getNoteTitles, and read only by
    * getSelectedKey. "protect" appears at both index 2 and index 3, so changing the order here
    * means checking which of those two positions each key belongs to.
    */
   private static final String[]  sectionKeys = new String[]{
           "guard",
           "cable",
           "protect",
           "protect",
           "protectdmosfet",
           "extcurrlimit",
           "polarityswitcher",
           "acamp",
           "noninvampfloatingpwr",
           "shuntcap",
           "fbcapdiv",
           "opampcapmul",
           "varcapmul",
           "amp3dboctave",
           "hvdiffamp",
           "diffinout",
           "linopto",
           "bjtsink",
           "rcosc",
           "volttofreq"
   };
}
