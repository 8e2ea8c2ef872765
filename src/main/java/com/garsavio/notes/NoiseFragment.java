/*
 * Draws a fixed, annotated chart of noise density against frequency and returns it as a
 * SchematicView; the fragment has no inputs or state. onCreateView fills one list in drawing
 * order: a framed grid with axis labels, then a curve that slopes and then runs flat, two straight
 * accent lines with dots, vertical markers, callouts and text. It then hands the list to the view.
 */
package com.garsavio.notes;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import calc2.UnitFormatter;
import schematic.Ellipse;
import schematic.Dimension;
import schematic.SchematicElement;
import schematic.Polyline;
import schematic.TextLabel;
import ui2.SchematicView;

import java.util.ArrayList;

public final class NoiseFragment extends DutyFragmentBase {
   @Override
   final String getSelectedKey() {
      return null;
   }

   @Override
   final String getSelectedLabel() {
      return null;
   }
   
   @Override
   public final View onCreateView(final LayoutInflater inflater,final ViewGroup container,final Bundle savedInstanceState) {
      final ArrayList schematic=new ArrayList();

      // frame:
      schematic.add(new Polyline(SchematicElement.FRAME,0.1f,new float[]{100,100,600,600,100},new float[]{50,350,350,50,50}));
      // Vertical gridlines at x=200, 300, 400 and 500 split the 100..600 frame into five equal
      // columns.
      for (int x=200;x<=500;x+=100) {
         schematic.add(new Polyline(SchematicElement.CURVE,0.1f,new float[]{x,x},new float[]{50,350}));
      }
      float y=100;
      // The loop draws three horizontal gridlines at y=100, 200 and 300, labelled 1, 10 and 100,
      // because y steps by 100 each time v is multiplied by 10.
      for (double v=1;v<=100;v*=10,y+=100) {
         schematic.add(new TextLabel(90,y,UnitFormatter.formatNumber(v),9));
         schematic.add(new Polyline(SchematicElement.CURVE,0.1f,new float[]{100,600},new float[]{y,y}));
      }

      // noise:
      schematic.add(new TextLabel(50,200,TheApp.getStringById(R.string.NoteTxtFlickerNoiseScale),18));

      // decades:
      float x=100;
      // Six labels, from 0.1 to 10000, sit one at each gridline x from 100 to 600.
      for (double v=0.1;v<=10000;v*=10,x+=100) {
         schematic.add(new TextLabel(x,25,UnitFormatter.formatHertz(v),2));
      }

      // noise density curve:
      schematic.add(new Polyline(SchematicElement.CURVE,7f,new float[]{100,200},new float[]{275,225}));
      schematic.add(new Polyline(SchematicElement.CURVE,7f,new float[]{450,600},new float[]{150,150}));
      // The curved middle piece joins the end of the sloped segment at (200,225) to the start of
      // the flat segment at (450,150), with (350,150) as the middle control point.
      schematic.add(new Polyline(SchematicElement.CURVE,7f,UnitFormatter.interpolateBezier(10,new float[]{200,350,450}),UnitFormatter.interpolateBezier(10,new float[]{225,150,150})));
      // The sloped accent line falls 0.5 in y per unit of x, so it meets the flat line's y=150 at
      // x=100+125/0.5=350, where the corner frequency marker is drawn.
      schematic.add(new Polyline(SchematicElement.ACCENT,new float[]{100,400},new float[]{275,125}));
      schematic.add(new Polyline(SchematicElement.ACCENT,new float[]{300,600},new float[]{150,150}));
      // Both dots lie on the accent lines: at x=150 the sloped line gives 275-0.5×50=250, and
      // (550,150) is on the flat line. The fL and fH markers drop down to these points.
      schematic.add(new Ellipse(150,250,7,SchematicElement.ACCENT));
      schematic.add(new Ellipse(550,150,7,SchematicElement.ACCENT));

      // fL marker:
      schematic.add(new Polyline(SchematicElement.FRAME,0.1f,new float[]{150,150},new float[]{25,250}));
      // fH marker:
      schematic.add(new Polyline(SchematicElement.FRAME,0.1f,new float[]{550,550},new float[]{25,150}));
      // corner frequency marker:
      schematic.add(new Polyline(SchematicElement.FRAME,0.1f,new float[]{350,350},new float[]{25,175}));

      // callouts:
      schematic.add(new Dimension("",3,"\u221a2 \u00d7",50,167,350,250));
      schematic.add(new Dimension("",3,UnitFormatter.formatNumber(3.0),150,167,300,450));

      // labels:
      schematic.add(new TextLabel(125,275,TheApp.getStringById(R.string.NoteTxtFlickerNoise)));
      schematic.add(new TextLabel(175,250,"enL @ fL"));
      schematic.add(new TextLabel(550,125,"enH @ fH",2));
      schematic.add(new TextLabel(150,0,"fL",2));
      schematic.add(new TextLabel(550,0,"fH",2));
      // The corner-frequency formula is drawn as plain text and is not computed here.
      schematic.add(new TextLabel(350,0,"fc \u2248 fL (enL\u00b2 / enH\u00b2 \u2212 1)",2));

      final SchematicView view=new SchematicView(getActivity(),null,false);
      view.setSchematic(schematic);
      return view;
   }
}
