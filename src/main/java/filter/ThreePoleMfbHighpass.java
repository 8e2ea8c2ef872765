/*
 * Designs a three-pole multiple-feedback highpass stage built from one op-amp, four capacitors and
 * three resistors. calculate turns the requested gain, corner frequency, approximation type and
 * ripple into a real-pole frequency and a second-order section's frequency and Q. computeTable
 * fixes C1..C3 from the gain, then solveComponents scans a capacitor series for C4 and root-solves
 * R1..R3 against those targets. Each part keeps a nominal value (solved or entered) and an actual
 * value rounded to the series arrays passed in. The actual values alone feed the three denominator
 * coefficients behind the response, roots, GBW and display rows. calculate has to run before
 * computeTable, solve or analyze, since the targets come from the fields it sets.
 */
package filter;

import schematic.Component;
import schematic.Junction;
import schematic.TextLabel;
import schematic.Polyline;
import schematic.SchematicElement;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import calc2.Network;
import calc2.Solver;
import calc2.TuneOption;
import calc2.CapacitanceUnit;
import calc2.CircuitComponent;
import calc2.UnitFormatter;
import calc2.AnalysisException;
import calc2.Message;
import calc2.InfoRow;
import calc2.ComponentValue;
import calc2.DataMap;
import numeric.Complex;
import numeric.RootFinder;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;

/**
 * Holds the design targets set by calculate and two values per part; the actual fields stay at -1
 * until computeTable or a tuning call fills them.
 */
public class ThreePoleMfbHighpass extends FilterBase implements Network, Serializable {
    private static final String COMPOSITE_F = "F";
    private static final String COMPOSITE_F3 = "F3";
    private static final String COMPOSITE_Q = "Q";
    private static final String NODE_C3 = "C3";
    private static final String NODE_C4 = "C4";
    /**
     * Frequency of the real pole in hertz: the corner divided by the first-order section's
     * frequency scale.
     */
    private double cutoffFreq1;
    private double cutoffFreq2;
    /**
     * Scale of the second-order section; that section's frequency is cutoffFreq2 / freqScale, both
     * here and in the tuning texts.
     */
    private double freqScale;
    private double gain;
    /**
     * Nominal values keep what was solved or entered before rounding; once set, nominalC4 is a
     * candidate taken from the capacitor iterator in solveComponents.
     */
    private double nominalC1;
    private double nominalC2;
    private double nominalC3;
    private double nominalC4;
    private double nominalR1;
    private double nominalR2;
    private double nominalR3;
    /**
     * Actual values are the ones the coefficient, response and root methods read.
     */
    private double actualC1 = -1.0d;
    private double actualC2 = -1.0d;
    private double actualC3 = -1.0d;
    private double actualC4 = -1.0d;
    /**
     * Q of the second-order section from calculate; solveComponents and analyze divide by it, so
     * with q2 still 0 the a2 target would be infinite.
     */
    private double q2 = 0.0d;
    private double actualR1 = -1.0d;
    private double actualR2 = -1.0d;
    private double actualR3 = -1.0d;

    ThreePoleMfbHighpass(int order) {
        super(FilterTopology.HighpassThreePoleMultipleFeedback, order);
        this.cutoffFreq1 = 0.0d;
        this.cutoffFreq2 = 0.0d;
        this.gain = 0.0d;
        this.freqScale = 0.0d;
        this.nominalC1 = -1.0d;
        this.nominalC2 = -1.0d;
        this.nominalC3 = -1.0d;
        this.nominalC4 = -1.0d;
        this.nominalR1 = -1.0d;
        this.nominalR2 = -1.0d;
        this.nominalR3 = -1.0d;
        // Each entry registers an input with a resource string, a default text and two numeric
        // bounds; T instead offers Butterworth as the current choice out of all ApproximationType
        // values.
        AbstractMap context = getContext();
        context.put("Gain", new Message(3, R.string.FltInGain, "1", 0.001d, 1000.0d));
        context.put("GainDb", new Message(3, R.string.FltInGainDb, "0", -60.0d, 60.0d));
        context.put("Freq", new Message(3, R.string.FltInCornerFreq, "1000", 1.0d, 1.0E9d));
        context.put("T", new Message(5, R.string.ImpMatchInType, ApproximationType.Butterworth, ApproximationType.values()));
        context.put("RdB", new Message(3, R.string.FltInRipple, "1", 0.001d, 3.0d));
    }

    /**
     * Coefficient of s in the denominator, (C1+C2)·R1 + (C2+C3+C4)·R2, from the rounded parts;
     * evalResiduals and the error sum in solveComponents use the same expression, so change them
     * together.
     */
    private double getPolyCoeff1() {
        double c1 = this.actualC1;
        double c2 = this.actualC2;
        return ((c1 + c2) * this.actualR1) + ((c2 + this.actualC3 + this.actualC4) * this.actualR2);
    }

    /**
     * Coefficient of s²: ((C1·C2 + (C1+C2)(C3+C4))·R1 + R3·C3·C4)·R2.
     */
    private double getPolyCoeff2() {
        double c1 = this.actualC1;
        double c2 = this.actualC2;
        double c3 = this.actualC3;
        double c4 = this.actualC4;
        return ((((c1 * c2) + ((c1 + c2) * (c3 + c4))) * this.actualR1) + (this.actualR3 * c3 * c4)) * this.actualR2;
    }

    /**
     * Coefficient of s³: R1·R2·R3·C3·C4·(C1+C2). The denominator is then 1 + p1·s + p2·s² + p3·s³,
     * which solveComponents matches to (1 + a1·s)(1 + a2·s + a3·s²).
     */
    private double getPolyCoeff3() {
        return this.actualR1 * this.actualR2 * this.actualR3 * this.actualC3 * this.actualC4 * (this.actualC1 + this.actualC2);
    }

    /**
     * Returns the capacitor ratio C1·C2/((C1+C2)·C3). With C1 = C2 = 2·g·C3 it equals g: 200 nF
     * and 100 nF give 4e-14 / 4e-14 = 1. The display methods show this value as the gain.
     */
    @Override
    final double getNaturalFrequency() {
        double c1 = this.actualC1;
        double c2 = this.actualC2;
        return (c1 * c2) / ((c1 + c2) * this.actualC3);
    }

    /**
     * Returns poles[1] from cubicRoots of the three rounded coefficients.
     */
    @Override
    final double getQFactor() {
        return FilterBase.cubicRoots(getPolyCoeff1(), getPolyCoeff2(), getPolyCoeff3()).poles[1];
    }

    /**
     * Feeds the capacitor-ratio gain and the roots of the rounded denominator into gbwFromDcGain,
     * for the U1 row that findNode builds.
     */
    private double getGbw() {
        return gbwFromDcGain(getNaturalFrequency(), FilterBase.cubicRoots(getPolyCoeff1(), getPolyCoeff2(), getPolyCoeff3()));
    }

    /**
     * Passes the gain with the second entries of poles and weights to scaledGain; the display
     * methods call this with roots they already hold, which saves a second cubicRoots call.
     */
    private double gbwFromDcGain(double gain, Roots roots) {
        return FilterBase.scaledGain(gain, roots.poles[1], roots.weights[1]);
    }

    /**
     * Fixed table that does not depend on the parts: one row with two entries and three rows with
     * one entry, each 1.
     */
    @Override
    public final float[][] getCurve() {
        return new float[][]{new float[]{1.0f, 1.0f}, new float[]{1.0f}, new float[]{1.0f}, new float[]{1.0f}};
    }

    /**
     * Drawing order: op-amp, four capacitors, three resistors, three grounds, then wires, junction
     * dots and text labels. The labels G, F, Q and F3 carry the same names as the composite rows
     * getPrimaryItems returns. The method is static and reads no state.
     */
    static ArrayList createSchematic() {
        ArrayList list = new ArrayList();
        list.add(new Component(400.0f, 75.0f, SchematicElement.OPAMP, "U1", 50.0f, -20.0f, 50.0f, -100.0f));
        list.add(new Component(75.0f, 150.0f, SchematicElement.CAPACITOR, "C1", -25.0f, 10.0f, -25.0f, -40.0f));
        list.add(new Component(175.0f, 150.0f, SchematicElement.CAPACITOR, "C2", -25.0f, 10.0f, -15.0f, -40.0f));
        list.add(new Component(275.0f, 150.0f, SchematicElement.CAPACITOR, "C3", -25.0f, 10.0f, 25.0f, 10.0f));
        list.add(new Component(275.0f, 50.0f, SchematicElement.CAPACITOR, "C4", 0.0f, 25.0f, 0.0f, -40.0f));
        list.add(new Component(150.0f, 25.0f, SchematicElement.RESISTOR_VERTICAL, "R1", 20.0f, -40.0f, 20.0f, -60.0f));
        list.add(new Component(250.0f, 25.0f, SchematicElement.RESISTOR_VERTICAL, "R2", 20.0f, -40.0f, 20.0f, -60.0f));
        list.add(new Component(350.0f, 125.0f, SchematicElement.RESISTOR_VERTICAL, "R3", 20.0f, -20.0f, 20.0f, -40.0f));
        list.add(new Component(150.0f, -50.0f, SchematicElement.GROUND));
        list.add(new Component(250.0f, -50.0f, SchematicElement.GROUND));
        list.add(new Component(350.0f, -50.0f, SchematicElement.GROUND));
        // Each Polyline takes its x coordinates first and its y coordinates second, in arrays of
        // equal length.
        list.add(new Polyline(new float[]{0.0f, 50.0f}, new float[]{150.0f, 150.0f}));
        list.add(new Polyline(new float[]{125.0f, 150.0f, 150.0f}, new float[]{150.0f, 150.0f, 50.0f}));
        list.add(new Polyline(new float[]{325.0f, 600.0f}, new float[]{150.0f, 150.0f}));
        list.add(new Polyline(new float[]{225.0f, 250.0f, 250.0f}, new float[]{150.0f, 150.0f, 50.0f}));
        list.add(new Polyline(new float[]{325.0f, 350.0f}, new float[]{50.0f, 50.0f}));
        list.add(new Polyline(new float[]{350.0f, 350.0f}, new float[]{0.0f, -50.0f}));
        list.add(new Polyline(new float[]{550.0f, 550.0f}, new float[]{25.0f, 150.0f}));
        list.add(new Junction(150.0f, 150.0f));
        list.add(new Junction(250.0f, 150.0f));
        list.add(new Junction(250.0f, 50.0f));
        list.add(new Junction(350.0f, 150.0f));
        list.add(new Junction(350.0f, 50.0f));
        list.add(new Junction(550.0f, 150.0f));
        list.add(new TextLabel("G", 125.0f, -125.0f));
        list.add(new TextLabel(COMPOSITE_F, 125.0f, -150.0f));
        list.add(new TextLabel(COMPOSITE_Q, 125.0f, -175.0f));
        list.add(new TextLabel(COMPOSITE_F3, 125.0f, -200.0f));
        return list;
    }

    @Override
    public final ArrayList getDisplayItems(boolean forceAll) {
        return createSchematic();
    }

    @Override
    public final void computeTable(double[] seriesR, double[] seriesC, double[] seriesExtra) {
        // C3 takes the default step for the corner and C1 = C2 = 2·gain·C3, which sets the gain;
        // solveComponents then picks C4 and R1..R3. A 1000 Hz Butterworth at unity gain gives
        // C1 = C2 = 200 nF and C3 = 100 nF. computeResponse rounds each value to the chosen
        // series.
        this.actualC3 = this.nominalC3 = CircuitComponent.defaultStep(this.cutoffFreq2);
        // C1 is rounded to the series here, but C3 keeps the unrounded default step until
        // computeResponse runs.
        this.actualC1 = this.nominalC1 = Solver.roundToSeries(2.0d * this.gain * this.nominalC3, seriesC);
        this.actualC2 = this.nominalC2 = this.nominalC1;
        // solveComponents reads actualC1..C3, so they must be set before this call; the C4
        // candidates start at the larger of C2 and C3.
        double max = Math.max(this.actualC2, this.actualC3);
        solveComponents(seriesR, seriesC, max, max * 50.0d);
        // Rounds the nominal values again, including the unrounded C3, so that every actual field
        // ends up as a series value.
        computeResponse(seriesR, seriesC, seriesExtra);
    }

    @Override
    public final void computeResponse(double[] seriesR, double[] seriesC, double[] seriesExtra) {
        // The nominal fields are left untouched, so a later call with other series arrays rounds
        // again from the same solved values.
        this.actualC1 = Solver.roundToSeries(this.nominalC1, seriesC);
        this.actualC2 = Solver.roundToSeries(this.nominalC2, seriesC);
        this.actualC3 = Solver.roundToSeries(this.nominalC3, seriesC);
        this.actualC4 = Solver.roundToSeries(this.nominalC4, seriesC);
        this.actualR1 = Solver.roundToSeries(this.nominalR1, seriesR);
        this.actualR2 = Solver.roundToSeries(this.nominalR2, seriesR);
        this.actualR3 = Solver.roundToSeries(this.nominalR3, seriesR);
    }

    @Override
    public final void calculate(DataMap inputs) throws AnalysisException {
        this.gain = inputs.getDouble("Gain");
        this.cutoffFreq2 = inputs.getDouble("Freq");
        ApproximationType type = (ApproximationType) inputs.getObject("T");
        double ripple = inputs.getDouble("RdB");
        // The real pole of a highpass lies at the corner divided by its frequency scale.
        this.cutoffFreq1 = this.cutoffFreq2 / FreqScale.create(type, 3, 1, ripple).getFrequencyScale();
        // Section 2 of the third-order design supplies the pair's Q and frequency scale; both feed
        // the targets in solveComponents and analyze.
        FreqScale design = FreqScale.create(type, 3, 2, ripple);
        this.q2 = design.getQ();
        this.freqScale = design.getFrequencyScale();
        // Info rows echo the design: F1 and F2 in hertz, Q1 as the fixed text 0.5 and Q2 from q2.
        // F2 is cutoffFreq2 / freqScale, so a 1000 Hz corner with a scale of 2 shows 500 Hz.
        inputs.put("F1", new Message(-1, TheApp.formatString(R.string.FltInCutF1, "1"), UnitFormatter.formatHertz(this.cutoffFreq1)));
        inputs.put("Q1", new Message(-1, R.string.FltInQ, "0.5"));
        inputs.put("F2", new Message(-1, TheApp.formatString(R.string.FltInCutF1, "2"), UnitFormatter.formatHertz(this.cutoffFreq2 / this.freqScale)));
        inputs.put("Q2", new Message(-1, R.string.FltInQ, UnitFormatter.formatNumber(this.q2)));
    }

    @Override
    public final void solve(int option, String[] values, double[] seriesR, double[] seriesC, double[] seriesExtra) throws AnalysisException {
        // Options other than Gain and QF change nothing.
        if (option != R.string.TuneLblGain) {
            if (option == R.string.TuneLblQF) {
                try {
                    // The row's C4 is snapped back to the series value analyze solved with, so
                    // the solver, sensitive to the last bit, finds the same parts.
                    setTunedComponent(NODE_C4, Solver.roundToSeries(UnitFormatter.parseValue(values[0]), seriesC), seriesR, seriesC, seriesExtra);
                } catch (NumberFormatException e) {
                    // Parse failures surface as AnalysisException carrying the parser's message.
                    throw new AnalysisException(e.getMessage());
                }
            }
        } else {
            try {
                // values[0] is C3 and values[1] the shared C1 and C2, in the header order that
                // getNodes gives. Both are stored unrounded in the nominal and actual fields.
                this.actualC3 = this.nominalC3 = UnitFormatter.parseValue(values[0]);
                double value = UnitFormatter.parseValue(values[1]);
                this.nominalC1 = value;
                this.nominalC2 = value;
                this.actualC1 = value;
                this.actualC2 = value;
                double max = Math.max(this.actualC2, this.actualC3);
                // C4 and R1..R3 are solved again over the same 1× to 50× window as computeTable.
                // No computeResponse follows here, so C1..C3 keep the parsed values.
                solveComponents(seriesR, seriesC, max, max * 50.0d);
            } catch (NumberFormatException e) {
                throw new AnalysisException(e.getMessage());
            }
        }
    }

    public final void setTunedComponent(String name, double value, double[] seriesR, double[] seriesC, double[] seriesExtra) {
        // The named part (C4, from the QF option) takes the value; R1..R3 are solved for it as in
        // the QF rows of analyze, and computeResponse rounds them to the series.
        solveComponents(seriesR, seriesC, value, value);
        computeResponse(seriesR, seriesC, seriesExtra);
    }

    // Picks C4 from the capacitor series, from start up to the first value at or above limit, and
    // solves R1..R3 so that the rounded values best match the target denominator coefficients.
    // Returns the smallest error found.
    private double solveComponents(double[] seriesR, double[] seriesC, double start, double limit) {
        // Targets are the coefficients of (1 + a1·s)(1 + a2·s + a3·s²): s gives a1 + a2, s² gives
        // a1·a2 + a3, s³ gives a1·a3. For cutoffFreq1 = 1000 Hz, a1 = 1/(2π·1000) ≈ 1.59e-4 s. ω2
        // is divided by freqScale, which matches the F2 that calculate shows as cutoffFreq2 /
        // freqScale.
        double omega2 = (this.cutoffFreq2 * 6.283185307179586d) / this.freqScale;
        double a1 = 1.0d / (this.cutoffFreq1 * 6.283185307179586d);
        double a2 = 1.0d / (this.q2 * omega2);
        double a3 = 1.0d / (omega2 * omega2);
        double target1 = a1 + a2;
        double target2 = (a2 * a1) + a3;
        double target3 = a1 * a3;
        // These sums are reused for every candidate. sumTimesC3 = (C1+C2)·C3 turns the s³ term
        // into R1·R2·R3·C4·sumTimesC3, the same as getPolyCoeff3.
        double c1 = this.actualC1;
        double c2 = this.actualC2;
        double sumC12 = c1 + c2;
        double prodC12 = c1 * c2;
        double c3 = this.actualC3;
        double sumTimesC3 = sumC12 * c3;
        double sumC23 = c2 + c3;
        // The residuals are relative to the targets, so the tolerance is a relative error.
        double tolerance = 1e-9d;
        // The design tries C4 from the larger of C2 and C3 up to 50 times that. The limit is
        // checked after evaluation, so the first value at or above it is still tried.
        Solver.FreqIterator iterator = Solver.iterate(start, seriesC);
        double[] x = new double[3];
        double bestError = Double.MAX_VALUE;
        while (true) {
            double c4 = iterator.next();
            try {
                RootFinder.RootFunction residual = makeResidual(target1, target2, target3, this.actualC1, this.actualC2, this.actualC3, c4);
                // The starting guess of 1e6 for each resistor is reset for every candidate, so a
                // failed or diverged solve does not seed the next one.
                x[0] = 1.0E6d;
                x[1] = 1.0E6d;
                x[2] = 1.0E6d;
                // The solver runs at most 100 iterations. An exception from it or from the
                // rounding skips this candidate and keeps the previous best.
                RootFinder.solve(residual, x, tolerance, 100);
                double exactR1 = x[0];
                double exactR2 = x[1];
                double exactR3 = x[2];
                // The error is taken on the rounded resistors rather than the exact solution, so
                // the ranking reflects the parts that will actually be fitted.
                double r1 = Solver.roundToSeries(exactR1, seriesR);
                double r2 = Solver.roundToSeries(exactR2, seriesR);
                double r3 = Solver.roundToSeries(exactR3, seriesR);
                double coeff1 = (sumC12 * r1) + ((sumC23 + c4) * r2);
                double coeff2 = (((prodC12 + (sumTimesC3 + (sumC12 * c4))) * r1) + (this.actualC3 * r3 * c4)) * r2;
                // Sum of three relative errors: coefficients 1% high, 0.5% low and exact give 0.01
                // + 0.005 + 0 = 0.015.
                double error = Math.abs((coeff1 / target1) - 1.0d) + Math.abs((coeff2 / target2) - 1.0d)
                        + Math.abs(((r1 * r2 * r3 * c4 * sumTimesC3) / target3) - 1.0d);
                // <= lets a later candidate win a tie. If every candidate throws, nothing is
                // stored and Double.MAX_VALUE is returned.
                if (error <= bestError) {
                    this.nominalC4 = c4;
                    this.actualC4 = c4;
                    // The nominal resistors keep the exact solution, so computeResponse can round
                    // them against other series.
                    this.nominalR1 = exactR1;
                    this.nominalR2 = exactR2;
                    this.nominalR3 = exactR3;
                    this.actualR1 = r1;
                    this.actualR2 = r2;
                    this.actualR3 = r3;
                    bestError = error;
                }
            } catch (Exception e) {
            }
            // Written as !(c4 < limit) so that a NaN candidate also ends the loop.
            if (!(c4 < limit)) {
                return bestError;
            }
        }
    }

    /**
     * Fixes the capacitors for one C4 candidate so that RootFinder only varies R1..R3; c1 enters
     * both directly and through sumC12.
     */
    private RootFinder.RootFunction makeResidual(double target1, double target2, double target3, double c1, double c2, double c3, double c4) {
        final double sumC12 = c1 + c2;
        final double sumC34 = c3 + c4;
        final double prodC34 = c3 * c4;
        return (x, out) -> evalResiduals(sumC12, c2, sumC34, target1, c1, prodC34, target2, target3, x, out);
    }

    // x holds R1, R2, R3; out receives the deviation of each denominator coefficient from its
    // target, relative to the target.
    private static void evalResiduals(double sumC12, double c2, double sumC34, double target1, double c1, double prodC34, double target2, double target3, double[] x, double[] out) {
        double r1 = x[0];
        double r2 = x[1];
        double r3 = x[2];
        // These are getPolyCoeff1..3 with x in place of the resistors, so all three outputs are
        // zero when the coefficients hit their targets exactly.
        out[0] = ((sumC12 * r1) + ((c2 + sumC34) * r2)) / target1 - 1.0d;
        out[1] = (((((c1 * c2) + (sumC12 * sumC34)) * r1) + (prodC34 * r3)) * r2) / target2 - 1.0d;
        out[2] = (r1 * r2 * r3 * prodC34 * sumC12) / target3 - 1.0d;
    }

    @Override
    public final double[] frequencyResponse(double[] freqs) {
        double polyCoeff1 = getPolyCoeff1();
        double polyCoeff2 = getPolyCoeff2();
        double polyCoeff3 = getPolyCoeff3();
        double c1 = this.actualC1;
        double r1 = this.actualR1;
        double c2 = this.actualC2;
        double r2 = this.actualR2;
        double c3 = this.actualC3;
        double c4 = this.actualC4;
        // b1..b3 are built from the same rounded parts as the three denominator coefficients.
        double b1 = ((r1 * c2) + ((c2 + c3 + c4) * r2)) * c1;
        double r3 = this.actualR3;
        double b2 = r2 * c1 * ((r1 * c2 * (c3 + c4)) + (r3 * c3 * c4));
        double b3 = r1 * r2 * r3 * c1 * c2 * c3 * c4;
        // An empty freqs array gives an empty result.
        int length = freqs.length;
        double[] result = new double[length];
        for (int i = 0; i < length; i++) {
            // freqs are in hertz: 1000 Hz gives ω ≈ 6283 rad/s.
            double omega = freqs[i] * 6.283185307179586d;
            double omegaSq = omega * omega;
            // The first complex value is the denominator at s = jω, with real part 1 − p2·ω² and
            // imaginary part p1·ω − p3·ω³. It is divided by a second value built from b1..b3, and
            // the magnitude of the quotient is stored.
            result[i] = new Complex(1.0d - (polyCoeff2 * omegaSq), omega * (polyCoeff1 - (polyCoeff3 * omegaSq)))
                    .divide((b3 * omegaSq * omegaSq) - (b1 * omegaSq), omega * (c1 - (omegaSq * b2))).magnitude();
        }
        return result;
    }

    @Override
    public final ArrayList getSecondaryItems(boolean forceAll) {
        // Rows in order: the gain as ratio and dB, the first cutoff and Q from poles[0] and
        // weights[0], the second pair from index 1, the −3 dB frequency and the op-amp GBW.
        // forceAll is not read.
        ArrayList list = new ArrayList();
        double naturalFrequency = getNaturalFrequency();
        double polyCoeff1 = getPolyCoeff1();
        double polyCoeff2 = getPolyCoeff2();
        double polyCoeff3 = getPolyCoeff3();
        // The roots come from the rounded parts, so the rows show what the fitted series values
        // give rather than the targets.
        Roots roots = FilterBase.cubicRoots(polyCoeff1, polyCoeff2, polyCoeff3);
        double pole2 = roots.poles[1];
        list.add(new InfoRow(TheApp.getStringById(R.string.SchGain), TheApp.formatString(R.string.SchGain2, UnitFormatter.formatNumber(naturalFrequency), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(naturalFrequency)))));
        list.add(new InfoRow(TheApp.formatString(R.string.FltCutF1, "1"), UnitFormatter.formatHertz(roots.poles[0])));
        list.add(new InfoRow(TheApp.getStringById(R.string.FltQ), UnitFormatter.formatNumber(roots.weights[0])));
        list.add(new InfoRow(TheApp.formatString(R.string.FltCutF1, "2"), UnitFormatter.formatHertz(pole2)));
        list.add(new InfoRow(TheApp.getStringById(R.string.FltQ), UnitFormatter.formatNumber(roots.weights[1])));
        list.add(new InfoRow(TheApp.getStringById(R.string.FltFreq3dB), UnitFormatter.formatHertz(FilterBase.integrateGroupDelay(polyCoeff1, polyCoeff2, polyCoeff3))));
        list.add(new InfoRow(TheApp.getStringById(R.string.FltGBW), UnitFormatter.formatHertz(gbwFromDcGain(naturalFrequency, roots))));
        return list;
    }

    @Override
    public final void analyze(int option, double start, double[] seriesR, double[] seriesC, double[] seriesExtra, Network.Listener listener) {
        if (option != R.string.TuneLblGain) {
            if (option == R.string.TuneLblQF) {
                // Same targets as solveComponents; see there for the expansion of (1 + a1·s)(1 +
                // a2·s + a3·s²).
                double omega2 = (this.cutoffFreq2 * 6.283185307179586d) / this.freqScale;
                double a1 = 1.0d / (this.cutoffFreq1 * 6.283185307179586d);
                double a2 = 1.0d / (this.q2 * omega2);
                double a3 = 1.0d / (omega2 * omega2);
                double target1 = a1 + a2;
                double target2 = (a2 * a1) + a3;
                double c1 = this.actualC1;
                double c2 = this.actualC2;
                double sumC12 = c1 + c2;
                double target3 = a1 * a3;
                double c3 = this.actualC3;
                double sumTimesC3 = c3 * sumC12;
                double partial = (c1 * c2) + sumTimesC3;
                double sumC23 = c2 + c3;
                double[] x = new double[3];
                // Unlike solveComponents there is no error ranking: each C4 from start onward is
                // solved and reported as its own row.
                Solver.FreqIterator iterator = Solver.iterate(start, seriesC);
                while (true) {
                    // current() is read before advance(), whereas solveComponents calls next().
                    double c4 = iterator.current();
                    try {
                        RootFinder.RootFunction residual = makeResidual(target1, target2, target3, this.actualC1, this.actualC2, this.actualC3, c4);
                        x[0] = 1.0E6d;
                        x[1] = 1.0E6d;
                        x[2] = 1.0E6d;
                        RootFinder.solve(residual, x, 1e-9d, 100);
                        double r1 = Solver.roundToSeries(x[0], seriesR);
                        double r2 = Solver.roundToSeries(x[1], seriesR);
                        double r3 = Solver.roundToSeries(x[2], seriesR);
                        // The three arguments are getPolyCoeff1..3 with the rounded resistors and
                        // this C4; partial holds C1·C2 + (C1+C2)·C3.
                        Roots roots = FilterBase.cubicRoots((sumC12 * r1) + ((sumC23 + c4) * r2),
                                (((partial + (sumC12 * c4)) * r1) + (this.actualC3 * c4 * r3)) * r2, r1 * r2 * r3 * c4 * sumTimesC3);
                        // Four strings per row, in the order of the QF headers from getNodes: C4,
                        // F1, Q, F2. A candidate that throws adds no row.
                        listener.onResult(new String[]{UnitFormatter.formatFarads(c4), UnitFormatter.formatHertz(roots.poles[0]), UnitFormatter.formatNumber(roots.weights[1]), UnitFormatter.formatHertz(roots.poles[1])});
                    } catch (Exception e) {
                    }
                    // The scan continues only while the iterator advances and listener.isDone()
                    // returns true.
                    if (!iterator.advance() || !listener.isDone()) {
                        return;
                    }
                }
            }
        } else {
            double gain = this.gain;
            // Gain rows use the ratio 2·gain, since C1 = C2 = 2·gain·C3. At gain 1, 100 nF for C3
            // pairs with 200 nF, and rows are listed from start to 10·start.
            CircuitComponent.addRatioRows(listener, gain + gain, start, 10.0d * start, UnitFormatter::formatFarads, seriesC);
        }
    }

    @Override
    public final ComponentValue findNode(String name, boolean forceAll) {
        // Unknown names return null, including the composite labels G, F, Q and F3.
        switch (name) {
            case "C1":
                return new ComponentValue(this, name, 4, this.nominalC1, this.actualC1);
            case "C2":
                return new ComponentValue(this, name, 4, this.nominalC2, this.actualC2);
            case "C3":
                return new ComponentValue(this, name, 4, this.nominalC3, this.actualC3);
            case "C4":
                return new ComponentValue(this, name, 4, this.nominalC4, this.actualC4);
            case "R1":
                return new ComponentValue(this, name, 1, this.nominalR1, this.actualR1);
            case "R2":
                return new ComponentValue(this, name, 1, this.nominalR2, this.actualR2);
            case "R3":
                return new ComponentValue(this, name, 1, this.nominalR3, this.actualR3);
            case "U1":
                // U1 carries no value, only the minimum GBW row computed from the current rounded
                // parts.
                return new ComponentValue(this, name, 47, TheApp.getStringById(R.string.LblOA)).addRow(TheApp.getStringById(R.string.ICMinGBW), UnitFormatter.formatHertz(getGbw()));
            default:
                return null;
        }
    }

    @Override
    public final TuneOption[] getNodes() {
        CapacitanceUnit[] units = CapacitanceUnit.values();
        // The header order C3, then "C1,C2", fixes which of values[0] and values[1] solve
        // reads as C3.
        TuneOption gainOption = new TuneOption(R.string.TuneLblGain, TheApp.getStringById(R.string.TuneLblGain), TheApp.formatString(R.string.TuneTgtGain2, UnitFormatter.formatNumber(this.gain), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(this.gain))), NODE_C3, UnitFormatter.formatFarads(this.actualC3), units, new String[]{NODE_C3, "C1,C2", TheApp.getStringById(R.string.TuneHdrDev)});
        // The QF target text shows cutoffFreq1, q2 and cutoffFreq2 / freqScale. Its four headers
        // match the rows that analyze sends.
        return new TuneOption[]{gainOption, new TuneOption(R.string.TuneLblQF, TheApp.getStringById(R.string.TuneLblQF), TheApp.formatString(R.string.TuneTgtQF3, UnitFormatter.formatHertz(this.cutoffFreq1), UnitFormatter.formatNumber(this.q2), UnitFormatter.formatHertz(this.cutoffFreq2 / this.freqScale)), NODE_C4, UnitFormatter.formatFarads(this.actualC4), units, new String[]{NODE_C4, TheApp.formatString(R.string.TuneHdrF1, "1"), TheApp.getStringById(R.string.TuneHdrQ), TheApp.formatString(R.string.TuneHdrF1, "2")})};
    }

    @Override
    public final ArrayList getPrimaryItems(boolean forceAll) {
        // The parts come first, each with its nominal and actual value, then U1 and the four
        // composite rows named like the schematic labels.
        ArrayList list = new ArrayList();
        list.add(new ComponentValue(this, "C1", 4, this.nominalC1, this.actualC1));
        list.add(new ComponentValue(this, "C2", 4, this.nominalC2, this.actualC2));
        list.add(new ComponentValue(this, "C3", 4, this.nominalC3, this.actualC3));
        list.add(new ComponentValue(this, "C4", 4, this.nominalC4, this.actualC4));
        list.add(new ComponentValue(this, "R1", 1, this.nominalR1, this.actualR1));
        list.add(new ComponentValue(this, "R2", 1, this.nominalR2, this.actualR2));
        list.add(new ComponentValue(this, "R3", 1, this.nominalR3, this.actualR3));
        double naturalFrequency = getNaturalFrequency();
        double polyCoeff1 = getPolyCoeff1();
        double polyCoeff2 = getPolyCoeff2();
        double polyCoeff3 = getPolyCoeff3();
        // One cubicRoots call serves the GBW, F and Q rows.
        Roots roots = FilterBase.cubicRoots(polyCoeff1, polyCoeff2, polyCoeff3);
        list.add(new ComponentValue(this, "U1", 47, TheApp.getStringById(R.string.LblOA)).addRow(TheApp.getStringById(R.string.ICMinGBW), UnitFormatter.formatHertz(gbwFromDcGain(naturalFrequency, roots))));
        list.add(new ComponentValue(this, "G", -49, formatGainInfo(naturalFrequency)));
        list.add(new ComponentValue(this, COMPOSITE_F, -49, TheApp.formatString(R.string.FltSchCutoffFreq2, UnitFormatter.formatHertz(roots.poles[0]), UnitFormatter.formatHertz(roots.poles[1]))));
        list.add(new ComponentValue(this, COMPOSITE_Q, -49, TheApp.formatString(R.string.FltSchQ2, UnitFormatter.formatNumber(roots.weights[0]), UnitFormatter.formatNumber(roots.weights[1]))));
        list.add(new ComponentValue(this, COMPOSITE_F3, -49, TheApp.formatString(R.string.FltSchFreq3dB1, UnitFormatter.formatHertz(FilterBase.integrateGroupDelay(polyCoeff1, polyCoeff2, polyCoeff3)))));
        return list;
    }

    @Override
    public final Complex[] getTransfer(int outType, double[] freqs) {
        // The negated capacitor ratio and the coefficients in the order p3, p2, p1 go to the
        // shared sampler; getNoise and getMagnitude pass the coefficients in the same order.
        double naturalFrequency = -getNaturalFrequency();
        double polyCoeff1 = getPolyCoeff1();
        double polyCoeff2 = getPolyCoeff2();
        return FilterBase.bandpassComplexSamples(freqs, naturalFrequency, getPolyCoeff3(), polyCoeff2, polyCoeff1);
    }

    @Override
    public final ScalableValue[] getNoise(int inType, double startFreq, double endFreq, int steps) {
        // Same arguments as getTransfer, sampled from startFreq to endFreq in the given number of
        // steps.
        double naturalFrequency = -getNaturalFrequency();
        double polyCoeff1 = getPolyCoeff1();
        double polyCoeff2 = getPolyCoeff2();
        return FilterBase.threePoleStepSamples(startFreq, endFreq, steps, naturalFrequency, getPolyCoeff3(), polyCoeff2, polyCoeff1);
    }

    @Override
    public final double[] getMagnitude(int inType, double[] freqs) {
        // Only the three rounded coefficients are passed, in the order p3, p2, p1, with no gain
        // term.
        double polyCoeff1 = getPolyCoeff1();
        double polyCoeff2 = getPolyCoeff2();
        return FilterBase.cubicSamples(freqs, getPolyCoeff3(), polyCoeff2, polyCoeff1);
    }
}
