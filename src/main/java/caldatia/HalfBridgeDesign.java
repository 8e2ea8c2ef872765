/*
 * Sizes a half-bridge converter with a centre-tapped secondary, two rectifier diodes and an output
 * inductor, then reports part ratings, waveforms and a small-signal frequency response. calculate
 * must run first to load the user inputs from the data map. computeTable then derives the turns
 * ratio and both inductances and calls computeAll, which solves the operating point at the highest
 * and then the lowest input voltage and keeps the larger of each current. solveStage is the one
 * solver: it writes interval lengths and current levels into shared fields, and the build methods
 * turn those into 21-sample waveforms on the time axis from buildTimePoints. evaluate re-solves at
 * a requested voltage and current before choosing a builder. getPrimaryItems, findNode and
 * getDisplayItems present the stored results against the keys drawn by buildGraphics, and
 * settings.active picks which of two response models computeResponse, getYValues and getTitle use.
 */
package caldatia;

import com.garsavio.circuitcalculator.TheApp;

import calc2.AnalysisException;
import calc2.CircuitComponent;
import calc2.DataMap;
import calc2.ComponentValue;
import calc2.InfoRow;
import calc2.Message;
import calc2.UnitFormatter;
import numeric.Complex;
import schematic.Component;
import schematic.Junction;
import schematic.Polyline;
import schematic.SchematicElement;
import schematic.TextLabel;

import java.util.AbstractMap;
import java.util.ArrayList;

final class HalfBridgeDesign extends CircuitComponent implements Analysis, Evaluator {
   /**
    * Transformer waveform ids are read from string resources once, at class load. getOptions
    * offers them and evaluate matches them with equals, so both must use these same three strings.
    */
   private final static String labelTrPrimary = TheApp.getStringById(com.garsavio.circuitcalculator.demo.R.string.LblTrPr);
   private final static String labelTrSec1 = TheApp.formatString(com.garsavio.circuitcalculator.demo.R.string.LblTrSec1, "1");
   private final static String labelTrSec2 = TheApp.formatString(com.garsavio.circuitcalculator.demo.R.string.LblTrSec1, "2");
   /**
    * Input power of the last solved point (output power plus diode loss) and that loss, 2 × diode
    * drop × diodeAvg. No switch loss is included.
    */
   private double pTotal;
   private double diodeLoss;
   /**
    * Seconds of switch on time, freewheel time and idle time within one half period. The three
    * always add up to 1/(2·fsw), and tIdle is exactly 0 in continuous mode.
    */
   private double tOn;
   private double tOff;
   private double tIdle;
   /**
    * Input capacitor current levels: rippleA at the start of a switch on interval, rippleB at its
    * end, and rippleC (the average switch current) while neither switch conducts.
    */
   private double rippleA;
   private double rippleB;
   private double rippleC;
   private double cinRms;
   /**
    * Primary current at the start (priMin) and end (priPeak) of an on interval; priMin is 0 in
    * discontinuous mode.
    */
   private double priMin;
   private double priPeak;
   private double switchRms;
   private double switchAvg;
   private double priRms;
   /**
    * Output inductor trough and crest. In discontinuous mode the trough is 0 and the crest equals
    * the whole ripple.
    */
   private double indMin;
   private double indPeak;
   /**
    * Currents of the two secondary halves while they share the inductor current during freewheel:
    * the secOn pair for one half, the secOff pair for the other. secIdle is onPeak − offPeak and
    * is plotted at the idle samples in discontinuous mode.
    */
   private double secIdle;
   private double secOffPeak;
   private double secOffStart;
   private double secOnStart;
   private double secOnPeak;
   private double indRms;
   private double indLoad;
   private double indRipple;
   private double diodeRms;
   private double diodeAvg;
   /**
    * Magnetizing current swing over one on interval, and that swing as a percentage of the
    * reflected load current.
    */
   private double magCurrent;
   private double magPercent;
   /**
    * Output capacitor current (inductor current minus load current) at the trough, the crest and
    * the idle level.
    */
   private double coutMin;
   private double coutMax;
   private double coutIdle;
   private double coutRms;
   /**
    * Inputs copied from the data map by calculate, already in volts, amps, hertz and fractions.
    * They stay 0 until calculate runs.
    */
   private double vinMin = 0.0;
   private double vinMax = 0.0;
   private double vout = 0.0;
   private double iout = 0.0;
   private double fsw = 0.0;
   private double dImagLow = 0.0;
   private double dImaxLimit = 0.0;
   private double dcLimit = 0.0;
   /**
    * Set to a fixed 0.5 V by calculate. Every volt-second, duty and loss formula adds it to vout.
    */
   private double diodeDrop = 0.0;
   private double vRipple = 0.0;
   private double rippleOut = 0.0;
   private double zIn = 0.0;
   /**
    * turnsRatio2, primaryInductance2 and indB are set equal to their partners in computeTable and
    * are only passed alongside them to ComponentValue. All calculations read turnsRatio,
    * primaryInductance and indA.
    */
   private double turnsRatio2 = 0.0;
   private double turnsRatio = 0.0;
   private double primaryInductance2 = 0.0;
   private double primaryInductance = 0.0;
   private double indB = 0.0;
   private double indA = 0.0;
   /**
    * Set at the end of computeAll. coutEsr is derived from coutCapacitance, so it equals Cout's
    * reactance at fsw.
    */
   private double cinCapacitance = 0.0;
   private double coutCapacitance = 0.0;
   private double coutEsr = 0.0;
   /**
    * Running maxima and range ends over the two input voltages. computeAll zeroes them before each
    * pass, and updatePeaks raises them after each solve.
    */
   private double magCurrentMax = 0.0;
   private double magPercentMax = 0.0;
   private double priRmsMax = 0.0;
   private double indRmsMax = 0.0;
   private double rippleAtMin = 0.0;
   private double ripplePercentAtMin = 0.0;
   private double rippleAtMax = 0.0;
   private double ripplePercentAtMax = 0.0;
   private double switchRmsMax = 0.0;
   private double switchPeakMax = 0.0;
   private double switchRipple = 0.0;
   private double diodeAvgMax = 0.0;
   private double diodeRmsMax = 0.0;
   private double indPeakMax = 0.0;
   private double diodeLossMax = 0.0;
   private double cinRmsMax = 0.0;
   private double coutRmsMax = 0.0;
   /**
    * Input power at vinMin and vinMax, later divided by those voltages to show the input current
    * range.
    */
   private double inputPowerAtMin = 0.0;
   private double inputPowerAtMax = 0.0;
   /**
    * Registers the eight user inputs in the shared context under the keys that calculate reads,
    * each with a resource id, a default text and two numeric figures. The defaults are 80 V to 440
    * V in, 12 V and 10 A out, 200 kHz, 46 % duty, 10 % magnetizing current and 20 % inductor
    * ripple.
    */
   HalfBridgeDesign(int evalIndex) {
      super(ConverterTopology.HalfBridgeBasic, evalIndex);
      final AbstractMap ctx = getContext();
      ctx.put("Vinmin", new Message(3, com.garsavio.circuitcalculator.demo.R.string.PwrInVinMin, "80", 0.1, 10000.0));
      ctx.put("Vinmax", new Message(3, com.garsavio.circuitcalculator.demo.R.string.PwrInVinMax, "440", 0.1, 10000.0));
      ctx.put("Vout", new Message(3, com.garsavio.circuitcalculator.demo.R.string.PwrInVout, "12", 0.1, 10000.0));
      ctx.put("Iout", new Message(3, com.garsavio.circuitcalculator.demo.R.string.PwrInIout, "10", 0.001, 500.0));
      ctx.put("Fsw", new Message(3, com.garsavio.circuitcalculator.demo.R.string.PwrConvInFswK, "200", 10.0, 10000.0));
      // Each switch's on time must fit in half a period. solveStage computes freewheel as
      // 1/(2·fsw) minus the on time, so a duty of 50 % or more would make it zero or negative.
      // This entry's figures stop at 49.99.
      ctx.put("DC", new Message(3, com.garsavio.circuitcalculator.demo.R.string.PwrConvInDCmax, "46", 1.0, 49.99));
      ctx.put("dImag", new Message(3, com.garsavio.circuitcalculator.demo.R.string.PwrConvInImag, "10", 0.01, 50.0));
      ctx.put("dImax", new Message(3, com.garsavio.circuitcalculator.demo.R.string.PwrConvInMaxDInd, "20", 1.0, 200.0));
   }
   /**
    * Cin2 sits at half the input voltage throughout. Its current samples are exactly the negated
    * Cin1 samples, so the two capacitors carry opposite currents at every point.
    */
   private WaveformSummary buildCin2(double vin) {
      final double halfVin = 0.5 * vin;
      final double[] vr1 = {
            halfVin, halfVin, halfVin, halfVin, halfVin, halfVin, halfVin, halfVin, halfVin, halfVin, halfVin,
            halfVin, halfVin, halfVin, halfVin, halfVin, halfVin, halfVin, halfVin, halfVin, halfVin
      };
      // Samples follow the 21 time points: rippleA, then rippleB at the end of the on interval,
      // then rippleC until the next on interval. The sign flips every half period.
      final double[] vr2 = {
            -rippleA, -rippleA, -rippleB, -rippleC, -rippleC, -rippleC, -rippleC, rippleA, rippleB, rippleC, rippleC,
            rippleC, rippleC, -rippleA, -rippleB, -rippleC, -rippleC, -rippleC, -rippleC, rippleA, rippleB
      };
      return new WaveformSummary(
            buildTimePoints(),
            vr1,
            vr2,
            buildPeriodLabel(),
            WaveformSummary.voltageSummary("Cin2", halfVin, halfVin),
            WaveformSummary.currentSummary("Cin2", rippleB, rippleC, cinRms, 0.0));
   }
   /**
    * Needs no input voltage, since every level comes from fields written by solveStage. The
    * voltage is drawn flat at vout, and the current ramps from coutMin to coutMax over each on
    * interval and back over freewheel.
    */
   private WaveformSummary buildCout() {
      final double full = vout;
      final double[] vr1 = {full, full, full, full, full, full, full, full, full, full, full, full, full, full, full, full, full, full, full, full, full};
      final double[] vr2;
      if (isCcm()) {
         vr2 = new double[]{
               coutMin, coutMin, coutMax, coutMax, coutMin, coutMin, coutMin, coutMin, coutMax, coutMax, coutMin, coutMin,
               coutMin, coutMin, coutMax, coutMax, coutMin, coutMin, coutMin, coutMin, coutMax
         };
      }
      else {
         // In discontinuous mode, the samples at the end of freewheel take coutIdle instead of
         // returning to coutMin.
         final double c = coutIdle;
         vr2 = new double[]{
               coutMin, coutMin, coutMax, coutMax, c, c, coutMin, coutMin, coutMax, coutMax, c, c, coutMin, coutMin,
               coutMax, coutMax, c, c, coutMin, coutMin, coutMax
         };
      }
      return new WaveformSummary(
            buildTimePoints(),
            vr1,
            vr2,
            buildPeriodLabel(),
            WaveformSummary.voltageSummary("Cout", vout, vout),
            WaveformSummary.currentSummary("Cout", coutMin, coutMax, coutRms, 0.0));
   }
   /**
    * D1 carries the inductor current during the first half's on interval and shares it with D2
    * during freewheel. It blocks during the other half's on interval, where its voltage is delta.
    */
   private WaveformSummary buildD1(double vin) {
      // Reverse voltage of the blocking diode is the whole secondary, vin/n, offset by the forward
      // drop: 0.5 − 440/2.944 ≈ −149.0 V at 440 V with the default ratio.
      final double delta = diodeDrop - vin / turnsRatio;
      final double[] vr1;
      final double[] vr2;
      if (isCcm()) {
         vr1 = new double[]{
               diodeDrop, diodeDrop, diodeDrop, diodeDrop, diodeDrop, diodeDrop, diodeDrop,
               delta, delta, diodeDrop, diodeDrop, diodeDrop, diodeDrop, diodeDrop, diodeDrop,
               diodeDrop, diodeDrop, diodeDrop, diodeDrop, delta, delta
         };
         vr2 = new double[]{
               indMin, indMin, indPeak, secOffPeak, secOffStart, secOffStart, secOffStart, 0.0, 0.0, secOnPeak,
               secOnStart, secOnStart, secOnStart, indMin, indPeak, secOffPeak, secOffStart, secOffStart, secOffStart,
               0.0, 0.0
         };
      }
      else {
         // At the idle samples D1 is drawn at −vin/n, which is delta without the forward drop.
         final double detb = -vin / turnsRatio;
         vr1 = new double[]{
               diodeDrop, diodeDrop, diodeDrop, diodeDrop, diodeDrop, detb, detb, delta, delta, diodeDrop, diodeDrop,
               diodeDrop, diodeDrop, diodeDrop, diodeDrop, diodeDrop, diodeDrop, detb, detb, delta, delta
         };
         vr2 = new double[]{
               0.0, indMin, indPeak, secOffPeak, 0.0, 0.0, 0.0, 0.0, 0.0, secOnPeak, secIdle, secIdle, 0.0, indMin,
               indPeak, secOffPeak, 0.0, 0.0, 0.0, 0.0, 0.0
         };
      }
      return new WaveformSummary(
            buildTimePoints(),
            vr1,
            vr2,
            buildPeriodLabel(),
            WaveformSummary.voltageSummary("D1", delta, diodeDrop),
            WaveformSummary.currentSummary("D1", indMin, indPeak, diodeRms, diodeAvg));
   }
   /**
    * D2 mirrors D1 shifted by half a period: it blocks during the first half's on interval and
    * carries the inductor current during the second.
    */
   private WaveformSummary buildD2(double vin) {
      final double delta = diodeDrop - vin / turnsRatio;
      final double[] vr1;
      final double[] vr2;
      if (isCcm()) {
         vr1 = new double[]{
               delta, delta, delta, diodeDrop, diodeDrop, diodeDrop, diodeDrop, diodeDrop, diodeDrop, diodeDrop, diodeDrop,
               diodeDrop, diodeDrop, delta, delta, diodeDrop, diodeDrop, diodeDrop, diodeDrop, diodeDrop, diodeDrop
         };
         vr2 = new double[]{
               0.0, 0.0, 0.0, secOnPeak, secOnStart, secOnStart, secOnStart, indMin, indPeak, secOffPeak, secOffStart,
               secOffStart, secOffStart, 0.0, 0.0, secOnPeak, secOnStart, secOnStart, secOnStart, indMin, indPeak
         };
      }
      else {
         // At the idle samples of the second half, D2 is drawn at −2·vout, which is −24 V at the
         // default 12 V.
         final double det = -(vout + vout);
         vr1 = new double[]{
               delta, delta, delta, diodeDrop, diodeDrop, diodeDrop, diodeDrop, diodeDrop, diodeDrop, diodeDrop, diodeDrop,
               det, det, delta, delta, diodeDrop, diodeDrop, diodeDrop, diodeDrop, diodeDrop, diodeDrop
         };
         vr2 = new double[]{
               0.0, 0.0, 0.0, secOnPeak, secIdle, secIdle, 0.0, indMin, indPeak, secOffPeak, 0.0, 0.0, 0.0, 0.0, 0.0,
               secOnPeak, secIdle, secIdle, 0.0, indMin, indPeak
         };
      }
      return new WaveformSummary(
            buildTimePoints(),
            vr1,
            vr2,
            buildPeriodLabel(),
            WaveformSummary.voltageSummary("D2", delta, diodeDrop),
            WaveformSummary.currentSummary("D2", indMin, indPeak, diodeRms, diodeAvg));
   }
   /**
    * The inductor sees two on intervals per switching period: pos while either switch conducts,
    * neg during freewheel, and 0 across idle in discontinuous mode.
    */
   private WaveformSummary buildL1(double vin) {
      final double halfVin = 0.5 * vin / turnsRatio;
      // pos is the reflected half-bus less output and diode drop, 440/(2 × 2.944) − 12 − 0.5 =
      // 62.2 V at 440 V. neg is −12.5 V at the defaults.
      final double pos = halfVin - vout - diodeDrop, neg = -(vout + diodeDrop);
      final double[] vr1;
      final double[] vr2;
      if (isCcm()) {
         vr1 = new double[]{
               pos, pos, pos,
               neg, neg, neg, neg,
               pos, pos, neg, neg, neg, neg, pos, pos, neg, neg, neg, neg, pos, pos};
         vr2 = new double[]{
               indMin, indMin,
               indPeak, indPeak,
               indMin, indMin, indMin, indMin,
               indPeak, indPeak, indMin, indMin, indMin, indMin,
               indPeak, indPeak, indMin, indMin, indMin, indMin,
               indPeak};
      }
      else {
         vr1 = new double[]{pos, pos, pos, neg, neg, 0.0, 0.0, pos, pos, neg, neg, 0.0, 0.0, pos, pos, neg, neg, 0.0, 0.0, pos, pos};
         vr2 = new double[]{indMin, indMin, indPeak, indPeak, secIdle, secIdle, 0.0, indMin, indPeak, indPeak, secIdle, secIdle, 0.0, indMin, indPeak, indPeak, secIdle, secIdle, 0.0, indMin, indPeak};
      }
      return new WaveformSummary(
            buildTimePoints(),
            vr1,
            vr2,
            buildPeriodLabel(),
            WaveformSummary.voltageSummary("L1", neg, pos),
            WaveformSummary.currentSummary("L1", indMin, indPeak, indRms, indLoad));
   }
   /**
    * Q1 conducts in the second half of each period, where its voltage is 0 and its current ramps
    * from priMin to priPeak. It blocks the full vin while Q2 conducts and sits at vin/2 during
    * freewheel.
    */
   private WaveformSummary buildQ1(double vin) {
      final double vinHalf = 0.5 * vin;
      final double[] vr1;
      final double[] vr2;
      if (isCcm()) {
         vr1 = new double[]{
               vin, vin, vin, vinHalf, vinHalf, vinHalf, vinHalf, 0.0, 0.0,
               vinHalf, vinHalf, vinHalf, vinHalf, vin, vin, vinHalf, vinHalf, vinHalf, vinHalf, 0.0, 0.0
         };
         vr2 = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, priMin, priPeak, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, priMin, priPeak};
      }
      else {
         // With no load current at idle, the switch node is drawn at vin/2 plus or minus the
         // reflected output: 220 ± 36.8 V, giving 256.8 V or 183.2 V at 440 V with the default
         // ratio.
         final double det = vinHalf + (vout + diodeDrop) * turnsRatio;
         final double det2 = vinHalf - (vout + diodeDrop) * turnsRatio;
         vr1 = new double[]{
               vin, vin, vin, vinHalf, vinHalf, det2, det2, 0.0, 0.0, vinHalf, vinHalf, det, det, vin, vin, vinHalf,
               vinHalf, det2, det2, 0.0, 0.0
         };
         // Discontinuous currents start from 0, so only the end-of-on sample carries priPeak.
         vr2 = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, priPeak, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, priPeak};
      }
      return new WaveformSummary(
            buildTimePoints(),
            vr1,
            vr2,
            buildPeriodLabel(),
            WaveformSummary.voltageSummary("Q1", 0.0, vin),
            WaveformSummary.currentSummary("Q1", priMin, priPeak, switchRms, switchAvg));
   }
   /**
    * Q2 is the complement of Q1. It conducts from time 0 and again from full, and blocks vin while
    * Q1 conducts.
    */
   private WaveformSummary buildQ2(double vin) {
      final double vinHalf = 0.5 * vin;
      final double[] vr1;
      final double[] vr2;
      if (isCcm()) {
         vr1 = new double[]{
               0.0, 0.0, 0.0, vinHalf, vinHalf, vinHalf, vinHalf, vin, vin,
               vinHalf, vinHalf, vinHalf, vinHalf, 0.0, 0.0, vinHalf, vinHalf, vinHalf, vinHalf, vin, vin};
         vr2 = new double[]{priMin, priMin, priPeak, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, priMin, priPeak, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0};
      }
      else {
         final double det = vinHalf + (vout + diodeDrop) * turnsRatio;
         final double det2 = vinHalf - (vout + diodeDrop) * turnsRatio;
         vr1 = new double[]{
               0.0, 0.0, 0.0, vinHalf, vinHalf, det, det, vin, vin, vinHalf, vinHalf, det2, det2, 0.0, 0.0, vinHalf, vinHalf, det,
               det, vin, vin
         };
         vr2 = new double[]{0.0, 0.0, priPeak, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, priPeak, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0};
      }
      return new WaveformSummary(
            buildTimePoints(),
            vr1,
            vr2,
            buildPeriodLabel(),
            WaveformSummary.voltageSummary("Q2", 0.0, vin),
            WaveformSummary.currentSummary("Q2", priMin, priPeak, switchRms, switchAvg));
   }
   /**
    * The primary voltage is +vin/2 while Q2 conducts, −vin/2 while Q1 conducts and 0 in freewheel.
    * The current takes the same sign, since the primary carries each switch's current in turn.
    */
   private WaveformSummary buildTrPrimary(double vin) {
      final double halfVin = 0.5 * vin;
      final double[] vr1;
      final double[] vr2;
      if (isCcm()) {
         vr1 = new double[]{
               halfVin, halfVin, halfVin, 0.0, 0.0, 0.0, 0.0, -halfVin, -halfVin, 0.0, 0.0, 0.0, 0.0, halfVin, halfVin, 0.0, 0.0, 0.0, 0.0,
               -halfVin, -halfVin
         };
         vr2 = new double[]{
               priMin, priMin, priPeak, 0.0, 0.0, 0.0, 0.0, -priMin, -priPeak, 0.0, 0.0, 0.0, 0.0, priMin,
               priPeak, 0.0, 0.0, 0.0, 0.0, -priMin, -priPeak
         };
      }
      else {
         // At the idle samples of discontinuous mode, the primary shows the reflected output
         // voltage, with its sign flipping each half period.
         final double vr = -(vout + diodeDrop) * turnsRatio;
         vr1 = new double[]{halfVin, halfVin, halfVin, 0.0, 0.0, vr, vr, -halfVin, -halfVin, 0.0, 0.0, -vr, -vr, halfVin, halfVin, 0.0, 0.0, vr, vr, -halfVin, -halfVin};
         vr2 = new double[]{0.0, 0.0, priPeak, 0.0, 0.0, 0.0, 0.0, 0.0, -priPeak, 0.0, 0.0, 0.0, 0.0, 0.0, priPeak, 0.0, 0.0, 0.0, 0.0, 0.0, -priPeak};
      }
      // The short label is the prefix of both summaries. labelTrPrimary only identifies which
      // waveform was asked for.
      final String prefix = TheApp.getStringById(com.garsavio.circuitcalculator.demo.R.string.LblTrPrShort);
      return new WaveformSummary(
            buildTimePoints(),
            vr1,
            vr2,
            buildPeriodLabel(),
            WaveformSummary.voltageSummary(prefix, -halfVin, halfVin),
            WaveformSummary.currentSummary(prefix, priMin, priPeak, priRms, 0.0));
   }
   /**
    * The first secondary half carries the same current samples as buildD1 in both modes. Its
    * voltage, ±vin/(2n) (74.7 V at 440 V), is in phase with the primary.
    */
   private WaveformSummary buildTrSecondary1(double vin) {
      double vr = 0.5 * vin / turnsRatio;
      final double[] vr1;
      final double[] vr2;
      if (isCcm()) {
         vr1 = new double[]{
               vr, vr, vr, 0.0, 0.0, 0.0, 0.0, -vr, -vr, 0.0, 0.0, 0.0, 0.0, vr, vr, 0.0, 0.0, 0.0, 0.0, -vr, -vr
         };
         vr2 = new double[]{
               indMin, indMin, indPeak, secOffPeak, secOffStart, secOffStart, secOffStart, 0.0, 0.0, secOnPeak,
               secOnStart, secOnStart, secOnStart, indMin, indPeak, secOffPeak, secOffStart, secOffStart,
               secOffStart, 0.0, 0.0
         };
      }
      else {
         // Across idle the half winding shows ±(vout + Vd), 12.5 V at the defaults, alternating
         // sign each half period.
         final double vd = vout + diodeDrop;
         vr1 = new double[]{vr, vr, vr, 0.0, 0.0, -vd, -vd, -vr, -vr, 0.0, 0.0, vd, vd, vr, vr, 0.0, 0.0, -vd, -vd, -vr, -vr};
         vr2 = new double[]{0.0, indMin, indPeak, secOffPeak, 0.0, 0.0, 0.0, 0.0, 0.0, secOnPeak, secIdle, secIdle, 0.0, indMin, indPeak, secOffPeak, 0.0, 0.0, 0.0, 0.0, 0.0};
      }
      final String prefix = TheApp.formatString(com.garsavio.circuitcalculator.demo.R.string.LblTrSecShort1, "1");
      return new WaveformSummary(
            buildTimePoints(),
            vr1,
            vr2,
            buildPeriodLabel(),
            WaveformSummary.voltageSummary(prefix, -vr, vr),
            WaveformSummary.currentSummary(prefix, indMin, indPeak, diodeRms, diodeAvg));
   }
   /**
    * The second half winding is the inverse of the first in voltage, and its current samples are
    * exactly those of buildD2.
    */
   private WaveformSummary buildTrSecondary2(double vin) {
      double vr = 0.5 * vin / turnsRatio;
      final double[] vr1;
      final double[] vr2;
      if (isCcm()) {
         vr1 = new double[]{
               -vr, -vr, -vr, 0.0, 0.0, 0.0, 0.0, vr, vr, 0.0, 0.0, 0.0, 0.0, -vr, -vr, 0.0, 0.0, 0.0, 0.0, vr, vr
         };
         vr2 = new double[]{
               0.0, 0.0, 0.0, secOnPeak, secOnStart, secOnStart, secOnStart, indMin, indPeak, secOffPeak, secOffStart,
               secOffStart, secOffStart, 0.0, 0.0, secOnPeak, secOnStart, secOnStart, secOnStart, indMin, indPeak
         };
      }
      else {
         final double vd = vout + diodeDrop;
         vr1 = new double[]{-vr, -vr, -vr, 0.0, 0.0, vd, vd, vr, vr, 0.0, 0.0, -vd, -vd, -vr, -vr, 0.0, 0.0, vd, vd, vr, vr};
         vr2 = new double[]{0.0, 0.0, 0.0, secOnPeak, secIdle, secIdle, 0.0, indMin, indPeak, secOffPeak, 0.0, 0.0, 0.0, 0.0, 0.0, secOnPeak, secIdle, secIdle, 0.0, indMin, indPeak};
      }
      final String prefix = TheApp.formatString(com.garsavio.circuitcalculator.demo.R.string.LblTrSecShort1, "2");
      return new WaveformSummary(
            buildTimePoints(),
            vr1,
            vr2,
            buildPeriodLabel(),
            WaveformSummary.voltageSummary(prefix, -vr, vr),
            WaveformSummary.currentSummary(prefix, indMin, indPeak, diodeRms, diodeAvg));
   }
   // Without an idle interval the output inductor current never reaches zero
   private boolean isCcm() {
      // Reads tIdle from the latest solveStage, so a builder reflects the mode of the operating
      // point just solved and must run after it.
      return tIdle <= 0.0;
   }
   /**
    * Raises each maximum from the current per-point fields. It is called once after each of the
    * two solves in computeAll.
    */
   private void updatePeaks() {
      magCurrentMax = Math.max(magCurrentMax, magCurrent);
      magPercentMax = Math.max(magPercentMax, magPercent);
      indRmsMax = Math.max(indRmsMax, indRms);
      switchRmsMax = Math.max(switchRmsMax, switchRms);
      priRmsMax = Math.max(priRmsMax, priRms);
      // switchRipple comes from the point that set the peak, not from its own maximum. At the
      // defaults, 440 V gives a 3.906 A peak over a 2.887 A start, so the ripple is 1.019 A. The
      // 80 V peak of 3.599 A then leaves both unchanged.
      if (switchPeakMax < priPeak) {
         switchPeakMax = priPeak;
         switchRipple = priPeak - priMin;
      }
      diodeAvgMax = Math.max(diodeAvgMax, diodeAvg);
      diodeRmsMax = Math.max(diodeRmsMax, diodeRms);
      indPeakMax = Math.max(indPeakMax, indPeak);
      diodeLossMax = Math.max(diodeLossMax, diodeLoss);
      cinRmsMax = Math.max(cinRmsMax, cinRms);
      coutRmsMax = Math.max(coutRmsMax, coutRms);
   }
   /**
    * Order matters. vinMax is solved first and vinMin second, so the per-point fields end up
    * holding the vinMin solution. rippleAtMax must exist before Cout is sized, and Cout must be
    * sized before its ESR.
    */
   private void computeAll() {
      magCurrentMax = 0.0;
      magPercentMax = 0.0;
      priRmsMax = 0.0;
      indRmsMax = 0.0;
      rippleAtMin = 0.0;
      ripplePercentAtMin = 0.0;
      rippleAtMax = 0.0;
      ripplePercentAtMax = 0.0;
      switchRmsMax = 0.0;
      switchPeakMax = 0.0;
      switchRipple = 0.0;
      diodeAvgMax = 0.0;
      diodeRmsMax = 0.0;
      indPeakMax = 0.0;
      diodeLossMax = 0.0;
      cinRmsMax = 0.0;
      coutRmsMax = 0.0;
      inputPowerAtMin = 0.0;
      inputPowerAtMax = 0.0;
      solveStage(vinMax, iout);
      rippleAtMax = indRipple;
      // At the defaults the 440 V ripple is 2.0 A, which is 20 % of 10 A and matches the dImax
      // input that sized indA. An iout of 0 makes both percentages non-finite.
      ripplePercentAtMax = rippleAtMax * 100.0 / iout;
      inputPowerAtMax = pTotal;
      updatePeaks();
      solveStage(vinMin, iout);
      rippleAtMin = indRipple;
      // At 80 V the ripple is only 0.19 A, about 1.9 %, because the reflected half-bus of 13.6 V
      // barely exceeds vout.
      ripplePercentAtMin = rippleAtMin * 100.0 / iout;
      inputPowerAtMin = pTotal;
      updatePeaks();
      // Input capacitance is the input current over vRipple·2·fsw. At the defaults, (12 + 1.0) ×
      // 10 / 80 = 1.625 A divided by 0.8 V × 400 kHz gives 5.08 µF, the value shown for both Cin1
      // and Cin2.
      cinCapacitance = getEffectiveRatio(vinMin, iout) / (vRipple * 2.0 * fsw);
      // This equals ΔI/(8·f·ΔV) with the inductor frequency f = 2·fsw: 2.0 A / (200 kHz × 16 ×
      // 0.12 V) = 5.21 µF at the defaults.
      coutCapacitance = rippleAtMax / (fsw * 16.0 * rippleOut);
      // 1/(2π × 200 kHz × 5.21 µF) ≈ 0.153 Ω. Because this is Cout's reactance at fsw, the ESR
      // zero 1/(2π·C·ESR) lands exactly at fsw.
      coutEsr = getCoutImpedance();
   }
   // Solves one operating point and stores interval lengths and current levels for the waveform builders
   private void solveStage(double vin, double current) {
      // Rectified half-secondary voltage after the diode drop: 440/(2 × 2.944) − 0.5 = 74.2 V at
      // the default high line.
      final double vsec = vin / (turnsRatio + turnsRatio) - diodeDrop;
      // The output inductor stays continuous when its on-interval ripple, (vsec - vout)(vout + Vd)
      // / ((vsec + Vd)·2·fsw·L), is at most twice the load current. At the default inputs at 440 V
      // the ripple is about 2.0 A against 20 A, so high is true. At equality the trough just
      // touches zero.
      final boolean high = (vsec - vout) * (vout + diodeDrop) / ((vsec + diodeDrop) * 2.0 * fsw * indA) <= current + current;
      final double loopIn;
      final double loopIp;
      final double loopIc;
      if (high) {
         // Continuous mode takes the on time from the duty n·(vout + Vd)/vin: 36.8/440 = 8.36 % of
         // 5 µs, or 0.418 µs at 440 V. Freewheel fills the rest of the half period, leaving no
         // idle time.
         loopIc = (vout + diodeDrop) * turnsRatio / (fsw * vin);
         loopIp = 1.0 / (fsw + fsw) - loopIc;
         loopIn = 0.0;
      }
      else {
         loopIc = Math.sqrt(
               current * indA * (vout + diodeDrop) / ((vsec - vout) * fsw * (vsec + diodeDrop)));
         // Inductor volt-second balance, (vsec − vout)·ton = (vout + Vd)·toff, written as
         // ton·(vsec + Vd)/(vout + Vd) − ton.
         loopIp = (vsec + diodeDrop) * loopIc / (vout + diodeDrop) - loopIc;
         // Idle time is whatever remains of the half period; isCcm later reads it to pick the
         // waveform shapes.
         loopIn = 1.0 / (fsw + fsw) - loopIc - loopIp;
      }
      // dc and ap are the on and freewheel times as fractions of the full period; in continuous
      // mode dc + ap = 0.5.
      final double dc = loopIc * fsw;
      final double ap = loopIp * fsw;
      // The primary sees vin/2 for ton, so its magnetizing swing is (vin/2)·ton/Lp. In continuous
      // mode vin·ton is constant, giving 0.34 A at both 80 V and 440 V with the default
      // inductance.
      final double tp = vin * loopIc / (primaryInductance + primaryInductance);
      final double an = fsw * loopIn;
      // In continuous mode, (vout + Vd)/(vin·dc) equals 1/n, so this is the swing as a percentage
      // of I/n: 0.34 A against 10/2.944 = 3.40 A is 10 %, the dImag input.
      final double ce = 100.0 * tp / ((diodeDrop + vout) * current / (vin * dc));
      // Inductor ripple over the on interval: 62.2 V × 0.418 µs / 13.01 µH = 2.0 A at 440 V.
      final double idiff = (vsec - vout) * loopIc / indA;
      final double il;
      final double il2;
      if (high) {
         // Continuous mode centres the ripple on the load, so 10 ± 1.0 A gives a 9.0 A trough and
         // an 11.0 A crest.
         final double ic2 = idiff * 0.5;
         il2 = current + ic2;
         il = current - ic2;
      }
      else {
         // Every discontinuous on interval starts from zero, so the crest is the whole ripple.
         il2 = (vsec - vout) * loopIc / indA;
         il = 0.0;
      }
      final double halfMag = tp * 0.5;
      // The primary crest is the reflected inductor crest plus half the magnetizing swing:
      // 11.0/2.944 + 0.17 = 3.906 A at 440 V.
      final double i1 = il2 / turnsRatio + halfMag;
      final double i2;
      final double priAvg;
      final double wp1;
      final double wp2;
      if (high) {
         // The primary start is the reflected trough minus half the magnetizing swing: 9.0/2.944 −
         // 0.17 = 2.887 A at 440 V.
         i2 = il / turnsRatio - halfMag;
         priAvg = dc * 0.5 * (i2 + i1);
         // Each switch conducts for fraction dc, so its RMS weights the on-interval mean square by
         // dc. The primary carries both switches in turn, so its RMS weights it by 2·dc.
         final double m = ConverterModel.meanSquareRamp(i2, i1);
         wp1 = Math.sqrt(dc * m);
         wp2 = Math.sqrt((dc + dc) * m);
      }
      else {
         // With a zero start, the average is half the crest times dc, and a triangle mean square
         // replaces the ramp.
         priAvg = dc * 0.5 * i1;
         final double m = ConverterModel.triangleMeanSquare(i1);
         wp1 = Math.sqrt(dc * m);
         wp2 = Math.sqrt((dc + dc) * m);
         i2 = 0.0;
      }
      // During freewheel the inductor current splits between the secondary halves. onPeak takes
      // half the reflected primary crest, n·i1/2, and offPeak takes the rest of il2, so the two
      // add to il2 when freewheel starts.
      final double onPeak = i1 * 0.5 * turnsRatio;
      // onStart lies half the inductor ripple below onPeak. In continuous mode onStart + offStart
      // = il, so the halves also add to the trough when freewheel ends.
      final double onStart = (turnsRatio * i1 - idiff) * 0.5;
      final double offPeak = il2 - onPeak;
      // In discontinuous mode the off half ends at 0.
      final double offStart = high ? il - onStart : 0.0;
      // Average diode current: each diode carries il to il2 over one on interval (fraction dc) and
      // its two freewheel shares over fraction ap. At 440 V, (20 × 0.0836 + 20.0 × 0.4164) × 0.5 =
      // 5.0 A, half the 10 A load.
      final double energy = ((il + il2) * dc + (onStart + onPeak + offStart + offPeak) * ap) * 0.5;
      // Used only in discontinuous mode, as the level plotted across idle.
      final double idleLevel = onPeak - offPeak;
      final double wp1Val;
      final double wp2Val;
      if (high) {
         // Diode RMS weights the on-interval ramp by dc and both freewheel shares by ap. The
         // discontinuous branch below adds an idle term weighted by an.
         wp1Val = Math.sqrt(
               ConverterModel.meanSquareRamp(il, il2) * dc + (ConverterModel.meanSquareRamp(offStart, offPeak) + ConverterModel.meanSquareRamp(onStart, onPeak)) * ap);
         // In continuous mode the inductor ramps between the same two levels all period, so the
         // ramp mean square is weighted by 2·(dc + ap) = 1.
         wp2Val = Math.sqrt((dc + ap) * 2.0 * ConverterModel.meanSquareRamp(il, il2));
      }
      else {
         wp1Val = Math.sqrt(
               ConverterModel.meanSquareRamp(il, il2) * dc + (ConverterModel.meanSquareRamp(offStart, offPeak) + ConverterModel.meanSquareRamp(onStart, onPeak)) * ap + ConverterModel.triangleMeanSquare(
                     idleLevel) * an);
         wp2Val = Math.sqrt(
               (ConverterModel.meanSquareRamp(il, il2) * dc + ConverterModel.meanSquareRamp(idleLevel, il2) * ap + ConverterModel.meanSquareRamp(il, idleLevel) * an) * 2.0);
      }
      // Input capacitor current is the average switch current minus the instantaneous switch
      // current. Outside the on intervals the switch current is 0, so the capacitor carries
      // priAvg.
      final double cinLow = priAvg - i1;
      final double cinHigh = priAvg - i2;
      // RMS over the period: the ramp part for 2·dc, and the constant priAvg for the remaining
      // 2·(ap + an).
      final double rms = Math.sqrt((ConverterModel.meanSquareRamp(cinLow, cinHigh) * dc + (ap + an) * priAvg * priAvg) * 2.0);
      // The output capacitor carries the inductor current minus the load current.
      final double outLow = il - current;
      final double outHigh = il2 - current;
      final double outIdle = idleLevel - current;
      final double weight;
      final double ampl;
      if (high) {
         // Continuous mode uses one ramp mean square over the whole period, with weight (dc +
         // ap)·2 = 1.
         weight = (dc + ap) * 2.0;
         ampl = ConverterModel.meanSquareRamp(outLow, outHigh);
      }
      else {
         // Discontinuous mode folds the interval-weighted mean squares into weight and sets ampl
         // to 2 for the two half periods, so peakVal has the same form in both branches.
         weight = dc * ConverterModel.meanSquareRamp(outHigh, outLow) + ap * ConverterModel.meanSquareRamp(outIdle, outHigh) + ConverterModel.meanSquareRamp(outLow, outIdle) * an;
         ampl = 2.0;
      }
      final double peakVal = Math.sqrt(weight * ampl);
      // All results are stored together here, so the builders and updatePeaks always see a
      // complete set from one operating point.
      tOn = loopIc;
      tOff = loopIp;
      tIdle = loopIn;
      rippleB = cinLow;
      rippleC = priAvg;
      rippleA = cinHigh;
      cinRms = rms;
      priMin = i2;
      priPeak = i1;
      switchRms = wp1;
      switchAvg = priAvg;
      priRms = wp2;
      indMin = il;
      indPeak = il2;
      diodeRms = wp1Val;
      diodeAvg = energy;
      secOnStart = onStart;
      secOnPeak = onPeak;
      secOffPeak = offPeak;
      secOffStart = offStart;
      secIdle = idleLevel;
      indRms = wp2Val;
      indLoad = current;
      coutMin = outLow;
      coutMax = outHigh;
      coutIdle = outIdle;
      coutRms = peakVal;
      magCurrent = tp;
      magPercent = ce;
      indRipple = idiff;
      // Both diode positions drop Vd, and each carries diodeAvg on average: 0.5 × 2 × 5.0 = 5 W at
      // 440 V.
      final double loss = diodeDrop * 2.0 * energy;
      final double outPower = vout * current;
      diodeLoss = loss;
      // Input power is output power plus diode loss only: 120 + 5 = 125 W at both default input
      // voltages.
      pTotal = outPower + loss;
   }
   private double getCrossoverFrequency() {
      // One twelfth of fsw, 16.7 kHz at 200 kHz. computeTable stores it in zIn.
      return fsw / 12.0;
   }
   private double getEffectiveRatio(double vin, double iout) {
      // Input current from output voltage plus two diode drops: (12 + 1.0) × 10 / 80 = 1.625 A at
      // vinMin.
      return (vout + diodeDrop + diodeDrop) * iout / vin;
   }
   private double getCinImpedance() {
      // Reactance of Cin at fsw, shown in the ESR rows of Cin1 and Cin2.
      return 1.0 / (fsw * 2.0 * Math.PI * cinCapacitance);
   }
   /**
    * Builds a static schematic: parts at fixed grid coordinates with their name and label offsets,
    * wires as polylines and junctions at wire joins. The part names match the keys that findNode
    * and getPrimaryItems answer, and getDisplayItems builds on this list.
    */
   static ArrayList buildGraphics() {
      final ArrayList items = new ArrayList<>();
      items.add(new Component(250, 225, SchematicElement.TRANSISTOR, "Q1", -40, 25, -40, 85));
      items.add(new Component(300, 250, SchematicElement.TERMINAL, "", -30, 5, 10, 25));
      items.add(new Component(250, 0, SchematicElement.TRANSISTOR, "Q2", -40, 25, 75, 0));
      items.add(new Component(300, 25, SchematicElement.TERMINAL, "", -30, 5, 10, 25));
      items.add(new Component(425, 200, SchematicElement.DIODE, "D1", -30, 5, 20, 25, 2, new Component.ComponentLabel[]{new Component.ComponentLabel(TheApp.getStringById(com.garsavio.circuitcalculator.demo.R.string.ICVfrw), 40, 5)}));
      items.add(new Component(425, 100, SchematicElement.DIODE, "D2", -30, -25, 20, -45, 2, new Component.ComponentLabel[]{new Component.ComponentLabel(TheApp.getStringById(com.garsavio.circuitcalculator.demo.R.string.ICVfrw), 40, -25)}));
      items.add(new Component(500, 150, SchematicElement.INDUCTOR, "L1", 0, 25, 30, 25, new Component.ComponentLabel[]{new Component.ComponentLabel(TheApp.getStringById(com.garsavio.circuitcalculator.demo.R.string.ICIrms), 0, -30), new Component.ComponentLabel(TheApp.getStringById(com.garsavio.circuitcalculator.demo.R.string.ICIpeak), 0, -50) }));
      items.add(new Component(50, 275, SchematicElement.CAPACITOR_VERTICAL, "Cin1", -50, 0, 10, 0, new Component.ComponentLabel[]{new Component.ComponentLabel(TheApp.getStringById(com.garsavio.circuitcalculator.demo.R.string.ICRippleCurrent), 10, -40), new Component.ComponentLabel(TheApp.getStringById(com.garsavio.circuitcalculator.demo.R.string.ICEsr), 10, -60) }));
      items.add(new Component(50, 175, SchematicElement.CAPACITOR_VERTICAL, "Cin2", -50, 0, 10, 0, new Component.ComponentLabel[]{new Component.ComponentLabel(TheApp.getStringById(com.garsavio.circuitcalculator.demo.R.string.ICRippleCurrent), 10, -40), new Component.ComponentLabel(TheApp.getStringById(com.garsavio.circuitcalculator.demo.R.string.ICEsr), 10, -60) }));
      items.add(new Component(625, 125, SchematicElement.CAPACITOR_VERTICAL, "Cout", -50, 0, 10, 0, new Component.ComponentLabel[]{new Component.ComponentLabel(TheApp.getStringById(com.garsavio.circuitcalculator.demo.R.string.ICRippleCurrent), 10, -40), new Component.ComponentLabel(TheApp.getStringById(com.garsavio.circuitcalculator.demo.R.string.ICEsr), 10, -60) }));
      items.add(new Component(625, 50, SchematicElement.RESISTOR_VERTICAL, "ESRcout", 20, -20, 20, -40));
      items.add(new Component(325, 200, SchematicElement.TRANSFORMER_CENTRE_TAP, "T1", -40, -30, -60, -50, 1, new Component.ComponentLabel[]{new Component.ComponentLabel(TheApp.getStringById(com.garsavio.circuitcalculator.demo.R.string.ICIrmsWp), -60, -70, 1), new Component.ComponentLabel(TheApp.getStringById(com.garsavio.circuitcalculator.demo.R.string.ICIpeakWp), -60, -90, 1) }));
      items.add(new Component(50, 125, SchematicElement.TERMINAL));
      items.add(new Component(275, -25, SchematicElement.TERMINAL));
      items.add(new Component(400, 150, SchematicElement.GROUND));
      items.add(new Component(625, -25, SchematicElement.GROUND));
      final float[] x1 = {0, 300, 300};
      final float[] y1 = {300, 300, 275};
      items.add(new Polyline(x1, y1));
      final float[] x2 = {50, 50, 150, 150, 300};
      final float[] y2 = {225, 200, 200, 100, 100};
      items.add(new Polyline(x2, y2));
      final float[] x3 = {300, 300, 275, 275, 300};
      final float[] y3 = {50, 75, 75, 200, 200};
      items.add(new Polyline(x3, y3));
      final float[] x4 = {275, 300};
      final float[] y4 = {-25, -25};
      items.add(new Polyline(x4, y4));
      final float[] x5 = {475, 475};
      final float[] y5 = {100, 200};
      items.add(new Polyline(x5, y5));
      final float[] x6 = {625, 725};
      final float[] y6 = {150, 150};
      items.add(new Polyline(x6, y6));
      // Junction points such as (50, 200) and (275, 200) are points that the polylines above pass
      // through.
      items.add(new Junction(50, 200));
      items.add(new Junction(50, 300));
      items.add(new Junction(275, -25));
      items.add(new Junction(275, 75));
      items.add(new Junction(275, 200));
      items.add(new Junction(275, 300));
      items.add(new Junction(300, 200));
      items.add(new Junction(475, 150));
      items.add(new Junction(625, 150));
      return items;
   }
   private double getCoutImpedance() {
      // computeAll stores this as coutEsr, so coutCapacitance must already be set.
      return 1.0 / (fsw * 2.0 * Math.PI * coutCapacitance);
   }
   /**
    * Continuous-mode model evaluated at vinMin: a third-order denominator built from the load
    * resistance, Cout, indA and a sampling term, with one zero from Cout's ESR. Results are
    * written into out, which must be at least as long as freqs.
    */
   private Complex[] computeCcmResponse(final double[] freqs, final Complex[] out, final Settings settings) {
      final double vin = vinMin;
      final double gm = settings.maxValue * turnsRatio;
      final double slope = (vin / turnsRatio - vout - diodeDrop) / (indA * gm);
      // Twice the per-switch duty at vinMin, 0.92 at the defaults, because the inductor sees two
      // on intervals per period.
      final double v0 = getDutyCycle(vin) * 2.0;
      // ESR zero in rad/s; with coutEsr sized as Cout's reactance at fsw, this is 2π·fsw.
      final double esrZero = 1.0 / (coutCapacitance * coutEsr);
      // Load resistance vout/iout, 1.2 Ω at the defaults.
      final double vgain_ = vout / iout;
      final double period2 = fsw * 2.0;
      // Sampling term 1/(L·π²·(2fsw)²), built on the inductor frequency 2·fsw. It has the units of
      // a capacitance and is added to Cout in b1.
      final double vin1 = 1.0 / (indA * Math.PI * Math.PI * period2 * period2);
      final double vc = (1.0 - v0) * getVoltageGain(settings) / slope + 0.5 - v0;
      final double other = vc / (period2 * indA);
      final double a1 = gm * vgain_;
      final double a0 = other * vgain_ + 1.0;
      final double b1 = (coutCapacitance + vin1) * vgain_ + other * indA;
      final double b2 = (other * coutCapacitance * vgain_ + vin1) * indA;
      final double b3 = vin1 * coutCapacitance * indA * vgain_;
      // With s = jω, s² = −ω² and s³ = −jω³. The two arguments of divide are therefore the real
      // and imaginary parts of a0 + b1·s + b2·s² + b3·s³.
      for (int i = 0; i < freqs.length; ++i) {
         final double wm = freqs[i] * 2.0 * Math.PI;
         final double wm2 = wm * wm;
         out[i] = new Complex(a1, 0.0).multiply(1.0, wm / esrZero).divide(
               a0 - wm2 * b2, wm * b1 - wm * wm2 * b3);
      }
      return out;
   }
   private double getDutyCycle(double vin) {
      // Per-switch continuous duty: 2.944 × 12.5 / 80 = 0.46 at vinMin, equal to the DC input by
      // the way the turns ratio is derived, and 0.0836 at 440 V.
      return turnsRatio * (vout + diodeDrop) / vin;
   }
   private double getVoltageGain(Settings settings) {
      // Depends only on the settings and the design values. The continuous model, getTitle and
      // getYValues all use it.
      return settings.minValue * vout / (settings.maxValue * turnsRatio * indA);
   }
   private double getSecondaryVoltage() {
      // Diode reverse rating shown by getPrimaryItems: the whole secondary at vinMax, 440/2.944 =
      // 149.5 V.
      return vinMax / turnsRatio;
   }
   private double getVoltageLimit() {
      return vinMax;
   }
   private double getLoadLimit() {
      // rp/rd simplifies to vout divided by half the inductor ripple at vinMax, the load
      // resistance at the edge of continuous conduction. At the defaults, 54 954/4 580 = 12.0 Ω,
      // which is 1.0 A, half the 2.0 A ripple.
      final double rp = 4 * fsw * vout * indA * vinMax;
      final double rd = (vout + diodeDrop) * (vinMax - 2 * (vout + diodeDrop) * turnsRatio);
      return rp / rd;
   }
   private double getOutputPowerValue() {
      return vout * iout;
   }
   private double getSecondaryImpedance() {
      // Inductance of each secondary half, Lp/n²: 270.8 µH / 8.667 ≈ 31.25 µH.
      return primaryInductance / (turnsRatio * turnsRatio);
   }
   // Time axis of two switching periods with a point just before and after every edge
   private double[] buildTimePoints() {
      // The 1 ns offset puts a sample on each side of every edge. Every builder's arrays must have
      // exactly 21 entries in this order.
      final double det = 1.0e-9;
      final double on = tOn;
      final double free = tOff;
      final double idle = tIdle;
      final double onFree = on + free;
      // half always equals 1/(2·fsw), because solveStage makes on + free + idle fill the half
      // period. At 200 kHz that is 2.5 µs, so the axis ends one on time after 7.5 µs.
      final double half = idle + onFree;
      final double full = half + half;
      final double secondOn = half + on;
      final double secondFree = secondOn + free;
      final double thirdOn = full + on;
      final double thirdFree = thirdOn + free;
      final double third = full + half;
      return new double[]{
            0.0, det, on - det, on + det, onFree - det, onFree + det, half - det, half + det,
            secondOn - det, secondOn + det, secondFree - det, secondFree + det, full - det, full + det,
            thirdOn - det, thirdOn + det, thirdFree - det, thirdFree + det, third - det, third + det,
            third + on - det
      };
   }
   private String buildPeriodLabel() {
      // Duty is tOn·fsw: 8.36 % with 0.418 µs on at 440 V and the defaults. The off time shown is
      // tOff, the freewheel interval.
      return TheApp.formatString(com.garsavio.circuitcalculator.demo.R.string.WavDCOnOffPeriod4,
                                 UnitFormatter.formatPercent(tOn * fsw * 100.0), UnitFormatter.formatSeconds(tOn),
                                 UnitFormatter.formatSeconds(tOff), UnitFormatter.formatSeconds(1.0 / fsw));
   }
   /**
    * Second-order model read at vinMin: numerator vin0·(1 + jω/esrZero) and denominator 1 − ω²·L·C
    * + jω·L/R, the output LC filter damped by the load.
    */
   private Complex[] computeDcmResponse(final double[] freqs, final Complex[] out, final Settings settings) {
      final double esrZero = 1.0 / (coutEsr * coutCapacitance);
      // settings.factor divides the reflected input voltage, so it must be nonzero.
      final double vin0 = vinMin / (turnsRatio * settings.factor);
      // Io·L/Vo is L/R, the damping coefficient of the jω term.
      final double pole = iout * indA / vout;
      final double vin1 = indA * coutCapacitance;
      for (int i = 0; i < freqs.length; ++i) {
         final double wm = freqs[i] * 2.0 * Math.PI;
         out[i] = new Complex(vin0, vin0 * wm / esrZero).divide(1.0 - wm * wm * vin1, wm * pole);
      }
      return out;
   }
   /**
    * Cin1 is drawn at half the input throughout. Its current starts positive in the first half
    * period, the opposite sign of Cin2 at every sample.
    */
   private WaveformSummary buildCin1(double vin) {
      final double halfVin = 0.5 * vin;
      final double[] vr1 = {
            halfVin, halfVin, halfVin, halfVin, halfVin, halfVin, halfVin, halfVin, halfVin, halfVin, halfVin,
            halfVin, halfVin, halfVin, halfVin, halfVin, halfVin, halfVin, halfVin, halfVin, halfVin
      };
      final double[] vr2 = {
            rippleA, rippleA, rippleB, rippleC, rippleC, rippleC, rippleC, -rippleA, -rippleB, -rippleC, -rippleC,
            -rippleC, -rippleC, rippleA, rippleB, rippleC, rippleC, rippleC, rippleC, -rippleA, -rippleB
      };
      return new WaveformSummary(
            buildTimePoints(),
            vr1,
            vr2,
            buildPeriodLabel(),
            WaveformSummary.voltageSummary("Cin1", halfVin, halfVin),
            WaveformSummary.currentSummary("Cin1", rippleB, rippleC, cinRms, 0.0));
   }
   @Override
   public final Complex[] computeResponse(Settings settings, final double[] freqs, Complex[] out) {
      if (settings.active) {
         return computeDcmResponse(freqs, out, settings);
      }
      return computeCcmResponse(freqs, out, settings);
   }
   @Override
   public final String[] getNames(final Settings settings) {
      if (settings.active) {
         return new String[]{"Fdp"};
      }
      return new String[]{"Fp"};
   }
   @Override
   public final double getGain() {
      return iout;
   }
   @Override
   public final ComponentValue findNode(String key, boolean dialog) {
      switch (key) {
         case "ESRcout":
            return new ComponentValue(this, key, 1, coutEsr, coutEsr);
         case "D1":
         case "D2":
            return new ComponentValue(this, key, -11, diodeDrop, diodeDrop);
         case "L1":
            return new ComponentValue(this, key, 8, indB, indA);
         case "Q1":
         case "Q2":
            // The switch rows show the maxima from computeTable, so they are only meaningful after
            // calculate and computeTable have run.
            return new ComponentValue(this, key, -48, TheApp.getStringById(com.garsavio.circuitcalculator.demo.R.string.LblFETn))
                  .addRow(TheApp.getStringById(com.garsavio.circuitcalculator.demo.R.string.ICVmax), UnitFormatter.formatVolts(getVoltageLimit()))
                  .addRow(TheApp.getStringById(com.garsavio.circuitcalculator.demo.R.string.ICIrms), UnitFormatter.formatAmps(switchRmsMax))
                  .addRow(TheApp.getStringById(com.garsavio.circuitcalculator.demo.R.string.ICIpeak), UnitFormatter.formatAmps(switchPeakMax))
                  .addRow(TheApp.getStringById(com.garsavio.circuitcalculator.demo.R.string.ICIrippleAtMaxRMS), UnitFormatter.formatAmps(switchRipple));
         case "Ri":
            return new ComponentValue(this, key, -11, vRipple, vRipple);
         case "T1":
            return new ComponentValue(this, key, 8, primaryInductance2, primaryInductance);
         case "Ro":
            return new ComponentValue(this, key, -11, rippleOut, rippleOut);
         case "TR":
            return new ComponentValue(this, key, -40, turnsRatio2, turnsRatio);
         case "Vu":
         case "Zc":
            // Both keys report the crossover frequency zIn.
            return new ComponentValue(this, key, TheApp.getStringById(com.garsavio.circuitcalculator.demo.R.string.PwrLblFc), -18, zIn, zIn);
         case "Cin1":
         case "Cin2":
            return new ComponentValue(this, key, 5, cinCapacitance, cinCapacitance);
         case "Cout":
            return new ComponentValue(this, key, 5, coutCapacitance, coutCapacitance);
         default:
            return null;
      }
   }
   @Override
   public final ArrayList getPrimaryItems(boolean dialog) {
      final ArrayList items = new ArrayList<>();
      final double voltage = getVoltageLimit();
      // Each switch blocks the whole input while the other conducts, as buildQ1 and buildQ2 draw
      // it, so the voltage rating is vinMax.
      String text = UnitFormatter.formatVolts(voltage) + "/" + UnitFormatter.formatAmps(switchRmsMax) + "/" + UnitFormatter.formatAmps(switchPeakMax);
      items.add(new ComponentValue(this, "Q1", 46, text)
            .addRow(TheApp.getStringById(com.garsavio.circuitcalculator.demo.R.string.ICVmax), UnitFormatter.formatVolts(voltage))
            .addRow(TheApp.getStringById(com.garsavio.circuitcalculator.demo.R.string.ICIrms), UnitFormatter.formatAmps(switchRmsMax))
            .addRow(TheApp.getStringById(com.garsavio.circuitcalculator.demo.R.string.ICIpeak), UnitFormatter.formatAmps(switchPeakMax))
            .addRow(TheApp.getStringById(com.garsavio.circuitcalculator.demo.R.string.ICIrippleAtMaxRMS), UnitFormatter.formatAmps(switchRipple)));
      text = UnitFormatter.formatVolts(voltage) + "/" + UnitFormatter.formatAmps(switchRmsMax) + "/" + UnitFormatter.formatAmps(switchPeakMax);
      items.add(new ComponentValue(this, "Q2", 46, text)
            .addRow(TheApp.getStringById(com.garsavio.circuitcalculator.demo.R.string.ICVmax), UnitFormatter.formatVolts(voltage))
            .addRow(TheApp.getStringById(com.garsavio.circuitcalculator.demo.R.string.ICIrms), UnitFormatter.formatAmps(switchRmsMax))
            .addRow(TheApp.getStringById(com.garsavio.circuitcalculator.demo.R.string.ICIpeak), UnitFormatter.formatAmps(switchPeakMax))
            .addRow(TheApp.getStringById(com.garsavio.circuitcalculator.demo.R.string.ICIrippleAtMaxRMS), UnitFormatter.formatAmps(switchRipple)));
      final double voltage1 = getSecondaryVoltage();
      text = UnitFormatter.formatVolts(voltage1) + "/" + UnitFormatter.formatAmps(diodeAvgMax) + "/" + UnitFormatter.formatAmps(indPeakMax);
      items.add(new ComponentValue(this, "D1", 43, text)
            .addRow(TheApp.getStringById(com.garsavio.circuitcalculator.demo.R.string.ICVfrw), UnitFormatter.formatVolts(diodeDrop))
            .addRow(TheApp.getStringById(com.garsavio.circuitcalculator.demo.R.string.ICVrev), UnitFormatter.formatVolts(voltage1))
            .addRow(TheApp.getStringById(com.garsavio.circuitcalculator.demo.R.string.ICIavg), UnitFormatter.formatAmps(diodeAvgMax))
            .addRow(TheApp.getStringById(com.garsavio.circuitcalculator.demo.R.string.ICIrms), UnitFormatter.formatAmps(diodeRmsMax))
            .addRow(TheApp.getStringById(com.garsavio.circuitcalculator.demo.R.string.ICIpeak), UnitFormatter.formatAmps(indPeakMax))
            .addRow(TheApp.getStringById(com.garsavio.circuitcalculator.demo.R.string.ICPwrDissipation), UnitFormatter.formatWatts(diodeLossMax)));
      text = UnitFormatter.formatVolts(voltage1) + "/" + UnitFormatter.formatAmps(diodeAvgMax) + "/" + UnitFormatter.formatAmps(indPeakMax);
      items.add(new ComponentValue(this, "D2", 43, text)
            .addRow(TheApp.getStringById(com.garsavio.circuitcalculator.demo.R.string.ICVfrw), UnitFormatter.formatVolts(diodeDrop))
            .addRow(TheApp.getStringById(com.garsavio.circuitcalculator.demo.R.string.ICVrev), UnitFormatter.formatVolts(voltage1))
            .addRow(TheApp.getStringById(com.garsavio.circuitcalculator.demo.R.string.ICIavg), UnitFormatter.formatAmps(diodeAvgMax))
            .addRow(TheApp.getStringById(com.garsavio.circuitcalculator.demo.R.string.ICIrms), UnitFormatter.formatAmps(diodeRmsMax))
            .addRow(TheApp.getStringById(com.garsavio.circuitcalculator.demo.R.string.ICIpeak), UnitFormatter.formatAmps(indPeakMax))
            .addRow(TheApp.getStringById(com.garsavio.circuitcalculator.demo.R.string.ICPwrDissipation), UnitFormatter.formatWatts(diodeLossMax)));
      // Each input capacitor holds half the input: (440 + 0.8) × 0.5 = 220.4 V at the defaults.
      items.add(new ComponentValue(this, "Cin1", 5, cinCapacitance, cinCapacitance)
            .addRow(TheApp.getStringById(com.garsavio.circuitcalculator.demo.R.string.ICVmax), UnitFormatter.formatVolts((vinMax + vRipple) * 0.5))
            .addRow(TheApp.getStringById(com.garsavio.circuitcalculator.demo.R.string.ICRippleCurrent), UnitFormatter.formatAmps(cinRmsMax))
            .addRow(TheApp.getStringById(com.garsavio.circuitcalculator.demo.R.string.ICEsr), UnitFormatter.formatResistance(getCinImpedance())));
      items.add(new ComponentValue(this, "Cin2", 5, cinCapacitance, cinCapacitance)
            .addRow(TheApp.getStringById(com.garsavio.circuitcalculator.demo.R.string.ICVmax), UnitFormatter.formatVolts((vinMax + vRipple) * 0.5))
            .addRow(TheApp.getStringById(com.garsavio.circuitcalculator.demo.R.string.ICRippleCurrent), UnitFormatter.formatAmps(cinRmsMax))
            .addRow(TheApp.getStringById(com.garsavio.circuitcalculator.demo.R.string.ICEsr), UnitFormatter.formatResistance(getCinImpedance())));
      // The Cout rating adds half the allowed ripple: 12 + 0.06 = 12.06 V at the defaults.
      items.add(new ComponentValue(this, "Cout", 5, coutCapacitance, coutCapacitance)
            .addRow(TheApp.getStringById(com.garsavio.circuitcalculator.demo.R.string.ICVmax), UnitFormatter.formatVolts(vout + rippleOut * 0.5))
            .addRow(TheApp.getStringById(com.garsavio.circuitcalculator.demo.R.string.ICRippleCurrent), UnitFormatter.formatAmps(coutRmsMax))
            .addRow(TheApp.getStringById(com.garsavio.circuitcalculator.demo.R.string.ICEsr), UnitFormatter.formatResistance(coutEsr)));
      // Both secondary halves share one turns ratio, so the same n:1 text is shown twice.
      final String ratio = UnitFormatter.formatNumber(turnsRatio) + ":1";
      items.add(new ComponentValue(this, "T1", 8, primaryInductance2, primaryInductance)
            .addRow(TheApp.getStringById(com.garsavio.circuitcalculator.demo.R.string.ICLratios), ratio + ", " + ratio)
            .addRow(TheApp.getStringById(com.garsavio.circuitcalculator.demo.R.string.ICLwp), UnitFormatter.formatHenrysCompact(primaryInductance))
            .addRow(TheApp.getStringById(com.garsavio.circuitcalculator.demo.R.string.ICIrmsWp), UnitFormatter.formatAmps(priRmsMax))
            .addRow(TheApp.getStringById(com.garsavio.circuitcalculator.demo.R.string.ICIpeakWp), UnitFormatter.formatAmps(switchPeakMax))
            .addRow(TheApp.getStringById(com.garsavio.circuitcalculator.demo.R.string.ICLws), "2\u00d7 " + UnitFormatter.formatHenrysCompact(getSecondaryImpedance()))
            .addRow(TheApp.getStringById(com.garsavio.circuitcalculator.demo.R.string.ICIrmsWs), UnitFormatter.formatAmps(diodeRmsMax))
            .addRow(TheApp.getStringById(com.garsavio.circuitcalculator.demo.R.string.ICIpeakWs), UnitFormatter.formatAmps(indPeakMax)));
      text = TheApp.formatString(com.garsavio.circuitcalculator.demo.R.string.PwrConvSchInTurnRatio1, UnitFormatter.formatNumber(turnsRatio));
      items.add(new ComponentValue(this, "TR", -49, text));
      items.add(new ComponentValue(this, "L1", 8, indB, indA)
            .addRow(TheApp.getStringById(com.garsavio.circuitcalculator.demo.R.string.ICIrms), UnitFormatter.formatAmps(indRmsMax))
            .addRow(TheApp.getStringById(com.garsavio.circuitcalculator.demo.R.string.ICIpeak), UnitFormatter.formatAmps(indPeakMax)));
      text = UnitFormatter.formatVolts(vinMin) + "\u2026" + UnitFormatter.formatVolts(vinMax);
      items.add(new ComponentValue(this, "Vi", -49, text));
      // Input current range from input power: 125 W / 80 V = 1.56 A down to 125 W / 440 V = 0.28 A
      // at the defaults.
      text = UnitFormatter.formatAmps(inputPowerAtMin / vinMin) + "\u2026" + UnitFormatter.formatAmps(inputPowerAtMax / vinMax);
      items.add(new ComponentValue(this, "Ii", -49, text));
      text = UnitFormatter.formatWatts(inputPowerAtMin) + "\u2026" + UnitFormatter.formatWatts(inputPowerAtMax);
      items.add(new ComponentValue(this, "Pi", -49, text));
      text = TheApp.formatString(com.garsavio.circuitcalculator.demo.R.string.PwrConvSchInVripple1, UnitFormatter.formatVolts(vRipple));
      items.add(new ComponentValue(this, "Ri", -49, text));
      text = UnitFormatter.formatVolts(vout);
      items.add(new ComponentValue(this, "Vo", -49, text));
      text = UnitFormatter.formatAmps(iout);
      items.add(new ComponentValue(this, "Io", -49, text));
      text = UnitFormatter.formatWatts(getOutputPowerValue());
      items.add(new ComponentValue(this, "Po", -49, text));
      final String rl = TheApp.formatString(com.garsavio.circuitcalculator.demo.R.string.PwrConvSchInVripple1, UnitFormatter.formatVolts(rippleOut));
      items.add(new ComponentValue(this, "Ro", -49, rl));
      // Cout's impedance and ripple voltage are reported at the crossover frequency zIn, not at
      // fsw.
      final double fz_esr = zIn;
      final String w = UnitFormatter.formatHertz(fz_esr);
      text = String.format("%s @ %s", UnitFormatter.formatOhms(ConverterModel.impedanceMagnitude(fz_esr, coutCapacitance, coutEsr)), w);
      items.add(new ComponentValue(this, "Zc", -49, text));
      text = TheApp.formatString(com.garsavio.circuitcalculator.demo.R.string.PwrConvSchVu3, UnitFormatter.formatVolts(ConverterModel.capacitorRmsCurrent(fz_esr, iout, coutCapacitance, coutEsr)), UnitFormatter.formatAmps(iout), w);
      items.add(new ComponentValue(this, "Vu", -49, text));
      final String fw = TheApp.formatString(com.garsavio.circuitcalculator.demo.R.string.PwrConvSchF1, UnitFormatter.formatHertz(fsw));
      items.add(new ComponentValue(this, "Fsw", -49, fw));
      final String tt = TheApp.formatString(com.garsavio.circuitcalculator.demo.R.string.PwrConvSchT1, UnitFormatter.formatSeconds(1.0 / fsw));
      items.add(new ComponentValue(this, "T", -49, tt));
      // The minimum duty comes from vinMax and the maximum from vinMin. The on and off times are
      // dc/fsw and (1 − dc)/fsw for one switch.
      double dc = getDutyCycle(vinMax);
      final String dmin = TheApp.formatString(com.garsavio.circuitcalculator.demo.R.string.PwrConvSchDCmin3, UnitFormatter.formatPercent(dc * 100.0), UnitFormatter.formatSeconds(dc / fsw), UnitFormatter.formatSeconds((1.0 - dc) / fsw));
      items.add(new ComponentValue(this, "Dmin", -49, dmin));
      dc = getDutyCycle(vinMin);
      final String dmax = TheApp.formatString(com.garsavio.circuitcalculator.demo.R.string.PwrConvSchDCmax3, UnitFormatter.formatPercent(100.0 * dc), UnitFormatter.formatSeconds(dc / fsw), UnitFormatter.formatSeconds((1.0 - dc) / fsw));
      items.add(new ComponentValue(this, "Dmax", -49, dmax));
      final String ir = TheApp.formatString(com.garsavio.circuitcalculator.demo.R.string.PwrConvSchIripple4, UnitFormatter.formatAmps(rippleAtMin), UnitFormatter.formatAmps(rippleAtMax), UnitFormatter.formatPercent(ripplePercentAtMin), UnitFormatter.formatPercent(ripplePercentAtMax));
      items.add(new ComponentValue(this, "Ir", -49, ir));
      final String im = TheApp.formatString(com.garsavio.circuitcalculator.demo.R.string.PwrConvSchMaxImag2, UnitFormatter.formatAmps(magCurrentMax), UnitFormatter.formatPercent(magPercentMax));
      items.add(new ComponentValue(this, "Im", -49, im));
      return items;
   }
   @Override
   public final float[][] getCurve() {
      // Returns the same four unit pairs for every design.
      return new float[][]{{1.0f, 1.0f}, {1.0f, 1.0f}, {1.0f, 1.0f}, {1.0f, 1.0f}};
   }
   @Override
   public final ArrayList getSecondaryItems(boolean numeric) {
      final ArrayList items = new ArrayList<>();
      String text1 = TheApp.getStringById(com.garsavio.circuitcalculator.demo.R.string.PwrConvDuty);
      String param1 = TheApp.formatString(com.garsavio.circuitcalculator.demo.R.string.PwrConvDutyParam2, UnitFormatter.formatNumber(getDutyCycle(vinMax)), UnitFormatter.formatNumber(getDutyCycle(vinMin)));
      items.add(new InfoRow(text1, param1));
      final double loadlimit = getLoadLimit();
      text1 = TheApp.getStringById(com.garsavio.circuitcalculator.demo.R.string.PwrConvMinLoad);
      param1 = UnitFormatter.formatResistance(loadlimit) + " / " + UnitFormatter.formatAmps(vout / loadlimit);
      items.add(new InfoRow(text1, param1));
      return items;
   }
   @Override
   public final ArrayList getDisplayItems(boolean numeric) {
      final ArrayList items = buildGraphics();
      ConverterModel.addSweepCurveF(items, 225, 335);
      ConverterModel.addSweepCurveG(items, 225, -100);
      ConverterModel.addSweepCurveA(items, 425, 250);
      ConverterModel.addSweepCurveB(items, 425, 25);
      final float[] x = {675, 725};
      final float[] y1 = {-160, -160};
      final float[] y2 = {-185, -185};
      Polyline wire1 = new Polyline(SchematicElement.WIRE, x, y1);
      items.add(wire1);
      Polyline wire2 = new Polyline(SchematicElement.WIRE, new float[]{675, 725}, y2);
      items.add(wire2);
      ConverterModel.addSweepCurveH(items, 600, -185);
      Polyline box = new Polyline(
            SchematicElement.FRAME, 0.1f,
            new float[]{340, 340, 520, 520, 340},
            new float[]{-60, -20, -20, -60, -60});
      items.add(box);
      // Each TextLabel key must match a ComponentValue key produced by getPrimaryItems.
      TextLabel label = new TextLabel("TR", 350, -50);
      items.add(label);
      label = new TextLabel("Vi", 0, 350);
      items.add(label);
      label = new TextLabel("Ii", 0, 330);
      items.add(label);
      label = new TextLabel("Pi", 0, 310);
      items.add(label);
      label = new TextLabel("Ri", 0, 50);
      items.add(label);
      label = new TextLabel("Vo", 650, 200);
      items.add(label);
      label = new TextLabel("Io", 650, 180);
      items.add(label);
      label = new TextLabel("Po", 650, 160);
      items.add(label);
      label = new TextLabel("Vu", 750, -100, 1);
      items.add(label);
      label = new TextLabel("Zc", 750, -125, 1);
      items.add(label);
      label = new TextLabel("Ro", 750, -150, 1);
      items.add(label);
      label = new TextLabel("Fsw", 50, -50);
      items.add(label);
      label = new TextLabel("T", 50, -75);
      items.add(label);
      label = new TextLabel("Dmin", 50, -125);
      items.add(label);
      label = new TextLabel("Dmax", 50, -150);
      items.add(label);
      label = new TextLabel("Ir", 50, -175);
      items.add(label);
      label = new TextLabel("Im", 50, -200);
      items.add(label);
      return items;
   }
   @Override
   public final void computeTable(double[] x, double[] y, double[] curve) {
      // Transformer and inductor values must be in place before computeAll reads them, and the
      // inputs set by calculate must already be there. The crossover is set afterwards.
      // Np/Ns reaches the DC maximum duty at vinMin: 80 × 0.46 / 12.5 = 2.944.
      turnsRatio = vinMin * dcLimit / (vout + diodeDrop);
      turnsRatio2 = turnsRatio;
      // The primary sees vin/2; its magnetizing ripple is dImag of the reflected load over the
      // longest on time: 40 × 0.46 / (200 kHz × 0.1 × 10 A / 2.944) = 270.8 µH.
      primaryInductance = vinMin * 0.5 * dcLimit / (fsw * dImagLow * iout / turnsRatio);
      primaryInductance2 = primaryInductance;
      // The output inductor runs at 2·fsw; its ripple is dImax of the load at vinMax:
      // 12.5 × (1 − 2 × 0.084) / (0.2 × 10 A × 400 kHz) = 13.01 µH.
      indA = (vout + diodeDrop) * (1.0 - 2.0 * getDutyCycle(vinMax)) / (dImaxLimit * iout * 2.0 * fsw);
      // The twin copies are set from the same values, so findNode and getPrimaryItems show one
      // inductance for L1 and T1.
      indB = indA;
      computeAll();
      zIn = getCrossoverFrequency();
   }
   @Override
   public final void computeResponse(double[] x, double[] y, double[] curve) {}
   @Override
   public final String[] getOptions() {
      return new String[]{"Q1", "Q2", "D1", "D2", "L1", labelTrPrimary, labelTrSec1, labelTrSec2, "Cout", "Cin1", "Cin2"};
   }
   @Override
   public final void calculate(DataMap context) throws AnalysisException {
      // Percentages become fractions and the frequency hertz.
      vinMin = context.getDouble("Vinmin");
      vinMax = context.getDouble("Vinmax");
      vout = context.getDouble("Vout");
      iout = context.getDouble("Iout");
      dImagLow = context.getDouble("dImag") * 0.01;
      dImaxLimit = context.getDouble("dImax") * 0.01;
      dcLimit = context.getDouble("DC") * 0.01;
      fsw = context.getDouble("Fsw") * 1000.0;
      // The forward drop is not an input; it is always 0.5 V.
      diodeDrop = 0.5;
      // Ripple targets are 1 % of vinMin and of vout: 0.8 V and 0.12 V at the defaults.
      vRipple = vinMin * 0.01;
      rippleOut = vout * 0.01;
   }
   @Override
   public final double getScore() {
      return vinMin;
   }
   @Override
   public final WaveformSummary evaluate(final String id, final double vin, double current) {
      solveStage(vin, current);
      // A null id makes the String switch throw NullPointerException.
      switch (id) {
         case "D1":
            return buildD1(vin);
         case "D2":
            return buildD2(vin);
         case "L1":
            return buildL1(vin);
         case "Q1":
            return buildQ1(vin);
         case "Q2":
            return buildQ2(vin);
         case "Cin1":
            return buildCin1(vin);
         case "Cin2":
            return buildCin2(vin);
         case "Cout":
            return buildCout();
      }
      // The transformer ids come from method calls, not constant expressions, so Java cannot use
      // them as case labels. They are compared with equals after the switch instead.
      if (labelTrPrimary.equals(id)) {
         return buildTrPrimary(vin);
      }
      if (labelTrSec1.equals(id)) {
         return buildTrSecondary1(vin);
      }
      if (labelTrSec2.equals(id)) {
         return buildTrSecondary2(vin);
      }
      // Any other id yields an empty summary.
      return new WaveformSummary();
   }
   @Override
   public final String getTitle(final Settings settings) {
      if (settings.active) {
         return TheApp.formatString(com.garsavio.circuitcalculator.demo.R.string.PwrLblVMDescr4, TheApp.getStringById(com.garsavio.circuitcalculator.demo.R.string.PwrLblCCM), UnitFormatter.formatVolts(vinMin), UnitFormatter.formatAmps(iout), UnitFormatter.formatVolts(settings.factor));
      }
      return TheApp.formatString(com.garsavio.circuitcalculator.demo.R.string.PwrLblCMDescr6, TheApp.getStringById(com.garsavio.circuitcalculator.demo.R.string.PwrLblCCM), UnitFormatter.formatVolts(vinMin), UnitFormatter.formatAmps(iout), UnitFormatter.formatAmps(settings.maxValue), UnitFormatter.formatPercent(settings.minValue * 100), UnitFormatter.formatVolts(getVoltageGain(settings)));
   }
   @Override
   public final double[] getXValues(final Settings settings) {
      return new double[]{1.0 / (coutCapacitance * 2.0 * Math.PI * coutEsr)};
   }
   @Override
   public final double[] getYValues(final Settings settings) {
      if (settings.active) {
         return new double[]{1.0 / (Math.sqrt(indA * coutCapacitance) * 2.0 * Math.PI)};
      }
      final double vin = vinMin;
      final double sw0 = (vin / turnsRatio - vout - diodeDrop) / (settings.maxValue * turnsRatio * indA);
      final double vf = getDutyCycle(vin) * 2.0;
      final double load = vout / iout;
      final double period2 = fsw * 2.0;
      final double vc2 = 1.0 / (indA * Math.PI * Math.PI * period2 * period2);
      final double vc0 = (1.0 - vf) * getVoltageGain(settings) / sw0 + 0.5 - vf;
      final double other = vc0 / (period2 * indA);
      // Repeats the continuous model's a0/b1 from computeCcmResponse, converted to hertz, so the
      // two must change together.
      return new double[]{1.0 / (((coutCapacitance + vc2) * load + other * indA) * 2.0 * Math.PI / (other * load + 1.0))};
   }
   @Override
   public final String[] getUnits(Settings settings) {
      return new String[]{"Fz.esr", "Frhpz"};
   }
   @Override
   public final double getLoad() {
      return vinMax;
   }
   @Override
   public final double getPower() {
      return iout * 0.25;
   }
}
