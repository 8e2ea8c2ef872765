/*
 * Sizes and evaluates a differential two-pole multiple-feedback lowpass built around one op-amp
 * with two mirrored halves; each half has R1, R2, R3, C1 and C2, with the .1 parts in the a fields
 * and the .2 parts in the b fields. calculate stores gain, frequency, Q and Rin. computeTable
 * derives R1 and R2 of both halves, rounds them through computeResponse, lets optimizeComponents
 * choose R3 and the capacitors, and rounds again. Each part keeps a nominal value and a
 * series-rounded value, and the response, transfer, noise and label methods read the rounded ones.
 * analyze streams tuning candidates to a listener, and solve or updateResistor applies a chosen
 * row and recomputes the parts that depend on it.
 */
package filter;

import schematic.Component;
import schematic.SchematicElement;
import schematic.Junction;
import schematic.Polyline;
import schematic.TextLabel;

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

import numeric.Complex;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;

final class LowpassMfbDiffFilter extends FilterBase implements Network, Serializable {
	/**
	 * Target -3 dB frequency in hertz, taken from input Freq. It is multiplied by prewarpFactor
	 * and 2π to form the angular frequency ω that sizes R3 and the capacitors.
	 */
	private double cornerFreq = 0.0;
	private double prewarpFactor = 0.0;
	/**
	 * Target Q from input Q; calculate also derives prewarpFactor from it.
	 */
	private double qNominal = 0.0;
	/**
	 * Target gain as a plain ratio, taken from input Gain.
	 */
	private double gain = 0.0;
	/**
	 * Target input resistance in ohms; calculate replaces the 1000 default with input Rin.
	 */
	private double inputResistance = 1000.0;
	/**
	 * Nominal, unrounded part values; -1 until computeTable, solve or updateResistor sets them.
	 */
	private double nomR1a = -1.0, nomR2a = -1.0, nomR3a = -1.0, nomC1a = -1.0, nomC2a = -1.0;
	private double nomR1b = -1.0, nomR2b = -1.0, nomR3b = -1.0, nomC1b = -1.0, nomC2b = -1.0;
	/**
	 * Actual values used by the response, label and tuning formulas: either series-rounded by
	 * computeResponse or taken directly from a tuning choice.
	 */
	private double r1a = -1.0, r2a = -1.0, r3a = -1.0, c1a = -1.0, c2a = -1.0;
	private double r1b = -1.0, r2b = -1.0, r3b = -1.0, c1b = -1.0, c2b = -1.0;
	
	/**
	 * Registers the five inputs in the shared context under the keys calculate reads, each with a
	 * default text and two numeric limits; calculate reads Gain but not GainDb.
	 */
	LowpassMfbDiffFilter(final int gainMode) {
		super(LowpassTopology.LowpassTwoPoleMultipleFeedbackDiff, gainMode);
		AbstractMap context = this.getContext();
		context.put("Gain", new Message(3, R.string.FltInGain, "1", 0.001, 1000.0));
		context.put("GainDb", new Message(3, R.string.FltInGainDb, "0", -60.0, 60.0));
		context.put("Freq", new Message(3, R.string.FltInCornerFreq, "1000", 1.0, 1e9));
		context.put("Q", new Message(3, R.string.FltInQ, "0.7071", 0.5, 50.0));
		context.put("Rin", new Message(3, R.string.FltInRin, "120", 1.0, 1e6));
	}
	
	/**
	 * Lists gain-resistor sets for the gain tuning table, with param as the target Rin (zero or
	 * less means no Rin limit). Each series value becomes R1.2 (r2Val); R2.2 (r1Val) is sought
	 * near gain·R1.2; R1.1 (r1bVal) near (2·gain + 1)·R1.2; R2.1 (r3Val) near gain·R1.1. Rows go
	 * out as R1.1, R2.1, R1.2, R2.2, deviation, matching the gain columns of getNodes and the
	 * strings solve parses.
	 */
	private void searchESeriesPairs(final Network.Listener listener, final double param, final double[] eSeries) {
		final double qOverG = gain + gain + 1.0;
		double[] r2Candidates = new double[2];
		double[] r1Candidates = new double[2];
		double[] r3Candidates2 = new double[2];
		// Without Rin the series values are used unscaled; with Rin, decadeFactor scales them
		// relative to Rin.
		boolean paramMissing = param <= 0.0;
		double normFactor = paramMissing ? 1.0 : Solver.decadeFactor(param, eSeries);
		for (double eValue : eSeries) {
			// A series value is skipped whenever listener.isDone() returns false, so the search
			// only proceeds while it returns true.
			if (!listener.isDone()) continue;
			double r2Val = eValue * normFactor;
			// Keeps R1.2 below Rin: with Rin 120 a scaled value of 150 drops to 15.
			if (!paramMissing && r2Val >= param) r2Val *= 0.1;
			// findBracket fills the array with series values for the target and returns how many
			// it used; the loop reads them from the highest filled index down to 0.
			int r2Count = Solver.findBracket(gain * r2Val, eSeries, r2Candidates);
			while (true) {
				--r2Count;
				double r1Val = r2Candidates[r2Count];
				// R2.2 is accepted only when R1.2 + R2.2 lies within 20 % of Rin (skipped without
				// Rin) and R2.2/R1.2 lies within 10 % of gain. With gain 1 and Rin 120, R1.2 = 62
				// and R2.2 = 56 pass: the sum 118 is -1.7 % off and the ratio 0.90 is -9.7 % off.
				if ((param <= 0.0 || Math.abs((r1Val + r2Val - param) / param) <= 0.2) &&
					Math.abs((r1Val / r2Val - gain) / gain) <= 0.1) {
					// R1.1 is sought near (2·gain + 1)·R1.2. This follows from R1.1 = R2.2 + Rin,
					// with R2.2 = gain·R1.2 and Rin = (1 + gain)·R1.2, the same relations
					// computeTable uses.
					int r1Count = Solver.findBracket(qOverG * r2Val, eSeries, r1Candidates);
					while (true) {
						--r1Count;
						double r1bVal = r1Candidates[r1Count];
						int r3Count = Solver.findBracket(gain * r1bVal, eSeries, r3Candidates2);
						while (true) {
							--r3Count;
							double r3Val = r3Candidates2[r3Count];
							// R2.1 must lie within 10 % of gain·R1.1; this ratio is tested against
							// R1.1, not R1.2.
							if (Math.abs((r3Val / r1bVal - gain) / gain) <= 0.1) {
								// The deviation column is the realised gain (1 +
								// R2.1/R1.1)·R2.2/(R1.2 + R2.2), the same expression as
								// getNaturalFrequency, relative to the target. For example, 180,
								// 180, 62, 56 with gain 1 give 2·56/118 − 1 = −5.1 %.
								listener.onResult(new String[]{
									UnitFormatter.formatResistance(r1bVal), UnitFormatter.formatResistance(r3Val),
									UnitFormatter.formatResistance(r2Val), UnitFormatter.formatResistance(r1Val),
									UnitFormatter.formatSignedPercent((r3Val / r1bVal + 1.0) * (r1Val / (r2Val + r1Val)) / gain - 1.0)
								});
							}
							// Each loop ends after index 0, so every filled candidate of each
							// bracket is combined with the others.
							if (r3Count <= 0) break;
						}
						if (r1Count <= 0) break;
					}
				}
				if (r2Count <= 0) break;
			}
		}
	}
	
	// Walks the resistor series downwards for R3 and keeps the combination closest to the target frequency and Q.
	private void optimizeComponents(final double param, final double capBase, final double targetC1, final double minC1, final double[] resistorSeries, final double[] capacitorSeries) {
		// The arguments come from solve or computeTable. param is ω; targetC1 is the base C2.1,
		// 1/(2·Q·ω·R2.1); minC1 is the base R3.1, R2.1/(1 + R2.1/R1.1); capBase is the base C1.1,
		// 1/(ω²·R2.1·R3·C2).
		final double qOmegaCap = 1.0 / (qNominal * param);
		final double r2aVal = r2a;
		// scaledR equals (1 + R2.1/R1.1) times the base R3, which is R2.1 whenever the bases came
		// from the same R1.1 and R2.1; sumA is then 2·R2.1.
		final double scaledR = (r2aVal / r1a + 1.0) * minC1;
		final double r2bVal = r2b;
		final double sumA = r2aVal + scaledR;
		// The .2 half gets its own bases from the same formulas: capB = 1/(2·Q·ω·R2.2), resB =
		// R2.2/(1 + R2.2/R1.2) and constB = 1/(ω²·R2.2·capB·resB).
		final double gainB = r2bVal / r1b + 1.0;
		final double capB = qOmegaCap / (2.0 * r2bVal);
		final double resB = (qOmegaCap / capB - r2bVal) / gainB;
		final double constB = 1.0 / (param * param) / (r2bVal * capB * resB);
		// The iterator is set up from 1.2 times the base R3 and stepped with previous(); the loop
		// stops once R3 is at or below 5 % of the base. With a 90 Ω base that is 108 Ω and 4.5 Ω.
		final Solver.FreqIterator freqIter = Solver.iterate(minC1 * 1.2, resistorSeries);
		
		double bestError = Double.MAX_VALUE;
		final double lowest = 0.05 * minC1;
		double r3;
		
		do {
			r3 = freqIter.previous();
			final double ratio = r3 / minC1;
			// Dividing C2 by scale and multiplying C1 by scale/ratio keeps both R2·R3·C1·C2 = 1/ω²
			// and (R2/R1·R3 + R2 + R3)·C2 constant for the unrounded capacitors. So every R3 hits
			// the target ω and Q exactly, and only rounding C1 and C2 to the series introduces
			// error.
			final double scale = (ratio * scaledR + r2a) / sumA;
			final double c2Nom = targetC1 / scale;
			final double c1Nom = scale * capBase / ratio;
			final double c2Std = Solver.roundToSeries(c2Nom, capacitorSeries);
			final double c1Std = Solver.roundToSeries(c1Nom, capacitorSeries);
			final double q = Math.sqrt(r2a * r3 * c1Std * c2Std) / ((r2a / r1a * r3 + r2a + r3) * c2Std);
			// The score adds the relative miss of the -3 dB frequency against cornerFreq to the
			// relative miss of Q. The -3 dB frequency here is the natural frequency times
			// halfPowerFactor(q), as in the F3 labels. Only the .1 half is scored.
			final double error = Math.abs(1.0 / (2.0 * Math.PI * Math.sqrt(r2a * r3 * c1Std * c2Std)) * FilterBase.halfPowerFactor(q) / cornerFreq - 1.0) +
				Math.abs(q / qNominal - 1.0);
			
			// Using <= lets a later step win a tie, so among equal scores the last R3 reached in
			// the walk is kept.
			if (error <= bestError) {
				nomC1a = c1Nom;
				nomC2a = c2Nom;
				c1a = c1Std;
				c2a = c2Std;
				nomR3a = r3;
				r3a = r3;
				// The .2 half moves its R3 by the same ratio to its own base and sizes its
				// capacitors with the matching scale. R3.2 is then rounded too, because unlike
				// R3.1 it is not taken from the walked series.
				final double r3bNom = ratio * resB;
				final double scaleB = (r3bNom * gainB + r2b) / (r2b + resB * gainB);
				final double c2bNom = capB / scaleB;
				final double c1bNom = scaleB * constB / ratio;
				final double c2bStd = Solver.roundToSeries(c2bNom, capacitorSeries);
				final double c1bStd = Solver.roundToSeries(c1bNom, capacitorSeries);
				final double r3bStd = Solver.roundToSeries(r3bNom, resistorSeries);
				nomC1b = c1bNom;
				nomC2b = c2bNom;
				c1b = c1bStd;
				c2b = c2bStd;
				nomR3b = r3bNom;
				r3b = r3bStd;
				bestError = error;
			}
		} while (r3 > lowest);
	}
	
	/**
	 * Labels here must match the names used in findNode and getPrimaryItems. The TextLabels G,
	 * F, Q, F3 and Rin are filled from the -49 rows of getPrimaryItems.
	 */
	static ArrayList buildSchematic() {
		ArrayList result = new ArrayList();
		// The .1 parts sit at positive y and the .2 parts at negative y, mirrored about the
		// grounded node at (175, 0) that joins C1.1 and C1.2. The output wire ends at x 625 on the
		// upper side.
		result.add(new Component(425.0F, 50.0F, SchematicElement.OPAMP, "U1", 50.0F, -15.0F, 50.0F, -100.0F));
		result.add(new Component(75.0F, 150.0F, SchematicElement.RESISTOR, "R1.1", 0.0F, 20.0F, 0.0F, -35.0F));
		result.add(new Component(75.0F, -150.0F, SchematicElement.RESISTOR, "R1.2", 0.0F, 20.0F, 0.0F, -35.0F));
		result.add(new Component(300.0F, 150.0F, SchematicElement.RESISTOR, "R2.1", 0.0F, 20.0F, 0.0F, -35.0F));
		result.add(new Component(300.0F, -150.0F, SchematicElement.RESISTOR, "R2.2", 0.0F, 20.0F, 0.0F, -35.0F));
		result.add(new Component(300.0F, 25.0F, SchematicElement.RESISTOR, "R3.1", 0.0F, 20.0F, 0.0F, -35.0F));
		result.add(new Component(300.0F, -50.0F, SchematicElement.RESISTOR, "R3.2", 0.0F, 20.0F, 0.0F, -35.0F));
		result.add(new Component(175.0F, 125.0F, SchematicElement.CAPACITOR_VERTICAL, "C1.1", 10.0F, 0.0F, 10.0F, -40.0F));
		result.add(new Component(175.0F, -100.0F, SchematicElement.CAPACITOR_VERTICAL, "C1.2", 10.0F, 0.0F, 10.0F, -40.0F));
		result.add(new Component(375.0F, 100.0F, SchematicElement.CAPACITOR_VERTICAL, "C2.1", 25.0F, -10.0F, 25.0F, -30.0F));
		result.add(new Component(375.0F, -100.0F, SchematicElement.CAPACITOR_VERTICAL, "C2.2", 25.0F, -10.0F, 25.0F, -30.0F));
		result.add(new Component(175.0F, 0.0F, SchematicElement.GROUND_LEFT));
		result.add(new Component(375.0F, -150.0F, SchematicElement.GROUND));
		result.add(new Polyline(new float[]{0.0F, 50.0F}, new float[]{150.0F, 150.0F}));
		result.add(new Polyline(new float[]{0.0F, 50.0F}, new float[]{-150.0F, -150.0F}));
		result.add(new Polyline(new float[]{150.0F, 275.0F, 275.0F}, new float[]{150.0F, 150.0F, 25.0F}));
		result.add(new Polyline(new float[]{150.0F, 275.0F, 275.0F}, new float[]{-150.0F, -150.0F, -50.0F}));
		result.add(new Polyline(new float[]{175.0F, 175.0F}, new float[]{75.0F, -75.0F}));
		result.add(new Polyline(new float[]{375.0F, 375.0F}, new float[]{-25.0F, -75.0F}));
		result.add(new Polyline(new float[]{375.0F, 375.0F}, new float[]{25.0F, 50.0F}));
		result.add(new Polyline(new float[]{375.0F, 375.0F, 575.0F, 625.0F}, new float[]{125.0F, 150.0F, 150.0F, 150.0F}));
		result.add(new Polyline(new float[]{575.0F, 575.0F}, new float[]{0.0F, 150.0F}));
		result.add(new Junction(175.0F, 150.0F));
		result.add(new Junction(175.0F, 0.0F));
		result.add(new Junction(175.0F, -150.0F));
		result.add(new Junction(275.0F, 150.0F));
		result.add(new Junction(275.0F, -150.0F));
		result.add(new Junction(375.0F, 150.0F));
		result.add(new Junction(375.0F, 25.0F));
		result.add(new Junction(375.0F, -50.0F));
		result.add(new Junction(375.0F, -150.0F));
		result.add(new Junction(575.0F, 150.0F));
		// The label names are the keys of the -49 rows in getPrimaryItems, stacked 25 units apart.
		result.add(new TextLabel("G", 100.0F, -225.0F));
		result.add(new TextLabel("F", 100.0F, -250.0F));
		result.add(new TextLabel("Q", 100.0F, -275.0F));
		result.add(new TextLabel("F3", 100.0F, -300.0F));
		result.add(new TextLabel("Rin", 100.0F, -325.0F));
		return result;
	}
	
	/**
	 * Returns the gain shown as G, (1 + R2.1/R1.1)·R2.2/(R1.2 + R2.2); the values 180, 180, 60, 60
	 * give 2·0.5 = 1.
	 */
	@Override
	final double getNaturalFrequency() {
		return (r2a / r1a + 1.0) * (r2b / (r1b + r2b));
	}
	
	/**
	 * Returns the natural frequency in hertz of the .1 half, 1/(2π·√(R2.1·R3.1·C1.1·C2.1));
	 * computeCutoffFreq gives the same for the .2 half.
	 */
	@Override
	final double getQFactor() {
		return 1.0 / (2.0 * Math.PI * Math.sqrt(r2a * r3a * c1a * c2a));
	}
	
	private double computeCutoffFreq() {
		return 1.0 / (2.0 * Math.PI * Math.sqrt(r2b * r3b * c1b * c2b));
	}
	
	/**
	 * Minimum op-amp gain-bandwidth, computed from the gain, the .1 natural frequency and the .1
	 * Q; it is shown in the U1 row.
	 */
	private double computeGbw() {
		return scaledGain(getNaturalFrequency(), getQFactor(), computeQ());
	}
	
	/**
	 * Q of the .1 half, √(C1·C2·R2·R3)/(C2·(R2/R1·R3 + R2 + R3)), the same expression
	 * optimizeComponents scores.
	 */
	private double computeQ() {
		return Math.sqrt(c1a * c2a * r2a * r3a) / (c2a * (r2a / r1a * r3a + r2a + r3a));
	}
	
	/**
	 * Applies a row chosen in a tuning table. For the gain table the four strings are R1.1, R2.1,
	 * R1.2, R2.2 in column order; they are stored as both nominal and actual values, and R3 and
	 * the capacitors are re-sized for them. For the Q/F table parts[0] is the R3.1 column. A
	 * malformed number is rethrown as AnalysisException.
	 */
	@Override
	public final void solve(final int id, final String[] parts, final double[] componentsA, final double[] componentsB, final double[] eSeries) throws AnalysisException {
		if (id == R.string.TuneLblGain) {
			try {
				nomR1a = r1a = UnitFormatter.parseValue(parts[0]);
				nomR2a = r2a = UnitFormatter.parseValue(parts[1]);
				nomR1b = r1b = UnitFormatter.parseValue(parts[2]);
				nomR2b = r2b = UnitFormatter.parseValue(parts[3]);
				// The bases are formed as in computeTable but from the nominal R2.1 just parsed;
				// for R1.1 = R2.1 = 180 Ω the base R3.1 is 90 Ω.
				final double param = 2.0 * Math.PI * cornerFreq * prewarpFactor;
				final double qOomega = 1.0 / (qNominal * param);
				final double targetC1 = qOomega / (2.0 * nomR2a);
				final double minC1 = (qOomega / targetC1 - nomR2a) / (1.0 + r2a / r1a);
				final double capBase = 1.0 / (param * param) / (nomR2a * targetC1 * minC1);
				optimizeComponents(param, capBase, targetC1, minC1, componentsA, componentsB);
			} catch (final NumberFormatException ex) {
				throw new AnalysisException(ex.getMessage());
			}
		} else if (id == R.string.TuneLblQF) {
			try {
				updateResistor("R3.1", UnitFormatter.parseValue(parts[0]), componentsA, componentsB, eSeries);
			} catch (final NumberFormatException ex) {
				throw new AnalysisException(ex.getMessage());
			}
		}
	}
	
	/**
	 * Evaluates the magnitude of a ratio of two polynomials in s = jω built from all ten rounded
	 * values. Even powers of ω form the real parts and odd powers the imaginary parts, with signs
	 * alternating because j² = −1. The numerator polynomial is the denominator of getTransfer, so
	 * at ω = 0 the result is R1.1 + R1.2.
	 */
	@Override
	public final double[] frequencyResponse(final double[] freqs) {
		final double r1aVal = r1a, r1bVal = r1b, r2aVal = r2a, r2bVal = r2b, r3aVal = r3a, r3bVal = r3b;
		final double c1aVal = c1a, c1bVal = c1b, c2aVal = c2a, c2bVal = c2b;
		final double r1sum = r1bVal + r1aVal;
		final double t1 = c1bVal * r2bVal;
		final double t2 = c2aVal * r2aVal;
		final double t3 = c2bVal * r3bVal;
		final double t4 = c2bVal * r2bVal;
		final double numS1 = (t1 + c2aVal * r3aVal + t2 + t3 + t4) * r1sum + t2 * r3aVal + t4 * r3bVal;
		final double t5 = c1aVal * r2aVal;
		final double r23a = r3aVal + r2aVal;
		final double t6 = r23a * r2bVal;
		final double t7 = c2bVal * c1bVal;
		final double t8 = t7 * r2bVal;
		final double t9 = t8 * r3bVal;
		final double t10 = c2bVal * r3aVal * r3bVal;
		final double numS2 = ((t5 * r3aVal + c1bVal * t6 + (r23a * r3bVal + t6) * c2bVal) * c2aVal + t9) * r1sum
			+ ((((c1aVal + c2bVal + c1bVal) * r3aVal + t3) * r2bVal + t10) * r2aVal + t10 * r2bVal) * c2aVal;
		final double t11 = c2bVal * c1aVal * r2aVal;
		final double t12 = t7 * r2aVal * r2bVal * r3bVal;
		final double numS3 = ((c1bVal * c1aVal * r2aVal * r2bVal * r3aVal + t11 * r3aVal * r3bVal + t11 * r2bVal * r3aVal + t8 * r3aVal * r3bVal + t12) * r1sum
			+ c2bVal * r2aVal * r2bVal * r3aVal * r3bVal * (c1aVal + c1bVal)) * c2aVal;
		final double numS4 = r1sum * r2aVal * r2bVal * r3aVal * r3bVal * c2bVal * c2aVal * c1bVal * c1aVal;
		final double t13 = (r3bVal + r2bVal) * c2bVal;
		final double denS1 = r23a * c2aVal + t1 + t13;
		final double t14 = t1 + t13;
		final double denS2 = t9 + ((t5 + t3 + (c1bVal + c2bVal) * r2bVal) * r3aVal + r2aVal * t14) * c2aVal;
		final double denS3 = ((t5 * t14 + t9) * r3aVal + t12) * c2aVal;
		final double denS4 = c2aVal * c1aVal * r3aVal * c2bVal * c1bVal * r2aVal * r2bVal * r3bVal;
		// An empty freqs array gives an empty result.
		final int n = freqs.length;
		double[] result = new double[n];
		
		for (int i = 0; i < n; ++i) {
			double omega = 2.0 * Math.PI * freqs[i];
			double omega2 = omega * omega;
			double omega3 = omega2 * omega;
			double omega4 = omega2 * omega2;
			Complex numerator = new Complex(r1sum - numS2 * omega2 + numS4 * omega4, numS1 * omega - numS3 * omega3);
			Complex res = numerator.divide(1.0 - omega2 * denS2 + omega4 * denS4, omega * denS1 - omega3 * denS3);
			result[i] = res.magnitude();
		}
		return result;
	}
	
	/**
	 * Uses only the .1 half and ignores id. With T = R2·R3·C1·C2 and k = C2·(R2 + R3 + R2·R3/R1),
	 * which is √T divided by the Q of computeQ, each point is 10⁶·k·(1 + ω²T)/((1 − ω²T)² + ω²k²),
	 * so at ω = 0 the value is 10⁶·k.
	 */
	@Override
	public final double[] getMagnitude(final int id, final double[] freqs) {
		final double c2Sum = r2a + r3a + r2a * r3a / r1a;
		final double c2Sum2 = c2Sum * c2a;
		final double qOmega = r2a * r3a * c1a * c2a;
		final double c2Sq = c2Sum2 * c2Sum2;
		final int n = freqs.length;
		double[] result = new double[n];
		
		for (int i = 0; i < n; ++i) {
			double omega = 2.0 * Math.PI * freqs[i];
			double omega2 = omega * omega;
			result[i] = 1e6 * c2Sum2 * (omega2 * qOmega + 1.0) / ((1.0 - omega2 * qOmega) * (1.0 - omega2 * qOmega) + omega2 * c2Sq);
		}
		return result;
	}
	
	/**
	 * Passes the negated gain, together with the same T and k of the .1 half used by getMagnitude,
	 * to criticalHighStepSamples; id is not read.
	 */
	@Override
	public final ScalableValue[] getNoise(final int id, final double start, final double end, final int count) {
		final double c2Factor = c2a * (r2a + r3a + r2a * r3a / r1a);
		final double qOmega = r2a * r3a * c1a * c2a;
		return criticalHighStepSamples(start, end, count, -getNaturalFrequency(), qOmega, c2Factor);
	}
	
	/**
	 * Maps a schematic name to its nominal and rounded value, and U1 to a row carrying the minimum
	 * gain-bandwidth. Any other name, including the label names G, F, Q, F3 and Rin, gives null.
	 */
	@Override
	public final ComponentValue findNode(final String nodeName, final boolean dcMode) {
		switch (nodeName) {
			case "R1.1": return new ComponentValue(this, nodeName, 1, nomR1a, r1a);
			case "R2.1": return new ComponentValue(this, nodeName, 1, nomR2a, r2a);
			case "R3.1": return new ComponentValue(this, nodeName, 1, nomR3a, r3a);
			case "R1.2": return new ComponentValue(this, nodeName, 1, nomR1b, r1b);
			case "R2.2": return new ComponentValue(this, nodeName, 1, nomR2b, r2b);
			case "R3.2": return new ComponentValue(this, nodeName, 1, nomR3b, r3b);
			case "C1.1": return new ComponentValue(this, nodeName, 4, nomC1a, c1a);
			case "C2.1": return new ComponentValue(this, nodeName, 4, nomC2a, c2a);
			case "C1.2": return new ComponentValue(this, nodeName, 4, nomC1b, c1b);
			case "C2.2": return new ComponentValue(this, nodeName, 4, nomC2b, c2b);
			case "U1": {
				ComponentValue cv = new ComponentValue(this, nodeName, 47, TheApp.getStringById(R.string.LblOA));
				return cv.addRow(TheApp.getStringById(R.string.ICMinGBW), UnitFormatter.formatHertz(computeGbw()));
			}
			default: return null;
		}
	}
	
	/**
	 * Returns the ten parts in a fixed order, then U1, then the five -49 rows whose texts fill the
	 * schematic's TextLabels. F and F3 show the .1 value followed by the .2 value.
	 */
	@Override
	public final ArrayList getPrimaryItems(final boolean dcMode) {
		ArrayList result = new ArrayList();
		result.add(new ComponentValue(this, "C1.1", 4, nomC1a, c1a));
		result.add(new ComponentValue(this, "C2.1", 4, nomC2a, c2a));
		result.add(new ComponentValue(this, "R1.1", 1, nomR1a, r1a));
		result.add(new ComponentValue(this, "R2.1", 1, nomR2a, r2a));
		result.add(new ComponentValue(this, "R3.1", 1, nomR3a, r3a));
		result.add(new ComponentValue(this, "C1.2", 4, nomC1b, c1b));
		result.add(new ComponentValue(this, "C2.2", 4, nomC2b, c2b));
		result.add(new ComponentValue(this, "R1.2", 1, nomR1b, r1b));
		result.add(new ComponentValue(this, "R2.2", 1, nomR2b, r2b));
		result.add(new ComponentValue(this, "R3.2", 1, nomR3b, r3b));
		final double freq = getNaturalFrequency();
		final double qFreq = getQFactor();
		final double q = computeQ();
		result.add(new ComponentValue(this, "U1", 47, TheApp.getStringById(R.string.LblOA)).addRow(TheApp.getStringById(R.string.ICMinGBW), UnitFormatter.formatHertz(scaledGain(freq, qFreq, q))));
		result.add(new ComponentValue(this, "G", -49, formatGainInfo(freq)));
		final double freqb = computeCutoffFreq();
		result.add(new ComponentValue(this, "F", -49, formatCutoffLabel(qFreq, freqb)));
		result.add(new ComponentValue(this, "Q", -49, formatQ(q)));
		result.add(new ComponentValue(this, "F3", -49, formatF3dbLabel(qFreq, freqb, q)));
		result.add(new ComponentValue(this, "Rin", -49, formatRinLabel()));
		return result;
	}
	
	@Override
	public final float[][] getCurve() {
		return new float[][] {{1.0F, 1.0F}, {1.0F}, {1.0F}, {1.0F}};
	}
	
	/**
	 * Both frequencies are scaled by halfPowerFactor of the .1 Q, since only that Q is computed.
	 */
	private String formatF3dbLabel(final double qFreq, final double cutoffFreq, final double q) {
		final double factor = halfPowerFactor(q);
		return TheApp.formatString(R.string.FltSchFreq3dB1, UnitFormatter.formatHertz(qFreq * factor) + " / " + UnitFormatter.formatHertz(cutoffFreq * factor));
	}
	
	private String formatCutoffLabel(final double qFreq, final double cutoffFreq) {
		return TheApp.formatString(R.string.FltSchCutoffFreq1, UnitFormatter.formatHertz(qFreq) + " / " + UnitFormatter.formatHertz(cutoffFreq));
	}
	
	/**
	 * Shows r1a·p/(r2b + p) and p, where p = R1.2 + R2.2. For the computeTable example 180, 60, 60
	 * both come out as 120 Ω, the requested Rin.
	 */
	private String formatRinLabel() {
		final double p = r1b + r2b;
		return TheApp.formatString(R.string.FltSchRin2, UnitFormatter.formatOhms(r1a * p / (r2b + p)), UnitFormatter.formatOhms(p));
	}
	
	/**
	 * Builds the detail rows from the same gain, frequencies and Q as the labels; the F3 row here
	 * uses the .1 half only.
	 */
	@Override
	public final ArrayList getSecondaryItems(final boolean dcMode) {
		ArrayList result = new ArrayList();
		final double freq = getNaturalFrequency();
		result.add(new InfoRow(TheApp.getStringById(R.string.SchGain), TheApp.formatString(R.string.SchGain2, UnitFormatter.formatNumber(freq), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(freq)))));
		final double freqQ = getQFactor();
		double freqb = computeCutoffFreq();
		result.add(new InfoRow(TheApp.getStringById(R.string.FltCutoffFreq), UnitFormatter.formatHertz(freqQ) + " / " + UnitFormatter.formatHertz(freqb)));
		final double q = computeQ();
		final double freqF3db = halfPowerFactor(q) * freqQ;
		result.add(new InfoRow(TheApp.getStringById(R.string.FltFreq3dB), UnitFormatter.formatHertz(freqF3db)));
		result.add(new InfoRow(TheApp.getStringById(R.string.FltQ), UnitFormatter.formatNumber(q)));
		// Overshoot is listed only for Q above 0.5, and beta, gain·beta and peak frequency only
		// when Q also exceeds FilterBase.INV_SQRT2.
		if (q > 0.5) {
			if (q > FilterBase.INV_SQRT2) {
				final double beta = dampingToQ(q);
				result.add(new InfoRow(TheApp.getStringById(R.string.FltBeta), TheApp.formatString(R.string.SchVal2, UnitFormatter.formatNumber(beta), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(beta)))));
				final double gainBeta = beta * freq;
				result.add(new InfoRow(TheApp.getStringById(R.string.FltGainBeta), TheApp.formatString(R.string.SchGain2, UnitFormatter.formatNumber(gainBeta), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(gainBeta)))));
				final double peakFreq = qFromPeak(q) * freqQ;
				result.add(new InfoRow(TheApp.getStringById(R.string.FltPeakFreq), UnitFormatter.formatHertz(peakFreq)));
			}
			final double peakGain = peakFrequencyGain(q);
			result.add(new InfoRow(TheApp.getStringById(R.string.FltOvershoot), UnitFormatter.formatPercent(peakGain)));
		}
		// The same two Rin figures as formatRinLabel, joined by a slash.
		final double p = r1b + r2b;
		result.add(new InfoRow(TheApp.getStringById(R.string.FltRinDiff), UnitFormatter.formatOhms(r1a * p / (r2b + p)) + " / " + UnitFormatter.formatOhms(p)));
		final double gbp = scaledGain(freq, freqQ, q);
		result.add(new InfoRow(TheApp.getStringById(R.string.FltGBW), UnitFormatter.formatHertz(gbp)));
		return result;
	}
	
	@Override
	public final ArrayList getDisplayItems(final boolean dcMode) {
		return buildSchematic();
	}
	
	@Override
	public final void computeTable(final double[] resistorSeries, final double[] capacitorSeries, final double[] spareSeries) {
		// Both inputs see Rin: R1.2 + R2.2 = Rin and R1.1 = R2.2 + Rin. R2.1/R1.1 = gain and the
		// divider R2.2/(R1.2 + R2.2) = gain/(1 + gain) give the gain. Then R3 and the capacitors
		// follow as in solve. Rin 120 Ω and gain 1 give R1.1 = R2.1 = 180, R1.2 = R2.2 = 60.
		nomR1b = inputResistance / (1.0 + gain);
		nomR2b = inputResistance - nomR1b;
		nomR1a = nomR2b + inputResistance;
		nomR2a = gain * nomR1a;
		// This first rounding produces r1a and r2a, from which the R3 and capacitor bases below
		// are computed; the stale capacitor and R3 nominals it also rounds are replaced by
		// optimizeComponents.
		computeResponse(resistorSeries, capacitorSeries, spareSeries);
		final double param = 2.0 * Math.PI * cornerFreq * prewarpFactor;
		final double qOomega = 1.0 / (qNominal * param);
		final double targetC1 = qOomega / (2.0 * r2a);
		// With R1.1 = R2.1 = 180 Ω, the base R3.1 is (2·180 − 180)/(1 + 1) = 90 Ω.
		final double minC1 = (qOomega / targetC1 - r2a) / (1.0 + r2a / r1a);
		optimizeComponents(param, 1.0 / (param * param) / (r2a * targetC1 * minC1), targetC1, minC1, resistorSeries, capacitorSeries);
		// Rounds the new capacitor and R3 nominals, so each actual value again comes from its
		// nominal through the series.
		computeResponse(resistorSeries, capacitorSeries, spareSeries);
	}
	
	/**
	 * Rounds each nominal resistor to resistorSeries and each nominal capacitor to
	 * capacitorSeries.
	 */
	@Override
	public final void computeResponse(final double[] resistorSeries, final double[] capacitorSeries, final double[] spareSeries) {
		c1a = Solver.roundToSeries(nomC1a, capacitorSeries);
		c2a = Solver.roundToSeries(nomC2a, capacitorSeries);
		c1b = Solver.roundToSeries(nomC1b, capacitorSeries);
		c2b = Solver.roundToSeries(nomC2b, capacitorSeries);
		r1a = Solver.roundToSeries(nomR1a, resistorSeries);
		r2a = Solver.roundToSeries(nomR2a, resistorSeries);
		r3a = Solver.roundToSeries(nomR3a, resistorSeries);
		r1b = Solver.roundToSeries(nomR1b, resistorSeries);
		r2b = Solver.roundToSeries(nomR2b, resistorSeries);
		r3b = Solver.roundToSeries(nomR3b, resistorSeries);
	}
	
	/**
	 * Streams candidate rows to the listener for the chosen table; for gain, param serves as the
	 * Rin target of searchESeriesPairs. For Q/F, each resistor-series value from param on is taken
	 * as R3.1, and the capacitors and R3.2 are sized as in updateResistor. Each row reports R3.1,
	 * the resulting Q and the -3 dB frequencies of both halves.
	 */
	@Override
	public final void analyze(final int id, final double param, final double[] componentsA, final double[] componentsB, final double[] eSeries, final Network.Listener listener) {
		if (id == R.string.TuneLblGain) {
			searchESeriesPairs(listener, param, componentsA);
		} else if (id == R.string.TuneLblQF) {
			final double omegaK = 2.0 * Math.PI * cornerFreq * prewarpFactor;
			final double qOomegaK = 1.0 / (qNominal * omegaK);
			final double qOomegaKSq = 1.0 / (omegaK * omegaK);
			final double gainB = r2b / r1b + 1.0;
			final double capB = qOomegaK / (2.0 * r2b);
			final double resB = (qOomegaK / capB - r2b) / gainB;
			final double constB = qOomegaKSq / (capB * r2b * resB);
			final double ratioA = r2a / r1a;
			final double capA = qOomegaK / (2.0 * r2a);
			final double gainA = ratioA + 1.0;
			final double resA = (qOomegaK / capA - r2a) / gainA;
			final double constA = qOomegaKSq / (capA * r2a * resA);
			final double scaledResA = gainA * resA;
			final double sumA = scaledResA + r2a;
			// current() is read before the first advance(), so the starting value is reported too.
			// The walk continues only while advance() succeeds and listener.isDone() returns true.
			final Solver.FreqIterator freqIter = Solver.iterate(param, componentsA);
			do {
				final double r3 = freqIter.current();
				final double ratio = r3 / resA;
				final double scale = (ratio * scaledResA + r2a) / sumA;
				final double c2Std = Solver.roundToSeries(capA / scale, componentsB);
				final double c1Std = Solver.roundToSeries(scale * constA / ratio, componentsB);
				// Q and freqA use the rounded C1.1 and C2.1, while freqB uses the rounded R3.2,
				// C1.2 and C2.2.
				final double qValue = Math.sqrt(r2a * r3 * c1Std * c2Std) / ((ratioA * r3 + r2a + r3) * c2Std);
				final double freqA = 1.0 / (2.0 * Math.PI * Math.sqrt(r2a * r3 * c1Std * c2Std));
				final double r3bNom = ratio * resB;
				final double scaleB = (r3bNom * gainB + r2b) / (r2b + resB * gainB);
				final double c2bStd = Solver.roundToSeries(capB / scaleB, componentsB);
				final double c1bStd = Solver.roundToSeries(scaleB * constB / ratio, componentsB);
				final double r3bStd = Solver.roundToSeries(r3bNom, componentsA);
				final double freqB = 1.0 / (2.0 * Math.PI * Math.sqrt(r2b * r3bStd * c1bStd * c2bStd));
				listener.onResult(new String[] {
					UnitFormatter.formatResistance(r3),
					UnitFormatter.formatNumber(qValue),
					UnitFormatter.formatHertz(halfPowerFactor(qValue) * freqA) + " / " + UnitFormatter.formatHertz(freqB * halfPowerFactor(qValue))
				});
			} while (freqIter.advance() && listener.isDone());
		}
	}
	
	/**
	 * computeTable, solve, analyze and updateResistor all form ω from cornerFreq and
	 * prewarpFactor, so this must run before them. prewarpFactor depends only on Q, through
	 * FreqScale.
	 */
	@Override
	public final void calculate(final DataMap data) throws AnalysisException {
		gain = data.getDouble("Gain");
		cornerFreq = data.getDouble("Freq");
		inputResistance = data.getDouble("Rin");
		qNominal = data.getDouble("Q");
		prewarpFactor = FreqScale.factor(qNominal);
	}
	
	/**
	 * Builds the two tuning tables. The gain columns follow the row order of searchESeriesPairs
	 * and the order solve parses. The Q/F columns follow the rows of analyze and show the current
	 * R3.1.
	 */
	@Override
	public final TuneOption[] getNodes() {
		ResistanceUnit[] units = ResistanceUnit.values();
		String tgtGain = TheApp.formatString(R.string.TuneTgtGain2, UnitFormatter.formatNumber(gain), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(gain)));
		String rin = UnitFormatter.formatResistance(inputResistance);
		String[] gainNodes = {"R1.1", "R2.1", "R1.2", "R2.2", TheApp.getStringById(R.string.TuneHdrDev)};
		TuneOption gains = new TuneOption(R.string.TuneLblGain, TheApp.getStringById(R.string.TuneLblGain), tgtGain, TheApp.getStringById(R.string.AmpRin), rin, units, gainNodes);
		String tgtQF = TheApp.formatString(R.string.TuneTgtQF3db2, UnitFormatter.formatNumber(qNominal), UnitFormatter.formatHertz(cornerFreq));
		String r3aRes = UnitFormatter.formatResistance(r3a);
		String[] qfNodes = {"R3.1", TheApp.getStringById(R.string.TuneHdrQ), TheApp.getStringById(R.string.TuneHdrF3dbInvNonInv)};
		TuneOption qf = new TuneOption(R.string.TuneLblQF, TheApp.getStringById(R.string.TuneLblQF), tgtQF, "R3.1", r3aRes, units, qfNodes);
		return new TuneOption[] {gains, qf};
	}
	
	/**
	 * Complex transfer of the whole filter, with id ignored. The numerator, in powers of ω, is
	 * divided by the fourth-order polynomial that frequencyResponse uses as its numerator. At ω =
	 * 0 this is −(R2.1 + R2.2)/(R1.1 + R1.2); the example 180, 180, 60, 60 gives −240/240 = −1.
	 */
	@Override
	public final Complex[] getTransfer(final int id, final double[] freqs) {
		final double r1aVal = r1a, r1bVal = r1b, r2aVal = r2a, r2bVal = r2b, r3aVal = r3a, r3bVal = r3b;
		final double c1aVal = c1a, c1bVal = c1b, c2aVal = c2a, c2bVal = c2b;
		final double r1sum = r1bVal + r1aVal;
		final double t1 = c2aVal * r2aVal;
		final double t2 = c2bVal * r3bVal;
		final double t3 = c2bVal * r2bVal;
		final double denS1 = (c1bVal * r2bVal + c2aVal * r3aVal + t1 + t2 + t3) * r1sum + t1 * r3aVal + t3 * r3bVal;
		final double r23a = r3aVal + r2aVal;
		final double t4 = r23a * r2bVal;
		final double t5 = c2bVal * c1bVal;
		final double t6 = t5 * r2bVal;
		final double t7 = c2bVal * r3aVal * r3bVal;
		final double denS2 = ((c1aVal * r2aVal * r3aVal + c1bVal * t4 + (r23a * r3bVal + t4) * c2bVal) * c2aVal + t6 * r3bVal) * r1sum
			+ ((((c1aVal + c2bVal + c1bVal) * r3aVal + t2) * r2bVal + t7) * r2aVal + t7 * r2bVal) * c2aVal;
		final double t8 = c2bVal * c1aVal * r2aVal;
		final double t9 = c2bVal * r2aVal;
		final double c1Sum = c1aVal + c1bVal;
		final double denS3 = ((c1bVal * c1aVal * r2aVal * r2bVal * r3aVal + t8 * r3aVal * r3bVal + t8 * r2bVal * r3aVal + t6 * r3aVal * r3bVal + t5 * r2aVal * r2bVal * r3bVal) * r1sum
			+ t9 * r2bVal * r3aVal * r3bVal * c1Sum) * c2aVal;
		final double denS4 = r1sum * r2aVal * r2bVal * r3aVal * r3bVal * c2bVal * c2aVal * c1bVal * c1aVal;
		final double numS0 = -(r2aVal + r2bVal);
		final double r22 = r2aVal * r2bVal;
		final double numS1 = -((c1Sum + c2aVal + c2bVal) * r22 + r2bVal * c2aVal * r3aVal + t9 * r3bVal);
		final double numS2 = r22 * (c2aVal * c1aVal * r3aVal + t5 * r3bVal);
		final int n = freqs.length;
		Complex[] result = new Complex[n];
		
		for (int i = 0; i < n; ++i) {
			double omega = 2.0 * Math.PI * freqs[i];
			double omega2 = omega * omega;
			Complex numerator = new Complex(numS0 + numS2 * omega2, numS1 * omega);
			result[i] = numerator.divide(r1sum - denS2 * omega2 + denS4 * omega2 * omega2, denS1 * omega - omega * denS3 * omega2);
		}
		return result;
	}

	/**
	 * Stores the nominal values of R3.1 and the five parts that depend on it, then computeResponse
	 * rounds all ten, using componentsA for resistors and componentsB for capacitors just as
	 * analyze does.
	 */
	public final void updateResistor(final String name, final double value, final double[] componentsA, final double[] componentsB, final double[] eSeries) {
		// The chosen R3.1 row; the other parts follow from the formulas of analyze.
		final double omegaK = 2.0 * Math.PI * cornerFreq * prewarpFactor;
		final double qOomegaK = 1.0 / (qNominal * omegaK);
		final double gainB = r2b / r1b + 1.0;
		final double capB = qOomegaK / (2.0 * r2b);
		final double resB = (qOomegaK / capB - r2b) / gainB;
		final double gainA = r2a / r1a + 1.0;
		final double capA = qOomegaK / (2.0 * r2a);
		final double resA = (qOomegaK / capA - r2a) / gainA;
		// ratio moves R3.2 from its base by the same factor R3.1 moved from its own, and scale
		// keeps the .1 natural frequency and Q as in optimizeComponents. With a 90 Ω base and a
		// value of 45 Ω, ratio is 0.5.
		final double ratio = value / resA;
		final double scale = (ratio * gainA * resA + r2a) / (gainA * resA + r2a);
		nomR3a = r3a = value;
		nomC2a = capA / scale;
		nomC1a = scale / (omegaK * omegaK) / (capA * r2a * resA) / ratio;
		nomR3b = ratio * resB;
		final double scaleB = (nomR3b * gainB + r2b) / (r2b + resB * gainB);
		nomC2b = capB / scaleB;
		nomC1b = scaleB / (omegaK * omegaK) / (capB * r2b * resB) / ratio;
		computeResponse(componentsA, componentsB, eSeries);
	}
}
