/*
 * Sizes an LC band-stop ladder placed between a source resistance and a load resistance, and draws
 * it in one of four arrangements. The constructor registers the input fields. calculate copies the
 * entered values into fields and allocates four arrays of length order. computeTable then turns a
 * lowpass prototype from FreqScale.ladder into nominal C and L values for each section and hands
 * over to computeResponse, which rounds them with the supplied factor tables. findNode and
 * getPrimaryItems read both the nominal and the rounded arrays, so calculate and computeTable must
 * have run first; getDisplayItems draws the ladder for the chosen topology, using L and C names
 * that match those items.
 */
package filter;

import calc2.CircuitComponent;
import calc2.ComponentValue;
import calc2.DataMap;
import calc2.Message;
import calc2.Solver;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import schematic.Component;
import schematic.Junction;
import schematic.Polyline;
import schematic.SchematicElement;
import schematic.TextLabel;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;

/**
 * State is filled in two stages: inputs by calculate and component values by computeTable. Until
 * calculate runs, the four arrays are null.
 */
final class BandstopLcFilter extends CircuitComponent implements Serializable
{
     /**
      * In Hz; computeTable uses it only through w0 = 2*pi*F, which sets the resonance of every L/C
      * pair.
      */
     private double centerFrequency = 0.0;
     private double bandwidth = 0.0;
     /**
      * Stored from the RdB field and passed unchanged to FreqScale.ladder.
      */
     private double spare = 0.0;
     private double loadResistance = 0.0;
     /**
      * Zero is handled: computeTable then takes loadResistance as the impedance level and skips
      * the end swap.
      */
     private double sourceResistance = 0.0;
     /**
      * Set by calculate from the O choice (1 to 10); it is the length of all four arrays and the
      * number of ladder sections.
      */
     private int order = 0;
     private ApproximationType approximation = ApproximationType.Butterworth;
     private Topology topology = Topology.SeriesSingleEnded;
     /**
      * Rounded values, indexed like the nominal arrays: index i holds part number i+1, so C3 lives
      * at index 2.
      */
     private double[] capacitances;
     private double[] inductances;
     /**
      * Exact values from computeTable, kept alongside the rounded ones. They are null until
      * calculate runs and are reallocated on each calculate call.
      */
     private double[] nominalCapacitances;
     private double[] nominalInductances;

     BandstopLcFilter(int variant)
     {
          super(BandstopFilterType.BandstopLC, variant);

          // Every key put here is read back in calculate under the same name, so renaming a key
          // needs the matching change there.
          AbstractMap map = getContext();

          map.put("F", new Message(3, R.string.FltInCenterFreqM, "1", 1e-6, 10e3));
          map.put("B", new Message(3, R.string.FltInBandstopM, "2", 1 / 30e6, 100e3));
          map.put("RdB", new Message(3, R.string.FltInRipple, "1", 0.001, 3.0));
          // The offered orders are Integer objects, which calculate's cast of O relies on.
          map.put("O", new Message(5, R.string.FltInOrder, 5, new Integer[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 }));

          ApproximationType[] approximations = ApproximationType.values();
          // The current field value, Butterworth at construction, is passed as the initial choice;
          // the options are every ApproximationType in declaration order.
          map.put("R", new Message(5, R.string.ImpMatchInType, approximation, approximations));

          map.put("S", new Message(3, R.string.FltInRsrcRterm, "50", 0.0, 1e6));
          map.put("T", new Message(3, R.string.FltInRterm, "50", 1.0, 1e6));

          Topology[] topologies = Topology.values();
          // The chosen topology decides both the element formulas in computeTable and the drawing
          // in getDisplayItems.
          map.put("I", new Message(5, R.string.ImpMatchInImplementation, topology, topologies));
     }

     /**
      * Constant order is the order of the choice list the constructor builds through values().
      */
     private enum Topology
     {
          SeriesSingleEnded(R.string.FltInSeriesSE),
               ShuntSingleEnded(R.string.FltInShuntSE),
               SeriesBalanced(R.string.FltInSeriesBal),
               ShuntBalanced(R.string.FltInShuntBal);

          private final String label;

          Topology(int strId)
          {
               label = TheApp.getStringById(strId);
          }

          @Override
          public final String toString()
          {
               return label;
          }
     }

     @Override
     public final ComponentValue findNode(String nodeName, boolean worstCase)
     {
          // Names are a letter plus a 1-based number: "C3" parses to index 2 and yields the
          // nominal and rounded third capacitor. A suffix that is not a number (including "C"
          // alone), a number above order, or any other first letter ends with null.
          if (nodeName.startsWith("C"))
          {
               try
               {
                    int index = Integer.parseInt(nodeName.substring(1)) - 1;
                    if (index < nominalCapacitances.length)
                    {
                         // Uses the same codes as getPrimaryItems: 4 with capacitors, 7 with
                         // inductors.
                         return new ComponentValue(this, nodeName, 4,
                              nominalCapacitances[index], capacitances[index]);
                    }
               }
               catch (NumberFormatException ex)
               {
               }
          }
          else if (nodeName.startsWith("L"))
          {
               try
               {
                    int index = Integer.parseInt(nodeName.substring(1)) - 1;
                    if (index < nominalInductances.length)
                    {
                         return new ComponentValue(this, nodeName, 7,
                              nominalInductances[index], inductances[index]);
                    }
               }
               catch (NumberFormatException ex)
               {
               }
          }

          return null;
     }

     @Override
     public final ArrayList getPrimaryItems(boolean worstCase)
     {
          // Lists all capacitors first, then all inductors, each with its nominal and rounded
          // value; order 3 gives C1, C2, C3, L1, L2, L3.
          ArrayList parts = new ArrayList();

          // A single non-positive nominal value, such as one produced by a negative prototype
          // coefficient, replaces the whole list with one no-solution entry.
          if (hasPositiveValues())
          {
               for (int i = 0; i < nominalCapacitances.length; i++)
               {
                    String c = Integer.toString(i + 1);
                    parts.add(new ComponentValue(this, "C" + c, 4,
                         nominalCapacitances[i], capacitances[i]));
               }

               for (int i = 0; i < nominalInductances.length; i++)
               {
                    String c = Integer.toString(i + 1);
                    parts.add(new ComponentValue(this, "L" + c, 7,
                         nominalInductances[i], inductances[i]));
               }
          }
          else
          {
               String s = TheApp.getStringById(R.string.SchNoSolution);
               parts.add(new ComponentValue(this, "I", -49, s));
          }

          return parts;
     }

     private boolean hasPositiveValues()
     {
          // Stops at the first zero or negative entry in either array; empty arrays give true.
          for (double value : nominalCapacitances)
          {
               if (value <= 0)
               {
                    return false;
               }
          }

          for (double value : nominalInductances)
          {
               if (value <= 0)
               {
                    return false;
               }
          }

          return true;
     }

     @Override
     public final float[][] getCurve()
     {
          // A fixed set of seven rows, all ones, where the sixth row has two entries; nothing here
          // depends on the computed values.
          return new float[][] { { 1 }, { 1 }, { 1 }, { 1 }, { 1 }, { 1, 1 }, { 1 } };
     }

     /**
      * The lowpass prototype (FreqScale.ladder) moved to the stop band: a series g
      * becomes C = 1/(g*R*2*pi*B) beside L = 1/(w0^2*C), a shunt g becomes L = R/(g*2*pi*B) in
      * series with C = 1/(w0^2*L). A shunt first ladder is the dual of the series first one with
      * the ends swapped; balanced ladders split each series pair over both rails. Butterworth 5
      * at 1 MHz, 2 MHz wide, 50 ohm gives L1 = 9.836 uH, C1 = 2.575 nF, L2 = 2.459 uH,
      * C2 = 10.3 nF, L3 = 31.83 uH, C3 = 795.8 pF.
      */
     @Override
     public void computeTable(double[] invertedLoss, double[] capacitorFactors, double[] inductorFactors)
     {
          // Series topologies start the ladder with a series arm and shunt topologies with a shunt
          // arm. Balanced ones differ from single-ended only in the capacitor factor below and in
          // the drawing.
          final boolean seriesFirst = topology == Topology.SeriesSingleEnded || topology == Topology.SeriesBalanced;
          final boolean balanced = topology == Topology.SeriesBalanced || topology == Topology.ShuntBalanced;
          // Source and load are swapped for the prototype only in a shunt-first ladder with a
          // non-zero source; with a zero source the given order is kept.
          final double[] g = seriesFirst || sourceResistance == 0.0
                    ? FreqScale.ladder(approximation, order, spare, sourceResistance, loadResistance)
                    : FreqScale.ladder(approximation, order, spare, loadResistance, sourceResistance);
          // Impedance level for scaling: the source when it is positive, otherwise the load. S =
          // 50 gives r0 = 50; S = 0 with T = 75 gives r0 = 75.
          final double r0 = sourceResistance > 0.0 ? sourceResistance : loadResistance;
          // Both frequencies are in rad/s; calculate has already converted the entered MHz to Hz.
          final double w0 = 2 * Math.PI * centerFrequency, wb = 2 * Math.PI * bandwidth;
          // g is indexed up to order-1, so it must hold at least order coefficients; the arrays
          // from calculate have exactly order slots.
          for (int i = 0; i < order; i++)
          {
               // Chooses the arm type by parity. Series-first gives i=0 true==true, a series arm,
               // then i=1 false==true, a shunt arm. Shunt-first flips this, so i=0 is a shunt arm
               // and i=1 a series arm.
               if ((i % 2 == 0) == seriesFirst)
               {
                    // Series arm. With g = 1, r0 = 50 and B = 2 MHz, wb = 1.2566e7 and C =
                    // 1/(50*1.2566e7) = 1.592 nF, doubled to 3.183 nF when balanced. At a 1 MHz
                    // centre, L = 1/(3.948e13*1.592e-9) = 15.92 uH, so the pair resonates at F.
                    nominalCapacitances[i] = (balanced ? 2.0 : 1.0) / (g[i] * r0 * wb);
                    nominalInductances[i] = 1 / (w0 * w0 * nominalCapacitances[i]);
               }
               else
               {
                    // Shunt arm, which balancing does not change. With the same numbers, L =
                    // 50/(1*1.2566e7) = 3.979 uH and C = 1/(3.948e13*3.979e-6) = 6.366 nF.
                    nominalInductances[i] = r0 / (g[i] * wb);
                    nominalCapacitances[i] = 1 / (w0 * w0 * nominalInductances[i]);
               }
          }
          // Rounding runs last, so the rounded arrays follow the nominal values just computed.
          computeResponse(invertedLoss, capacitorFactors, inductorFactors);
     }

     @Override
     public final void computeResponse(double[] invertedLoss, double[] capacitorFactors, double[] inductorFactors)
     {
          // Only the rounded arrays change and the nominal values stay, so this can run again with
          // other factor tables without recomputing the ladder. Each entry comes from
          // Solver.roundToSeries on the matching nominal value: capacitorFactors for capacitors,
          // inductorFactors for inductors.
          for (int i = 0; i < capacitances.length; i++)
          {
               capacitances[i] = Solver.roundToSeries(nominalCapacitances[i], capacitorFactors);
          }

          for (int i = 0; i < inductances.length; i++)
          {
               inductances[i] = Solver.roundToSeries(nominalInductances[i], inductorFactors);
          }
     }

     @Override
     public final ArrayList getDisplayItems(boolean useMeasuredValues)
     {
          // Picks one of four instance layouts built from order; the default branch returns the
          // static order-5 drawing.
          switch (topology)
          {
               case SeriesSingleEnded:
                    return getSeriesSingleEndedLayout();
               case SeriesBalanced:
                    return getSeriesBalancedLayout();
               case ShuntSingleEnded:
                    return getShuntSingleEndedLayout();
               case ShuntBalanced:
                    return getShuntBalancedLayout();
               default:
                    return getDefaultLayout();
          }
     }

     /**
      * Static and free of instance state: a fixed order-5 series single-ended ladder with Rs and
      * Rt, which BandstopLC returns from getComponents without needing a model.
      */
     static ArrayList getDefaultLayout()
     {
          ArrayList items = new ArrayList();
          // Uses the same grid as the instance layouts: series line at y 150, capacitor row at
          // 225, grounds at -75, shunt arms at x 200 and 350.
          items.add(new Component(50, 0, SchematicElement.RESISTOR_VERTICAL,
               "Rs",
               20, -20,
               20, -20));

          items.add(new Component(500, 0, SchematicElement.RESISTOR_VERTICAL,
               "Rt",
               20, -20,
               20, -20));

          //inductors
          items.add(new Component(75, 150, SchematicElement.INDUCTOR, "L1",
               0, 20,
               0, 20));

          items.add(new Component(200, 125, SchematicElement.INDUCTOR_VERTICAL, "L2",
               25, -50,
               25, -50));

          items.add(new Component(225, 150, SchematicElement.INDUCTOR, "L3",
               0, 20,
               0, 20));

          items.add(new Component(350, 125, SchematicElement.INDUCTOR_VERTICAL, "L4",
               25, -50,
               25, -50));

          items.add(new Component(375, 150, SchematicElement.INDUCTOR, "L5",
               0, 20,
               0, 20));

          //capacitors
          items.add(new Component(75, 225, SchematicElement.CAPACITOR, "C1",
               0, 30,
               0, 30));

          items.add(new Component(200, -25, SchematicElement.CAPACITOR_VERTICAL, "C2",
               10, 0,
               10, 0));

          items.add(new Component(225, 225, SchematicElement.CAPACITOR, "C3",
               0, 30,
               0, 30));

          items.add(new Component(350, -25, SchematicElement.CAPACITOR_VERTICAL, "C4",
               10, 0,
               10, 0));

          items.add(new Component(375, 225, SchematicElement.CAPACITOR, "C5",
               0, 30,
               0, 30));

          //ground nodes
          items.add(new Component(50, -75, SchematicElement.GROUND));
          items.add(new Component(200, -75, SchematicElement.GROUND));
          items.add(new Component(350, -75, SchematicElement.GROUND));
          items.add(new Component(500, -75, SchematicElement.GROUND));

          //wires
          items.add(new Polyline(new float[] { 50, 50 }, new float[] { 25, 225 }));

          items.add(new Polyline(new float[] { 425, 500, 500 }, new float[] { 225, 225, 25 }));

          items.add(new Polyline(new float[] { 125, 200, 200 }, new float[] { 225, 225, 150 }));

          items.add(new Polyline(new float[] { 275, 350, 350 }, new float[] { 225, 225, 150 }));

          //junctions
          items.add(new Junction(50, 150));

          items.add(new Junction(200, 150));
          items.add(new Junction(200, 225));

          items.add(new Junction(350, 150));
          items.add(new Junction(350, 225));

          items.add(new Junction(500, 150));

          return items;
     }

     private ArrayList getSeriesSingleEndedLayout()
     {
          // vpitch 75 sets the rows: series inductors at y 150, their parallel capacitors at 225,
          // and shunt arms hanging below 150 to ground at -75.
          float vpitch = 75;

          ArrayList list = new ArrayList();

          //source signal indicator
          list.add(new TextLabel("I", 0, -150));

          //primary L1 to source
          list.add(new Polyline(new float[] { 0, 50, 50 },
               new float[] { vpitch * 2, vpitch * 2, vpitch * 3 }));

          //all series L and C
          float x = vpitch;

          // Odd-numbered parts form parallel LC tanks in the series line at x = 75, 225, 375 and
          // so on; order 5 places L1/C1, L3/C3 and L5/C5 and leaves x at 525.
          for (int i = 1; i <= order; i += 2)
          {
               //Llow
               list.add(new Component(x, vpitch * 2, SchematicElement.INDUCTOR,
                    "L" + i,
                    0, 20,
                    0, -25));

               //Clow
               list.add(new Component(x, vpitch * 3, SchematicElement.CAPACITOR,
                    "C" + i,
                    0, 30,
                    30, 10));

               //Lhigh to Chigh
               list.add(new Polyline(new float[] { x + 50, x + 125, x + 125 },
                    new float[] { 225, 225, 150 }));

               //L-to-C tab
               if (i > 1)
               {
                    // Later tanks get the dot on the capacitor row at x-25, the corner where the
                    // previous tank's return wire turns up to the series line.
                    list.add(new Junction(x - 25, vpitch * 3));
               }
               else
               {
                    // The first tank's dot sits at (50,150), where the source wire bends down to
                    // the capacitor row.
                    list.add(new Junction(x - 25, vpitch * 2));
               }

               x += vpitch * 2;
          }

          //first parallel inductor
          x = 200;

          // Even-numbered parts are shunt arms, L above C to ground, at x = 200, 350 and so on;
          // order 5 places L2/C2 and L4/C4 and leaves x at 500.
          for (int i = 2; i <= order; i += 2)
          {
               //Llow
               list.add(new Component(x, 125, SchematicElement.INDUCTOR_VERTICAL,
                    "L" + i,
                    20, -50,
                    20, -75));

               //Clow
               list.add(new Component(x, -25, SchematicElement.CAPACITOR_VERTICAL,
                    "C" + i,
                    10, 0,
                    10, -45));

               //ground below Clow
               list.add(new Component(x, -75, SchematicElement.GROUND));

               //tab for Llow lead
               list.add(new Junction(x, vpitch * 2));

               x += vpitch * 2;
          }

          // With even order the last part is a shunt arm, so x steps back to it and the load wire
          // runs 100 to the right (order 4: 350 to 450). With odd order the wire starts at the
          // last tank's right end (order 5: 500 to 550; order 1: 200 to 250).
          if ((order & 1) == 0) //if even
          {
               //connector to load
               x -= vpitch * 2;

               list.add(new Polyline(new float[] { x, x + 100 },
                    new float[] { vpitch * 2, vpitch * 2 }));
          }
          else
          {
               //connector to load
               list.add(new Polyline(new float[] { x, x + 50 },
                    new float[] { vpitch * 2, vpitch * 2 }));

               //tab at load connector
               list.add(new Junction(x, vpitch * 2));
          }

          return list;
     }

     private ArrayList getSeriesBalancedLayout()
     {
          // Mirrors the single-ended series drawing about y 0: the second rail uses negative y,
          // and each series tank is drawn on both rails under the same L and C names.
          float vpitch = 75;

          ArrayList list = new ArrayList();

          //source signal indicator
          list.add(new TextLabel("I", 0, -300));

          //primary L1 to source
          list.add(new Polyline(new float[] { 0, 50, 50 },
               new float[] { vpitch * 2, vpitch * 2, vpitch * 3 }));

          list.add(new Polyline(new float[] { 0, 50, 50 },
               new float[] { -vpitch * 2, -vpitch * 2, -vpitch * 3 }));

          //all series L and C
          float x = vpitch;

          for (int i = 1; i <= order; i += 2)
          {
               //Llow+
               list.add(new Component(x, vpitch * 2, SchematicElement.INDUCTOR,
                    "L" + i,
                    0, 20,
                    0, -25));

               //Clow+
               list.add(new Component(x, vpitch * 3, SchematicElement.CAPACITOR,
                    "C" + i,
                    0, 30,
                    30, 10));

               //Llow-
               list.add(new Component(x, -vpitch * 2, SchematicElement.INDUCTOR,
                    "L" + i,
                    0, 20,
                    0, -25));

               //Clow-
               list.add(new Component(x, -vpitch * 3, SchematicElement.CAPACITOR,
                    "C" + i,
                    0, -45,
                    30, -25));

               //Lhigh+ to Chigh+
               list.add(new Polyline(new float[] { x + 50, x + 125, x + 125 },
                    new float[] { 225, 225, 150 }));

               //Lhigh- to Chigh-
               list.add(new Polyline(new float[] { x + 50, x + 125, x + 125 },
                    new float[] { -225, -225, -150 }));

               // Same junction rule as the single-ended layout, applied to both rails.
               if (i > 1)
               {
                    //L-to-C tabs on the capacitor rows
                    list.add(new Junction(x - 25, vpitch * 3));
                    list.add(new Junction(x - 25, -vpitch * 3));
               }
               else
               {
                    //L-to-C tabs on the inductor rows
                    list.add(new Junction(x - 25, vpitch * 2));
                    list.add(new Junction(x - 25, -vpitch * 2));
               }

               x += vpitch * 2;
          }

          //first parallel inductor
          x = 200;

          // Shunt arms bridge the rails instead of going to ground: L at y 100 and C at -50, with
          // short wires out to 150 and -150.
          for (int i = 2; i <= order; i += 2)
          {
               //Llow
               list.add(new Component(x, 100, SchematicElement.INDUCTOR_VERTICAL,
                    "L" + i,
                    20, -50,
                    20, -75));

               //Clow
               list.add(new Component(x, -50, SchematicElement.CAPACITOR_VERTICAL,
                    "C" + i,
                    10, 0,
                    10, -45));

               //wires from Llow and Clow to the lines
               list.add(new Polyline(new float[] { x, x }, new float[] { 125, vpitch * 2 }));
               list.add(new Polyline(new float[] { x, x }, new float[] { -vpitch * 2, -100 }));

               //tab for Llow lead
               list.add(new Junction(x, vpitch * 2));

               //tab for Clow lead
               list.add(new Junction(x, -vpitch * 2));

               x += vpitch * 2;
          }

          // Same load-end rule as the single-ended layout, drawn on both rails.
          if ((order & 1) == 0) //if even
          {
               //connector to load
               x -= vpitch * 2;

               list.add(new Polyline(new float[] { x, x + 100 },
                    new float[] { vpitch * 2, vpitch * 2 }));

               list.add(new Polyline(new float[] { x, x + 100 },
                    new float[] { -vpitch * 2, -vpitch * 2 }));
          }
          else
          {
               //connectors to load
               list.add(new Polyline(new float[] { x, x + 50 },
                    new float[] { vpitch * 2, vpitch * 2 }));

               list.add(new Polyline(new float[] { x, x + 50 },
                    new float[] { -vpitch * 2, -vpitch * 2 }));

               //tabs at load connectors
               list.add(new Junction(x, vpitch * 2));
               list.add(new Junction(x, -vpitch * 2));
          }

          return list;
     }

     private ArrayList getShuntSingleEndedLayout()
     {
          // Each step pairs a shunt arm Li/Ci to ground at x with the following series tank
          // Li+1/Ci+1 starting at x+25.
          int vpitch = 75;

          ArrayList list = new ArrayList();

          //source signal indicator
          list.add(new TextLabel("I", 0, -150));

          //primary L1 to source
          list.add(new Polyline(new float[] { 0, 50 },
               new float[] { vpitch * 2, vpitch * 2 }));

          //all parallel L and C
          float x = 50;

          // Runs only while a full pair fits: order 5 gives i = 1 and 3 at x = 50 and 200 and
          // leaves x at 350, while order 1 skips the loop and leaves x at 50.
          for (int i = 1; i < order; i += 2)
          {
               //Llow
               list.add(new Component(x, 125, SchematicElement.INDUCTOR_VERTICAL,
                    "L" + i,
                    20, -50,
                    20, -75));

               //Clow
               list.add(new Component(x, -25, SchematicElement.CAPACITOR_VERTICAL,
                    "C" + i,
                    10, 0,
                    10, -45));

               //Lhigh
               list.add(new Component(x + 25, vpitch * 2, SchematicElement.INDUCTOR,
                    "L" + (i + 1),
                    0, 20,
                    0, -25));

               //Chigh
               list.add(new Component(x + 25, vpitch * 3, SchematicElement.CAPACITOR,
                    "C" + (i + 1),
                    0, 30,
                    30, 10));

               //ground below Clow
               list.add(new Component(x, -75, SchematicElement.GROUND));

               //wire from the series line to Chigh
               list.add(new Polyline(new float[] { x, x }, new float[] { vpitch * 2, vpitch * 3 }));

               //Lhigh to Chigh
               list.add(new Polyline(new float[] { x + 75, x + 150, x + 150 },
                    new float[] { vpitch * 3, vpitch * 3, vpitch * 2 }));

               //tab for Llow lead
               list.add(new Junction(x, vpitch * 2));

               //tab for summing node
               if (i + 1 > 2)
               {
                    // From the second pair on, the previous tank's return wire ends at this x, so
                    // wires meet at (x,225) and need a dot; the first pair has no such wire.
                    list.add(new Junction(x, vpitch * 3));
               }

               x += vpitch * 2;
          }

          // Odd order ends with one more shunt arm at the current x (order 5: x 350, load wire to
          // 450). Even order ends after a tank, so only a 50-long wire to the load is added (order
          // 2: 200 to 250).
          if ((order & 1) == 1) //if odd
          {
               //last Llow
               list.add(new Component(x, 125, SchematicElement.INDUCTOR_VERTICAL,
                    "L" + order,
                    20, -50,
                    20, -75));

               //last Clow
               list.add(new Component(x, -25, SchematicElement.CAPACITOR_VERTICAL,
                    "C" + order,
                    10, 0,
                    10, -45));

               //ground below Clow
               list.add(new Component(x, -75, SchematicElement.GROUND));

               //wire to load
               list.add(new Polyline(new float[] { x, x + 100 }, new float[] { vpitch * 2, vpitch * 2 }));

               //tab to load
               list.add(new Junction(x, vpitch * 2));
          }
          else
          {
               //wire from Lhigh and Chigh to load
               list.add(new Polyline(new float[] { x, x + 50 }, new float[] { vpitch * 2, vpitch * 2 }));

               //tab to load
               list.add(new Junction(x, vpitch * 2));
          }

          return list;
     }

     private ArrayList getShuntBalancedLayout()
     {
          // Same pairing and stepping as the single-ended shunt drawing, but each tank is drawn on
          // both rails under the same names. Each shunt arm runs from the upper rail through L and
          // C to the lower rail, with no ground.
          float vpitch = 75;

          ArrayList list = new ArrayList();

          //source signal indicator
          list.add(new TextLabel("I", 0, -300));

          //primary L1 to source
          list.add(new Polyline(new float[] { 0, 50 },
               new float[] { vpitch * 2, vpitch * 2 }));

          list.add(new Polyline(new float[] { 0, 50 },
               new float[] { -vpitch * 2, -vpitch * 2 }));

          //all parallel L and C
          float x = 50;

          for (int i = 1; i < order; i += 2)
          {
               //Llow
               list.add(new Component(x, 100, SchematicElement.INDUCTOR_VERTICAL,
                    "L" + i,
                    20, -50,
                    20, -75));

               //Clow
               list.add(new Component(x, -50, SchematicElement.CAPACITOR_VERTICAL,
                    "C" + i,
                    10, 0,
                    10, -45));

               //positive Lhigh
               list.add(new Component(x + 25, vpitch * 2, SchematicElement.INDUCTOR,
                    "L" + (i + 1),
                    0, 20,
                    0, -25));

               //positive Chigh
               list.add(new Component(x + 25, vpitch * 3, SchematicElement.CAPACITOR,
                    "C" + (i + 1),
                    0, 30,
                    30, 10));

               //negative Lhigh
               list.add(new Component(x + 25, -vpitch * 2, SchematicElement.INDUCTOR,
                    "L" + (i + 1),
                    0, 20,
                    0, -25));

               //negative Chigh
               list.add(new Component(x + 25, -vpitch * 3, SchematicElement.CAPACITOR,
                    "C" + (i + 1),
                    0, -45,
                    30, -25));

               //wire from Llow to positive Chigh
               list.add(new Polyline(new float[] { x, x }, new float[] { 125, vpitch * 3 }));

               //positive Lhigh to Chigh
               list.add(new Polyline(new float[] { x + 75, x + 150, x + 150 },
                    new float[] { vpitch * 3, vpitch * 3, vpitch * 2 }));

               //wire from Clow to negative Chigh
               list.add(new Polyline(new float[] { x, x }, new float[] { -100, -vpitch * 3 }));

               //negative Lhigh to Chigh
               list.add(new Polyline(new float[] { x + 75, x + 150, x + 150 },
                    new float[] { -vpitch * 3, -vpitch * 3, -vpitch * 2 }));

               //tab for positive lead
               list.add(new Junction(x, vpitch * 2));

               //tab for negative lead
               list.add(new Junction(x, -vpitch * 2));

               //tabs for Chigh summing nodes
               if (i + 1 > 2)
               {
                    // Summing-node dots from the second pair on, mirrored on both rails.
                    list.add(new Junction(x, vpitch * 3));
                    list.add(new Junction(x, -vpitch * 3));
               }

               x += vpitch * 2;
          }

          // Odd order adds the final rail-to-rail arm; even order only extends both rails to the
          // load.
          if ((order & 1) != 0) //if odd
          {
               //last Llow
               list.add(new Component(x, 100, SchematicElement.INDUCTOR_VERTICAL,
                    "L" + order,
                    20, -50,
                    20, -75));

               //last Clow
               list.add(new Component(x, -50, SchematicElement.CAPACITOR_VERTICAL,
                    "C" + order,
                    10, 0,
                    10, -45));

               //wires from Llow and Clow to the lines
               list.add(new Polyline(new float[] { x, x }, new float[] { 125, vpitch * 2 }));
               list.add(new Polyline(new float[] { x, x }, new float[] { -100, -vpitch * 2 }));

               //wires to load
               list.add(new Polyline(new float[] { x, x + 100 }, new float[] { vpitch * 2, vpitch * 2 }));
               list.add(new Polyline(new float[] { x, x + 100 }, new float[] { -vpitch * 2, -vpitch * 2 }));

               //tab for Llow lead
               list.add(new Junction(x, vpitch * 2));

               //tab for Clow lead
               list.add(new Junction(x, -vpitch * 2));
          }
          else
          {
               //wires to load
               list.add(new Polyline(new float[] { x, x + 50 }, new float[] { vpitch * 2, vpitch * 2 }));
               list.add(new Polyline(new float[] { x, x + 50 }, new float[] { -vpitch * 2, -vpitch * 2 }));

               //tabs to load
               list.add(new Junction(x, vpitch * 2));
               list.add(new Junction(x, -vpitch * 2));
          }

          return list;
     }

     @Override
     public final void calculate(DataMap integerData) throws calc2.AnalysisException
     {
          // Frequencies are entered in MHz; spare holds the ripple in dB.
          centerFrequency = integerData.getDouble("F") * 1e6;
          bandwidth = integerData.getDouble("B") * 1e6;
          spare = integerData.getDouble("RdB");
          order = (Integer) integerData.getObject("O");
          loadResistance = integerData.getDouble("T");
          sourceResistance = integerData.getDouble("S");
          approximation = (ApproximationType) integerData.getObject("R");
          topology = (Topology) integerData.getObject("I");

          // New arrays on every call, sized by the new order. Every entry starts at 0.0, which
          // hasPositiveValues reports as no solution until computeTable fills it.
          nominalCapacitances = new double[order];
          capacitances = new double[order];

          nominalInductances = new double[order];
          inductances = new double[order];
     }

     @Override
     public final ArrayList getSecondaryItems(boolean useMeasuredValues)
     {
          // A new empty list on each call, so this model shows no secondary items.
          return new ArrayList();
     }
}
