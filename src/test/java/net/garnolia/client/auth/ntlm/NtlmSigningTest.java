package net.garnolia.client.auth.ntlm;

import static net.garnolia.client.auth.ntlm.NtlmV2Test.FLAGS;
import static net.garnolia.client.auth.ntlm.NtlmV2Test.HEX;
import static net.garnolia.client.auth.ntlm.NtlmV2Test.RANDOM_KEY;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

/** NTLM signatures against MS-NLMP 4.2.4.4, and the direction and sequence rules. */
class NtlmSigningTest {

    static final byte[] PLAINTEXT = "Plaintext".getBytes(StandardCharsets.UTF_16LE);

    @Test
    void mechListMicMatchesTheSpecificationExample() throws Exception {
        // 4.2.4.4 seals "Plaintext" and then the checksum with one RC4 stream of the client's sealing key.
        Cipher rc4 = Cipher.getInstance("ARCFOUR");
        rc4.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(HEX.parseHex("59f600973cc4960a25480a7c196e4c58"), "ARCFOUR"));
        byte[] stream = rc4.update(new byte[PLAINTEXT.length + 8]);
        byte[] sealed = new byte[PLAINTEXT.length];
        for (int i = 0; i < sealed.length; i++) {
            sealed[i] = (byte) (PLAINTEXT[i] ^ stream[i]);
        }
        assertArrayEquals(HEX.parseHex("54e50165bf1936dc996020c1811b0f06fb5f"), sealed);
        // A MIC starts a fresh stream, so its checksum is the same HMAC under the first 8 key bytes.
        byte[] checksum = HEX.parseHex("7fb38ec5c55d4976");
        byte[] expected = new byte[16];
        expected[0] = 1;
        for (int i = 0; i < 8; i++) {
            expected[4 + i] = (byte) (checksum[i] ^ stream[PLAINTEXT.length + i] ^ stream[i]);
        }
        assertArrayEquals(expected, NtlmSigning.mechListMic(FLAGS, RANDOM_KEY, PLAINTEXT));
    }

    @Test
    void eachSideVerifiesThePeersSignaturesInSequence() {
        NtlmSigning server = new NtlmSigning(FLAGS, RANDOM_KEY, true);
        NtlmSigning client = new NtlmSigning(FLAGS, RANDOM_KEY, false);
        byte[] first = server.sign(PLAINTEXT, 0, PLAINTEXT.length);
        byte[] second = server.sign(PLAINTEXT, 0, PLAINTEXT.length);
        assertFalse(Arrays.equals(first, second));
        assertTrue(client.verify(PLAINTEXT, 0, PLAINTEXT.length, first));
        assertTrue(client.verify(PLAINTEXT, 0, PLAINTEXT.length, second));

        // The client's own signature is not one the client accepts from the server.
        NtlmSigning fresh = new NtlmSigning(FLAGS, RANDOM_KEY, false);
        assertFalse(fresh.verify(PLAINTEXT, 0, PLAINTEXT.length, NtlmSigning.mechListMic(FLAGS, RANDOM_KEY, PLAINTEXT)));

        byte[] tampered = PLAINTEXT.clone();
        tampered[0] ^= 1;
        NtlmSigning other = new NtlmSigning(FLAGS, RANDOM_KEY, false);
        assertFalse(other.verify(tampered, 0, tampered.length, first));
    }
}
