/*
 * Designs a three-pole multiple-feedback lowpass stage and reports how it behaves. calculate turns
 * the entered gain, corner frequency, approximation type and ripple into a real pole and a complex
 * pole pair. computeTable then sets R1 = R2 and R3 for the gain, and solveSystem scans R4 while
 * RootFinder solves three denominator-coefficient equations for C1–C3. Each part has an unrounded
 * nominal field and a rounded field; the coefficient, response and display methods read the
 * rounded ones. calculate must run before computeTable, analyze, solve or applyResistorTune,
 * because they all read cutoff1, cutoff2, freqScale, q2 and gain.
 */
package filter;

import schematic.Component;
import schematic.Junction;
import schematic.Polyline;
import schematic.SchematicElement;
import schematic.TextLabel;

import calc2.AnalysisException;
import calc2.CircuitComponent;
import calc2.ComponentValue;
import calc2.DataMap;
import calc2.InfoRow;
import calc2.Message;
import calc2.Network;
import calc2.ResistanceUnit;
import calc2.Solver;
import calc2.TuneOption;
import calc2.UnitFormatter;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import numeric.Complex;
import numeric.RootFinder;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;

final class MultipleFeedbackLowpass extends FilterBase implements Network, Serializable {
    /**
     * Rounded part values read by the coefficient, response and display methods; they stay at -1
     * until computeTable, solve or applyResistorTune sets them.
     */
    private double c1 = -1.0d;
    private double c2 = -1.0d;
    private double c3 = -1.0d;
    /**
     * Frequency of the real pole, set by calculate as cutoff2 times the first-order stage's
     * frequency scale.
     */
    private double cutoff1 = 0.0d;
    private double cutoff2 = 0.0d;
    /**
     * Multiplies cutoff2 to give the frequency of the complex pole pair; calculate sets it
     * together with q2.
     */
    private double freqScale = 0.0d;
    /**
     * Requested gain ratio; computeTable sets R3 to 2·gain·R1, so R3/(R1+R2) equals this value
     * when R1 = R2.
     */
    private double gain = 0.0d;
    /**
     * Unrounded solutions; computeResponse rounds each one into its field above using the active
     * series.
     */
    private double nominalC1 = -1.0d;
    private double nominalC2 = -1.0d;
    private double nominalC3 = -1.0d;
    private double nominalR1 = -1.0d;
    private double nominalR2 = -1.0d;
    private double nominalR3 = -1.0d;
    private double nominalR4 = -1.0d;
    /**
     * Q of the complex pole pair, taken from the second-order FreqScale in calculate.
     */
    private double q2 = 0.0d;
    private double r1 = -1.0d;
    private double r2 = -1.0d;
    private double r3 = -1.0d;
    private double r4 = -1.0d;

    MultipleFeedbackLowpass(int pos) {
        super(LowpassTopology.LowpassThreePoleMultipleFeedback, pos);
        // calculate reads Gain, Freq, T and RdB back by these same keys, so the keys must stay in
        // step with it.
        AbstractMap result = getContext();
        result.put("Gain", new Message(3, R.string.FltInGain, "1", 0.001d, 1000.0d));
        result.put("GainDb", new Message(3, R.string.FltInGainDb, "0", -60.0d, 60.0d));
        result.put("Freq", new Message(3, R.string.FltInCornerFreq, "1000", 1.0d, 1000000000.0d));
        result.put("T", new Message(5, R.string.ImpMatchInType, ApproximationType.Butterworth, ApproximationType.values()));
        result.put("RdB", new Message(3, R.string.FltInRipple, "1", 0.001d, 3.0d));
    }

    // Steps R4 downwards through the series and keeps the capacitor set whose rounded values fit the targets best.
    private double solveSystem(double[] r4Steps, double[] capSteps) {
        // The target denominator is (1 + s·k)(1 + s·k0 + s²·ky), expanded into its s, s² and s³
        // coefficients tj, d2 and epsilon. For example, a real pole at 1000 Hz and wc2 = 6283.2
        // rad/s with q2 = 1 give k = k0 = 1.5915e-4 and ky = 2.533e-8. That makes tj = 3.183e-4,
        // d2 = 5.066e-8 and epsilon = 4.031e-12.
        double wc2 = this.cutoff2 * 6.283185307179586d * this.freqScale;
        double k = 1.0d / (this.cutoff1 * 6.283185307179586d);
        double k0 = 1.0d / (this.q2 * wc2);
        double ky = 1.0d / (wc2 * wc2);
        double tj = k + k0;
        double d2 = (k0 * k) + ky;
        double epsilon = k * ky;
        // The solver tolerance is one thousandth of the smallest target, 4.031e-15 in the example
        // above, so it scales with the frequencies.
        double minit = Math.min(Math.min(tj, d2), epsilon) / 1000.0d;
        double xa = this.r1;
        double xb = this.r2;
        // xd, dg, dg2 and l regroup the resistor terms so that a0, a1 and a2 below can be written
        // straight from the rounded capacitors. They follow the same algebra as evaluateSystem.
        double xd = (xa * xb) / (xa + xb);
        double xc = this.r3;
        double dg = (xc / (xa + xb)) + 1.0d;
        double dg2 = xc * xd;
        double l = ((xb + xc) * xa) / (xa + xb);
        // The R4 scan runs downward from min(R2, R3) and ends at the first candidate at or below 2
        // % of it; with min 10 kΩ, that is the first candidate at or below 200 Ω.
        double minend = Math.min(xb, xc);
        Solver.FreqIterator c4it = Solver.iterate(minend, r4Steps);
        double startc4 = minend * 0.02d;
        // Best error so far; it is returned unchanged as Double.MAX_VALUE when the solve throws
        // for every candidate, and the fields then stay as they were.
        double tk = Double.MAX_VALUE;
        while (true) {
            double c4 = c4it.previous();
            try {
                RootFinder.RootFunction sys = equationSystem(tj, d2, epsilon, this.r1, this.r2, this.r3, c4);
                // Each candidate starts from the same guesses, so a failed or distant earlier
                // solution never seeds the next solve.
                double[] vars = {0.001d, 0.001d, 0.001d};
                RootFinder.solve(sys, vars, minit, 100);
                double c4f = Solver.roundToSeries(vars[0], capSteps);
                double nominalc2 = Solver.roundToSeries(vars[1], capSteps);
                double nominalc3 = Solver.roundToSeries(vars[2], capSteps);
                double rc3 = this.r3;
                // a0, a1 and a2 are the s, s² and s³ coefficients recomputed with the capacitors
                // snapped to the series, so the error measures what rounding does to the response.
                double a0 = (c4f * xd) + (((dg * c4) + rc3) * nominalc3);
                double a1 = (((dg2 + (c4 * l)) * c4f) + (rc3 * nominalc2 * c4)) * nominalc3;
                double a2 = c4f * nominalc2 * nominalc3 * c4 * dg2;
                // The error is the sum of relative coefficient deviations. For example, a0 2 %
                // high, a1 1 % low and a2 exact give 0.02 + 0.01 + 0 = 0.03.
                double lstd = Math.abs((a0 / tj) - 1.0d) + Math.abs((a1 / d2) - 1.0d) + Math.abs((a2 / epsilon) - 1.0d);
                // With <=, a tie goes to the later and therefore smaller R4.
                if (lstd <= tk) {
                    this.nominalR4 = c4;
                    this.r4 = c4;
                    this.nominalC1 = vars[0];
                    this.nominalC2 = vars[1];
                    this.nominalC3 = vars[2];
                    this.c1 = c4f;
                    this.c2 = nominalc2;
                    this.c3 = nominalc3;
                    tk = lstd;
                }
            } catch (Exception e) {
            }
            // The range is checked after every candidate, failed solves included, so one exception
            // does not end the scan.
            if (!(c4 > startc4)) {
                return tk;
            }
        }
    }

    /**
     * Builds a new list on each call. The TextLabel names G, F, Q and F3 match the ComponentValue
     * names that getPrimaryItems fills with gain, cutoff, Q and -3 dB text.
     */
    static ArrayList createSchematicElements() {
        ArrayList elements = new ArrayList<>();
        elements.add(new Component(400.0f, 100.0f, SchematicElement.OPAMP, "U1", 50.0f, -15.0f, 50.0f, -100.0f));
        elements.add(new Component(75.0f, 150.0f, SchematicElement.RESISTOR, "R1", 0.0f, 20.0f, 0.0f, -35.0f));
        elements.add(new Component(175.0f, 150.0f, SchematicElement.RESISTOR, "R2", 0.0f, 20.0f, 0.0f, -35.0f));
        elements.add(new Component(275.0f, 150.0f, SchematicElement.RESISTOR, "R3", -20.0f, 20.0f, 20.0f, 20.0f));
        elements.add(new Component(275.0f, 75.0f, SchematicElement.RESISTOR, "R4", 0.0f, 20.0f, 0.0f, -35.0f));
        elements.add(new Component(150.0f, 50.0f, SchematicElement.CAPACITOR_VERTICAL, "C1", -60.0f, -10.0f, -50.0f, -40.0f, 2));
        elements.add(new Component(250.0f, 50.0f, SchematicElement.CAPACITOR_VERTICAL, "C2", -60.0f, -10.0f, -50.0f, -40.0f, 2));
        elements.add(new Component(350.0f, 125.0f, SchematicElement.CAPACITOR_VERTICAL, "C3", 25.0f, -10.0f, 65.0f, -10.0f));
        elements.add(new Component(150.0f, 0.0f, SchematicElement.GROUND));
        elements.add(new Component(250.0f, 0.0f, SchematicElement.GROUND));
        elements.add(new Component(350.0f, 0.0f, SchematicElement.GROUND));
        elements.add(new Polyline(new float[]{0.0f, 50.0f}, new float[]{150.0f, 150.0f}));
        elements.add(new Polyline(new float[]{150.0f, 150.0f}, new float[]{75.0f, 150.0f}));
        elements.add(new Polyline(new float[]{350.0f, 600.0f}, new float[]{150.0f, 150.0f}));
        elements.add(new Polyline(new float[]{250.0f, 250.0f}, new float[]{75.0f, 150.0f}));
        elements.add(new Polyline(new float[]{350.0f, 350.0f}, new float[]{25.0f, 0.0f}));
        elements.add(new Polyline(new float[]{550.0f, 550.0f}, new float[]{50.0f, 150.0f}));
        elements.add(new Junction(150.0f, 150.0f));
        elements.add(new Junction(250.0f, 150.0f));
        elements.add(new Junction(250.0f, 75.0f));
        elements.add(new Junction(350.0f, 150.0f));
        elements.add(new Junction(350.0f, 75.0f));
        elements.add(new Junction(550.0f, 150.0f));
        elements.add(new TextLabel("G", 125.0f, -75.0f));
        elements.add(new TextLabel("F", 125.0f, -100.0f));
        elements.add(new TextLabel("Q", 125.0f, -125.0f));
        elements.add(new TextLabel("F3", 125.0f, -150.0f));
        return elements;
    }

    /**
     * The four resistor combinations are computed once per R4 candidate, and the lambda captures
     * them. Each solver evaluation then only multiplies them by the three capacitor unknowns.
     */
    private RootFinder.RootFunction equationSystem(double target1, double target2, double target3, double ra, double rb, double rc, double rd) {
        double sumAB;
        double parallelAB = ra * rb / (sumAB = ra + rb);
        double sumCD = rc + rd;
        double productCD = rc * rd;
        return (x, y) -> evaluateSystem(parallelAB, productCD, sumAB, sumCD, target1, ra, target2, target3, x, y);
    }

    /**
     * Reads the rounded fields, so it agrees with the GBW rows that getSecondaryItems and
     * getPrimaryItems build through computeGbw.
     */
    private double getGbw() {
        double wc = getNaturalFrequency();
        FilterBase.Roots rl = FilterBase.cubicRoots(getCoeffA(), getCoeffB(), getCoeffC());
        return computeGbw(wc, rl);
    }

    private double computeGbw(double wc, FilterBase.Roots rl) {
        // Uses the second entries of poles and weights, the same ones shown as the second cutoff
        // and second Q.
        return FilterBase.scaledGain(wc, rl.poles[1], rl.weights[1]);
    }

    private double getCoeffA() {
        // s coefficient for the rounded parts: C1·(R1∥R2) + C3·(R3R4/(R1+R2) + R3 + R4), the same
        // expression as y[0] in evaluateSystem.
        double sum = this.r1 + this.r2;
        double a5 = this.c1 * this.r1 * this.r2;
        return (a5 + this.c3 * (this.r3 * this.r4 + (this.r4 + this.r3) * sum)) / sum;
    }

    private double getCoeffB() {
        double sum = this.r1 + this.r2;
        double a5 = this.c1 * this.r1;
        // s² coefficient for the rounded parts, matching y[1] in evaluateSystem once its terms are
        // put over R1+R2.
        return this.c3 * (a5 * (this.r3 * this.r4 + this.r2 * (this.r3 + this.r4)) + this.c2 * this.r3 * this.r4 * sum) / sum;
    }

    private double getCoeffC() {
        // s³ coefficient: C1·C2·C3·(R1∥R2)·R3·R4. With R1 = R2 the parallel term is R1/2.
        return this.r1 * this.r2 * this.r3 * this.r4 * this.c1 * this.c2 * this.c3 / (this.r1 + this.r2);
    }

    // Residuals of the three denominator coefficients for the capacitor values in xi.
    private static void evaluateSystem(double parallelAB, double productCD, double sumAB, double sumCD, double target1,
            double ra, double target2, double target3, double[] xi, double[] y) {
        // Unknowns in order: xi[0] is C1, xi[1] is C2 and xi[2] is C3, the same order in which
        // solveSystem and applyResistorTune read vars.
        double v0 = xi[0];
        double v2 = xi[1];
        double v4 = xi[2];
        // Each y entry is zero when the circuit coefficient equals its target, and RootFinder
        // drives all three toward zero together.
        y[0] = v0 * parallelAB + (productCD / sumAB + sumCD) * v4 - target1;
        y[1] = ((ra * productCD / sumAB + parallelAB * sumCD) * v0 + v2 * productCD) * v4 - target2;
        y[2] = v0 * v2 * v4 * (parallelAB * productCD) - target3;
    }

    @Override
    public final void solve(int option, String[] values, double[] resSeries, double[] capSeries, double[] resParallel) throws AnalysisException {
        // Only the gain and Q/F tuning options change the design; any other option code returns
        // without effect.
        if (option != R.string.TuneLblGain) {
            if (option == R.string.TuneLblQF) {
                try {
                    // values[0] is the chosen R4. resSeries and capSeries arrive as r1Steps and
                    // c1Steps, so the capacitors are rounded to capSeries.
                    applyResistorTune("R4", UnitFormatter.parseValue(values[0]), resSeries, capSeries, resParallel);
                } catch (NumberFormatException e) {
                    throw new AnalysisException(e.getMessage());
                }
            }
        } else {
            try {
                // One parsed value sets both R1 and R2, which keeps the R1 = R2 relation the gain
                // formula relies on.
                double r = UnitFormatter.parseValue(values[0]);
                this.nominalR1 = r;
                this.nominalR2 = r;
                this.r1 = r;
                this.r2 = r;
                this.r3 = this.nominalR3 = UnitFormatter.parseValue(values[1]);
                // The returned error is ignored; solveSystem has already stored the best R4 and
                // capacitors in the fields.
                solveSystem(resSeries, capSeries);
            } catch (NumberFormatException e) {
                throw new AnalysisException(e.getMessage());
            }
        }
    }

    // Magnitude of the input impedance at each frequency.
    @Override
    public final double[] frequencyResponse(double[] freqs) {
        double xa = this.r1;
        double xb = this.r2;
        double ca = this.c1;
        double cc = this.c3;
        double xc = this.r3;
        double num0 = xa + xb;
        double xe = this.r4;
        // num* and den* are ascending coefficients of numerator and denominator polynomials
        // evaluated at s = jω. At 0 Hz the result is num0 = R1 + R2, for example 16900 Ω for R1 =
        // R2 = 8450 Ω.
        double num1 = ca * xa * xb + (xc * xe + (xa + xb) * (xc + xe)) * cc;
        // Odd num and den terms hold C1, C3 or all three capacitors. Every den term has no R1, and
        // num0 is R1 + R2 while the constant den term is 1.
        double cb = this.c2;
        double num2 = (ca * xa * (xc * xe + xb * xe + xb * xc) + cb * xc * xe * (xa + xb)) * cc;
        double num3 = xa * ca * xb * cb * cc * xc * xe;
        double den1 = ca * xb + (xc + xe) * cc;
        double den2 = ((xc * xe + (xc + xe) * xb) * ca + cb * xc * xe) * cc;
        double den3 = xb * xc * xe * ca * cb * cc;
        int length = freqs.length;
        double[] result = new double[length];
        // With s = jω, the even powers are real and the odd powers imaginary: s² = −ω² and s³ =
        // −jω³. That is why num0 − num2·ω² is the real part and ω·(num1 − num3·ω²) the imaginary
        // part. An empty freqs array gives an empty result.
        for (int i = 0; i < length; i++) {
            double w = freqs[i] * 6.283185307179586d;
            double w2 = w * w;
            result[i] = new Complex(num0 - num2 * w2, w * (num1 - num3 * w2)).divide(1.0d - den2 * w2, w * (den1 - w2 * den3)).magnitude();
        }
        return result;
    }

    @Override
    final double getNaturalFrequency() {
        // Returns the ratio R3/(R1+R2), which the display methods show as the gain. For example,
        // R1 = R2 = 1 kΩ with R3 = 2 kΩ gives 1 (0 dB).
        return this.r3 / (this.r1 + this.r2);
    }

    @Override
    final double getQFactor() {
        // Returns poles[1] of the current coefficients, the value getSecondaryItems shows as the
        // second cutoff frequency.
        FilterBase.Roots rl = FilterBase.cubicRoots(getCoeffA(), getCoeffB(), getCoeffC());
        return rl.poles[1];
    }

    @Override
    public final ArrayList getDisplayItems(boolean seconds) {
        return createSchematicElements();
    }

    @Override
    public final ArrayList getSecondaryItems(boolean seconds) {
        ArrayList<InfoRow> items = new ArrayList<>();
        // Seven rows from one cubicRoots call: the gain, then F1 and Q from the first root and
        // weight, F2 and Q from the second, then the -3 dB frequency and the GBW.
        double wc = getNaturalFrequency();
        double a = getCoeffA();
        double b = getCoeffB();
        double c = getCoeffC();
        FilterBase.Roots rl = FilterBase.cubicRoots(a, b, c);
        double m3dBFreq = FilterBase.integratePhaseDelay(a, b, c);
        double gbw = computeGbw(wc, rl);
        items.add(new InfoRow(TheApp.getStringById(R.string.SchGain), TheApp.formatString(R.string.SchGain2, UnitFormatter.formatNumber(wc), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(wc)))));
        items.add(new InfoRow(TheApp.formatString(R.string.FltCutF1, "1"), UnitFormatter.formatHertz(rl.poles[0])));
        items.add(new InfoRow(TheApp.getStringById(R.string.FltQ), UnitFormatter.formatNumber(rl.weights[0])));
        items.add(new InfoRow(TheApp.formatString(R.string.FltCutF1, "2"), UnitFormatter.formatHertz(rl.poles[1])));
        items.add(new InfoRow(TheApp.getStringById(R.string.FltQ), UnitFormatter.formatNumber(rl.weights[1])));
        items.add(new InfoRow(TheApp.getStringById(R.string.FltFreq3dB), UnitFormatter.formatHertz(m3dBFreq)));
        items.add(new InfoRow(TheApp.getStringById(R.string.FltGBW), UnitFormatter.formatHertz(gbw)));
        return items;
    }

    @Override
    public final float[][] getCurve() {
        return new float[][]{new float[]{1.0f, 1.0f}, new float[]{1.0f}, new float[]{1.0f}, new float[]{1.0f}};
    }

    @Override
    public final void calculate(DataMap input) throws AnalysisException {
        // Only these four inputs are read here; the later methods use the derived fields.
        this.gain = input.getDouble("Gain");
        this.cutoff2 = input.getDouble("Freq");
        ApproximationType type = (ApproximationType) input.getObject("T");
        double ripple = input.getDouble("RdB");
        // The real pole sits at the cutoff times the first stage's frequency scale.
        this.cutoff1 = this.cutoff2 * FreqScale.create(type, 3, 1, ripple).getFrequencyScale();
        // The second-order stage of the same third-order prototype gives q2 and the frequency
        // scale of the pole pair.
        FreqScale pp = FreqScale.create(type, 3, 2, ripple);
        this.q2 = pp.getQ();
        this.freqScale = pp.getFrequencyScale();
        input.put("F1", new Message(-1, TheApp.formatString(R.string.FltInCutF1, "1"), UnitFormatter.formatHertz(this.cutoff1)));
        // The real pole is first order, so Q1 is shown as the fixed text 0.5.
        input.put("Q1", new Message(-1, R.string.FltInQ, "0.5"));
        input.put("F2", new Message(-1, TheApp.formatString(R.string.FltInCutF1, "2"), UnitFormatter.formatHertz(this.cutoff2 * this.freqScale)));
        input.put("Q2", new Message(-1, R.string.FltInQ, UnitFormatter.formatNumber(this.q2)));
    }

    @Override
    public final void computeTable(double[] resSeries, double[] capSeries, double[] resParallel) {
        // R1 = R2 with R3 = 2·gain·R1 gives the gain R3/(R1+R2). R1 runs over the decade from
        // 1 kΩ, solveSystem finds R4 and the capacitors for each, and the best fit is kept.
        double bestR1 = 1000.0d;
        double bestError = Double.MAX_VALUE;
        Solver.FreqIterator it = Solver.iterate(1000.0d, resSeries);
        // Pass 0 scans R1 and records which one fit best. solveSystem overwrites the fields on
        // every call, so pass 1 runs the body once more with bestR1 to leave that design in the
        // fields.
        for (int pass = 0; pass < 2; pass++) {
            do {
                this.nominalR1 = this.nominalR2 = this.r1 = this.r2 = pass == 0 ? it.current() : bestR1;
                // R3 is twice gain·R1; for gain 1 and R1 = 1 kΩ, R3 = 2 kΩ and R3/(R1+R2) = 1.
                this.nominalR3 = 2.0d * this.gain * this.nominalR1;
                this.r3 = Solver.roundToSeries(this.nominalR3, resSeries);
                double error = solveSystem(resSeries, capSeries);
                // The strict < keeps the first R1 that reaches a given error. If every call
                // returns Double.MAX_VALUE, bestR1 stays at 1000.
                if (pass == 0 && error < bestError) {
                    bestError = error;
                    bestR1 = this.r1;
                }
            } while (pass == 0 && it.advance());
        }
        // Rounds the nominal values after the final pass, so R1, R2 and R4 also end up as series
        // values.
        computeResponse(resSeries, capSeries, resParallel);
    }

    @Override
    public final void computeResponse(double[] resSeries, double[] capSeries, double[] resParallel) {
        // All seven parts are rounded from their nominal values, so these fields are overwritten
        // even where solveSystem already set rounded ones.
        this.c1 = Solver.roundToSeries(this.nominalC1, capSeries);
        this.c2 = Solver.roundToSeries(this.nominalC2, capSeries);
        this.c3 = Solver.roundToSeries(this.nominalC3, capSeries);
        this.r1 = Solver.roundToSeries(this.nominalR1, resSeries);
        this.r2 = Solver.roundToSeries(this.nominalR2, resSeries);
        this.r3 = Solver.roundToSeries(this.nominalR3, resSeries);
        this.r4 = Solver.roundToSeries(this.nominalR4, resSeries);
    }

    @Override
    public final TuneOption[] getNodes() {
        ResistanceUnit[] ru = ResistanceUnit.values();
        // Gain option: the current value shown is R1, and the target text shows the gain both as a
        // ratio and in dB.
        TuneOption gopt = new TuneOption(R.string.TuneLblGain, TheApp.getStringById(R.string.TuneLblGain), TheApp.formatString(R.string.TuneTgtGain2, UnitFormatter.formatNumber(this.gain), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(this.gain))), "R1,R2", UnitFormatter.formatResistance(this.r1), ru, new String[]{"R1,R2", "R3", TheApp.getStringById(R.string.TuneHdrDev)});
        // Q/F option: the column headers R4, F1, Q and F2 are in the same order as the rows that
        // analyze emits for this option.
        TuneOption fopt = new TuneOption(R.string.TuneLblQF, TheApp.getStringById(R.string.TuneLblQF), TheApp.formatString(R.string.TuneTgtQF3, UnitFormatter.formatHertz(this.cutoff1), UnitFormatter.formatNumber(this.q2), UnitFormatter.formatHertz(this.cutoff2 * this.freqScale)), "R4", UnitFormatter.formatResistance(this.r4), ru, new String[]{"R4", TheApp.formatString(R.string.TuneHdrF1, "1"), TheApp.getStringById(R.string.TuneHdrQ), TheApp.formatString(R.string.TuneHdrF1, "2")});
        return new TuneOption[]{gopt, fopt};
    }

    @Override
    public final void analyze(int tunable, double searchStart, double[] r1Steps, double[] c1Steps, double[] r4Steps, Network.Listener rl) {
        if (tunable == R.string.TuneLblGain) {
            // The ratio passed is 2·gain, the R3/R1 ratio that gives the gain when R1 = R2; gain
            // 1.5 gives 3. Candidates span one decade from searchStart.
            double g = this.gain;
            CircuitComponent.addRatioRows(rl, g + g, searchStart, searchStart * 10.0d, r -> {
                return UnitFormatter.formatResistance(r);
            }, r1Steps);
            return;
        }
        if (tunable == R.string.TuneLblQF) {
            // The targets and resistor terms are computed the same way as in solveSystem, so rows
            // here match what a later applyResistorTune would pick.
            double wc2 = this.cutoff2 * 6.283185307179586d * this.freqScale;
            double wc1 = this.cutoff1 * 6.283185307179586d;
            double k = 1.0d / wc1;
            double k0 = 1.0d / (this.q2 * wc2);
            double ky = 1.0d / (wc2 * wc2);
            double tj = k + k0;
            double d2 = (k0 * k) + ky;
            double epsilon = k * ky;
            double xa = this.r1;
            double xb = this.r2;
            double xd = (xa * xb) / (xa + xb);
            double xc = this.r3;
            double dg = (xc / (xa + xb)) + 1.0d;
            double dg2 = xc * xd;
            double l = ((xc + xb) * xa) / (xa + xb);
            // One array is reused for every candidate but reset to 0.001 each time, so each solve
            // starts from the same guesses.
            double[] vars = new double[3];
            Solver.FreqIterator c4it = Solver.iterate(searchStart, r1Steps);
            while (true) {
                // Unlike solveSystem, this scan moves upward from searchStart.
                double c4 = c4it.next();
                try {
                    RootFinder.RootFunction sys = equationSystem(tj, d2, epsilon, this.r1, this.r2, this.r3, c4);
                    vars[0] = 0.001d;
                    vars[1] = 0.001d;
                    vars[2] = 0.001d;
                    RootFinder.solve(sys, vars, Math.min(Math.min(tj, d2), epsilon) / 1000.0d, 100);
                    double c1sel = Solver.roundToSeries(vars[0], c1Steps);
                    double c2sel = Solver.roundToSeries(vars[1], c1Steps);
                    double c3sel = Solver.roundToSeries(vars[2], c1Steps);
                    double rc3 = this.r3;
                    // Each row reports the roots of the coefficients recomputed with the rounded
                    // capacitors: poles[0] as F1, weights[1] as Q and poles[1] as F2.
                    FilterBase.Roots r = FilterBase.cubicRoots((c1sel * xd) + (((dg * c4) + rc3) * c3sel), c3sel * (((dg2 + (c4 * l)) * c1sel) + (rc3 * c2sel * c4)), c1sel * c2sel * c3sel * c4 * dg2);
                    rl.onResult(new String[]{UnitFormatter.formatResistance(c4), UnitFormatter.formatHertz(r.poles[0]), UnitFormatter.formatNumber(r.weights[1]), UnitFormatter.formatHertz(r.poles[1])});
                } catch (Exception e) {
                }
                // Rows continue only while the iterator has steps and rl.isDone() returns true; a
                // failed solve only skips its own row.
                if (!c4it.hasNext() || !rl.isDone()) {
                    return;
                }
            }
        }
    }

    @Override
    public final ComponentValue findNode(String name, boolean nominal) {
        // The names match the schematic labels; any other name returns null, and a null name
        // throws NullPointerException in the string switch.
        switch (name) {
            case "C1":
                return new ComponentValue(this, name, 4, this.nominalC1, this.c1);
            case "C2":
                return new ComponentValue(this, name, 4, this.nominalC2, this.c2);
            case "C3":
                return new ComponentValue(this, name, 4, this.nominalC3, this.c3);
            case "R1":
                return new ComponentValue(this, name, 1, this.nominalR1, this.r1);
            case "R2":
                return new ComponentValue(this, name, 1, this.nominalR2, this.r2);
            case "R3":
                return new ComponentValue(this, name, 1, this.nominalR3, this.r3);
            case "R4":
                return new ComponentValue(this, name, 1, this.nominalR4, this.r4);
            case "U1":
                // The GBW row is recomputed from the rounded parts on each call.
                return new ComponentValue(this, name, 47, TheApp.getStringById(R.string.LblOA)).addRow(TheApp.getStringById(R.string.ICMinGBW), UnitFormatter.formatHertz(getGbw()));
            default:
                return null;
        }
    }

    @Override
    public final ArrayList getPrimaryItems(boolean deltas) {
        // The part rows come first in fixed order, then U1 and the four label rows, whose names
        // match the schematic TextLabels.
        ArrayList<ComponentValue> infoRows = new ArrayList<>();
        infoRows.add(new ComponentValue(this, "C1", 4, this.nominalC1, this.c1));
        infoRows.add(new ComponentValue(this, "C2", 4, this.nominalC2, this.c2));
        infoRows.add(new ComponentValue(this, "C3", 4, this.nominalC3, this.c3));
        infoRows.add(new ComponentValue(this, "R1", 1, this.nominalR1, this.r1));
        infoRows.add(new ComponentValue(this, "R2", 1, this.nominalR2, this.r2));
        infoRows.add(new ComponentValue(this, "R3", 1, this.nominalR3, this.r3));
        infoRows.add(new ComponentValue(this, "R4", 1, this.nominalR4, this.r4));
        double wc = getNaturalFrequency();
        double a = getCoeffA();
        double b = getCoeffB();
        double c = getCoeffC();
        FilterBase.Roots rl = FilterBase.cubicRoots(a, b, c);
        // One set of coefficients feeds both the roots and the -3 dB estimate, so the F, Q and F3
        // rows describe the same design.
        double m3dBFreq = FilterBase.integratePhaseDelay(a, b, c);
        infoRows.add(new ComponentValue(this, "U1", 47, TheApp.getStringById(R.string.LblOA)).addRow(TheApp.getStringById(R.string.ICMinGBW), UnitFormatter.formatHertz(computeGbw(wc, rl))));
        infoRows.add(new ComponentValue(this, "G", -49, formatGainInfo(wc)));
        infoRows.add(new ComponentValue(this, "F", -49, TheApp.formatString(R.string.FltSchCutoffFreq2, UnitFormatter.formatHertz(rl.poles[0]), UnitFormatter.formatHertz(rl.poles[1]))));
        infoRows.add(new ComponentValue(this, "Q", -49, TheApp.formatString(R.string.FltSchQ2, UnitFormatter.formatNumber(rl.weights[0]), UnitFormatter.formatNumber(rl.weights[1]))));
        infoRows.add(new ComponentValue(this, "F3", -49, TheApp.formatString(R.string.FltSchFreq3dB1, UnitFormatter.formatHertz(m3dBFreq))));
        return infoRows;
    }

    /**
     * name is not read: the call always sets R4, and only r1, r2 and r3 are taken from the fields.
     */
    public final void applyResistorTune(String name, double val, double[] r1Steps, double[] c1Steps, double[] r4Steps) {
        // The chosen R4 row: the capacitors are solved as in analyze, then snapped.
        double wc2 = this.cutoff2 * 6.283185307179586d * this.freqScale;
        double k = 1.0d / (this.cutoff1 * 6.283185307179586d);
        double k0 = 1.0d / (this.q2 * wc2);
        double ky = 1.0d / (wc2 * wc2);
        double[] vars = {0.001d, 0.001d, 0.001d};
        try {
            // The solve uses the same targets, tolerance and iteration limit as solveSystem, but
            // with R4 fixed at val.
            RootFinder.solve(equationSystem(k + k0, (k0 * k) + ky, k * ky, this.r1, this.r2, this.r3, val), vars, Math.min(Math.min(k + k0, (k0 * k) + ky), k * ky) / 1000.0d, 100);
        } catch (Exception e) {
            // No field has been written yet, so a failed solve leaves the whole design as it was.
            return;
        }
        this.nominalR4 = this.r4 = val;
        this.nominalC1 = vars[0];
        this.nominalC2 = vars[1];
        this.nominalC3 = vars[2];
        // The nominal capacitors keep the exact solution, and the rounded ones use c1Steps, the
        // capacitor series when called from solve.
        this.c1 = Solver.roundToSeries(vars[0], c1Steps);
        this.c2 = Solver.roundToSeries(vars[1], c1Steps);
        this.c3 = Solver.roundToSeries(vars[2], c1Steps);
    }

    @Override
    public final Complex[] getTransfer(int output, double[] freqs) {
        // The gain ratio R3/(R1+R2) is passed negated.
        double zeroFreq = -getNaturalFrequency();
        double a = getCoeffA();
        double b = getCoeffB();
        // The coefficients are passed from highest power down: s³, s² and s.
        return FilterBase.highpassComplexSamples(freqs, zeroFreq, getCoeffC(), b, a);
    }

    @Override
    public final ScalableValue[] getNoise(int segments, double start, double end, int sources) {
        double zeroFreq = -getNaturalFrequency();
        double a = getCoeffA();
        double b = getCoeffB();
        // Uses the same negated gain and highest-first coefficients as getTransfer, over the range
        // start to end.
        return FilterBase.threePoleHighpassSamples(start, end, sources, zeroFreq, getCoeffC(), b, a);
    }

    @Override
    public final double[] getMagnitude(int channel, double[] freqs) {
        double a = getCoeffA();
        double b = getCoeffB();
        double c = getCoeffC();
        // Only the three coefficients are passed, highest power first, with no gain term.
        return FilterBase.cubicSamples(freqs, c, b, a);
    }
}
