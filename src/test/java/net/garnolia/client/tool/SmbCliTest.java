/*
 * Runs the smb3 command-line program end to end against a live SMB server, one JVM per command
 * through Smb3Run, and checks exit codes and output. The server is named by environment variables,
 * and the whole class is skipped without SMB_HOST. Each run gets a fresh folder reachable both as
 * a UNC path through the share and as a local path in the share's directory. Tests seed files
 * locally, act through smb3 and check the result locally. Exit code 0 means success, 1 a server
 * status printed by name, and 2 a usage error or a refused request.
 */
package net.garnolia.client.tool;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The smb3 program against the test server, run as a user runs it: one process per command. */
class SmbCliTest {

    /**
     * Stderr must be exactly one throughput line: a size in B, KiB or MiB, the seconds taken and a
     * rate in parentheses, ending in one line break, since matches covers the whole string.
     */
    private static final Pattern THROUGHPUT = Pattern.compile("[\\d.]+ (B|KiB|MiB) in [\\d.]+s \\(.*/s\\)\\R");

    private static String host;
    private static String user;
    private static String password;
    /** The test's folder in the share, as a UNC, and its local path on the server. */
    private static String unc;
    private static Path local;

    @TempDir
    Path tmp;

    @BeforeAll
    static void folder() throws IOException {
        host = System.getenv("SMB_HOST");
        assumeTrue(host != null, "SMB_HOST names the test server");
        // The DOMAIN/USER form, one of the forms smb3 accepts.
        user = System.getenv("SMB_DOMAIN") + "/" + System.getenv("SMB_USER");
        password = System.getenv("SMB_PASSWORD_ALICE");
        // A name unique per run, taken from the nanosecond clock in hex, so runs do not share a
        // folder.
        String name = "cli-" + Long.toHexString(System.nanoTime());
        unc = "\\\\" + host + "\\" + System.getenv("SMB_SHARE") + "\\" + name;
        local = Files.createDirectories(Path.of(System.getenv("SMB_SHARE_DIR"), name));
        // Opened to every user because the server, not this process, creates and deletes entries
        // in it.
        Files.setPosixFilePermissions(local, PosixFilePermissions.fromString("rwxrwxrwx"));
    }

    @AfterAll
    static void removeFolder() throws IOException {
        if (local != null) {
            try (Stream<Path> all = Files.walk(local)) {
                // Reverse path order puts each child before its parent, so directories are empty
                // by the time they are deleted; a failed delete is ignored.
                all.sorted((a, b) -> b.compareTo(a)).map(Path::toFile).forEach(File::delete);
            }
        }
    }

    /** smb3 with {@code args}, logged in as the test user unless the arguments say otherwise. */
    private static Smb3Run smb3(String... args) throws Exception {
        List<String> all = new ArrayList<>(Arrays.asList(args));
        // Tests that pass -u give their own password, or none on purpose.
        if (!all.contains("-u")) {
            all.addAll(List.of("-u", user, "-p", password));
        }
        return run(Map.of(), all);
    }

    private static Smb3Run run(Map<String, String> env, List<String> args) throws Exception {
        return Smb3Run.of(List.of(), env, args);
    }

    private static byte[] random(int n) {
        byte[] b = new byte[n];
        // Seeded by the size, so the same size always gives the same bytes.
        new Random(n).nextBytes(b);
        return b;
    }

    private Path dir(String name) throws IOException {
        Path d = Files.createDirectories(local.resolve(name));
        Files.setPosixFilePermissions(d, PosixFilePermissions.fromString("rwxrwxrwx"));
        return d;
    }

    @Test
    void listsADirectoryShortAndLong() throws Exception {
        Path d = dir("ls");
        Files.write(d.resolve("a.txt"), new byte[12345]);
        dir("ls/sub");

        Smb3Run shortList = smb3("ls", unc + "\\ls");
        assertEquals(0, shortList.code(), shortList.err());
        // Directories end in a backslash, and the lines are sorted since the server's order is not
        // fixed.
        assertEquals(List.of("a.txt", "sub\\"), shortList.out().lines().sorted().toList());

        Smb3Run longList = smb3("ls", unc + "\\ls", "-l");
        assertEquals(0, longList.code(), longList.err());
        List<String> lines = longList.out().lines().sorted().toList();
        // The R, H, S and A attribute letters may vary with the server, while the other positions
        // must be dashes, followed by the right-aligned size, a timestamp and the name.
        assertTrue(Pattern.matches("-[-R][-H][-S][-A]--- +12345  \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d  a\\.txt", lines.get(0)),
                lines.get(0));
        assertTrue(Pattern.matches("D------- +0  \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d  sub", lines.get(1)), lines.get(1));
    }

    @Test
    void getsAFileOfSeveralReadsToAFileAndToStdout() throws Exception {
        // Three MiB and 17 bytes, so the download takes several reads.
        byte[] content = random(3 * 1024 * 1024 + 17);
        Files.write(dir("get").resolve("big.bin"), content);

        Path copy = tmp.resolve("copy.bin");
        Smb3Run toFile = smb3("get", unc + "\\get\\big.bin", copy.toString());
        assertEquals(0, toFile.code(), toFile.err());
        assertArrayEquals(content, Files.readAllBytes(copy));
        assertTrue(THROUGHPUT.matcher(toFile.err()).matches(), toFile.err());

        // "-" sends the file to stdout, which must hold only its bytes; the throughput line still
        // goes to stderr.
        Smb3Run toStdout = smb3("get", unc + "\\get\\big.bin", "-");
        assertEquals(0, toStdout.code(), toStdout.err());
        assertArrayEquals(content, toStdout.stdout());
        assertTrue(THROUGHPUT.matcher(toStdout.err()).matches(), toStdout.err());
    }

    @Test
    void putsAFileOfSeveralMiB() throws Exception {
        byte[] content = random(5 * 1024 * 1024 + 3);
        Path source = Files.write(tmp.resolve("up.bin"), content);
        dir("put");

        Smb3Run put = smb3("put", source.toString(), unc + "\\put\\up.bin");
        assertEquals(0, put.code(), put.err());
        assertTrue(THROUGHPUT.matcher(put.err()).matches(), put.err());
        assertArrayEquals(content, Files.readAllBytes(local.resolve("put/up.bin")));

        // put replaces an existing file rather than writing over its start
        Files.write(source, new byte[] {1, 2, 3});
        assertEquals(0, smb3("put", source.toString(), unc + "\\put\\up.bin").code());
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(local.resolve("put/up.bin")));
    }

    @Test
    void removesFilesAndEmptyDirectoriesButNotAShareRoot() throws Exception {
        Path d = dir("rm");
        Files.write(d.resolve("f.txt"), new byte[] {1});
        dir("rm/empty");
        dir("rm/full");
        Files.write(d.resolve("full/x"), new byte[] {1});

        assertEquals(0, smb3("rm", unc + "\\rm\\f.txt").code());
        assertFalse(Files.exists(d.resolve("f.txt")));
        assertEquals(0, smb3("rm", unc + "\\rm\\empty").code());
        assertFalse(Files.exists(d.resolve("empty")));

        Smb3Run full = smb3("rm", unc + "\\rm\\full");
        // A server error exits with 1 and prints only the status name.
        assertEquals(1, full.code());
        assertEquals("STATUS_DIRECTORY_NOT_EMPTY", full.err().strip());
        assertTrue(Files.exists(d.resolve("full/x")));

        Smb3Run root = smb3("rm", "\\\\" + host + "\\" + System.getenv("SMB_SHARE"));
        // The share root is refused with the usage exit code 2.
        assertEquals(2, root.code());
        assertTrue(root.err().startsWith("smb3: refusing to delete a share root"), root.err());
    }

    @Test
    void makesADirectoryWithItsMissingParents() throws Exception {
        // Forward slashes work as separators, and the missing mk and mk/a are created on the way.
        assertEquals(0, smb3("mkdir", unc + "/mk/a/b").code());
        assertTrue(Files.isDirectory(local.resolve("mk/a/b")));
        // the directories exist already: nothing to do, and no error
        assertEquals(0, smb3("mkdir", unc + "\\mk\\a").code());
    }

    @Test
    void movesWithinAShareOnlyAndNeverOverAFile() throws Exception {
        Path d = dir("mv");
        Files.write(d.resolve("from.txt"), new byte[] {7});
        Files.write(d.resolve("taken.txt"), new byte[] {8});
        dir("mv/to");

        assertEquals(0, smb3("mv", unc + "\\mv\\from.txt", unc + "\\mv\\to\\moved.txt").code());
        assertArrayEquals(new byte[] {7}, Files.readAllBytes(d.resolve("to/moved.txt")));
        assertFalse(Files.exists(d.resolve("from.txt")));

        Smb3Run taken = smb3("mv", unc + "\\mv\\to\\moved.txt", unc + "\\mv\\taken.txt");
        // mv never replaces an existing target; the server's collision status comes back with exit
        // 1.
        assertEquals(1, taken.code());
        assertEquals("STATUS_OBJECT_NAME_COLLISION", taken.err().strip());

        Smb3Run across = smb3("mv", unc + "\\mv\\taken.txt", "\\\\" + host + "\\" + System.getenv("SMB_SECRET_SHARE") + "\\t");
        // A target on another share is refused with code 2, and the source stays in place.
        assertEquals(2, across.code());
        assertTrue(across.err().startsWith("smb3: mv cannot cross shares"), across.err());
        assertTrue(Files.exists(d.resolve("taken.txt")));
    }

    @Test
    void statPrintsEveryFieldTheServerReports() throws Exception {
        Files.write(dir("stat").resolve("s.txt"), new byte[4321]);

        Smb3Run stat = smb3("stat", unc + "\\stat\\s.txt");
        assertEquals(0, stat.code(), stat.err());
        // The first word of each line is the field name, and the names must appear in exactly this
        // order.
        List<String> fields = stat.out().lines().map(l -> l.split(" +", 2)[0]).toList();
        assertEquals(List.of("name", "path", "size", "allocation", "attributes", "directory", "hidden", "system",
                "readonly", "archive", "symlink", "compressed", "encrypted", "created", "accessed", "modified",
                "changed", "fileId", "shortName"), fields);
        String out = stat.out();
        String folder = local.getFileName().toString();
        assertTrue(out.contains("name           s.txt\n"), out);
        // The path is relative to the share root, so it starts with the test's folder.
        assertTrue(out.contains("path           " + folder + "\\stat\\s.txt\n"), out);
        assertTrue(out.contains("size           4321 bytes\n"), out);
        assertTrue(out.contains("directory      false\n"), out);
        assertTrue(Pattern.compile("modified {7}\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\n").matcher(out).find(), out);
        // fileId must equal the inode of the file on the server's filesystem, read through the
        // unix attribute view of the local share directory.
        long inode = (long) Files.getAttribute(local.resolve("stat/s.txt"), "unix:ino");
        assertTrue(out.contains("fileId         " + inode + " "), out);
        // The short name may come back in either case.
        assertTrue(out.contains("shortName      S.TXT\n") || out.contains("shortName      s.txt\n"), out);
    }

    @Test
    void infoReportsTheConnectionTheSessionAndTheVolume() throws Exception {
        Smb3Run info = smb3("info", "\\\\" + host + "\\" + System.getenv("SMB_SHARE"));
        assertEquals(0, info.code(), info.err());
        String out = info.out();
        // Fixed values the test server must report, including its port, dialect, signing and
        // encryption state and maximum read size.
        for (String line : List.of("server         " + host + ":445", "dialect        SMB 3.1.1",
                "signing        required by server", "encryption     supported but not in use",
                "dfs            server capable", "guest          no", "maxRead        8388608 bytes",
                "share          \\\\" + host + "\\" + System.getenv("SMB_SHARE"))) {
            assertTrue(out.contains(line + "\n"), line + " in\n" + out);
        }
        // A GUID in the 8-4-4-4-12 hex-digit form.
        assertTrue(Pattern.compile("serverGuid     \\p{XDigit}{8}(-\\p{XDigit}{4}){3}-\\p{XDigit}{12}\n").matcher(out).find(), out);
        assertTrue(Pattern.compile("filesystem     \\S+\n").matcher(out).find(), out);
        assertTrue(Pattern.compile("serial         0x\\p{XDigit}{8}\n").matcher(out).find(), out);
        assertTrue(Pattern.compile("blockSize      [1-9]\\d* bytes\n").matcher(out).find(), out);
        assertTrue(Pattern.compile("total          [\\d.]+ [KMGT]iB\n").matcher(out).find(), out);
        // Only the label is checked for available space.
        assertTrue(out.contains("available      "), out);
    }

    @Test
    void takesTheUserInEachFormAndThePasswordFromEachSource() throws Exception {
        String domain = System.getenv("SMB_DOMAIN");
        String name = System.getenv("SMB_USER");
        dir("who");
        String target = unc + "\\who";

        assertEquals(0, smb3("ls", target, "-u", domain + "/" + name, "-p", password).code());
        // The password comes from SMB3_PASSWORD here, and the user is in the name@domain form.
        assertEquals(0, run(Map.of("SMB3_PASSWORD", password), List.of("ls", target, "-u", name + "@" + domain)).code());
        // A bare name with no domain.
        assertEquals(0, smb3("ls", target, "-u", name, "-p", password).code());

        Smb3Run wrong = smb3("ls", target, "-u", domain + "/" + name, "-p", password + "x");
        assertEquals(1, wrong.code());
        assertEquals("STATUS_LOGON_FAILURE", wrong.err().strip());

        // -P asks for the password on a terminal; Smb3Run closes standard input and gives no
        // terminal, so this is a usage error.
        Smb3Run noTerminal = smb3("ls", target, "-u", name, "-P");
        assertEquals(2, noTerminal.code());
        assertTrue(noTerminal.err().startsWith("smb3: -P needs a terminal"), noTerminal.err());
    }

    @Test
    void promptsForThePasswordOnATerminal() throws Exception {
        Path script = Path.of("/usr/bin/script");
        // script(1) runs the command under a pseudo-terminal so -P can prompt; without it the test
        // is skipped.
        assumeTrue(Files.isExecutable(script), "script(1) gives the program a terminal");
        // One shell command line, with the UNC single-quoted so the shell keeps its backslashes.
        String command = String.join(" ", List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), SmbCli.class.getName(), "ls", "'" + unc + "\\tty'",
                "-u", System.getenv("SMB_USER"), "-P"));
        dir("tty");
        Files.write(local.resolve("tty/seen.txt"), new byte[1]);
        // -q drops script's own messages, -e passes on the command's exit code, -c gives the
        // command, and /dev/null discards the typescript; stderr is merged into the output read
        // below.
        Process p = new ProcessBuilder(script.toString(), "-qec", command, "/dev/null").redirectErrorStream(true).start();
        // The password goes to script's input, which reaches the program through the terminal and
        // answers the prompt.
        p.getOutputStream().write((password + "\n").getBytes(StandardCharsets.UTF_8));
        p.getOutputStream().close();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor(), out);
        assertTrue(out.contains("Password: ") && out.contains("seen.txt"), out);
    }

    @Test
    void opensAnAnonymousSessionWithoutAUser() throws Exception {
        // run rather than smb3, so no -u or -p is added and the session is anonymous.
        Smb3Run shares = run(Map.of(), List.of("shares", "\\\\" + host));
        assertEquals(0, shares.code(), shares.err());
        assertTrue(shares.out().lines().anyMatch(l -> l.startsWith("IPC$ ") && l.contains(" ipc ")), shares.out());
    }

    @Test
    void reportsUsageErrorsMissingFilesAndHelp() throws Exception {
        // An added --timeout leaves the outcome as the status name alone with exit 1.
        Smb3Run missing = smb3("stat", unc + "\\no-such-file", "--timeout", "20");
        assertEquals(1, missing.code());
        assertEquals("STATUS_OBJECT_NAME_NOT_FOUND", missing.err().strip());

        Smb3Run verbose = smb3("get", unc + "\\no-such-file", tmp.resolve("x").toString(), "-v");
        assertEquals(1, verbose.code());
        // -v adds a stack trace after the status name.
        assertTrue(verbose.err().startsWith("STATUS_OBJECT_NAME_NOT_FOUND\n")
                && verbose.err().contains("\tat net.garnolia.client."), verbose.err());

        Smb3Run help = smb3("-h");
        assertEquals(0, help.code());
        // -h exits with 0 and prints help to stdout, even with the credentials smb3 adds.
        assertTrue(help.out().startsWith("smb3 - SMB 3.1.1 client\n"), help.out());

        // A missing target, an unknown option, an unknown command, a zero timeout and a path that
        // is not a UNC each give exit 2, with an smb3: message and the usage text on stderr.
        for (List<String> bad : List.of(List.of("ls"), List.of("ls", unc, "--bogus"), List.of("frobnicate", unc),
                List.of("ls", unc, "--timeout", "0"), List.of("ls", "not-a-unc"))) {
            Smb3Run r = run(Map.of(), bad);
            assertEquals(2, r.code(), bad.toString());
            assertTrue(r.err().startsWith("smb3: ") && r.err().contains("usage: smb3"), r.err());
        }
    }
}
