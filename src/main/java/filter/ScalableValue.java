package filter;

/**
 * A value that keeps its original alongside an adjustable current value.
 */

public final class ScalableValue
{
    /**
     * original is fixed at construction; add and scale change only current, so the starting value
     * stays available.
     */
    public final double original;
    public double current;

    ScalableValue(final double original, double current)
    {
        this.original = original;
        this.current = current;
    }

    final void add(final double increment)
    {
        this.current += increment;
    }

    final void scale(final double factor)
    {
        this.current *= factor;
    }

}
