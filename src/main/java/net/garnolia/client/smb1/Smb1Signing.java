package net.garnolia.client.smb1;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * SMB1 message signing.
 *
 * <p>The signature is bytes 14..21 of the 32-byte header:
 *
 * <pre>
 *   signature = MD5(key ‖ message[0..len)) [0..7]
 * </pre>
 *
 * <p>While the digest is computed the eight signature bytes hold the
 * little-endian sequence number (low 32 bits) followed by four zero bytes.
 */
public final class Smb1Signing
{
    private Smb1Signing()
    {
    }

    /**
     * Sign a message in place; sets the signatures bit of {@code Flags2} first
     * (it is part of the signed header) then writes the signature field.
     *
     * @param msg    the complete PDU (32 byte header + everything after it)
     * @param len    the number of bytes of {@code msg} to sign
     * @param macKey the signing key
     * @param seq    this message's sequence number
     */
    public static void sign(byte[] msg, int len, byte[] macKey, long seq)
    {
        // Flags2 lies inside the digested bytes, so the signing bit must be set before the MAC;
        // setting it afterwards would invalidate the signature.
        int flags2 = (msg[10] & 0xFF)
            | ((msg[10 + 1] & 0xFF) << 8);
        flags2 |= 0x0004;
        msg[10] = (byte) flags2;
        msg[10 + 1] = (byte) (flags2 >>> 8);

        byte[] sig = mac(msg, len, macKey, seq);
        // Only the first 8 of MD5's 16 bytes are kept.
        System.arraycopy(sig, 0, msg, 14, 8);
    }

    /**
     * Verify a received message's signature. The message is left as it was
     * received.
     *
     * @return whether the received signature is the one this key and sequence
     *         number produce; {@code false} for a message shorter than the header
     */
    public static boolean verify(byte[] msg, int len, byte[] macKey, long seq)
    {
        // Shorter than 32 bytes, there is no complete signature field to compare.
        if (len < 32)
        {
            return false;
        }
        // Saved first, because mac overwrites the field with the sequence number.
        byte[] got = new byte[8];
        System.arraycopy(msg, 14, got, 0, 8);
        byte[] want;
        try
        {
            want = mac(msg, len, macKey, seq);
        }
        finally
        {
            // In finally so the received signature is restored even when the digest throws.
            System.arraycopy(got, 0, msg, 14, 8);
        }
        // isEqual compares the whole arrays without stopping at the first mismatch.
        return MessageDigest.isEqual(got, Arrays.copyOf(want, 8));
    }

    /**
     * {@code MD5(macKey ‖ msg[0..len))} with the signature field carrying
     * {@code seq} for the duration of the digest. The signature field is left
     * holding that value; both callers overwrite it afterwards.
     */
    static byte[] mac(byte[] msg, int len, byte[] macKey, long seq)
    {
        int at = 14;
        // Low 32 bits only: seq 0x100000002 is written as 02 00 00 00 followed by four zeros.
        msg[at] = (byte) seq;
        msg[at + 1] = (byte) (seq >>> 8);
        msg[at + 2] = (byte) (seq >>> 16);
        msg[at + 3] = (byte) (seq >>> 24);
        msg[at + 4] = 0;
        msg[at + 5] = 0;
        msg[at + 6] = 0;
        msg[at + 7] = 0;
        try
        {
            // A fresh instance per call, since a MessageDigest keeps state between updates and
            // none is shared here.
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(macKey);
            md5.update(msg, 0, len);
            return md5.digest();
        }
        catch (NoSuchAlgorithmException e)
        {
            // MD5 is mandatory on every JCA implementation. Not expected.
            throw new IllegalStateException("MD5 is a mandatory JCA algorithm and is missing", e);
        }
    }
}
