/*
 * Sizes the parts of an op-amp compensator with an integrator, two zeros and two poles, then
 * reports the part values, corner frequencies and response. The constructor seeds the input keys,
 * and restoreState keeps Gain and GainDb in step while making the phase entry and the four
 * corner-frequency entries exclusive. calculate reads and checks the inputs, and computeTable
 * turns them into unrounded Low values. computeResponse then rounds those into the High values,
 * which the compute helpers, fillPoints and all reporting methods read, so calculate and
 * computeTable must run before any of them. Rfb1 is fixed at 10 kΩ and the rest of the network
 * follows from the target corners and the gain asked at the boost frequency. buildSchematic and
 * getDisplayItems draw the circuit and a frequency sketch whose named labels match the names
 * findNode and getPrimaryItems resolve.
 */
package circuit.compensation;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import calc2.AnalysisException;
import calc2.CircuitComponent;
import calc2.CircuitSupport;
import calc2.ComponentValue;
import calc2.DataMap;
import calc2.InfoRow;
import calc2.Message;
import calc2.SimulationResult;
import calc2.Solver;
import calc2.UnitFormatter;
import numeric.Complex;
import schematic.ArrowLine;
import schematic.Component;
import schematic.Junction;
import schematic.Polyline;
import schematic.SchematicElement;
import schematic.TextLabel;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;

final class CompensationOpAmp
		extends CircuitComponent
		implements SimulationResult
{
	CompensationOpAmp(int round)
	{
		super(CompensatorType.CompensationOpAmpTypeIII, round);

		// Each input key gets a default text; the default gain 0.2239 is the ratio for -13 dB, so
		// the two gain entries start in step.
		AbstractMap dm = getContext();
		dm.put("F", new Message(3, R.string.CtrInFreqBoost, "5000", 1, 1e6));
		dm.put("GainDb", new Message(3, R.string.CtrInGainBoostDb, "-13", -60.0, 120.0));
		dm.put("Gain", new Message(3, R.string.CtrInGainBoost, "0.2239", 1e-3, 1e6));
		dm.put("P", new Message(3, R.string.CtrInPhaseBoost, "88", 1.0, 179.0));
		// The four corner frequencies start as the localized auto text, the same text restoreState
		// writes when a phase is entered.
		dm.put("Z1", new Message(3, R.string.CtrInFreqZero1, TheApp.getStringById(R.string.WzdInAuto), 0.1, 1e6));
		dm.put("Z2", new Message(3, R.string.CtrInFreqZero2, TheApp.getStringById(R.string.WzdInAuto), 0.1, 1e6));
		dm.put("P1", new Message(3, R.string.CtrInFreqPole1, TheApp.getStringById(R.string.WzdInAuto), 1, 5e6));
		dm.put("P2", new Message(3, R.string.CtrInFreqPole2, TheApp.getStringById(R.string.WzdInAuto), 1, 5e6));
	}

	@Override
	public boolean isSelected(int mask)
	{
		return CircuitSupport.isSelected(this, mask);
	}


	@Override
	public int getCount()
	{
		return CircuitSupport.getCount(this);
	}

	@Override
	public String[] getNames()
	{
		return CircuitSupport.getNames(this);
	}

	private double boostFreq = 0.0;      // boost frequency
	private double boostPhase = 0.0;
	private double boostGain = 0.0;
	private double zero1Freq = 0.0;
	private double zero2Freq = 0.0;
	private double pole1Freq = 0.0;
	private double pole2Freq = 0.0;
	/**
	 * Low fields hold unrounded values from computeTable; High fields hold them rounded by
	 * computeResponse and feed every frequency and response calculation. The capacitors and R1, R2
	 * stay at -1 until computeTable runs.
	 */
	private double c1Low = -1.0;
	private double c1High = -1.0;
	private double c2Low = -1.0;
	private double c2High = -1.0;
	private double c3Low = -1.0;
	private double c3High = -1.0;
	/**
	 * Rfb1 is fixed at 1.0 × 10e3 = 10 kΩ, and computeTable resets both fields to that same value.
	 */
	private double rfb1Low = 1.0 * 10e3;
	private double rfb1High = 1.0 * 10e3;
	private double r1Low = -1.0;
	private double r1High = -1.0;
	private double r2Low = -1.0;
	private double r2High = -1.0;

	/**
	 * Part names return rounded values from the High fields (Low, High pair); U1 carries a
	 * minimum-GBW row from computeGbw.
	 */
	@Override
	public final ComponentValue findNode(String name, boolean useReal)
	{
		switch (name)
		{
			case "C1":
				return new ComponentValue(this, name, 4, c1Low, c1High);
			case "C2":
				return new ComponentValue(this, name, 4, c2Low, c2High);
			case "C3":
				return new ComponentValue(this, name, 4, c3Low, c3High);
			case "R1":
				return new ComponentValue(this, name, 1, r1Low, r1High);
			case "R2":
				return new ComponentValue(this, name, 1, r2Low, r2High);
			case "U1":
				return new ComponentValue(this, name, 47, TheApp.getStringById(R.string.LblOA))
						.addRow(TheApp.getStringById(R.string.ICMinGBW), UnitFormatter.formatHertz(computeGbw()));
			case "Rfb1":
				return new ComponentValue(this, name, 1, rfb1Low, rfb1High);
			default:
				// Corner-frequency markers resolve only when useReal is set; otherwise, and for
				// any unknown name, the lookup returns null.
				if (useReal)
				{
					// corner frequencies shown on the chart
					switch (name)
					{
						case "fp0":
						{
							double freq = computeFp0();
							return new ComponentValue(this, name, -18, freq, freq);
						}
						case "fp1":
						{
							double freq = computeFp1();
							return new ComponentValue(this, name, -18, freq, freq);
						}
						case "fp2":
						{
							double freq = computeFp2();
							return new ComponentValue(this, name, -18, freq, freq);
						}
						case "fz1":
						{
							double freq = computeFz1();
							return new ComponentValue(this, name, -18, freq, freq);
						}
						case "fz2":
						{
							double freq = computeFz2();
							return new ComponentValue(this, name, -18, freq, freq);
						}
						default:
							break;
					}
				}
				return null;
		}
	}

	@Override
	public final ArrayList getPrimaryItems(boolean useReal)
	{
		ArrayList list = new ArrayList();
		list.add(new ComponentValue(this, "Rfb1", 1, rfb1Low, rfb1High));
		list.add(new ComponentValue(this, "R1", 1, r1Low, r1High));
		list.add(new ComponentValue(this, "R2", 1, r2Low, r2High));
		list.add(new ComponentValue(this, "C1", 4, c1Low, c1High));
		list.add(new ComponentValue(this, "C2", 4, c2Low, c2High));
		list.add(new ComponentValue(this, "C3", 4, c3Low, c3High));

		// opAmp
		ComponentValue cv = new ComponentValue(this, "U1", 47, TheApp.getStringById(R.string.LblOA));
		list.add(cv.addRow(TheApp.getStringById(R.string.ICMinGBW), UnitFormatter.formatHertz(computeGbw())));

		// zf and pf
		double fz = 0.5 * (computeFz1() + computeFz2());
		double fp = 0.5 * (computeFp1() + computeFp2());

		list.add(new ComponentValue(this, "zf", -49, UnitFormatter.formatHertz(fz)));
		list.add(new ComponentValue(this, "pf", -49, UnitFormatter.formatHertz(fp)));

		double fboost = boostFreq;
		if (useReal)
		{
			// With real parts the boost frequency is the geometric mean of zf and pf, e.g.
			// sqrt(2122 Hz × 11780 Hz) ≈ 5000 Hz; otherwise the entered frequency is used.
			fboost = Math.sqrt(fz * fp);
			String s = TheApp.formatString(R.string.CtrCompSchFboost1, UnitFormatter.formatHertz(fboost));
			list.add(new ComponentValue(this, "cf", -49, s));

			s = UnitFormatter.formatHertz(computeFp0());
			list.add(new ComponentValue(this, "pf0", -49, s));
		}

		// Gain and phase are read from the modelled response at that single frequency.
		Complex[] c = fillPoints(0, new double[]{fboost}, new Complex[1]);
		double gainBoost = c[0].magnitude();
		double gbDb = UnitFormatter.ratioToDb20(gainBoost);
		String sGainBoost = TheApp.formatString(R.string.CtrCompSchA2, UnitFormatter.formatNumber(gainBoost), UnitFormatter.formatDb(gbDb));
		list.add(new ComponentValue(this, "A", -49, sGainBoost));

		double pa = adjustedPhase(c[0]);

		String sPhaseBoost = TheApp.formatString(R.string.CtrCompSchPhase1, UnitFormatter.formatDegrees(pa));
		list.add(new ComponentValue(this, "P", -49, sPhaseBoost));

		return list;
	}

	@Override
	public final ArrayList getSecondaryItems(boolean useReal)
	{
		ArrayList list = new ArrayList();

		String t = TheApp.getStringById(R.string.CtrCompFp0);
		String v = UnitFormatter.formatHertz(computeFp0());
		list.add(new InfoRow(t, v));

		double fz1 = computeFz1();
		double fz2 = computeFz2();
		double fp1 = computeFp1();
		double fp2 = computeFp2();

		t = TheApp.getStringById(R.string.CtrCompFz1);
		v = UnitFormatter.formatHertz(fz1);
		list.add(new InfoRow(t, v));

		t = TheApp.getStringById(R.string.CtrCompFz2);
		v = UnitFormatter.formatHertz(fz2);
		list.add(new InfoRow(t, v));

		t = TheApp.getStringById(R.string.CtrCompFp1);
		v = UnitFormatter.formatHertz(fp1);
		list.add(new InfoRow(t, v));

		t = TheApp.getStringById(R.string.CtrCompFp2);
		v = UnitFormatter.formatHertz(fp2);
		list.add(new InfoRow(t, v));

		// Same boost-frequency choice as getPrimaryItems, but shown as info rows instead of
		// schematic labels.
		double fBoost = boostFreq;
		if (useReal)
		{
			double fz = 0.5 * (fz1 + fz2);
			double fp = 0.5 * (fp1 + fp2);
			fBoost = Math.sqrt(fz * fp);
			t = TheApp.getStringById(R.string.CtrFboost);
			list.add(new InfoRow(t, UnitFormatter.formatHertz(fBoost)));
		}

		Complex[] c = fillPoints(0, new double[]{fBoost}, new Complex[1]);

		double gb = c[0].magnitude();
		t = TheApp.getStringById(R.string.CtrGainBoost);
		double gDb = UnitFormatter.ratioToDb20(gb);
		v = TheApp.formatString(R.string.SchGain2, UnitFormatter.formatNumber(gb), UnitFormatter.formatDb(gDb));
		list.add(new InfoRow(t, v));

		double pa = adjustedPhase(c[0]);

		t = TheApp.getStringById(R.string.CtrCompPhaseBoost);
		list.add(new InfoRow(t, UnitFormatter.formatDegrees(pa)));

		t = TheApp.getStringById(R.string.AmpGBW);
		list.add(new InfoRow(t, UnitFormatter.formatHertz(computeGbw())));

		return list;
	}

	/**
	 * The argument is ignored; the order matches getLabels.
	 */
	@Override
	public final double[] getValues(int which)
	{
		return new double[]{computeFz1(), computeFz2(), computeFp1(), computeFp2()};
	}

	/**
	 * Strips the inverting integrator's 90° and sign from the raw phase, leaving the boost. For
	 * example, a raw +178° gives 88°, and a raw -182° gives 88° too.
	 */
	private static double adjustedPhase(Complex c)
	{
		double r;
		if ((r = c.phaseDegrees()) > 0.0) r -= 90.0;
		else r += 270.0;
		return r;
	}

	@Override
	public final float[][] getCurve()
	{
		return new float[][]{{1f}, {1f, 1f}, {1f}, {1f}, {1f}, {1f}, {1f}};
	}


	/**
	 * Component names here are the keys findNode resolves; the second vertical resistor has an
	 * empty name and so matches no findNode case.
	 */
	static ArrayList buildSchematic()
	{
		ArrayList t = new ArrayList();

		t.add(new Component(275, 175, SchematicElement.OPAMP, "U1", 40, -15, 40, -100));
		t.add(new Component(50, 250, SchematicElement.RESISTOR_VERTICAL, "Rfb1", 20, -40, 20, -60));
		t.add(new Component(50, 150, SchematicElement.RESISTOR_VERTICAL, "", 20, -20, 20, -40));
		t.add(new Component(350, 225, SchematicElement.RESISTOR, "R1", 0, 20, 0, -35));
		t.add(new Component(75, 275, SchematicElement.RESISTOR, "R2", 0, 20, 0, -35));
		t.add(new Component(275, 225, SchematicElement.CAPACITOR, "C1", 0, 25, 12, -40, 2));
		t.add(new Component(325, 275, SchematicElement.CAPACITOR, "C2", -25, 10, 25, 10));
		t.add(new Component(175, 275, SchematicElement.CAPACITOR, "C3", -25, 10, 25, 10));

		t.add(new Component(50, 275, SchematicElement.TERMINAL, SchematicElement.LEAD_DOWN, "Vout", -20, 30, 0, 0));
		t.add(new Component(50, 75, SchematicElement.GROUND));

		// wires
		t.add(new Polyline(new float[]{125, 225}, new float[]{100, 100}));
		t.add(new Polyline(new float[]{50, 225}, new float[]{175, 175}));
		t.add(new Polyline(new float[]{225, 250}, new float[]{225, 225}));
		t.add(new Polyline(new float[]{225, 225, 300}, new float[]{150, 275, 275}));
		t.add(new Polyline(new float[]{375, 425, 425, 475}, new float[]{275, 275, 125, 125}));

		// junctions
		t.add(new Junction(50, 175));
		t.add(new Junction(50, 275));

		t.add(new Junction(225, 175));
		t.add(new Junction(225, 225));
		t.add(new Junction(225, 275));
		t.add(new Junction(425, 225));
		t.add(new Junction(425, 125));

		t.add(new TextLabel(125, 110, TheApp.getStringById(R.string.SchVref)));
		t.add(new TextLabel(475, 135, TheApp.getStringById(R.string.CtrCompVerr), 1));
		return t;
	}

	/**
	 * Samples the gain at the higher of fp1 and fp2 and passes that magnitude, that frequency and
	 * 100.0 to CircuitComponent.product for the minimum-GBW figure.
	 */
	private double computeGbw()
	{
		double fp = Math.max(computeFp1(), computeFp2());
		Complex[] c = fillPoints(0, new double[]{fp}, new Complex[1]);
		double m1 = c[0].magnitude();
		return CircuitComponent.product(m1, fp, 100.0);
	}

	/**
	 * (Rfb1 + R2)·C3 sets the first zero, the same time constant fillPoints uses as B.
	 */
	private double computeFz1()
	{
		return 1.0 / (6.283185307179586 * c3High * (rfb1High + r2High));
	}

	private double computeFz2()
	{
		return 1.0 / (6.283185307179586 * c1High * r1High);
	}

	/**
	 * Integrator corner: 10 kΩ with C1 + C2 ≈ 79 nF gives about 201 Hz.
	 */
	private double computeFp0()
	{
		return 1.0 / (6.283185307179586 * rfb1High * (c1High + c2High));
	}

	private double computeFp1()
	{
		return 1.0 / (6.283185307179586 * r2High * c3High);
	}

	private double computeFp2()
	{
		// The pole uses R1 with C1 and C2 in series.
		return 1.0 / (6.283185307179586 * r1High * c1High * c2High / (c1High + c2High));
	}

	@Override
	public final void computeTable(double[] series, double[] cSeries, double[] lSeries)
	{
		// The boost puts both zeros at f/√k and both poles at f·√k, k = tan²(45° + boost/4), or
		// the four are the ones entered. 5000 Hz, 88° and -13 dB give zeros near 2.1 kHz and poles
		// near 11.8 kHz.
		double k = Math.tan(Math.toRadians(45.0 + boostPhase / 4.0));
		// When hasPhaseBoost() is true, the entered corners are used as they are and k plays no
		// part.
		double fz1 = hasPhaseBoost() ? zero1Freq : boostFreq / k;
		double fz2 = hasPhaseBoost() ? zero2Freq : boostFreq / k;
		double fp1 = hasPhaseBoost() ? pole1Freq : boostFreq * k;
		double fp2 = hasPhaseBoost() ? pole2Freq : boostFreq * k;

		// Low values are the unrounded design values. They must be set before computeResponse,
		// which derives every High value from them. C3 and R2 place fz1 and fp1; C1 + C2 gives
		// the asked gain at f, fp2/fz2 = (C1 + C2)/C2 and R1 sets fz2.
		rfb1Low = 1.0 * 10e3; rfb1High = 1 * 1e4;
		// From fz1 and fp1: 1/fz1 − 1/fp1 = 2π·Rfb1·C3. For 2122 Hz and 11780 Hz this gives C3 ≈
		// 6.15 nF, then R2 ≈ 2.2 kΩ.
		c3Low = (1.0 / fz1 - 1.0 / fp1) / (6.283185307179586 * rfb1Low);
		r2Low = 1.0 / (6.283185307179586 * fp1 * c3Low);
		// ct is C1 + C2, solved from |G(f)| = zero terms / (2π f Rfb1 ct · pole terms). For the
		// default values this gives 6.553 / 8.30e7 ≈ 79 nF.
		double ct = Math.hypot(1.0, boostFreq / fz1) * Math.hypot(1.0, boostFreq / fz2)
				/ (6.283185307179586 * boostFreq * rfb1Low * boostGain * Math.hypot(1.0, boostFreq / fp1) * Math.hypot(1.0, boostFreq / fp2));
		// With fz2/fp2 ≈ 0.180, C2 ≈ 14.2 nF and C1 ≈ 64.7 nF; then R1 = 1/(2π·2122·64.7 nF) ≈
		// 1.16 kΩ.
		c2Low = ct * fz2 / fp2;
		c1Low = ct - c2Low;
		r1Low = 1.0 / (6.283185307179586 * fz2 * c1Low);
		// Rounding must follow so that the High values match the new Low values.
		computeResponse(series, cSeries, lSeries);
	}

	@Override
	public final void computeResponse(double[] series, double[] cSeries, double[] lSeries)
	{
		// Resistors round to the resistor series and capacitors to cSeries; calling this again
		// with other series rounds without redesigning.
		rfb1High = Solver.roundToSeries(rfb1Low, series);
		r1High = Solver.roundToSeries(r1Low, series);
		r2High = Solver.roundToSeries(r2Low, series);
		c1High = Solver.roundToSeries(c1Low, cSeries);
		c2High = Solver.roundToSeries(c2Low, cSeries);
		c3High = Solver.roundToSeries(c3Low, cSeries);
	}

	@Override
	public final void restoreState(HashMap data, Object key, Object src)
	{
		// Typing a gain ratio rewrites the dB entry, e.g. 0.2239 becomes -13 dB; a ratio that is
		// not positive or does not parse clears it.
		if (key.equals("Gain"))
		{
			try
			{
				double v = UnitFormatter.parseValue(src.toString());
				if (v > 0.0)
				{
					data.put("GainDb", UnitFormatter.formatNumber(UnitFormatter.ratioToDb20(v)));
				}
				else throw new NumberFormatException();
			}
			catch (NumberFormatException e)
			{
				data.put("GainDb", "");
			}
		}
		else if (key.equals("GainDb"))
		{
			try
			{
				double vDb = UnitFormatter.parseValue(src.toString());
				double v = UnitFormatter.dbToRatio(vDb);
				data.put("Gain", UnitFormatter.formatNumber(v));
			}
			catch (NumberFormatException e)
			{
				data.put("Gain", "");
			}
		}
		else if (key.equals("P"))
		{
			data.put("Z1", TheApp.getStringById(R.string.WzdInAuto));
			data.put("Z2", TheApp.getStringById(R.string.WzdInAuto));
			data.put("P1", TheApp.getStringById(R.string.WzdInAuto));
			data.put("P2", TheApp.getStringById(R.string.WzdInAuto));
		}
		else if (key.equals("Z1") || key.equals("Z2") || key.equals("P1") || key.equals("P2"))
		{
			data.put("P", TheApp.getStringById(R.string.WzdInAuto));
		}
	}


	@Override
	public final void calculate(DataMap ctx) throws AnalysisException
	{
		// Only GainDb is read for the gain; the ratio entry reaches it only through restoreState.
		// The optional keys fall back to 0.0 through getDoubleOr.
		boostFreq = ctx.getDouble("F");
		boostGain = UnitFormatter.dbToRatio(ctx.getDouble("GainDb"));
		boostPhase = ctx.getDoubleOr("P", 0.0);
		zero1Freq = ctx.getDoubleOr("Z1", 0.0);
		zero2Freq = ctx.getDoubleOr("Z2", 0.0);
		pole1Freq = ctx.getDoubleOr("P1", 0.0);
		pole2Freq = ctx.getDoubleOr("P2", 0.0);

		// It fails only when the phase is not positive and at least one corner is also not
		// positive, e.g. phase auto and Z2 left empty.
		if ((boostPhase <= 0.0) && (zero1Freq <= 0.0 || zero2Freq <= 0.0 || pole1Freq <= 0.0 || pole2Freq <= 0.0))
		{
			String s = TheApp.getStringById(R.string.CtrExNoPhaseNoFr);
			throw new AnalysisException(s);
		}

		// In corner mode, each zero must lie below its pole; Z1 = 3 kHz with P1 = 2 kHz is
		// rejected.
		if (hasPhaseBoost())
		{
			if (zero1Freq >= pole1Freq)
			{
				String s = TheApp.formatString(R.string.SchExMustLessThan3,
						TheApp.getStringById(R.string.CtrCompFz1),
						TheApp.getStringById(R.string.CtrCompFp1),
						UnitFormatter.formatHertz(pole1Freq));
				throw new AnalysisException(s);
			}
			if (zero2Freq >= pole2Freq)
			{
				String s = TheApp.formatString(R.string.SchExMustLessThan3,
						TheApp.getStringById(R.string.CtrCompFz2),
						TheApp.getStringById(R.string.CtrCompFp2),
						UnitFormatter.formatHertz(pole2Freq));
				throw new AnalysisException(s);
			}
		}
	}

	/**
	 * True when no positive phase was given, meaning the four entered corner frequencies drive the
	 * design; computeTable and calculate branch on it.
	 */
	private boolean hasPhaseBoost()
	{
		return boostPhase <= 0.0;
	}

	@Override
	public final Complex[] fillPoints(int what, double[] freqs, Complex[] result)     // get Complex response AT THE points requested
	{
		// Local names map to the parts as follows: r1 is Rfb1, r23 is R2, r4 is R1, c12 is C1, c3
		// is C3 and c4 is C2.
		double r1 = rfb1High;
		double r23 = r2High;
		double r4 = r1High;
		double c12 = c1High;
		double c3 = c3High;
		double c4 = c2High;

		double A = c12 * r4;
		double B = (r1 + r23) * c3;
		double C = r1 * (c12 + c4);
		double D = r23 * c3;
		double E = r4 * c12 * c4 / (c12 + c4);

		// Expanding (1 + sA)(1 + sB) with s = jω gives 1 + jωA1 − ω²C1. Expanding sC(1 + sD)(1 +
		// sE) gives real part ω²B1 and imaginary part ω(C − ω²E1).
		double A1 = A + B;
		double C1 = A * B;
		double B1 = -(C * (D + E));
		double E1 = D * C * E;
		for (int i = 0; i < freqs.length; i++)
		{
			double f = freqs[i];
			double aomega = f * 6.283185307179586;
			double omegaSquared = aomega * aomega;
			// The numerator is the expansion times −j and the divisor is times +j, so each point
			// is −N/D: the inverting response whose phase adjustedPhase later corrects.
			result[i] = new Complex(aomega * A1, (omegaSquared * C1 - 1.0)).divide(aomega * (omegaSquared * E1 - C), (omegaSquared) * B1);
		}
		return result;
	}

	@Override
	public final String[] getLabels(int which)
	{
		return new String[]{"Fz1", "Fz2", "Fp1", "Fp2"};
	}

	@Override
	public final double getScale()
	{
		// For positive values this is the midpoint of fp1 and fz2, e.g. (11780 + 2122) / 2 ≈ 6951
		// Hz.
		return Math.sqrt((computeFp1() + computeFz2()) * (computeFp1() + computeFz2())) * 0.5;
	}

	@Override
	public final ArrayList getDisplayItems(boolean useReal)
	{
		// The schematic is extended with a sketch of the frequency envelope; its fixed x positions
		// stand for fz1, fz2, fp1 and fp2 in ascending order.
		ArrayList t = buildSchematic();
		// omega scale
		t.add(new ArrowLine(SchematicElement.AXIS, new float[]{25, 25, 475}, new float[]{575, 400, 400}).setArrows(2, 2));
		// "envelope frequencies"
		t.add(new Polyline(SchematicElement.CURVE, new float[]{25, 175, 200, 300, 325, 425},
				new float[]{575, 500, 500, 550, 550, 500}));
		t.add(new Polyline(SchematicElement.CURVE, new float[]{25, 150, 225, 275, 350, 425},
				new float[]{425, 425, 487, 487, 425, 425}));

		final float a1 = 50, a2 = 100;

		final float x1 = 175, x2 = 200;

		if (useReal)
		{
			t.add(new Polyline(SchematicElement.DASHED, 0.1f, new float[]{x1, 375}, new float[]{500, 400}));
		}

		float[] v1x = new float[]{x1, x1};
		float[] v1y = new float[]{400, 500};

		final float x3 = 300;
		final float x4 = 325;
		t.add(new Polyline(SchematicElement.DASHED, 0.1f, v1x, v1y));
		t.add(new Polyline(SchematicElement.DASHED, 0.1f, new float[]{x2, x2}, new float[]{400, 500}));

		t.add(new Polyline(SchematicElement.DASHED, 0.1f, new float[]{x3, x3}, new float[]{400, 550}));
		t.add(new Polyline(SchematicElement.DASHED, 0.1f, new float[]{x4, x4}, new float[]{400, 550}));

		float fx = 250;
		t.add(new Polyline(SchematicElement.DASHED, 0.1f, new float[]{x1 + a1, x1 + a2}, new float[]{425, 425}));

		t.add(new ArrowLine(SchematicElement.AXIS, 0.1f, new float[]{fx, fx}, new float[]{400, 525}).setArrows(2, 2));
		t.add(new ArrowLine(SchematicElement.AXIS, 0.1f, new float[]{fx, fx}, new float[]{425, 487}).setArrows(2, 2));
		float fz = 187;
		float fp = 318;
		float fr = 235;
		if (useReal)
		{
			// With real parts, these label ids match the frequency names findNode resolves when
			// useReal is set and the pf0 and cf items from getPrimaryItems, so they show computed
			// values.
			t.add(new TextLabel("fz1", x1, 410, ">fz1", 2));
			t.add(new TextLabel("fz2", x2, 435, ">fz2", 2));
			t.add(new TextLabel("fp1", x3, 435, ">fp1", 2));
			t.add(new TextLabel("fp2", x4, 410, ">fp2", 2));

			t.add(new TextLabel("fp0", 375, 405, ">fp0", 2));
			t.add(new TextLabel("pf0", 375, 435, 2));
			t.add(new TextLabel("cf", 200, 560));
		}
		else
		{
			// Without real parts, the sketch shows each corner's governing time constant instead
			// of numbers.
			t.add(new TextLabel(x1, 410, "fz1", 2));
			t.add(new TextLabel(x2, 435, "fz2", 2));
			final float ry1 = 480;
			final float ry2 = 510;
			t.add(new TextLabel(x1, ry1, "[Rfb1+R2] C3", 1));
			t.add(new TextLabel(x2, ry2, "R1 C1", 2));

			t.add(new TextLabel(x3, 435, "fp1", 2));
			t.add(new TextLabel(x4, 410, "fp2", 2));
			t.add(new TextLabel(x3, 520, "R2 C3", 2));
			t.add(new TextLabel(x4, 560, "R1 C2", 2));
			t.add(new TextLabel(fr, 535, "fboost", 2));
			t.add(new TextLabel(75, 560, "C1 >> C2, C1 >> C3"));
		}

		// The zf, pf, A and P labels appear in both modes and take their text from the matching
		// getPrimaryItems entries.
		t.add(new TextLabel("zf", fz, 375, 2));
		t.add(new TextLabel("pf", fp, 375, 2));

		t.add(new TextLabel("A", 250, 350, 2));
		t.add(new TextLabel("P", 250, 325, 2));
		return t;
	}
}
