/*
 * Shared base for filter-stage components. It turns a stage's Q, gain and frequencies into
 * localized display strings, and keeps a saved map's linear and decibel gain entries consistent.
 * Static frequency samplers map each entry of a frequency array, via ω = 2π·f, to a real value or
 * a Complex. Static step samplers return ScalableValue pairs of time and value on an even time
 * grid, choosing exponential, hyperbolic or trigonometric forms by the sign of a discriminant.
 * Subclasses supply getNaturalFrequency and getQFactor. Root helpers reduce cubic or quartic
 * polynomials to a pole pair ordered by quality, and Newton-based helpers find where a squared
 * magnitude reaches 2.
 */
package filter;

import calc2.CircuitComponent;
import calc2.UnitFormatter;
import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;
import numeric.Complex;
import numeric.NewtonSolver;
import numeric.PolynomialRoots;

import java.util.HashMap;

abstract class FilterBase extends CircuitComponent implements FilterModel {

	/**
	 * Stores the stage kind and stage index through CircuitComponent; toString later prints both
	 * fields.
	 */
	FilterBase(Enum<?> type, int stage)	{
		super(type, stage);
	}

	/**
	 * Wraps the hertz text from UnitFormatter in the localized center-frequency template; no range
	 * check is made, so any value is passed through as given.
	 */
	final String formatCenterFreq(double centerFreq)	{
		return TheApp.formatString(R.string.FltSchCenterFreq1,
				UnitFormatter.formatHertz(centerFreq));
	}

	/**
	 * Same pattern as formatCenterFreq, using the cutoff template.
	 */
	final String formatCutoffFreq(double cutoffFreq)	{
		return TheApp.formatString(R.string.FltSchCutoffFreq1,
				UnitFormatter.formatHertz(cutoffFreq));
	}

	/**
	 * The lower half-power edge is centerFreq divided by halfPowerFactor(Q). With Q = 1 the factor
	 * is about 1.272, so a 1 kHz center gives about 786 Hz. A Q of zero, below zero or NaN fails
	 * the test and yields the unstable message, which also keeps halfPowerFactor away from Q = 0.
	 */
	final String formatLowerFreq3dB(double centerFreq, double qFactor)	{
		if (qFactor > 0.0)	{
			double factor = halfPowerFactor(qFactor);
			return TheApp.formatString(R.string.FltSchFreq3dB1,
					UnitFormatter.formatHertz(centerFreq/factor));
		}
		return TheApp.getStringById(R.string.SchUnstable);
	}

	/**
	 * Mirror of formatLowerFreq3dB that multiplies by the same factor, so Q = 1 and 1 kHz give
	 * about 1272 Hz; the two edges always multiply to the square of the center frequency.
	 */
	final String formatUpperFreq3dB(double centerFreq, double qFactor)	{
		if (qFactor > 0.0)	{
			double factor = halfPowerFactor(qFactor);
			return TheApp.formatString(R.string.FltSchFreq3dB1,
					UnitFormatter.formatHertz(centerFreq*factor));
		}
		return TheApp.getStringById(R.string.SchUnstable);
	}

	/**
	 * Only a strictly positive Q is shown; zero, negative and NaN all map to the unstable message,
	 * matching the two edge formatters.
	 */
	final String formatQ(double qFactor)	{
		if (qFactor > 0.0)	{
			return TheApp.formatString(R.string.FltSchQ1,
					UnitFormatter.formatNumber(qFactor));
		}
		return TheApp.getStringById(R.string.SchUnstable);
	}

	/**
	 * Shows the gain both as a plain ratio and in decibels from UnitFormatter.ratioToDb20, using
	 * one two-argument template.
	 */
	final String formatGainInfo(double gain)	{
		return TheApp.formatString(R.string.FltSchGain2, UnitFormatter.formatNumber(gain),
				UnitFormatter.formatDb(UnitFormatter.ratioToDb20(gain)));
	}

	/**
	 * Declared for subclasses; nothing in this class reads it.
	 */
	abstract double getNaturalFrequency();

	/**
	 * A value not greater than zero is treated as unstable by formatQ and the edge formatters, and
	 * is replaced in getFirstStageValue.
	 */
	abstract double getQFactor();

	@Override
	public final double getFirstStageValue()	{
		double qFactor = getQFactor();
		return (qFactor > 0.0)? qFactor: 1000.0;
	}

	@Override
	public void restoreState(HashMap savedMap, Object key, Object value) {
		if (key.equals("Gain"))	{
			try	{
				double gain = UnitFormatter.parseValue(value.toString());
				// A ratio of zero or less has no logarithm, so the decibel entry is blanked rather
				// than computed.
				if (gain > 0.0)	{
					double gain_db = UnitFormatter.ratioToDb20(gain);
					savedMap.put("GainDb",
							UnitFormatter.formatNumber(gain_db));
				} else	{
					savedMap.put("GainDb", "");
				}
			} catch (NumberFormatException ex)	{
				savedMap.put("GainDb", "");
			}
		} else if (key.equals("GainDb"))	{
			try	{
				double gain_db = UnitFormatter.parseValue(value.toString());
				// No range check on this side: whatever dbToRatio returns is formatted and stored.
				double gain = UnitFormatter.dbToRatio(gain_db);
				savedMap.put("Gain",
						UnitFormatter.formatNumber(gain));
			} catch (NumberFormatException ex)	{
				// A parse failure blanks Gain, mirroring the GainDb handling above.
				savedMap.put("Gain", "");
			}
		}
	}

	@Override
	public final String toString()	{
		// Prints the type through its toString followed by the stage number, for example "<type>
		// Filter Stage; Stage = 2".
		return type + " Filter Stage; Stage = " + stage;
	}

	@Override
	public int getPortCount() {
		// Both the port count and getLabels come from FilterUtil, which receives this stage.
		return FilterUtil.portCount(this);
	}

	/**
	 * Pole frequencies with one weight per pole, as built by quarticRoots and cubicRoots; index i
	 * of poles goes with index i of weights. The arrays are kept by reference, so later writes
	 * through a holder show through.
	 */
	static final class Roots	{
		final double[] poles;
		final double[] weights;

		Roots(double[] poles, double[] weights)	{
			this.poles = poles;
			this.weights = weights;
		}

		/**
		 * True only when every pole and every weight is greater than zero. A zero counts as
		 * failure and empty arrays pass. A NaN entry is not caught, because NaN <= 0.0 is false.
		 */
		final boolean allPositive()	{
			for (double pole: poles)	{
				if (pole <= 0.0)
					return false;
			}
			for (double weight: weights)	{
				if (weight <= 0.0)
					return false;
			}
			return true;
		}
	}

	/**
	 * 1/√2, about 0.7071.
	 */
	static final double INV_SQRT2 = 1.0/Math.sqrt(2.0);

	@Override
	public String[] getLabels()	{
		return FilterUtil.labels(this);
	}

	/**
	 * Hook for real-valued samples. It does nothing unless a subclass overrides it, and the same
	 * holds for the two hooks below.
	 */
	void setRealSamples(double[] points)	{
	}

	void setComplexSamples(Complex[] values)	{
	}

	void setPointSamples(ScalableValue[] points)	{
	}

	/**
	 * One 0.0 per input frequency; an empty array yields an empty result.
	 */
	static double[] zeroSamples(double[] freqs)	{
		int nSamples = freqs.length;
		double[] values = new double[nSamples];
		for (int i = 0; i < nSamples; ++i)	{
			values[i] = 0.0;
		}
		return values;
	}

	/**
	 * Time grid shared by every step sampler here: nSteps points from sampleStart, spaced
	 * (sampleEnd − sampleStart)/nSteps, so sampleEnd itself is never reached. Start 0, end 1 and
	 * nSteps 4 give times 0, 0.25, 0.5 and 0.75. nSteps 0 returns an empty array, and a negative
	 * nSteps makes the allocation throw NegativeArraySizeException.
	 */
	static ScalableValue[] zeroStepSamples(double sampleStart,
										 double sampleEnd,
										 int nSteps)	{
		ScalableValue[] steps = new ScalableValue[nSteps];
		double stepSize = (sampleEnd - sampleStart)/nSteps;
		double sampleValue = 0.0;
		for (int i = 0; i < nSteps; ++i)	{
			steps[i] = new ScalableValue(sampleStart, sampleValue);
			// Time advances by repeated addition, so rounding error can build up slightly over
			// many steps.
			sampleStart += stepSize;
		}
		return steps;
	}

	/**
	 * Computes 2·freq0 / (1 + (2π·freq0·f)²) per frequency. f = 0 gives 2·freq0, and the value
	 * halves where 2π·freq0·f = 1.
	 */
	static double[] naturalFrequencySamples(double[] freqs,
											double freq0)	{
		double valueA = 2.0*freq0;
		int nSamples = freqs.length;
		double[] values = new double[nSamples];
		for (int i = 0; i < nSamples; ++i)	{
			double magnitudeZ = 2.0*Math.PI*freq0*freqs[i];
			double valueB = 1.0 + magnitudeZ*magnitudeZ;
			values[i] = valueA/valueB;
		}
		return values;
	}

	/**
	 * Computes τ / (1 + (2π·f·τ)²). This gives τ at f = 0 and τ/2 at f = 1/(2πτ), and falls toward
	 * zero above that.
	 */
	static double[] firstOrderSamples(double[] freqs,
									  double timeConst)	{
		int nSamples = freqs.length;
		double[] values = new double[nSamples];
		for (int i = 0; i < nSamples; ++i)	{
			double magnitudeZ = 2.0*Math.PI*freqs[i]*timeConst;
			double valueB = 1.0 + magnitudeZ*magnitudeZ;
			values[i] = timeConst/valueB;
		}
		return values;
	}

	/**
	 * Every slot refers to one shared Complex instance of 1 + 0j, not to separate copies.
	 */
	static Complex[] unitComplexSamples(double[] freqs)	{
		int nSamples = freqs.length;
		Complex[] values = new Complex[nSamples];
		Complex unity = new Complex(1.0, 0.0);
		for (int i = 0; i < nSamples; ++i)	{
			values[i] = unity;
		}
		return values;
	}

	/**
	 * With ω = 2πf and Z0 = imped0, computes (ω²τ + 1)·Z0 / ((1 − ω²τ)² + ω²·Z0²); at f = 0 this
	 * reduces to Z0.
	 */
	static double[] sinePhaseMagnitudes(double[] freqs,
										double timeConst,
										double imped0)	{
		double magnitudeA = imped0*imped0;
		int nSamples = freqs.length;
		double[] values = new double[nSamples];
		for (int i = 0; i < nSamples; ++i)	{
			double magnitudeZ = 2.0*Math.PI*freqs[i];
			double squared = magnitudeZ*magnitudeZ;
			double valueA = squared*timeConst;
			double valueB = 1.0 - valueA;
			values[i] = (valueA + 1.0)*imped0/(valueB*valueB + squared*magnitudeA);
		}
		return values;
	}

	/**
	 * With m = −ω²·baseB, the dividend is baseA·m and the parts passed to Complex.divide are (m +
	 * 1, factorB·ω). At f = 0 the dividend is zero.
	 */
	static Complex[] delayComplexSamples(double[] freqs,
										 double baseA,
										 double baseB,
										 double factorB)	{
		int nSamples = freqs.length;
		Complex[] values = new Complex[nSamples];
		for (int i = 0; i < nSamples; ++i)	{
			double magnitudeZ = 2.0*Math.PI*freqs[i];
			double magnitudeA = -magnitudeZ*magnitudeZ*baseB;
			values[i] = new Complex(baseA*magnitudeA, 0.0)
				.divide(magnitudeA + 1.0, factorB*magnitudeZ);
		}
		return values;
	}

	/**
	 * Evaluates a ratio of polynomials in x = ω², both by Horner's rule. The seven coefficients
	 * depend only on the four inputs, so they are computed once before the loop. The numerator is
	 * cubic in x and the denominator quartic with constant term 1. At f = 0 every x term vanishes
	 * and the result is magnitudeD.
	 */
	static double[] quadraticMagnitudes(double[] freqs,
										double magnitudeA,
										double magnitudeB,
										double magnitudeC,
										double magnitudeD)	{
		double magnitudeE = 2.0*magnitudeC;
		double valueA = magnitudeA*magnitudeB;
		double valueB = magnitudeC*magnitudeB - 3.0*magnitudeD*magnitudeA;
		double valueC = magnitudeD*magnitudeC - 3.0*magnitudeB;
		double valueD = magnitudeA*magnitudeA;
		double valueE = magnitudeB*magnitudeB - magnitudeE*magnitudeA;
		double valueF = magnitudeC*magnitudeC + 2.0*(magnitudeA - magnitudeD*magnitudeB);
		double valueG = magnitudeD*magnitudeD - magnitudeE;
		int nSamples = freqs.length;
		double[] values = new double[nSamples];
		for (int i = 0; i < nSamples; ++i)	{
			double magnitudeZ = 2.0*Math.PI*freqs[i];
			// From here on magnitudeZ holds ω², not ω.
			magnitudeZ *= magnitudeZ;
			double valueA1 = valueA*magnitudeZ + valueB;
			valueA1 *= magnitudeZ;
			valueA1 += valueC;
			valueA1 *= magnitudeZ;
			valueA1 += magnitudeD;
			double valueB1 = valueD*magnitudeZ + valueE;
			valueB1 *= magnitudeZ;
			valueB1 += valueF;
			valueB1 *= magnitudeZ;
			valueB1 += valueG;
			valueB1 *= magnitudeZ;
			valueB1 += 1.0;
			values[i] = valueA1/valueB1;
		}
		return values;
	}

	/**
	 * Same scheme as quadraticMagnitudes with another coefficient set: the numerator is cubic in
	 * ω² and the denominator quartic with constant 1. At f = 0 the result is magnitudeC −
	 * magnitudeA.
	 */
	static double[] cubicMagnitudeSquared(double[] freqs,
										  double magnitudeA,
										  double magnitudeB,
										  double magnitudeC) {
		int nSamples = freqs.length;
		double[] magnitudes = new double[nSamples];
		double valueA = magnitudeB*magnitudeB;
		double valueB = magnitudeB + magnitudeB;
		double valueC = magnitudeC - magnitudeA;
		double valueD = magnitudeC*magnitudeC;
		double numA = magnitudeC*magnitudeA*magnitudeA + magnitudeB*magnitudeA - valueD*magnitudeA - magnitudeC*magnitudeB;
		double numB = magnitudeB*numA;
		double numC = valueA*magnitudeB*valueC;
		double denA = magnitudeA*magnitudeA + valueD - (valueB + valueB);
		double denB = (valueD - valueB)*magnitudeA*magnitudeA + (3.0*magnitudeB - valueD)*valueB;
		double denC = valueA*denA;
		double denD = valueA*valueA;
		for (int i = 0; i < nSamples; ++i)	{
			double magnitudeZ = 2.0*Math.PI*freqs[i];
			// magnitudeZ now holds ω².
			magnitudeZ *= magnitudeZ;
			double valueA1 = numC*magnitudeZ + numB;
			valueA1 *= magnitudeZ;
			valueA1 += numA;
			valueA1 *= magnitudeZ;
			valueA1 += valueC;
			double valueB1 = denD*magnitudeZ + denC;
			valueB1 *= magnitudeZ;
			valueB1 += denB;
			valueB1 *= magnitudeZ;
			valueB1 += denA;
			valueB1 *= magnitudeZ;
			valueB1 += 1.0;
			magnitudes[i] = valueA1/valueB1;
		}
		return magnitudes;
	}

	/**
	 * Multiplies both inputs by 360; for example, 0.25 and 1.0 give 90.
	 */
	static double degreesFromTurns(double numerator,
								   double denominator) {
		return 360.0*numerator*denominator;
	}

	/**
	 * Product of three values scaled by 100: 0.5, 0.2 and 1.0 give 10.
	 */
	static double percentProduct(double valueA, double valueB, double valueC)	{
		return valueA*valueB*valueC*100.0;
	}

	/**
	 * Divides every coefficient by a3 before calling PolynomialRoots.solveQuartic, which fills the
	 * four-slot array from index 0. Only the roots at indices 0 and 2 are read, each reduced to a
	 * pole frequency and a pole quality. An a3 of zero turns the coefficients infinite or NaN.
	 */
	static Roots quarticRoots(double a0, double a1, double a2, double a3)	{
		Complex[] roots = new Complex[4];
		double[] explicit = new double[] { 1.0, a2/a3, a1/a3, a0/a3, 1.0/a3 };
		PolynomialRoots.solveQuartic(explicit, roots, 0);
		double[] poles = new double[] { roots[0].poleFrequency(), roots[2].poleFrequency() };
		double[] weights = new double[] { roots[0].poleQuality(), roots[2].poleQuality() };
		// Swaps both arrays together so the lower-quality pole comes first. When either weight is
		// NaN the comparison is false and the order is kept.
		if (weights[0] > weights[1])	{
			double tempRoot = poles[0];
			poles[0] = poles[1];
			poles[1] = tempRoot;
			double tempWeight = weights[0];
			weights[0] = weights[1];
			weights[1] = tempWeight;
		}
		return new Roots(poles, weights);
	}

	/**
	 * Cubic counterpart of quarticRoots: it normalizes by a2 and solves into three slots. Again
	 * only indices 0 and 2 are read, then ordered by quality.
	 */
	static Roots cubicRoots(double a0, double a1, double a2)	{
		Complex[] roots = new Complex[3];
		double[] explicit = new double[] { 1.0, a1/a2, a0/a2, 1/a2 };
		PolynomialRoots.solveCubic(explicit, roots, 0);
		double[] poles = new double[] { roots[0].poleFrequency(), roots[2].poleFrequency() };
		double[] weights = new double[] { roots[0].poleQuality(), roots[2].poleQuality() };
		if (weights[0] > weights[1])	{
			double tempRoot = poles[0];
			poles[0] = poles[1];
			poles[1] = tempRoot;
			double tempWeight = weights[0];
			weights[0] = weights[1];
			weights[1] = tempWeight;
		}
		return new Roots(poles, weights);
	}

	/**
	 * Minimum op-amp gain-bandwidth product for a stage of the given gain, natural frequency and Q,
	 * by the rule of thumb 100·|gain|·Q³·f0. Gain 1, 1 kHz and Q 1 give 100 kHz.
	 */
	static double scaledGain(double gain, double freq0, double qFactor)	{
		return 100.0*Math.abs(gain)*qFactor*qFactor*qFactor*freq0;
	}

	/**
	 * Computes √(1 − 1/(2·peak²)). A peak of 1 gives about 0.707, and a peak of exactly 1/√2 gives
	 * 0. Any smaller peak makes the root argument negative, so the result is NaN.
	 */
	static double qFromPeak(double peakMag)	{
		return Math.sqrt(1.0 - 1.0/(2.0*peakMag*peakMag));
	}

	/**
	 * With a = 0.5/peak, returns 100·exp(−π·a/√(1 − a²)). A peak of 1 gives a = 0.5 and a result
	 * of about 16.3. At peak 0.5 the root is zero, the exponent becomes −infinity and the result
	 * is 0; below 0.5 the result is NaN.
	 */
	static double peakFrequencyGain(double peakMag)	{
		double magnitudeA = 0.5/peakMag;
		return Math.exp(-Math.PI*magnitudeA/Math.sqrt(1.0 - magnitudeA*magnitudeA))*100.0;
	}

	/**
	 * Computes d / √(1 − 1/(4d²)). d = 1 gives about 1.155, and |d| = 0.5 divides by zero and
	 * gives an infinity. Any |d| below 0.5, including zero, gives NaN.
	 */
	static double dampingToQ(double dampingCoeff)	{
		return dampingCoeff/Math.sqrt(1.0 - 1.0/(4.0*dampingCoeff*dampingCoeff));
	}

	/**
	 * Returns √(a + √(a² + 1)) with a = 1 − 1/(2Q²). Q = 1 gives a = 0.5 and a factor of about
	 * 1.272. Q = 1/√2 gives a = 0 and a factor of exactly 1, so both edges then equal the center.
	 * Q = 0 drives a to −infinity and the result to NaN, so the formatters test Q > 0 first.
	 */
	static double halfPowerFactor(double qFactor)	{
		double squared = qFactor*qFactor;
		double magnitudeA = 1.0 - 1.0/(squared + squared);
		return Math.sqrt(magnitudeA + Math.sqrt(magnitudeA*magnitudeA + 1.0));
	}

	/**
	 * Uses the step grid of zeroStepSamples but stores constValue at every point. The three-pole
	 * samplers return this when their closed form cannot be evaluated.
	 */
	private static ScalableValue[] constantStepSamples(double sampleStart,
													 double sampleEnd,
													 int nSteps,
													 double constValue)	{
		ScalableValue[] steps = new ScalableValue[nSteps];
		double stepSize = (sampleEnd - sampleStart)/nSteps;
		for (int i = 0; i < nSteps; ++i)	{
			steps[i] = new ScalableValue(sampleStart, constValue);
			sampleStart += stepSize;
		}
		return steps;
	}

	/**
	 * Picks the form by the sign of discrim = 4·dampingCoeff − freq0², with exponent rate time0 =
	 * −freq0/(2·dampingCoeff). Exactly zero takes the repeated-root form, negative uses sinh and
	 * cosh, and positive uses sin and cos; only an exact 0.0 takes the first branch. All three
	 * forms give 0 at time 0, since e⁰·(0 − 1) + 1 = 0 and 1 − (0 + 1) = 0. A dampingCoeff of zero
	 * makes time0 infinite.
	 */
	static ScalableValue[] criticalHighStepSamples(double sampleStart,
												 double sampleEnd,
												 int nSteps,
												 double stepValue,
												 double dampingCoeff,
												 double freq0)	{
		ScalableValue[] steps = new ScalableValue[nSteps];
		double discrim = 4.0*dampingCoeff - freq0*freq0;
		double time0 = freq0/(-2.0*dampingCoeff);
		if (discrim == 0.0)	{
			double stepSize = (sampleEnd - sampleStart)/nSteps;
			for (int i = 0; i < nSteps; ++i)	{
				double magnitudeA = time0*sampleStart;
				double sampleValue = stepValue*((Math.exp(magnitudeA)*(magnitudeA - 1.0)) + 1.0);
				steps[i] = new ScalableValue(sampleStart, sampleValue);
				sampleStart += stepSize;
			}
		} else	{
			// The absolute value lets one square root serve both the hyperbolic and the
			// trigonometric branch; time1 is the matching argument rate for either.
			double sqrtDiscrim = Math.sqrt(Math.abs(discrim));
			double time1 = sqrtDiscrim/(2.0*dampingCoeff);
			if (discrim < 0.0)	{
				double stepSize = (sampleEnd - sampleStart)/nSteps;
				for (int i = 0; i < nSteps; ++i)	{
					double magnitudeA = time1*sampleStart;
					double sampleValue = stepValue*(1.0 - Math.exp(time0*sampleStart)
							*(Math.sinh(magnitudeA) * freq0/sqrtDiscrim + Math.cosh(magnitudeA)));
					steps[i] = new ScalableValue(sampleStart, sampleValue);
					sampleStart += stepSize;
				}
			} else	{
				double stepSize = (sampleEnd - sampleStart)/nSteps;
				for (int i = 0; i < nSteps; ++i)	{
					double magnitudeA = time1*sampleStart;
					double sampleValue = stepValue*(1.0 - Math.exp(time0*sampleStart)
							*(Math.sin(magnitudeA) * freq0/sqrtDiscrim + Math.cos(magnitudeA)));
					steps[i] = new ScalableValue(sampleStart, sampleValue);
					sampleStart += stepSize;
				}
			}
		}
		return steps;
	}

	/**
	 * From poleTime p, dampingCoeff d and eqTime e it forms D = e − p·d + p², expConstA = (e −
	 * p·d)/D and expConstC = p²/D. So A + C = 1, and every branch returns exactly 0 at time 0. The
	 * exp(−t/p) term comes from time1 = −p, and the rest branches on 4e − d² like the other step
	 * samplers. A zero D or zero e makes the constants infinite or NaN.
	 */
	static ScalableValue[] overdampedStepSamples(double sampleStart,
											   double sampleEnd,
											   int nSteps,
											   double stepValue,
											   double poleTime,
											   double dampingCoeff,
											   double eqTime)	{
		ScalableValue[] steps = new ScalableValue[nSteps];
		double discrim = 4.0*eqTime - dampingCoeff*dampingCoeff;
		double lsProd = poleTime*dampingCoeff;
		double diff = eqTime - lsProd;
		double poleSq = poleTime*poleTime;
		double denom = diff + poleSq;
		double expConstA = diff/denom;
		double expConstB = dampingCoeff*expConstA
				- ((dampingCoeff + poleTime)*eqTime - lsProd*dampingCoeff)*2.0/denom;
		double expConstC = poleSq/denom;
		double time0 = dampingCoeff/(-2.0*eqTime);
		double time1 = -poleTime;
		double stepSize;
		if (discrim == 0.0)	{
			// In the repeated-root branch the sine or sinh term is replaced by the linear term
			// halfAB·t.
			double halfAB = expConstB/(eqTime + eqTime);
			stepSize = (sampleEnd - sampleStart)/nSteps;
			for (int i = 0; i < nSteps; ++i)	{
				double sampleValue = Math.exp(time0*sampleStart)*(halfAB*sampleStart - expConstA)
						- Math.exp(sampleStart/time1)*expConstC + 1.0;
				steps[i] = new ScalableValue(sampleStart, stepValue*sampleValue);
				sampleStart += stepSize;
			}
		} else	{
			double sqrtDiscrim = Math.sqrt(Math.abs(discrim));
			double timeConst = sqrtDiscrim/(eqTime + eqTime);
			stepSize = (sampleEnd - sampleStart)/nSteps;
			if (discrim < 0.0)	{
				for (int i = 0; i < nSteps; ++i)	{
					double expA = Math.exp(time0*sampleStart);
					double magnitudeA = timeConst*sampleStart;
					double sampleValue = expA*(expConstB/sqrtDiscrim*Math.sinh(magnitudeA)
							- Math.cosh(magnitudeA)*expConstA)
							- Math.exp(sampleStart/time1)*expConstC + 1.0;
					steps[i] = new ScalableValue(sampleStart, stepValue*sampleValue);
					sampleStart += stepSize;
				}
			} else	{
				for (int i = 0; i < nSteps; ++i)	{
					double expA = Math.exp(time0*sampleStart);
					double magnitudeA = timeConst*sampleStart;
					double sampleValue = expA*(expConstB/sqrtDiscrim*Math.sin(magnitudeA)
							- Math.cos(magnitudeA)*expConstA)
							- Math.exp(sampleStart/time1)*expConstC + 1.0;
					steps[i] = new ScalableValue(sampleStart, stepValue*sampleValue);
					sampleStart += stepSize;
				}
			}
		}
		return steps;
	}

	/**
	 * Highpass counterpart of overdampedStepSamples with the same time0, time1 and branching. Its
	 * constants are chosen so that expConstC − expConstA = 1, so every branch returns stepValue at
	 * time 0. The exp(−t/poleTime) term is added here rather than subtracted.
	 */
	static ScalableValue[] overdampedHighpassSamples(double sampleStart,
												   double sampleEnd,
												   int nSteps,
												   double stepValue,
												   double poleTime,
												   double dampingCoeff,
												   double eqTime)	{
		ScalableValue[] steps = new ScalableValue[nSteps];
		double discrim = 4.0*eqTime - dampingCoeff*dampingCoeff;
		double denom = eqTime - poleTime*dampingCoeff + poleTime*poleTime;
		double expConstA = (dampingCoeff - poleTime)*poleTime/denom;
		double expConstB = dampingCoeff*expConstA - 2.0*poleTime*eqTime/denom;
		double expConstC = eqTime/denom;
		double time0 = dampingCoeff/(-2.0*eqTime);
		double time1 = -poleTime;
		double stepSize;
		if (discrim == 0.0)	{
			double halfAB = expConstB/(eqTime + eqTime);
			stepSize = (sampleEnd - sampleStart)/nSteps;
			for (int i = 0; i < nSteps; ++i)	{
				double sampleValue = Math.exp(time0*sampleStart)*(halfAB*sampleStart - expConstA)
						+ Math.exp(sampleStart/time1)*expConstC;
				steps[i] = new ScalableValue(sampleStart, stepValue*sampleValue);
				sampleStart += stepSize;
			}
		} else	{
			double sqrtDiscrim = Math.sqrt(Math.abs(discrim));
			double timeConst = sqrtDiscrim/(eqTime + eqTime);
			stepSize = (sampleEnd - sampleStart)/nSteps;
			if (discrim < 0.0)	{
				for (int i = 0; i < nSteps; ++i)	{
					double expA = Math.exp(time0*sampleStart);
					double magnitudeA = timeConst*sampleStart;
					double sampleValue = expA*(expConstB/sqrtDiscrim*Math.sinh(magnitudeA)
							- Math.cosh(magnitudeA)*expConstA)
							+ Math.exp(sampleStart/time1)*expConstC;
					steps[i] = new ScalableValue(sampleStart, stepValue*sampleValue);
					sampleStart += stepSize;
				}
			} else	{
				for (int i = 0; i < nSteps; ++i)	{
					double expA = Math.exp(time0*sampleStart);
					double magnitudeA = timeConst*sampleStart;
					double sampleValue = expA*(expConstB/sqrtDiscrim*Math.sin(magnitudeA)
							- Math.cos(magnitudeA)*expConstA)
							+ Math.exp(sampleStart/time1)*expConstC;
					steps[i] = new ScalableValue(sampleStart, stepValue*sampleValue);
					sampleStart += stepSize;
				}
			}
		}
		return steps;
	}

	/**
	 * Same discriminant and rates as criticalHighStepSamples, but every branch starts at stepValue
	 * at time 0: (1 + 0)·e⁰ = 1 and e⁰·(cosh 0 − 0) = 1.
	 */
	static ScalableValue[] criticalStepSamples(double sampleStart,
											 double sampleEnd,
											 int nSteps,
											 double stepValue,
											 double dampingCoeff,
											 double freq0)	{
		ScalableValue[] steps = new ScalableValue[nSteps];
		double discrim = 4.0*dampingCoeff - freq0*freq0;
		double time0 = freq0/(-2.0*dampingCoeff);
		if (discrim == 0.0)	{
			double stepSize = (sampleEnd - sampleStart)/nSteps;
			for (int i = 0; i < nSteps; ++i)	{
				double magnitudeA = time0*sampleStart;
				double sampleValue = (1.0 + magnitudeA)*Math.exp(magnitudeA);
				steps[i] = new ScalableValue(sampleStart, stepValue*sampleValue);
				sampleStart += stepSize;
			}
		} else	{
			double sqrtDiscrim = Math.sqrt(Math.abs(discrim));
			double time1 = sqrtDiscrim/(2.0*dampingCoeff);
			if (discrim < 0.0)	{
				double stepSize = (sampleEnd - sampleStart)/nSteps;
				for (int i = 0; i < nSteps; ++i)	{
					double magnitudeA = time1*sampleStart;
					double sampleValue = Math.exp(time0*sampleStart)
							*(Math.cosh(magnitudeA) - Math.sinh(magnitudeA)*freq0/sqrtDiscrim);
					steps[i] = new ScalableValue(sampleStart, stepValue*sampleValue);
					sampleStart += stepSize;
				}
			} else	{
				double stepSize = (sampleEnd - sampleStart)/nSteps;
				for (int i = 0; i < nSteps; ++i)	{
					double magnitudeA = time1*sampleStart;
					double sampleValue = Math.exp(time0*sampleStart)
							*(Math.cos(magnitudeA) - Math.sin(magnitudeA)*freq0/sqrtDiscrim);
					steps[i] = new ScalableValue(sampleStart, stepValue*sampleValue);
					sampleStart += stepSize;
				}
			}
		}
		return steps;
	}

	/**
	 * Uses Newton's method to find the x where (x·(constA − varB·x²))² + (1 − varA·x²)² = 2. That
	 * is where the squared magnitude of 1 + constA·s + varA·s² + varB·s³ at s = jx reaches 2, and
	 * the method returns x/(2π). The start point is ten times the larger of 1/constA and
	 * √(constA/varB), and 0.001 and 100 are passed on to NewtonSolver.solve. Any Exception from
	 * the solver yields NaN, which survives the final division.
	 */
	static double integratePhaseDelay(double constA,
									  double varA,
									  double varB)	{
		NewtonSolver.Function function = new NewtonSolver.Function() {
			@Override
			public final double evaluate(double x)	{
				double valueA = x*x;
				double valueB = x*(constA - varB*valueA);
				valueB *= valueB;
				double valueC = (1.0 - varA*valueA);
				valueB += valueC*valueC;
				valueB -= 2.0;
				return valueB;
			}

		};
		double value;
		try	{
			value = NewtonSolver.solve(function, 10.0*Math.max(1.0/constA, Math.sqrt(constA/varB)), 0.001, 100);
		} catch (Exception e)	{
			value = Double.NaN;
		}
		return value/(2.0*Math.PI);
	}

	/**
	 * Same cubic as integratePhaseDelay, but the squared magnitude is divided by (varB·x³)², so
	 * the root is where that ratio equals 2. It starts from one tenth of the same scale instead of
	 * ten times it. The evaluate function divides by zero at x = 0. Failure again returns NaN, and
	 * the root is converted by x/(2π).
	 */
	static double integrateGroupDelay(double constA,
									  double varA,
									  double varB)	{
		NewtonSolver.Function function = new NewtonSolver.Function() {
			@Override
			public final double evaluate(double x)	{
				double valueA = x*x;
				double valueB = x*(constA - varB*valueA);
				double valueC = 1.0 - varA*valueA;
				return (valueB*valueB + valueC*valueC)/(varB*varB*valueA*valueA*valueA) - 2.0;
			}

		};
		double value;
		try	{
			value = NewtonSolver.solve(function, 0.1*Math.max(1.0/constA, Math.sqrt(constA/varB)), 0.001, 100);
		} catch (Exception e)	{
			value = Double.NaN;
		}
		return value/(2.0*Math.PI);
	}

	/**
	 * Quadratic-over-cubic ratio in x = ω², with coefficients fixed before the loop; f = 0 returns
	 * magnitudeC.
	 */
	static double[] cubicSamples(double[] freqs,
								 double magnitudeA,
								 double magnitudeB,
								 double magnitudeC)	{
		double numA = magnitudeB*magnitudeA;
		double denA = magnitudeA*magnitudeA;
		double numB = magnitudeC*magnitudeB - magnitudeA - magnitudeA - magnitudeA;
		double denB = magnitudeB*magnitudeB - (magnitudeC + magnitudeC)*magnitudeA;
		double denC = magnitudeC*magnitudeC - magnitudeB - magnitudeB;
		int nSamples = freqs.length;
		double[] values = new double[nSamples];
		for (int i = 0; i < nSamples; ++i)	{
			double magnitudeZ = 2.0*Math.PI*freqs[i];
			magnitudeZ *= magnitudeZ;
			values[i] = ((numA*magnitudeZ + numB)*magnitudeZ + magnitudeC)
					/(((denA*magnitudeZ + denB)*magnitudeZ + denC)*magnitudeZ + 1.0);
		}
		return values;
	}

	/**
	 * With v = 1 − ω²·inductance, the dividend is baseA·(v, ω·capacitance) and the parts passed to
	 * Complex.divide are (v, ω·magnitudeB). At f = 0 both reduce to real values: dividend baseA
	 * and divisor parts (1, 0).
	 */
	static Complex[] complexHighpassSamples2(double[] freqs,
											 double baseA,
											 double capacitance,
											 double inductance,
											 double magnitudeB)	{
		int nSamples = freqs.length;
		Complex[] values = new Complex[nSamples];
		for (int i = 0; i < nSamples; ++i)	{
			double magnitudeZ = 2.0*Math.PI*freqs[i];
			double valueA = 1.0 - magnitudeZ*magnitudeZ*inductance;
			values[i] = new Complex(baseA*valueA, baseA*magnitudeZ*capacitance)
					.divide(valueA, magnitudeZ*magnitudeB);
		}
		return values;
	}

	/**
	 * Real dividend baseA over divisor parts ((capacitance·ω² − magnitudeB)·ω² + 1, ω·(magnitudeC
	 * − ω²·magnitudeA)); the divisor parts are (1, 0) at f = 0.
	 */
	static Complex[] highpassComplexSamples2(double[] freqs,
											 double baseA,
											 double capacitance,
											 double magnitudeA,
											 double magnitudeB,
											 double magnitudeC)	{
		int nSamples = freqs.length;
		Complex[] values = new Complex[nSamples];
		for (int i = 0; i < nSamples; ++i)	{
			double magnitudeZ = 2.0*Math.PI*freqs[i];
			double squared = magnitudeZ*magnitudeZ;
			values[i] = new Complex(baseA, 0.0)
					.divide((capacitance*squared - magnitudeB)*squared + 1.0,
							magnitudeZ*(magnitudeC - squared*magnitudeA));
		}
		return values;
	}

	/**
	 * The dividend baseA·inductance·ω⁴ is real and is zero at f = 0. The divisor parts are
	 * ((inductance·ω² − magnitudeA)·ω² + 1, ω·(magnitudeB − ω²·capacitance)).
	 */
	static Complex[] bandpassComplexSamples2(double[] freqs,
											 double baseA,
											 double inductance,
											 double capacitance,
											 double magnitudeA,
											 double magnitudeB)	{
		int nSamples = freqs.length;
		Complex[] values = new Complex[nSamples];
		for (int i = 0; i < nSamples; ++i)	{
			double magnitudeZ = 2.0*Math.PI*freqs[i];
			double squared = magnitudeZ*magnitudeZ;
			values[i] = new Complex(baseA*inductance*squared*squared, 0.0)
					.divide((inductance*squared - magnitudeA)*squared + 1.0,
							magnitudeZ*(magnitudeB - squared*capacitance));
		}
		return values;
	}

	/**
	 * With v = −baseB·ω³, the dividend is the purely imaginary j·baseA·v. The divisor parts are (1
	 * − ω²·constC, ω·constD + v), and the dividend vanishes at f = 0.
	 */
	static Complex[] bandpassComplexSamples(double[] freqs,
											double baseA,
											double baseB,
											double constC,
											double constD)	{
		int nSamples = freqs.length;
		Complex[] values = new Complex[nSamples];
		for (int i = 0; i < nSamples; ++i)	{
			double magnitudeZ = 2.0*Math.PI*freqs[i];
			double magnitudeA = magnitudeZ*magnitudeZ;
			double valueA = -baseB*magnitudeZ*magnitudeA;
			values[i] = new Complex(0.0, baseA*valueA)
					.divide(1.0 - magnitudeA*constC, magnitudeZ*constD + valueA);
		}
		return values;
	}

	/**
	 * Here timeConst holds ω = 2πf. The dividend is j·resistance and the divisor parts are
	 * (1/(ω·capacitance), 1). At f = 0 the first part is a division by zero in floating point,
	 * which gives an infinity rather than an exception.
	 */
	static Complex[] integratorComplexSamples(double[] freqs,
											  double resistance,
											  double capacitance)	{
		int nSamples = freqs.length;
		Complex[] values = new Complex[nSamples];
		for (int i = 0; i < nSamples; ++i)	{
			double timeConst = 2.0*Math.PI*freqs[i];
			values[i] = new Complex(0.0, resistance)
					.divide(1.0/(timeConst*capacitance), 1.0);
		}
		return values;
	}

	/**
	 * Real dividend baseA over divisor parts (1, ω·timeConst).
	 */
	static Complex[] lowpassFirstOrderComplexSamples(double[] freqs,
													 double baseA,
													 double timeConst)	{
		int nSamples = freqs.length;
		Complex[] values = new Complex[nSamples];
		for (int i = 0; i < nSamples; ++i)	{
			double magnitudeZ = 2.0*Math.PI*freqs[i];
			values[i] = new Complex(baseA, 0.0)
					.divide(1.0, magnitudeZ*timeConst);
		}
		return values;
	}

	/**
	 * The dividend parts (baseA, −baseA·timeConst·ω) are baseA times the divisor parts (1,
	 * ω·timeConst) with the second part negated. magnitudeA is computed once because it does not
	 * vary with frequency.
	 */
	static Complex[] allpassComplexSamples(double[] freqs,
										   double baseA,
										   double timeConst)	{
		int nSamples = freqs.length;
		Complex[] values = new Complex[nSamples];
		double magnitudeA = -baseA*timeConst;
		for (int i = 0; i < nSamples; ++i)	{
			double magnitudeZ = 2.0*Math.PI*freqs[i];
			values[i] = new Complex(baseA, magnitudeZ*magnitudeA)
					.divide(1.0, magnitudeZ*timeConst);
		}
		return values;
	}

	/**
	 * Real dividend baseA over divisor parts (1 − magnitudeA·ω², ω·(magnitudeB − ω²·capacitance)).
	 */
	static Complex[] highpassComplexSamples(double[] freqs,
											double baseA,
											double capacitance,
											double magnitudeA,
											double magnitudeB)	{
		int nSamples = freqs.length;
		Complex[] values = new Complex[nSamples];
		for (int i = 0; i < nSamples; ++i)	{
			double magnitudeZ = 2.0*Math.PI*freqs[i];
			double squared = magnitudeZ*magnitudeZ;
			values[i] = new Complex(baseA, 0.0)
					.divide(1.0 - magnitudeA*squared,
							magnitudeZ*(magnitudeB - squared*capacitance));
		}
		return values;
	}

	/**
	 * With b = ω·magnitudeA, the dividend j·baseA·b is baseA times the imaginary divisor part b.
	 * The divisor parts are (1 − ω²·capacitance, b), and at ω² = 1/capacitance the real part is
	 * zero.
	 */
	static Complex[] notchComplexSamples(double[] freqs,
										 double baseA,
										 double capacitance,
										 double magnitudeA)	{
		int nSamples = freqs.length;
		Complex[] values = new Complex[nSamples];
		for (int i = 0; i < nSamples; ++i)	{
			double magnitudeZ = 2.0*Math.PI*freqs[i];
			double magnitudeB = magnitudeZ*magnitudeA;
			values[i] = new Complex(0.0, baseA*magnitudeB)
					.divide(1.0 - magnitudeZ*magnitudeZ*capacitance, magnitudeB);
		}
		return values;
	}

	/**
	 * With v = 1 − ω²·inductance, the dividend baseA·v is divided by the parts (v, ω·magnitudeA).
	 * Where ω² = 1/inductance, v and the dividend are both zero.
	 */
	static Complex[] lowpassComplexSamples(double[] freqs,
										   double baseA,
										   double inductance,
										   double magnitudeA)	{
		int nSamples = freqs.length;
		Complex[] values = new Complex[nSamples];
		for (int i = 0; i < nSamples; ++i)	{
			double magnitudeZ = 2.0*Math.PI*freqs[i];
			double valueA = 1.0 - magnitudeZ*magnitudeZ*inductance;
			values[i] = new Complex(baseA*valueA, 0.0)
					.divide(valueA, magnitudeZ*magnitudeA);
		}
		return values;
	}

	/**
	 * Real dividend baseA over divisor parts (1 − ω²·inductance, ω·magnitudeA).
	 */
	static Complex[] shiftedComplexSamples(double[] freqs,
										   double baseA,
										   double inductance,
										   double magnitudeA)	{
		int nSamples = freqs.length;
		Complex[] values = new Complex[nSamples];
		for (int i = 0; i < nSamples; ++i)	{
			double magnitudeZ = 2.0*Math.PI*freqs[i];
			values[i] = new Complex(baseA, 0.0)
					.divide(1.0 - magnitudeZ*magnitudeZ*inductance, magnitudeZ*magnitudeA);
		}
		return values;
	}

	static ScalableValue[] expStepSamples(double sampleStart,
										double sampleEnd,
										int nSteps,
										double stepValue,
										double eqTime)	{
		// Negating eqTime makes exp(t/timeConst) equal to exp(−t/eqTime), which decays for a
		// positive eqTime; the common step grid is used.
		double timeConst = -eqTime;
		ScalableValue[] expSteps = new ScalableValue[nSteps];
		double stepSize = (sampleEnd - sampleStart)/nSteps;
		for (int i = 0; i < nSteps; ++i)	{
			double sampleValue = Math.exp(sampleStart/timeConst) + Math.exp(sampleStart/timeConst);
			sampleValue = stepValue*(1.0 - sampleValue);
			expSteps[i] = new ScalableValue(sampleStart, sampleValue);
			sampleStart += stepSize;
		}
		return expSteps;
	}

	/**
	 * Returns stepValue·exp(−t/eqTime); at t = eqTime the sample is about 0.368·stepValue.
	 */
	static ScalableValue[] expDecaySamples(double sampleStart,
										 double sampleEnd,
										 int nSteps,
										 double stepValue,
										 double eqTime)	{
		double timeConst = -eqTime;
		ScalableValue[] expSteps = new ScalableValue[nSteps];
		double stepSize = (sampleEnd - sampleStart)/nSteps;
		for (int i = 0; i < nSteps; ++i)	{
			double sampleValue = stepValue*Math.exp(sampleStart/timeConst);
			expSteps[i] = new ScalableValue(sampleStart, sampleValue);
			sampleStart += stepSize;
		}
		return expSteps;
	}

	/**
	 * Returns stepValue·(1 − exp(−t/eqTime)), which is 0 at time 0 and about 0.632·stepValue at t
	 * = eqTime.
	 */
	static ScalableValue[] oneMinusExpSamples(double sampleStart,
											double sampleEnd,
											int nSteps,
											double stepValue,
											double eqTime)	{
		double timeConst = -eqTime;
		ScalableValue[] expSteps = new ScalableValue[nSteps];
		double stepSize = (sampleEnd - sampleStart)/nSteps;
		for (int i = 0; i < nSteps; ++i)	{
			double sampleValue = stepValue*(1.0 - Math.exp(sampleStart/timeConst));
			expSteps[i] = new ScalableValue(sampleStart, sampleValue);
			sampleStart += stepSize;
		}
		return expSteps;
	}

	/**
	 * Same discriminant and rates as criticalStepSamples. The repeated-root branch is
	 * freq0·t·e^(time0·t)/dampingCoeff, and the other branches scale sinh or sin by
	 * 2·freq0/√|discrim|, so every branch returns 0 at time 0. Only exactly 0.0 selects the first
	 * branch.
	 */
	static ScalableValue[] bandpassStepSamples(double sampleStart,
											 double sampleEnd,
											 int nSteps,
											 double stepValue,
											 double dampingCoeff,
											 double freq0)	{
		ScalableValue[] steps = new ScalableValue[nSteps];
		double discrim = 4.0*dampingCoeff - freq0*freq0;
		double time0 = freq0/(-2.0*dampingCoeff);
		if (discrim == 0.0)	{
			double stepSize = (sampleEnd - sampleStart)/nSteps;
			for (int i = 0; i < nSteps; ++i)	{
				double sampleValue = freq0*sampleStart*Math.exp(time0*sampleStart)/dampingCoeff;
				steps[i] = new ScalableValue(sampleStart, stepValue*sampleValue);
				sampleStart += stepSize;
			}
		} else	{
			double sqrtDiscrim = Math.sqrt(Math.abs(discrim));
			double time1 = sqrtDiscrim/(2.0*dampingCoeff);
			double quantA = 2.*freq0/sqrtDiscrim;
			if (discrim < 0.0)	{
				double stepSize = (sampleEnd - sampleStart)/nSteps;
				for (int i = 0; i < nSteps; ++i)	{
					double sampleValue = quantA*Math.exp(time0*sampleStart)*Math.sinh(time1*sampleStart);
					steps[i] = new ScalableValue(sampleStart, stepValue*sampleValue);
					sampleStart += stepSize;
				}
			} else	{
				double stepSize = (sampleEnd - sampleStart)/nSteps;
				for (int i = 0; i < nSteps; ++i)	{
					double sampleValue = quantA*Math.exp(time0*sampleStart)*Math.sin(time1*sampleStart);
					steps[i] = new ScalableValue(sampleStart, stepValue*sampleValue);
					sampleStart += stepSize;
				}
			}
		}
		return steps;
	}

	/**
	 * One minus the bandpassStepSamples shape, scaled by stepValue, so each branch starts at
	 * stepValue.
	 */
	static ScalableValue[] notchStepSamples(double sampleStart,
										  double sampleEnd,
										  int nSteps,
										  double stepValue,
										  double dampingCoeff,
										  double freq0)	{
		ScalableValue[] steps = new ScalableValue[nSteps];
		double discrim = 4.0*dampingCoeff - freq0*freq0;
		double time0 = freq0/(-2.0*dampingCoeff);
		if (discrim == 0.0)	{
			double ratio = freq0/dampingCoeff;
			double stepSize = (sampleEnd - sampleStart)/nSteps;
			for (int i = 0; i < nSteps; ++i)	{
				double sampleValue = 1.0 - ratio*sampleStart*Math.exp(time0*sampleStart);
				steps[i] = new ScalableValue(sampleStart, stepValue*sampleValue);
				sampleStart += stepSize;
			}
		} else	{
			double sqrtDiscrim = Math.sqrt(Math.abs(discrim));
			double time1 = sqrtDiscrim/(2.0*dampingCoeff);
			double quantA = 2.0*freq0/sqrtDiscrim;
			if (discrim < 0.0)	{
				double stepSize = (sampleEnd - sampleStart)/nSteps;
				for (int i = 0; i < nSteps; ++i)	{
					double sampleValue = 1.0 - quantA*Math.exp(time0*sampleStart)*Math.sinh(time1*sampleStart);
					steps[i] = new ScalableValue(sampleStart, stepValue*sampleValue);
					sampleStart += stepSize;
				}
			} else	{
				double stepSize = (sampleEnd - sampleStart)/nSteps;
				for (int i = 0; i < nSteps; ++i)	{
					double sampleValue = 1.0 - quantA*Math.exp(time0*sampleStart)*Math.sin(time1*sampleStart);
					steps[i] = new ScalableValue(sampleStart, stepValue*sampleValue);
					sampleStart += stepSize;
				}
			}
		}
		return steps;
	}

	/**
	 * Derives coeffA, coeffB and coeffC from constA, constB and constC by closed-form cube-root
	 * expressions. It hands them to overdampedHighpassSamples as poleTime, dampingCoeff and
	 * eqTime. When magnitudeH is negative or magnitudeG is zero, it returns stepValue at every
	 * point instead. Math.pow returns NaN for a negative base with a fractional exponent, so a
	 * negative magnitudeK gives NaN samples.
	 */
	static ScalableValue[] threePoleHighpassSamples(double sampleStart,
												  double sampleEnd,
												  int nSteps,
												  double stepValue,
												  double constA,
												  double constB,
												  double constC)	{
		double squareC = constC*constC;
		double squareB = constB*constB;
		double magnitudeG = squareB*9.0 - squareC*6.0*constB + squareC*squareC;
		double nineA = constA*9.0;
		double doubleC = constC + constC;
		double magnitudeH = (nineA*3.0*constA + ((squareC + squareC)*constA - constB*nineA)*doubleC
				+ (squareB + squareB)*(constB + constB) - squareC*squareB)*3.0;
		// A negative magnitudeH has no real square root, so the code falls through to the constant
		// samples.
		if (magnitudeH >= 0.0)	{
			double sqrtH = Math.sqrt(magnitudeH);
			double productBC = constC*constB;
			double magnitudeJ = (constA*3.0 - productBC)*9.0 + squareC*doubleC;
			double magnitudeI = sqrtH*3.0;
			double magnitudeK = magnitudeI + magnitudeJ;
			double cubeRootK = Math.pow(magnitudeK, 1.0/3.0);
			double cubeRootKSq = Math.pow(magnitudeK, 2.0/3.0);
			double denom = 12.0*magnitudeG;
			if (denom != 0.0)	{
				double diffJ = magnitudeI - magnitudeJ;
				double coeffB = (cubeRootKSq*diffJ*Math.pow(2.0, 1.0/3.0)
						+ (8.0*constC - Math.pow(2.0, 5.0/3.0)*cubeRootK)*magnitudeG)/denom;
				double diffA = sqrtH - nineA;
				double coeffC = (cubeRootK*(diffA + productBC)*(3.0*constB - squareC)*Math.pow(4.0, 1.0/3.0)
						+ cubeRootKSq*Math.pow(2.0, 1.0/3.0)*(constC*diffA + squareB*6.0 - squareC*constB)
						+ constB*4.0*magnitudeG)/denom;
				double coeffA = ((Math.pow(4.0, 1.0/3.0)*cubeRootK + doubleC)*2.0*magnitudeG
						- cubeRootKSq*Math.pow(2.0, 1.0/3.0)*diffJ)/denom;
				return overdampedHighpassSamples(sampleStart, sampleEnd, nSteps, stepValue,
						coeffA, coeffB, coeffC);
			}
		}
		return constantStepSamples(sampleStart, sampleEnd, nSteps, stepValue);
	}

	/**
	 * Same derivation as threePoleHighpassSamples; only the sampler receiving the coefficients
	 * differs, so a change to one derivation needs the same change in the other.
	 */
	static ScalableValue[] threePoleStepSamples(double sampleStart,
											  double sampleEnd,
											  int nSteps,
											  double stepValue,
											  double constA,
											  double constB,
											  double constC)	{
		double squareC = constC*constC;
		double squareB = constB*constB;
		double magnitudeG = squareB*9.0 - squareC*6.0*constB + squareC*squareC;
		double nineA = constA*9.0;
		double doubleC = constC + constC;
		double magnitudeH = (nineA*3.0*constA + ((squareC + squareC)*constA - constB*nineA)*doubleC
				+ (squareB + squareB)*(constB + constB) - squareC*squareB)*3.0;
		if (magnitudeH >= 0.0)	{
			double sqrtH = Math.sqrt(magnitudeH);
			double productBC = constC*constB;
			double magnitudeJ = (constA*3.0 - productBC)*9.0 + squareC*doubleC;
			double magnitudeI = sqrtH*3.0;
			double magnitudeK = magnitudeI + magnitudeJ;
			double cubeRootK = Math.pow(magnitudeK, 1.0/3.0);
			double cubeRootKSq = Math.pow(magnitudeK, 2.0/3.0);
			double denom = 12.0*magnitudeG;
			if (denom != 0.0)	{
				double diffJ = magnitudeI - magnitudeJ;
				double coeffB = (cubeRootKSq*diffJ*Math.pow(2.0, 1.0/3.0)
						+ (8.0*constC - Math.pow(2.0, 5.0/3.0)*cubeRootK)*magnitudeG)/denom;
				double diffA = sqrtH - nineA;
				double coeffC = (cubeRootK*(diffA + productBC)*(3.0*constB - squareC)*Math.pow(4.0, 1.0/3.0)
						+ cubeRootKSq*Math.pow(2.0, 1.0/3.0)*(constC*diffA + squareB*6.0 - squareC*constB)
						+ constB*4.0*magnitudeG)/denom;
				double coeffA = ((Math.pow(4.0, 1.0/3.0)*cubeRootK + doubleC)*2.0*magnitudeG
						- cubeRootKSq*Math.pow(2.0, 1.0/3.0)*diffJ)/denom;
				return overdampedStepSamples(sampleStart, sampleEnd, nSteps, stepValue,
						coeffA, coeffB, coeffC);
			}
		}
		return constantStepSamples(sampleStart, sampleEnd, nSteps, stepValue);
	}

	/**
	 * Branches on discrim = 4·eqResist − eqInd² with exponent rate eqInd/(−2·eqResist). Each
	 * branch adds stepValue to a decaying term scaled by eqCap − eqInd. So every sample starts at
	 * stepValue at time 0, and when eqCap equals eqInd the output is stepValue throughout.
	 */
	static ScalableValue[] dampedSineSamples(double sampleStart,
										   double sampleEnd,
										   int nSteps,
										   double stepValue,
										   double eqCap,
										   double eqResist,
										   double eqInd)	{
		ScalableValue[] samples = new ScalableValue[nSteps];
		double discrim = 4.0*eqResist - eqInd*eqInd;
		double timeConst = eqInd/(-2.0*eqResist);
		if (discrim == 0.0)	{
			double magnitudeA = (eqCap - eqInd)/eqResist;
			double stepSize = (sampleEnd - sampleStart)/nSteps;
			for (int i = 0; i < nSteps; ++i)	{
				double exterior = Math.exp(timeConst*sampleStart);
				double sampleValue = stepValue*(exterior*sampleStart*magnitudeA + 1.0);
				samples[i] = new ScalableValue(sampleStart, sampleValue);
				sampleStart += stepSize;
			}
		} else	{
			double sqrtDiscrim = Math.sqrt(Math.abs(discrim));
			double magnitudeA = (eqCap - eqInd)*2.0/sqrtDiscrim;
			double magnitudeB = sqrtDiscrim/(2.0*eqResist);
			if (discrim < 0.0)	{
				double stepSize = (sampleEnd - sampleStart)/nSteps;
				for (int i = 0; i < nSteps; ++i)	{
					double exterior = Math.exp(timeConst*sampleStart);
					double sampleValue = stepValue*(exterior*Math.sinh(magnitudeB*sampleStart)*magnitudeA + 1.0);
					samples[i] = new ScalableValue(sampleStart, sampleValue);
					sampleStart += stepSize;
				}
			} else	{
				double stepSize = (sampleEnd - sampleStart)/nSteps;
				for (int i = 0; i < nSteps; ++i)	{
					double exterior = Math.exp(timeConst*sampleStart);
					double sampleValue = stepValue*(exterior*Math.sin(magnitudeB*sampleStart)*magnitudeA + 1.0);
					samples[i] = new ScalableValue(sampleStart, sampleValue);
					sampleStart += stepSize;
				}
			}
		}
		return samples;
	}

	// Combines two stage step responses by a discrete convolution sum.
	static ScalableValue[] convolveLowpassSamples(double sampleStart,
												double sampleEnd,
												int nSteps,
												double stepValue,
												double freq0A,
												double dampingCoeffA,
												double freq0B,
												double dampingCoeffB) {
		// Only the first response carries stepValue; the second is built with 1.0, so all scaling
		// comes from the first. Both use the same grid and nSteps, so the arrays have equal
		// length. The returned array is the first one, with its current values replaced.
		ScalableValue[] steps
				= bandpassStepSamples(sampleStart, sampleEnd, nSteps, stepValue, dampingCoeffA, freq0A);
		ScalableValue[] exponential
				= bandpassStepSamples(sampleStart, sampleEnd, nSteps, 1.0, dampingCoeffB, freq0B);
		// Runs from the last index down because steps[i] is overwritten in place while index i
		// reads steps[0..i]; going downward keeps every read on unconvolved values. Each output is
		// s[0]·e[i] + Σ (s[j] − s[j−1])·e[i−j] for j = 1..i, so with two samples y[1] = s0·e1 +
		// (s1 − s0)·e0. Work grows with nSteps², about 500,000 products for 1000 steps.
		for (int i = exponential.length - 1; i >= 0; --i)	{
			double sampleValue = steps[0].current*exponential[i].current;
			for (int j = i; j >= 1; --j)	{
				sampleValue += (steps[j].current - steps[j - 1].current)*exponential[i - j].current;
			}
			steps[i].current = sampleValue;
		}
		return steps;
	}

	static ScalableValue[] convolveCriticalSamples(double sampleStart,
												 double sampleEnd,
												 int nSteps,
												 double stepValue,
												 double freq0A,
												 double dampingCoeffA,
												 double freq0B,
												 double dampingCoeffB) {
		// Same in-place downward convolution as convolveLowpassSamples, applied to two
		// criticalStepSamples responses.
		ScalableValue[] steps
				= criticalStepSamples(sampleStart, sampleEnd, nSteps, stepValue, dampingCoeffA, freq0A);
		ScalableValue[] exponential
				= criticalStepSamples(sampleStart, sampleEnd, nSteps, 1.0, dampingCoeffB, freq0B);
		for (int i = exponential.length - 1; i >= 0; --i)	{
			double sampleValue = steps[0].current*exponential[i].current;
			for (int j = i; j >= 1; --j)	{
				sampleValue += (steps[j].current - steps[j - 1].current)*exponential[i - j].current;
			}
			steps[i].current = sampleValue;
		}
		return steps;
	}

	static ScalableValue[] convolveHighSamples(double sampleStart,
											 double sampleEnd,
											 int nSteps,
											 double stepValue,
											 double freq0A,
											 double dampingCoeffA,
											 double freq0B,
											 double dampingCoeffB) {
		// Same in-place downward convolution, applied to two criticalHighStepSamples responses;
		// the second again uses a step value of 1.0.
		ScalableValue[] steps
				= criticalHighStepSamples(sampleStart, sampleEnd, nSteps, stepValue, dampingCoeffA, freq0A);
		ScalableValue[] exponential
				= criticalHighStepSamples(sampleStart, sampleEnd, nSteps, 1.0, dampingCoeffB, freq0B);
		for (int i = exponential.length - 1; i >= 0; --i)	{
			double sampleValue = steps[0].current*exponential[i].current;
			for (int j = i; j >= 1; --j)	{
				sampleValue += (steps[j].current - steps[j - 1].current)*exponential[i - j].current;
			}
			steps[i].current = sampleValue;
		}
		return steps;
	}

}
