/*
 * Designs a fully differential amplifier and reports its values: calculate reads the gain, the
 * optional input resistance and the analysis frequency, and resets the noise model; computeTable
 * then picks R1, R2 and Rt, exactly or from an E-series table; computeResponse and solve re-round
 * or replace those values. The display and lookup methods all read the same fields to build
 * labelled values and schematic items. calculate has to run before computeTable, because
 * computeTable reads gain and rin.
 */
package amplifier2;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import calc2.AnalysisException;
import calc2.DataMap;
import calc2.CircuitComponent;
import calc2.ComponentValue;
import calc2.InfoRow;
import calc2.Message;
import calc2.Network;
import calc2.SchematicPart;
import calc2.ResistanceUnit;
import calc2.Solver;
import calc2.TuneOption;
import calc2.UnitFormatter;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Fully-differential amplifier. R1/R2 set the gain, the optional Rt sets the input resistance.
 */
final class FullyDiffAmplifierElement extends CircuitComponent
		implements Network, Serializable {
	/**
	 * Each part has a target (the ideal value) and an actual value (the one used in the formulas).
	 * A value of -1 means the part is not set; for Rt this means no Rt, which the formulas detect
	 * with rt > 0.
	 */
	private double r1Target = -1;
	private double r2Target = -1;
	private double rtTarget = -1;
	private double r1       = -1;
	private double r2       = -1;
	private double rt       = -1;

	/**
	 * Both are set by calculate. A rin of 0 means no input-resistance target, so computeTable and
	 * solve leave Rt out.
	 */
	private double gain = 0;
	private double rin  = 0;

	/**
	 * calculate overwrites this and derives fMax and fMin from it.
	 */
	private double freq = 100000; // Analysis frequency Hz

	// Voltage source
	private double vi = 1; // V

	// Differential op-amp noise model
	private double vn         = 5e-9;  // V/√Hz (voltage noise)
	/**
	 * This and the other noise parameters below are reset to these same defaults on every
	 * calculate.
	 */
	private double inNoiseCurrent = 1e-12; // A/√Hz (current noise)
	private double fMin       = 100;
	private double fMax       = 100000;
	private double vnF        = 200;   // 1/f knee (Hz)
	private double inNoiseCurrentF      = 100;   // 1/f knee (Hz)
	private double temperature = 25;   // °C

	/**
	 * Registers the Gain, GainDb, Rin and Freq inputs. Rin's empty default makes it optional,
	 * which matches calculate's getDoubleOr("Rin", 0).
	 */
	FullyDiffAmplifierElement(int id) {
		super(AmplifierType.FullyDiffAmplifier, id);
		AbstractMap ctx = getContext();
		ctx.put("Gain",   new Message(3, R.string.AmpInGain,   "1",      0.001, 1e6));
		ctx.put("GainDb", new Message(3, R.string.AmpInGainDb, "0",      -60,   120));
		ctx.put("Rin",    new Message(3, R.string.AmpInRin,    "",       1.0,   10000.0));
		ctx.put("Freq",   new Message(3, R.string.AmpInFreq,   "100k",   1.0,   1e12));
	}

	// Differential gain = R2/R1
	private double diffGain() {
		// Uses the actual R2 and R1 values, so series rounding shows up in the result; R1 = 1k and
		// R2 = 10k give 10.
		return r2 / r1;
	}

	// Static schematic: op-amp, resistors, wires and junction dots
	static ArrayList buildSchematic() {
		// The drawing is mirrored about y = 0: the +150 and -150 rows each hold one R1, one R2 and
		// their wires and junctions, and Rt sits vertically between the two inputs.
		ArrayList items = new ArrayList();
		items.add(new schematic.Component(250f, 50f, schematic.SchematicElement.DIFF_AMP, "U1", 40f, -15f, 40f, -105f));
		items.add(new schematic.Component(125f, 150f, schematic.SchematicElement.RESISTOR, "R1", 0f, 20f, 0f, -35f));
		items.add(new schematic.Component(125f, -150f, schematic.SchematicElement.RESISTOR, "R1", 0f, 20f, 0f, -35f));
		items.add(new schematic.Component(300f, 150f, schematic.SchematicElement.RESISTOR, "R2", 0f, 20f, 0f, -35f));
		items.add(new schematic.Component(300f, -150f, schematic.SchematicElement.RESISTOR, "R2", 0f, 20f, 0f, -35f));
		items.add(new schematic.Component(100f, 25f, schematic.SchematicElement.RESISTOR_VERTICAL, "Rt", 20f, -20f, 20f, -40f));
		items.add(new schematic.Polyline(new float[] {0f, 100f, 100f},
		                                   new float[] {150f, 150f, 50f}));
		items.add(new schematic.Polyline(new float[] {0f, 100f, 100f},
		                                   new float[] {-150f, -150f, -50f}));
		items.add(new schematic.Polyline(new float[] {200f, 200f, 275f},
		                                   new float[] {25f, 150f, 150f}));
		items.add(new schematic.Polyline(new float[] {200f, 200f, 275f},
		                                   new float[] {-25f, -150f, -150f}));
		items.add(new schematic.Polyline(new float[] {350f, 375f, 375f, 475f},
		                                   new float[] {25f, 25f, 150f, 150f}));
		items.add(new schematic.Polyline(new float[] {350f, 375f, 375f, 475f},
		                                   new float[] {-25f, -25f, -150f, -150f}));
		items.add(new schematic.Junction(100f, 150f));
		items.add(new schematic.Junction(100f, -150f));
		items.add(new schematic.Junction(200f, 150f));
		items.add(new schematic.Junction(200f, -150f));
		items.add(new schematic.Junction(375f, 150f));
		items.add(new schematic.Junction(375f, -150f));
		return items;
	}

	// Minimum gain bandwidth
	private double gainBandwidth() {
		// Uses the requested gain field, not diffGain, so this figure does not change when the
		// resistors are rounded.
		return product(gain, freq, 100.0);
	}

	private String gainLabel() {
		// Shows the ratio of the chosen resistors, both as a plain number and in dB.
		double g = diffGain();
		return TheApp.formatString(R.string.AmpSchGain2, UnitFormatter.formatNumber(g), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(g)));
	}


	// Noise resistance Vn / In
	private double noiseRatio() {
		// Returns 0 when the current noise is zero, which avoids a division by zero; the defaults
		// give 5e-9 / 1e-12 = 5 kΩ.
		return inNoiseCurrent != 0 ? vn / inNoiseCurrent : 0;
	}

	// Total output noise over fMin..fMax (noise bandwidth factor π/2)
	private double totalOutputNoise() {
		// Adds the noise terms as powers and takes the square root once at the end.
		double dVn = diffGain();
		double dVn2 = dVn * dVn;
		double dwR2 = rt > 0 ? UnitFormatter.boltzmannProduct(rt, temperature) : 0;
		double wRa = UnitFormatter.boltzmannProduct(r1, temperature);
		double wRb = UnitFormatter.boltzmannProduct(r2, temperature);
		// vn / Vt equals vn·(1 + R2/R1), the noise gain; R1 = 1k and R2 = 10k give Vt = 1/11, so
		// vn is scaled by 11.
		double Vt = r1 / (r2 + r1);           // feedback divider
		// The integral of (1 + fc/f) over the band, divided by the bandwidth, is 1 +
		// fc·ln(fMax/fMin)/(fMax − fMin). With the defaults, ln(1000)/99900 ≈ 6.9e-5, and vnF =
		// 200 gives a factor of about √1.0138 ≈ 1.007.
		double vnF2 = Math.log(fMax / fMin) / (fMax - fMin);
		double vnTerm = (vn / Vt) * Math.sqrt(vnF * vnF2 + 1);
		double vnPlus = inNoiseCurrent * r2 * Math.sqrt(inNoiseCurrentF * vnF2 + 1);
		// The current-noise, R1 and R2 terms are doubled because each of the two mirrored halves
		// has its own pair, while the op-amp voltage noise and Rt are counted once.
		double fdVn2 = vnTerm * vnTerm + dwR2 * dVn2 + (vnPlus * vnPlus + wRa * dVn2 + wRb) * 2;
		// Turns the density into rms volts; for fMin = 100 and fMax = 100k the factor is
		// √(99900·π/2) ≈ 396.
		return Math.sqrt(fdVn2) * Math.sqrt((fMax - fMin) * 1.5707963267948966);
	}

	/**
	 * Gives the same density sum as totalOutputNoise but without the bandwidth factor, so the
	 * result stays in V/√Hz. A change to either formula must be made in both for the displayed
	 * values to agree.
	 */
	private double inputNoiseVoltage() {
		double dVn = diffGain();
		double dVn2 = dVn * dVn;
		double dwR2 = rt > 0 ? UnitFormatter.boltzmannProduct(rt, temperature) : 0;
		double wRa = UnitFormatter.boltzmannProduct(r1, temperature);
		double wRb = UnitFormatter.boltzmannProduct(r2, temperature);
		double Vt = r1 / (r2 + r1);
		double vnF2 = Math.log(fMax / fMin) / (fMax - fMin);
		double vnTerm = (vn / Vt) * Math.sqrt(vnF * vnF2 + 1);
		double vnPlus = r2 * inNoiseCurrent * Math.sqrt(inNoiseCurrentF * vnF2 + 1);
		double inputNoise = vnTerm * vnTerm + dwR2 * dVn2 + (vnPlus * vnPlus + wRa * dVn2 + wRb) * 2;
		return Math.sqrt(inputNoise);
	}

	// (R1 + Rin/2 || Rt) || R2
	private double parallelResistance() {
		// With rin = 0, R1 = 1k and R2 = 10k the result is 909 Ω. With rin = 1k and no Rt, ra1 =
		// 500 + 1000 = 1500 Ω, which gives about 1304 Ω in parallel with 10k.
		double ra1;
		if (rin > 0) {
			double half = rin * 0.5;
			ra1 = (rt > 0 ? half * rt / (half + rt) : half) + r1;
		} else {
			ra1 = r1;
		}
		return ra1 * r2 / (ra1 + r2);
	}

	// 2·R1 || Rt
	private double inputResistance() {
		// R1 = 1k and Rt = 2k give 2k || 2k = 1 kΩ; with no Rt the result is just 2·R1.
		double ra = r1 + r1;
		return rt > 0 ? ra * rt / (ra + rt) : ra;
	}

	// ---- Network Implementation ----

	/** Applies the tuned R1 and R2 values and recomputes Rt. */
	@Override
	public void solve(int factor, String[] vars, double[] e12, double[] x, double[] y)
			throws AnalysisException {
		// Only the gain tuning option is handled; calls for any other factor return without
		// changes. vars[0] and vars[1] are the R1 and R2 strings.
		if (factor == R.string.TuneLblGain) {
			try {
				double r1Value = UnitFormatter.parseValue(vars[0]), r2Value = UnitFormatter.parseValue(vars[1]);


				double sigmaBase = rin;
				// When there is no Rin target, rt keeps its previous value.
				if (sigmaBase > 0) {
					// Rt || 2·R1 = Rin  =>  Rt = 2·R1·Rin / (2·R1 - Rin)
					double a2 = r1Value + r1Value, aMinusSigma = a2 - sigmaBase;
					// A negative difference means 2·R1 < Rin, which no parallel Rt can reach. A
					// zero difference means 2·R1 already equals Rin, so Rt is dropped. R1 = 1k and
					// Rin = 1.5k give Rt = 2000·1500/500 = 6 kΩ before rounding.
					if (aMinusSigma < 0)
						throw new AnalysisException(TheApp.formatString(R.string.SchExValTooLow2,
								"R1", UnitFormatter.formatResistance(r1Value)));
					else if (aMinusSigma > 0) {
						rtTarget = a2 * sigmaBase / aMinusSigma;
						rt = Solver.roundToSeries(rtTarget, e12);
					} else {
						rtTarget = -1;
						rt = -1;
					}
				}

				// The tuned values become both the target and the actual value.
				r1Target = r1Value;   r1 = r1Value;
				r2Target = r2Value; r2 = r2Value;
			} catch (NumberFormatException ex) {
				// A parse failure is passed back as an AnalysisException that carries the parser's
				// message.
				throw new AnalysisException(ex.getMessage());
			}
		}
	}

	@Override
	public ComponentValue findNode(String id, boolean shortForm) {
		ComponentValue cv;
		// Returns null for an unknown id. Vo is given as −Vi·R2/R1, the same sign convention
		// getPrimaryItems uses.
		switch (id) {
		case "R1": return new ComponentValue(this, id, 1, r1Target, r1);

		case "R2": return new ComponentValue(this, id, 1, r2Target, r2);

		case "Rt": return new ComponentValue(this, id, 1, rtTarget, rt);

		case "Vi": return new ComponentValue(this, id, -11, vi, vi);

		case "Vo": return new ComponentValue(this, id, -11, -vi * diffGain(), -vi * diffGain());

		case "Vn": return new ComponentValue(this, id, -21, vn, vn);

		case "In": return new ComponentValue(this, id, -22, inNoiseCurrent, inNoiseCurrent);

		case "VnF": return new ComponentValue(this, id, -18, vnF, vnF);

		case "InF": return new ComponentValue(this, id, -18, inNoiseCurrentF, inNoiseCurrentF);

		case "Fmax": return new ComponentValue(this, id, -18, fMax 			, fMax 			);

		case "Fmin": return new ComponentValue(this, id, -18, fMin 			, fMin 			);

		case "T":  return new ComponentValue(this, id, -15, temperature, temperature);

		// The long form also adds the minimum gain-bandwidth row.
		case "U1":
			String name = TheApp.getStringById(R.string.LblFDA);
			cv = new ComponentValue(this, id, 47, name);
			if (!shortForm) cv.addRow(TheApp.getStringById(R.string.ICMinGBW), UnitFormatter.formatHertz(gainBandwidth()));
			return cv;

		default: return null;
		}
	}

	@Override
	public ArrayList getPrimaryItems(boolean shortForm) {
		// Every TextLabel id placed by getDisplayItems has an entry with the same id in this list.
		ArrayList<ComponentValue> r = new ArrayList();

		r.add(new ComponentValue(this, "R1", 1, r1Target, r1));
		r.add(new ComponentValue(this, "R2", 1, r2Target, r2));
		r.add(new ComponentValue(this, "Rt", 1, rtTarget, rt));

		String name = TheApp.getStringById(R.string.LblFDA);
		ComponentValue cv = new ComponentValue(this, "U1", 47, name);
		if (!shortForm) cv.addRow(TheApp.getStringById(R.string.ICMinGBW), UnitFormatter.formatHertz(gainBandwidth()));
		r.add(cv);
		r.add(new ComponentValue(this, "R1R2", -49, "R1 || R2 = " + UnitFormatter.formatResistanceCompact(parallelResistance())));
		// Gain and output
		r.add(new ComponentValue(this, "G", -49, gainLabel()));
		r.add(new ComponentValue(this, "Rin", -49, TheApp.formatString(R.string.AmpSchRin1, UnitFormatter.formatResistance(inputResistance()))));
		r.add(new ComponentValue(this, "Vi", -49, UnitFormatter.formatVolts(vi)));
		r.add(new ComponentValue(this, "Vo", -49, UnitFormatter.formatVolts(-diffGain() * vi)));
		// Noise
		r.add(new ComponentValue(this, "Vn",  -49, TheApp.formatString(R.string.AmpSchInVdn1, UnitFormatter.formatVoltsPerHertz(vn))));
		r.add(new ComponentValue(this, "In",  -49, TheApp.formatString(R.string.AmpSchInIdn1, UnitFormatter.formatAmpsPerHertz(inNoiseCurrent))));
		r.add(new ComponentValue(this, "NR", -49, TheApp.formatString(R.string.AmpSchNR1, UnitFormatter.formatResistance(noiseRatio()))));
		// 1/f corner
		r.add(new ComponentValue(this, "VnF", -49, TheApp.formatString(R.string.AmpSchInVnF1, UnitFormatter.formatHertz(vnF))));
		r.add(new ComponentValue(this, "InF", -49, TheApp.formatString(R.string.AmpSchInInF1, UnitFormatter.formatHertz(inNoiseCurrentF))));
		// Bandwidth and temp
		r.add(new ComponentValue(this, "Fmin", -49, TheApp.formatString(R.string.AmpSchFmin1, UnitFormatter.formatHertz(fMin))));
		r.add(new ComponentValue(this, "Fmax", -49, TheApp.formatString(R.string.AmpSchFmax1, UnitFormatter.formatHertz(fMax))));
		r.add(new ComponentValue(this, "T", -49, TheApp.formatString(R.string.AmpSchT1, UnitFormatter.formatCelsius(temperature))));
		// Computed noise
		r.add(new ComponentValue(this, "Vndo", -49, TheApp.formatString(R.string.AmpSchVdn1, UnitFormatter.formatVoltsPerHertz(inputNoiseVoltage()))));
		// This local shadows the vn field, so from here on vn is the total rms output noise, not
		// the op-amp density.
		double vn = totalOutputNoise();
		r.add(new ComponentValue(this, "Vno", -49, TheApp.formatString(R.string.AmpSchVn2, UnitFormatter.formatVolts(vn), UnitFormatter.formatDbu(UnitFormatter.voltsToDbRef(vn)))));

		return r;
	}

	@Override
	public float[][] getCurve() {
		return new float[][] { { 1, 1 }, { 1 }, { 1 } };
	}

	@Override
	public ArrayList getSecondaryItems(boolean shortForm) {
		ArrayList<InfoRow> info = new ArrayList<InfoRow>();
		// Gain and input resistance come from the chosen resistors; the gain-bandwidth row appears
		// only in the long form.
		double g = diffGain();
		info.add(new InfoRow(TheApp.getStringById(R.string.SchGain), TheApp.formatString(R.string.SchGain2, UnitFormatter.formatNumber(g), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(g)))));
		info.add(new InfoRow(TheApp.getStringById(R.string.AmpRin), UnitFormatter.formatResistance(inputResistance())));
		if (!shortForm) info.add(new InfoRow(TheApp.getStringById(R.string.AmpGBW), UnitFormatter.formatHertz(gainBandwidth())));
		return info;
	}

	@Override
	public ArrayList getDisplayItems(boolean shortForm) {
		// The R1R2 label is placed twice, once per half. The frame spans y 190 to 450 and holds
		// the noise readouts in rows 25 units apart.
		ArrayList items = buildSchematic();
		items.add(new schematic.TextLabel("R1R2", 210, 75));
		items.add(new schematic.TextLabel("R1R2", 210,-90));
		items.add(new schematic.TextLabel("G", 125.0f, -225));
		items.add(new schematic.TextLabel("Rin", 125.0f, -250));
		items.add(new schematic.TextLabel("Vi", 0, 0, 8));
		items.add(new schematic.TextLabel("Vo", 475, 0, 9));
		items.add(new schematic.Polyline(schematic.SchematicElement.FRAME, 0.1f,
				new float[] { 10, 10, 470, 470, 10 },
				new float[] { 190, 450, 450, 190, 190 }));
		items.add(new schematic.TextLabel("Vno", 20, 200));
		items.add(new schematic.TextLabel("Fmax", 20, 225));
		items.add(new schematic.TextLabel("Fmin", 20, 250));
		items.add(new schematic.TextLabel("Vndo", 20, 275));
		items.add(new schematic.TextLabel("T", 20, 300));
		items.add(new schematic.TextLabel("NR", 20, 325));
		items.add(new schematic.TextLabel("InF", 20, 350));
		items.add(new schematic.TextLabel("In", 20, 375));
		items.add(new schematic.TextLabel("VnF", 20, 400));
		items.add(new schematic.TextLabel("Vn", 20, 425));
		return items;
	}

	@Override
	public void computeTable(double[] e12, double[] e24, double[] e96) {
		// R1 defaults to 1k and is raised to rin/2 when rin > 2k. Either way 2·R1 ≥ rin, so the Rt
		// formula never gets a negative denominator; for example, rin = 5k gives 2·R1 = rin
		// exactly, so no Rt is needed.
		r1Target = 1e3;
		if (rin > 2e3)
			r1Target = rin / 2;

		rtTarget = rt = -1;
		// A null e12 table means exact, unrounded values are wanted.
		if (e12 == null) {
			// Exact values: R2 = gain·R1, Rt chosen so that Rt || 2·R1 = Rin
			r2Target = gain * r1Target;
			if (rin > 0) {
				double twoR1 = r1Target + r1Target;
				double diff = twoR1 - rin;
				// When the difference is zero, Rt stays at -1. rin = 1k with R1 = 1k gives Rt =
				// 2000·1000/1000 = 2 kΩ.
				if (diff > 0)
					rtTarget = twoR1 * rin / diff;
			}
			r1 = r1Target;
			r2 = r2Target;
			rt = rtTarget;
			return;
		}
		if (rin > 0) {
			// Pick the R1/R2 pair whose Rt || 2·R1 comes closest to Rin
			double bestError = Double.MAX_VALUE;
			// Each candidate supplies R1 (baseValue), the ideal R2 (exactValue) and the series R2
			// (seriesValue). Only a strictly smaller error replaces the best pair, so on a tie the
			// earlier candidate wins.
			for (SchematicPart pair : (ArrayList<SchematicPart>) findRatioCandidates(gain, r1Target, e12)) {
				double base = pair.baseValue;
				double input = base + base;
				double diff = input - rin;
				double rtIdeal = diff > 0 ? rin * input / diff : -1;
				double rtSnapped = Solver.roundToSeries(rtIdeal, e12);
				// If the rounded Rt is not positive, the input resistance is left at 2·R1.
				if (rtSnapped > 0)
					input = input * rtSnapped / (input + rtSnapped);
				// This is a relative error; an input of 1.05k against rin = 1k gives 0.05.
				double error = Math.abs((input - rin) / rin);
				if (error < bestError) {
					r1Target = base;
					r1 = base;
					r2Target = pair.exactValue;
					r2 = pair.seriesValue;
					rtTarget = rtIdeal;
					rt = rtSnapped;
					bestError = error;
				}
			}
			// Returns here so the no-Rin path below does not overwrite the chosen Rin pair.
			return;
		}
		// Without Rin, the first candidate is taken and Rt stays at -1 from the reset above.
		SchematicPart pair = (SchematicPart) findRatioCandidates(gain, r1Target, e12).get(0);
		r1 = r1Target = pair.baseValue;
		r2Target = pair.exactValue;
		r2 = pair.seriesValue;
	}

	@Override
	public void computeResponse(double[] e12, double[] e24, double[] e96) {
		// Re-rounds all three targets to the given series, replacing any values set by solve or
		// computeTable.
		r1 = Solver.roundToSeries(r1Target, e12);
		r2 = Solver.roundToSeries(r2Target, e12);
		rt = Solver.roundToSeries(rtTarget, e12);
	}

	@Override
	public void calculate(DataMap p) throws AnalysisException {
		// Gain is required, while Rin and Freq fall back to defaults. fMin is three decades below
		// freq, so 100k gives 100 Hz.
		gain = p.getDouble("Gain");
		rin  = p.getDoubleOr("Rin", 0);
		freq     = p.getDoubleOr("Freq", 100000);
		fMax = freq;
		fMin = freq / 1000;
		vnF = 200;
		inNoiseCurrentF = 100;
		vn = 5e-9;
		inNoiseCurrent = 1e-12;
		temperature = 25;
	}

	@Override
	public void restoreState(HashMap vars, Object key, Object val) {
		// Keeps the Gain and GainDb inputs in step by rewriting the other field. A gain that is
		// not positive or cannot be parsed clears GainDb, because a ratio of zero or less has no
		// dB value.
		if (key.equals("Gain")) {
			try {
				double g = UnitFormatter.parseValue(val.toString());
				if (g > 0) {
					vars.put("GainDb", UnitFormatter.formatNumber(UnitFormatter.ratioToDb20(g)));
					return;
				}
			} catch (NumberFormatException ignored) {}
			vars.put("GainDb", "");
		} else if (key.equals("GainDb")) {
			try {
				double db = UnitFormatter.parseValue(val.toString());
				vars.put("Gain", UnitFormatter.formatNumber(UnitFormatter.dbToRatio(db)));
			} catch (NumberFormatException ignored) {
				vars.put("Gain", "");
			}
		}
	}

	@Override
	public TuneOption[] getNodes() {
		// Offers a single option keyed by R.string.TuneLblGain, the same key that solve and
		// analyze check; its initial value is the current R1.
		String label = TheApp.getStringById(R.string.TuneLblGain);
		String target = TheApp.formatString(R.string.TuneTgtGain2, UnitFormatter.formatNumber(gain), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(gain)));
		String tgt2 = UnitFormatter.formatResistance(r1);
		ResistanceUnit[] ends = ResistanceUnit.values();
		String[] vars = new String[] { "R1", "R2", TheApp.getStringById(R.string.TuneHdrDev) };
		return new TuneOption[] {
				new TuneOption(R.string.TuneLblGain, label, target, "R1", tgt2, ends, vars)
		};
	}

	@Override
	public void analyze(int factor, double target, double[] e12, double[] e24, double[] e96, Network.Listener listener) {
		// Only the gain tuning factor produces rows; any other factor leaves the listener
		// untouched.
		if (factor == R.string.TuneLblGain) addRatioRows(listener, gain, target, target * 10, UnitFormatter::formatResistance, e12);
	}

}
