/*
 * Converts a value relative to another converter; an enum implementing it supplies ordinal()
 * automatically.
 */
package calc2;

public interface UnitConverter {
    double convert(double paramDouble, UnitConverter paramUnitConverter);

    int ordinal();
}
