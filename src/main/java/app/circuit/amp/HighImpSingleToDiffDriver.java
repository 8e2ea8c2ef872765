/*
 * Designs a two-op-amp, high-impedance single-ended to differential driver with resistors R1 to R4
 * and Rs for a requested gain and frequency. calculate reads Gain and Freq. computeTable derives
 * ideal resistor values from R1 = 1k, and computeResponse rounds them to a series; the item and
 * label methods then report those values, the gains and a minimum op-amp gain-bandwidth. analyze
 * runs a search over series R1, R2, R3 combinations whose rows, in the same order, can be fed back
 * to solve. restoreState keeps the linear and dB gain fields in step.
 */
package app.circuit.amp;

import schematic.TextLabel;
import schematic.Component;
import schematic.SchematicElement;
import schematic.Junction;
import schematic.Polyline;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import calc2.AnalysisException;
import calc2.ComponentValue;
import calc2.DataMap;
import calc2.InfoRow;
import calc2.Message;
import calc2.Network;
import calc2.ResistanceUnit;
import calc2.Solver;
import calc2.TuneOption;
import calc2.CircuitComponent;
import calc2.UnitFormatter;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;

final class HighImpSingleToDiffDriver extends CircuitComponent implements Network, Serializable
{
	private double r1Low = -1;  // calculated R1
	private double r2Low = -1;
	private double r3Low = -1;
	private double r4Low = -1;
	/**
	 * Rs has no rounded twin: it is reported as both low and high, and computeResponse leaves it
	 * unrounded.
	 */
	private double rsValue = -1;
	private double r1High = -1; // R1 rounded to the series
	private double r2High = -1;
	private double r3High = -1;
	private double r4High = -1;
	/**
	 * Set by calculate; gain/2 sets both target resistor ratios, so every derived value depends on
	 * it.
	 */
	private double gain = 0;
	private double frequency = 100e3;

	HighImpSingleToDiffDriver(int msgId)
	{
		// pass amplifier type and message id to superclass
		super(DriverType.HighImpSingleEndedToDiffOutDriver, msgId);
		// add parameters
		AbstractMap parms = getContext();
		parms.put("Gain", new Message(3, R.string.AmpInGain, "2", 2, 1e6));
		parms.put("GainDb", new Message(3, R.string.AmpInGainDb, "6.021", 6.0206, 120));
		parms.put("Freq", new Message(3, R.string.AmpInFreq, "100k", 1, 1e9));
	}

	// G = (K+1) + R2/R1
	private void searchResistorPairs(Network.Listener listener, double freq, double[] en)
	{
		// g34 is the R3/R1 target and R2/R1 targets g34 - 1, so gain 10 with R1 = 1k aims at R3 =
		// 5k and R2 = 4k.
		double g34 = gain/2;
		double[] array = new double[2];
		double[] array2 = new double[2];
		Solver.FreqIterator ln = Solver.iterate(freq, en);
		do  // loop R1
		{
			double r1 = ln.current();
			// findBracket returns the count of candidates it put in array, and the inner loop
			// reads them from index n-1 down to 0.
			int n = Solver.findBracket(g34*r1, en, array);
			do
			{
				double r3 = array[--n];
				// Accepts R3 within 10% of g34 times R1, e.g. 4.5k to 5.5k in the example above.
				if(Math.abs(r3/r1/g34 - 1) <= 0.1)
				{
					int i = Solver.findBracket((g34 - 1)*r1, en, array2);
					do
					{
						double r2 = array2[--i];
						// The error is scaled by g34, not g34 - 1: with g34 = 5 and R1 = 1k, any
						// R2 from 3.5k to 4.5k passes.
						if(Math.abs((r2/r1 + 1 - g34)/g34) <= 0.1)
						{
							// Row order R1, R2, R3, deviation matches the headers from getNodes
							// and the order solve parses; R1 = 1k, R2 = 3.9k, R3 = 5.1k at gain 10
							// gives (5.1 + 3.9 + 1)/1/10 - 1 = 0%.
							listener.onResult(new String[]{UnitFormatter.formatResistance(r1),
									UnitFormatter.formatResistance(r2), UnitFormatter.formatResistance(r3),
									UnitFormatter.formatSignedPercent((r3 + r2 + r1)/r1/gain - 1)});
						}
					} while(i > 0);
				}
			} while(n > 0);
		} while(ln.advance() && listener.isDone());
	}

	// differential gain = (r3 + r2 + r1)/r1
	private double diffGain()
	{
		return (r3High + r2High + r1High)/r1High;
	}

	/**
	 * K is R3/R1 on the rounded values, shown beside the non-inverting gain in niGainLabel.
	 */
	private double ratioK()
	{
		return r3High/r1High;
	}

	// non-inverting gain G = (R2 + R1)/R1
	private double niGain()
	{
		return (r2High + r1High)/r1High;
	}

	/**
	 * The names U1, U2, Rs and R1 to R4 match the cases in findNode, and the G and G2 text labels
	 * match the label items built in getPrimaryItems.
	 */
	static ArrayList defaultComponents()
	{
		ArrayList vector = new ArrayList();

		vector.add(new Component(200, 175, SchematicElement.OPAMP_MIRRORED, "U1", 80, -30, 70, -90));
		vector.add(new Component(200, -100, SchematicElement.OPAMP, "U2", 80, -30, 70, -90));
		vector.add(new Component(75, 150, SchematicElement.RESISTOR, "Rs", 0, 20, 0, -35));
		vector.add(new Component(150, 0, SchematicElement.RESISTOR_VERTICAL, "R1", 20, -20, 20, -40));
		vector.add(new Component(275, 25, SchematicElement.RESISTOR, "R2", 0, 20, 0, -35));
		vector.add(new Component(275, -75, SchematicElement.RESISTOR, "R3", 0, 20, 0, -35));
		vector.add(new Component(75, -175, SchematicElement.RESISTOR, "R4", 0, 20, 0, -35));
		// ground
		vector.add(new Component(50, -175, SchematicElement.GROUND));
		// wires
		vector.add(new Polyline(new float[] {0, 50}, new float[] {150, 150}));
		vector.add(new Polyline(new float[] {350, 350, 450}, new float[] {25, 150, 150}));
		vector.add(new Polyline(new float[] {350, 350, 450}, new float[] {-75, -150, -150}));
		vector.add(new Polyline(new float[] {150, 150, 250}, new float[] {100, 25, 25}));
		vector.add(new Polyline(new float[] {150, 150, 250}, new float[] {-125, -75, -75}));
		// junctions
		vector.add(new Junction(150, 25));
		vector.add(new Junction(150, -75));
		vector.add(new Junction(350, 125));
		vector.add(new Junction(350, -150));
		// gain labels
		vector.add(new TextLabel("G", 50, -250));
		vector.add(new TextLabel("G2", 50, -275));

		return vector;
	}

	// min. gain bandwidth for op-amp
	private double gbwLimit()
	{
		// Uses the gain and frequency set by calculate, and the result is shown for both op-amps.
		return product(gain, frequency, 50);
	}

	private String niGainLabel()
	{
		double value = niGain();
		return TheApp.formatString(R.string.DrvSchGainNI2, UnitFormatter.formatNumber(value),
				UnitFormatter.formatNumber(ratioK()));
	}

	private String gainLabel()
	{
		double value = diffGain();
		return TheApp.formatString(R.string.DrvSchGain2, UnitFormatter.formatNumber(value),
				UnitFormatter.formatDb(UnitFormatter.ratioToDb20(value)));
	}

	@Override
	public final void solve(int type, String[] values, double[] ff, double[] fx, double[] fy) throws AnalysisException
	{
		// Only the gain tuning option is handled; values holds R1, R2 and R3 in the order
		// searchResistorPairs emits them, and the deviation column is not read.
		if(type == R.string.TuneLblGain)
		{
			try
			{
				// initial values
				r1Low = r1High = UnitFormatter.parseValue(values[0]);
				r2Low = r2High = UnitFormatter.parseValue(values[1]);
				r3Low = r3High = UnitFormatter.parseValue(values[2]);
				// R4 is R1 in parallel with R3, rounded to ff, while Rs is R1 in parallel with R2
				// and stays unrounded; R1 = R3 = 1k gives R4 = 500.
				r4Low = r1Low*r3Low/(r1Low + r3Low);
				r4High = Solver.roundToSeries(r4Low, ff);
				rsValue = r1High*r2High/(r1High + r2High);
			}
			catch(NumberFormatException e)
			{
				// Fields assigned before the failing value keep their new values, so a bad R2
				// still leaves R1 updated.
				throw new AnalysisException(e.getMessage());
			}
		}
	}

	@Override
	public final ComponentValue findNode(String name, boolean labels)
	{
		// Names that match no case return null.
		ComponentValue cv = null;

		switch(name)
		{
		case "Rs":
			cv = new ComponentValue(this, name, 1, rsValue, rsValue);
			break;

		case "R1":
			cv = new ComponentValue(this, name, 1, r1Low, r1High);
			break;

		case "R2":
			cv = new ComponentValue(this, name, 1, r2Low, r2High);
			break;

		case "R3":
			cv = new ComponentValue(this, name, 1, r3Low, r3High);
			break;

		case "R4":
			cv = new ComponentValue(this, name, 1, r4Low, r4High);
			break;

		case "U1":
		case "U2":
			cv = new ComponentValue(this, name, 47,
					TheApp.getStringById(R.string.LblOA));
			// The gain-bandwidth row is left out when only labels are requested.
			if(!labels)
				cv.addRow(TheApp.getStringById(R.string.ICMinGBW),	UnitFormatter.formatHertz(gbwLimit()));
			break;
		}

		return cv;
	}

	@Override
	public final ArrayList getPrimaryItems(boolean labels)
	{
		ArrayList vv = new ArrayList();
		vv.add(new ComponentValue(this, "R1", 1, r1Low, r1High));
		vv.add(new ComponentValue(this, "R2", 1, r2Low, r2High));
		vv.add(new ComponentValue(this, "R3", 1, r3Low, r3High));
		vv.add(new ComponentValue(this, "R4", 1, r4Low, r4High));
		vv.add(new ComponentValue(this, "Rs", 1, rsValue, rsValue));
		ComponentValue cv = new ComponentValue(this, "U1", 47,
				TheApp.getStringById(R.string.LblOA));
		if(!labels)
			cv.addRow(TheApp.getStringById(R.string.ICMinGBW),	UnitFormatter.formatHertz(gbwLimit()));
		vv.add(cv);
		cv = new ComponentValue(this, "U2", 47,
				TheApp.getStringById(R.string.LblOA));
		if(!labels)
			cv.addRow(TheApp.getStringById(R.string.ICMinGBW),	UnitFormatter.formatHertz(gbwLimit()));
		vv.add(cv);
		// gain labels
		vv.add(new ComponentValue(this, "G", -49, gainLabel()));
		vv.add(new ComponentValue(this, "G2", -49, niGainLabel()));
		return vv;
	}

	@Override
	public final float[][] getCurve()
	{
		return new float[][] {{1, 1}, {1}};
	}

	@Override
	public final ArrayList getSecondaryItems(boolean labels)
	{
		ArrayList vv = new ArrayList();
		double value = diffGain();
		vv.add(new InfoRow(TheApp.getStringById(R.string.SchGain), TheApp.formatString(R.string.SchGain2,
				UnitFormatter.formatNumber(value), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(value)))));
		if(!labels)
			vv.add(new InfoRow(TheApp.getStringById(R.string.AmpGBW), UnitFormatter.formatHertz(gbwLimit())));
		return vv;
	}

	@Override
	public final ArrayList getDisplayItems(boolean labels)
	{
		return defaultComponents();
	}

	@Override
	public final void computeTable(double[] fg, double[] f, double[] fx)
	{
		// R3/R1 = gain/2 and R2/R1 = gain/2 - 1 give (R3 + R2 + R1)/R1 = gain; R4 = R1 in
		// parallel with R3 and Rs = R1 in parallel with R2. Gain 2 gives R3 = 1k, R2 = 0, R4 = 500.
		r1Low = 1e3;
		r2Low = (gain/2 - 1)*r1Low;
		r3Low = gain/2*r1Low;
		r4Low = r1Low*r3Low/(r1Low + r3Low);
		// Rs uses the unrounded values; at gain 2, R2 = 0 makes Rs = 0.
		rsValue = r1Low*r2Low/(r1Low + r2Low);
		// round to the series
		computeResponse(fg, f, fx);
	}

	@Override
	public final void computeResponse(double[] fg, double[] f, double[] fx)
	{
		// Each resistor is rounded on its own to series fg, so the gain from the rounded values
		// can differ from the target; rsValue is not changed.
		r1High = Solver.roundToSeries(r1Low, fg);
		r2High = Solver.roundToSeries(r2Low, fg);
		r3High = Solver.roundToSeries(r3Low, fg);
		r4High = Solver.roundToSeries(r4Low, fg);
	}

	@Override
	public final void calculate(DataMap map) throws AnalysisException
	{
		gain = map.getDouble("Gain");
		// Freq falls back to 100 kHz, the same as the field's initial value, while Gain has no
		// fallback.
		frequency = map.getDoubleOr("Freq", 100e3);
	}

	@Override
	public final void restoreState(HashMap map, Object key, Object value)
	{
		// Editing either gain field rewrites the other, e.g. Gain 2 gives about 6.021 dB, the pair
		// used as constructor defaults.
		if(key.equals("Gain"))
		{
			try
			{
				double g = UnitFormatter.parseValue(value.toString());
				// A non-positive gain has no dB value, so it falls through to a blank GainDb, as
				// unparsable input does; the return skips that blanking.
				if(g > 0)
				{
					map.put("GainDb", UnitFormatter.formatNumber(UnitFormatter.ratioToDb20(g)));
					return;
				}
			}
			catch(NumberFormatException e) {}
			map.put("GainDb", "");
		}
		else if(key.equals("GainDb"))
		{
			try
			{
				double db = UnitFormatter.parseValue(value.toString());
				db = UnitFormatter.dbToRatio(db);
				map.put("Gain", UnitFormatter.formatNumber(db));
			}
			catch(NumberFormatException e)
			{
				map.put("Gain", "");
			}
		}
	}

	@Override
	public final TuneOption[] getNodes()
	{
		// Offers a single tuning target, the current gain in linear and dB form, starting from the
		// rounded R1.
		String gstr = UnitFormatter.formatNumber(gain);
		return new TuneOption[]{new TuneOption(R.string.TuneLblGain, TheApp.getStringById(R.string.TuneLblGain),
				TheApp.formatString(R.string.TuneTgtGain2, gstr, UnitFormatter.formatDb(UnitFormatter.ratioToDb20(gain))),
				"R1", UnitFormatter.formatResistance(r1High), ResistanceUnit.values(),
				new String[]{"R1", "R2", "R3", TheApp.getStringById(R.string.TuneHdrDev)})};
	}

	@Override
	public final void analyze(int typeId, double brk, double[] fg, double[] f, double[] fx, Network.Listener listener)
	{
		// brk becomes the freq argument of searchResistorPairs and fg the series; any other type
		// id does nothing.
		if(typeId == R.string.TuneLblGain)
			searchResistorPairs(listener, brk, fg);
	}
}
