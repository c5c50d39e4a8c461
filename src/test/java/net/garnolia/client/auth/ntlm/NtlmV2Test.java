/*
 * Tests NTLMv2 response building with fixed inputs so every byte is predictable. challenge builds
 * a CHALLENGE message from a chosen flag set and extra AV pairs. answer decodes that message and
 * has NtlmV2 produce an AUTHENTICATE against a fixed NEGOTIATE, client challenge, time 0 and
 * random session key. field then reads payload fields out of the resulting token. SpnegoTest and
 * NtlmSigningTest reuse HEX, FLAGS and challenge.
 */
package net.garnolia.client.auth.ntlm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

import net.garnolia.client.smb2.Smb2DecodeException;

/** NTLMv2 against the example of MS-NLMP 4.2.4, and the rules of the AUTHENTICATE message. */
public class NtlmV2Test {

    public static final HexFormat HEX = HexFormat.of();
    /**
     * The client challenge and the 16-byte random session key are fixed, so the responses repeat
     * exactly.
     */
    static final byte[] CLIENT_CHALLENGE = HEX.parseHex("aaaaaaaaaaaaaaaa");
    static final byte[] RANDOM_KEY = HEX.parseHex("55555555555555555555555555555555");
    /** The CHALLENGE flags of MS-NLMP 4.2.4. */
    public static final int FLAGS = 0xe28a8233;

    /** MS-NLMP 4.2.4: user "User", domain "Domain", password "Password", time 0. */
    static NtlmV2.Parameters user() {
        return new NtlmV2.Parameters("Domain", "User", "Password".toCharArray());
    }

    /** A CHALLENGE from "Server" in "Domain" with challenge 0123456789abcdef and {@code extraPairs}. */
    public static byte[] challenge(int flags, byte[] extraPairs) {
        byte[] name = "Server".getBytes(StandardCharsets.UTF_16LE);
        // Target info holds the domain pair (id 2) and the server pair (id 1), each with a 12-byte
        // UTF-16LE value, then extraPairs as given and a 4-byte zero terminator; 64 bytes cover
        // the 36 fixed bytes.
        ByteBuffer info = ByteBuffer.allocate(64 + extraPairs.length).order(ByteOrder.LITTLE_ENDIAN);
        info.putShort((short) 2).putShort((short) 12).put("Domain".getBytes(StandardCharsets.UTF_16LE));
        info.putShort((short) 1).putShort((short) 12).put(name).put(extraPairs).putInt(0);
        // The 56-byte header is followed by the server name at offset 56 and the target info right
        // after it, at 68.
        ByteBuffer b = ByteBuffer.allocate(56 + name.length + info.position()).order(ByteOrder.LITTLE_ENDIAN);
        b.put("NTLMSSP\0".getBytes(StandardCharsets.US_ASCII)).putInt(2);
        // Each payload field is Len, MaxLen and a 4-byte offset; the flags land at offset 20.
        b.putShort((short) name.length).putShort((short) name.length).putInt(56).putInt(flags);
        b.put(HEX.parseHex("0123456789abcdef")).putLong(0);
        // TargetInfo's Len, MaxLen and Offset occupy offsets 40 to 47, which
        // malformedChallengesAreRejected corrupts.
        b.putShort((short) info.position()).putShort((short) info.position()).putInt(56 + name.length);
        b.put(HEX.parseHex("060070170000000f")).put(name).put(info.array(), 0, info.position());
        return b.array();
    }

    static NtlmV2.Result answer(int flags, byte[] extraPairs, NtlmV2.Parameters p) {
        // The negotiate flags are fixed at 0xE2888235; the flags in the result are tested against
        // these and the challenge's flags.
        return NtlmV2.authenticate(new NtlmNegotiateMessage(0xE2888235),
                NtlmChallengeMessage.decode(challenge(flags, extraPairs)), p, CLIENT_CHALLENGE, 0, RANDOM_KEY);
    }

    /** The payload field whose Len/MaxLen/Offset header sits at {@code at}. */
    static byte[] field(byte[] msg, int at) {
        ByteBuffer b = ByteBuffer.wrap(msg).order(ByteOrder.LITTLE_ENDIAN);
        int off = b.getInt(at + 4);
        // Len is read unsigned and MaxLen at at+2 is skipped. The offsets used below are 12 LM
        // response, 20 NT response, 28 domain, 36 user and 52 encrypted session key.
        return Arrays.copyOfRange(msg, off, off + (b.getShort(at) & 0xFFFF));
    }

    @Test
    void responsesAndKeyMatchTheSpecificationExample() {
        NtlmV2.Result r = answer(FLAGS, new byte[0], user());
        byte[] temp = HEX.parseHex("0101000000000000" + "0000000000000000" + "aaaaaaaaaaaaaaaa" + "00000000"
                + "02000c0044006f006d00610069006e00" + "01000c00530065007200760065007200" + "0000000000000000");
        // The first 16 bytes of the NT response are the proof; the rest must equal temp.
        byte[] nt = field(r.token, 20);
        assertArrayEquals(HEX.parseHex("68cd0ab851e51c96aabc927bebef6a1c"), Arrays.copyOf(nt, 16));
        assertArrayEquals(temp, Arrays.copyOfRange(nt, 16, nt.length));
        assertArrayEquals(HEX.parseHex("86c35097ac9cec102554764a57cccc19aaaaaaaaaaaaaaaa"), field(r.token, 12));
        assertArrayEquals(HEX.parseHex("c5dad2544fc9799094ce1ce90bc9d03e"), field(r.token, 52));
        assertArrayEquals(RANDOM_KEY, r.exportedSessionKey);
        assertArrayEquals("Domain".getBytes(StandardCharsets.UTF_16LE), field(r.token, 28));
        assertArrayEquals("User".getBytes(StandardCharsets.UTF_16LE), field(r.token, 36));
        // The AND of both sides' flags: 0xE2888235 & 0xE28A8233 = 0xE2888231.
        assertEquals(0xE2888231, r.message.flags);
        assertEquals(3, NtlmFlags.messageType(r.token));
    }

    @Test
    void micCoversTheThreeMessagesAndIsAnnouncedInTheBlob() throws Exception {
        NtlmV2.Parameters p = user();
        p.sendMic = true;
        p.servicePrincipalName = "cifs/server";
        byte[] timestamp = HEX.parseHex("07000800" + "0011223344556677");
        NtlmV2.Result r = answer(FLAGS, timestamp, p);

        // The MIC occupies bytes 72 to 87 of the AUTHENTICATE and is computed with that slot
        // zeroed, keyed by the exported session key.
        byte[] mic = Arrays.copyOfRange(r.token, 72, 88);
        byte[] zeroed = r.token.clone();
        Arrays.fill(zeroed, 72, 88, (byte) 0);
        Mac hmac = Mac.getInstance("HmacMD5");
        hmac.init(new SecretKeySpec(RANDOM_KEY, "HmacMD5"));
        hmac.update(new NtlmNegotiateMessage(0xE2888235).encode());
        hmac.update(challenge(FLAGS, timestamp));
        assertArrayEquals(hmac.doFinal(zeroed), mic);

        // Skips the 16-byte proof, which is 32 hex characters.
        String blob = HEX.formatHex(field(r.token, 20)).substring(32);
        // The server's time replaces the client's, and MsvAvFlags and MsvAvTargetName follow its pairs.
        assertTrue(blob.startsWith("01010000000000000011223344556677aaaaaaaaaaaaaaaa00000000"), blob);
        assertTrue(blob.contains("070008000011223344556677" + "0600040002000000" + "09001600"), blob);
        assertTrue(blob.endsWith("0000000000000000"), blob);
        // With a server timestamp the LM response is all zero.
        assertArrayEquals(new byte[24], field(r.token, 12));
    }

    @Test
    void anonymousSendsEmptyResponsesAndNoKey() {
        NtlmV2.Result r = answer(FLAGS, new byte[0], NtlmV2.Parameters.anonymous());
        // The anonymous LM response is one zero byte, not empty.
        assertArrayEquals(new byte[1], field(r.token, 12));
        assertEquals(0, field(r.token, 20).length);
        assertEquals(0, field(r.token, 52).length);
        // With no key the exported key is all zero, and KEY_EXCH is dropped even though the
        // challenge offered it.
        assertArrayEquals(new byte[16], r.exportedSessionKey);
        assertEquals(NtlmFlags.NEGOTIATE_ANONYMOUS, r.message.flags & NtlmFlags.NEGOTIATE_ANONYMOUS);
        assertEquals(0, r.message.flags & NtlmFlags.NEGOTIATE_KEY_EXCH);
    }

    @Test
    void withoutKeyExchangeTheSessionBaseKeyIsExported() throws Exception {
        // Clearing KEY_EXCH in the challenge means no random key is sent: field 52 is empty and
        // the exported key is the session base key instead of RANDOM_KEY.
        NtlmV2.Result r = answer(FLAGS & ~NtlmFlags.NEGOTIATE_KEY_EXCH, new byte[0], user());
        assertArrayEquals(HEX.parseHex("8de40ccadbc14a82f15cb0ad0de95ca3"), r.exportedSessionKey);
        assertEquals(0, field(r.token, 52).length);
    }

    @Test
    void malformedChallengesAreRejected() {
        byte[] good = challenge(FLAGS, new byte[0]);
        // Seven bytes are too short to hold the signature and type, so messageType reports -1.
        assertEquals(-1, NtlmFlags.messageType(Arrays.copyOf(good, 7)));
        byte[] shortInfo = good.clone();
        shortInfo[40] = 0x7f; // TargetInfoLen past the end
        assertThrows(Smb2DecodeException.class, () -> NtlmChallengeMessage.decode(shortInfo));
        byte[] badPair = good.clone();
        // Target info starts at 68, and the first pair's length follows its 2-byte id, at 70.
        badPair[56 + 12 + 2] = 0x7f; // the first AV pair's length past the end
        assertThrows(Smb2DecodeException.class, () -> NtlmChallengeMessage.decode(badPair));
        // A NEGOTIATE message is not a CHALLENGE and must fail to decode.
        assertThrows(Smb2DecodeException.class, () -> NtlmChallengeMessage.decode(new NtlmNegotiateMessage(1).encode()));
    }
}
