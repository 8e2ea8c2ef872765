/*
 * Gathers size figures for a table of packed rows under a problem's layout and prints them as one
 * line. The figures are the row count, the rows without the PRIME flag, and counts summed over the
 * parts of the layout. compute fills every field from scratch, so one instance can be reused;
 * describe does this on a fresh instance.
 */
package app.search;

public final class SearchStats {
    int count;
    private int flagged;
    private int moves;
    private int inputs;
    int outputs;
    int total;

    static String describe(RowSet table, Problem solver) {
        SearchStats stats = new SearchStats();
        stats.compute(table, solver);
        return stats.format(solver);
    }

    /**
     * Copies all six counters.
     */
    final void copyFrom(SearchStats source) {
        this.count = source.count;
        this.flagged = source.flagged;
        this.moves = source.moves;
        this.inputs = source.inputs;
        this.outputs = source.outputs;
        this.total = source.total;
    }

    final void compute(RowSet table, Problem solver) {
        Layout cascade = solver.layout;
        Agent agent = solver.agent;

        PackedArray.normalize(table.prepared(solver), solver);

        this.count = table.count;
        this.flagged = 0;
        this.inputs = 0;
        this.moves = 0;
        this.outputs = 0;
        this.total = 0;

        int stage = 0;
        int rigWidth = cascade.inputParts;
        // The first inputParts parts add their counts to inputs.
        while (stage < rigWidth) {
            this.inputs += agent.counts[stage];
            ++stage;
        }

        int lastStage = cascade.partCount - 1;
        while (stage < lastStage) {
            // Middle parts add to moves; an inverted part adds the complement, rows × part size
            // minus the count, e.g. 10 rows, size 4 and count 15 give 25.
            this.moves = cascade.inverted[stage] ? this.moves + table.count * cascade.partSizes[stage] - agent.counts[stage] : this.moves + agent.counts[stage];
            ++stage;
        }

        // The last part counts as outputs only when the layout has parts beyond the inputs, again
        // as a complement.
        if (cascade.inputParts != cascade.partCount) {
            int finalStage = cascade.partCount - 1;
            this.outputs = table.count * cascade.partSizes[finalStage] - agent.counts[finalStage];
        }

        int[] cube = table.data;
        int cableLength = table.count * table.stride;
        int offset = 0;
        while (offset < cableLength) {
            // Counts rows flagged PRIME. format prints count − flagged beside count.
            if (PackedArray.hasFlag(cube, offset, PackedArray.PRIME)) {
                this.flagged++;
            }
            offset += table.stride;
        }

        this.total = this.inputs + this.outputs + this.moves;
    }

    public final String format(Problem solver) {
        Layout cascade = solver.layout;
        // With exactly one part after the inputs there are no middle parts, so moves is left out
        // and the total is printed instead.
        return cascade.inputParts == cascade.partCount - 1 ? String.format("c=%d(%d) in=%d out=%d tot=%d", this.count, this.count - this.flagged, this.inputs, this.outputs, this.total) : String.format("c=%d(%d) in=%d mv=%d out=%d", this.count, this.count - this.flagged, this.inputs, this.moves, this.outputs);
    }
}
