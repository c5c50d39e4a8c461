package net.velledex.util;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HexFormat;

/** Byte array helpers. */
public final class Bytes {
    public static final byte[] EMPTY = new byte[0];

    private static final SecureRandom RANDOM = new SecureRandom();

    private Bytes() {
    }

    /** {@code n} bytes from a {@link SecureRandom}. */
    public static byte[] random(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    /**
     * A byte array compared by content, fit to be a map key. The array is held as
     * given, so it must not change afterwards.
     */
    public record Key(byte[] value) {
        @Override
        public boolean equals(Object o) {
            return o instanceof Key k && Arrays.equals(value, k.value);
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(value);
        }

        @Override
        public String toString() {
            return HexFormat.of().formatHex(value);
        }
    }
}
