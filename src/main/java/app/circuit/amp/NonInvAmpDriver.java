/*
 * Sizes the resistors of an op-amp driver, a non-inverting amplifier whose R1–R4 network and
 * series resistor Ro together set both voltage gain and output resistance. calculate reads gain,
 * output resistance, an optional Ro, the feedback resistor and frequency into fields. computeTable
 * then derives ideal resistor values, and computeResponse snaps them to the supplied series.
 * findNode, getPrimaryItems and getSecondaryItems read only the snapped fields, so one of those
 * two methods must run first. When Ro is left on Auto, getNodes offers a tuning table, analyze
 * fills it with candidate Ro/R4 rows, and solve applies a chosen row back to the fields.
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

/**
 * Each resistor keeps an ideal value and a value snapped to a series. All of them start at -1
 * until solve or computeTable fills them in.
 */
final class NonInvAmpDriver extends CircuitComponent implements Network, Serializable
{
	// The components used to adjust gain and output impedance.
	private double r1Ideal = -1, r2Ideal = -1, r3Ideal = -1, r4Ideal = -1, roIdeal = -1;
	private double r1Snapped = -1, r2Snapped = -1, r3Snapped = -1, r4Snapped = -1, roSnapped = -1;
	
	/**
	 * Inputs filled by calculate. The default freq matches the fallback calculate passes to
	 * getDoubleOr. A driverRo of 0 or less makes computeTable pick Ro itself and lets getNodes
	 * offer tuning.
	 */
	private double targetGain = 0, outputRout = 50, driverRo = 0, rfb = 0, freq = 100e3;
	
	NonInvAmpDriver(int stateId)
	{
		super(DriverType.NonInvActTermDriver, stateId);
		
		AbstractMap state = getContext();
		// The bounds .501 and -6.003 agree, since 20·log10(0.501) ≈ -6.003 dB. Both sit just above
		// the gain of 0.5 that calculate rejects.
		state.put("Gain", new Message(3, R.string.AmpInGain, "1", .501, 1e6));
		state.put("GainDb", new Message(3, R.string.AmpInGainDb, "0", -6.003, 120));
		state.put("Rout", new Message(3, R.string.DrvInRout, "50", .001, 1e3));
		// The default text here is the Auto label rather than a number. calculate reads Ro with a
		// fallback of 0, and a driverRo of 0 leaves the choice of Ro to computeTable.
		state.put("Ro", new Message(3, R.string.DrvInRo, TheApp.getStringById(R.string.WzdInAuto), 0, 1e3));
		state.put("Rfb", new Message(3, R.string.DrvInRfb, "6000", 1, 1e5));
		state.put("Freq", new Message(3, R.string.AmpInFreq, "100k", 1, 10e6));
	}
	
	private double gainBandwidth() {return product(targetGain, freq, 2e2);}
	/**
	 * Parallel combination of the snapped values, shown as the R3R4 label. For example, 10k and 6k
	 * give 60M / 16k = 3.75k.
	 */
	private double parallelR3R4() {return r3Snapped * r4Snapped / (r3Snapped + r4Snapped);}
	private double parallelR1R2() {return r1Snapped * r2Snapped / (r1Snapped + r2Snapped);}
	private double minInputResistance() {return r1Snapped - r3Snapped * (roSnapped + r2Snapped) / r4Snapped;}
	
	/**
	 * Closed-form gain with the load equal to outputRout. Take Ro = 10, R1 = R2 = R3 = 10k, R4 =
	 * 6k and Rout = 50: c = 100.1M, the numerator is 160.1M·50 and the denominator is 40.1M·50 +
	 * 2e9 = 4.005e9, so the gain is about 2.0.
	 */
	private double loadedGain()
	{
		final double rl = outputRout;
		final double c = (roSnapped + r2Snapped) * r3Snapped;
		return (c + r2Snapped * r4Snapped) * rl / ((c - r4Snapped * r1Snapped) * rl + (r1Snapped + r2Snapped) * r3Snapped * roSnapped);
	}
	
	/**
	 * Unloaded gain of the same network. For the values above it is 160.1M / 40.1M ≈ 3.99.
	 * gainText and getSecondaryItems halve it, which lands near loadedGain's ≈ 2.0.
	 */
	private double idealGain()
	{
		final double d = r3Snapped * (roSnapped + r2Snapped);
		return (d + r2Snapped * r4Snapped) / (d - r1Snapped * r4Snapped);
	}
	
	/**
	 * Output resistance through Ro with the feedback network. For the same values k = 1.6 and c =
	 * 1 − 0.8 + 0.0005 = 0.2005, giving about 49.9 Ω against a 50 Ω target. When c is zero or
	 * negative the division would be infinite or negative, so Ro alone is returned.
	 */
	private double computeRout()
	{
		final double k = r4Snapped / r3Snapped + 1;
		final double c = 1 - k / (r2Snapped / r1Snapped + 1) + roSnapped / (r1Snapped + r2Snapped);
		if (c <= 0)
			return roSnapped;
		return roSnapped / c;
	}
	
	/**
	 * Builds a new drawing on each call: parts, ground, wires given as x and y coordinate arrays,
	 * junction dots and four text anchors. The names U1, R1–R4, Ro, G, Rout, R1R2 and R3R4 are the
	 * keys that findNode and getPrimaryItems fill with values.
	 */
	static ArrayList createSchematic()
	{
		ArrayList list = new ArrayList();
		
		list.add(new Component(200, 125, SchematicElement.OPAMP, "U1", 40, -10, 40, -100));
				
		list.add(new Component(75, 150, SchematicElement.RESISTOR, "R1", 0, 20, 0, -35));
		list.add(new Component(275, 150, SchematicElement.RESISTOR, "R2", 0, 20, 0, -35));
		list.add(new Component(375, 0, SchematicElement.RESISTOR, "Ro", 0, 20, 0, -35));
		
		list.add(new Component(75, 0, SchematicElement.RESISTOR, "R3", 0, 20, 0, -35));
		list.add(new Component(275, 0, SchematicElement.RESISTOR, "R4", -20, -35, 20, -35));
		
		list.add(new Component(50, 0, SchematicElement.GROUND));
						
		list.add(new Polyline(new float[] {0, 50}, new float[] {150, 150}));
		
		list.add(new Polyline(new float[] {150, 150, 250}, new float[] {100, 150, 150}));
		list.add(new Polyline(new float[] {150, 150, 250}, new float[] {50, 0, 0}));
		list.add(new Polyline(new float[] {350, 350}, new float[] {0, 75}));
		list.add(new Polyline(new float[] {350, 500}, new float[] {150, 150}));
		list.add(new Polyline(new float[] {450, 450}, new float[] {0, 150}));
		
		list.add(new Junction(150, 150));
		list.add(new Junction(450, 150));
		list.add(new Junction(150, 0));
		list.add(new Junction(350, 0));
		list.add(new Junction(450, 150));

		list.add(new TextLabel("G", 75, -75));
		list.add(new TextLabel("Rout", 75, -100));
		list.add(new TextLabel("R1R2", 0, 80));
		list.add(new TextLabel("R3R4", 0, 55));
		
		return list;
	}
	
	private String gainText(boolean idealResult)
	{
		// When idealResult is true, the halved unloaded gain is shown; getPrimaryItems passes its
		// boundsMode flag as this argument. A negative result, which occurs when the gain
		// formula's denominator turns negative, is reported as no solution.
		final double gain = (idealResult ? 0.5 * idealGain() : loadedGain());
		
		if (gain < 0)
			return TheApp.getStringById(R.string.SchNoSolution);
		
		return TheApp.formatString(R.string.DrvSchGain2, UnitFormatter.formatNumber(gain),
			UnitFormatter.formatDb(UnitFormatter.ratioToDb20(gain)));
	}
	
	@Override
	public final void solve(int id, String[] values, double[] sortedR, double[] sortedK, double[] sortedV) throws AnalysisException
	{
		// Only the gain/output-impedance tuning option is handled; any other id leaves the fields
		// unchanged.
		if (id != R.string.TuneLblGainOutImp)
			return;
		
		try
		{
			// Ro and R4 come from the selected row; R1 = R3 and R2 follow from the target gain.
			roSnapped = roIdeal = UnitFormatter.parseValue(values[0]);
			// The values array follows the column order of analyze's rows, so values[0] is Ro and
			// values[1] is R4.
			final double r4 = UnitFormatter.parseValue(values[1]);
			r4Ideal = r4;
			r4Snapped = r4;
			
			final double fb = roSnapped / outputRout;
			// Example: Ro = 10 and Rout = 50 give fb = 0.2; with R4 = 6k and a gain of 2, R3 =
			// 6000 / (0.4 · 1.5) = 10k.
			final double r3 = r4 / ((fb + fb) * (targetGain - 0.5));
			r3Ideal = r3;
			r1Ideal = r3;
			
			final double r3Value = Solver.roundToSeries(r3, sortedR);
			r3Snapped = r3Value;
			r1Snapped = r3Value;
			
			// R2 is computed from the snapped R3, so its ideal value already accounts for the
			// series rounding of R1 and R3.
			r2Snapped = Solver.roundToSeries(r2Ideal = ((r4Snapped / r3Value + 1) / (1 - fb) - 1) * r3Value, sortedR);
		}
		catch (NumberFormatException ex)
		{
			// Unparsable row text becomes an AnalysisException carrying the parse message.
			throw new AnalysisException(ex.getMessage());
		}
	}
	
	// Type codes: 1 = resistor, 47 = op-amp, -49 = text label.
	@Override
	public final ComponentValue findNode(String name, boolean boundsMode)
	{
		// Each resistor reports its ideal and snapped values. U1 gets a gain-bandwidth row only
		// outside bounds mode, and any other name returns null.
		switch (name)
		{
			case "R1":
				return new ComponentValue(this, name, 1, r1Ideal, r1Snapped);
			case "R2":
				return new ComponentValue(this, name, 1, r2Ideal, r2Snapped);
			case "R3":
				return new ComponentValue(this, name, 1, r3Ideal, r3Snapped);
			case "R4":
				return new ComponentValue(this, name, 1, r4Ideal, r4Snapped);
			case "Ro":
				return new ComponentValue(this, name, 1, roIdeal, roSnapped);
			case "U1":
			{
				ComponentValue cv = new ComponentValue(this, name, 47, TheApp.getStringById(R.string.LblOA));
				if (!boundsMode)
					cv.addRow(TheApp.getStringById(R.string.ICMinGBW), UnitFormatter.formatHertz(gainBandwidth()));
				return cv;
			}
			default:
				return null;
		}
	}
	
	@Override
	public final ArrayList getPrimaryItems(boolean boundsMode)
	{
		ArrayList list = new ArrayList();
		
		// Parts.
		
		list.add(new ComponentValue(this, "R1", 1, r1Ideal, r1Snapped));
		list.add(new ComponentValue(this, "R2", 1, r2Ideal, r2Snapped));
		list.add(new ComponentValue(this, "R3", 1, r3Ideal, r3Snapped));
		list.add(new ComponentValue(this, "R4", 1, r4Ideal, r4Snapped));
		list.add(new ComponentValue(this, "Ro", 1, roIdeal, roSnapped));
		
		ComponentValue cv = new ComponentValue(this, "U1", 47, TheApp.getStringById(R.string.LblOA));

		if (!boundsMode)
			cv.addRow(TheApp.getStringById(R.string.ICMinGBW), UnitFormatter.formatHertz(gainBandwidth()));
		
		list.add(cv);
		
		// Labels.

		list.add(new ComponentValue(this, "G", -49, gainText(boundsMode)));
		list.add(new ComponentValue(this, "Rout", -49, TheApp.formatString(R.string.DrvSchRout1, UnitFormatter.formatResistance(computeRout()))));
		list.add(new ComponentValue(this, "R1R2", -49, "R1 || R2 = " + UnitFormatter.formatResistance(parallelR1R2())));
		list.add(new ComponentValue(this, "R3R4", -49, "R3 || R4 = " + UnitFormatter.formatResistance(parallelR3R4())));

		return list;
	}

	@Override
	public final float[][] getCurve() {return new float[][] {{1, 1}, {1, 1}, {1}, {1}};}

	@Override
	public final ArrayList getSecondaryItems(boolean boundsMode)
	{
		ArrayList list = new ArrayList(4);
		
		// Bounds mode reports the halved unloaded gain and returns an empty list if that gain is
		// negative. Otherwise it reports the loaded gain and adds a gain-bandwidth row.
		if (boundsMode)
		{
			final double gain = 0.5 * idealGain();
			if (gain < 0)
				return list;
			
			list.add(new InfoRow(TheApp.getStringById(R.string.SchGain), TheApp.formatString(R.string.SchGain2,
				UnitFormatter.formatNumber(gain), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(gain)))));
			
			list.add(new InfoRow(TheApp.getStringById(R.string.DrvRout), UnitFormatter.formatResistance(computeRout())));
			list.add(new InfoRow(TheApp.getStringById(R.string.DrvRinMin), UnitFormatter.formatOhms(minInputResistance())));
		}
		else
		{
			final double gain = loadedGain();
			list.add(new InfoRow(TheApp.getStringById(R.string.SchGain), TheApp.formatString(R.string.SchGain2,
				UnitFormatter.formatNumber(gain), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(gain)))));
			
			list.add(new InfoRow(TheApp.getStringById(R.string.DrvRout), UnitFormatter.formatResistance(computeRout())));
			list.add(new InfoRow(TheApp.getStringById(R.string.DrvRinMin), UnitFormatter.formatOhms(minInputResistance())));
			list.add(new InfoRow(TheApp.getStringById(R.string.AmpGBW), UnitFormatter.formatHertz(gainBandwidth())));
		}

		return list;
	}
	
	@Override
	public final ArrayList getDisplayItems(boolean boundsMode) {return createSchematic();}
	
	@Override
	public final void computeTable(double[] gmaxArray, double[] freqArray, double[] vsArray)
	{
		// Ro is the entered one, or 0.3·Rout when it is Auto; R4 is Rfb. As in solve, R1 = R3 set
		// the gain and R2 the output resistance, from the snapped values. The first argument is
		// the resistor series.
		roIdeal = driverRo > 0 ? driverRo : 0.3 * outputRout;
		r4Ideal = rfb;
		// fb and R4 are taken from series values, so the ideal R3 matches what solve computes for
		// the same Ro and R4 row.
		final double fb = Solver.roundToSeries(roIdeal, gmaxArray) / outputRout;
		final double r4 = Solver.roundToSeries(r4Ideal, gmaxArray);
		r3Ideal = r4 / ((fb + fb) * (targetGain - 0.5));
		r1Ideal = r3Ideal;
		final double r3 = Solver.roundToSeries(r3Ideal, gmaxArray);
		// The ideal R2 comes from the snapped R3 and R4. The ideals must all be set before
		// computeResponse snaps them against the same array.
		r2Ideal = ((r4 / r3 + 1) / (1 - fb) - 1) * r3;

		computeResponse(gmaxArray, freqArray, vsArray);
	}
	
	@Override
	public final void computeResponse(double[] sortedRArray, double[] sortedKArray, double[] sortedVArray)
	{
		// Relies on computeTable or solve having set the ideals first. Any ideal still at -1 is
		// passed to roundToSeries as it is.
		r1Snapped = Solver.roundToSeries(r1Ideal, sortedRArray);
		r2Snapped = Solver.roundToSeries(r2Ideal, sortedRArray);
		r3Snapped = Solver.roundToSeries(r3Ideal, sortedRArray);
		r4Snapped = Solver.roundToSeries(r4Ideal, sortedRArray);
		roSnapped = Solver.roundToSeries(roIdeal, sortedRArray);
	}
	
	@Override
	public final void calculate(DataMap map) throws AnalysisException
	{
		// Gains at or below 0.5 are rejected because R3 = R4 / (2·fb·(gain − 0.5)) divides by zero
		// at 0.5 and turns negative below it.
		if ((targetGain = map.getDouble("Gain")) <= 0.5)
			throw new AnalysisException();
		
		outputRout = map.getDouble("Rout");
		
		// Driver Ro.

		if ((driverRo = map.getDoubleOr("Ro", 0)) >= outputRout)
		{
			final String s = TheApp.formatString(R.string.DrvExRoMustLessThan1, UnitFormatter.formatResistance(outputRout));
			throw new AnalysisException(s);
		}
		
		// Feedback resistor.

		rfb = map.getDouble("Rfb");
		freq = map.getDoubleOr("Freq", 100e3);
	}
	
	@Override
	public final void restoreState(HashMap state, Object fieldName, Object fieldValue)
	{
		// Keeps the linear and dB gain fields in step; for example, a Gain of 10 writes a GainDb
		// of 20. A zero, negative or unparsable gain clears GainDb, since it has no decibel value.
		if (fieldName.equals("Gain"))
		{
			try
			{
				double value = UnitFormatter.parseValue(fieldValue.toString());
				if (value > 0.0)
					state.put("GainDb", UnitFormatter.formatNumber(UnitFormatter.ratioToDb20(value)));
				else
					throw new NumberFormatException();
			}
			catch (NumberFormatException ex)
			{
				state.put("GainDb", "");
			}
		}
		else if (fieldName.equals("GainDb"))
		{
			try
			{
				final String s = fieldValue.toString();
				final double value = UnitFormatter.parseValue(s);
				state.put("Gain", UnitFormatter.formatNumber(UnitFormatter.dbToRatio(value)));
			}
			catch (NumberFormatException ex)
			{
				state.put("Gain", "");				
			}
		}
	}

	@Override
	public final TuneOption[] getNodes()
	{
		// When a fixed Ro is entered there is nothing to tune, so no option is offered.
		if (driverRo > 0.0)
			return null;
		
		final String desc = TheApp.formatString(R.string.TuneTgtGainRout3,
			UnitFormatter.formatNumber(targetGain),
			UnitFormatter.formatDb(UnitFormatter.ratioToDb20(targetGain)),
			UnitFormatter.formatResistance(outputRout));
		final String roText = UnitFormatter.formatResistance(roSnapped);

		// The four headers follow the order of the row strings that analyze sends and solve reads
		// back.
		return new TuneOption[] {new TuneOption(R.string.TuneLblGainOutImp,
			TheApp.getStringById(R.string.TuneLblGainOutImp), desc,
			"Ro", roText, ResistanceUnit.values(), new String[]
		{
			"Ro",
			"R4",
			TheApp.getStringById(R.string.TuneHdrGain),
			TheApp.getStringById(R.string.TuneHdrRo),
		})};
	}
	
	@Override
	public final void analyze(int id, double minRo, double[] sortedR, double[] sortedK, double[] sortedV, Network.Listener listener)
	{
		if (id != R.string.TuneLblGainOutImp)
			return;
		
		// This is the same gain − 0.5 factor that solve divides by.
		final double gain = targetGain - 0.5;
		
		final double[] r2 = new double[2];

		// R4 candidates walk the series from about 0.8·rfb until one reaches 1.2·rfb. That last
		// value is still emitted, because the loop test comes after the body.
		final Solver.FreqIterator iterRfb = Solver.iterate(rfb * .8, sortedR);
		final double maxRfb = 1.2 * rfb;
		// Ro runs from minRo up to twice minRo but never past 0.9·Rout. For example, minRo = 15
		// and Rout = 50 give min(30, 45) = 30, which keeps 1 − fb at 0.1 or more.
		final double maxRo = Math.min(minRo + minRo, 0.9 * outputRout);

		final Solver.FreqIterator iterRo = Solver.iterate(minRo, sortedR);

		while (true)
		{
			final double ro = iterRo.next();
			// The loop ends when Ro passes its limit or when listener.isDone() returns false.
			if (!(ro <= maxRo) || !listener.isDone())
				return;
			
			final double fb = ro / outputRout;
			
			double rfbValue;
			do
			{
				rfbValue = iterRfb.next();
				final double r1r2 = rfbValue / ((fb + fb) * gain);
				
				// R1 = R3 is the series value nearest r1r2, as solve rounds it, so r2 holds that
				// one value (count 1) and the row applies as it shows.
				int i = Solver.findBracket(Solver.roundToSeries(r1r2, sortedR), sortedR, r2);
				do
				{
					i--;
					// The roles match solve: r2[i] is R1 = R3, rfbValue is R4, and r1 is R2.
					// For example, fb = 0.2, R3 = 10k and R4 = 6k give k = 1.6 and R2 = (1.6/0.8 -
					// 1)·10k = 10k.
					final double k = rfbValue / r2[i] + 1;
					final double r1 = Solver.roundToSeries((k / (1 - fb) - 1) * r2[i], sortedR);
					// g is loadedGain's formula with R1 = R3 = r2[i], R2 = r1 and R4 = rfbValue.
					// The fourth column uses computeRout's expression for the same parts.
					final double g = ((ro + r1) * r2[i] + rfbValue * r1) * outputRout / (((ro + r1) * r2[i] -
						r2[i] * rfbValue) * outputRout + (r2[i] + r1) * r2[i] * ro);
					
					String[] vector = new String[] {
						UnitFormatter.formatResistance(ro),
						UnitFormatter.formatResistance(rfbValue),
						UnitFormatter.formatNumber(g),
						UnitFormatter.formatResistance(ro / (1 - k / (r1 / r2[i] + 1) + ro / (r2[i] + r1)))
					};
					
					listener.onResult(vector);
				}
				while (i > 0);
			}
			while (rfbValue < maxRfb);
			
			// Rewinds the R4 candidates so that each Ro walks the same 0.8·rfb to 1.2·rfb range.
			iterRfb.reset();
		}
	}
}
