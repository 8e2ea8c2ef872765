/*
 * Tests that a one-output truth table is minimised into a sum of products. The solve helper builds
 * the table and gives it to a CircuitSolver whose text output goes to an in-memory sink. It tries
 * solveTrivial first and runs the full search in EQNTOTT mode only when that returns false. The
 * printed lines are then checked.
 */
package app.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class LogicMinimiserTest {
    /** Collects what the solver writes, one entry per line. */
    private static final class Lines implements LineSink {
        final StringBuilder text = new StringBuilder();

        public void open() {
        }

        public void printf(String format, Object... args) {
            text.append(String.format(format, args));
        }

        public void writeChar(char c) {
            text.append(c);
        }

        public void close() {
        }

        List<String> lines() {
            // String.split drops trailing empty strings, so a final newline adds no empty entry;
            // the ArrayList copy makes the result mutable.
            return new ArrayList<>(Arrays.asList(text.toString().split("\n")));
        }
    }

    /** Truth table of n inputs (bit j of the row index is input j): 1 on ones, 2 on dontCares. */
    private static List<String> solve(int n, int[] ones, int[] dontCares) throws SolveException {
        // There are 2^n rows, so n = 3 gives 8. Output rows left at 0 are the zeros of the
        // function.
        final byte[][] inputs = new byte[1 << n][n], outputs = new byte[1 << n][1];
        for (int i = 0; i < 1 << n; i++)
            for (int j = 0; j < n; j++)
                inputs[i][j] = (byte)(i >>> j & 1);
        for (int m : ones)
            outputs[m][0] = 1;
        // Don't cares are written after ones, so a row listed in both ends up as 2.
        for (int m : dontCares)
            outputs[m][0] = 2;
        final CircuitSolver solver = new CircuitSolver();
        final Lines lines = new Lines();
        solver.setOutput(lines);
        final Solution s = Solution.create(solver, Arrays.copyOf(new String[]{"A", "B", "C", "D"}, n),
            new String[]{"Out"}, inputs, outputs);
        if (!solver.solveTrivial(s))
            solver.solve(s, CircuitSolver.EQNTOTT);
        return lines.lines();
    }

    private static Set<String> terms(String equation) {
        assertTrue(equation, equation.startsWith("Out = ") && equation.endsWith(";"));
        // substring(6) drops "Out = ", so "Out = (A&B) | (A&C);" becomes {A&B, A&C}. This lets
        // products be compared in any order.
        return new HashSet<>(Arrays.asList(equation.substring(6).replaceAll("[ ();]", "").split("\\|")));
    }

    @Test
    public void majorityOfThree() throws SolveException {
        // Rows 3, 5, 6 and 7 are the indices with at least two of the three bits set.
        final List<String> lines = solve(3, new int[]{3, 5, 6, 7}, new int[0]);
        assertEquals("Out = (A&B) | (A&C) | (B&C);", lines.get(0));
        // Here in matches the 6 literals and out the 3 products of the first line, and tot is
        // their sum.
        assertEquals("# c=3(0) in=6 out=3 tot=9", lines.get(1));
    }

    @Test
    public void dontCaresGiveFewerLiterals() throws SolveException {
        final int[] ones = {1, 3, 6, 8, 11, 12, 15};
        List<String> lines = solve(4, ones, new int[]{2, 9, 13});
        assertEquals(new HashSet<>(Arrays.asList("!A&B&!D", "!B&D", "A&!C", "A&D")), terms(lines.get(0)));
        assertEquals("# c=4(0) in=9 out=4 tot=13", lines.get(1));
        // Without the don't cares the minimum still has four products, but 13 literals.
        lines = solve(4, ones, new int[0]);
        assertEquals(new HashSet<>(Arrays.asList("!A&!B&D", "!A&B&C&!D", "A&!C&!D", "A&B&D")), terms(lines.get(0)));
    }

    @Test
    public void constantFunctionIsTrivial() throws SolveException {
        // Ones and don't cares only: the function is 1 and no search runs.
        assertEquals("Out = 1;", solve(2, new int[]{0, 3}, new int[]{1, 2}).get(0));
        final CircuitSolver solver = new CircuitSolver();
        solver.setOutput(new Lines());
        final Solution s = Solution.create(solver, new String[]{"A", "B"}, new String[]{"Out"},
            new byte[][]{{0, 0}, {1, 1}}, new byte[][]{{1}, {0}});
        // The two rows give different outputs, so the function is not constant and solveTrivial
        // returns false.
        assertFalse(solver.solveTrivial(s));
    }
}
