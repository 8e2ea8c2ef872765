package filter;

import calc2.CapacitanceUnit;
import calc2.ComponentValue;
import calc2.DataMap;
import calc2.Message;
import calc2.Network;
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
import java.util.Arrays;

public class MfbBandpassFilter extends FilterBase implements Network, Serializable {
    private double gain = 0;
    private double poleFreq1 = 0;
    private double poleFreq2 = 0;
    private double poleQ = 0;
    private double gbwFactor = 0;
    /**
     * The solved fields hold exact computed values. The plain fields hold the values in use,
     * rounded to series by computeResponse and applySolution. -1 means not set.
     */
    private double solvedR1 = -1;
    private double solvedR2 = -1;
    private double solvedR3 = -1;
    private double solvedR4 = -1;
    private double solvedR5 = -1;
    private double solvedR6 = -1;
    private double solvedR7 = -1;
    private double solvedC1 = -1;
    private double solvedC2 = -1;
    private double solvedC3 = -1;
    private double solvedC4 = -1;
    private double r1 = -1;
    private double r2 = -1;
    private double r3 = -1;
    private double r4 = -1;
    private double r5 = -1;
    private double r6 = -1;
    private double r7 = -1;
    private double c1 = -1;
    private double c2 = -1;
    private double c3 = -1;
    private double c4 = -1;
    private transient volatile boolean cancelled = false;

    MfbBandpassFilter(int params) {
	super(BandpassFilterType.BandpassFourPoleMultipleFeedback, params);
	AbstractMap<String, Message> c = getContext();
	c.put("Gain", new Message(3, R.string.FltInGain, "1", 0.001, 1e3));
	c.put("GainDb", new Message(3, R.string.FltInGainDb, "0", -60.0, 60.0));
	c.put("Freq", new Message(3, R.string.FltInCenterFreq, "1000", 1.0, 1e9));
	c.put("Band", new Message(3, R.string.FltInPass, "1000", 1.0, 1e9));
	c.put("T", new Message(5, R.string.ImpMatchInType, ApproximationType.Butterworth, new ApproximationType[] { ApproximationType.Butterworth, ApproximationType.Bessel, ApproximationType.Chebyshev, ApproximationType.LinearPhase005, ApproximationType.LinearPhase05 }));
	c.put("RdB", new Message(3, R.string.FltInRipple, "1", 0.001, 3.0));
    }

    private double coefficientA() {
	double r = r4;
	// s³ coefficient of the denominator. It must stay identical to coefficientB, which the solver
	// evaluates. If the two drift apart, tuned values no longer reproduce the displayed response.
	double a = r1*r2*c1*(c2*r3*(c3 + c4) + c4*c3*r5) + r5*c2*c3*c4*((r1 + r2)*r3 + r1*r2);
	double b = (r3 + r4)*c1*c2*c4*r1*r2*r5*r6/r7;
	return (r*a - b)/(r1 + r2);
    }

    private static double coefficientB(final double r[]) {
	double r1 = r[0];
	double r2 = r[1];
	double r3 = r[2];
	double r4 = r[3];
	double r5 = r[4];
	double r6 = r[5];
	double r7 = r[6];
	double c1 = r[7];
	double c2 = r[8];
	double c3 = r[9];
	double c4 = r[10];

	double a = r1*r2*c1*(c2*r3*(c3 + c4) + c4*c3*r5) + r5*c4*c3*c2*(r3*(r1 + r2) + r1*r2);
	double b = (r3 + r4)*c1*c2*c4*r1*r2*r5*r6/r7;
	return (r4*a - b)/(r1 + r2);
    }

    /**
     * s⁴ coefficient, mirrored by coefficientD. It is positive whenever all components are
     * positive.
     */
    private double coefficientC() {
	return (r1*r2*r3*r4*r5*c1*c2*c3*c4)/(r1 + r2);
    }
    
    private static double coefficientD(final double r[]) {
	double r1 = r[0];
	double r2 = r[1];
	double r3 = r[2];
	double r4 = r[3];
	double r5 = r[4];
	double c1 = r[7];
	double c2 = r[8];
	double c3 = r[9];
	double c4 = r[10];

	return (r1*r2*r3*r4*r5*c1*c2*c3*c4)/(r1 + r2);
    }

    /**
     * Index layout shared by all static helpers: 0 to 6 are R1 to R7, and 7 to 10 are C1 to C4.
     */
    private double[] toValueArray() {
	return new double[] { r1, r2, r3, r4, r5, r6, r7, c1, c2, c3, c4 };
    }

    /**
     * Numerator s² coefficient, mirrored by computeK. With the default parts, 1 + r6/r7 = 1 +
     * 1180/590 = 3.
     */
    private double computeGainTerm() {
	return r4*r2*r5*c2*c4*(1 + r6/r7)/(r1 + r2);
    }

    private static double computeK(final double r[]) {
	double r1 = r[0];
	double r2 = r[1];
	double r4 = r[3];
	double r5 = r[4];
	double r6 = r[5];
	double r7 = r[6];
	double c2 = r[8];
	double c4 = r[10];
	return r4*r2*r5*c2*c4*(1 + r6/r7)/(r1 + r2);
    }

    /**
     * Only R1 is tested. A positive value is taken to mean every component value is present.
     */
    private boolean hasSolution() {
	return r1 > 0;
    }

    /**
     * Copies the five trial resistors into r, the array captured by residualFunction, then returns
     * one residual per equation: the gain term, then the s, s², s³ and s⁴ denominator
     * coefficients, each relative to its target. Callers pass the s, s², s³ and s⁴ targets as x,
     * z, b and d.
     */
    private static void evalResiduals(final double r[], double k, double x, double z, double b, double d, final double values[], double res[]) {
	r[0] = values[0];
	r[1] = values[1];
	r[2] = values[2];
	r[3] = values[3];
	r[4] = values[4];
	res[0] = computeK(r)/k - 1;
	res[1] = coefficientX(r)/x - 1;
	res[2] = coefficientZ(r)/z - 1;
	res[3] = coefficientB(r)/b - 1;
	res[4] = coefficientD(r)/d - 1;
    }

    private void applySolution(double[] y) {
	final double[] v = toValueArray();
	v[0] = solvedR1;
	v[1] = solvedR2;
	v[2] = solvedR3;
	v[3] = solvedR4;
	v[4] = solvedR5;
	roundNearTargets(v, y, true);
	r1 = v[0];
	r2 = v[1];
	r3 = v[2];
	r4 = v[3];
	r5 = v[4];
    }

    /**
     * Rounds R1 to R5 in v[0..4] to the series. The sections are touchy, so of the choices of the
     * series values next to each (the one below and above, with wide also the next ones out), the
     * set nearest the targets is kept; its error (see designError) is returned.
     */
    private double roundNearTargets(final double[] v, final double[] series, final boolean wide) {
	final double[][] next = new double[5][];
	for (int i = 0; i < 5; i++) {
	    final double below = Solver.nearestSeriesValueBelow(v[i], series), above = Solver.roundUpToSeries(v[i], series);
	    next[i] = !wide ? new double[] { below, above } : new double[] { below, above,
		    Solver.nearestSeriesValueBelow(below*(1 - 1e-6), series), Solver.roundUpToSeries(above*(1 + 1e-6), series) };
	}
	final int n = next[0].length, count = n*n*n*n*n;
	double best = Double.MAX_VALUE;
	int bestChoice = 0;
	// Each choice is a number with one digit of base n per resistor; the last pass puts back the
	// best one.
	for (int choice = 0; choice <= count; choice++) {
	    for (int i = 0, digits = choice < count ? choice : bestChoice; i < 5; i++, digits /= n) {
		v[i] = next[i][digits % n];
	    }
	    final double error = choice < count ? designError(v) : best;
	    if (error < best) {
		best = error;
		bestChoice = choice;
	    }
	}
	return best;
    }

    /**
     * The largest relative miss of the parts in v against the targets of calculate: both Q, both
     * section frequencies and the gain at the centre. MAX_VALUE when a section is unstable.
     */
    private double designError(final double[] v) {
	final double x = coefficientX(v), z = coefficientZ(v), b = coefficientB(v), d = coefficientD(v);
	final Roots p = quarticRoots(x, z, b, d);
	final double error = Math.max(Math.max(
		Math.max(Math.abs(p.weights[0]/poleQ - 1), Math.abs(p.weights[1]/poleQ - 1)),
		Math.max(Math.abs(Math.min(p.poles[0], p.poles[1])/poleFreq1 - 1), Math.abs(Math.max(p.poles[0], p.poles[1])/poleFreq2 - 1))),
		Math.abs(computeMagnitudeGain(computeK(v), x, z, b, d)/gain - 1));
	return x > 0 && z > 0 && b > 0 && d > 0 && p.allPositive() && error < Double.MAX_VALUE ? error : Double.MAX_VALUE;
    }

    /**
     * This is the same multi-start search as solve, but the best set is rounded to series values
     * as applySolution does and checked again. A result is reported only if the roots are all
     * positive and both Q values, both frequencies and the gain are within 25% of target. For the
     * 693.2 Hz pole that means 519.9 to 866.5 Hz. values is the array the root function writes
     * through, so the rounded resistors remain in slots 0 to 4.
     */
    private void searchScaledSolutions(RootFinder.RootFunction function, final double cVal, final double[] values, final double tol, final double[] series, Listener listener) {
	double[] y = new double[5];
	double bestSpread = Double.MAX_VALUE;
	double bestR1 = -1;
	double bestR2 = -1;
	double bestR3 = -1;
	double bestR4 = -1;
	double bestR5 = -1;
	double f = 1e3;
	do {
	    try {
		y[0] = f;
		y[1] = f;
		y[2] = f;
		y[3] = f;
		y[4] = f;
		RootFinder.solve(function, y, tol, 100);
		double spread = spreadRatio(y);
		if (spread < bestSpread) {
		    bestSpread = spread;
		    try {
			bestR1 = y[0];
			bestR2 = y[1];
			bestR3 = y[2];
			bestR4 = y[3];
			bestR5 = y[4];
		    } catch (Exception ignored) {
		    }
		}
	    } catch (Exception ignored) {
	    }
	    f *= 10;
	} while (f < 1e7);

	// -1 means no start produced a positive set, so nothing is rounded or reported.
	if (bestR1 > 0 && bestR2 > 0 && bestR3 > 0 && bestR4 > 0 && bestR5 > 0) {
	    values[0] = bestR1;
	    values[1] = bestR2;
	    values[2] = bestR3;
	    values[3] = bestR4;
	    values[4] = bestR5;
	    final double error = roundNearTargets(values, series, true);
	    Roots p = quarticRoots(
		    coefficientX(values), coefficientZ(values),
		    coefficientB(values), coefficientD(values));
	    if (error < 0.25) {
		// Field order matches the TuneOption header built in getNodes: capacitor, Q1, F1, Q2, F2.
		listener.onResult(new String[] {
			UnitFormatter.formatFarads(cVal),
			UnitFormatter.formatNumber(p.weights[0]),
			UnitFormatter.formatHertz(p.poles[0]),
			UnitFormatter.formatNumber(p.weights[1]),
			UnitFormatter.formatHertz(p.poles[1]) });
	    }
	}
    }

    /**
     * Starts with all five resistors equal at 1 kΩ, 10 kΩ, 100 kΩ and 1 MΩ; the loop ends when f
     * reaches 1e7. Among converged starts, keeps the one with the smallest max/min resistor ratio.
     * spreadRatio returns MAX_VALUE for any non-positive resistor, so such a result is never kept.
     * A start that throws is skipped. Only solvedR1 to solvedR5 are written.
     */
    private void solve(RootFinder.RootFunction function, double funcTol) throws calc2.AnalysisException {
	double[] r = new double[5];
	double f = 1e3;
	double bestSpread = Double.MAX_VALUE;
	do {
	    try {
		// Reset on every pass so each start does not depend on the previous result.
		r[0] = f;
		r[1] = f;
		r[2] = f;
		r[3] = f;
		r[4] = f;
		RootFinder.solve(function, r, funcTol, 100);
		double spread = spreadRatio(r);
		if (spread < bestSpread) {
		    bestSpread = spread;
		    try {
			solvedR1 = r[0];
			solvedR2 = r[1];
			solvedR3 = r[2];
			solvedR4 = r[3];
			solvedR5 = r[4];
		    } catch (Exception ignored) {
		    }
		}
	    } catch (Exception ignored) {
	    }
	    f *= 10;
	} while (f < 1e7);
	// Still MAX_VALUE means no start gave five positive resistors. The solvedR fields then keep
	// their earlier values.
	if (bestSpread >= Double.MAX_VALUE) {
	    throw new calc2.AnalysisException(TheApp.getStringById(R.string.SchNoSolution));
	}
    }

    /**
     * Names here (U1, R1 to R7, C1 to C4, and the labels G, F, Q, Fc) must match those used by
     * findNode and getPrimaryItems.
     */
    static ArrayList buildParts() {
	ArrayList r = new ArrayList();
	r.add(new schematic.Component(500f, 175f, schematic.SchematicElement.OPAMP, "U1", 50, 25, 50, 0));

	r.add(new schematic.Component(75f, 150f, schematic.SchematicElement.RESISTOR, "R1", 0, 20, 0, -35));
	r.add(new schematic.Component(150f, 225f, schematic.SchematicElement.RESISTOR_VERTICAL, "R2", 20, -20, 20, -40));
	r.add(new schematic.Component(250f, 150f, schematic.SchematicElement.RESISTOR, "R3", 0, 20, 0, -35));
	r.add(new schematic.Component(350f, 125f, schematic.SchematicElement.RESISTOR_VERTICAL, "R4", -50, -40, -20, -60, 1));
	r.add(new schematic.Component(450f, 225f, schematic.SchematicElement.RESISTOR_VERTICAL, "R5", 20, -20, 20, -40));
	r.add(new schematic.Component(375f, 50f, schematic.SchematicElement.RESISTOR, "R6", 0, 20, 0, -35));
	r.add(new schematic.Component(575f, 50f, schematic.SchematicElement.RESISTOR, "R7", 0, 20, 0, -35));
	r.add(new schematic.Component(150f, 100f, schematic.SchematicElement.CAPACITOR_VERTICAL, "C1", -50, -15, -25, -35, 1));
	r.add(new schematic.Component(175f, 150f, schematic.SchematicElement.CAPACITOR, "C2", 25, 10, -10, -40));
	r.add(new schematic.Component(350f, 225f, schematic.SchematicElement.CAPACITOR_VERTICAL, "C3", -50, -10, -25, -30, 1));
	r.add(new schematic.Component(375f, 150f, schematic.SchematicElement.CAPACITOR, "C4", 0, 25, 0, -40));
	r.add(new schematic.Component(150, 50, schematic.SchematicElement.GROUND));
	r.add(new schematic.Component(350, 50, schematic.SchematicElement.GROUND));

	r.add(new schematic.Polyline(new float[]{ 0, 50 }, new float[]{ 150, 150 }));
	r.add(new schematic.Polyline(new float[]{ 150, 150 }, new float[]{ 125, 150 }));
	r.add(new schematic.Polyline(new float[]{ 425, 450 }, new float[]{ 150, 150 }));
	r.add(new schematic.Polyline(new float[]{ 325, 350, 350 }, new float[] { 150, 150, 175 }));
	r.add(new schematic.Polyline(new float[]{ 450, 450, 550 }, new float[]{ 100, 50, 50 }));
	r.add(new schematic.Polyline(new float[]{ 150, 650, 650 }, new float[]{ 250, 250, 50 }));
	r.add(new schematic.Polyline(new float[]{ 650, 700 }, new float[]{ 150, 150 }));

	r.add(new schematic.Junction(150, 150));
	r.add(new schematic.Junction(350, 50));
	r.add(new schematic.Junction(350, 150));
	r.add(new schematic.Junction(350, 250));
	r.add(new schematic.Junction(450, 50));
	r.add(new schematic.Junction(450, 150));
	r.add(new schematic.Junction(450, 250));
	r.add(new schematic.Junction(650, 125));
	r.add(new schematic.Junction(650, 150));

	r.add(new schematic.TextLabel("G", 175, -25));
	r.add(new schematic.TextLabel("F", 175, -50));
	r.add(new schematic.TextLabel("Q", 175, -75));
	r.add(new schematic.TextLabel("Fc", 175, -100));
	return r;
    }

    private double centerFrequency(Roots p) {
	return Math.sqrt(p.poles[0]*p.poles[1]);
    }

    private static RootFinder.RootFunction residualFunction(double k, double x, double z, double b, double d, final double[] r) {
	return (values, res) -> evalResiduals(r, k, x, z, b, d, values, res);
    }

    private double computeGbw() {
	Roots poly = quarticRoots(coefficientW(), coefficientY(), coefficientA(), coefficientC());
	return scaledGain(getNaturalFrequency(), poly.poles[1], poly.weights[1]);
    }

    // Gain magnitude at the geometric mean of both pole frequencies
    private double computeMagnitudeGain(double k, double a, double b, double c, double d) {
	// Uses the target frequencies from calculate, not the roots of a..d, so this is the gain at
	// the design center. Worked example: √(693.2 × 1442.6) ≈ 1000 Hz, so ω ≈ 6283 rad/s.
	double w = Math.sqrt(poleFreq1*poleFreq2)*(2*Math.PI);
	double w2 = w*w;
	double re = (d*w2 - b)*w2 + 1;
	double im = w*(a - c*w2);
	return w2*k/Math.sqrt(re*re + im*im);
    }

    // Ratio of the largest to the smallest of the five resistors, MAX_VALUE if any is not positive
    private static double spreadRatio(final double[] r) {
	double min = Math.min(r[0], Math.min(r[1], Math.min(r[2], Math.min(r[3], r[4]))));
	double max = Math.max(r[0], Math.max(r[1], Math.max(r[2], Math.max(r[3], r[4]))));
	if (min > 0 && max > 0) {
	    return max/min;
	}
	return Double.MAX_VALUE;
    }

    /**
     * s coefficient of the denominator, mirrored by coefficientX. The R6/R7 term is subtracted, so
     * this, Y and A can be zero or negative. Callers check signs before taking roots.
     */
    private double coefficientW() {
	return (c1 + c2)*r1*r2/(r1 + r2) + r4*(c3 + c2 + c4) + r3*c2 - c4*r5*r6/r7;
    }

    private static double coefficientX(final double r[]) {
	double r1 = r[0];
	double r2 = r[1];
	double r3 = r[2];
	double r4 = r[3];
	double r5 = r[4];
	double r6 = r[5];
	double r7 = r[6];
	double c1 = r[7];
	double c2 = r[8];
	double c3 = r[9];
	double c4 = r[10];
	return (c1 + c2)*r1*r2/(r1 + r2) + r4*(c2 + c3 + c4) + r3*c2 - c4*r5*r6/r7;
    }

    /**
     * s² coefficient, mirrored term for term by coefficientZ.
     */
    private double coefficientY() {
	return (((((r3 + r4)*c2 + (c3 + c4)*r4)*c1 + r4*c2*(c3 + c4))*r2 + c2*r3*r4*(c3 + c4)
		+ r4*r5*c4*(c2 + c3))*r1 + r2*r4*((c3 + c4)*c2*r3 + c3*c4*r5)
		- (r1*r2*(c1 + c2) + c2*(r4*r2 + (r1 + r2)*r3))*c4*r5*r6/r7)/(r1 + r2);
    }

    private static double coefficientZ(final double r[]) {
	double r1 = r[0];
	double r2 = r[1];
	double r3 = r[2];
	double r4 = r[3];
	double r5 = r[4];
	double r6 = r[5];
	double r7 = r[6];
	double c1 = r[7];
	double c2 = r[8];
	double c3 = r[9];
	double c4 = r[10];
	double c34 = c3 + c4;
	double r42 = r4*r2;
	double r12 = r1 + r2;
	return (((((r3 + r4)*c2 + c34*r4)*c1 + r4*c2*c34)*r2 + c2*r3*r4*c34
		+ r4*r5*c4*(c2 + c3))*r1 + (c34*c2*r3 + c3*c4*r5)*r42
		- (r1*r2*(c1 + c2) + c2*(r42 + r3*r12))*c4*r5*r6/r7)/r12;
    }

    @Override
    public final void solve(int option, String[] values, double[] resistors, double[] capacitors, double[] dummy) throws calc2.AnalysisException {
	try {
	    tuneCapacitors(option, UnitFormatter.parseValue(values[0]), resistors);
	} catch (NumberFormatException e) {
	    throw new calc2.AnalysisException(e.getMessage());
	}
    }

    /**
     * Sets the capacitor pair of the option to value and solves R1 to R5 for the target sections.
     */
    private void tuneCapacitors(int option, double value, double[] resistors) throws calc2.AnalysisException {
	// The residuals are relative, so one tolerance fits coefficients as far apart as the s
	// target (3.4e-4 s with the default targets) and the s⁴ one (6.4e-16 s⁴).
	final double fTol = 1e-9;
	final double[] y = toValueArray();

	// Option 1 ties C1 and C4 to one value, and option 2 ties C2 and C3. Any other option returns
	// with nothing changed. The capacitor fields are set before solve, so they keep the new value
	// even if solve throws and the resistors stay as they were.
	if (option == 1) {
	    solvedC1 = value;
	    solvedC4 = value;
	    c1 = value;
	    c4 = value;
	    y[7] = value;
	    y[10] = value;
	    solve(targetFunction(y), fTol);
	} else if (option == 2) {
	    solvedC2 = value;
	    solvedC3 = value;
	    c2 = value;
	    c3 = value;
	    y[8] = value;
	    y[9] = value;
	    solve(targetFunction(y), fTol);
	} else {
	    return;
	}
	// Only R1 to R5 are rounded to the series here; R6, R7 and the capacitors keep their values.
	applySolution(resistors);
    }

    /**
     * The residuals of R1 to R5 against the target sections, the other parts taken from y.
     */
    private RootFinder.RootFunction targetFunction(final double[] y) {
	final double wa = 2*Math.PI*poleFreq1;
	final double wb = 2*Math.PI*poleFreq2;
	final double wa2 = wa*wa;
	final double Q = poleQ;
	// d, c, a and e are the s³, s², s and s⁴ coefficients of the target denominator (1 + s/(ωa·Q)
	// + s²/ωa²)(1 + s/(ωb·Q) + s²/ωb²). k is the target s² numerator.
	final double d = 1/(wa2*wb*Q) + 1/(wa*Q*wb*wb);
	final double c = 1/wa2 + 1/(wb*wb) + 1/(wa*Q*wb*Q);
	final double a = 1/(wa*Q) + 1/(wb*Q);
	final double k = gbwFactor/(wa*Q*wb*Q);
	final double e = 1/(wa2*wb*wb);
	return residualFunction(k, a, c, d, e, y);
    }

    @Override
    public final double[] getMagnitude(int svgType, final double[] sample) {
	if (hasSolution()) {
	    double A = coefficientW();
	    double B = coefficientY();
	    double C = coefficientA();
	    double D = coefficientC();
	    // Coefficients are passed from s⁴ down to s.
	    return quadraticMagnitudes(sample, D, C, B, A);
	} else {
	    return zeroSamples(sample);
	}
    }

    @Override
    public final double[] frequencyResponse(double[] frequency) {
	double A = coefficientW();
	double B = coefficientY();
	double C = coefficientA();
	double D = coefficientC();
	// Returns |denominator / second quartic|. At zero frequency both reduce to their constants, so
	// the value is 1/a1 = r1 + r2, e.g. 681 + 118 = 799 with the default parts.
	double a = r1 + r2;
	double a1 = 1/a;
	double k1 = a1*(c1*r2 + (r2 + r3 + r4)*c2 + (c3 + c4)*r4 - c4*r5*r6/r7);
	double k2 = a1*(c1*c2*r2*(r3 + r4) + (c3 + c4)*c1*r2*r4 + (r2 + r3)*c2*c3*r4 + (r3 + r5)*c2*c4*r4 + (c2*r2 + c3*r5)*c4*r4 - ((c1 + c2)*r2 + c2*r3)*c4*r5*r6/r7);
	double k3 = a1*((r2*r3*c1*c2*(c3 + c4) + c3*c4*r5*((c1 + c2)*r2 + c2*r3))*r4 - (r3 + r4)*c1*c2*c4*r2*r5*r6/r7);
	double k4 = c1*c2*c3*c4*r2*r3*r4*r5*a1;
	double w[] = new double[frequency.length];
	for (int i = 0; i < frequency.length; i++) {
	    double wa = frequency[i]*2*Math.PI;
	    double wa2 = wa*wa;
	    Complex out = new Complex((D*wa2 - B)*wa2 + 1, (A - C*wa2)*wa);
	    w[i] = out.divide((k4*wa2 - k2)*wa2 + a1, (k1 - wa2*k3)*wa).magnitude();
	}
	return w;
    }

    @Override
    public final void reset() {
	cancelled = true;
    }

    @Override
    public final ComponentValue findNode(String nodeName, boolean setup) {
	switch (nodeName) {
	case "U1":
	    return new ComponentValue(this, nodeName, 47, TheApp.getStringById(R.string.LblOA))
		    .addRow(TheApp.getStringById(R.string.ICMinGBW), UnitFormatter.formatHertz(computeGbw()));
	case "R1":
	    return new ComponentValue(this, nodeName, 1, solvedR1, r1);
	case "R2":
	    return new ComponentValue(this, nodeName, 1, solvedR2, r2);
	case "R3":
	    return new ComponentValue(this, nodeName, 1, solvedR3, r3);
	case "R4":
	    return new ComponentValue(this, nodeName, 1, solvedR4, r4);
	case "R5":
	    return new ComponentValue(this, nodeName, 1, solvedR5, r5);
	case "R6":
	    return new ComponentValue(this, nodeName, 1, solvedR6, r6);
	case "R7":
	    return new ComponentValue(this, nodeName, 1, solvedR7, r7);
	case "C1":
	    return new ComponentValue(this, nodeName, 4, solvedC1, c1);
	case "C2":
	    return new ComponentValue(this, nodeName, 4, solvedC2, c2);
	case "C3":
	    return new ComponentValue(this, nodeName, 4, solvedC3, c3);
	case "C4":
	    return new ComponentValue(this, nodeName, 4, solvedC4, c4);
	}
	return null;
    }

    @Override
    public final ArrayList getPrimaryItems(boolean showKey) {
	ArrayList r = new ArrayList();
	r.add(new ComponentValue(this, "C1", 4, solvedC1, c1));
	r.add(new ComponentValue(this, "C2", 4, solvedC2, c2));
	r.add(new ComponentValue(this, "C3", 4, solvedC3, c3));
	r.add(new ComponentValue(this, "C4", 4, solvedC4, c4));
	r.add(new ComponentValue(this, "R1", 1, solvedR1, r1));
	r.add(new ComponentValue(this, "R2", 1, solvedR2, r2));
	r.add(new ComponentValue(this, "R3", 1, solvedR3, r3));
	r.add(new ComponentValue(this, "R4", 1, solvedR4, r4));
	r.add(new ComponentValue(this, "R5", 1, solvedR5, r5));
	r.add(new ComponentValue(this, "R6", 1, solvedR6, r6));
	r.add(new ComponentValue(this, "R7", 1, solvedR7, r7));

	if (hasSolution()) {
	    double a = coefficientW();
	    double b = coefficientY();
	    double c = coefficientA();
	    double d = coefficientC();
	    // Non-positive coefficients fall through to the "no solution" rows. Positive coefficients
	    // whose roots are not all positive give the "unstable" rows. Every branch adds U1, G, F, Q
	    // and Fc, so the schematic labels are always filled.
	    if (a > 0 && b > 0 && c > 0 && d > 0) {
		Roots poly = quarticRoots(a, b, c, d);
		if (poly.allPositive()) {
		    final double response = computeMagnitudeGain(computeGainTerm(), a, b, c, d);
		    r.add(new ComponentValue(this, "U1", 47, TheApp.getStringById(R.string.LblOA))
			    .addRow(TheApp.getStringById(R.string.ICMinGBW), UnitFormatter.formatHertz(scaledGain(response, poly.poles[1], poly.weights[1]))));
		    r.add(new ComponentValue(this, "G", -49, formatGainInfo(response)));
		    r.add(new ComponentValue(this, "F", -49, TheApp.formatString(R.string.FltSchCutoffFreq2, UnitFormatter.formatHertz(poly.poles[0]), UnitFormatter.formatHertz(poly.poles[1]))));
		    r.add(new ComponentValue(this, "Q", -49, TheApp.formatString(R.string.FltSchQ2, UnitFormatter.formatNumber(poly.weights[0]), UnitFormatter.formatNumber(poly.weights[1]))));
		    r.add(new ComponentValue(this, "Fc", -49, TheApp.formatString(R.string.FltSchCenterFreq1, UnitFormatter.formatHertz(centerFrequency(poly)))));
		    return r;
		} else {
		    r.add(new ComponentValue(this, "U1", 47, TheApp.getStringById(R.string.LblOA)));
		    r.add(new ComponentValue(this, "G", -49, TheApp.getStringById(R.string.SchUnstable)));
		    r.add(new ComponentValue(this, "F", -49, TheApp.getStringById(R.string.SchUnstable)));
		    r.add(new ComponentValue(this, "Q", -49, TheApp.getStringById(R.string.SchUnstable)));
		    r.add(new ComponentValue(this, "Fc", -49, TheApp.getStringById(R.string.SchUnstable)));
		    return r;
		}
	    }
	}
	r.add(new ComponentValue(this, "U1", 47, TheApp.getStringById(R.string.LblOA)));
	r.add(new ComponentValue(this, "G", -49, TheApp.getStringById(R.string.SchNoSolution)));
	r.add(new ComponentValue(this, "F", -49, TheApp.getStringById(R.string.SchNoSolution)));
	r.add(new ComponentValue(this, "Q", -49, TheApp.getStringById(R.string.SchNoSolution)));
	r.add(new ComponentValue(this, "Fc", -49, TheApp.getStringById(R.string.SchNoSolution)));
	return r;
    }

    @Override
    public final float[][] getCurve() {
	float[][] w = new float[4][];
	w[0] = new float[] { 1, 1 };
	w[1] = new float[] { 1 };
	w[2] = new float[] { 1 };
	w[3] = new float[] { 1 };
	return w;
    }

    @Override
    public final ArrayList getSecondaryItems(boolean showF) {
	ArrayList r = new ArrayList();
	if (hasSolution()) {
	    double a = coefficientW();
	    double b = coefficientY();
	    double c = coefficientA();
	    double d = coefficientC();
	    if (a > 0 && b > 0 && c > 0) {
		Roots poly = quarticRoots(a, b, c, d);
		if (poly.allPositive()) {
		    final double response = computeMagnitudeGain(computeGainTerm(), a, b, c, d);
		    r.add(new calc2.InfoRow(TheApp.getStringById(R.string.SchGain), TheApp.formatString(R.string.SchGain2,
			    UnitFormatter.formatNumber(response), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(response)))));
		    r.add(new calc2.InfoRow(TheApp.formatString(R.string.FltCenterFreq1, "1"), UnitFormatter.formatHertz(poly.poles[0])));
		    r.add(new calc2.InfoRow(TheApp.getStringById(R.string.FltQ), UnitFormatter.formatNumber(poly.weights[0])));
		    r.add(new calc2.InfoRow(TheApp.formatString(R.string.FltCenterFreq1, "2"), UnitFormatter.formatHertz(poly.poles[1])));
		    r.add(new calc2.InfoRow(TheApp.getStringById(R.string.FltQ), UnitFormatter.formatNumber(poly.weights[1])));
		}
		r.add(new calc2.InfoRow(TheApp.getStringById(R.string.FltGBW), UnitFormatter.formatHertz(computeGbw())));
		return r;
	    }
	}
	r.add(new calc2.InfoRow(TheApp.getStringById(R.string.SchGain), TheApp.getStringById(R.string.SchUnstable)));
	return r;
    }

    @Override
    final double getNaturalFrequency() {
	return gbwFactor;
    }

    @Override
    public final ArrayList getDisplayItems(boolean showF) {
	return buildParts();
    }

    @Override
    final double getQFactor() {
	Roots poly = quarticRoots(
		coefficientW(), coefficientY(), coefficientA(), coefficientC());
	return Math.sqrt(poly.poles[0]*poly.poles[1]);
    }

    @Override
    public final void computeTable(double[] dummy1, double[] dummy2, double[] dummy3) {
	// R6 and R7 the series values nearest 1180 and 590, and series capacitors that scale inversely
	// with the centre frequency (620 nF and 75 nF at 1 kHz); R1 to R5 are solved for the target
	// sections as tuning does. The default
	// inputs give R1 687.56, R2 117.83, R3 2376.8, R4 1398.9 and R5 887.27. The sections are
	// touchy (a 0.1 % change of R4 or R5 moves Q or the gain by 10 % at Q 9), so unless that
	// design rounds to the targets within 1 %, C1 = C4, C2 = C3 and R6 run over the series values
	// nearby. Each rounding of R1 to R5 gets the R6/R7 ratio that gives the exact gain, and the 40
	// nearest the targets try the R6, R7 pairs of the series for that ratio, with R1 as it is or
	// one series value lower or higher (R1 mostly sets the gain).
	final double scale = 1e3/Math.sqrt(poleFreq1*poleFreq2);
	final double c1Start = Solver.roundToSeries(6.2e-7*scale, dummy2), c2Start = Solver.roundToSeries(7.5e-8*scale, dummy2);
	// A design holds the eleven parts in the order of toValueArray, then the exact R1 to R5.
	double[] best = null;
	double bestError = Double.MAX_VALUE;
	final double[][] top = new double[40][];
	final double[] topError = new double[top.length];
	Arrays.fill(topError, Double.MAX_VALUE);
	// The index -1 of both loops stands for the starting design, tried alone first.
	final Solver.FreqIterator c1Tries = Solver.iterate(c1Start/2.2, dummy2);
	for (int i = -1; i < 8 && (i < 0 || dummy1 != null && dummy2 != null && bestError > 0.01); i++) {
	    final double c = i < 0 ? c1Start : c1Tries.next();
	    final Solver.FreqIterator c2Tries = Solver.iterate(c2Start/1.6, dummy2);
	    for (int j = -1; j < (i < 0 ? 0 : 7) && bestError > 0.01; j++) {
		c1 = c4 = c;
		c2 = c3 = i < 0 ? c2Start : c2Tries.next();
		r6 = Solver.roundToSeries(1180, dummy1);
		r7 = Solver.roundToSeries(590, dummy1);
		try {
		    solve(targetFunction(toValueArray()), 1e-9);
		} catch (calc2.AnalysisException ex) {
		    continue;
		}
		final double[] start = { solvedR1, solvedR2, solvedR3, solvedR4, solvedR5 };
		if (i < 0) {
		    best = Arrays.copyOf(toValueArray(), 16);
		    System.arraycopy(start, 0, best, 0, 5);
		    bestError = roundNearTargets(best, dummy1, false);
		    System.arraycopy(start, 0, best, 11, 5);
		    continue;
		}
		final Solver.FreqIterator r6Tries = Solver.iterate(1180/1.2, dummy1);
		for (int k = 0; k < 16; k++) {
		    r6 = r6Tries.next();
		    final double[] x = start.clone();
		    try {
			RootFinder.solve(targetFunction(toValueArray()), x, 1e-9, 20);
		    } catch (Exception ex) {
			continue;
		    }
		    final double[] below = new double[5], above = new double[5];
		    for (int n = 0; n < 5; n++) {
			below[n] = Solver.nearestSeriesValueBelow(x[n], dummy1);
			above[n] = Solver.roundUpToSeries(x[n], dummy1);
		    }
		    // Each bit of the choice rounds one of R1 to R5 down or up.
		    for (int choice = 0; choice < 32 && spreadRatio(x) < Double.MAX_VALUE; choice++) {
			final double[] v = Arrays.copyOf(toValueArray(), 16);
			for (int n = 0; n < 5; n++) {
			    v[n] = (choice >> n & 1) == 0 ? below[n] : above[n];
			    v[11 + n] = x[n];
			}
			final double plain = designError(v);
			if (plain < bestError) {
			    bestError = plain;
			    best = v.clone();
			}
			final double[] ratio = { r6/r7 };
			try {
			    RootFinder.solve((y, f) -> {
				v[5] = y[0]*v[6];
				f[0] = computeMagnitudeGain(computeK(v), coefficientX(v), coefficientZ(v), coefficientB(v), coefficientD(v))/gain - 1;
			    }, ratio, 1e-6, 8);
			} catch (Exception ex) {
			    continue;
			}
			v[5] = ratio[0]*v[6];
			int worst = 0;
			for (int n = 1; n < top.length; n++) {
			    worst = topError[n] > topError[worst] ? n : worst;
			}
			final double error = designError(v);
			if (error < topError[worst]) {
			    topError[worst] = error;
			    top[worst] = v;
			}
		    }
		}
	    }
	}
	for (final double[] t : top) {
	    // R7 runs over a decade, and R6 is the series value below or above the ratio times R7.
	    final Solver.FreqIterator r7Tries = Solver.iterate(100, dummy1);
	    while (t != null && r7Tries.hasNext()) {
		final double[] v = t.clone();
		v[6] = r7Tries.next();
		for (int n = 0; n < 6; n++) {
		    v[5] = n % 2 == 0 ? Solver.nearestSeriesValueBelow(t[5]/t[6]*v[6], dummy1) : Solver.roundUpToSeries(t[5]/t[6]*v[6], dummy1);
		    v[0] = n < 2 ? t[0] : n < 4 ? Solver.nearestSeriesValueBelow(t[0]*(1 - 1e-6), dummy1) : Solver.roundUpToSeries(t[0]*(1 + 1e-6), dummy1);
		    final double error = designError(v);
		    if (error < bestError) {
			bestError = error;
			best = v.clone();
		    }
		}
	    }
	}
	if (best == null) {
	    // No start converged: R1 stays unset and the rows say there is no solution.
	    solvedR1 = r1 = -1;
	    return;
	}
	solvedR6 = r6 = best[5];
	solvedR7 = r7 = best[6];
	solvedC1 = solvedC4 = c1 = c4 = best[7];
	solvedC2 = solvedC3 = c2 = c3 = best[8];
	solvedR1 = best[11];
	solvedR2 = best[12];
	solvedR3 = best[13];
	solvedR4 = best[14];
	solvedR5 = best[15];
	applySolution(dummy1);
    }

    @Override
    public final void computeResponse(double[] resistors, double[] capacitors, double[] dummy) {
	c1 = Solver.roundToSeries(solvedC1, capacitors);
	c2 = Solver.roundToSeries(solvedC2, capacitors);
	c3 = Solver.roundToSeries(solvedC3, capacitors);
	c4 = Solver.roundToSeries(solvedC4, capacitors);
	r6 = Solver.roundToSeries(solvedR6, resistors);
	r7 = Solver.roundToSeries(solvedR7, resistors);
	applySolution(resistors);
    }

    @Override
    public final void calculate(DataMap results) throws calc2.AnalysisException {
	gain = results.getDouble("Gain");
	final double f0 = results.getDouble("Freq");
	// The second-order lowpass of the type, 1/(b·s² + a·s + 1), moved to the band: s becomes
	// (s² + 1)/(s·span). Its quartic splits into two sections with one Q at f0/alpha and
	// f0·alpha: u = alpha + 1/alpha solves u⁴ - (4 + span²/b)·u² + (a·span/b)² = 0 and Q = u·b/(a·span).
	// Butterworth at 1000 Hz and 1000 Hz wide gives 693.2 Hz, 1442.6 Hz and Q 1.510.
	final double span = results.getDouble("Band")/f0;
	final FreqScale lowpass = FreqScale.create((ApproximationType) results.getObject("T"), 2, 1, results.getDouble("RdB"));
	final double b = 1/(lowpass.getFrequencyScale()*lowpass.getFrequencyScale());
	final double a = 1/(lowpass.getFrequencyScale()*lowpass.getQ());
	final double sum = 4 + span*span/b, product = a*span/b;
	final double u = Math.sqrt((sum + Math.sqrt(sum*sum - 4*product*product))/2);
	final double alpha = (u + Math.sqrt(u*u - 4))/2;
	// Both sections share poleQ, so Q1 and Q2 show the same number.
	poleFreq1 = f0/alpha;
	poleFreq2 = f0*alpha;
	poleQ = u/product;
	// The s² numerator gain·span²·Q²/b gives the gain at the centre.
	gbwFactor = gain*span*span*poleQ*poleQ/b;

	results.put("F1", new Message(-1, TheApp.formatString(R.string.FltCenterFreq1, "1"), UnitFormatter.formatHertz(poleFreq1)));
	results.put("Q1", new Message(-1, R.string.FltInQ, UnitFormatter.formatNumber(poleQ)));
	results.put("F2", new Message(-1, TheApp.formatString(R.string.FltCenterFreq1, "2"), UnitFormatter.formatHertz(poleFreq2)));
	results.put("Q2", new Message(-1, R.string.FltInQ, UnitFormatter.formatNumber(poleQ)));
    }

    @Override
    public final TuneOption[] getNodes() {
	CapacitanceUnit[] units = CapacitanceUnit.values();
	String description1 = TheApp.formatString(R.string.TuneTgtQF4, UnitFormatter.formatNumber(poleQ), UnitFormatter.formatHertz(poleFreq1), UnitFormatter.formatNumber(poleQ), UnitFormatter.formatHertz(poleFreq2));
	String description2 = TheApp.formatString(R.string.TuneTgtQF4, UnitFormatter.formatNumber(poleQ), UnitFormatter.formatHertz(poleFreq1), UnitFormatter.formatNumber(poleQ), UnitFormatter.formatHertz(poleFreq2));
	return new TuneOption[] {
		new TuneOption(1, TheApp.getStringById(R.string.TuneLblQF), description1, "C1,C4",
			UnitFormatter.formatFarads(c1), units, new String[] { "C1,C4",
				TheApp.formatString(R.string.TuneHdrQ1, "1"), TheApp.formatString(R.string.TuneHdrF1, "1"),
				TheApp.formatString(R.string.TuneHdrQ1, "2"), TheApp.formatString(R.string.TuneHdrF1, "2") }),
		new TuneOption(2, TheApp.getStringById(R.string.TuneLblQF), description2, "C2,C3",
			UnitFormatter.formatFarads(c2), units, new String[] { "C2,C3",
				TheApp.formatString(R.string.TuneHdrQ1, "1"), TheApp.formatString(R.string.TuneHdrF1, "1"),
				TheApp.formatString(R.string.TuneHdrQ1, "2"), TheApp.formatString(R.string.TuneHdrF1, "2") })
	};
    }

    @Override
    public final void analyze(final int state, double mFactor, final double[] resistors, final double[] capacitors, final double[] dummy3, Listener listener) {
	final double wa = 2*Math.PI*poleFreq1;
	final double wb = 2*Math.PI*poleFreq2;
	final double wa2 = wa*wa;
	final double Q = poleQ;
	// These are the same targets and tolerance as in solve. The two blocks must stay
	// identical, or sweep results and tuned values disagree.
	final double d = 1/(wa2*wb*Q) + 1/(wa*Q*wb*wb);
	final double c = 1/wa2 + 1/(wb*wb) + 1/(wa*Q*wb*Q);
	final double a = 1/(wa*Q) + 1/(wb*Q);
	final double k = gbwFactor/(wa*Q*wb*Q);
	final double e = 1/(wa2*wb*wb);
	final double fTol = 1e-9;
	final double[] y = toValueArray();

	switch (state) {
	case 1: {
	    Solver.FreqIterator freq = Solver.iterate(mFactor, capacitors);
	    do {
		double f = freq.next();
		// Each value from the iterator goes to both C1 and C4; state 2 uses C2 and C3 instead, and
		// other states do nothing. The loop continues only while hasNext() and isDone() both
		// return true.
		y[10] = f;
		y[7] = f;
		RootFinder.RootFunction function = residualFunction(k, a, c, d, e, y);
		searchScaledSolutions(function, y[7], y, fTol, resistors, listener);
	    } while (freq.hasNext() && listener.isDone());
	    break;
	}
	case 2: {
	    Solver.FreqIterator freq = Solver.iterate(mFactor, capacitors);
	    do {
		double f = freq.next();
		y[8] = f;
		y[9] = f;
		RootFinder.RootFunction function = residualFunction(k, a, c, d, e, y);
		searchScaledSolutions(function, y[8], y, fTol, resistors, listener);
	    } while (freq.hasNext() && listener.isDone());
	    break;
	}
	}
    }

    @Override
    public final Complex[] getTransfer(int mType, double[] f) {
	if (hasSolution()) {
	    double k = computeGainTerm();
	    double a = coefficientW();
	    double b = coefficientY();
	    double c = coefficientA();
	    double d = coefficientC();
	    Complex w[] = new Complex[f.length];
	    for (int i = 0; i < f.length; i++) {
		double wa = 2*Math.PI*f[i];
		double wa2 = wa*wa;
		// The divisor is the denominator quartic at s = jω: real part 1 − bω² + dω⁴, imaginary
		// part ω(a − cω²). The numerator is k·ω².
		Complex out = new Complex(k*wa2, 0);
		w[i] = out.divide((d*wa2 - b)*wa2 + 1, (a - wa2*c)*wa);
	    }
	    return w;
	} else {
	    return unitComplexSamples(f);
	}
    }

    @Override
    public final ScalableValue[] getNoise(int mType, double start, double end, int points) {
	if (hasSolution()) {
	    double g = -gain;
	    // p1 and p2, and p3 and p4, are the s and s² coefficients of each target second-order
	    // section.
	    double p1 = 1/(poleQ*(2*Math.PI*poleFreq1));
	    double p2 = 1/((2*Math.PI*poleFreq1)*(2*Math.PI*poleFreq1));
	    double p3 = 1/(poleQ*(2*Math.PI*poleFreq2));
	    double p4 = 1/((2*Math.PI*poleFreq2)*(2*Math.PI*poleFreq2));
	    return convolveLowpassSamples(start, end, points, g, p1, p2, p3, p4);
	} else {
	    return zeroStepSamples(start, end, points);
	}
    }

}
