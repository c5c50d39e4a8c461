/*
 * Runs an ONC RPC server over TCP, either listening on its own socket or serving sockets handed in
 * by an embedding host. Both paths go through admit, which applies the connection cap, the
 * source-port rule and the socket options, then starts a per-connection reader thread. The reader
 * frames whole records and submits each one to a shared fixed-size worker pool. A worker decodes
 * the call header, asks the connection's auth context for a verdict, dispatches to the registered
 * program, and writes the encoded reply back on the same channel. Programs must be registered
 * before either start method, and close tears down the listener, connections, workers, programs
 * and auth policy in that order.
 */
package net.velledex.rpc;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import net.velledex.rpc.auth.ServerAuth;
import net.velledex.util.NfsLog;
import net.velledex.xdr.Xdr;
import net.velledex.xdr.XdrException;

/**
 * ONC RPC server: listens on TCP, frames record messages, parses the call header, and dispatches.
 *
 * <p>Each connection has a reader thread that hands every message to a shared worker pool, so one slow
 * call does not hold up the other calls travelling on the same connection.
 *
 * <p>A server can also be run embedded: {@link #startWithoutListener()} starts no accept thread, and the
 * embedding host hands connections in through {@link #serveSocket(Socket)}.
 */
public final class RpcServer implements Closeable {

    /**
     * Supplies the bind address, limits, socket options, thread factory and auth policy, and is
     * read throughout the server's life.
     */
    private final RpcServerConfig config;
    /**
     * Keyed by program number; a second registration with the same number replaces the first. It
     * is filled before start and then only read by worker threads.
     */
    private final Map<Integer, RpcProgram> programs = new ConcurrentHashMap<>();
    /**
     * Live connections: admit adds each one and Conn.close removes it, so its size is what the
     * maxConnections cap is checked against.
     */
    private final Set<Conn> connections = ConcurrentHashMap.newKeySet();
    /**
     * Incremented before use, so the first connection gets id 1.
     */
    private final AtomicLong connectionIds = new AtomicLong();
    /**
     * Set by either start method and cleared by close, so each of them takes effect once; a failed
     * bind in start clears it again.
     */
    private final AtomicBoolean running = new AtomicBoolean();

    /**
     * Stays null when started through startWithoutListener, which is what boundPort, boundAddress
     * and hasListener test.
     */
    private ServerSocket listener;
    /**
     * Volatile because isRunning and noListener read it from other threads.
     */
    private volatile boolean hosted;
    private Thread acceptThread;
    /**
     * Created by startWorkers in both start paths and shut down by close.
     */
    private ThreadPoolExecutor workers;

    public RpcServer(RpcServerConfig cfg) {
        this.config = cfg;
    }

    /** Register a program. Must happen before start(). */
    public void register(RpcProgram program) {
        // Registration after start is refused because worker threads are already reading the map.
        if (running.get()) {
            throw new IllegalStateException("cannot register after start()");
        }
        programs.put(program.program(), program);
    }

    /** Start listening and serving. */
    public void start() throws IOException {
        // compareAndSet lets only one of several concurrent start calls proceed.
        if (!running.compareAndSet(false, true)) {
            throw new IllegalStateException("already started");
        }
        if (programs.isEmpty()) {
            throw new IllegalStateException("no programs registered");
        }
        this.listener = new ServerSocket();
        try {
            listener.setReuseAddress(true);
            // With port 0 the system picks a free port, which boundPort then reports.
            listener.bind(new InetSocketAddress(config.bindAddress(), config.port()), config.backlog());
        } catch (IOException e) {
            // A port in use leaves the server stopped, so start() may be tried again.
            listener.close();
            running.set(false);
            throw e;
        }

        // Workers must exist before any connection is admitted, since each reader thread submits
        // its messages to them.
        startWorkers();

        // Threads are named by prefix plus thread id, for example nfs4-rpc-accept-17.
        this.acceptThread = namedFactory("nfs4-rpc-accept").newThread(this::acceptLoop);
        acceptThread.start();

        NfsLog.info("RPC server listening on %s", listener.getLocalSocketAddress());
    }

    /**
     * Start with no listener of its own, accepting connections handed in by an embedding host through
     * {@link #serveSocket(Socket)}. The worker pool comes up exactly as in {@link #start()}, and
     * {@link #close()} tears it down the same way.
     */
    public void startWithoutListener() {
        if (!running.compareAndSet(false, true)) {
            throw new IllegalStateException("already started");
        }
        if (programs.isEmpty()) {
            throw new IllegalStateException("no programs registered");
        }
        this.hosted = true;
        startWorkers();
        NfsLog.info("RPC server started; connections are handed in by the host");
    }

    private void startWorkers() {
        // Core and maximum sizes are equal, so the pool is fixed and the 60 second keep-alive
        // never applies. The queue is bounded, and CallerRunsPolicy makes a reader thread run
        // handle itself when the queue is full. That stops it reading further records until the
        // call finishes. With 8 workers and a depth of 64, the 73rd outstanding message runs on
        // the reader.
        this.workers = new ThreadPoolExecutor(config.workerThreads(),
                config.workerThreads(),
                60L,
                TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(config.workerQueueDepth()),
                namedFactory("nfs4-rpc-worker"),
                new ThreadPoolExecutor.CallerRunsPolicy());
        workers.allowCoreThreadTimeOut(false);
    }

    /**
     * Serve one already-accepted connection. The server's connection cap, privileged-port rule, socket
     * options and reader thread apply exactly as for connections accepted by {@link #start()}.
     *
     * @throws IOException when the connection is refused or its socket cannot be set up
     */
    public RpcConnection serveSocket(Socket accepted)
            throws IOException {
        // Calling this before a start method or after close throws, and the socket is left for the
        // caller to close.
        if (!running.get()) {
            throw new IllegalStateException("not running");
        }
        return admit(accepted);
    }

    private ThreadFactory namedFactory(String name) {
        return r -> {
            Thread t = config.threadFactory().newThread(r);
            t.setName(name + "-" + t.threadId());
            return t;
        };
    }

    /** The port actually bound; useful when configured with port 0. */
    public int boundPort() {
        // Reads the field once into a local, so the null check and the port lookup see the same
        // socket.
        ServerSocket s = listener;
        if (s == null) {
            throw new IllegalStateException(noListener());
        }
        return s.getLocalPort();
    }

    /** The address actually bound. */
    public SocketAddress boundAddress() {
        ServerSocket s = listener;
        if (s == null) {
            throw new IllegalStateException(noListener());
        }
        return s.getLocalSocketAddress();
    }

    public boolean isRunning() {
        // In hosted mode there is no listener to inspect, so only the running flag counts.
        if (hosted) {
            return running.get();
        }
        return running.get() && listener != null && !listener.isClosed();
    }

    private String noListener() {
        return hosted ? "started without a listener: the host owns the port" : "not started";
    }

    /**
     * True when this server owns a listening socket, that is, it was started through
     * {@link #start()}.
     */
    public boolean hasListener() {
        return listener != null;
    }

    public int connectionCount() {
        return connections.size();
    }

    // -- accept ------------------------------------------------------------------------------------

    private void acceptLoop() {
        // close closes the listener, so a blocked accept throws. isRunning is then false, so the
        // loop ends without a warning.
        while (isRunning()) {
            Socket s;
            try {
                s = listener.accept();
            } catch (IOException e) {
                if (isRunning()) {
                    NfsLog.warn("accept failed: %s", e);
                }
                return;
            }
            try {
                // A refused or unconfigurable socket is closed here, whereas through serveSocket
                // the IOException goes back to the host instead.
                admit(s);
            } catch (IOException e) {
                NfsLog.warn("rejecting %s: %s", s.getRemoteSocketAddress(), e.getMessage());
                closeQuietly(s);
            }
        }
    }

    /**
     * Admit and start one connection: the cap, the socket options, the reader thread, the registry
     * insertion. {@link #acceptLoop} and {@link #serveSocket(Socket)} both come through here.
     */
    private Conn admit(Socket socket) throws IOException {
        // With a cap of 100 and 100 connections open, the 101st is refused before any thread is
        // created.
        if (connections.size() >= config.maxConnections()) {
            throw new IOException("connection limit of " + config.maxConnections() + " reached");
        }
        // Only source ports below 1024 pass: 1023 is admitted and 1024 is refused.
        if (config.requirePrivilegedPort() && socket.getPort() >= 1024) {
            throw new IOException(
                    "source port " + socket.getPort() + " is not privileged and this export requires it");
        }
        socket.setTcpNoDelay(config.tcpNoDelay());
        // A positive timeout makes a blocked read fail with SocketTimeoutException, which ends
        // readLoop and closes the connection. Zero or less keeps the socket's default.
        if (config.idleTimeoutMs() > 0) {
            socket.setSoTimeout(config.idleTimeoutMs());
        }
        // The constructor can throw while building the channel or auth context, and the connection
        // is then never added to the set.
        Conn conn = new Conn(connectionIds.incrementAndGet(), socket);
        // Added before its reader starts, so a reader that fails at once still finds itself in the
        // set when close removes it.
        connections.add(conn);
        conn.start();
        NfsLog.debug("connection %d accepted from %s", conn.id(), conn.remoteAddress());
        return conn;
    }

    @Override
    public void close() {
        // Returns at once when the server was never started or is already closed.
        if (!running.compareAndSet(true, false)) {
            return;
        }
        try {
            if (listener != null) {
                listener.close();
            }
        } catch (IOException e) {
            NfsLog.warn("closing the listener failed: %s", e);
        }
        // Each Conn.close removes itself from this set during the loop; iteration over a
        // ConcurrentHashMap key set tolerates that.
        for (Conn c : connections) {
            c.close();
        }
        connections.clear();
        if (workers != null) {
            // shutdownNow interrupts running workers and discards queued messages, so calls still
            // in flight get no reply.
            workers.shutdownNow();
        }
        // Programs are shut down after the workers, and one failing program does not stop the rest
        // from being shut down.
        for (RpcProgram p : programs.values()) {
            try {
                p.shutdown();
            } catch (RuntimeException e) {
                NfsLog.error(e, "program %d failed to shut down", p.program());
            }
        }
        // Close errors from the auth policy must not turn an orderly shutdown into a crash.
        try {
            config.auth().close();
        } catch (RuntimeException e) {
            NfsLog.warn("closing the auth policy failed: %s", e);
        }
        NfsLog.info("RPC server stopped");
    }

    private static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }

    // ------------------------------------------------------------------------------------------------
    // Connection
    // ------------------------------------------------------------------------------------------------

    private final class Conn implements RpcConnection {
        private final long id;
        /**
         * Frames and writes whole records; the constructor bounds a single message at
         * maxMessageBytes.
         */
        private final RecordChannel channel;
        /**
         * Created once per connection from the peer address and closed with the connection, so
         * auth state lives as long as the connection.
         */
        private final ServerAuth.Context authContext;
        private final Thread readerThread;
        /**
         * Per-connection state that programs can set through attach; if it is AutoCloseable, close
         * closes it.
         */
        private volatile Object attachment;
        /**
         * Volatile because the reader, the workers and close all read it from different threads.
         */
        private volatile boolean open = true;

        Conn(long id, Socket socket) throws IOException {
            this.id = id;
            this.channel = new RecordChannel(socket, config.maxMessageBytes());
            this.authContext = config.auth().newContext(socket.getRemoteSocketAddress());
            this.readerThread = namedFactory("nfs4-rpc-conn").newThread(this::readLoop);
        }

        void start() {
            readerThread.start();
        }

        // ---- read loop -------------------------------------------------------------------------

        private void readLoop() {
            try {
                while (open) {
                    // Blocks until one complete record has arrived, or until EOF, idle timeout or
                    // close ends the loop.
                    byte[] message = channel.readMessage();
                    // Hand the record to the worker pool and come straight back for the next one.
                    workers.execute(() -> handle(message));
                }
            } catch (EOFException e) {
                NfsLog.debug("connection %d closed by peer", id);
            } catch (SocketTimeoutException e) {
                NfsLog.debug("connection %d idle for %d ms, dropping", id, config.idleTimeoutMs());
            } catch (IOException e) {
                // Once close has cleared open, the read failure it causes by closing the channel
                // is expected and not logged.
                if (open) {
                    NfsLog.debug("connection %d read failed: %s", id, e.getMessage());
                }
            } catch (RuntimeException e) {
                NfsLog.error(e, "connection %d reader failed", id);
            } finally {
                // Every way out of the loop closes the connection, which removes it from the set
                // and frees its slot under the cap.
                close();
            }
        }

        /**
         * Runs on a worker, or on the reader when the queue is full. Several calls from one
         * connection can run at once, so replies may go out in a different order from the calls
         * and clients match them by xid.
         */
        private void handle(byte[] message) {
            Xdr x = new Xdr(message);
            int xid;
            try {
                // The xid is read first so that any later failure can still be answered with a
                // reply the client can match.
                xid = x.getInt();
            } catch (XdrException e) {
                // Too short to contain a transaction id: nothing to correlate, so nothing to answer.
                NfsLog.warn("connection %d sent a %d byte message with no xid; dropping", id, message.length);
                // A record without an xid closes the whole connection, not just this call.
                close();
                return;
            }

            try {
                byte[] reply = process(xid, x);
                if (reply != null) {
                    channel.writeMessage(reply);
                }
            } catch (RpcException.Denied d) {
                // Denied comes from the auth policy or, through the rethrow in process, from a
                // program. It gets a denied reply with its reject and auth status.
                writeQuietly(deniedReply(xid, d.rejectStat(), d.authStat()));
            } catch (RpcException.Accept a) {
                // When the exception carries no verifier, the reply uses the NONE verifier.
                OpaqueAuth verifier = a.replyVerifier() != null ? a.replyVerifier() : OpaqueAuth.NONE;
                writeQuietly(acceptedReply(
                        xid,
                        verifier,
                        a.acceptStat(),
                        a.acceptStat() == RpcConst.PROG_MISMATCH ? versions(a.lowVersion(), a.highVersion()) :
                        null));
            } catch (XdrException e) {
                NfsLog.debug("connection %d sent undecodable arguments: %s", id, e.getMessage());
                // Reached when the call header itself cannot be decoded, for example a truncated
                // credential. No auth verdict exists yet, so the verifier is NONE.
                writeQuietly(acceptedReply(xid, OpaqueAuth.NONE, 4, null));
            } catch (IOException e) {
                NfsLog.debug("connection %d failed on xid %08x: %s", id, xid, e.getMessage());
                // A failure to send this error reply closes the connection inside writeQuietly.
                writeQuietly(acceptedReply(xid, OpaqueAuth.NONE, 5, null));
            } catch (RuntimeException e) {
                NfsLog.error(e, "connection %d: unhandled failure on xid %08x", id, xid);
                writeQuietly(acceptedReply(xid, OpaqueAuth.NONE, 5, null));
            }
        }

        /**
         * Decode and dispatch one call.
         *
         * @return the encoded reply, or {@code null} when no reply is to be sent
         */
        private byte[] process(int xid, Xdr x)
                throws IOException {
            // The reader is positioned just past the xid that handle already consumed.
            int mtype = x.getInt();
            // Message type 0 is CALL.
            if (mtype != RpcConst.MSG_CALL) {
                NfsLog.debug("connection %d sent message type %d, not a CALL", id, mtype);
                return null;
            }
            int rpcvers = x.getInt();
            if (rpcvers != RpcConst.RPC_VERSION) {
                // Any RPC version other than RPC_VERSION gets a denied reply naming RPC_VERSION as
                // both lowest and highest.
                return mismatchReply(xid);
            }
            int prog = x.getInt();
            int vers = x.getInt();
            int proc = x.getInt();

            OpaqueAuth cred = OpaqueAuth.decode(x);
            // The verifier is auth-flavour specific and is consumed by the auth policy, not us.
            byte[] callHeader = x.toByteArray(0, x.position());
            OpaqueAuth verf = OpaqueAuth.decode(x);
            Xdr args = x.sliceRemaining();

            ServerAuth.CallInfo call = new ServerAuth.CallInfo(prog, vers, proc, cred, verf, callHeader,
                    args, remoteAddress());
            // The verdict is Drop, Handled or Proceed. Any other kind fails the cast below with a
            // RuntimeException, which handle answers.
            ServerAuth.AuthVerdict verdict = authContext.verify(call);

            if (verdict instanceof ServerAuth.AuthVerdict.Drop) {
                return null;
            }
            if (verdict instanceof ServerAuth.AuthVerdict.Handled handled) {
                // The policy supplies the verifier and body itself, and the program is never
                // called.
                return acceptedReply(xid, handled.replyVerifier(), RpcConst.SUCCESS, handled.replyBody());
            }
            ServerAuth.AuthVerdict.Proceed go =
                    (ServerAuth.AuthVerdict.Proceed) verdict;

            RpcProgram program = programs.get(prog);
            if (program == null) {
                // An unknown program number is answered with the verdict's verifier and no body.
                return acceptedReply(xid, go.replyVerifier(), 1, null);
            }
            // The range is inclusive: with low 4 and high 4, versions 3 and 5 get PROG_MISMATCH
            // carrying 4 and 4.
            if (vers < program.lowVersion() || vers > program.highVersion()) {
                return acceptedReply(
                        xid,
                        go.replyVerifier(),
                        RpcConst.PROG_MISMATCH,
                        versions(program.lowVersion(), program.highVersion()));
            }

            // Procedure 0 is the standard null ping; it carries and returns nothing.
            byte[] plain;
            // Procedure 0 never reaches the program, but its empty result still goes through
            // resultWrapper below.
            if (proc == 0) {
                plain = new byte[0];
            } else {
                Xdr results = new Xdr(1024);
                // The request carries the arguments and principal from the verdict, plus this
                // connection, so programs can reach its attachment.
                RpcRequest request = new RpcRequest(prog, vers, proc, xid, go.args(), go.principal(), this);
                try {
                    program.dispatch(request, results);
                } catch (RpcException.Denied d) {
                    // Rethrown so that handle encodes a denied reply; the other failures are
                    // answered here with the verdict's verifier rather than NONE.
                    throw d;
                } catch (RpcException.Accept a) {
                    return acceptedReply(
                            xid,
                            go.replyVerifier(),
                            a.acceptStat(),
                            a.acceptStat() == RpcConst.PROG_MISMATCH ? versions(a.lowVersion(), a.highVersion()) :
                                                  null);
                } catch (XdrException e) {
                    NfsLog.debug("connection %d sent undecodable arguments: %s", id, e.getMessage());
                    return acceptedReply(xid, go.replyVerifier(), 4, null);
                } catch (IOException e) {
                    NfsLog.debug("connection %d failed on xid %08x: %s", id, xid, e.getMessage());
                    return acceptedReply(xid, go.replyVerifier(), 5, null);
                } catch (RuntimeException e) {
                    NfsLog.error(e, "connection %d: unhandled failure on xid %08x", id, xid);
                    return acceptedReply(xid, go.replyVerifier(), 5, null);
                }
                plain = results.toByteArray();
            }

            byte[] body;
            try {
                // The verdict's wrapper transforms the plain results before they are sent.
                body = go.resultWrapper().wrap(plain);
            } catch (IOException | RuntimeException e) {
                // The reply cannot be protected, so the caller must get no reply at all rather than an
                // unprotected one. Returning null is DROP, and DROP is silence.
                NfsLog.warn("connection %d: the results of xid %08x could not be protected, so no reply is sent: %s",
                        id,
                        xid,
                        e.getMessage());
                return null;
            }
            return acceptedReply(xid, go.replyVerifier(), RpcConst.SUCCESS, body);
        }

        /**
         * Used only for error replies, so a failed write closes the connection rather than
         * propagating.
         */
        private void writeQuietly(byte[] reply) {
            try {
                channel.writeMessage(reply);
            } catch (IOException e) {
                NfsLog.debug("connection %d could not send an error reply: %s", id, e.getMessage());
                close();
            }
        }

        // ---- RpcConnection ---------------------------------------------------------------------

        @Override
        public long id() {
            return id;
        }

        @Override
        public SocketAddress remoteAddress() {
            return channel.remoteAddress();
        }

        @Override
        public SocketAddress localAddress() {
            return channel.localAddress();
        }

        @Override
        public Object attachment() {
            return attachment;
        }

        @Override
        public void attach(Object state) {
            this.attachment = state;
        }

        @Override
        public boolean isOpen() {
            // Both flags must hold: close clears open, and the channel can also be closed beneath
            // it.
            return open && channel.isOpen();
        }

        @Override
        public void close() {
            // A second call returns early, so the set removal and the auth and attachment close
            // run once.
            if (!open) {
                return;
            }
            open = false;
            connections.remove(this);
            // Closing the channel unblocks the reader's pending read, which then ends its loop.
            channel.close();
            try {
                authContext.close();
            } catch (RuntimeException e) {
                NfsLog.debug("connection %d auth context close failed: %s", id, e.getMessage());
            }
            // An attachment that is AutoCloseable is released together with the connection, and
            // its close errors are only logged.
            if (attachment instanceof AutoCloseable c) {
                try {
                    c.close();
                } catch (Exception e) {
                    NfsLog.debug("connection %d attachment close failed: %s", id, e.getMessage());
                }
            }
        }

        @Override
        public String toString() {
            return "Conn[" + id + " " + remoteAddress() + "]";
        }
    }

    // ------------------------------------------------------------------------------------------------
    // Reply encoding
    // ------------------------------------------------------------------------------------------------

    private static byte[] versions(int low, int high) {
        // Encodes the low and high version as two 4-byte integers, 8 bytes in all.
        Xdr x = new Xdr(8);
        x.putInt(low);
        x.putInt(high);
        return x.toByteArray();
    }

    private static byte[] acceptedReply(int xid, OpaqueAuth verf, int acceptStat, byte[] body) {
        // Sized as 64 bytes for the header plus the body length.
        Xdr x = new Xdr(64 + (body == null ? 0 : body.length));
        x.putInt(xid);
        x.putInt(RpcConst.MSG_REPLY);
        x.putInt(RpcConst.REPLY_ACCEPTED);
        // The verifier sits between the reply status and the accept status.
        verf.encode(x);
        x.putInt(acceptStat);
        if (body != null) {
            // The body is copied raw because callers pass bytes that are already XDR-encoded.
            x.putRaw(body, 0, body.length);
        }
        return x.toByteArray();
    }

    private static byte[] deniedReply(int xid, int rejectStat, int authStat) {
        Xdr x = new Xdr(32);
        x.putInt(xid);
        x.putInt(RpcConst.MSG_REPLY);
        x.putInt(RpcConst.REPLY_DENIED);
        x.putInt(rejectStat);
        if (rejectStat == RpcConst.RPC_MISMATCH) {
            // RPC_MISMATCH: the lowest and highest supported RPC versions.
            x.putInt(RpcConst.RPC_VERSION);
            x.putInt(RpcConst.RPC_VERSION);
        } else {
            // Rejections other than RPC_MISMATCH carry a single auth status.
            x.putInt(authStat);
        }
        return x.toByteArray();
    }

    private static byte[] mismatchReply(int xid) {
        // The auth status is ignored for RPC_MISMATCH, so 0 is only a placeholder.
        return deniedReply(xid, RpcConst.RPC_MISMATCH, 0);
    }
}
