package net.garnolia.client.util;

import java.util.Locale;

/** Hexadecimal text for trace logs and GUIDs. */
public final class Hex {

    /** The most bytes a dump shows; the rest is summarised. */
    private static final int DUMP_LIMIT = 512;

    private Hex() {}

    /**
     * The GUID's text form, {@code xxxxxxxx-xxxx-xxxx-xxxx-xxxxxxxxxxxx}, from its 16 wire bytes; the
     * first three fields are little-endian (MS-DTYP 2.3.4.2).
     */
    public static String guid(byte[] g) {
        Buf b = new Buf(g);
        return String.format(Locale.ROOT, "%08x-%04x-%04x-%02x%02x-%02x%02x%02x%02x%02x%02x",
                b.readIntAt(0), b.readUShortAt(4), b.readUShortAt(6),
                g[8], g[9], g[10], g[11], g[12], g[13], g[14], g[15]);
    }

    /** A dump of the whole array, cut after 512 bytes. */
    public static String dump(byte[] b) {
        return dump(b, 0, b.length, DUMP_LIMIT);
    }

    /**
     * A dump of {@code len} bytes from {@code off}: 16 bytes a line, each with its offset, the hex
     * and the printable ASCII. At most {@code maxBytes} (and never more than 512) are shown.
     */
    public static String dump(byte[] b, int off, int len, int maxBytes) {
        int shown = Math.min(len, Math.min(maxBytes, DUMP_LIMIT));
        StringBuilder sb = new StringBuilder();
        for (int line = 0; line < shown; line += 16) {
            sb.append(line == 0 ? "" : "\n").append(String.format(Locale.ROOT, "%04x  ", line));
            StringBuilder text = new StringBuilder();
            for (int i = line; i < line + 16; i++) {
                if (i < shown) {
                    int v = b[off + i] & 0xFF;
                    sb.append(String.format(Locale.ROOT, "%02x ", v));
                    text.append(v >= 0x20 && v < 0x7F ? (char) v : '.');
                } else {
                    sb.append("   ");
                }
            }
            sb.append(' ').append(text);
        }
        if (shown < len) {
            sb.append("\n... ").append(len - shown).append(" more bytes");
        }
        return sb.toString();
    }
}
