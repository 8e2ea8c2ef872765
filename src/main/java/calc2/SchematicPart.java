package calc2;

import java.io.Serializable;

/**
 * One candidate of a ratio or transfer search (CircuitComponent.findRatioCandidates): baseValue
 * is the series value tried for the first part, exactValue the ideal value of the second part for
 * it, seriesValue the series value used for the second part and deviation its relative deviation.
 */
public final class SchematicPart implements Serializable {
    public final double exactValue;
    public final double seriesValue;
    public final double baseValue;
    public final double deviation;

    public SchematicPart(double exactValue, double seriesValue, double baseValue, double deviation) {
        this.exactValue = exactValue;
        this.seriesValue = seriesValue;
        this.baseValue = baseValue;
        this.deviation = deviation;
    }
}
