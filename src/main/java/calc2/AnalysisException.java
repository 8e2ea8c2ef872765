/*
 * Checked exception that CircuitComponent.calculate declares, with or without a message.
 */
package calc2;

public final class AnalysisException extends Exception {
    public AnalysisException() {
    }

    public AnalysisException(String message) {
        super(message);
    }
}
