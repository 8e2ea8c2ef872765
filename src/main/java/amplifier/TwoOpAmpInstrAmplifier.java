package amplifier;

import schematic.Component;
import schematic.SchematicElement;
import schematic.TextLabel;
import schematic.Polyline;
import schematic.Junction;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import calc2.DataMap;
import calc2.Solver;
import calc2.Message;
import calc2.InfoRow;
import calc2.ComponentValue;
import calc2.CircuitComponent;
import calc2.UnitFormatter;
import calc2.AnalysisException;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Two-op-amp instrumentation amplifier with variable gain. R1 and R2 are matched pairs (R1 from
 * U1- to ground and from U2- to the output, R2 from U1's output to both inverting inputs); the
 * gain resistor R3 + VR1 joins the two inverting inputs:
 * G = 1 + R1/R2 + 2 R1/(R3 + VR1). VR1 at zero gives the maximum gain, fully in the minimum.
 */
final class TwoOpAmpInstrAmplifier extends CircuitComponent
{
   // Nominal (exact) values; -1 until computeTable runs.
   private double m_R1Nominal = -1;
   private double m_R2Nominal = -1;
   private double m_R3Nominal = -1;
   private double m_VR1Nominal = -1;

   // Values taken from the series.
   private double m_R1Actual = -1;
   private double m_R2Actual = -1;
   private double m_R3Actual = -1;
   private double m_VR1Actual = -1;

   private double m_GainMin = 2;
   private double m_GainMax = 100;
   private double m_Freq = 100e3;

   TwoOpAmpInstrAmplifier(int id)
   {
      super(AmplifierType.VarGainTwoOpAmpInstrAmplifier, id);

      AbstractMap params = getContext();
      // The gain of this topology is always above 1, so the minimum gain must be too.
      params.put("GainMin", new Message(3, R.string.VarAmpInGainMin,
            "2", 1.001, 1e6));
      params.put("GainMinDb", new Message(3, R.string.AmpInGainDb,
            "6.021", 0.0087, 120.0));
      params.put("GainMax", new Message(3, R.string.VarAmpInGainMax,
            "100", 1.001, 1e6));
      params.put("GainMaxDb", new Message(3, R.string.AmpInGainDb,
            "40", 0.0087, 120.0));
      params.put("Freq", new Message(3, R.string.AmpInFreq,
            "100k", 1.0, 1e12));
   }

   /**
    * Gain for a given total gain resistance.
    */
   private double gainFor(double rg)
   {
      return 1 + m_R1Actual / m_R2Actual + 2 * m_R1Actual / rg;
   }

   private double getGainRatioMin()
   {
      return gainFor(m_R3Actual + m_VR1Actual);
   }

   private double getGainRatioMax()
   {
      return gainFor(m_R3Actual);
   }

   static ArrayList createSchematic()
   {
      ArrayList elements = new ArrayList<>();

      elements.add(new Component(150, -25, SchematicElement.OPAMP, "U1", 30, -105, 70, -105));
      elements.add(new Component(400, 125, SchematicElement.OPAMP, "U2", 30, -105, 70, -105));
      elements.add(new Component(25, -150, SchematicElement.RESISTOR_VERTICAL, "R1", 20, -40, 20, -60));
      elements.add(new Component(250, 75, SchematicElement.RESISTOR, "R2", 0, 20, 0, -35));
      elements.add(new Component(425, 225, SchematicElement.RESISTOR, "R1", 0, 20, 0, -35));
      elements.add(new Component(175, 175, SchematicElement.RESISTOR, "R3", 0, 20, 0, -35));
      elements.add(new Component(275, 175, SchematicElement.POTENTIOMETER, "VR1", -20, 20, 20, 20));
      elements.add(new Component(250, -75, SchematicElement.RESISTOR, "R2", 0, 20, 0, -35));
      elements.add(new Component(25, -225, SchematicElement.GROUND));

      elements.add(new Polyline(new float[]{0, 100}, new float[]{25, 25}));
      elements.add(new Polyline(new float[]{0, 350}, new float[]{150, 150}));
      elements.add(new Polyline(new float[]{25, 25, 100}, new float[]{-175, -50, -50}));
      elements.add(new Polyline(new float[]{75, 75, 125}, new float[]{-50, 175, 175}));
      elements.add(new Polyline(new float[]{75, 200}, new float[]{-75, -75}));
      elements.add(new Polyline(new float[]{300, 300}, new float[]{-75, -75}));
      elements.add(new Polyline(new float[]{300, 325, 325, 200}, new float[]{-75, -75, 75, 75}));
      elements.add(new Polyline(new float[]{300, 350, 350}, new float[]{75, 75, 100}));
      elements.add(new Polyline(new float[]{325, 350, 350}, new float[]{175, 175, 100}));
      elements.add(new Polyline(new float[]{350, 350, 375}, new float[]{100, 225, 225}));
      elements.add(new Polyline(new float[]{475, 550, 550}, new float[]{225, 225, 75}));
      elements.add(new Polyline(new float[]{550, 600}, new float[]{75, 75}));

      elements.add(new Junction(75, -50));
      elements.add(new Junction(75, -75));
      elements.add(new Junction(350, 100));
      elements.add(new Junction(350, 175));
      elements.add(new Junction(550, 75));
      // The ids must match the "GMin" and "GMax" entries of getPrimaryItems.
      elements.add(new TextLabel("GMin", 75, -275));
      elements.add(new TextLabel("GMax", 75, -300));
      return elements;
   }

   /**
    * Both op-amps see up to the maximum noise gain, so each is sized for it.
    */
   private double getGBW()
   {
      return product(m_GainMax, m_Freq, 100);
   }

   private String formatGain(int id, double ratio)
   {
      return TheApp.formatString(id, UnitFormatter.formatNumber(ratio),
            UnitFormatter.formatDb(UnitFormatter.ratioToDb20(ratio)));
   }

   private ComponentValue opAmp(String node, boolean exact)
   {
      ComponentValue value = new ComponentValue(this, node, 47, TheApp.getStringById(R.string.LblOA));
      if (!exact)
         value.addRow(TheApp.getStringById(R.string.ICMinGBW), UnitFormatter.formatHertz(getGBW()));
      return value;
   }

   @Override
   public ComponentValue findNode(String node, boolean exact)
   {
      switch (node)
      {
         case "R1":
            return new ComponentValue(this, node, 1, m_R1Nominal, m_R1Actual);
         case "R2":
            return new ComponentValue(this, node, 1, m_R2Nominal, m_R2Actual);
         case "R3":
            return new ComponentValue(this, node, 1, m_R3Nominal, m_R3Actual);
         case "VR1":
            return new ComponentValue(this, node, 1, m_VR1Nominal, m_VR1Actual);
         case "U1":
         case "U2":
            return opAmp(node, exact);
         default:
            return null;
      }
   }

   @Override
   public ArrayList getPrimaryItems(boolean exact)
   {
      ArrayList items = new ArrayList<>();
      items.add(new ComponentValue(this, "R1", 1, m_R1Nominal, m_R1Actual));
      items.add(new ComponentValue(this, "R2", 1, m_R2Nominal, m_R2Actual));
      items.add(new ComponentValue(this, "R3", 1, m_R3Nominal, m_R3Actual));
      items.add(new ComponentValue(this, "VR1", 1, m_VR1Nominal, m_VR1Actual));
      items.add(opAmp("U1", exact));
      items.add(opAmp("U2", exact));
      items.add(new ComponentValue(this, "GMin", -49,
            formatGain(R.string.VarAmpSchGainMin2, getGainRatioMin())));
      items.add(new ComponentValue(this, "GMax", -49,
            formatGain(R.string.VarAmpSchGainMax2, getGainRatioMax())));
      return items;
   }

   @Override
   public float[][] getCurve()
   {
      return new float[][]{{1.0f, 1.0f}, {1.0f, 1.0f}, {1.0f}};
   }

   @Override
   public ArrayList getSecondaryItems(boolean summary)
   {
      ArrayList items = new ArrayList<>();
      items.add(new InfoRow(TheApp.getStringById(R.string.VarAmpGainMin),
            formatGain(R.string.VarAmpGainParam2, getGainRatioMin())));
      items.add(new InfoRow(TheApp.getStringById(R.string.VarAmpGainMax),
            formatGain(R.string.VarAmpGainParam2, getGainRatioMax())));
      if (!summary)
         items.add(new InfoRow(TheApp.getStringById(R.string.AmpGBW),
               UnitFormatter.formatHertz(getGBW())));
      return items;
   }

   @Override
   public ArrayList getDisplayItems(boolean folderView)
   {
      return createSchematic();
   }

   /**
    * R1 is fixed at 10k. The ratio k = R1/R2 sets the gain left when the gain resistor is open
    * (1 + k); it is 1 unless the minimum gain is below 3, where it becomes (GainMin - 1) / 2 so
    * that the gain resistor still has a part to play. R3 then gives the maximum gain and R3 + VR1
    * the minimum.
    */
   @Override
   public void computeTable(double[] table, double[] params, double[] parametricCurve)
   {
      double k = Math.min(1.0, (m_GainMin - 1) / 2);
      m_R1Nominal = 10e3;
      m_R2Nominal = m_R1Nominal / k;
      m_R3Nominal = 2 * m_R1Nominal / (m_GainMax - 1 - k);
      m_VR1Nominal = 2 * m_R1Nominal / (m_GainMin - 1 - k) - m_R3Nominal;

      computeResponse(table, params, parametricCurve);
   }

   @Override
   public void computeResponse(double[] table, double[] params, double[] parametricCurve)
   {
      m_R1Actual = Solver.roundToSeries(m_R1Nominal, table);
      m_R2Actual = Solver.roundToSeries(m_R2Nominal, table);
      m_R3Actual = Solver.roundToSeries(m_R3Nominal, table);
      m_VR1Actual = Solver.roundToSeries(m_VR1Nominal, table);
   }

   @Override
   public void calculate(DataMap map) throws AnalysisException
   {
      double gainMin = map.getDouble("GainMin");
      double gainMax = map.getDouble("GainMax");

      if (gainMin >= gainMax)
         throw new AnalysisException(TheApp.getStringById(R.string.VarAmpExMinMax));

      m_GainMin = gainMin;
      m_GainMax = gainMax;
      m_Freq = map.getDoubleOr("Freq", 100e3);
   }

   @Override
   public void restoreState(HashMap<String, Object> context, Object key, Object value)
   {
      // Keeps the ratio and dB form of each gain in step.
      String partner;
      boolean toDb;
      if (key.equals("GainMin")) { partner = "GainMinDb"; toDb = true; }
      else if (key.equals("GainMax")) { partner = "GainMaxDb"; toDb = true; }
      else if (key.equals("GainMinDb")) { partner = "GainMin"; toDb = false; }
      else if (key.equals("GainMaxDb")) { partner = "GainMax"; toDb = false; }
      else return;

      String text = "";
      try
      {
         double v = UnitFormatter.parseValue(value.toString());
         if (!toDb)
            text = UnitFormatter.formatNumber(UnitFormatter.dbToRatio(v));
         else if (v > 0)
            text = UnitFormatter.formatNumber(UnitFormatter.ratioToDb20(v));
      }
      catch (NumberFormatException ignore)
      {
      }
      context.put(partner, text);
   }
}
