package app.search;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Minimises a function of up to six inputs to a sum of products: the prime implicants of the
 * ones and don't cares (Quine-McCluskey merging of packed rows), then a cover of the ones with the
 * fewest products and, among those, the fewest literals (branch and bound). Writes the result to
 * its LineSink, one equation per output, then a comment line with the cost.
 */
public final class CircuitSolver {
    /** solve's output type: equations "Out = (A&!B) | (C);". */
    public static final int EQNTOTT = 16;
    static final int MAX_INPUTS = 6;

    /** Set by Solution.create: the layout of the rows being solved. */
    Problem problem;
    private LineSink output;
    private volatile boolean cancelled;

    // Cover search state of the output being solved.
    private long[] coverage;
    private int[] literals;
    private int[] chosen;
    private int[] best;
    private int bestTerms, bestLiterals;

    /** Thrown inside the search when cancel was called. */
    private static final class Cancelled extends RuntimeException {
        Cancelled() {
            super(null, null, false, false);
        }
    }

    public void setOutput(LineSink sink) {
        output = sink;
    }

    /** Stops a solve running on another thread; it returns without writing. */
    public void cancel() {
        cancelled = true;
    }

    /**
     * Writes the equations and returns true when every output is constant (no one, or no zero);
     * returns false, writing nothing, otherwise.
     */
    public boolean solveTrivial(Solution s) throws SolveException {
        final int n = s.outputNames.length;
        for (int o = 0; o < n; o++) {
            final long on = minterms(s.onSet, o);
            final long off = ~(on | minterms(s.dcSet, o)) & allMinterms();
            if (on != 0 && off != 0)
                return false;
        }
        solve(s, EQNTOTT);
        return true;
    }

    /** Minimises every output of s and writes the result in the given type (EQNTOTT). */
    public void solve(Solution s, int type) throws SolveException {
        if (type != EQNTOTT)
            throw new SolveException("Unknown output type " + type);
        try {
            for (int o = 0; o < s.outputNames.length; o++)
                s.covers[o] = minimise(s, o);
        } catch (Cancelled e) {
            return;
        }
        final RowSet all = problem.createRows(8);
        for (RowSet cover : s.covers)
            for (int off = 0; off < cover.count * cover.stride; off += cover.stride)
                all.add(cover.data, off);
        output.open();
        for (int o = 0; o < s.outputNames.length; o++)
            writeEquation(s, o);
        output.printf("# %s\n", SearchStats.describe(all, problem));
        output.close();
    }

    private long allMinterms() {
        final int n = problem.layout.inputParts;
        return n == MAX_INPUTS ? -1L : (1L << (1 << n)) - 1;
    }

    /** The input combinations (bit m: inputs with value m) of the rows of set that have output o. */
    private long minterms(RowSet set, int o) {
        long result = 0;
        for (int off = 0; off < set.count * set.stride; off += set.stride)
            if (PackedArray.matches(set.data, off, problem.layout.outputStart + o))
                result |= covered(set.data, off);
        return result;
    }

    /** The input combinations the row holds. */
    private long covered(int[] data, int off) {
        final int n = problem.layout.inputParts;
        long result = 0;
        for (int m = 0; m < 1 << n; m++) {
            int j = 0;
            while (j < n && PackedArray.matches(data, off, problem.layout.partStarts[j] + (m >>> j & 1)))
                j++;
            if (j == n)
                result |= 1L << m;
        }
        return result;
    }

    /** The row of input combination m with output o set. */
    private int[] mintermRow(int m, int o) {
        final Layout layout = problem.layout;
        final int[] row = problem.createRow();
        for (int j = 0; j < layout.inputParts; j++) {
            final int b = layout.partStarts[j] + (m >>> j & 1);
            row[1 + (b >>> 5)] |= 1 << (b & 31);
        }
        final int b = layout.outputStart + o;
        row[1 + (b >>> 5)] |= 1 << (b & 31);
        return row;
    }

    /**
     * The input part where rows a and b differ, when they differ in exactly one input, one row
     * holding its 0 and the other its 1; else -1.
     */
    private int mergePart(int[] a, int aOff, int[] b, int bOff) {
        final Layout layout = problem.layout;
        int part = -1;
        for (int j = 0; j < layout.inputParts; j++) {
            final int s = layout.partStarts[j];
            final int w = 1 + (s >>> 5), sh = s & 31;
            final int fa = a[aOff + w] >>> sh & 3, fb = b[bOff + w] >>> sh & 3;
            if (fa != fb) {
                if (part != -1 || (fa | fb) != 3 || fa == 3 || fb == 3)
                    return -1;
                part = j;
            }
        }
        return part;
    }

    /** Prime rows of the ones and don't cares of output o, flagged PRIME. */
    private RowSet primes(long care, int o) {
        final int stride = problem.layout.stride;
        final RowSet primes = problem.createRows(16);
        RowSet level = problem.createRows(64);
        for (int m = 0; m < 64; m++)
            if ((care >>> m & 1) != 0)
                level.add(mintermRow(m, o), 0);
        while (level.count > 0) {
            checkCancel();
            final RowSet next = problem.createRows(level.count);
            final boolean[] merged = new boolean[level.count];
            final int[] row = problem.createRow();
            for (int i = 0; i < level.count; i++) {
                for (int k = i + 1; k < level.count; k++) {
                    if (mergePart(level.data, i * stride, level.data, k * stride) < 0)
                        continue;
                    merged[i] = merged[k] = true;
                    PackedArray.maskRows(row, 0, level.data, i * stride, copyOf(level, k));
                    if (!contains(next, row))
                        next.add(row, 0);
                }
            }
            for (int i = 0; i < level.count; i++) {
                if (!merged[i]) {
                    final int off = primes.add(level.data, i * stride);
                    PackedArray.setHeader(primes.data, off, PackedArray.getHeader(primes.data, off) | PackedArray.PRIME);
                }
            }
            level = next;
        }
        return primes;
    }

    private static int[] copyOf(RowSet set, int i) {
        return Arrays.copyOfRange(set.data, i * set.stride, (i + 1) * set.stride);
    }

    private static boolean contains(RowSet set, int[] row) {
        for (int off = 0; off < set.count * set.stride; off += set.stride)
            if (PackedArray.covers(row, 0, set.data, off) && PackedArray.covers(set.data, off, row, 0))
                return true;
        return false;
    }

    /** Literals of a row: inputs whose part holds one bit only. */
    private int literalCount(int[] data, int off) {
        final Layout layout = problem.layout;
        int count = 0;
        for (int j = 0; j < layout.inputParts; j++)
            if (PackedArray.matches(data, off, layout.partStarts[j]) != PackedArray.matches(data, off, layout.partStarts[j] + 1))
                count++;
        return count;
    }

    /** A minimal cover of output o: fewest products, then fewest literals. */
    private RowSet minimise(Solution s, int o) {
        final long on = minterms(s.onSet, o);
        final long dc = minterms(s.dcSet, o) & ~on;
        final RowSet cover = problem.createRows(8);
        if (on == 0)
            return cover;
        final RowSet primes = primes(on | dc, o);
        final int stride = primes.stride;
        final int np = primes.count;
        coverage = new long[np];
        literals = new int[np];
        for (int p = 0; p < np; p++) {
            coverage[p] = covered(primes.data, p * stride) & on;
            literals[p] = literalCount(primes.data, p * stride);
        }
        chosen = new int[np];
        best = null;
        bestTerms = Integer.MAX_VALUE;
        bestLiterals = Integer.MAX_VALUE;
        search(on, 0, 0);
        final int[] picked = Arrays.copyOf(best, bestTerms);
        Arrays.sort(picked);
        for (int p : picked)
            cover.add(primes.data, p * stride);
        return cover;
    }

    private void checkCancel() {
        if (cancelled)
            throw new Cancelled();
    }

    private void search(long uncovered, int terms, int lits) {
        checkCancel();
        if (uncovered == 0) {
            if (terms < bestTerms || terms == bestTerms && lits < bestLiterals) {
                bestTerms = terms;
                bestLiterals = lits;
                best = Arrays.copyOf(chosen, terms);
            }
            return;
        }
        // Bound: each further product covers at most maxCover of the ones left and has at least
        // minLiterals literals.
        int maxCover = 0, minLiterals = Integer.MAX_VALUE;
        for (int p = 0; p < coverage.length; p++) {
            final int c = Long.bitCount(coverage[p] & uncovered);
            if (c > 0) {
                maxCover = Math.max(maxCover, c);
                minLiterals = Math.min(minLiterals, literals[p]);
            }
        }
        final int more = (Long.bitCount(uncovered) + maxCover - 1) / maxCover;
        if (terms + more > bestTerms
            || terms + more == bestTerms && lits + more * minLiterals >= bestLiterals)
            return;
        // Branch on the one left with the fewest primes covering it.
        int pivot = -1, fewest = Integer.MAX_VALUE;
        for (long rest = uncovered; rest != 0; rest &= rest - 1) {
            final int m = Long.numberOfTrailingZeros(rest);
            int c = 0;
            for (long cov : coverage)
                if ((cov >>> m & 1) != 0)
                    c++;
            if (c < fewest) {
                fewest = c;
                pivot = m;
            }
        }
        final ArrayList<Integer> options = new ArrayList<>();
        for (int p = 0; p < coverage.length; p++)
            if ((coverage[p] >>> pivot & 1) != 0 && !dominated(p, uncovered, pivot))
                options.add(p);
        options.sort((a, b) -> {
            final int ca = Long.bitCount(coverage[a] & uncovered), cb = Long.bitCount(coverage[b] & uncovered);
            return ca != cb ? cb - ca : literals[a] != literals[b] ? literals[a] - literals[b] : a - b;
        });
        for (int p : options) {
            chosen[terms] = p;
            search(uncovered & ~coverage[p], terms + 1, lits + literals[p]);
        }
    }

    /** True if another prime covering pivot covers every one left that p covers, at no more literals. */
    private boolean dominated(int p, long uncovered, int pivot) {
        final long mine = coverage[p] & uncovered;
        for (int q = 0; q < coverage.length; q++) {
            if (q == p || (coverage[q] >>> pivot & 1) == 0)
                continue;
            final long theirs = coverage[q] & uncovered;
            if ((mine & ~theirs) == 0 && literals[q] <= literals[p]
                && (theirs != mine || literals[q] < literals[p] || q < p))
                return true;
        }
        return false;
    }

    /**
     * Writes "name = (A&!B) | (C);" for output o, breaking lines before they pass 75 columns; the
     * continuation lines start with four spaces. A constant output is written as 0 or 1.
     */
    private void writeEquation(Solution s, int o) {
        final Layout layout = problem.layout;
        final RowSet cover = s.covers[o];
        final StringBuilder text = new StringBuilder(s.outputNames[o]).append(" = ");
        int lineStart = 0;
        if (cover.count == 0)
            text.append('0');
        else if (cover.count == 1 && literalCount(cover.data, 0) == 0)
            text.append('1');
        for (int r = 0; r < cover.count && !(cover.count == 1 && literalCount(cover.data, 0) == 0); r++) {
            final int off = r * cover.stride;
            if (r > 0) {
                lineStart = wrap(text, lineStart, 8);
                text.append(" | ");
            } else
                lineStart = wrap(text, lineStart, 5);
            text.append('(');
            boolean first = true;
            for (int j = 0; j < layout.inputParts; j++) {
                final boolean zero = PackedArray.matches(cover.data, off, layout.partStarts[j]);
                final boolean one = PackedArray.matches(cover.data, off, layout.partStarts[j] + 1);
                if (zero == one)
                    continue;
                lineStart = wrap(text, lineStart, 2 + s.inputNames[j].length());
                if (!first)
                    text.append('&');
                first = false;
                if (zero)
                    text.append('!');
                text.append(s.inputNames[j]);
            }
            text.append(')');
        }
        text.append(";\n");
        output.printf("%s", text.toString());
    }

    private static int wrap(StringBuilder text, int lineStart, int room) {
        if (text.length() - lineStart + room > 75) {
            text.append("\n    ");
            return text.length() - 4;
        }
        return lineStart;
    }
}
