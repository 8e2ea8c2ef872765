package calc2;

/**
 * A unit choice that scales an entered number into base units (e.g. nF: 1e-9). ordinal matches
 * the Enum method, so the unit enums implement it directly.
 */
public interface ScaledUnit {
    double getFactor();

    int ordinal();
}
