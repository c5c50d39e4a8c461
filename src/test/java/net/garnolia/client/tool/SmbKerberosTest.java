/*
 * Runs smb3 with -k against a Kerberos domain: a JAAS password login that uploads, lists (also
 * over SMB1), downloads and reads session info; a login from a ticket cache that kinit fills; and
 * the messages for a wrong password and for a server name without an SPN. The last test calls
 * KerberosAuthenticator in-process to see how SPNs become host-based service names. Every smb3 run
 * is a new JVM whose java.security.krb5.conf comes from KRB5_CONF. Each test folder is made
 * directly under SMB_SHARE_DIR with a nanoTime name and deleted in a finally block. Because the
 * assumption is in @BeforeAll, the whole class is skipped without KRB5_CONF and SMB_KRB_HOST,
 * including the in-process test.
 */
package net.garnolia.client.tool;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.garnolia.client.SmbConfig;
import net.garnolia.client.SmbCredentials;
import net.garnolia.client.auth.KerberosAuthenticator;

/**
 * smb3 -k against the test domain controller, one process per command: its KDC (KRB5_CONF) and
 * its file server under the name its SPN carries (SMB_KRB_HOST).
 */
class SmbKerberosTest {

    private static String principal;
    private static String password;
    private static String share;

    @TempDir
    Path tmp;

    @BeforeAll
    static void server() {
        assumeTrue(System.getenv("KRB5_CONF") != null && System.getenv("SMB_KRB_HOST") != null,
                "KRB5_CONF and SMB_KRB_HOST name the test KDC and server");
        // The user name joined to KRB5_REALM, as user@REALM.
        principal = System.getenv("SMB_USER") + "@" + System.getenv("KRB5_REALM");
        password = System.getenv("SMB_PASSWORD_ALICE");
        // Built on SMB_KRB_HOST, the server name that has an SPN; the failure test swaps in
        // SMB_HOST to reach the same share under a name without one.
        share = "\\\\" + System.getenv("SMB_KRB_HOST") + "\\" + System.getenv("SMB_SHARE");
    }

    /** smb3 in a JVM pointed at the test krb5.conf, with {@code properties} and {@code env} added. */
    private static Smb3Run smb3(List<String> properties, Map<String, String> env, String... args) throws Exception {
        // The krb5.conf property comes first, followed by the caller's properties.
        List<String> options = new ArrayList<>(List.of("-Djava.security.krb5.conf=" + System.getenv("KRB5_CONF")));
        options.addAll(properties);
        return Smb3Run.of(options, env, Arrays.asList(args));
    }

    /** smb3 with a JAAS password login as the test user. */
    private static Smb3Run withPassword(String... args) throws Exception {
        List<String> all = new ArrayList<>(Arrays.asList(args));
        // -k selects Kerberos, and -u and -p give the principal and password for the JAAS login.
        all.addAll(List.of("-k", "-u", principal, "-p", password));
        return smb3(List.of(), Map.of(), all.toArray(String[]::new));
    }

    /** A new folder in the share that the server may write in. */
    private static Path folder() throws IOException {
        // Created on the server's disk; its file name is also the folder's name inside the share.
        Path local = Files.createDirectories(Path.of(System.getenv("SMB_SHARE_DIR"), "krb-" + Long.toHexString(System.nanoTime())));
        Files.setPosixFilePermissions(local, PosixFilePermissions.fromString("rwxrwxrwx"));
        return local;
    }

    @Test
    void passwordLoginPutsListsGetsAndSignsTheSession() throws Exception {
        Path local = folder();
        String name = local.getFileName().toString();
        byte[] content = "sent under Kerberos\n".getBytes(StandardCharsets.UTF_8);
        Path source = Files.write(tmp.resolve("up.txt"), content);
        Path copy = tmp.resolve("copy.txt");
        try {
            Smb3Run put = withPassword("put", source.toString(), share + "\\" + name + "\\k.txt");
            assertEquals(0, put.code(), put.err());
            // Read back from the server's disk, not through the tool.
            assertArrayEquals(content, Files.readAllBytes(local.resolve("k.txt")));

            Smb3Run ls = withPassword("ls", share + "\\" + name);
            assertEquals(0, ls.code(), ls.err());
            assertEquals("k.txt", ls.out().strip());
            // SMB1 takes its authenticator from the same choice
            assertEquals(ls.out(), withPassword("ls", share + "\\" + name, "--smb1").out());

            Smb3Run get = withPassword("get", share + "\\" + name + "\\k.txt", copy.toString());
            assertEquals(0, get.code(), get.err());
            assertArrayEquals(content, Files.readAllBytes(copy));

            // the session is signed: the server's final SESSION_SETUP response passed verification
            Smb3Run info = withPassword("info", share);
            assertEquals(0, info.code(), info.err());
            // The trailing newline makes the match end at the end of the info line.
            assertTrue(info.out().contains("signing        required by server\n"), info.out());
            // Shows that the session was authenticated as the user, not as a guest.
            assertTrue(info.out().contains("guest          no\n"), info.out());
        } finally {
            // deleteIfExists covers a put that failed before creating the file; Files.delete on
            // the folder throws if anything else is left in it.
            Files.deleteIfExists(local.resolve("k.txt"));
            Files.delete(local);
        }
    }

    @Test
    void noUserTakesTheTicketCacheOfKinit() throws Exception {
        // A FILE: credential cache inside the temp directory, so kinit does not write to any other
        // cache.
        String cache = "FILE:" + tmp.resolve("cc");
        // Error output is merged into standard output, so the assertion message on failure carries
        // kinit's errors.
        ProcessBuilder kinit = new ProcessBuilder("kinit", principal).redirectErrorStream(true);
        // kinit reads KRB5_CONFIG for its configuration and writes the ticket to the cache named
        // by KRB5CCNAME.
        kinit.environment().putAll(Map.of("KRB5_CONFIG", System.getenv("KRB5_CONF"), "KRB5CCNAME", cache));
        Process p = kinit.start();
        // kinit reads the password from standard input, and closing the stream ends that input.
        p.getOutputStream().write((password + "\n").getBytes(StandardCharsets.UTF_8));
        p.getOutputStream().close();
        assertEquals(0, p.waitFor(), new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8));

        Path local = folder();
        try {
            // Written on the server's disk so that ls has exactly one entry to list.
            Files.write(local.resolve("cached.txt"), new byte[1]);
            // No -u or -p here; with useSubjectCredsOnly=false, JGSS may take the ticket from the
            // cache named by KRB5CCNAME instead of requiring a JAAS login.
            Smb3Run ls = smb3(List.of("-Djavax.security.auth.useSubjectCredsOnly=false"), Map.of("KRB5CCNAME", cache),
                    "ls", share + "\\" + local.getFileName(), "-k");
            assertEquals(0, ls.code(), ls.err());
            assertEquals("cached.txt", ls.out().strip());
        } finally {
            Files.delete(local.resolve("cached.txt"));
            Files.delete(local);
        }
    }

    @Test
    void aWrongPasswordOrAServerWithoutSpnFailsSayingWhy() throws Exception {
        Smb3Run wrong = smb3(List.of(), Map.of(), "ls", share, "-k", "-u", principal, "-p", "not-" + password);
        // Exit code 1, with the KDC's reason and its error code, 24, in the message.
        assertEquals(1, wrong.code());
        assertEquals("Kerberos login for " + principal + " failed: Pre-authentication information was invalid (24)",
                wrong.err().strip());

        String host = System.getenv("SMB_HOST");
        // The same share reached under SMB_HOST, which has no SPN, so the login works but no
        // ticket can be issued for cifs@host.
        Smb3Run noSpn = withPassword("ls", "\\\\" + host + "\\" + System.getenv("SMB_SHARE"));
        assertEquals(1, noSpn.code());
        // Only the prefix and the KDC's reason are checked, not the whole message.
        assertTrue(noSpn.err().startsWith("Kerberos authentication to cifs@" + host + " failed: "), noSpn.err());
        assertTrue(noSpn.err().contains("Server not found in Kerberos database"), noSpn.err());
    }

    @Test
    void servicePrincipalNamesBecomeHostBasedServices() {
        // Null, empty or a bare service name gives the cifs service on the connect host.
        assertEquals("cifs@fs1", KerberosAuthenticator.hostBasedService(null, "fs1"));
        assertEquals("cifs@fs1", KerberosAuthenticator.hostBasedService("", "fs1"));
        assertEquals("cifs@fs1", KerberosAuthenticator.hostBasedService("cifs", "fs1"));
        // A "service/host@REALM" SPN drops the realm and becomes service@host, so the connect host
        // is ignored; "cifs@dc1" is already in that form and is kept.
        assertEquals("cifs@dc1.test.lan", KerberosAuthenticator.hostBasedService("cifs/dc1.test.lan@TEST.LAN", "fs1"));
        assertEquals("host@dc1.test.lan", KerberosAuthenticator.hostBasedService("host/dc1.test.lan", "fs1"));
        assertEquals("cifs@dc1", KerberosAuthenticator.hostBasedService("cifs@dc1", "fs1"));

        // the configuration's SPN wins over the host the client connects to
        SmbCredentials alice = SmbCredentials.kerberos("alice@TEST.LAN", new char[0]);
        assertEquals("cifs@dc1.test.lan", new KerberosAuthenticator(
                SmbConfig.defaults().servicePrincipalName("cifs/dc1.test.lan"), alice, "127.0.0.1").serviceName());
        // With no SPN configured, the address the client connects to becomes the host part.
        assertEquals("cifs@127.0.0.1", new KerberosAuthenticator(SmbConfig.defaults(), alice, "127.0.0.1").serviceName());
    }
}
