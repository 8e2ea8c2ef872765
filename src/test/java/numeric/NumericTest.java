package numeric;



import org.junit.Test;

public class NumericTest {

    @Test(expected = SolverException.class)
    public void rootFinderThrowsWithoutSolution() throws SolverException {
        // x² + 1 = 0 and y = 0 has no real solution
        RootFinder.solve((v, f) -> {
            f[0] = v[0] * v[0] + 1;
            f[1] = v[1];
        }, new double[] { 1, 1 }, 1e-9, 100);
    }

    @Test(expected = SolverException.class)
    public void newtonSolverThrowsWithoutRoot() throws SolverException {
        NewtonSolver.solve(x -> x * x + 1, 0.5, 1e-9, 100);
    }}
