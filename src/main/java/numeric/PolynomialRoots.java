package numeric;

/**
 * Roots of real cubics and quartics in closed form. Coefficients come highest power first,
 * c[0]·x³ + c[1]·x² + c[2]·x + c[3] (five for a quartic). The roots go to roots[offset…], new
 * objects: a complex pair always takes two neighbouring places.
 */
public final class PolynomialRoots {
    private PolynomialRoots() {
    }

    /** The three roots: the real root found first, then the two roots of the remaining quadratic. */
    public static void solveCubic(double[] c, Complex[] roots, int offset) {
        double a = c[1] / c[0], b = c[2] / c[0], d = c[3] / c[0];
        double x = realCubicRoot(a, b, d);
        roots[offset] = new Complex(x, 0.0);
        // x³ + a·x² + b·x + d = (x - r)·(x² + (a + r)·x + (b + r·(a + r)))
        quadratic(a + x, b + x * (a + x), roots, offset + 1);
    }

    /**
     * The four roots, split into two quadratic factors (Descartes' method on the depressed
     * quartic): the roots of the first factor in roots[offset], roots[offset + 1], those of the
     * second in roots[offset + 2], roots[offset + 3].
     */
    public static void solveQuartic(double[] c, Complex[] roots, int offset) {
        double a = c[1] / c[0], b = c[2] / c[0], cc = c[3] / c[0], d = c[4] / c[0];
        // x = y - s, s = a/4, gives y⁴ + p·y² + q·y + r
        double s = a / 4.0, s2 = s * s;
        double p = b - 6.0 * s2;
        double q = cc - 2.0 * b * s + 8.0 * s2 * s;
        double r = d - cc * s + b * s2 - 3.0 * s2 * s2;
        // (y² + u·y + v)·(y² - u·y + w), where U = u² is a root of the resolvent cubic
        // U³ + 2p·U² + (p² - 4r)·U - q² = 0, which has a root U >= 0
        double u, v, w;
        double uu = realCubicRoot(2.0 * p, p * p - 4.0 * r, -q * q);
        if (uu > 0.0 && q != 0.0) {
            u = Math.sqrt(uu);
            v = 0.5 * (p + uu - q / u);
            w = 0.5 * (p + uu + q / u);
        } else {
            // q = 0: y⁴ + p·y² + r
            double disc = p * p - 4.0 * r;
            if (disc >= 0.0) {
                double sq = Math.sqrt(disc);
                u = 0.0;
                v = 0.5 * (p - sq);
                w = 0.5 * (p + sq);
            } else {
                // r > p²/4: (y² + t)² - (2t - p)·y² with t = √r
                double t = Math.sqrt(r);
                u = Math.sqrt(2.0 * t - p);
                v = t;
                w = t;
            }
        }
        // back to x with y = x + s: y² ± u·y + k = x² + (2s ± u)·x + (s² ± u·s + k)
        quadratic(2.0 * s + u, s2 + u * s + v, roots, offset);
        quadratic(2.0 * s - u, s2 - u * s + w, roots, offset + 2);
    }

    /** Roots of x² + b·x + c into roots[offset], roots[offset + 1]. */
    private static void quadratic(double b, double c, Complex[] roots, int offset) {
        double disc = b * b - 4.0 * c;
        if (disc < 0.0) {
            double im = 0.5 * Math.sqrt(-disc);
            roots[offset] = new Complex(-0.5 * b, im);
            roots[offset + 1] = new Complex(-0.5 * b, -im);
        } else {
            // the larger root first without cancellation, the other from the product c
            double big = -0.5 * (b + Math.copySign(Math.sqrt(disc), b));
            double small = (big == 0.0) ? 0.0 : c / big;
            roots[offset] = new Complex(big, 0.0);
            roots[offset + 1] = new Complex(small, 0.0);
        }
    }

    /**
     * A real root of x³ + a·x² + b·x + c (the largest when all three are real), by Cardano's or
     * the trigonometric formula and then refined by Newton steps.
     */
    private static double realCubicRoot(double a, double b, double c) {
        double s = a / 3.0;
        // x = t - a/3 gives t³ + p·t + q
        double p = b - a * s;
        double q = 2.0 * s * s * s - b * s + c;
        double disc = q * q / 4.0 + p * p * p / 27.0;
        double t;
        if (disc > 0.0) {
            double sq = Math.sqrt(disc);
            t = Math.cbrt(-q / 2.0 + sq) + Math.cbrt(-q / 2.0 - sq);
        } else if (p == 0.0) {
            t = 0.0;
        } else {
            double m = 2.0 * Math.sqrt(-p / 3.0);
            double arg = 3.0 * q / (p * m);
            arg = Math.max(-1.0, Math.min(1.0, arg));
            t = m * Math.cos(Math.acos(arg) / 3.0);
        }
        double x = t - s;
        for (int i = 0; i < 4; i++) {
            double f = ((x + a) * x + b) * x + c;
            double df = (3.0 * x + 2.0 * a) * x + b;
            if (df == 0.0)
                break;
            double nx = x - f / df;
            if (Math.abs(((nx + a) * nx + b) * nx + c) >= Math.abs(f))
                break;
            x = nx;
        }
        return x;
    }
}
