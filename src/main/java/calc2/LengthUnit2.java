package calc2;

/**
 * Small lengths (dimensions of parts, wires and boards). X.convert(value, from) turns a length
 * given in from into X.
 */
public enum LengthUnit2 implements UnitConverter {
    um(1e-3), mm(1.0), cm(10.0), mil(0.0254), inch(25.4);

    /** Millimetres per unit. */
    private final double millimetres;

    LengthUnit2(double millimetres) {
        this.millimetres = millimetres;
    }

    @Override
    public final double convert(double value, UnitConverter fromUnit) {
        return value * ((LengthUnit2) fromUnit).millimetres / millimetres;
    }
}
