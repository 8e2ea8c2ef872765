package app.search;

/** A function that cannot be minimised; the message says why. */
public class SolveException extends Exception {
    public SolveException(String message) {
        super(message);
    }
}
