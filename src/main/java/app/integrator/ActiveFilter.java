/*
 * Sizes a one-op-amp active filter built from capacitor C1 and resistors R1 to R5, and reports its
 * gain, cutoff frequency and minimum op-amp gain-bandwidth. calculate stores the entered
 * frequency. computeTable then sets every resistor to 4420 Ω and sizes C1 from that frequency.
 * computeResponse snaps each part to a series value. The *Min fields keep the computed values and
 * the *Max fields the rounded ones; gain, cutoffFreq and all report methods read only the *Max
 * values, so results describe the rounded parts.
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
import calc2.Solver;
import calc2.UnitFormatter;
import schematic.Component;
import schematic.Junction;
import schematic.Polyline;
import schematic.SchematicElement;
import schematic.TextLabel;

import java.io.Serializable;
import java.util.ArrayList;

@SuppressWarnings("serial")
final class ActiveFilter extends CircuitComponent implements Serializable
{
   /**
    * Every part value starts at -1.0 and only gets a real value once computeTable runs.
    */
   private double c1Min = -1.0,  r1Min = -1.0,  r2Min = -1.0,  r3Min = -1.0,  r4Min = -1.0,  r5Min = -1.0;
   private double c1Max = -1.0,  r1Max = -1.0,  r2Max = -1.0,  r3Max = -1.0,  r4Max = -1.0,  r5Max = -1.0;

   /**
    * Gain.
    *
    * @return gain
    */
   private double gain()
   {
      // With R4 in place the divider R2/(R1+R2) is scaled by (R4+R5)/R4; a non-positive r4Max
      // drops that factor. With all five resistors at 4420 Ω this gives (8840*4420)/(4420*8840) =
      // 1.
      if (r4Max > 0)
         return ((r4Max + r5Max)*r2Max) / (r4Max*(r1Max + r2Max));
      else
         return r2Max / (r1Max + r2Max);
   }

   private double cutoffFreq()
   {
      // The constant is 2π. Without R4 the expression reduces to R2/(2π*R1*C1*(R3+R5)).
      if (r4Max > 0)
         return ((r2Max)*(r4Max+r5Max)) / ((6.283185307179586 * r1Max * c1Max)*(r4Max*r5Max + r5Max*r3Max + r3Max*r4Max));
      else
         return r2Max/(6.283185307179586 * r1Max * c1Max*(r3Max+r5Max));
   }

   /**
    * The result of the inherited product call for gain 1, the cutoff and the factor 10000 is what
    * U1's row and the secondary items show as minimum GBW.
    */
   private double minGbw()
   {
      // A stage-gain of 1 is assumed.
      return product(1.0, cutoffFreq(), 10000.0);
   }

   private String cutoffLabel(double cutoffFreq)
   {
      return TheApp.formatString(R.string.FltSchCutoffFreq1, UnitFormatter.formatHertz(cutoffFreq));
   }

   private String gainLabel(double gain)
   {
      return TheApp.formatString(R.string.FltSchGain2, UnitFormatter.formatNumber(gain), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(gain)));
   }

   /**
    * Makes a schematic layout.
    *
    * @return list of schematic elements
    */
   static ArrayList createLayout()
   {
      // A new list is built on each call, so getDisplayItems can append its labels without them
      // piling up across calls.
      ArrayList l = new ArrayList();

      l.add(new Component(225, 25, SchematicElement.OPAMP, "U1", 40, -100, 40, -125));
      l.add(new Component(100, 150, SchematicElement.CAPACITOR, "C1", 0, 30, 0, -45));
      l.add(new Component(100, -50, SchematicElement.RESISTOR, "R1", 0, 20, 0, -35));
      l.add(new Component(175, -75, SchematicElement.RESISTOR_VERTICAL, "R2", 20, -30, 20, -50));
      l.add(new Component(200, 150, SchematicElement.RESISTOR, "R3", -15, 20, -15, -35));
      // R4 and R5
      l.add(new Component(275, 125, SchematicElement.RESISTOR_VERTICAL, "R4", 20, -40, 20, -60));
      l.add(new Component(300, 150, SchematicElement.RESISTOR, "R5", 0, 20, 0, -35));

      // Ground symbols.
      l.add(new Component(175, -150, SchematicElement.GROUND));
      l.add(new Component(275, 50, SchematicElement.GROUND));

      l.add(new Polyline(new float[] {0, 75, 75}, new float[] {150, 150, -50}));
      l.add(new Polyline(new float[] {150, 175, 175}, new float[] {150, 150, 0}));
      // Output signal.
      l.add(new Polyline(new float[] {375, 375, 450}, new float[] {-25, 150, 150}));
      // Wire junctions.
      l.add(new Junction(75, 150));
      l.add(new Junction(175, -50));
      l.add(new Junction(175, 150));
      l.add(new Junction(275, 150));
      l.add(new Junction(375, 150));

      return l;
   }

   ActiveFilter(int contextID)
   {
      super(OpAmpTopology.RightHalfPlaneZero, contextID);

      // Registers the "Freq" input under the same key that calculate reads back.
      getContext().put("Freq", new Message(3, R.string.AmpInFreq, "1000", 1, 10000000.0));
   }

   @Override
   public final ArrayList getPrimaryItems(boolean forRegions)
   {
      ArrayList<ComponentValue> l = new ArrayList<ComponentValue>();

      l.add(new ComponentValue(this, "C1", 4, c1Min, c1Max));
      l.add(new ComponentValue(this, "R1", 1,r1Min, r1Max));
      l.add(new ComponentValue(this, "R2", 1, r2Min, r2Max));
      l.add(new ComponentValue(this, "R3", 1, r3Min, r3Max));
      l.add(new ComponentValue(this, "R4", 1,r4Min, r4Max));
      l.add(new ComponentValue(this, "R5", 1,r5Min, r5Max));

      {
         ComponentValue cd = new ComponentValue(this, "U1", 47, TheApp.getStringById(R.string.LblOA));
         // The GBW row is left out when the entry is built for regions.
         if (!forRegions)
            cd.addRow(TheApp.getStringById(R.string.ICMinGBW), UnitFormatter.formatHertz(minGbw()));
         l.add(cd);
      }

      l.add(new ComponentValue(this, "G", -49, gainLabel(gain())));
      l.add(new ComponentValue(this, "F", -49, cutoffLabel(cutoffFreq())));
      return l;
   }

   @Override
   public final ComponentValue findNode(String nodeName, boolean forRegions)
   {
      // Covers the same part names as getPrimaryItems. The result rows "G" and "F" and any unknown
      // name give null.
      switch (nodeName)
      {
         case "C1":
            return new ComponentValue(this, nodeName, 4, c1Min, c1Max);

         case "R1":
            return new ComponentValue(this, nodeName, 1,r1Min, r1Max);

         case "R2":
            return new ComponentValue(this, nodeName, 1, r2Min, r2Max);

         case "R3":
            return new ComponentValue(this, nodeName, 1, r3Min, r3Max);

         case "R4":
            return new ComponentValue(this, nodeName, 1,r4Min, r4Max);

         case "R5":
            return new ComponentValue(this, nodeName, 1,r5Min, r5Max);

         case "U1":
         {
            ComponentValue cd = new ComponentValue(
               this, nodeName, 47, TheApp.getStringById(R.string.LblOA));
            if (!forRegions)
               cd.addRow(TheApp.getStringById(R.string.ICMinGBW), UnitFormatter.formatHertz(minGbw()));
            return cd;
         }

         default:
            return null;
      }
   }

   @Override
   public final void computeTable(double frequencies[], double impedances[], double gainsIm[])
   {
      // Equal resistors give a gain of 1.0 and, as worked out in cutoffFreq, a cutoff of
      // 1/(3π*R*C1); C1 is sized for the entered frequency: 24 nF for 1 kHz.
      r1Max = r1Min = 4420;
      r2Max = r2Min = 4420;
      r3Max = r3Min = 4420;
      r4Max = r4Min = 4420;
      r5Max = r5Min = 4420;
      // C1 uses the frequency field, so calculate must run first; otherwise the default of 1000 Hz
      // is used.
      c1Max = c1Min = 1.0 / (3 * Math.PI * r1Min * frequency);
      computeResponse(frequencies, impedances, gainsIm);
   }

   @Override
   public final void computeResponse(double frequencies[],  double impedances[], double gainsIm[])
   {
      // Rounding always starts from the unrounded *Min value, so calling this again does not round
      // an already rounded value a second time.
      c1Max = Solver.roundToSeries(c1Min, impedances);

      r1Max = Solver.roundToSeries(r1Min, frequencies);
      r2Max = Solver.roundToSeries(r2Min, frequencies);
      r3Max = Solver.roundToSeries(r3Min, frequencies);
      r4Max = Solver.roundToSeries(r4Min, frequencies);
      r5Max = Solver.roundToSeries(r5Min, frequencies);
   }

   @Override
   public final ArrayList getSecondaryItems(boolean gain)
   {
      ArrayList<InfoRow> ds = new ArrayList<>();

      {
         // gain() reads the rounded *Max values, so this row matches the G entry of
         // getPrimaryItems.
         double g = gain();

         ds.add(new InfoRow(TheApp.getStringById(R.string.SchGain), TheApp.formatString(R.string.SchGain2, UnitFormatter.formatNumber(g), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(g)))));
      }

      ds.add(new InfoRow(TheApp.getStringById(R.string.FltCutoffFreq), UnitFormatter.formatHertz(cutoffFreq())));

      if (!gain)
         ds.add(new InfoRow(TheApp.getStringById(R.string.AmpGBW), UnitFormatter.formatHertz(minGbw())));

      return ds;
   }

   @Override
   public final ArrayList getDisplayItems(boolean gain)
   {
      // The "G" and "F" labels carry the same names as the result entries in getPrimaryItems.
      ArrayList l = createLayout();
      l.add(new TextLabel("G", 75, -225));
      l.add(new TextLabel("F", 75, -250));
      return l;
   }

   @Override
   public final void calculate(DataMap dataMap) throws AnalysisException
   {
      // The value stored here is only used by the next computeTable call.
      frequency = dataMap.getDouble("Freq");
   }

   /**
    * Default frequency in hertz, used when computeTable runs before calculate.
    */
   private double frequency = 1000.0;
}
