/*
 * Runs RPCSEC_GSS between RpcServer and RpcClient over loopback, with Kerberos from a KDC named
 * through environment variables. settings reads those variables once and skips the whole class
 * when KRB5_CONF is absent. The server accepts with the RPC_PRINCIPAL keytab through acceptor, and
 * clients log in as SMB_USER from ALICE_KEYTAB through alice. Servers and clients go through keep,
 * so closeAll closes them newest first. The tests cover Kerberos logins, each GSS service, a
 * minimum service, sequence-number checks, mixing with AUTH_SYS, and context renewal and refusal.
 */
package net.velledex.rpc.gss;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KerberosTicket;
import javax.security.auth.kerberos.KeyTab;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.velledex.rpc.OpaqueAuth;
import net.velledex.rpc.RpcClient;
import net.velledex.rpc.RpcConfig;
import net.velledex.rpc.RpcException;
import net.velledex.rpc.RpcProgram;
import net.velledex.rpc.RpcRequest;
import net.velledex.rpc.RpcServer;
import net.velledex.rpc.RpcServerConfig;
import net.velledex.rpc.auth.AuthSys;
import net.velledex.rpc.auth.CompositeServerAuth;
import net.velledex.rpc.auth.RpcSecurity;
import net.velledex.rpc.auth.ServerAuth;
import net.velledex.rpc.auth.SysServerAuth;
import net.velledex.xdr.Xdr;

/**
 * RPCSEC_GSS between this package's server and client over loopback, with Kerberos from the test KDC
 * (KRB5_CONF, KRB5_REALM, RPC_PRINCIPAL, RPC_KEYTAB, SMB_USER, SMB_PASSWORD_ALICE, ALICE_KEYTAB, NFS_PRINCIPAL).
 */
class KerberosRpcTest {
    private static final int PROG = 0x2000_0124;
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    private static final RpcConfig CFG = RpcConfig.defaults().callTimeoutMs(5_000);

    private static String realm;
    private static String spn;
    private static String keytab;
    private static String user;
    private static char[] password;
    /**
     * Keytab login material for the user, shared by alice and the login test.
     */
    private static GssConfig aliceKeys;

    private final List<AutoCloseable> open = new ArrayList<>();

    /** Procedure 1 echoes an opaque; procedure 2 tells the caller's name and GSS service. */
    private static final RpcProgram WHO = new RpcProgram() {
        @Override public int program() { return PROG; }
        @Override public int lowVersion() { return 1; }
        // Only version 1, the version alice's contexts are made for.
        @Override public int highVersion() { return 1; }

        @Override
        public void dispatch(RpcRequest req, Xdr results) throws IOException {
            switch (req.procedure()) {
                case 1 -> results.putBytes(req.args().getBytes());
                case 2 -> {
                    results.putString(req.principal().name());
                    // The service's wire value, which one test compares with wireValue() and the
                    // minimum-service test with 3 for privacy.
                    results.putInt(req.principal().gssService());
                }
                default -> throw new RpcException.Accept(3, "no procedure " + req.procedure());
            }
        }
    };

    @BeforeAll
    static void settings() {
        String conf = System.getenv("KRB5_CONF");
        // An assumption failure in @BeforeAll skips every test in the class.
        assumeTrue(conf != null, "KRB5_CONF is not set");
        // Set before any Kerberos code runs, because the JDK takes its Kerberos configuration file
        // from this property.
        System.setProperty("java.security.krb5.conf", conf);
        realm = System.getenv("KRB5_REALM");
        spn = System.getenv("RPC_PRINCIPAL");
        keytab = System.getenv("RPC_KEYTAB");
        user = System.getenv("SMB_USER");
        password = System.getenv("SMB_PASSWORD_ALICE").toCharArray();
        aliceKeys = GssConfig.keytab(user, System.getenv("ALICE_KEYTAB"));
    }

    @AfterEach
    void closeAll() throws Exception {
        for (AutoCloseable c : open.reversed()) {
            c.close();
        }
    }

    private <T extends AutoCloseable> T keep(T c) {
        open.add(c);
        return c;
    }

    private static GssServerAuth acceptor() throws IOException {
        // The acceptor logs in as spn from its keytab, so it can accept tickets issued for that
        // principal.
        return GssServerAuth.krb5(spn, GssConfig.keytab(spn, keytab));
    }

    private static RpcSecGss alice(GssService service) throws IOException {
        // Each call makes a new RpcSecGss for spn, this program and version 1, so each client gets
        // its own context.
        return RpcSecGss.krb5(spn, service, aliceKeys, PROG, 1);
    }

    private RpcServer serve(ServerAuth auth) throws IOException {
        RpcServer server = keep(new RpcServer(RpcServerConfig.defaults().bindAddress(LOOPBACK).auth(auth)));
        server.register(WHO);
        server.start();
        return server;
    }

    private RpcClient client(RpcServer server, RpcSecurity sec) throws IOException {
        return keep(new RpcClient(LOOPBACK.getHostAddress(), server.boundPort(), sec, CFG));
    }

    /**
     * Returns the client of the first ticket whose server starts with krbtgt/, or null when there
     * is none; comparing it with user@realm checks that a TGT exists and whose it is.
     */
    private static String tgtClient(Subject s) {
        return s.getPrivateCredentials(KerberosTicket.class).stream()
                .filter(t -> t.getServer().getName().startsWith("krbtgt/"))
                .map(t -> t.getClient().getName()).findFirst().orElse(null);
    }

    @Test
    void logsInFromAKeytabOrATicketCache(@TempDir Path dir) throws Exception {
        // Logged in with false, the service subject must carry spn@realm and a KeyTab; the user's
        // keytab login with true must carry a TGT for user@realm.
        Subject service = Krb5Login.login(GssConfig.keytab(spn, keytab), false);
        assertEquals(spn + "@" + realm, service.getPrincipals(KerberosPrincipal.class).iterator().next().getName());
        assertFalse(service.getPrivateCredentials(KeyTab.class).isEmpty());

        assertEquals(user + "@" + realm, tgtClient(Krb5Login.login(aliceKeys, true)));

        String cache = dir.resolve("cc").toString();
        // kinit gets the same krb5 file and a cache inside the temp dir, so the login below reads
        // only this ticket; merged output makes kinit's own message the failure text.
        ProcessBuilder kinit = new ProcessBuilder("kinit", user + "@" + realm).redirectErrorStream(true);
        kinit.environment().put("KRB5_CONFIG", System.getenv("KRB5_CONF"));
        kinit.environment().put("KRB5CCNAME", "FILE:" + cache);
        Process p = kinit.start();
        // kinit reads the password from standard input, and closing the stream ends that input.
        p.getOutputStream().write((new String(password) + "\n").getBytes(StandardCharsets.UTF_8));
        p.getOutputStream().close();
        assertEquals(0, p.waitFor(), new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        assertEquals(user + "@" + realm, tgtClient(Krb5Login.login(GssConfig.defaults().withTicketCachePath(cache), true)));

        // With the ticket cache off and no keytab given, login has no source of credentials and
        // must throw IOException.
        assertThrows(IOException.class, () -> Krb5Login.login(GssConfig.defaults().withTicketCache(false), true));
    }

    @Test
    void callsAtEveryServiceReachTheProgramUnderTheCallersName() throws Exception {
        GssServerAuth gss = acceptor();
        RpcServer server = serve(gss);
        byte[] payload = "sealed or signed, and back".getBytes(StandardCharsets.UTF_8);
        // One client per service, closed by try-with-resources inside the loop so the context
        // count can be checked after each close.
        for (GssService service : GssService.values()) {
            try (RpcClient c = new RpcClient(LOOPBACK.getHostAddress(), server.boundPort(), alice(service), CFG)) {
                Xdr args = new Xdr(0);
                args.putBytes(payload);
                assertArrayEquals(payload, c.call(PROG, 1, 1, args).getBytes());
                Xdr who = c.call(PROG, 1, 2, new Xdr(0));
                assertEquals(user + "@" + realm, who.getString());
                assertEquals(service.wireValue(), who.getInt());
                // While the client is open the server holds exactly its one context; after close
                // the count must fall back to 0 before the next service.
                assertEquals(1, gss.contextCount());
            }
            assertEquals(0, gss.contextCount(), "closing the client destroys its context");
        }
    }

    @Test
    void callsBelowTheMinimumServiceAreRefused() throws Exception {
        // With PRIVACY as the minimum, an INTEGRITY call is denied with auth status 5, while a
        // PRIVACY call runs and reports service 3.
        RpcServer server = serve(acceptor().minimumService(GssService.PRIVACY));
        RpcClient signedOnly = client(server, alice(GssService.INTEGRITY));
        assertEquals(5, assertThrows(RpcException.Denied.class, () -> signedOnly.call(PROG, 1, 2, new Xdr(0))).authStat());
        Xdr who = client(server, alice(GssService.PRIVACY)).call(PROG, 1, 2, new Xdr(0));
        assertEquals(user + "@" + realm, who.getString());
        assertEquals(3, who.getInt());
    }

    @Test
    void replayedForgedAndStaleSequenceNumbersAreNotServed() throws Exception {
        RpcServer server = serve(acceptor());
        // The recording factory keeps the initiator session RpcSecGss makes, so numbered can
        // compute MICs under the same context; asked for an acceptor, it throws.
        JdkGssSession.Factory jdk = JdkGssSession.Factory.forClient(spn, aliceKeys);
        List<GssSession> made = new ArrayList<>();
        GssSession.Factory recording = new GssSession.Factory() {
            @Override public GssSession newInitiator() throws IOException {
                GssSession s = jdk.newInitiator();
                made.add(s);
                return s;
            }
            @Override public GssSession newAcceptor() throws IOException { throw new IOException("initiator only"); }
            @Override public void close() { jdk.close(); }
        };
        RpcSecGss sec = RpcSecGss.using(recording, GssService.NONE, PROG, 1);
        RpcClient c = client(server, sec);
        // The context is set up while the client is built, so made already holds its session and
        // sec.handle() its handle.
        GssSession session = made.get(0);
        byte[] handle = sec.handle();

        // 300 is new to the server, so it is served, and the window now ends at 300.
        assertEquals(user + "@" + realm, c.call(PROG, 1, 2, new Xdr(0), numbered(session, handle, 300, 300), 2_000).getString());
        // a replay, and a number that has fallen behind the 128-wide window, get no reply at all
        assertThrows(RpcException.Timeout.class, () -> c.call(PROG, 1, 2, new Xdr(0), numbered(session, handle, 300, 300), 500));
        // 300 - 172 = 128, so 172 falls just outside a window that ends at 300.
        assertThrows(RpcException.Timeout.class, () -> c.call(PROG, 1, 2, new Xdr(0), numbered(session, handle, 172, 172), 500));
        // a number the header MIC does not cover is refused, and does not use that number up
        assertEquals(13, assertThrows(RpcException.Denied.class,
                () -> c.call(PROG, 1, 2, new Xdr(0), numbered(session, handle, 251, 252), 2_000)).authStat());
        // 251 is 49 behind 300, inside the window, so once its MIC matches it is served.
        assertEquals(user + "@" + realm, c.call(PROG, 1, 2, new Xdr(0), numbered(session, handle, 251, 251), 2_000).getString());
    }

    /** A data call sent as {@code seq} whose header MIC was made over the header with {@code signed}. */
    private static RpcSecurity.Call numbered(GssSession gss, byte[] handle, long seq, long signed) {
        return new RpcSecurity.Call() {
            @Override public OpaqueAuth credential() { return RpcGssCred.forData(handle, seq, GssService.NONE).toOpaqueAuth(); }
            @Override public OpaqueAuth verifier(byte[] header) throws IOException {
                Xdr h = new Xdr(0);
                // The first 24 bytes of the call header are the six words before the credential,
                // from xid through procedure; the credential is then re-encoded with signed in
                // place of seq, so the MIC covers signed.
                h.putRaw(header, 0, 24);
                RpcGssCred.forData(handle, signed, GssService.NONE).toOpaqueAuth().encode(h);
                // Flavour 6 marks an RPCSEC_GSS verifier, which carries the MIC over the rebuilt
                // header.
                return new OpaqueAuth(6, gss.getMic(h.toByteArray()));
            }
            @Override public byte[] wrapArgs(byte[] body) { return body; }
            @Override public byte[] unwrapResults(byte[] results) { return results; }
            // The reply verifier is checked with verifyMic as a MIC over seq, encoded as a 4-byte
            // unsigned number.
            @Override public void verifyReply(OpaqueAuth verifier) throws IOException {
                Xdr s = new Xdr(4);
                s.putUnsigned(seq);
                gss.verifyMic(verifier.body(), s.toByteArray());
            }
        };
    }

    @Test
    void oneServerTakesAuthSysAndKerberosCallers() throws Exception {
        // SysServerAuth first, then the GSS acceptor; each call must reach the one for its
        // flavour, and for AUTH_SYS procedure 2 reports the machine name box.
        RpcServer server = serve(CompositeServerAuth.of(new SysServerAuth(), acceptor()));
        assertEquals("box", client(server, AuthSys.of("box", 1000, 1000)).call(PROG, 1, 2, new Xdr(0)).getString());
        assertEquals(user + "@" + realm, client(server, alice(GssService.INTEGRITY)).call(PROG, 1, 2, new Xdr(0)).getString());
    }

    @Test
    void refusedContextsAreRenewedAndUnknownServicesRefused() throws Exception {
        // Contexts older than 300 ms are refused; after 500 ms of sleep the next call must still
        // succeed, so the client must set up a new context and retry, which changes the handle.
        GssServerAuth gss = acceptor().maxContextAge(Duration.ofMillis(300));
        RpcServer server = serve(gss);
        RpcSecGss sec = alice(GssService.INTEGRITY);
        RpcClient c = client(server, sec);
        byte[] first = sec.handle();
        c.call(PROG, 1, 2, new Xdr(0));
        Thread.sleep(500);
        assertEquals(user + "@" + realm, c.call(PROG, 1, 2, new Xdr(0)).getString());
        assertFalse(Arrays.equals(first, sec.handle()), "the aged context was replaced");

        // sequenceLimit(3) caps the sequence numbers one context may use; after three calls the
        // handle must have changed.
        RpcSecGss spent = alice(GssService.NONE).sequenceLimit(3);
        RpcClient brief = client(server, spent);
        byte[] before = spent.handle();
        for (int i = 0; i < 3; i++) {
            brief.call(PROG, 1, 2, new Xdr(0));
        }
        assertFalse(Arrays.equals(before, spent.handle()), "a context out of numbers was replaced");

        // a ticket for a service the server holds no key of is refused at establishment
        RpcException.Denied refused = assertThrows(RpcException.Denied.class, () -> client(server,
                RpcSecGss.krb5(System.getenv("NFS_PRINCIPAL"), GssService.NONE, aliceKeys, PROG, 1)));
        assertEquals(2, refused.authStat());
    }
}
