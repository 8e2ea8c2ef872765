/*
 * Designs a fully differential amplifier driver. The Ro resistors and the R3 feedback set an
 * effective output resistance equal to Rout, while R1 and R2 set the gain. calculate copies and
 * checks the entered values. computeTable turns them into nominal resistor targets, and
 * computeResponse rounds those to the chosen series, so the Value fields mean something only after
 * that sequence. When Ro is on Auto, getNodes offers a tuning option: solve applies one chosen Ro
 * and R2, and analyze sweeps nearby candidates and sends gain and output-resistance rows to a
 * listener. The report methods read the rounded parts through computeGain and outputResistance,
 * and buildSchematic draws the mirrored circuit whose part names match findNode.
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
import java.util.ArrayList;
import java.util.HashMap;

final class FullyDiffAmpDriver extends CircuitComponent implements Network, Serializable
{
	/**
	 * Inputs copied by calculate; ro is 0 when Ro was left on Auto, which computeTable and
	 * getNodes both treat as a request to derive Ro instead of using it.
	 */
	private double gain = 0.0;
	private double rout = 0.0;
	private double ro = 0.0;
	private double rfb = 0.0;
	private double freq = 0.0;

	//Resistors:
	private double r1Nominal = -1.0, r2Nominal = -1.0, r3Nominal = -1.0, roNominal = -1.0;
	/**
	 * Each Value is its Nominal rounded by Solver.roundToSeries, set by computeResponse or solve;
	 * all start at -1, so report methods called before either runs show -1 resistors.
	 */
	private double r1Value = -1.0, r2Value = -1.0, r3Value = -1.0, roValue = -1.0;

	FullyDiffAmpDriver(final int id)
	{
		super(DriverType.FullyDiffActTermDriver, id);
		// Registers the input fields with their default texts; Gain 0.5 and GainDb -6.021 are the
		// same setting, since 20·log10(0.5) ≈ -6.021, and Ro starts on the Auto text instead of a
		// number.
		final var ctx = getContext();
		ctx.put("Gain", new Message(3, R.string.AmpInGain, "0.5", 0.1, 100.0));
		ctx.put("GainDb", new Message(3, R.string.AmpInGainDb, "-6.021", -20.0, 40.0));
		ctx.put("Rout", new Message(3, R.string.DrvInRout, "50", 1.0E-3, 1.0E3));
		ctx.put("Ro", new Message(3, R.string.DrvInRo, TheApp.getStringById(R.string.WzdInAuto), 0.0, 1.0E3));
		ctx.put("Rfb", new Message(3, R.string.DrvInRfb, "1000", 1.0, 100.0E3));
		ctx.put("Freq", new Message(3, R.string.AmpInFreq, "100k", 1.0, 1.0E12));
	}

	/**
	 * Gain from the rounded parts: Rout in parallel with 2·R3, then the term (2·Ro + that)/that
	 * less R2/R3, then R2 over R1 times that term. With Rout 50, Ro 4.99, R2 1000, R3 1240 and R1
	 * 4990: the parallel value is 49.01, the term is 1.2036 − 0.8065 = 0.3972, and the gain is
	 * 1000/(4990·0.3972) ≈ 0.505.
	 */
	private double computeGain()
	{
		// R1 = r1Value, R2 = r2Value, R3 = r3Value, Ro = roValue
		final double r3Parallel = rout * 2.0 * r3Value / (rout + r3Value * 2.0);
		final double source = (roValue * 2.0 + r3Parallel) / r3Parallel - r2Value / r3Value;
		return r2Value / (r1Value * source);
	}

	/**
	 * Builds a new drawing list on each call: U1 plus mirrored upper (positive y) and lower
	 * (negative y) copies of R1, R2, R3 and Ro with their wires and junctions, and the G and Rout
	 * text anchors that getPrimaryItems fills under the same names.
	 */
	static ArrayList buildSchematic()
	{
		final ArrayList rv = new ArrayList<>();
		rv.add(new Component(200.0f, 50.0f, SchematicElement.DIFF_AMP, "U1", 40.0f, -15.0f, 40.0f, -105.0f));
		rv.add(new Component(75.0f, 150.0f, SchematicElement.RESISTOR, "R1", 0.0f, 20.0f, 0.0f, -35.0f));
		rv.add(new Component(75.0f, -150.0f, SchematicElement.RESISTOR, "R1", 0.0f, 20.0f, 0.0f, -35.0f));
		rv.add(new Component(175.0f, 150.0f, SchematicElement.RESISTOR, "R2", -10.0f, 20.0f, 30.0f, 20.0f));
		rv.add(new Component(175.0f, -150.0f, SchematicElement.RESISTOR, "R2", -10.0f, -35.0f, 30.0f, -35.0f));
		rv.add(new Component(175.0f, 100.0f, SchematicElement.RESISTOR, "R3", -10.0f, -35.0f, 30.0f, -35.0f));
		rv.add(new Component(175.0f, -100.0f, SchematicElement.RESISTOR, "R3", -10.0f, 20.0f, 30.0f, 20.0f));
		rv.add(new Component(325.0f, 150.0f, SchematicElement.RESISTOR, "Ro", 0.0f, 20.0f, 0.0f, -35.0f));
		rv.add(new Component(325.0f, -150.0f, SchematicElement.RESISTOR, "Ro", 0.0f, 20.0f, 0.0f, -35.0f));
		rv.add(new Polyline(new float[] { 0.0f, 50.0f }, new float[] { 150.0f, 150.0f }));
		rv.add(new Polyline(new float[] { 0.0f, 50.0f }, new float[] { -150.0f, -150.0f }));
		rv.add(new Polyline(new float[] { 150.0f, 150.0f }, new float[] { 25.0f, 150.0f }));
		rv.add(new Polyline(new float[] { 150.0f, 150.0f }, new float[] { -25.0f, -150.0f }));
		rv.add(new Polyline(new float[] { 250.0f, 300.0f, 300.0f }, new float[] { 150.0f, 150.0f, 25.0f }));
		rv.add(new Polyline(new float[] { 250.0f, 300.0f, 300.0f }, new float[] { -150.0f, -150.0f, -25.0f }));
		// These two wires cross over: the upper R3 wire ends on the lower line at y −150, and the
		// lower R3 wire on the upper line at y 150, so each R3 reaches the opposite half.
		rv.add(new Polyline(new float[] { 250.0f, 400.0f, 400.0f, 475.0f }, new float[] { 100.0f, 100.0f, -150.0f, -150.0f }));
		rv.add(new Polyline(new float[] { 250.0f, 425.0f, 425.0f }, new float[] { -100.0f, -100.0f, 150.0f }));
		rv.add(new Polyline(new float[] { 400.0f, 475.0f }, new float[] { 150.0f, 150.0f }));
		rv.add(new Junction(150.0f, 150.0f));
		rv.add(new Junction(150.0f, 100.0f));
		rv.add(new Junction(150.0f, -100.0f));
		rv.add(new Junction(150.0f, -150.0f));
		rv.add(new Junction(300.0f, 150.0f));
		rv.add(new Junction(300.0f, -150.0f));
		rv.add(new Junction(425.0f, 150.0f));
		rv.add(new Junction(400.0f, -150.0f));
		rv.add(new TextLabel("G", 75.0f, -225.0f));
		rv.add(new TextLabel("Rout", 75.0f, -250.0f));
		return rv;
	}

	/**
	 * Passes the gain, the signal frequency and a fixed 200 to the inherited product helper;
	 * findNode and both item lists show the result as a bandwidth row.
	 */
	private double gainBandwidth()
	{
		return product(gain, freq, 200.0);
	}

	/**
	 * Caption for the G text anchor, giving the gain of the rounded parts both as a ratio and in
	 * dB.
	 */
	private String gainLabel()
	{
		final double g2 = computeGain();
		return TheApp.formatString(R.string.DrvSchGain2, UnitFormatter.formatNumber(g2), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(g2)));
	}

	// Compute R1 so that computeGain ≈ target gain
	private double solveR1(final double r2, final double r3, final double ro)
	{
		// Same term as computeGain, with the candidate parts in place of the fields, solved for R1
		// = R2/(gain·term). With R2 1000, R3 1240, Ro 4.99 and gain 0.5, the term is 0.3972 and R1
		// ≈ 5036, which rounds to 4990.
		final double r3Parallel = rout * 2.0 * r3 / (rout + r3 * 2.0);
		final double source = (ro * 2.0 + r3Parallel) / r3Parallel - r2 / r3;
		return r2 / gain / source;
	}

	// Effective output resistance: 2*roValue / (1 - R2/R3)
	private double outputResistance()
	{
		// Before R3 is set (still −1) the plain Ro is returned; when R2 reaches or exceeds R3 the
		// ratio is not positive and the result is infinite. Defaults give 9.98/(1 − 1000/1240) ≈
		// 51.6 Ω against the 50 Ω target.
		if (r3Value <= 0.0)
		{
			return roValue;
		}
		final double feedbackRatio = 1.0 - r2Value / r3Value;
		return feedbackRatio <= 0.0 ? Double.POSITIVE_INFINITY : ((roValue + roValue) / feedbackRatio);
	}

	@Override
	public final void solve(final int depNameId, final String[] depValues, final double[] optRLevels, final double[] optCLevels, final double[] optLLevels) throws AnalysisException
	{
		// Only the gain/output-impedance tuning option is handled; any other id leaves every field
		// as it was.
		if (depNameId == R.string.TuneLblGainOutImp)
		{
			try
			{
				// Ro and R2 are kept as entered, not rounded. R3 = R2/(1 − 2·Ro/Rout) makes
				// 2·Ro/(1 − R2/R3) equal Rout before rounding; for Ro 4.99, R2 1000 and Rout 50
				// that is 1000/0.8004 ≈ 1249. R1 is then fitted to the rounded R3.
				roNominal = UnitFormatter.parseValue(depValues[0]);
				roValue = roNominal;
				r2Nominal = UnitFormatter.parseValue(depValues[1]);
				r2Value = r2Nominal;
				r3Nominal = r2Nominal / (1.0 - (roValue + roValue) / rout);
				r3Value = Solver.roundToSeries(r3Nominal, optRLevels);
				r1Nominal = solveR1(r2Value, r3Value, roValue);
				r1Value = Solver.roundToSeries(r1Nominal, optRLevels);
			}
			catch (final NumberFormatException nfe)
			{
				// A parse failure becomes an AnalysisException carrying the parser's message;
				// fields assigned before the failing parse keep their new values.
				throw new AnalysisException(nfe.getMessage());
			}
		}
	}

	@Override
	public final ComponentValue findNode(final String nodeName, final boolean getExtraData)
	{
		// Answers the same names as the schematic parts; U1 gets its minimum bandwidth row only
		// when getExtraData is false, and an unknown name yields null.
		switch (nodeName)
		{
			case "U1":
			{
				final ComponentValue u1 = new ComponentValue(this, nodeName, 47, TheApp.getStringById(R.string.LblFDA));
				if (!getExtraData)
				{
					u1.addRow(TheApp.getStringById(R.string.ICMinGBW), UnitFormatter.formatHertz(gainBandwidth()));
				}
				return u1;
			}
			case "R1":
				return new ComponentValue(this, nodeName, 1, r1Nominal, r1Value);
			case "R2":
				return new ComponentValue(this, nodeName, 1, r2Nominal, r2Value);
			case "R3":
				return new ComponentValue(this, nodeName, 1, r3Nominal, r3Value);
			case "Ro":
				return new ComponentValue(this, nodeName, 1, roNominal, roValue);
			default:
				return null;
		}
	}

	@Override
	public final ArrayList getPrimaryItems(final boolean getExtraData)
	{
		// Same rows that findNode builds, in R1, R2, R3, Ro, U1 order, followed by the captions
		// for the G and Rout text anchors.
		final ArrayList<ComponentValue> rv = new ArrayList<>();

		rv.add(new ComponentValue(this, "R1", 1, r1Nominal, r1Value));
		rv.add(new ComponentValue(this, "R2", 1, r2Nominal, r2Value));
		rv.add(new ComponentValue(this, "R3", 1, r3Nominal, r3Value));
		rv.add(new ComponentValue(this, "Ro", 1, roNominal, roValue));
		final ComponentValue u1 = new ComponentValue(this, "U1", 47, TheApp.getStringById(R.string.LblFDA));
		if (!getExtraData)
		{
			u1.addRow(TheApp.getStringById(R.string.ICMinGBW), UnitFormatter.formatHertz(gainBandwidth()));
		}
		rv.add(u1);
		rv.add(new ComponentValue(this, "G", -49, gainLabel()));
		// The Rout caption shows the output resistance the rounded parts achieve, not the entered
		// target.
		rv.add(new ComponentValue(this, "Rout", -49, TheApp.formatString(R.string.DrvSchRout1, UnitFormatter.formatResistance(outputResistance()))));
		return rv;
	}

	@Override
	public final float[][] getCurve()
	{
		return new float[][] { { 1.0f, 1.0f }, { 1.0f, 1.0f }, { 1.0f }, { 1.0f } };
	}

	@Override
	public final ArrayList getSecondaryItems(final boolean getExtraData)
	{
		final var rv = new ArrayList<>();
		final var g2 = computeGain();
		rv.add(new InfoRow(TheApp.getStringById(R.string.SchGain), TheApp.formatString(R.string.SchGain2, UnitFormatter.formatNumber(g2), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(g2)))));
		rv.add(new InfoRow(TheApp.getStringById(R.string.DrvRout), UnitFormatter.formatResistance(outputResistance())));
		// Minimum input resistance is reported as R1 + R1, matching the two R1s in the schematic.
		rv.add(new InfoRow(TheApp.getStringById(R.string.DrvRinMin), UnitFormatter.formatResistance(r1Value + r1Value)));
		if (!getExtraData)
		{
			rv.add(new InfoRow(TheApp.getStringById(R.string.AmpGBW), UnitFormatter.formatHertz(gainBandwidth())));
		}
		return rv;
	}

	@Override
	public final ArrayList getDisplayItems(final boolean getExtraData)
	{
		return buildSchematic();
	}

	@Override
	public final void computeTable(final double[] optRLevels, final double[] optCLevels, final double[] optLLevels)
	{
		// Ro is the entered one, or a tenth of Rout when it is Auto; R2 is Rfb. As in solve, R3
		// sets the output resistance 2·Ro/(1 − R2/R3) to Rout and R1 the gain, each from the
		// already rounded values: the defaults give Ro 4.99, R3 1240 and R1 4990.
		roNominal = ro > 0.0 ? ro : rout * 0.1;
		r2Nominal = rfb;
		final double roRounded = Solver.roundToSeries(roNominal, optRLevels);
		r3Nominal = Solver.roundToSeries(r2Nominal, optRLevels) / (1.0 - (roRounded + roRounded) / rout);
		r1Nominal = solveR1(Solver.roundToSeries(r2Nominal, optRLevels), Solver.roundToSeries(r3Nominal, optRLevels), roRounded);
		// Rounds all four nominals into the Value fields that the report methods read.
		computeResponse(optRLevels, optCLevels, optLLevels);
	}

	@Override
	public final void computeResponse(final double[] optRLevels, final double[] optCLevels, final double[] optLLevels)
	{
		// Recomputes every Value from its Nominal, so it can be rerun with other series levels
		// without redoing computeTable; roValue ends equal to the roRounded used there.
		r1Value = Solver.roundToSeries(r1Nominal, optRLevels);
		r2Value = Solver.roundToSeries(r2Nominal, optRLevels);
		r3Value = Solver.roundToSeries(r3Nominal, optRLevels);
		roValue = Solver.roundToSeries(roNominal, optRLevels);
	}

	@Override
	public final void calculate(final DataMap dataMap) throws AnalysisException
	{
		// Gain, Rout and Rfb are required reads, while Ro and Freq fall back to 0 and 100 kHz. The
		// check runs before rfb and freq are read, so a rejected Ro leaves those two at their
		// previous values but gain and rout already updated.
		gain = dataMap.getDouble("Gain");
		rout = dataMap.getDouble("Rout");
		ro = dataMap.getDoubleOr("Ro", 0.0);
		// Ro must stay below half of Rout, and an empty Ro defaults to 0 (Auto).
		if (ro + ro >= rout)
		{
			throw new AnalysisException(TheApp.formatString(R.string.DrvExRoMustLessThan1, UnitFormatter.formatResistance(rout * 0.5)));
		}
		rfb = dataMap.getDouble("Rfb");
		freq = dataMap.getDoubleOr("Freq", 100.0E3);
	}

	@Override
	public final void restoreState(final HashMap context, final Object fieldName, final Object fieldValue)
	{
		// Keeps Gain and GainDb in step: a new positive ratio writes its dB value (0.5 gives
		// −6.021), while a zero, negative or unreadable ratio clears GainDb.
		if (fieldName.equals("Gain"))
		{
			try
			{
				final double ratio = UnitFormatter.parseValue(fieldValue.toString());
				if (ratio > 0.0)
				{
					context.put("GainDb", UnitFormatter.formatNumber(UnitFormatter.ratioToDb20(ratio)));
					return;
				}
			}
			catch (final NumberFormatException ignored)
			{
			}
			context.put("GainDb", "");
		}
		else if (fieldName.equals("GainDb"))
		{
			// A dB entry writes the matching ratio and an unreadable one clears Gain; fields other
			// than these two are ignored.
			try
			{
				context.put("Gain", UnitFormatter.formatNumber(UnitFormatter.dbToRatio(UnitFormatter.parseValue(fieldValue.toString()))));
			}
			catch (final NumberFormatException ignored)
			{
				context.put("Gain", "");
			}
		}
	}

	@Override
	public final TuneOption[] getNodes()
	{
		// The tuning option is offered only when Ro is on Auto, so an entered Ro returns null. The
		// option starts from the current roValue, and its four columns match the rows analyze
		// emits: Ro, R2, gain and output resistance.
		if (ro > 0.0)
		{
			return null;
		}
		return new TuneOption[]
				{
						new TuneOption(R.string.TuneLblGainOutImp, TheApp.getStringById(R.string.TuneLblGainOutImp),
								TheApp.formatString(R.string.TuneTgtGainRout3, UnitFormatter.formatNumber(gain), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(gain)), UnitFormatter.formatResistance(rout)),
								"Ro", UnitFormatter.formatResistance(roValue), ResistanceUnit.values(),
								new String[] { "Ro", "R2", TheApp.getStringById(R.string.TuneHdrGain), TheApp.getStringById(R.string.TuneHdrRo) })
				};
	}

	@Override
	public final void analyze(final int depNameId, final double plRLevel, final double[] optRLevels, final double[] optCLevels, final double[] optLLevels, final Network.Listener listener)
	{
		if (depNameId == R.string.TuneLblGainOutImp)
		{
			// half of Rout
			final double goodR1 = rout * 0.5;
			final double[] r1Set = new double[2];
			final double[] r3Set = new double[2];
			// R2 candidates come from the series starting at 0.8·Rfb, and the do-while stops only
			// after a value at or past 1.2·Rfb has been used; Ro candidates start at plRLevel.
			final var r2Iter = Solver.iterate(rfb * 0.8, optRLevels);
			final var end = rfb * 1.2;
			final var plRLevelMax = Math.min(plRLevel + plRLevel, rout * 0.49);  // at most twice the start value and below half of Rout
			final var roIter = Solver.iterate(plRLevel, optRLevels);
			// The sweep goes on only while listener.isDone() returns true, checked once per Ro, so
			// every R2, R3 and R1 combination for the current Ro is emitted before the check.
			for (var roVal = roIter.next(); roVal <= plRLevelMax && listener.isDone(); roVal = roIter.next())  // iterate Ro
			{
				double r2Val;
				do                                                         // iterate R2
				{
					r2Val = r2Iter.next();
					// r2Val / (1 − roVal/goodR1) is the same R3 target as in solve, because goodR1
					// is Rout/2. R3 and R1 are the series values nearest their targets, as solve
					// rounds them, so each set holds one value and the row applies as it shows.
					int r3Len = Solver.findBracket(Solver.roundToSeries(r2Val / (1.0 - roVal / goodR1), optRLevels), optRLevels, r3Set);
					do                                                         // iterate R3
					{
						// The do-while reads r3Set[--r3Len] before testing, so it relies on
						// findBracket returning a count of at least one; r1Set below is read the
						// same way.
						final var r3Val = r3Set[--r3Len];
						// Same quantities as computeGain: parR3Ro is Rout in parallel with 2·R3,
						// and rinv is the term that R1 multiplies.
						final var parR3RoDbl = 2.0 * roVal;
						final var parR3Ro = (r3Val + r3Val) * rout / (rout + r3Val + r3Val);
						final var op = (parR3RoDbl + parR3Ro) / parR3Ro;
						final var rinv = op - r2Val / r3Val;
						int r1Len = Solver.findBracket(Solver.roundToSeries(r2Val / (gain * rinv), optRLevels), optRLevels, r1Set);
						do                                                    // iterate R1
						{
							final var r1Val = r1Set[--r1Len];
							// g is the gain these exact parts give, and the last column is their
							// output resistance 2·Ro/(1 − R2/R3).
							final var g = r2Val / (r1Val * rinv);
							listener.onResult(new String[] { UnitFormatter.formatResistance(roVal), UnitFormatter.formatResistance(r2Val), UnitFormatter.formatNumber(g), UnitFormatter.formatResistance(parR3RoDbl / (1.0 - r2Val / r3Val)) });
						} while (r1Len > 0);
					} while (r3Len > 0);
				} while (r2Val < end);
				// restart the R2 sweep for the next Ro
				r2Iter.reset();
			}
		}
	}
}
