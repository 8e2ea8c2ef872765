/*
 * Mutable simulation settings: a time range, point and sample counts, three tolerances, a
 * frequency range, step and skip counts, and a running sum. normalize clamps each field into its
 * allowed range, using the setters for the step and skip counts. copyFrom copies all twelve
 * fields, and getAverage divides the sum by the sample count.
 */
package calc2;

import java.io.Serializable;

public final class SimulationSettings implements Serializable {
  public double startTime;
  
  public double stopTime;
  
  public int pointCount;
  
  public double relTolerance = 0.0D;
  
  public double gainTolerance = 0.0D;
  
  public double phaseTolerance = 0.0D;
  
  public double minFrequency;
  
  public double maxFrequency;
  
  public int stepCount = 0;
  
  public int skipCount = 0;
  
  public double sum = 0.0D;
  
  public int sampleCount = 0;
  
  /**
   * Package-private copy constructor, used by ChartSpec, that takes over each field through
   * copyFrom.
   */
  SimulationSettings(SimulationSettings paramSimulationSettings) {
    copyFrom(paramSimulationSettings);
  }
  
  /**
   * Any value below 1, including 0 and negatives, becomes 1.
   */
  public final void setStepCount(int paramInt) {
    this.stepCount = Math.max(1, paramInt);
  }
  
  /**
   * Negative values become 0.
   */
  public final void setSkipCount(int paramInt) {
    this.skipCount = Math.max(0, paramInt);
  }
  
  public final void copyFrom(SimulationSettings paramSimulationSettings) {
    this.startTime = paramSimulationSettings.startTime;
    this.stopTime = paramSimulationSettings.stopTime;
    this.pointCount = paramSimulationSettings.pointCount;
    this.relTolerance = paramSimulationSettings.relTolerance;
    this.gainTolerance = paramSimulationSettings.gainTolerance;
    this.phaseTolerance = paramSimulationSettings.phaseTolerance;
    this.minFrequency = paramSimulationSettings.minFrequency;
    this.maxFrequency = paramSimulationSettings.maxFrequency;
    this.stepCount = paramSimulationSettings.stepCount;
    this.skipCount = paramSimulationSettings.skipCount;
    this.sum = paramSimulationSettings.sum;
    this.sampleCount = paramSimulationSettings.sampleCount;
  }
  
  /**
   * Clamps start time to be non-negative, tolerances to the range 0 to 0.2, and both frequencies
   * to at least 1000. Point and sample counts become at least 2.
   * A stop time not above the start becomes twice the start, or 1 when the start is zero.
   */
  public final void normalize() {
    this.startTime = Math.max(0.0D, this.startTime);
    if (this.stopTime <= this.startTime)
      this.stopTime = this.startTime > 0.0D ? this.startTime + this.startTime : 1.0D;
    this.pointCount = Math.max(2, this.pointCount);
    this.relTolerance = Math.max(0.0D, Math.min(0.2D, this.relTolerance));
    this.gainTolerance = Math.max(0.0D, Math.min(0.2D, this.gainTolerance));
    this.phaseTolerance = Math.max(0.0D, Math.min(0.2D, this.phaseTolerance));
    // Example: a minimum of 20 becomes 1000. The maximum is clamped the same way but is not
    // compared with the minimum.
    this.minFrequency = Math.max(1000.0D, this.minFrequency);
    this.maxFrequency = Math.max(1000.0D, this.maxFrequency);
    setStepCount(this.stepCount);
    setSkipCount(this.skipCount);
    this.sum = Math.max(0.0D, this.sum);
    this.sampleCount = Math.max(2, this.sampleCount);
  }
  
  /**
   * After normalize, sampleCount is at least 2, so the division is defined. Before that, a zero
   * count gives NaN for a zero sum and an infinity of the sum's sign otherwise. Example: a sum of
   * 9 over 3 samples gives 3.0.
   */
  public final double getAverage() {
    return this.sum / (double) this.sampleCount;
  }
}
