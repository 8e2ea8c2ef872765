package app.search;

/**
 * Operations on packed rows (see Layout). Rows are addressed by array and offset of word 0, the
 * header: its low 10 bits hold the index of the row's last word, the bits above are flags.
 */
final class PackedArray {
    /** Header bits holding the index of the row's last word. */
    static final int LAST_WORD = 0x3ff;
    /** Header flag of a row that is a prime implicant. */
    static final int PRIME = 0x8000;

    private PackedArray() {
    }

    static int getHeader(int[] a, int off) {
        return a[off];
    }

    static void setHeader(int[] a, int off, int header) {
        a[off] = header;
    }

    static boolean hasFlag(int[] a, int off, int flag) {
        return (a[off] & flag) != 0;
    }

    /** dst = a AND mask, word by word past the header. mask is a row at offset 0. */
    static void andRows(int[] dst, int dOff, int[] a, int aOff, int[] mask) {
        for (int i = 1; i < mask.length; i++)
            dst[dOff + i] = a[aOff + i] & mask[i];
    }

    /** dst = a OR mask, word by word past the header: raises the bits of mask. */
    static void maskRows(int[] dst, int dOff, int[] a, int aOff, int[] mask) {
        for (int i = 1; i < mask.length; i++)
            dst[dOff + i] = a[aOff + i] | mask[i];
    }

    /** Loads into dst (a row at offset 0) the bits of src's row from bit start on; the rest of dst is cleared. */
    static void load(int[] dst, int start, int[] src, int srcOff) {
        dst[0] = 0;
        for (int i = 1; i < dst.length; i++) {
            final int first = (i - 1) << 5;
            int w = src[srcOff + i];
            if (start >= first + 32)
                w = 0;
            else if (start > first)
                w &= -1 << (start - first);
            dst[i] = w;
        }
    }

    /** True if rows a and b (both at offset 0) hold the same bits past the header. */
    static boolean sameBits(int[] a, int[] b) {
        for (int i = 1; i < a.length; i++)
            if (a[i] != b[i])
                return false;
        return true;
    }

    /** True if every bit of row a is also in row b: b covers a. Headers are not compared. */
    static boolean covers(int[] a, int aOff, int[] b, int bOff) {
        for (int i = a[aOff] & LAST_WORD; i > 0; i--)
            if ((a[aOff + i] & ~b[bOff + i]) != 0)
                return false;
        return true;
    }

    /** True if the row holds bit position (counted from bit 0 of word 1). */
    static boolean matches(int[] a, int off, int position) {
        return (a[off + 1 + (position >>> 5)] & 1 << (position & 31)) != 0;
    }

    /** Clears the row's bits that the problem's layout does not use and sets its last word. */
    static void trimRow(int[] a, int off, Problem problem) {
        andRows(a, off, a, off, problem.layout.rowMask);
        a[off] = (a[off] & ~LAST_WORD) | (problem.layout.stride - 1);
    }

    /** Counts, for each part, its clear bits over all rows into problem.agent.counts. */
    static void normalize(RowSet rows, Problem problem) {
        final Layout layout = problem.layout;
        final int[] counts = problem.agent.counts;
        java.util.Arrays.fill(counts, 0);
        for (int r = 0, off = 0; r < rows.count; r++, off += rows.stride) {
            for (int p = 0; p < layout.partCount; p++) {
                final int start = layout.partStarts[p];
                for (int b = start; b < start + layout.partSizes[p]; b++)
                    if (!matches(rows.data, off, b))
                        counts[p]++;
            }
        }
    }
}
