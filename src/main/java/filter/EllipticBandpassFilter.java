/*
 * Designs an elliptic LC bandpass ladder. calculate stores the centre frequency, bandwidth,
 * ripple, attenuation, order, termination, topology and ladder type, and builds a normalized
 * lowpass prototype by running an EllipticHighpassLc design at 1 Ω. computeTable turns each
 * prototype value into a resonator or into a four-part section through section. It then scales
 * every part to the termination and centre frequency, stores the critical Q and rounds the parts
 * through computeResponse. The nominal and rounded values sit in four parallel arrays read by
 * findNode, getPrimaryItems and the four schematic builders that getDisplayItems picks by
 * topology, so calculate and then computeTable must run before any of those.
 */
package filter;

import calc2.AnalysisException;
import calc2.CircuitComponent;
import calc2.ComponentValue;
import calc2.DataMap;
import calc2.InfoRow;
import calc2.Message;
import calc2.Solver;
import calc2.UnitFormatter;
import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;
import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;
import numeric.Complex;
import schematic.Component;
import schematic.Junction;
import schematic.Polyline;
import schematic.SchematicElement;
import schematic.TextLabel;

final class EllipticBandpassFilter extends CircuitComponent implements Serializable {
   /**
    * Stored in Hz by calculate; divided into bandwidth it gives the fractional width b that
    * computeTable and criticalQ work with.
    */
   private double centerFrequency;
   private double bandwidth;
   /**
    * Ripple and attenuation are in dB; computeTable passes them to criticalQ, while the ladder
    * prototype reads the same inputs straight from parms.
    */
   private double ripple;
   private double attenuation;
   /**
    * The parity of the order decides whether a ladder ends on a resonator or on a section, and
    * whether a critical-Q row is shown.
    */
   private int order;
   /**
    * Source and load resistance in ohms, the impedance the normalized parts are scaled to.
    */
   private double termResistance;
   private Topology topology;
   private LadderType ladderType;
   /**
    * The highest pole Q for an odd order and 0 for an even one, written by computeTable.
    */
   private double criticalQ;
   /**
    * Holds 3·(order/2)+1 entries from ladderPrototype: entry 3n is the value for a resonator, and
    * entries 3n+1 and 3n+2 are the pair fed to section n. For order 5 that is 7 entries, read at
    * 0, 3 and 6 for resonators and at 1, 2, 4 and 5 for sections.
    */
   private double[] prototype;
   
   /**
    * Scaled nominal capacitances, length halfOrder()+order and indexed label−1. Indices below
    * 2·halfOrder() hold the section pairs (j and j+1 for each even j) and the rest hold the
    * resonators, so for order 5 indices 0–3 are C1–C4 and 4–6 are C5–C7.
    */
   private double[] capNominal;
   /**
    * Rounded by computeResponse. Until computeTable runs these are the zeros of a fresh array, so
    * every layout takes the reduced form for each section.
    */
   private double[] capValues;
   /**
    * The inductance counterpart of capNominal, with the same length and indexing. Before scaling,
    * each resonator entry is the reciprocal of its capacitance.
    */
   private double[] indNominal;
   private double[] indValues;
   
   /**
    * Starts with zeroed numbers and the first topology and ladder type, then registers one input
    * message for each key that calculate later reads.
    */
   EllipticBandpassFilter(int type)
   {
      super(BandpassFilterType.BandpassEllipticLC, type);
      
      centerFrequency = bandwidth = ripple = attenuation = 0.0;
      order = 0;
      termResistance = 0.0;
      topology = Topology.SeriesSingleEnded;
      ladderType = LadderType.Type1;
      
      // Messages built with 3 carry a text default and two numeric bounds, and those built with 5
      // carry a default and the list of choices. The keys here must match the ones calculate
      // reads, and ladderPrototype also copies RdB, A and O into the highpass design.
      AbstractMap context = getContext();
      context.put("F", new Message(3, R.string.FltInCenterFreqM, "1", 1.0e-6, 10000.0));
      context.put("B", new Message(3, R.string.FltInPassM, "2", 3.3333333333333334e-8, 100000.0));
      context.put("RdB", new Message(3, R.string.FltInRipple, "1", 1.0e-3, 3.0));
      context.put("A", new Message(3, R.string.FltInAttEll, "40", 3.0, 200.0));
      // The order choices run from 3 to 11 and default to 5, which gives seven capacitors and
      // seven inductors.
      context.put("O", new Message(5, R.string.FltInOrder, Integer.valueOf(5), new Integer[] { 3, 4, 5, 6, 7, 8, 9, 10, 11 }));
      // The choices are the enum constants themselves, so calculate can cast the picked object
      // straight back to LadderType or Topology.
      context.put("D", new Message(5, R.string.FltInDipole, ladderType, LadderType.values()));
      context.put("Z", new Message(3, R.string.FltInRsrcRterm, "50", 1.0, 1000000.0));
      context.put("I", new Message(5, R.string.ImpMatchInImplementation, topology, Topology.values()));
   }
   
   /**
    * Selects which builder getDisplayItems uses. In computeTable it also decides whether the
    * prototype's resonators go in the line or across it, and whether line parts are split over two
    * lines.
    */
   private enum Topology
   { 
      SeriesSingleEnded    (R.string.FltInSeriesSE),
      ShuntSingleEnded     (R.string.FltInShuntSE),
      SeriesBalanced       (R.string.FltInSeriesBal),
      ShuntBalanced        (R.string.FltInShuntBal);
      
      private final String toString;
      
      /**
       * Each label is looked up once, when its constant is created, and toString returns that
       * stored text.
       */
      Topology(int ID) { toString = TheApp.getStringById(ID); }
      
      @Override
      public final String toString() { return toString; }
   }
   
   /**
    * The ordinal, 0 to 3, is the type index passed to section, so reordering these constants
    * changes which circuit form each choice builds; toString gives the digit that is shown.
    */
   private enum LadderType
   {       
      Type1    ("1"),
      Type2    ("2"),
      Type3    ("3"),
      Type4    ("4");

      private final String toString;
      
      LadderType(String str) { toString = str; }
      
      @Override
      public final String toString() { return toString; }      
   }
   
   /**
    * Returns a fixed drawing with source and load resistors Rs and Rt, seven inductors and seven
    * capacitors (the count that order 5 gives), independent of every field. getDisplayItems
    * returns it only from its default case.
    */
   static ArrayList buildDefaultLayout()
   {
      ArrayList display = new ArrayList();
      display.add(new Component(50.0f, -50.0f, SchematicElement.RESISTOR_VERTICAL, "Rs", 20.0f, -20.0f, 20.0f, -20.0f));
      display.add(new Component(825.0f, -50.0f, SchematicElement.RESISTOR_VERTICAL, "Rt", 20.0f, -20.0f, 20.0f, -20.0f));
      
      display.add(new Component(75.0f, 150.0f, SchematicElement.INDUCTOR, "L1", 0.0f, 20.0f, 0.0f, 20.0f));
      display.add(new Component(200.0f, 100.0f, SchematicElement.INDUCTOR, "L2", 0.0f, -30.0f, 30.0f, -30.0f));
      display.add(new Component(325.0f, 0.0f, SchematicElement.INDUCTOR_VERTICAL, "L3", 25.0f, -50.0f, 25.0f, -50.0f));
      display.add(new Component(350.0f, 150.0f, SchematicElement.INDUCTOR, "L4", 0.0f, 20.0f, 0.0f, 20.0f));
      display.add(new Component(475.0f, 100.0f, SchematicElement.INDUCTOR, "L5", 0.0f, -30.0f, 30.0f, -30.0f));
      display.add(new Component(600.0f, 0.0f, SchematicElement.INDUCTOR_VERTICAL, "L6", 25.0f, -50.0f, 25.0f, -50.0f));
      display.add(new Component(625.0f, 150.0f, SchematicElement.INDUCTOR, "L7", 0.0f, 20.0f, 0.0f, 20.0f));
      
      display.add(new Component(225.0f, 150.0f, SchematicElement.CAPACITOR, "C1", 0.0f, 30.0f, 0.0f, 30.0f));
      display.add(new Component(225.0f, 25.0f, SchematicElement.CAPACITOR, "C2", -30.0f, 10.0f, 25.0f, 10.0f));
      display.add(new Component(275.0f, -75.0f, SchematicElement.CAPACITOR_VERTICAL, "C3", -40.0f, 0.0f, -40.0f, 0.0f));
      display.add(new Component(500.0f, 150.0f, SchematicElement.CAPACITOR, "C4", 0.0f, 30.0f, 0.0f, 30.0f));
      display.add(new Component(500.0f, 25.0f, SchematicElement.CAPACITOR, "C5", -30.0f, 10.0f, 25.0f, 10.0f));
      display.add(new Component(550.0f, -75.0f, SchematicElement.CAPACITOR_VERTICAL, "C6", -40.0f, 0.0f, -40.0f, 0.0f));
      display.add(new Component(775.0f, 150.0f, SchematicElement.CAPACITOR, "C7", 0.0f, 30.0f, 0.0f, 30.0f));
      
      display.add(new Component(50.0f, -125.0f, SchematicElement.GROUND));
      display.add(new Component(275.0f, -125.0f, SchematicElement.GROUND));
      display.add(new Component(325.0f, -125.0f, SchematicElement.GROUND));
      display.add(new Component(550.0f, -125.0f, SchematicElement.GROUND));
      display.add(new Component(600.0f, -125.0f, SchematicElement.GROUND));
      display.add(new Component(825.0f, -125.0f, SchematicElement.GROUND));
      
      display.add(new Polyline(new float[] { 50.0f, 50.0f }, new float[] { -25.0f, 150.0f }));
      display.add(new Polyline(new float[] { 825.0f, 825.0f }, new float[] { -25.0f, 150.0f }));
      
      display.add(new Polyline(new float[] { 275.0f, 325.0f, 325.0f }, new float[] { 150.0f, 150.0f, 100.0f }));
      display.add(new Polyline(new float[] { 175.0f, 175.0f, 200.0f }, new float[] { 100.0f, 25.0f, 25.0f }));
      display.add(new Polyline(new float[] { 275.0f, 275.0f, 325.0f }, new float[] { -50.0f, 25.0f, 25.0f }));
      
      display.add(new Polyline(new float[] { 550.0f, 600.0f, 600.0f }, new float[] { 150.0f, 150.0f, 100.0f }));
      display.add(new Polyline(new float[] { 450.0f, 450.0f, 475.0f }, new float[] { 100.0f, 25.0f, 25.0f }));
      display.add(new Polyline(new float[] { 550.0f, 550.0f, 600.0f }, new float[] { -50.0f, 25.0f, 25.0f }));
      
      display.add(new Junction(275.0f, 25.0f));
      display.add(new Junction(325.0f, 150.0f));
      display.add(new Junction(550.0f, 25.0f));
      display.add(new Junction(600.0f, 150.0f));
      
      return display;
   }
   
   /**
    * Draws the series single-ended ladder on a main line at y = 150, with grounds at y = -125. It
    * places the series resonators 275 units apart first, then the shunt branches in the gaps,
    * choosing forms from the rounded values. For order 5, resonators 5, 6 and 7 sit at x = 75, 350
    * and 625, and branches (1,2) and (3,4) sit at x = 275 and 550.
    */
   private ArrayList buildSeriesSingleLayout()
   {
      ArrayList display = new ArrayList();
      display.add(new TextLabel("I", 0.0f, -75.0f));
      display.add(new Polyline(new float[] { 0.0f, 50.0f }, new float[] { 150.0f, 150.0f }));
      
      // Series resonators are numbered after the shunt branches
      int num = 1;
      int end = halfOrder();
      float x = 75.0f;
      // The first resonator label is 2·halfOrder()+1, and (order+1)/2 resonators follow, so order
      // 5 gives labels 5, 6, 7 and order 6 gives 7, 8, 9.
      int i = end + num + end;
      end = i + (order + 1 >>> 1);
      for ( ; i < end; i++)
      {
         display.add(new Component(x, 150.0f, SchematicElement.INDUCTOR, "L" + i, 0.0f, 25.0f, 0.0f, -25.0f));
         display.add(new Component(x + 150.0f, 150.0f, SchematicElement.CAPACITOR, "C" + i, -40.0f, 10.0f, 30.0f, 10.0f));
         
         x += 275.0f;
      }
      
      // Draws one branch per section: i runs over the odd labels 1, 3, … up to 2·halfOrder()−1,
      // and each branch owns parts i and i+1.
      end = halfOrder() + halfOrder();
      x = 275.0f;
      for (i = 1; i <= end; i += 2)
      {
         // Each branch is drawn in two vertical columns 50 units apart.
         float x2 = x + 50.0f;
         
         if (indValues[i - 1] <= 0.0)
         {
            // L(i) has no value: only the shunt pair C(i+1), L(i+1) is drawn
            display.add(new Component(x, -75.0f, SchematicElement.CAPACITOR_VERTICAL, "C" + (i + 1), -45.0f, 0.0f, -10.0f, -45.0f, 1));
            display.add(new Component(x2, 0.0f, SchematicElement.INDUCTOR_VERTICAL, "L" + (i + 1), 20.0f, -50.0f, 20.0f, -75.0f));
            display.add(new Component(x, -125.0f, SchematicElement.GROUND));
            display.add(new Component(x2, -125.0f, SchematicElement.GROUND));
            
            display.add(new Polyline(new float[] { x, x2, x2, x, x }, new float[] { 150.0f, 150.0f, 100.0f, 100.0f, 25.0f }));
            display.add(new Polyline(new float[] { x, x, x2 }, new float[] { -50.0f, 25.0f, 25.0f }));
            display.add(new Junction(x, 25.0f));
         }
         else
         {
            // Each case draws the shunt branch in the form that section writes for the same ladder
            // type, so a change to one form must be matched in the other.
            switch (ladderType)
            {               
               case Type1:
                  display.add(new Component(x, -75.0f, SchematicElement.CAPACITOR_VERTICAL, "C" + (i + 1), -45.0f, 0.0f, -10.0f, -45.0f, 1));
                  display.add(new Component(x2, 0.0f, SchematicElement.INDUCTOR_VERTICAL, "L" + (i + 1), 20.0f, -50.0f, 20.0f, -75.0f));
                  
                  display.add(new Component(x, -125.0f, SchematicElement.GROUND));
                  display.add(new Component(x2, -125.0f, SchematicElement.GROUND));
                  
                  display.add(new Component(x - 75.0f, 100.0f, SchematicElement.INDUCTOR, "L" + i, 0.0f, -25.0f, 40.0f, -25.0f));
                  display.add(new Component(x - 50.0f, 25.0f, SchematicElement.CAPACITOR, "C" + i, -40.0f, 10.0f, 30.0f, 10.0f));
                  
                  display.add(new Polyline(new float[] { x, x2, x2 }, new float[] { 150.0f, 150.0f, 100.0f }));
                  display.add(new Polyline(new float[] { x - 100.0f, x - 100.0f, x - 75.0f }, new float[] { 100.0f, 25.0f, 25.0f }));
                  display.add(new Polyline(new float[] { x, x, x2 }, new float[] { -50.0f, 25.0f, 25.0f }));
                  
                  display.add(new Junction(x, 25.0f));
                  break;
               case Type2:
                  display.add(new Component(x2, 75.0f, SchematicElement.CAPACITOR_VERTICAL, "C" + (i + 1), 10.0f, 0.0f, 10.0f, -45.0f));
                  display.add(new Component(x2, 0.0f, SchematicElement.INDUCTOR_VERTICAL, "L" + (i + 1), 20.0f, -50.0f, 20.0f, -75.0f));
                  
                  display.add(new Component(x2, -125.0f, SchematicElement.GROUND));
                  
                  display.add(new Component(x - 75.0f, 100.0f, SchematicElement.INDUCTOR, "L" + i, 0.0f, -25.0f, 40.0f, -25.0f));
                  display.add(new Component(x - 50.0f, 25.0f, SchematicElement.CAPACITOR, "C" + i, -40.0f, 10.0f, -40.0f, -45.0f));
                  
                  display.add(new Polyline(new float[] { x, x2, x2 }, new float[] { 150.0f, 150.0f, 100.0f }));
                  display.add(new Polyline(new float[] { x - 100.0f, x - 100.0f, x - 75.0f }, new float[] { 100.0f, 25.0f, 25.0f }));
                  display.add(new Polyline(new float[] { x, x2 }, new float[] { 25.0f, 25.0f }));
                  
                  display.add(new Junction(x2, 25.0f));
                  display.add(new Junction(x2, 100.0f));
                  break;
               case Type3:
                  display.add(new Component(x2, -75.0f, SchematicElement.CAPACITOR_VERTICAL, "C" + (i + 1), -45.0f, 0.0f, -10.0f, -45.0f, 1));
                  display.add(new Component(x2, 75.0f, SchematicElement.INDUCTOR_VERTICAL, "L" + (i + 1), 20.0f, -50.0f, 20.0f, -75.0f));
                  
                  display.add(new Component(x - 75.0f, 100.0f, SchematicElement.INDUCTOR, "L" + i, 0.0f, -25.0f, 40.0f, -25.0f));
                  display.add(new Component(x - 50.0f, -50.0f, SchematicElement.CAPACITOR, "C" + i, 0.0f, 50.0f, 0.0f, 30.0f));
                  
                  display.add(new Component(x2, -125.0f, SchematicElement.GROUND));
                  
                  display.add(new Polyline(new float[] { x, x2, x2 }, new float[] { 150.0f, 150.0f, 100.0f }));
                  display.add(new Polyline(new float[] { x - 100.0f, x - 100.0f, x - 75.0f }, new float[] { 100.0f, -50.0f, -50.0f }));
                  display.add(new Polyline(new float[] { x, x2 }, new float[] { -50.0f, -50.0f }));
                  
                  display.add(new Junction(x2, -50.0f));
                  display.add(new Junction(x2, 100.0f));
                  break;
               // In type 4 both columns are grounded series resonators, L(i) over C(i) at x and
               // L(i+1) over C(i+1) at x2.
               case Type4:
                  display.add(new Component(x, 75.0f, SchematicElement.INDUCTOR_VERTICAL, "L" + i, -50.0f, -50.0f, -10.0f, -75.0f, 1));
                  display.add(new Component(x, -75.0f, SchematicElement.CAPACITOR_VERTICAL, "C" + i, -50.0f, 0.0f, -10.0f, -45.0f, 1));
                  
                  display.add(new Component(x2, 75.0f, SchematicElement.INDUCTOR_VERTICAL, "L" + (i + 1), 20.0f, -50.0f, 20.0f, -75.0f));
                  display.add(new Component(x2, -75.0f, SchematicElement.CAPACITOR_VERTICAL, "C" + (i + 1), 10.0f, 0.0f, 10.0f, -45.0f));
                  
                  display.add(new Component(x, -125.0f, SchematicElement.GROUND));
                  display.add(new Component(x2, -125.0f, SchematicElement.GROUND));
                  
                  display.add(new Polyline(new float[] { x, x, x2, x2 }, new float[] { 100.0f, 150.0f, 150.0f, 100.0f }));
                  
                  display.add(new Junction(x, 150.0f));
                  break;
            }
         }
         
         // Every branch taps the main line at x2, whichever form is drawn.
         display.add(new Junction(x2, 150.0f));
         
         // After the last pass, x is one step beyond the last branch, and the tail wire below
         // works from that position.
         x += 275.0f;
      }
      
      Polyline w3;
      // An even order ends on a branch, so the wire starts at that branch's tap (x − 225, the last
      // x2) and runs 100 units. An odd order ends on a resonator, so the wire runs from x to x +
      // 50. Order 5 leaves x = 825, which gives a wire from 825 to 875.
      if ((order & 1) == 0)
      {
         w3 = new Polyline(new float[] { x - 225.0f, x - 125.0f }, new float[] { 150.0f, 150.0f });
      }
      else
      {
         w3 = new Polyline(new float[] { x, x + 50.0f }, new float[] { 150.0f, 150.0f });
      }
      display.add(w3);
      
      return display;
   }
   
   /**
    * Mirrors the series drawing onto a second line at y = -150. Each resonator appears once per
    * line under the same label, and computeTable halves its impedance for this. Each shunt branch
    * runs between the two lines instead of to ground, so no ground symbols are drawn.
    */
   private ArrayList buildSeriesBalancedLayout()
   {
      ArrayList display = new ArrayList();
      display.add(new TextLabel("I", 0.0f, -200.0f));
      display.add(new Polyline(new float[] { 0.0f, 50.0f }, new float[] { 150.0f, 150.0f }));
      // The lower line starts here, level with the upper one.
      display.add(new Polyline(new float[] { 0.0f, 50.0f }, new float[] { -150.0f, -150.0f }));
      
      // Series resonators are numbered after the shunt branches
      int num = 1;
      int end = halfOrder();
      float x = 75.0f;
      int i = end + num + end;
      end = i + (order + 1 >>> 1);
      for ( ; i < end; i++)
      {
         display.add(new Component(x, 150.0f, SchematicElement.INDUCTOR, "L" + i, 0.0f, 25.0f, 0.0f, -25.0f));
         display.add(new Component(x + 150.0f, 150.0f, SchematicElement.CAPACITOR, "C" + i, -40.0f, 10.0f, 30.0f, 10.0f));
         // This is the lower-line copy of the same resonator, under the same label.
         display.add(new Component(x, -150.0f, SchematicElement.INDUCTOR, "L" + i, 0.0f, 25.0f, 0.0f, -25.0f));
         display.add(new Component(x + 150.0f, -150.0f, SchematicElement.CAPACITOR, "C" + i, -40.0f, -25.0f, 30.0f, -25.0f));
         
         x += 275.0f;
      }
      
      end = halfOrder() + halfOrder();
      x = 275.0f;
      
      // The branches start at x = 275, as in the single-ended form, and their lower ends join the
      // y = -150 line.
      for (i = 1; i <= end; i += 2)
      {
         float x2 = x + 50.0f;
         
         if (indValues[i - 1] <= 0.0)
         {
            // L(i) has no value: only the shunt pair C(i+1), L(i+1) is drawn
            display.add(new Component(x, -50.0f, SchematicElement.CAPACITOR_VERTICAL, "C" + (i + 1), -45.0f, 0.0f, -10.0f, -45.0f, 1));
            display.add(new Component(x2, -25.0f, SchematicElement.INDUCTOR_VERTICAL, "L" + (i + 1), 20.0f, -50.0f, 20.0f, -75.0f));
            display.add(new Polyline(new float[] { x, x2, x2, x,x }, new float[] { 150.0f, 150.0f, 100.0f, 100.0f, 0.0f }));
            display.add(new Polyline(new float[] { x, x, x2 }, new float[] { -100.0f, -150.0f, -150.0f }));
            display.add(new Polyline(new float[] { x, x, x2 }, new float[] { -25.0f, 0.0f, 0.0f }));
            
            display.add(new Junction(x, -150.0f));
            display.add(new Junction(x, 0.0f));
         }
         else
         {
            // The cases match the single-ended switch, but the bottom of each branch ends on the
            // lower line instead of at a ground symbol.
            switch (ladderType)
            {
               case Type1:
                  display.add(new Component(x, -50.0f, SchematicElement.CAPACITOR_VERTICAL, "C" + (i + 1), -45.0f, 0.0f, -10.0f, -45.0f, 1));
                  display.add(new Component(x2, -25.0f, SchematicElement.INDUCTOR_VERTICAL, "L" + (i + 1), 20.0f, -50.0f, 20.0f, -75.0f));
                  
                  display.add(new Component(x - 75.0f, 100.0f, SchematicElement.INDUCTOR, "L" + i, 0.0f, -25.0f, 40.0f, -25.0f));
                  display.add(new Component(x - 50.0f, 0.0f, SchematicElement.CAPACITOR, "C" + i, -40.0f, 10.0f, 30.0f, 10.0f));
                  
                  display.add(new Polyline(new float[] { x, x2, x2 }, new float[] { 150.0f, 150.0f, 100.0f }));
                  display.add(new Polyline(new float[] { x - 100.0f, x - 100.0f, x - 75.0f }, new float[] { 100.0f, 0.0f, 0.0f }));
                  display.add(new Polyline(new float[] { x, x, x2 }, new float[] { -100.0f, -150.0f, -150.0f }));
                  display.add(new Polyline(new float[]{ x, x, x2 }, new float[] { -25.0f, 0.0f, 0.0f }));
                  
                  display.add(new Junction(x, -150.0f));
                  display.add(new Junction(x, 0.0f));
                  break;
               case Type2:
                  display.add(new Component(x2, 50.0f, SchematicElement.CAPACITOR_VERTICAL, "C" + (i + 1), 10.0f, 0.0f, 10.0f, -45.0f));
                  display.add(new Component(x2, -25.0f, SchematicElement.INDUCTOR_VERTICAL, "L" + (i + 1), 20.0f, -50.0f, 20.0f, -75.0f));
                  
                  display.add(new Component(x - 75.0f, 100.0f, SchematicElement.INDUCTOR, "L" + i, 0.0f, -25.0f, 40.0f, -25.0f));
                  display.add(new Component(x - 50.0f, 0.0f, SchematicElement.CAPACITOR, "C" + i, -40.0f, 10.0f, -40.0f, -45.0f));
                  
                  display.add(new Polyline(new float[] { x, x2, x2 }, new float[] { 150.0f, 150.0f, 75.0f }));
                  display.add(new Polyline(new float[] { x, x2 }, new float[] { -150.0f, -150.0f }));
                  display.add(new Polyline(new float[] { x - 100.0f, x - 100.0f, x - 75.0f }, new float[] { 100.0f, 0.0f, 0.0f }));
                  display.add(new Polyline(new float[] { x, x2 }, new float[] { 0.0f, 0.0f }));
                  
                  display.add(new Junction(x2, 0.0f));
                  display.add(new Junction(x2, 100.0f));
                  break;
               case Type3:
                  display.add(new Component(x2, -75.0f, SchematicElement.CAPACITOR_VERTICAL, "C" + (i + 1), -45.0f, 0.0f, -10.0f, -45.0f, 1));
                  display.add(new Component(x2, 75.0f, SchematicElement.INDUCTOR_VERTICAL, "L" + (i + 1), 20.0f, -50.0f, 20.0f, -75.0f));
                  
                  display.add(new Component(x - 75.0f, 100.0f, SchematicElement.INDUCTOR, "L" + i, 0.0f, -25.0f, 40.0f, -25.0f));
                  display.add(new Component(x - 50.0f, -50.0f, SchematicElement.CAPACITOR, "C" + i, 0.0f, 50.0f, 0.0f, 30.0f));
                  
                  display.add(new Polyline(new float[] { x, x2, x2 }, new float[] { 150.0f, 150.0f, 100.0f }));
                  display.add(new Polyline(new float[] { x, x2, x2 }, new float[] { -150.0f, -150.0f, -125.0f }));
                  display.add(new Polyline(new float[] { x - 100.0f, x - 100.0f, x - 75.0f }, new float[] { 100.0f, -50.0f, -50.0f }));
                  display.add(new Polyline(new float[] { x, x2 }, new float[] { -50.0f, -50.0f }));
                  
                  display.add(new Junction(x2, -50.0f));
                  display.add(new Junction(x2, 100.0f));
                  break;
               case Type4:
                  display.add(new Component(x, 100.0f, SchematicElement.INDUCTOR_VERTICAL, "L" + i, -50.0f, -50.0f, -10.0f, -75.0f, 1));
                  display.add(new Component(x, -50.0f, SchematicElement.CAPACITOR_VERTICAL, "C" + i, -50.0f, 0.0f, -10.0f, -45.0f, 1));
                  
                  display.add(new Component(x2, 100.0f, SchematicElement.INDUCTOR_VERTICAL, "L" + (i + 1), 20.0f, -50.0f, 20.0f, -75.0f));
                  display.add(new Component(x2, -50.0f, SchematicElement.CAPACITOR_VERTICAL, "C" + (i + 1), 10.0f, 0.0f, 10.0f, -45.0f));
                  
                  display.add(new Polyline(new float[] { x, x, x2, x2 }, new float[] { 125.0f, 150.0f, 150.0f, 125.0f }));
                  display.add(new Polyline(new float[] { x, x, x2, x2 }, new float[] { -100.0f, -150.0f, -150.0f, -100.0f }));
                  
                  display.add(new Junction(x, -150.0f));
                  display.add(new Junction(x, 150.0f));
                  break;
            }
         }
         
         // Each branch taps both lines at x2.
         display.add(new Junction(x2, 150.0f));
         display.add(new Junction(x2, -150.0f));
         
         x += 275.0f;
      }
      
      // The tail wires follow the same parity rule as the single-ended form, once for each line.
      if ((order & 1) == 0)
      {
         display.add(new Polyline(new float[] { x - 225.0f, x - 125.0f }, new float[] { 150.0f, 150.0f }));
         display.add(new Polyline(new float[] { x - 225.0f, x - 125.0f }, new float[] { -150.0f, -150.0f }));
      }
      else
      {
         display.add(new Polyline(new float[] { x, x + 50.0f }, new float[] { 150.0f, 150.0f }));
         display.add(new Polyline(new float[] { x, x + 50.0f }, new float[] { -150.0f, -150.0f }));
      }
      
      return display;
   }
   
   /**
    * The dual of the series drawing: grounded shunt tanks (capacitor at x, inductor at x2, ground
    * at y = 0) alternate with series arms along y = 150. Each arm has L(i) and C(i) on the line,
    * plus the parallel pair looped above it when present. Order 6 gives tanks 7, 8, 9 at x = 100,
    * 375, 650, each followed by arm (1,2), (3,4), (5,6); order 5 adds tank 7 after the loop.
    */
   private ArrayList buildShuntSingleLayout()
   {
      ArrayList display = new ArrayList();
      display.add(new TextLabel("I", 0.0f, -75.0f));
      display.add(new Polyline(new float[] { 0.0f, 100.0f }, new float[] { 150.0f, 150.0f }));
      
      // Shunt elements are numbered after the series branches
      int num = halfOrder();
      int end = num + num;
      // Tank labels start after the 2·halfOrder() arm parts, so for order 5, end is 4 and num
      // becomes 5.
      num += num + 1;
      float x = 100.0f;
      int i;
      // Each pass draws a tank and then the arm after it; the arms use i = 1, 3, … while the tank
      // labels count up from num.
      for (i = 1; i < end; i += 2)
      {
         float x2 = x + 50.0f;
         
         display.add(new Component(x, 50.0f, SchematicElement.CAPACITOR_VERTICAL, "C" + num, -45.0f, 0.0f, -10.0f, -45.0f, 1));
         display.add(new Component(x2, 125.0f, SchematicElement.INDUCTOR_VERTICAL, "L" + num, 20.0f, -50.0f, 20.0f, -75.0f));
         
         display.add(new Component(x, 0.0f, SchematicElement.GROUND));
         display.add(new Component(x2, 0.0f, SchematicElement.GROUND));
         
         display.add(new Component(x + 75.0f, 150.0f, SchematicElement.INDUCTOR, "L" + i, 0.0f, 25.0f, 0.0f, -25.0f));
         display.add(new Component(x + 225.0f, 150.0f, SchematicElement.CAPACITOR, "C" + i, -40.0f, -25.0f, 40.0f, -50.0f, 1));
         
         // The parallel pair L(i+1), C(i+1) is drawn only when C(i+1) has a value
         if (capValues[i] > 0.0)
         {
            // The cases follow section's arm forms for the shunt topologies with the same type, so
            // the two must change together.
            switch (ladderType)
            {
               case Type1:
                  display.add(new Component(x + 75.0f, 200.0f, SchematicElement.INDUCTOR, "L" + (i + 1), 0.0f, 25.0f, 40.0f, 25.0f));
                  display.add(new Component(x + 225.0f, 250.0f, SchematicElement.CAPACITOR, "C" + (i + 1), -40.0f, 10.0f, 30.0f, 10.0f));
                  
                  display.add(new Polyline(new float[] { x2, x2, x + 200.0f }, new float[] { 150.0f, 250.0f, 250.0f }));
                  display.add(new Polyline(new float[] { x + 200.0f, x + 275.0f }, new float[] { 200.0f, 200.0f }));
                  display.add(new Polyline(new float[] { x + 275.0f, x + 275.0f }, new float[] { 150.0f, 250.0f }));
                  
                  display.add(new Junction(x2, 200.0f));
                  display.add(new Junction(x + 275.0f, 200.0f));
                  break;
               case Type2:
                  display.add(new Component(x + 150.0f, 200.0f, SchematicElement.INDUCTOR, "L" + (i + 1), 0.0f, 25.0f, 40.0f, 25.0f));
                  display.add(new Component(x + 75.0f, 250.0f, SchematicElement.CAPACITOR, "C" + (i + 1), -40.0f, 10.0f, 30.0f, 10.0f));
                  
                  display.add(new Polyline(new float[] { x2, x2 }, new float[] { 150.0f, 250.0f }));
                  display.add(new Polyline(new float[] { x + 125.0f, x + 125.0f, x + 200.0f, x + 200.0f }, new float[] { 200.0f, 175.0f, 175.0f, 150.0f }));
                  display.add(new Polyline(new float[] { x + 125.0f, x + 275.0f, x + 275.0f }, new float[] { 250.0f, 250.0f, 150.0f }));
                  
                  display.add(new Junction(x + 200.0f, 150.0f));
                  display.add(new Junction(x + 275.0f, 200.0f));
                  break;
               case Type3:
                  display.add(new Component(x + 75.0f, 250.0f, SchematicElement.INDUCTOR, "L" + (i + 1), 0.0f, 25.0f, 40.0f, 25.0f));
                  display.add(new Component(x + 150.0f, 200.0f, SchematicElement.CAPACITOR, "C" + (i + 1), -40.0f, 10.0f, 30.0f, 10.0f));
                  
                  display.add(new Polyline(new float[] { x2, x2 }, new float[] { 150.0f, 250.0f }));
                  display.add(new Polyline(new float[] { x2, x + 125.0f }, new float[] { 200.0f, 200.0f }));
                  display.add(new Polyline(new float[] { x + 200.0f, x + 200.0f }, new float[] { 150.0f, 200.0f }));
                  display.add(new Polyline(new float[] { x + 200.0f, x + 275.0f, x + 275.0f }, new float[] { 250.0f, 250.0f, 150.0f }));
                  
                  display.add(new Junction(x + 200.0f, 150.0f));
                  display.add(new Junction(x2, 200.0f));
                  break;
               case Type4:
                  display.add(new Component(x + 150.0f, 225.0f, SchematicElement.INDUCTOR, "L" + (i + 1), 0.0f, -25.0f, 40.0f, -25.0f));
                  display.add(new Component(x + 75.0f, 225.0f, SchematicElement.CAPACITOR, "C" + (i + 1), -40.0f, 25.0f, 30.0f, 25.0f));
                  
                  display.add(new Polyline(new float[] { x2, x2 }, new float[] { 150.0f, 225.0f }));
                  display.add(new Polyline(new float[] { x + 125.0f, x + 125.0f, x + 200.0f, x + 200.0f }, new float[] { 225.0f, 175.0f, 175.0f, 150.0f }));
                  display.add(new Polyline(new float[] { x + 275.0f, x + 275.0f }, new float[] { 150.0f, 225.0f }));
                  
                  display.add(new Junction(x + 125.0f, 225.0f));
                  display.add(new Junction(x + 200.0f, 150.0f));
                  break;
            }
         }
         
         // Joins the tank's capacitor column to the line at x and its inductor column at x2, where
         // the arm starts.
         display.add(new Polyline(new float[] { x, x, x2 }, new float[] { 75.0f, 150.0f, 150.0f }));
         display.add(new Junction(x, 150.0f));
         display.add(new Junction(x2, 150.0f));
         
         x += 275.0f;
         num++;
      }
      
      // Moves past the last arm. An odd order puts its final tank here, with the capacitor at x −
      // 50 and the inductor at x; an even order only adds a short wire.
      x += 50.0f;
      if ((order & 1) != 0)
      {
         display.add(new Component(x - 50.0f, 50.0f, SchematicElement.CAPACITOR_VERTICAL, "C" + num, -40.0f, 0.0f, -10.0f, -45.0f, 1));
         display.add(new Component(x, 125.0f, SchematicElement.INDUCTOR_VERTICAL, "L" + num, 20.0f, -50.0f, 20.0f, -75.0f));
         display.add(new Polyline(new float[] { x - 50.0f, x - 50.0f, x}, new float[] { 75.0f, 150.0f, 150.0f }));
         
         display.add(new Component(x - 50.0f, 0.0f, SchematicElement.GROUND));
         display.add(new Component(x, 0.0f, SchematicElement.GROUND));
         
         display.add(new Polyline(new float[] { x, x + 100.0f }, new float[] { 150.0f, 150.0f }));
         
         display.add(new Junction(x - 50.0f, 150.0f));
         display.add(new Junction(x, 150.0f));
      }
      else
      {
         display.add(new Polyline(new float[] { x - 50.0f, x }, new float[] { 150.0f, 150.0f }));
         // After the loop i equals end + 1, so index i − 2 is C(end), the last arm's parallel
         // capacitor. The junction is drawn only when that pair was drawn and meets the line
         // there.
         if (capValues[i - 2] > 0.0)
         {
            display.add(new Junction(x - 50.0f, 150.0f));
         }
      }
      
      return display;
   }
   
   /**
    * The balanced shunt drawing: each tank stands between the line at y = 150 and a mirrored line
    * at y = -150. Every arm, with its parallel pair, is drawn on both lines under the same labels,
    * and computeTable halves the arm impedance for this.
    */
   private ArrayList buildShuntBalancedLayout()
   {
      ArrayList display = new ArrayList();
      display.add(new TextLabel("I", 0.0f, -200.0f));
      display.add(new Polyline(new float[] { 0.0f, 100.0f }, new float[] { 150.0f, 150.0f }));
      display.add(new Polyline(new float[] { 0.0f, 100.0f }, new float[] { -150.0f, -150.0f }));
      
      // Shunt elements are numbered after the series branches
      int num = halfOrder();
      int end = num + num;
      num += num + 1;
      float x = 100.0f;
      int i;
      for (i = 1; i < end; i += 2)
      {
         float x2 = x + 50.0f;
         
         // The tank's capacitor and inductor, placed between the two lines.
         display.add(new Component(x, 25.0f, SchematicElement.CAPACITOR_VERTICAL, "C" + num, -45.0f, 0.0f, -10.0f, -45.0f, 1));
         display.add(new Component(x2, 50.0f, SchematicElement.INDUCTOR_VERTICAL, "L" + num, 25.0f, -50.0f, 20.0f, -75.0f));
         display.add(new Component(x + 75.0f, 150.0f, SchematicElement.INDUCTOR, "L" + i, 0.0f, 25.0f, 0.0f, -25.0f));
         display.add(new Component(x + 225.0f, 150.0f, SchematicElement.CAPACITOR, "C" + i, -45.0f, -25.0f, 40.0f, -50.0f, 1));
         // These are the lower-line copies of the arm, carrying the same labels.
         display.add(new Component(x + 75.0f, -150.0f, SchematicElement.INDUCTOR, "L" + i, 0.0f, -25.0f, 0.0f, 25.0f));
         display.add(new Component(x + 225.0f, -150.0f, SchematicElement.CAPACITOR, "C" + i, -45.0f, 10.0f, 40.0f, 35.0f, 1));
         
         // The parallel pair L(i+1), C(i+1) is drawn only when C(i+1) has a value
         if (capValues[i] > 0.0)
         {
            // Each case draws its parallel pair twice, once above the upper line and once mirrored
            // below the lower one.
            switch (ladderType)
            {
               case Type1:
                  display.add(new Component(x + 75.0f, 200.0f, SchematicElement.INDUCTOR, "L" + (i + 1), 0.0f, 25.0f, 40.0f, 20.0f));
                  display.add(new Component(x + 225.0f, 250.0f, SchematicElement.CAPACITOR, "C" + (i + 1), -40.0f, 10.0f, 30.0f, 10.0f));
                  display.add(new Component(x + 75.0f, -200.0f, SchematicElement.INDUCTOR, "L" + (i + 1), 0.0f, -25.0f, 40.0f, -25.0f));
                  display.add(new Component(x + 225.0f, -250.0f, SchematicElement.CAPACITOR, "C" + (i + 1), -40.0f, -25.0f, 30.0f, -25.0f));
                  
                  display.add(new Polyline(new float[] { x2, x2, x + 200.0f }, new float[] { 150.0f, 250.0f, 250.0f }));
                  display.add(new Polyline(new float[] { x2, x2, x + 200.0f }, new float[] { -150.0f, -250.0f, -250.0f }));
                  display.add(new Polyline(new float[] { x + 200.0f, x + 275.0f }, new float[] { 200.0f, 200.0f }));
                  display.add(new Polyline(new float[] { x + 200.0f, x + 275.0f }, new float[] { -200.0f, -200.0f }));
                  display.add(new Polyline(new float[] { x + 275.0f, x + 275.0f }, new float[] { 150.0f, 250.0f }));
                  display.add(new Polyline(new float[] { x + 275.0f, x + 275.0f }, new float[] { -150.0f, -250.0f }));

                  display.add(new Junction(x2, 200.0f));
                  display.add(new Junction(x + 275.0f, 200.0f));
                  display.add(new Junction(x2, -200.0f));
                  display.add(new Junction(x + 275.0f, -200.0f));
                  break;
               case Type2:
                  display.add(new Component(x + 150.0f, 200.0f, SchematicElement.INDUCTOR, "L" + (i + 1), 0.0f, 25.0f, 40.0f, 25.0f));
                  display.add(new Component(x + 75.0f, 250.0f, SchematicElement.CAPACITOR, "C" + (i + 1), -40.0f, 10.0f, 30.0f, 10.0f));
                  display.add(new Component(x + 150.0f, -200.0f, SchematicElement.INDUCTOR, "L" + (i + 1), 0.0f, -25.0f, 40.0f, -25.0f));
                  display.add(new Component(x + 75.0f, -250.0f, SchematicElement.CAPACITOR, "C" + (i + 1), -40.0f, -25.0f, 30.0f, -25.0f));
                  
                  display.add(new Polyline(new float[] { x2, x2 }, new float[] { 150.0f, 250.0f }));
                  display.add(new Polyline(new float[] { x + 125.0f, x + 125.0f, x + 200.0f, x + 200.0f }, new float[] { 200.0f, 175.0f, 175.0f, 150.0f }));
                  display.add(new Polyline(new float[] { x + 125.0f, x + 275.0f, x + 275.0f }, new float[] { 250.0f, 250.0f, 150.0f }));
                  
                  display.add(new Polyline(new float[] { x2, x2 }, new float[] { -150.0f, -250.0f }));
                  display.add(new Polyline(new float[] { x + 125.0f, x + 125.0f, x + 200.0f, x + 200.0f }, new float[] { -200.0f, -175.0f, -175.0f, -150.0f }));
                  display.add(new Polyline(new float[] { x + 125.0f, x + 275.0f, x + 275.0f }, new float[] { -250.0f, -250.0f, -150.0f }));
                  
                  display.add(new Junction(x + 200.0f, 150.0f));
                  display.add(new Junction(x + 275.0f, 200.0f));
                  display.add(new Junction(x + 200.0f, -150.0f));
                  display.add(new Junction(x + 275.0f, -200.0f));
                  break;
               case Type3:
                  display.add(new Component(x + 75.0f, 250.0f, SchematicElement.INDUCTOR, "L" + (i + 1), 0.0f, 25.0f, 40.0f, 25.0f));
                  display.add(new Component(x + 150.0f, 200.0f, SchematicElement.CAPACITOR, "C" + (i + 1), -40.0f, 10.0f, 30.0f, 10.0f));
                  display.add(new Component(x + 75.0f, -250.0f, SchematicElement.INDUCTOR, "L" + (i + 1), 0.0f, -25.0f, 40.0f, -25.0f));
                  display.add(new Component(x + 150.0f, -200.0f, SchematicElement.CAPACITOR, "C" + (i + 1), -40.0f, -25.0f, 30.0f, -25.0f));
                  
                  display.add(new Polyline(new float[] { x2, x2 }, new float[] { 150.0f, 250.0f }));
                  display.add(new Polyline(new float[] { x2, x + 125.0f }, new float[] { 200.0f, 200.0f }));
                  display.add(new Polyline(new float[] { x + 200.0f, x + 200.0f }, new float[] { 150.0f, 200.0f }));
                  display.add(new Polyline(new float[] { x + 200.0f, x + 275.0f, x + 275.0f }, new float[] { 250.0f, 250.0f, 150.0f }));
                  
                  display.add(new Polyline(new float[] { x2, x2 }, new float[] { -150.0f, -250.0f }));
                  display.add(new Polyline(new float[] { x2, x + 125.0f }, new float[] { -200.0f, -200.0f }));
                  display.add(new Polyline(new float[] { x + 200.0f, x + 200.0f }, new float[] { -150.0f, -200.0f }));
                  display.add(new Polyline(new float[] { x + 200.0f, x + 275.0f, x + 275.0f }, new float[] { -250.0f, -250.0f, -150.0f }));
                  
                  display.add(new Junction(x + 200.0f, 150.0f));
                  display.add(new Junction(x2, 200.0f));
                  display.add(new Junction(x + 200.0f, -150.0f));
                  display.add(new Junction(x2, -200.0f));
                  break;
               case Type4:
                  display.add(new Component(x + 150.0f, 225.0f, SchematicElement.INDUCTOR, "L" + (i + 1), 0.0f, -25.0f, 40.0f, -25.0f));
                  display.add(new Component(x + 75.0f, 225.0f, SchematicElement.CAPACITOR, "C" + (i + 1), -40.0f, 25.0f, 30.0f, 25.0f));
                  display.add(new Component(x + 150.0f, -225.0f, SchematicElement.INDUCTOR, "L" + (i + 1), 0.0f, 25.0f, 40.0f, 25.0f));
                  display.add(new Component(x + 75.0f, -225.0f, SchematicElement.CAPACITOR, "C" + (i + 1), -40.0f, -25.0f, 30.0f, -25.0f));
                  
                  display.add(new Polyline(new float[] { x2, x2 }, new float[] { 150.0f, 225.0f }));
                  display.add(new Polyline(new float[] { x + 125.0f, x + 125.0f, x + 200.0f, x + 200.0f }, new float[] { 225.0f, 175.0f, 175.0f, 150.0f }));
                  display.add(new Polyline(new float[] { x + 275.0f, x + 275.0f }, new float[] { 150.0f, 225.0f }));
                  display.add(new Polyline(new float[] { x2, x2 }, new float[] { -150.0f, -225.0f }));
                  display.add(new Polyline(new float[] { x + 125.0f, x + 125.0f, x + 200.0f, x + 200.0f }, new float[] { -225.0f, -175.0f, -175.0f, -150.0f }));
                  display.add(new Polyline(new float[] { x + 275.0f, x + 275.0f }, new float[] { -150.0f, -225.0f }));
                  
                  display.add(new Junction(x + 125.0f, 225.0f));
                  display.add(new Junction(x + 125.0f, -225.0f));
                  display.add(new Junction(x + 200.0f, 150.0f));
                  display.add(new Junction(x + 200.0f, -150.0f));

                  break;
            }
         }
         
         // Joins both tank columns to both lines, which puts the capacitor and the inductor in
         // parallel between them.
         display.add(new Polyline(new float[] { x, x, x2, x2 }, new float[] { 50.0f, 150.0f, 150.0f, 75.0f }));
         display.add(new Polyline(new float[] { x, x, x2, x2 }, new float[] { -25.0f, -150.0f, -150.0f, -75.0f }));
         
         display.add(new Junction(x, 150.0f));
         display.add(new Junction(x2, 150.0f));
         display.add(new Junction(x, -150.0f));
         display.add(new Junction(x2, -150.0f));
         
         x += 275.0f;
         num++;
      }
      
      if ((order & 1) != 0)
      {
         display.add(new Component(x, 25.0f, SchematicElement.CAPACITOR_VERTICAL, "C" + num, -40.0f, 0.0f, -10.0f, -45.0f, 1));
         display.add(new Component(x + 50.0f, 50.0f, SchematicElement.INDUCTOR_VERTICAL, "L" + num, 20.0f, -50.0f, 20.0f, -75.0f));
         
         display.add(new Polyline(new float[] { x, x, x + 50.0f, x + 50.0f }, new float[] { 50.0f, 150.0f, 150.0f, 75.0f }));
         display.add(new Polyline(new float[] { x + 50.0f, x + 150.0f }, new float[] { 150.0f, 150.0f }));
         
         display.add(new Polyline(new float[] { x, x, x + 50.0f, x + 50.0f }, new float[] { -25.0f, -150.0f, -150.0f, -75.0f }));
         display.add(new Polyline(new float[] { x + 50.0f, x + 150.0f }, new float[] { -150.0f, -150.0f }));
         
         display.add(new Junction(x, 150.0f));
         display.add(new Junction(x + 50.0f, 150.0f));
         display.add(new Junction(x, -150.0f));
         display.add(new Junction(x + 50.0f, -150.0f));
      }
      else
      {
         display.add(new Polyline(new float[] { x, x + 50.0f }, new float[] { 150.0f, 150.0f }));
         display.add(new Polyline(new float[] { x, x + 50.0f }, new float[] { -150.0f, -150.0f }));
         if (capValues[i - 2] > 0.0)
         {
            display.add(new Junction(x, 150.0f));
            display.add(new Junction(x, -150.0f));
         }
      }
      
      return display;
   }

   /**
    * The number of sections, order rounded down by half: 2 for order 5 and 3 for order 6.
    */
   private int halfOrder() { return order >>> 1; }

   /**
    * Only a negative or undefined (NaN) nominal fails. Zeros pass, which matches the layouts: they simply omit
    * elements whose value is not positive. Empty arrays return true, and null arrays throw.
    */
   private boolean allValuesPositive()
   {
      for (double cap : capNominal)
      {
         if (!(cap >= 0.0)) return false;
      }
      
      for (double ind : indNominal)
      {
         if (!(ind >= 0.0)) return false;
      }
      
      return true;
   }

   /**
    * Looks up a part by a label made of C or L and a 1-based number, returning its nominal and
    * rounded values with the same codes 4 and 7 that getPrimaryItems uses. A label with no number,
    * a non-numeric tail or a number past the array end gives null. The arrays must already be
    * sized by calculate.
    */
   @Override
   public final ComponentValue findNode(String node, boolean root)
   {
      if (node.startsWith("C"))
      {
         try
         {
            int i = Integer.parseInt(node.substring(1)) - 1;
            return i < capNominal.length ? new ComponentValue(this, node, 4, capNominal[i], capValues[i]) : null;
         }
         catch (NumberFormatException nfx) { return null; }
      }
      else if (node.startsWith("L"))
      {
         try
         {
            int i = Integer.parseInt(node.substring(1)) - 1;
            return i < indNominal.length ? new ComponentValue(this, node, 7, indNominal[i], indValues[i]) : null;
         }
         catch (NumberFormatException nfx) { return null; }
      }
      else
      {
         return null;
      }
   }

   /**
    * Lists every capacitor from C1 upward and then every inductor from L1 upward, in label order,
    * including parts whose value is zero.
    */
   @Override
   public final ArrayList getPrimaryItems(boolean root)
   {
      ArrayList ret = new ArrayList();
      
      // A single negative or NaN nominal replaces the whole list with one "I" row showing the
      // no-solution text.
      if (allValuesPositive())
      {
         for (int i = 0; i < capNominal.length; i++)
         {
            String label = Integer.toString(i + 1);
            ret.add(new ComponentValue(this, "C" + label, 4, capNominal[i], capValues[i]));
         }
         
         for (int i = 0; i < indNominal.length; i++)
         {
            String label = Integer.toString(i + 1);
            ret.add(new ComponentValue(this, "L" + label, 7, indNominal[i], indValues[i]));
         }
      }
      else
      {
         ret.add(new ComponentValue(this, "I", -49, TheApp.getStringById(R.string.SchNoSolution)));
      }
      
      return ret;
   }

   @Override
   public final float[][] getCurve() { return new float[][] { { 1.0f }, { 1.0f }, { 1.0f }, { 1.0f }, { 1.0f, 1.0f }, { 1.0f }, { 1.0f } }; }

   /**
    * Only an odd order gets the critical-Q row; it shows the value computeTable last stored,
    * formatted by UnitFormatter.
    */
   @Override
   public final ArrayList getSecondaryItems(boolean root)
   {
      ArrayList ret = new ArrayList();
      
      if ((order & 1) != 0)
      {
         ret.add(new InfoRow(TheApp.getStringById(R.string.FltCriticalQ), UnitFormatter.formatNumber(criticalQ)));
      }
      
      return ret;
   }
   
   /**
    * Each topology maps to its own builder. The builders read the rounded value arrays, so this
    * should run after computeTable.
    */
   @Override
   public final ArrayList getDisplayItems(boolean root)
   {
      switch (topology)
      {
         case SeriesSingleEnded: return buildSeriesSingleLayout();
         case SeriesBalanced: return buildSeriesBalancedLayout();
         case ShuntSingleEnded: return buildShuntSingleLayout();
         case ShuntBalanced: return buildShuntBalancedLayout();
         // None of the four current constants reaches this case.
         default: return buildDefaultLayout();
      }
   }

   @Override
   public void computeTable(double[] f, double[] w3, double[] w2)
   {
      // The elliptic lowpass prototype moved to the band, with ω normalized to the centre, 1 Ω and
      // b = B/f0: a series g becomes L = g/b in series with C = b/g, a shunt g the tank C = g/b
      // beside L = b/g. The series forms keep the prototype's series resonators (the labels after
      // 2*halfOrder()) between its shunt branches, each branch four parts in the ladder type's
      // form (see section); the shunt forms are the dual, shunt tanks between series arms.
      // Balanced forms put half of each series impedance in each line. At 1 MHz, 2 MHz, 1 dB,
      // 40 dB, order 5 and 50 Ω, series single-ended, type 1, L1..L7 = 1.601, 16.35, 4.767, 24.6,
      // 8.101, 9.359, 6.216 µH, each C resonating with its L at 1 MHz.
      double b = bandwidth / centerFrequency;
      // When series is true, the prototype's resonators sit in the main line and the sections
      // become shunt branches; when it is false the roles swap.
      boolean series = topology == Topology.SeriesSingleEnded || topology == Topology.SeriesBalanced;
      // Balanced forms split each impedance that sits in a line between the two lines, so those
      // parts get the factor 2 below.
      double rail = topology == Topology.SeriesBalanced || topology == Topology.ShuntBalanced ? 2.0 : 1.0;
      // Indices below end belong to the sections and the rest to the resonators.
      int end = halfOrder() + halfOrder();
      // Resonator k uses prototype[3·(k − end)], so for order 5 (end 4) indices k = 4, 5, 6 read
      // entries 0, 3 and 6.
      for (int k = end; k < indNominal.length; k++)
      {
         indNominal[k] = series ? prototype[3 * (k - end)] / b : b / prototype[3 * (k - end)];
         // Setting C to 1/L makes each resonator resonate at the normalized centre, ω = 1. For
         // example, b = 2 and g = 1 in a series form give L = 0.5 and C = 2.
         capNominal[k] = 1.0 / indNominal[k];
      }
      for (int k = 0; k < end; k += 2)
      {
         // Section k/2 gets prototype[3k/2+1] divided by b and b divided by prototype[3k/2+2], so
         // k = 0 reads entries 1 and 2, and k = 2 reads entries 4 and 5.
         section(ladderType.ordinal(), series, prototype[3 * k / 2 + 1] / b, b / prototype[3 * k / 2 + 2], indNominal, capNominal, k);
      }
      double w0 = 2.0 * Math.PI * centerFrequency;
      for (int i = 0; i < indNominal.length; i++)
      {
         // split is 1 for parts across the ladder and rail for parts in the line. With series
         // true, indices below end (the shunt branches) keep 1 and resonators take rail; with
         // series false it is the reverse.
         double split = (i < end) == series ? 1.0 : rail;
         // Denormalizes to termResistance and w0 while dividing the impedance of line parts by
         // split. Continuing b = 2, g = 1 at 50 Ω and 1 MHz (w0 ≈ 6.283e6) gives L ≈ 3.979 µH and
         // C ≈ 6.366 nF, still resonant at 1 MHz; a balanced form gives 1.989 µH and 12.73 nF per
         // line.
         indNominal[i] *= termResistance / w0 / split;
         capNominal[i] *= split / (termResistance * w0);
      }
      // Stored for getSecondaryItems; passing false selects the bandpass mapping inside criticalQ.
      criticalQ = criticalQ(order, ripple, attenuation, b, false);
      // Rounds the new nominals into the value arrays, which the layouts and the item lists read.
      computeResponse(f, w3, w2);
   }

   /**
    * The elliptic lowpass prototype (1 Ω, corner 1 rad/s at the geometric mean of the pass and stop
    * edges) that EllipticHighpassLc builds its ladder from, for the order, ripple and attenuation
    * of these inputs: per section the series inductance, the shunt branch's inductance and
    * capacitance, then the closing series inductance (0 for an even order, whose last branch is a
    * capacitance alone). Read back from its series single-ended ladder at 1 MHz and 1 Ω, where
    * every part is 1/(ω·g).
    */
   static double[] ladderPrototype(DataMap parms) throws AnalysisException
   {
      // Creates a fresh highpass design; of its inputs, only the ones set below are changed.
      EllipticHighpassLc highpass = new EllipticHighpassLc(0);
      DataMap inputs = highpass.getContext();
      // Copies ripple, attenuation and order from these inputs and leaves the highpass's other
      // inputs as its context gives them.
      for (String key : new String[] { "RdB", "A", "O" }) inputs.put(key, parms.get(key));
      ((Message) inputs.get("Z")).payload = "1";
      // calculate and then computeTable must both run before findNode on the highpass returns
      // values.
      highpass.calculate(inputs);
      highpass.computeTable(null, null, null);
      // For order 5, sections is 2 and the array has 7 entries; for order 6, sections is 3 and the
      // array has 10.
      int sections = (Integer) parms.getObject("O") / 2;
      double[] g = new double[3 * sections + 1];
      // For order 5, k = 0 through 6 read C3, C1, L1, C4, C2, L2 and C5 in turn.
      for (int k = 0; k < g.length; k++)
      {
         // Series C(sections + n + 1), then branch C(n + 1) and L(n + 1) of section n = k / 3.
         ComponentValue part = highpass.findNode(k % 3 == 0 ? "C" + (sections + k / 3 + 1) : (k % 3 == 1 ? "C" : "L") + (k / 3 + 1), false);
         // A missing part reads as 0. Otherwise the value is inverted through ω = 2π·1 MHz (the
         // 2.0e6·π factor), which turns a part of 1/(ω·g) back into g.
         g[k] = part == null ? 0.0 : 1.0 / (2.0e6 * Math.PI * part.secondaryValue);
      }
      return g;
   }

   /**
    * Writes one ladder section, parts i = j + 1 and i + 1, ω normalized to the centre and 1 Ω. As a
    * shunt branch of the series forms: type 1 is L(i)–C(i) in series with the tank L(i+1)‖C(i+1),
    * L(i) = k and L(i+1) = m, both pairs resonant at 1; type 2 L(i+1) in series with
    * C(i+1)‖(L(i)–C(i)); type 3 C(i+1) in series with L(i+1)‖(L(i)–C(i)); type 4 the two series
    * resonators L(i)–C(i) and L(i+1)–C(i+1) side by side, at the branch's two zeros. All four have
    * the same impedance. In the shunt forms the section is a series arm, the dual of that branch
    * (type 1: L(i)–C(i)‖L(i+1)‖C(i+1); 2: C(i+1)‖(L(i)–(C(i)‖L(i+1))); 3: L(i+1)‖((L(i)‖C(i+1))–C(i));
    * 4: (L(i)‖C(i+1))–(C(i)‖L(i+1))), each inductance there taking the value of a capacitance of the
    * branch and the other way round. A branch with k or m zero (the even order's last) is its tank
    * or its resonator alone, in type 1.
    */
   static void section(int type, boolean series, double k, double m, double[] l, double[] c, int j)
   {
      // n, u and v serve the type 2–4 forms, with v = √(u² − 1); for k = m = 1 they are n = 2, u =
      // 1.5 and v ≈ 1.118. With k zero these become infinite or NaN, but only the type 1 row is
      // then used.
      double n = k + m, u = 1.0 + m / k / 2.0, v = Math.sqrt(u * u - 1.0);
      // Each row holds L(i), C(i), L(i+1), C(i+1) at normalized ω = 1 and 1 Ω. For k = m = 1, row
      // 0 is all ones and row 1 is 4, 0.5, 1, 0.5. Row 3 is about 3.618, 0.7236, 1.382, 0.2764,
      // two resonators tuned to ω ≈ 0.618 and 1.618, whose product is 1.
      double[][] parts = {
         { k, 1.0 / k, m, 1.0 / m },
         { n * n / m, m / (k * n), k, 1.0 / n },
         { n * k / m, m / (n * n), n, 1.0 / k },
         { 2.0 * v * k / (v - u + 1.0), (v - u + 1.0) / (2.0 * v * k * (u - v)), 2.0 * v * k / (v + u - 1.0), (v + u - 1.0) / (2.0 * v * k * (u + v)) } };
      // form falls back to row 0 whenever k·m is not positive, which covers zero, negative and NaN
      // products.
      int form = k * m > 0.0 ? type : 0;
      double[] p = parts[form];
      // at maps each output slot to a row entry. It is the identity for the series forms, while
      // each shunt form uses its own permutation to swap inductances and capacitances; shunt form
      // 0 gives l[j] = 1/m, c[j] = m, l[j+1] = 1/k and c[j+1] = k.
      int[] at = series ? new int[] { 0, 1, 2, 3 } : new int[][] { { 3, 2, 1, 0 }, { 3, 0, 1, 2 }, { 1, 2, 3, 0 }, { 1, 2, 3, 0 } }[form];
      // Only slots j and j+1 are written; computeTable passes each even j below 2·halfOrder().
      l[j] = p[at[0]];
      c[j] = p[at[1]];
      l[j + 1] = p[at[2]];
      c[j + 1] = p[at[3]];
   }

   /**
    * The highest pole Q of the band filter for an odd order, whose prototype poles are those of
    * FreqScale.ellipticPrototype scaled by √k: a lowpass pole p gives the two poles
    * s + 1/s = 2h, h = b·p/2 for the bandpass and b/(2p) for the bandstop (ω normalized to the
    * centre). 0 for an even order, where the row is not shown.
    */
   static double criticalQ(int order, double ripple, double attenuation, double b, boolean bandstop)
   {
      // e is read as the loop uses it: e[1] and e[2] are the real and imaginary parts of the
      // complex poles, e[3][0] is the real pole, and e[5][0] is the factor whose square root
      // scales them all.
      double[][] e = FreqScale.ellipticPrototype(order, ripple, attenuation);
      double q = 0.0;
      // The loop runs once per complex pole and once more, at i = e[1].length, for the real pole.
      // For an even order the parity test ends it before the first pass, so q stays 0.
      for (int i = 0; i <= e[1].length && (order & 1) != 0; i++)
      {
         Complex p = (i < e[1].length ? new Complex(e[1][i], e[2][i]) : new Complex(e[3][0], 0.0)).scale(Math.sqrt(e[5][0]));
         // For example, with b = 2 and p = -0.5 + 0.5j, the bandpass mapping gives h = -0.5 + 0.5j
         // and d = h² − 1 = -1 − 0.5j.
         Complex h = bandstop ? new Complex(b / 2.0, 0.0).divide(p) : p.scale(b / 2.0);
         // s = h ± √(h² − 1): the two poles have the same Q, their product being 1, so the larger
         // one, free of cancellation, is taken.
         Complex d = new Complex(h).multiply(h).add(-1.0, 0.0);
         // t is the larger of the magnitudes of the real and imaginary parts of √d, found without
         // subtracting near-equal numbers; in the example t ≈ 1.029.
         double t = Math.sqrt((d.magnitude() + Math.abs(d.getReal())) / 2.0);
         // If Re d ≥ 0, t becomes the real part of the root. Otherwise t becomes its imaginary
         // part, with the sign of Im d. The example gives root ≈ 0.243 − 1.029j, whose square is
         // -1 − 0.5j.
         Complex root = d.getReal() >= 0.0 ? new Complex(t, d.getImaginary() / (2.0 * t)) : new Complex(Math.abs(d.getImaginary()) / (2.0 * t), Math.copySign(t, d.getImaginary()));
         // Flips root when its dot product with h is negative. In the example the product is about
         // -0.636, so root becomes -0.243 + 1.029j and the pole is about -0.743 + 1.529j. The
         // largest poleQuality over all poles is kept.
         q = Math.max(q, root.scale(root.getReal() * h.getReal() + root.getImaginary() * h.getImaginary() < 0.0 ? -1.0 : 1.0).add(h).poleQuality());
      }
      return q;
   }
   
   /**
    * Rounds each nominal into its matching value array, using the w3 table for capacitors and the
    * w2 table for inductors; calculate sets the array lengths.
    */
   @Override
   public final void computeResponse(double[] uHigh, double[] w3, double[] w2)
   {
      for (int i = 0; i < capValues.length; i++) capValues[i] = Solver.roundToSeries(capNominal[i], w3);
      for (int i = 0; i < indValues.length; i++) indValues[i] = Solver.roundToSeries(indNominal[i], w2);
   }
   
   @Override
   public final void calculate(DataMap parms) throws AnalysisException
   {
      // These assignments must precede the array sizing below, because halfOrder() reads order.
      // Frequencies are entered in MHz.
      centerFrequency = parms.getDouble("F") * 1.0e6;
      bandwidth = parms.getDouble("B") * 1.0e6;
      ripple = parms.getDouble("RdB");
      attenuation = parms.getDouble("A");
      order = (Integer) parms.getObject("O");
      termResistance = parms.getDouble("Z");
      topology = (Topology) parms.getObject("I");
      ladderType = (LadderType) parms.getObject("D");
      // Runs a full highpass design. If it throws, the fields above already hold the new inputs
      // while the arrays keep their earlier size and contents.
      prototype = ladderPrototype(parms);

      // Each array gets 2·halfOrder() section slots plus (order+1)/2 resonator slots: 7 for order
      // 5 and 9 for order 6. New arrays start at zero, and computeTable fills them.
      capNominal = new double[halfOrder() + order];
      indNominal = new double[halfOrder() + order];
      capValues = new double[capNominal.length];
      indValues = new double[indNominal.length];
   }
}
