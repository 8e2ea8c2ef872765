package app.search;

import java.util.Arrays;

/** A set of packed rows stored one after another in data, stride words each. */
final class RowSet {
    int count;
    int stride;
    int[] data;

    /** The rows, with data cut to count rows, ready for counting over problem's layout. */
    RowSet prepared(Problem problem) {
        if (stride != problem.layout.stride)
            throw new IllegalArgumentException("row width " + stride + " != " + problem.layout.stride);
        if (data.length != count * stride)
            data = Arrays.copyOf(data, count * stride);
        return this;
    }

    /** Copies the row at src[off] to the end of the set and returns its offset. */
    int add(int[] src, int off) {
        final int at = count * stride;
        if (at + stride > data.length)
            data = Arrays.copyOf(data, Math.max(2 * data.length, at + stride));
        System.arraycopy(src, off, data, at, stride);
        count++;
        return at;
    }
}
