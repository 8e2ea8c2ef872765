/*
 * Models a non-inverting integrator built around one op-amp, with R1 and R2 sharing one resistor
 * value and C1 and C2 sharing one capacitor value. calculate stores the target time constant,
 * computeTable fixes R at 4.42 MOhm and derives C, and computeResponse rounds both to the given
 * series tables. The item methods then report those rounded values, the RC time, the crossover
 * frequency 1/(2πRC) and, outside table mode, an op-amp GBW row. restoreState keeps the Time and
 * Freq inputs consistent, and analyze lists resistor and capacitor pairs near the target with
 * their deviation.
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
import calc2.Network;
import calc2.ResistanceUnit;
import calc2.Solver;
import calc2.TuneOption;
import calc2.UnitFormatter;

import schematic.Component;
import schematic.Junction;
import schematic.Polyline;
import schematic.SchematicElement;
import schematic.TextLabel;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Non-inverting integrator.
 */
final class NonInvIntegratorPart extends CircuitComponent implements Serializable, Network
{
	/**
	 * Target time constant in seconds, read from the "Time" input by calculate; it stays 0 until
	 * then, so computeTable run before calculate yields a capacitor of 0.
	 */
	private double targetTime = 0.0;
	/**
	 * Ideal values before rounding; -1 until computeTable or solve sets them.
	 */
	private double nominalCap = -1.0;
	private double nominalRes = -1.0;	
	/**
	 * Series-rounded values behind every reported figure; solve sets them straight from the parsed
	 * captions, with no rounding.
	 */
	private double cap = -1.0;
	private double res = -1.0;
	
	
	/**
	 * Registers the two inputs under the keys "Time" and "Freq", which calculate and restoreState
	 * read back, so renaming a key means renaming it in all three places. The defaults agree: 1.59
	 * s gives 1/(2π·1.59) ≈ 0.1 Hz.
	 */
	NonInvIntegratorPart (int index)
	{
		super (OpAmpTopology.NonInvIntegrator, index);
		
		final AbstractMap context = getContext();
		
		context.put ("Time",	new Message (3, R.string.IntInTime,      "1.59", 1e-3, 1e3));
		context.put ("Freq",	new Message (3, R.string.IntInCrossFreq, "0.1",  1.6e-4, 160.0));
	}
	
	/**
	 * Builds new elements on each call. The two grounds share the x of C1 (150) and R2 (225), so
	 * they sit below those parts, and the "I" label is the ref that getPrimaryItems fills with the
	 * time and frequency text.
	 */
	static ArrayList createDefaultLayout()
	{
		final ArrayList list = new ArrayList();
		
		// components.
		list.add (new Component (275.0f, 175.0f, SchematicElement.OPAMP, "U1", -40.0f, -5.0f, 30.0f, -5.0f));
		list.add (new Component (75.0f, 150.0f, SchematicElement.RESISTOR, "R1", 0.0f, 20.0f, 0.0f, -35.0f));
		list.add (new Component (225.0f, 25.0f, SchematicElement.RESISTOR_VERTICAL, "R2", 20.0f, -20.0f, 20.0f, -40.0f));
		list.add (new Component (150.0f, 0.0f, SchematicElement.CAPACITOR_VERTICAL, "C1", -60.0f, -20.0f, -30.0f, -40.0f, 1));
		list.add (new Component (375.0f, 50.0f, SchematicElement.CAPACITOR, "C2", 0.0f, 30.0f, -10.0f, -40.0f));
		
		// signal and data sources.
		list.add (new Component (150.0f, -50.0f, SchematicElement.GROUND));
		list.add (new Component (225.0f, -50.0f, SchematicElement.GROUND));
		
		// wires.
		list.add (new Polyline (new float[] {0.0f, 50.0f}, new float[] {150.0f, 150.0f}));
		list.add (new Polyline (new float[] {150.0f, 150.0f, 225.0f}, new float[] {25.0f, 150.0f, 150.0f}));
		list.add (new Polyline (new float[] {225.0f, 225.0f, 350.0f}, new float[] {100.0f, 50.0f, 50.0f}));
		list.add (new Polyline (new float[] {425.0f, 425.0f, 475.0f}, new float[] {50.0f, 150.0f, 150.0f}));
		
		// junctions.
		list.add (new Junction (150.0f, 150.0f));
		list.add (new Junction (225.0f, 50.0f));
		list.add (new Junction (425.0f, 125.0f));
		
		// text labels.
		list.add (new TextLabel ("I", 75.0f, -125.0f));
		return list;
	}
	
	/**
	 * Computes the minimum gain-bandwidth product of the op-amp.
	 * @return  Gain-bandwidth product.
	 * @see  #getRcProduct() RC product.
	 */
	private double computeGbw()
	{
		// Passes 1, 1/(π·RC) and 1000 to CircuitComponent.product; for RC = 1.5912 s the middle
		// term is 1/(π·1.5912) ≈ 0.2 Hz, twice the crossover frequency.
		return CircuitComponent.product(1.0, 1.0 / (getRcProduct() * Math.PI), 1000.0);
	}
	
	/**
	 * @return  R1 * C1
	 */
	private double getRcProduct()
	{
		// Uses the rounded values, not the nominal ones, so every derived figure reflects the
		// series error.
		return res * cap;
	}
	
	
	@Override
	public void solve (int idHeader, String[] tuneCaptions, double[] resTable, double[] capTable, double[] rTable)
		throws AnalysisException
	{
		// Only the time tuning header is handled; other ids return with no change. Caption 0 is R1
		// and caption 1 is C1, the order of the labels built by getNodes.
		if (idHeader == R.string.TuneLblTime) try
		{
			// captions: [R1], [C1].
			nominalRes = res = UnitFormatter.parseValue (tuneCaptions[0]);
			nominalCap = cap = UnitFormatter.parseValue (tuneCaptions[1]);
		}
		catch (NumberFormatException ex) {
			// A caption that does not parse is reported as an AnalysisException carrying the parse
			// message; if only C1 fails, R1 has already been updated.
			throw new AnalysisException (ex.getMessage());
		}
	}
	
	@Override
	public ComponentValue findNode (String ref, boolean tableMode)
	{
		// R1 and R2 report the same pair of values, as do C1 and C2; any other ref, "I" included,
		// returns null.
		switch (ref)
		{
			case "R1":
			case "R2":
				
				return new ComponentValue (this, ref, 1, nominalRes, res);
				
			case "C1":
			case "C2":
				
				return new ComponentValue (this, ref, 4, nominalCap, cap);
				
			case "U1":
				
				final ComponentValue u1 = new ComponentValue (this, ref, 47, TheApp.getStringById (R.string.LblFetOA));
				
				// In table mode the GBW row is left out, here as in getPrimaryItems and
				// getSecondaryItems.
				if (!tableMode) {
					u1.addRow (TheApp.getStringById (R.string.ICMinGBW), UnitFormatter.formatHertz (computeGbw()));
				}
				
				return u1;
				
			default:
				return null;
		}
	}

	@Override
	public ArrayList getPrimaryItems (boolean tableMode)
	{
		final ArrayList list = new ArrayList();
		
		// components.
		list.add (new ComponentValue (this, "C1", 4, nominalCap, cap));
		list.add (new ComponentValue (this, "C2", 4, nominalCap, cap));
		list.add (new ComponentValue (this, "R1", 1, nominalRes, res));
		list.add (new ComponentValue (this, "R2", 1, nominalRes, res));
		
		// op-amps.
		final ComponentValue u1 = new ComponentValue (this, "U1", 47, TheApp.getStringById (R.string.LblFetOA));
		if (!tableMode) {
			u1.addRow (TheApp.getStringById (R.string.ICMinGBW), UnitFormatter.formatHertz (computeGbw()));
		}
		list.add (u1);
		
		// other.
		final double rc = getRcProduct();
		list.add (new ComponentValue (
			this, "I", -49, TheApp.formatString (R.string.IntSchTimeFreq2,
				UnitFormatter.formatSeconds (rc),
				UnitFormatter.formatHertz (1.0 / (2.0 * Math.PI * rc))
			)
		));
		
		return list;
	}
	
	@Override
	public ArrayList getSecondaryItems (boolean tableMode)
	{
		final ArrayList list = new ArrayList();
		
		final double rc = getRcProduct();
		
		list.add (new InfoRow (TheApp.getStringById (R.string.IntTime), UnitFormatter.formatSeconds (rc)));
		list.add (new InfoRow (TheApp.getStringById (R.string.IntCrossFreq), UnitFormatter.formatHertz (1.0 / (2.0 * Math.PI * rc))));

		if (!tableMode) {
			list.add (new InfoRow (TheApp.getStringById (R.string.AmpGBW), UnitFormatter.formatHertz (computeGbw())));
		}
		
		return list;
	}
	
	@Override
	public ArrayList getDisplayItems (boolean tableMode)
	{
		// The layout does not depend on the computed values, so the fixed default is rebuilt on
		// every call.
		return createDefaultLayout();
	}

	
	@Override
	public void computeTable (double[] resTable, double[] capTable, double[] rTable)
	{
		// C = T / R with R = 4.42 MOhm: 1.59 s gives 359.7 nF, and the picked 360 nF gives
		// 1.5912 s.
		nominalRes = 4.42e+6;
		nominalCap = targetTime / nominalRes;
		// Rounding runs right after the nominal values change, so res and cap never lag behind
		// them.
		computeResponse (resTable, capTable, rTable);
	}
	
	@Override
	public void computeResponse (double[] resTable, double[] capTable, double[] rTable)
	{
		// Each nominal value goes through Solver.roundToSeries with its own table: the capacitor
		// with capTable, the resistor with resTable.
		cap = Solver.roundToSeries (nominalCap, capTable);
		res = Solver.roundToSeries (nominalRes, resTable);
	}
	
	@Override
	public void calculate (DataMap params)
		throws AnalysisException
	{
		// Only Time drives the design; the Freq input reaches it through restoreState, which
		// rewrites Time whenever Freq changes.
		targetTime = params.getDouble ("Time");
	}

	@Override
	public void restoreState (HashMap context, Object key, Object prevValue)
	{
		// Each input rewrites the other through f = 1/(2πT): 1.59 s gives about 0.1 Hz, and 0.1 Hz
		// gives about 1.5915 s. A zero, negative or unparsable value clears the other field
		// instead of dividing by it, and keys other than these two are ignored.
		if (key.equals ("Time"))
		{
			try
			{
				final double timeS = UnitFormatter.parseValue (prevValue.toString());
				if (timeS > 0.0)
					context.put ("Freq", UnitFormatter.formatHertz (1.0 / (2.0 * Math.PI * timeS)));
				else
					context.put ("Freq", "");
			}
			catch (NumberFormatException ex) {
				context.put ("Freq", "");
			}
		}
		else if (key.equals ("Freq"))
		{
			try
			{
				final double freq = UnitFormatter.parseValue (prevValue.toString());
				if (freq > 0.0)
					context.put ("Time", UnitFormatter.formatSeconds (1.0 / (2.0 * Math.PI * freq)));
				else
					context.put ("Time", "");
			}
			catch (NumberFormatException ex) {
				context.put ("Time", "");
			}
		}
	}
	
	@Override
	public TuneOption[] getNodes()
	{
		// One tune option: the target line shows the current time, the choice shows the rounded
		// resistor, and the three labels name the result columns that analyze fills in the same
		// order.
		final String caption = TheApp.getStringById (R.string.TuneLblTime);
		final String target = TheApp.formatString (R.string.TuneTgtTime1, UnitFormatter.formatSeconds (targetTime));
		
		final String choice = UnitFormatter.formatResistance (res);
		final ResistanceUnit[] choices = ResistanceUnit.values();
		
		final String[] labels = new String[] {
			"R1", "C1", TheApp.getStringById (R.string.TuneHdrDev)
		};
		
		return new TuneOption[] {
			new TuneOption (R.string.TuneLblTime, caption, target, "R1", choice, choices, labels),
		};
	}
	
	@Override
	public void analyze (int idTune, double resMaxValue, double[] resTable, double[] capTable, double[] rTable, Listener listener)
	{
		if (idTune == R.string.TuneLblTime)
		{
			// The locals res and cap below shadow the fields, so the search never changes the
			// current design.
			final double[] temp = new double[2];
			final Solver.FreqIterator it = Solver.iterate (resMaxValue, resTable);
			
			for (;;)
			{
				final double res = it.next();
				// findBracket fills temp with capacitor candidates for C = T/R and returns how
				// many it wrote; they are reported from the last index down to 0.
				final int candidates = Solver.findBracket (targetTime / res, capTable, temp);
				
				int i = candidates;
				do
				{
					--i;
					final double cap = temp[i];
					// Deviation is (R·C/T − 1)·100 percent: 4.42 MOhm with 360 nF against 1.59 s
					// gives (1.5912/1.59 − 1)·100 ≈ +0.075%.
					final double effectiveTime = cap * res;
					
					final String[] row = new String[] {
						UnitFormatter.formatResistance (res), UnitFormatter.formatFaradsCompact (cap),
						UnitFormatter.formatSignedPercent ((effectiveTime / targetTime - 1.0) * 100.0)
					};
					listener.onResult (row);
				}
				while (i > 0);
				
				if (!it.hasNext() || !listener.isDone())
					break;
			}
		}
	}
}
