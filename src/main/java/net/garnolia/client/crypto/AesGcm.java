package net.garnolia.client.crypto;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * GCM mode ({@code AEAD_AES_128_GCM}) backed by the provider. SMB uses a
 * 12-byte nonce and a 16-byte tag.
 *
 * <p>The provider API takes the tag appended to the ciphertext; this class
 * splits and joins it at the boundary so it satisfies the SMB-native
 * {@link AeadCipher} contract.
 */
public final class AesGcm implements AeadCipher {

    private static final int TAG_LENGTH = 16;
    /**
     * SMB's 12-byte nonce is also GCM's standard IV size.
     */
    private static final int NONCE_LENGTH = 12;

    private final int keyLength;

    public AesGcm(int keyLength) {
        if (keyLength != 16 && keyLength != 24 && keyLength != 32) {
            throw new IllegalArgumentException("AES key length must be 16, 24 or 32: " + keyLength);
        }
        this.keyLength = keyLength;
    }

    @Override public int keyLength()   { return keyLength; }
    @Override public int nonceLength() { return NONCE_LENGTH; }
    @Override public String name()     { return "AES-" + (keyLength * 8) + "-GCM"; }

    @Override
    public byte[] encrypt(byte[] key, byte[] nonce, byte[] aad, byte[] plaintext,
                          int off, int len, byte[] tagOut)
            throws GeneralSecurityException {
        // Arguments are checked before init, so bad input fails before the approved-mode refusal.
        checkArgs(key, nonce, plaintext, off, len);
        if (tagOut == null || tagOut.length < TAG_LENGTH) {
            throw new IllegalArgumentException("tagOut must hold " + TAG_LENGTH + " bytes");
        }
        Cipher c = init(Cipher.ENCRYPT_MODE, key, nonce, aad);
        // Provider output is len + 16 bytes: ciphertext, then the tag.
        byte[] combined = c.doFinal(plaintext, off, len);
        // Provider output is ciphertext || tag; split them.
        System.arraycopy(combined, len, tagOut, 0, TAG_LENGTH);
        return Arrays.copyOf(combined, len);
    }

    @Override
    public byte[] decrypt(byte[] key, byte[] nonce, byte[] aad, byte[] ciphertext,
                          int off, int len, byte[] tag)
            throws GeneralSecurityException {
        checkArgs(key, nonce, ciphertext, off, len);
        // Only the first 16 bytes of tag are used, so a longer array is accepted.
        if (tag == null || tag.length < TAG_LENGTH) {
            throw new IllegalArgumentException("tag must hold " + TAG_LENGTH + " bytes");
        }
        // Reassemble ciphertext || tag for the provider, which verifies the tag
        // and throws AEADBadTagException on forgery.
        byte[] combined = new byte[len + TAG_LENGTH];
        System.arraycopy(ciphertext, off, combined, 0, len);
        System.arraycopy(tag, 0, combined, len, TAG_LENGTH);
        return init(Cipher.DECRYPT_MODE, key, nonce, aad).doFinal(combined);
    }

    private Cipher init(int mode, byte[] key, byte[] nonce, byte[] aad)
            throws GeneralSecurityException {
        // AES-GCM with SMB's counter nonce is refused in approved mode.
        if (ApprovedMode.on()) {
            // refused() returns the exception; it must be thrown here.
            throw ApprovedMode.refused("AES-GCM with SMB's counter nonce");
        }
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(mode, new SecretKeySpec(key, "AES"),
                new GCMParameterSpec(TAG_LENGTH * 8, nonce));
        // Null and empty aad both mean no associated data.
        if (aad != null && aad.length > 0) {
            c.updateAAD(aad);
        }
        return c;
    }

    /**
     * Unlike CCM, no payload length limit is applied here.
     */
    private void checkArgs(byte[] key, byte[] nonce, byte[] data, int off, int len) {
        if (key == null || key.length != keyLength) {
            throw new IllegalArgumentException("key must be " + keyLength + " bytes");
        }
        if (nonce == null || nonce.length != NONCE_LENGTH) {
            throw new IllegalArgumentException("nonce must be " + NONCE_LENGTH + " bytes");
        }
        if (off < 0 || len < 0 || off + len > data.length) {
            throw new IndexOutOfBoundsException("off=" + off + " len=" + len + " cap=" + data.length);
        }
    }
}
