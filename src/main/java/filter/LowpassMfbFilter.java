/*
 * Designs and reports a two-pole multiple-feedback low-pass stage, drawn around a differential
 * amplifier symbol. calculate stores the target gain, corner frequency and Q. Next, computeTable
 * or solve picks R1 and R2, and fitComponents searches for R3 and snapped values of C1 and C2.
 * computeResponse then rounds every raw value to its preferred series. Most reporting methods
 * derive gain R2/R1, natural frequency and Q from the snapped fields through totalResistance and
 * capacitanceProduct. getNodes, solve and analyze share the TuneLblGain and TuneLblQF ids.
 */
package filter;

import schematic.SchematicElement;
import schematic.Component;
import schematic.Junction;
import schematic.Polyline;
import schematic.TextLabel;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import calc2.AnalysisException;
import calc2.ComponentValue;
import calc2.DataMap;
import calc2.InfoRow;
import calc2.Message;
import calc2.Network;
import calc2.ResistanceUnit;
import calc2.Solver;
import calc2.TuneOption;
import calc2.UnitFormatter;

import numeric.Complex;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;

/**
 * Holds the design targets and, for each of R1, R2, R3, C1 and C2, both a raw value and one
 * snapped to a preferred series; the formulas read the snapped values.
 */
final class LowpassMfbFilter extends FilterBase implements Network, Serializable {
   /**
    * Target -3 dB frequency in hertz; fitComponents and analyze compare the computed -3 dB point
    * against it.
    */
   private double cornerFreq = 0.0D;
   private double q = 0.0D;
   private double gain = 0.0D;
   /**
    * Multiplier from FreqScale.factor(q), applied to 2π·cornerFreq to give the angular natural
    * frequency the capacitor formulas aim at; it stays 0 until calculate runs.
    */
   private double freqScale = 0.0D;
   /**
    * Raw values are -1 until a design step writes them; fitComponents and setComponent set rawR3
    * equal to r3.
    */
   private double rawR1 = -1.0D;
   private double rawR2 = -1.0D;
   private double rawR3 = -1.0D;
   private double rawC1 = -1.0D;
   private double rawC2 = -1.0D;
   /**
    * Snapped counterparts of the raw values; solve and computeTable also write r1 and r2 directly
    * before fitting.
    */
   private double r1 = -1.0D;
   private double r2 = -1.0D;
   private double r3 = -1.0D;
   private double c1 = -1.0D;
   private double c2 = -1.0D;

   /**
    * The stage is drawn mirrored about y = 0, so R1, R2, R3 and C2 each appear twice under one
    * name, while the single C1 spans both halves. The G, F, Q and F3 labels are filled in by name
    * from getPrimaryItems.
    */
   static ArrayList schematicParts() {
      ArrayList parts = new ArrayList();
      parts.add(new Component(300.0F, 50.0F, SchematicElement.DIFF_AMP, "U1", 40.0F, -15.0F, 40.0F, -105.0F));
      parts.add(new Component(75.0F, 150.0F, SchematicElement.RESISTOR, "R1", 0.0F, 20.0F, 0.0F, -35.0F));
      parts.add(new Component(75.0F, -150.0F, SchematicElement.RESISTOR, "R1", 0.0F, 20.0F, 0.0F, -35.0F));
      parts.add(new Component(175.0F, 150.0F, SchematicElement.RESISTOR, "R2", -20.0F, 20.0F, 20.0F, 20.0F));
      parts.add(new Component(175.0F, -150.0F, SchematicElement.RESISTOR, "R2", -20.0F, -35.0F, 20.0F, -35.0F));
      parts.add(new Component(175.0F, 75.0F, SchematicElement.RESISTOR, "R3", 0.0F, 20.0F, 0.0F, -35.0F));
      parts.add(new Component(175.0F, -75.0F, SchematicElement.RESISTOR, "R3", 0.0F, 40.0F, 0.0F, 20.0F));
      parts.add(new Component(150.0F, 25.0F, SchematicElement.CAPACITOR_VERTICAL, "C1", -60.0F, -10.0F, -50.0F, -40.0F, 2));
      parts.add(new Component(250.0F, 125.0F, SchematicElement.CAPACITOR_VERTICAL, "C2", 30.0F, -10.0F, 30.0F, -30.0F));
      parts.add(new Component(250.0F, -100.0F, SchematicElement.CAPACITOR_VERTICAL, "C2", 30.0F, -10.0F, 30.0F, -30.0F));
      parts.add(new Polyline(new float[]{0.0F, 50.0F}, new float[]{150.0F, 150.0F}));
      parts.add(new Polyline(new float[]{0.0F, 50.0F}, new float[]{-150.0F, -150.0F}));
      parts.add(new Polyline(new float[]{150.0F, 150.0F}, new float[]{150.0F, 50.0F}));
      parts.add(new Polyline(new float[]{150.0F, 150.0F}, new float[]{-150.0F, -25.0F}));
      parts.add(new Polyline(new float[]{250.0F, 250.0F}, new float[]{25.0F, 75.0F}));
      parts.add(new Polyline(new float[]{250.0F, 250.0F}, new float[]{-25.0F, -75.0F}));
      parts.add(new Polyline(new float[]{250.0F, 450.0F}, new float[]{150.0F, 150.0F}));
      parts.add(new Polyline(new float[]{250.0F, 450.0F}, new float[]{-150.0F, -150.0F}));
      parts.add(new Polyline(new float[]{400.0F, 400.0F}, new float[]{25.0F, 150.0F}));
      parts.add(new Polyline(new float[]{400.0F, 400.0F}, new float[]{-25.0F, -150.0F}));
      parts.add(new Junction(150.0F, 150.0F));
      parts.add(new Junction(150.0F, -150.0F));
      parts.add(new Junction(150.0F, 75.0F));
      parts.add(new Junction(150.0F, -75.0F));
      parts.add(new Junction(250.0F, 150.0F));
      parts.add(new Junction(250.0F, -150.0F));
      parts.add(new Junction(250.0F, 75.0F));
      parts.add(new Junction(250.0F, -75.0F));
      parts.add(new Junction(400.0F, 150.0F));
      parts.add(new Junction(400.0F, -150.0F));
      parts.add(new TextLabel("G", 75.0F, -225.0F));
      parts.add(new TextLabel("F", 75.0F, -250.0F));
      parts.add(new TextLabel("Q", 75.0F, -275.0F));
      parts.add(new TextLabel("F3", 75.0F, -300.0F));
      return parts;
   }

   /**
    * Registers the four inputs with default text and allowed range; calculate reads Gain, Freq and
    * Q but not GainDb.
    */
   LowpassMfbFilter(int index) {
      super(LowpassTopology.LowpassTwoPoleMultipleFeedbackFullyDiff, index);
      AbstractMap inputs = this.getContext();
      inputs.put("Gain", new Message(3, R.string.FltInGain, "1", 0.001D, 1000.0D));
      inputs.put("GainDb", new Message(3, R.string.FltInGainDb, "0", -60.0D, 60.0D));
      inputs.put("Freq", new Message(3, R.string.FltInCornerFreq, "1000", 1.0D, 1.0E9D));
      inputs.put("Q", new Message(3, R.string.FltInQ, "0.7071", 0.5D, 50.0D));
   }

   // Sweeps R3 over the series and keeps the combination whose snapped capacitors best match the target Q and corner frequency.
   private double fitComponents(double omega, double maxResistance, double[] resistorSeries, double[] capacitorSeries) {
      // ratio, product and sum depend only on R1 and R2, so they are computed once outside the
      // loop over R3.
      double ratio = this.r2 / this.r1;
      double product = this.r1 * this.r2;
      double sum = this.r1 + this.r2;
      // Both callers pass min(R1, R2) as the start, and the sweep walks down the series from
      // there; with 10 kΩ it stops at the first value at or below 200 Ω.
      double minResistance = 0.02D * maxResistance;
      Solver.FreqIterator iterator = Solver.iterate(maxResistance, resistorSeries);
      double bestError = Double.MAX_VALUE;

      while(true) {
         double resistance = iterator.previous();
         // Unrounded, these two formulas make 2·R2·R3·C1·C2 equal 1/ω² and C2·(R3 + R3·R2/R1 + R2)
         // equal 1/(qω), so Q is exactly q; e.g. R1 = R2 = R3 = 10 kΩ, q = 0.7071, ω = 6283 rad/s
         // give C1 ≈ 16.9 nF and C2 ≈ 7.5 nF.
         double rawCap1 = this.q * (product + sum * resistance) / (product * resistance * (omega + omega));
         double rawCap2 = 1.0D / (this.q * omega * (resistance + resistance * ratio + this.r2));
         // Snapping moves both capacitors off the exact values, so Q and the natural frequency are
         // recomputed from the snapped pair.
         double cap1 = Solver.roundToSeries(rawCap1, capacitorSeries);
         double cap2 = Solver.roundToSeries(rawCap2, capacitorSeries);
         double actualQ = Math.sqrt(resistance * this.r2 * (cap1 + cap1) * cap2) / ((resistance + resistance * ratio + this.r2) * cap2);
         // The error adds the relative miss of the -3 dB frequency (natural frequency times
         // halfPowerFactor(Q)) to the relative miss of Q; both terms are zero for an exact match.
         double error = Math.abs(1.0D / (6.283185307179586D * Math.sqrt(resistance * this.r2 * (cap1 + cap1) * cap2)) * halfPowerFactor(actualQ) / this.cornerFreq - 1.0D) + Math.abs(actualQ / this.q - 1.0D);
         // With <= a tie goes to the later, smaller R3; the best candidate is written straight
         // into the fields, and callers read the fitted values from there.
         if (error <= bestError) {
            this.rawC1 = rawCap1;
            this.rawC2 = rawCap2;
            this.c1 = cap1;
            this.c2 = cap2;
            this.rawR3 = resistance;
            this.r3 = resistance;
            bestError = error;
         }

         // The check comes after the evaluation, so at least one R3 is tried even when the start
         // is already at or below the limit.
         if (resistance <= minResistance) {
            return bestError;
         }
      }
   }

   /**
    * Passes gain R2/R1, the natural frequency in hertz from getQFactor and Q from qFactor to
    * scaledGain; findNode reports the result for U1.
    */
   private double gainBandwidth() {
      return scaledGain(this.getNaturalFrequency(), this.getQFactor(), this.qFactor());
   }

   /**
    * Q as √b2 / b1, with b2 from capacitanceProduct and b1 from totalResistance.
    */
   private double qFactor() {
      return Math.sqrt(this.capacitanceProduct()) / this.totalResistance();
   }

   /**
    * The s¹ coefficient b1, a time constant in seconds.
    */
   private double totalResistance() {
      return this.c2 * (this.r2 + this.r3 + this.r2 * this.r3 / this.r1);
   }

   /**
    * The s² coefficient b2 in seconds squared; its square root is 1/ω0.
    */
   private double capacitanceProduct() {
      return this.r3 * (this.r2 + this.r2) * this.c1 * this.c2;
   }

   @Override
   public final void solve(int id, String[] values, double[] resistorSeries, double[] capacitorSeries, double[] extraSeries) throws AnalysisException {
      // For TuneLblGain the two values are R1 and R2 as typed; for TuneLblQF the single value is
      // R3; any other id changes nothing. Parse failures are rethrown as AnalysisException.
      if (id != R.string.TuneLblGain) {
         if (id == R.string.TuneLblQF) {
            try {
               this.setComponent("R3", UnitFormatter.parseValue(values[0]), resistorSeries, capacitorSeries, extraSeries);
            } catch (NumberFormatException e) {
               throw new AnalysisException(e.getMessage());
            }
         }
      } else {
         try {
            // Typed resistances are stored unsnapped in both fields; computeResponse rounds them
            // to the series later.
            this.r1 = this.rawR1 = UnitFormatter.parseValue(values[0]);
            double feedback = UnitFormatter.parseValue(values[1]);
            this.rawR2 = feedback;
            this.r2 = feedback;
            // Refits R3, C1 and C2 for the new R1 and R2, sweeping down from the smaller of the
            // two; the returned error is not used here.
            this.fitComponents(this.cornerFreq * 6.283185307179586D * this.freqScale, Math.min(this.r1, feedback), resistorSeries, capacitorSeries);
         } catch (NumberFormatException e) {
            throw new AnalysisException(e.getMessage());
         }
      }
   }

   @Override
   public final double[] frequencyResponse(double[] frequencies) {
      // The coefficients are computed once; for each frequency, real is 1 − b2·ω², and numerator
      // and denominator share it.
      double damping = this.totalResistance();
      double capProduct = this.capacitanceProduct();
      double scale = this.r1 * 2.0D;
      double feedback = (this.r3 + this.r2) * this.c2;
      int count = frequencies.length;
      double[] result = new double[count];
      for (int index = 0; index < count; index++) {
         double omega = frequencies[index] * 6.283185307179586D;
         double real = 1.0D - capProduct * omega * omega;
         // The value built from real and b1·ω is divided by the pair (real, (R3+R2)·C2·ω), and its
         // magnitude is scaled by 2·R1; at 0 Hz real is 1 and both imaginary parts vanish.
         result[index] = new Complex(real, damping * omega).divide(real, feedback * omega).magnitude() * scale;
      }
      return result;
   }

   @Override
   public final void analyze(int id, double start, double[] resistorSeries, double[] capacitorSeries, double[] extraSeries, Network.Listener listener) {
      // For TuneLblQF, rows use the same capacitor formulas as fitComponents, but R3 walks upward
      // from start; each row gives R3, the Q reached and the -3 dB frequency after snapping.
      if (id != R.string.TuneLblGain) {
         if (id == R.string.TuneLblQF) {
            double omega = this.cornerFreq * 6.283185307179586D * this.freqScale;
            double ratio = this.r2 / this.r1;
            double product = this.r1 * this.r2;
            double sum = this.r1 + this.r2;
            Solver.FreqIterator iterator = Solver.iterate(start, resistorSeries);

            do {
               double resistance = iterator.next();
               double scaled = resistance * ratio;
               double rawCap2 = 1.0D / (this.q * omega * (scaled + resistance + this.r2));
               double cap1 = Solver.roundToSeries((sum * resistance + product) * this.q / (product * resistance * (omega + omega)), capacitorSeries);
               double cap2 = Solver.roundToSeries(rawCap2, capacitorSeries);
               double actualQ = Math.sqrt(this.r2 * resistance * 2.0D * cap1 * cap2) / ((scaled + this.r2 + resistance) * cap2);
               double naturalFreq = 1.0D / (Math.sqrt(this.r2 * resistance * 2.0D * cap1 * cap2) * 6.283185307179586D);
               // Row order matches the column headers R3, Q and F-3dB set up in getNodes.
               listener.onResult(new String[]{UnitFormatter.formatResistance(resistance), UnitFormatter.formatNumber(actualQ), UnitFormatter.formatHertz(naturalFreq * halfPowerFactor(actualQ))});
            } while (iterator.hasNext() && listener.isDone());
         }
      } else {
         // For TuneLblGain, addRatioRows produces rows for the target gain over one decade, from
         // start to 10·start.
         addRatioRows(listener, this.gain, start, start * 10.0D, UnitFormatter::formatResistance, resistorSeries);
      }
   }

   @Override
   public final void computeResponse(double[] resistorSeries, double[] capacitorSeries, double[] extraSeries) {
      // Rounds every raw value to its series, so R1 and R2 typed in solve are first rounded here.
      this.c1 = Solver.roundToSeries(this.rawC1, capacitorSeries);
      this.c2 = Solver.roundToSeries(this.rawC2, capacitorSeries);
      this.r1 = Solver.roundToSeries(this.rawR1, resistorSeries);
      this.r2 = Solver.roundToSeries(this.rawR2, resistorSeries);
      this.r3 = Solver.roundToSeries(this.rawR3, resistorSeries);
   }

   @Override
   public final void computeTable(double[] resistorSeries, double[] capacitorSeries, double[] extraSeries) {
      // R1 runs over the decade from 1 kΩ with R2 = gain·R1, and fitComponents finds R3, C1 and
      // C2 for each; the R1 with the smallest miss of the -3 dB frequency and Q is kept.
      double omega = this.cornerFreq * 6.283185307179586D * this.freqScale;
      // Starts at 1 kΩ so bestR1 holds a series value even if no error beats Double.MAX_VALUE.
      double bestR1 = 1000.0D;
      double bestError = Double.MAX_VALUE;
      Solver.FreqIterator iterator = Solver.iterate(1000.0D, resistorSeries);
      do {
         this.r1 = this.rawR1 = iterator.current();
         // R2 is kept unsnapped in rawR2 but snapped in r2, which the fit uses.
         this.rawR2 = this.gain * this.rawR1;
         this.r2 = Solver.roundToSeries(this.rawR2, resistorSeries);
         double error = this.fitComponents(omega, Math.min(this.r1, this.r2), resistorSeries, capacitorSeries);
         // Strict < keeps the first, smallest R1 on a tie.
         if (error < bestError) {
            bestError = error;
            bestR1 = this.r1;
         }
      } while (iterator.advance());
      // The loop leaves the fields holding the fit for the last R1, so the best R1 is set again
      // and fitted once more before snapping.
      this.r1 = this.rawR1 = bestR1;
      this.rawR2 = this.gain * this.rawR1;
      this.r2 = Solver.roundToSeries(this.rawR2, resistorSeries);
      this.fitComponents(omega, Math.min(this.r1, this.r2), resistorSeries, capacitorSeries);
      this.computeResponse(resistorSeries, capacitorSeries, extraSeries);
   }

   @Override
   public final ScalableValue[] getNoise(int id, double from, double to, int steps) {
      double damping = this.totalResistance();
      double capProduct = this.capacitanceProduct();
      // Passes the negated R2/R1 as gain, along with b2 and b1; getNaturalFrequency returns R2/R1
      // here, not a frequency.
      return criticalHighStepSamples(from, to, steps, -this.getNaturalFrequency(), capProduct, damping);
   }

   @Override
   public final double[] getMagnitude(int id, double[] frequencies) {
      double damping = this.totalResistance();
      // Only b2 and b1 are passed; no gain goes in.
      return sinePhaseMagnitudes(frequencies, this.capacitanceProduct(), damping);
   }

   @Override
   public final Complex[] getTransfer(int id, double[] frequencies) {
      // Uses the same gain sign and coefficients as getNoise.
      double gainSign = -this.getNaturalFrequency();
      double damping = this.totalResistance();
      return shiftedComplexSamples(frequencies, gainSign, this.capacitanceProduct(), damping);
   }

   @Override
   public final float[][] getCurve() {
      // Fixed curve data with every entry 1, independent of the component values.
      float[] first = new float[]{1.0F, 1.0F};
      float[] second = new float[]{1.0F};
      float[] third = new float[]{1.0F};
      return new float[][]{first, second, third};
   }

   @Override
   public final ArrayList getDisplayItems(boolean flag) {
      // Builds a new list on every call and ignores flag.
      return schematicParts();
   }

   @Override
   public final ComponentValue findNode(String name, boolean flag) {
      // Capacitors and resistors report raw and snapped values; U1 reports the bandwidth figure as
      // both; an unknown name returns null.
      switch(name) {
      case "C1":
         return new ComponentValue(this, name, 4, this.rawC1, this.c1);
      case "C2":
         return new ComponentValue(this, name, 4, this.rawC2, this.c2);
      case "R1":
         return new ComponentValue(this, name, 1, this.rawR1, this.r1);
      case "R2":
         return new ComponentValue(this, name, 1, this.rawR2, this.r2);
      case "R3":
         return new ComponentValue(this, name, 1, this.rawR3, this.r3);
      case "U1":
         double bandwidth = this.gainBandwidth();
         return new ComponentValue(this, name, -18, bandwidth, bandwidth);
      default:
         return null;
      }
   }

   @Override
   public final ArrayList getPrimaryItems(boolean flag) {
      // Item order is the five passives, then U1 with the minimum bandwidth row, then G, F, Q and
      // F3, which fill the TextLabels of the same names in schematicParts.
      ArrayList values = new ArrayList();
      values.add(new ComponentValue(this, "C1", 4, this.rawC1, this.c1));
      values.add(new ComponentValue(this, "C2", 4, this.rawC2, this.c2));
      values.add(new ComponentValue(this, "R1", 1, this.rawR1, this.r1));
      values.add(new ComponentValue(this, "R2", 1, this.rawR2, this.r2));
      values.add(new ComponentValue(this, "R3", 1, this.rawR3, this.r3));
      // stageGain is R2/R1, frequency is the natural frequency in hertz, and quality is Q.
      double stageGain = this.getNaturalFrequency();
      double frequency = this.getQFactor();
      double quality = this.qFactor();
      double bandwidth = scaledGain(stageGain, frequency, quality);
      values.add(new ComponentValue(this, "U1", 47, TheApp.getStringById(R.string.LblFDA)).addRow(TheApp.getStringById(R.string.ICMinGBW), UnitFormatter.formatHertz(bandwidth)));
      values.add(new ComponentValue(this, "G", -49, formatGainInfo(stageGain)));
      values.add(new ComponentValue(this, "F", -49, formatCutoffFreq(frequency)));
      values.add(new ComponentValue(this, "Q", -49, formatQ(quality)));
      values.add(new ComponentValue(this, "F3", -49, formatUpperFreq3dB(frequency, quality)));
      return values;
   }

   @Override
   public final TuneOption[] getNodes() {
      // Both options offer every ResistanceUnit, and their ids are the ones solve and analyze
      // handle.
      ResistanceUnit[] units = ResistanceUnit.values();
      // Gain tuning shows the target gain as a ratio and in dB, seeds the entry field with the
      // current R1, and uses columns R1, R2 and deviation.
      TuneOption gainOption = new TuneOption(R.string.TuneLblGain, TheApp.getStringById(R.string.TuneLblGain), TheApp.formatString(R.string.TuneTgtGain2, UnitFormatter.formatNumber(this.gain), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(this.gain))), "R1", UnitFormatter.formatResistance(this.r1), units, new String[]{"R1", "R2", TheApp.getStringById(R.string.TuneHdrDev)});
      // Q tuning shows the target Q and corner frequency, seeds the entry field with the current
      // R3, and uses columns R3, Q and -3 dB frequency.
      TuneOption qOption = new TuneOption(R.string.TuneLblQF, TheApp.getStringById(R.string.TuneLblQF), TheApp.formatString(R.string.TuneTgtQF3db2, UnitFormatter.formatNumber(this.q), UnitFormatter.formatHertz(this.cornerFreq)), "R3", UnitFormatter.formatResistance(this.r3), units, new String[]{"R3", TheApp.getStringById(R.string.TuneHdrQ), TheApp.getStringById(R.string.TuneHdrF3db)});
      return new TuneOption[]{gainOption, qOption};
   }

   @Override
   public final void calculate(DataMap data) throws AnalysisException {
      // Must run before computeTable, solve or analyze, which read these targets; until then they
      // are 0.
      this.gain = data.getDouble("Gain");
      this.cornerFreq = data.getDouble("Freq");
      this.q = data.getDouble("Q");
      // freqScale depends only on the target Q, so it is refreshed together with it.
      this.freqScale = FreqScale.factor(this.q);
   }

   @Override
   public final ArrayList getSecondaryItems(boolean flag) {
      ArrayList items = new ArrayList();
      double stageGain = this.getNaturalFrequency();
      double frequency = this.getQFactor();
      double quality = this.qFactor();
      items.add(new InfoRow(TheApp.getStringById(R.string.SchGain), TheApp.formatString(R.string.SchGain2, UnitFormatter.formatNumber(stageGain), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(stageGain)))));
      items.add(new InfoRow(TheApp.getStringById(R.string.FltCutoffFreq), UnitFormatter.formatHertz(frequency)));
      items.add(new InfoRow(TheApp.getStringById(R.string.FltFreq3dB), UnitFormatter.formatHertz(halfPowerFactor(quality) * frequency)));
      items.add(new InfoRow(TheApp.getStringById(R.string.FltQ), UnitFormatter.formatNumber(quality)));
      // The extra rows are conditional; at Q = 0.5 exactly, neither the overshoot row nor the
      // peaking rows appear, because both tests are strict.
      if (quality > 0.5D) {
         if (quality > INV_SQRT2) {
            // Above INV_SQRT2, dampingToQ(Q) is reported alone and multiplied by the gain,
            // followed by the frequency qFromPeak(Q)·f0.
            double beta = dampingToQ(quality);
            items.add(new InfoRow(TheApp.getStringById(R.string.FltBeta), TheApp.formatString(R.string.SchVal2, UnitFormatter.formatNumber(beta), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(beta)))));
            beta *= stageGain;
            items.add(new InfoRow(TheApp.getStringById(R.string.FltGainBeta), TheApp.formatString(R.string.SchGain2, UnitFormatter.formatNumber(beta), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(beta)))));
            items.add(new InfoRow(TheApp.getStringById(R.string.FltPeakFreq), UnitFormatter.formatHertz(qFromPeak(quality) * frequency)));
         }

         items.add(new InfoRow(TheApp.getStringById(R.string.FltOvershoot), UnitFormatter.formatPercent(peakFrequencyGain(quality))));
      }

      // The same figure gainBandwidth gives for U1.
      items.add(new InfoRow(TheApp.getStringById(R.string.FltGBW), UnitFormatter.formatHertz(scaledGain(stageGain, frequency, quality))));
      return items;
   }

   public final void setComponent(String name, double value, double[] resistorSeries, double[] capacitorSeries, double[] extraSeries) {
      // The chosen R3 row: C1 and C2 follow from the formulas of analyze.
      double omega = this.cornerFreq * 6.283185307179586D * this.freqScale;
      // value is stored as R3 and name is not read; C1 and C2 come from closed form without any
      // search, and R3 stays unsnapped until computeResponse.
      this.rawR3 = this.r3 = value;
      this.rawC1 = (this.r1 + this.r2) * value + this.r1 * this.r2;
      this.rawC1 = this.rawC1 * this.q / (this.r1 * this.r2 * value * (omega + omega));
      // Same C2 formula as fitComponents, with value·R2/R1 standing for R3·ratio.
      this.rawC2 = 1.0D / (this.q * omega * (value * this.r2 / this.r1 + value + this.r2));
      this.c1 = Solver.roundToSeries(this.rawC1, capacitorSeries);
      this.c2 = Solver.roundToSeries(this.rawC2, capacitorSeries);
   }

   @Override
   final double getNaturalFrequency() {
      // Returns the gain magnitude R2/R1; every caller in this class uses it as the stage gain.
      return this.r2 / this.r1;
   }

   @Override
   final double getQFactor() {
      // Natural frequency in hertz, 1/(2π√b2); callers here use it as the frequency and take Q
      // from qFactor.
      return 1.0D / (6.283185307179586D * Math.sqrt(this.capacitanceProduct()));
   }
}
