/*
 * Shows one of three copper thickness tables, chosen with a spinner or with previous and next
 * toolbar buttons that wrap around. onCreateView builds the spinner, the buttons and the
 * SchematicView, then selects the first entry to show from the "sub" argument. Each selection
 * change reaches onItemSelected, which builds a fresh table list for that position and puts it in
 * the view. The spinner and schematic fields are set only in onCreateView, so the listener methods
 * and getSelectedLabel rely on it having run first.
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
import schematic.Table;
import schematic.TextLabel;
import ui2.UiHelper;
import ui2.SchematicView;

import java.util.ArrayList;

public class ThicknessWizardFragment extends DutyFragmentBase implements AdapterView.OnItemSelectedListener,View.OnClickListener {
   private Spinner spinner=null;
   private SchematicView schematic;

   /**
    * The order of these names sets the spinner positions that onItemSelected maps: 0 is base, 1 is
    * outer and 2 is inner. Reordering one without the other shows the wrong table.
    */
   static String[] layerNames() {
      return new String[]{
        TheApp.getStringById(R.string.NoteBaseThickness),
        TheApp.getStringById(R.string.NoteOuterLayers),
        TheApp.getStringById(R.string.NoteInnerLayers),
      };
   }

   @Override
   final String getSelectedKey() {
      return null;
   }

   @Override
   final String getSelectedLabel() {
      // Returns the text of the spinner's current entry, which comes from layerNames.
      return (String)spinner.getSelectedItem();
   }

   private final static ArrayList baseThicknessSchematic() {
      // Rows hold the ounce weight, the actual micrometres and the rounded industry value. The
      // actual column is the weight times 34.798, so 2 gives 69.596 and 1/3 gives 11.599.
      final String[][] cu={
          {"1/3","11.599","12"},
          {"1/2","17.399","18"},
          {"1","34.798","35"},
          {"2","69.596","70"},
          {"3","104.394","105"},
      };
      final ArrayList schematic=new ArrayList();
      schematic.add(new TextLabel(250,0,TheApp.getStringById(R.string.NoteTxtBaseThickness),2));
      final Table.TableBuilder table=new Table.TableBuilder(250,-25,6,1,0)
      .addRow(new String[]{
        TheApp.getStringById(R.string.NoteTxtImperial),
        TheApp.getStringById(R.string.NoteTxtActual),
        TheApp.getStringById(R.string.NoteTxtIndustry),
      });
      final String oz=" "+TheApp.getStringById(R.string.LblOz);
      final String um=" "+TheApp.getStringById(R.string.LblUm);
      // Cells are kept as strings so that the fractions 1/3 and 1/2 print as written. Each cell
      // gets a space and the LblOz or LblUm text appended, so {"1","34.798","35"} becomes 1 with
      // the ounce label, then 34.798 and 35 with the micrometre label.
      for (int i=0;i<cu.length;i++) {
         final String[] row=cu[i];
         final String[] row2=new String[row.length];
         row2[0]=row[0]+oz;
         row2[1]=row[1]+um;
         row2[2]=row[2]+um;
         table.addRow(row2);
      }
      schematic.add(table.build());
      return schematic;
   }

   private final static ArrayList innerLayersSchematic() {
      // Columns are the industry value, the start thickness and the minimum end thickness in
      // micrometres. For inner layers the start equals the industry value in every row.
      final double[][] cu={
            {12,12,9.3},
            {18,18,11.4},
            {35,35,24.9},
            {70,70,55.7},
            {105,105,86.6},
      };
      final ArrayList schematic=new ArrayList();
      schematic.add(new TextLabel(250,0,TheApp.getStringById(R.string.NoteTxtInLayers),2));
      final Table.TableBuilder table=new Table.TableBuilder(250,-25,6,1,0)
         .addRow(new String[]{
            TheApp.getStringById(R.string.NoteTxtIndustry),
            TheApp.getStringById(R.string.NoteTxtStart),
            TheApp.getStringById(R.string.NoteTxtMinEnd),
         });
      for (int i=0;i<cu.length;i++) {
         final double[] row=cu[i];
         final String[] row2=new String[row.length];
         for (int j=0;j<row.length;j++) {
            row2[j]=UnitFormatter.formatWithUnit(row[j],LengthUnit2.um);
         }
         table.addRow(row2);
      }
      schematic.add(table.build());
      return schematic;
   }

   private final static ArrayList outerLayersSchematic() {
      // Outer layers start thinner than their industry value, for example 30 starts from 12. Every
      // minimum end value is below its industry value.
      final double[][] cu={
         {30,12,29.3},
         {35,18,33.4},
         {70,35,47.9},
         {105,70,78.7},
         {140,105,108.6},
      };
      final ArrayList schematic=new ArrayList();
      schematic.add(new TextLabel(250,0,TheApp.getStringById(R.string.NoteTxtOutLayers),2));
      final Table.TableBuilder table=new Table.TableBuilder(250,-25,6,1,0)
      .addRow(new String[]{
        TheApp.getStringById(R.string.NoteTxtIndustry),
        TheApp.getStringById(R.string.NoteTxtStart),
        TheApp.getStringById(R.string.NoteTxtMinEnd),
      });
      for (int i=0;i<cu.length;i++) {
         final double[] row=cu[i];
         final String[] row2=new String[row.length];
         for (int j=0;j<row.length;j++) {
            row2[j]=UnitFormatter.formatWithUnit(row[j],LengthUnit2.um);
         }
         table.addRow(row2);
      }
      schematic.add(table.build());
      return schematic;
   }

   @Override
   public final void onItemSelected(final AdapterView parent,final View view,final int position,final long id) {
      // A new list is built on each selection. Positions outside 0..2 leave the current table in
      // place.
      switch (position) {
      case 0:schematic.setSchematic(baseThicknessSchematic());break;
      case 1:schematic.setSchematic(outerLayersSchematic());break;
      case 2:schematic.setSchematic(innerLayersSchematic());break;
      default:
         break;
      }
   }

   @Override
   public final void onNothingSelected(final AdapterView view) {}

   @Override
   public void onClick(final View view) {
      int position;
      final int id=view.getId();
      // The buttons are told apart by ids equal to their drawable resources, so these must match
      // the drawables passed to createToolbarButton in onCreateView.
      if (R.drawable.ico_wizard_prev==id) {
         position=spinner.getSelectedItemPosition()-1;
         // Wraps backwards: with three entries, pressing previous at 0 goes to 2.
         if (position<0) {
            position=spinner.getCount()-1;
         }
      }
      else if (R.drawable.ico_wizard_next==id) {
         position=spinner.getSelectedItemPosition()+1;
         // Wraps forwards: pressing next at the last entry returns to 0.
         if (position>=spinner.getCount()) {
            position=0;
         }
      }
      else {
         return;
      }
      // Changing the spinner selection calls onItemSelected, which swaps the table. Clicks on any
      // other view have already returned above.
      spinner.setSelection(position,false);
   }

   @Override
   public View onCreateView(final LayoutInflater inflater,final ViewGroup container,final Bundle savedInstanceState) {
      final Activity context=getActivity();
      spinner=new Spinner(context);
      final DutyAdapter adapter=new DutyAdapter(context,layerNames());
      spinner.setAdapter(adapter);
      schematic=new SchematicView(context,null,false);

      // wrappers:
      final LinearLayout layout=new LinearLayout(context);
      layout.setOrientation(LinearLayout.VERTICAL);
      // control panel:
      ViewGroup panel=new LinearLayout(context);
      // Zero width with weight 1 lets the spinner take whatever row width the two buttons leave.
      panel.addView(spinner,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT,1));
      panel.addView(UiHelper.createToolbarButton(context,R.drawable.ico_wizard_prev,this));
      panel.addView(UiHelper.createToolbarButton(context,R.drawable.ico_wizard_next,this));
      layout.addView(panel,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
      // Zero height with weight 1 gives the schematic all the height below the panel.
      layout.addView(schematic,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1));

      // events:
      spinner.setOnItemSelectedListener(this);

      final Bundle args=getArguments();
      // The fragment's arguments must be present and carry a "sub" string, which
      // adapter.positionOf turns into the first position shown.
      spinner.setSelection(adapter.positionOf(args.getString("sub")));

      return layout;
   }
}
