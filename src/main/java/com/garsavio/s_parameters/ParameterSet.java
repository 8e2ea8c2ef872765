package com.garsavio.s_parameters;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * <p>S-Parameters data.
 */
final class ParameterSet implements Serializable
{
	/**
	 * Matrix dimension: NetworkPoint.matrix and the checkbox grid are indexed 0 to size-1.
	 */
	final int size;

	/** Reference value shown in parameter legends. */
	final double frequency;

	/** Parameter entries; list of {@link NetworkPoint}. */
	final ArrayList entries;

	/**
	 * Creates object.
	 * @param size Size of the matrix.
	 * @param frequency Reference value.
	 * @param entries Data entries.
	 */
	ParameterSet(int size, double frequency, ArrayList entries)
	{
		this.size = size;
		this.frequency = frequency;
		this.entries = entries;
	}
}
