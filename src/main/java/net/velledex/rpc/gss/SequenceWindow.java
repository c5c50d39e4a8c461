package net.velledex.rpc.gss;

import java.util.Arrays;

/**
 * A sliding receive window over RPCSEC_GSS sequence numbers: a bitmap of the
 * numbers seen within {@code width} of the highest one, used to tell first
 * receipts from replays.
 */
public final class SequenceWindow {
    private final int width;
    private final long[] bits;
    private long highest;

    public SequenceWindow(int width) {
        if (width < 1) {
            throw new IllegalArgumentException("window width must be positive");
        }
        this.width = width;
        // One bit per position, rounded up to whole words. Width 128 → 2 words; width 65 → 2
        // words.
        this.bits = new long[(width + 63) / 64];
    }

    public int width() {
        return width;
    }

    /** Highest sequence number accepted so far. */
    public synchronized long highest() {
        return highest;
    }

    /**
     * Try to accept {@code seq}: returns true on first receipt (updating the
     * window), false for a replay or a number left behind the window.
     */
    public synchronized boolean accept(long seq) {
        // Only numbers from 0 to 2^31 - 1 are accepted.
        if (seq < 0 || seq >= (1L << 31)) {
            return false;
        }
        // highest starts at 0, so 0 is accepted once, through the path below.
        if (seq > highest) {
            long advance = seq - highest;
            if (advance >= width) {
                Arrays.fill(bits, 0);
            } else {
                // The bit of the old highest moves to index advance. For example, highest 10 then
                // seq 13 moves bit 0 to bit 3, and bit 0 then marks 13.
                shiftLeft((int) advance);
            }
            highest = seq;
            set(0);
            return true;
        }
        long back = highest - seq;
        if (back >= width) {
            return false;
        }
        // Index i records the number highest − i.
        int index = (int) back;
        if (isSet(index)) {
            return false;
        }
        set(index);
        return true;
    }

    private boolean isSet(int i) {
        return (bits[i >>> 6] & (1L << (i & 63))) != 0;
    }

    private void set(int i) {
        bits[i >>> 6] |= 1L << (i & 63);
    }

    /** Shift the bitmap up (toward higher indices) by {@code n} bits. */
    private void shiftLeft(int n) {
        int words = n >>> 6;
        int rem = n & 63;
        // The loop runs from the top word down, so every source word is read before it is
        // overwritten.
        for (int i = bits.length - 1; i >= 0; i--) {
            long v = 0;
            int src = i - words;
            if (src >= 0) {
                v = bits[src] << rem;
                // rem == 0 is skipped because a Java shift by 64 is a shift by 0 and would copy
                // the whole word.
                if (rem != 0 && src - 1 >= 0) {
                    v |= bits[src - 1] >>> (64 - rem);
                }
            }
            bits[i] = v;
        }
    }

    @Override
    public String toString() {
        return "SequenceWindow[width=" + width + " highest=" + highest() + "]";
    }
}
