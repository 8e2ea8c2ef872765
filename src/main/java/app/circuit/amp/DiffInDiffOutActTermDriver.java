/*
 * Models a differential-in, differential-out driver built from two op amps, R1, and a pair each of
 * R2, R3 and Ro, and sizes those resistors to meet a target gain and output resistance. calculate
 * must run first: it stores the entered Gain, Rout, Ro, Rfb and Freq, and it rejects a fixed Ro of
 * Rout/2 or more. computeTable then derives Ro, R2, R3 and R1, each kept as a nominal value and as
 * a value snapped to the series rs. The item and row methods format gainDirect, gainHalved and
 * routResistance from the snapped fields. getNodes, analyze and solve form the tuning path:
 * analyze lists candidate Ro and R2 pairs, and solve applies the one picked.
 */
package app.circuit.amp;

import schematic.Component;
import schematic.Junction;
import schematic.Polyline;
import schematic.SchematicElement;
import schematic.TextLabel;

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

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;

final class DiffInDiffOutActTermDriver extends CircuitComponent implements Network, Serializable
{
	/**
	 * Ideal values before series rounding; computeResponse re-snaps the working values from these.
	 */
	private double r1Nominal = -1.0;
	private double r2Nominal = -1.0;
	private double r3Nominal = -1.0;
	private double roNominal = -1.0;
	/**
	 * Values snapped to the series, which feed every displayed result; the -1 start makes
	 * gainDirect and gainHalved return -1 until R1 and R3 are computed.
	 */
	private double r1 = -1.0;
	private double r2 = -1.0;
	private double r3 = -1.0;
	private double ro = -1.0;

	/**
	 * Copied from the form by calculate; roSetting 0 selects the Auto formula in computeTable, and
	 * rout also enters the solve, R3 and R1 formulas.
	 */
	private double gain = 0.0;
	private double rout = 50.0;
	private double roSetting = 0.0;
	private double rfb = 0.0;
	private double freq = 100e3;
	
	DiffInDiffOutActTermDriver(int variant)
	{
		super(DriverType.DiffInDiffOutActTermDriver, variant);
		
		// Each key is read back by calculate (Gain, Rout, Ro, Rfb, Freq) or kept in step by
		// restoreState (Gain, GainDb); the Ro default is the Auto text.
		AbstractMap context = getContext();
		context.put("Gain", new Message(3, R.string.AmpInGain, "1", 1.0, 1e6));
		context.put("GainDb", new Message(3, R.string.AmpInGainDb, "0", 0.0, 120.0));
		context.put("Rout", new Message(3, R.string.DrvInRout, "50", 1e-3, 1e3));
		context.put("Ro", new Message(3, R.string.DrvInRo, TheApp.getStringById(R.string.WzdInAuto), 0.0, 1e3));
		context.put("Rfb", new Message(3, R.string.DrvInRfb, "1000", 1.0, 100e3));
		context.put("Freq", new Message(3, R.string.AmpInFreq, "100k", 1.0, 10e6));
	}

	/**
	 * Two mirrored halves, the upper at positive y and the lower at negative y; R2, R3 and Ro
	 * appear twice under one name, and the names, together with the G and Rout labels, match those
	 * given values in findNode and getPrimaryItems.
	 */
	static ArrayList buildSchematic()
	{
		ArrayList items = new ArrayList();
			
		items.add(new Component(200.0f, 175.0f, SchematicElement.OPAMP_MIRRORED, "U1", 80.0f, -30.0f, 70.0f, -90.0f)); // 0
		items.add(new Component(200.0f, -75.0f, SchematicElement.OPAMP, "U2", 80.0f, -30.0f, 70.0f, -90.0f)); // 1
		items.add(new Component(75.0f, 25.0f, SchematicElement.RESISTOR_VERTICAL, "R1", 20.0f, -20.0f, 20.0f, -40.0f)); // 2
		items.add(new Component(175.0f, 50.0f, SchematicElement.RESISTOR, "R2", 60.0f, 5.0f, 90.0f, 5.0f)); // 3
		items.add(new Component(175.0f, -50.0f, SchematicElement.RESISTOR, "R2", 60.0f, -25.0f, 90.0f, -25.0f)); // 4
		items.add(new Component(325.0f, 25.0f, SchematicElement.RESISTOR, "R3", 30.0f, 20.0f, 60.0f, 20.0f)); // 5
		items.add(new Component(325.0f, -25.0f, SchematicElement.RESISTOR, "R3", 30.0f, -35.0f, 60.0f, -35.0f)); // 6
		items.add(new Component(375.0f, 150.0f, SchematicElement.RESISTOR, "Ro", 0.0f, 20.0f, 0.0f, -35.0f)); // 7
		items.add(new Component(375.0f, -150.0f, SchematicElement.RESISTOR, "Ro", 0.0f, 20.0f, 0.0f, -35.0f)); // 8
		
		// input lines
		items.add(new Polyline(new float[] { 0.0f, 150.0f }, new float[] { 150.0f, 150.0f }));
		items.add(new Polyline(new float[] { 0.0f, 150.0f }, new float[] { -150.0f, -150.0f }));
		
		// input branches
		items.add(new Polyline(new float[] { 75.0f, 150.0f }, new float[] { 50.0f, 50.0f }));
		items.add(new Polyline(new float[] { 75.0f, 150.0f }, new float[] { -50.0f, -50.0f }));
		
		// feedback networks to opamp inputs
		items.add(new Polyline(new float[] { 150.0f, 150.0f, 300.0f }, new float[] { 100.0f, 25.0f, 25.0f }));
		items.add(new Polyline(new float[] { 150.0f, 150.0f, 300.0f }, new float[] { -100.0f, -25.0f, -25.0f }));
		
		// opamp outputs and Ro
		items.add(new Polyline(new float[] { 250.0f, 350.0f, 350.0f }, new float[] { 50.0f, 50.0f, 150.0f }));
		items.add(new Polyline(new float[] { 250.0f, 350.0f, 350.0f }, new float[] { -50.0f, -50.0f, -150.0f }));
		items.add(new Polyline(new float[] { 400.0f, 450.0f, 450.0f }, new float[] { -25.0f, -25.0f, 150.0f }));
		items.add(new Polyline(new float[] { 400.0f, 475.0f, 475.0f }, new float[] { 25.0f, 25.0f, -150.0f }));
		items.add(new Polyline(new float[] { 450.0f, 525.0f }, new float[] { 150.0f, 150.0f }));
		items.add(new Polyline(new float[] { 450.0f, 525.0f }, new float[] { -150.0f, -150.0f }));
		
		// junctions
		items.add(new Junction(150.0f, 50.0f));
		items.add(new Junction(150.0f, -50.0f));
		items.add(new Junction(350.0f, 125.0f));
		items.add(new Junction(350.0f, -125.0f));
		items.add(new Junction(450.0f, 150.0f));
		items.add(new Junction(475.0f, -150.0f));
		
		items.add(new TextLabel("G", 75.0f, -225.0f));
		items.add(new TextLabel("Rout", 75.0f, -250.0f));

		return items;
	}

	@Override
	public final void solve(int choice, String[] value, double[] rs, double[] id, double[] w)
		throws AnalysisException
	{
		// Only the gain/output-impedance tuning choice is handled; value[0] is the picked Ro and
		// value[1] the picked R2, matching the first two columns from getNodes and analyze, and
		// both are kept unsnapped while R3 and R1 are snapped.
		if (choice == R.string.TuneLblGainOutImp)
		{
			try
			{
				roNominal = UnitFormatter.parseValue(value[0]);
				ro = roNominal;
				r2Nominal = UnitFormatter.parseValue(value[1]);
				r2 = r2Nominal;

				// Makes routResistance, 2·Ro/(1 - R2/R3), equal rout: e.g. Ro 10, R2 1k and Rout
				// 50 give R3 = 1k/0.6 ≈ 1.67k before rounding, and 20/0.4 = 50.
				r3Nominal = r2Nominal / (1.0 - (ro + ro) / rout);
				r3 = Solver.roundToSeries(r3Nominal, rs);
				
				// Must follow the r2, r3 and ro assignments, since R1 is solved from them.
				computeR1(rs);
			}
			catch (NumberFormatException e)
			{
				// Fields assigned before the unparsable entry keep their new values.
				throw new AnalysisException(e.getMessage());
			}
		}
	}

	@Override
	public final ComponentValue findNode(String name, boolean toDepict)
	{
		ComponentValue res = null;

		// Unknown names match no case and return null.
		switch (name)
		{
			case "U1":
			case "U2":
			{
				// Both op amps get the same row; the toDepict form leaves out the opAmpBiasCurrent
				// figure.
				res = new ComponentValue(this, name, 47, TheApp.getStringById(R.string.LblOA));
				if (!toDepict)
				{
					res.addRow(TheApp.getStringById(R.string.ICMinGBW), UnitFormatter.formatHertz(opAmpBiasCurrent()));
				}
			}
			break;

			case "R1":
				res = new ComponentValue(this, name, 1, r1Nominal, r1);
				break;
			case "R2":
				res = new ComponentValue(this, name, 1, r2Nominal, r2);
				break;
			case "R3":
				res = new ComponentValue(this, name, 1, r3Nominal, r3);
				break;
			case "Ro":
				res = new ComponentValue(this, name, 1, roNominal, ro);
				break;
		}
		
		return res;
	}
	
	@Override
	public final ArrayList getPrimaryItems(boolean toDepict)
	{
		ArrayList list = new ArrayList();

		list.add(new ComponentValue(this, "R1", 1, r1Nominal, r1));
		list.add(new ComponentValue(this, "R2", 1, r2Nominal, r2));
		list.add(new ComponentValue(this, "R3", 1, r3Nominal, r3));
		list.add(new ComponentValue(this, "Ro", 1, roNominal, ro));
		
		// list building partially common with findNode()

		ComponentValue v = new ComponentValue(this, "U1", 47, TheApp.getStringById(R.string.LblOA));
		if (!toDepict)
		{
			v.addRow(TheApp.getStringById(R.string.ICMinGBW), UnitFormatter.formatHertz(opAmpBiasCurrent()));
		}
		list.add(v);
		
		v = new ComponentValue(this, "U2", 47, TheApp.getStringById(R.string.LblOA));
		if (!toDepict)
		{
			v.addRow(TheApp.getStringById(R.string.ICMinGBW), UnitFormatter.formatHertz(opAmpBiasCurrent()));
		}
		list.add(v);

		// result on diagram
		String value = gainText(toDepict);
		// gainText gives the no-solution text while R1 or R3 is not positive.
		list.add(new ComponentValue(this, "G", -49, value));
		value = TheApp.formatString(R.string.DrvSchRout1, UnitFormatter.formatResistance(routResistance()));
		list.add(new ComponentValue(this, "Rout", -49, value));

		return list;
	}

	@Override
	public final ArrayList getDisplayItems(boolean toDepict)
	{
		return buildSchematic();
	}

	/**
	 * Shown as a frequency under the ICMinGBW and AmpGBW labels, derived from gain, freq and 200
	 * through CircuitComponent.product.
	 */
	private double opAmpBiasCurrent()
	{
		return CircuitComponent.product(gain, freq, 200.0);
	}
	
	private String gainText(boolean toDepict)
	{
		// gainHalved is gainDirect with the rout terms dropped, i.e. its limit as rout grows
		// without bound, and the toDepict view shows half of it; a negative value is the
		// no-solution sentinel.
		double g = toDepict? gainHalved() * 0.5: gainDirect();
		if (g < 0.0)
		{
			return TheApp.getStringById(R.string.SchNoSolution);
		}
		
		return TheApp.formatString(R.string.DrvSchGain2,
			UnitFormatter.formatNumber(g),
			UnitFormatter.formatDb(UnitFormatter.ratioToDb20(g)));
	}
	
	@Override
	public final float[][] getCurve()
	{
		// Fixed arrays, independent of any computed value.
		return new float[][] { { 1.0f, 1.0f }, { 1.0f, 1.0f }, { 1.0f }, { 1.0f } };
	}

	@Override
	public final ArrayList getSecondaryItems(boolean toDepict)
	{
		ArrayList rows = new ArrayList();
		
		// Both branches return an empty list when the gain is the -1 sentinel; only the full view
		// adds the GBW row.
		if (toDepict)
		{
			double g = gainHalved() * 0.5;
			if (g < 0.0)
			{
				return rows;
			}

			rows.add(new InfoRow(TheApp.getStringById(R.string.SchGain),
				TheApp.formatString(R.string.SchGain2,
				UnitFormatter.formatNumber(g),
				UnitFormatter.formatDb(UnitFormatter.ratioToDb20(g)))));
			rows.add(new InfoRow(TheApp.getStringById(R.string.DrvRout),
				UnitFormatter.formatResistance(routResistance())));
		}
		else
		{
			double g = gainDirect();
			if (g < 0.0)
			{
				return rows;
			}

			rows.add(new InfoRow(TheApp.getStringById(R.string.SchGain),
				TheApp.formatString(R.string.SchGain2,
				UnitFormatter.formatNumber(g),
				UnitFormatter.formatDb(UnitFormatter.ratioToDb20(g)))));
			rows.add(new InfoRow(TheApp.getStringById(R.string.DrvRout),
				UnitFormatter.formatResistance(routResistance())));
			rows.add(new InfoRow(TheApp.getStringById(R.string.AmpGBW),
				UnitFormatter.formatHertz(opAmpBiasCurrent())));
		}
			
		return rows;
	}
		
	private double gainDirect()
	{
		if (r1 <= 0.0 || r3 <= 0.0)
		{
			return -1.0;
		}
		
		double r23 = r3 + r3;

		// computeR1 solves this expression for R1, so with unrounded values it returns the gain
		// target; snapping R1 and R3 shifts it slightly.
		return rout * (r2 * r23 + r1 * (r2 + r3 - ro)) / (r1 * (rout * (r3 - r2 + ro) + r23 * ro));
	}

	private double gainHalved()
	{
		if (r1 <= 0.0 || r3 <= 0.0)
		{
			return -1.0;
		}
		
		return (r2 * (r3 + r3) + r1 * (r2 + r3 - ro)) / (r1 * (r3 - r2 + ro));
	}

	// R1 from the chosen R2, R3, Ro and the target gain and output resistance
	private void computeR1(double[] rs)
	{
		// Found by setting gainDirect equal to the gain field and solving for R1: e.g. gain 2,
		// Rout 50, Ro 16.9, R2 1.05k and R3 3.24k give 6.804M/4521 ≈ 1.5k. A negative denominator
		// gives a negative R1, which gainDirect then reports as no solution.
		r1Nominal = r2 * 2.0 * r3 / (ro - r2 - r3 + gain * ((r3 - r2 + ro) * rout + r3 * 2.0 * ro) / rout);
		
		r1 = Solver.roundToSeries(r1Nominal, rs);
	}
	
	@Override
	public final void computeTable(double[] rs, double[] id, double[] w)
	{
		// Ro is the entered one, or on Auto 1.2·Rout/(2·gain + 1): with R1 open the gain falls to
		// about (2 - x)/(2x), x = 2·Ro/Rout, so Ro must exceed Rout/(2·gain + 1) for a positive
		// R1. R2 is Rfb. As in solve, R3 sets routResistance = 2·Ro / (1 - R2/R3) to Rout and
		// computeR1 sets the gain, from the snapped values: e.g. Ro 16.9, R2 1.05k and R3 3.24k
		// give 50 Ω.
		roNominal = roSetting > 0.0 ? roSetting : 1.2 * rout / (gain + gain + 1.0);
		r2Nominal = rfb;
		// ro and r2 are snapped before R3 is derived, so R3 fits the values actually used.
		ro = Solver.roundToSeries(roNominal, rs);
		r2 = Solver.roundToSeries(r2Nominal, rs);
		r3Nominal = r2 / (1.0 - (ro + ro) / rout);
		r3 = Solver.roundToSeries(r3Nominal, rs);
		computeR1(rs);

		computeResponse(rs, id, w);
	}

	@Override
	public final void computeResponse(double[] rs, double[] id, double[] w)
	{
		// Rebuilds every snapped value from its nominal for the series rs, leaving the nominal
		// design unchanged.
		r1 = Solver.roundToSeries(r1Nominal, rs);
		r2 = Solver.roundToSeries(r2Nominal, rs);
		r3 = Solver.roundToSeries(r3Nominal, rs);
		ro = Solver.roundToSeries(roNominal, rs);
	}

	@Override
	public final void calculate(DataMap input) throws AnalysisException
	{
		gain = input.getDouble("Gain");
		rout = input.getDouble("Rout");

		roSetting = input.getDoubleOr("Ro", 0.0);
		// A fixed Ro of Rout/2 or more would make 1 - 2·Ro/Rout zero or negative in the R3
		// formula; below that, R3 always exceeds R2. Rout 50 allows Ro up to just under 25.
		if (roSetting >= rout * 0.5)
		{
			throw new AnalysisException(TheApp.formatString(R.string.DrvExRoMustLessThan1, UnitFormatter.formatResistance(rout * 0.5)));
		}
		
		rfb = input.getDouble("Rfb");
		freq = input.getDoubleOr("Freq", 100e3);
	}

	// keeps the linear gain and the gain in dB in step
	@Override
	public final void restoreState(HashMap values, Object key, Object value)
	{
		// A non-positive or unparsable gain clears GainDb.
		if (key.equals("Gain"))
		{
			try
			{
				double g = UnitFormatter.parseValue(value.toString());
				if (g > 0.0)
				{
					values.put("GainDb", UnitFormatter.formatNumber(UnitFormatter.ratioToDb20(g)));
					return;
				}
			}
			catch (NumberFormatException e)
			{
			}
			values.put("GainDb", "");
			return;
		}
		
		if (key.equals("GainDb"))
		{
			try
			{
				// Unparsable dB text clears Gain; keys other than Gain and GainDb are ignored.
				values.put("Gain", UnitFormatter.formatNumber(UnitFormatter.dbToRatio(UnitFormatter.parseValue(value.toString()))));
			}
			catch (NumberFormatException e)
			{
				values.put("Gain", "");
			}
		}
	}

	private double routResistance()
	{
		// Falls back to ro while any value is unset or R3 ≤ R2, where 1 - R2/R3 would be zero or
		// negative.
		if (!(ro >= 0.0 && r2 >= 0.0 && r3 > r2))
		{
			return ro;
		}
		
		return (ro + ro) / (1.0 - r2 / r3);
	}
	
	@Override
	public final TuneOption[] getNodes()
	{
		// Tuning is offered only on Auto; the four headers match the rows analyze sends: Ro, R2,
		// gain and the resulting output resistance.
		if (roSetting > 0.0)
		{
			return null;
		}
		
		return new TuneOption[]
		{
			new TuneOption(R.string.TuneLblGainOutImp, TheApp.getStringById(R.string.TuneLblGainOutImp),
				TheApp.formatString(R.string.TuneTgtGainRout3,
				UnitFormatter.formatNumber(gain), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(gain)),
				UnitFormatter.formatResistance(rout)),
				"Ro", UnitFormatter.formatResistance(ro),
				ResistanceUnit.values(),
				new String[] { "Ro", "R2", TheApp.getStringById(R.string.TuneHdrGain), TheApp.getStringById(R.string.TuneHdrRo) })
		};
	}

	@Override
	public void analyze(int choice, double step, double[] rs, double[] id, double[] w, Network.Listener listener)
	{
		// sweep Ro and R2 over standard values, derive R3 and R1 for each pair

		if (choice == R.string.TuneLblGainOutImp)
		{
			// Filled by findBracket and reused for every candidate.
			double[] r1Values = new double[2];
			double[] r3Values = new double[2];
			// R2 steps over series values from 0.8·Rfb until it reaches 1.2·Rfb; the do-while
			// tries at least one R2 for each Ro.
			Solver.FreqIterator r2Iter = Solver.iterate(rfb * 0.8, rs);

			double r2Max = rfb * 1.2;
			// Ro runs from step up to 2·step, capped at 0.4·Rout so that 1 - 2·Ro/Rout stays at or
			// above 0.2 and the ideal R3 stays positive and finite.
			double roMax = Math.min(step + step, rout * 0.4);
			
			Solver.FreqIterator roIter = Solver.iterate(step, rs);
			while (true)
			{
				double roValue = roIter.next();
				// Also stops as soon as listener.isDone() returns false.
				if (!(roValue <= roMax) || !listener.isDone())
				{
					return;
				}
				
				double r2Value;
				do
				{
					r2Value = r2Iter.next();
					// R3 and R1 are the series values nearest their ideals from solve's formulas, as
					// solve rounds them, so each count is 1 and the row applies as it shows.
					int j = Solver.findBracket(Solver.roundToSeries(r2Value / (1.0 - 2.0 * roValue / rout), rs), rs, r3Values);
					
					do
					{
						// found matching r3 value
						double r3d = r3Values[--j];
						// Local r3 is 2·R3 and shadows the field; num is then 2·R2·R3, as in
						// computeR1.
						double r3 = r3d + r3d;
						double num = r2Value * r3;
						double sum = r3d - r2Value + roValue;
						double roTerm = r3 * roValue;
						
						// Same expression as computeR1; candidates with a non-positive R1 are
						// skipped.
						double r1 = num / (roValue - r2Value - r3d + gain * (sum + roTerm / rout));
						
						if (r1 > 0.0)
						{
							int k = Solver.findBracket(Solver.roundToSeries(r1, rs), rs, r1Values);
							
							do
							{
								double r1d = r1Values[--k];
								
								// Gain and output resistance are recomputed from the snapped R1
								// and R3, as gainDirect and routResistance do, so each row shows
								// what that pick yields.
								double gain = ((r2Value + r3d - roValue) * r1d + num) * rout / (r1d * (rout * sum + roTerm));
								double ro = r3d > r2Value ? (roValue + roValue) / (1.0 - r2Value / r3d) : roValue;

								listener.onResult(new String[]
								{
									UnitFormatter.formatResistance(roValue), UnitFormatter.formatResistance(r2Value),
									UnitFormatter.formatNumber(gain),
									UnitFormatter.formatResistance(ro)
								});
							}
							while (k > 0);
						}
					}
					while (j > 0);
				}
				while (r2Value < r2Max);

				// Restarts R2 at 0.8·Rfb for the next Ro.
				r2Iter.reset();
			}
		}
	}
}
