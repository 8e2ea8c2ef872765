package calc2;

/**
 * One tuning choice of a Network, as TuningActivity offers it: tuneId selects the search that
 * analyze runs, component names the parts it varies (e.g. "R1,R6"), value is the current value
 * text, units the unit choices for the target and columns the headers of the result table.
 */
public final class TuneOption {
    public final int tuneId;
    public final String label;
    public final String targetName;
    public final String component;
    public final String value;
    public final ScaledUnit[] units;
    public final String[] columns;

    public TuneOption(int tuneId, String label, String targetName, String component, String value, ScaledUnit[] units, String... columns) {
        this.tuneId = tuneId;
        this.label = label;
        this.targetName = targetName;
        this.component = component;
        this.value = value;
        this.units = units;
        this.columns = columns;
    }

    /** The spinner of TuningActivity shows the label. */
    @Override
    public String toString() {
        return label;
    }
}
