/*
 * Designs a second filter stage, an inductor with a damping resistor across it followed by a
 * capacitor to ground, that meets an entered attenuation ratio at the switching frequency for an
 * entered capacitor. calculate stores the inputs, and computeTable derives the resistor and
 * inductor specs from them and then calls computeResponse, which rounds all three specs to series
 * values. The attenuation rows, the resonance from getScale and the response from fillPoints are
 * all worked from those rounded values, so they show what the chosen parts give rather than the
 * target. restoreState mirrors whichever of Att and AttDbU is given into the other. calculate has
 * to run before computeTable; until computeTable runs, specs and values hold -1.
 */
package app.circuit.power;

import schematic.Component;
import schematic.Junction;
import schematic.Polyline;
import schematic.SchematicElement;
import schematic.TextLabel;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import calc2.CircuitComponent;
import calc2.CircuitSupport;
import calc2.AnalysisException;
import calc2.ComponentValue;
import calc2.DataMap;
import calc2.InfoRow;
import calc2.Message;
import calc2.SimulationResult;
import calc2.Solver;
import calc2.UnitFormatter;
import numeric.Complex;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;

final class DampedFilterStage extends CircuitComponent implements SimulationResult {
   /**
    * Holds the Att input, a plain ratio that computeTable squares; calculate never reads AttDbU.
    */
   private double attenuationDb = 0.0D;
   /**
    * Switching frequency in hertz: the F entry times 1000.
    */
   private double frequency = 0.0D;
   /**
    * Capacitor in farads: the C entry times 1e-6.
    */
   private double capacitorUF = 0.0D;

   /**
    * Ideal values from computeTable, each -1 until it runs.
    */
   private double capacitorSpec = -1.0D;
   private double inductorSpec = -1.0D;
   private double resistorSpec = -1.0D;

   /**
    * The specs after computeResponse rounds them to series values; every figure the stage shows is
    * worked from these, not from the specs.
    */
   private double capacitance = -1.0D;
   private double inductance = -1.0D;
   private double resistance = -1.0D;

   DampedFilterStage(int index) {
      super(PowerTopology.SecondStageDampedFilter, index);
      AbstractMap context = this.getContext();
      // Each key is a name calculate reads, except AttDbU, which only restoreState handles, as the
      // decibel twin of Att.
      context.put("Att", new Message(3, R.string.PwrInAtt, "35", 1.1D, 10000.0D));
      context.put("AttDbU", new Message(3, R.string.PwrInAttDb, "30.881", 0.0D, 80.0D));
      context.put("F", new Message(3, R.string.PwrConvInFswK, "750", 10.0D, 10000.0D));
      context.put("C", new Message(3, R.string.PwrInCap, "100", 0.0D, 10000.0D));
   }

   // Attenuation ratio of the stage at the switching frequency: R parallel to L, in series with C.
   private double dampedImpedance() {
      // |(R‖jxL) − jxC| / xC, the impedances added as complex numbers: with R = xL = 0.1071 Ω and
      // xC ≈ 0.00212 Ω (C = 100 µF at 750 kHz) R‖jxL = 0.0536 + j0.0536 Ω, which gives 35.
      double omega = 2.0D * Math.PI * this.frequency;
      double xL = omega * this.inductance;
      double R = this.resistance;
      double xC = 1.0D / (omega * this.capacitance);
      Complex parallel = new Complex(1.0D / R, -1.0D / xL).reciprocal();
      return parallel.add(0.0D, -xC).magnitude() / xC;
   }

   /**
    * Static drawing of the stage; its component names R, L and C and text labels F and Att are the
    * same names findNode and getPrimaryItems answer to.
    */
   static ArrayList buildDiagram() {
      ArrayList list = new ArrayList();
      list.add(new Component(75.0F, 100.0F, SchematicElement.RESISTOR, "R", 0.0F, 20.0F, 0.0F, -35.0F));
      list.add(new Component(75.0F, 150.0F, SchematicElement.INDUCTOR, "L", 0.0F, 20.0F, 30.0F, 20.0F));
      list.add(new Component(200.0F, 75.0F, SchematicElement.CAPACITOR_VERTICAL, "C", 5.0F, 0.0F, 5.0F, -40.0F));
      list.add(new Component(200.0F, 25.0F, SchematicElement.GROUND));
      list.add(new Polyline(new float[]{0.0F, 50.0F, 50.0F}, new float[]{150.0F, 150.0F, 100.0F}));
      list.add(new Polyline(new float[]{150.0F, 200.0F, 200.0F, 300.0F}, new float[]{100.0F, 100.0F, 150.0F, 150.0F}));
      list.add(new Junction(50.0F, 150.0F));
      list.add(new Junction(200.0F, 100.0F));
      list.add(new Junction(200.0F, 150.0F));
      list.add(new TextLabel("F", 10.0F, -50.0F));
      list.add(new TextLabel("Att", 10.0F, -75.0F));
      return list;
   }

   /**
    * The dampedImpedance ratio plus its 20·log10 value: 35 gives 30.881 dB.
    */
   private String attenuationLabel() {
      double attenuation = this.dampedImpedance();
      double db = UnitFormatter.ratioToDb20(attenuation);
      return TheApp.formatString(R.string.PwrSchAtt2, new Object[]{UnitFormatter.formatNumber(attenuation), UnitFormatter.formatDb(db)});
   }

   // Transfer function of the filter at each of the given frequencies.
   private Complex[] computeResponses(double[] frequencies, Complex[] results) {
      double L = this.inductance;
      double R = this.resistance;
      double C = this.capacitance;
      // H = Zc/(Zc + R‖jωL) simplifies to (R + jωL)/(R − ω²RLC + jωL); dividing through by L gives
      // (σ + jω)/(σ − ω²RC + jω) with σ = R/L, which the loop evaluates.
      double sigma = R / L;
      double R_times_C = R * C;

      for (int i = 0; i < frequencies.length; ++i) {
         double f = frequencies[i];
         double omega = 2.0D * Math.PI * f;
         // At f = 0 this is σ/σ = 1, so the response starts at unity and falls away above the L-C
         // resonance that getScale reports.
         double denominator = sigma - omega * omega * R_times_C;
         double real = sigma;
         double imag = omega;
         // results must be at least as long as frequencies; entries past frequencies.length are
         // left untouched.
         results[i] = (new Complex(real, imag)).divide(denominator, omega);
      }

      return results;
   }

   @Override
   public final Complex[] fillPoints(int kind, double[] frequencies, Complex[] results) {
      // kind is not read, so every kind gets the same curve.
      return this.computeResponses(frequencies, results);
   }

   @Override
   public double[] getValues(int kind) {
      return CircuitSupport.getValues(this, kind);
   }

   @Override
   public final ComponentValue findNode(String name, boolean showError) {
      // Names other than C, L and R give null; each hit pairs the spec with its rounded value.
      switch (name) {
         case "C":
            return new ComponentValue(this, name, 5, this.capacitorSpec, this.capacitance);
         case "L":
            return new ComponentValue(this, name, 7, this.inductorSpec, this.inductance);
         case "R":
            return new ComponentValue(this, name, 1, this.resistorSpec, this.resistance);
         default:
            return null;
      }
   }

   @Override
   public final ArrayList getPrimaryItems(boolean refresh) {
      ArrayList list = new ArrayList();
      list.add(new ComponentValue(this, "C", 5, this.capacitorSpec, this.capacitance));
      list.add(new ComponentValue(this, "L", 7, this.inductorSpec, this.inductance));
      list.add(new ComponentValue(this, "R", 1, this.resistorSpec, this.resistance));
      // The F and Att rows carry preformatted text instead of a spec and value pair.
      String fText = TheApp.formatString(R.string.PwrSchFreq1, new Object[]{UnitFormatter.formatHertz(this.frequency)});
      list.add(new ComponentValue(this, "F", -49, fText));
      String attText = this.attenuationLabel();
      list.add(new ComponentValue(this, "Att", -49, attText));
      return list;
   }

   @Override
   public final float[][] getCurve() {
      return new float[][]{{1.0F, 1.0F}, {1.0F}, {1.0F}};
   }

   @Override
   public final ArrayList getSecondaryItems(boolean prevCalcOk) {
      ArrayList list = new ArrayList();
      // Same ratio as attenuationLabel, shown together with the frequency it holds at.
      double impedance = this.dampedImpedance();
      String name = TheApp.getStringById(R.string.PwrAtt);
      double db = UnitFormatter.ratioToDb20(impedance);
      String value = String.format("%1$s (%2$s) @ %3$s", UnitFormatter.formatNumber(impedance), UnitFormatter.formatDb(db), UnitFormatter.formatHertz(this.frequency));
      list.add(new InfoRow(name, value));
      return list;
   }

   @Override
   public final ArrayList getDisplayItems(boolean prevCalcOk) {
      return buildDiagram();
   }

   @Override
   public final double getScale() {
      // Resonant frequency of L and C. With the computeTable specs, 1/(2π·√(22.7 nH · 100 µF)) is
      // about 106 kHz.
      return 1.0D / (2.0D * Math.PI * Math.sqrt(this.inductance * this.capacitance));
   }

   @Override
   public String[] getNames() {
      return CircuitSupport.getNames(this);
   }

   @Override
   public final void computeTable(double[] resValues, double[] capValues, double[] indValues) {
      // C is the one entered. R equals xL at fsw, so R‖jxL = (1 + j)·xL/2 and the attenuation
      // |xL/2 + j(xL/2 − xC)|/xC of dampedImpedance gives xL = xC·(1 + √(2·Att² − 1)).
      double omega = 2.0D * Math.PI * this.frequency;
      this.capacitorSpec = this.capacitorUF;
      // With Att = 35, C = 100 µF and fsw = 750 kHz: ω = 4.712e6 rad/s, √2449 = 49.49, so R =
      // 50.49/471.2 ≈ 0.1071 Ω. Att below 1/√2 makes the root NaN, and C = 0 makes R infinite.
      this.resistorSpec = (1.0D + Math.sqrt(2.0D * this.attenuationDb * this.attenuationDb - 1.0D)) / (omega * this.capacitorSpec);
      // Gives L a reactance at fsw equal to R: 0.1071/4.712e6 ≈ 22.7 nH.
      this.inductorSpec = this.resistorSpec / omega;
      // Rounding happens only after all three specs are set, so the specs are exact for the
      // entered C.
      this.computeResponse(resValues, capValues, indValues);
   }

   @Override
   public int getCount() {
      return CircuitSupport.getCount(this);
   }

   @Override
   public final void computeResponse(double[] resValues, double[] capValues, double[] indValues) {
      // Each spec goes to Solver.roundToSeries with its own table: capacitor, inductor, resistor.
      this.capacitance = Solver.roundToSeries(this.capacitorSpec, capValues);
      this.inductance = Solver.roundToSeries(this.inductorSpec, indValues);
      this.resistance = Solver.roundToSeries(this.resistorSpec, resValues);
   }

   @Override
   public String[] getLabels(int kind) {
      return CircuitSupport.getLabels(this, kind);
   }

   @Override
   public final void calculate(DataMap params) throws AnalysisException {
      this.attenuationDb = params.getDouble("Att");
      // A missing C falls back to 0 through getDoubleOr.
      this.frequency = params.getDouble("F") * 1000.0D;
      this.capacitorUF = params.getDoubleOr("C", 0.0D) * 1.0E-6D;
   }

   // Keeps the attenuation ratio and its dB field in step with each other.
   @Override
   public final void restoreState(HashMap metadata, Object name, Object value) {
      if (name.equals("Att")) {
         try {
            double ratio = UnitFormatter.parseValue(value.toString());
            // A ratio of 0 or less has no dB value, so AttDbU is blanked instead; 35 writes
            // 30.881, matching the two defaults.
            if (ratio > 0.0D) {
               String db = UnitFormatter.formatNumber(UnitFormatter.ratioToDb20(ratio));
               metadata.put("AttDbU", db);
               return;
            }
         } catch (NumberFormatException ignored) {
         }

         metadata.put("AttDbU", "");
      } else if (name.equals("AttDbU")) {
         try {
            double db = UnitFormatter.parseValue(value.toString());
            // Here 0 dB is accepted (ratio 1); only negative or unreadable dB text blanks Att.
            if (db >= 0.0D) {
               String ratio = UnitFormatter.formatNumber(UnitFormatter.dbToRatio(db));
               metadata.put("Att", ratio);
               return;
            }
         } catch (NumberFormatException ignored) {
         }

         metadata.put("Att", "");
      }

   }

   @Override
   public boolean isSelected(int kind) {
      // Like getValues, getNames, getCount and getLabels, answers through CircuitSupport with this
      // stage passed in.
      return CircuitSupport.isSelected(this, kind);
   }
}
