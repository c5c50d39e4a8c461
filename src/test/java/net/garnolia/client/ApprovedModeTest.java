/*
 * Runs an encrypted session whose keys come from a key-derivation function the test installs. The
 * test starts a second JVM on this class's main, with the Kerberos configuration and the same
 * class path, and compares its whole output with one expected line. The child records the label of
 * each key it derives, writes a uniquely named file to the share, reads it back, and prints the
 * labels followed by whether the bytes matched.
 */
package net.garnolia.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.generators.KDFCounterBytesGenerator;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KDFCounterParameters;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.Test;

import net.garnolia.client.crypto.ApprovedMode;

/**
 * A session in approved mode, in a JVM of its own, since approved mode stays on once installed:
 * the host installs its provider and a counter KDF, then reads the share that requires encryption
 * under Kerberos (NTLM's MD5 is refused there).
 */
class ApprovedModeTest {

    @Test
    void theSessionKeysComeFromTheInstalledKdf() throws Exception {
        assumeTrue(System.getenv("KRB5_CONF") != null && System.getenv("SMB_KRB_HOST") != null,
                "KRB5_CONF and SMB_KRB_HOST name the test KDC and server");
        // Standard error is merged into the output, so any extra line the child prints, including
        // a stack trace, makes the string comparison fail and shows up in the assertion message.
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djava.security.krb5.conf=" + System.getenv("KRB5_CONF"),
                "-cp", System.getProperty("java.class.path"), ApprovedModeTest.class.getName())
                .redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor(), out);
        assertEquals("SMBSigningKey SMBC2SCipherKey SMBS2CCipherKey written and read", out.strip());
    }

    /** The host: prints the labels its KDF derived keys for, once the encrypted share round-trips a file. */
    public static void main(String[] args) throws Exception {
        Security.addProvider(new BouncyCastleProvider());
        List<String> labels = new ArrayList<>();
        ApprovedMode.install((key, label, context, outBytes) -> {
            // Each label arrives with a trailing zero byte, which is cut off before the label is
            // recorded as text.
            labels.add(new String(label, 0, label.length - 1, StandardCharsets.US_ASCII));
            ByteArrayOutputStream fixed = new ByteArrayOutputStream();
            fixed.write(label);
            fixed.write(0);
            fixed.write(context);
            // The fixed input is label, a zero separator, context, and the output length in bits
            // as a 32-bit big-endian number. For 16 output bytes that is 128 bits, written as 0,
            // 0, 16 >> 5 = 0 and (byte) (16 << 3) = 0x80. This encoding holds only while outBytes
            // stays below 8192.
            fixed.write(new byte[] {0, 0, (byte) (outBytes >> 5), (byte) (outBytes << 3)});
            KDFCounterBytesGenerator kdf = new KDFCounterBytesGenerator(new HMac(new SHA256Digest()));
            // With a null prefix, the 32-bit counter comes before the fixed input in each
            // HMAC-SHA256 block.
            kdf.init(new KDFCounterParameters(key, null, fixed.toByteArray(), 32));
            byte[] out = new byte[outBytes];
            kdf.generateBytes(out, 0, outBytes);
            return out;
        });
        SmbCredentials alice = SmbCredentials.kerberos(System.getenv("SMB_USER") + "@" + System.getenv("KRB5_REALM"),
                System.getenv("SMB_PASSWORD_ALICE").toCharArray());
        // The name is unique per run, and the file is deleted after it is read back.
        String name = "approved-" + Long.toHexString(System.nanoTime());
        byte[] content = name.getBytes(StandardCharsets.UTF_8);
        try (SmbClient client = new SmbClient(SmbConfig.defaults());
                SmbDiskShare share = client.openShare(System.getenv("SMB_KRB_HOST"), System.getenv("SMB_SECRET_SHARE"), alice)) {
            share.upload(name, new ByteArrayInputStream(content));
            ByteArrayOutputStream back = new ByteArrayOutputStream();
            share.download(name, back);
            share.delete(name);
            System.out.println(String.join(" ", labels) + (Arrays.equals(content, back.toByteArray())
                    ? " written and read" : " read back wrong"));
        }
    }
}
