package app.search;

/** Counts gathered over a set of rows by PackedArray.normalize. */
final class Agent {
    /** Clear bits of each part, summed over the rows. */
    final int[] counts;

    Agent(int parts) {
        counts = new int[parts];
    }
}
