/*
 * Sizes the four resistors and three capacitors of the network drawn by buildSchematic and reports
 * its zeros, poles, gain and phase. calculate reads and checks the input fields registered in the
 * constructor. computeTable turns those inputs into nominal part values and then calls
 * computeResponse, which rounds each value to the given series. The frequency, gain and phase
 * reports (fillPoints, getValues, findNode, getPrimaryItems, getSecondaryItems, getScale) read the
 * rounded actual values. restoreState keeps the Gain and GainDb fields in step, and keeps the
 * boost field and the four frequency fields from being set at the same time. getDisplayItems adds
 * labels whose ids match the names the report methods return.
 */
package circuit.compensation;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import calc2.AnalysisException;
import calc2.CircuitComponent;
import calc2.CircuitSupport;
import calc2.ComponentValue;
import calc2.DataMap;
import calc2.InfoRow;
import calc2.Message;
import calc2.SimulationResult;
import calc2.Solver;
import calc2.UnitFormatter;

import schematic.ArrowLine;
import schematic.Component;
import schematic.SchematicElement;
import schematic.Junction;
import schematic.Polyline;
import schematic.TextLabel;

import numeric.Complex;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;

final class ShuntTypeIIICompensator extends CircuitComponent implements SimulationResult {

   /**
    * Each part has a nominal value, set by computeTable, and an actual value, which
    * computeResponse rounds to a series. shuntCap holds the "C" field. The constructor sets every
    * part to -1 except Rfb1 and Rp, so values read before computeTable runs are not meaningful.
    */
   private double shuntCap, rfb1Nominal, rpzNominal, rdNominal, rpNominal, czNominal,
      cpzNominal, cpNominal, rfb1Actual, rpzActual, rdActual, rpActual, czActual,
      cpzActual, cpActual;

   /**
    * Inputs stored by calculate. gainBoost is a linear ratio. A phaseBoost of zero or less selects
    * the mode in which the four zero and pole fields are used instead of the boost.
    */
   private double boostFreq = 0.0;
   private double phaseBoost = 0.0;
   private double gainBoost = 0.0;
   private double zero1Freq = 0.0;
   private double zero2Freq = 0.0;
   private double pole1Freq = 0.0;
   private double pole2Freq = 0.0;

   ShuntTypeIIICompensator(final int n)
   {
      super(CompensatorType.CompensationShuntTypeIII, n);

      rfb1Nominal = rpzNominal = rdNominal = rpNominal = czNominal =
         cpzNominal = cpNominal = rfb1Actual = rpzActual = rdActual = rpActual =
         czActual = cpzActual = cpActual = -1;
      // These are the same 10 kΩ that computeTable always assigns, so Rfb1 and Rp are the only
      // parts with a real value before sizing.
      rfb1Nominal = rfb1Actual = 10000;
      rpNominal = rpActual = 10000;

      // These keys are the ones calculate and restoreState read. With the defaults (1000 Hz, 20 dB
      // with Gain 10 in step, boost 100), the four frequency fields start on the auto text and are
      // ignored.
      final AbstractMap map = getContext();
      map.put("C", new Message(3, R.string.CtrInCTR, "1", 0.01, 100.0));
      map.put("F", new Message(3, R.string.CtrInFreqBoost, "1000", 1.0, 1e6));
      map.put("GainDb", new Message(3, R.string.CtrInGainBoostDb, "20", -60.0, 120.0));
      map.put("Gain", new Message(3, R.string.CtrInGainBoost, "10", 0.001, 1e6));
      map.put("P", new Message(3, R.string.CtrInPhaseBoost, "100", 1.0, 179.0));
      map.put("Z1", new Message(3, R.string.CtrInFreqZero1, TheApp.getStringById(R.string.WzdInAuto), 0.1, 1e6));
      map.put("Z2", new Message(3, R.string.CtrInFreqZero2, TheApp.getStringById(R.string.WzdInAuto), 0.1, 1e6));
      map.put("P1", new Message(3, R.string.CtrInFreqPole1, TheApp.getStringById(R.string.WzdInAuto), 1.0, 5e6));
      map.put("P2", new Message(3, R.string.CtrInFreqPole2, TheApp.getStringById(R.string.WzdInAuto), 1.0, 5e6));
   }

   /**
    * A new list of fixed-position schematic items is built on each call, and getDisplayItems
    * appends to it. The positions of the junctions and polylines must stay aligned with the
    * component leads.
    */
   static ArrayList buildSchematic()
   {
      final ArrayList arrayList = new ArrayList();

      arrayList.add(new Component((float)225.0, (float)125.0, SchematicElement.OPTOCOUPLER_LONG_LEADS,
         "U1", (float)40.0, (float)35.0, (float)100.0, (float)-165.0,
         new Component.ComponentLabel[] { new Component.ComponentLabel(
            TheApp.getStringById(R.string.ICCTR), (float)40.0, (float)-65.0, 2) }));

      arrayList.add(new Component((float)225.0, (float)-25.0, SchematicElement.SHUNT_REGULATOR,
         "U2", (float)30.0, (float)0.0, (float)30.0, (float)-20.0));

      arrayList.add(new Component((float)25.0, (float)250.0, SchematicElement.RESISTOR_VERTICAL,
         "Rfb1", (float)20.0, (float)-20.0, (float)20.0, (float)-40.0));

      arrayList.add(new Component((float)25.0, (float)0.0, SchematicElement.RESISTOR_VERTICAL,
         "", (float)20.0, (float)-50.0, (float)20.0, (float)-70.0));

      arrayList.add(new Component((float)125.0, (float)250.0, SchematicElement.RESISTOR_VERTICAL,
         "Rpz", (float)20.0, (float)-20.0, (float)20.0, (float)-40.0));

      arrayList.add(new Component((float)125.0, (float)75.0, SchematicElement.RESISTOR_VERTICAL,
         "", (float)20.0, (float)-20.0, (float)20.0, (float)-40.0));

      arrayList.add(new Component((float)225.0, (float)250.0, SchematicElement.RESISTOR_VERTICAL,
         "Rd", (float)20.0, (float)-20.0, (float)20.0, (float)-40.0));

      arrayList.add(new Component((float)325.0, (float)250.0, SchematicElement.RESISTOR_VERTICAL,
         "Rp", (float)20.0, (float)-20.0, (float)20.0, (float)-40.0));

      arrayList.add(new Component((float)75.0, (float)0.0, SchematicElement.CAPACITOR,
         "Cz", (float)0.0, (float)25.0, (float)0.0, (float)-50.0));

      arrayList.add(new Component((float)125.0, (float)150.0, SchematicElement.CAPACITOR_VERTICAL,
         "Cpz", (float)-45.0, (float)0.0, (float)-10.0, (float)-40.0,
         1));

      arrayList.add(new Component((float)375.0, (float)75.0, SchematicElement.CAPACITOR_VERTICAL,
         "Cp", (float)10.0, (float)0.0, (float)10.0, (float)-40.0));

      arrayList.add(new Component((float)25.0, (float)275.0, SchematicElement.TERMINAL,
         SchematicElement.LEAD_DOWN, "Vout", (float)-20.0, (float)30.0, (float)0.0, (float)0.0));

      arrayList.add(new Component((float)325.0, (float)275.0, SchematicElement.TERMINAL,
         SchematicElement.LEAD_DOWN, "Vcc", (float)-20.0, (float)30.0, (float)0.0, (float)0.0));

      arrayList.add(new Component((float)25.0, (float)-75.0, SchematicElement.GROUND));

      arrayList.add(new Component((float)225.0, (float)-75.0, SchematicElement.GROUND));

      arrayList.add(new Component((float)325.0, (float)25.0, SchematicElement.CHASSIS_GROUND));

      arrayList.add(new Component((float)375.0, (float)25.0, SchematicElement.CHASSIS_GROUND));

      arrayList.add(new Polyline(new float[] { 25.0f, 25.0f, 50.0f, 50.0f, 175.0f },
         new float[] { 175.0f, 25.0f, 25.0f, -25.0f, -25.0f }));

      arrayList.add(new Polyline(new float[] { 125.0f, 175.0f, 175.0f, 225.0f },
         new float[] { 0.0f, 0.0f, 25.0f, 25.0f }));

      arrayList.add(new Polyline(new float[] { 125.0f, 175.0f, 175.0f, 225.0f },
         new float[] { 100.0f, 100.0f, 175.0f, 175.0f }));

      arrayList.add(new Polyline(new float[] { 25.0f, 225.0f }, new float[] { 275.0f, 275.0f }));

      arrayList.add(new Polyline(new float[] { 325.0f, 475.0f }, new float[] { 175.0f, 175.0f }));

      arrayList.add(new Polyline(new float[] { 375.0f, 375.0f }, new float[] { 100.0f, 175.0f }));

      arrayList.add(new Junction((float)25.0, (float)25.0));

      arrayList.add(new Junction((float)25.0, (float)275.0));

      arrayList.add(new Junction((float)50.0, (float)0.0));

      arrayList.add(new Junction((float)125.0, (float)0.0));

      arrayList.add(new Junction((float)125.0, (float)100.0));

      arrayList.add(new Junction((float)125.0, (float)275.0));

      arrayList.add(new Junction((float)225.0, (float)25.0));

      arrayList.add(new Junction((float)225.0, (float)175.0));

      arrayList.add(new Junction((float)325.0, (float)175.0));

      arrayList.add(new Junction((float)375.0, (float)175.0));

      arrayList.add(new TextLabel((float)475.0, (float)185.0,
         TheApp.getStringById(R.string.CtrCompVerr), 1));

      return arrayList;
   }

   /**
    * fp0 = K/(2π·Rfb1·Cz) with K = shuntCap·Rp/Rd: the frequency where the integrator term K/(ωτi)
    * alone reaches magnitude one. With the default sizing before rounding, K ≈ 10000/2746 ≈ 3.64
    * and τi ≈ 4.37e-4 s, giving about 1.33 kHz.
    */
   private double computeFp0() {
      return shuntCap * rpActual/
            (czActual * 2*Math.PI * rfb1Actual * rdActual);
   }

   private double computeFp1() {
      return 1.0 / (2*Math.PI * cpzActual * rpzActual);
   }

   private double computeFp2() {
      return 1.0 / (2*Math.PI * rpActual * cpActual);
   }

   private double computeFz1() {
      return 1.0 / (2*Math.PI * rfb1Actual * czActual);
   }

   private double computeFz2(){
      // Using Rd+Rpz here but Rpz alone in computeFp1 makes fp1/fz2 equal (Rd+Rpz)/Rpz, which
      // exceeds one for positive parts. This keeps fz2 below fp1.
      return 1.0 / (2*Math.PI * cpzActual * (rdActual+rpzActual));
   }

   /**
    * Shifts the phase by -90° when it is positive and by +270° otherwise. For example, 30° becomes
    * -60° and -100° becomes 170°.
    */
   private static double adjustedPhase(final Complex complex)
   {
      final double phase;
      if ((phase = complex.phaseDegrees()) > 0.0) {
         return phase - 90.0;
      }
      return phase + 270.0;
   }

   // No phase boost entered: the zero and pole frequencies are given directly
   private boolean isPhaseAuto() {
      return phaseBoost <=0.0;
   }

   // Schematic plus a sketch of the gain and phase curves below it
   @Override
   public final ArrayList getDisplayItems(final boolean b)
   {
      final ArrayList list = buildSchematic();
      list.add(new ArrowLine(SchematicElement.AXIS, new float[] { 25.0f, 25.0f, 475.0f },
         new float[] { 575.0f, 400.0f, 400.0f }).setArrows(2, 2));
      list.add(new Polyline(SchematicElement.CURVE, new float[] { 25.0f, 175.0f, 200.0f, 300.0f, 325.0f, 425.0f },
         new float[] { 575.0f, 500.0f, 500.0f, 550.0f, 550.0f, 500.0f }));
      list.add(new Polyline(SchematicElement.CURVE, new float[] { 25.0f, 150.0f, 225.0f, 275.0f, 350.0f, 425.0f },
         new float[] { 425.0f, 425.0f, 487.0f, 487.0f, 425.0f, 425.0f }));
      // The diagonal dashed line and the labels chosen below depend on the same flag that findNode
      // and getPrimaryItems take.
      if (b) {
         list.add(new Polyline(SchematicElement.DASHED, 0.1f, new float[] { 175.0f, 375.0f },
            new float[] { 500.0f, 400.0f }));
      }
      list.add(new Polyline(SchematicElement.DASHED, 0.1f, new float[] { 175.0f, 175.0f },
         new float[] { 400.0f, 500.0f }));
      list.add(new Polyline(SchematicElement.DASHED, 0.1f, new float[] { 200.0f, 200.0f },
         new float[] { 400.0f, 500.0f }));
      list.add(new Polyline(SchematicElement.DASHED, 0.1f, new float[] { 300.0f, 300.0f },
         new float[] { 400.0f, 550.0f }));
      list.add(new Polyline(SchematicElement.DASHED, 0.1f, new float[] { 325.0f, 325.0f },
         new float[] { 400.0f, 550.0f }));
      list.add(new Polyline(SchematicElement.DASHED, 0.1f, new float[] { 225.0f, 275.0f },
         new float[] { 425.0f, 425.0f }));
      list.add(new ArrowLine(SchematicElement.AXIS, 0.1f, new float[] { 250.0f, 250.0f },
         new float[] { 400.0f, 525.0f }).setArrows(2, 2));
      list.add(new ArrowLine(SchematicElement.AXIS, 0.1f, new float[] { 250.0f, 250.0f },
         new float[] { 425.0f, 487.0f }).setArrows(2, 2));

      final TextLabel boostLabel;
      // These label ids must match the names that findNode and getPrimaryItems answer to. "cf"
      // and "pf0" exist only in this mode, as they do in those methods.
      if (b) {
         list.add(new TextLabel("fz1", 175.0f, 405.0f, ">fz1", 2));
         list.add(new TextLabel("fz2", 200.0f, 430.0f, ">fz2", 2));
         list.add(new TextLabel("fp1", 300.0f, 430.0f, ">fp1", 2));
         list.add(new TextLabel("fp2", 325.0f, 405.0f, ">fp2", 2));
         list.add(new TextLabel("fp0", 375.0f, 405.0f, ">fp0", 2));
         list.add(new TextLabel("pf0", 375.0f, 435.0f, 2));
         boostLabel = new TextLabel("cf", 200.0f, 560.0f);
      }
      else {
         list.add(new TextLabel(175.0f, 410.0f, "fz1", 2));
         list.add(new TextLabel(200.0f, 435.0f, "fz2", 2));
         list.add(new TextLabel(175.0f, 480.0f, "Rfb1 Cz", 1));
         list.add(new TextLabel(200.0f, 535.0f, "[Rd+Rpz] Cpz", 2));
         list.add(new TextLabel(300.0f, 435.0f, "fp1", 2));
         list.add(new TextLabel(325.0f, 410.0f, "fp2", 2));
         list.add(new TextLabel(300.0f, 515.0f, "Rpz Cpz", 2));
         list.add(new TextLabel(325.0f, 560.0f, "Rp Cp", 2));
         boostLabel = new TextLabel(250.0f, 560.0f, "fboost", 2);
      }
      list.add(boostLabel);
      // These four labels exist in both modes, matching the zf, pf, A and P entries that
      // getPrimaryItems always adds.
      list.add(new TextLabel("zf", 187.0f, 375.0f, 2));
      list.add(new TextLabel("pf", 318.0f, 375.0f, 2));
      list.add(new TextLabel("A", 250.0f, 350.0f, 2));
      list.add(new TextLabel("P", 250.0f, 325.0f, 2));
      return list;
   }

   // Compensator transfer function evaluated at each frequency
   @Override
   public final Complex[] fillPoints(final int n, final double[] frequencies, final Complex[] results)
   {
      // With K as the midband gain and the time constants below, the coefficients are those of
      // K(1+sτz1)(1+sτz2) over sτi(1+sτp1)(1+sτp2). numLinear and numQuadratic are the numerator's
      // s and s² terms.
      final double midbandGain = shuntCap * rpActual / rdActual;
      final double zeroTau1 = rfb1Actual * czActual;
      final double zeroTau2 = cpzActual * (rdActual + rpzActual);
      final double numLinear = midbandGain * (zeroTau1 + zeroTau2);
      final double numQuadratic = midbandGain * zeroTau1 * zeroTau2;
      // integratorTau is the same Rfb1·Cz as zeroTau1, so the integrator and the first zero share
      // one time constant. That is why computeTable uses f/fz1 as the integrator magnitude.
      final double integratorTau = rfb1Actual * czActual;
      final double poleTau2 = rpActual * cpActual;
      final double poleTau1 = cpzActual * rpzActual;
      // denQuadratic is the denominator's s² coefficient with its sign flipped, and denCubic is
      // its s³ coefficient.
      final double denQuadratic = -integratorTau * (poleTau2 + poleTau1);
      final double denCubic = poleTau2 * integratorTau * poleTau1;
      // results must hold at least frequencies.length entries. The callers in this class pass one
      // frequency and a one-element array.
      for (int index = 0; index < frequencies.length; ++index) {
         final double omega = 2.0 * Math.PI * frequencies[index];
         final double omegaSquared = omega * omega;
         // Reading divide's two arguments as the divisor's real and imaginary parts, the numerator
         // here is -j·N(jω) and the divisor is j·D(jω), so each point equals -N(jω)/D(jω).
         // adjustedPhase then rebases the phase of that quotient.
         results[index] = new Complex(omega * numLinear, omegaSquared * numQuadratic - midbandGain).divide(
            (omegaSquared * denCubic - integratorTau) * omega, omegaSquared * denQuadratic);
      }
      return results;
   }

   @Override
   public final double[] getValues(final int n)
   {
      // The order must match getLabels.
      return new double[] { this.computeFz1(), this.computeFz2(),
                            this.computeFp1(), this.computeFp2()};
   }

   @Override
   public final String[] getLabels(final int n)
   {
      return new String[] { "Fz1", "Fz2",
                            "Fp1", "Fp2"};
   }

   @Override
   public final void computeResponse(final double[] resistorSeries, final double[] capacitorSeries, final double[] inductorSeries)
   {
      // The frequency reports use these rounded values, so they can differ from the targets
      // computeTable aimed for. Before computeTable runs, five of the seven nominal values are -1.
      rfb1Actual = Solver.roundToSeries(rfb1Nominal, resistorSeries);
      rpzActual = Solver.roundToSeries(rpzNominal, resistorSeries);
      rdActual = Solver.roundToSeries(rdNominal, resistorSeries);
      rpActual = Solver.roundToSeries(rpNominal, resistorSeries);
      czActual = Solver.roundToSeries(czNominal, capacitorSeries);
      cpzActual = Solver.roundToSeries(cpzNominal, capacitorSeries);
      cpActual = Solver.roundToSeries(cpNominal, capacitorSeries);
   }

   @Override
   public final void computeTable(final double[] resistorSeries, final double[] capacitorSeries, final double[] inductorSeries)
   {
      // The boost puts both zeros at f/√k and both poles at f·√k, k = tan²(45° + boost/4), or the
      // four are the ones entered. The defaults place the zeros near 364 Hz and the poles near
      // 2.75 kHz, on either side of the 1 kHz boost frequency.
      final double k = Math.tan(Math.toRadians(45.0 + phaseBoost / 4.0));
      final double fz1 = isPhaseAuto() ? zero1Freq : boostFreq / k;
      final double fz2 = isPhaseAuto() ? zero2Freq : boostFreq / k;
      final double fp1 = isPhaseAuto() ? pole1Freq : boostFreq * k;
      final double fp2 = isPhaseAuto() ? pole2Freq : boostFreq * k;
      // Rfb1 and Rp stay fixed, and Cz and Cp are chosen to land fz1 and fp2 exactly. With the
      // default zero near 364 Hz and pole near 2.75 kHz, this gives Cz ≈ 43.7 nF and Cp ≈ 5.79 nF.
      rfb1Nominal = 10000.0;
      rpNominal = 10000.0;
      czNominal = 1.0 / (2*Math.PI * fz1 * rfb1Nominal);
      cpNominal = 1.0 / (2*Math.PI * fp2 * rpNominal);
      // Rd gives the asked gain at f: K = CTR·Rp/Rd. Rpz and Cpz then place fz2 and fp1, whose
      // ratio is (Rd + Rpz)/Rpz.
      final double f = boostFreq;
      // Sets the transfer function's magnitude at f equal to gainBoost and solves for Rd; the
      // integrator's magnitude at f is f/fz1. Defaults: f/fz = 2.747, hypot(1, 2.747) = 2.923,
      // f/fp = 0.364, hypot(1, 0.364) = 1.064. So Rd = 10000·2.923²/(2.747·10·1.064²) ≈ 2.75 kΩ.
      rdNominal = shuntCap * rpNominal * Math.hypot(1.0, f / fz1) * Math.hypot(1.0, f / fz2)
            / (f / fz1 * gainBoost * Math.hypot(1.0, f / fp1) * Math.hypot(1.0, f / fp2));
      // In boost mode fp1/fz2 = k², which exceeds one for any positive boost. In manual mode
      // calculate has already rejected fz2 ≥ fp1, so the divisor stays positive. Defaults:
      // 2746/(7.546-1) ≈ 420 Ω.
      rpzNominal = rdNominal / (fp1 / fz2 - 1.0);
      // Defaults: 1/(2π·2747·420) ≈ 138 nF. Then (Rd+Rpz)·Cpz puts fz2 back at about 364 Hz.
      cpzNominal = 1.0 / (2*Math.PI * fp1 * rpzNominal);
      // Rounding happens last, after every nominal value has been set, so the series values follow
      // from the full design.
      computeResponse(resistorSeries, capacitorSeries, inductorSeries);
   }

   @Override
   public final ComponentValue findNode(final String s, final boolean b)
   {
      // The seven part names answer in both modes, each with its nominal and rounded actual value.
      switch (s) {
         case "Rfb1":
            return new ComponentValue(this, s, 1, this.rfb1Nominal, this.rfb1Actual);
         case "Rpz":
            return new ComponentValue(this, s, 1, this.rpzNominal, this.rpzActual);
         case "Rd":
            return new ComponentValue(this, s, 1, this.rdNominal, this.rdActual);
         case "Rp":
            return new ComponentValue(this, s, 1, this.rpNominal, this.rpActual);
         case "Cz":
            return new ComponentValue(this, s, 4, this.czNominal, this.czActual);
         case "Cpz":
            return new ComponentValue(this, s, 4, this.cpzNominal, this.cpzActual);
         case "Cp":
            return new ComponentValue(this, s, 4, this.cpNominal, this.cpActual);
      }
      // The U1 and frequency names answer only when the flag is set, with the same value given as
      // nominal and actual. Any other name returns null.
      if (b) {
         switch (s) {
            case "U1":
               return new ComponentValue(this, s, -35, this.shuntCap, this.shuntCap);

            case "fz1":

               final double shuntCap0 = this.computeFz1();

               return new ComponentValue(this, s, -18, shuntCap0, shuntCap0);

            case "fz2":

               final double shuntCap1 = this.computeFz2();

               return new ComponentValue(this, s, -18, shuntCap1, shuntCap1);

            case "fp1":

               final double shuntCap2 = this.computeFp1();

               return new ComponentValue(this, s, -18, shuntCap2, shuntCap2);

            case "fp2":

               final double shuntCap3 = this.computeFp2();

               return new ComponentValue(this, s, -18, shuntCap3, shuntCap3);

            case "fp0":

               final double shuntCap4 = this.computeFp0();

               return new ComponentValue(this, s, -18, shuntCap4, shuntCap4);

         }
      }
      return null;
   }

   @Override
   public final ArrayList getPrimaryItems(final boolean b)
   {
      final ArrayList<ComponentValue> list = new ArrayList<ComponentValue>();
      list.add(new ComponentValue(this, "Rfb1", 1, this.rfb1Nominal, this.rfb1Actual));
      list.add(new ComponentValue(this, "Rpz", 1, this.rpzNominal, this.rpzActual));
      list.add(new ComponentValue(this, "Rd", 1, this.rdNominal, this.rdActual));
      list.add(new ComponentValue(this, "Rp", 1, this.rpNominal, this.rpActual));
      list.add(new ComponentValue(this, "Cz", 4, this.czNominal, this.czActual));
      list.add(new ComponentValue(this, "Cpz", 4, this.cpzNominal, this.cpzActual));
      list.add(new ComponentValue(this, "Cp", 4, this.cpNominal, this.cpActual));
      // The U1 row shows shuntCap, the value of the "C" field. U2 carries only a fixed type name.
      list.add(new ComponentValue(this, "U1", 47, TheApp.getStringById(R.string.LblOpto))
         .addRow(TheApp.getStringById(R.string.ICCTR), UnitFormatter.formatNumber(this.shuntCap)));

      list.add(new ComponentValue(this, "U2", 47, "TL431"));

      // The arithmetic mean of each zero pair and each pole pair. With the defaults these are
      // about 364 Hz and 2.75 kHz.
      final double zeroCenter = (this.computeFz1() + computeFz2()) * 0.5;
      final double poleCenter = (this.computeFp1() + this.computeFp2()) * 0.5;

      list.add(new ComponentValue(this, "zf", -49, UnitFormatter.formatHertz(zeroCenter)));

      list.add(new ComponentValue(this, "pf", -49, UnitFormatter.formatHertz(poleCenter)));

      double value;
      // Without the flag, the entered boost frequency is evaluated. With it, the geometric mean of
      // the two centres is used: sqrt(364·2747) ≈ 1000 Hz for the defaults.
      if (!b) {
         value = this.boostFreq;
      }
      else {
         value = Math.sqrt(zeroCenter * poleCenter);
         list.add(new ComponentValue(this, "cf", -49, TheApp.formatString(R.string.CtrCompSchFboost1, UnitFormatter.formatHertz(value))));

         list.add(new ComponentValue(this, "pf0", -49, UnitFormatter.formatHertz(this.computeFp0())));
      }
      // Evaluates the transfer function at that single frequency. Its magnitude gives A as a ratio
      // and in dB, and adjustedPhase gives P.
      final Complex complex = this.fillPoints(0, new double[] { value }, new Complex[1])[0];
      final double magnitude = complex.magnitude();
      list.add(new ComponentValue(this, "A", -49, TheApp.formatString(R.string.CtrCompSchA2, UnitFormatter.formatNumber(magnitude), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(magnitude)))));

      list.add(new ComponentValue(this, "P", -49, TheApp.formatString(R.string.CtrCompSchPhase1, UnitFormatter.formatDegrees(adjustedPhase(complex)))));

      return list;
   }

   @Override
   public final ArrayList getSecondaryItems(final boolean b)
   {
      final ArrayList<InfoRow> list = new ArrayList<InfoRow>();
      final double computeFp0 = this.computeFp0();
      list.add(new InfoRow(TheApp.getStringById(R.string.CtrCompFp0), UnitFormatter.formatHertz(computeFp0)));

      final double computeFz1 = this.computeFz1();
      final double computeFz2 = this.computeFz2();
      final double computeFp1 = this.computeFp1();
      final double computeFp2 = this.computeFp2();
      list.add(new InfoRow(TheApp.getStringById(R.string.CtrCompFz1), UnitFormatter.formatHertz(computeFz1)));

      list.add(new InfoRow(TheApp.getStringById(R.string.CtrCompFz2), UnitFormatter.formatHertz(computeFz2)));

      list.add(new InfoRow(TheApp.getStringById(R.string.CtrCompFp1), UnitFormatter.formatHertz(computeFp1)));

      list.add(new InfoRow(TheApp.getStringById(R.string.CtrCompFp2), UnitFormatter.formatHertz(computeFp2)));

      double boostFreq;
      if (!b) {
         boostFreq = this.boostFreq;
      }
      else {
         // 0.5·sqrt((fz1+fz2)(fp1+fp2)) equals the geometric mean of the zero and pole centres, so
         // this matches the frequency getPrimaryItems uses in the same mode.
         boostFreq = Math.sqrt((computeFz1 + computeFz2) * (computeFp1 + computeFp2)) * 0.5;
         list.add(new InfoRow(TheApp.getStringById(R.string.CtrFboost), UnitFormatter.formatHertz(boostFreq)));
      }
      final Complex complex = this.fillPoints(0, new double[] { boostFreq }, new Complex[1])[0];
      final double magnitude = complex.magnitude();
      list.add(new InfoRow(TheApp.getStringById(R.string.CtrGainBoost), TheApp.formatString(R.string.SchGain2, UnitFormatter.formatNumber(magnitude), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(magnitude)))));

      final double adjustedPhase = adjustedPhase(complex);
      list.add(new InfoRow(TheApp.getStringById(R.string.CtrCompPhaseBoost), UnitFormatter.formatDegrees(adjustedPhase)));

      return list;
   }

   @Override
   public final float[][] getCurve()
   {
      return new float[][] { { 1.0f }, { 1.0f }, { 1.0f, 1.0f }, { 1.0f }, { 1.0f }, { 1.0f }, { 1.0f }, { 1.0f } };
   }

   @Override
   public final double getScale()
   {
      // The square root of a square gives |fp1+fz2|/2, the arithmetic mean of fz2 and fp1. With
      // the defaults this is about (364+2747)/2 ≈ 1556 Hz.
      return Math.sqrt((this.computeFp1() + this.computeFz2()) * (
         this.computeFp1() + this.computeFz2())) * 0.5;
   }

   @Override
   public final void restoreState(final HashMap hashMap, final Object key, final Object value)
   {
      // Reacts to the field named by key by rewriting the fields that depend on it. For example, a
      // Gain of 10 sets GainDb to 20.
      if (key.equals("Gain")) {
         try {
            final double gain = UnitFormatter.parseValue(value.toString());
            if (gain > 0.0) {
               hashMap.put("GainDb", UnitFormatter.formatNumber(UnitFormatter.ratioToDb20(gain)));
               return;
            }
         }
         catch (NumberFormatException ex) {}
         // Reached when the text does not parse or the gain is zero or negative, which has no dB
         // value. GainDb is then cleared.
         hashMap.put("GainDb", "");
      }
      else if (key.equals("GainDb")) {
         try {
            // Converts the dB value back to a ratio, so 20 gives 10. Text that does not parse
            // clears Gain.
            hashMap.put("Gain", UnitFormatter.formatNumber(UnitFormatter.dbToRatio(UnitFormatter.parseValue(value.toString()))));
         }
         catch (NumberFormatException ex) {
            hashMap.put("Gain", "");
         }
      }
      else if (key.equals("P")) {
         // Entering a boost sets all four frequency fields back to the auto text, and entering any
         // frequency resets the boost. This keeps the two modes from mixing.
         hashMap.put("Z1", TheApp.getStringById(R.string.WzdInAuto));
         hashMap.put("Z2", TheApp.getStringById(R.string.WzdInAuto));
         hashMap.put("P1", TheApp.getStringById(R.string.WzdInAuto));
         hashMap.put("P2", TheApp.getStringById(R.string.WzdInAuto));
      }
      else if (key.equals("Z1") || key.equals("Z2") || key.equals("P1") || key.equals("P2")) {
         hashMap.put("P", TheApp.getStringById(R.string.WzdInAuto));
      }
   }

   @Override
   public final void calculate(final DataMap dataMap) throws AnalysisException
   {
      // Stores each input before computeTable reads it.
      shuntCap = dataMap.getDouble("C");
      boostFreq = dataMap.getDouble("F");
      // Only the dB field is read; Gain is kept in step with it by restoreState. gainBoost
      // stores the linear ratio, so the default 20 dB matches the default Gain of 10.
      gainBoost = UnitFormatter.dbToRatio(dataMap.getDouble("GainDb"));
      // getDoubleOr falls back to 0.0, which for P means manual mode and for the frequencies means
      // missing.
      phaseBoost = dataMap.getDoubleOr("P", 0.0);
      zero1Freq = dataMap.getDoubleOr("Z1", 0.0);
      zero2Freq = dataMap.getDoubleOr("Z2", 0.0);
      pole1Freq = dataMap.getDoubleOr("P1", 0.0);
      pole2Freq = dataMap.getDoubleOr("P2", 0.0);
      // Manual mode needs all four frequencies positive, because computeTable divides by them.
      if (phaseBoost <= 0.0) {
         if (zero1Freq <= 0.0 || zero2Freq <= 0.0 || pole1Freq <= 0.0 ||
            pole2Freq <= 0.0) {
            throw new AnalysisException(TheApp.getStringById(R.string.CtrExNoPhaseNoFr));
         }
      }
      // fz2 must lie below fp1, or the Rpz divisor in computeTable would be zero or negative. The
      // error message shows fp1 as the limit.
      if (isPhaseAuto() && zero2Freq >= pole1Freq){
         throw new AnalysisException(TheApp.formatString(R.string.SchExMustLessThan3,
               TheApp.getStringById(R.string.CtrCompFz2), TheApp.getStringById(R.string.CtrCompFp1),
               UnitFormatter.formatHertz(pole1Freq)));
      }
   }

   @Override
   public int getCount()
   {
      // These three members delegate to CircuitSupport and pass this object along.
      return CircuitSupport.getCount(this);
   }

   @Override
   public String[] getNames()
   {
      return CircuitSupport.getNames(this);
   }

   @Override
   public boolean isSelected(final int n)
   {
      return CircuitSupport.isSelected(this, n);
   }
}
