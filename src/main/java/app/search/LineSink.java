package app.search;

/** Receives the text a CircuitSolver writes: equations, and comment lines starting with '#'. */
public interface LineSink {
    void open();

    void printf(String format, Object... args);

    void writeChar(char c);

    void close();
}
