/*
 * Computes a 16-byte AES-CMAC tag over a byte range, either through the provider's "AESCMAC" Mac
 * when approved mode is on or by running the CBC chain here with two subkeys derived from an
 * all-zero block. Both paths wrap provider failures in IllegalStateException, so callers see no
 * checked exception.
 */
package net.garnolia.client.crypto;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-CMAC (NIST SP 800-38B / RFC 4493).
 */
public final class AesCmac {

    private static final int BLOCK = 16;
    private static final int RB = 0x87; // reduction for the 128-bit block

    private AesCmac() {}

    public static byte[] mac(byte[] key, byte[] data) {
        return mac(key, data, 0, data.length);
    }

    public static byte[] mac(byte[] key, byte[] data, int off, int len) {
        if (key == null) {
            throw new IllegalArgumentException("null CMAC key");
        }
        if (off < 0 || len < 0 || off + len > data.length) {
            throw new IndexOutOfBoundsException("off=" + off + " len=" + len + " cap=" + data.length);
        }
        if (ApprovedMode.on()) {
            try {
                Mac cmac = Mac.getInstance("AESCMAC");
                cmac.init(new SecretKeySpec(key, "AES"));
                cmac.update(data, off, len);
                return cmac.doFinal();
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException("AES-CMAC unavailable", e);
            }
        }
        try {
            Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));

            // Subkeys: K1 = L<<1 (XOR RB), K2 = K1<<1 (XOR RB).
            byte[] l = aes.doFinal(new byte[BLOCK]);
            // K1 masks a complete final block and K2 a padded one, and K2 is derived from K1, so
            // this order is required.
            byte[] k1 = shiftLeftXor(l);
            byte[] k2 = shiftLeftXor(k1);

            // n is the block count rounded up: len=20 gives n=2 with a 4-byte padded tail, while
            // len=32 gives n=2 with a complete last block masked by K1.
            int n = (len + BLOCK - 1) / BLOCK;
            boolean lastIsComplete = n != 0 && len % BLOCK == 0;
            // Empty input becomes one incomplete block with tail 0, so the final block is 0x80
            // then zeros, XORed with K2.
            if (n == 0) {
                n = 1; // a single, empty final block
            }

            // Build the (possibly padded) final block.
            byte[] last = new byte[BLOCK];
            int lastOff = off + (n - 1) * BLOCK;
            if (lastIsComplete) {
                System.arraycopy(data, lastOff, last, 0, BLOCK);
                xorInto(last, k1);
            } else {
                int tail = len - (n - 1) * BLOCK;
                System.arraycopy(data, lastOff, last, 0, tail);
                // In this branch the tail is 0..15, so the padding byte always fits in the block.
                last[tail] = (byte) 0x80; // 10* padding
                xorInto(last, k2);
            }

            byte[] x = new byte[BLOCK];
            byte[] y = new byte[BLOCK];
            // x starts at zero, and every block except the masked final one is chained here.
            for (int i = 0; i < n - 1; i++) {
                for (int b = 0; b < BLOCK; b++) {
                    y[b] = (byte) (x[b] ^ data[off + i * BLOCK + b]);
                }
                x = aes.doFinal(y);
            }
            for (int b = 0; b < BLOCK; b++) {
                y[b] = (byte) (x[b] ^ last[b]);
            }
            return aes.doFinal(y);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("AES-CMAC unavailable", e);
        }
    }

    /** Left-shift a 128-bit big-endian value by one bit, folding in RB on carry. */
    private static byte[] shiftLeftXor(byte[] in) {
        byte[] out = new byte[BLOCK];
        int carry = 0;
        // The loop walks from the low-order last byte so each carry moves toward index 0.
        for (int i = BLOCK - 1; i >= 0; i--) {
            int v = (in[i] & 0xFF) << 1;
            out[i] = (byte) (v | carry);
            carry = (v >>> 8) & 0x01;
        }
        // A carry here means the top bit of the input was set, so the shift is reduced by XORing
        // RB into the low byte.
        if (carry != 0) {
            out[BLOCK - 1] ^= RB;
        }
        return out;
    }

    private static void xorInto(byte[] target, byte[] other) {
        for (int i = 0; i < BLOCK; i++) {
            target[i] ^= other[i];
        }
    }
}
