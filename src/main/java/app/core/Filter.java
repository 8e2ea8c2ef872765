package app.core;

/**
 * A filter part of a Monte Carlo chart request (ChartSpec.toFilterArray).
 */
public abstract class Filter extends Model {

}
