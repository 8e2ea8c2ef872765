/*
 * Designs a three-pole elliptic lowpass built from one op amp (U1), five resistors and four
 * capacitors, then reports its schematic, part values and responses. calculate stores the corner
 * frequency, ripple and attenuation, and computeTable turns them into target coefficients W1, S1,
 * T1 and U1. computeTable then sweeps a common value for R1, R3, R4 and R5 through setTunedValue,
 * which solves for the four capacitors with RootFinder, derives R2 and calls computeResponse to
 * round the preset values into the resistor and capacitor fields. The poly methods rebuild the
 * transfer coefficients from those rounded fields, and every response, root and display method
 * reads them, so each reflects the latest computeResponse. analyze lists candidate R values for
 * the tuning dialog, and solve applies the one chosen.
 */
package filter;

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
import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;
import numeric.Complex;
import numeric.RootFinder;
import schematic.Component;
import schematic.Junction;
import schematic.Polyline;
import schematic.SchematicElement;
import schematic.TextLabel;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;

final class EllipticLowpassThreePole extends FilterBase implements Network, Serializable
{
	/**
	 * User inputs stored by calculate: corner frequency in hertz, passband ripple and stopband
	 * attenuation in dB, under the keys the constructor registers.
	 */
	private double cornerFreq = 0.0;
	private double ripplePeak = 0.0;
	private double attenuationDb = 0.0;

	/**
	 * Results of computeTable in hertz and as a plain Q; getNodes shows them as the tuning target.
	 */
	private double targetFreqLow = 0.0;
	private double targetFreqHigh = 0.0;
	private double targetQ = 0.0;

	/**
	 * Target coefficients from computeTable: W1 is the s^2 term of the numerator, and S1, T1 and
	 * U1 are the s, s^2 and s^3 terms of the denominator.
	 */
	private double targetW1;
	private double targetS1;
	private double targetT1;
	private double targetU1;

	/**
	 * Unrounded design values written by setTunedValue; they stay -1 until the first design runs.
	 */
	private double presetR1 = -1.0;
	private double presetR2 = -1.0;
	private double presetR3 = -1.0;
	private double presetR4 = -1.0;
	private double presetR5 = -1.0;

	private double presetC1 = -1.0;
	private double presetC2 = -1.0;
	private double presetC3 = -1.0;
	private double presetC4 = -1.0;

	/**
	 * Series-rounded values written by computeResponse; every poly method reads only these, so
	 * responses describe the rounded parts.
	 */
	private double resistorR1 = -1.0;
	private double resistorR2 = -1.0;
	private double resistorR3 = -1.0;
	private double resistorR4 = -1.0;
	private double resistorR5 = -1.0;

	private double capacitorC1 = -1.0;
	private double capacitorC2 = -1.0;
	private double capacitorC3 = -1.0;
	private double capacitorC4 = -1.0;

	EllipticLowpassThreePole(int id)
	{
		super(LowpassTopology.LowpassThreePoleElliptic, id);
		// Registers the three inputs under "Freq", "RdB" and "A", the keys calculate reads back.
		AbstractMap<String, Message> map = getContext();
		map.put("Freq", new Message(3, R.string.FltInCornerFreq, "1000", 1.0, 1E09));
		map.put("RdB", new Message(3, R.string.FltInRipple, "1", 0.001, 3.0));
		map.put("A", new Message(3, R.string.FltInAttEll, "40", 3.0, 200.0));
	}

	/**
	 * Labels here must match the names handled in findNode and getPrimaryItems. The "G", "F"
	 * and "Q" text labels are filled by the entries that getPrimaryItems adds under those
	 * names.
	 */
	static ArrayList createElements()
	{
		ArrayList items = new ArrayList();
		items.add(new Component(400F, 100F, SchematicElement.OPAMP, "U1", 50F, -15F, 50F, -100F));
		items.add(new Component(75F, 150F, SchematicElement.RESISTOR, "R1", 0F, 20F, 0F, -35F));
		items.add(new Component(175F, 150F, SchematicElement.RESISTOR, "R2", 0F, 20F, 30F, 20F));
		items.add(new Component(175F, 25F, SchematicElement.RESISTOR, "R3", -15F, 20F, -15F, -35F));
		items.add(new Component(275F, 25F, SchematicElement.RESISTOR, "R4", 0F, 20F, 0F, -35F));
		items.add(new Component(375F, 150F, SchematicElement.RESISTOR, "R5", 0F, 20F, 30F, 20F));
		items.add(new Component(150F, -50F, SchematicElement.CAPACITOR_VERTICAL, "C1", -60F, -10F, -50F, -40F, 2));
		items.add(new Component(225F, -25F, SchematicElement.CAPACITOR, "C2", -30F, -30F, 25F, -30F));
		items.add(new Component(250F, 100F, SchematicElement.CAPACITOR_VERTICAL, "C3", -35F, 0F, 10F, 0F));
		items.add(new Component(350F, -50F, SchematicElement.CAPACITOR_VERTICAL, "C4", 10F, 0F, 10F, -40F));
		items.add(new Component(150F, -100F, SchematicElement.GROUND));
		items.add(new Component(350F, -100F, SchematicElement.GROUND));
		items.add(new Polyline(new float[] { 0, 50 }, new float[] { 150, 150 }));
		items.add(new Polyline(new float[] { 150, 150, 200 }, new float[] { 150, -25, -25 }));
		items.add(new Polyline(new float[] { 450, 600 }, new float[] { 150, 150 }));
		items.add(new Polyline(new float[] { 250, 350, 350 }, new float[] { 150, 150, 75 }));
		items.add(new Polyline(new float[] { 250, 250 }, new float[] { 25, 50 }));
		items.add(new Polyline(new float[] { 250, 550 }, new float[] { 125, 125 }));
		items.add(new Polyline(new float[] { 275, 350, 350 }, new float[] { -25, -25, 25 }));
		items.add(new Polyline(new float[] { 550, 550 }, new float[] { 50, 150 }));
		items.add(new Junction(150F, -25F));
		items.add(new Junction(150F, 25F));
		items.add(new Junction(150F, 150F));
		items.add(new Junction(250F, 25F));
		items.add(new Junction(350F, -25F));
		items.add(new Junction(350F, 25F));
		items.add(new Junction(350F, 150F));
		items.add(new Junction(550F, 125F));
		items.add(new Junction(550F, 150F));
		items.add(new TextLabel("G", 125F, -175F));
		items.add(new TextLabel("F", 125F, -200F));
		items.add(new TextLabel("Q", 125F, -225F));
		return items;
	}

	// R1, R3, R4 and R5 all take the same value; the unknowns are the four capacitors
	private RootFinder.RootFunction residualFunction(double wTarget, double sTarget, double tTarget, double uTarget, double lowBandFreq)
	{
		// The same value is passed as r5, r3, r4 and r1, so RootFinder varies only vars, which
		// holds C1 to C4 in that order.
		return (double[] vars, double[] fvec) -> computeResiduals(lowBandFreq, lowBandFreq, lowBandFreq, lowBandFreq, sTarget, tTarget, uTarget, wTarget, vars, fvec);
	}

	private double gainAtReference()
	{
		// Roots of the rounded denominator are taken at the fixed reference from
		// getNaturalFrequency; findNode shows the result as the op amp's minimum GBW, as
		// getPrimaryItems does.
		return gainAt(getNaturalFrequency(), cubicRoots(polyS1(), polyT1(), polyU1()));
	}

	private double gainAt(double freqHz, Roots polys)
	{
		// Uses entry 1 of poles and weights, which getPrimaryItems displays as the second
		// section's frequency and Q.
		return scaledGain(freqHz, polys.poles[1], polys.weights[1]);
	}

	private double polyS1()
	{
		// Denominator s coefficient for the rounded parts; it is residuals[0] of computeResiduals
		// plus sTarget, using the stored R2 instead of the derived one.
		return (capacitorC2 + capacitorC4 + ((capacitorC4 * resistorR1) / resistorR2)) * (resistorR4 + resistorR3) + (capacitorC1 + capacitorC4) * resistorR1 - ((capacitorC3 * resistorR3) * resistorR5) / resistorR2;
	}

	private double polyT1()
	{
		// Denominator s^2 coefficient, the same expression as residuals[1] plus tTarget.
		return capacitorC3 * (capacitorC4 * resistorR1 * resistorR4 * ((resistorR5 + resistorR3) / resistorR2 + 1.0) + (capacitorC4 + capacitorC2) * resistorR3 * resistorR4 - capacitorC1 * resistorR1 * resistorR3 * resistorR5 / resistorR2)
				+ (capacitorC2 * capacitorC1 + capacitorC4 * capacitorC1 + capacitorC4 * capacitorC2) * resistorR1 * (resistorR4 + resistorR3);
	}

	private double polyU1()
	{
		double r1r3r4c3 = ((resistorR1 * resistorR3) * resistorR4) * capacitorC3;
		// This is the cubic denominator coefficient, to be met by targetU1.
		return r1r3r4c3 * (capacitorC2 * capacitorC1 + capacitorC1 * capacitorC4 + capacitorC4 * capacitorC2);
	}

	private double polyV1()
	{
		// Numerator s coefficient; the R2 rule in computeResiduals, r2 = r5 (c3 r3 + c4 r4 + c4
		// r3) / (c2 (r3 + r4)), is exactly the value that makes this zero.
		return capacitorC2 * (resistorR4 + resistorR3) - resistorR5 * (capacitorC3 * resistorR3 + resistorR4 * capacitorC4 + capacitorC4 * resistorR3) / resistorR2;
	}

	private double polyW1()
	{
		// Numerator s^2 coefficient, the same expression as residuals[3] plus wTarget.
		return ((resistorR3 * resistorR4) * capacitorC3) * (capacitorC2 - ((capacitorC4 * resistorR5) / resistorR2));
	}

	// Differences between the polynomial coefficients for the given capacitors and the target coefficients
	private static void computeResiduals(double r5, double r3, double r4, double r1, double sTarget, double tTarget, double uTarget, double wTarget, double[] caps, double[] residuals)
	{
		// Index order matches derivedValues and presetC1 to presetC4 in setTunedValue.
		double c1 = caps[0];
		double c2 = caps[1];
		double c3 = caps[2];
		double c4 = caps[3];
		double c3r3 = c3 * r3;
		double sumR3R4 = r4 + r3;
		// R2 chosen so that the first-order numerator term vanishes
		double r2 = (c4 * r4 + c3r3 + c4 * r3) * r5 / (c2 * sumR3R4);
		double pairwiseSums = c2 * c1 + c4 * c1 + c4 * c2;
		double sumC2C4 = c2 + c4;
		double c4r1 = c4 * r1;
		// Each residual is a poly method's value for these parts minus its target, so a root of
		// all four means every coefficient is met.
		residuals[0] = (sumC2C4 + c4r1 / r2) * sumR3R4 + (c1 + c4) * r1 - c3r3 * r5 / r2 - sTarget;
		residuals[1] = r1 * pairwiseSums * sumR3R4 + (c4r1 * r4 * ((r5 + r3) / r2 + 1.0) + sumC2C4 * r3 * r4 - c1 * r1 * r3 * r5 / r2) * c3 - tTarget;
		residuals[2] = r1 * r3 * r4 * c3 * pairwiseSums - uTarget;
		residuals[3] = r3 * r4 * c3 * (c2 - c4 * r5 / r2) - wTarget;
	}

	@Override
	public final void solve(int labelId, String[] inputs, double[] paramFreqs, double[] paramCap, double[] paramRes) throws AnalysisException
	{
		// Only the TuneLblQF option acts; any other label returns without changing anything.
		if(labelId == R.string.TuneLblQF)
		{
			try
			{
				String rawValue = inputs[0];
				// inputs[0] is the chosen resistance; a parse failure is reported as
				// AnalysisException carrying the parser's message.
				setTunedValue("R1", UnitFormatter.parseValue(rawValue), paramFreqs, paramCap, paramRes);
				return;
			}
			catch(NumberFormatException e)
			{
				throw new AnalysisException(e.getMessage());
			}
		}
	}

	public final void setTunedValue(String name, double value, double[] paramFreqs, double[] paramCap, double[] paramRes)
	{
		// The chosen R1 (= R3 = R4 = R5) row: the capacitors are solved as in analyze, R2 follows
		// the rule of computeResiduals, and all are rounded.
		// Starts: the spread of a typical solution, then equal capacitors, in units of
		// targetS1/R; the first all-positive solution is taken.
		double[] derivedValues = new double[4];
		// Example: with targetS1 = 1 ms and value = 10 kΩ, the first start gives C1 = 100 nF, C2 =
		// 0.5 nF, C3 = 500 nF and C4 = 3 nF, since targetS1/R is in farads.
		double[][] starts = { { 1, 0.005, 5, 0.03 }, { 0.01, 0.01, 0.01, 0.01 }, { 0.1, 0.1, 0.1, 0.1 }, { 1, 1, 1, 1 } };
		for (double[] start : starts)
		{
			for (int i = 0; i < 4; i++)
				derivedValues[i] = start[i] * targetS1 / value;
			try
			{
				// The tolerance is 0.001 times the smallest target coefficient, with at most 100
				// iterations. Each start overwrites derivedValues, so if no start gives four
				// positive values, whatever the last attempt left is stored.
				RootFinder.solve(residualFunction(targetW1, targetS1, targetT1, targetU1, value), derivedValues, Math.min(Math.min(Math.min(targetS1, targetT1), targetU1), targetW1) * 0.001, 100);
				if (derivedValues[0] > 0 && derivedValues[1] > 0 && derivedValues[2] > 0 && derivedValues[3] > 0)
					break;
			}
			catch (Exception e)
			{
				// no solution from this start; negative parts show as no solution
			}
		}
		// Whatever name is passed, value sets R1, R3, R4 and R5 together, the equal-resistance
		// case the capacitor solve assumes.
		presetR1 = presetR3 = presetR4 = presetR5 = value;
		presetC1 = derivedValues[0];
		presetC2 = derivedValues[1];
		presetC3 = derivedValues[2];
		presetC4 = derivedValues[3];
		// R2 follows the rounded capacitors, as analyze rates its rows.
		double c2 = Solver.roundToSeries(presetC2, paramCap), c3 = Solver.roundToSeries(presetC3, paramCap), c4 = Solver.roundToSeries(presetC4, paramCap);
		// With every other resistance equal to R, the computeResiduals rule reduces to R2 = R (C3
		// + 2 C4) / (2 C2); for C2 = 1 nF, C3 = 10 nF, C4 = 1 nF and R = 10 kΩ this gives 60 kΩ.
		presetR2 = (c4 * value + c3 * value + c4 * value) * value / (c2 * (value + value));
		computeResponse(paramFreqs, paramCap, paramRes);
	}

	@Override
	public final double[] frequencyResponse(double[] freqs)
	{
		// For each ω = 2πf, forms 1 - T1 ω² + jω(S1 - U1 ω²), the denominator of getTransfer at s
		// = jω, and divides it by a complex value built from the three coefficients below; the
		// magnitude is stored.
		double s1 = polyS1();
		double t1 = polyT1();
		double u1 = polyU1();
		double denomLinearCoeff = capacitorC4 * resistorR4 / resistorR2 + capacitorC1 + capacitorC4 * resistorR3 / resistorR2 + capacitorC4;
		double denomConstantCoeff = -((capacitorC2 * capacitorC1 + capacitorC4 * capacitorC1 + capacitorC4 * capacitorC2) * (resistorR3 + resistorR4) + (capacitorC4 * resistorR4 + ((capacitorC4 * resistorR5 + capacitorC4 * resistorR3) * resistorR4 - capacitorC1 * resistorR3 * resistorR5) / resistorR2) * capacitorC3);
		double denomOmegaSquaredCoeff = resistorR3 * resistorR4 * (capacitorC3 * capacitorC2 * capacitorC1 + capacitorC4 * capacitorC3 * capacitorC1 + capacitorC4 * capacitorC3 * capacitorC2);
		double[] magnitudes = new double[freqs.length];
		for(int i = 0; i < magnitudes.length; i++)
		{
			double omega = 2 * Math.PI * freqs[i];
			double omegaSquared = omega * omega;
			Complex numerator = new Complex(1 - t1 * omegaSquared, omega * (s1 - u1 * omegaSquared));
			magnitudes[i] = numerator.divide(denomConstantCoeff * omegaSquared, omega * (denomLinearCoeff - omegaSquared * denomOmegaSquaredCoeff)).magnitude();
		}
		return magnitudes;
	}

	@Override
	public final double[] getMagnitude(int freqBand, double[] freqs)
	{
		double s1 = polyS1();
		double t1 = polyT1();
		// Coefficients go to cubicSamples with the highest order first: U1, T1, then S1.
		return cubicSamples(freqs, polyU1(), t1, s1);
	}

	@Override
	public final ScalableValue[] getNoise(int freqBand, double paramFreq1, double paramFreq2, int numPoints)
	{
		// This local shadows the field: it is the negated reference frequency, not the user's
		// corner frequency.
		double cornerFreq = -getNaturalFrequency();
		double s1 = polyS1();
		double t1 = polyT1();
		double u1 = polyU1();
		return threePoleHighpassSamples(paramFreq1, paramFreq2, numPoints, cornerFreq, u1, t1, s1);
	}

	@Override
	final double getNaturalFrequency()
	{
		return 1.;
	}

	@Override
	final double getQFactor()
	{
		// Returns entry 1 of poles from the denominator roots, the value getPrimaryItems shows as
		// the second section frequency.
		Roots polys = cubicRoots(polyS1(), polyT1(), polyU1());
		return polys.poles[1];
	}

	@Override
	public final void computeTable(double[] paramCap, double[] paramRes, double[] paramFreqs)
	{
		// Third-order elliptic poles and zero for the ripple and attenuation, the ripple band edge
		// at cornerFreq: (1 + W1 s^2)/((1 + s/w1)(1 + s/(Q w2) + s^2/w2^2)). The equal R1, R3, R4
		// and R5 match the equal-resistance assumption used in residualFunction; they run over
		// the decade from 1 kΩ and the one whose rounded parts meet the targets best is kept.
		double[][] e = FreqScale.elliptic(3, ripplePeak, attenuationDb);
		// w1 is the real pole scaled to rad/s. w2 is the magnitude of the complex pole, and Q = w2
		// / (2 |real part|): a normalized pair at -0.3 ± j0.9 gives |p| ≈ 0.949 and Q ≈ 1.58.
		double w1 = -e[1][0] * 2 * Math.PI * cornerFreq;
		double w2 = Math.hypot(e[1][1], e[2][1]) * 2 * Math.PI * cornerFreq;
		targetQ = w2 / (-2 * e[1][1] * 2 * Math.PI * cornerFreq);
		// W1 = 1/ωz², so the numerator 1 + W1 s² vanishes at s = jωz, the transmission zero.
		targetW1 = 1 / Math.pow(e[0][0] * 2 * Math.PI * cornerFreq, 2);
		// S1, T1 and U1 are the s, s^2 and s^3 terms of (1 + s/w1)(1 + s/(Q w2) + s²/w2²)
		// multiplied out.
		targetS1 = 1 / w1 + 1 / (targetQ * w2);
		targetT1 = 1 / (w1 * targetQ * w2) + 1 / (w2 * w2);
		targetU1 = 1 / (w1 * w2 * w2);
		targetFreqLow = w1 / (2 * Math.PI);
		targetFreqHigh = w2 / (2 * Math.PI);
		// best starts at 1000 Ω, so the second pass still applies that value if no candidate
		// yields four positive capacitors.
		double best = 1000, bestError = Double.MAX_VALUE;
		Solver.FreqIterator iter = Solver.iterate(1000, paramCap);
		// Pass 0 sweeps every candidate; pass 1 runs once with best, because each setTunedValue
		// overwrites the presets and the rounded fields, and they must end on the winner.
		for (int pass = 0; pass < 2; pass++)
		{
			do
			{
				setTunedValue("R1", pass == 0 ? iter.current() : best, paramCap, paramRes, paramFreqs);
				// Sum of relative coefficient errors, measured on the rounded parts: deviations of
				// +2%, -1%, 0% and +3% give 0.06.
				double error = Math.abs(polyS1() / targetS1 - 1) + Math.abs(polyT1() / targetT1 - 1) + Math.abs(polyU1() / targetU1 - 1) + Math.abs(polyW1() / targetW1 - 1);
				if (pass == 0 && presetC1 > 0 && presetC2 > 0 && presetC3 > 0 && presetC4 > 0 && error < bestError)
				{
					bestError = error;
					best = iter.current();
				}
			} while (pass == 0 && iter.advance());
		}
	}

	@Override
	public final void calculate(DataMap dataMap) throws AnalysisException
	{
		// Only stores the inputs; computeTable reads these fields to produce the design.
		attenuationDb = dataMap.getDouble("A");
		cornerFreq = dataMap.getDouble("Freq");
		ripplePeak = dataMap.getDouble("RdB");
	}


	@Override
	public final void computeResponse(double[] paramCap, double[] paramRes, double[] paramFreqs)
	{
		// Rounds each preset to the series the array describes; the poly methods see only these
		// rounded values.
		capacitorC1 = Solver.roundToSeries(presetC1, paramRes);
		capacitorC2 = Solver.roundToSeries(presetC2, paramRes);
		capacitorC3 = Solver.roundToSeries(presetC3, paramRes);
		capacitorC4 = Solver.roundToSeries(presetC4, paramRes);
		resistorR1 = Solver.roundToSeries(presetR1, paramCap);
		resistorR2 = Solver.roundToSeries(presetR2, paramCap);
		resistorR3 = Solver.roundToSeries(presetR3, paramCap);
		resistorR4 = Solver.roundToSeries(presetR4, paramCap);
		resistorR5 = Solver.roundToSeries(presetR5, paramCap);
	}

	@Override
	public final TuneOption[] getNodes()
	{
		ResistanceUnit[] units = ResistanceUnit.values();
		String tuningLabel = TheApp.getStringById(R.string.TuneLblQF);
		// The target text shows the first section frequency, the Q and the second section
		// frequency from computeTable.
		String desiredTuneValue = TheApp.formatString(R.string.TuneTgtQF3, UnitFormatter.formatHertz(targetFreqLow), UnitFormatter.formatNumber(targetQ), UnitFormatter.formatHertz(targetFreqHigh));
		String initialValue = UnitFormatter.formatResistance(resistorR1);
		// Column headings for the rows analyze reports: resistance, first frequency, Q, second
		// frequency, in the order of its result strings.
		String[] locatableComponentLabels = new String[] { "R1,R2,R3,R4", TheApp.formatString(R.string.TuneHdrF1, "1"), TheApp.getStringById(R.string.TuneHdrQ), TheApp.formatString(R.string.TuneHdrF1, "2") };
		return new TuneOption[] { new TuneOption(R.string.TuneLblQF, tuningLabel, desiredTuneValue, "R1,R2,R3,R4", initialValue, units, locatableComponentLabels) };
	}

	@Override
	public final void analyze(int labelId, double frequency, double[] ignoreOne, double[] ignoreTwo, double[] ignoreThree, Listener listener)
	{
		if(labelId == R.string.TuneLblQF)
		{
			double[] derivedValues = new double[4];
			// Same tolerance setTunedValue uses: 0.001 times the smallest target coefficient.
			double lowSens = Math.min(Math.min(Math.min(targetS1, targetT1), targetU1), targetW1);
			double accuracy = lowSens * 0.001;
			Solver.FreqIterator iter = Solver.iterate(frequency, ignoreOne);
			do
			{
				// Each candidate is a resistance used for R1, R3, R4 and R5 at once.
				double baseFreq = iter.next();
				try
				{
					RootFinder.RootFunction residualFunc = residualFunction(targetW1, targetS1, targetT1, targetU1, baseFreq);
					// The start guess is reset for every candidate, so a diverged result from the
					// previous pass never seeds the next one. It is the spread of a typical
					// solution in units of targetS1/R, the first start that setTunedValue tries.
					derivedValues[0] = targetS1 / baseFreq;
					derivedValues[1] = 0.005 * targetS1 / baseFreq;
					derivedValues[2] = 5 * targetS1 / baseFreq;
					derivedValues[3] = 0.03 * targetS1 / baseFreq;
					RootFinder.solve(residualFunc, derivedValues, accuracy, 100);
					double testValue1 = derivedValues[0];
					double testValue2 = derivedValues[1];
					double testValue3 = derivedValues[2];
					double testValue4 = derivedValues[3];
					if (testValue1 > 0. && testValue2 > 0. && testValue3 > 0. && testValue4 > 0.)
					{
						double testValue1Norm = Solver.roundToSeries(testValue1, ignoreTwo);
						double testValue2Norm = Solver.roundToSeries(testValue2, ignoreTwo);
						double testValue3Norm = Solver.roundToSeries(testValue3, ignoreTwo);
						double testValue4Norm = Solver.roundToSeries(testValue4, ignoreTwo);
						// With R1 = R3 = R4 = R and R3 + R4 = 2R, R2 = (C3 R + C4·2R) R / (C2·2R),
						// which is setTunedValue's formula on rounded capacitors, then rounded
						// itself.
						double c3Scaled = testValue3Norm * baseFreq;
						double scaledFreq = baseFreq + baseFreq;
						double resistanceR2Result = Solver.roundToSeries((c3Scaled + testValue4Norm * scaledFreq) * baseFreq / (testValue2Norm * scaledFreq), ignoreOne);
						double f2SumComponent = testValue2Norm + testValue4Norm;
						double f1Component = testValue4Norm * baseFreq;
						double pairwiseProduct = testValue2Norm * testValue1Norm + testValue4Norm * testValue1Norm + testValue4Norm * testValue2Norm;
						// These three arguments are polyS1, polyT1 and polyU1 with every
						// resistance except R2 replaced by R, so each row is rated on its rounded
						// parts without changing any field.
						Roots polys = cubicRoots((f2SumComponent + f1Component / resistanceR2Result) * scaledFreq + (testValue1Norm + testValue4Norm) * baseFreq - c3Scaled * baseFreq / resistanceR2Result, baseFreq * pairwiseProduct * scaledFreq + (f1Component * baseFreq * (scaledFreq / resistanceR2Result + 1.) + f2SumComponent * baseFreq * baseFreq - testValue1Norm * baseFreq * baseFreq * baseFreq / resistanceR2Result) * testValue3Norm, baseFreq * baseFreq * baseFreq * testValue3Norm * pairwiseProduct);
						String r1String = UnitFormatter.formatResistance(baseFreq);
						// Rows give R, the first section frequency, the second section's Q and its
						// frequency.
						String resistanceR2String = UnitFormatter.formatHertz(polys.poles[0]);
						String freqString = UnitFormatter.formatNumber(polys.weights[1]);
						String finalFreqString = UnitFormatter.formatHertz(polys.poles[1]);
						listener.onResult(new String[] { r1String, resistanceR2String, freqString, finalFreqString });
					}
				}
				catch(Exception ignored)
				{
				}
			}
			while(iter.hasNext());
		}
	}

	@Override
	public final Complex[] getTransfer(int freqBand, double[] freqs)
	{
		// At s = jω this is (1 + V1 s + W1 s²) / (1 + S1 s + T1 s² + U1 s³); at ω = 0 both parts
		// are 1, so the DC gain is 1.
		double v1 = polyV1();
		double w1 = polyW1();
		double s1 = polyS1();
		double t1 = polyT1();
		double u1 = polyU1();
		Complex[] transfers = new Complex[freqs.length];
		for(int i = 0; i < transfers.length; i++)
		{
			double omega = 2 * Math.PI * freqs[i];
			double omegaSquared = omega * omega;
			Complex numerator = new Complex(1 - w1 * omegaSquared, omega * v1);
			transfers[i] = numerator.divide(1 - t1 * omegaSquared, (s1 - omegaSquared * u1) * omega);
		}
		return transfers;
	}

	@Override
	public final ArrayList getDisplayItems(boolean forEditing)
	{
		// A fresh list is built on every call.
		return createElements();
	}

	@Override
	public final float[][] getCurve()
	{
		return new float[][] { { 1 }, { 1 }, { 1 } };
	}

	@Override
	public final ComponentValue findNode(String name, boolean forSearch)
	{
		// Unknown names return null. "G", "F" and "Q" are reachable only through
		// getPrimaryItems.
		switch(name)
		{
			case "R1":
				return new ComponentValue(this, name, 1, presetR1, resistorR1);
			case "R3":
				return new ComponentValue(this, name, 1, presetR3, resistorR3);
			case "R2":
				return new ComponentValue(this, name, 1, presetR2, resistorR2);
			case "R5":
				return new ComponentValue(this, name, 1, presetR5, resistorR5);
			case "R4":
				return new ComponentValue(this, name, 1, presetR4, resistorR4);
			case "C1":
				return new ComponentValue(this, name, 4, presetC1, capacitorC1);
			case "C3":
				return new ComponentValue(this, name, 4, presetC3, capacitorC3);
			case "C2":
				return new ComponentValue(this, name, 4, presetC2, capacitorC2);
			case "C4":
				return new ComponentValue(this, name, 4, presetC4, capacitorC4);
			case "U1":
			{
				// Same value as the U1 row of getPrimaryItems.
				double maxFreq = gainAtReference();
				return new ComponentValue(this, name, 47, TheApp.getStringById(R.string.LblOA)).addRow(TheApp.getStringById(R.string.ICMinGBW), UnitFormatter.formatHertz(maxFreq));
			}
			default:
				return null;
		}
	}

	@Override
	public final ArrayList getPrimaryItems(boolean forAcStep)
	{
		// Order: capacitors, resistors, U1, then the "G", "F" and "Q" entries that fill the
		// schematic's text labels.
		ArrayList values = new ArrayList();
		values.add(new ComponentValue(this, "C1", 4, presetC1, capacitorC1));
		values.add(new ComponentValue(this, "C2", 4, presetC2, capacitorC2));
		values.add(new ComponentValue(this, "C3", 4, presetC3, capacitorC3));
		values.add(new ComponentValue(this, "C4", 4, presetC4, capacitorC4));
		values.add(new ComponentValue(this, "R1", 1, presetR1, resistorR1));
		values.add(new ComponentValue(this, "R2", 1, presetR2, resistorR2));
		values.add(new ComponentValue(this, "R3", 1, presetR3, resistorR3));
		values.add(new ComponentValue(this, "R4", 1, presetR4, resistorR4));
		values.add(new ComponentValue(this, "R5", 1, presetR5, resistorR5));
		double f = getNaturalFrequency();
		// The roots are computed once and shared by the U1 row and the F and Q entries.
		Roots polys = cubicRoots(polyS1(), polyT1(), polyU1());
		double maxFreq = gainAt(f, polys);
		String maxFreqString = UnitFormatter.formatHertz(maxFreq);
		values.add(new ComponentValue(this, "U1", 47, TheApp.getStringById(R.string.LblOA)).addRow(TheApp.getStringById(R.string.ICMinGBW), maxFreqString));
		String gainStr = formatGainInfo(f);
		values.add(new ComponentValue(this, "G", -49, gainStr));
		// In Roots, poles hold section frequencies (shown in hertz) and weights hold the Q
		// values; index 0 is the first section.
		gainStr = TheApp.formatString(R.string.FltSchCutoffFreq2, UnitFormatter.formatHertz(polys.poles[0]), UnitFormatter.formatHertz(polys.poles[1]));
		values.add(new ComponentValue(this, "F", -49, gainStr));
		gainStr = TheApp.formatString(R.string.FltSchQ2, UnitFormatter.formatNumber(polys.weights[0]), UnitFormatter.formatNumber(polys.weights[1]));
		values.add(new ComponentValue(this, "Q", -49, gainStr));
		return values;
	}

	@Override
	public final ArrayList getSecondaryItems(boolean forAcStep)
	{
		ArrayList items = new ArrayList();
		double f = getNaturalFrequency();
		Roots polys = cubicRoots(polyS1(), polyT1(), polyU1());
		// Holds the second section frequency here, then is reused for the GBW at the end.
		double maxFreq = polys.poles[1];
		String caption = TheApp.getStringById(R.string.SchGain);
		// The reference from getNaturalFrequency is shown as the gain, both as a number and in dB.
		String gainValue = TheApp.formatString(R.string.SchGain2, UnitFormatter.formatNumber(f), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(f)));
		items.add(new InfoRow(caption, gainValue));
		String cutoffFreqCaption = TheApp.formatString(R.string.FltCutF1, "1");
		String cutoffFreqValue = UnitFormatter.formatHertz(polys.poles[0]);
		items.add(new InfoRow(cutoffFreqCaption, cutoffFreqValue));
		String qCaption = TheApp.getStringById(R.string.FltQ);
		String qValue = UnitFormatter.formatNumber(polys.weights[0]);
		items.add(new InfoRow(qCaption, qValue));
		cutoffFreqCaption = TheApp.formatString(R.string.FltCutF1, "2");
		cutoffFreqValue = UnitFormatter.formatHertz(maxFreq);
		items.add(new InfoRow(cutoffFreqCaption, cutoffFreqValue));
		qCaption = TheApp.getStringById(R.string.FltQ);
		qValue = UnitFormatter.formatNumber(polys.weights[1]);
		items.add(new InfoRow(qCaption, qValue));
		String maxFreqCaption = TheApp.getStringById(R.string.FltGBW);
		// Same computation as gainAtReference, reusing the roots computed above.
		maxFreq = gainAt(f, polys);
		String maxFreqValue = UnitFormatter.formatHertz(maxFreq);
		items.add(new InfoRow(maxFreqCaption, maxFreqValue));
		return items;
	}
}
