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
import calc2.CircuitComponent;
import calc2.ComponentValue;
import calc2.DataMap;
import calc2.InfoRow;
import calc2.Message;
import calc2.Network;
import calc2.Solver;
import calc2.TuneOption;
import calc2.UnitFormatter;

import numeric.Complex;
import numeric.RootFinder;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;

/**
 * Fully differential third-order highpass multiple-feedback filter.
 */
public class HighpassThreePoleMfb
	extends FilterBase
	implements Network, Serializable
{
	/**
	 * Design targets written by calculate: F1 is the real-pole frequency, F2 the corner input, f
	 * the frequency scale of the second-order section, Q its quality factor and g the linear gain.
	 */
	private double F1 = 0.0;
	private double F2 = 0.0;
	private double Q = 0.0;
	private double g = 0.0;
	private double f = 0.0;

	private double Cn1 = -1.0;
	private double Cn2 = -1.0;
	private double Cn3 = -1.0;
	private double Cn4 = -1.0;
	private double Rn1 = -1.0;
	private double Rn2 = -1.0;
	private double Rn3 = -1.0;

	/**
	 * Series-snapped values used by every coefficient, response and report formula. In
	 * optimizeComponents a local named Cc4 shadows the field, so only this.Cc4 writes this field.
	 */
	private double Cc1 = -1.0;
	private double Cc2 = -1.0;
	private double Cc3 = -1.0;
	private double Cc4 = -1.0;
	private double Rc1 = -1.0;
	private double Rc2 = -1.0;
	private double Rc3 = -1.0;

	/**
	 * Registers the five user inputs in the context map, each with its default text and allowed
	 * range. Gain is 0.001 to 1000, the corner frequency is 1 Hz to 1e9 Hz, ripple is 0.001 to 3
	 * dB, and the approximation type defaults to Butterworth.
	 */
	HighpassThreePoleMfb(int idx)
	{
		super(FilterTopology.HighpassThreePoleMultipleFeedbackFullyDiff, idx);

		AbstractMap map = getContext();

		map.put("Gain", new Message(3, R.string.FltInGain, "1",
			0.001, 1000.0));
		map.put("GainDb", new Message(3, R.string.FltInGainDb, "0",
			-60.0, 60.0));
		map.put("Freq", new Message(3, R.string.FltInCornerFreq, "1000",
			1.0, 1e9));
		map.put("T", new Message(5, R.string.ImpMatchInType,
			ApproximationType.Butterworth, ApproximationType.values()));
		map.put("RdB", new Message(3, R.string.FltInRipple, "1",
			0.001, 3.0));
	}

	/**
	 * Sweeps trial C4 values from the series, starting at maxC. For each one it solves for ideal
	 * R1..R3 that make the realized denominator coefficients equal the targets, snaps them to the
	 * resistor series, and keeps the C4 whose snapped set has the smallest summed relative error.
	 * Because the loop is do-while, at least one trial runs. If every trial throws, the C4 and
	 * resistor fields keep their previous values.
	 */
	private void optimizeComponents(double[] resistors,
		double[] capacitors, double maxC, double limit)
	{
		// The target denominator is (1 + p2 s)(1 + p1 s + p0 s²), a first-order section at F1
		// times a second-order section at F2/f with quality Q.
		double omega_F = 2.0 * Math.PI * F2 / f;
		double omega_g = 2.0 * Math.PI * F1;

		double p2 = 1.0 / omega_g;
		double p1 = 1.0 / (Q * omega_F);
		double p0 = 1.0 / (omega_F * omega_F);

		// These are the s, s² and s³ coefficients of that product. For example, with F1 = F2 =
		// 1000, f = 1 and Q = 1, p1 = p2 ≈ 1.5915e-4 and p0 ≈ 2.533e-8, which gives t1 ≈ 3.183e-4,
		// t2 ≈ 5.066e-8 and t3 ≈ 4.03e-12.
		double t1 = p2 + p1;
		double t2 = p1 * p2 + p0;
		double t3 = p0 * p2;
		// The residuals are relative to the targets, so the tolerance is a relative error.
		double epsilon = 1e-9;

		// Sweep C4 over the capacitor series from maxC (the design starts at max(C2, C3)) to the
		// first value at or above limit.
		Solver.FreqIterator iter = Solver.iterate(maxC, capacitors);

		double[] pow_prev = new double[3];
		// Starting at MAX_VALUE means the first trial that does not throw is always stored.
		double error = Double.MAX_VALUE;
		double Cc4;

		do
		{
			Cc4 = iter.next();

			try
			{
				RootFinder.RootFunction func =
					makeResidualFunction(t1, t2, t3,
						this.Cc1, this.Cc2, Cc3, Cc4);

				// The starting guess is reset to 1e6 ohms for every trial, so each solve is
				// independent of the previous C4.
				pow_prev[0] = 1e6;
				pow_prev[1] = 1e6;
				pow_prev[2] = 1e6;

				// Exceptions from the solver are swallowed below, which skips only this C4.
				RootFinder.solve(func, pow_prev, epsilon, 100);

				double p = pow_prev[0];
				double q = pow_prev[1];
				double s = pow_prev[2];
				// The unrounded roots are stored as nominal R values. The snapped ones are used to
				// judge the error, because they are what computeResponse will produce.
				double p1c = Solver.roundToSeries(p, resistors);
				double q1c = Solver.roundToSeries(q, resistors);
				double s1c = Solver.roundToSeries(s, resistors);

				// Error of the snapped values against the target coefficients
				double t1c = 0.5 * (p1c * (this.Cc1 + Cc2) +
					q1c * (this.Cc2 + Cc3 + Cc4));

				// C1·C2 + (C1+C2)·C3 + (C1+C2)·C4 is the same C1·C2 + (C1+C2)(C3+C4) term that
				// computeDenomCoeff2 uses. Unqualified Cc1..Cc3 here are fields, while Cc4 is the
				// loop's trial value.
				double t2c = ((Cc1 * Cc2 + ((Cc1 + Cc2) * Cc3 + (Cc1 + Cc2) * Cc4)) *
					p1c * 0.5 + Cc3 * s1c * Cc4) * q1c * 0.5;

				double t3c = 0.25 * p1c * q1c * s1c * Cc4 *
					((Cc1 + Cc2) * Cc3);

				// This is the sum of absolute relative errors. For example, t1c 2% high, t2c 1%
				// low and t3c exact give err = 0.03.
				double err = Math.abs(t1c / t1 - 1.0) +
					Math.abs(t2c / t2 - 1.0) + Math.abs(t3c / t3 - 1.0);
				// Using <= means that on equal error the later, larger C4 wins.
				if (err <= error)
				{
					this.Cc4 = Cc4;
					this.Cn4 = Cc4;

					this.Rn1 = p;
					this.Rn2 = q;
					this.Rn3 = s;

					this.Rc1 = p1c;
					this.Rc2 = q1c;
					this.Rc3 = s1c;
					error = err;
				}
			}
			catch (Exception ignore)
			{
			}
		}
		while (Cc4 < limit);
	}

	/**
	 * Builds the schematic as parallel lists of parts, wires and junctions at y and -y, one for
	 * each half of the differential path. Each call returns a new list.
	 */
	static ArrayList buildSchematic()
	{
		ArrayList list = new ArrayList();

		list.add(new Component(400, 50, SchematicElement.DIFF_AMP, "U1", 40, -15, 40, -105));

		list.add(new Component(75, 150, SchematicElement.CAPACITOR, "C1", 0, 25, 12, -40, 2));
		list.add(new Component(75, -150, SchematicElement.CAPACITOR, "C1", 0, 25, 12, -40, 2));
		list.add(new Component(175, 150, SchematicElement.CAPACITOR, "C2", 0, 25, 12, -40, 2));
		list.add(new Component(175, -150, SchematicElement.CAPACITOR, "C2", 0, 25, 12, -40, 2));
		list.add(new Component(275, 150, SchematicElement.CAPACITOR, "C3", -20, 25, 20, 25));
		list.add(new Component(275, -150, SchematicElement.CAPACITOR, "C3", -20, -40, 20, -40));
		list.add(new Component(275, 50, SchematicElement.CAPACITOR, "C4", -65, 20, -35, 0, 1));
		list.add(new Component(275, -50, SchematicElement.CAPACITOR, "C4", -65, -20, -35, -40, 1));

		list.add(new Component(150, 25, SchematicElement.RESISTOR_VERTICAL, "R1", 20, -20, 20, -40));
		list.add(new Component(250, 25, SchematicElement.RESISTOR_VERTICAL, "R2", 20, -20, 20, -40));
		list.add(new Component(350, 125, SchematicElement.RESISTOR_VERTICAL, "R3", 20, -20, 20, -40));
		list.add(new Component(350, -75, SchematicElement.RESISTOR_VERTICAL, "R3", 20, -20, 20, -40));

		list.add(new Polyline(new float[] {0, 50}, new float[] {150, 150}));
		list.add(new Polyline(new float[] {0, 50}, new float[] {-150, -150}));

		list.add(new Polyline(new float[] {125, 150, 150}, new float[] {150, 150, 50}));
		list.add(new Polyline(new float[] {125, 150, 150}, new float[] {-150, -150, -50}));

		list.add(new Polyline(new float[] {225, 250, 250}, new float[] {150, 150, 50}));
		list.add(new Polyline(new float[] {225, 250, 250}, new float[] {-150, -150, -50}));

		list.add(new Polyline(new float[] {325, 350, 350}, new float[] {50, 50, 25}));
		list.add(new Polyline(new float[] {325, 350, 350}, new float[] {-50, -50, -25}));

		list.add(new Polyline(new float[] {325, 550}, new float[] {150, 150}));
		list.add(new Polyline(new float[] {325, 550}, new float[] {-150, -150}));
		list.add(new Polyline(new float[] {500, 500}, new float[] {25, 150}));
		list.add(new Polyline(new float[] {500, 500}, new float[] {-25, -150}));

		list.add(new Junction(150, 150));
		list.add(new Junction(150, -150));
		list.add(new Junction(250, 150));
		list.add(new Junction(250, -150));
		list.add(new Junction(250, 50));
		list.add(new Junction(250, -50));
		list.add(new Junction(350, 150));
		list.add(new Junction(350, -150));
		list.add(new Junction(350, 50));
		list.add(new Junction(350, -50));
		list.add(new Junction(500, 150));
		list.add(new Junction(500, -150));

		// These label names must match the "G", "F", "Q" and "F3" entries produced by
		// getPrimaryItems.
		list.add(new TextLabel("G", 125, -225));
		list.add(new TextLabel("F", 125, -250));
		list.add(new TextLabel("Q", 125, -275));
		list.add(new TextLabel("F3", 125, -300));

		return list;
	}

	/**
	 * C1+C2, C3+C4 and C3·C4 are fixed for one trial C4, so they are computed once here rather
	 * than on every solver iteration.
	 */
	private RootFinder.RootFunction makeResidualFunction(final double t1, final double t2,
		final double t3, final double Cc1, final double Cc2, final double Cc3,
		final double Cc4)
	{
		final double Ca = Cc1 + Cc2;
		final double Cd = Cc3 + Cc4;
		final double Ce = Cc3 * Cc4;

		// The arguments are reordered to fit computeResiduals' signature: sumC12, c2, sumC34, t1,
		// c1, prodC34, t2, t3. Swapping any of them silently changes the equations.
		return (pow, errors) -> computeResiduals(Ca, Cc2, Cd, t1, Cc1, Ce, t2, t3,
			pow, errors);
	}

	/**
	 * Passes getNaturalFrequency's result as the gain, together with the cubic roots of the
	 * current snapped coefficients.
	 */
	private double computeGbw()
	{
		double gain = getNaturalFrequency();

		Roots roots = cubicRoots(computeDenomCoeff1(),
			computeDenomCoeff2(), computeDenomCoeff3());
		return gbwFromPoles(gain, roots);
	}

	/**
	 * Uses the second entry of poles and weights, which the report rows label as cutoff 2 and its
	 * Q.
	 */
	private double gbwFromPoles(double gain, Roots roots)
	{
		return scaledGain(gain, roots.poles[1], roots.weights[1]);
	}

	/**
	 * This is the s coefficient of the realized denominator 1 + a s + b s² + c s³, in terms of the
	 * snapped parts, with p = R1, q = R2 and s = R3.
	 */
	private double computeDenomCoeff1()
	{
		// a = .5*[p*(C1+C2) + q*(C2+C3+C4)]
		return 0.5 * (Rc1 * (Cc1 + Cc2) + Rc2 * (Cc2 + Cc3 + Cc4));
	}

	private double computeDenomCoeff2()
	{
		// b = .5*q*{.5*p*[C1*C2 + (C1+C2)*(C3+C4)] + s*C3*C4}
		return ((Cc1 * Cc2 + (Cc1 + Cc2) * (Cc3 + Cc4)) * Rc1 * 0.5 +
			Rc3 * Cc3 * Cc4) * Rc2 * 0.5;
	}

	private double computeDenomCoeff3()
	{
		// c = .25*p*q*s*C3*C4*(C1+C2)
		return Rc1 * Rc2 * Rc3 * Cc3 * Cc4 * (Cc1 + Cc2) * 0.25;
	}

	/**
	 * Fills errors with three residuals, one for each denominator coefficient, that are zero when
	 * p, q and s realize t1, t2 and t3 exactly. Scaling by the target keeps all three on a
	 * comparable size even though t3 is orders of magnitude smaller than t1.
	 */
	private static void computeResiduals(double sumC12, double c2, double sumC34,
		double t1, double c1, double prodC34, double t2, double t3,
		double[] pow, double[] errors)
	{
		double p = pow[0];
		double q = pow[1];
		double s = pow[2];

		// Residuals: realized coefficient over target coefficient, minus one.
		errors[0] = (sumC12 * p + (c2 + sumC34) * q) * 0.5 / t1 - 1.0;
		// The s² residual. Its numerator has the form of computeDenomCoeff2, with sumC34 standing
		// for C3+C4.
		errors[1] = ((c1 * c2 + sumC12 * sumC34) * p * 0.5 + prodC34 * s) * q * 0.5 / t2 - 1.0;
		errors[2] = p * q * s * prodC34 * sumC12 * 0.25 / t3 - 1.0;
	}

	/**
	 * Applies a value the user picked from a tuning table. args follows the column order that
	 * getNodes declares: for the gain option, C3 then the shared C1,C2 value; for QF, the C4
	 * value. Other tuneAction values do nothing. Bad numbers are rethrown as AnalysisException.
	 */
	@Override
	public final void solve(int tuneAction, String[] args, double[] resistors,
		double[] capacitors, double[] cmCaps)
		throws AnalysisException
	{
		switch (tuneAction)
		{
		case R.string.TuneLblGain:
			try
			{
				this.Cn3 = this.Cc3 = UnitFormatter.parseValue(args[0]);
				this.Cn1 = this.Cc1 = UnitFormatter.parseValue(args[1]);
				// C1 and C2 are kept equal, the same rule computeTable uses.
				this.Cn2 = this.Cc2 = this.Cc1;

				// With C1..C3 fixed, C4 is swept from max(C2, C3) up to 50 times that value, and
				// the resistors are re-solved.
				optimizeComponents(resistors, capacitors, Math.max(Cc2, Cc3), 50.0 * Math.max(Cc2, Cc3));
			}
			catch (NumberFormatException e)
			{
				throw new AnalysisException(e.getMessage());
			}
			break;

		case R.string.TuneLblQF:
			try
			{
				String name = "C4";

				double C = UnitFormatter.parseValue(args[0]);

				applyF2Target(name, C, resistors, capacitors, cmCaps);
			}
			catch (NumberFormatException e)
			{
				throw new AnalysisException(e.getMessage());
			}
			break;
		}
	}

	/**
	 * Evaluates D(s) = 1 + a s + b s² + c s³ at s = jω, with real part 1 − bω² and imaginary part
	 * ω(a − cω²). It also takes the quartic N(s) = a2 s + b2 s² + d s³ + e s⁴ at jω, with real
	 * part eω⁴ − b2ω² and imaginary part ω(a2 − dω²). It returns the magnitude of den.divide(N's
	 * parts) for each frequency.
	 */
	@Override
	public final double[] frequencyResponse(double[] freqs)
	{
		double a = computeDenomCoeff1();
		double b = computeDenomCoeff2();
		double c = computeDenomCoeff3();

		double a2 = 0.5 * Cc1;
		double b2 = (Rc1 * Cc2 + (Cc2 + Cc3 + Cc4) * Rc2) * Cc1 * 0.25;
		double d = Rc2 * Cc1 * (Rc1 * Cc2 * (Cc3 + Cc4) * 0.125 +
			Rc3 * Cc3 * Cc4 * 0.25);
		double e = Rc1 * Rc2 * Rc3 * Cc1 * Cc2 * Cc3 * Cc4 * 0.125;

		int n = freqs.length;
		double[] smags = new double[n];

		for (int i = 0; i < n; i++)
		{
			double freq = freqs[i];
			double omega = freq * 2.0 * Math.PI;
			double omega2 = omega * omega;

			Complex den = new Complex(1.0 - omega2 * b,
				omega * (a - omega2 * c));
			Complex xfer = den.divide(e * omega2 * omega2 - b2 * omega2,
				omega * (a2 - omega2 * d));

			// Magnitude of the transfer function.
			double xfer_mag = xfer.magnitude();

			smags[i] = xfer_mag;
		}

		return smags;
	}

	/**
	 * Builds the same entry that getPrimaryItems lists for U1, C1..C4 or R1..R3, with nominal and
	 * snapped values. It returns null for any other name, including the label names G, F, Q and
	 * F3.
	 */
	@Override
	public final ComponentValue findNode(String name, boolean inline)
	{
		ComponentValue cc;

		switch (name)
		{
		case "U1":
			double gbw = computeGbw();

			cc = new ComponentValue(this, name, 47, TheApp.getStringById(R.string.LblOA))
				.addRow(TheApp.getStringById(R.string.ICMinGBW), UnitFormatter.formatHertz(gbw));
			break;

		case "C1":
			cc = new ComponentValue(this, name, 4, Cn1, Cc1);
			break;

		case "C2":
			cc = new ComponentValue(this, name, 4, Cn2, Cc2);
			break;

		case "C3":
			cc = new ComponentValue(this, name, 4, Cn3, Cc3);
			break;

		case "C4":
			cc = new ComponentValue(this, name, 4, Cn4, Cc4);
			break;

		case "R1":
			cc = new ComponentValue(this, name, 1, Rn1, Rc1);
			break;

		case "R2":
			cc = new ComponentValue(this, name, 1, Rn2, Rc2);
			break;

		case "R3":
			cc = new ComponentValue(this, name, 1, Rn3, Rc3);
			break;

		default:
			cc = null;
			break;
		}

		return cc;
	}

	/**
	 * Lists the seven parts, then the amplifier with its minimum GBW, then the four text entries
	 * that fill the schematic labels. The roots are computed once and shared by the F, Q and GBW
	 * entries.
	 */
	@Override
	public final ArrayList getPrimaryItems(boolean onTabScreen)
	{
		ArrayList list = new ArrayList();

		list.add(new ComponentValue(this, "C1", 4, Cn1, Cc1));
		list.add(new ComponentValue(this, "C2", 4, Cn2, Cc2));
		list.add(new ComponentValue(this, "C3", 4, Cn3, Cc3));
		list.add(new ComponentValue(this, "C4", 4, Cn4, Cc4));

		list.add(new ComponentValue(this, "R1", 1, Rn1, Rc1));
		list.add(new ComponentValue(this, "R2", 1, Rn2, Rc2));
		list.add(new ComponentValue(this, "R3", 1, Rn3, Rc3));

		// Despite the method name, this value is the passband gain ratio; see getNaturalFrequency.
		double w0 = getNaturalFrequency();

		double a = computeDenomCoeff1();
		double b = computeDenomCoeff2();
		double c = computeDenomCoeff3();
		Roots roots = cubicRoots(a, b, c);

		String amp_name = TheApp.getStringById(R.string.LblFDA);

		double gbw = gbwFromPoles(w0, roots);
		list.add(new ComponentValue(this, "U1", 47, amp_name)
			.addRow(TheApp.getStringById(R.string.ICMinGBW), UnitFormatter.formatHertz(gbw)));

		String s = formatGainInfo(w0);

		list.add(new ComponentValue(this, "G", -49, s));

		// The first pole frequency comes before the second, and the same order is used for the two
		// Q values below.
		s = TheApp.formatString(R.string.FltSchCutoffFreq2, UnitFormatter.formatHertz(roots.poles[0]),
			UnitFormatter.formatHertz(roots.poles[1]));

		list.add(new ComponentValue(this, "F", -49, s));

		s = TheApp.formatString(R.string.FltSchQ2, UnitFormatter.formatNumber(roots.weights[0]),
			UnitFormatter.formatNumber(roots.weights[1]));
		list.add(new ComponentValue(this, "Q", -49, s));

		s = TheApp.formatString(R.string.FltSchFreq3dB1,
			UnitFormatter.formatHertz(integrateGroupDelay(a, b, c)));

		list.add(new ComponentValue(this, "F3", -49, s));

		return list;
	}

	/**
	 * Returns fixed constants that do not depend on any component value.
	 */
	@Override
	public final float[][] getCurve()
	{
		return new float[][]
		{
			{1, 1},
			{1},
			{1},
			{1}
		};
	}

	/**
	 * Produces the text rows in a fixed order: gain, cutoff 1, Q 1, cutoff 2, Q 2, the -3 dB
	 * frequency and GBW. The gain row shows the ratio and its dB value from ratioToDb20.
	 */
	@Override
	public final ArrayList getSecondaryItems(boolean cursorActive)
	{
		ArrayList list = new ArrayList();

		double w0 = getNaturalFrequency();
		double a = computeDenomCoeff1();
		double b = computeDenomCoeff2();
		double c = computeDenomCoeff3();
		Roots roots = cubicRoots(a, b, c);

		double cutoff_hz2 = roots.poles[1];

		String label = TheApp.getStringById(R.string.SchGain);

		String s = TheApp.formatString(R.string.SchGain2, UnitFormatter.formatNumber(w0),
			UnitFormatter.formatDb(UnitFormatter.ratioToDb20(w0)));

		list.add(new InfoRow(label, s));

		label = TheApp.formatString(R.string.FltCutF1, "1");
		s = UnitFormatter.formatHertz(roots.poles[0]);
		list.add(new InfoRow(label, s));

		label = TheApp.getStringById(R.string.FltQ);
		s = UnitFormatter.formatNumber(roots.weights[0]);
		list.add(new InfoRow(label, s));

		label = TheApp.formatString(R.string.FltCutF1, "2");
		s = UnitFormatter.formatHertz(cutoff_hz2);
		list.add(new InfoRow(label, s));

		label = TheApp.getStringById(R.string.FltQ);
		s = UnitFormatter.formatNumber(roots.weights[1]);
		list.add(new InfoRow(label, s));

		label = TheApp.getStringById(R.string.FltFreq3dB);
		s = UnitFormatter.formatHertz(integrateGroupDelay(a, b, c));
		list.add(new InfoRow(label, s));

		double gbw = gbwFromPoles(w0, roots);
		label = TheApp.getStringById(R.string.FltGBW);
		s = UnitFormatter.formatHertz(gbw);
		list.add(new InfoRow(label, s));

		return list;
	}

	/**
	 * Returns C1·C2 / ((C1+C2)·C3), which is the gain g when C1 = C2 = 2g·C3. For example, g = 1
	 * with C3 = 10 nF and C1 = C2 = 20 nF gives 400e-18 / 400e-18 = 1. Series rounding moves it
	 * slightly off g.
	 */
	@Override
	final double getNaturalFrequency()
	{
		return Cc1 * Cc2 / ((Cc1 + Cc2) * Cc3);
	}

	@Override
	public final ArrayList getDisplayItems(boolean onTabScreen)
	{
		return buildSchematic();
	}

	/**
	 * Returns the second entry of poles from the cubic roots of the current snapped coefficients.
	 */
	@Override
	final double getQFactor()
	{
		Roots roots = cubicRoots(computeDenomCoeff1(),
			computeDenomCoeff2(), computeDenomCoeff3());

		return roots.poles[1];
	}

	/**
	 * Builds a complete design from the targets set by calculate, so calculate must run first.
	 */
	@Override
	public final void computeTable(double[] resistors,
		double[] capacitors, double[] cmCaps)
	{
		// C3 takes the default step for the corner and C1 = C2 = 2·g·C3, which sets the gain;
		// optimizeComponents then picks C4 and R1..R3. The call below snaps them to the supplied
		// series.
		Cn3 = Cc3 = CircuitComponent.defaultStep(F2);
		Cn1 = Cc1 = Solver.roundToSeries(2.0 * g * Cn3, capacitors);
		Cn2 = Cc2 = Cn1;

		optimizeComponents(resistors, capacitors, Math.max(Cc2, Cc3), 50.0 * Math.max(Cc2, Cc3));

		// This re-snaps every part from its nominal value, including C3, whose default step is not
		// itself rounded above.
		computeResponse(resistors, capacitors, cmCaps);
	}

	/**
	 * Copies every nominal value into its series-snapped field. Nominals that are still -1 are
	 * passed to roundToSeries unchanged.
	 */
	@Override
	public final void computeResponse(double[] resistors,
		double[] capacitors, double[] cmCaps)
	{
		Cc1 = Solver.roundToSeries(Cn1, capacitors);
		Cc2 = Solver.roundToSeries(Cn2, capacitors);
		Cc3 = Solver.roundToSeries(Cn3, capacitors);
		Cc4 = Solver.roundToSeries(Cn4, capacitors);

		Rc1 = Solver.roundToSeries(Rn1, resistors);
		Rc2 = Solver.roundToSeries(Rn2, resistors);
		Rc3 = Solver.roundToSeries(Rn3, resistors);
	}

	/**
	 * Reads the four inputs registered by the constructor and writes read-only result messages for
	 * the two sections back into the map.
	 */
	@Override
	public final void calculate(DataMap dataMap) throws AnalysisException
	{

		// The targets come from the gain, corner, type and ripple inputs. optimizeComponents,
		// analyze and getNodes all read these fields. The real pole lies at the corner divided
		// by its frequency scale.
		g = dataMap.getDouble("Gain");
		F2 = dataMap.getDouble("Freq");
		ApproximationType type = (ApproximationType) dataMap.getObject("T");
		double ripple = dataMap.getDouble("RdB");
		// The third-order table is looked up once for section 1, the real pole, and once for
		// section 2, the complex pair that gives Q and f.
		F1 = F2 / FreqScale.create(type, 3, 1, ripple).getFrequencyScale();

		FreqScale fs = FreqScale.create(type, 3, 2, ripple);
		Q = fs.getQ();
		f = fs.getFrequencyScale();

		dataMap.put("F1", new Message(-1,
			TheApp.formatString(R.string.FltInCutF1, "1"),
			UnitFormatter.formatHertz(F1)));

		// The real-pole section is reported with a fixed text Q of 0.5 rather than a computed
		// value.
		dataMap.put("Q1", new Message(-1,
			R.string.FltInQ, "0.5"));

		dataMap.put("F2", new Message(-1,
			TheApp.formatString(R.string.FltInCutF1, "2"),
			UnitFormatter.formatHertz(F2 / f)));

		dataMap.put("Q2", new Message(-1,
			R.string.FltInQ, UnitFormatter.formatNumber(Q)));
	}

	/**
	 * This is the path solve's QF case uses.
	 */
	public final void applyF2Target(String name, double Cx,
		double[] resistors, double[] capacitors, double[] cmCaps)
	{
		// The named part (C4, from the QF option) takes Cx; R1..R3 are solved for it as in the
		// QF rows of analyze, and computeResponse snaps them to the series. The limit sits just
		// below Cx, so a Cx read back from its text stops the sweep at Cx itself.
		optimizeComponents(resistors, capacitors, Cx, Cx * 0.999);
		computeResponse(resistors, capacitors, cmCaps);
	}

	/**
	 * Offers two tuning tables. The gain table varies C3 and derives C1,C2. The QF table varies C4
	 * and reports the resulting cutoff 1, Q and cutoff 2. The column headers here fix the args
	 * order that solve reads.
	 */
	@Override
	public final TuneOption[] getNodes()
	{
		CapacitanceUnit[] cuList = CapacitanceUnit.values();

		String targetGain = TheApp.formatString(R.string.TuneTgtGain2, UnitFormatter.formatNumber(g),
			UnitFormatter.formatDb(UnitFormatter.ratioToDb20(g)));

		TuneOption t1 = new TuneOption(R.string.TuneLblGain,
			TheApp.getStringById(R.string.TuneLblGain), targetGain, "C3",
			UnitFormatter.formatFarads(Cc3), cuList, new String[] {"C3", "C1,C2",
			TheApp.getStringById(R.string.TuneHdrDev)});

		String targetTwo = TheApp.formatString(R.string.TuneTgtQF3, UnitFormatter.formatHertz(F1),
			UnitFormatter.formatNumber(Q), UnitFormatter.formatHertz(F2 / f));

		TuneOption t2 = new TuneOption(R.string.TuneLblQF,
			TheApp.getStringById(R.string.TuneLblQF), targetTwo, "C4",
			UnitFormatter.formatFarads(Cc4), cuList, new String[] {"C4",
			TheApp.formatString(R.string.TuneHdrF1, "1"),
			TheApp.getStringById(R.string.TuneHdrQ),
			TheApp.formatString(R.string.TuneHdrF1, "2")});

		return new TuneOption[] {t1, t2};
	}

	/**
	 * Fills a tuning table for the chosen option through the listener. The gain case rows are
	 * produced by addRatioRows. The QF case mirrors optimizeComponents, but for each C4 it reports
	 * the realized poles instead of keeping the best one.
	 */
	@Override
	public final void analyze(int tuneAction, double cmax, double[] resistors,
		double[] capacitors, double[] cmCaps, Network.Listener listener)
	{
		switch (tuneAction)
		{
		case R.string.TuneLblGain:
			// 2g is the C1/C3 ratio that computeTable applies, with C3 candidates ranging from
			// cmax to ten times cmax.
			double gbw = g + g;
			CircuitComponent.addRatioRows(listener, gbw, cmax, cmax * 1e1,
				UnitFormatter::formatFarads, capacitors);
			break;

		case R.string.TuneLblQF:
			double w0 = 2.0 * Math.PI * F2;

			w0 /= f;
			double omega_g = 2.0 * Math.PI * F1;

			double p2 = 1.0 / omega_g;
			double p1 = 1.0 / (Q * w0);
			double p0 = 1.0 / (w0 * w0);

			double t1 = p2 + p1;
			double t2 = p1 * p2 + p0;
			double t3 = p0 * p2;
			// The partial sums t4..t7 hold C1+C2, (C1+C2)·C3, their sum with C1·C2, and C2+C3.
			// They let tc1..tc3 rebuild the a, b and c coefficients for each trial C4.
			double t4 = Cc1 + Cc2;
			double t5 = t4 * Cc3;
			double t6 = t5 + Cc1 * Cc2;
			double t7 = Cc2 + Cc3;

			double epsilon = 1e-9;

			Solver.FreqIterator iter = Solver.iterate(cmax, capacitors);

			double[] pow_prev = new double[3];

			// Each trial that does not throw yields one row: C4, first pole frequency, second Q
			// and second pole frequency, matching the QF headers from getNodes. The loop stops
			// when the iterator runs out or listener.isDone() returns false.
			do
			{
				double Cc4 = iter.next();
				try
				{
					RootFinder.RootFunction func =
						makeResidualFunction(t1, t2, t3,
							this.Cc1, this.Cc2, Cc3, Cc4);

					pow_prev[0] = 1e6;
					pow_prev[1] = 1e6;
					pow_prev[2] = 1e6;

					RootFinder.solve(func, pow_prev, epsilon, 100);

					double p_ = pow_prev[0];
					double q_ = pow_prev[1];
					double s_ = pow_prev[2];
					double p1c = Solver.roundToSeries(p_, resistors);
					double q1c = Solver.roundToSeries(q_, resistors);
					double s1c = Solver.roundToSeries(s_, resistors);

					// tc1, tc2 and tc3 equal computeDenomCoeff1..3 evaluated with the trial C4 and
					// snapped resistors, without writing any fields.
					double tc1 = 0.5 * ((p1c * t4) + (q1c * (t7 + Cc4)));

					double tc2 = ((t6 + t4 * Cc4) * p1c * 0.5 +
						Cc3 * Cc4 * s1c) * q1c * 0.5;

					double tc3 = (p1c * q1c * s1c) * Cc4 * t5 * 0.25;

					Roots roots = cubicRoots(tc1, tc2, tc3);

					String[] data = new String[]
					{
						UnitFormatter.formatFarads(Cc4),
						UnitFormatter.formatHertz(roots.poles[0]),
						UnitFormatter.formatNumber(roots.weights[1]),
						UnitFormatter.formatHertz(roots.poles[1])
					};

					listener.onResult(data);
				}
				catch (Exception ignore)
				{
				}
			}
			while (iter.hasNext() && listener.isDone());
			break;
		}
	}

	/**
	 * Passes the gain negated and the denominator coefficients highest order first: c, b, a.
	 */
	@Override
	public final Complex[] getTransfer(int tuneType, double[] freqs)
	{
		double w0 = -getNaturalFrequency();
		double a = computeDenomCoeff1();
		double b = computeDenomCoeff2();
		double c = computeDenomCoeff3();

		return bandpassComplexSamples(freqs, w0, c, b, a);
	}

	/**
	 * Uses the same negated gain and c, b, a order as getTransfer.
	 */
	@Override
	public final ScalableValue[] getNoise(int outputType, double startFreq,
		double stopFreq, int steps)
	{
		double w0 = -getNaturalFrequency();
		double a = computeDenomCoeff1();
		double b = computeDenomCoeff2();
		double c = computeDenomCoeff3();

		return threePoleStepSamples(startFreq, stopFreq, steps, w0, c, b, a);
	}

	/**
	 * This uses only the denominator coefficients, in the same c, b, a order, with no gain term.
	 */
	@Override
	public final double[] getMagnitude(int tuneType, double[] freqs)
	{
		double a = computeDenomCoeff1();
		double b = computeDenomCoeff2();
		double c = computeDenomCoeff3();

		return cubicSamples(freqs, c, b, a);
	}
}
