/*
 * Runs the smb3 tool with --smb1 against a live server, in a JVM of its own with the password in
 * the environment. It checks each result through the share's directory on this machine and against
 * the same command over SMB2. The signing test instead builds an Smb1Connection over a Spy
 * transport that records outgoing PDUs and can corrupt incoming ones.
 */
package net.garnolia.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.garnolia.client.tool.Smb3Run;
import net.garnolia.client.transport.SmbTransport;
import net.garnolia.client.transport.Transport;

/** smb3 --smb1 against the test server named by SMB_HOST, SMB_SHARE and the rest of its settings. */
class Smb1ServerTest {

    private static final String HOST = System.getenv("SMB_HOST");
    private static final String SHARE = System.getenv("SMB_SHARE");
    /**
     * With SMB_DOMAIN or SMB_USER unset, concatenation puts the text null in its place.
     */
    private static final String USER = System.getenv("SMB_DOMAIN") + "/" + System.getenv("SMB_USER");
    private static final String PASSWORD = System.getenv("SMB_PASSWORD_ALICE");

    @BeforeAll
    static void server() {
        // In @BeforeAll the assumption skips every test of the class when no server is named.
        assumeTrue(HOST != null, "SMB_HOST names no test server");
    }

    @Test
    void everyCommandWorksAndAgreesWithSmb2() throws Exception {
        // A fresh directory per run, so runs on one share do not collide.
        String dir = "smb1-" + System.nanoTime();
        String unc = "\\\\" + HOST + "\\" + SHARE + "\\" + dir;
        // SMB_SHARE_DIR must give this machine a view of the share, so each command's effect is
        // checked on the server's files directly.
        Path local = Path.of(System.getenv("SMB_SHARE_DIR"), dir);
        byte[] content = new byte[200_000];
        new Random(1).nextBytes(content);
        Path upload = Files.createTempFile("smb1", ".bin");
        Path download = Files.createTempFile("smb1", ".bin");
        Files.write(upload, content);
        try {
            // One mkdir of a\b must also create a.
            smb3("mkdir", unc + "\\a\\b", "--smb1");
            assertTrue(Files.isDirectory(local.resolve("a/b")));
            smb3("put", upload.toString(), unc + "\\a\\f.bin", "--smb1");
            assertArrayEquals(content, Files.readAllBytes(local.resolve("a/f.bin")));
            smb3("get", unc + "\\a\\f.bin", download.toString(), "--smb1");
            assertArrayEquals(content, Files.readAllBytes(download));
            assertArrayEquals(content, smb3("get", unc + "\\a\\f.bin", "-", "--smb1").stdout());

            String[][] same = {{"ls", unc + "\\a"}, {"ls", unc + "\\a", "-l"}, {"stat", unc + "\\a\\f.bin"},
                {"shares", "\\\\" + HOST}};
            // Output over SMB1 must equal output over SMB2; the command text labels a failure.
            for (String[] command : same) {
                String[] smb1 = Stream.concat(Stream.of(command), Stream.of("--smb1")).toArray(String[]::new);
                assertEquals(smb3(command).out(), smb3(smb1).out(), String.join(" ", command));
            }
            String info = smb3("info", unc, "--smb1").out();
            assertTrue(info.contains("dialect        SMB 1\n"), info);
            assertTrue(info.contains("encryption     not supported\n"), info);

            // The file is moved into b and then removed, so b is empty when it is removed.
            smb3("mv", unc + "\\a\\f.bin", unc + "\\a\\b\\g.bin", "--smb1");
            assertTrue(Files.exists(local.resolve("a/b/g.bin")));
            smb3("rm", unc + "\\a\\b\\g.bin", "--smb1");
            smb3("rm", unc + "\\a\\b", "--smb1");
            assertFalse(Files.exists(local.resolve("a/b")));
        } finally {
            Files.delete(upload);
            Files.delete(download);
            if (Files.exists(local)) {
                try (Stream<Path> all = Files.walk(local)) {
                    for (Path p : all.sorted(Comparator.reverseOrder()).toList()) {
                        Files.delete(p);
                    }
                }
            }
        }
    }

    @Test
    void theSessionIsSignedAndItsRepliesVerified() throws Exception {
        SmbConfig config = SmbConfig.defaults().smb1(true);
        List<byte[]> sent = Collections.synchronizedList(new ArrayList<>());
        boolean[] tamper = {false};
        // Built directly rather than through the tool so the sent PDUs and serverSigningRequired
        // can be inspected.
        Smb1Connection c = new Smb1Connection(HOST, config, new Spy(new Transport(HOST, 445, config), sent, tamper))
                .start();
        try (SmbSession session = c.authenticate(SmbCredentials.of(USER, PASSWORD.toCharArray()));
                SmbDiskShare share = session.openShare(SHARE)) {
            assertTrue(c.serverSigningRequired());
            share.list("");
            // Every request other than commands 0x72 and 0x73 must have the 0x4 bit of the flags2
            // byte at offset 10 set.
            assertTrue(sent.stream().filter(p -> p[4] != 0x72 && p[4] != 0x73).allMatch(p -> (p[10] & 0x4) != 0));
            // Flipping the last byte of each reply breaks its signature, so the listing must fail.
            tamper[0] = true;
            assertThrows(SmbProtocolException.class, () -> share.list(""));
            // Reset before the try block ends, so closing the share and session gets intact
            // replies.
            tamper[0] = false;
        }
    }

    @Test
    void aMissingFileReportsItsStatusName() throws Exception {
        Smb3Run r = run("get", "\\\\" + HOST + "\\" + SHARE + "\\no-such-file", "-", "--smb1");
        // Exit code 1 and only the NT status name on standard error.
        assertEquals(1, r.code());
        assertEquals("STATUS_OBJECT_NAME_NOT_FOUND", r.err().strip());
    }

    /** Runs smb3 as alice and checks that it succeeds. */
    private static Smb3Run smb3(String... args) throws Exception {
        Smb3Run r = run(args);
        assertEquals(0, r.code(), String.join(" ", args) + ": " + r.err());
        return r;
    }

    /** Runs smb3 as alice in a JVM of its own, as a user does. */
    private static Smb3Run run(String... args) throws Exception {
        // -u domain/user goes first; the password reaches the tool through SMB3_PASSWORD, not its
        // arguments.
        List<String> all = new ArrayList<>(List.of("-u", USER));
        all.addAll(List.of(args));
        return Smb3Run.of(List.of(), Map.of("SMB3_PASSWORD", PASSWORD), all);
    }

    /** A transport that records what goes out and, when told, flips the last byte of what comes in. */
    private record Spy(Transport real, List<byte[]> sent, boolean[] tamper) implements SmbTransport {
        @Override
        public void connect(Listener listener) throws IOException {
            real.connect(new Listener() {
                @Override
                public void onPacket(byte[] pdu) {
                    if (tamper[0]) {
                        pdu[pdu.length - 1] ^= 1;
                    }
                    listener.onPacket(pdu);
                }

                @Override
                public void onDisconnect(Throwable causeOrNull) {
                    listener.onDisconnect(causeOrNull);
                }
            });
        }

        @Override
        public void send(byte[] pdu) throws IOException {
            // A copy is kept, so later reuse of the buffer does not change what the test inspects.
            sent.add(pdu.clone());
            real.send(pdu);
        }

        @Override
        public void send(byte[] pdu, int offset, int length) {
            // The ranged send throws, so the test fails if the connection uses it.
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean isConnected() {
            return real.isConnected();
        }

        @Override
        public String host() {
            return real.host();
        }

        @Override
        public int port() {
            return real.port();
        }

        @Override
        public void close() {
            real.close();
        }
    }
}
