/*
 * Sizes a non-inverting op-amp stage whose gain is picked by a switch tapping a resistor ladder
 * that runs from ground to the output, and draws it as a schematic. calculate parses the unit,
 * gain list, base gain and frequency, and allocates the per-stage arrays. computeTable then sizes
 * R1, the R2 segments and Rs, and recomputes each gain from the chosen parts. The item methods
 * read those arrays under names such as R2.k, GdBk and Gvvk, which the stage schematics also use
 * as labels, so calculate and then computeTable must run before any item method.
 */
package amplifier;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import schematic.Component;
import schematic.Junction;
import schematic.Polyline;
import schematic.SchematicElement;
import schematic.TextLabel;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import calc2.AnalysisException;
import calc2.CircuitComponent;
import calc2.DataMap;
import calc2.Message;
import calc2.InfoRow;
import calc2.ComponentValue;
import calc2.Solver;
import calc2.UnitFormatter;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;

final class SwNonInvAmplifier extends CircuitComponent  implements Serializable {
   private enum GainUnit {
      VV(R.string.LblVV),
      dB(R.string.LblDb);

      private final String label;

      GainUnit(int resId) {
         label = TheApp.getStringById(resId);
      }

      @Override
      @NonNull
      public final String toString() {
         return label;
      }
   }

   private GainUnit unit = GainUnit.VV;
   /**
    * Holds the reciprocals of the entered gains plus a trailing unity entry, sorted ascending, so
    * index 0 holds the highest gain; it is one longer than the per-stage arrays.
    */
   private double[] inverseGains = null;
   private double frequency = 100e3;
   /**
    * Index into inverseGains of the entry that equals the base gain, or -1 when none matches;
    * computeTable uses it to pick the tap for Rs.
    */
   private int baseIndex = -1;
   private double[] gains = null;
   /**
    * Ideal and chosen values are kept side by side: r1 and r2Values are exact, while r1Noise and
    * r2Noise hold what Solver.roundToSeries returned for them.
    */
   private double r1 = -1;
   private double[] r2Values = null;
   private double rs = -1;
   private double r1Noise = -1;
   private double[] r2Noise = null;
   private double totalNoise = 0;

   SwNonInvAmplifier(int id) {
      super(AmplifierType.SwGainNonInvAmplifier, id);
      final AbstractMap<String, Message> ctx = getContext();
      // The defaults give five dB taps and a 6 dB base that equals one of the listed gains
      // exactly, so Rs gets computed.
      ctx.put("Unit", new Message(5, R.string.AmpInGainUnit, SwNonInvAmplifier.GainUnit.dB, SwNonInvAmplifier.GainUnit.values()));
      ctx.put("Base", new Message(3, R.string.AmpInBase, "6", -1e3, 1e6));
      ctx.put("Gains", new Message(1, R.string.AmpInGains, "0 3 6 9 12"));
      ctx.put("Freq", new Message(3, R.string.AmpInFreq, "100k", 1, 1e12));
   }

   @NonNull
   static ArrayList<SchematicElement> createSchematic() {
      final ArrayList<SchematicElement> result = new ArrayList<>();
      result.add(new Component(200, 175, SchematicElement.OPAMP, "U1", 40, -10, 40, -100));
      result.add(new Component(75, 150, SchematicElement.RESISTOR, "Rs", 0, 20, 0, -35));
      result.add(new Component(75, -25, SchematicElement.RESISTOR, "R1", 0, 20, 0, -35));
      result.add(new Component(175, -25, SchematicElement.RESISTOR, "R2.1", 0, 20, 0, -35));
      result.add(new Component(275, -25, SchematicElement.RESISTOR, "R2.2", 0, 20, 0, -35));
      result.add(new Component(375, -25, SchematicElement.RESISTOR, "R2.3", 0, 20, 0, -35));
      result.add(new Component(475, -25, SchematicElement.RESISTOR, "R2.4", 0, 20, 0, -35));
      result.add(new Component(50, -25, SchematicElement.GROUND));
      result.add(new Polyline(SchematicElement.WIRE, new float[] {125, 475}, new float[] {50, 50}));
      result.add(new Polyline(SchematicElement.WIRE, new float[] {150, 150}, new float[] {30, 60}));
      result.add(new Polyline(SchematicElement.WIRE, new float[] {150, 150}, new float[] {0, 25}));
      result.add(new Polyline(SchematicElement.WIRE, new float[] {250, 250}, new float[] {0, 25}));
      result.add(new Polyline(SchematicElement.WIRE, new float[] {350, 350}, new float[] {0, 25}));
      result.add(new Polyline(SchematicElement.WIRE, new float[] {450, 450}, new float[] {0, 25}));
      result.add(new TextLabel(150, 65, "SW1"));
      result.add(new Polyline(new float[] {0, 50}, new float[] {150, 150}));
      result.add(new Polyline(new float[] {150, 125, 125}, new float[] {100, 100, 50}));
      result.add(new Polyline(new float[] {550, 550}, new float[] {-25, 150}));
      result.add(new Polyline(new float[] {150, 150}, new float[] {-25, 0}));
      result.add(new Polyline(new float[] {250, 250}, new float[] {-25, 0}));
      result.add(new Polyline(new float[] {350, 350}, new float[] {-25, 0}));
      result.add(new Polyline(new float[] {450, 450}, new float[] {-25, 0}));
      result.add(new Polyline(new float[] {350, 350, 600}, new float[] {125, 150, 150}));
      result.add(new Junction(550, 150));
      result.add(new Junction(150, -25));
      result.add(new Junction(250, -25));
      result.add(new Junction(350, -25));
      result.add(new Junction(450, -25));
      return result;
   }

   @NonNull
   private static ArrayList<SchematicElement> createStageSchematic(int stage) {
      final String s = Integer.toString(stage);
      final ArrayList<SchematicElement> result = new ArrayList<>();
      result.add(new Component(100, -25, SchematicElement.RESISTOR, "R2." + s, 0, 20, 0, -35));
      result.add(new Polyline(SchematicElement.WIRE, new float[] {0, 100}, new float[] {50, 50}));
      result.add(new Polyline(SchematicElement.WIRE, new float[] {75, 75}, new float[] {0, 25}));
      result.add(new Polyline(new float[] {175, 275}, new float[] {150, 150}));
      result.add(new Polyline(new float[] {75, 75}, new float[] {-25, 0}));
      result.add(new Junction(75, -25));
      result.add(new TextLabel("Gvv" + s, 75, -100, 2));
      // odd and even stages stagger their dB labels
      result.add(new TextLabel("GdB" + s, 75, (stage & 1) == 0 ? -125 : -150, 2));
      return result;
   }

   @NonNull
   private static ArrayList<SchematicElement> createBaseSchematic() {
      final ArrayList<SchematicElement> result = new ArrayList<>();
      result.add(new Component(200, 175, SchematicElement.OPAMP, "U1", 40, -10, 40, -100));
      result.add(new Component(75, 150, SchematicElement.RESISTOR, "Rs", 0, 20, 0, -35));
      result.add(new Component(175, -25, SchematicElement.RESISTOR, "R1", 0, 20, 0, -35));
      result.add(new Component(150, -25, SchematicElement.GROUND));
      result.add(new Polyline(SchematicElement.WIRE, new float[] {150, 175}, new float[] {50, 50}));
      result.add(new Polyline(SchematicElement.WIRE, new float[] {250, 250}, new float[] {30, 60}));
      result.add(new TextLabel(150, 25, "SW1"));
      result.add(new Polyline(new float[] {0, 50}, new float[] {150, 150}));
      result.add(new Polyline(new float[] {150, 150}, new float[] {100, 50}));
      result.add(new Polyline(new float[] {350, 350}, new float[] {125, 150}));
      result.add(new TextLabel("I", 50, -125));
      return result;
   }

   /**
    * Passes the highest gain (1 over the smallest inverse gain), the frequency and 100 to the
    * inherited product; with the default 12 dB top gain that is about 3.98 at 100 kHz.
    */
   private double computeGbw() {
      return product(1 / inverseGains[0], frequency, 100);
   }

   @Override
   @Nullable
   public final ComponentValue findNode(String name, boolean shortName) {
      switch (name) {
         case "R1":
            return new ComponentValue(this, name, 1, r1, r1Noise);
         case "Rs":
            return new ComponentValue(this, name, 1, rs, rs);
         case "U1": {
            final ComponentValue result = new ComponentValue(this, name, 47, TheApp.getStringById(R.string.LblOA));
            if (!shortName) {
               result.addRow(TheApp.getStringById(R.string.ICMinGBW), UnitFormatter.formatHertz(computeGbw()));
            }
            return result;
         }
      }
      if (name.startsWith("R2.")) {
         try {
            // The suffix is one-based, so R2.3 maps to index 2; a non-numeric suffix is caught
            // below and the method returns null.
            final int i = Integer.parseInt(name.substring(3)) - 1;
            if (i < r2Values.length) {
               return new ComponentValue(this, name, 1, r2Values[i], r2Noise[i]);
            }
         } catch (NumberFormatException ignore) {
         }
      }
      return null;
   }

   @Override
   @NonNull
   public final ArrayList<ComponentValue> getPrimaryItems(boolean outer) {
      final ArrayList<ComponentValue> result = new ArrayList<>();
      result.add(new ComponentValue(this, "R1", 1, r1, r1Noise));
      result.add(new ComponentValue(this, "Rs", 1, rs, rs));
      for (int i = 0; i < r2Values.length; i++) {
         final String s = Integer.toString(i + 1);
         result.add(new ComponentValue(this, "R2." + s, 1, r2Values[i], r2Noise[i]));
         // These GdBk and Gvvk entries carry the same names as the TextLabels in
         // createStageSchematic, which ties each value to its drawn stage.
         result.add(new ComponentValue(this, "GdB" + s, -49, UnitFormatter.formatDb(UnitFormatter.ratioToDb20(gains[i]))));
         result.add(new ComponentValue(this, "Gvv" + s, -49, UnitFormatter.formatNumber(gains[i])));
      }
      final ComponentValue u = new ComponentValue(this, "U1", 47, TheApp.getStringById(R.string.LblOA));
      if (!outer) {
         u.addRow(TheApp.getStringById(R.string.ICMinGBW), UnitFormatter.formatHertz(computeGbw()));
      }
      result.add(u);
      result.add(new ComponentValue(this, "I", -49, TheApp.formatString(R.string.SwNonInvSchInfo1, UnitFormatter.formatResistance(totalNoise))));
      return result;
   }

   @Override
   @NonNull
   public final ArrayList<InfoRow> getSecondaryItems(boolean outer) {
      final ArrayList<InfoRow> result = new ArrayList<>();
      final StringBuilder sb = new StringBuilder();
      // Gains are listed in ladder order, highest first, not in the order they were typed.
      for (int i = 0; i < r2Values.length; i++) {
         double gain = gains[i];
         switch (unit) {
         case dB:
            gain = UnitFormatter.ratioToDb20(gain);
            break;
         }
         sb.append(UnitFormatter.formatNumber(gain));
         sb.append(" ");
      }
      // calculate ensures there is at least one stage, so the builder ends in a space and dropping
      // the last character leaves the joined list.
      result.add(new InfoRow(TheApp.getStringById(R.string.AmpGains) + ", " + unit, sb.substring(0, sb.length() - 1)));
      if (!outer) {
         result.add(new InfoRow(TheApp.getStringById(R.string.AmpGBW), UnitFormatter.formatHertz(computeGbw())));
      }
      return result;
   }

   @Override
   @NonNull
   public final ArrayList<SchematicElement> getDisplayItems(boolean forPrinting) {
      final ArrayList<SchematicElement> result = createBaseSchematic();
      // Stage k is shifted to x = 175 + 100(k - 1), so five stages start at 175 through 575 and x
      // ends at 675.
      float x = 175;
      for (int i = 0, n = r2Values.length; i < n; i++) {
         final ArrayList<SchematicElement> segment = createStageSchematic(i + 1);
         for (SchematicElement e : segment) {
            e.translate(x, 0);
            result.add(e);
         }
         x += 100;
      }
      // The closing vertical wire sits 75 further right, at 750 for five stages; with one stage it
      // lands at 350, where the junction at y 125 meets the end of the base schematic's short
      // output wire.
      x += 75;
      result.add(new Polyline(new float[] {x, x}, new float[] {-25, 150}));
      result.add(new Junction(x, r2Values.length == 1 ? 125 : 150));
      return result;
   }

   @Override
   public final void computeTable(@NonNull double[] frequencies, @NonNull double[] noiseResults, @NonNull double[] intResults) {
      // The ladder R1, R2.1 ... R2.n runs from ground to the output and the switch picks the tap
      // below R2.i for gain i. Its total is R1 times the highest gain, so the part below tap i is
      // total * inverseGains[i]; the last R2 ends at the unity slot (0 for a 0 dB entry).
      r1 = 316;
      r1Noise = Solver.roundToSeries(r1, frequencies);
      // With the default gains, inverseGains is about 0.2512, 0.3548, 0.5012, 0.7079, 1, 1, so
      // ladder = 316 / 0.2512 ≈ 1258 ohms.
      final double ladder = r1 / inverseGains[0];
      for (int i = 0; i < r2Values.length; i++) {
         // The segments telescope, so R1 plus all R2 equals the ladder; here they are about 130,
         // 184, 260, 367 and 0, the last because of the duplicate unity slot.
         r2Values[i] = ladder * (inverseGains[i + 1] - inverseGains[i]);
      }
      // total starts from the ideal R1 but adds the chosen R2 parts, while ladderChosen swaps in
      // the chosen R1.
      double total = r1;
      for (int i = 0; i < r2Values.length; i++) {
         r2Noise[i] = Solver.roundToSeries(r2Values[i], frequencies);
         total += r2Noise[i];
      }
      // Gains run from high to low and come from the chosen parts: the ladder over the part
      // below each tap. Rs is the resistance the inverting input sees at the base gain.
      double below = r1Noise;
      rs = -1;
      double ladderChosen = total - r1 + r1Noise;
      for (int i = 0; i < r2Values.length; i++) {
         // Dividing the chosen ladder by the chosen part below the tap gives the real gain,
         // ideally 1258 / 316 ≈ 3.98 for the first stage and 1 for the last.
         gains[i] = ladderChosen / below;
         if (i == baseIndex) {
            // Rs is the part below the tap in parallel with the part above it, taken before below
            // grows; for the 6 dB base at index 2 that is about 630.5 * 627.5 / 1258 ≈ 314.5 ohms.
            rs = below * (ladderChosen - below) / ladderChosen;
         }
         below += r2Noise[i];
      }
      totalNoise = total;
   }

   @Override
   public final void computeResponse(@NonNull double[] frequencies, @NonNull double[] noiseResults, @NonNull double[] intResults) {
      computeTable(frequencies, noiseResults, intResults);
   }

   @Override
   public final void calculate(@NonNull DataMap data) throws AnalysisException {
      unit = (GainUnit) data.getObject("Unit");
      frequency = data.getDoubleOr("Freq", 100e3);
      // Tokens are split on single spaces or newlines; an empty text yields one empty token, which
      // is rejected here along with lists of more than 256 gains.
      final String[] vv = data.getText("Gains", "").split("[ \n]");
      if (vv.length < 1 || vv.length > 256 || vv[0].isEmpty()) {
         throw new AnalysisException(TheApp.formatString(R.string.SwNonInvExGainCount1, Integer.toString(256)));
      }
      // one extra slot for unity gain
      inverseGains = new double[vv.length + 1];
      try {
         for (int i = 0, n = vv.length; i < n; i++) {
            double g = UnitFormatter.parseValue(vv[i]);
            switch (unit) {
            case dB:
               g = UnitFormatter.dbToRatio(g);
               break;
            }
            // The limits apply to the linear ratio after any dB conversion, so a gain below unity
            // is rejected in either unit.
            if (g < 1 || g > 1e6) {
               throw new AnalysisException(TheApp.formatString(R.string.SwNonInvExIncorrectGain1, vv[i]));
            }
            inverseGains[i] = 1 / g;
         }
      } catch (NumberFormatException ex) {
         throw new AnalysisException(ex.getMessage());
      }
      // The unity slot has no entry in the gain list; after the ascending sort it stays last,
      // because every parsed inverse gain is at most 1.
      inverseGains[inverseGains.length - 1] = 1;
      Arrays.sort(inverseGains);
      baseIndex = -1;
      double base = data.getDoubleOr("Base", Double.POSITIVE_INFINITY);
      switch (unit) {
      case dB:
         base = UnitFormatter.dbToRatio(base);
         break;
      }
      base = 1 / base;
      // Only the entered gains are searched, top down, skipping the unity slot; the match uses
      // exact floating-point equality, so a base not in the list leaves baseIndex and rs at -1.
      for (int i = vv.length; --i >= 0;) {
         if (inverseGains[i] == base) {
            baseIndex = i;
            break;
         }
      }
      // The stage arrays are one shorter than inverseGains, so a 0 dB entry gives a last stage
      // whose R2 is zero.
      r2Values = new double[inverseGains.length - 1];
      r2Noise = new double[r2Values.length];
      gains = new double[r2Values.length];
   }
}
