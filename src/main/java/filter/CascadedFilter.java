/*
 * Answers the FilterModel queries for a chain of stages kept in the inherited stages list. Each
 * query walks the stages in order, casts each to FilterBase and folds its answer into one running
 * result. Responses, transfers and magnitudes are added element by element, and noise samples are
 * combined by convolveNoise. frequencyResponse, getTransfer and getNoise also hand the running
 * result back to each stage through a setter. frequencyResponse and getFirstStageValue read stage
 * 0 directly, so they need at least one stage; the other folds return null for an empty chain.
 */
package filter;

import calc2.Circuit;
import numeric.Complex;

import java.io.Serializable;

/**
 * Combines multiple filter stages to support lowpass, highpass and bandpass filter topologies.
 */
public abstract class CascadedFilter extends Circuit implements Serializable, FilterModel
	{
	CascadedFilter (Enum type)
		{
		super (type);
		}

	/**
	 * Sums the elements of two arrays together modifying the first one.
	 */
	private static double [] addArrays (double [] original, double [] tail)
		{
		// A null accumulator marks the first stage, whose values are copied into a new array so
		// later sums leave that stage's array unchanged. The loop runs over tail.length, so
		// original must be at least that long.
		if (original == null)
			{
			original = new double [tail.length];
			System.arraycopy (tail, 0, original, 0, original.length);
			}
		else
			{
			int index = 0;
			for (int length = tail.length; index < length; ++index)
				{
				original [index] += tail [index];
				}
			}
		return original;
		}

	private static Complex [] addTransfers (Complex [] original, Complex [] tail)
		{
		if (original == null)
			{
			// arraycopy copies the Complex references, so the accumulator starts out sharing the
			// first stage's objects.
			original = new Complex [tail.length];
			System.arraycopy (tail, 0, original, 0, original.length);
			}
		else
			{
			int index = 0;
			for (int length = tail.length; index < length; ++index)
				{
				original [index].add (tail [index]);
				}
			}
		return original;
		}

	/**
	 * Combines the samples of the next stage (<var>tail</var>) into the accumulated samples (<var>original</var>) in place.
	 * @param original accumulated samples, or null for the first stage
	 * @param tail samples of the next stage
	 * @return combined samples
	 */
	private static ScalableValue [] convolveNoise (ScalableValue [] original, ScalableValue [] tail)
		{
		if (original == null)
			{
			// Only references are copied here, so the later assignments to current also change the
			// first stage's ScalableValue objects.
			original = new ScalableValue [tail.length];
			System.arraycopy (tail, 0, original, 0, original.length);
			}
		else
			{
			// work backwards so that the lower samples read below are still unchanged
			int index = tail.length;
			while (--index >= 0)
				{
				// Each output is original[0]·tail[i] plus the sum over k of (original[k] −
				// original[k−1])·tail[i−k]. With original [1, 2] and tail [3, 4], index 1 gives
				// 1·4 + (2 − 1)·3 = 7 and then index 0 gives 3, so the result is [3, 7].
				double averager = original [0].current * tail [index].current;
				for (int count = index; count >= 1; --count)
					{
					ScalableValue s1 = original [count];
					ScalableValue s2 = original [count - 1];
					ScalableValue s3 = tail [index - count];
					averager += (s1.current - s2.current) * s3.current;
					}
				original [index].current = averager;
				}
			}
		return original;
		}

	@Override
	public final double [] frequencyResponse (double [] frequency)
		{
		FilterBase divisible = (FilterBase)stages.get (0);
		double [] result = divisible.frequencyResponse (frequency);
		// Stage 0 seeded the result, so the loop starts at 1, and stage 0 is never given the
		// accumulated samples.
		for (int index = 1, size = stages.size(); index < size; ++index)
			{
			divisible = (FilterBase)stages.get (index);
			result = addArrays (result, divisible.frequencyResponse (frequency));
			divisible.setRealSamples (result);
			}
		return result;
		}

	@Override
	public final Complex [] getTransfer (int transferIndex, double [] frequency)
		{
		Complex [] result = null;
		for (int index = 0, size = stages.size(); index < size; ++index)
			{
			FilterBase divisible = (FilterBase)stages.get (index);
			result = addTransfers (result, divisible.getTransfer (transferIndex, frequency));
			divisible.setComplexSamples (result);
			}
		return result;
		}

	@Override
	public final ScalableValue [] getNoise (int transferIndex, double innerNoise, double outerNoise, int resistorIndex)
		{
		ScalableValue [] result = null;
		for (int index = 0, size = stages.size(); index < size; ++index)
			{
			FilterBase divisible = (FilterBase)stages.get (index);
			ScalableValue [] temp = divisible.getNoise (transferIndex, innerNoise, outerNoise, resistorIndex);
			result = convolveNoise (result, temp);
			divisible.setPointSamples (result);
			}
		return result;
		}

	/**
	 * Returns in-place sum of all stages.
	 */
	@Override
	public final double [] getMagnitude (int transferIndex, double [] frequency)
		{
		double [] result = null;
		for (int index = 0, size = stages.size(); index < size; ++index)
			{
			FilterBase divisible = (FilterBase)stages.get (index);
			double [] temp = divisible.getMagnitude (transferIndex, frequency);
			result = addArrays (result, temp);
			}
		return result;
		}

	@Override
	public final double getFirstStageValue()
		{
		FilterBase divisible = (FilterBase)stages.get (0);
		return divisible.getFirstStageValue();
		}

	@Override
	public String [] getLabels()
		{
		return FilterUtil.labels (this);
		}

	@Override
	public int getPortCount()
		{
		return FilterUtil.portCount (this);
		}
	}
