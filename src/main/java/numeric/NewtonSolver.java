package numeric;

/**
 * Root of one equation f(x) = 0 in one unknown by Newton's method, with the derivative taken
 * numerically.
 */
public final class NewtonSolver {
    /** The equation whose root is wanted. */
    public interface Function {
        double evaluate(double x);
    }

    private NewtonSolver() {
    }

    /**
     * Newton iterations from the start point x0. It stops when a step or |f(x)| is at most tol.
     *
     * @return the root
     * @throws SolverException when it does not converge within maxIter steps, the derivative
     *         vanishes or f is not finite
     */
    public static double solve(Function f, double x0, double tol, int maxIter) throws SolverException {
        double x = x0;
        for (int i = 0; i < maxIter; i++) {
            double fx = f.evaluate(x);
            if (!isFinite(fx) || !isFinite(x))
                throw new SolverException("not finite at x = " + x);
            if (Math.abs(fx) <= tol)
                return x;
            double dfx = derivative(f, x, tol);
            if (dfx == 0.0 || !isFinite(dfx))
                throw new SolverException("no slope at x = " + x);
            double step = fx / dfx;
            x -= step;
            if (Math.abs(step) <= tol) {
                if (!isFinite(x))
                    throw new SolverException("not finite");
                return x;
            }
        }
        throw new SolverException("no convergence in " + maxIter + " steps");
    }

    /**
     * Root inside [lo, hi], where f(lo) and f(hi) have opposite signs: Newton steps that fall
     * outside the shrinking bracket are replaced by bisection, so the search cannot leave it. It
     * stops when a step, the bracket or |f(x)| is at most tol; after maxIter steps it returns the
     * best estimate. An infinite end value counts by its sign.
     *
     * @return the root, or NaN when f(lo) and f(hi) have the same sign or one is NaN
     */
    public static double findRoot(Function f, double lo, double hi, double tol, int maxIter) {
        double flo = f.evaluate(lo), fhi = f.evaluate(hi);
        if (Double.isNaN(flo) || Double.isNaN(fhi))
            return Double.NaN;
        if (flo == 0.0)
            return lo;
        if (fhi == 0.0)
            return hi;
        if ((flo > 0) == (fhi > 0))
            return Double.NaN;
        // a keeps the negative end, b the positive one
        double a = flo < 0 ? lo : hi, b = flo < 0 ? hi : lo;
        double x = 0.5 * (lo + hi);
        for (int i = 0; i < maxIter; i++) {
            double fx = f.evaluate(x);
            if (!isFinite(fx)) {
                x = 0.5 * (a + b);
                continue;
            }
            if (Math.abs(fx) <= tol)
                return x;
            if (fx < 0)
                a = x;
            else
                b = x;
            double dfx = derivative(f, x, tol);
            double next = x - fx / dfx;
            if (!isFinite(next) || next <= Math.min(a, b) || next >= Math.max(a, b))
                next = 0.5 * (a + b);
            double step = Math.abs(next - x);
            x = next;
            if (step <= tol || Math.abs(b - a) <= tol)
                return x;
        }
        return x;
    }

    private static double derivative(Function f, double x, double tol) {
        double h = 1e-7 * Math.max(Math.abs(x), Math.abs(tol));
        if (h == 0.0)
            h = 1e-9;
        return (f.evaluate(x + h) - f.evaluate(x - h)) / (2.0 * h);
    }

    private static boolean isFinite(double v) {
        return !Double.isNaN(v) && !Double.isInfinite(v);
    }
}
