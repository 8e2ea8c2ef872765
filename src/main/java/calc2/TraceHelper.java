package calc2;

/**
 * Resolves one trace entry of a ChartSpec to the object it stands for; entries are the trace
 * objects themselves.
 */
final class TraceHelper {
    private TraceHelper() {}

    static Object resolve(Object trace) {
        return trace;
    }
}
