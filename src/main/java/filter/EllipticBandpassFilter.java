package filter;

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
import schematic.Component;
import schematic.Junction;
import schematic.Polyline;
import schematic.SchematicElement;
import schematic.TextLabel;

final class EllipticBandpassFilter extends CircuitComponent implements Serializable {
   private double centerFrequency;
   private double bandwidth;
   private double ripple;
   private double attenuation;
   private int order;
   private double termResistance;
   private Topology topology;
   private LadderType ladderType;
   private double criticalQ;
   
   private double[] capNominal;
   private double[] capValues;
   private double[] indNominal;
   private double[] indValues;
   
   /**
    * The four value arrays stay null until calculate() runs. findNode, getNodes and the topology
    * layouts all index them and must not run earlier.
    */
   EllipticBandpassFilter(int type)
   {
      super(FilterTopology2.BandpassEllipticLC, type);
      
      centerFrequency = bandwidth = ripple = attenuation = 0.0;
      order = 0;
      termResistance = 0.0;
      topology = Topology.SeriesSingleEnded;
      ladderType = LadderType.Type1;
      
      AbstractMap context = getContext();
      context.put("F", new Message(3, R.string.FltInCenterFreqM, "1", 1.0e-6, 10000.0));
      context.put("B", new Message(3, R.string.FltInPassM, "2", 3.3333333333333334e-8, 100000.0));
      context.put("RdB", new Message(3, R.string.FltInRipple, "1", 1.0e-3, 3.0));
      context.put("A", new Message(3, R.string.FltInAttEll, "40", 3.0, 200.0));
      // The order list offers 3 through 11, with 5 as the default entry.
      context.put("O", new Message(5, R.string.FltInOrder, Integer.valueOf(5), new Integer[] { 3, 4, 5, 6, 7, 8, 9, 10, 11 }));
      context.put("D", new Message(5, R.string.FltInDipole, ladderType, LadderType.values()));
      context.put("Z", new Message(3, R.string.FltInRsrcRterm, "50", 1.0, 1000000.0));
      context.put("I", new Message(5, R.string.ImpMatchInImplementation, topology, Topology.values()));
   }
   
   private enum Topology
   { 
      SeriesSingleEnded    (R.string.FltInSeriesSE),
      ShuntSingleEnded     (R.string.FltInShuntSE),
      SeriesBalanced       (R.string.FltInSeriesBal),
      ShuntBalanced        (R.string.FltInShuntBal);
      
      private final String toString;
      
      /**
       * The label is looked up once, when the enum is initialised, and toString() returns it
       * afterwards.
       */
      Topology(int ID) { toString = TheApp.getStringById(ID); }
      
      @Override
      public final String toString() { return toString; }
   }
   
   private enum LadderType
   {       
      Type1    ("1"),
      Type2    ("2"),
      Type3    ("3"),
      Type4    ("4");

      private final String toString;
      
      /**
       * These labels are the only text shown for the ladder choice.
       */
      LadderType(String str) { toString = str; }
      
      @Override
      public final String toString() { return toString; }      
   }
   
   /**
    * This drawing, with labels L1 to L7 and C1 to C7, reads no field. It can therefore be built
    * before calculate() has run, unlike the per-topology layouts.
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
   
   private ArrayList buildSeriesSingleLayout()
   {
      ArrayList display = new ArrayList();
      display.add(new TextLabel("I", 0.0f, -75.0f));
      display.add(new Polyline(new float[] { 0.0f, 50.0f }, new float[] { 150.0f, 150.0f }));
      
      // Series resonators are numbered after the shunt branches
      int num = 1;
      int end = halfOrder();
      float x = 75.0f;
      // The first resonator label is 2*halfOrder() + 1, placed after every ladder pair. For order
      // 5 this gives i = 5.
      int i = end + num + end;
      // `order + 1 >>> 1` parses as (order + 1) >>> 1, which is ceil(order / 2) resonators. For
      // order 5, end = 5 + 3 = 8, so L5/C5 through L7/C7 are drawn.
      end = i + (order + 1 >>> 1);
      for ( ; i < end; i++)
      {
         display.add(new Component(x, 150.0f, SchematicElement.INDUCTOR, "L" + i, 0.0f, 25.0f, 0.0f, -25.0f));
         display.add(new Component(x + 150.0f, 150.0f, SchematicElement.CAPACITOR, "C" + i, -40.0f, 10.0f, 30.0f, 10.0f));
         
         // Resonators sit 275 units apart, the same pitch as the ladder sections. Sections start
         // at x = 275, so each falls between two series resonators.
         x += 275.0f;
      }
      
      // Ladder pairs advance in steps of two. Pair i holds L(i), C(i) and the shunt pair L(i+1),
      // C(i+1). For order 5, i runs 1 and 3, with sections at x = 275 and 550.
      end = halfOrder() + halfOrder();
      x = 275.0f;
      for (i = 1; i <= end; i += 2)
      {
         float x2 = x + 50.0f;
         
         // indValues is 0-based, so indValues[i - 1] is L(i). Zero counts as no value, just like a
         // negative entry.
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
            // The ladder type decides where L(i) and C(i) are drawn around the shunt pair. Type4
            // draws them as a second grounded vertical pair at x instead of a horizontal branch.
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
         
         display.add(new Junction(x2, 150.0f));
         
         x += 275.0f;
      }
      
      Polyline w3;
      // x has already moved one section past the last ladder pair. With even order, the output
      // wire starts at that pair's node x - 225, which is its x2. With odd order, it starts after
      // the extra series resonator.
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
   
   private ArrayList buildSeriesBalancedLayout()
   {
      ArrayList display = new ArrayList();
      // The balanced layouts repeat the single-ended drawing on a second line at y = -150. The
      // mirrored copy reuses the same labels, so both copies show one value.
      display.add(new TextLabel("I", 0.0f, -200.0f));
      display.add(new Polyline(new float[] { 0.0f, 50.0f }, new float[] { 150.0f, 150.0f }));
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
         display.add(new Component(x, -150.0f, SchematicElement.INDUCTOR, "L" + i, 0.0f, 25.0f, 0.0f, -25.0f));
         display.add(new Component(x + 150.0f, -150.0f, SchematicElement.CAPACITOR, "C" + i, -40.0f, -25.0f, 30.0f, -25.0f));
         
         x += 275.0f;
      }
      
      end = halfOrder() + halfOrder();
      x = 275.0f;
      
      for (i = 1; i <= end; i += 2)
      {
         float x2 = x + 50.0f;
         
         // This uses the same L(i) test as the single-ended series layout. Both lines get
         // junctions because the shunt pair spans them.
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
         
         display.add(new Junction(x2, 150.0f));
         display.add(new Junction(x2, -150.0f));
         
         x += 275.0f;
      }
      
      // This uses the same tail rule as the single-ended series layout, drawn once for each line.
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
   
   private ArrayList buildShuntSingleLayout()
   {
      ArrayList display = new ArrayList();
      display.add(new TextLabel("I", 0.0f, -75.0f));
      display.add(new Polyline(new float[] { 0.0f, 100.0f }, new float[] { 150.0f, 150.0f }));
      
      // Shunt elements are numbered after the series branches
      int num = halfOrder();
      // Here end = 2*halfOrder(), and num becomes 2*halfOrder() + 1, the first shunt resonator
      // label. For order 5, end = 4 and num = 5.
      int end = num + num;
      num += num + 1;
      float x = 100.0f;
      int i;
      // One section per ladder pair (i = 1, 3, ...), with num advancing alongside. For order 5
      // this draws C5/L5 and C6/L6, and the odd-order tail adds C7/L7.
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
         
         // This wire joins the shunt capacitor's top at y = 75 to the line, then runs across to
         // the shunt inductor's node at x2.
         display.add(new Polyline(new float[] { x, x, x2 }, new float[] { 75.0f, 150.0f, 150.0f }));
         display.add(new Junction(x, 150.0f));
         display.add(new Junction(x2, 150.0f));
         
         x += 275.0f;
         num++;
      }
      
      // The extra 50 units put x - 50 at the last section's right end (its x + 275), where its
      // series capacitor and any parallel branch meet the line.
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
         // After the loop, i is end + 1, so capValues[i - 2] is C(end), the last pair's parallel
         // capacitor (order 6: i = 7, capValues[5] = C6). The junction marks where that branch
         // rejoins the line, so no junction is drawn when the branch is absent.
         if (capValues[i - 2] > 0.0)
         {
            display.add(new Junction(x - 50.0f, 150.0f));
         }
      }
      
      return display;
   }
   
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
         
         display.add(new Component(x, 25.0f, SchematicElement.CAPACITOR_VERTICAL, "C" + num, -45.0f, 0.0f, -10.0f, -45.0f, 1));
         display.add(new Component(x2, 50.0f, SchematicElement.INDUCTOR_VERTICAL, "L" + num, 25.0f, -50.0f, 20.0f, -75.0f));
         display.add(new Component(x + 75.0f, 150.0f, SchematicElement.INDUCTOR, "L" + i, 0.0f, 25.0f, 0.0f, -25.0f));
         display.add(new Component(x + 225.0f, 150.0f, SchematicElement.CAPACITOR, "C" + i, -45.0f, -25.0f, 40.0f, -50.0f, 1));
         display.add(new Component(x + 75.0f, -150.0f, SchematicElement.INDUCTOR, "L" + i, 0.0f, -25.0f, 0.0f, 25.0f));
         display.add(new Component(x + 225.0f, -150.0f, SchematicElement.CAPACITOR, "C" + i, -45.0f, 10.0f, 40.0f, 35.0f, 1));
         
         // The parallel pair L(i+1), C(i+1) is drawn only when C(i+1) has a value
         if (capValues[i] > 0.0)
         {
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
         
         // This wire joins both shunt elements to the upper line. The next polyline does the same
         // for the lower line.
         display.add(new Polyline(new float[] { x, x, x2, x2 }, new float[] { 50.0f, 150.0f, 150.0f, 75.0f }));
         display.add(new Polyline(new float[] { x, x, x2, x2 }, new float[] { -25.0f, -150.0f, -150.0f, -75.0f }));
         
         display.add(new Junction(x, 150.0f));
         display.add(new Junction(x2, 150.0f));
         display.add(new Junction(x, -150.0f));
         display.add(new Junction(x2, -150.0f));
         
         x += 275.0f;
         num++;
      }
      
      // x is not advanced by 50 here, unlike the single-ended shunt layout, so the tail starts
      // directly at the last section's right end (previous x + 275).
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
         // The same index rule as the single-ended shunt layout applies: capValues[i - 2] is the
         // last pair's parallel capacitor, and both mirrored junctions depend on it.
         if (capValues[i - 2] > 0.0)
         {
            display.add(new Junction(x, 150.0f));
            display.add(new Junction(x, -150.0f));
         }
      }
      
      return display;
   }

   /**
    * This is floor(order / 2) for non-negative order: 5 gives 2 and 6 gives 3.
    */
   private int halfOrder() { return order >>> 1; }

   /**
    * Only a negative nominal fails. Zeros pass, which matches the layouts: they simply omit
    * elements whose value is not positive. Empty arrays return true, and null arrays throw.
    */
   private boolean allValuesPositive()
   {
      for (double cap : capNominal)
      {
         if (cap < 0.0) return false;
      }
      
      for (double ind : indNominal)
      {
         if (ind < 0.0) return false;
      }
      
      return true;
   }

   @Override
   public final ComponentValue findNode(String node, boolean root)
   {
      // Only names starting with C or L resolve; any other name returns null.
      if (node.startsWith("C"))
      {
         try
         {
            // Node names are a letter plus a 1-based index, so "C3" reads entry 2. A suffix that
            // is not an integer gives null, as does an index at or beyond the array length.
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

   @Override
   public final ArrayList getPrimaryItems(boolean root)
   {
      ArrayList ret = new ArrayList();
      
      // A single negative nominal replaces the whole list with one "I" row showing the no-solution
      // text.
      if (allValuesPositive())
      {
         // Capacitors C1..Cn are listed before inductors L1..Ln. They use the same 1-based labels
         // that findNode parses.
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

   @Override
   public final ArrayList getSecondaryItems(boolean root)
   {
      ArrayList ret = new ArrayList();
      
      // The critical-Q row appears only for odd order. For even order, the list stays empty.
      if ((order & 1) != 0)
      {
         ret.add(new InfoRow(TheApp.getStringById(R.string.FltCriticalQ), UnitFormatter.formatNumber(criticalQ)));
      }
      
      return ret;
   }
   
   @Override
   public final ArrayList getDisplayItems(boolean root)
   {
      // The default branch is reached by none of the four current Topology constants. It falls
      // back to the fixed drawing.
      switch (topology)
      {
         case SeriesSingleEnded: return buildSeriesSingleLayout();
         case SeriesBalanced: return buildSeriesBalancedLayout();
         case ShuntSingleEnded: return buildShuntSingleLayout();
         case ShuntBalanced: return buildShuntBalancedLayout();
         default: return buildDefaultLayout();
      }
   }

   @Override
   public void computeTable(double[] f, double[] w3, double[] w2)
   {
      double[] indVal = indValues;
      double[] indNom = indNominal;
      // Each constant goes into both the nominal and the value array, so values equal nominals
      // until computeResponse rounds them. Indices 0 through 6 are written, so both arrays need at
      // least 7 entries. calculate() sets order 5, which gives exactly 7.
      indVal[0] = indNom[0] = 1.601e-6;
      indVal[1] = indNom[1] = 1.635e-5;
      indVal[2] = indNom[2] = 4.767e-6;
      indVal[3] = indNom[3] = 2.46e-5;
      indVal[4] = indNom[4] = 8.101e-6;
      indVal[5] = indNom[5] = 9.359e-6;
      indVal[6] = indNom[6] = 6.216e-6;

      double[] capVal = capValues;
      double[] capNom = capNominal;
      capVal[0] = capNom[0] = 3.166e-8 / 2;
      capVal[1] = capNom[1] = 1.549e-9;
      capVal[2] = capNom[2] = 1.0626e-8 / 2;
      capVal[3] = capNom[3] = 1.03e-9;
      capVal[4] = capNom[4] = 6.254e-9 / 2;
      capVal[5] = capNom[5] = 2.707e-9;
      capVal[6] = capNom[6] = 4.075e-9;
   }
   
   @Override
   public final void computeResponse(double[] uHigh, double[] w3, double[] w2)
   {
      // Only the nominal arrays are read, so this must run after they are filled. Capacitors are
      // rounded against w3 and inductors against w2, index by index.
      for (int i = 0; i < capValues.length; i++) capValues[i] = Solver.roundToSeries(capNominal[i], w3);
      for (int i = 0; i < indValues.length; i++) indValues[i] = Solver.roundToSeries(indNominal[i], w2);
   }
   
   @Override
   public final void calculate(DataMap parms)
   {
      // These assignments must precede the array sizing below, because halfOrder() reads order.
      centerFrequency = 1.0e6;
      bandwidth = 2.0e6;
      ripple = 1.0;
      attenuation = 40.0;
      order = 5;
      termResistance = 50.0;
      topology = Topology.SeriesSingleEnded;
      ladderType = LadderType.Type1;

      // Both arrays hold halfOrder() + order entries, so order must be set first. For order 5 that
      // is 2 + 5 = 7. The layouts use labels 1 to 2*halfOrder() for the ladder pairs and the rest
      // for the resonators, so the highest label drawn equals this length.
      capNominal = new double[halfOrder() + order];
      indNominal = new double[halfOrder() + order];
      // The value arrays match the nominal lengths. computeResponse and findNode pair index i
      // across both arrays.
      capValues = new double[capNominal.length];
      indValues = new double[indNominal.length];
   }
}
