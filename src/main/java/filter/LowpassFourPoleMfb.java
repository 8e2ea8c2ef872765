/*
 * Designs a fourth-order lowpass around one op-amp, seven resistors and four capacitors, so that
 * its denominator polynomial equals the product of two second-order sections, each given by a
 * frequency and a Q. calculate turns the user's gain, corner frequency, approximation type and
 * ripple into the two section targets. computeTable then picks R1 and derives R2 to R4, R6 and R7
 * from it, and searchSolutions steps R5 and solves the four capacitors numerically against those
 * targets. The nominal fields hold unrounded design values and the plain fields hold
 * series-rounded parts; polyCoef0 to polyCoef3 and the gain readouts are computed from the rounded
 * fields. analyze, solve and tuneResistor serve the tuning screens, and reset raises a flag that
 * the long searches poll.
 */
package filter;

import schematic.Junction;
import schematic.TextLabel;
import schematic.SchematicElement;
import schematic.Component;
import schematic.Polyline;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import calc2.AnalysisException;
import calc2.ComponentValue;
import calc2.DataMap;
import calc2.ResistanceUnit;
import calc2.InfoRow;
import calc2.Message;
import calc2.Network;
import calc2.Solver;
import calc2.TuneOption;
import calc2.UnitFormatter;

import numeric.Complex;
import numeric.NewtonSolver;
import numeric.RootFinder;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;

final class LowpassFourPoleMfb extends FilterBase implements Network, Serializable {
	/**
	 * Two pi, used to turn the hertz targets into angular frequencies.
	 */
	private static final double PI2 = 6.283185307179586;

	/**
	 * Frequency in hertz and Q of the first section, written by calculate and read by every
	 * target-coefficient computation.
	 */
	private double freq1 = 0.0;
	private double qFactor1 = 0.0;
	private double freq2 = 0.0;
	private double qFactor2 = 0.0;
	/**
	 * Linear target gain from the "Gain" input; computeTable uses it to derive R2 to R4, and
	 * analyze uses it to rate R1 rows.
	 */
	private double gain = 0.0;
	/**
	 * Unrounded design values; -1 marks a value that has not been computed yet.
	 */
	private double r1nominal = -1.0;
	private double r2nominal = -1.0;
	private double r3nominal = -1.0;
	private double r4nominal = -1.0;
	private double r5nominal = -1.0;
	private double r6nominal = -1.0;
	private double r7nominal = -1.0;
	private double c1nominal = -1.0;
	private double c2nominal = -1.0;
	private double c3nominal = -1.0;
	private double c4nominal = -1.0;
	/**
	 * Series-rounded values that the polynomial, gain and response methods read; computeResponse,
	 * searchSolutions, tuneResistor and solve write them.
	 */
	private double r1 = -1.0;
	private double r2 = -1.0;
	private double r3 = -1.0;
	private double r4 = -1.0;
	private double r5 = -1.0;
	private double r6 = -1.0;
	private double r7 = -1.0;
	/**
	 * The capacitors stay at -1 when no R5 yields a solution, which makes allCapsPositive false
	 * and switches the readouts to their no-solution rows.
	 */
	private double c1 = -1.0;
	private double c2 = -1.0;
	private double c3 = -1.0;
	private double c4 = -1.0;
	/**
	 * Set by reset and cleared when searchSolutions starts; volatile so that a flag set on another
	 * thread is seen by the running loops, and transient so it is not serialized.
	 */
	private transient volatile boolean cancelled = false;

	LowpassFourPoleMfb(int order) {
		super(LowpassTopology.LowpassFourPoleMultipleFeedback, order);

		// Each numeric entry carries its default text and an allowed range; for example, Freq
		// defaults to "1000" and is limited to 1 to 1E9. T offers the ApproximationType values,
		// with Butterworth preselected.
		AbstractMap map = getContext();
		map.put("Gain", new Message(3, R.string.FltInGain, "1", 0.001, 1000.0));
		map.put("GainDb", new Message(3, R.string.FltInGainDb, "0", -60.0, 60.0));
		map.put("Freq", new Message(3, R.string.FltInCornerFreq, "1000", 1.0, 1E9));
		map.put("T", new Message(5, R.string.ImpMatchInType, ApproximationType.Butterworth,
			ApproximationType.values()));
		map.put("RdB", new Message(3, R.string.FltInRipple, "1", 0.001, 3.0));
	}

	// Residuals of the four denominator coefficients against their targets.
	private static void evalResiduals(double r7, double r1, double r2, double r3, double r4,
			double r5, double r6, double denominator, double coef0, double coef1, double coef2,
			double coef3, double[] values, double[] residuals) {
		// values holds the current capacitor guesses in the order C1 to C4. Each residual is one
		// polynomial coefficient, divided by the shared denominator, minus its target, so all four
		// residuals are zero only when the capacitors realise both target sections.
		final double c1 = values[0], c2 = values[1], c3 = values[2], c4 = values[3];
		final double r1c1 = r1 * c1;
		final double r23 = r2 + r3;
		final double r1c1r23 = r1c1 * r23;
		final double r12 = r1 + r2;
		final double c2r12 = c2 * r12;
		final double r34 = r3 + r4;
		final double r4r5 = r4 * r5;
		final double r45 = r4 + r5;
		final double r123 = r12 + r3;

		// This is the s^1 coefficient: it is the same expression as polyCoef0, but it uses the
		// trial capacitors.
		residuals[0] = ((r1c1r23 + c2r12 * r34 + (r4r5 + r45 * r123) * c4) * r7 - r4 * r6
			* (r1c1 + c3 * r123)) / denominator - coef0;

		final double r4r5r3 = r4r5 + r3 * r45;
		final double r1r2 = r1 * r2;
		final double r1r2c1c2 = r1r2 * c1 * c2;
		final double r4r5c3 = r4r5 * c3;
		final double sumC12 = r1c1r23 + c2 * r3 * r12;

		residuals[1] = (r7 * (r34 * r1r2c1c2 + (r1c1 * (r4r5 + r23 * r45) + c2r12 * r4r5r3
			+ r123 * r4r5c3) * c4) - c3 * r4 * r6 * sumC12) / denominator - coef1;

		final double r1234 = r1r2 * r3 * r4;

		residuals[2] = (r7 * c4 * (r1r2c1c2 * r4r5r3 + r4r5c3 * sumC12) - r1234 * r6 * c1 * c2
			* c3) / denominator - coef2;

		// The s^4 coefficient is a plain product, so it scales linearly with each capacitor.
		residuals[3] = r1234 * r5 * r7 * c1 * c2 * c3 * c4 / denominator - coef3;
	}

	// Steps R5 down from R4, solves C1..C4 for each value and keeps the set that,
	// rounded to the series, comes closest to the target coefficients.
	private double searchSolutions(double[] resistorSeries, double[] capacitorSeries) {
		// Clearing the flag first means that a reset issued before this search does not stop it at
		// its first step.
		cancelled = false;

		// Expanding (1 + s/(Q1·w1) + s²/w1²)(1 + s/(Q2·w2) + s²/w2²) gives coef0 to coef3 as the
		// s^1 to s^4 coefficients. For example, with w1 = w2 = 1000 rad/s and Q1 = Q2 = 1, coef0 =
		// 2e-3, coef1 = 3e-6, coef2 = 2e-9 and coef3 = 1e-12.
		double w1 = freq1 * PI2;
		double w2 = freq2 * PI2;
		double qFactor2 = this.qFactor2, qFactor1 = this.qFactor1;
		double coef0 = 1.0 / (qFactor2 * w2) + 1.0 / (qFactor1 * w1);
		double w1sq = w1 * w1;
		double coef1 = 1.0 / (qFactor1 * w1 * qFactor2 * w2) + 1.0 / (w2 * w2) + 1.0 / w1sq;
		double coef2 = 1.0 / (qFactor2 * w1sq * w2) + 1.0 / (qFactor1 * w1 * w2 * w2);
		double coef3 = 1.0 / (w1sq * w2 * w2);
		// The tolerance is one thousandth of the smallest target; in the example above, that is
		// coef3, giving 1e-15.
		final double tolerance = Math.min(Math.min(Math.min(coef0, coef1), coef2), coef3) / 1000.0;
		// The resistor products are computed once, because only R5 changes inside the loop.
		double r1 = this.r1, r2 = this.r2, r1r2 = r1 * r2, r12 = r1 + r2;
		double r3 = this.r3, r23 = r2 + r3, r1r23 = r1 * r23;
		double r4 = this.r4, r3r4 = r3 * r4, r34 = r3 + r4, r3r12 = r3 * r12, r123 = r12 + r3;
		// D = (R1+R2+R3)·R7 - R4·R6 divides every coefficient and also forms the denominator of
		// the gain formula in getNaturalFrequency.
		double r7 = this.r7, r6 = this.r6, denominator = r123 * r7 - r4 * r6;
		double r1234 = r1r2 * r3r4, r1234r6 = r1234 * r6, r1234r7 = r1234 * r7;
		// The iterator starts at R4, and previous() walks down the resistor series from there.
		Solver.FreqIterator it = Solver.iterate(r4, resistorSeries);
		// The search stops once R5 has fallen to 5% of R4; for example, R4 = 340 stops at or below
		// 17.
		double minR5 = r4 * 0.05;

		// All capacitors are reset, so that a search in which no R5 succeeds leaves
		// allCapsPositive false rather than keeping parts from an earlier run.
		c1nominal = c2nominal = c3nominal = c4nominal = c1 = c2 = c3 = c4 = -1.0;
		double[] localValues = new double[4];
		double bestError = Double.MAX_VALUE;
		while (true) {
			double r5 = it.previous();
			RootFinder.RootFunction equations = residualFunction(coef0, coef1, coef2, coef3, r1, r2,
				r3, r4, r5, r6, r7);
			double bestC1 = -1.0, bestC2 = -1.0, bestC3 = -1.0, bestC4 = -1.0;
			double bestSpread = Double.MAX_VALUE;

			// All four capacitors start from the same value, from 1e-6 down by decades. RootFinder
			// can land on different solutions or throw, depending on the start, so each start is
			// tried and the set with the smallest max/min spread is kept.
			double start = 1E-6;
			do {
				try {
					localValues[0] = localValues[1] = localValues[2] = localValues[3] = start;
					RootFinder.solve(equations, localValues, tolerance, 100);
					double spread = spreadRatio(localValues);
					// spreadRatio returns MAX_VALUE for any set with a non-positive or NaN value,
					// and the comparison is strict, so such sets are never kept; bestC1 to bestC4
					// then stay at -1.
					if (spread < bestSpread) {
						bestC1 = localValues[0];
						bestC2 = localValues[1];
						bestC3 = localValues[2];
						bestC4 = localValues[3];
						bestSpread = spread;
					}
				} catch (Exception e) {
					// no solution from this start value
				}
				start *= 0.1;
			} while (start > 1E-11);

			// All four capacitors are positive only if some start produced an all-positive set for
			// this R5.
			if (bestC1 > 0.0 && bestC2 > 0.0 && bestC3 > 0.0 && bestC4 > 0.0) {
				double c1 = Solver.roundToSeries(bestC1, capacitorSeries);
				double c2 = Solver.roundToSeries(bestC2, capacitorSeries);
				double c3 = Solver.roundToSeries(bestC3, capacitorSeries);
				double c4 = Solver.roundToSeries(bestC4, capacitorSeries);
				double c1r1r23 = c1 * r1r23;
				double c2r12 = c2 * r12;
				double sumC12 = c1r1r23 + c2 * r3r12;
				// err adds the absolute relative deviation of each of the four coefficients,
				// rebuilt with the rounded capacitors. For example, coef0 2% low and coef3 1% high
				// with the rest exact gives 0.03. The terms mirror evalResiduals, but they divide
				// by the target instead of subtracting it.
				double err = Math.abs(((c1r1r23 + c2r12 * r34 + (r4 * r5 + (r4 + r5) * r123) * c4)
					* r7 - r4 * r6 * (c1 * r1 + c3 * r123)) / denominator / coef0 - 1.0)
					+ Math.abs((r7 * (r1r2 * r34 * c1 * c2 + (r1 * c1 * (r4 * r5 + (r4 + r5) * r23)
						+ c2r12 * (r4 * r5 + r3r4 + r3 * r5) + r4 * r5 * c3 * r123) * c4) - c3 * r4
						* r6 * sumC12) / denominator / coef1 - 1.0)
					+ Math.abs((r7 * c4 * (r1r2 * c1 * c2 * (r4 * r5 + r3r4 + r3 * r5) + r4 * r5 * c3
						* sumC12) - r1234r6 * c1 * c2 * c3) / denominator / coef2 - 1.0)
					+ Math.abs(r1234r7 * r5 * c1 * c2 * c3 * c4 / denominator / coef3 - 1.0);

				// The nominal capacitors keep the unrounded solution and the plain fields keep the
				// rounded parts. r5nominal equals r5 because R5 is already a series value.
				if (err < bestError) {
					r5nominal = r5;
					this.r5 = r5;
					c1nominal = bestC1;
					c2nominal = bestC2;
					c3nominal = bestC3;
					c4nominal = bestC4;
					this.c1 = c1;
					this.c2 = c2;
					this.c3 = c3;
					this.c4 = c4;
					bestError = err;
				}
			}

			// The R5 at or below minR5 is still evaluated before the loop ends. The return value
			// is the best summed error, or MAX_VALUE if no R5 gave a solution.
			if (!(r5 > minR5) || isCancelled()) {
				return bestError;
			}
		}
	}

	/**
	 * Builds a fixed drawing: its part names match the keys that findNode answers, and its G, F, Q
	 * and F3 text labels carry the same names as the info entries that getPrimaryItems adds.
	 */
	static ArrayList buildSchematic() {
		ArrayList list = new ArrayList<>();

		list.add(new Component(500.0F, 100.0F, SchematicElement.OPAMP, "U1", -35.0F, -115.0F, -35.0F, -150.0F));
		list.add(new Component(75.0F, 150.0F, SchematicElement.RESISTOR, "R1", 0.0F, 20.0F, 0.0F, -35.0F));
		list.add(new Component(175.0F, 150.0F, SchematicElement.RESISTOR, "R2", 0.0F, 20.0F, 0.0F, -35.0F));
		list.add(new Component(275.0F, 150.0F, SchematicElement.RESISTOR, "R3", 0.0F, 20.0F, 0.0F, -35.0F));
		list.add(new Component(375.0F, 150.0F, SchematicElement.RESISTOR, "R4", -20.0F, 20.0F, 20.0F, 20.0F));
		list.add(new Component(375.0F, 75.0F, SchematicElement.RESISTOR, "R5", 0.0F, 20.0F, 0.0F, -35.0F));
		list.add(new Component(375.0F, -25.0F, SchematicElement.RESISTOR, "R6", 0.0F, 20.0F, 0.0F, -35.0F));
		list.add(new Component(575.0F, -25.0F, SchematicElement.RESISTOR, "R7", 0.0F, 20.0F, 0.0F, -35.0F));
		list.add(new Component(150.0F, 25.0F, SchematicElement.CAPACITOR_VERTICAL, "C1", -60.0F, -10.0F, -50.0F, -40.0F, 2));
		list.add(new Component(325.0F, 200.0F, SchematicElement.CAPACITOR, "C2", -25.0F, 10.0F, 30.0F, 10.0F));
		list.add(new Component(350.0F, 25.0F, SchematicElement.CAPACITOR_VERTICAL, "C3", -60.0F, -10.0F, -50.0F, -40.0F, 2));
		list.add(new Component(450.0F, 125.0F, SchematicElement.CAPACITOR_VERTICAL, "C4", 25.0F, -10.0F, 65.0F, -10.0F));

		list.add(new Component(150.0F, -25.0F, SchematicElement.GROUND));
		list.add(new Component(350.0F, -25.0F, SchematicElement.GROUND));

		list.add(new Polyline(new float[]{0.0F, 50.0F}, new float[]{150.0F, 150.0F}));
		list.add(new Polyline(new float[]{150.0F, 150.0F}, new float[]{50.0F, 150.0F}));
		list.add(new Polyline(new float[]{450.0F, 700.0F}, new float[]{150.0F, 150.0F}));
		list.add(new Polyline(new float[]{250.0F, 250.0F, 300.0F}, new float[]{150.0F, 200.0F, 200.0F}));
		list.add(new Polyline(new float[]{350.0F, 350.0F}, new float[]{50.0F, 150.0F}));
		list.add(new Polyline(new float[]{450.0F, 450.0F, 550.0F}, new float[]{25.0F, -25.0F, -25.0F}));
		list.add(new Polyline(new float[]{375.0F, 650.0F, 650.0F}, new float[]{200.0F, 200.0F, -25.0F}));

		list.add(new Junction(150.0F, 150.0F));
		list.add(new Junction(250.0F, 150.0F));
		list.add(new Junction(350.0F, -25.0F));
		list.add(new Junction(350.0F, 75.0F));
		list.add(new Junction(350.0F, 150.0F));
		list.add(new Junction(450.0F, -25.0F));
		list.add(new Junction(450.0F, 75.0F));
		list.add(new Junction(450.0F, 150.0F));
		list.add(new Junction(650.0F, 50.0F));
		list.add(new Junction(650.0F, 150.0F));

		list.add(new TextLabel("G", 175.0F, -100.0F));
		list.add(new TextLabel("F", 175.0F, -125.0F));
		list.add(new TextLabel("Q", 175.0F, -150.0F));
		list.add(new TextLabel("F3", 175.0F, -175.0F));

		return list;
	}

	/**
	 * Writes the denominator at jw as real part 1 - coef1·w² + coef3·w⁴ and imaginary part
	 * w·(coef0 - coef2·w²), then solves for the w where its squared magnitude reaches 2, which is
	 * 3 dB above its DC value of 1. The search starts at ten times the larger of 1/√coef1 and
	 * √(coef1/coef3). The root is returned in hertz, or NaN if NewtonSolver throws.
	 */
	private static double findF3dB(final double coef0, final double coef1, final double coef2,
			final double coef3) {
		try {
			double value = NewtonSolver.solve(
				new NewtonSolver.Function() {
					@Override
					public final double evaluate(double x) {
						double x2 = x * x;
						double value1 = x * (coef0 - coef2 * x2), value2 = x2 * (coef3 * x2 - coef1)
							+ 1.0;
						return value1 * value1 + value2 * value2 - 2.0;
					}
				}, Math.max(1.0 / Math.sqrt(coef1), Math.sqrt(coef1 / coef3)) * 10.0, 0.001, 100);
			return value / PI2;
		} catch (Exception e) {}
		return Double.NaN;
	}

	private RootFinder.RootFunction residualFunction(double coef0, double coef1, double coef2,
			double coef3, double r1, double r2, double r3, double r4, double r5, double r6,
			double r7) {
		// The denominator is fixed for a given resistor set, so it is computed once per R5 instead
		// of once per residual evaluation.
		final double denominator = (r1 + r2 + r3) * r7 - r4 * r6;
		return (values, residuals) -> evalResiduals(r7, r1, r2, r3, r4, r5, r6, denominator,
			coef0, coef1, coef2, coef3, values, residuals);
	}

	private double computeGbw() {
		// Takes the roots of the current rounded polynomial and feeds them into the same
		// computation the GBW info rows use.
		return gbwFromPoles(quarticRoots(polyCoef0(), polyCoef1(), polyCoef2(), polyCoef3()));
	}

	private double gbwFromPoles(Roots result) {
		// Uses the passband gain together with the second entries of poles and weights.
		return scaledGain(getNaturalFrequency(), result.poles[1], result.weights[1]);
	}

	/**
	 * Returns max/min of the four values; for example, {1 nF, 2.2 nF, 4.7 nF, 10 nF} gives 10. A
	 * non-positive or NaN minimum fails the test and gives MAX_VALUE.
	 */
	private static double spreadRatio(double[] localValues) {
		double p1 = localValues[0], p2 = localValues[1], p3 = localValues[2], p4 = localValues[3];
		double min = Math.min(p1, Math.min(p2, Math.min(p3, p4)));
		double max = Math.max(p1, Math.max(p2, Math.max(p3, p4)));
		return (min > 0.0 && max > 0.0) ? max / min : Double.MAX_VALUE;
	}

	/**
	 * The s^1 coefficient of the normalised denominator, built from the rounded parts; this is the
	 * searchSolutions expression without the target.
	 */
	private double polyCoef0() {
		return (r7 * (r1 * c1 * (r2 + r3) + c2 * (r1 + r2) * (r3 + r4) + c4 * (r4 * r5 + (r5 + r4)
			* (r1 + r2 + r3))) - r4 * r6 * (c1 * r1 + c3 * (r1 + r2 + r3)))
			/ ((r1 + r2 + r3) * r7 - r4 * r6);
	}

	/**
	 * The s^2 coefficient, divided by the same denominator D.
	 */
	private double polyCoef1() {
		return (r7 * (r1 * r2 * c1 * c2 * (r3 + r4) + c4 * (r1 * c1 * (r4 * r5 + (r2 + r3) * (r4
			+ r5)) + (r1 + r2) * c2 * (r4 * r5 + (r4 + r5) * r3) + r5 * r4 * c3 * (r1 + r2 + r3))) - c3
			* r4 * r6 * (c1 * r1 * (r2 + r3) + r3 * c2 * (r1 + r2)))
			/ ((r1 + r2 + r3) * r7 - r4 * r6);
	}

	/**
	 * The s^3 coefficient; the term subtracted through R6 can make it non-positive, which the
	 * readouts check.
	 */
	private double polyCoef2() {
		return (r7 * c4 * (r1 * r2 * c1 * c2 * (r4 * r5 + (r4 + r5) * r3) + r5 * r4 * c3 * (r1 * c1
			* (r2 + r3) + r3 * c2 * (r1 + r2))) - r1 * r2 * r3 * r4 * r6 * c1 * c2 * c3)
			/ ((r1 + r2 + r3) * r7 - r4 * r6);
	}

	/**
	 * The s^4 coefficient, whose sign depends only on D when all parts are positive.
	 */
	private double polyCoef3() {
		return (r1 * r2 * r3 * r4 * r5 * r7 * c1 * c2 * c3 * c4)
			/ ((r1 + r2 + r3) * r7 - r6 * r4);
	}

	/**
	 * The -1 value marks capacitors that were never solved.
	 */
	private boolean allCapsPositive() {
		return c1 > 0.0 && c2 > 0.0 && c3 > 0.0 && c4 > 0.0;
	}

	public final boolean isCancelled() {
		return cancelled;
	}

	@Override
	public final void solve(int modeId, String[] values, double[] resistorSeries,
			double[] capacitorSeries, double[] otherSeries) throws AnalysisException {
		// modeId is the label id of the tuning row the user picked; any other id leaves the state
		// unchanged.
		switch (modeId) {
			case R.string.TuneLblGain:
				try {
					// values[0] is the chosen R1 and values[1] the shared R2, R3 and R4 value.
					// Both the nominal and rounded fields are set, and the R5 and capacitor search
					// then reruns with the new resistors.
					r1 = r1nominal = UnitFormatter.parseValue(values[0]);
					double value = UnitFormatter.parseValue(values[1]);
					r2nominal = r3nominal = r4nominal = value;
					r2 = r3 = r4 = value;
					searchSolutions(resistorSeries, capacitorSeries);
				} catch (NumberFormatException e) {
					throw new AnalysisException(e.getMessage());
				}
				break;
			case R.string.TuneLblQF:
				try {
					// The row's R5 is snapped back to the series value analyze solved with, so the
					// solver, sensitive to the last bit, finds the same parts.
					tuneResistor("R5", Solver.roundToSeries(UnitFormatter.parseValue(values[0]), resistorSeries), resistorSeries,
						capacitorSeries, otherSeries);
				} catch (NumberFormatException e) {
					throw new AnalysisException(e.getMessage());
				}
				break;
		}
	}

	public final void tuneResistor(String resistor, double value, double[] resistorSeries,
			double[] capacitorSeries, double[] otherSeries) {
		// The chosen R5 row: the capacitors are solved from the same starts as in analyze, the
		// smallest spread is kept, then rounded.
		double w1 = freq1 * PI2, w2 = freq2 * PI2;
		double coef0 = 1.0 / (qFactor2 * w2) + 1.0 / (qFactor1 * w1);
		double coef1 = 1.0 / (qFactor1 * w1 * qFactor2 * w2) + 1.0 / (w2 * w2) + 1.0 / (w1 * w1);
		double coef2 = 1.0 / (qFactor2 * w1 * w1 * w2) + 1.0 / (qFactor1 * w1 * w2 * w2);
		double coef3 = 1.0 / (w1 * w1 * w2 * w2);
		RootFinder.RootFunction equations = residualFunction(coef0, coef1, coef2, coef3, r1, r2, r3,
			r4, value, r6, r7);
		double[] localValues = new double[4];
		double bestSpread = Double.MAX_VALUE;
		for (double start = 1E-6; start > 1E-11; start *= 0.1) {
			try {
				localValues[0] = localValues[1] = localValues[2] = localValues[3] = start;
				RootFinder.solve(equations, localValues, Math.min(Math.min(Math.min(coef0, coef1),
					coef2), coef3) / 1000.0, 100);
				double spread = spreadRatio(localValues);
				if (spread < bestSpread) {
					c1nominal = localValues[0];
					c2nominal = localValues[1];
					c3nominal = localValues[2];
					c4nominal = localValues[3];
					bestSpread = spread;
				}
			} catch (Exception e) {
				// no solution from this start value
			}
		}
		// If no start gave an all-positive set, every field keeps its previous value, including
		// the nominal capacitors.
		if (bestSpread < Double.MAX_VALUE) {
			r5nominal = r5 = value;
			c1 = Solver.roundToSeries(c1nominal, capacitorSeries);
			c2 = Solver.roundToSeries(c2nominal, capacitorSeries);
			c3 = Solver.roundToSeries(c3nominal, capacitorSeries);
			c4 = Solver.roundToSeries(c4nominal, capacitorSeries);
		}
	}

	@Override
	public final double[] frequencyResponse(double[] freqs) {
		double denominator = (r1 + r2 + r3) * r7 - r4 * r6;
		double num1 = polyCoef0() * denominator;
		double num2 = polyCoef1() * denominator;
		double num3 = polyCoef2() * denominator;
		double num4 = polyCoef3() * denominator;
		// Each den term is the R1 derivative of the matching num term; for example, D
		// differentiated by R1 gives the r7 used as the constant below. The curve is therefore
		// |P(jw)| divided by the magnitude of that derivative polynomial.
		double den1 = ((r2 + r3) * c1 + (r3 + r4) * c2 + (r4 + r5) * c4) * r7 - r4 * r6 * (c1 + c3);
		double den2 = (r2 * c1 * c2 * (r3 + r4)
			+ (((r2 + r3 + r4) * r5 + (r2 + r3) * r4) * c1 + r4 * r5 * (c2 + c3) + r3 * c2 * (r4 + r5))
				* c4) * r7
			- r4 * r6 * c3 * ((r2 + r3) * c1 + c2 * r3);
		double den3 = r7 * c4 * (r2 * c1 * c2 * (r4 * r5 + (r4 + r5) * r3) + r4 * r5 * c3 * ((r2 + r3)
			* c1 + c2 * r3))
			- r2 * r3 * r4 * r6 * c1 * c2 * c3;
		double den4 = r2 * r3 * r4 * r5 * r7 * c1 * c2 * c3 * c4;
		int length = freqs.length;
		double[] result = new double[length];
		for (int i = 0; i < length; i++) {
			double w = freqs[i] * PI2;
			double w2 = w * w;
			result[i] = new Complex(denominator + (num4 * w2 - num2) * w2, (num1 - num3 * w2) * w)
				.divide(r7 + (den4 * w2 - den2) * w2, (den1 - w2 * den3) * w).magnitude();
		}
		return result;
	}

	@Override
	public final void reset() {
		// Only the flag is set; searchSolutions, computeTable and analyze each check it at their
		// next step.
		cancelled = true;
	}

	@Override
	public final ComponentValue findNode(String nodeId, boolean dev) {
		// Capacitors are reported with code 4 and resistors with code 1, each as a nominal and
		// rounded pair; any other name returns null.
		switch (nodeId) {
			case "C1":
				return new ComponentValue(this, nodeId, 4, c1nominal, c1);
			case "C2":
				return new ComponentValue(this, nodeId, 4, c2nominal, c2);
			case "C3":
				return new ComponentValue(this, nodeId, 4, c3nominal, c3);
			case "C4":
				return new ComponentValue(this, nodeId, 4, c4nominal, c4);
			case "R1":
				return new ComponentValue(this, nodeId, 1, r1nominal, r1);
			case "R2":
				return new ComponentValue(this, nodeId, 1, r2nominal, r2);
			case "R3":
				return new ComponentValue(this, nodeId, 1, r3nominal, r3);
			case "R4":
				return new ComponentValue(this, nodeId, 1, r4nominal, r4);
			case "R5":
				return new ComponentValue(this, nodeId, 1, r5nominal, r5);
			case "R6":
				return new ComponentValue(this, nodeId, 1, r6nominal, r6);
			case "R7":
				return new ComponentValue(this, nodeId, 1, r7nominal, r7);
			// The GBW is recomputed from the current parts on every call.
			case "U1":
				return new ComponentValue(this, nodeId, 47, TheApp.getStringById(R.string.LblOA))
					.addRow(TheApp.getStringById(R.string.ICMinGBW), UnitFormatter.formatHertz(computeGbw()));
			default:
				return null;
		}
	}

	@Override
	public final ArrayList getPrimaryItems(boolean dev) {
		ArrayList list = new ArrayList<>();
		list.add(new ComponentValue(this, "C1", 4, c1nominal, c1));
		list.add(new ComponentValue(this, "C2", 4, c2nominal, c2));
		list.add(new ComponentValue(this, "C3", 4, c3nominal, c3));
		list.add(new ComponentValue(this, "C4", 4, c4nominal, c4));
		list.add(new ComponentValue(this, "R1", 1, r1nominal, r1));
		list.add(new ComponentValue(this, "R2", 1, r2nominal, r2));
		list.add(new ComponentValue(this, "R3", 1, r3nominal, r3));
		list.add(new ComponentValue(this, "R4", 1, r4nominal, r4));
		list.add(new ComponentValue(this, "R5", 1, r5nominal, r5));
		list.add(new ComponentValue(this, "R6", 1, r6nominal, r6));
		list.add(new ComponentValue(this, "R7", 1, r7nominal, r7));
		// getNaturalFrequency returns the passband gain expression, and that value is shown under
		// G.
		double gain = getNaturalFrequency();
		list.add(new ComponentValue(this, "G", -49, formatGainInfo(gain)));
		if (allCapsPositive()) {
			double coef0 = polyCoef0();
			double coef1 = polyCoef1();
			double coef2 = polyCoef2();
			double coef3 = polyCoef3();
			// Roots are only sought once the three lower coefficients are positive. Otherwise, or
			// when a capacitor is unsolved, the method falls through to the no-solution rows at
			// the end.
			if (coef0 > 0.0 && coef1 > 0.0 && coef2 > 0.0) {
				Roots roots = quarticRoots(coef0, coef1, coef2, coef3);
				// Solved parts whose roots are not all positive get the unstable text in F, Q and
				// F3, and U1 gets no GBW row.
				if (roots.allPositive()) {
					list.add(new ComponentValue(this, "U1", 47, TheApp.getStringById(R.string.LblOA))
						.addRow(TheApp.getStringById(R.string.ICMinGBW), UnitFormatter.formatHertz(
							scaledGain(gain, roots.poles[1], roots.weights[1]))));
					list.add(new ComponentValue(this, "F", -49, TheApp.formatString(R.string.FltSchCutoffFreq2,
						UnitFormatter.formatHertz(roots.poles[0]), UnitFormatter.formatHertz(roots.poles[1]))));
					list.add(new ComponentValue(this, "Q", -49, TheApp.formatString(R.string.FltSchQ2,
						UnitFormatter.formatNumber(roots.weights[0]), UnitFormatter.formatNumber(roots.weights[1]))));
					list.add(new ComponentValue(this, "F3", -49, TheApp.formatString(R.string.FltSchFreq3dB1,
						UnitFormatter.formatHertz(findF3dB(coef0, coef1, coef2, coef3)))));
					return list;
				}
				list.add(new ComponentValue(this, "U1", 47, TheApp.getStringById(R.string.LblOA)));
				String unstable = TheApp.getStringById(R.string.SchUnstable);
				list.add(new ComponentValue(this, "F", -49, unstable));
				list.add(new ComponentValue(this, "Q", -49, unstable));
				list.add(new ComponentValue(this, "F3", -49, unstable));
				return list;
			}
		}
		list.add(new ComponentValue(this, "U1", 47, TheApp.getStringById(R.string.LblOA)));
		String noSolution = TheApp.getStringById(R.string.SchNoSolution);
		list.add(new ComponentValue(this, "F", -49, noSolution));
		list.add(new ComponentValue(this, "Q", -49, noSolution));
		list.add(new ComponentValue(this, "F3", -49, noSolution));
		return list;
	}

	@Override
	public final float[][] getCurve() {
		// Returns a constant set of arrays that does not depend on the parts.
		return new float[][]{{1.0F, 1.0F}, {1.0F}, {1.0F}, {1.0F}};
	}

	@Override
	public final ArrayList getSecondaryItems(boolean dev) {
		ArrayList list = new ArrayList<>();
		// With solved capacitors and positive coefficients, the gain row is followed by section
		// rows only when all roots are positive; otherwise the list holds just the gain row.
		// Unsolved parts or a non-positive coefficient give a single unstable gain row.
		if (allCapsPositive()) {
			double gain = getNaturalFrequency();
			list.add(new InfoRow(TheApp.getStringById(R.string.SchGain), TheApp.formatString(R.string.SchGain2,
				UnitFormatter.formatNumber(gain), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(gain)))));
			double coef0 = polyCoef0();
			double coef1 = polyCoef1();
			double coef2 = polyCoef2();
			double coef3 = polyCoef3();
			if (coef0 > 0.0 && coef1 > 0.0 && coef2 > 0.0) {
				Roots roots = quarticRoots(coef0, coef1, coef2, coef3);
				if (roots.allPositive()) {
					list.add(new InfoRow(TheApp.formatString(R.string.FltCutF1, "1"),
						UnitFormatter.formatHertz(roots.poles[0])));
					list.add(new InfoRow(TheApp.getStringById(R.string.FltQ), UnitFormatter.formatNumber(roots.weights[0])));
					list.add(new InfoRow(TheApp.formatString(R.string.FltCutF1, "2"),
						UnitFormatter.formatHertz(roots.poles[1])));
					list.add(new InfoRow(TheApp.getStringById(R.string.FltQ), UnitFormatter.formatNumber(roots.weights[1])));
					list.add(new InfoRow(TheApp.getStringById(R.string.FltFreq3dB),
						UnitFormatter.formatHertz(findF3dB(coef0, coef1, coef2, coef3))));
					list.add(new InfoRow(TheApp.getStringById(R.string.FltGBW),
						UnitFormatter.formatHertz(gbwFromPoles(roots))));
				}
				return list;
			}
		}
		list.add(new InfoRow(TheApp.getStringById(R.string.SchGain), TheApp.getStringById(R.string.SchUnstable)));
		return list;
	}

	@Override
	final double getNaturalFrequency() {
		// Passband gain (R6+R7)·R4/((R1+R2+R3)·R7 - R4·R6). For example, R1 = 1020, R2 = R3 = R4 =
		// 340, R6 = 1180 and R7 = 590 give 601800/601800 = 1.
		return (r6 + r7) * r4 / ((r1 + r2 + r3) * r7 - r4 * r6);
	}

	@Override
	public final ArrayList getDisplayItems(boolean dev) {
		return buildSchematic();
	}

	@Override
	final double getQFactor() {
		return quarticRoots(polyCoef0(), polyCoef1(), polyCoef2(), polyCoef3()).poles[1];
	}

	@Override
	public final void computeTable(double[] resistorSeries, double[] capacitorSeries,
			double[] otherSeries) {
		// R6 = 2·R7 makes the gain (R6+R7)·R234/((R1+2·R234)·R7 - R6·R234) equal to 3·R234/R1,
		// so R2 = R3 = R4 = gain·R1/3, with R7 = R1/√3. R1 runs over the decade from 1 kΩ,
		// searchSolutions finds R5 and the capacitors for each, and the best fit is kept (R1 = 1020
		// would give R2 = R3 = R4 = 340, R6 = 1180, R7 = 590 at gain 1).
		double bestR1 = 1000.0, bestError = Double.MAX_VALUE;
		// The R1 candidates come from the resistor series, starting at 1000.
		Solver.FreqIterator it = Solver.iterate(1000.0, resistorSeries);
		// Pass 0 scans R1 and records the one with the lowest error. Pass 1 runs once with that
		// R1, so the fields end up holding the best design rather than the last one scanned.
		for (int pass = 0; pass < 2; pass++) {
			do {
				r1nominal = pass == 0 ? it.current() : bestR1;
				r2nominal = r3nominal = r4nominal = gain * r1nominal / 3.0;
				r7nominal = r1nominal / Math.sqrt(3.0);
				r6nominal = 2.0 * r7nominal;
				// The new resistors must be rounded first, because searchSolutions reads the
				// rounded fields; any capacitors rounded here are overwritten by the search.
				computeResponse(resistorSeries, capacitorSeries, otherSeries);
				double error = searchSolutions(resistorSeries, capacitorSeries);
				// A cancel returns at once and leaves whatever the last search wrote.
				if (isCancelled()) {
					return;
				}
				if (pass == 0 && error < bestError) {
					bestError = error;
					bestR1 = r1nominal;
				}
			} while (pass == 0 && it.advance());
		}
	}

	@Override
	public final void computeResponse(double[] resistorSeries, double[] capacitorSeries,
			double[] otherSeries) {
		// Each nominal value is rounded to its own series, capacitors to capacitorSeries and
		// resistors to resistorSeries.
		c1 = Solver.roundToSeries(c1nominal, capacitorSeries);
		c2 = Solver.roundToSeries(c2nominal, capacitorSeries);
		c3 = Solver.roundToSeries(c3nominal, capacitorSeries);
		c4 = Solver.roundToSeries(c4nominal, capacitorSeries);
		r1 = Solver.roundToSeries(r1nominal, resistorSeries);
		r2 = Solver.roundToSeries(r2nominal, resistorSeries);
		r3 = Solver.roundToSeries(r3nominal, resistorSeries);
		r4 = Solver.roundToSeries(r4nominal, resistorSeries);
		r5 = Solver.roundToSeries(r5nominal, resistorSeries);
		r6 = Solver.roundToSeries(r6nominal, resistorSeries);
		r7 = Solver.roundToSeries(r7nominal, resistorSeries);
	}

	@Override
	public final void calculate(DataMap inputs) throws AnalysisException {
		gain = inputs.getDouble("Gain");
		ApproximationType type = (ApproximationType) inputs.getObject("T");
		double ripple = inputs.getDouble("RdB");
		// Both sections start at the entered corner frequency. FreqScale for order 4 then supplies
		// each stage's frequency factor and Q, for the chosen approximation and ripple.
		freq1 = freq2 = inputs.getDouble("Freq");
		freq1 *= FreqScale.create(type, 4, 1, ripple).getFrequencyScale();
		freq2 *= FreqScale.create(type, 4, 2, ripple).getFrequencyScale();
		qFactor2 = FreqScale.create(type, 4, 2, ripple).getQ();
		qFactor1 = FreqScale.create(type, 4, 1, ripple).getQ();
		// The derived section targets are published back into the input map as F1, Q1, F2 and Q2
		// entries.
		inputs.put("F1", new Message(-1, TheApp.formatString(R.string.FltInCutF1, "1"),
			UnitFormatter.formatHertz(freq1)));
		inputs.put("Q1", new Message(-1, R.string.FltInQ, UnitFormatter.formatNumber(qFactor1)));
		inputs.put("F2", new Message(-1, TheApp.formatString(R.string.FltInCutF1, "2"),
			UnitFormatter.formatHertz(freq2)));
		inputs.put("Q2", new Message(-1, R.string.FltInQ, UnitFormatter.formatNumber(qFactor2)));
	}

	@Override
	public final TuneOption[] getNodes() {
		// Returns two tuning options: the gain row (R1 against the shared R2, R3 and R4, with
		// deviation) and the QF row (R5 against the resulting Q and frequency of each section),
		// each seeded with the current rounded value.
		ResistanceUnit[] series = ResistanceUnit.values();
		String gainLabel = TheApp.getStringById(R.string.TuneLblGain);
		String gainTarget = TheApp.formatString(R.string.TuneTgtGain2, UnitFormatter.formatNumber(gain),
			UnitFormatter.formatDb(UnitFormatter.ratioToDb20(gain)));
		String r1Text = UnitFormatter.formatResistance(r1);
		String[] gainHeaders = {"R1", "R2,R3,R4", TheApp.getStringById(R.string.TuneHdrDev)};
		TuneOption gainOption = new TuneOption(R.string.TuneLblGain, gainLabel, gainTarget, "R1",
			r1Text, series, gainHeaders);
		String qfLabel = TheApp.getStringById(R.string.TuneLblQF);
		String qfTarget = TheApp.formatString(R.string.TuneTgtQF4, UnitFormatter.formatNumber(qFactor1),
			UnitFormatter.formatHertz(freq1), UnitFormatter.formatNumber(qFactor2),
			UnitFormatter.formatHertz(freq2));
		String r5Text = UnitFormatter.formatResistance(r5);
		String[] qfHeaders = {"R5", TheApp.formatString(R.string.TuneHdrQ1, "1"),
			TheApp.formatString(R.string.TuneHdrF1, "1"), TheApp.formatString(R.string.TuneHdrQ1, "2"),
			TheApp.formatString(R.string.TuneHdrF1, "2")};
		return new TuneOption[]{gainOption, new TuneOption(R.string.TuneLblQF, qfLabel, qfTarget,
			"R5", r5Text, series, qfHeaders)};
	}

	@Override
	public final void analyze(int modeId, double startValue, double[] resistorSeries,
			double[] capacitorSeries, double[] otherSeries, Listener listener) {
		if (modeId == R.string.TuneLblGain) {
			double[] candidates = new double[2];
			double upperLimit = 10.0 * startValue;
			Solver.FreqIterator it = Solver.iterate(startValue, resistorSeries);
			double r1Value;
			// R1 runs up the series from startValue to ten times startValue, and the loop
			// continues only while listener.isDone() returns true.
			while ((r1Value = it.next()) <= upperLimit && listener.isDone()) {
				double r7 = this.r7;
				double gain = this.gain;
				double r6 = this.r6;
				// equal R2, R3 and R4 that give the target gain with this R1
				int n = Solver.findBracket(r1Value * r7 * gain / (r7 + r6 - (r7 + r7 - r6) * gain),
					resistorSeries, candidates);
				// Solving gain = (R6+R7)·R/((R1+2R)·R7 - R6·R) for R gives the expression above.
				// findBracket returns how many series values it wrote, and the rows are emitted
				// from the last one written down to candidates[0].
				do {
					n--;
					double r234 = candidates[n];
					// The error is the achieved gain over the target, minus 1. With R6 = 2·R7 the
					// gain is 3·R234/R1, so R1 = 1000 and R234 = 330 at target 1 give 0.99,
					// reported as -1%.
					double error = (this.r6 + this.r7) * r234 / (((r1Value + r234 + r234) * this.r7
						- this.r6 * r234) * this.gain) - 1.0;
					listener.onResult(new String[] { UnitFormatter.formatNumber(r1Value),
						UnitFormatter.formatNumber(r234), UnitFormatter.formatPercent(error
							* 100.0) });
				} while (n > 0);
			}
		} else if (modeId == R.string.TuneLblQF) {
			// These are the same target coefficients as in searchSolutions; only R5 changes, and
			// it is scanned upward from startValue.
			double w1 = freq1 * PI2;
			double w2 = freq2 * PI2;
			double qFactor2 = this.qFactor2, qFactor1 = this.qFactor1;
			double coef0 = 1.0 / (qFactor2 * w2) + 1.0 / (qFactor1 * w1);
			double w1sq = w1 * w1;
			double coef1 = 1.0 / (qFactor1 * w1 * qFactor2 * w2) + 1.0 / (w2 * w2) + 1.0 / w1sq;
			double coef2 = 1.0 / (qFactor2 * w1sq * w2) + 1.0 / (qFactor1 * w1 * w2 * w2);
			double coef3 = 1.0 / (w1sq * w2 * w2);
			final double tolerance = Math.min(Math.min(Math.min(coef0, coef1), coef2), coef3)
					/ 1000.0;
			double r1 = this.r1, r2 = this.r2, r1r2 = r1 * r2, r12 = r1 + r2;
			double r3 = this.r3, r23 = r2 + r3, r1r23 = r1 * r23;
			double r4 = this.r4, r3r4 = r3 * r4, r34 = r3 + r4, r3r12 = r3 * r12, r123 = r12 + r3;
			double r7 = this.r7, r6 = this.r6, denominator = r123 * r7 - r4 * r6;
			double r1234 = r1r2 * r3r4, r1234r6 = r1234 * r6, r1234r7 = r1234 * r7;
			double[] localValues = new double[4];
			Solver.FreqIterator it = Solver.iterate(startValue, resistorSeries);
			while (true) {
				double r5 = it.next();
				RootFinder.RootFunction equations = residualFunction(coef0, coef1, coef2, coef3, r1,
					r2, r3, r4, r5, r6, r7);
				double bestC1 = -1.0, bestC2 = -1.0, bestC3 = -1.0, bestC4 = -1.0;
				double bestSpread = Double.MAX_VALUE;

				double start = 1E-6;
				do {
					try {
						localValues[0] = localValues[1] = localValues[2] = localValues[3] = start;
						RootFinder.solve(equations, localValues, tolerance, 100);
						double spread = spreadRatio(localValues);
						if (spread < bestSpread) {
							bestC1 = localValues[0];
							bestC2 = localValues[1];
							bestC3 = localValues[2];
							bestC4 = localValues[3];
							bestSpread = spread;
						}
					} catch (Exception e) {
						// no solution from this start value
					}
					start *= 0.1;
				} while (start > 1E-11);

				// A row is considered only when some start solved all four capacitors positive.
				if (bestC1 > 0.0 && bestC2 > 0.0 && bestC3 > 0.0 && bestC4 > 0.0) {
					double c1 = Solver.roundToSeries(bestC1, capacitorSeries);
					double c2 = Solver.roundToSeries(bestC2, capacitorSeries);
					double c3 = Solver.roundToSeries(bestC3, capacitorSeries);
					double c4 = Solver.roundToSeries(bestC4, capacitorSeries);
					double c1r1r23 = c1 * r1r23;
					double c2r12 = c2 * r12;
					double sumC12 = c1r1r23 + c2 * r3r12;
					// The roots of the rounded design's own polynomial give the Q and frequency
					// that this R5 actually achieves.
					Roots roots = quarticRoots(((c1r1r23 + c2r12 * r34 + (r4 * r5 + (r4 + r5) * r123)
						* c4) * r7 - r4 * r6 * (c1 * r1 + c3 * r123)) / denominator,
						((r1r2 * r34 * c1 * c2 + (r1 * c1 * (r4 * r5 + (r4 + r5) * r23) + c2r12
							* (r4 * r5 + r3r4 + r3 * r5) + r4 * r5 * c3 * r123) * c4) * r7 - c3 * r4
							* r6 * sumC12) / denominator,
						(r7 * c4 * (r1r2 * c1 * c2 * (r4 * r5 + r3r4 + r3 * r5) + r4 * r5 * c3
							* sumC12) - r1234r6 * c1 * c2 * c3) / denominator,
						r1234r7 * r5 * c1 * c2 * c3 * c4 / denominator);
					// An R5 is listed only if both Qs and both frequencies are within 25% of their
					// targets; for example, target Q1 = 0.54 accepts 0.41 to 0.67.
					if (roots.allPositive() && Math.abs(roots.weights[0] / this.qFactor1 - 1.0) < 0.25
							&& Math.abs(roots.weights[1] / this.qFactor2 - 1.0) < 0.25
							&& Math.abs(roots.poles[0] / freq1 - 1.0) < 0.25
							&& Math.abs(roots.poles[1] / freq2 - 1.0) < 0.25) {
						listener.onResult(new String[] { UnitFormatter.formatNumber(r5),
							UnitFormatter.formatNumber(roots.weights[0]), UnitFormatter.formatHertz(roots.poles[0]),
							UnitFormatter.formatNumber(roots.weights[1]), UnitFormatter.formatHertz(roots.poles[1]) });
					}
				}

				// Scanning stops at the end of the series or once listener.isDone() turns false.
				if (!it.hasNext() || !listener.isDone()) {
					return;
				}
			}
		}
	}

	@Override
	public final Complex[] getTransfer(int stageType, double[] freq) {
		// The passband gain is passed negated, and the coefficients are passed highest power
		// first; unsolved parts give unit samples instead.
		return allCapsPositive() ? highpassComplexSamples2(freq, -getNaturalFrequency(), polyCoef3(), polyCoef2(),
			polyCoef1(), polyCoef0()) : unitComplexSamples(freq);
	}

	@Override
	public final ScalableValue[] getNoise(int stageType, double start, double end, int points) {
		if (allCapsPositive()) {
			// The noise curve is built from the two target sections, not from the rounded parts;
			// only the gain comes from the built circuit.
			double gain = -getNaturalFrequency();
			double w1 = freq1 * PI2;
			double coef0 = 1.0 / (qFactor1 * w1);
			double w2 = freq2 * PI2;
			return convolveHighSamples(start, end, points, gain, coef0, 1.0 / (w1 * w1),
				1.0 / (qFactor2 * w2), 1.0 / (w2 * w2));
		}

		return zeroStepSamples(start, end, points);
	}

	@Override
	public final double[] getMagnitude(int stageType, double[] freq) {
		// The coefficients are passed highest power first, and unsolved parts give zero
		// magnitudes.
		return allCapsPositive() ? quadraticMagnitudes(freq, polyCoef3(), polyCoef2(), polyCoef1(),
			polyCoef0()) : zeroSamples(freq);
	}
}
