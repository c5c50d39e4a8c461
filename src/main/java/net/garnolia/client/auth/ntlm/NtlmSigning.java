package net.garnolia.client.auth.ntlm;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;

import net.garnolia.client.crypto.Crypto;
import net.garnolia.client.util.Buf;

/**
 * NTLM message signatures with extended session security (MS-NLMP 3.4.4.2 and 3.4.5), which this
 * client always negotiates. Each side signs with its own direction's keys and checks the peer's
 * signatures with the other direction's; each direction keeps its own sequence number and RC4
 * stream.
 */
public final class NtlmSigning {

    private static final String CLIENT_TO_SERVER = "client-to-server";
    private static final String SERVER_TO_CLIENT = "server-to-client";

    private final byte[] signKey;
    private final Cipher signSeal;
    private final byte[] verifyKey;
    private final Cipher verifySeal;
    private int sendSeq;
    private int receiveSeq;

    /**
     * @param flags the negotiated flags (128/56-bit sealing key, key exchange)
     * @param key the exported session key
     * @param server whether this side is the server; {@code false} for the client
     */
    public NtlmSigning(int flags, byte[] key, boolean server) {
        String own = server ? SERVER_TO_CLIENT : CLIENT_TO_SERVER;
        String peer = server ? CLIENT_TO_SERVER : SERVER_TO_CLIENT;
        boolean keyExchange = (flags & NtlmFlags.NEGOTIATE_KEY_EXCH) != 0;
        this.signKey = magicKey(key, own, "signing");
        this.verifyKey = magicKey(key, peer, "signing");
        this.signSeal = keyExchange ? NtlmV2.rc4(magicKey(sealingBase(flags, key), own, "sealing")) : null;
        this.verifySeal = keyExchange ? NtlmV2.rc4(magicKey(sealingBase(flags, key), peer, "sealing")) : null;
    }

    /** The client's MIC over the SPNEGO mech list: its first signature, sequence number 0. */
    public static byte[] mechListMic(int flags, byte[] key, byte[] mechTypeList) {
        return new NtlmSigning(flags, key, false).sign(mechTypeList, 0, mechTypeList.length);
    }

    /** The 16-byte signature of the next message this side sends. */
    public byte[] sign(byte[] message, int off, int len) {
        return signature(signKey, signSeal, sendSeq++, message, off, len);
    }

    /** Whether {@code signature} is the peer's signature of its next message. */
    public boolean verify(byte[] message, int off, int len, byte[] signature) {
        byte[] expected = signature(verifyKey, verifySeal, receiveSeq++, message, off, len);
        return Crypto.constantTimeEquals(expected, signature);
    }

    /** Version 1, the (sealed) first eight bytes of HMAC-MD5(key, seq || message), seq. */
    private static byte[] signature(byte[] key, Cipher seal, int seq, byte[] message, int off, int len) {
        byte[] seqBytes = new Buf(4).writeInt(seq).toBytes();
        byte[] checksum = Arrays.copyOf(
                Crypto.hmacMd5(key, seqBytes, Arrays.copyOfRange(message, off, off + len)), 8);
        if (seal != null) {
            checksum = seal.update(checksum);
        }
        return new Buf(16).writeInt(1).writeBytes(checksum).writeBytes(seqBytes).toBytes();
    }

    /** SIGNKEY / SEALKEY: MD5 of the key and "session key to DIRECTION KIND key magic constant\0". */
    private static byte[] magicKey(byte[] key, String direction, String kind) {
        return Crypto.md5(key, ("session key to " + direction + " " + kind + " key magic constant\0")
                .getBytes(StandardCharsets.US_ASCII));
    }

    /** The session key cut to the negotiated sealing strength (MS-NLMP 3.4.5.3). */
    private static byte[] sealingBase(int flags, byte[] key) {
        if ((flags & NtlmFlags.NEGOTIATE_128) != 0) {
            return key;
        }
        return Arrays.copyOf(key, (flags & NtlmFlags.NEGOTIATE_56) != 0 ? 7 : 5);
    }
}
