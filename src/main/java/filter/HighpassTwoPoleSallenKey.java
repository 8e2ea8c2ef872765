/*
 * Sizes, resolves and reports a two-pole highpass op-amp stage with two equal capacitors,
 * resistors R1 and R2, and an optional R3/R4 gain divider. calculate stores the target gain, -3 dB
 * frequency and Q. computeTable then picks the divider and steps through capacitor values, sizing
 * R1 and R2 for each through setFirstCap and keeping the best match. computeResponse rounds every
 * nominal part into the *Value fields, which all response, noise, report and tuning methods read.
 * solve and analyze serve the tuning options that getNodes builds.
 */
package filter;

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
import calc2.SchematicPart;
import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;
import numeric.Complex;
import schematic.Component;
import schematic.SchematicElement;
import schematic.Junction;
import schematic.Polyline;
import schematic.TextLabel;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;

/** Two pole Sallen-Key (VCVS) highpass filter. */
final class HighpassTwoPoleSallenKey extends FilterBase implements TransferFunction, Network, Serializable
	{
	/**
	 * Target -3 dB frequency in hertz, set by calculate; computeTable scores candidates against
	 * it, and setFirstCap and analyze divide it by freqScale to get the sizing frequency.
	 */
	private double cornerFreq = 0.0;

	/**
	 * Target Q from calculate; it also selects freqScale and enters the time-constant formula.
	 */
	private double qTarget = 0.0;

	/** Desired gain. */
	private double gain = 0.0;

	/** Frequency scaling factor. */
	private double freqScale = 0.0;

	/**
	 * Nominal (chosen) part values; -1.0 until assigned. At unity gain computeTable leaves r3Nominal at -1.0,
	 * which the R3 > 0 checks treat as no gain divider.
	 */
	private double c1Nominal = -1.0;
	private double c2Nominal = -1.0;
	private double r1Nominal = -1.0;
	private double r2Nominal = -1.0;
	private double r3Nominal = -1.0;
	private double r4Nominal = -1.0;

	/**
	 * Nominals rounded to the series by computeResponse, except that solve can write R3 and R4
	 * here directly; every response formula reads these, not the nominals.
	 */
	private double c1Value = -1.0;
	private double c2Value = -1.0;
	private double r1Value = -1.0;
	private double r2Value = -1.0;
	private double r3Value = -1.0;
	private double r4Value = -1.0;

	/**
	 * Registers four inputs in the shared context; calculate reads Gain, Freq and Q back, while
	 * GainDb is registered but not read in this class.
	 */
	HighpassTwoPoleSallenKey (int scaleExp)
		{
		super (FilterTopology.HighpassTwoPoleSallenKey, scaleExp);
		AbstractMap<String, Message> context = getContext();
		context.put ("Gain", new Message (3, R.string.FltInGain, "1", 1.0, 1000.0));
		context.put ("GainDb", new Message (3, R.string.FltInGainDb, "0", 0.0, 60.0));
		context.put ("Freq", new Message (3, R.string.FltInCornerFreq, "1000", 1.0, 1e+9));
		context.put ("Q", new Message (3, R.string.FltInQ, "0.7071", 0.5, 50.0));
		}

	/** Builds the schematic drawing of the stage. */
	static ArrayList createComponents()
		{
		// The text labels G, F, Q and F3 share names with the info entries that getPrimaryItems appends,
		// so renaming one means renaming the other.
		ArrayList list = new ArrayList();
		list.add (new Component (300.0f, 175.0f, SchematicElement.OPAMP, "U1", 50.0f, -10.0f, 50.0f, -100.0f));
		list.add (new Component (75.0f, 150.0f, SchematicElement.CAPACITOR, "C1", -15.0f, -40.0f, -35.0f, -60.0f));
		list.add (new Component (150.0f, 150.0f, SchematicElement.CAPACITOR, "C2", -10.0f, -40.0f, -30.0f, -60.0f));
		list.add (new Component (200.0f, 25.0f, SchematicElement.RESISTOR_VERTICAL, "R1", -50.0f, -20.0f, -20.0f, -40.0f, 1));
		list.add (new Component (200.0f, 200.0f, SchematicElement.RESISTOR, "R2", 0.0f, 20.0f, 0.0f, -35.0f));
		list.add (new Component (250.0f, 25.0f, SchematicElement.RESISTOR_VERTICAL, "R3", 20.0f, -20.0f, 20.0f, -40.0f));
		list.add (new Component (375.0f, 50.0f, SchematicElement.RESISTOR, "R4", 0.0f, -35.0f, 0.0f, -55.0f));
		list.add (new Component (200.0f, -50.0f, SchematicElement.GROUND));
		list.add (new Component (250.0f, -50.0f, SchematicElement.GROUND));
		list.add (new Polyline (new float [] { 0.0f, 50.0f }, new float [] { 150.0f, 150.0f }));
		list.add (new Polyline (new float [] { 125.0f, 125.0f, 175.0f }, new float [] { 150.0f, 200.0f, 200.0f }));
		list.add (new Polyline (new float [] { 200.0f, 200.0f, 275.0f }, new float [] { 50.0f, 150.0f, 150.0f }));
		list.add (new Polyline (new float [] { 250.0f, 250.0f, 350.0f }, new float [] { 100.0f, 50.0f, 50.0f }));
		list.add (new Polyline (new float [] { 275.0f, 450.0f, 450.0f }, new float [] { 200.0f, 200.0f, 50.0f }));
		list.add (new Polyline (new float [] { 450.0f, 500.0f }, new float [] { 150.0f, 150.0f }));
		list.add (new Junction (125.0f, 150.0f));
		list.add (new Junction (200.0f, 150.0f));
		list.add (new Junction (250.0f, 50.0f));
		list.add (new Junction (450.0f, 150.0f));
		list.add (new Junction (450.0f, 125.0f));
		list.add (new TextLabel ("G", 100.0f, -125.0f));
		list.add (new TextLabel ("F", 100.0f, -150.0f));
		list.add (new TextLabel ("Q", 100.0f, -175.0f));
		list.add (new TextLabel ("F3", 100.0f, -200.0f));
		return list;
		}

	/** Returns the minimum gain bandwidth product required from the op-amp. */
	private double minGainBandwidth()
		{
		// Same figure that getPrimaryItems shows on the U1 line.
		return FilterBase.scaledGain (getNaturalFrequency(), getQFactor(), qFactor());
		}

	/** Returns the quality factor, or zero if the stage is unstable. */
	private double qFactor()
		{
		// Q = √(R1R2C1C2) / denominatorTerm. With C1 = C2 = 150 nF, R1 = 1500.5 Ω, R2 = 750.3 Ω
		// and no divider this is 159.2 µs / 225.1 µs ≈ 0.707.
		double denominator = denominatorTerm();
		// A non-positive denominator means the gain term outweighs the passive damping; 0 is
		// returned as the unstable marker that getSecondaryItems tests for.
		if (denominator <= 0.0)
			{
			return 0.0;
			}
		return Math.sqrt (rcProduct()) / denominator;
		}

	private double denominatorTerm()
		{
		// R2(C1 + C2), less (R4/R3)·R1·C2 when R3 is positive. With equal capacitors and R4 = R3
		// this becomes C(2R2 − R1), so the stage turns unstable once R1 reaches 2R2.
		double value = r2Value * (c1Value + c2Value);
		if (r3Value > 0.0)
			{
			value -= r4Value / r3Value * r1Value * c2Value;
			}
		return value;
		}

	/**
	 * Returns the product of all resistances and capacitances.
	 * @return R1 * R2 * C1 * C2
	 */
	private double rcProduct()
		{
		// Its square root is the time constant behind getQFactor; the same product is recomputed
		// inline as lambda in the response, transfer, noise and magnitude methods.
		return r1Value * r2Value * c1Value * c2Value;
		}

	@Override
	public final void solve (int metricId, String [] values, double [] resistance, double [] capacitance, double [] inductance) throws AnalysisException
		{
		// The gain option writes R3 and R4 from values[0] and values[1]. The Q/F option writes C1
		// from values[0] and re-sizes the resistors. Any other id changes nothing. Parse failures
		// are rethrown as AnalysisException with the parser's message.
		if (metricId != R.string.TuneLblGain)
			{
			if (metricId == R.string.TuneLblQF)
				{
				try
					{
					setFirstCap ("C1", UnitFormatter.parseValue (values [0]), resistance, capacitance, inductance);
					}
				catch (NumberFormatException exception)
					{
					throw new AnalysisException (exception.getMessage());
					}
				}
			}
		else
			{
			try
				{
				// The typed values become both nominal and resolved, unrounded; the next
				// computeResponse rounds them to the series.
				r3Value = r3Nominal = UnitFormatter.parseValue (values [0]);
				r4Value = r4Nominal = UnitFormatter.parseValue (values [1]);
				}
			catch (NumberFormatException exception)
				{
				throw new AnalysisException (exception.getMessage());
				}
			}
		}

	@Override
	final double getQFactor()
		{
		// Returns 1/(2π√(R1R2C1C2)) in hertz, the value other methods use as the natural
		// frequency; for the 150 nF example that is 1/(2π·159.2 µs) ≈ 1000 Hz.
		return 1.0 / (Math.sqrt (rcProduct()) * 2.0 * Math.PI);
		}

	@Override
	final double getNaturalFrequency()
		{
		// Returns the passband gain 1 + R4/R3, or 1 when R3 is not positive; R3 = 10 kΩ and R4 =
		// 22 kΩ give 3.2.
		return (r3Value > 0.0) ? 1.0 + r4Value / r3Value : 1.0;
		}

	/**
	 * Sizes the gain divider and the equal capacitors with their resistors, and resolves them.
	 */
	@Override
	public final void computeTable (double [] resistance, double [] capacitance, double [] inductance)
		{
		// Unity gain has no divider (R3 = -1, R4 = 0); above it R4 = (gain - 1) R3.
		r3Nominal = -1.0;
		r4Nominal = 0.0;
		if (gain > 1.0)
			{
			// The first candidate is used, with its baseValue as R3 and its exactValue as R4.
			SchematicPart part = (SchematicPart) CircuitComponent.findTransferCandidates (this, 1e+3, resistance).get (0);
			r3Nominal = part.baseValue;
			r4Nominal = part.exactValue;
			}
		// qFactor inside the capacitor loop reads r3Value and r4Value, so the divider has to be
		// settled before the search.
		r3Value = Solver.roundToSeries (r3Nominal, resistance);
		r4Value = Solver.roundToSeries (r4Nominal, resistance);
		// Equal capacitors step through one decade; the one whose resolved parts come closest to
		// the -3 dB frequency and Q is kept. At 1 kHz, Q 0.7071 and unity gain this gives 150 nF
		// with R1 = 1.5 kΩ and R2 = 750.3 Ω.
		double bestCap = 0.0;
		double bestError = Double.MAX_VALUE;
		// The do-while tries at least one capacitor, starting from the default step for the target
		// frequency.
		Solver.FreqIterator it = Solver.iterate (CircuitComponent.defaultStep (cornerFreq), capacitance);
		do
			{
			double capacitor = it.next();
			setFirstCap ("C1", capacitor, resistance, capacitance, inductance);
			double quality = qFactor();
			// Sum of the relative errors of the -3 dB frequency and of Q; 1020 Hz against 1000 Hz
			// with Q 0.69 against 0.7071 scores 0.02 + 0.024 = 0.044. A non-positive Q scores
			// Double.MAX_VALUE.
			double error = (quality > 0.0) ? Math.abs (getQFactor() / halfPowerFactor (quality) / cornerFreq - 1.0) + Math.abs (quality / qTarget - 1.0) : Double.MAX_VALUE;
			// The strict comparison keeps the earlier of two equal scores; if every candidate is
			// unstable, bestCap stays 0.0.
			if (error < bestError)
				{
				bestError = error;
				bestCap = capacitor;
				}
			} while (it.hasNext());
		// The loop leaves the last tried capacitor's parts in the fields, so the winner is applied
		// again.
		setFirstCap ("C1", bestCap, resistance, capacitance, inductance);
		}

	@Override
	public final void computeResponse (double [] resistance, double [] capacitance, double [] inductance)
		{
		// Every formula reads the *Value fields, so this must run after any nominal changes;
		// setFirstCap calls it for that reason.
		c1Value = Solver.roundToSeries (c1Nominal, capacitance);
		c2Value = Solver.roundToSeries (c2Nominal, capacitance);
		r1Value = Solver.roundToSeries (r1Nominal, resistance);
		r2Value = Solver.roundToSeries (r2Nominal, resistance);
		r3Value = Solver.roundToSeries (r3Nominal, resistance);
		r4Value = Solver.roundToSeries (r4Nominal, resistance);
		}

	@Override
	public final void calculate (DataMap context) throws AnalysisException
		{
		// At a gain of 1 getNodes offers only the Q/F tuning option.
		gain = context.getDouble ("Gain");
		cornerFreq = context.getDouble ("Freq");
		qTarget = context.getDouble ("Q");
		freqScale = FreqScale.factor (qTarget);
		}

	@Override
	public final double [] frequencyResponse (double [] frequency)
		{
		// omegaScale holds the gain from getNaturalFrequency. Each frequency f becomes ω = 2πf,
		// and the magnitude of the complex quotient divided by C1 is the sample, giving one entry
		// per input frequency and an empty array for empty input.
		double omegaScale = getNaturalFrequency();
		double denominatorTerm = denominatorTerm();
		double lambda = r1Value * r2Value * c1Value * c2Value;
		// −C2(R2 − R1(K − 1)) with K the gain; at unity gain this is −C2·R2.
		double reNumerator = -c2Value * (r2Value - r1Value * (omegaScale - 1.0));
		double [] result = new double [frequency.length];
		for (int index = 0, length = result.length; index < length; ++index)
			{
			double omega = 2.0 * Math.PI * frequency [index];
			double omegaSquared = omega * omega;
			Complex numerator = new Complex (1.0 - lambda * omegaSquared, denominatorTerm * omega);
			Complex value = numerator.divide (reNumerator * omegaSquared, omega);
			result [index] = value.magnitude() / c1Value;
			}
		return result;
		}

	@Override
	public final Complex [] getTransfer (int magnitudeIndex, double [] frequency)
		{
		// The index argument is not used; the helper receives the gain, the RC product and the
		// denominator term.
		double omegaScale = getNaturalFrequency();
		double denominatorTerm = denominatorTerm();
		double lambda = r1Value * r2Value * c1Value * c2Value;
		return delayComplexSamples (frequency, omegaScale, lambda, denominatorTerm);
		}

	@Override
	public final double getDeviation (double responseValue, double resistorValue)
		{
		// With the first argument as R4 and the second as R3, this is the relative error of 1 +
		// R4/R3 against the gain: at gain 2 with R3 = 10 kΩ and R4 = 11 kΩ it is (1.1 + 1 − 2)/2 =
		// 0.05.
		return (responseValue / resistorValue + 1.0 - gain) / gain;
		}

	@Override
	public final double evaluate (double responseValue)
		{
		// Returns (gain − 1)·x, which is the R4 that pairs with R3 = x for the target gain; gain 3
		// and 10 kΩ give 20 kΩ.
		return (gain - 1.0) * responseValue;
		}

	@Override
	public final ScalableValue [] getNoise (int magnitudeIndex, double innerNoise, double outerNoise, int resistorIndex)
		{
		// The index argument is not used; both noise levels and resistorIndex pass through with
		// the gain, RC product and denominator term.
		double omegaScale = getNaturalFrequency();
		double denominatorTerm = denominatorTerm();
		double lambda = r1Value * r2Value * c1Value * c2Value;
		return criticalStepSamples (innerNoise, outerNoise, resistorIndex, omegaScale, lambda, denominatorTerm);
		}

	@Override
	public final double [] getMagnitude (int magnitudeIndex, double [] frequency)
		{
		// Unlike getTransfer and getNoise, the gain is not passed to this helper.
		double denominatorTerm = denominatorTerm();
		double lambda = r1Value * r2Value * c1Value * c2Value;
		return sinePhaseMagnitudes (frequency, lambda, denominatorTerm);
		}

	@Override
	public final float [][] getCurve()
		{
		return new float [][] { { 1.0f, 1.0f }, { 1.0f }, { 1.0f } };
		}

	@Override
	public final ArrayList getDisplayItems (boolean display)
		{
		// A fresh drawing is built on each call, and the flag is ignored.
		return createComponents();
		}

	@Override
	public final ComponentValue findNode (String name, boolean display)
		{
		// Any other name, including the text labels G, F, Q and F3, returns null.
		switch (name)
			{
			case "C1":
				return new ComponentValue (this, name, 4, c1Nominal, c1Value);
			case "C2":
				return new ComponentValue (this, name, 4, c2Nominal, c2Value);
			case "R1":
				return new ComponentValue (this, name, 1, r1Nominal, r1Value);
			case "R2":
				return new ComponentValue (this, name, 1, r2Nominal, r2Value);
			case "R3":
				return new ComponentValue (this, name, 1, r3Nominal, r3Value);
			case "R4":
				return new ComponentValue (this, name, 1, r4Nominal, r4Value);
			case "U1":
				return new ComponentValue (this, name, 47, TheApp.getStringById (R.string.LblOA))
					.addRow (TheApp.getStringById (R.string.ICMinGBW), UnitFormatter.formatHertz (minGainBandwidth()));
			default:
				return null;
			}
		}

	@Override
	public final ArrayList getPrimaryItems (boolean display)
		{
		ArrayList list = new ArrayList();
		list.add (new ComponentValue (this, "C1", 4, c1Nominal, c1Value));
		list.add (new ComponentValue (this, "C2", 4, c2Nominal, c2Value));
		list.add (new ComponentValue (this, "R1", 1, r1Nominal, r1Value));
		list.add (new ComponentValue (this, "R2", 1, r2Nominal, r2Value));
		list.add (new ComponentValue (this, "R3", 1, r3Nominal, r3Value));
		list.add (new ComponentValue (this, "R4", 1, r4Nominal, r4Value));
		// Computed once and shared by the U1 row and the four info entries: omega0 is the gain,
		// omegaC the natural frequency in hertz and forward the Q, which is 0 when the stage is
		// unstable.
		double omega0 = getNaturalFrequency();
		double omegaC = getQFactor();
		double forward = qFactor();
		list.add (new ComponentValue (this, "U1", 47, TheApp.getStringById (R.string.LblOA))
			.addRow (TheApp.getStringById (R.string.ICMinGBW), UnitFormatter.formatHertz (scaledGain (omega0, omegaC, forward))));
		list.add (new ComponentValue (this, "G", -49, formatGainInfo (omega0)));
		list.add (new ComponentValue (this, "F", -49, formatCutoffFreq (omegaC)));
		list.add (new ComponentValue (this, "Q", -49, formatQ (forward)));
		list.add (new ComponentValue (this, "F3", -49, formatLowerFreq3dB (omegaC, forward)));
		return list;
		}

	@Override
	public final ArrayList getSecondaryItems (boolean advanced)
		{
		ArrayList list = new ArrayList();
		double omegaScale = getNaturalFrequency();
		double omegaC = getQFactor();
		double forward = qFactor();

		String key = TheApp.getStringById (R.string.SchGain);
		// Shows the gain both as a ratio and in decibels; a gain of 2 shows as 2 and about 6.02
		// dB.
		String value = TheApp.formatString (R.string.SchGain2, UnitFormatter.formatNumber (omegaScale), UnitFormatter.formatDb (UnitFormatter.ratioToDb20 (omegaScale)));
		list.add (new InfoRow (key, value));

		key = TheApp.getStringById (R.string.FltCutoffFreq);
		value = UnitFormatter.formatHertz (omegaC);
		list.add (new InfoRow (key, value));

		// qFactor returns 0 to mark instability, and in that case a single unstable row replaces
		// the -3 dB, Q, peaking and bandwidth rows.
		if (forward > 0.0)
			{
			double factor = halfPowerFactor (forward);
			key = TheApp.getStringById (R.string.FltFreq3dB);
			// Natural frequency divided by halfPowerFactor(Q), the same -3 dB figure that
			// computeTable scores.
			value = UnitFormatter.formatHertz (omegaC / factor);
			list.add (new InfoRow (key, value));

			key = TheApp.getStringById (R.string.FltQ);
			value = UnitFormatter.formatNumber (forward);
			list.add (new InfoRow (key, value));

			// Peaking rows appear only above INV_SQRT2.
			if (forward > INV_SQRT2)
				{
				double beta = dampingToQ (forward);
				key = TheApp.getStringById (R.string.FltBeta);
				value = TheApp.formatString (R.string.SchVal2, UnitFormatter.formatNumber (beta), UnitFormatter.formatDb (UnitFormatter.ratioToDb20 (beta)));
				list.add (new InfoRow (key, value));

				// Multiplying by the passband gain turns the peaking ratio into the overall peak
				// gain.
				beta *= omegaScale;
				key = TheApp.getStringById (R.string.FltGainBeta);
				value = TheApp.formatString (R.string.SchGain2, UnitFormatter.formatNumber (beta), UnitFormatter.formatDb (UnitFormatter.ratioToDb20 (beta)));
				list.add (new InfoRow (key, value));

				key = TheApp.getStringById (R.string.FltPeakFreq);
				value = UnitFormatter.formatHertz (omegaC / qFromPeak (forward));
				list.add (new InfoRow (key, value));
				}
			key = TheApp.getStringById (R.string.FltGBW);
			value = UnitFormatter.formatHertz (HighpassTwoPoleSallenKey.scaledGain (omegaScale, omegaC, forward));
			list.add (new InfoRow (key, value));
			}
		else
			{
			key = TheApp.getStringById (R.string.FltFreq3dB);
			value = TheApp.getStringById (R.string.SchUnstable);
			list.add (new InfoRow (key, value));
			}
		return list;
		}

	@Override
	public final TuneOption [] getNodes()
		{
		// The Q/F option is always built; when the target gain exceeds 1, the gain option is
		// placed before it. The header arrays name the columns of the rows that analyze emits.
		String headline = TheApp.getStringById (R.string.TuneLblQF);
		String caption = TheApp.formatString (R.string.TuneTgtQF3db2, UnitFormatter.formatNumber (qTarget), UnitFormatter.formatHertz (cornerFreq));
		String value = UnitFormatter.formatFarads (c1Value);
		TuneOption qF = new TuneOption (R.string.TuneLblQF, headline, caption, "C1", value, CapacitanceUnit.values(),
			new String [] { "C1", TheApp.getStringById (R.string.TuneHdrQ), TheApp.getStringById (R.string.TuneHdrF3db) });
		TuneOption [] result;
		if (gain > 1.0)
			{
			headline = TheApp.getStringById (R.string.TuneLblGain);
			caption = TheApp.formatString (R.string.TuneTgtGain2, UnitFormatter.formatNumber (gain), UnitFormatter.formatDb (UnitFormatter.ratioToDb20 (gain)));
			value = UnitFormatter.formatResistance (r3Value);
			TuneOption gainDivision = new TuneOption (R.string.TuneLblGain, headline, caption, "R3", value, ResistanceUnit.values(),
				new String [] { "R3", "R4", TheApp.getStringById (R.string.TuneHdrDev) });
			result = new TuneOption [] { gainDivision, qF };
			}
		else
			{
			// just Q / F -3 dB
			result = new TuneOption [] { qF };
			}
		return result;
		}

	@Override
	public final void analyze (int metricId, double magnitude, double [] resistance, double [] capacitance, double [] inductance, Network.Listener listener)
		{
		// Any other metric id produces no rows.
		switch (metricId)
			{
			case R.string.TuneLblGain:
				// Rows span candidates from magnitude to ten times magnitude, formatted as
				// resistances.
				CircuitComponent.addTransferRows (listener, this, magnitude, 10.0 * magnitude, UnitFormatter::formatResistance, resistance);
				break;

			case R.string.TuneLblQF:
				// ω and the time constant match setFirstCap, so each row previews what choosing
				// that capacitor would give.
				double omega = 2.0 * Math.PI * cornerFreq / freqScale;
				double q = qTarget;
				// resistor-capacitor product giving the target Q with equal capacitors
				double timeConstant = 1.0 / (4.0 * q * omega) * (Math.sqrt ((gain - 1.0) * 8.0 * q * q + 1.0) + 1.0);
				double omegaSquared = omega * omega;
				// Uses the currently resolved divider rather than the target gain, so the rows
				// reflect the R3/R4 pair actually fitted.
				double gainRatio = r4Value / r3Value;

				Solver.FreqIterator it = Solver.iterate (magnitude, capacitance);
				do
					{
					double capacitor = it.next();
					double resistor = timeConstant / capacitor;
					double r1 = Solver.roundToSeries (1.0 / (omegaSquared * capacitor * capacitor * resistor), resistance);
					double r2 = Solver.roundToSeries (resistor, resistance);
					double cornerFrequency = 1.0 / (Math.sqrt (r1 * r2 * capacitor * capacitor) * 2.0 * Math.PI);
					double inverse = 1.0 / capacitor;
					// 2/(C·R1) − (R4/R3)/(C·R2) equals denominatorTerm divided by R1R2C², so the
					// quality matches qFactor; a non-positive damping leaves quality at 0.
					double damping = (inverse + inverse) / r1;
					double quality = 0.0;
					if (gainRatio > 0.0)
						{
						damping -= 1.0 / (capacitor * r2) * gainRatio;
						}
					if (!(damping <= 0.0))
						{
						quality = Math.sqrt (1.0 / (capacitor * capacitor * r1 * r2)) / damping;
						}
					String [] row = new String []
					{
					UnitFormatter.formatFarads (capacitor),
					UnitFormatter.formatNumber (quality),
					UnitFormatter.formatHertz (cornerFrequency / halfPowerFactor (quality)),
					};
					listener.onResult (row);
					} while (it.hasNext() && listener.isDone());
				break;
			}
		}

	public final void setFirstCap (String key, double value, double [] resistance, double [] capacitance, double [] inductance)
		{
		// The named capacitor (C1, from the Q/F option) and its equal partner C2 take the value;
		// R2 = τ/C and R1 = 1/(ω² C² R2) follow as in the Q/F rows of analyze, then all resolve.
		double omega = 2.0 * Math.PI * cornerFreq / freqScale;
		// At unity gain τ = 1/(2qω); with ω = 6283 rad/s, q = 0.7071 and C = 100 nF, τ ≈ 112.5 µs,
		// giving R2 ≈ 1125 Ω and R1 ≈ 2251 Ω.
		double timeConstant = 1.0 / (4.0 * qTarget * omega) * (Math.sqrt ((gain - 1.0) * 8.0 * qTarget * qTarget + 1.0) + 1.0);
		c1Nominal = c2Nominal = value;
		r2Nominal = timeConstant / value;
		r1Nominal = 1.0 / (omega * omega * value * value * r2Nominal);
		computeResponse (resistance, capacitance, inductance);
		}
	}
