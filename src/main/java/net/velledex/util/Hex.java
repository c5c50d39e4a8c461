package net.velledex.util;

import java.util.HexFormat;

/** Hexadecimal forms of byte arrays for logs and messages. */
public final class Hex {
    private Hex() {
    }

    /**
     * The first {@code maxBytes} bytes of {@code b} in lower-case hex, followed by
     * "..." when some were left out.
     */
    public static String brief(byte[] b, int maxBytes) {
        if (b == null) {
            return "null";
        }
        int n = Math.min(b.length, maxBytes);
        String hex = HexFormat.of().formatHex(b, 0, n);
        return n < b.length ? hex + "..." : hex;
    }
}
