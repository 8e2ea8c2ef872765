package calc2;

/**
 * The standard value series (IEC 60063 E-series) that the tolerance spinners offer, and the
 * helpers that snap computed part values to a series. A series array holds the values of one
 * decade, starting at 1.0 (e.g. E24 = 1.0, 1.1, ... 9.1); the helpers extend it over all decades,
 * so a series value is series[k mod n] * 10^floor(k / n) for any integer position k.
 */
public enum Solver {
    E6(0.2, new double[] {1.0, 1.5, 2.2, 3.3, 4.7, 6.8}),
    E12(0.1, new double[] {1.0, 1.2, 1.5, 1.8, 2.2, 2.7, 3.3, 3.9, 4.7, 5.6, 6.8, 8.2}),
    E24(0.05, new double[] {1.0, 1.1, 1.2, 1.3, 1.5, 1.6, 1.8, 2.0, 2.2, 2.4, 2.7, 3.0,
            3.3, 3.6, 3.9, 4.3, 4.7, 5.1, 5.6, 6.2, 6.8, 7.5, 8.2, 9.1}),
    E48(0.02, threeDigitSeries(48)),
    E96(0.01, threeDigitSeries(96)),
    E192(0.005, threeDigitSeries(192));

    /** Relative margin under which a value counts as equal to a series value. */
    private static final double EPSILON = 1e-9;

    private final double tolerance;
    private final double[] values;

    Solver(double tolerance, double[] values) {
        this.tolerance = tolerance;
        this.values = values;
    }

    /**
     * The 3-digit series are 10^(i/n) rounded to two decimals; E192 keeps its one listed
     * exception, 9.20 where the formula gives 9.19.
     */
    private static double[] threeDigitSeries(int n) {
        double[] series = new double[n];
        for (int i = 0; i < n; i++)
            series[i] = Math.round(Math.pow(10.0, (double) i / n) * 100.0) / 100.0;
        if (n == 192)
            series[185] = 9.20;
        return series;
    }

    /** The values of one decade, from 1.0 up to below 10. */
    public double[] getValues() {
        return values.clone();
    }

    /** Part tolerance that goes with the series, as a fraction (E24: 0.05 for 5 %). */
    public double getTolerance() {
        return tolerance;
    }

    /** Series value at position k: series[k mod n] scaled by 10^floor(k / n). */
    static double valueAt(int k, double[] series) {
        int n = series.length;
        int decade = Math.floorDiv(k, n);
        double mantissa = series[Math.floorMod(k, n)];
        return decade >= 0 ? mantissa * Math.pow(10.0, decade) : mantissa / Math.pow(10.0, -decade);
    }

    /** Smallest position whose value is at least x (values within EPSILON count as equal). */
    static int ceilIndex(double x, double[] series) {
        int n = series.length;
        int decade = (int) Math.floor(Math.log10(x / series[0]));
        int k = decade * n;
        // Walks from the start of the decade; log10 may put the decade off by one at its edges.
        while (valueAt(k, series) < x * (1.0 - EPSILON))
            k++;
        while (valueAt(k - 1, series) >= x * (1.0 - EPSILON))
            k--;
        return k;
    }

    private static boolean isRoundable(double x, double[] series) {
        return series != null && series.length > 0 && x > 0.0 && x < Double.POSITIVE_INFINITY;
    }

    /**
     * The series value nearest to x on a log scale (the one with the smaller ratio to x); at the
     * geometric mean of two neighbours the upper one wins. Values that are not positive and
     * finite, or an empty series, leave x as it is.
     */
    public static double roundToSeries(double x, double[] series) {
        if (!isRoundable(x, series))
            return x;
        int k = ceilIndex(x, series);
        double upper = valueAt(k, series);
        double lower = valueAt(k - 1, series);
        return x * x < lower * upper ? lower : upper;
    }

    /** The smallest series value at or above x. */
    public static double roundUpToSeries(double x, double[] series) {
        if (!isRoundable(x, series))
            return x;
        return valueAt(ceilIndex(x, series), series);
    }

    /** The largest series value at or below x. */
    public static double nearestSeriesValueBelow(double x, double[] series) {
        if (!isRoundable(x, series))
            return x;
        int k = ceilIndex(x, series);
        double upper = valueAt(k, series);
        return upper <= x * (1.0 + EPSILON) ? upper : valueAt(k - 1, series);
    }

    /**
     * Fills out with the series values that bracket x and returns how many it filled: 1 when x
     * is itself a series value (out[0] = x), else 2 (out[0] below x, out[1] above). A value that
     * is not positive and finite is passed through as the one entry.
     */
    public static int findBracket(double x, double[] series, double[] out) {
        if (!isRoundable(x, series)) {
            out[0] = x;
            return 1;
        }
        int k = ceilIndex(x, series);
        double upper = valueAt(k, series);
        if (upper <= x * (1.0 + EPSILON)) {
            out[0] = upper;
            return 1;
        }
        out[0] = valueAt(k - 1, series);
        out[1] = upper;
        return 2;
    }

    /**
     * Power of ten that moves the series into the decade of x: 10^floor(log10(x / series[0])),
     * e.g. 1000 for x = 4700 and a series from 1.0.
     */
    public static double decadeFactor(double x, double[] series) {
        return Math.pow(10.0, Math.floor(Math.log10(x / series[0])));
    }

    /** Iterator over the series values from the first one at or above start. */
    public static FreqIterator iterate(double start, double[] series) {
        return new FreqIterator(start, series);
    }

    /**
     * A cursor over the series values of all decades. It starts on the first value at or above
     * the start value: next() returns the value under the cursor and moves up, previous() moves
     * down and returns the value there. The cursor may run without end; hasNext() and advance()
     * report whether it is still within one decade (n values) of its start.
     */
    public static final class FreqIterator {
        private final double[] series;
        private final int start;
        private int position;

        FreqIterator(double startValue, double[] series) {
            this.series = series;
            this.start = isRoundable(startValue, series) ? ceilIndex(startValue, series) : 0;
            this.position = this.start;
        }

        /** The value under the cursor, then the cursor moves one value up. */
        public double next() {
            return valueAt(position++, series);
        }

        /** The cursor moves one value down, and the value there is returned. */
        public double previous() {
            return valueAt(--position, series);
        }

        /** The value under the cursor. */
        public double current() {
            return valueAt(position, series);
        }

        /** Moves one value up; false once the cursor has left the decade it started in. */
        public boolean advance() {
            position++;
            return hasNext();
        }

        /** Whether the cursor is still less than one decade away from its start. */
        public boolean hasNext() {
            return Math.abs(position - start) < series.length;
        }

        /** Back to the start value. */
        public void reset() {
            position = start;
        }
    }
}
