/*
 * Runs the smb3 tool, one process per command, against a test server's share that requires
 * encryption, and against its plain share for the dialect checks. Under encryption it checks that
 * put, ls, get and info all work, that --no-encrypt gets the server's refusal, and that
 * --min-dialect bounds the dialect negotiated. The setup makes one fresh folder on the server's
 * local disk and reaches it both through its UNC and through that local path, so each upload is
 * compared byte for byte on disk. Without SMB_HOST the whole class is skipped.
 */
package net.garnolia.client.tool;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.garnolia.client.smb2.Smb2Dialect;

/** smb3 on the test server's share that requires encryption, and its dialect floor. */
class SmbEncryptionTest {

    /**
     * Set once in folder(); the dialect test also uses it to build the plain share's UNC.
     */
    private static String host;
    /** The test's folder in the encrypted share, as a UNC, and its local path on the server. */
    private static String unc;
    private static Path local;

    @TempDir
    Path tmp;

    @BeforeAll
    static void folder() throws IOException {
        host = System.getenv("SMB_HOST");
        // The assumption aborts before any folder is made, so removeFolder finds local still null
        // and deletes nothing.
        assumeTrue(host != null, "SMB_HOST names the test server");
        // The hex of nanoTime gives each run its own folder name.
        String name = "enc-" + Long.toHexString(System.nanoTime());
        unc = "\\\\" + host + "\\" + System.getenv("SMB_SECRET_SHARE") + "\\" + name;
        local = Files.createDirectories(Path.of(System.getenv("SMB_SECRET_DIR"), name));
        // Every user gets read, write and search rights, so whichever account the file server
        // writes as can create files here.
        Files.setPosixFilePermissions(local, PosixFilePermissions.fromString("rwxrwxrwx"));
    }

    @AfterAll
    static void removeFolder() throws IOException {
        if (local != null) {
            try (Stream<Path> all = Files.walk(local)) {
                // Reverse order puts each path before its parent, so every directory is already
                // empty when it is deleted; File.delete returns false instead of throwing, so a
                // file it cannot remove is left in place.
                all.sorted((a, b) -> b.compareTo(a)).map(Path::toFile).forEach(File::delete);
            }
        }
    }

    /** smb3 with {@code args} as the test user, in a process of its own. */
    private static Smb3Run smb3(String... args) throws Exception {
        // Copied into an ArrayList because Arrays.asList is fixed-size; the credentials go after
        // the command's own arguments.
        List<String> all = new ArrayList<>(Arrays.asList(args));
        all.addAll(List.of("-u", System.getenv("SMB_DOMAIN") + "/" + System.getenv("SMB_USER"),
                "-p", System.getenv("SMB_PASSWORD_ALICE")));
        // No extra JVM options and no extra environment.
        return Smb3Run.of(List.of(), Map.of(), all);
    }

    @Test
    void putsListsAndGetsOnTheEncryptedShareAndInfoSaysSo() throws Exception {
        // 2 MiB plus 5 bytes, seeded with 5 so that every run sends the same bytes; the odd tail
        // checks that the end of the file is neither lost nor padded.
        byte[] content = new byte[2 * 1024 * 1024 + 5];
        new Random(5).nextBytes(content);
        Path source = Files.write(tmp.resolve("up.bin"), content);

        Smb3Run put = smb3("put", source.toString(), unc + "\\sealed.bin");
        assertEquals(0, put.code(), put.err());
        // Checked on the server's disk, not through the tool.
        assertArrayEquals(content, Files.readAllBytes(local.resolve("sealed.bin")));

        Smb3Run ls = smb3("ls", unc);
        assertEquals(0, ls.code(), ls.err());
        assertEquals("sealed.bin", ls.out().strip());

        // "-" as the destination sends the file to standard output, which stdout() returns as raw
        // bytes.
        Smb3Run get = smb3("get", unc + "\\sealed.bin", "-");
        assertEquals(0, get.code(), get.err());
        assertArrayEquals(content, get.stdout());

        Smb3Run info = smb3("info", unc);
        assertEquals(0, info.code(), info.err());
        // The newlines on both sides make this match one whole line of the info output.
        assertTrue(info.out().contains("\nencryption     in force on this share\n"), info.out());
    }

    @Test
    void withoutEncryptionTheShareIsRefusedWithTheServersStatus() throws Exception {
        Smb3Run ls = smb3("ls", unc, "--no-encrypt");
        // Exit code 1 means a refusal from the server, and the error output is only the status
        // name.
        assertEquals(1, ls.code());
        assertEquals("STATUS_ACCESS_DENIED", ls.err().strip());
    }

    @Test
    void negotiatesNoDialectBelowTheMinimumAndRefusesAnUnknownOne() throws Exception {
        String share = "\\\\" + host + "\\" + System.getenv("SMB_SHARE");
        for (String min : List.of("2.0.2", "2.1", "3.0", "3.0.2", "3.1.1")) {
            Smb3Run info = smb3("info", share, "--min-dialect", min);
            assertEquals(0, info.code(), info.err());
            // Keeps only the label: the "dialect " line with "dialect", its padding spaces and
            // "SMB " removed, for example "3.1.1".
            String dialect = info.out().lines().filter(l -> l.startsWith("dialect ")).findFirst().orElseThrow()
                    .replaceFirst("dialect +SMB ", "");
            // Compares the numeric codes from Smb2Dialect rather than the label text.
            assertTrue(code(dialect) >= code(min), min + " gave " + dialect);
        }
        Smb3Run unknown = smb3("info", share, "--min-dialect", "3.2");
        // Exit code 2 means a bad argument, as opposed to the 1 of a server refusal.
        assertEquals(2, unknown.code());
        assertTrue(unknown.err().startsWith("smb3: unknown dialect 3.2"), unknown.err());
    }

    /**
     * Finds the Smb2Dialect whose label matches; orElseThrow fails the test on a label the enum
     * does not have.
     */
    private static int code(String label) {
        return Arrays.stream(Smb2Dialect.values()).filter(d -> d.label().equals(label)).findFirst().orElseThrow().code();
    }
}
