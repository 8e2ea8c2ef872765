/*
 * Holds a mutable value range with a scale factor and an active flag; the two shorter constructors
 * set factor 1, and the flag-only one uses 0.55 to 10.
 */
package caldatia;

public class Settings {
    public double maxValue;
    public double minValue;
    public double factor;
    public boolean active;

    /**
     * Takes the maximum before the minimum.
     */
    public Settings(double maxValue, double minValue) {
        this.factor = 1;
        this.active = true;
        this.maxValue = maxValue;
        this.minValue = minValue;
    }

    public Settings(double maxValue, double minValue, double factor, boolean active) {
        this.maxValue = maxValue;
        this.minValue = minValue;
        this.factor = factor;
        this.active = active;
    }

    public Settings(boolean active) {
        this.minValue = 0.55;
        this.maxValue = 10;
        this.factor = 1;
        this.active = active;
    }
}
