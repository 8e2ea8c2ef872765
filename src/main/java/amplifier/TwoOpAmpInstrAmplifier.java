package amplifier;

import schematic.Component;
import schematic.Junction;
import schematic.Polyline;
import schematic.SchematicElement;
import schematic.TextLabel;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import calc2.AnalysisException;
import calc2.ComponentValue;
import calc2.DataMap;
import calc2.InfoRow;
import calc2.Message;
import calc2.Solver;
import calc2.UnitFormatter;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Two-op-amp instrumentation amplifier whose gain resistor is R2 in series with VR1, so VR1 sets
 * the gain between a minimum and a maximum. The gain equations are those of
 * amplifier2.TwoOpAmpInstrAmp.
 */
final class TwoOpAmpInstrAmplifier extends amplifier2.TwoOpAmpInstrAmp
{
   // Table and actual values of VR1.
   private double m_VR1Nominal = -1;
   private double m_VR1Actual = -1;

   // Parameters.
   private double m_GainMin = 0;
   private double m_GainMax = 0;

   /**
    * Constructor; registers the input parameters. The gain of this amplifier is above 1 + R1/R5,
    * so both limits start above 1.
    */
   TwoOpAmpInstrAmplifier(int id)
   {
      super(AmplifierType.VarGainTwoOpAmpInstrAmplifier, id);

      AbstractMap params = getContext();
      params.put("GainMin", new Message(3, R.string.VarAmpInGainMin,
            "2", 1.1, 1e6));
      params.put("GainMinDb", new Message(3, R.string.AmpInGainDb,
            "6.021", 0.828, 120.0));
      params.put("GainMax", new Message(3, R.string.VarAmpInGainMax,
            "10", 1.1, 1e6));
      params.put("GainMaxDb", new Message(3, R.string.AmpInGainDb,
            "20", 0.828, 120.0));
      params.put("Freq", new Message(3, R.string.AmpInFreq,
            "100k", 1.0, 1e12));
   }

   /**
    * Get the calculated minimum gain ratio: all of VR1 in series with R2.
    */
   private double getGainRatioMin()
   {
      return feedbackRatio(r2Upper + m_VR1Actual);
   }

   /**
    * Get the calculated maximum gain ratio: VR1 at zero.
    */
   private double getGainRatioMax()
   {
      return feedbackRatio(r2Upper);
   }

   /**
    * Create the schematic image: the parent's R2 (element 3) gives way to VR1, wiper and top end
    * on U1's inverting input, in series with R2 down to U2's, so the two are the gain resistor.
    */
   static ArrayList createSchematic()
   {
      ArrayList elements = createSchematicElements();
      elements.set(3, new Component(125, 0, SchematicElement.RESISTOR, "R2", 30, 28, 30, 8));
      elements.add(new Component(100, 75, SchematicElement.POTENTIOMETER_VERTICAL, "VR1", -55, -10, -60, -30));
      elements.add(new Polyline(new float[]{100, 150}, new float[]{100, 100}));
      elements.add(new Polyline(new float[]{200, 200}, new float[]{0, -50}));
      elements.add(new Junction(150, 100));
      elements.add(new Junction(200, -50));
      // "G" shows the maximum gain, see gainLabel.
      elements.add(new TextLabel("GMin", 50, -250));
      return elements;
   }

   @Override
   protected String gainLabel()
   {
      double ratio = getGainRatioMax();
      return TheApp.formatString(R.string.VarAmpSchGainMax2,
            UnitFormatter.formatNumber(ratio),
            UnitFormatter.formatDb(UnitFormatter.ratioToDb20(ratio)));
   }

   @Override
   public ComponentValue findNode(String node, boolean exact)
   {
      if (node.equals("VR1"))
         return new ComponentValue(this, node, 1, m_VR1Nominal, m_VR1Actual);
      return super.findNode(node, exact);
   }

   @Override
   public ArrayList getPrimaryItems(boolean exact)
   {
      ArrayList items = super.getPrimaryItems(exact);
      items.add(new ComponentValue(this, "VR1", 1, m_VR1Nominal, m_VR1Actual));
      double ratio = getGainRatioMin();
      items.add(new ComponentValue(this, "GMin", -49,
            TheApp.formatString(R.string.VarAmpSchGainMin2,
                  UnitFormatter.formatNumber(ratio),
                  UnitFormatter.formatDb(UnitFormatter.ratioToDb20(ratio)))));
      return items;
   }

   @Override
   public ArrayList getSecondaryItems(boolean summary)
   {
      ArrayList<InfoRow> items = new ArrayList<>();

      double ratio = getGainRatioMin();
      items.add(new InfoRow(TheApp.getStringById(R.string.VarAmpGainMin),
            TheApp.formatString(R.string.VarAmpGainParam2,
                  UnitFormatter.formatNumber(ratio),
                  UnitFormatter.formatDb(UnitFormatter.ratioToDb20(ratio)))));

      ratio = getGainRatioMax();
      items.add(new InfoRow(TheApp.getStringById(R.string.VarAmpGainMax),
            TheApp.formatString(R.string.VarAmpGainParam2,
                  UnitFormatter.formatNumber(ratio),
                  UnitFormatter.formatDb(UnitFormatter.ratioToDb20(ratio)))));

      if (!summary)
         items.add(new InfoRow(TheApp.getStringById(R.string.AmpGBW),
               UnitFormatter.formatHertz(product(m_GainMax, frequency, 100))));
      return items;
   }

   @Override
   public ArrayList getDisplayItems(boolean folderView)
   {
      return createSchematic();
   }

   /**
    * Without a gain resistor the gain is 1 + R1/R5; the parent sizes R1 = R3 and R4 = R5 for
    * halfway between 1 and GainMin. With 1 + R1/R5 + 2 R1/RG, R2 alone then gives GainMax and R2
    * + VR1 GainMin.
    */
   @Override
   public void computeTable(double[] table, double[] params,
                            double[] parametricCurve)
   {
      gain = (1 + m_GainMin) / 2;
      super.computeTable(table, params, parametricCurve);
      gain = m_GainMax;
      double g0 = 1 + r1Upper / r5Upper;
      r2Lower = 2 * r1Upper / (m_GainMax - g0);
      r2Upper = Solver.roundToSeries(r2Lower, table);
      m_VR1Nominal = 2 * r1Upper / (m_GainMin - g0) - r2Upper;
      computeResponse(table, params, parametricCurve);
   }

   @Override
   public void computeResponse(double[] table, double[] params,
                               double[] parametricCurve)
   {
      super.computeResponse(table, params, parametricCurve);
      m_VR1Actual = Solver.roundToSeries(m_VR1Nominal, table);
   }

   @Override
   public void calculate(DataMap map)
         throws AnalysisException
   {
      double gainMin = map.getDouble("GainMin");
      double gainMax = map.getDouble("GainMax");

      // Equal limits are rejected as well. On failure the fields keep their previous values.
      if (gainMin >= gainMax)
         throw new AnalysisException(
               TheApp.getStringById(R.string.VarAmpExMinMax));

      m_GainMin = gainMin;
      m_GainMax = gainMax;
      // Freq is optional and falls back to 100 kHz.
      frequency = map.getDoubleOr("Freq", 100e3);
   }

   /**
    * Each gain limit and its dB field are a pair like the parent's Gain and GainDb, so the
    * parent's conversion keeps them in step.
    */
   @Override
   public void restoreState(HashMap context, Object key, Object value)
   {
      String k = key.toString();
      boolean db = k.endsWith("Db");
      String name = db ? k.substring(0, k.length() - 2) : k;
      if (name.equals("GainMin") || name.equals("GainMax"))
      {
         HashMap pair = new HashMap();
         super.restoreState(pair, db ? "GainDb" : "Gain", value);
         context.put(db ? name : name + "Db", pair.get(db ? "Gain" : "GainDb"));
      }
   }
}
