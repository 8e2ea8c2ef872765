package numeric;

/**
 * Solution of n equations in n unknowns, f(x) = 0, by Newton's method with a numeric Jacobian.
 */
public final class RootFinder {
    /** The equations: fills f[i] with the residual of equation i at x (f as long as x). */
    public interface RootFunction {
        void evaluate(double[] x, double[] f);
    }

    private RootFinder() {
    }

    /**
     * Newton iterations from the start point in x, which receives the solution. A step that does
     * not lower the largest residual is halved a few times before it is taken. It stops when
     * every |f[i]| is at most tol.
     *
     * @throws SolverException when it does not converge within maxIter steps, the Jacobian is
     *         singular or a residual is not finite
     */
    public static void solve(RootFunction f, double[] x, double tol, int maxIter) throws SolverException {
        final int n = x.length;
        double[] fx = new double[n], ft = new double[n], xt = new double[n];
        double[][] jac = new double[n][n];
        f.evaluate(x, fx);
        double norm = maxAbs(fx);
        for (int iter = 0; iter < maxIter; iter++) {
            if (Double.isNaN(norm) || Double.isInfinite(norm))
                throw new SolverException("residual not finite");
            if (norm <= tol)
                return;
            // Jacobian by forward differences, column j from a small change of x[j]
            for (int j = 0; j < n; j++) {
                double xj = x[j];
                double h = 1e-7 * Math.abs(xj);
                if (h == 0.0)
                    h = 1e-12;
                x[j] = xj + h;
                f.evaluate(x, ft);
                x[j] = xj;
                for (int i = 0; i < n; i++)
                    jac[i][j] = (ft[i] - fx[i]) / h;
            }
            double[] step = fx.clone();
            gauss(jac, step);
            double lambda = 1.0, tnorm = Double.NaN;
            for (int k = 0; k < 10; k++) {
                for (int i = 0; i < n; i++)
                    xt[i] = x[i] - lambda * step[i];
                f.evaluate(xt, ft);
                tnorm = maxAbs(ft);
                if (tnorm < norm)
                    break;
                lambda *= 0.5;
            }
            System.arraycopy(xt, 0, x, 0, n);
            System.arraycopy(ft, 0, fx, 0, n);
            norm = tnorm;
        }
        if (norm <= tol)
            return;
        throw new SolverException("no convergence in " + maxIter + " steps");
    }

    private static double maxAbs(double[] v) {
        double m = 0.0;
        for (double d : v) {
            if (Double.isNaN(d))
                return Double.NaN;
            m = Math.max(m, Math.abs(d));
        }
        return m;
    }

    /** Solves a·s = b in place (b receives s) by elimination with partial pivoting. */
    private static void gauss(double[][] a, double[] b) throws SolverException {
        final int n = b.length;
        for (int c = 0; c < n; c++) {
            int p = c;
            for (int r = c + 1; r < n; r++)
                if (Math.abs(a[r][c]) > Math.abs(a[p][c]))
                    p = r;
            if (a[p][c] == 0.0 || Double.isNaN(a[p][c]) || Double.isInfinite(a[p][c]))
                throw new SolverException("singular Jacobian");
            double[] tr = a[c]; a[c] = a[p]; a[p] = tr;
            double tb = b[c]; b[c] = b[p]; b[p] = tb;
            for (int r = c + 1; r < n; r++) {
                double m = a[r][c] / a[c][c];
                for (int k = c; k < n; k++)
                    a[r][k] -= m * a[c][k];
                b[r] -= m * b[c];
            }
        }
        for (int r = n - 1; r >= 0; r--) {
            double s = b[r];
            for (int k = r + 1; k < n; k++)
                s -= a[r][k] * b[k];
            b[r] = s / a[r][r];
        }
    }
}
