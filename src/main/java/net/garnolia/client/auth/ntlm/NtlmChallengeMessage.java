package net.garnolia.client.auth.ntlm;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import net.garnolia.client.smb2.Smb2DecodeException;
import net.garnolia.client.util.Buf;

/** The server's CHALLENGE_MESSAGE (MS-NLMP 2.2.1.2). */
public final class NtlmChallengeMessage {

    /** AvId of MsvAvTimestamp, the server's FILETIME (MS-NLMP 2.2.2.1). */
    static final int AV_TIMESTAMP = 7;

    private final byte[] raw;
    private final int flags;
    private final String targetName;
    private final byte[] serverChallenge;
    /** The AV pairs without the closing MsvAvEOL. */
    private final byte[] pairs;

    private NtlmChallengeMessage(byte[] raw, int flags, String targetName, byte[] serverChallenge,
            byte[] pairs) {
        this.raw = raw;
        this.flags = flags;
        this.targetName = targetName;
        this.serverChallenge = serverChallenge;
        this.pairs = pairs;
    }

    /**
     * Parses a CHALLENGE message.
     *
     * @throws Smb2DecodeException when it is not one or a field lies outside it
     */
    public static NtlmChallengeMessage decode(byte[] token) {
        if (NtlmFlags.messageType(token) != 2 || token.length < 48) {
            throw new Smb2DecodeException("not an NTLM CHALLENGE message");
        }
        Buf b = new Buf(token);
        int flags = b.readIntAt(20);
        byte[] name = field(token, b, 12);
        byte[] info = field(token, b, 40);
        return new NtlmChallengeMessage(token.clone(), flags,
                new String(name, StandardCharsets.UTF_16LE),
                Arrays.copyOfRange(token, 24, 32), Arrays.copyOf(info, pairsLength(info)));
    }

    /**
     * The length of the AV pairs before the MsvAvEOL that ends them.
     *
     * @throws Smb2DecodeException when a pair runs past the end
     */
    private static int pairsLength(byte[] info) {
        Buf b = new Buf(info);
        int at = 0;
        while (at + 4 <= info.length && b.readUShortAt(at) != 0) {
            int len = b.readUShortAt(at + 2);
            if (at + 4 + len > info.length) {
                throw new Smb2DecodeException("AV pair " + b.readUShortAt(at) + " runs past the target information");
            }
            at += 4 + len;
        }
        return at;
    }

    /** The bytes of the payload field whose Len/MaxLen/Offset header sits at {@code at}. */
    private static byte[] field(byte[] token, Buf b, int at) {
        int len = b.readUShortAt(at);
        long offset = b.readUIntAt(at + 4);
        if (offset + len > token.length) {
            throw new Smb2DecodeException("an NTLM CHALLENGE field of " + len + " bytes at offset " + offset
                    + " lies beyond the " + token.length + "-byte message");
        }
        return Arrays.copyOfRange(token, (int) offset, (int) offset + len);
    }

    /** The message as received, for the MIC. */
    byte[] raw() {
        return raw;
    }

    public int flags() {
        return flags;
    }

    byte[] serverChallenge() {
        return serverChallenge;
    }

    /** The server's AV pairs (MS-NLMP 2.2.2.1), without the MsvAvEOL that ends them. */
    byte[] pairs() {
        return pairs;
    }

    /** The value of the AV pair {@code avId}, or {@code null} when the server sent none. */
    byte[] avPair(int avId) {
        Buf b = new Buf(pairs);
        for (int at = 0; at < pairs.length; at += 4 + b.readUShortAt(at + 2)) {
            if (b.readUShortAt(at) == avId) {
                return Arrays.copyOfRange(pairs, at + 4, at + 4 + b.readUShortAt(at + 2));
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "CHALLENGE[flags=" + NtlmFlags.hex(flags) + ", target=" + targetName
                + ", timestamp=" + (avPair(AV_TIMESTAMP) != null) + "]";
    }
}
