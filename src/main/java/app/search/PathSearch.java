package app.search;

final class PathSearch {
    // Doubly-linked list over row indices.
    private int next[], prev[], head, tail;
    // Head of the list of rows taken out by prune.
    private int cursor;
    // Tail of the list of rows taken out by prune.
    private int count;
    private RowSet state = new RowSet();

    private void allocate(int n) {
        next = new int[n];
        prev = new int[n];
    }

    /**
     * Leaves next[i] and prev[i] as they were. prune hands i straight to append, which overwrites
     * both.
     */
    private void unlink(int i) {
        final int next_i = next[i];
        final int prev_i = prev[i];

        if (next_i != -1) {
            if (prev_i != -1) {
                // Normal case: i is in the middle of the list.
                next[prev_i] = next_i;
                prev[next_i] = prev_i;
            } else {
                // i is the head of the list.
                head = next_i;
                prev[next_i] = -1;
            }
        } else if (prev_i != -1) {
            // i is the tail of the list.
            tail = prev_i;
            next[prev_i] = -1;
        } else {
            // i is the only item in the list.
            head = -1;
            tail = -1;
        }
    }

    /**
     * n must be at least 1, or next[n - 1] is out of range. For n = 3: next = {1, 2, -1}, prev =
     * {-1, 0, 1}.
     */
    private void resetLinks(int n) {
        for (int i = 0; i < n; i++) {
            next[i] = i + 1;
            prev[i] = i - 1;
        }
        next[n - 1] = -1;
        prev[0] = -1;
        head = 0;
        tail = n - 1;
        cursor = -1;
        count = -1;
    }

    // Puts i in front of the list of removed rows.
    private void append(int i) {
        if (cursor != -1) {
            next[i] = cursor;
            prev[i] = -1;
            prev[cursor] = i;
            cursor = i;
        } else {
            // The first row removed stays the tail (count) of the removed list. Later rows are
            // pushed in front of it, so the list runs newest first.
            count = i;
            cursor = i;
            next[i] = -1;
            prev[i] = -1;
        }
    }

    static void expand(PathSearch search, StateStack stack, RowSet cands,
                       int[] positions, Problem table) {
        final int n = cands.count;
        Layout state = table.layout;

        // The stack holds inputParts entries, so save may nest at most that deep before a restore.
        search.allocate(n);
        stack.allocate(state.inputParts);
        // Replaces any earlier rows. Row k of the new set matches list index k.
        search.state = table.createRows(n);
        search.state.count = n;

        final int[] nb = table.createRow();
        search.resetLinks(n);

        final int[] dst = search.state.data;
        final int stride = cands.stride;
        final int[] src = cands.data;
        int dstOff = 0;
        int srcOff = 0;
        for (int off = 0; off < cands.count; off++, dstOff += search.state.stride, srcOff += stride) {
            // Keep only the 2-bit fields of the row that share no bit with positions.
            if (state.lastWord != -1) {
                final int pi = src[srcOff + state.lastWord];
                // Fields are 2 bits wide. OR-ing x with x>>>1 and masking with 0x55555555 folds
                // any set bit of a pair into its low bit. keep marks the pairs with no overlap,
                // and keep|keep<<1 widens them back to both bits. For example, pair 10 overlapping
                // gives 01, so the field is dropped.
                final int lastKeep = state.lastWordMask & ~((pi & positions[state.lastWord]) | ((pi & positions[state.lastWord]) >>> 1));
                dst[dstOff + state.lastWord] = (lastKeep | lastKeep << 1) & pi;
                // Word 0 is not touched by this loop; the header is copied by setHeader below.
                for (int i = 1; i < state.lastWord; i++) {
                    final int ti = src[srcOff + i];
                    final int keep = 0x55555555 & ~((ti & positions[i]) | ((ti & positions[i]) >>> 1));
                    dst[dstOff + i] = ti & (keep | keep << 1);
                }
            }
            PackedArray.setHeader(dst, dstOff, PackedArray.getHeader(src, srcOff));
            PackedArray.andRows(dst, dstOff, dst, dstOff, table.layout.rowMask);
            PackedArray.load(nb, state.outputStart, src, srcOff);
            if (!PackedArray.sameBits(nb, positions))
                PackedArray.maskRows(dst, dstOff, dst, dstOff, nb);
            PackedArray.trimRow(dst, dstOff, table);
        }
    }

    // True if every removed row is covered by some row still in the main list.
    final boolean allCovered() {
        // True when nothing was removed. Cost grows with removed rows times rows still listed.
        int trial = cursor;
        for (; trial != -1; trial = next[trial]) {
            int trialScan = trial * this.state.stride;
            int[] candidates = this.state.data;

            int off = this.head;
            while (off != -1) {
                if (PackedArray.covers(candidates, trialScan, candidates, off * this.state.stride)) {
                    break;
                }
                off = this.next[off];
            }

            if (off == -1) {
                return false;
            }
        }
        return true;
    }

    // Appends the removed rows back to the end of the main list.
    final void moveCursorToTail() {
        // With nothing removed and a non-empty list, there is nothing to do. With an empty main
        // list, the removed list becomes the whole list.
        if (head != -1 && cursor != -1) {
            next[tail] = cursor;
            prev[cursor] = tail;
        } else if (head == -1) {
            head = cursor;
        } else {
            return;
        }
        // count holds the tail of the removed list, so it becomes the new tail. The removed list
        // is then empty.
        tail = count;
        count = -1;
        cursor = -1;
    }

    /**
     * Forgets the removed rows without relinking them. They stay out of both lists until
     * resetLinks.
     */
    final void reset() {
        count = -1;
        cursor = -1;
    }

    final void prune(RowSet carriers, int positions) {
        int off = head;

        while (off != -1) {
            int i = off;
            // Read before unlink and append, which rewrite next[i].
            int next_off = next[i];

            int scan = i * carriers.stride;
            // Rows that fail the test move to the list of removed rows.
            if (!PackedArray.matches(carriers.data, scan, positions)) {
                unlink(i);
                append(i);
            }

            off = next_off;
        }
    }

    static final class StateStack {
        private int[] depth1;
        private int[] depth2;
        private int depth;

        private void allocate(int n) {
            depth1 = new int[n];
            depth2 = new int[n];
            depth = 0;
        }

        final void restore(PathSearch pathSearch) {
            // Restores only the two ends of the removed list, not the next and prev links. Calls
            // must pair with save, last saved first restored.
            pathSearch.cursor = depth1[--depth];
            pathSearch.count = depth2[depth];
        }

        final void save(PathSearch pathSearch) {
            depth1[depth] = pathSearch.cursor;
            depth2[depth++] = pathSearch.count;
        }
    }
}
