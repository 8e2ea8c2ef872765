package numeric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class NumericTest {
    private static final double EPS = 1e-9;

    @Test
    public void divisionMagnitudeAndPhase() {
        // (1 + 2j) / (3 - 4j) = (1 + 2j)(3 + 4j) / 25 = (-5 + 10j) / 25 = -0.2 + 0.4j
        Complex z = new Complex(1, 2).divide(3, -4);
        assertEquals(-0.2, z.getReal(), EPS);
        assertEquals(0.4, z.getImaginary(), EPS);
        // |3 + 4j| = 5; arg(1 + j) = 45°, arg(-1) = 180°, arg(-j) = -90°
        assertEquals(5.0, new Complex(3, 4).magnitude(), EPS);
        assertEquals(45.0, new Complex(1, 1).phaseDegrees(), EPS);
        assertEquals(180.0, new Complex(-1, 0).phaseDegrees(), EPS);
        assertEquals(-90.0, new Complex(0, -1).phaseDegrees(), EPS);
    }

    @Test
    public void operationsChangeThisAndCopiesDoNot() {
        Complex a = new Complex(2, 0);
        Complex b = new Complex(a).add(0, 1);
        assertEquals(0.0, a.getImaginary(), EPS);
        assertTrue(a.multiply(b) == a);
        assertEquals(4.0, a.getReal(), EPS);
        assertEquals(2.0, a.getImaginary(), EPS);
        // 1 / (1 + j) = 0.5 - 0.5j
        Complex r = new Complex(1, 1).reciprocal();
        assertEquals(0.5, r.getReal(), EPS);
        assertEquals(-0.5, r.getImaginary(), EPS);
    }

    @Test
    public void rootFinderSolvesTwoByTwoSystem() throws SolverException {
        // x² + y² = 25, x - y = 1, from (5, 1): x = 4, y = 3
        double[] x = { 5, 1 };
        RootFinder.solve((v, f) -> {
            f[0] = v[0] * v[0] + v[1] * v[1] - 25;
            f[1] = v[0] - v[1] - 1;
        }, x, 1e-12, 100);
        assertEquals(4.0, x[0], 1e-9);
        assertEquals(3.0, x[1], 1e-9);
    }

    @Test(expected = SolverException.class)
    public void rootFinderThrowsWithoutSolution() throws SolverException {
        // x² + 1 = 0 and y = 0 has no real solution
        RootFinder.solve((v, f) -> {
            f[0] = v[0] * v[0] + 1;
            f[1] = v[1];
        }, new double[] { 1, 1 }, 1e-9, 100);
    }

    @Test
    public void newtonSolverFindsRoot() throws SolverException {
        assertEquals(Math.sqrt(2), NewtonSolver.solve(x -> x * x - 2, 1, 1e-12, 50), 1e-10);
        // bracketed: cos x = x in [0, 1]
        assertEquals(0.7390851332151607, NewtonSolver.findRoot(x -> Math.cos(x) - x, 0, 1, 1e-14, 100), 1e-10);
        assertTrue(Double.isNaN(NewtonSolver.findRoot(x -> x * x + 1, -1, 1, 1e-9, 100)));
    }

    @Test(expected = SolverException.class)
    public void newtonSolverThrowsWithoutRoot() throws SolverException {
        NewtonSolver.solve(x -> x * x + 1, 0.5, 1e-9, 100);
    }

    @Test
    public void cubicRoots() {
        // (x + 1)(x² + 2x + 5): roots -1 and -1 ± 2j  ->  x³ + 3x² + 7x + 5
        Complex[] r = new Complex[3];
        PolynomialRoots.solveCubic(new double[] { 2, 6, 14, 10 }, r, 0);
        assertRoots(r, new double[][] { { -1, 0 }, { -1, 2 }, { -1, -2 } });
        // a complex pair sits in neighbouring places
        assertEquals(r[1].getReal(), r[2].getReal(), 1e-9);
        // three real roots 1, 2, 3: x³ - 6x² + 11x - 6
        PolynomialRoots.solveCubic(new double[] { 1, -6, 11, -6 }, r, 0);
        assertRoots(r, new double[][] { { 1, 0 }, { 2, 0 }, { 3, 0 } });
    }

    @Test
    public void quarticRootsAndPoles() {
        // (x² + 2x + 2)(x² + x + 4): roots -1 ± j and -0.5 ± j√15/2  ->  x⁴ + 3x³ + 8x² + 10x + 8
        Complex[] r = new Complex[5];
        PolynomialRoots.solveQuartic(new double[] { 1, 3, 8, 10, 8 }, r, 1);
        double h = Math.sqrt(15) / 2;
        assertRoots(Arrays.copyOfRange(r, 1, 5), new double[][] { { -1, 1 }, { -1, -1 }, { -0.5, h }, { -0.5, -h } });
        // each factor's pair in neighbouring places
        assertEquals(r[1].getReal(), r[2].getReal(), 1e-9);
        assertEquals(r[3].getReal(), r[4].getReal(), 1e-9);
        // (x - 1)(x - 2)(x + 3)(x + 4) = x⁴ + 4x³ - 7x² - 22x + 24
        PolynomialRoots.solveQuartic(new double[] { 1, 4, -7, -22, 24 }, r, 0);
        assertRoots(Arrays.copyOf(r, 4), new double[][] { { 1, 0 }, { 2, 0 }, { -3, 0 }, { -4, 0 } });
        // pole -1 ± j: |p| = √2 rad/s, Q = √2 / 2
        Complex p = new Complex(-1, 1);
        assertEquals(Math.sqrt(2) / (2 * Math.PI), p.poleFrequency(), EPS);
        assertEquals(Math.sqrt(2) / 2, p.poleQuality(), EPS);
    }

    /** Each expected root matched by one found root, in any order. */
    private static void assertRoots(Complex[] found, double[][] expected) {
        boolean[] used = new boolean[found.length];
        for (double[] e : expected) {
            int match = -1;
            for (int i = 0; i < found.length; i++)
                if (!used[i] && Math.hypot(found[i].getReal() - e[0], found[i].getImaginary() - e[1]) < 1e-7)
                    match = i;
            assertTrue("root " + e[0] + " + j" + e[1] + " not in " + Arrays.toString(Arrays.stream(found)
                    .map(Complex::toDisplayString).toArray()), match >= 0);
            used[match] = true;
        }
    }
}
