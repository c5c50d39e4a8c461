/*
 * Drives a Spnego wrapper around an NTLM authenticator through a session setup with hand-built
 * server tokens. Each case calls nextToken in order on one instance. The first call yields the
 * client's opening token, and the server's challenge answer yields the AUTHENTICATE plus a MIC
 * over the mechanism list. The server's final token must carry a MIC the client verifies, and cut,
 * malformed or rejecting tokens must raise SmbAuthException.
 */
package net.garnolia.client.auth;

import static net.garnolia.client.auth.ntlm.NtlmV2Test.FLAGS;
import static net.garnolia.client.auth.ntlm.NtlmV2Test.HEX;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import net.garnolia.client.SmbAuthException;
import net.garnolia.client.SmbConfig;
import net.garnolia.client.SmbCredentials;
import net.garnolia.client.auth.ntlm.NtlmFlags;
import net.garnolia.client.auth.ntlm.NtlmSigning;
import net.garnolia.client.auth.ntlm.NtlmV2Test;

/** SPNEGO around NTLM through the three legs of a session setup, as a server answers them. */
class SpnegoTest {

    /**
     * 28 hex characters, so the mechanism list is 14 bytes long.
     */
    static final String MECH_TYPES = "300c060a2b06010401823702020a";

    static Spnego spnego() {
        return new Spnego(new NtlmAuthenticator(SmbConfig.defaults(),
                SmbCredentials.of("Domain\\User", "Password".toCharArray()), "server"));
    }

    /** The server's answer to the NegTokenInit: accept-incomplete, NTLMSSP, its CHALLENGE. */
    static byte[] challengeResp() {
        String challenge = HEX.formatHex(NtlmV2Test.challenge(FLAGS, HEX.parseHex("070008000011223344556677")));
        String token = "04" + len(challenge) + challenge;
        String seq = "a0030a0101" + "a10c060a2b06010401823702020a" + "a2" + len(token) + token;
        // Each layer's length is computed from the complete layer inside it, tag and length
        // included, so the nesting stays consistent when the CHALLENGE changes size.
        return HEX.parseHex("a1" + len("30" + len(seq) + seq) + "30" + len(seq) + seq);
    }

    /** The DER length of the hex {@code content}. */
    static String len(String content) {
        int n = content.length() / 2;
        // Short form below 128 bytes, else one or two length bytes after 81 or 82: 100 bytes gives
        // "64", 200 gives "81c8", 300 gives "82012c".
        return n < 0x80 ? String.format("%02x", n) : n < 0x100 ? String.format("81%02x", n) : String.format("82%04x", n);
    }

    static byte[] completed(byte[] mic) {
        // The 16-byte MIC comes last, after the header bytes a3120410, which the client's token
        // also puts before its MIC.
        return HEX.parseHex("a11b3019a0030a0100a3120410" + HEX.formatHex(mic));
    }

    @Test
    void ntlmTravelsInSpnegoAndTheMechListIsProtectedBothWays() throws Exception {
        Spnego s = spnego();
        String init = HEX.formatHex(s.nextToken(HEX.parseHex("6026")));
        assertTrue(init.startsWith("60"), init);
        assertTrue(init.contains("06062b0601050502a0"), init);
        assertTrue(init.contains("a00e" + MECH_TYPES + "a2"), init);
        assertEquals(1, NtlmFlags.messageType(HEX.parseHex(init.substring(init.indexOf("4e544c4d5353500001")))));

        byte[] resp = s.nextToken(challengeResp());
        String hex = HEX.formatHex(resp);
        assertTrue(hex.startsWith("a182"), hex);
        int auth = hex.indexOf("4e544c4d5353500003");
        // The AUTHENTICATE runs from its signature up to the header of the trailing MIC.
        byte[] authenticate = HEX.parseHex(hex.substring(auth, hex.lastIndexOf("a3120410")));
        assertEquals(3, NtlmFlags.messageType(authenticate));
        // The MIC depends on the NegotiateFlags, which sit at offset 60 of the AUTHENTICATE.
        int flags = ByteBuffer.wrap(authenticate).order(ByteOrder.LITTLE_ENDIAN).getInt(60);
        byte[] mic = Arrays.copyOfRange(resp, resp.length - 16, resp.length);
        assertArrayEquals(NtlmSigning.mechListMic(flags, s.sessionKey(), HEX.parseHex(MECH_TYPES)), mic);
        assertTrue(s.isComplete());

        // Signs only the first 7 of the 14 mechanism-list bytes, which the client must refuse.
        byte[] serverMic = new NtlmSigning(flags, s.sessionKey(), true).sign(HEX.parseHex(MECH_TYPES), 0, 7);
        assertThrows(SmbAuthException.class, () -> s.nextToken(completed(serverMic)));
        // A new signer covering all 14 bytes, whose sequence state is not advanced by the
        // signature above.
        byte[] good = new NtlmSigning(flags, s.sessionKey(), true).sign(HEX.parseHex(MECH_TYPES), 0, 14);
        // null means the client has nothing more to send.
        assertNull(s.nextToken(completed(good)));
    }

    @Test
    void rejectionsAndMalformedTokensFailTheSetup() throws Exception {
        Spnego rejected = spnego();
        // The first call takes no server token; it produces the opening token and moves the
        // exchange on.
        rejected.nextToken(null);
        SmbAuthException e = assertThrows(SmbAuthException.class,
                () -> rejected.nextToken(HEX.parseHex("a1073005a0030a0102")));
        assertTrue(e.getMessage().contains("rejected"), e.getMessage());

        Spnego truncated = spnego();
        truncated.nextToken(null);
        byte[] resp = challengeResp();
        assertThrows(SmbAuthException.class, () -> truncated.nextToken(Arrays.copyOf(resp, resp.length - 1)));
        // After failing on the cut token, the same instance also refuses this shorter token.
        assertThrows(SmbAuthException.class, () -> truncated.nextToken(HEX.parseHex("a0030a0101")));
    }
}
