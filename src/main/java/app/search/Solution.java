package app.search;

/**
 * A function given as rows of a truth table, and its minimised cover once solved. Inputs are 0, 1
 * or 2 (does not matter); outputs are 0, 1 or 2 (don't care). Input combinations that no row names
 * are 0 for every output.
 */
public final class Solution {
    final String[] inputNames;
    final String[] outputNames;
    /** Rows whose output bits mark the outputs that are 1. */
    final RowSet onSet;
    /** Rows whose output bits mark the outputs that are don't care. */
    final RowSet dcSet;
    /** The minimised cover of each output, prime rows with that output's bit set. */
    final RowSet[] covers;

    private Solution(Problem problem, String[] inputNames, String[] outputNames) {
        this.inputNames = inputNames;
        this.outputNames = outputNames;
        onSet = problem.createRows(8);
        dcSet = problem.createRows(8);
        covers = new RowSet[outputNames.length];
    }

    /** Reads the table into a new solution and sets solver up for its layout (solver.problem). */
    public static Solution create(CircuitSolver solver, String[] inputNames, String[] outputNames,
                                  byte[][] inputs, byte[][] outputs) throws SolveException {
        if (inputNames.length > CircuitSolver.MAX_INPUTS)
            throw new SolveException("At most " + CircuitSolver.MAX_INPUTS + " inputs");
        final Problem problem = new Problem(inputNames.length, outputNames.length);
        final Layout layout = problem.layout;
        final Solution s = new Solution(problem, inputNames, outputNames);
        final int[] on = problem.createRow();
        final int[] dc = problem.createRow();
        for (int r = 0; r < inputs.length; r++) {
            java.util.Arrays.fill(on, 1, on.length, 0);
            for (int j = 0; j < inputNames.length; j++) {
                // 0 keeps bit 0 of the input's part, 1 bit 1, anything else both.
                final int v = inputs[r][j];
                final int bits = v == 0 ? 1 : v == 1 ? 2 : 3;
                final int b = layout.partStarts[j];
                on[1 + (b >>> 5)] |= bits << (b & 31);
            }
            System.arraycopy(on, 1, dc, 1, on.length - 1);
            boolean anyOn = false, anyDc = false;
            for (int o = 0; o < outputNames.length; o++) {
                final int b = layout.outputStart + o;
                if (outputs[r][o] == 1) {
                    on[1 + (b >>> 5)] |= 1 << (b & 31);
                    anyOn = true;
                } else if (outputs[r][o] == 2) {
                    dc[1 + (b >>> 5)] |= 1 << (b & 31);
                    anyDc = true;
                }
            }
            if (anyOn)
                s.onSet.add(on, 0);
            if (anyDc)
                s.dcSet.add(dc, 0);
        }
        solver.problem = problem;
        return s;
    }
}
