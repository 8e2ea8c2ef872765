package numeric;

/**
 * Search for the point of a function's maximum between two bounds, where the caller only
 * compares two points.
 */
public final class Optimizer {
    /** Compares the function at two points. */
    public interface ComplexFunction {
        /** True when the function is greater at x1 than at x2. */
        boolean isGreater(double x1, double x2);
    }

    private static final int SCAN_POINTS = 64;
    private static final double GOLDEN = 0.6180339887498949;

    private Optimizer() {
    }

    /**
     * The point of the largest value in [lo, hi] (0 < lo < hi): a scan over points evenly spaced
     * on a log scale finds the best one, and a golden-section search around it narrows the
     * bracket until it is no wider than resolution (callers pass 2π rad/s, which is 1 Hz).
     */
    public static double findMax(double lo, double hi, double resolution, ComplexFunction f) {
        double ratio = Math.pow(hi / lo, 1.0 / (SCAN_POINTS - 1));
        int best = 0;
        double xBest = lo;
        for (int i = 1; i < SCAN_POINTS; i++) {
            double x = (i == SCAN_POINTS - 1) ? hi : lo * Math.pow(ratio, i);
            if (f.isGreater(x, xBest)) {
                best = i;
                xBest = x;
            }
        }
        double a = (best == 0) ? lo : lo * Math.pow(ratio, best - 1);
        double b = (best == SCAN_POINTS - 1) ? hi : lo * Math.pow(ratio, best + 1);
        double c = b - GOLDEN * (b - a), d = a + GOLDEN * (b - a);
        // at most 200 halvings of the bracket by the golden ratio, whatever the resolution
        for (int i = 0; i < 200 && b - a > resolution; i++) {
            if (f.isGreater(c, d)) {
                b = d;
                d = c;
                c = b - GOLDEN * (b - a);
            } else {
                a = c;
                c = d;
                d = a + GOLDEN * (b - a);
            }
        }
        return 0.5 * (a + b);
    }
}
