package filter;

import schematic.Component;
import schematic.SchematicElement;
import schematic.Junction;
import schematic.Polyline;
import schematic.TextLabel;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import calc2.AnalysisException;
import calc2.CapacitanceUnit;
import calc2.CircuitComponent;
import calc2.ComponentValue;
import calc2.DataMap;
import calc2.InfoRow;
import calc2.Message;
import calc2.Network;
import calc2.ResistanceUnit;
import calc2.Solver;
import calc2.TransferFunction;
import calc2.TuneOption;
import calc2.UnitFormatter;

import numeric.Complex;
import numeric.RootFinder;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;

/**
 * Implementation of three-poles Sallen-Key topology
 */
final class ThreePoleSallenKeyFilter extends FilterBase implements TransferFunction, Network, Serializable {

	private double F1;	// cutoff freq 1
	private double F;	// corner frequency
	private double Q;	// Q
	private double G;	// gain
	private double FP;	// frequency scale factor of the second cutoff

	// computed values
	private double R1 = -1;
	private double R2 = -1;
	private double R3 = -1;
	private double R4 = -1;
	private double R5 = -1;
	private double C1 = -1;
	private double C2 = -1;
	private double C3 = -1;
	// values rounded to the standard series
	private double R1o = -1;
	private double R2o = -1;
	private double R3o = -1;
	private double R4o = -1;
	private double R5o = -1;
	private double C1o = -1;
	private double C2o = -1;
	private double C3o = -1;

	ThreePoleSallenKeyFilter(final int index) {
		super(LowpassTopology.LowpassThreePoleSallenKey, index);
		final AbstractMap ctx = getContext();
		// Each entry carries its default text and allowed range: gain 1 to 1000, 0 to 60 dB, 1
		// Hz to 1 GHz, and ripple 0.001 to 3 dB.
		ctx.put("Gain", new Message(3, R.string.FltInGain, "1", 1., 1.e3));
		ctx.put("GainDb", new Message(3, R.string.FltInGainDb, "0", 0., 60.));
		ctx.put("Freq", new Message(3, R.string.FltInCornerFreq, "1000", 1., 1.e9));
		ctx.put("T", new Message(5, R.string.ImpMatchInType, ApproximationType.Butterworth, ApproximationType.values()));
		ctx.put("RdB", new Message(3, R.string.FltInRipple, "1", 1.e-3, 3.));
	}

	/**
	 * Calculates schematic layout
	 */
	static ArrayList schematicLayout() {

		final ArrayList ret = new ArrayList();
		// The reference names here are the keys that findNode and getPrimaryItems answer to.
		ret.add(new Component(475, 175, SchematicElement.OPAMP, "U1", 40, -10, 40, -100));
		ret.add(new Component(75, 150, SchematicElement.RESISTOR, "R1", 0, 20, 0, -35));
		ret.add(new Component(175, 150, SchematicElement.RESISTOR, "R2", 0, 20, 0, -35));
		ret.add(new Component(275, 150, SchematicElement.RESISTOR, "R3", 0, 20, 0, -35));
		ret.add(new Component(425, 25, SchematicElement.RESISTOR_VERTICAL, "R4", 20, -20, 20, -40));
		ret.add(new Component(550, 50, SchematicElement.RESISTOR, "R5", 0, -35, 0, -55));
		ret.add(new Component(150, 0, SchematicElement.CAPACITOR_VERTICAL, "C1", -60, -20, -50, -40, 2));
		ret.add(new Component(350, 0, SchematicElement.CAPACITOR_VERTICAL, "C2", -60, -20, -50, -40, 2));
		ret.add(new Component(375, 200, SchematicElement.CAPACITOR, "C3", -25, 10, 25, 10));
		ret.add(new Component(150, -50, SchematicElement.GROUND));
		ret.add(new Component(350, -50, SchematicElement.GROUND));
		ret.add(new Component(425, -50, SchematicElement.GROUND));
		// wires
		ret.add(new Polyline(new float[]{0, 50}, new float[]{150, 150}));
		ret.add(new Polyline(new float[]{150, 150}, new float[]{25, 150}));
		ret.add(new Polyline(new float[]{250, 250, 350}, new float[]{150, 200, 200}));
		ret.add(new Polyline(new float[]{250, 250, 350}, new float[]{150, 200, 200}));
		ret.add(new Polyline(new float[]{350, 350, 425}, new float[]{25, 150, 150}));
		ret.add(new Polyline(new float[]{425, 425, 525}, new float[]{100, 50, 50}));
		ret.add(new Polyline(new float[]{425, 625, 625}, new float[]{200, 200, 50}));
		ret.add(new Polyline(new float[]{625, 675}, new float[]{150, 150}));
		// junctions
		ret.add(new Junction(150, 150));
		ret.add(new Junction(250, 150));
		ret.add(new Junction(350, 150));
		ret.add(new Junction(425, 50));
		ret.add(new Junction(625, 150));
		ret.add(new Junction(625, 125));
		// properties
		ret.add(new TextLabel("G", 150, -125));
		ret.add(new TextLabel("F", 150, -150));
		ret.add(new TextLabel("Q", 150, -175));
		ret.add(new TextLabel("F3", 150, -200));

		return ret;
	}

	/**
	 * Builds the coefficient equations solving for C1, C2, C3 at given resistances.
	 * @param g1    Target first-order coefficient
	 * @param g2    Target second-order coefficient
	 * @param g3    Target third-order coefficient
	 * @param cv1   Resistance R1
	 * @param cv2   Resistance R2
	 * @param cv3   Resistance R3
	 */
	private RootFinder.RootFunction solverForGainA(final double g1, final double g2, final double g3,
												   final double cv1, final double cv2, final double cv3) {
		// The ratio is read once, from the rounded R4o and R5o, when the function is built. Gain
		// values chosen in mode 1 must therefore be in place before solving.
		final double k = R5o / R4o;
		return (x, y) -> computeStateDerivA(cv1, cv2, cv3, k, g1, g2, g3, x, y);
	}

	/**
	 * Builds the coefficient equations solving for R1, R2, R3 at given capacitances.
	 * @param g1    Target first-order coefficient
	 * @param g2    Target second-order coefficient
	 * @param g3    Target third-order coefficient
	 * @param r1    Capacitance C1
	 * @param r2    Capacitance C2
	 * @param r3    Capacitance C3
	 */
	private RootFinder.RootFunction solverForGainB(final double g1, final double g2, final double g3,
												   final double r1, final double r2, final double r3) {
		// C3 is folded into the ratio because every gain-divider term in the coefficients carries
		// C3 together with R5/R4.
		final double k = r3 * (R5o / R4o);
		return (x, y) -> computeStateDerivB(r1, r2, k, g1, r3, g2, g3, x, y);
	}

	/**
	 * @return Gain Bandwidth Product
	 */
	private double gainBandwidth() {

		final double Fh = getNaturalFrequency();
		final Roots cf = cubicRoots(coeffSum(), coeffPairs(), coeffProduct());
		return gbwFromGain(Fh, cf);
	}

	/**
	 * @param Fh    DC gain
	 * @param cf    Roots of cubic equation
	 * @return Gain Bandwidth Product
	 */
	private double gbwFromGain(final double Fh, final Roots cf) {
		return scaledGain(Fh, cf.poles[1], cf.weights[1]);
	}

	/**
	 * @return g1 Calculates first-order coefficient of cubic equation from network parameters
	 */
	private double coeffSum() {
		double g1;
		g1 = C1o * R1o + R3o * C2o + C2o * (R1o + R2o);
		// An R4o that is not positive means there is no gain divider, so the divider term drops
		// out, as it would with R5/R4 = 0. This also keeps the unset marker -1 out of the
		// division.
		if (R4o > 0.) {
			// with gain divider R4, R5
			g1 -= C3o * (R1o + R2o) * R5o / R4o;
		}
		return g1;
	}

	/**
	 * @return g2 Calculates second-order coefficient of cubic equation from network parameters
	 */
	private double coeffPairs() {
		double g2;
		g2 = C2o * (C1o * R1o * (R2o + R3o) + R3o * C3o * (R1o + R2o));
		if (R4o > 0.) {
			// with gain divider R4, R5
			g2 -= C1o * R1o * C3o * R2o * R5o / R4o;
		}
		return g2;
	}

	/**
	 * @return g3 Calculates third-order coefficient of cubic equation from network parameters
	 */
	private double coeffProduct() {
		return C1o * R1o * C2o * R2o * C3o * R3o;
	}

	/**
	 * Computes residuals of the coefficient equations for the capacitances
	 * @param Gk    Resistance R1
	 * @param Gn    Resistance R2
	 * @param G0    Resistance R3
	 * @param k     Constant (R5/R4)
	 * @param I1    Target first-order coefficient
	 * @param x     Target second-order coefficient
	 * @param Ix    Target third-order coefficient
	 * @param y0    Capacitances C1, C2, C3, input
	 * @param y1    Residuals, output
	 */
	private static void computeStateDerivA(final double Gk, final double Gn, final double G0, final double k,
										   final double I1, final double x, final double Ix, final double[] y0, final double[] y1) {

		final double v0 = y0[0];
		final double v1 = y0[1];
		final double v2 = y0[2];

		final double Gp = Gk + Gn;
		// Each residual is a network coefficient minus its target, so a zero vector means the
		// cubic matches. The rows are coeffSum, coeffPairs and coeffProduct, with R1, R2, R3 as
		// Gk, Gn, G0 and C1, C2, C3 as v0, v1, v2. Keep them in step with those methods.
		y1[0] = v0 * Gk + (Gp + G0) * v1 - k * Gp * v2 - I1;
		final double v01 = v0 * v1;
		y1[1] = (Gn + G0) * Gk * v01 + v1 * v2 * (Gp * G0) - v0 * v2 * (Gk * Gn * k) - x;
		y1[2] = v01 * v2 * (Gk * Gn * G0) - Ix;
	}

	/**
	 * Computes residuals of the coefficient equations for the resistances
	 * @param Gk    Capacitance C1
	 * @param Gn    Capacitance C2
	 * @param k0    Constant (C3 * R5/R4)
	 * @param I1    Target first-order coefficient
	 * @param Gx    Capacitance C3
	 * @param Ix    Target second-order coefficient
	 * @param x     Target third-order coefficient
	 * @param y0    Resistances R1, R2, R3, input
	 * @param y1    Residuals, output
	 */
	private static void computeStateDerivB(final double Gk, final double Gn, final double k0, final double I1,
										   final double Gx, final double Ix, final double x, final double[] y0, final double[] y1) {

		final double v0 = y0[0];
		final double v1 = y0[1];
		final double v2 = y0[2];

		// Here Gk, Gn and Gx are C1, C2 and C3, k0 is C3·R5/R4, and v0, v1, v2 are R1, R2, R3. The
		// rows expand to the same three coefficients as coeffSum, coeffPairs and coeffProduct.
		final double Gp = Gn - k0;
		y1[0] = (Gk + Gn - k0) * v0 + v1 * Gp + v2 * Gn - I1;
		final double v01 = v0 * v1;
		y1[1] = ((Gk + Gx) * Gn * v0 + Gn * Gx * v1) * v2 + Gk * Gp * v01 - Ix;
		y1[2] = v01 * v2 * (Gk * Gn * Gx) - x;
	}

	@Override
	public final void solve(final int mode, final String[] values, final double[] R, final double[] C, final double[] A) throws AnalysisException {

		if (mode == 1) {
			// gain set by R4 and R5
			try {
				// R4 and R5 are applied only when the target gain exceeds 1. At unity gain the
				// selection returns with nothing changed.
				if (G > 1.) {
					R4o = R4 = UnitFormatter.parseValue(values[0]);
					R5o = R5 = UnitFormatter.parseValue(values[1]);
				}
				return;
			}
			catch (final NumberFormatException e) {
				// Parse failures reach the caller as an AnalysisException carrying the same
				// message.
				throw new AnalysisException(e.getMessage());
			}
		}

		final double Fh = 2. * Math.PI * F * FP;
		final double a1 = 1. / (2. * Math.PI * F1), a2 = 1. / (Q * Fh), a3 = 1. / (Fh * Fh);
		// Expanding (1 + a1·s)(1 + a2·s + a3·s²) gives g1 = a1 + a2, g2 = a1·a2 + a3 and g3 =
		// a1·a3, the target coefficients of the cubic denominator. With F1 = F = 1 kHz, FP = 1 and
		// Q = 1: a1 = a2 ≈ 1.592e-4 s and a3 ≈ 2.533e-8 s², so g1 ≈ 3.18e-4, g2 ≈ 5.07e-8 and g3 ≈
		// 4.03e-12.
		final double g1 = a1 + a2, g2 = a2 * a1 + a3, g3 = a1 * a3;
		// The solver tolerance is a thousandth of the smallest target coefficient. With the
		// figures above that is about 4.03e-15.
		final double eps = Math.min(Math.min(g1, g2), g3) / 1.e3;
		if (mode == 2) {
			// equal resistors, solve for capacitors
			try {
				// The row's text is snapped back to the series value analyze solved with, so the
				// solver, sensitive to the last bit, finds the same parts.
				final double r = Solver.roundToSeries(UnitFormatter.parseValue(values[0]), R);
				final RootFinder.RootFunction fn = solverForGainA(g1, g2, g3, r, r, r);
				final double[] y = {1., 1., 1.};
				RootFinder.solve(fn, y, eps, 100);
				final double c1 = y[0], c2 = y[1], c3 = y[2];
				// Only a fully positive solution is kept, and a NaN also fails these tests.
				// Otherwise, including when the solver throws, the previous values stay.
				if (c1 > 0. && c2 > 0. && c3 > 0.) {
					R1 = R2 = R3 = r;
					R1o = R2o = R3o = r;
					C1 = c1;
					C2 = c2;
					C3 = c3;
					C1o = Solver.roundToSeries(c1, C);
					C2o = Solver.roundToSeries(c2, C);
					C3o = Solver.roundToSeries(c3, C);
				}
			}
			catch (final Exception ignored) {
			}
		}
		else if (mode == 3) {
			// equal capacitors, solve for resistors
			double c, r1, r2, r3;
			try {
				c = Solver.roundToSeries(UnitFormatter.parseValue(values[0]), C);
				final RootFinder.RootFunction fn = solverForGainB(g1, g2, g3, c, c, c);
				final double[] y = {1.e6, 1.e6, 1.e6};
				RootFinder.solve(fn, y, eps, 100);
				r1 = y[0];
				r2 = y[1];
				r3 = y[2];
				// The test is written negated so that a NaN result is rejected as well as a
				// non-positive one.
				if (!(r1 > 0.) || !(r2 > 0.) || !(r3 > 0.)) {
					return;
				}
			}
			catch (final Exception ignored) {
				return;
			}
			// The fields change only from here on. If rounding throws, the capacitors, their
			// rounded copies and the raw resistors set above remain updated.
			try {
				C1 = C2 = C3 = c;
				C1o = C2o = C3o = c;
				R1 = r1;
				R2 = r2;
				R3 = r3;
				R1o = Solver.roundToSeries(r1, R);
				R2o = Solver.roundToSeries(r2, R);
				R3o = Solver.roundToSeries(r3, R);
			}
			catch (final Exception ignored) {
			}
		}
	}

	@Override
	public final double[] frequencyResponse(final double[] x) {

		double k = 0.;
		if (R4o > 0.) {
			k = R5o / R4o;
		}
		// A0, B0 and C0 equal coeffSum, coeffPairs and coeffProduct, so the dividend is the
		// denominator polynomial at s = jω. The divisor is jω·(A1 + B1·jω + C1·(jω)²). The local
		// C1 hides the field C1 within this method.
		final double
			A0 = C1o * R1o + C2o * R3o + (C2o - C3o * k) * (R1o + R2o),
			B0 = ((R2o + R3o) * C2o - C3o * R2o * k) * R1o * C1o + R3o * C3o * C2o * (R1o + R2o),
			C0 = R1o * C1o * R2o * C2o * R3o * C3o,
			A1 = C1o + C2o - C3o * k,
			B1 = (R2o + R3o) * C1o * C2o + (C2o * R3o - C1o * R2o * k) * C3o,
			C1 = R2o * C2o * R3o * C3o * C1o;

		final double[] ret = new double[x.length];
		for (int i = 0; i < ret.length; i++) {
			final double w = 2. * Math.PI * x[i], w2 = w * w;
			// Frequencies in x are in hertz and are converted to angular frequency here. A zero
			// entry makes the divisor zero.
			ret[i] = new Complex(1. - B0 * w2, A0 * w - C0 * w * w2).divide(0. - B1 * w2, A1 * w - w * C1 * w2).magnitude();
		}
		return ret;
	}

	@Override
	public final ComponentValue findNode(final String ref, final boolean i) {
		// An unknown reference gives null.
		switch (ref) {
			case "C1":
				return new ComponentValue(this, ref, 4, C1, C1o);
			case "C2":
				return new ComponentValue(this, ref, 4, C2, C2o);
			case "C3":
				return new ComponentValue(this, ref, 4, C3, C3o);
			case "R1":
				return new ComponentValue(this, ref, 1, R1, R1o);
			case "R2":
				return new ComponentValue(this, ref, 1, R2, R2o);
			case "R3":
				return new ComponentValue(this, ref, 1, R3, R3o);
			case "R4":
				return new ComponentValue(this, ref, 1, R4, R4o);
			case "R5":
				return new ComponentValue(this, ref, 1, R5, R5o);
			case "U1":
				return new ComponentValue(this, ref, 47, TheApp.getStringById(R.string.LblOA)).addRow(
					TheApp.getStringById(R.string.ICMinGBW), UnitFormatter.formatHertz(gainBandwidth()));
			default:
				return null;
		}
	}

	@Override
	public final ArrayList getPrimaryItems(final boolean p) {
		// capacitors, resistors, op amp
		final ArrayList ret = new ArrayList();
		ret.add(new ComponentValue(this, "C1", 4, C1, C1o));
		ret.add(new ComponentValue(this, "C2", 4, C2, C2o));
		ret.add(new ComponentValue(this, "C3", 4, C3, C3o));
		ret.add(new ComponentValue(this, "R1", 1, R1, R1o));
		ret.add(new ComponentValue(this, "R2", 1, R2, R2o));
		ret.add(new ComponentValue(this, "R3", 1, R3, R3o));
		ret.add(new ComponentValue(this, "R4", 1, R4, R4o));
		ret.add(new ComponentValue(this, "R5", 1, R5, R5o));
		final double Fh = getNaturalFrequency();
		final double g1 = coeffSum(),
			g2 = coeffPairs(),
			g3 = coeffProduct();
		final Roots cf = cubicRoots(g1, g2, g3);
		ret.add(new ComponentValue(this, "U1", 47, TheApp.getStringById(R.string.LblOA)).addRow(
			TheApp.getStringById(R.string.ICMinGBW), UnitFormatter.formatHertz(gbwFromGain(Fh, cf))));
		// G, F, Q, F3
		ret.add(new ComponentValue(this, "G", -49, formatGainInfo(Fh)));
		ret.add(new ComponentValue(this, "F", -49, TheApp.formatString(R.string.FltSchCutoffFreq2,
				UnitFormatter.formatHertz(cf.poles[0]), UnitFormatter.formatHertz(cf.poles[1]))));
		ret.add(new ComponentValue(this, "Q", -49, TheApp.formatString(R.string.FltSchQ2,
				UnitFormatter.formatNumber(cf.weights[0]), UnitFormatter.formatNumber(cf.weights[1]))));
		ret.add(new ComponentValue(this, "F3", -49, TheApp.formatString(R.string.FltSchFreq3dB1,
				UnitFormatter.formatHertz(integratePhaseDelay(g1, g2, g3)))));
		return ret;
	}

	@Override
	public final float[][] getCurve() {
		return new float[][]{{1, 1}, {1}, {1}, {1}};
	}

	@Override
	public final ArrayList getSecondaryItems(final boolean p) {
		// gain, cutoff freq 1, Q, cutoff freq 2, Q, 3dB freq, GBW
		final ArrayList ret = new ArrayList();
		final double g1 = coeffSum(),
			g2 = coeffPairs(),
			g3 = coeffProduct();
		final Roots cf = cubicRoots(g1, g2, g3);
		// Cutoffs and Q are listed only when all roots are positive. Otherwise a single row
		// reports the stage as unstable.
		if (cf.allPositive()) {
			final double Fh = getNaturalFrequency();
			ret.add(new InfoRow(TheApp.getStringById(R.string.SchGain),
				TheApp.formatString(R.string.SchGain2, UnitFormatter.formatNumber(Fh),
					UnitFormatter.formatDb(UnitFormatter.ratioToDb20(Fh)))));
			ret.add(new InfoRow(TheApp.formatString(R.string.FltCutF1, "1"),	UnitFormatter.formatHertz(cf.poles[0])));
			ret.add(new InfoRow(TheApp.getStringById(R.string.FltQ), UnitFormatter.formatNumber(cf.weights[0])));
			final double cutoff2 = cf.poles[1];
			ret.add(new InfoRow(TheApp.formatString(R.string.FltCutF1, "2"), UnitFormatter.formatHertz(cutoff2)));
			ret.add(new InfoRow(TheApp.getStringById(R.string.FltQ), UnitFormatter.formatNumber(cf.weights[1])));
			ret.add(new InfoRow(TheApp.getStringById(R.string.FltFreq3dB),
					UnitFormatter.formatHertz(integratePhaseDelay(g1, g2, g3))));
			ret.add(new InfoRow(TheApp.getStringById(R.string.FltGBW), UnitFormatter.formatHertz(gbwFromGain(Fh, cf))));
		}
		else {
			ret.add(new InfoRow(TheApp.getStringById(R.string.FltFreq3dB), TheApp.getStringById(R.string.SchUnstable)));
		}
		return ret;
	}

	@Override
	final double getNaturalFrequency() {
		// This is the DC gain of the non-inverting stage, 1 + R5/R4. For example, it is 2 when R4
		// = R5, and 1 when no divider is present.
		return R4o > 0. ? R5o / R4o + 1. : 1.;
	}

	@Override
	public final ArrayList getDisplayItems(final boolean p) {
		// create network schematic
		return schematicLayout();
	}

	@Override
	final double getQFactor() {
		final Roots cf = cubicRoots(coeffSum(), coeffPairs(), coeffProduct());
		return cf.poles[1];	// second cutoff frequency
	}

	@Override
	public final void computeTable(final double[] R, final double[] C, final double[] A) {
		// Three equal resistors; the capacitors are solved as in solve (mode 2) for each value of
		// the decade from 1 kΩ, and the value whose rounded parts best meet the three target
		// coefficients is kept. Above unity gain R5 = R4·(G - 1) with R4 = 1 kΩ; otherwise R4 =
		// -1, the unset marker, which the coefficient methods treat as no gain divider.
		R4 = G > 1. ? 1000. : -1.;
		R5 = G > 1. ? (G - 1.) * R4 : 0.;
		computeResponse(R, C, A);
		final double Fh = 2. * Math.PI * F * FP;
		final double a1 = 1. / (2. * Math.PI * F1), a2 = 1. / (Q * Fh), a3 = 1. / (Fh * Fh);
		final double g1 = a1 + a2, g2 = a2 * a1 + a3, g3 = a1 * a3;
		double best = 1000., bestErr = Double.MAX_VALUE;
		final Solver.FreqIterator it = Solver.iterate(1000., R);
		for (int pass = 0; pass < 2; pass++) {
			do {
				final double r = pass == 0 ? it.current() : best;
				final double[] y = {1., 1., 1.};
				try {
					RootFinder.solve(solverForGainA(g1, g2, g3, r, r, r), y, Math.min(Math.min(g1, g2), g3) / 1.e3, 100);
				}
				catch (final Exception ignored) {
					continue;
				}
				R1 = R2 = R3 = r;
				C1 = y[0];
				C2 = y[1];
				C3 = y[2];
				computeResponse(R, C, A);
				final double err = Math.abs(coeffSum() / g1 - 1.) + Math.abs(coeffPairs() / g2 - 1.) + Math.abs(coeffProduct() / g3 - 1.);
				if (pass == 0 && C1 > 0. && C2 > 0. && C3 > 0. && err < bestErr) {
					bestErr = err;
					best = r;
				}
			} while (pass == 0 && it.advance());
		}
	}

	@Override
	public final void computeResponse(final double[] R, final double[] C, final double[] A) {

		// Every analysis method reads only the rounded fields, so this has to run after any change
		// to the raw values.
		C1o = Solver.roundToSeries(C1, C);
		C2o = Solver.roundToSeries(C2, C);
		C3o = Solver.roundToSeries(C3, C);
		R1o = Solver.roundToSeries(R1, R);
		R2o = Solver.roundToSeries(R2, R);
		R3o = Solver.roundToSeries(R3, R);
		R4o = Solver.roundToSeries(R4, R);
		R5o = Solver.roundToSeries(R5, R);
	}

	@Override
	public final void calculate(final DataMap ctx) throws AnalysisException {

		G = ctx.getDouble("Gain");
		F = ctx.getDouble("Freq");
		final ApproximationType type = (ApproximationType) ctx.getObject("T");
		final double ripple = ctx.getDouble("RdB");
		// A third-order response of the chosen type: the real pole at F times the first stage's
		// scale. The first cutoff is shown with a Q of 0.5.
		F1 = F * FreqScale.create(type, 3, 1, ripple).getFrequencyScale();
		final FreqScale fg = FreqScale.create(type, 3, 2, ripple);
		Q = fg.getQ();
		FP = fg.getFrequencyScale();
		ctx.put("F1", new Message(-1, TheApp.formatString(R.string.FltInCutF1, "1"), UnitFormatter.formatHertz(F1)));
		ctx.put("Q1", new Message(-1, R.string.FltInQ, "0.5"));
		ctx.put("F2", new Message(-1, TheApp.formatString(R.string.FltInCutF1, "2"), UnitFormatter.formatHertz(F * FP)));
		ctx.put("Q2", new Message(-1, R.string.FltInQ, UnitFormatter.formatNumber(Q)));
	}

	@Override
	public final double evaluate(final double f) {
		// Returns the second resistor of the pair for gain G, given the first. For G ≥ 1 it is R5
		// = R4·(G - 1), so 10 kΩ and G = 3 give 20 kΩ. Below 1 it solves the divider y/(f + y) =
		// G.
		if (G < 1.)
			return f * G / (1. - G);
		return f * (G - 1.);
	}

	@Override
	public final double getDeviation(final double y, final double res) {
		final double ret;
		// This inverts evaluate: it finds the gain the pair actually gives, then its error
		// relative to G. For example, 20 kΩ over 10 kΩ at G = 3 gives 0.
		if (G < 1.)
			ret = y / (res + y);
		else
			ret = y / res + 1.;
		// relative gain deviation
		return (ret - G) / G;
	}

	@Override
	public final TuneOption[] getNodes() {
		final TuneOption[] ret;
		final TuneOption t0 = new TuneOption(2, TheApp.getStringById(R.string.TuneLblQF),
			TheApp.formatString(R.string.TuneTgtQF3, UnitFormatter.formatHertz(F1),
				UnitFormatter.formatNumber(Q), UnitFormatter.formatHertz(F * FP)),
			"R1,R2,R3", UnitFormatter.formatResistance(R1o), ResistanceUnit.values(),
			new String[]{"R1,R2,R3", TheApp.formatString(R.string.TuneHdrF1, "1"), TheApp.getStringById(R.string.TuneHdrQ),
			TheApp.formatString(R.string.TuneHdrF1, "2")});
		// The gain option needs G above 1, and the equal-capacitor option needs G of at least 2.
		// The equal-resistor option is always offered. These mode numbers are the ones
		// solve and analyze switch on.
		if (G > 1.) {
			final TuneOption t1 = new TuneOption(1, TheApp.getStringById(R.string.TuneLblGain),
				TheApp.formatString(R.string.TuneTgtGain2, UnitFormatter.formatNumber(G),
					UnitFormatter.formatDb(UnitFormatter.ratioToDb20(G))),
				"R4", UnitFormatter.formatResistance(R4o), ResistanceUnit.values(),
				new String[]{"R4", "R5", TheApp.getStringById(R.string.TuneHdrDev)});
			if (G >= 2.) {
				final TuneOption t2 = new TuneOption(3, TheApp.getStringById(R.string.TuneLblQF),
					TheApp.formatString(R.string.TuneTgtQF3, UnitFormatter.formatHertz(F1),
						UnitFormatter.formatNumber(Q), UnitFormatter.formatHertz(F * FP)),
					"C1,C2,C3", UnitFormatter.formatFarads(C1o), CapacitanceUnit.values(),
					new String[]{"C1,C2,C3", TheApp.formatString(R.string.TuneHdrF1, "1"), TheApp.getStringById(R.string.TuneHdrQ),
					TheApp.formatString(R.string.TuneHdrF1, "2")});
				ret = new TuneOption[]{t1, t0, t2};
			}
			else {
				ret = new TuneOption[]{t1, t0};
			}
		}
		else {
			ret = new TuneOption[]{t0};
		}
		return ret;
	}

	@Override
	public final void analyze(final int mode, final double def, final double[] k, final double[] c, final double[] x, final Network.Listener cb) {

		if (mode == 1) {
			// The gain mode lists R4 values from def up to ten times def.
			CircuitComponent.addTransferRows(cb, this, def, def * 10., UnitFormatter::formatResistance, k);
		}
		else {

			final double Fh = 2. * Math.PI * F * FP;
			final double a1 = 1. / (2. * Math.PI * F1), a2 = 1. / (Q * Fh), a3 = 1. / (Fh * Fh);
			final double g1 = a1 + a2, g2 = a2 * a1 + a3, g3 = a1 * a3;
			final double eps = Math.min(Math.min(g1, g2), g3) / 1.e3;
			if (mode == 2) {
				// equal resistors from the series, solve for capacitors
				final double k0 = R5o / R4o;
				final double[] y = new double[3];
				final Solver.FreqIterator it = Solver.iterate(def, k);
				do {
					final double r = it.next();
					try {
						final RootFinder.RootFunction fn = solverForGainA(g1, g2, g3, r, r, r);
						// The guess is reset on every step, so each series value starts from the
						// same point rather than from the previous solution.
						y[0] = y[1] = y[2] = 1.;
						RootFinder.solve(fn, y, eps, 100);
						final double c1 = y[0], c2 = y[1], c3 = y[2];
						if (c1 > 0. && c2 > 0. && c3 > 0.) {
							final double c1o = Solver.roundToSeries(c1, c);
							final double c2o = Solver.roundToSeries(c2, c);
							final double c3o = Solver.roundToSeries(c3, c);
							final double r2 = r * r;
							// These are coeffSum, coeffPairs and coeffProduct with R1 = R2 = R3 =
							// r, so the rounded capacitors can be rated without touching the
							// fields. Here r2 holds r squared.
							final Roots cf = cubicRoots(r * (3. * c2o + c1o - (c3o + c3o) * k0),
								r2 * ((c2o + c2o) * (c1o + c3o) - c1o * c3o * k0), r2 * r * c1o * c2o * c3o);
							cb.onResult(new String[]{
								UnitFormatter.formatResistance(r), UnitFormatter.formatHertz(cf.poles[0]),
								UnitFormatter.formatNumber(cf.weights[1]), UnitFormatter.formatHertz(cf.poles[1])
							});
						}
					}
					catch (final Exception ignored) {
					}
				} while (it.hasNext() && cb.isDone());

			}
			else if (mode == 3) {
				// equal capacitors from the series, solve for resistors
				final double k0 = 1. - R5o / R4o;
				final double[] y = new double[3];
				final Solver.FreqIterator it = Solver.iterate(def, c);
				do {
					final double c1 = it.next();
					try {
						final RootFinder.RootFunction fn = solverForGainB(g1, g2, g3, c1, c1, c1);
						// As in the resistor sweep, each capacitor starts from the same guess of
						// 1e6 ohm per resistor.
						y[0] = y[1] = y[2] = 1.e6;
						RootFinder.solve(fn, y, eps, 100);
						final double r1 = y[0], r2 = y[1], r3 = y[2];
						if (r1 > 0. && r2 > 0. && r3 > 0.) {
							final double r1o = Solver.roundToSeries(r1, k);
							final double r2o = Solver.roundToSeries(r2, k);
							final double r3o = Solver.roundToSeries(r3, k);
							final double c2 = c1 * c1;
							// These are the three coefficients with C1 = C2 = C3 = c1 and k0 = 1 -
							// R5/R4. Here c2 holds c1 squared and is not a capacitance.
							final Roots cf = cubicRoots(c1 * ((r1o + r2o) * k0 + r1o + r3o),
								c2 * ((r2o * k0 + r3o + r3o) * r1o + r2o * r3o), c2 * c1 * r1o * r2o * r3o);
							cb.onResult(new String[]{
								UnitFormatter.formatFarads(c1), UnitFormatter.formatHertz(cf.poles[0]),
								UnitFormatter.formatNumber(cf.weights[1]), UnitFormatter.formatHertz(cf.poles[1])
							});
						}
					}
					catch (final Exception ignored) {
					}
				} while (it.hasNext() && cb.isDone());
			}
		}
	}

	@Override
	public final Complex[] getTransfer(final int mode, final double[] fs) {

		final double Fh = getNaturalFrequency();
		final double Gn = coeffSum(),
			Gd = coeffPairs(),
			Gx = coeffProduct();

		// The helpers take the coefficients highest order first: product, then pairs, then sum.
		return highpassComplexSamples(fs, Fh, Gx, Gd, Gn);
	}

	@Override
	public final ScalableValue[] getNoise(final int mode, final double r, final double nr, final int sk) {

		final double Fh = getNaturalFrequency();
		final double Gn = coeffSum(),
			Gd = coeffPairs(),
			Gx = coeffProduct();

		return threePoleHighpassSamples(r, nr, sk, Fh, Gx, Gd, Gn);
	}

	@Override
	public final double[] getMagnitude(final int mode, final double[] fs) {

		final double Gn = coeffSum(),
			Gd = coeffPairs(),
			Gx = coeffProduct();

		return cubicSamples(fs, Gx, Gd, Gn);
	}
}
