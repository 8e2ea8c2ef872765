/*
 * Sizes resistors R1 to R3 and capacitors C1 and C2 for a target gain, corner frequency and Q,
 * snaps them to supplied component tables, and reports the response the snapped parts give.
 * calculate must run first, because it stores the targets that every later step reads.
 * computeTable then picks the parts, either by searching R1 over the resistor table or, when a
 * capacitance C is given, by closed-form formulas. solve, analyze and setComponentValue let the
 * user retune through the options from getNodes. The display and response methods only read back
 * the shared nominal and actual fields.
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

import schematic.Component;
import schematic.Junction;
import schematic.Polyline;
import schematic.SchematicElement;
import schematic.TextLabel;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;

public final class SallenKeyFilter extends FilterBase implements Network, Serializable
{
	/**
	 * qCorrection depends only on the target Q; every search multiplies the angular frequency by
	 * it.
	 */
	private double centerFrequency, qCorrection;
	/**
	 * openLoopGain holds the Z input, or -1 when Z is absent. It is shown as RL and used as the
	 * divisor of the 2·R2·R3/Z term, which is skipped whenever the value is not positive.
	 */
	private double targetQ, targetGain, openLoopGain;
	private boolean tuningLocked;
	/**
	 * Nominal values are the computed ideals before table rounding; -1 marks a value not yet
	 * computed.
	 */
	private double nominalR1, nominalR2, nominalR3;
	private double nominalC1, nominalC2;
	/**
	 * Actual values are the table-rounded parts that every response and display method uses.
	 */
	private double r1, r2, r3;
	private double c1, c2;


// Constructor.

	public SallenKeyFilter(Enum type, int fbNode)
	{
		super(type, fbNode);
		centerFrequency = qCorrection = targetQ = targetGain = 0.0d;
		openLoopGain = -1.0d;
		tuningLocked = false;
		nominalR1 = nominalR2 = nominalR3 = -1.0d;
		nominalC1 = nominalC2 = -1.0d;
		r1 = r2 = r3 = -1.0d;
		c1 = c2 = -1.0d;
		// Registers the input entries by key; calculate reads Gain, Freq, Q, C and Z back by these
		// same keys.
		AbstractMap params = getContext();
		params.put("Gain",
			new Message(3, R.string.FltInGain, "1", 0.001d, 1000.0d));
		params.put("GainDb",
			new Message(3, R.string.FltInGainDb, "0", -60.0d, 60.0d));
		params.put("Freq",
			new Message(3, R.string.FltInCornerFreq, "1000", 1.0d, 1E09d));
		params.put("Q",
			new Message(3, R.string.FltInQ, "0.7071", 0.5d, 50.0d));
		params.put("C",
			new Message(3, R.string.DrvInCap, "", 0.001d, 1E07d));
		params.put("Z",
			new Message(3, R.string.FltInLoad, "", 1.0d, 1E06d));
	}


// Local helper methods.

	private double searchTuning(double cornerOmega, double[] resList, double[] capList)
	{
		// freqK and cornerSq make C1 = 1/(Q·ω·R23) and C2 = 1/(ω²·2·R2·R3·C1). Example with ω =
		// 1000, Q = 0.5, R2 = R3 = 1000 and no Z: R23 = 2000, C1 = 1 µF, C2 = 0.5 µF, and the Q
		// computed below comes out as exactly 0.5.
		double freqK = 1.0d/(targetQ * cornerOmega);
		double cornerSq = 1.0d/(cornerOmega * cornerOmega);
		// R3 is tried from near R2/10 down to R2/200. The loop is a do-while, so it runs at least
		// once even if the first value is already below the floor.
		double lowerR3 = r2/200.0d;
		Solver.FreqIterator iter = Solver.iterate(r2/10.0d, resList);

		double minError = Double.MAX_VALUE;
		double targetR3;
		do
		{
			// Step R3 down through the table.

			targetR3 = iter.previous();

			// Compute value of C1 to get target Q.

			double targetR23 = targetR3 + r2;
			if (openLoopGain > 0.0d)
				targetR23 += (targetR3 + targetR3) * r2 / openLoopGain;
			double targetC1 = freqK/targetR23;

			// Compute value of C2 using computed C1 and target corner frequency.

			double targetC2 = cornerSq/(r2 * targetR3 * (targetC1 + targetC1));

			// Snap to nearest table values and compute actual Q.

			double actualC1 = Solver.roundToSeries(targetC1, capList);
			double actualC2 = Solver.roundToSeries(targetC2, capList);
			double rootProduct = Math.sqrt(r2 * targetR3 * (actualC2 + actualC2) * actualC1);
			double actualQ = rootProduct/(targetR23 * actualC1);

			// Compute sum of relative errors for -3 dB frequency and Q.

			double fError = Math.abs(1.0d/(rootProduct * 6.283185307179586) * halfPowerFactor(actualQ)/centerFrequency - 1.0d);
			double qError = Math.abs(actualQ/targetQ - 1.0d);
			double error = fError + qError;

			// Preserve the best answer only.

			if (error <= minError)
			{
				nominalC1 = targetC1;
				nominalC2 = targetC2;
				c1 = actualC1;
				c2 = actualC2;
				nominalR3 = targetR3;
				r3 = targetR3;
				minError = error;
			}
		} while (targetR3 > lowerR3);
		return minError;
	}


// Generate schematic for circuit.

	public static ArrayList buildSchematic()
	{
		// The circuit is drawn mirrored about y = 0, and every part except U1, RL and C2 appears
		// twice under one label. The text labels G, F, Q and F3 are filled by the rows of the same
		// names in getPrimaryItems.
		ArrayList display = new ArrayList();
		display.add(new Component(200.0f, 50.0f, SchematicElement.DIFF_AMP, "U1", 40.0f, -15.0f, 40.0f, -105.0f));
		display.add(new Component(75.0f, 150.0f, SchematicElement.RESISTOR, "R1", 0.0f, 20.0f, 0.0f, -35.0f));
		display.add(new Component(75.0f, -150.0f, SchematicElement.RESISTOR, "R1", 0.0f, 20.0f, 0.0f, -35.0f));
		display.add(new Component(325.0f, 150.0f, SchematicElement.RESISTOR, "R2", 0.0f, 20.0f, 0.0f, -35.0f));
		display.add(new Component(325.0f, -150.0f, SchematicElement.RESISTOR, "R2", 0.0f, 20.0f, 0.0f, -35.0f));
		display.add(new Component(325.0f, 75.0f, SchematicElement.RESISTOR, "R3", 0.0f, 20.0f, 0.0f, -35.0f));
		display.add(new Component(325.0f, -75.0f, SchematicElement.RESISTOR, "R3", 0.0f, 20.0f, 0.0f, -35.0f));
		display.add(new Component(450.0f, 25.0f, SchematicElement.RESISTOR_VERTICAL, "RL", 20.0f, -20.0f, 20.0f, -40.0f));
		display.add(new Component(300.0f, 125.0f, SchematicElement.CAPACITOR_VERTICAL, "C1", -60.0f, -20.0f, -50.0f, -40.0f, 2));
		display.add(new Component(300.0f, -100.0f, SchematicElement.CAPACITOR_VERTICAL, "C1", -60.0f, -20.0f, -50.0f, -40.0f, 2));
		display.add(new Component(400.0f, 0.0f, SchematicElement.CAPACITOR_VERTICAL, "C2", -60.0f, 20.0f, -50.0f, 0.0f, 2));
		display.add(new Polyline(new float[] { 0.0f, 50.0f }, new float[] { 150.0f, 150.0f }));
		display.add(new Polyline(new float[] { 0.0f, 50.0f }, new float[] { -150.0f, -150.0f }));
		display.add(new Polyline(new float[] { 150.0f, 150.0f, 300.0f }, new float[] { 25.0f, 150.0f, 150.0f }));
		display.add(new Polyline(new float[] { 150.0f, 150.0f, 300.0f }, new float[] { -25.0f, -150.0f, -150.0f }));
		display.add(new Polyline(new float[] { 300.0f, 300.0f }, new float[] { 25.0f, 75.0f }));
		display.add(new Polyline(new float[] { 300.0f, 300.0f }, new float[] { -25.0f, -75.0f }));
		display.add(new Polyline(new float[] { 400.0f, 400.0f, 450.0f, 450.0f }, new float[] { 25.0f, 150.0f, 150.0f, 50.0f }));
		display.add(new Polyline(new float[] { 400.0f, 400.0f, 450.0f, 450.0f }, new float[] { -50.0f, -150.0f, -150.0f, -50.0f }));
		display.add(new Junction(150.0f, 150.0f));
		display.add(new Junction(150.0f, -150.0f));
		display.add(new Junction(300.0f, 150.0f));
		display.add(new Junction(300.0f, -150.0f));
		display.add(new Junction(300.0f, 75.0f));
		display.add(new Junction(300.0f, -75.0f));
		display.add(new Junction(400.0f, 75.0f));
		display.add(new Junction(400.0f, -75.0f));
		display.add(new Junction(400.0f, 150.0f));
		display.add(new Junction(400.0f, -150.0f));
		display.add(new TextLabel("G", 75.0f, -225.0f));
		display.add(new TextLabel("F", 75.0f, -250.0f));
		display.add(new TextLabel("Q", 75.0f, -275.0f));
		display.add(new TextLabel("F3", 75.0f, -300.0f));
		return display;
	}


// Subclass override methods.

	private double rcProduct() { return r2 * r3 * c1 * (c2 + c2); }

	/**
	 * Returns C1·(R2 + R3 + 2·R2·R3/Z), the damping term. With R2 = R3 = 1 kΩ, C1 = 1 µF and no Z
	 * it gives 2 ms.
	 */
	private double rSum()
	{
		double r23 = r2 + r3;
		if (openLoopGain > 0.0d)
			r23 += (r2 + r2) * r3 / openLoopGain;
		return c1 * r23;
	}

	/**
	 * Despite its name, this returns a frequency in Hz, 1/(2π·sqrt(rcProduct)). For the example
	 * parts, sqrt(1e-6) = 1 ms gives about 159.15 Hz; the display methods use it as the cutoff
	 * frequency.
	 */
	@Override final double getQFactor() { return 1.0d/(Math.sqrt(rcProduct()) * 6.283185307179586); }

	/**
	 * Returns the ratio R2/R1, which the display methods treat as the gain and which transfer and
	 * noise receive negated.
	 */
	@Override final double getNaturalFrequency() { return r2/r1; }

	/**
	 * Returns the actual Q, sqrt(rcProduct)/rSum: 1 ms / 2 ms = 0.5 for the example parts.
	 */
	private double qFactor() { return Math.sqrt(rcProduct())/rSum(); }

	private double gainBandwidth() { return scaledGain(getNaturalFrequency(), getQFactor(), qFactor()); }


// Implementation of Network methods.

	@Override public double[] getMagnitude(int pins, double[] frequencies)
	{ return sinePhaseMagnitudes(frequencies, rcProduct(), rSum()); }

	@Override public float[][] getCurve() { return new float[][]{ { 1.0f, 1.0f }, { 1.0f }, { 1.0f }, { 1.0f, 1.0f } }; }

	@Override public Complex[] getTransfer(int pins, double[] frequencies)
	{ return shiftedComplexSamples(frequencies, -getNaturalFrequency(), rcProduct(), rSum()); }

	@Override public ScalableValue[] getNoise(int pins, double minFrequency, double usStep, int steps)
	{ return criticalHighStepSamples(minFrequency, usStep, steps, -getNaturalFrequency(), rcProduct(), rSum()); }

	@Override public double[] frequencyResponse(double[] frequencies)
	{
		// Input resistance is the same at every frequency.

		double rIn = r1 + r1;
		double[] values = new double[frequencies.length];
		for (int i = 0; i < values.length; i++)
			values[i] = rIn;
		return values;
	}

	@Override public void calculate(DataMap dataValues) throws AnalysisException
	{
		targetGain = dataValues.getDouble("Gain");
		centerFrequency = dataValues.getDouble("Freq");
		// With no Z, the -1 makes every >0 check skip the 2·R2·R3/Z term.
		openLoopGain = dataValues.getDoubleOr("Z", -1.0d);
		targetQ = dataValues.getDouble("Q");
		qCorrection = FreqScale.factor(targetQ);

		// A load capacitance C (in nF) is C2 and locks it; without it C2 is reset.

		nominalC2 = dataValues.getDoubleOr("C", -1.0d);
		tuningLocked = nominalC2 > 0.0d;
		// C is taken in nF, so an input of 100 becomes 1e-7 F. Without C, c2 stays -1 until
		// computeTable assigns it.
		nominalC2 = c2 = tuningLocked ? nominalC2 * 1e-9 : -1.0d;
	}

	@Override public void solve(int buttonTextId, String[] values, double[] rList, double[] cList, double[] lList)
		throws AnalysisException
	{
		if (buttonTextId == R.string.TuneLblGain)
		{
			try
			{
				// The gain option's first two values are R1 and R2. The search then re-derives R3,
				// C1 and C2 for them, and its error result is discarded.
				r1 = nominalR1 = UnitFormatter.parseValue(values[0]);
				r2 = nominalR2 = UnitFormatter.parseValue(values[1]);
				searchTuning(centerFrequency * 6.283185307179586 * qCorrection, rList, cList);
			}
			catch (NumberFormatException e)
			{
				// A malformed number is rethrown with the same message. Button ids other than the
				// two shown do nothing.
				throw new AnalysisException(e.getMessage());
			}
		}
		else if (buttonTextId == R.string.TuneLblQF)
		{
			try
			{
				setComponentValue("R3", UnitFormatter.parseValue(values[0]), rList, cList, lList);
			}
			catch (NumberFormatException e)
			{
				throw new AnalysisException(e.getMessage());
			}
		}
	}

	@Override public void analyze(int buttonTextId, double startVal, double[] rList, double[] cList, double[] lList, Listener listener)
	{
		switch (buttonTextId)
		{
			case R.string.TuneLblGain:
			{
				// Gain rows span the decade from startVal to ten times startVal, using the
				// resistor table.
				addRatioRows(listener, targetGain, startVal, 10.0d * startVal, UnitFormatter::formatResistance, rList);
			} break;

			case R.string.TuneLblQF:
			{
				// Unlike the search in solve, this angular frequency is scaled by
				// qCorrection.
				double freqOmega = centerFrequency * 6.283185307179586 * qCorrection;
				double freqK = 1.0d/(targetQ * freqOmega);
				double freqSq = 1.0d/(freqOmega * freqOmega);
				Solver.FreqIterator iter = Solver.iterate(startVal, rList);
				// r22 is 2·R2, shared by the C2 formula and the product under the square root.
				double r22 = r2 + r2;
				do
				{
					// Compute C1 for current R3, then compute C2 for Q and freq.

					double testR3 = iter.next();
					double rsum = r2 + testR3;
					if (openLoopGain > 0.0d)
						rsum += testR3 * r22 / openLoopGain;
					double testC1 = freqK/rsum;
					double testC2 = freqSq/(r22 * testR3 * testC1);

					// Snap test values to table and compute Q and frequency for the row.

					double actualC1 = Solver.roundToSeries(testC1, cList);
					double actualC2 = Solver.roundToSeries(testC2, cList);
					double omega = Math.sqrt(r22 * testR3 * actualC2 * actualC1);
					double q = omega/(rsum * actualC1);
					double f = 1.0d/(Math.sqrt(r22 * testR3 * actualC1 * actualC2) * 6.283185307179586);

					// Add table row.

					listener.onResult(new String[]
						{
							UnitFormatter.formatResistance(testR3),
							UnitFormatter.formatNumber(q),
							UnitFormatter.formatHertz(f * halfPowerFactor(q))
						});
				} while (iter.hasNext() && listener.isDone());
			} break;
		}
	}

	@Override public TuneOption[] getNodes()
	{
		// Return no options if nodes are locked.

		if (tuningLocked)
			return null;

		// Assemble user options for gain and Q.

		ResistanceUnit[] units = ResistanceUnit.values();
		TuneOption gainOpt = new TuneOption(R.string.TuneLblGain, TheApp.getStringById(R.string.TuneLblGain),
			TheApp.formatString(R.string.TuneTgtGain2, UnitFormatter.formatNumber(targetGain),
				UnitFormatter.formatDb(UnitFormatter.ratioToDb20(targetGain))),
			"R1", UnitFormatter.formatResistance(r1), units,
			new String[] { "R1", "R2", TheApp.getStringById(R.string.TuneHdrDev) });
		TuneOption qOpt = new TuneOption(R.string.TuneLblQF, TheApp.getStringById(R.string.TuneLblQF),
			TheApp.formatString(R.string.TuneTgtQF3db2, UnitFormatter.formatNumber(targetQ),
				UnitFormatter.formatHertz(centerFrequency)),
			"R3", UnitFormatter.formatResistance(r3), units,
			new String[] { "R3", TheApp.getStringById(R.string.TuneHdrQ),
				TheApp.getStringById(R.string.TuneHdrF3db) });
		return new TuneOption[] { gainOpt, qOpt };
	}

	public final void setComponentValue(String label, double value, double[] rList, double[] cList, double[] lList)
	{
		// The chosen R3 row: C1 and C2 follow from the formulas of analyze.
		double freqOmega = centerFrequency * 6.283185307179586 * qCorrection;
		double rsum = r2 + value;
		if (openLoopGain > 0.0d)
			rsum += 2.0d * value * r2 / openLoopGain;
		nominalR3 = r3 = value;
		nominalC1 = 1.0d/(targetQ * freqOmega * rsum);
		nominalC2 = 1.0d/(freqOmega * freqOmega * 2.0d * r2 * value * nominalC1);
		c1 = Solver.roundToSeries(nominalC1, cList);
		c2 = Solver.roundToSeries(nominalC2, cList);
	}

	@Override public void computeResponse(double[] rList, double[] cList, double[] lList)
	{
		// Actual values are re-derived from the nominal ones each time. A locked C2 stays exactly
		// as the user gave it, while every other part is rounded to its table.
		c1 = Solver.roundToSeries(nominalC1, cList);
		if (!tuningLocked)
			c2 = Solver.roundToSeries(nominalC2, cList);
		r1 = Solver.roundToSeries(nominalR1, rList);
		r2 = Solver.roundToSeries(nominalR2, rList);
		r3 = Solver.roundToSeries(nominalR3, rList);
	}

	@Override public void computeTable(double[] rList, double[] cList, double[] lList)
	{
		// Initialize C1, R3, R2, R1, and C2 to defaults, and compute response.

		// R1 runs over the decade from 1 kΩ with R2 = gain·R1, and searchTuning finds R3, C1 and
		// C2 for each; the best R1 is kept (1 kHz, gain 1, Q 0.7071: R1 = R2 = 2320, R3 = 154,
		// C1 = 91 nF, C2 = 390 nF). A given load C2 instead sets R2 with R3 = R2/50 from
		// 2·R2·R3·C2·ω = Q·(R2 + R3 + 2·R2·R3/RL), and C1 = 1/(Q·ω·(R2 + R3 + 2·R2·R3/RL)).
		double omega = centerFrequency * 6.283185307179586 * qCorrection;
		if (tuningLocked)
		{
			// Substituting R3 = R2/50 into 2·R2·R3·C2·ω = Q·(R2 + R3 + 2·R2·R3/Z) and dividing by
			// R2/50 gives R2·(2·C2·ω − 2·Q/Z) = 51·Q. Example with C2 = 100 nF, ω = 10000 and Q =
			// 0.5: R2 = 25.5/0.002 = 12750 and R3 = 255.
			nominalR2 = 51.0d * targetQ / (2.0d * c2 * omega - (openLoopGain > 0.0d ? 2.0d * targetQ / openLoopGain : 0.0d));
			// R1 comes from R2/gain, so the ratio R2/R1 matches the gain before rounding.
			nominalR1 = nominalR2 / targetGain;
			nominalR3 = nominalR2 / 50.0d;
			nominalC1 = 1.0d / (targetQ * omega * (nominalR2 + nominalR3 + (openLoopGain > 0.0d ? 2.0d * nominalR2 * nominalR3 / openLoopGain : 0.0d)));
			computeResponse(rList, cList, lList);
			return;
		}
		double bestR1 = 1000.0d, bestError = Double.MAX_VALUE;
		Solver.FreqIterator iter = Solver.iterate(1000.0d, rList);
		do
		{
			r1 = iter.current();
			r2 = Solver.roundToSeries(targetGain * r1, rList);
			double error = searchTuning(omega, rList, cList);
			// The strict < keeps the first R1 among ties, unlike the <= inside searchTuning.
			if (error < bestError)
			{
				bestError = error;
				bestR1 = r1;
			}
		} while (iter.advance());
		r1 = nominalR1 = bestR1;
		nominalR2 = targetGain * nominalR1;
		r2 = Solver.roundToSeries(nominalR2, rList);
		// Every pass of the loop overwrote R3, C1 and C2, so the search is rerun for the best R1
		// to restore that R1's parts.
		searchTuning(omega, rList, cList);
		computeResponse(rList, cList, lList);
	}

	@Override public ArrayList getDisplayItems(boolean showValues) { return buildSchematic(); }

	@Override public ComponentValue findNode(String label, boolean showLoad)
	{
		switch (label)
		{
			case "C1":
				return new ComponentValue(this, label, 4, nominalC1, c1);
			case "C2":
				return new ComponentValue(this, label, 4, nominalC2, c2);
			case "R1":
				return new ComponentValue(this, label, 1, nominalR1, r1);
			case "R2":
				return new ComponentValue(this, label, 1, nominalR2, r2);
			case "R3":
				return new ComponentValue(this, label, 1, nominalR3, r3);
			case "RL":
				// RL is reported only when showLoad is set, with the Z input as both its nominal
				// and its actual value. Unknown labels also return null.
				if (showLoad)
					return new ComponentValue(this, label, 1, openLoopGain, openLoopGain);
				return null;
			case "U1":
				// The U1 row reports gainBandwidth, computed from the actual parts.
				return new ComponentValue(this, label, 47, TheApp.getStringById(R.string.LblFDA)).addRow(
					TheApp.getStringById(R.string.ICMinGBW),
					UnitFormatter.formatHertz(gainBandwidth()));
			default:
				return null;
		}
	}

	@Override public ArrayList getPrimaryItems(boolean showValues)
	{
		ArrayList items = new ArrayList();

		// Display all components.

			items.add(new ComponentValue(this, "C1", 4, nominalC1, c1));
			items.add(new ComponentValue(this, "C2", 4, nominalC2, c2));
			items.add(new ComponentValue(this, "R1", 1, nominalR1, r1));
			items.add(new ComponentValue(this, "R2", 1, nominalR2, r2));
			items.add(new ComponentValue(this, "R3", 1, nominalR3, r3));
			// Unlike findNode, this list always includes RL.
			items.add(new ComponentValue(this, "RL", 1, openLoopGain, openLoopGain));
			// gain is R2/R1, freq is the cutoff in Hz from getQFactor, and q is the actual Q.
			double gain = getNaturalFrequency(), freq = getQFactor(), q = qFactor();
			items.add(new ComponentValue(this, "U1", 47,
				TheApp.getStringById(R.string.LblFDA)).addRow(
					TheApp.getStringById(R.string.ICMinGBW),
					UnitFormatter.formatHertz(scaledGain(gain, freq, q))));

			// Add response values.

			items.add(new ComponentValue(this, "G",
				-49, formatGainInfo(gain)));
			items.add(new ComponentValue(this, "F",
				-49, formatCutoffFreq(freq)));
			items.add(new ComponentValue(this, "Q",
				-49, formatQ(q)));
			items.add(new ComponentValue(this, "F3",
				-49, formatUpperFreq3dB(freq, q)));

		return items;
	}

	@Override public ArrayList getSecondaryItems(boolean showValues)
	{
		ArrayList items = new ArrayList();

		double gain = getNaturalFrequency(), freq = getQFactor(), q = qFactor();
		items.add(new InfoRow(TheApp.getStringById(R.string.SchGain),
			TheApp.formatString(R.string.SchGain2, UnitFormatter.formatNumber(gain),
				UnitFormatter.formatDb(UnitFormatter.ratioToDb20(gain)))));
		items.add(new InfoRow(TheApp.getStringById(R.string.FltCutoffFreq), UnitFormatter.formatHertz(freq)));
		// The rows added depend on q. A q of 0 or below adds only gain, cutoff and GBW. For
		// example, q = 0.5 adds F3 and Q, q = 0.6 also adds overshoot, and q = 1 also adds beta,
		// gain times beta and peak frequency.
		if (q > 0.0d)
		{
			items.add(new InfoRow(TheApp.getStringById(R.string.FltFreq3dB),
				UnitFormatter.formatHertz(halfPowerFactor(q) * freq)));
			items.add(new InfoRow(TheApp.getStringById(R.string.FltQ), UnitFormatter.formatNumber(q)));
			if (q > 0.5d)
			{
				if (q > INV_SQRT2)
				{
					double beta = dampingToQ(q);
					items.add(new InfoRow(TheApp.getStringById(R.string.FltBeta),
						TheApp.formatString(R.string.SchVal2, UnitFormatter.formatNumber(beta),
						UnitFormatter.formatDb(UnitFormatter.ratioToDb20(beta)))));
					// gainBeta is the product of beta and the R2/R1 gain, shown both as a ratio
					// and in dB.
					double gainBeta = beta * gain;
					items.add(new InfoRow(TheApp.getStringById(R.string.FltGainBeta),
						TheApp.formatString(R.string.SchGain2, UnitFormatter.formatNumber(gainBeta),
						UnitFormatter.formatDb(UnitFormatter.ratioToDb20(gainBeta)))));
					items.add(new InfoRow(TheApp.getStringById(R.string.FltPeakFreq),
						UnitFormatter.formatHertz(qFromPeak(q) * freq)));
				}
				items.add(new InfoRow(TheApp.getStringById(R.string.FltOvershoot),
					UnitFormatter.formatPercent(peakFrequencyGain(q))));
			}
		}
		// The GBW row is always added, even when q is not positive.
		items.add(new InfoRow(TheApp.getStringById(R.string.FltGBW),
			UnitFormatter.formatHertz(scaledGain(gain, freq, q))));
		return items;
	}
}
