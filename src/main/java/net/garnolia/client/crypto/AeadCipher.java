package net.garnolia.client.crypto;

import java.security.GeneralSecurityException;

/**
 * An AEAD cipher as SMB 3 uses it in the TRANSFORM_HEADER: the tag travels apart from the
 * ciphertext, in the header's Signature field.
 */
public interface AeadCipher {

    /** Key length in bytes. */
    int keyLength();

    /** Nonce length in bytes. */
    int nonceLength();

    /** The cipher's name, e.g. {@code AES-128-GCM}. */
    String name();

    /**
     * Encrypts {@code len} bytes of {@code plaintext} from {@code off}.
     *
     * @param tagOut receives the 16-byte tag
     * @return the ciphertext, as long as the plaintext
     */
    byte[] encrypt(byte[] key, byte[] nonce, byte[] aad, byte[] plaintext, int off, int len, byte[] tagOut)
            throws GeneralSecurityException;

    /**
     * Decrypts {@code len} bytes of {@code ciphertext} from {@code off} and checks {@code tag}.
     *
     * @return the plaintext
     * @throws GeneralSecurityException when the tag does not match
     */
    byte[] decrypt(byte[] key, byte[] nonce, byte[] aad, byte[] ciphertext, int off, int len, byte[] tag)
            throws GeneralSecurityException;
}
