/*
 * Runs RpcServer and RpcClient against each other over loopback, using one in-test program whose
 * procedures add, report the caller, echo, or wait on a latch. Each test builds its servers and
 * clients through serve and client. These hand them to keep, so closeAll can first release any
 * waiting call and then close everything newest first. The tests cover concurrent calls over
 * shared connections, AUTH_SYS and AUTH_NONE identities, sockets accepted by the host, typed
 * accept and deny errors, malformed credentials, flavour routing in CompositeServerAuth, and
 * multi-megabyte messages.
 */
package net.velledex.rpc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import net.velledex.rpc.auth.AuthNone;
import net.velledex.rpc.auth.AuthSys;
import net.velledex.rpc.auth.CompositeServerAuth;
import net.velledex.rpc.auth.RpcSecurity;
import net.velledex.rpc.auth.ServerAuth;
import net.velledex.rpc.auth.SysServerAuth;
import net.velledex.rpc.gss.GssServerAuth;
import net.velledex.rpc.gss.GssService;
import net.velledex.rpc.gss.GssSession;
import net.velledex.rpc.gss.RpcGssCred;
import net.velledex.xdr.Xdr;

class RpcServerClientTest {
    /**
     * Only this program is registered, so failuresComeBackTyped can use PROG + 1 as a program the
     * server does not know.
     */
    private static final int PROG = 0x2000_0123;
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    /**
     * A five-second timeout makes a lost reply fail the test instead of hanging it; the derived
     * configs callTimeoutMs(200) and maxMessageBytes start from this one.
     */
    private static final RpcConfig CFG = RpcConfig.defaults().callTimeoutMs(5_000);

    /**
     * Holds procedure 4 until the test or closeAll counts it down; JUnit makes a new instance per
     * test, so each test has its own latch.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Everything created through keep, in creation order, so closeAll can close clients and pools
     * before the servers they use.
     */
    private final List<AutoCloseable> open = new ArrayList<>();

    /** Versions 1..2: 1 adds two ints, 2 tells who called, 3 echoes an opaque, 4 waits for the test. */
    private final RpcProgram program = new RpcProgram() {
        @Override public int program() { return PROG; }
        @Override public int lowVersion() { return 1; }
        // Versions 1 and 2 share one dispatch, so a call at version 3 gets the mismatch status
        // with exactly this range.
        @Override public int highVersion() { return 2; }

        @Override
        public void dispatch(RpcRequest req, Xdr results) throws IOException {
            Xdr a = req.args();
            switch (req.procedure()) {
                // Adds the first two argument ints; with only one int sent, the second getInt
                // reads past the end, which failuresComeBackTyped expects back as accept status 4.
                case 1 -> results.putInt(a.getInt() + a.getInt());
                case 2 -> {
                    // Writes flavour, uid, gid count and name in that order; String.valueOf turns
                    // a null name into the text "null" instead of failing.
                    results.putInt(req.principal().flavor());
                    results.putInt(req.principal().uid());
                    results.putInt(req.principal().gids().length);
                    results.putString(String.valueOf(req.principal().name()));
                }
                case 3 -> results.putBytes(a.getBytes());
                case 4 -> {
                    try {
                        // The wait is bounded, so a test that never releases frees the server
                        // thread within ten seconds; this procedure writes no results.
                        release.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag so the thread's owner can still see it.
                        Thread.currentThread().interrupt();
                    }
                }
                // Unknown procedures, such as 9 in failuresComeBackTyped, are answered with accept
                // status 3.
                default -> throw new RpcException.Accept(3, "no procedure " + req.procedure());
            }
        }
    };

    @AfterEach
    void closeAll() throws Exception {
        // Releasing first stops a leftover procedure 4 call from holding a server thread for up to
        // ten seconds after the test.
        release.countDown();
        for (AutoCloseable c : open.reversed()) {
            c.close();
        }
    }

    private <T extends AutoCloseable> T keep(T c) {
        open.add(c);
        return c;
    }

    /**
     * Binds to loopback with the given auth, registers the program, starts, and keeps the server
     * for closeAll.
     */
    private RpcServer serve(ServerAuth auth) throws IOException {
        RpcServer server = keep(new RpcServer(
                RpcServerConfig.defaults().bindAddress(LOOPBACK).auth(auth)));
        server.register(program);
        server.start();
        return server;
    }

    private RpcClient client(RpcServer server, RpcSecurity sec, RpcConfig cfg) throws IOException {
        // Connects to whatever port the running server reports through boundPort().
        return keep(new RpcClient(LOOPBACK.getHostAddress(), server.boundPort(), sec, cfg));
    }

    /**
     * Encodes the ints one after another as call arguments; with no ints the arguments are empty.
     */
    private static Xdr ints(int... v) {
        Xdr x = new Xdr(0);
        for (int i : v) {
            x.putInt(i);
        }
        return x;
    }

    @Test
    void servesCallsFromSeveralConnectionsAndThreads() throws Exception {
        RpcServer server = serve(new SysServerAuth());
        RpcClient[] clients = {client(server, AuthSys.of("box", 1000, 100), CFG), client(server, AuthNone.INSTANCE, CFG)};
        ExecutorService pool = keep(Executors.newFixedThreadPool(8));
        List<Future<int[]>> sums = new ArrayList<>();
        for (int i = 0; i < 200; i++) {
            int n = i;
            RpcClient c = clients[i % 2];
            sums.add(pool.submit(() -> new int[] {n, c.call(PROG, 1, 1, ints(n, 1000)).getInt()}));
        }
        for (Future<int[]> f : sums) {
            int[] r = f.get();
            assertEquals(r[0] + 1000, r[1]);
        }
        // Two connections for 200 calls: each client carries all of its calls on one connection.
        assertEquals(2, server.connectionCount());
        // The test expects procedure 0 to return empty results, although dispatch has no case for
        // 0 and its default would refuse it.
        assertEquals(0, clients[0].call(PROG, 2, 0, ints()).remaining());

        server.close();
        assertFalse(server.isRunning());
        // After close the server reports not running, and a call on the old connection must fail
        // with IOException.
        assertThrows(IOException.class, () -> clients[0].call(PROG, 1, 1, ints(1, 2)));
    }

    @Test
    void authSysIdentityReachesTheProgram() throws Exception {
        RpcServer server = serve(new SysServerAuth());
        // AUTH_SYS with uid 1000, gid 100 and gids {4, 24} reads back as flavour 1, uid 1000, 2
        // gids and name box; AUTH_NONE reads back as flavour 0 and uid -1.
        Xdr sys = client(server, AuthSys.of("box", 1000, 100, new int[] {4, 24}), CFG).call(PROG, 1, 2, ints());
        assertEquals(1, sys.getInt());
        assertEquals(1000, sys.getInt());
        assertEquals(2, sys.getInt());
        assertEquals("box", sys.getString());
        Xdr none = client(server, AuthNone.INSTANCE, CFG).call(PROG, 1, 2, ints());
        assertEquals(0, none.getInt());
        assertEquals(-1, none.getInt());
    }

    @Test
    void servesSocketsHandedInByTheHost() throws Exception {
        RpcServer server = keep(new RpcServer(RpcServerConfig.defaults()));
        server.register(program);
        // With no listener opened, boundPort throws IllegalStateException, and connections arrive
        // only through serveSocket.
        server.startWithoutListener();
        assertFalse(server.hasListener());
        assertThrows(IllegalStateException.class, server::boundPort);
        // The test's own listener on an ephemeral loopback port with backlog 5 plays the host that
        // accepts the connection.
        ServerSocket host = keep(new ServerSocket(0, 5, LOOPBACK));
        // accept blocks, so it runs on a virtual thread; if it fails, nothing is served and the
        // client call below fails instead.
        Thread.ofVirtual().start(() -> {
            try {
                server.serveSocket(host.accept());
            } catch (IOException ignored) {
                // the call below fails then
            }
        });
        RpcClient c = keep(new RpcClient(LOOPBACK.getHostAddress(), host.getLocalPort(), AuthSys.root(), CFG));
        // Version 2, procedure 1 adds 3 and 4 to give 7 over the handed-in socket, which counts as
        // the server's one connection.
        assertEquals(7, c.call(PROG, 2, 1, ints(3, 4)).getInt());
        assertEquals(1, server.connectionCount());
    }

    @Test
    void failuresComeBackTyped() throws Exception {
        RpcServer server = serve(new SysServerAuth());
        RpcClient c = client(server, AuthSys.root(), CFG);

        // Status by case: program PROG + 1 gives 1; version 3 gives 2 with the range 1..2;
        // procedure 9 gives 3; one int where two are read gives 4.
        assertEquals(1, assertThrows(RpcException.Accept.class, () -> c.call(PROG + 1, 1, 1, ints())).acceptStat());
        RpcException.Accept mismatch = assertThrows(RpcException.Accept.class, () -> c.call(PROG, 3, 1, ints(1, 2)));
        assertEquals(2, mismatch.acceptStat());
        assertEquals(1, mismatch.lowVersion());
        assertEquals(2, mismatch.highVersion());
        assertEquals(3, assertThrows(RpcException.Accept.class, () -> c.call(PROG, 1, 9, ints())).acceptStat());
        assertEquals(4, assertThrows(RpcException.Accept.class, () -> c.call(PROG, 1, 1, ints(1))).acceptStat());

        // Flavour 3 is one SysServerAuth does not take, so the call is denied with AUTH_ERROR and
        // auth status 5.
        RpcException.Denied denied = assertThrows(RpcException.Denied.class,
                () -> client(server, flavor(3), CFG).call(PROG, 1, 1, ints(1, 2)));
        assertEquals(RpcConst.AUTH_ERROR, denied.rejectStat());
        assertEquals(5, denied.authStat());

        // Procedure 4 outlasts the 200 ms timeout because the latch counts down only after the
        // Timeout is seen; the next call then adds 1 + 2.
        RpcClient impatient = client(server, AuthSys.root(), CFG.callTimeoutMs(200));
        assertThrows(RpcException.Timeout.class, () -> impatient.call(PROG, 1, 4, ints()));
        release.countDown();
        // the connection survives the timeout and the late reply is dropped
        assertEquals(3, impatient.call(PROG, 1, 1, ints(1, 2)).getInt());
    }

    @Test
    void malformedAuthSysCredentialsAreDenied() throws Exception {
        RpcServer server = serve(new SysServerAuth());
        // An AUTH_SYS body with stamp 0, an empty machine name, uid 0, gid 0 and a gid count of
        // 17, one more than the 16 the flavour allows.
        Xdr tooManyGids = ints(0, 0, 0, 0, 17);
        // The other two bodies are a machine-name length of 300, above the flavour's 255, with no
        // bytes after it, and two bytes, too short for the stamp; each is sent as flavour 1 and
        // must be denied with auth status 1.
        for (byte[] body : new byte[][] {ints(0, 300).toByteArray(), tooManyGids.toByteArray(), new byte[2]}) {
            RpcClient c = client(server, call(new OpaqueAuth(1, body)), CFG);
            assertEquals(1, assertThrows(RpcException.Denied.class, () -> c.call(PROG, 1, 1, ints(1, 2))).authStat());
        }
    }

    @Test
    void compositeRoutesEachFlavourToItsOwner() throws Exception {
        // A factory that can make no session, so the GSS side can only refuse, while AUTH_SYS
        // calls must still pass through SysServerAuth.
        GssSession.Factory noMechanism = new GssSession.Factory() {
            @Override public GssSession newInitiator() throws IOException { throw new IOException("none"); }
            @Override public GssSession newAcceptor() throws IOException { throw new IOException("none"); }
        };
        RpcServer server = serve(CompositeServerAuth.of(GssServerAuth.using(noMechanism), new SysServerAuth()));

        assertEquals(5, client(server, AuthSys.root(), CFG).call(PROG, 1, 1, ints(2, 3)).getInt());
        // An RPCSEC_GSS data credential whose handle names no context must get auth status 13 from
        // the GSS side; flavour 3, which neither part takes, gets 5.
        RpcSecurity unknownContext = call(RpcGssCred.forData(new byte[16], 1, GssService.NONE).toOpaqueAuth());
        assertEquals(13, assertThrows(RpcException.Denied.class,
                () -> client(server, unknownContext, CFG).call(PROG, 1, 1, ints(2, 3))).authStat());
        assertEquals(5, assertThrows(RpcException.Denied.class,
                () -> client(server, flavor(3), CFG).call(PROG, 1, 1, ints(2, 3))).authStat());
    }

    @Test
    void messagesLargerThanOneFragmentCrossWhole() throws Exception {
        RpcServer server = serve(new SysServerAuth());
        // 2,500,000 random bytes from a fixed seed, echoed by procedure 3 and compared whole.
        byte[] big = new byte[2_500_000];
        new java.util.Random(7).nextBytes(big);
        Xdr args = new Xdr(0);
        args.putBytes(big);
        assertArrayEquals(big, client(server, AuthNone.INSTANCE, CFG).call(PROG, 1, 3, args).getBytes());

        // The same 2.5 MB arguments exceed this client's 1,000,000-byte message limit, so the call
        // must fail with RpcException.
        RpcClient small = client(server, AuthNone.INSTANCE, CFG.maxMessageBytes(1_000_000));
        assertThrows(RpcException.class, () -> small.call(PROG, 1, 3, args));
    }

    /**
     * A credential of the given flavour with an empty body.
     */
    private static RpcSecurity flavor(int flavor) {
        return call(new OpaqueAuth(flavor, new byte[0]));
    }

    /** A client flavour that sends a fixed credential and protects nothing. */
    private static RpcSecurity call(OpaqueAuth cred) {
        // The same Call object is returned for every call; it holds no per-call state.
        RpcSecurity.Call c = new RpcSecurity.Call() {
            @Override public OpaqueAuth credential() { return cred; }
            // It always sends the none verifier and accepts any reply verifier, so the server's
            // verdict rests on the credential alone.
            @Override public OpaqueAuth verifier(byte[] callHeader) { return OpaqueAuth.NONE; }
            @Override public byte[] wrapArgs(byte[] body) { return body; }
            @Override public byte[] unwrapResults(byte[] results) { return results; }
            @Override public void verifyReply(OpaqueAuth verifier) { }
        };
        return new RpcSecurity() {
            @Override public int flavor() { return cred.flavor(); }
            @Override public Call beginCall() { return c; }
        };
    }
}
