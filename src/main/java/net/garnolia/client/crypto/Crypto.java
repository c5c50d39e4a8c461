package net.garnolia.client.crypto;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Hash, HMAC, random and comparison helpers (MD5, HMAC-MD5, HMAC-SHA-256,
 * SHA-256, SHA-512) backed by the platform provider.
 */
public final class Crypto {

    private static final SecureRandom RANDOM = new SecureRandom();

    private Crypto() {}

    /** HMAC-MD5 over the concatenation of {@code data}, keyed by {@code key}. */
    public static byte[] hmacMd5(byte[] key, byte[]... data) {
        // HMAC-MD5 is not FIPS-approved, so approved mode refuses it.
        if (ApprovedMode.on()) {
            throw ApprovedMode.refused("HMAC-MD5 (NTLM)");
        }
        return hmac("HmacMD5", key, data);
    }

    /** HMAC-SHA-256 over the concatenation of {@code data}, keyed by {@code key}. */
    public static byte[] hmacSha256(byte[] key, byte[]... data) {
        return hmac("HmacSHA256", key, data);
    }

    /** MD5 digest over the concatenation of {@code data}. */
    public static byte[] md5(byte[]... data) {
        if (ApprovedMode.on()) {
            throw ApprovedMode.refused("MD5 (NTLM, SMB 1)");
        }
        return digest("MD5", data);
    }

    /** SHA-256 digest over the concatenation of {@code data}. */
    public static byte[] sha256(byte[]... data) {
        return digest("SHA-256", data);
    }

    /** SHA-512 digest over the concatenation of {@code data}. */
    public static byte[] sha512(byte[]... data) {
        return digest("SHA-512", data);
    }

    /** {@code n} cryptographically random bytes. */
    public static byte[] random(int n) {
        byte[] out = new byte[n];
        RANDOM.nextBytes(out);
        return out;
    }

    /**
     * Constant-time comparison, so comparing secrets such as tags does not
     * leak via timing.
     */
    public static boolean constantTimeEquals(byte[] a, byte[] b) {
        if (a == null || b == null) {
            // Two nulls compare equal; one null does not.
            return a == b;
        }
        if (a.length != b.length) {
            // An early exit on length is allowed because the length is not secret.
            return false;
        }
        return constantTimeEquals(a, 0, b, 0, a.length);
    }

    /**
     * Constant-time comparison of {@code len} bytes of {@code a} from
     * {@code aOff} against {@code len} bytes of {@code b} from {@code bOff}. The
     * comparison always runs to completion (no early exit), so timing does not
     * reveal where the regions differ.
     */
    public static boolean constantTimeEquals(byte[] a, int aOff, byte[] b, int bOff, int len) {
        if (a == null || b == null) {
            // Unlike the two-array form, null here is never equal, not even to another null.
            return false;
        }
        if (aOff < 0 || bOff < 0 || len < 0 || aOff + len > a.length || bOff + len > b.length) {
            // Bad ranges return false instead of throwing.
            return false;
        }
        int diff = 0;
        for (int i = 0; i < len; i++) {
            // OR accumulates every differing bit, so the loop always runs all len bytes. With len
            // 0 the result is true.
            diff |= a[aOff + i] ^ b[bOff + i];
        }
        return diff == 0;
    }

    private static byte[] hmac(String algorithm, byte[] key, byte[][] data) {
        try {
            Mac mac = Mac.getInstance(algorithm);
            // Checked after getInstance, so a missing algorithm is reported even with an empty
            // key.
            if (key == null || key.length == 0) {
                throw new IllegalArgumentException(algorithm + " requires a non-empty key");
            }
            mac.init(new SecretKeySpec(key, algorithm));
            for (byte[] part : data) {
                // Null and empty parts are skipped, so hmac(k, a, null, b) equals the HMAC of a ||
                // b.
                if (part != null && part.length > 0) {
                    mac.update(part);
                }
            }
            return mac.doFinal();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(algorithm + " unavailable", e);
        }
    }

    private static byte[] digest(String algorithm, byte[][] data) {
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            for (byte[] part : data) {
                // Same skipping rule; with no parts this is the digest of empty input.
                if (part != null && part.length > 0) {
                    md.update(part);
                }
            }
            return md.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(algorithm + " unavailable", e);
        }
    }
}
