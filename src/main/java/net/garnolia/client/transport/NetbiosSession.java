package net.garnolia.client.transport;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * The NetBIOS session-establishment exchange run on a port-139 stream before
 * any SMB2 byte is sent.
 *
 * <p>Streams on port 139 are not SMB from the first byte: the client must
 * first trade a NetBIOS session request and receive a positive response.
 *
 * <p>Names use RFC 1002 first-level encoding: each 16-byte NetBIOS name
 * becomes 34 bytes on the wire. That is a one-byte length (always
 * {@code 0x20}), then every byte of the name split into two nibbles, each
 * nibble added to {@code 'A'}, ending with a zero-length root label.
 */
public final class NetbiosSession {

    // Session packet types (RFC 1002).
    public static final int SESSION_MESSAGE = 0x00;

    public static final int SESSION_REQUEST = 0x81;

    public static final int POSITIVE_RESPONSE = 0x82;

    public static final int NEGATIVE_RESPONSE = 0x83;

    public static final int RETARGET_RESPONSE = 0x84;

    public static final int KEEP_ALIVE = 0x85;

    /** The over-TCP NetBIOS session port. */
    public static final int PORT = 139;

    /** Encoded length prefix (one byte), 16 nibble-encoded bytes (32), and the terminating zero byte. */
    public static final int ENCODED_NAME_SIZE = 34;

    /** NetBIOS name suffix for an SMB server at the called end. */
    public static final int SUFFIX_SERVER = 0x20;

    /** NetBIOS name suffix for a workstation at the calling end. */
    public static final int SUFFIX_WORKSTATION = 0x00;

    /** Wildcard server name, used by {@link #nameFor} for IP literals and empty hosts. */
    public static final String SMBSERVER = "*SMBSERVER";

    /** The peer refused the session with a negative session response. */
    public static final class NegativeResponseException extends IOException {

        private static final long serialVersionUID = 1L;

        private final int reason;

        public NegativeResponseException(final int reason) {
            // The message uses reasonText, so known codes carry a description.
            super("NetBIOS session refused: " + reasonText(reason));
            this.reason = reason;
        }

        /** The one-byte reason carried by the negative response. */
        public int reason() {
            return reason;
        }

        /** {@code true} when the failure is a name problem rather than a resource problem. */
        public boolean isNameProblem() {
            // 0x80 and 0x82 concern the called name. 0x81 (the calling name) and 0x83 are not
            // counted here.
            return reason == 0x80 || reason == 0x82;
        }
    }

    private NetbiosSession() {
    }

    /**
     * Sends {@code SESSION_REQUEST(called, calling)} and reads the response.
     * Returns normally after a positive response; keep-alives are skipped;
     * throws {@link NegativeResponseException} on a negative response and a
     * plain {@link IOException} on anything else.
     *
     * <p>A retargeted session ({@code RETARGET_RESPONSE}) is <em>not</em>
     * followed; it is rejected with a clear message.
     */
    public static void request(
            final InputStream in,
            final OutputStream out,
            final String calledName,
            final String callingName)
            throws IOException {
        final byte[] called = encodeName(calledName, SUFFIX_SERVER);
        final byte[] calling = encodeName(callingName, SUFFIX_WORKSTATION);

        // Both names are ENCODED_NAME_SIZE bytes, so the payload is always 68 bytes and the header
        // reads 0x81 0x00 0x00 0x44.
        final int length = called.length + calling.length;
        final byte[] packet = new byte[4 + length];
        packet[0] = (byte) SESSION_REQUEST;
        // Bytes 1..3 carry the payload length as a 24-bit big-endian value.
        packet[1] = (byte) (length >>> 16);
        packet[2] = (byte) (length >>> 8);
        packet[3] = (byte) length;
        System.arraycopy(called, 0, packet, 4, called.length);
        System.arraycopy(calling, 0, packet, 4 + called.length, calling.length);
        out.write(packet);
        out.flush();

        final byte[] header = new byte[4];
        while (true) {
            readFully(in, header, 0, 4);
            final int type = header[0] & 0xFF;
            // Masking each byte keeps the 24-bit length unsigned, in 0..16,777,215.
            final int len = ((header[1] & 0xFF) << 16)
                    | ((header[2] & 0xFF) << 8)
                    | (header[3] & 0xFF);

            switch (type) {
                case POSITIVE_RESPONSE:
                    // The positive response body is consumed so the next byte read is the first
                    // byte of SMB traffic.
                    skipFully(in, len);
                    return;

                case NEGATIVE_RESPONSE: {
                    // An empty response body gives reason 0; when a body is present only its first
                    // byte is used.
                    int reason = 0;
                    if (len > 0) {
                        final byte[] b = new byte[len];
                        readFully(in, b, 0, len);
                        reason = b[0] & 0xFF;
                    }
                    throw new NegativeResponseException(reason);
                }

                case RETARGET_RESPONSE:
                    // The payload is consumed before failing, so the stream is left at a frame
                    // boundary.
                    skipFully(in, len);
                    throw new IOException(
                            "NetBIOS session retarget responses are not followed; "
                            + "connect to the target server directly or use port 445");

                // Keep-alives are skipped with no limit on how many; the loop then reads the next
                // header.
                case KEEP_ALIVE:
                    skipFully(in, len);
                    continue;

                default:
                    // Any other type during the handshake means the stream is
                    // out of sync; fail instead of skipping the payload.
                    throw new IOException(
                            String.format(
                                    "unexpected NetBIOS session packet type 0x%02X "
                                    + "during the handshake",
                                    type));
            }
        }
    }

    /**
     * First-level-encodes a NetBIOS name into the 34-byte wire form:
     * {@code 0x20} length byte, sixteen nibble-encoded name bytes, then a
     * zero-length label terminating the name.
     *
     * @param name    up to 15 characters, upper-cased; shorter names are
     *                space-padded, longer are truncated, and characters outside
     *                printable ASCII become {@code '?'}.
     * @param suffix  the sixteenth byte: {@link #SUFFIX_SERVER} or
     *                {@link #SUFFIX_WORKSTATION}.
     */
    public static byte[] encodeName(final String name, final int suffix) {
        final byte[] raw = new byte[16];
        // Locale.ROOT keeps upper-casing independent of the default locale. A null name encodes as
        // fifteen spaces.
        final String n = name == null ? "" : name.toUpperCase(Locale.ROOT);
        // Only fifteen characters fit; the sixteenth byte is the suffix.
        for (int i = 0; i < 15; i++) {
            char c = i < n.length() ? n.charAt(i) : ' ';
            // This check runs after upper-casing, so every stored char fits in one byte and the
            // cast below never drops high bits.
            if (c < 0x20 || c > 0x7E) {
                c = '?';
            }
            raw[i] = (byte) c;
        }
        raw[15] = (byte) suffix;

        final byte[] out = new byte[ENCODED_NAME_SIZE];
        out[0] = (byte) 0x20;
        for (int i = 0; i < 16; i++) {
            // Mask to 0..255 so bytes >= 0x80 split into two nibbles in 0..15.
            final int b = raw[i] & 0xFF;
            // Example: 'A' (0x41) becomes "EB", a space (0x20) becomes "CA", and suffix 0x00
            // becomes "AA".
            out[1 + 2 * i] = (byte) ('A' + (b >>> 4));
            out[2 + 2 * i] = (byte) ('A' + (b & 0x0F));
        }
        // Zero-length root label that ends the encoded name.
        out[33] = 0;
        return out;
    }

    /**
     * Derives the called (server) name from the configured host: an IP
     * literal becomes the {@code *SMBSERVER} wildcard, anything else its
     * first DNS label (at most 15 characters, upper-cased). A null or empty
     * host falls back to {@code *SMBSERVER}.
     */
    public static String nameFor(final String host) {
        if (host == null || host.isEmpty() || isIpAddress(host)) {
            return SMBSERVER;
        }
        String label = host;
        // A leading dot (dot == 0) keeps the whole host as the label.
        final int dot = host.indexOf('.');
        if (dot > 0) {
            label = host.substring(0, dot);
        }
        // Fifteen matches the number of name characters encodeName keeps before the suffix.
        if (label.length() > 15) {
            label = label.substring(0, 15);
        }
        return label.toUpperCase(Locale.ROOT);
    }

    // Only recognizes numeric IPs. Hostnames that resolve to IPs will get their first DNS label.
    private static boolean isIpAddress(final String host) {
        if (host.indexOf(':') >= 0) {
            // A colon is taken as an IPv6 address.
            return true;
        }
        // Digit counting and dots are the test for IPv4.
        int digits = 0;
        int dots = 0;
        for (int i = 0; i < host.length(); i++) {
            final char c = host.charAt(i);
            if (c == '.') {
                dots++;
            } else if (c >= '0' && c <= '9') {
                digits++;
            } else {
                return false;
            }
        }
        return dots == 3 && digits >= 4;
    }

    /** Negative session response reason codes, for diagnostics. */
    public static String reasonText(final int reason) {
        switch (reason) {
            case 0x80:
                return "not listening on called name (0x80)";
            case 0x81:
                return "not listening for calling name (0x81)";
            case 0x82:
                return "called name not present (0x82)";
            case 0x83:
                return "called name present but insufficient resources (0x83)";
            case 0x8F:
                return "unspecified error (0x8F)";
            default:
                return String.format("reason 0x%02X", reason);
        }
    }

    private static void readFully(
            final InputStream in, final byte[] dst, final int off, final int len) throws IOException {
        int read = 0;
        while (read < len) {
            final int n = in.read(dst, off + read, len - read);
            // A read of 0 bytes just loops; only end of stream aborts.
            if (n < 0) {
                throw new EOFException(
                        "NetBIOS peer closed the connection after " + read + " of " + len + " bytes");
            }
            read += n;
        }
    }

    private static void skipFully(final InputStream in, final int len) throws IOException {
        if (len <= 0) {
            return;
        }
        // The scratch buffer is at most 512 bytes, so a large announced length never allocates
        // that many bytes.
        final byte[] scratch = new byte[Math.min(len, 512)];
        int left = len;
        while (left > 0) {
            final int n = in.read(scratch, 0, Math.min(left, scratch.length));
            if (n < 0) {
                throw new EOFException(
                        "NetBIOS peer closed the connection mid-packet");
            }
            left -= n;
        }
    }
}
