/*
 * Designs a three-pole multiple-feedback filter with a differential amplifier U1 and mirrored
 * upper and lower halves. From the gain, corner frequency, approximation type and ripple it picks
 * R1–R4 and C1–C3 so the circuit's cubic denominator matches a real pole times a second-order
 * pair. calculate stores the targets. computeTable, or solve and tuneRatio after a user edit,
 * fills the nominal values, and computeResponse rounds them into the working fields. The report,
 * response and tuning methods read those working fields. For a fixed resistor set the capacitors
 * come from a three-equation root solve, and R4 is searched by stepping through a series.
 */
package filter;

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
import calc2.Network;
import calc2.ResistanceUnit;
import calc2.Solver;
import calc2.TuneOption;
import calc2.UnitFormatter;

import numeric.Complex;
import numeric.RootFinder;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;

final class ThreePoleLowpassMfb extends FilterBase implements Network, Serializable {
   /**
    * Design targets written by calculate: cutoffF1 is the real pole in Hz, cornerFreq the
    * requested corner, qFactor and normFactor the Q and frequency scale of the second-order pair,
    * and gainValue the requested gain ratio.
    */
   private double cutoffF1 = 0.0;
   private double cornerFreq = 0.0;
   private double qFactor = 0.0;
   private double gainValue = 0.0;
   private double normFactor = 0.0;
   /**
    * Unrounded values from the solvers and from user edits; each starts at -1 until computeTable,
    * solve or tuneRatio assigns it.
    */
   private double r1Nominal = -1.0;
   private double r2Nominal = -1.0;
   private double r3Nominal = -1.0;
   private double r4Nominal = -1.0;
   private double c1Nominal = -1.0;
   private double c2Nominal = -1.0;
   private double c3Nominal = -1.0;
   /**
    * Working values, normally the nominals rounded to a series; firstSum, secondSum, productTerm
    * and the response methods read only these.
    */
   private double r1 = -1.0;
   private double r2 = -1.0;
   private double r3 = -1.0;
   private double r4 = -1.0;
   private double c1 = -1.0;
   private double c2 = -1.0;
   private double c3 = -1.0;

   /**
    * Registers the input fields with their defaults and accepted ranges; for example Freq defaults
    * to 1000 and is accepted from 1 to 1e9. calculate reads Gain, Freq, T and RdB back by these
    * keys.
    */
   ThreePoleLowpassMfb(int id) {
      super(LowpassTopology.LowpassThreePoleMultipleFeedbackFullyDiff, id);
      AbstractMap ctx = getContext();
      ctx.put("Gain", new Message(3, R.string.FltInGain, "1", 0.001, 1000.0));
      ctx.put("GainDb", new Message(3, R.string.FltInGainDb, "0", -60.0, 60.0));
      ctx.put("Freq", new Message(3, R.string.FltInCornerFreq, "1000", 1.0, 1.0E9));
      ctx.put("T", new Message(5, R.string.ImpMatchInType, ApproximationType.Butterworth, ApproximationType.values()));
      ctx.put("RdB", new Message(3, R.string.FltInRipple, "1", 0.001, 3.0));
   }

   // Steps R4 down from min(R2, R3); for each step solves C1..C3 and keeps the set whose rounded values best match the targets.
   private double solveComponents(double[] tolerance, double[] digits) {
      // The targets are the coefficients of (1 + s·τ)(1 + s/(Qω) + s²/ω²) with τ =
      // 1/(2π·cutoffF1): sumC12 for s, sumCasP for s² and prodCasP for s³.
      double omega = this.cornerFreq * 6.283185307179586 * this.normFactor;
      double cOmega1 = 1.0 / (this.cutoffF1 * 6.283185307179586);
      double cOmega2 = 1.0 / (this.qFactor * omega);
      double cOmega3 = 1.0 / (omega * omega);
      double sumC12 = cOmega1 + cOmega2;
      double sumCasP = cOmega2 * cOmega1 + cOmega3;
      double prodCasP = cOmega1 * cOmega3;
      // The solver tolerance is a thousandth of the smallest target. Example: cutoffF1 =
      // cornerFreq = 1000 Hz, normFactor = 1 and Q = 1 give ω ≈ 6283, sumC12 ≈ 3.18e-4, sumCasP ≈
      // 5.07e-8, prodCasP ≈ 4.03e-12 and a tolerance ≈ 4.03e-15.
      double invReltol = Math.min(Math.min(sumC12, sumCasP), prodCasP) / 1000.0;
      // Resistor-only factors of the three coefficients, computed once because R1–R3 stay fixed
      // while R4 is stepped.
      double r1p2 = this.r1 * this.r2 / (this.r1 + this.r2);
      double r3OverSum = this.r3 / (this.r1 + this.r2) + 1.0;
      double r4NmrTerm = this.r3 * r1p2;
      double r4CfTerm = (this.r2 + this.r3) * this.r1 / (this.r1 + this.r2);
      double minR234 = Math.min(this.r2, this.r3);
      // previous() walks down the series from min(R2, R3). The loop stops once R4 reaches 2 % of
      // that start, e.g. 200 Ω for R2 = R3 = 10 kΩ; being a do-while, it always tries at least one
      // R4.
      Solver.FreqIterator iter = Solver.iterate(minR234, tolerance);
      double relstep = minR234 * 0.02;
      // Holds the best error so far; if no step solves, it stays Double.MAX_VALUE and is returned
      // as such.
      double relres = Double.MAX_VALUE;
      double[] x0 = new double[3];
      double r4;

      do {
         r4 = iter.previous();

         try {
            double l_r1 = this.r1;
            double l_r2 = this.r2;
            double l_r3 = this.r3;
            RootFinder.RootFunction f = this.makeResidualSystem(sumC12, sumCasP, prodCasP, l_r1, l_r2, l_r3, r4);

            // Every step restarts all three capacitors at 0.001, so one step's result does not
            // seed the next.
            x0[0] = x0[1] = x0[2] = 0.001;
            RootFinder.solve(f, x0, invReltol, 100);
            double nc1 = x0[0];
            double nc2 = x0[1];
            double nc3 = x0[2];
            // The solved capacitors are rounded with digits before scoring, so the error measures
            // the values that would actually be fitted.
            double rc1 = Solver.roundToSeries(nc1, digits);
            double rc2 = Solver.roundToSeries(nc2, digits);
            double rc3 = Solver.roundToSeries(nc3, digits);
            // sumNum, (rc3 + rc3)·denNum and the product term are the s, s² and s³ coefficients
            // recomputed with the rounded capacitors, in the same forms as evalEquations; the
            // error is the sum of their absolute relative deviations from the targets.
            double sumNum = r1p2 * (rc1 + rc1) + (r3OverSum * r4 + this.r3) * rc3;
            double denNum = (r4NmrTerm + r4CfTerm * r4) * rc1 + this.r3 * rc2 * r4;
            double err = Math.abs(sumNum / sumC12 - 1.0) + Math.abs((rc3 + rc3) * denNum / sumCasP - 1.0) + Math.abs(4.0 * rc1 * rc2 * rc3 * r4 * r4NmrTerm / prodCasP - 1.0);
            // With <= a later, smaller R4 replaces an equally good earlier one. The fields are
            // written only here, so a failed or worse step leaves the previous best set in place.
            if (err <= relres) {
               this.r4Nominal = this.r4 = r4;
               this.c1Nominal = nc1;
               this.c2Nominal = nc2;
               this.c3Nominal = nc3;
               this.c1 = rc1;
               this.c2 = rc2;
               this.c3 = rc3;
               relres = err;
            }
         } catch (Exception e) {
         }
      } while (r4 > relstep);
      return relres;
   }

   /**
    * Builds the schematic. Each resistor and C3 appear twice, once at +y and once at -y for the
    * two halves, while C1 and C2 sit on the axis between them. The text labels carry the names G,
    * F, Q and F3 that getPrimaryItems gives its info rows.
    */
   static ArrayList defaultParts() {
      ArrayList el = new ArrayList<>();
      el.add(new Component(400.0F, 50.0F, SchematicElement.DIFF_AMP, "U1", 40.0F, -15.0F, 40.0F, -105.0F));
      el.add(new Component(75.0F, 150.0F, SchematicElement.RESISTOR, "R1", 0.0F, 20.0F, 0.0F, -35.0F));
      el.add(new Component(75.0F, -150.0F, SchematicElement.RESISTOR, "R1", 0.0F, 20.0F, 0.0F, -35.0F));
      el.add(new Component(175.0F, 150.0F, SchematicElement.RESISTOR, "R2", 0.0F, 20.0F, 0.0F, -35.0F));
      el.add(new Component(175.0F, -150.0F, SchematicElement.RESISTOR, "R2", 0.0F, 20.0F, 0.0F, -35.0F));
      el.add(new Component(275.0F, 150.0F, SchematicElement.RESISTOR, "R3", -20.0F, 20.0F, 20.0F, 20.0F));
      el.add(new Component(275.0F, -150.0F, SchematicElement.RESISTOR, "R3", -20.0F, -35.0F, 20.0F, -35.0F));
      el.add(new Component(275.0F, 75.0F, SchematicElement.RESISTOR, "R4", 0.0F, 20.0F, 0.0F, -35.0F));
      el.add(new Component(275.0F, -75.0F, SchematicElement.RESISTOR, "R4", 0.0F, 40.0F, 0.0F, 20.0F));
      el.add(new Component(150.0F, 25.0F, SchematicElement.CAPACITOR_VERTICAL, "C1", -60.0F, -10.0F, -50.0F, -40.0F, 2));
      el.add(new Component(250.0F, 25.0F, SchematicElement.CAPACITOR_VERTICAL, "C2", -60.0F, -10.0F, -50.0F, -40.0F, 2));
      el.add(new Component(350.0F, 125.0F, SchematicElement.CAPACITOR_VERTICAL, "C3", 30.0F, -10.0F, 30.0F, -30.0F));
      el.add(new Component(350.0F, -100.0F, SchematicElement.CAPACITOR_VERTICAL, "C3", 30.0F, -10.0F, 30.0F, -30.0F));
      el.add(new Polyline(new float[]{0.0F, 50.0F}, new float[]{150.0F, 150.0F}));
      el.add(new Polyline(new float[]{0.0F, 50.0F}, new float[]{-150.0F, -150.0F}));
      el.add(new Polyline(new float[]{150.0F, 150.0F}, new float[]{150.0F, 50.0F}));
      el.add(new Polyline(new float[]{150.0F, 150.0F}, new float[]{-150.0F, -25.0F}));
      el.add(new Polyline(new float[]{250.0F, 250.0F}, new float[]{150.0F, 50.0F}));
      el.add(new Polyline(new float[]{250.0F, 250.0F}, new float[]{-150.0F, -25.0F}));
      el.add(new Polyline(new float[]{350.0F, 350.0F}, new float[]{25.0F, 75.0F}));
      el.add(new Polyline(new float[]{350.0F, 350.0F}, new float[]{-25.0F, -75.0F}));
      el.add(new Polyline(new float[]{350.0F, 550.0F}, new float[]{150.0F, 150.0F}));
      el.add(new Polyline(new float[]{350.0F, 550.0F}, new float[]{-150.0F, -150.0F}));
      el.add(new Polyline(new float[]{500.0F, 500.0F}, new float[]{25.0F, 150.0F}));
      el.add(new Polyline(new float[]{500.0F, 500.0F}, new float[]{-25.0F, -150.0F}));
      el.add(new Junction(150.0F, 150.0F));
      el.add(new Junction(150.0F, -150.0F));
      el.add(new Junction(250.0F, 150.0F));
      el.add(new Junction(250.0F, -150.0F));
      el.add(new Junction(250.0F, 75.0F));
      el.add(new Junction(250.0F, -75.0F));
      el.add(new Junction(350.0F, 150.0F));
      el.add(new Junction(350.0F, -150.0F));
      el.add(new Junction(350.0F, 75.0F));
      el.add(new Junction(350.0F, -75.0F));
      el.add(new Junction(500.0F, 150.0F));
      el.add(new Junction(500.0F, -150.0F));
      el.add(new TextLabel("G", 100.0F, -225.0F));
      el.add(new TextLabel("F", 100.0F, -250.0F));
      el.add(new TextLabel("Q", 100.0F, -275.0F));
      el.add(new TextLabel("F3", 100.0F, -300.0F));
      return el;
   }

   /**
    * Folds the resistors into four constants so the returned function only combines them with the
    * trial capacitors. With R1 = R2 = R3 = R4 = 10 kΩ: r1Dr2 = 10 kΩ, r3Dr4 = 20 kΩ, r3Tr4 = 2e8
    * and r3r4OverSum = 5 kΩ. The lambda captures these locals, so later field changes do not alter
    * a function already handed to RootFinder.
    */
   private RootFinder.RootFunction makeResidualSystem(double sumC12, double sumCasP, double prodCasP, double r1, double r2, double r3, double r4) {
      double r1Dr2 = 2.0 * r1 * r2 / (r1 + r2);
      double r3Dr4 = r3 + r4;
      double r3Tr4 = 2.0 * r3 * r4;
      double r3r4OverSum = r3 * r4 / (r1 + r2);
      return (x, y) -> {
         evalEquations(r1Dr2, r3r4OverSum, r3Dr4, sumC12, r1, r3Tr4, sumCasP, prodCasP, x, y);
      };
   }

   /**
    * Finds the roots of the current denominator and passes them, with the R3/(R1+R2) ratio, to
    * gainAt; findNode shows the result in hertz on the U1 row.
    */
   private double computeGain() {
      double s = this.getNaturalFrequency();
      Roots r = cubicRoots(this.firstSum(), this.secondSum(), this.productTerm());
      return this.gainAt(s, r);
   }

   /**
    * Uses only poles[1] and weights[1], the entries the reports show as the second cutoff and its
    * Q.
    */
   private double gainAt(double s, Roots r) {
      return scaledGain(s, r.poles[1], r.weights[1]);
   }

   /**
    * The s coefficient of the circuit's denominator from the working values, matching y[0] of
    * evalEquations. Example: R1 = R2 = R3 = R4 = 10 kΩ and C1 = C3 = 10 nF give (2 + 1e-8·5e8) /
    * 2e4 = 3.5e-4.
    */
   private double firstSum() {
      double ss1Nmr = (this.c1 + this.c1) * this.r1 * this.r2;
      double ss1Nmr1 = this.r3 * this.r4 + (this.r3 + this.r4) * (this.r1 + this.r2);
      double cfn = (ss1Nmr + this.c3 * ss1Nmr1) / (this.r1 + this.r2);
      return cfn;
   }

   /**
    * The s² coefficient, the counterpart of y[1]; like firstSum and productTerm it divides by R1 +
    * R2.
    */
   private double secondSum() {
      double ss2Nmr = this.c1 * this.r1 * (this.r3 * this.r4 + this.r2 * (this.r3 + this.r4));
      double ss2Nmr1 = this.c2 * this.r3 * this.r4 * (this.r1 + this.r2);
      double dfn = (this.c3 + this.c3) * (ss2Nmr + ss2Nmr1) / (this.r1 + this.r2);
      return dfn;
   }

   /**
    * The s³ coefficient, 4·R1R2R3R4·C1C2C3/(R1+R2), the counterpart of y[2].
    */
   private double productTerm() {
      return 4.0 * this.r1 * this.r2 * this.r3 * this.r4 * this.c1 * this.c2 * this.c3 / (this.r1 + this.r2);
   }

   // Residuals of the three denominator coefficient equations in C1, C2, C3.
   private static void evalEquations(double r1Dr2, double r3r4OverSum, double r3Dr4, double sumC12, double r1, double r3Tr4, double sumCasP, double prodCasP, double[] input, double[] y) {
      double c1 = input[0];
      double c2 = input[1];
      double c3 = input[2];
      // Each residual is zero when its coefficient equals the target. With R1 = R2 = R3 = R4 = 10
      // kΩ, y[0] = 10 kΩ·C1 + 25 kΩ·C3 − sumC12.
      y[0] = c1 * r1Dr2 + c3 * (r3r4OverSum + r3Dr4) - sumC12;
      // y[1] multiplies a sum in C1 and C2 by C3, and y[2] is the product of all three capacitors,
      // so the system is nonlinear and is solved iteratively by RootFinder.
      y[1] = (((r1 + r1) * r3r4OverSum + r1Dr2 * r3Dr4) * c1 + c2 * r3Tr4) * c3 - sumCasP;
      y[2] = c1 * c2 * c3 * (r1Dr2 * r3Tr4) - prodCasP;
   }

   /**
    * Applies a user edit from the tuning table. For the gain row, userValues[0] becomes both R1
    * and R2 and userValues[1] becomes R3, nominal and working alike; solveComponents then re-picks
    * R4 and the capacitors. For the QF row, tuneRatio takes the entered R4. Parse errors become
    * AnalysisException, and any other valueId changes nothing.
    */
   @Override
   public final void solve(int valueId, String[] userValues, double[] compTol, double[] refTol, double[] nfTol) throws AnalysisException {
      if (valueId != R.string.TuneLblGain) {
         if (valueId == R.string.TuneLblQF) {
            try {
               this.tuneRatio("R4", UnitFormatter.parseValue(userValues[0]), compTol, refTol, nfTol);
            } catch (NumberFormatException e) {
               throw new AnalysisException(e.getMessage());
            }
         }
      } else {
         try {
            double tmp = UnitFormatter.parseValue(userValues[0]);
            this.r1Nominal = tmp;
            this.r2Nominal = tmp;
            this.r1 = tmp;
            this.r2 = tmp;
            this.r3Nominal = this.r3 = UnitFormatter.parseValue(userValues[1]);
            this.solveComponents(compTol, refTol);
         } catch (NumberFormatException e) {
            throw new AnalysisException(e.getMessage());
         }
      }
   }

   /**
    * Returns |P(jω)/Q(jω)| at ω = 2π·s[i], with P(s) = d + f·s + g·s² + h·s³ and Q(s) = 1 + m·s +
    * n·s² + l·s³. Here f, g and h equal R1 + R2 times firstSum, secondSum and productTerm. At s =
    * 0 the value is R1 + R2, e.g. 16900 for 8450 Ω each.
    */
   @Override
   public final double[] frequencyResponse(double[] s) {
      double a = this.c1 + this.c1;
      double b = this.c2 + this.c2;
      double d = this.r1 + this.r2;
      double e = this.r3 + this.r4;
      double f = a * this.r1 * this.r2 + (this.r3 * this.r4 + (this.r1 + this.r2) * (this.r3 + this.r4)) * this.c3;
      double g = (a * this.r1 * (this.r3 * this.r4 + this.r2 * this.r4 + this.r2 * this.r3) + b * this.r3 * this.r4 * (this.r1 + this.r2)) * this.c3;
      double h = this.r1 * a * this.r2 * b * this.c3 * this.r3 * this.r4;
      double m = a * this.r2 + e * this.c3;
      double n = ((this.r3 * this.r4 + e * this.r2) * a + b * this.r3 * this.r4) * this.c3;
      double l = this.r2 * this.r3 * this.r4 * a * b * this.c3;
      double[] val = new double[s.length];

      for(int i = 0; i < val.length; ++i) {
         double w = s[i] * 6.283185307179586;
         double w2 = w * w;
         // The real parts carry the even powers and the imaginary parts the odd ones, because
         // (jω)² = −ω² and (jω)³ = −jω³.
         val[i] = new Complex(d - g * w2, f * w - h * w * w2).divide(1.0 - n * w2, m * w - w * l * w2).magnitude();
      }

      return val;
   }

   /**
    * Looks up one part by its schematic name and returns its nominal and working values; U1 gets
    * the computeGain result as an extra row. Any other name, including the G, F, Q and F3 labels,
    * returns null.
    */
   @Override
   public final ComponentValue findNode(String nodeName, boolean original) {
      switch(nodeName) {
      case "C1":
         return new ComponentValue(this, nodeName, 4, this.c1Nominal, this.c1);
      case "C2":
         return new ComponentValue(this, nodeName, 4, this.c2Nominal, this.c2);
      case "C3":
         return new ComponentValue(this, nodeName, 4, this.c3Nominal, this.c3);
      case "R1":
         return new ComponentValue(this, nodeName, 1, this.r1Nominal, this.r1);
      case "R2":
         return new ComponentValue(this, nodeName, 1, this.r2Nominal, this.r2);
      case "R3":
         return new ComponentValue(this, nodeName, 1, this.r3Nominal, this.r3);
      case "R4":
         return new ComponentValue(this, nodeName, 1, this.r4Nominal, this.r4);
      case "U1":
         return new ComponentValue(this, nodeName, 47, TheApp.getStringById(R.string.LblFDA)).addRow(TheApp.getStringById(R.string.ICMinGBW), UnitFormatter.formatHertz(this.computeGain()));
      default:
         return null;
      }
   }

   /**
    * Lists the seven parts and U1, then the G, F, Q and F3 rows computed from the roots of the
    * current cubic. F shows poles[0] and poles[1], and Q shows weights[0] and weights[1].
    */
   @Override
   public final ArrayList getPrimaryItems(boolean trimmed) {
      ArrayList<ComponentValue> list = new ArrayList<>();
      list.add(new ComponentValue(this, "C1", 4, this.c1Nominal, this.c1));
      list.add(new ComponentValue(this, "C2", 4, this.c2Nominal, this.c2));
      list.add(new ComponentValue(this, "C3", 4, this.c3Nominal, this.c3));
      list.add(new ComponentValue(this, "R1", 1, this.r1Nominal, this.r1));
      list.add(new ComponentValue(this, "R2", 1, this.r2Nominal, this.r2));
      list.add(new ComponentValue(this, "R3", 1, this.r3Nominal, this.r3));
      list.add(new ComponentValue(this, "R4", 1, this.r4Nominal, this.r4));
      double s = this.getNaturalFrequency();
      double a = this.firstSum();
      double b = this.secondSum();
      double c = this.productTerm();
      Roots e = cubicRoots(a, b, c);
      double gbp = e.poles[1];
      String header = TheApp.getStringById(R.string.LblFDA);
      list.add((new ComponentValue(this, "U1", 47, header)).addRow(TheApp.getStringById(R.string.ICMinGBW), UnitFormatter.formatHertz(this.gainAt(s, e))));
      header = this.formatGainInfo(s);
      list.add(new ComponentValue(this, "G", -49, header));
      header = TheApp.formatString(R.string.FltSchCutoffFreq2, UnitFormatter.formatHertz(e.poles[0]), UnitFormatter.formatHertz(e.poles[1]));
      list.add(new ComponentValue(this, "F", -49, header));
      header = TheApp.formatString(R.string.FltSchQ2, UnitFormatter.formatNumber(e.weights[0]), UnitFormatter.formatNumber(e.weights[1]));
      list.add(new ComponentValue(this, "Q", -49, header));
      header = TheApp.formatString(R.string.FltSchFreq3dB1, UnitFormatter.formatHertz(integratePhaseDelay(a, b, c)));
      list.add(new ComponentValue(this, "F3", -49, header));
      return list;
   }

   /**
    * Returns the same fixed arrays on every call, whatever the design.
    */
   @Override
   public final float[][] getCurve() {
      return new float[][]{{1.0F, 1.0F}, {1.0F}, {1.0F}, {1.0F}};
   }

   /**
    * Uses the same root computation as getPrimaryItems but builds label/value rows: the gain ratio
    * with its dB value, each cutoff with its Q, the integratePhaseDelay figure, and the gainAt
    * figure under the GBW label.
    */
   @Override
   public final ArrayList getSecondaryItems(boolean trimmed) {
      ArrayList<InfoRow> list = new ArrayList<>();
      double s = this.getNaturalFrequency();
      double a = this.firstSum();
      double b = this.secondSum();
      double c = this.productTerm();
      Roots e = cubicRoots(a, b, c);
      double gbp = e.poles[1];
      String label = TheApp.getStringById(R.string.SchGain);
      // s here is the R3/(R1+R2) ratio, not a frequency; ratioToDb20 turns it into dB for the gain
      // row.
      double db = UnitFormatter.ratioToDb20(s);
      String value = TheApp.formatString(R.string.SchGain2, UnitFormatter.formatNumber(s), UnitFormatter.formatDb(db));
      list.add(new InfoRow(label, value));
      label = TheApp.formatString(R.string.FltCutF1, "1");
      value = UnitFormatter.formatHertz(e.poles[0]);
      list.add(new InfoRow(label, value));
      label = TheApp.getStringById(R.string.FltQ);
      value = UnitFormatter.formatNumber(e.weights[0]);
      list.add(new InfoRow(label, value));
      label = TheApp.formatString(R.string.FltCutF1, "2");
      value = UnitFormatter.formatHertz(gbp);
      list.add(new InfoRow(label, value));
      label = TheApp.getStringById(R.string.FltQ);
      value = UnitFormatter.formatNumber(e.weights[1]);
      list.add(new InfoRow(label, value));
      label = TheApp.getStringById(R.string.FltFreq3dB);
      value = UnitFormatter.formatHertz(integratePhaseDelay(a, b, c));
      list.add(new InfoRow(label, value));
      label = TheApp.getStringById(R.string.FltGBW);
      double gh = this.gainAt(s, e);
      value = UnitFormatter.formatHertz(gh);
      list.add(new InfoRow(label, value));
      return list;
   }

   @Override
   final double getNaturalFrequency() {
      // The gain rows display this ratio. For example 16900 / (8450 + 8450) = 1, which is 0 dB.
      return this.r3 / (this.r1 + this.r2);
   }

   @Override
   public final ArrayList getDisplayItems(boolean trimmed) {
      return defaultParts();
   }

   /**
    * Returns poles[1] of the current cubic, the same value the reports list as the second cutoff
    * frequency.
    */
   @Override
   final double getQFactor() {
      double sss = this.firstSum();
      double sssp = this.secondSum();
      double sssps = this.productTerm();
      Roots ret = cubicRoots(sss, sssp, sssps);
      return ret.poles[1];
   }

   @Override
   public final void computeTable(double[] capGroups, double[] ctTight, double[] resTight) {
      // R1 = R2 and R3 = 2·gain·R1 give the gain R3/(R1+R2). R1 runs over the decade from 1 kΩ,
      // solveComponents finds R4 and the capacitors for each, and the best fit is kept.
      // computeResponse then rounds the values to the series.
      double bestR1 = 1000.0;
      double bestErr = Double.MAX_VALUE;
      Solver.FreqIterator iter = Solver.iterate(1000.0, capGroups);
      // Pass 0 scans the R1 series, and each solveComponents call overwrites R4 and the
      // capacitors, so after the scan they belong to the last R1. Pass 1 repeats the solve once
      // with bestR1 so the fields match the best fit.
      for (int pass = 0; pass < 2; pass++) {
         do {
            this.r1Nominal = this.r2Nominal = this.r1 = this.r2 = pass == 0 ? iter.current() : bestR1;
            // Gain 1 with R1 = 10 kΩ gives R3 = 20 kΩ, and R3/(R1+R2) = 20k/20k = 1.
            this.r3Nominal = 2.0 * this.gainValue * this.r1Nominal;
            this.r3 = Solver.roundToSeries(this.r3Nominal, capGroups);
            double err = this.solveComponents(capGroups, ctTight);
            // The strict < keeps the first R1 among equal errors; if no R1 ever solves, bestR1
            // stays at 1000.
            if (pass == 0 && err < bestErr) {
               bestErr = err;
               bestR1 = this.r1;
            }
         } while (pass == 0 && iter.advance());
      }
      // computeResponse takes resistor, capacitor and third tolerances in that order, so capGroups
      // rounds the resistors and ctTight the capacitors.
      this.computeResponse(capGroups, ctTight, resTight);
   }

   /**
    * Overwrites every working value from its nominal, replacing any rounding the solvers did with
    * rounding to these series.
    */
   @Override
   public final void computeResponse(double[] resTol, double[] capTol, double[] nfTol) {
      this.c1 = Solver.roundToSeries(this.c1Nominal, capTol);
      this.c2 = Solver.roundToSeries(this.c2Nominal, capTol);
      this.c3 = Solver.roundToSeries(this.c3Nominal, capTol);
      this.r1 = Solver.roundToSeries(this.r1Nominal, resTol);
      this.r2 = Solver.roundToSeries(this.r2Nominal, resTol);
      this.r3 = Solver.roundToSeries(this.r3Nominal, resTol);
      this.r4 = Solver.roundToSeries(this.r4Nominal, resTol);
   }

   @Override
   public final void calculate(DataMap map) throws AnalysisException {
      // Third order of the chosen type over two stages: the real pole at the cutoff times the
      // first stage's scale. solveComponents and analyze read the fields set here.
      this.gainValue = map.getDouble("Gain");
      this.cornerFreq = map.getDouble("Freq");
      ApproximationType type = (ApproximationType) map.getObject("T");
      double ripple = map.getDouble("RdB");
      int stages = 2;
      int order = 3;
      // The single-stage scale gives the real pole; the two-stage scale gives the Q and frequency
      // factor of the pair.
      this.cutoffF1 = this.cornerFreq * FreqScale.create(type, order, 1, ripple).getFrequencyScale();
      FreqScale scale = FreqScale.create(type, order, stages, ripple);
      this.qFactor = scale.getQ();
      this.normFactor = scale.getFrequencyScale();
      // Display rows for the derived targets: Q1 is the fixed text 0.5, and F2 is
      // cornerFreq·normFactor.
      map.put("F1", new Message(-1, TheApp.formatString(R.string.FltInCutF1, "1"), UnitFormatter.formatHertz(this.cutoffF1)));
      map.put("Q1", new Message(-1, R.string.FltInQ, "0.5"));
      map.put("F2", new Message(-1, TheApp.formatString(R.string.FltInCutF1, "2"), UnitFormatter.formatHertz(this.cornerFreq * this.normFactor)));
      map.put("Q2", new Message(-1, R.string.FltInQ, UnitFormatter.formatNumber(this.qFactor)));
   }

   /**
    * Offers two tuning rows. The gain row edits R1 and R2, shown with R3 and the deviation,
    * against the gain as ratio and dB. The QF row edits R4 against cutoffF1, qFactor and the
    * second corner. solve and analyze dispatch on these ids.
    */
   @Override
   public final TuneOption[] getNodes() {
      ResistanceUnit[] units = ResistanceUnit.values();
      String title = TheApp.getStringById(R.string.TuneLblGain);
      double gain = this.gainValue;
      String target = TheApp.formatString(R.string.TuneTgtGain2, UnitFormatter.formatNumber(gain), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(gain)));
      String modify = "R1,R2";
      String value = UnitFormatter.formatResistance(this.r1);
      String[] column = new String[]{"R1,R2", "R3", TheApp.getStringById(R.string.TuneHdrDev)};
      TuneOption gainOption = new TuneOption(R.string.TuneLblGain, title, target, modify, value, units, column);
      title = TheApp.getStringById(R.string.TuneLblQF);
      target = TheApp.formatString(R.string.TuneTgtQF3, UnitFormatter.formatHertz(this.cutoffF1), UnitFormatter.formatNumber(this.qFactor), UnitFormatter.formatHertz(this.cornerFreq * this.normFactor));
      modify = "R4";
      value = UnitFormatter.formatResistance(this.r4);
      column = new String[]{"R4", TheApp.formatString(R.string.TuneHdrF1, "1"), TheApp.getStringById(R.string.TuneHdrQ), TheApp.formatString(R.string.TuneHdrF1, "2")};
      return new TuneOption[]{gainOption, new TuneOption(R.string.TuneLblQF, title, target, modify, value, units, column)};
   }

   /**
    * Fills a tuning table. For the gain row, addRatioRows gets the ratio 2·gain, the R3/R1 that
    * computeTable uses, over R1 from startValue to ten times that. For the QF row it steps R4
    * upward from startValue, solves the capacitors for each step, and reports R4 with the
    * resulting poles[0], weights[1] and poles[1].
    */
   @Override
   public final void analyze(int index, double startValue, double[] compTol, double[] refTol, double[] nfTol, Network.Listener listener) {
      if (index != R.string.TuneLblGain) {
         if (index == R.string.TuneLblQF) {
            double omega = this.cornerFreq * 6.283185307179586 * this.normFactor;
            double cOmega1 = 1.0 / (this.cutoffF1 * 6.283185307179586);
            double cOmega2 = 1.0 / (this.qFactor * omega);
            double cOmega3 = 1.0 / (omega * omega);
            double sumC12 = cOmega1 + cOmega2;
            double sumCasP = cOmega2 * cOmega1 + cOmega3;
            double prodCasP = cOmega1 * cOmega3;
            double r1p2 = this.r1 * this.r2 / (this.r1 + this.r2);
            double r3OverSum = this.r3 / (this.r1 + this.r2) + 1.0;
            double r4NmrTerm = this.r3 * r1p2;
            double r4CfTerm = (this.r3 + this.r2) * this.r1 / (this.r1 + this.r2);
            double[] x0 = new double[3];
            Solver.FreqIterator iter = Solver.iterate(startValue, compTol);

            while (true) {
               double r4 = iter.next();

               try {
                  RootFinder.RootFunction f = this.makeResidualSystem(sumC12, sumCasP, prodCasP, this.r1, this.r2, this.r3, r4);
                  x0[0] = 0.001;
                  x0[1] = 0.001;
                  x0[2] = 0.001;
                  // Same tolerance as in solveComponents: a thousandth of the smallest target.
                  double minres = Math.min(Math.min(sumC12, sumCasP), prodCasP);
                  double relres = minres / 1000.0;
                  RootFinder.solve(f, x0, relres, 100);
                  double nc1 = Solver.roundToSeries(x0[0], refTol);
                  double nc2 = Solver.roundToSeries(x0[1], refTol);
                  double nc3 = Solver.roundToSeries(x0[2], refTol);
                  // Coefficients recomputed with the rounded capacitors. Unlike in
                  // solveComponents, denNum already includes the 2·C3 factor, so all three go
                  // straight into cubicRoots.
                  double sumNum = r1p2 * (nc1 + nc1) + (r3OverSum * r4 + this.r3) * nc3;
                  double denNum = (nc3 + nc3) * ((r4NmrTerm + r4CfTerm * r4) * nc1 + this.r3 * nc2 * r4);
                  double prodNum = nc1 * 4.0 * nc2 * nc3 * r4 * r4NmrTerm;
                  Roots e = cubicRoots(sumNum, denNum, prodNum);
                  String[] out = new String[]{UnitFormatter.formatResistance(r4), UnitFormatter.formatHertz(e.poles[0]), UnitFormatter.formatNumber(e.weights[1]), UnitFormatter.formatHertz(e.poles[1])};
                  listener.onResult(out);
               } catch (Exception ignored) {
               }

               // A step whose solve or root finding throws adds no row. The scan continues only
               // while the iterator has more values and listener.isDone() returns true.
               if (!iter.hasNext() || !listener.isDone()) {
                  return;
               }
            }
         }
      } else {
         double h = this.gainValue;
         addRatioRows(listener, h + h, startValue, startValue * 10.0, UnitFormatter::formatResistance, compTol);
      }
   }

   /**
    * Passes the negated R3/(R1+R2) ratio and the coefficients, from s³ down to s, to
    * highpassComplexSamples.
    */
   @Override
   public final Complex[] getTransfer(int index, double[] s) {
      double a = -this.getNaturalFrequency();
      double b = this.firstSum();
      double c = this.secondSum();
      return highpassComplexSamples(s, a, this.productTerm(), c, b);
   }

   /**
    * Same arguments as getTransfer, handed with the frequency range and point count to
    * threePoleHighpassSamples.
    */
   @Override
   public final ScalableValue[] getNoise(int index, double fMin, double fMax, int points) {
      double a = -this.getNaturalFrequency();
      double b = this.firstSum();
      double c = this.secondSum();
      return threePoleHighpassSamples(fMin, fMax, points, a, this.productTerm(), c, b);
   }

   public final void tuneRatio(String modified, double gain, double[] compTol, double[] refTol, double[] nfTol) {
      // The chosen R4 row (gain holds its value): the capacitors are solved as in analyze, then
      // rounded.
      double omega = this.cornerFreq * 6.283185307179586 * this.normFactor;
      double cOmega1 = 1.0 / (this.cutoffF1 * 6.283185307179586);
      double cOmega2 = 1.0 / (this.qFactor * omega);
      double cOmega3 = 1.0 / (omega * omega);
      double[] x0 = {0.001, 0.001, 0.001};
      try {
         // Targets and tolerance are built the same way as in solveComponents.
         RootFinder.solve(this.makeResidualSystem(cOmega1 + cOmega2, cOmega2 * cOmega1 + cOmega3, cOmega1 * cOmega3, this.r1, this.r2, this.r3, gain), x0, Math.min(Math.min(cOmega1 + cOmega2, cOmega2 * cOmega1 + cOmega3), cOmega1 * cOmega3) / 1000.0, 100);
      } catch (Exception e) {
         return;
      }
      // Reached only after a successful solve, so a failure leaves every field as it was.
      this.r4Nominal = this.r4 = gain;
      this.c1Nominal = x0[0];
      this.c2Nominal = x0[1];
      this.c3Nominal = x0[2];
      this.c1 = Solver.roundToSeries(x0[0], refTol);
      this.c2 = Solver.roundToSeries(x0[1], refTol);
      this.c3 = Solver.roundToSeries(x0[2], refTol);
   }

   /**
    * Hands the s³, s² and s coefficients of the current design to cubicSamples.
    */
   @Override
   public final double[] getMagnitude(int index, double[] s) {
      double ss1 = this.firstSum();
      double ss2 = this.secondSum();
      double ss1ss2 = this.productTerm();
      return cubicSamples(s, ss1ss2, ss2, ss1);
   }
}
