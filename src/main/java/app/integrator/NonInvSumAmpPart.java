/*
 * Designs a non-inverting summing amplifier from a list of per-input gains, given in V/V or dB,
 * plus a frequency for the GBW figure. calculate parses the inputs, converts gains to ratios and
 * allocates one resistor slot per input. computeTable then derives R1.k, R2, R3 and R4 and calls
 * computeResponse to round them to the resistor series; these must run in that order before any
 * item or display method. Reported gains come from computeGainStage on the rounded values, so they
 * show the error the series introduces. getDisplayItems grows the schematic by one stage per input
 * beyond the first.
 */
package app.integrator;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import calc2.AnalysisException;
import calc2.CircuitComponent;
import calc2.ComponentValue;
import calc2.DataMap;
import calc2.InfoRow;
import calc2.Message;
import calc2.Solver;
import calc2.UnitFormatter;

import schematic.Component;
import schematic.Junction;
import schematic.Polyline;
import schematic.SchematicElement;
import schematic.TextLabel;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;

/**
 * Non-inverting summing amplifier.
 */
final class NonInvSumAmpPart extends CircuitComponent implements Serializable
{
	/**
	 * Unit the user types gains in; gains are always stored as ratios and converted back only for
	 * display. Each constant reads its label from the string resources once, when the enum loads,
	 * and toString returns it, which also heads the gains row in getSecondaryItems.
	 */
	private enum GainUnit
	{
		VV (R.string.LblVV),
		dB (R.string.LblDb);
		
		
		private final String label;
		
		
		private GainUnit (int titleId)
		{
			label = TheApp.getStringById (titleId);
		}
		
		@Override
		public String toString()
		{
			return label;
		}
	}
	
	
	private GainUnit gainUnit = GainUnit.VV;
	/**
	 * Per-input gains as ratios, rebuilt by calculate; its length sets the number of inputs.
	 */
	private double[] gains = null;
	/**
	 * Highest index whose gain equals the Base input, or -1 when none matches.
	 */
	private int baseIndex = -1;
	/**
	 * Frequency in hertz, used only by getGbw; the default matches the "100k" input default.
	 */
	private double freq = 100e+3;
	
	/**
	 * The nominal fields hold the ideal values from computeTable, and the unprefixed fields their
	 * rounded forms. A nominal value of -1 marks a part left out (R2 when the gain sum is at least
	 * 1, R3 when it is at most 1), and R4 = 0 marks a short; nominalRes and res stay null until
	 * calculate allocates them.
	 */
	private double[] nominalRes = null;
	private double nominalR2 = -1.0;
	private double nominalR3 = -1.0;	
	private double nominalR4 = -1.0;
	private double[] res = null;
	private double r2 = -1.0;
	private double r3 = -1.0;	
	private double r4 = -1.0;
	
	
	/**
	 * Registers the four inputs; the keys "Unit", "Base", "Gains" and "Freq" must match those
	 * calculate reads. The default gains "0 3 6 9" are read in the default unit, dB.
	 */
	NonInvSumAmpPart (int index)
	{
		super (OpAmpTopology.NonInvSumAmplifier, index);
		
		final AbstractMap context = getContext();
		
		context.put ("Unit",	new Message (5, R.string.AmpInGainUnit, GainUnit.dB, GainUnit.values()));
		context.put ("Base",	new Message (3, R.string.AmpInBase, "", -1e+3, 1e+6));
		context.put ("Gains",	new Message (1, R.string.AmpInGains, "0 3 6 9"));
		context.put ("Freq",	new Message (3, R.string.AmpInFreq, "100k", 1.0, 1e+12));
	}
	
	/**
	 * The gain from input k is (1 + R4/R3) * Req / (R1.k + Req), where Req is R2 in parallel with
	 * every other input resistor. R3 <= 0 gives unity amplification, and R2 <= 0 leaves R2 out.
	 * With the default gains, input 1 sees Req of about 3734 Ohm, so its gain is 7.19 * 3734 /
	 * 26984, about 0.995, or 0 dB.
	 */
	private double computeGainStage (int indexInput)
	{
		// Reads only rounded fields, so the result is the gain of the circuit as built, not the
		// requested one; computeResponse must already have filled res.
		final double amp = (r3 > 0.0) ? 1.0 + r4 / r3 : 1.0;
		
		double sum = (r2 > 0.0) ? 1.0 / r2 : 0.0;
		for (int i = 0; i < res.length; ++i)
		{
			if (i != indexInput)
				sum += 1.0 / res[i];
		}
		
		// A single input without R2 sees no divider: sum 0 gives vr = 1.
		final double vr = 1.0 / (1.0 + res[indexInput] * sum);
		return amp * vr;
	}
	
	/**
	 * Creates the main (non-inverting) section.
	 */
	static ArrayList createSchematic()
	{
		// Two-input preview used by OpAmpTopology: R1.1 and R1.2 meet on the x = 150 line, which
		// also runs down through R2 to the ground below it.
		final ArrayList list = new ArrayList();
		
		// components.
		list.add (new Component (200.0f, 200.0f, SchematicElement.OPAMP, "U1", 40.0f,  -10.0f, 40.0f, -100.0f));
		
		list.add (new Component (75.0f,  150.0f, SchematicElement.RESISTOR, "R1.1", 0.0f, 20.0f, 0.0f, -35.0f));
		list.add (new Component (75.0f,  225.0f, SchematicElement.RESISTOR, "R1.2", 0.0f, 20.0f, 0.0f, -35.0f));
		list.add (new Component (150.0f, 25.0f, SchematicElement.RESISTOR_VERTICAL, "R2", 20.0f, -20.0f, 20.0f, -40.0f));
		list.add (new Component (275.0f, 50.0f, SchematicElement.RESISTOR, "R3", 0.0f, 20.0f, 0.0f, -35.0f));
		
		// signal and data sources.
		list.add (new Component (150.0f, -50.0f, SchematicElement.GROUND));
		
		// left wires.
		list.add (new Polyline (new float[] {0.0f, 50.0f}, new float[] {150.0f, 150.0f}));
		list.add (new Polyline (new float[] {0.0f, 50.0f}, new float[] {225.0f, 225.0f}));
		list.add (new Polyline (new float[] {150.0f, 150.0f}, new float[] {225.0f, 150.0f}));
		
		// output and feedback.
		list.add (new Polyline (new float[] {150.0f, 150.0f, 250.0f}, new float[] {125.0f, 50.0f, 50.0f}));
		list.add (new Polyline (new float[] {350.0f, 350.0f, 400.0f}, new float[] {50.0f, 150.0f, 150.0f}));
		
		list.add (new Junction (150.0f, 50.0f));
		list.add (new Junction (150.0f, 175.0f));
		list.add (new Junction (350.0f, 150.0f));
		
		return list;
	}
	
	private static ArrayList createGainSchematic()
	{
		// First-input schematic with the full feedback network; getDisplayItems starts from it and
		// appends the other inputs. R2 and R3 each sit above their own ground, at x 150 and x 225.
		final ArrayList list = new ArrayList();
		
		// components.
		list.add (new Component (275.0f, 200.0f, SchematicElement.OPAMP, "U1", 40.0f, -10.0f, 40.0f, -100.0f));
		
		list.add (new Component (75.0f, 150.0f, SchematicElement.RESISTOR, "R1.1", 0.0f, 20.0f, 0.0f, -35.0f));
		list.add (new Component (150.0f, 25.0f, SchematicElement.RESISTOR_VERTICAL, "R2", 20.0f, -40.0f, 10.0f, -70.0f));
		list.add (new Component (225.0f, 25.0f, SchematicElement.RESISTOR_VERTICAL, "R3", 20.0f, -20.0f, 20.0f, -40.0f));
		list.add (new Component (350.0f, 50.0f, SchematicElement.RESISTOR, "R4", 0.0f, 20.0f, 0.0f, -35.0f));
		
		// signal and data sources.
		list.add (new Component (150.0f, -50.0f, SchematicElement.GROUND));
		list.add (new Component (225.0f, -50.0f, SchematicElement.GROUND));
		
		// left wires.
		list.add (new Polyline (new float[] {0.0f, 50.0f}, new float[] {150.0f, 150.0f}));
		list.add (new Polyline (new float[] {150.0f, 150.0f}, new float[] {50.0f, 150.0f}));
		list.add (new Polyline (new float[] {150.0f, 225.0f}, new float[] {175.0f, 175.0f}));
		
		// output and feedback.
		list.add (new Polyline (new float[] {225.0f, 225.0f, 325.0f}, new float[] {125.0f, 50.0f, 50.0f}));
		list.add (new Polyline (new float[] {425.0f, 425.0f, 500.0f}, new float[] {50.0f, 150.0f, 150.0f}));
		
		list.add (new Junction (150.0f, 175.0f));
		list.add (new Junction (225.0f, 50.0f));
		list.add (new Junction (425.0f, 150.0f));
		
		// text labels.
		list.add (new TextLabel ("G1", 160.0f, 215.0f));
		
		return list;
	}
	
	/**
	 * Creates an input section.
	 * @param  index  Input number.
	 */
	private static ArrayList createStageSchematic (int index)
	{
		// The stage is built at y 0 with a riser to y -75; getDisplayItems shifts it down so the
		// riser ends on the row above, which is why the junction sits at the riser's end.
		final String name = Integer.toString (index);
		final ArrayList list = new ArrayList();
		
		// components.
		list.add (new Component (75.0f, 0.0f, SchematicElement.RESISTOR, "R1." + name, 0.0f, 20.0f, 0.0f, -35.0f));
		// wires.
		list.add (new Polyline (new float[] {0.0f, 50.0f}, new float[] {0.0f, 0.0f}));
		list.add (new Polyline (new float[] {150.0f, 150.0f}, new float[] {0.0f, -75.0f}));
		list.add (new Junction (150.0f, -75.0f));
		// text labels.
		list.add (new TextLabel ("G" + name, 160.0f, 20.0f));
		
		return list;
	}
	
	/**
	 * Computes gain-bandwidth product.
	 * @return  GBW.
	 */
	private double getGbw()
	{
		// The noise gain is 1 + R4/R3. The default gains give 1 + 23200/3750, about 7.19.
		final double ampGain = (r3 > 0.0) ? 1.0 + r4 / r3 : 1.0;
		
		// Passes the noise gain, the user frequency and 100 to CircuitComponent.product; without
		// R3 the stage is a follower and the gain passed is 1.
		return CircuitComponent.product(ampGain, freq, 100.0);
	}
	
	private String formatStageGain (int indexInput)
	{
		// Shows one input's gain both as a ratio and in dB, e.g. about 0.995 and −0.04 dB for
		// input 1 with the default gains.
		final double gain = computeGainStage (indexInput);
		return TheApp.formatString (R.string.SchGain2,
			UnitFormatter.formatNumber (gain), UnitFormatter.formatDb (UnitFormatter.ratioToDb20 (gain)));
	}
	

	@Override
	public ComponentValue findNode (String ref, boolean tableMode)
	{
		switch (ref)
		{
			case "R2":
				
				return new ComponentValue (this, ref, 1, nominalR2, r2);
				
			case "R3":
				
				return new ComponentValue (this, ref, 1, nominalR3, r3);
				
			case "R4":
				
				return new ComponentValue (this, ref, 1, nominalR4, r4);
				
			case "U1":
				
				final ComponentValue u1 = new ComponentValue (this, ref, 47, TheApp.getStringById (R.string.LblOA));
				
				if (!tableMode) {
					u1.addRow (TheApp.getStringById (R.string.ICMinGBW), UnitFormatter.formatHertz (getGbw()));
				}
				
				return u1;
				
			default:
				if (ref.startsWith ("R1."))
				{
					try
					{
						// R1.k is 1-based in refs and 0-based in the arrays, so "R1.3" reads slot
						// 2; an index past the last input falls through to null.
						final int index = Integer.parseInt (ref.substring (3)) - 1;
						if (index < nominalRes.length) {
							return new ComponentValue (this, ref, 1, nominalRes[index], res[index]);
						}
					}
					catch (NumberFormatException ex) { /* not an input resistor, falls through to null. */ }
				}
				
				return null;
		}
	}

	@Override
	public ArrayList getPrimaryItems (boolean tableMode)
	{
		final ArrayList list = new ArrayList();
		
		// components.
		list.add (new ComponentValue (this, "R2", 1, nominalR2, r2));
		list.add (new ComponentValue (this, "R3", 1, nominalR3, r3));
		list.add (new ComponentValue (this, "R4", 1, nominalR4, r4));
		
		// Each input resistor is followed by its gain text under ref G<k>, the label the schematic
		// places beside that input.
		for (int i = 0; i < nominalRes.length; ++i)
		{
			final String name = Integer.toString (i + 1);
			list.add (new ComponentValue (this, "R1." + name, 1, nominalRes[i], res[i]));
			list.add (new ComponentValue (this, "G" + name, -49, formatStageGain (i)));
		}
		
		// op-amps.
		final ComponentValue u1 = new ComponentValue (this, "U1", 47, TheApp.getStringById (R.string.LblOA));
		if (!tableMode) {
			u1.addRow (TheApp.getStringById (R.string.ICMinGBW), UnitFormatter.formatHertz (getGbw()));
		}
		list.add (u1);
		
		return list;
	}
	
	@Override
	public ArrayList getSecondaryItems (boolean tableMode)
	{
		final ArrayList list = new ArrayList();
		
		final StringBuilder buf = new StringBuilder();
		// Gains are computed from the rounded parts and shown in the chosen unit: for dB the ratio
		// goes through ratioToDb20, for V/V it stays as is.
		for (int i = 0; i < gains.length; ++i)
		{
			double gain = computeGainStage (i);
			
			switch (gainUnit)
			{
				case dB: gain = UnitFormatter.ratioToDb20 (gain);
				break;
			}
			
			buf.append (UnitFormatter.formatNumber (gain));
			buf.append (" ");
		}
		
		// Dropping the last character removes the space appended after the final gain.
		list.add (new InfoRow (
			TheApp.getStringById (R.string.AmpGains) + ", " + gainUnit,
			buf.substring (0, buf.length() - 1)
		));
			
		if (!tableMode) {
			list.add (new InfoRow (TheApp.getStringById (R.string.AmpGBW), UnitFormatter.formatHertz (getGbw())));
		}
		
		return list;
	}

	@Override
	public ArrayList getDisplayItems (boolean tableMode)
	{
		final ArrayList list = createGainSchematic();
		// Input 2 lands at y 225, 75 below R1.1 at y 150, and each further input 75 lower, so
		// every 75-long riser ends on the previous input's row: input 3 at y 300 reaches up to
		// 225.
		float deltaY = 175.0f + 50.0f;
		
		// Starts at 1 because input 1 is already part of the gain schematic.
		for (int i = 1; i < nominalRes.length; ++i)
		{
			final ArrayList stage = createStageSchematic (i + 1);
			
			for (SchematicElement it : (ArrayList<SchematicElement>) stage) {
				it.translate (0.0f, deltaY);
			}
			
			list.addAll (stage);
			deltaY += 75.0f;
		}
		
		return list;
	}

	
	@Override
	public void computeTable (double[] resTable, double[] capTable, double[] rTable)
	{
		// Input k passes gain_k/A of the sum when every R1.k = rb/gain_k, so the amplification A =
		// 1 + R4/R3 is the sum of the gains: 0, 3, 6 and 9 dB give about 7.23, R4 = rb = 23.35k
		// with R3 = 3750, and R1 = 23.35k, 16.5k, 11.7k and 8.29k. R3 || R4 then equals the
		// parallel of the R1s. Below a sum of 1 the stage is a follower (R3 absent, R4 = 0) and R2
		// to ground takes the rest; computeGainStage counts R2 only when its value is positive.
		double sum = 0.0;
		for (double gain : gains)
			sum += gain;
		// rb sets R4 and the numerator of every R1.k; with a sum of 1 or less it falls back to
		// 3750.
		final double rb = (sum > 1.0) ? (sum - 1.0) * 3750.0 : 3750.0;
		for (int i = 0; i < nominalRes.length; ++i)
			nominalRes[i] = rb / gains[i];
		
		// One input of gain 0.5 gives sum 0.5, rb 3750, R1.1 = 7500 and R2 = 3750 / 0.5 = 7500, a
		// divider of one half. A sum of exactly 1 leaves R2 and R3 out and R4 shorted, a plain
		// follower.
		nominalR2 = (sum < 1.0) ? rb / (1.0 - sum) : -1.0;
		nominalR3 = (sum > 1.0) ? 3750.0 : -1.0;
		nominalR4 = (sum > 1.0) ? rb : 0.0;
		
		computeResponse (resTable, capTable, rTable);
	}
	
	@Override
	public void computeResponse (double[] resTable, double[] capTable, double[] rTable)
	{
		// Every resistor, input or feedback, is rounded against the same resTable.
		for (int i = 0; i < res.length; ++i) {
			res[i] = Solver.roundToSeries (nominalRes[i], resTable);
		}
		
		r2 = Solver.roundToSeries (nominalR2, resTable);
		r3 = Solver.roundToSeries (nominalR3, resTable);
		r4 = Solver.roundToSeries (nominalR4, resTable);
	}
	
	@Override
	public void calculate (DataMap params)
		throws AnalysisException
	{
		// A missing Freq falls back to the same 100 kHz default as the field.
		freq = params.getDoubleOr ("Freq", 100e+3);
		gainUnit = (GainUnit) params.getObject ("Unit");
		
		// gains, separated by spaces or line breaks.
		{
			// Splitting on \s+ accepts any run of spaces, tabs or line breaks between gains.
			final String[] gainTexts = params.getText ("Gains", "").split ("\\s+");
			
			gains = new double[gainTexts.length];
			for (int i = 0; i < gains.length; ++i) try
			{
				double gain = UnitFormatter.parseValue (gainTexts[i]);
				
				switch (gainUnit)
				{
					case dB: gain = UnitFormatter.dbToRatio (gain);
					break;
				}
				
				// The range check runs after the dB conversion, so it bounds the ratio: 0.001 to
				// 1e6 V/V, which is −60 dB to +120 dB.
				if (gain >= 0.001 && gain <= 1e+6)
					gains[i] = gain;
				else {
					throw new AnalysisException (TheApp.formatString (R.string.SwNonInvExIncorrectGain1, gainTexts[i]));
				}
			}
			catch (NumberFormatException ex) {
				// A gain text that does not parse becomes an AnalysisException carrying the parse
				// message.
				throw new AnalysisException (ex.getMessage());
			}
		}
		
		// base.
		{
			baseIndex = -1;
			
			// Without a Base input, Double.MAX_VALUE is used; in V/V it exceeds the 1e6 limit on
			// gains, so no input matches.
			final double gainTest = params.getDoubleOr ("Base", Double.MAX_VALUE);
			double gain = gainTest;
			
			switch (gainUnit)
			{
				case dB: gain = UnitFormatter.dbToRatio (gain);
				break;
			}
			
			// Scans from the end and stops at the first hit, so with duplicate gains the highest
			// index wins; the match is exact double equality.
			for (int i = gains.length; --i >= 0;)
			{
				if (gains[i] == gain)
				{
					baseIndex = i;
					break;
				}
			}
		}
		
		// Fresh arrays sized to the parsed gains, so the input count can change between
		// calculations; computeTable and computeResponse fill them.
		nominalRes = new double[gains.length];
		res = new double[gains.length];
	}
}
