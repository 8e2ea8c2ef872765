package app.search;

/** The shape of one minimisation: the row layout and the counts taken over its rows. */
final class Problem {
    final Layout layout;
    final Agent agent;

    Problem(int inputs, int outputs) {
        layout = new Layout(inputs, outputs);
        agent = new Agent(layout.partCount);
    }

    /** An empty set with room for n rows of this layout. */
    RowSet createRows(int n) {
        final RowSet rows = new RowSet();
        rows.stride = layout.stride;
        rows.data = new int[Math.max(n, 1) * layout.stride];
        for (int off = 0; off < rows.data.length; off += layout.stride)
            rows.data[off] = layout.stride - 1;
        return rows;
    }

    /** One clear row of this layout. */
    int[] createRow() {
        final int[] row = new int[layout.stride];
        row[0] = layout.stride - 1;
        return row;
    }
}
