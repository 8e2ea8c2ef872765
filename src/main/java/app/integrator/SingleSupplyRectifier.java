/*
 * Models a single-supply half- and full-wave rectifier made of two op-amps U1 and U2 and resistors
 * R1 and R2. calculate accepts only a gain of exactly 1 and stores the entered gain and frequency.
 * computeTable sets R1 = R2 = 100 kΩ and computeResponse rounds them to series values, giving
 * gainRatio R2/R1 = 1. The single tuning option from getNodes is applied by solve, which sets R1
 * and R2 from the user's strings, and analyze adds its result rows. restoreState keeps the Gain
 * and GainDb entries in step whenever one of them is restored.
 */
package app.integrator;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import calc2.AnalysisException;
import calc2.CircuitComponent;
import calc2.ComponentValue;
import calc2.DataMap;
import calc2.InfoRow;
import calc2.Message;
import calc2.Network;
import calc2.ResistanceUnit;
import calc2.Solver;
import calc2.TuneOption;
import calc2.UnitFormatter;
import schematic.Component;
import schematic.Junction;
import schematic.Polyline;
import schematic.SchematicElement;
import schematic.TextLabel;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;

@SuppressWarnings("serial")
final class SingleSupplyRectifier extends CircuitComponent implements Network
{
   /**
    * Holds -1.0 until computeTable or solve sets them; in that state gainRatio gives (-1)/(-1) =
    * 1.
    */
   private double r1Min = -1.0,  r2Min = -1.0,
                  r1Max = -1.0,  r2Max = -1.0;
   /**
    * The gain entered through calculate. It feeds gainBandwidth and the tuning target, not the
    * resistor ratio.
    */
   private double gain = 0.0;
   /**
    * Replaced by the "Freq" entry in calculate, or by 1000.0 when that entry is absent.
    */
   private double freq = 1.0e5;

   /**
    * Gain ratio
    *
    * @return gain (magnitude)
    */
   private double gainRatio()
   {
      return r2Max / r1Max;
   }

   private double gainBandwidth()
   {
      // Unlike gainRatio, this uses the entered gain and frequency, so it does not change when R1
      // or R2 is rounded or tuned.
      return product(gain, freq, 100.0);
   }

   private String gainLabel()
   {
      double gain = gainRatio();
      return TheApp.formatString(R.string.AmpSchGain2, UnitFormatter.formatNumber(gain), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(gain)));
   }

   /**
    * Makes a schematic layout.
    *
    * @return list of schematic elements
    */
   static ArrayList createLayout()
   {
      // A new list is built on each call, so the caller may change it without affecting later
      // layouts.
      ArrayList l = new ArrayList();
      l.add(new Polyline(SchematicElement.WIRE, new float[] {150, 150}, new float[] {75, 100}));
      l.add(new Polyline(SchematicElement.WIRE, new float[] {350, 350}, new float[] {25, 50}));

      // Component bodies.
      l.add(new Component(100, 100, SchematicElement.OPAMP_MIRRORED, "U1", 80, -30, 60, -90));
      l.add(new Component(300, 125, SchematicElement.OPAMP, "U2", 80, -30, 60, -90));
      l.add(new Component(175, 150, SchematicElement.RESISTOR, "R1", 0, 20, 0, -35));
      l.add(new Component(375, 150, SchematicElement.RESISTOR, "R2", 0, 20, 0, -35));
      l.add(new Component(150, 100, SchematicElement.TERMINAL, SchematicElement.LEAD_DOWN, "+V", -15, 30, 0, 0));

      // Ground stub.
      l.add(new Component(350, 25, SchematicElement.GROUND));

      // Wires (polylines)...
      l.add(new Polyline(new float[] {0, 50}, new float[] {150, 150}));
      l.add(new Polyline(new float[] {50, 50, 150}, new float[] {75, 150, 150}));
      l.add(new Polyline(new float[] {50, 50, 250, 250}, new float[] {25, -25, -25, 50}));
      l.add(new Polyline(new float[] {250, 250, 350}, new float[] {100, 150, 150}));
      l.add(new Polyline(new float[] {450, 450, 500}, new float[] {75, 150, 150}));
      l.add(new Polyline(new float[] {250, 500}, new float[] {-25, -25}));

      // Wire junctions.
      l.add(new Junction(50, 150));
      l.add(new Junction(250, -25));
      l.add(new Junction(250, 50));
      l.add(new Junction(250, 150));
      l.add(new Junction(450, 150));

      // Input signal.
      l.add(new Polyline(SchematicElement.AXIS, new float[] {0, 125}, new float[] {200, 200}));
      l.add(new Polyline(SchematicElement.CURVE, new float[] {25, 35, 55, 75, 95, 105}, new float[] {200, 220, 180, 220, 180, 200}));

      // Output signal.
      l.add(new Polyline(SchematicElement.AXIS, new float[] {375, 500}, new float[] {200, 200}));
      l.add(new Polyline(SchematicElement.CURVE, new float[] {400, 410, 420, 430, 440, 450, 460, 470, 480}, new float[] {200, 220, 200, 220, 200, 220, 200, 220, 200}));

      // Second output signal.
      l.add(new Polyline(SchematicElement.AXIS, new float[] {375, 500}, new float[] {0, 0}));
      l.add(new Polyline(SchematicElement.CURVE, new float[] {400, 410, 420}, new float[] {0, 20, 0}));
      l.add(new Polyline(SchematicElement.CURVE, new float[] {440, 450, 460}, new float[] {0, 20, 0}));

      // Gain label.
      l.add(new TextLabel("G", 100, -60));

      return l;
   }

   SingleSupplyRectifier(int contextID)
   {
      super(OpAmpTopology.SingleSupplyHalfAndFullWaveRectifier, contextID);

      final AbstractMap m = getContext();
      // Gain and GainDb are two views of one setting; restoreState rewrites each one from the
      // other.
      m.put("Gain", new Message(3, R.string.AmpInGain, "1", 0.001, 1000000.0));
      m.put("GainDb", new Message(3, R.string.AmpInGainDb, "0", -60.0, 120.0));
      m.put("Freq", new Message(3, R.string.AmpInFreq, "1k", 1.0, 20000.0));
   }

   @Override
   public final void solve(
      final int tuneOptionID, final String tuneNodes[], double netlist[], double impedances[], double gainsIm[]) throws AnalysisException
   {
      // Other option IDs leave the resistors unchanged. tuneNodes must hold at least two entries,
      // R1 first and R2 second.
      if (tuneOptionID == R.string.TuneLblGain) // tuning R1, R2 maintains gain
      {
         try
         {
            // Setting both *Min and *Max to the parsed value keeps the user's exact value with no
            // series rounding.
            r1Max = r1Min = UnitFormatter.parseValue(tuneNodes[0]);
            r2Max = r2Min = UnitFormatter.parseValue(tuneNodes[1]);
         }

         catch (NumberFormatException e)
         {
            // A parse failure is reported as an AnalysisException carrying the parser's message.
            throw new AnalysisException(e.getMessage());
         }
      }
   }

   @Override
   public final ComponentValue findNode(String nodeName, boolean forRegions)
   {
      switch (nodeName)
      {
         case "R1":
            return new ComponentValue(this, nodeName, 1, r1Min, r1Max);

         case "R2":
            return new ComponentValue(this, nodeName, 1, r2Min, r2Max);

         case "U1":
         // U1 and U2 share one GBW figure because gainBandwidth depends only on the entered gain
         // and frequency.
         case "U2":
         {
            ComponentValue cd = new ComponentValue(
               this, nodeName, 47, TheApp.getStringById(R.string.LblOA));
            if (!forRegions)
               cd.addRow(TheApp.getStringById(R.string.ICMinGBW), UnitFormatter.formatHertz(gainBandwidth()));
            return cd;
         }

         default:
            // The "G" result row and any unknown name give null.
            return null;
      }
   }

   @Override
   public final ArrayList getPrimaryItems(boolean forRegions)
   {
      ArrayList<ComponentValue> l = new ArrayList<ComponentValue>();

      l.add(new ComponentValue(this, "R1", 1, r1Min, r1Max));
      l.add(new ComponentValue(this, "R2", 1, r2Min, r2Max));

      {
         // Both op-amp entries show a fixed part label in place of the generic op-amp string that
         // findNode uses.
         ComponentValue cd = new ComponentValue(this, "U1", 47, "AD822");
         if (!forRegions)
            cd.addRow(TheApp.getStringById(R.string.ICMinGBW), UnitFormatter.formatHertz(gainBandwidth()));
         l.add(cd);
      }

      {
         ComponentValue cd = new ComponentValue(this, "U2", 47, "AD822");
         if (!forRegions)
            cd.addRow(TheApp.getStringById(R.string.ICMinGBW), UnitFormatter.formatHertz(gainBandwidth()));
         l.add(cd);
      }

      l.add(new ComponentValue(this, "G", -49, gainLabel()));
      return l;
   }

   @Override
   public final float[][] getCurve()
   {
      // The same fixed arrays are returned whatever the circuit state.
      return new float []  [] { { 1.0f, 1.0f }, { 1.0f } };
   }

   @Override
   public final void computeTable(double frequencies[], double impedances[], double gainsIm[])
   {
      // Equal values give R2/R1 = 1, the only gain that calculate accepts.
      r1Max = r1Min = 100000;
      r2Max = r2Min = 100000;
      computeResponse(frequencies, impedances, gainsIm);
   }

   @Override
   public final void computeResponse(double frequencies[], double impedances[], double gainsIm[])
   {
      // Rounding starts from the unrounded *Min values, so repeated calls give the same *Max
      // values.
      r1Max = Solver.roundToSeries(r1Min, frequencies);
      r2Max = Solver.roundToSeries(r2Min, frequencies);
   }

   @Override
   public final ArrayList getSecondaryItems(boolean gain)
   {
      ArrayList<InfoRow> ds = new ArrayList<>();

      {
         double g = gainRatio();

         ds.add(new InfoRow(TheApp.getStringById(R.string.SchGain), TheApp.formatString(R.string.SchGain2, UnitFormatter.formatNumber(g), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(g)))));
      }

      // The input resistance row shows the rounded R1.
      ds.add(new InfoRow(TheApp.getStringById(R.string.AmpRin), UnitFormatter.formatOhms(r1Max)));

      // The boolean parameter only decides whether the GBW row is added.
      if (!gain)
         ds.add(new InfoRow(TheApp.getStringById(R.string.AmpGBW), UnitFormatter.formatHertz(gainBandwidth())));

      return ds;
   }

   @Override
   public final ArrayList getDisplayItems(boolean gain)
   {
      return createLayout();
   }

   @Override
   public final void calculate(DataMap dataMap) throws AnalysisException
   {
      gain = dataMap.getDouble("Gain");
      // The positive half passes the follower U1 and U2 with gain 1 whatever R1 and R2 are, the
      // negative half gets R2/R1: only a gain of 1 is the same on both halves.
      if (gain != 1.0)
         throw new AnalysisException(TheApp.getStringById(R.string.SchNoSolution));
      freq = dataMap.getDoubleOr("Freq", 1000.0);
   }

   @Override
   public final TuneOption[] getNodes()
   {
      return new TuneOption[]
      {
         new TuneOption(R.string.TuneLblGain, TheApp.getStringById(R.string.TuneLblGain), TheApp.formatString(R.string.TuneTgtGain2, UnitFormatter.formatNumber(gain), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(gain))), "R1",
            UnitFormatter.formatResistance(r1Max), ResistanceUnit.values(), new String[] { "R1", "R2", TheApp.getStringById(R.string.TuneHdrDev) })
      };
   }

   /**
    * Tunes a circuit.
    *
    * @param tuneOptionID tuning option ID
    * @param r resistance, ohms
    * @param tabRows receives the result rows
    */
   @Override
   public final void analyze(
      final int tuneOptionID, final double r, final double gainsMx [] , final double impedancesMx [] , final double gainsIm [] , final Network.Listener tabRows)
   {
      if (tuneOptionID == R.string.TuneLblGain)
      {
         // Rows are added only for the gain option, for the range from r up to ten times r, with
         // each resistance formatted for display.
         addRatioRows(tabRows, gain, r, r * 10, R -> UnitFormatter.formatResistance(R), gainsMx);
      }
   }

   @Override
   public final void restoreState(HashMap t, Object key, Object value)
   {
      // A positive gain sets GainDb to its decibel value. A zero, negative or unparseable gain
      // empties GainDb instead.
      if(key.equals("Gain"))
      {
         double gain;
         try
         {
            gain = UnitFormatter.parseValue(value.toString());
            if (gain > 0)
            {
               t.put("GainDb", UnitFormatter.formatNumber(UnitFormatter.ratioToDb20(gain)));
               return;
            }
         }
         catch(NumberFormatException e)
         {
            // invalid input clears the dB field below
         }
         t.put("GainDb", "");
      }
      else if(key.equals("GainDb"))
      {
         try
         {
            // A GainDb entry is turned back into a ratio for Gain; if it cannot be parsed, Gain is
            // emptied.
            t.put("Gain", UnitFormatter.formatNumber(UnitFormatter.dbToRatio(UnitFormatter.parseValue(value.toString()))));
         }
         catch(NumberFormatException e)
         {
            t.put("Gain", "");
         }
      }
   }
}
