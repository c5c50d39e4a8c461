/*
 * Checks SMB 3 encryption two ways. The live tests skip through host() when SMB_HOST is unset.
 * They reach a share over port 139 and, for 3.0 and 3.0.2 each offered alone, write, read back and
 * delete a file on an encrypting share, checking it through the share's directory on this machine.
 * The vector tests need no server: Smb2Session.sealing and signingKey derive keys from a fixed
 * session key, and Smb2Channel.seal must build a given message byte for byte. Smb2Channel.open
 * must return a given plaintext, or throw AEADBadTagException when one byte changes.
 */
package net.garnolia.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HexFormat;
import java.util.List;

import javax.crypto.AEADBadTagException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import net.garnolia.client.crypto.AesCcm;
import net.garnolia.client.crypto.AesGcm;
import net.garnolia.client.crypto.Kdf;
import net.garnolia.client.smb2.Smb2Dialect;

/**
 * SMB 3 encryption, the validation of 3.0 negotiations and NetBIOS on port 139 against the test
 * server; the keys and the TRANSFORM_HEADER against the vectors Microsoft published with MS-SMB2
 * ("Encryption in SMB 3.0: A protocol perspective", "SMB 3.1.1 Encryption in Windows 10").
 */
class Smb2EncryptionTest {

    /** The 3.1.1 AES-128-GCM vector's session key and final preauthentication hash. */
    private static final byte[] KEY_311 = hex("419FDDF34C1E001909D362AE7FB6AF79");
    private static final byte[] HASH_311 = hex("""
            B23F3CBFD69487D9832B79B1594A367CDD950909B774C3A4C412B4FCEA9EDDDBA7DB256BA2EA30E9
            77F11F9B113247578E0E915C6D2A513B8F2FCA5707DC8770""");
    /** The WRITE responses of the 3.0 AES-128-CCM and the 3.1.1 AES-128-GCM vector. */
    private static final byte[] CCM_30_RESPONSE = hex("""
            FD534D42A6015530A18F6D9AFFE22AFAE8E66484860000000000000011000014
            00E4080050000000000001001100001400E40800DBF46435C5F14169293CE079
            E344479BF670227E49873F458672C3098DAC467DD5809F369D67409166515787
            1483E01F7BECD02064EAC3E235F913668BBC2F097980D4B378F1993EFF6E60D1
            77309E5B""");
    private static final byte[] GCM_311_RESPONSE = hex("""
            FD534D42ACBE1CB7ED343ADF1725EF144D90D4B0E06831DD2E8EB7B4000000000000000050000000
            00000100250000000010000026BBBF949983A6C1C796559D0F2C510CB651D1F7B6AC8DED32A2A0B8
            F2D793A815C6F6B848D69767A215841A42D400AE6DDB5F0B44173A014973321FDD7950DA6179159B
            82E03C9E18A050FF0EA1C967""");

    /**
     * Strips all whitespace, so the text blocks can wrap the hex.
     */
    private static byte[] hex(String s) {
        return HexFormat.of().parseHex(s.replaceAll("\\s", ""));
    }

    /** The WRITE request of both 3.1.1 vectors, of session {@code sessionId}, file id {@code fid}. */
    private static byte[] write311(int sessionId, int fid) {
        // Both values are printed as two hex digits into fixed places; one above 0xFF prints more
        // digits and shifts every later byte.
        return hex(String.format("""
                FE534D4240000100000000000900010008000000000000000500000000000000FFFE000001000000
                %02X000000001000000000000000000000000000000000000031007000170000000000000000000000
                %02X00000004000000010000000400000000000000000000007000000000000000536D623320656E63
                72797074696F6E2074657374696E67""", sessionId, fid));
    }

    private static String host() {
        String host = System.getenv("SMB_HOST");
        // Called inside each live test, so only that test is skipped and the vector tests still
        // run.
        assumeTrue(host != null, "SMB_HOST names the test server");
        return host;
    }

    private static SmbCredentials alice() {
        return SmbCredentials.of(System.getenv("SMB_DOMAIN") + "/" + System.getenv("SMB_USER"),
                System.getenv("SMB_PASSWORD_ALICE").toCharArray());
    }

    @Test
    void reachesAShareOverNetbiosOnPort139() throws IOException {
        try (SmbClient client = new SmbClient(SmbConfig.defaults().port(139));
                SmbDiskShare share = client.openShare(host(), System.getenv("SMB_SHARE"), alice())) {
            // The connection reports the configured port 139, not 445.
            assertEquals(139, share.session().connection().port());
            // The empty path is the share root, whose name is empty.
            assertEquals("", share.stat("").name());
        }
    }

    @ParameterizedTest
    @EnumSource(names = {"SMB_3_0", "SMB_3_0_2"})
    void smb30ValidatesItsNegotiationAndEncryptsWithCcm(Smb2Dialect dialect) throws IOException {
        byte[] content = ("sealed under " + dialect).getBytes(StandardCharsets.UTF_8);
        // A fresh name per run.
        String name = "v" + Long.toHexString(System.nanoTime()) + ".txt";
        // Offering only this dialect lets the assertion below check that the server agreed to it.
        try (Smb2Connection c = Smb2Connection.open(host(), SmbConfig.defaults(), List.of(dialect));
                SmbSession session = c.authenticate(alice());
                SmbDiskShare share = session.openShare(System.getenv("SMB_SECRET_SHARE"))) {
            assertEquals(dialect, c.dialect());
            // Encryption must be available on the server and on for this share.
            assertTrue(c.serverSupportsEncryption() && share.isEncrypted());
            share.upload(name, new ByteArrayInputStream(content));
            // Read straight from the share's directory on this machine, through SMB_SECRET_DIR.
            assertArrayEquals(content, Files.readAllBytes(Path.of(System.getenv("SMB_SECRET_DIR"), name)));
            ByteArrayOutputStream back = new ByteArrayOutputStream();
            share.download(name, back);
            assertArrayEquals(content, back.toByteArray());
            share.delete(name);
        }
    }

    @Test
    void smb311KeysSealAndOpenTheGcmVector() throws Exception {
        // For 3.1.1 with 16-byte keys the session key and the full session key are the same value,
        // and both derivations take the preauthentication hash.
        Smb2Channel.Sealing s = Smb2Session.sealing(Smb2Dialect.SMB_3_1_1, new AesGcm(16), KEY_311, KEY_311, HASH_311);
        assertArrayEquals(hex("8765949DFEAEE105CE9118B45BE988F0"),
                Smb2Session.signingKey(Smb2Dialect.SMB_3_1_1, KEY_311, HASH_311));
        // The encryption key seals what the client sends and the decryption key opens what it
        // receives.
        assertArrayEquals(hex("A2F5E80E5D59103034F32E52F698E5EC"), s.encryptionKey());
        assertArrayEquals(hex("748C50868C90F302962A5C35F5F9A8BF"), s.decryptionKey());

        // seal takes a 12-byte nonce, a session id whose low byte matches the 0x25 inside the
        // request, and the request; its output must equal the vector.
        assertArrayEquals(hex("""
                FD534D42BD73D97D2BC9001BCAFAC0FDFF5FEEBCC7D6822D269CAF48904C664C0000000087000000
                0000010025000000001000006ECDD2A7AFC7B47763057A041B8FD4DAFFE990B70C9E09D36C084E02
                D14EF247F8BDE38ACF6256F8B1D3B56F77FBDEB312FEA5E92CBCC1ED8FB2EBBFAA75E49A4A394BB4
                4576545567C24D4C014D47C9FBDFDAFD2C4F9B72F8D256452620A299F48E29E53D6B61D1C13A19E9
                1AF013F00D17E3ABC2FC3D36C8C1B6B93973253852DBD442E46EE8"""),
                Smb2Channel.seal(s, hex("C7D6822D269CAF48904C664C"), 0x100000000025L, write311(0x25, 6)));
        // Opening the vector's response yields its plaintext SMB2 message.
        assertArrayEquals(hex("""
                FE534D4240000100000000000900010001000000000000000500000000000000FFFE000001000000
                25000000001000000000000000000000000000000000000011000000170000000000000000000000"""),
                Smb2Channel.open(s, GCM_311_RESPONSE));
    }

    @Test
    void smb311SealsTheCcmVector() throws Exception {
        // Given only an encryption key, with the decryption slot null, seal still works.
        Smb2Channel.Sealing s = new Smb2Channel.Sealing(new AesCcm(16), hex("DFAAA31AAE40A2485D47AC4DF09FDA1D"), null);
        // CCM takes an 11-byte nonce here where GCM took 12; the session id's low byte again
        // matches the request's, 0x21.
        assertArrayEquals(hex("""
                FD534D42E89551D666DAB8993488F5A97103116C9F6F1EAAD7E9F24AACD38F000000000087000000
                00000100210000000010000056A74778199A9D2B6E9C3A376FD88D27680694FED253A313BEB07381
                AE8689F973ACDB8D716E4477803BCE53A92E1B81FA3E965AD9AF2C89C08CE66A344664453B8FC881
                18EDC9814CF58E92AA465E6EFB09958A9FDAD96FBD55B36A710C30D5E7C64AD7B9449F9F17EDD024
                FE8BA79154F340A82740D1D5180C69B0A2DE6A4BA893BD55D3210E"""),
                Smb2Channel.seal(s, hex("9F6F1EAAD7E9F24AACD38F"), 0x100000000021L, write311(0x21, 5)));
    }

    /** The response's nonce field is not zero past the 11 bytes CCM takes: all 16 are authenticated. */
    @Test
    void smb30KeysOpenTheCcmVector() throws Exception {
        byte[] sessionKey = hex("B4546771B515F766A86735532DD6C4F0");
        // 3.0 derivations take no preauthentication hash, so null is passed.
        Smb2Channel.Sealing s = Smb2Session.sealing(Smb2Dialect.SMB_3_0, new AesCcm(16), sessionKey, sessionKey, null);
        assertArrayEquals(hex("F773CD23C18FD1E08EE510CADA7CF852"),
                Smb2Session.signingKey(Smb2Dialect.SMB_3_0, sessionKey, null));
        assertArrayEquals(hex("261B72350558F2E9DCF613070383EDBF"), s.encryptionKey());
        assertArrayEquals(hex("8FE2B57EC34D2DB5B1A9727F526BBDB5"), s.decryptionKey());
        assertArrayEquals(hex("""
                FE534D4240000100000000000900210009000000000000000400000000000000
                FFFE0000010000001100001400E4080000000000000000000000000000000000
                11000000170000000000000000000000"""), Smb2Channel.open(s, CCM_30_RESPONSE));
    }

    @Test
    void aChangedMessageDoesNotOpen() {
        // The decryption key derived in the 3.0 test; the GCM key below is the 3.1.1 one, and each
        // Sealing holds only the key open uses.
        byte[] key30 = hex("8FE2B57EC34D2DB5B1A9727F526BBDB5");
        byte[] ccm = CCM_30_RESPONSE.clone();
        ccm[33] ^= 1; // in the nonce field, past the 11 bytes of the nonce
        assertThrows(AEADBadTagException.class, () -> Smb2Channel.open(new Smb2Channel.Sealing(new AesCcm(16), null, key30), ccm));
        byte[] gcm = GCM_311_RESPONSE.clone();
        // Changing the last byte is caught by the tag check too.
        gcm[gcm.length - 1] ^= 1;
        assertThrows(AEADBadTagException.class, () -> Smb2Channel.open(
                new Smb2Channel.Sealing(new AesGcm(16), null, hex("748C50868C90F302962A5C35F5F9A8BF")), gcm));
    }

    @Test
    void aes256CiphersKeyFromTheFullSessionKeyWith32ByteKeys() {
        // 32 bytes whose first 16 are KEY_311.
        byte[] full = hex("419FDDF34C1E001909D362AE7FB6AF79000102030405060708090A0B0C0D0E0F");
        // KEY_311 goes in as the session key and the 32-byte value as the full session key.
        Smb2Channel.Sealing s = Smb2Session.sealing(Smb2Dialect.SMB_3_1_1, new AesCcm(32), KEY_311, full, HASH_311);
        // Each cipher key is the 32-byte KDF output of the full key with the preauthentication
        // hash, under the client-to-server label for encryption and the server-to-client one for
        // decryption.
        assertArrayEquals(Kdf.derive(full, Kdf.label("SMBC2SCipherKey"), HASH_311, 32), s.encryptionKey());
        assertArrayEquals(Kdf.derive(full, Kdf.label("SMBS2CCipherKey"), HASH_311, 32), s.decryptionKey());
    }
}
