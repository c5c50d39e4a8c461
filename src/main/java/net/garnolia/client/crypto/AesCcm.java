package net.garnolia.client.crypto;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * CCM mode ({@code AEAD_AES_128_CCM}) from scratch (SP 800-38C / RFC 3610).
 *
 * <p>CCM combines AES-CTR with a CBC-MAC. For the tag length {@code t} (4..16,
 * even) and nonce length {@code n} (7..13) the length field is
 * {@code L = 15 - n} bytes. The block cipher is always encrypted (never
 * decrypted), so only the {@code AES/ECB/NoPadding} <em>encrypt</em> direction
 * is used.
 *
 * <p>The SMB 3 constructor fixes the nonce at 11 bytes, so {@code L = 4}.
 */
public final class AesCcm implements AeadCipher {

    /**
     * AES block size; every B_i and A_i block here is this many bytes, whatever the key length.
     */
    private static final int BLOCK = 16;

    /** SMB 3's fixed CCM nonce is 11 bytes, so L = 4. */
    private static final int SMB3_NONCE_LENGTH = 11;
    private static final int SMB3_TAG_LENGTH = 16;

    private final int keyLength;
    private final int nonceLength;
    private final int tagLength;

    /** SMB 3 CCM: a {@code keyLength}-byte key, 11-byte nonce, 16-byte tag. */
    public AesCcm(int keyLength) {
        this(keyLength, SMB3_NONCE_LENGTH, SMB3_TAG_LENGTH);
    }

    /**
     * Parameters are fixed here, so encrypt and decrypt need no further range checks on them. The
     * tag must be even because B0 stores (t - 2) / 2 in three bits.
     */
    AesCcm(int keyLength, int nonceLength, int tagLength) {
        if (keyLength != 16 && keyLength != 24 && keyLength != 32) {
            throw new IllegalArgumentException("AES key length must be 16, 24 or 32: " + keyLength);
        }
        if (nonceLength < 7 || nonceLength > 13) {
            throw new IllegalArgumentException("CCM nonce length must be 7..13: " + nonceLength);
        }
        if (tagLength < 4 || tagLength > 16 || (tagLength & 1) != 0) {
            throw new IllegalArgumentException("CCM tag length must be even, 4..16: " + tagLength);
        }
        this.keyLength = keyLength;
        this.nonceLength = nonceLength;
        this.tagLength = tagLength;
    }

    @Override public int keyLength()   { return keyLength; }
    @Override public int nonceLength() { return nonceLength; }
    @Override public String name()     { return "AES-" + (keyLength * 8) + "-CCM"; }

    @Override
    public byte[] encrypt(byte[] key, byte[] nonce, byte[] aad, byte[] plaintext,
                          int off, int len, byte[] tagOut)
            throws GeneralSecurityException {
        checkArgs(key, nonce, plaintext, off, len);
        if (tagOut == null || tagOut.length < tagLength) {
            throw new IllegalArgumentException("tagOut must hold " + tagLength + " bytes");
        }
        // Only the provider's CCM runs in approved mode; the in-tree path below is never mixed
        // with it.
        if (ApprovedMode.on()) {
            // Approved mode: the provider's CCM. CCM appends the tag.
            Cipher c = approved(Cipher.ENCRYPT_MODE, key, nonce, aad);
            byte[] combined = c.doFinal(plaintext, off, len);
            // Provider output is ciphertext || tag, so the tag starts at index len.
            System.arraycopy(combined, len, tagOut, 0, tagLength);
            return Arrays.copyOf(combined, len);
        }
        // One encrypt-only ECB instance serves both the keystream and the CBC-MAC.
        Cipher aes = ecb(key);

        byte[] ciphertext = new byte[len];
        ctr(aes, nonce, plaintext, off, len, ciphertext);

        // Tag = MSB_t( CBC-MAC(plaintext) ) XOR MSB_t( S0 ).
        byte[] tag = cbcMac(aes, nonce, aad, plaintext, off, len);
        // The mask uses counter 0, while ctr starts at counter 1, so S0 never also encrypts
        // payload.
        maskTag(aes, nonce, tag);
        System.arraycopy(tag, 0, tagOut, 0, tagLength);
        return ciphertext;
    }

    @Override
    public byte[] decrypt(byte[] key, byte[] nonce, byte[] aad, byte[] ciphertext,
                          int off, int len, byte[] tag)
            throws GeneralSecurityException {
        checkArgs(key, nonce, ciphertext, off, len);
        if (tag == null || tag.length < tagLength) {
            throw new IllegalArgumentException("tag must hold " + tagLength + " bytes");
        }
        if (ApprovedMode.on()) {
            // Layout the provider expects: ciphertext, then exactly tagLength bytes of tag.
            byte[] combined = new byte[len + tagLength];
            System.arraycopy(ciphertext, off, combined, 0, len);
            System.arraycopy(tag, 0, combined, len, tagLength);
            // The provider verifies the tag and throws on forgery.
            return approved(Cipher.DECRYPT_MODE, key, nonce, aad).doFinal(combined);
        }
        Cipher aes = ecb(key);

        byte[] plaintext = new byte[len];
        // CTR must run first here, because the MAC covers the plaintext, not the ciphertext.
        ctr(aes, nonce, ciphertext, off, len, plaintext);

        // Recompute the tag over the recovered plaintext, then compare.
        byte[] expected = cbcMac(aes, nonce, aad, plaintext, 0, len);
        maskTag(aes, nonce, expected);
        // Only the first tagLength bytes of tag are compared, so a longer array is accepted.
        if (!Crypto.constantTimeEquals(expected, 0, tag, 0, tagLength)) {
            // Wiped before throwing so the unauthenticated plaintext does not stay in memory.
            Arrays.fill(plaintext, (byte) 0);
            throw new AEADBadTagException("CCM authentication tag mismatch");
        }
        return plaintext;
    }

    /** {@code AES/CCM/NoPadding} from the active provider. */
    private Cipher approved(int mode, byte[] key, byte[] nonce, byte[] aad)
            throws GeneralSecurityException {
        Cipher c = Cipher.getInstance("AES/CCM/NoPadding");
        c.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(tagLength * 8, nonce));
        // Null and empty aad both mean no associated data, matching the Adata flag in cbcMac.
        if (aad != null && aad.length > 0) {
            c.updateAAD(aad);
        }
        return c;
    }

    // ---- internals ----------------------------------------------------------

    private void checkArgs(byte[] key, byte[] nonce, byte[] data, int off, int len) {
        if (key == null || key.length != keyLength) {
            throw new IllegalArgumentException("key must be " + keyLength + " bytes");
        }
        if (nonce == null || nonce.length != nonceLength) {
            throw new IllegalArgumentException("nonce must be " + nonceLength + " bytes");
        }
        if (off < 0 || len < 0 || off + len > data.length) {
            throw new IndexOutOfBoundsException("off=" + off + " len=" + len + " cap=" + data.length);
        }
        // L bytes carry the payload length. With nonce 13, L = 2, so len must be at most 65535.
        // For L >= 4, any non-negative int fits.
        int l = 15 - nonceLength;
        if (l < 4 && (len >>> (8 * l)) != 0) {
            throw new IllegalArgumentException("payload too long for L=" + l + ": " + len);
        }
    }

    private Cipher ecb(byte[] key) throws GeneralSecurityException {
        Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        return aes;
    }

    /**
     * CBC-MAC over {@code B0 || AAD-blocks || plaintext-blocks}, truncated to
     * the tag length; the caller masks it.
     */
    private byte[] cbcMac(Cipher aes, byte[] nonce, byte[] aad, byte[] m, int off, int len)
            throws GeneralSecurityException {
        int l = 15 - nonceLength;
        boolean hasAad = aad != null && aad.length > 0;

        // B0: flags | nonce | payload length.
        byte[] b0 = new byte[BLOCK];
        // Flags are Adata (0x40), then (t - 2) / 2 in bits 3..5, then L - 1 in bits 0..2. With a
        // 16-byte tag, L = 4 and AAD, this gives 0x40 | 0x38 | 0x03 = 0x7B.
        b0[0] = (byte) ((hasAad ? 0x40 : 0)
                | (((tagLength - 2) / 2) << 3)
                | (l - 1));
        System.arraycopy(nonce, 0, b0, 1, nonceLength);
        // Big-endian length in the last L bytes; the nonce fills bytes 1..nonceLength in between.
        for (int i = 0; i < l; i++) {
            b0[BLOCK - 1 - i] = (byte) (len >>> (8 * i));
        }

        byte[] x = aes.doFinal(b0);

        if (hasAad) {
            // Associated data, prefixed by its encoded length, on 16-byte blocks.
            byte[] header = encodeAadLength(aad.length);
            byte[] block = new byte[BLOCK];
            int fill = 0;
            // The 2- or 6-byte length header always fits in the first block.
            for (int i = 0; i < header.length; i++) {
                block[fill++] = header[i];
            }
            for (int i = 0; i < aad.length; i++) {
                // A full block is flushed only when another byte needs room, so a final full block
                // is left for the flush below.
                if (fill == BLOCK) {
                    x = macBlock(aes, x, block, 0);
                    Arrays.fill(block, (byte) 0);
                    fill = 0;
                }
                block[fill++] = aad[i];
            }
            if (fill > 0) {
                // Zero padding of the last partial AAD block, as CCM requires.
                Arrays.fill(block, fill, BLOCK, (byte) 0);
                x = macBlock(aes, x, block, 0);
            }
        }

        // Plaintext blocks.
        int full = len / BLOCK;
        // Full blocks are MACed straight from the caller's array without copying. With len 0 the
        // MAC covers only B0 and the AAD.
        for (int i = 0; i < full; i++) {
            x = macBlock(aes, x, m, off + i * BLOCK);
        }
        int tail = len - full * BLOCK;
        if (tail > 0) {
            byte[] block = new byte[BLOCK]; // CCM pads the last block with zeros
            System.arraycopy(m, off + full * BLOCK, block, 0, tail);
            x = macBlock(aes, x, block, 0);
        }
        // Truncated to t bytes; maskTag then XORs exactly those bytes.
        return Arrays.copyOf(x, tagLength);
    }

    /**
     * X_next = E(X xor block); reads BLOCK bytes of src from srcOff, so callers pass full blocks
     * only.
     */
    private static byte[] macBlock(Cipher aes, byte[] x, byte[] src, int srcOff)
            throws GeneralSecurityException {
        byte[] y = new byte[BLOCK];
        for (int i = 0; i < BLOCK; i++) {
            y[i] = (byte) (x[i] ^ src[srcOff + i]);
        }
        return aes.doFinal(y);
    }

    /** RFC 3610 encoding of the associated-data length ([la] field). */
    private static byte[] encodeAadLength(int aadLength) {
        // Lengths below 0xFF00 take 2 bytes, e.g. 64 gives 0x00 0x40; longer ones take the 6-byte
        // 0xFFFE form. An int never needs the 10-byte form.
        if (aadLength < 0xFF00) {
            return new byte[] { (byte) (aadLength >>> 8), (byte) aadLength };
        }
        // 0xFFFE || 4-byte length.
        return new byte[] {
                (byte) 0xFF, (byte) 0xFE,
                (byte) (aadLength >>> 24), (byte) (aadLength >>> 16),
                (byte) (aadLength >>> 8), (byte) aadLength };
    }

    /** Tag = MSB_t(MAC) XOR MSB_t(S_0), where S_0 is the first keystream block. */
    private void maskTag(Cipher aes, byte[] nonce, byte[] tag) throws GeneralSecurityException {
        byte[] s0 = aes.doFinal(counterBlock(nonce, 0));
        for (int i = 0; i < tagLength; i++) {
            tag[i] ^= s0[i];
        }
    }

    /** CCM-CTR keystream XOR over {@code in} into {@code out}, starting at counter 1. */
    private void ctr(Cipher aes, byte[] nonce, byte[] in, int inOff, int len, byte[] out)
            throws GeneralSecurityException {
        int done = 0;
        // Counter 0 is reserved for the tag mask (maskTag).
        long counter = 1;
        while (done < len) {
            byte[] s = aes.doFinal(counterBlock(nonce, counter));
            // The last block may be partial; the unused keystream bytes are dropped.
            int n = Math.min(BLOCK, len - done);
            for (int i = 0; i < n; i++) {
                out[done + i] = (byte) (in[inOff + done + i] ^ s[i]);
            }
            done += n;
            counter++;
        }
    }

    /** Counter block {@code A_i} = flags(L-1) | nonce | big-endian counter. */
    private byte[] counterBlock(byte[] nonce, long counter) {
        int l = 15 - nonceLength;
        byte[] block = new byte[BLOCK];
        // Counter-block flags hold only L - 1; the Adata and tag bits stay zero.
        block[0] = (byte) (l - 1);
        System.arraycopy(nonce, 0, block, 1, nonceLength);
        for (int i = 0; i < l; i++) {
            // Only the low L bytes of the counter are written.
            block[BLOCK - 1 - i] = (byte) (counter >>> (8 * i));
        }
        return block;
    }
}
