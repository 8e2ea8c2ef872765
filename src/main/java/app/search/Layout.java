package app.search;

/**
 * Where each part of a packed row lives. A row is int words: word 0 is the header (flags), and
 * the bits from word 1 on hold the parts. Each input is a part of 2 bits (bit 0 set: the input may
 * be 0; bit 1 set: it may be 1; both: the input does not matter). The outputs follow as one last
 * part with one bit per output.
 */
final class Layout {
    /** Number of input parts (2 bits each). */
    final int inputParts;
    /** Number of parts: the inputs, then the output part when there are outputs. */
    final int partCount;
    /** Bits in each part. */
    final int[] partSizes;
    /** First bit of each part, counted from bit 0 of word 1. */
    final int[] partStarts;
    /** Parts whose cost counts their set bits instead of their clear bits. */
    final boolean[] inverted;
    /** First bit of the output part. */
    final int outputStart;
    /** Words per row, header included. */
    final int stride;
    /** Last word holding input bits, or -1 without inputs. */
    final int lastWord;
    /** The low bit of each input part in lastWord. */
    final int lastWordMask;
    /** Every bit a row may hold (header word 0 left clear). */
    final int[] rowMask;

    Layout(int inputs, int outputs) {
        inputParts = inputs;
        partCount = outputs > 0 ? inputs + 1 : inputs;
        partSizes = new int[partCount];
        partStarts = new int[partCount];
        inverted = new boolean[partCount];
        for (int i = 0; i < inputs; i++) {
            partSizes[i] = 2;
            partStarts[i] = 2 * i;
        }
        outputStart = 2 * inputs;
        if (outputs > 0) {
            partSizes[inputs] = outputs;
            partStarts[inputs] = outputStart;
        }
        final int bits = outputStart + outputs;
        stride = 1 + (bits + 31) / 32;
        rowMask = new int[stride];
        for (int b = 0; b < bits; b++)
            rowMask[1 + (b >>> 5)] |= 1 << (b & 31);
        if (inputs > 0) {
            lastWord = 1 + ((outputStart - 1) >>> 5);
            int mask = 0;
            for (int b = (lastWord - 1) << 5; b < outputStart; b += 2)
                mask |= 1 << (b & 31);
            lastWordMask = mask;
        } else {
            lastWord = -1;
            lastWordMask = 0;
        }
    }
}
