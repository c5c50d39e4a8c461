package net.garnolia.client.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * SP 800-108 counter-mode key derivation (NIST SP 800-108, section 4.1) with HMAC-SHA-256.
 *
 * For each 32-byte HMAC-SHA-256 output block it computes:
 *
 *   K(i) = HMAC-SHA-256(key, [i]32 || label || 0x00 || context || [L]32)
 *
 * where [i]32 is the big-endian 32-bit iteration counter, 0x00 is a single octet placed
 * between the label and the context, and [L]32 is the big-endian 32-bit length of the requested
 * output in BITS. Results are concatenated to the requested length. The caller supplies the raw
 * label bytes and the context; derive adds no terminator to the label.
 */
public final class Kdf {

    private static final int PRF_OUTPUT = 32; // HMAC-SHA-256 output, in bytes

    private Kdf() {}

    public static byte[] derive(byte[] key, byte[] label, byte[] context, int outBytes) {
        // Empty keys are rejected on both the in-tree and approved paths.
        if (key == null || key.length == 0) {
            throw new IllegalArgumentException("empty KDF key");
        }
        if (outBytes <= 0) {
            throw new IllegalArgumentException("outBytes must be positive");
        }
        // Null label or context is treated as empty, so the fixed 0x00 separator is still fed.
        byte[] safeLabel = label == null ? new byte[0] : label;
        byte[] safeContext = context == null ? new byte[0] : context;
        // For example, outBytes 16 gives L = 128, encoded as 00 00 00 80.
        byte[] lengthInBits = be32(outBytes * 8); // [L]32 is in bits
        if (ApprovedMode.on()) {
            // The host KDF gets the same label and context; it builds its own input encoding.
            return ApprovedMode.derive(key, safeLabel, safeContext, outBytes);
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            byte[] out = new byte[outBytes];
            int produced = 0;
            // The counter starts at 1. For 48 bytes, block 1 gives 32 bytes and block 2 gives the
            // last 16.
            for (int i = 1; produced < outBytes; i++) {
                mac.reset();
                mac.update(be32(i));
                mac.update(safeLabel);
                mac.update((byte) 0); // separator octet between the label and the context
                mac.update(safeContext);
                mac.update(lengthInBits);
                byte[] block = mac.doFinal();
                int n = Math.min(PRF_OUTPUT, outBytes - produced);
                System.arraycopy(block, 0, out, produced, n);
                Arrays.fill(block, (byte) 0); // clear this PRF block in place
                produced += n;
            }
            return out;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("HmacSHA256 unavailable", e);
        }
    }

    /**
     * The label bytes SMB feeds the KDF: the ASCII string plus one trailing NUL.
     */
    public static byte[] label(String s) {
        // Characters outside ASCII become '?' under US-ASCII encoding.
        byte[] ascii = s.getBytes(StandardCharsets.US_ASCII);
        // The array is zero-initialised, so the extra last byte is the NUL; "AB" becomes 41 42 00.
        byte[] out = new byte[ascii.length + 1];
        System.arraycopy(ascii, 0, out, 0, ascii.length);
        return out; // trailing zero byte included
    }

    /**
     * Big-endian, e.g. be32(1) is 00 00 00 01.
     */
    private static byte[] be32(int v) {
        return new byte[] {
                (byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v
        };
    }
}
