package numeric;

/**
 * Thrown by the numeric solvers when they find no solution: no convergence within the allowed
 * iterations, a vanishing derivative or Jacobian, or a value that is not finite.
 */
public class SolverException extends Exception {
    public SolverException(String message) {
        super(message);
    }
}
