/*
 * CascadedFilter answers each of these methods by folding together, in order, the matching answers
 * of its stages, so a single stage and a whole chain are queried alike.
 */
package filter;

import numeric.Complex;

import java.io.Serializable;

/**
 * Defines functionality shared by filter stages and cascaded filters.
 */
public interface FilterModel extends Serializable
	{
	public double [] frequencyResponse (double [] frequency);

	double [] getMagnitude (int transferIndex, double [] frequency);

	public ScalableValue [] getNoise (int transferIndex, double innerNoise, double outerNoise, int resistorIndex);

	public int getPortCount();

	public String [] getLabels();

	double getFirstStageValue();

	public Complex [] getTransfer (int transferIndex, double [] frequency);
	}
