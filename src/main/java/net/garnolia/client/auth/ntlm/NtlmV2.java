package net.garnolia.client.auth.ntlm;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.digests.MD4Digest;

import net.garnolia.client.crypto.Crypto;
import net.garnolia.client.util.Buf;

/**
 * The NTLMv2 response and the AUTHENTICATE message built on it (MS-NLMP 3.1.5.1.2 and 3.3.2),
 * with the key exchange and the MIC over the three messages.
 */
public final class NtlmV2 {

    /** AvId of MsvAvFlags; its value 0x2 says the message carries a MIC. */
    private static final int AV_FLAGS = 6;
    /** AvId of MsvAvTargetName, the SPN of the server the client means to reach. */
    private static final int AV_TARGET_NAME = 9;
    /** FILETIME of the Unix epoch. */
    private static final long EPOCH_FILETIME = 116_444_736_000_000_000L;

    private NtlmV2() {}

    /** Who authenticates, and how the AUTHENTICATE message is to look. */
    public static final class Parameters {

        final String domain;
        final String user;
        final byte[] ntHash;

        /** Whether this is the null session. */
        public final boolean anonymous;

        /** The client's NetBIOS name. */
        public String workstation = "";

        /** Whether to send a MIC over the three messages (and say so in MsvAvFlags). */
        public boolean sendMic;

        /** The SPN to name in MsvAvTargetName; none when null or empty. */
        public String servicePrincipalName;

        public Parameters(String domain, String user, char[] password) {
            this(domain, user, ntHash(password));
        }

        /** @param ntHash the NT hash, MD4 of the UTF-16LE password (NTOWFv1) */
        public Parameters(String domain, String user, byte[] ntHash) {
            this(domain, user, ntHash, false);
        }

        private Parameters(String domain, String user, byte[] ntHash, boolean anonymous) {
            this.domain = domain;
            this.user = user;
            this.ntHash = ntHash;
            this.anonymous = anonymous;
        }

        /** The null session: no user, no password, no key. */
        public static Parameters anonymous() {
            return new Parameters("", "", null, true);
        }
    }

    /** The AUTHENTICATE message to send and the key it settles. */
    public static final class Result {

        /** The AUTHENTICATE message bytes. */
        public final byte[] token;
        /** The key that signing and SMB key derivation use; all zero for the null session. */
        public final byte[] exportedSessionKey;
        public final NtlmAuthenticateMessage message;

        Result(byte[] token, byte[] exportedSessionKey, NtlmAuthenticateMessage message) {
            this.token = token;
            this.exportedSessionKey = exportedSessionKey;
            this.message = message;
        }
    }

    /** Answers {@code challenge} with a random client challenge and session key. */
    public static Result authenticate(NtlmNegotiateMessage negotiate, NtlmChallengeMessage challenge,
            Parameters p) {
        long now = System.currentTimeMillis() * 10_000 + EPOCH_FILETIME;
        return authenticate(negotiate, challenge, p, Crypto.random(8), now, Crypto.random(16));
    }

    /**
     * @param clientChallenge the 8-byte client challenge
     * @param now the FILETIME to use when the server sent no MsvAvTimestamp
     * @param randomSessionKey the exported session key when the key is exchanged
     */
    static Result authenticate(NtlmNegotiateMessage negotiate, NtlmChallengeMessage challenge,
            Parameters p, byte[] clientChallenge, long now, byte[] randomSessionKey) {
        int flags = negotiate.flags() & challenge.flags();
        byte[] timestamp = challenge.avPair(NtlmChallengeMessage.AV_TIMESTAMP);
        byte[] lm;
        byte[] nt;
        byte[] exportedKey;
        byte[] encryptedKey = new byte[0];
        if (p.anonymous) {
            // MS-NLMP 3.3.2: an empty NT response and a one-byte LM response; no key to exchange.
            flags = (flags | NtlmFlags.NEGOTIATE_ANONYMOUS) & ~NtlmFlags.NEGOTIATE_KEY_EXCH;
            lm = new byte[1];
            nt = new byte[0];
            exportedKey = new byte[16];
        } else {
            byte[] responseKey = Crypto.hmacMd5(p.ntHash,
                    utf16(p.user.toUpperCase(Locale.ROOT) + p.domain));
            byte[] serverChallenge = challenge.serverChallenge();
            byte[] temp = clientBlob(challenge, p, clientChallenge,
                    timestamp != null ? timestamp : new Buf(8).writeLong(now).toBytes());
            byte[] ntProof = Crypto.hmacMd5(responseKey, serverChallenge, temp);
            nt = concat(ntProof, temp);
            // With a server timestamp the LM response is left zero (MS-NLMP 3.1.5.1.2).
            lm = timestamp != null ? new byte[24]
                    : concat(Crypto.hmacMd5(responseKey, serverChallenge, clientChallenge), clientChallenge);
            byte[] keyExchangeKey = Crypto.hmacMd5(responseKey, ntProof);
            if ((flags & NtlmFlags.NEGOTIATE_KEY_EXCH) != 0) {
                exportedKey = randomSessionKey.clone();
                encryptedKey = rc4(keyExchangeKey).update(exportedKey);
            } else {
                exportedKey = keyExchangeKey;
            }
        }
        NtlmAuthenticateMessage message = new NtlmAuthenticateMessage(flags, p.domain, p.user,
                p.workstation, lm, nt, encryptedKey, p.sendMic);
        byte[] token = message.encode();
        if (p.sendMic) {
            byte[] mic = Crypto.hmacMd5(exportedKey, negotiate.encode(), challenge.raw(), token);
            System.arraycopy(mic, 0, token, NtlmAuthenticateMessage.MIC_OFFSET, 16);
        }
        return new Result(token, exportedKey, message);
    }

    /**
     * The NTLMv2_CLIENT_CHALLENGE ("temp" in MS-NLMP 3.3.2): versions, time, client challenge and
     * the server's AV pairs with the client's own added.
     */
    private static byte[] clientBlob(NtlmChallengeMessage challenge, Parameters p, byte[] clientChallenge,
            byte[] time) {
        Buf b = new Buf(64).writeByte(1).writeByte(1).writeZero(6).writeBytes(time)
                .writeBytes(clientChallenge).writeZero(4).writeBytes(challenge.pairs());
        if (p.sendMic) {
            b.writeShort(AV_FLAGS).writeShort(4).writeInt(0x2);
        }
        if (p.servicePrincipalName != null && !p.servicePrincipalName.isEmpty()) {
            byte[] spn = utf16(p.servicePrincipalName);
            b.writeShort(AV_TARGET_NAME).writeShort(spn.length).writeBytes(spn);
        }
        // MsvAvEOL, then the four zero bytes that close the structure.
        return b.writeZero(4).writeZero(4).toBytes();
    }

    /** NTOWFv1: MD4 of the UTF-16LE password. */
    private static byte[] ntHash(char[] password) {
        byte[] bytes = new byte[password.length * 2];
        for (int i = 0; i < password.length; i++) {
            bytes[2 * i] = (byte) password[i];
            bytes[2 * i + 1] = (byte) (password[i] >>> 8);
        }
        MD4Digest md4 = new MD4Digest();
        md4.update(bytes, 0, bytes.length);
        byte[] hash = new byte[16];
        md4.doFinal(hash, 0);
        Arrays.fill(bytes, (byte) 0);
        return hash;
    }

    /** An RC4 stream keyed by {@code key}, ready to encrypt. */
    static Cipher rc4(byte[] key) {
        try {
            Cipher c = Cipher.getInstance("ARCFOUR");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "ARCFOUR"));
            return c;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("RC4 unavailable", e);
        }
    }

    private static byte[] utf16(String s) {
        return s.getBytes(StandardCharsets.UTF_16LE);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
}
