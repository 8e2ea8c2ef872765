/*
 * Designs a fourth-order multiple-feedback filter around one op-amp, with capacitors C1 to C5 and
 * resistors R1 to R6, and reports its parts, response and stability. calculate turns the corner
 * frequency, approximation type and ripple into two pole pairs, each with a frequency and a Q.
 * computeTable then fixes R5/R6, steps C1 and derives C2 = C3 = C4 from the gain; designComponents
 * steps C5 and root-solves R1 to R4 so the circuit's denominator coefficients match the product of
 * the two second-order targets. computeResponse rounds every nominal value to its series, and the
 * display, transfer and magnitude methods rebuild the coefficients from those rounded fields
 * through polyCoeff0 to polyCoeff3. Tuning goes through getNodes, analyze (candidate lists) and
 * solve (apply a choice); all methods share the mutable component fields, so the targets from
 * calculate must exist before any design runs.
 */
package filter;

import schematic.SchematicElement;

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
import numeric.NewtonSolver;
import numeric.RootFinder;

import schematic.Component;
import schematic.Junction;
import schematic.Polyline;
import schematic.TextLabel;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;

/**
 * Every design value lives in instance fields that the design, tuning and display methods read and
 * overwrite in place, so two design runs on one instance overwrite each other's values; reset only
 * flips the volatile cancelled flag.
 */
final class MfFourPoleHighpass extends FilterBase implements Network, Serializable {

    // Filter parameters
    private double gain = 0.0;         // Gain response in pass-band
    /**
     * Frequencies are in hertz; designComponents, analyze and getNoise multiply them by 2π. Both
     * pairs and their Q values stay 0 until calculate sets them.
     */
    private double cutoffFreq1 = 0.0;  // Cut-off frequency of pole pair 1
    private double q1 = 0.0;           // Q of pole pair 1
    private double cutoffFreq2 = 0.0;  // Cut-off frequency of pole pair 2
    private double q2 = 0.0;           // Q of pole pair 2

    // Eleven components
    private double r1Nominal = -1, r2Nominal = -1, r3Nominal = -1;      // Nominal resistor values
    /**
     * A value of -1 marks a part not yet designed; allResistorsPositive and the display methods
     * treat R1 to R4 at -1 as no solution. Nominal values are the raw solver or entered values,
     * before any series rounding.
     */
    private double r4Nominal = -1, r5Nominal = -1, r6Nominal = -1;
    private double cap1Nominal = -1, cap2Nominal = -1, cap3Nominal = -1; // Nominal capacitor values
    private double cap4Nominal = -1, cap5Nominal = -1;
    /**
     * Actual values are the nominal ones rounded to the resistor series aG or capacitor series aS
     * by computeResponse or designComponents; polyCoeff0 to polyCoeff3, the gain and every
     * displayed response are computed from these, not from the nominal fields.
     */
    private double r1 = -1, r2 = -1, r3 = -1, r4 = -1, r5 = -1, r6 = -1; // Actual resistor values
    private double cap1 = -1, cap2 = -1, cap3 = -1, cap4 = -1, cap5 = -1; // Actual capacitor values

    /**
     * Set by reset and cleared at the start of each designComponents call; volatile so a reset
     * made on another thread is seen by the running sweep, transient so it is not serialized with
     * the design.
     */
    private transient volatile boolean cancelled = false;

    /**
     * Class constructor for the four-pole MF high-pass filter.
     *
     * @param aKind the kind index passed on to the filter stage
     */
    MfFourPoleHighpass(final int aKind) {
        // The topology constant and the kind go to FilterBase, whose context map then receives the
        // input entries below.
        super(FilterTopology.HighpassFourPoleMultipleFeedback, aKind);

        // Inserts the filter-specific input messages
        final AbstractMap inData = getContext();
        // calculate later reads the Gain, Freq, T and RdB entries by exactly these keys, so
        // renaming a key here means changing it there too.
        inData.put("Gain", new Message(3, R.string.FltInGain, "1", 0.001, 1000.0));
        inData.put("GainDb", new Message(3, R.string.FltInGainDb, "0", -60.0, 60.0));
        inData.put("Freq", new Message(3, R.string.FltInCornerFreq, "1000", 1.0, 1E09));
        inData.put("T", new Message(5, R.string.ImpMatchInType,
                ApproximationType.Butterworth, ApproximationType.values()));
        inData.put("RdB", new Message(3, R.string.FltInRipple, "1", 0.001, 3.0));
    }

    /**
     * Computes the residuals of the four denominator coefficients for a set of
     * resistor values, against the target coefficients.
     */
    private static void coefficientResiduals(final double r5, final double r6, final double c3, final double c4,
                                             final double c5, final double c2, final double c1,
                                             final double target0, final double target1, final double target2,
                                             final double target3, final double[] r, final double[] residuals) {
        // r holds the unknowns in the order R1, R2, R3, R4, and residuals receives the coefficient
        // errors in the order a0, a1, a2, a3. The residuals are relative to the targets, which span
        // many orders of magnitude, so one solver tolerance fits all four.
        final double rr1 = r[0];
        final double rr2 = r[1];
        final double rr3 = r[2];
        final double rr4 = r[3];
        // ratio is R5/R6; it enters each coefficient only through a subtracted term, so a larger
        // ratio pulls every coefficient down.
        final double ratio = r5 / r6;
        final double c34 = c3 + c4;
        final double c23 = c2 + c3;
        final double c23r2 = c23 * rr2;
        final double c12 = c1 + c2;
        final double c12r1 = c12 * rr1;
        final double c5r4 = c5 * rr4;
        // residuals[0] is the relative error of a0 = (C3+C4+C5)R3 + (C2+C3)R2 + (C1+C2)R1 −
        // C5·R4·R5/R6, the same expression as polyCoeff0; a computed a0 of 2.2e-4 against a target
        // of 2.0e-4 gives 0.1.
        residuals[0] = ((c34 + c5) * rr3 + c23r2 + c12r1 - c5r4 * ratio) / target0 - 1.0;
        final double c45 = c5 + c4;
        final double c23p = c2 * c3;
        final double r12 = rr1 * rr2;
        final double c13 = c1 * c3;
        final double c12p = c1 * c2;
        // Matches polyCoeff1 term for term, regrouped around the shared products; (c45 + c3)·c12
        // stands for (C1+C2)(C3+C4+C5).
        residuals[1] = ((c5r4 * c34 + (c23 * c45 + c23p) * rr2 + (c45 + c3) * c12 * rr1) * rr3 + (c23p + c13 + c12p) * r12
                - ratio * rr4 * c5 * (c23r2 + c12r1)) / target1 - 1.0;
        // Matches polyCoeff2, with R3 factored out of the positive terms and R2·R4·C5·R5/R6 out of
        // the negative one.
        residuals[2] = ((c5r4 * (rr2 * c4 * c23 + c34 * c12 * rr1) + (((c45 + c1) * c3 + c1 * c45) * c2 + c13 * c45) * r12)
                * rr3 - rr2 * ratio * rr4 * c5 * ((c3 * rr3 + c1 * rr1) * c2 + rr1 * c3 * c12)) / target2 - 1.0;
        // a3 is a single product, positive only when C4(C2C3 + C1(C2+C3)) exceeds C1C2C3·R5/R6;
        // otherwise this residual stays at or below -1 for any positive resistors and the solver
        // cannot reach a root.
        residuals[3] = r12 * rr3 * rr4 * c5 * (c4 * (c23p + c1 * c23) - c12p * c3 * ratio) / target3 - 1.0;
    }

    // Steps C5 through the capacitor series from cap5Start (the design starts at C4) up to the
    // first value at or above maxCap5 and, for each value, solves for the four resistors that
    // give the target denominator; keeps the standard-value set whose coefficients deviate least
    // from the targets and returns that deviation.
    private double designComponents(final double[] aG, final double[] aS, final double cap5Start, final double maxCap5) {
        // Cleared here so an earlier reset does not end this sweep at its first value; a reset
        // that arrives during the sweep stops it after the current C5 value.
        cancelled = false;
        // The targets are the coefficients of (1 + s/(q1·w1) + s²/w1²)(1 + s/(q2·w2) + s²/w2²)
        // with w in rad/s; for w1 = w2 = 1 and q1 = q2 = 1 they come to 2, 3, 2 and 1.
        final double w1 = cutoffFreq1 * (2.0 * Math.PI);
        final double w2 = cutoffFreq2 * (2.0 * Math.PI);
        final double target0 = 1.0 / (q2 * w2) + 1.0 / (q1 * w1);
        final double w1Sq = w1 * w1;
        final double target1 = 1.0 / (q1 * w1 * q2 * w2) + 1.0 / (w2 * w2) + 1.0 / w1Sq;
        final double target2 = 1.0 / (q2 * w1Sq * w2) + 1.0 / (q1 * w1 * w2 * w2);
        final double target3 = 1.0 / (w1Sq * w2 * w2);
        // The residuals are relative, so the tolerance is a relative error of 1e-9 in each
        // coefficient.
        final double tolerance = 1e-9;
        // rn5 and the capacitor sums and products below only feed the error sum for the rounded
        // design; the root function receives the capacitor fields and R5, R6 directly.
        final double rn5 = r5 / r6;
        final double c1 = cap1;
        final double c2 = cap2;
        final double c12 = c1 + c2;
        final double c3 = cap3;
        final double c23 = c2 + c3;
        final double c4 = cap4;
        final double c34 = c3 + c4;
        final double c13 = c1 * c3;
        final double c23p = c2 * c3;
        // C5 is tried from cap5Start upward through the capacitor series. The stop test comes
        // after the value is evaluated, so the first value at or above maxCap5 is still tried.
        final Solver.FreqIterator cap5Values = Solver.iterate(cap5Start, aS);
        // Only R1 to R4 are reset, so a sweep that finds no positive set leaves them at -1 while
        // C5 and the other capacitor fields keep their earlier values.
        r1Nominal = -1.0;
        r2Nominal = -1.0;
        r3Nominal = -1.0;
        r4Nominal = -1.0;
        r1 = -1.0;
        r2 = -1.0;
        r3 = -1.0;
        r4 = -1.0;
        // sV is both the start vector and, after solve returns, the place the solution is read
        // from; it is refilled for each start so a failed run does not seed the next one.
        final double[] sV = new double[4];
        // Stays Double.MAX_VALUE and is returned as such when no C5 value yields four positive
        // resistors; computeTable depends on that value never beating its own starting best.
        double bestError = Double.MAX_VALUE;
        while (true) {
            final double cap5Value = cap5Values.next();
            final RootFinder.RootFunction fn = buildCoefficientFunction(target0, target1, target2, target3,
                    cap1, cap2, cap3, cap4, cap5Value, r5, r6);
            double rea = -1.0, reb = -1.0, rec = -1.0, red = -1.0;
            // Among converged runs, the one with the smallest largest-to-smallest resistor ratio
            // wins; spreadRatio gives Double.MAX_VALUE for any non-positive resistor, and that
            // never passes the strict test, so such runs never replace the -1 values.
            double minSpread = Double.MAX_VALUE;
            // The starting points are 0.1 to 10^4 times the reactance of C4 at the first pole pair,
            // in decades. Each run starts with all four resistors equal.
            final double reactance = 1.0 / (w1 * c4);
            // For f1 = 1 kHz and C4 = 0.39 µF the reactance is 1/(6283·0.39e-6) ≈ 408 Ω, so the
            // six starts are about 40.8 Ω, 408 Ω, 4.08 kΩ, 40.8 kΩ, 408 kΩ and 4.08 MΩ.
            double start = 0.1 * reactance;
            do {
                try {
                    sV[0] = start;
                    sV[1] = start;
                    sV[2] = start;
                    sV[3] = start;
                    // 100 is the iteration limit passed to the root finder together with the
                    // relative tolerance.
                    RootFinder.solve(fn, sV, tolerance, 100);
                    final double spread = spreadRatio(sV);
                    if (spread < minSpread) {
                        rea = sV[0];
                        reb = sV[1];
                        rec = sV[2];
                        red = sV[3];
                        minSpread = spread;
                    }
                } catch (Exception e) {
                    // this starting point gives no solution
                }
                start *= 10.0;
            } while (start < 1.0e5 * reactance);

            // Because only all-positive runs are kept, this test passes exactly when at least one
            // start converged to four positive resistors.
            if (rea > 0.0 && reb > 0.0 && rec > 0.0 && red > 0.0) {
                // The error below uses the resistors rounded to the aG series with the current C5
                // and capacitor fields, so it measures how far the buildable design misses each
                // target, not the solver's exact fit.
                final double r1Std = Solver.roundToSeries(rea, aG);
                final double r2Std = Solver.roundToSeries(reb, aG);
                final double r3Std = Solver.roundToSeries(rec, aG);
                final double r4Std = Solver.roundToSeries(red, aG);
                final double c345 = c34 + cap5Value;
                final double c23r2 = c23 * r2Std;
                final double c12r1 = c12 * r1Std;
                final double c5r4 = cap5Value * r4Std;
                final double c45 = cap5Value + c4;
                final double r12 = r1Std * r2Std;
                // Sums the absolute relative errors of a0 to a3, using the same four expressions
                // as coefficientResiduals; errors of 0.01, -0.02, 0.005 and 0 add up to 0.035.
                final double error = Math.abs((c345 * r3Std + c23r2 + c12r1 - c5r4 * rn5) / target0 - 1.0)
                        + Math.abs(((c5r4 * c34 + (c45 * c23 + c23p) * r2Std + c345 * c12 * r1Std) * r3Std
                        + (c23p + c13 + c1 * c2) * r12 - rn5 * r4Std * cap5Value * (c23r2 + c12r1)) / target1 - 1.0)
                        + Math.abs(((c5r4 * (r2Std * c4 * c23 + c12r1 * c34)
                        + (((c45 + c1) * c3 + c45 * c1) * c2 + c45 * c13) * r12) * r3Std
                        - rn5 * r2Std * r4Std * cap5Value * (c2 * (c3 * r3Std + c1 * r1Std) + c3 * r1Std * c12))
                        / target2 - 1.0)
                        + Math.abs(r12 * r3Std * r4Std * cap5Value * (c4 * (c23p + c1 * c23) - c1 * c23p * rn5)
                        / target3 - 1.0);
                // The nominal fields keep the unrounded solver values and the actual fields their
                // rounded forms; on a tie the earlier C5 is kept because the test is strict.
                if (error < bestError) {
                    cap5Nominal = cap5Value;
                    cap5 = cap5Value;
                    r1Nominal = rea;
                    r2Nominal = reb;
                    r3Nominal = rec;
                    r4Nominal = red;
                    r1 = r1Std;
                    r2 = r2Std;
                    r3 = r3Std;
                    r4 = r4Std;
                    bestError = error;
                }
            }
            // Written as a negated less-than so a NaN C5 also ends the sweep; when maxCap5 equals
            // the start, as setCapacitorQ passes, the first value not below it ends the loop.
            if (!(cap5Value < maxCap5) || isCancelled()) {
                return bestError;
            }
        }
    }

    /**
     * Builds the list of GUI items representing the high-pass, Multiple-Feedback ideal
     * filter circuit prototype.
     *
     * @return an ArrayList containing the high-pass, Multiple-Feedback circuit prototype
     */
    static ArrayList buildSchematicItems() {
        // The ArrayList that will be returned
        final ArrayList schematicItems = new ArrayList<>();

        // Components
        schematicItems.add(new Component(500f, 75f, SchematicElement.OPAMP, "U1", -35f, -115f, -35f, -150f));
        // The component labels here are the keys accepted by findNode and listed by
        // getPrimaryItems.
        schematicItems.add(new Component(75f, 150f, SchematicElement.CAPACITOR, "C1", -25f, 10f, -15f, -40f));
        schematicItems.add(new Component(175f, 150f, SchematicElement.CAPACITOR, "C2", -25f, 10f, -15f, -40f));
        schematicItems.add(new Component(275f, 150f, SchematicElement.CAPACITOR, "C3", -25f, 10f, -15f, -40f));
        schematicItems.add(new Component(375f, 150f, SchematicElement.CAPACITOR, "C4", -25f, 10f, 25f, 10f));
        schematicItems.add(new Component(375f, 50f, SchematicElement.CAPACITOR, "C5", 0f, 25f, 0f, -40f));
        schematicItems.add(new Component(150f, 25f, SchematicElement.RESISTOR_VERTICAL, "R1", 20f, -20f, 20f, -40f));
        schematicItems.add(new Component(325f, 200f, SchematicElement.RESISTOR, "R2", -10f, 20f, 25f, 20f));
        schematicItems.add(new Component(350f, 25f, SchematicElement.RESISTOR_VERTICAL, "R3", -50f, -20f, -20f, -40f, 1));
        schematicItems.add(new Component(450f, 125f, SchematicElement.RESISTOR_VERTICAL, "R4", 20f, -20f, 20f, -40f));
        schematicItems.add(new Component(375f, -50f, SchematicElement.RESISTOR, "R5", 0f, 20f, 0f, -35f));
        schematicItems.add(new Component(575f, -50f, SchematicElement.RESISTOR, "R6", 0f, 20f, 0f, -35f));
        schematicItems.add(new Component(150f, -50f, SchematicElement.GROUND));
        schematicItems.add(new Component(350f, -50f, SchematicElement.GROUND));

        // Wires
        schematicItems.add(new Polyline(new float[]{0f, 50f}, new float[]{150f, 150f}));
        // Like the input wire above, each Polyline gets its vertex x values and y values as two
        // parallel arrays; this one runs from (125, 150) right to (150, 150) and up to (150, 50).
        schematicItems.add(new Polyline(new float[]{125f, 150f, 150f}, new float[]{150f, 150f, 50f}));
        schematicItems.add(new Polyline(new float[]{250f, 225f, 225f, 300f}, new float[]{150f, 150f, 200f, 200f}));
        schematicItems.add(new Polyline(new float[]{425f, 700f}, new float[]{150f, 150f}));
        schematicItems.add(new Polyline(new float[]{325f, 350f, 350f}, new float[]{150f, 150f, 50f}));
        schematicItems.add(new Polyline(new float[]{425f, 450f}, new float[]{50f, 50f}));
        schematicItems.add(new Polyline(new float[]{450f, 450f, 550f}, new float[]{0f, -50f, -50f}));
        schematicItems.add(new Polyline(new float[]{400f, 650f, 650f}, new float[]{200f, 200f, -50f}));

        // Junctions
        schematicItems.add(new Junction(150f, 150f));
        schematicItems.add(new Junction(225f, 150f));
        schematicItems.add(new Junction(350f, -50f));
        schematicItems.add(new Junction(350f, 50f));
        schematicItems.add(new Junction(350f, 150f));
        schematicItems.add(new Junction(450f, 150f));
        schematicItems.add(new Junction(450f, -50f));
        schematicItems.add(new Junction(450f, 50f));
        schematicItems.add(new Junction(650f, 150f));
        schematicItems.add(new Junction(650f, 25f));

        // Labels for the computed values
        schematicItems.add(new TextLabel("G", 175f, -125f));
        // Together with "G" above, these labels are filled by the entries with the same keys built
        // in getPrimaryItems.
        schematicItems.add(new TextLabel("F", 175f, -150f));
        schematicItems.add(new TextLabel("Q", 175f, -175f));
        schematicItems.add(new TextLabel("F3", 175f, -200f));

        // A new list is built on every call, so a caller can change it without affecting later
        // calls.
        return schematicItems;
    }

    /**
     * Returns the -3dB frequency of the circuit, found as the root of the squared
     * denominator magnitude relative to its high-frequency limit, minus 2.
     *
     * @param a first-order denominator coefficient
     * @param d second-order denominator coefficient
     * @param b third-order denominator coefficient
     * @param c fourth-order denominator coefficient
     * @return the -3dB frequency, or NaN on failure
     */
    private static double computeF3dB(final double a, final double d, final double b, final double c) {
        final double w3dB;
        try {
            // The search runs in rad/s and the result is turned into hertz on return. Newton
            // starts at a tenth of the larger of 1/√d and √(d/c); for d = 3 and c = 1 that is
            // 0.1·√3 ≈ 0.173 rad/s. 0.001 and 100 are the tolerance and iteration limit passed to
            // the solver.
            w3dB = NewtonSolver.solve(new NewtonSolver.Function() {
                @Override
                public final double evaluate(final double w) {
                    // At s = jw the denominator 1 + a·s + d·s² + b·s³ + c·s⁴ has real part c·w⁴ −
                    // d·w² + 1 and imaginary part w(a − b·w²); dividing |D|² by (c·w⁴)² tends to 1
                    // at high frequency, so the ratio 2 marks the point 3 dB below that limit.
                    final double w2 = w * w;
                    final double im = w * (a - b * w2);
                    final double w4 = w2 * w2;
                    final double re = c * w4 - d * w2 + 1.0;
                    return (im * im + re * re) / (c * c * w4 * w4) - 2.0;
                }
            }, Math.max(1.0 / Math.sqrt(d), Math.sqrt(d / c)) * 0.1, 0.001, 100);
        } catch (Exception e) {
            // Any solver exception yields NaN, which both callers pass straight to formatHertz.
            return Double.NaN;
        }
        return w3dB / (2.0 * Math.PI);
    }

    /**
     * Builds the residual function used by the root finder to determine the four
     * resistors from the target denominator coefficients.
     */
    private RootFinder.RootFunction buildCoefficientFunction(final double target0, final double target1,
                                                             final double target2, final double target3,
                                                             final double c1, final double c2, final double c3,
                                                             final double c4, final double c5,
                                                             final double rr5, final double rr6) {
        // The lambda captures the targets, capacitors and R5, R6 by value, so one function serves
        // every start for a given C5; the solver hands the four resistors in v, and
        // coefficientResiduals writes the four relative errors into fv.
        return (v, fv) -> coefficientResiduals(rr5, rr6, c3, c4, c5, c2, c1, target0, target1, target2, target3,
                v, fv);
    }

    /**
     * Computes the minimum gain-bandwidth product (GBW) required of the op-amp.
     *
     * @return the minimum GBW
     */
    private double computeGbw() {
        return computeGbwFromPoles(FilterBase.quarticRoots(polyCoeff0(), polyCoeff1(),
                polyCoeff2(), polyCoeff3()));
    }

    /**
     * Computes the minimum gain-bandwidth product (GBW) from a given set of roots.
     *
     * @param roots the roots of the polynomial
     * @return the minimum GBW
     */
    private double computeGbwFromPoles(final FilterBase.Roots roots) {
        // Uses the pass-band gain together with the frequency and Q of the second root pair; the
        // first pair does not enter the result.
        return scaledGain(getNaturalFrequency(), roots.poles[1], roots.weights[1]);
    }

    /**
     * Returns the spread ratio used when selecting candidate designs.
     *
     * @param v the four resistor values
     * @return the ratio between the largest and smallest element in v, or
     * {@code Double.MAX_VALUE} when no valid spread can be computed
     */
    private static double spreadRatio(final double[] v) {
        // Example: resistors of 1 kΩ, 2.2 kΩ, 4.7 kΩ and 10 kΩ give a spread of 10; any zero or
        // negative entry gives Double.MAX_VALUE, which designComponents and analyze never accept
        // as an improvement.
        final double minV = Math.min(v[0], Math.min(v[1], Math.min(v[2], v[3])));
        final double maxV = Math.max(v[0], Math.max(v[1], Math.max(v[2], v[3])));
        return ((minV > 0.0) && (maxV > 0.0)) ? (maxV / minV) : Double.MAX_VALUE;
    }

    /**
     * a0, the first-order coefficient of the denominator 1 + a0·s + a1·s² + a2·s³ + a3·s⁴ that
     * frequencyResponse evaluates; its R5/R6 term is subtracted, so a large ratio can drive it to
     * zero or below, which getPrimaryItems reports as no solution.
     */
    private double polyCoeff0() {
        return (cap4 + cap3 + cap5) * r3 + (cap3 + cap2) * r2 + (cap1 + cap2) * r1 -
                cap5 * r4 * r5 / r6;
    }

    /**
     * a1, the second-order coefficient; its subtracted term is R5/R6·R4·C5 times the sums
     * (C2+C3)R2 and (C1+C2)R1 that also appear in a0.
     */
    private double polyCoeff1() {
        return (r4 * cap5 * (cap4 + cap3) +
                ((cap3 + cap2) * (cap5 + cap4) + cap2 * cap3) * r2 +
                (cap2 + cap1) * (cap4 + cap5 + cap3) * r1) * r3 +
                r1 * r2 * (cap2 * cap3 + cap1 * cap3 + cap1 * cap2) -
                r5 / r6 * r4 * cap5 * (r2 * (cap3 + cap2) + r1 * (cap1 + cap2));
    }

    /**
     * a2, the third-order coefficient; like a0 and a1 it has one negative term proportional to
     * R5/R6, which is why the display methods test a0 to a2 for positivity before finding roots.
     */
    private double polyCoeff2() {
        return (r4 * cap5 * (r2 * cap4 * (cap3 + cap2) + (cap2 + cap1) * (cap4 + cap3) * r1) +
                r1 * r2 * (((cap5 + cap4 + cap1) * cap3 + (cap5 + cap4) * cap1) * cap2 +
                        cap1 * cap3 * (cap5 + cap4))) * r3 -
                r2 * (r5 / r6) * r4 * cap5 * ((cap3 * r3 + cap1 * r1) * cap2 + r1 * cap3 * (cap2 + cap1));
    }

    /**
     * a3, the fourth-order coefficient. With C1 = 0.13 µF, C2 = C3 = C4 = 0.39 µF and R5/R6 = 2
     * the bracket is 0.0989 − 0.0395 ≈ 0.0593 µF³, so a3 is positive for any positive R1 to R4.
     */
    private double polyCoeff3() {
        return r1 * r2 * r3 * r4 * cap5 *
                (cap4 * (cap2 * cap3 + (cap3 + cap2) * cap1) -
                        cap1 * cap2 * cap3 * r5 / r6);
    }

    /**
     * Only R1 to R4 are tested because the design leaves exactly these at -1 when it finds no
     * solution; R5 and R6 are set from fixed values in computeTable.
     */
    private boolean allResistorsPositive() {
        return r1 > 0.0 && r2 > 0.0 && r3 > 0.0 && r4 > 0.0;
    }

    /**
     * Read by the C5 sweep in designComponents and the C1 sweep in computeTable, once after each
     * step.
     */
    public final boolean isCancelled() {
        return cancelled;
    }

    // Applies the capacitor values entered for a tuning option and, for the gain
    // option, designs the resistors again.
    @Override
    public final void solve(final int aCase, final String[] valueStr, final double[] aG, final double[] aS,
                            final double[] aL) throws AnalysisException {
        // Any aCase other than the gain and QF options leaves the design unchanged.
        if (aCase != R.string.TuneLblGain) {
            if (aCase == R.string.TuneLblQF) {
                try {
                    // The row's C5 is snapped back to the series value analyze solved with, so
                    // the solver, sensitive to the last bit, finds the same parts.
                    setCapacitorQ("C5", Solver.roundToSeries(UnitFormatter.parseValue(valueStr[0]), aS), aG, aS, aL);
                } catch (NumberFormatException e) {
                    // A NumberFormatException from parsing either entry is rethrown as
                    // AnalysisException with the same message.
                    throw new AnalysisException(e.getMessage());
                }
            }
        } else {
            try {
                // valueStr follows the gain option's columns from getNodes: index 0 is C1 and
                // index 1 the shared C2, C3, C4 value; both nominal and actual fields take the
                // parsed values as entered, without series rounding.
                cap1Nominal = UnitFormatter.parseValue(valueStr[0]);

                final double newValue = UnitFormatter.parseValue(valueStr[1]);
                cap2Nominal = newValue;
                cap3Nominal = newValue;
                cap4Nominal = newValue;

                cap1 = cap1Nominal;
                cap2 = newValue;
                cap3 = newValue;
                cap4 = newValue;

                // C5 is swept from C4 up to the first value at or above 20·C4, for example 0.39 µF
                // to 7.8 µF; designComponents leaves R1 to R4 already rounded, and computeResponse
                // is not called here.
                designComponents(aG, aS, cap4, cap4 * 20.0);
            } catch (NumberFormatException e) {
                throw new AnalysisException(e.getMessage());
            }
        }
    }

    public final void setCapacitorQ(final String aCapacitorKey, final double aQ, final double[] aG, final double[] aS,
                                    final double[] aL) {
        // The named capacitor (C5, from the QF option) takes aQ; R1..R4 are designed for it as in
        // the QF rows of analyze, and computeResponse rounds them to the series.
        designComponents(aG, aS, aQ, aQ);
        // computeResponse then rounds every nominal value, C1 to C4 and R5, R6 included; if no
        // positive set was found at this C5, R1 to R4 stay at -1 and C5 keeps its earlier value.
        computeResponse(aG, aS, aL);
    }

    @Override
    public final double[] frequencyResponse(final double[] xData) {
        // Evaluated from the actual fields on each call, so it reflects the last rounding done by
        // computeResponse or designComponents.
        final double rn5 = r5 / r6;
        final double den0 = polyCoeff0();
        final double den1 = polyCoeff1();
        final double den2 = polyCoeff2();
        final double den3 = polyCoeff3();

        // num0 to num3 are the coefficients of C1·s + num0·s² + num1·s³ + num2·s⁴ + num3·s⁵, the
        // polynomial whose real and imaginary parts at s = j2πf form the divide arguments below.
        final double num0 = ((r2 + r1) * cap2 + (r3 + r2) * cap3 + (cap4 + cap5) * r3 - cap5 * r4 * rn5) * cap1;
        final double num1 = ((((cap3 + cap4 + cap5) * cap2 + (cap4 + cap5) * cap3) * r3 + cap3 * cap2 * r1) * r2
                + ((cap3 + cap4 + cap5) * cap2 * r1 + r4 * cap5 * (cap3 + cap4)) * r3
                - rn5 * r4 * cap5 * ((r2 + r1) * cap2 + cap3 * r2)) * cap1;
        final double num2 = (((r2 * cap4 * (cap2 * r1 + cap5 * r4) + r1 * cap2 * cap5 * (r4 + r2)) * cap3
                + r4 * cap5 * cap4 * cap2 * (r2 + r1)) * r3
                - rn5 * r2 * r4 * cap2 * cap3 * cap5 * (r3 + r1)) * cap1;
        final double num3 = cap5 * cap4 * cap3 * cap2 * cap1 * r1 * r2 * r3 * r4;

        final double[] vlI = new double[xData.length];
        for (int i = 0; i < vlI.length; ++i) {
            final double sLF = xData[i] * (2.0 * Math.PI);
            final double sSq = sLF * sLF;
            // The first Complex is the denominator at s = jω, with real part a3·ω⁴ − a1·ω² + 1 and
            // imaginary part ω(a0 − a2·ω²); the divide arguments are built the same way from the
            // C1 polynomial. At 0 Hz both divide arguments are 0.
            vlI[i] = new Complex((den3 * sSq - den1) * sSq + 1.0, (den0 - den2 * sSq) * sLF)
                    .divide((num2 * sSq - num0) * sSq, ((num3 * sSq - num1) * sSq + cap1) * sLF).magnitude();
        }

        return vlI;
    }

    @Override
    public final void reset() {
        // Only sets the flag; the sweeps notice it at their next check, after the current C5 or C1
        // value, and designComponents clears it again on its next call.
        cancelled = true;
    }

    @Override
    public final ComponentValue findNode(final String key, final boolean showMutualInductance) {
        ComponentValue result;

        // Returns null for any other key, including G, F, Q and F3. The U1 entry computes the GBW
        // from the current coefficients without the positivity checks used in getPrimaryItems.
        switch (key) {
            // Each component entry pairs the nominal value with the series-rounded one currently
            // in use, built fresh from the fields at call time.
            case "C1":
                result = new ComponentValue(this, key, 4, cap1Nominal, cap1);
                break;
            case "C2":
                result = new ComponentValue(this, key, 4, cap2Nominal, cap2);
                break;
            case "C3":
                result = new ComponentValue(this, key, 4, cap3Nominal, cap3);
                break;
            case "C4":
                result = new ComponentValue(this, key, 4, cap4Nominal, cap4);
                break;
            case "C5":
                result = new ComponentValue(this, key, 4, cap5Nominal, cap5);
                break;
            case "R1":
                result = new ComponentValue(this, key, 1, r1Nominal, r1);
                break;
            case "R2":
                result = new ComponentValue(this, key, 1, r2Nominal, r2);
                break;
            case "R3":
                result = new ComponentValue(this, key, 1, r3Nominal, r3);
                break;
            case "R4":
                result = new ComponentValue(this, key, 1, r4Nominal, r4);
                break;
            case "R5":
                result = new ComponentValue(this, key, 1, r5Nominal, r5);
                break;
            case "R6":
                result = new ComponentValue(this, key, 1, r6Nominal, r6);
                break;
            case "U1": {
                result = new ComponentValue(this, key, 47,
                        TheApp.getStringById(R.string.LblOA)).addRow(
                                TheApp.getStringById(R.string.ICMinGBW),
                                UnitFormatter.formatHertz(computeGbw()));
                break;
            }
            default:
                result = null;
                break;
        }

        return result;
    }

    @Override
    public final ArrayList<ComponentValue> getPrimaryItems(final boolean aAllowNtwExt) {
        final ArrayList<ComponentValue> pElNomValues = new ArrayList<>();

        // Every path returns the same sixteen entries in the same order: C1 to C5, R1 to R6, G,
        // then U1, F, Q and F3; only the text of the last four changes.
        pElNomValues.add(new ComponentValue(this, "C1", 4, cap1Nominal, cap1));
        pElNomValues.add(new ComponentValue(this, "C2", 4, cap2Nominal, cap2));
        pElNomValues.add(new ComponentValue(this, "C3", 4, cap3Nominal, cap3));
        pElNomValues.add(new ComponentValue(this, "C4", 4, cap4Nominal, cap4));
        pElNomValues.add(new ComponentValue(this, "C5", 4, cap5Nominal, cap5));

        pElNomValues.add(new ComponentValue(this, "R1", 1, r1Nominal, r1));
        pElNomValues.add(new ComponentValue(this, "R2", 1, r2Nominal, r2));
        pElNomValues.add(new ComponentValue(this, "R3", 1, r3Nominal, r3));
        pElNomValues.add(new ComponentValue(this, "R4", 1, r4Nominal, r4));
        pElNomValues.add(new ComponentValue(this, "R5", 1, r5Nominal, r5));
        pElNomValues.add(new ComponentValue(this, "R6", 1, r6Nominal, r6));

        // The gain depends only on C1 to C4, R5 and R6, so G is valid and shown even before R1 to
        // R4 have been found.
        final String ntwGainStr = formatGainInfo(getNaturalFrequency());
        pElNomValues.add(new ComponentValue(this, "G", -49, ntwGainStr));

        // A non-positive R1 to R4 means the last design failed, so no coefficients or roots are
        // computed.
        if (!allResistorsPositive()) {
            final String unavailable = TheApp.getStringById(R.string.LblOA);
            pElNomValues.add(new ComponentValue(this, "U1", 47, unavailable));

            final String noSolution = TheApp.getStringById(R.string.SchNoSolution);
            pElNomValues.add(new ComponentValue(this, "F", -49, noSolution));
            pElNomValues.add(new ComponentValue(this, "Q", -49, noSolution));
            pElNomValues.add(new ComponentValue(this, "F3", -49, noSolution));
            return pElNomValues;
        }

        final double ntwDenA0 = polyCoeff0();
        final double ntwDenA1 = polyCoeff1();
        final double ntwDenA2 = polyCoeff2();
        final double ntwDenA3 = polyCoeff3();

        // a0 to a2 must be positive before quarticRoots is called; a3 is not tested here.
        if (ntwDenA0 > 0.0 && ntwDenA1 > 0.0 && ntwDenA2 > 0.0) {
            final FilterBase.Roots roots = FilterBase.quarticRoots(ntwDenA0, ntwDenA1, ntwDenA2, ntwDenA3);
            if (roots.allPositive()) {
                final String maxOACapableOfMaintainingSpecs = TheApp.getStringById(R.string.LblOA);
                pElNomValues.add(new ComponentValue(this, "U1", 47, maxOACapableOfMaintainingSpecs).addRow(
                        TheApp.getStringById(R.string.ICMinGBW), UnitFormatter.formatHertz(
                                computeGbwFromPoles(roots))));

                // poles hold the two pair frequencies and weights the matching Q values, as their
                // formatting with formatHertz and formatNumber shows; the first pair is listed
                // before the second in both F and Q.
                final double prp1VWl = roots.poles[0];
                final double prp2VWl = roots.poles[1];
                final double prp1QVl = roots.weights[0];
                final double prp2QVl = roots.weights[1];

                final String prp1WlVl = TheApp.formatString(R.string.FltSchCutoffFreq2, UnitFormatter.formatHertz(prp1VWl), UnitFormatter.formatHertz(prp2VWl));
                pElNomValues.add(new ComponentValue(this, "F", -49, prp1WlVl));

                final String prp1QVlStr = TheApp.formatString(R.string.FltSchQ2, UnitFormatter.formatNumber(prp1QVl), UnitFormatter.formatNumber(prp2QVl));
                pElNomValues.add(new ComponentValue(this, "Q", -49, prp1QVlStr));

                // computeF3dB takes the coefficients in a0, a1, a2, a3 order, matching its
                // parameters a, d, b, c.
                final double ntwVlFdB = computeF3dB(ntwDenA0, ntwDenA1, ntwDenA2, ntwDenA3);
                final String ntwVlFdBStr = TheApp.formatString(R.string.FltSchFreq3dB1, UnitFormatter.formatHertz(ntwVlFdB));
                pElNomValues.add(new ComponentValue(this, "F3", -49, ntwVlFdBStr));

                return pElNomValues;
            } else {
                final String maxOACapableOfMaintainingSpecs = TheApp.getStringById(R.string.LblOA);
                pElNomValues.add(new ComponentValue(this, "U1", 47, maxOACapableOfMaintainingSpecs));

                final String unstable = TheApp.getStringById(R.string.SchUnstable);
                pElNomValues.add(new ComponentValue(this, "F", -49, unstable));
                pElNomValues.add(new ComponentValue(this, "Q", -49, unstable));
                pElNomValues.add(new ComponentValue(this, "F3", -49, unstable));
                return pElNomValues;
            }
        } else {
            final String maxOACapableOfMaintainingSpecs = TheApp.getStringById(R.string.LblOA);
            pElNomValues.add(new ComponentValue(this, "U1", 47, maxOACapableOfMaintainingSpecs));

            final String noSolution = TheApp.getStringById(R.string.SchNoSolution);
            pElNomValues.add(new ComponentValue(this, "F", -49, noSolution));
            pElNomValues.add(new ComponentValue(this, "Q", -49, noSolution));
            pElNomValues.add(new ComponentValue(this, "F3", -49, noSolution));
            return pElNomValues;
        }
    }

    @Override
    public final float[][] getCurve() {
        // The arrays are fixed and do not depend on any component or target value.
        return new float[][]{{1, 1}, {1}, {1}, {1}};
    }

    // Returns formatted strings describing the computed network values.
    @Override
    public final ArrayList<InfoRow> getSecondaryItems(final boolean aAllowNtwExt) {
        final ArrayList<InfoRow> iNetworkInfo = new ArrayList<>();

        // The gain row shows the pass-band gain both as a ratio and converted by ratioToDb20.
        if (allResistorsPositive()) {
            final double nL = getNaturalFrequency();
            final String s3 = TheApp.getStringById(R.string.SchGain);
            final String s4 = TheApp.formatString(R.string.SchGain2, UnitFormatter.formatNumber(nL), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(nL)));
            iNetworkInfo.add(new InfoRow(s3, s4));

            final double De0 = polyCoeff0();
            final double De1 = polyCoeff1();
            final double De2 = polyCoeff2();
            final double De3 = polyCoeff3();

            // Same gating as getPrimaryItems: a0 to a2 positive, then all roots positive; when the
            // roots are not all positive only the gain row is returned.
            if (De0 > 0.0 && De1 > 0.0 && De2 > 0.0) {
                final FilterBase.Roots roots = FilterBase.quarticRoots(De0, De1, De2, De3);
                if (roots.allPositive()) {
                    final double s11 = roots.poles[0];
                    final double s12 = roots.poles[1];
                    final double q1 = roots.weights[0];
                    final double q2 = roots.weights[1];

                    // Rows follow the pair order: frequency and Q of the first pair, then of the
                    // second, then the -3 dB frequency and the GBW.
                    final String s5 = TheApp.formatString(R.string.FltCutF1, "1");
                    final String s6 = UnitFormatter.formatHertz(s11);
                    iNetworkInfo.add(new InfoRow(s5, s6));

                    final String s7 = TheApp.getStringById(R.string.FltQ);
                    final String s8 = UnitFormatter.formatNumber(q1);
                    iNetworkInfo.add(new InfoRow(s7, s8));

                    final String s9 = TheApp.formatString(R.string.FltCutF1, "2");
                    final String s10 = UnitFormatter.formatHertz(s12);
                    iNetworkInfo.add(new InfoRow(s9, s10));

                    final String s11f = TheApp.getStringById(R.string.FltQ);
                    final String s12f = UnitFormatter.formatNumber(q2);
                    iNetworkInfo.add(new InfoRow(s11f, s12f));

                    final String sN1184 = TheApp.getStringById(R.string.FltFreq3dB);
                    final double von = computeF3dB(De0, De1, De2, De3);
                    final String vn = UnitFormatter.formatHertz(von);
                    iNetworkInfo.add(new InfoRow(sN1184, vn));

                    final String sGBW = TheApp.getStringById(R.string.FltGBW);
                    final String gbw = UnitFormatter.formatHertz(computeGbwFromPoles(roots));
                    iNetworkInfo.add(new InfoRow(sGBW, gbw));
                }
                return iNetworkInfo;
            }
        }

        // Reached when R1 to R4 are not all positive or when a0 to a2 fail the positivity test.
        final String s3 = TheApp.getStringById(R.string.SchGain);
        final String s4 = TheApp.getStringById(R.string.SchUnstable);
        iNetworkInfo.add(new InfoRow(s3, s4));
        return iNetworkInfo;
    }

    // Returns the pass-band gain of the filter circuit.
    @Override
    final double getNaturalFrequency() {
        // For the sample values (C1 = 0.13 µF, C2 = C3 = C4 = 0.39 µF, R5 = 1180,
        // R6 = 590), numerator and denominator are both about 3.50e-17, which gives a gain of 1.
        return (cap1 * cap2 * cap3 * (r5 + r6)) /
                (((cap1 + cap2) * cap3 + cap1 * cap2) * cap4 * r6 - cap1 * cap2 * cap3 * r5);
    }

    @Override
    public final ArrayList getDisplayItems(final boolean aAllowNtwExt) {
        // A new schematic list is built on each call; it holds no component values.
        return buildSchematicItems();
    }

    // Returns the frequency of the second pole pair.
    @Override
    final double getQFactor() {
        // Recomputes the quartic roots from the actual fields on each call, with no check that the
        // coefficients or roots are positive, and returns the same second-pair frequency that
        // computeGbwFromPoles uses.
        return FilterBase.quarticRoots(polyCoeff0(), polyCoeff1(), polyCoeff2(), polyCoeff3()).poles[1];
    }

    // Designs the capacitors and resistors for the gain and the two pole pairs.
    @Override
    public final void computeTable(final double[] aG, final double[] aS, final double[] aL) {
        // R5/R6 = 2 is kept. C1 steps through one decade with C2 = C3 = C4 set for the gain as
        // in the gain rows of analyze; designComponents picks C5 and R1..R4 for each, and the set
        // with the smallest coefficient and gain error is kept.
        r5Nominal = 1.18E3;
        // R5/R6 = 1180/590 = 2 reduces the C2 formula below to 3·C1/gain, because (2 − 2)·gain
        // vanishes; a gain of 1.5 gives C2 = 2·C1.
        r6Nominal = 0.59E3;

        // The actual R5 and R6 are also set to these unrounded values, so designComponents, which
        // reads the actual fields, works with a ratio of exactly 2.
        r5 = r5Nominal;
        r6 = r6Nominal;

        final double rn5 = r5 / r6;
        double[] best = null;
        double bestError = Double.MAX_VALUE;
        // The C1 sweep starts at defaultStep(cutoffFreq1), so calculate must have set cutoffFreq1
        // first; it continues while the iterator has values and no reset arrives.
        final Solver.FreqIterator c1Values = Solver.iterate(defaultStep(cutoffFreq1), aS);
        do {
            cap1Nominal = c1Values.next();
            // C2 is rounded to the capacitor series, so the gain then differs slightly from the
            // target; that gain error is added to the design error below.
            cap2Nominal = Solver.roundToSeries(((rn5 - 2.0) * gain + rn5 + 1.0) * cap1Nominal / gain, aS);
            cap3Nominal = cap2Nominal;
            cap4Nominal = cap2Nominal;

            cap1 = cap1Nominal;
            cap2 = cap2Nominal;
            cap3 = cap3Nominal;
            cap4 = cap4Nominal;
            // When designComponents finds nothing it returns Double.MAX_VALUE, and adding the gain
            // error leaves the sum at least that large, so such a C1 never becomes best.
            final double error = designComponents(aG, aS, cap4, cap4 * 20.0) + Math.abs(getNaturalFrequency() / gain - 1.0);
            if (error < bestError) {
                bestError = error;
                // Only nominal values are stored; C3 and C4 equal C2 and are restored from the
                // same entry, and the rounded values are rebuilt by computeResponse at the end.
                best = new double[]{cap1Nominal, cap2Nominal, cap5Nominal, r1Nominal, r2Nominal, r3Nominal, r4Nominal};
            }
        } while (c1Values.hasNext() && !isCancelled());
        // Without any solution the resistors stay at -1, which the screens show as no solution.
        if (best != null) {
            cap1Nominal = best[0];
            cap2Nominal = best[1];
            cap3Nominal = best[1];
            cap4Nominal = best[1];
            cap5Nominal = best[2];
            r1Nominal = best[3];
            r2Nominal = best[4];
            r3Nominal = best[5];
            r4Nominal = best[6];
        }
        computeResponse(aG, aS, aL);
    }

    // Sets the actual component values from the nominal ones, using the given
    // resistor and capacitor series.
    @Override
    public final void computeResponse(final double[] aG, final double[] aS, final double[] aL) {
        // Capacitors use the aS series and resistors the aG series, the same split
        // designComponents uses; only these actual values enter polyCoeff0 to polyCoeff3.
        cap1 = Solver.roundToSeries(cap1Nominal, aS);
        cap2 = Solver.roundToSeries(cap2Nominal, aS);
        cap3 = Solver.roundToSeries(cap3Nominal, aS);
        cap4 = Solver.roundToSeries(cap4Nominal, aS);
        cap5 = Solver.roundToSeries(cap5Nominal, aS);

        r1 = Solver.roundToSeries(r1Nominal, aG);
        r2 = Solver.roundToSeries(r2Nominal, aG);
        r3 = Solver.roundToSeries(r3Nominal, aG);
        r4 = Solver.roundToSeries(r4Nominal, aG);
        r5 = Solver.roundToSeries(r5Nominal, aG);
        r6 = Solver.roundToSeries(r6Nominal, aG);
    }

    // Reads the design targets and lists them as input messages.
    @Override
    public final void calculate(final DataMap aData) throws AnalysisException {
        // Only the linear Gain entry is read here; the gain formulas in computeTable and analyze
        // divide by it.
        gain = aData.getDouble("Gain");
        final double corner = aData.getDouble("Freq");
        final ApproximationType type = (ApproximationType) aData.getObject("T");
        final double ripple = aData.getDouble("RdB");
        // Highpass pole pairs lie at the corner divided by their frequency scales.
        final FreqScale stage1 = FreqScale.create(type, 4, 1, ripple);
        final FreqScale stage2 = FreqScale.create(type, 4, 2, ripple);
        cutoffFreq2 = corner / stage2.getFrequencyScale();
        cutoffFreq1 = corner / stage1.getFrequencyScale();
        q2 = stage2.getQ();
        q1 = stage1.getQ();

        // F1, Q1, F2 and Q2 report the derived targets back into aData for display; getNodes and
        // analyze read the same fields.
        aData.put("F1", new Message(-1, TheApp.formatString(
                R.string.FltInCutF1, "1"), UnitFormatter.formatHertz(cutoffFreq1)));
        aData.put("Q1", new Message(-1, R.string.FltInQ, UnitFormatter.formatNumber(q1)));
        aData.put("F2", new Message(-1, TheApp.formatString(
                R.string.FltInCutF1, "2"), UnitFormatter.formatHertz(cutoffFreq2)));
        aData.put("Q2", new Message(-1, R.string.FltInQ, UnitFormatter.formatNumber(q2)));
    }

    // Returns the list of tuneable component combinations.
    @Override
    public final TuneOption[] getNodes() {
        // The two option ids are the aCase values that solve and analyze branch on: TuneLblGain
        // tunes C1 and, through the gain formula, C2 to C4; TuneLblQF tunes C5. Each header array
        // matches the rows analyze reports, three columns for gain and five for QF.
        final TuneOption[] tuneOpt = new TuneOption[2];
        final CapacitanceUnit[] pCUnits = CapacitanceUnit.values();

        // The starting value shown is the current actual C1 here and the current actual C5 for the
        // QF option.
        tuneOpt[0] = new TuneOption(R.string.TuneLblGain, TheApp.getStringById(R.string.TuneLblGain),
                TheApp.formatString(R.string.TuneTgtGain2, UnitFormatter.formatNumber(gain),
                        UnitFormatter.formatDb(UnitFormatter.ratioToDb20(gain))), "C1", UnitFormatter.formatFarads(cap1),
                pCUnits, new String[]{"C1", "C2,C3,C4", TheApp.getStringById(R.string.TuneHdrDev)});

        tuneOpt[1] = new TuneOption(R.string.TuneLblQF, TheApp.getStringById(R.string.TuneLblQF),
                TheApp.formatString(R.string.TuneTgtQF4, UnitFormatter.formatNumber(q1),
                        UnitFormatter.formatHertz(cutoffFreq1), UnitFormatter.formatNumber(q2),
                        UnitFormatter.formatHertz(cutoffFreq2)),
                "C5", UnitFormatter.formatFarads(cap5), pCUnits, new String[]{"C5", TheApp.formatString(
                R.string.TuneHdrQ1, "1"), TheApp.formatString(R.string.TuneHdrF1, "1"),
                TheApp.formatString(R.string.TuneHdrQ1, "2"), TheApp.formatString(
                R.string.TuneHdrF1, "2")});

        return tuneOpt;
    }

    // Lists the candidate values of the tuned capacitor for the chosen tuning option.
    @Override
    public final void analyze(final int aCase, final double aStartValue, final double[] aG,
                              final double[] aS, final double[] aL, final Network.Listener listener) {
        // listener.isDone acts as a keep-going signal: each sweep continues only while it returns
        // true.
        if (aCase == R.string.TuneLblGain) {
            // Steps C1 through the capacitor series and reports the matching C2 values
            final double[] candidates = new double[2];
            final double rn5 = r5 / r6;
            // C1 is stepped over one decade above aStartValue; with 0.1 µF the sweep ends after
            // the last value not above 1 µF.
            final double maxC1 = aStartValue * 10.0;
            final Solver.FreqIterator c1Values = Solver.iterate(aStartValue, aS);

            while (true) {
                final double c1Value = c1Values.next();
                // This stop test comes before any result, so a C1 above the limit is never
                // reported; the QF branch reports first and tests afterwards.
                if (!(c1Value <= maxC1) || !listener.isDone()) {
                    return;
                }
                // For example, with R5/R6 = 2 and gain 1 this gives C2 = 3·C1, so C1 = 0.13 µF
                // gives 0.39 µF.
                final double c2Value = ((rn5 - 2.0) * gain + rn5 + 1.0) * c1Value / gain;
                // The do-while reads candidates at least once, so it relies on standardNeighbours
                // returning at least one neighbour. Each standard neighbour of C2 is reported with
                // its error.
                int count = Solver.findBracket(c2Value, aS, candidates);
                // findBracket fills candidates and returns how many it filled; the countdown
                // reports them from the last filled index back to index 0.
                do {
                    count--;
                    // er is the relative error of the gain the circuit would have with C2 = C3 =
                    // C4 = candidate; with R5/R6 = 2, gain 1 and C1 = 0.13 µF, a candidate of 0.39
                    // µF gives 0% and 0.33 µF gives 0.39/0.33 − 1 ≈ 18.2%.
                    final double er = Math.abs((rn5 + 1.0) * c1Value
                            / ((candidates[count] + (2.0 - rn5) * c1Value) * gain) - 1.0);
                    listener.onResult(new String[]{
                            UnitFormatter.formatFarads(c1Value),
                            UnitFormatter.formatFarads(candidates[count]),
                            UnitFormatter.formatPercent(er * 100.0)});
                } while (count > 0);
            }
        }
        if (aCase == R.string.TuneLblQF) {
            // Steps C5 through the capacitor series, designs the resistors for each value
            // and reports those whose Q and frequencies are within 25% of the targets
            final double w1 = cutoffFreq1 * (2.0 * Math.PI);
            final double w2 = cutoffFreq2 * (2.0 * Math.PI);
            // The same four targets as designComponents; target2 lists its two terms in the other
            // order, which gives the same sum.
            final double target0 = 1.0 / (q2 * w2) + 1.0 / (q1 * w1);
            final double w1Sq = w1 * w1;
            final double target1 = 1.0 / (q1 * w1 * q2 * w2) + 1.0 / (w2 * w2) + 1.0 / w1Sq;
            final double target2 = 1.0 / (q1 * w1 * w2 * w2) + 1.0 / (q2 * w1Sq * w2);
            final double target3 = 1.0 / (w1Sq * w2 * w2);
            final double tolerance = 1e-9;
            final double rn5 = r5 / r6;
            final double c1 = cap1;
            final double c2 = cap2;
            final double c12 = c1 + c2;
            final double c3 = cap3;
            final double c23 = c2 + c3;
            final double c34 = c3 + cap4;
            final double c13 = c1 * c3;
            final double c23p = c2 * c3;
            final double[] sV = new double[4];
            // No upper bound on C5 here: the sweep runs until the series iterator is exhausted or
            // the listener signals stop.
            final Solver.FreqIterator cap5Values = Solver.iterate(aStartValue, aS);

            while (true) {
                final double cap5Value = cap5Values.next();
                final RootFinder.RootFunction fn = buildCoefficientFunction(target0, target1, target2, target3,
                        cap1, cap2, cap3, cap4, cap5Value, r5, r6);

                double rea = -1.0, reb = -1.0, rec = -1.0, red = -1.0;
                double minSpread = Double.MAX_VALUE;
                // Fixed starts of 1 kΩ, 10 kΩ, 100 kΩ and 1 MΩ, unlike the reactance-based starts
                // in designComponents, so they do not move with C4 or the cutoff.
                double start = 1.0e3;
                do {
                    try {
                        sV[0] = start;
                        sV[1] = start;
                        sV[2] = start;
                        sV[3] = start;
                        RootFinder.solve(fn, sV, tolerance, 100);
                        final double spread = spreadRatio(sV);
                        if (spread < minSpread) {
                            rea = sV[0];
                            reb = sV[1];
                            rec = sV[2];
                            red = sV[3];
                            minSpread = spread;
                        }
                    } catch (Exception e) {
                        // this starting point gives no solution
                    }
                    start *= 10.0;
                } while (start < 1.0e7);

                // Passes only when some start converged to four positive resistors, as in
                // designComponents.
                if (rea > 0.0 && reb > 0.0 && rec > 0.0 && red > 0.0) {
                    final double r1Std = Solver.roundToSeries(rea, aG);
                    final double r2Std = Solver.roundToSeries(reb, aG);
                    final double r3Std = Solver.roundToSeries(rec, aG);
                    final double r4Std = Solver.roundToSeries(red, aG);
                    final double c4 = cap4;
                    final double c345 = c34 + cap5Value;
                    final double c23r2 = c23 * r2Std;
                    final double c12r1 = c12 * r1Std;
                    final double c5r4 = cap5Value * r4Std;
                    final double c45 = cap5Value + c4;
                    final double r12 = r1Std * r2Std;
                    // The coefficients are rebuilt from the rounded resistors with the same
                    // expressions as polyCoeff0 to polyCoeff3, and no field is written, so analyze
                    // leaves the current design untouched.
                    final FilterBase.Roots roots = FilterBase.quarticRoots(
                            c345 * r3Std + c23r2 + c12r1 - c5r4 * rn5,
                            (c5r4 * c34 + (c45 * c23 + c23p) * r2Std + c345 * c12 * r1Std) * r3Std
                                    + (c23p + c13 + cap1 * cap2) * r12
                                    - rn5 * r4Std * cap5Value * (c23r2 + c12r1),
                            (c5r4 * (r2Std * c4 * c23 + c12r1 * c34)
                                    + (((c45 + cap1) * cap3 + c45 * cap1) * cap2 + c45 * c13) * r12) * r3Std
                                    - r2Std * rn5 * r4Std * cap5Value
                                    * (cap2 * (cap3 * r3Std + cap1 * r1Std) + cap3 * r1Std * c12),
                            r12 * r3Std * r4Std * cap5Value * (c4 * (c23p + cap1 * c23) - cap1 * c23p * rn5));
                    // With a target q1 of 0.541, for example, the first Q must lie strictly
                    // between 0.406 and 0.676; the frequencies are compared with cutoffFreq1 and
                    // cutoffFreq2 the same way.
                    if (roots.allPositive() && Math.abs(roots.weights[0] / q1 - 1.0) < 0.25
                            && Math.abs(roots.weights[1] / q2 - 1.0) < 0.25
                            && Math.abs(roots.poles[0] / cutoffFreq1 - 1.0) < 0.25
                            && Math.abs(roots.poles[1] / cutoffFreq2 - 1.0) < 0.25) {
                        listener.onResult(new String[]{
                                UnitFormatter.formatFarads(cap5Value),
                                UnitFormatter.formatNumber(roots.weights[0]),
                                UnitFormatter.formatHertz(roots.poles[0]),
                                UnitFormatter.formatNumber(roots.weights[1]),
                                UnitFormatter.formatHertz(roots.poles[1])});
                    }
                }
                // Checked after this C5's result is sent, so the last iterator value is still
                // evaluated before the sweep ends.
                if (!cap5Values.hasNext() || !listener.isDone()) {
                    return;
                }
            }
        }
    }

    // Returns the complex response samples of the filter.
    @Override
    public final Complex[] getTransfer(int aCase, double[] vFs) {
        // With any of R1 to R4 non-positive, unit samples are returned instead of evaluating the
        // -1 marker values.
        if (!allResistorsPositive()) return unitComplexSamples(vFs);

        // The gain is negated, and the coefficients are handed on highest order first, a3 down to
        // a0.
        final double nL = -getNaturalFrequency();
        final double denominatorA0 = polyCoeff0();
        final double denominatorA1 = polyCoeff1();
        final double denominatorA2 = polyCoeff2();
        final double denominatorA3 = polyCoeff3();

        return bandpassComplexSamples2(vFs, nL, denominatorA3,
                denominatorA2, denominatorA1, denominatorA0);
    }

    @Override
    public final ScalableValue[] getNoise(int aCase, double fStart, double fStop,
                                        int aPoints) {
        if (!allResistorsPositive()) return zeroStepSamples(fStart, fStop, aPoints);

        // Unlike the other response methods, this one uses the target pole pairs from calculate,
        // not the built circuit's coefficients: for f1 = 1 kHz and q1 = 0.7071, 1/(q1·w1) ≈
        // 2.25e-4 s and 1/w1² ≈ 2.53e-8 s².
        final double G = -getNaturalFrequency();
        final double w1 = cutoffFreq1 * (2.0 * Math.PI);
        final double Q1 = 1.0 / (q1 * w1);
        final double w2 = cutoffFreq2 * (2.0 * Math.PI);
        return convolveCriticalSamples(fStart, fStop, aPoints, G, Q1, 1.0 / (w1 * w1), 1.0 / (q2 * w2),
                1.0 / (w2 * w2));
    }

    @Override
    public final double[] getMagnitude(int aCase, double xData[]) {
        if (!allResistorsPositive()) return zeroSamples(xData);

        // Like getTransfer, passes the actual coefficients highest order first, a3 down to a0, but
        // without the gain.
        final double denominatorA0 = polyCoeff0();
        final double denominatorA1 = polyCoeff1();
        final double denominatorA2 = polyCoeff2();
        final double denominatorA3 = polyCoeff3();
        return quadraticMagnitudes(xData, denominatorA3, denominatorA2,
                denominatorA1, denominatorA0);
    }
}
