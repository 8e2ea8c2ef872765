package calc2;

/**
 * Temperature scales. X.convert(value, from) turns a temperature given in from into X.
 */
public enum TemperatureUnit implements UnitConverter {
    Celsius("\u00B0C", -273.15),
    Kelvin("K", 0.0);

    private final String label;
    /** Value of this scale at absolute zero. */
    private final double zero;

    TemperatureUnit(String label, double zero) {
        this.label = label;
        this.zero = zero;
    }

    @Override
    public final double convert(double value, UnitConverter fromUnit) {
        return value - ((TemperatureUnit) fromUnit).zero + zero;
    }

    @Override
    public final String toString() {
        return label;
    }
}
