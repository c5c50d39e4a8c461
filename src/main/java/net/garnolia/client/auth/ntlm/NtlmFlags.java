package net.garnolia.client.auth.ntlm;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import net.garnolia.client.util.Buf;

/** NTLMSSP negotiate flags (MS-NLMP 2.2.2.5) and the message framing every NTLM message shares. */
public final class NtlmFlags {

    public static final int NEGOTIATE_ANONYMOUS = 0x00000800;
    public static final int NEGOTIATE_VERSION = 0x02000000;
    public static final int NEGOTIATE_128 = 0x20000000;
    public static final int NEGOTIATE_KEY_EXCH = 0x40000000;
    public static final int NEGOTIATE_56 = 0x80000000;

    /** "NTLMSSP" and a NUL, the first eight bytes of every message. */
    static final byte[] SIGNATURE = "NTLMSSP\0".getBytes(StandardCharsets.US_ASCII);

    private NtlmFlags() {}

    /**
     * The MessageType of an NTLM message: 1 NEGOTIATE, 2 CHALLENGE, 3 AUTHENTICATE.
     *
     * @return the type, or {@code -1} when {@code token} does not start with the NTLMSSP signature
     */
    public static int messageType(byte[] token) {
        if (token == null || token.length < 12
                || !Arrays.equals(token, 0, SIGNATURE.length, SIGNATURE, 0, SIGNATURE.length)) {
            return -1;
        }
        return (token[8] & 0xFF) | (token[9] & 0xFF) << 8 | (token[10] & 0xFF) << 16 | (token[11] & 0xFF) << 24;
    }

    /**
     * Writes the 8-byte VERSION field (MS-NLMP 2.2.2.10): Windows 10.0, NTLM revision 15 when
     * {@code flags} carries {@link #NEGOTIATE_VERSION}, all zero otherwise.
     */
    static Buf writeVersion(Buf b, int flags) {
        if ((flags & NEGOTIATE_VERSION) == 0) {
            return b.writeZero(8);
        }
        return b.writeByte(10).writeByte(0).writeShort(0).writeZero(3).writeByte(0x0F);
    }

    /** The flags as hex, for messages. */
    static String hex(int flags) {
        return String.format("0x%08X", flags);
    }
}
