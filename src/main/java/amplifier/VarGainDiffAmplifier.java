/*
 * Sizes the resistors and potentiometer of a two-op-amp amplifier whose gain spans a requested
 * minimum and maximum, and reports the parts and resulting figures. calculate checks and stores
 * the gain limits and frequency. computeTable then derives nominal values from them and calls
 * computeResponse, which snaps each value to the series table passed in. The snapped values drive
 * the gain ratios, the gain labels and the gain-bandwidth rows returned by findNode,
 * getPrimaryItems and getSecondaryItems. restoreState keeps each gain's ratio and decibel entries
 * in step when either is restored.
 */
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
 * All results live in instance fields shared between calls, so calculate, computeTable and
 * computeResponse must run in that order. Until then the resistor fields hold -1 and the gains 0,
 * and the ratio getters read the placeholders: -1 / -1 gives 1 for the minimum and (-1 + -1) / -1
 * gives 2 for the maximum.
 */
final class VarGainDiffAmplifier extends CircuitComponent
{
   // Table values.
   private double m_R1Nominal = -1;
   private double m_R2Nominal = -1;
   private double m_R3Nominal = -1;
   private double m_VR1Nominal = -1;

   // Actual values.
   private double m_R1Actual = -1;
   private double m_R2Actual = -1;
   private double m_R3Actual = -1;
   private double m_VR1Actual = -1;

   // Parameters.
   private double m_GainMin = 0;
   private double m_GainMax = 0;
   /**
    * Matches the fallback calculate uses when Freq is absent, and the default text registered in
    * the constructor.
    */
   private double m_Freq = 100e3;

   /**
    * Constructor; registers the input parameters.
    */
   VarGainDiffAmplifier(int id)
   {
      super(AmplifierType.VarGainDiffAmplifier, id);

      AbstractMap params = getContext();
      // Ratio and decibel entries are registered in pairs whose default texts agree, 1 with 0 dB
      // and 10 with 20 dB. restoreState keeps each pair aligned after edits.
      params.put("GainMin", new Message(3, R.string.VarAmpInGainMin,
            "1", 0.0, 1e6));
      params.put("GainMinDb", new Message(3, R.string.AmpInGainDb,
            "0", -60.0, 120.0));
      params.put("GainMax", new Message(3, R.string.VarAmpInGainMax,
            "10", 0.001, 1e6));
      params.put("GainMaxDb", new Message(3, R.string.AmpInGainDb,
            "20", -60.0, 120.0));
      params.put("Freq", new Message(3, R.string.AmpInFreq,
            "100k", 1.0, 1e12));
   }

   /**
    * Get the calculated minimum gain ratio.
    */
   private double getGainRatioMin()
   {
      // Reads the actual fields, so the reported gain reflects the series-rounded parts rather
      // than the requested limit.
      return m_R3Actual / m_R1Actual;
   }

   /**
    * Get the calculated maximum gain ratio.
    */
   private double getGainRatioMax()
   {
      // VR1 adds to R3 here, so the two limits differ by VR1 / R1. With the defaults' 180k and
      // 20k, that gap is 9.
      return (m_R3Actual + m_VR1Actual) / m_R1Actual;
   }

   /**
    * Create the schematic image.
    */
   static ArrayList createSchematic()
   {
      ArrayList elements = new ArrayList<>();

      // R1 and R2 are each drawn twice under the same name, so the single R1 and R2 entries in
      // findNode and getPrimaryItems describe both drawn copies.
      elements.add(new Component(200, 125, SchematicElement.OPAMP, "U1", 30, -105, 70, -105));
      elements.add(new Component(200, -25, SchematicElement.OPAMP_MIRRORED, "U2", 30, -10, 70, -10));
      elements.add(new Component(75, 150, SchematicElement.RESISTOR, "R1", 0, 40, 0, 20));
      elements.add(new Component(75, 100, SchematicElement.RESISTOR, "R1", 0, -35, 30, -35));
      elements.add(new Component(75, -150, SchematicElement.RESISTOR, "R2", 0, 20, 0, -35));
      elements.add(new Component(275, -150, SchematicElement.RESISTOR, "R2", 0, 20, 0, -35));
      elements.add(new Component(275, 150, SchematicElement.RESISTOR, "R3", 0, 40, 0, 20));
      elements.add(new Component(175, 200, SchematicElement.POTENTIOMETER, "VR1", -20, 20, 20, 20));
      elements.add(new Component(150, -50, SchematicElement.GROUND));
      elements.add(new Component(150, 50, SchematicElement.GROUND));
      elements.add(new Polyline(new float[]{0, 50}, new float[]{150, 150}));
      elements.add(new Polyline(new float[]{0, 50}, new float[]{-150, -150}));
      elements.add(new Polyline(new float[]{50, 50, 350, 350}, new float[]{100, 0, 0, -150}));
      elements.add(new Polyline(new float[]{150, 150}, new float[]{200, 100}));
      elements.add(new Polyline(new float[]{150, 200}, new float[]{150, 150}));
      elements.add(new Polyline(new float[]{250, 250}, new float[]{150, 200}));
      elements.add(new Polyline(new float[]{150, 150, 250}, new float[]{-100, -150,
            -150}));
      elements.add(new Polyline(new float[]{350, 350, 400}, new float[]{75, 150,
            150}));
      elements.add(new Junction(150, 150));
      elements.add(new Junction(150, 100));
      elements.add(new Junction(150, -150));
      elements.add(new Junction(350, 150));
      elements.add(new Junction(350, -75));
      // These ids must match the "GMin" and "GMax" entries in getPrimaryItems, which supply the
      // label text.
      elements.add(new TextLabel("GMin", 75, -225));
      elements.add(new TextLabel("GMax", 75, -250));
      return elements;
   }

   /**
    * Get U1 gain-bandwidth.
    */
   private double getGBW1()
   {
      // Passes twice the requested maximum gain, not the snapped ratio, along with the frequency
      // and 100 to product. With the defaults that is 20 and 100 kHz.
      return product(2 * m_GainMax, m_Freq, 100);
   }

   /**
    * Get U2 gain-bandwidth.
    */
   private double getGBW2()
   {
      // Uses a fixed gain factor of 1, so the U2 figure changes only with the frequency.
      return product(1.0, m_Freq, 100);
   }

   /**
    * Get maximum gain label.
    */
   private String getGainMaxLabel()
   {
      // Shows the ratio both as a plain number and in decibels. getGainMinLabel does the same
      // through its own string resource, and these strings become the GMax and GMin label text.
      double ratio = getGainRatioMax();
      return TheApp.formatString(R.string.VarAmpSchGainMax2,
            UnitFormatter.formatNumber(ratio),
            UnitFormatter.formatDb(UnitFormatter.ratioToDb20(ratio)));
   }

   /**
    * Get minimum gain label.
    */
   private String getGainMinLabel()
   {
      double ratio = getGainRatioMin();
      return TheApp.formatString(R.string.VarAmpSchGainMin2,
            UnitFormatter.formatNumber(ratio),
            UnitFormatter.formatDb(UnitFormatter.ratioToDb20(ratio)));
   }

   @Override
   public ComponentValue findNode(String node, boolean exact)
   {
      ComponentValue value;

      // Names match the ids getPrimaryItems emits, except GMin and GMax. Those, and any unknown
      // name, fall to the default and return null.
      switch (node)
      {
         case "R1":
            value = new ComponentValue(this, node, 1,
                  m_R1Nominal, m_R1Actual);
            break;
         case "R2":
            value = new ComponentValue(this, node, 1,
                  m_R2Nominal, m_R2Actual);
            break;
         case "R3":
            value = new ComponentValue(this, node, 1,
                  m_R3Nominal, m_R3Actual);
            break;
         case "VR1":
            value = new ComponentValue(this, node, 1,
                  m_VR1Nominal, m_VR1Actual);
            break;
         case "U1":
            value = new ComponentValue(this, node, 47,
                  TheApp.getStringById(R.string.LblOA));
            // The gain-bandwidth row appears only when exact is false, the same rule
            // getPrimaryItems applies, so both views agree for a given flag.
            if (!exact)
               value.addRow(TheApp.getStringById(R.string.ICMinGBW),
                     UnitFormatter.formatHertz(getGBW1()));
            break;
         case "U2":
            value = new ComponentValue(this, node, 47,
                  TheApp.getStringById(R.string.LblOA));
            if (!exact)
               value.addRow(TheApp.getStringById(R.string.ICMinGBW),
                     UnitFormatter.formatHertz(getGBW2()));
            break;
         default:
            value = null;
            break;
      }

      return value;
   }

   @Override
   public ArrayList<ComponentValue> getPrimaryItems(boolean exact)
   {
      // Items are built in the order R1, R2, R3, VR1, U1, U2, GMin, GMax. The resistor and op-amp
      // entries repeat what findNode builds and must stay in step with it.
      ArrayList<ComponentValue> items = new ArrayList<>();
      items.add(new ComponentValue(this, "R1", 1,
            m_R1Nominal, m_R1Actual));
      items.add(new ComponentValue(this, "R2", 1,
            m_R2Nominal, m_R2Actual));
      items.add(new ComponentValue(this, "R3", 1,
            m_R3Nominal, m_R3Actual));
      items.add(new ComponentValue(this, "VR1", 1,
            m_VR1Nominal, m_VR1Actual));

      ComponentValue oa1 = new ComponentValue(this, "U1", 47,
            TheApp.getStringById(R.string.LblOA));
      if (!exact)
         oa1.addRow(TheApp.getStringById(R.string.ICMinGBW),
               UnitFormatter.formatHertz(getGBW1()));
      items.add(oa1);

      ComponentValue oa2 = new ComponentValue(this, "U2", 47,
            TheApp.getStringById(R.string.LblOA));
      if (!exact)
         oa2.addRow(TheApp.getStringById(R.string.ICMinGBW),
               UnitFormatter.formatHertz(getGBW2()));
      items.add(oa2);

      items.add(new ComponentValue(this, "GMin", -49,
            getGainMinLabel()));
      items.add(new ComponentValue(this, "GMax", -49,
            getGainMaxLabel()));
      return items;
   }

   @Override
   public float[][] getCurve()
   {
      // Returns a new fixed array on every call, independent of the gains, frequency and chosen
      // parts.
      float[][] response = new float[][]
      {{1.0f, 1.0f}, {1.0f, 1.0f}, {1.0f}};
      return response;
   }

   @Override
   public ArrayList<InfoRow> getSecondaryItems(boolean summary)
   {
      ArrayList<InfoRow> items = new ArrayList<>();

      // Both gain rows are always added, and ratio is reused for the maximum below. When the parts
      // snap exactly to the defaults, the rows show ratios of 1 and 10.
      double ratio = getGainRatioMin();
      String gainMinName = TheApp.getStringById(R.string.VarAmpGainMin);
      String gainMinValue = TheApp.formatString(R.string.VarAmpGainParam2,
            UnitFormatter.formatNumber(ratio),
            UnitFormatter.formatDb(UnitFormatter.ratioToDb20(ratio)));
      items.add(new InfoRow(gainMinName, gainMinValue));

      ratio = getGainRatioMax();
      String gainMaxName = TheApp.getStringById(R.string.VarAmpGainMax);
      String gainMaxValue = TheApp.formatString(R.string.VarAmpGainParam2,
            UnitFormatter.formatNumber(ratio),
            UnitFormatter.formatDb(UnitFormatter.ratioToDb20(ratio)));
      items.add(new InfoRow(gainMaxName, gainMaxValue));

      // Gain-bandwidth rows are added only outside summary mode, one per op-amp, each name
      // prefixed with its part id.
      if (!summary)
      {
         String gbwName = TheApp.getStringById(R.string.AmpGBW);
         String gbwValue = UnitFormatter.formatHertz(getGBW1());
         items.add(new InfoRow("U1 " + gbwName, gbwValue));

         gbwValue = UnitFormatter.formatHertz(getGBW2());
         items.add(new InfoRow("U2 " + gbwName, gbwValue));
      }

      return items;
   }

   @Override
   public ArrayList getDisplayItems(boolean folderView)
   {
      // Ignores folderView and builds a fresh element list on each call.
      return createSchematic();
   }

   /**
    * R1 = R2 = 20k; R3 = GainMin * R1 and VR1 = (GainMax - GainMin) * R1 give the two gain limits,
    * 20k and 180k for 1 to 10.
    */
   @Override
   public void computeTable(double[] table, double[] params,
                            double[] parametricCurve)
   {
      // calculate must have run first; otherwise the gains are still 0 and R3 and VR1 come out as
      // 0. Both derive from R1, so changing R1 scales them together.
      m_R1Nominal = 20e3;
      m_R2Nominal = 20e3;
      m_R3Nominal = m_GainMin * m_R1Nominal;

      m_VR1Nominal = (m_GainMax - m_GainMin) * m_R1Nominal;
      // Snapping here means one computeTable call yields both nominal and actual values.
      computeResponse(table, params, parametricCurve);
   }

   @Override
   public void computeResponse(double[] table, double[] params,
                               double[] parametricCurve)
   {
      // This must run after computeTable, because it reads the nominal values, which are -1 before
      // then. The displayed gains use these snapped values, so they can differ slightly from the
      // requested ones.
      m_R1Actual = Solver.roundToSeries(m_R1Nominal, table);
      m_R2Actual = Solver.roundToSeries(m_R2Nominal, table);
      m_R3Actual = Solver.roundToSeries(m_R3Nominal, table);
      m_VR1Actual = Solver.roundToSeries(m_VR1Nominal, table);
   }

   @Override
   public void calculate(DataMap map)
         throws AnalysisException
   {
      // Only the ratio entries are read here; the dB entries are not consulted.
      double gainMin = map.getDouble("GainMin");
      double gainMax = map.getDouble("GainMax");

      // Equal limits are rejected as well, so 10 and 10 throws, which keeps the VR1 nominal above
      // zero. The fields are written only after the check, so a rejected input leaves the previous
      // gains in place.
      if (gainMin >= gainMax)
         throw new AnalysisException(
               TheApp.getStringById(R.string.VarAmpExMinMax));

      m_GainMin = gainMin;
      m_GainMax = gainMax;
      // A missing frequency falls back to 100 kHz, the field's initial value.
      m_Freq = map.getDoubleOr("Freq", 100e3);
   }

   @Override
   public void restoreState(HashMap<String, Object> context, Object key,
                            Object value)
   {
      // Each ratio key rewrites its dB partner and each dB key rewrites its ratio partner. Any
      // other key leaves the context unchanged.
      if (key.equals("GainMin"))
      {
         try
         {
            double ratio = UnitFormatter.parseValue(value.toString());

            // A ratio of zero or below has no decibel form, so it falls through and clears
            // GainMinDb, just as an unparseable value does; 0 gives an empty string.
            if (ratio > 0)
            {
               context.put("GainMinDb",
                     UnitFormatter.formatNumber(UnitFormatter.ratioToDb20(ratio)));
               return;
            }
         }
         catch (NumberFormatException ignore)
         {
         }

         context.put("GainMinDb", "");
         return;
      }

      if (key.equals("GainMinDb"))
      {
         try
         {
            // Every parsed dB value converts to a ratio, so no range check is needed; only a parse
            // failure clears GainMin.
            double db = UnitFormatter.parseValue(value.toString());
            context.put("GainMin",
                  UnitFormatter.formatNumber(UnitFormatter.dbToRatio(db)));
         }
         catch (NumberFormatException ignore)
         {
            context.put("GainMin", "");
         }
         return;
      }

      // Same rule as GainMin: a positive ratio updates GainMaxDb, and anything else clears it.
      if (key.equals("GainMax"))
      {
         try
         {
            double ratio = UnitFormatter.parseValue(value.toString());

            if (ratio > 0)
            {
               context.put("GainMaxDb",
                     UnitFormatter.formatNumber(UnitFormatter.ratioToDb20(ratio)));
               return;
            }
         }
         catch (NumberFormatException ignore)
         {
         }

         context.put("GainMaxDb", "");
         return;
      }

      if (key.equals("GainMaxDb"))
      {
         try
         {
            // Like GainMinDb, any parsed value rewrites GainMax and a parse failure blanks it.
            double db = UnitFormatter.parseValue(value.toString());
            context.put("GainMax",
                  UnitFormatter.formatNumber(UnitFormatter.dbToRatio(db)));
         }
         catch (NumberFormatException ignore)
         {
            context.put("GainMax", "");
         }
      }
   }
}
