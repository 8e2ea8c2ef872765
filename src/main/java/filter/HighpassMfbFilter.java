/*
 * Designs and reports a two-pole multiple-feedback highpass stage built from capacitors C1–C3,
 * resistors R1–R2 and op-amp U1. calculate() stores the gain, target frequency and Q that the
 * design methods read, so it has to run before computeTable(), solve(), analyze() or
 * tuneComponent(). A design run goes from designFromCapacitors() into optimizeComponents(), and
 * both write the shared nominal and tuned fields. computeResponse() then rounds the nominal values
 * into the tuned ones. The response, rating and summary figures come from the tuned values through
 * capacitanceSum() and capacitanceProduct().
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
import calc2.CapacitanceUnit;
import calc2.ComponentValue;
import calc2.DataMap;
import calc2.InfoRow;
import calc2.Message;
import calc2.Network;
import calc2.Solver;
import calc2.TuneOption;
import calc2.UnitFormatter;

import numeric.Complex;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;

import static java.lang.Math.abs;
import static java.lang.Math.sqrt;

////////////////////////////////////////////////////////////////////////////////
/**
* Multiple-Feedback Highpass Filter
*/
final class HighpassMfbFilter extends FilterBase
    implements Network, Serializable
{
    private static final double TWO_PI = 2 * Math.PI;

    /**
     * Treated as the target -3 dB frequency: optimizeComponents() compares the natural frequency
     * with cornerFreq·halfPowerFactor(Q), and the reports divide by that factor again.
     */
    private double cornerFreq;   // Cutoff frequency
    /**
     * Divides the design frequency in every omega = 2π·cornerFreq/freqScale. It is set from Q in
     * calculate() and is 0.0 until then, which would make omega infinite.
     */
    private double freqScale;
    private double q;           // Q (quality) factor
    private double gain;          // Gain

    // Components
    private double c1Nominal = -1;
    private double c2Nominal = -1;
    private double c3Nominal = -1;
    private double r1Nominal = -1;
    private double r2Nominal = -1;
    /**
     * Tuned values are what the response and report methods use; computeResponse() sets them by
     * rounding the nominal values. All ten fields hold -1 until a design run or tuneComponent()
     * assigns them.
     */
    private double c1Tuned = -1;
    private double c2Tuned = -1;
    private double c3Tuned = -1;
    private double r1Tuned = -1;
    private double r2Tuned = -1;

    ////////////////////////////////////////////////////////////////////////////////
    // Constructor

    HighpassMfbFilter(int gId) {
        // The topology and gId go to FilterBase; the four context entries below each carry a
        // resource label, a default text and two numeric bounds.
        super(FilterTopology.HighpassTwoPoleMultipleFeedback, gId);

        // "Gain", "Freq" and "Q" are the same keys calculate() later reads from its DataMap.
        final AbstractMap constraints = getContext();
        constraints.put("Gain", new Message(3, R.string.FltInGain, "1", 1e-3, 1e3));
        constraints.put("GainDb", new Message(3, R.string.FltInGainDb, "0", -60.0, 60.0));
        constraints.put("Freq", new Message(3, R.string.FltInCornerFreq, "1000", 1.0, 1e9));
        constraints.put("Q", new Message(3, R.string.FltInQ, "0.7071", 0.5, 50.0));
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Internal functions

    /**
    * Steps C3 through the capacitor series, derives and rounds R1 and R2 for
    * each step and keeps the combination with the smallest total relative
    * error in -3 dB frequency and Q. Returns that error.
    */
    
    private double optimizeComponents(final double countHi,
                                      final double countMid,
                                      final double countLow,
                                      final double[] preferred,
                                      final double[] standard)
    {
        // Only designFromCapacitors() calls this, so countLow is 1/(ω·C2·(gain+1)) and countMid is
        // C2/(2Q).
        final double omega = TWO_PI * cornerFreq / freqScale;
        final double c1 = c1Tuned;
        final double c2 = c2Tuned;
        // With C1 = gain·C2 exactly, c0AdjM equals r0fC2. c2AdjM is then twice r0fC2, and adj
        // reduces to (m+1)/2, so at C3 = rNom (m = 1) adj is 1.
        final double c0AdjM = (c1 / c2 + 1.0) * countLow;
        final double r0fC2 = 1 / (c2 * omega);
        final double c2AdjM = c0AdjM + r0fC2;
        // rNom works out to (gain+1)·C2, so the C3 search spans 0.8 to 20 times that. For gain 1
        // and C2 = 220 nF that is about 352 nF up to 8.8 µF.
        final double rNom = 1 / (omega * countLow);
        final double r0Max = .8 * rNom;
        final double r1Max = 20 * rNom;
        final Solver.FreqIterator iter = Solver.iterate(r0Max, standard);

        // maxFreqErrMin carries the lowest error seen so far. A worse step copies that minimum
        // into maxFreqErr, so the value returned on exit is the minimum over all steps.
        double maxFreqErrMin = Double.MAX_VALUE;
        while (true) {
            final double r0Exact = iter.next();
            final double m = rNom / r0Exact;
            final double adj = (m * c0AdjM + r0fC2) / c2AdjM;
            final double r2Exact = 1 / (omega * countMid / adj);
            final double r1Exact = 1 / (omega * countHi * adj / m);
            final double r2 = Solver.roundToSeries(r2Exact, preferred);
            final double r1 = Solver.roundToSeries(r1Exact, preferred);

            // Both quantities use the rounded resistors and the series C3. The Q expression is
            // qFactor()'s √(R1R2C2C3)/(R1(C1+C2+C3)) rewritten as √(R2/R1) over the three
            // capacitor ratio terms.
            final double freqCalc = 1 / (sqrt(r1 * r2 * c2Tuned * r0Exact) * TWO_PI);
            final double q2 = sqrt(r2 / r1) / (c1Tuned / sqrt(c2Tuned * r0Exact) +
                                               sqrt(r0Exact / c2Tuned) + sqrt(c2Tuned / r0Exact));
            // The error is the sum of two relative errors: the -3 dB frequency against cornerFreq,
            // and Q against the target q. A perfect match scores 0.
            double maxFreqErr = abs(freqCalc / (cornerFreq * halfPowerFactor(q2)) - 1.0) + abs(q2 / q - 1.0);

            // Keep the best combination found so far
            if (maxFreqErr <= maxFreqErrMin) {
                r1Nominal = r1Exact;
                r2Nominal = r2Exact;
                r1Tuned = r1;
                r2Tuned = r2;
                // C3 takes the iterator's series value unchanged in both fields; computeResponse()
                // rounds c3Nominal to the capacitor series again later.
                c3Nominal = r0Exact;
                c3Tuned = r0Exact;
            } else {
                maxFreqErr = maxFreqErrMin;
            }

            // The step that reaches or passes 20·rNom is still scored before the loop ends.
            if (!(r0Exact < r1Max))
                return maxFreqErr;
            maxFreqErrMin = maxFreqErr;
        }
    }

    /**
    * Generates list of network elements with default layout.
    */

    static ArrayList defaultComponents() {
        // The parts come first, then the wires, the junction dots and the four text labels.
        final ArrayList result = new ArrayList();

        // Components
        result.add(new Component(300, 75, SchematicElement.OPAMP, "U1", 50, -20, 50, -100));
        // Names must match the cases in findNode() and the rows built by getPrimaryItems().
        result.add(new Component(75, 150, SchematicElement.CAPACITOR, "C1", -25, 10, -25, -40));
        result.add(new Component(175, 150, SchematicElement.CAPACITOR, "C2", -25, 10, 25, 10));
        result.add(new Component(175, 50, SchematicElement.CAPACITOR, "C3", 0, 25, 0, -40));
        result.add(new Component(150, 25, SchematicElement.RESISTOR_VERTICAL, "R1", 20, -40, 20, -60));
        result.add(new Component(250, 125, SchematicElement.RESISTOR_VERTICAL, "R2", 20, -20, 20, -40));
        // The two ground symbols sit below the C3/R1 branch and the R2 branch.
        result.add(new Component(150, -50, SchematicElement.GROUND));
        result.add(new Component(250, -50, SchematicElement.GROUND));

        // Wires
        result.add(new Polyline(new float[] {0, 50}, new float[] {150, 150}));
        result.add(new Polyline(new float[] {225, 500}, new float[] {150, 150}));
        result.add(new Polyline(new float[] {125, 150, 150},
                                new float[] {150, 150, 50}));
        result.add(new Polyline(new float[] {225, 250}, new float[] {50, 50}));
        result.add(new Polyline(new float[] {250, 250}, new float[] {0, -50}));
        result.add(new Polyline(new float[] {450, 450},
                                new float[] {25, 150}));

        // Junctions
        result.add(new Junction(150, 150));
        result.add(new Junction(150, 50));
        result.add(new Junction(250, 150));
        result.add(new Junction(250, 50));
        result.add(new Junction(450, 150));

        // Text
        result.add(new TextLabel("G", 100, -125));
        result.add(new TextLabel("F", 100, -150));
        result.add(new TextLabel("Q", 100, -175));
        result.add(new TextLabel("F3", 100, -200));
        return result;
    }

    /**
    * Returns the minimum op-amp gain-bandwidth product.
    */

    private double gainBandwidth() {
        // The passband gain C1/C2, the cutoff in Hz and Q are passed in the same order as the U1
        // and GBW rows in getPrimaryItems() and getSecondaryItems(), so all three show the same
        // figure.
        return scaledGain(getNaturalFrequency(), getQFactor(), qFactor());
    }

    /**
    * Returns Q coefficient.
    */

    private double qFactor() {
        // √(R1·R2·C2·C3) / (R1·(C1+C2+C3)); for R1 = 236.9, R2 = 952.9, C1 = C2 = 220 nF and
        // C3 = 510 nF this is 1.5915e-4 / (236.9 · 9.5e-7) ≈ 0.707.
        return sqrt(capacitanceProduct()) / capacitanceSum();
    }

    /**
    * Returns R1 times the sum of all capacitances.
    */

    private double capacitanceSum() {
        // This is the Q denominator in qFactor() and the imaginary part of the numerator in
        // frequencyResponse().
        return r1Tuned * (c1Tuned + c2Tuned + c3Tuned);
    }

    /**
    * Returns product of both resistors, C2 and C3.
    */

    private double capacitanceProduct() {
        // This is 1/(2π·f)² for the cutoff f that getQFactor() reports.
        return r2Tuned * r1Tuned * c2Tuned * c3Tuned;
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Implemented functions

    @Override
    public final void solve(final int gId,
                            final String[] constraints,
                            final double[] preferred,
                            final double[] standard,
                            final double[] veryPrecise)
        throws AnalysisException
    {
        // gId is one of the two tune-option ids built in getNodes(); any other id does nothing.
        try {
            switch (gId) {
                case R.string.TuneLblGain:
                    // constraints[0] is C2 and constraints[1] is C1, matching the header order
                    // {"C2", "C1", …} of the gain option.
                    designFromCapacitors(UnitFormatter.parseValue(constraints[0]), UnitFormatter.parseValue(constraints[1]), preferred, standard);
                    return;
                case R.string.TuneLblQF:
                    // The chosen C3 value fixes R1 and R2 directly, with no series search.
                    tuneComponent("C3", UnitFormatter.parseValue(constraints[0]), preferred, standard, veryPrecise);
            }
        } catch (final NumberFormatException e) {
            // Unparseable input text surfaces as an AnalysisException carrying the parser's
            // message.
            throw new AnalysisException(e.getMessage());
        }
    }

    /**
    * Takes C2 and C1 as given and searches C3, R1 and R2 for the corner frequency and Q;
    * returns the error of optimizeComponents().
    */

    private double designFromCapacitors(final double c2,
                                        final double c1,
                                        final double[] preferred,
                                        final double[] standard)
    {
        // Both copies are set because optimizeComponents() reads C1 and C2 from the tuned fields.
        c2Tuned = c2Nominal = c2;
        c1Tuned = c1Nominal = c1;
        final double omega = TWO_PI * cornerFreq / freqScale;
        // midValue simplifies to C2/(2Q), so Q = 0.7071 and C2 = 220 nF give about 1.556e-7.
        // lowValue simplifies to r2Calc/(gain+1), because r1Calc/midValue is 2·r2Calc.
        final double r1Calc = 1.0 / (q * omega);
        final double r2Calc = 1.0 / (omega * c2Nominal);
        final double midValue = r1Calc / (2.0 * r2Calc);
        final double lowValue = (r1Calc / midValue - r2Calc) / (gain + 1.0);
        // The first argument is countHi = 1/(ω²·r2Calc·midValue·lowValue), which sets the R1 scale
        // inside optimizeComponents().
        return optimizeComponents(1.0 / (omega * omega) / (r2Calc * midValue * lowValue), midValue, lowValue, preferred, standard);
    }

    /**
     * Lists candidate rows through the listener instead of storing a design. Gain rows pair C2
     * values with C1 ratios; QF rows step C3 and report the resulting Q and -3 dB frequency.
     */
    @Override
    public final void analyze(final int gId,
                              final double requirement,
                              final double[] preferred,
                              final double[] standard,
                              final double[] veryPrecise,
                              final Listener apx)
    {
        switch (gId) {
            case R.string.TuneLblGain:
                // Candidates run from requirement up to ten times requirement.
                addRatioRows(apx, gain, requirement, 10 * requirement, UnitFormatter::formatFarads, standard);
                break;
            case R.string.TuneLblQF:
                // This case repeats optimizeComponents()'s algebra, with r1 and r2 as countMid and
                // countLow, r2ic2cj as countHi, and c2 and c3 as c0AdjM and c2AdjM.
                final double omega = TWO_PI * cornerFreq / freqScale;
                // Same starting values as in solve()
                final double r1Calc = 1.0 / (q * omega);
                final double r2Calc = 1.0 / (c2Nominal * omega);
                final double r1 = r1Calc / (2.0 * r2Calc);
                final double r2 = (r1Calc / r1 - r2Calc) / (gain + 1.0);
                final double r2ic2cj = 1.0 / (omega * omega) / (r2Calc * r1 * r2);
                final double c0 = c1Tuned;
                final double c1 = c2Tuned;
                final double c2 = (c0 / c1 + 1.0) * r2;
                final double c1Term = 1 / (c1 * omega);
                final double c3 = c2 + c1Term;
                final double rNom = 1 / (r2 * omega);
                // Unlike the design search, the C3 steps start at the user's requirement and not
                // at 0.8·rNom.
                final Solver.FreqIterator enumer = Solver.iterate(requirement, standard);

                while (true) {
                    final double cj = enumer.current();
                    final double m = rNom / cj;
                    final double y = (m * c2 + c1Term) / c3;

                    // khiN is the rounded R2 and khiD the rounded R1, computed exactly as r2 and
                    // r1 in optimizeComponents().
                    final double khiN = Solver.roundToSeries(1 / (omega * r1 / y), preferred);
                    final double khiD = Solver.roundToSeries(1 / (omega * r2ic2cj * y / m), preferred);
                    final double freq = 1 / (sqrt(khiD * khiN * c2Tuned * cj) * TWO_PI);
                    final double q2 = sqrt(khiN / khiD) / (c0 / sqrt(c1 * cj) +
                                                           sqrt(cj / c1) + sqrt(c1 / cj));

                    // The column order C3, Q, -3 dB frequency matches hdr2 in getNodes().
                    final String[] strings = new String[] {
                        UnitFormatter.formatFarads(cj),
                        UnitFormatter.formatNumber(q2),
                        UnitFormatter.formatHertz(freq / halfPowerFactor(q2))
                    };
                    apx.onResult(strings);
                    // The loop continues only while advance() returns true and isDone() returns
                    // true; otherwise the method returns.
                    if (!enumer.advance() || !apx.isDone())
                        return;
                }
        }
    }

    /**
     * The arrays are constant and do not depend on any component value.
     */
    @Override
    public final float[][] getCurve() {
        return new float[][] {{1.0f, 1.0f}, {1.0f}, {1.0f}};
    }

    /**
     * The method needs calculate() first for cornerFreq and gain, and the do-while scores at least
     * one C2 step.
     */
    @Override
    public final void computeTable(final double[] preferred,
                                   final double[] standard,
                                   final double[] veryPrecise)
    {
        // C2 steps through one decade of the capacitor series with C1 = gain × C2; the set with the
        // smallest error in -3 dB frequency, Q and gain is kept.
        double[] best = null;
        double bestError = Double.MAX_VALUE;
        final Solver.FreqIterator steps = Solver.iterate(defaultStep(cornerFreq), standard);
        do {
            final double c2 = steps.next();
            // C1 is rounded, so the gain-ratio term below is nonzero unless gain·C2 is itself a
            // series value. If 440 nF rounds to 430 nF for gain 2 at C2 = 220 nF, the term adds
            // |430/440 − 1| ≈ 0.023.
            final double c1 = Solver.roundToSeries(gain * c2, standard);
            final double error = designFromCapacitors(c2, c1, preferred, standard) + abs(c1 / c2 / gain - 1.0);
            // The comparison is strict, so the earliest C2 with the lowest error wins.
            if (error < bestError) {
                bestError = error;
                best = new double[] {c1Nominal, c2Nominal, c3Nominal, r1Nominal, r2Nominal};
            }
        } while (steps.hasNext());
        // Each designFromCapacitors() call overwrote the fields, so the saved best set must be
        // written back before rounding.
        c1Nominal = best[0];
        c2Nominal = best[1];
        c3Nominal = best[2];
        r1Nominal = best[3];
        r2Nominal = best[4];
        computeResponse(preferred, standard, veryPrecise);
    }

    /**
    * Rounds the nominal values: resistors to the first series, capacitors to the second.
    */

    @Override
    public final void computeResponse(final double[] preferred,
                                      final double[] standard,
                                      final double[] veryPrecise)
    {
        // This overwrites the tuned values that optimizeComponents() left, including the unrounded
        // C3 and the C1 and C2 inputs, with fresh series values from the nominals.
        r1Tuned = Solver.roundToSeries(r1Nominal, preferred);
        r2Tuned = Solver.roundToSeries(r2Nominal, preferred);
        c1Tuned = Solver.roundToSeries(c1Nominal, standard);
        c2Tuned = Solver.roundToSeries(c2Nominal, standard);
        c3Tuned = Solver.roundToSeries(c3Nominal, standard);
    }

    @Override
    public final void calculate(final DataMap constraints) throws AnalysisException {
        // These three fields feed every omega and error target in the design methods.
        gain = constraints.getDouble("Gain");
        cornerFreq = constraints.getDouble("Freq");
        q = constraints.getDouble("Q");
        // freqScale is derived from Q alone, so a new Q changes the effective design frequency.
        freqScale = FreqScale.factor(q);
    }

    @Override
    public final double[] frequencyResponse(final double[] freqs) {
        // At ω = 2πf the numerator is 1 − P·ω² + j·S·ω, with S = R1(C1+C2+C3) and P = R1R2C2C3. y
        // equals P, so the divisor is −(C2+C3)R1·ω² + j(ω − P·ω³).
        final double qDen = capacitanceSum();
        final double qNum = capacitanceProduct();
        final double c3Adj = -((c2Tuned + c3Tuned) * r1Tuned);
        final double y = r1Tuned * r2Tuned * c3Tuned * c2Tuned;
        final int sLen = freqs.length;
        final double[] result = new double[sLen];
        for (int i = 0; i < sLen; i++) {
            final double omega = freqs[i] * TWO_PI;
            final double omeg2 = omega * omega;
            final Complex x = new Complex(1.0 - qNum * omeg2, qDen * omega);
            // Each magnitude is scaled by 1/C1.
            result[i] = x.divide(c3Adj * omeg2, omega - omeg2 * y * omega).magnitude() / c1Tuned;
        }
        return result;
    }

    @Override
    public final double[] getMagnitude(final int binCount,
                                       final double[] freqs)
    {
        // The same product and sum that define the cutoff and Q are handed to the FilterBase
        // helper.
        final double qNumerator = capacitanceProduct();
        final double qDenominator = capacitanceSum();
        return sinePhaseMagnitudes(freqs, qNumerator, qDenominator);
    }

    @Override
    public final Complex[] getTransfer(final int gId,
                                       final double[] freqs)
    {
        // The ratio C1/C2 is passed negated as the gain.
        final double gainBeta = -getNaturalFrequency();
        final double domF = capacitanceSum();
        return delayComplexSamples(freqs, gainBeta, capacitanceProduct(), domF);
    }

    @Override
    public final ScalableValue[] getNoise(final int gId,
                                          final double fMin,
                                          final double fMax,
                                          final int ptCount)
    {
        // This uses the same negated gain, sum and product as getTransfer().
        final double gainBeta = -getNaturalFrequency();
        final double domF = capacitanceSum();
        return criticalStepSamples(fMin, fMax, ptCount, gainBeta, capacitanceProduct(), domF);
    }

    @Override
    public final ComponentValue findNode(final String compName,
                                         final boolean productOnly)
    {
        // Each part row carries the nominal and the tuned value; U1 instead gets a single row with
        // the minimum gain-bandwidth.
        switch (compName) {
            case "U1":
                return new ComponentValue(this, compName, 47, TheApp.getStringById(R.string.LblOA))
                    .addRow(TheApp.getStringById(R.string.ICMinGBW), UnitFormatter.formatHertz(gainBandwidth()));
            case "C1":
                return new ComponentValue(this, compName, 4, c1Nominal, c1Tuned);
            case "C2":
                return new ComponentValue(this, compName, 4, c2Nominal, c2Tuned);
            case "C3":
                return new ComponentValue(this, compName, 4, c3Nominal, c3Tuned);
            case "R1":
                return new ComponentValue(this, compName, 1, r1Nominal, r1Tuned);
            case "R2":
                return new ComponentValue(this, compName, 1, r2Nominal, r2Tuned);
        }
        // A name outside the six parts yields null.
        return null;
    }

    @Override
    public final TuneOption[] getNodes() {
        // Both options offer every capacitance unit for entering the value.
        final CapacitanceUnit[] units = CapacitanceUnit.values();

        // Row 0: gain
        final String lbl = TheApp.getStringById(R.string.TuneLblGain);
        final String tgt = TheApp.formatString(R.string.TuneTgtGain2, UnitFormatter.formatNumber(gain),
                UnitFormatter.formatDb(UnitFormatter.ratioToDb20(gain)));
        // The gain option shows the current tuned C2, which solve() reads back as constraints[0].
        final String value = UnitFormatter.formatFarads(c2Tuned);

        final String[] headers = {"C2", "C1", TheApp.getStringById(R.string.TuneHdrDev)};
        // The ids R.string.TuneLblGain and R.string.TuneLblQF are the cases that solve() and
        // analyze() switch on.
        final TuneOption node0 = new TuneOption(R.string.TuneLblGain, lbl, tgt, "C2", value, units, headers);

        // Row 1: QF3db
        final String lbl2 = TheApp.getStringById(R.string.TuneLblQF);
        final String tgt2 = TheApp.formatString(R.string.TuneTgtQF3db2, UnitFormatter.formatNumber(q),
                UnitFormatter.formatHertz(cornerFreq));
        final String value2 = UnitFormatter.formatFarads(c3Tuned);
        final String[] hdr2 = {"C3", TheApp.getStringById(R.string.TuneHdrQ),
                TheApp.getStringById(R.string.TuneHdrF3db)};
        // The QF option shows the current tuned C3, the value tuneComponent() replaces.
        final TuneOption node1 = new TuneOption(R.string.TuneLblQF, lbl2, tgt2, "C3", value2, units, hdr2);

        return new TuneOption[] {node0, node1};
    }

    public final void tuneComponent(final String cName,
                                    final double khi,
                                    final double[] preferred,
                                    final double[] standard,
                                    final double[] veryPrecise)
    {
        // The named part (C3, from the QF3db option) takes the chosen value; R1 and R2 follow
        // from it with the formulas of the QF3db rows in analyze(), then snap to the series.
        final double omega = TWO_PI * cornerFreq / freqScale;
        // The starting values are those of analyze()'s QF case, with khi in the role of the C3
        // candidate cj. m is rNom/C3, so khi equal to rNom gives m = 1.
        final double r1Calc = 1.0 / (q * omega);
        final double r2Calc = 1.0 / (c2Nominal * omega);
        final double r1 = r1Calc / (2.0 * r2Calc);
        final double r2 = (r1Calc / r1 - r2Calc) / (gain + 1.0);
        final double r2ic2cj = 1.0 / (omega * omega) / (r2Calc * r1 * r2);
        final double c2 = (c1Tuned / c2Tuned + 1.0) * r2;
        final double c1Term = 1 / (c2Tuned * omega);
        final double m = 1 / (r2 * omega) / khi;
        final double y = (m * c2 + c1Term) / (c2 + c1Term);
        // cName is not read; the value always goes to C3.
        c3Nominal = khi;
        r2Nominal = 1 / (omega * r1 / y);
        r1Nominal = 1 / (omega * r2ic2cj * y / m);
        // Rounding starts again from the nominals, so C1 and C2 are re-rounded as well.
        computeResponse(preferred, standard, veryPrecise);
    }

    @Override
    final double getNaturalFrequency() {
        // C1/C2; callers use this as the passband gain (1 for C1 = C2).
        return c1Tuned / c2Tuned;
    }

    @Override
    final double getQFactor() {
        // 1/(2π√(R1·R2·C2·C3)); callers show it as the cutoff frequency in Hz. For R1 = 236.9,
        // R2 = 952.9, C2 = 220 nF and C3 = 510 nF, √(236.9 · 952.9 · 2.2e-7 · 5.1e-7) ≈
        // 1.5915e-4, giving about 1000 Hz.
        return 1.0 / (TWO_PI * sqrt(capacitanceProduct()));
    }

    /**
     * The five part rows match findNode(); the -49 rows fill the text labels from
     * defaultComponents().
     */
    @Override
    public final ArrayList getPrimaryItems(final boolean numbered) {
        final ArrayList result = new ArrayList();

        // Components
        result.add(new ComponentValue(this, "C1", 4, c1Nominal, c1Tuned));
        result.add(new ComponentValue(this, "C2", 4, c2Nominal, c2Tuned));
        result.add(new ComponentValue(this, "C3", 4, c3Nominal, c3Tuned));
        result.add(new ComponentValue(this, "R1", 1, r1Nominal, r1Tuned));
        result.add(new ComponentValue(this, "R2", 1, r2Nominal, r2Tuned));
        // Gain, cutoff and Q are computed once here and shared by the U1 row and the label rows.
        final double gainBeta = getNaturalFrequency();
        final double khi = getQFactor();
        final double q2 = qFactor();


        result.add(new ComponentValue(this, "U1", 47, TheApp.getStringById(R.string.LblOA))
                       .addRow(TheApp.getStringById(R.string.ICMinGBW),
                               UnitFormatter.formatHertz(scaledGain(gainBeta, khi, q2))));

        // Values shown at the text labels
        result.add(new ComponentValue(this, "G", -49, formatGainInfo(gainBeta)));
        result.add(new ComponentValue(this, "F", -49, formatCutoffFreq(khi)));
        result.add(new ComponentValue(this, "Q", -49, formatQ(q2)));
        result.add(new ComponentValue(this, "F3", -49, formatLowerFreq3dB(khi, q2)));
        return result;
    }

    @Override
    public final ArrayList getSecondaryItems(final boolean showPhase) {
        // Rows describing the filter's response
        final ArrayList result = new ArrayList();
        // Gain, cutoff, -3 dB frequency and Q rows are always present; the later rows depend on Q.
        final double gainBeta = getNaturalFrequency();
        final double khi = getQFactor();
        final double q2 = qFactor();
        String rowLabel = TheApp.getStringById(R.string.SchGain);
        String rowValue = TheApp.formatString(R.string.SchGain2, UnitFormatter.formatNumber(gainBeta),
                UnitFormatter.formatDb(UnitFormatter.ratioToDb20(gainBeta)));
        result.add(new InfoRow(rowLabel, rowValue));

        rowLabel = TheApp.getStringById(R.string.FltCutoffFreq);
        rowValue = UnitFormatter.formatHertz(khi);
        result.add(new InfoRow(rowLabel, rowValue));

        rowLabel = TheApp.getStringById(R.string.FltFreq3dB);
        // The -3 dB frequency is the cutoff divided by halfPowerFactor(Q), the inverse of the
        // target used in optimizeComponents().
        rowValue = UnitFormatter.formatHertz(khi / halfPowerFactor(q2));
        result.add(new InfoRow(rowLabel, rowValue));

        rowLabel = TheApp.getStringById(R.string.FltQ);
        rowValue = UnitFormatter.formatNumber(q2);
        result.add(new InfoRow(rowLabel, rowValue));

        // The beta, gain-beta and peak-frequency rows appear only above INV_SQRT2.
        if (q2 > INV_SQRT2) {
            // Q = 0.7071 sits just below INV_SQRT2, so these three rows are skipped; Q = 1 shows
            // them.
            final double beta = dampingToQ(q2);
            rowLabel = TheApp.getStringById(R.string.FltBeta);
            rowValue = TheApp.formatString(R.string.SchVal2, UnitFormatter.formatNumber(beta),
                    UnitFormatter.formatDb(UnitFormatter.ratioToDb20(beta)));
            result.add(new InfoRow(rowLabel, rowValue));

            // The gain-beta row multiplies beta by the passband gain C1/C2 and shows the product
            // both as a ratio and in dB.
            final double bbGain = beta * gainBeta;
            rowLabel = TheApp.getStringById(R.string.FltGainBeta);
            rowValue = TheApp.formatString(R.string.SchGain2, UnitFormatter.formatNumber(bbGain),
                    UnitFormatter.formatDb(UnitFormatter.ratioToDb20(bbGain)));
            result.add(new InfoRow(rowLabel, rowValue));

            rowLabel = TheApp.getStringById(R.string.FltPeakFreq);
            rowValue = UnitFormatter.formatHertz(khi / qFromPeak(q2));
            result.add(new InfoRow(rowLabel, rowValue));
        }
        // The gain-bandwidth row is added for every Q.
        rowLabel = TheApp.getStringById(R.string.FltGBW);
        rowValue = UnitFormatter.formatHertz(scaledGain(gainBeta, khi, q2));
        result.add(new InfoRow(rowLabel, rowValue));
        return result;
    }

    /**
     * Each call builds a fresh layout list.
     */
    @Override
    public final ArrayList getDisplayItems(final boolean numbered) { return defaultComponents(); }
}
