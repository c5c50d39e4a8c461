package net.velledex.rpc;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import net.velledex.rpc.auth.RpcSecurity;
import net.velledex.util.NfsLog;
import net.velledex.xdr.Xdr;
import net.velledex.xdr.XdrException;

/**
 * ONC RPC v2 client over TCP.
 *
 * <p>One client is one TCP connection. Calls are multiplexed over it: any number
 * of threads may call {@link #call} at once, each gets a transaction id, and a
 * single reader thread routes replies back to them. A reply arrives as it pleases,
 * in whatever order the server finished, and is matched to its caller by that id.
 *
 * <p>The connection is opened and the security flavour established when the
 * client is constructed.
 */
public final class RpcClient implements Closeable {
    private static final int PRIV_PORT_HIGH = 1023;
    private static final int PRIV_PORT_LOW = 665;

    /**
     * Supplies both the first xid and the first reserved port tried.
     */
    private static final SecureRandom SEED = new SecureRandom();

    private final RpcConfig config;
    private final RecordChannel channel;
    private final RpcSecurity security;

    /**
     * Transaction ids need only be unique among those in flight, and random ids
     * make replayed or spoofed replies harder to slip in.
     */
    private final AtomicInteger xidCounter = new AtomicInteger(SEED.nextInt());

    /**
     * An entry exists from just before a call is written until exchange returns. A reply arriving
     * outside that window is dropped by the reader.
     */
    private final Map<Integer, Pending> pending = new ConcurrentHashMap<>();

    private final Thread reader;
    private volatile IOException fatal;
    private volatile boolean closed;
    private final AtomicBoolean closing = new AtomicBoolean();

    /**
     * Serialises the part of a call where its credential and verifier are made
     * and its place in the wire queue is taken.
     *
     * <p>Taking the turn fails once the caller's timeout runs out, rather than
     * waiting indefinitely.
     */
    private final ReentrantLock numbering = new ReentrantLock();

    /**
     * Serialises the write onto the channel.
     */
    private final ReentrantLock wire = new ReentrantLock();

    /**
     * How many calls have been written out, and how many replies have arrived. They are
     * counted apart because a call that has timed out may still have a reply owed to us,
     * and the connection is not idle until it arrives.
     */
    private final AtomicLong sent = new AtomicLong();
    private final AtomicLong answered = new AtomicLong();

    /**
     * How many calls are begun and not yet answered, matched against
     * {@link RpcSecurity#maxInFlight()}.
     */
    private final ReentrantLock flight = new ReentrantLock();
    private final Condition room = flight.newCondition();
    /**
     * Guarded by flight. A call and all its retries count as one.
     */
    private int inFlight;

    /**
     * How many used-up contexts one call may replace before giving up.
     */
    private static final int MAX_SPENT_CONTEXTS = 3;

    public RpcClient(String host, int port, RpcSecurity security, RpcConfig cfg) throws IOException {
        this.config = cfg;
        this.security = security;
        this.channel = new RecordChannel(openSocket(host, port, cfg), cfg.maxMessageBytes());
        // Started before establish, which is handed this client, so any call made while
        // establishing has its reply routed.
        this.reader = cfg.threadFactory().newThread(this::readLoop);
        this.reader.start();
        try {
            security.establish(this);
        } catch (IOException | RuntimeException e) {
            // Closes the socket and stops the reader, so a failed construction leaves neither
            // behind.
            close();
            throw e;
        }
    }

    private static Socket openSocket(String host, int port, RpcConfig cfg) throws IOException {
        InetSocketAddress remote = new InetSocketAddress(host, port);
        // Fails with the host name rather than a connect error against an unresolved address.
        if (remote.isUnresolved()) {
            throw new IOException("cannot resolve " + host);
        }
        Socket socket = null;
        if (cfg.privilegedPort()) {
            socket = tryPrivilegedBind();
            if (socket == null) {
                NfsLog.warn("could not bind a reserved local port; falling back to an ephemeral one. "
                        + "A server exporting with the 'secure' option will refuse this connection.");
            }
        }
        if (socket == null) {
            socket = new Socket();
        }
        try {
            // Options are set before connect. A receive buffer only affects the TCP window
            // negotiated at connect if it is set before it.
            socket.setTcpNoDelay(cfg.tcpNoDelay());
            socket.setKeepAlive(cfg.keepAlive());
            if (cfg.receiveBufferSize() > 0) {
                socket.setReceiveBufferSize(cfg.receiveBufferSize());
            }
            if (cfg.sendBufferSize() > 0) {
                socket.setSendBufferSize(cfg.sendBufferSize());
            }
            socket.connect(remote, cfg.connectTimeoutMs());
            return socket;
        } catch (IOException e) {
            try {
                // This also frees a reserved port the socket may already be bound to.
                socket.close();
            } catch (IOException ignored) {
                /* best effort */
            }
            throw e;
        }
    }

    private static Socket tryPrivilegedBind() {
        // span is 1023 - 665 + 1 = 359. A random start of 100 tries 765 first and wraps from 1023
        // to 665, so clients started together do not all contend for the same first port.
        int span = PRIV_PORT_HIGH - PRIV_PORT_LOW + 1;
        int start = SEED.nextInt(span);
        for (int i = 0; i < span; i++) {
            int port = PRIV_PORT_LOW + (start + i) % span;
            Socket s = new Socket();
            try {
                // Wildcard address, port only. Binding before connect is what fixes the local
                // port.
                s.bind(new InetSocketAddress(port));
                return s;
            } catch (BindException taken) {
                closeQuietly(s);
                // Taken or, for non-root, refused. Either way not ours.
            } catch (IOException e) {
                /* most likely EACCES for an unprivileged caller.
                re-trying will almost certainly be worse.*/
                closeQuietly(s);
                // Returns null here and after exhausting every port alike. The caller then falls
                // back to an ephemeral port.
                return null;
            }
        }
        return null;
    }

    private static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) { /* best effort */ }
    }

    // -- Calling the remote program ---------------------------------------------------------

    /**
     * Calls a remote procedure and returns its decoded results.
     *
     * <p>Simple result-code failures are reported as {@link RpcException.Accept exceptions}.
     * A context the server no longer accepts, or one that is used up, is replaced
     * and the call tried again.
     *
     * @param prog the program number
     * @param vers the version number
     * @param proc the procedure number
     * @param args the encoded arguments; nothing beyond this argument stream is sent
     * @return the decoded results, with the read position at their start
     * @throws RpcException.Accept if the server accepted the call but could not
     * execute it
     * @throws RpcException.Denied if the server rejected the call
     * @throws RpcException.Timeout if no reply arrives within the call timeout
     * @throws RpcException.Unverified if the reply cannot be verified to come from the peer we think we are talking to.
     * @throws IOException if the connection is lost or too confused to continue
     */
    public Xdr call(int prog, int vers, int proc, Xdr args) throws IOException {
        // enter and leave bracket the whole loop, so retries under a new context reuse the same
        // slot.
        enter();
        try {
            // One-element out-parameter: exchange stores in it the context the call went out
            // under, which is the one a refusal must replace.
            RpcSecurity.Call[] under = new RpcSecurity.Call[1];
            boolean refusedBefore = false;
            int spent = 0;
            for (;;) {
                try {
                    // Every attempt gets the full call timeout again.
                    return exchange(prog, vers, proc, args, null, under, config.callTimeoutMs());
                } catch (RpcSecurity.Spent e) {
                    // At most three replacements for used-up contexts. The fourth Spent is thrown.
                    if (++spent > MAX_SPENT_CONTEXTS) {
                        throw e;
                    }
                    replaceContext(null, e);
                } catch (RpcException.Denied refused) {
                    // A refusal is answered with a new context once only, and only for a
                    // credential or context problem. Timeout, Accept and Unverified are never
                    // retried.
                    if (refusedBefore || !refused.isContextProblem()) {
                        throw refused;
                    }
                    refusedBefore = true;
                    replaceContext(under[0], refused);
                }
            }
        } finally {
            leave();
        }
    }

    /**
     * Replaces the context a call was refused under, or the one that is used up.
     */
    private void replaceContext(RpcSecurity.Call under, IOException why) throws IOException {
        boolean renewed;
        try {
            // If renew returns false, no replacement was made, and the original failure is thrown
            // unchanged.
            renewed = security.renew(this, under);
        } catch (IOException | RuntimeException e) {
            // Say what was refused as well as what could not be done about it. A caller
            // reading only the message should not have to look for what happened first.
            String told = why.getMessage() + "; a new security context could not be made: "
                    + (e.getMessage() == null ? e.toString() : e.getMessage());
            NfsLog.warn("%s", told);
            // Keep the reject and auth status of what was refused: a caller testing
            // for an expired context asks of this, not of the replacement failing to form.
            if (why instanceof RpcException.Denied refused) {
                // Copying rejectStat and authStat keeps isContextProblem true for the thrown
                // exception.
                RpcException.Denied denied = new RpcException.Denied(refused.rejectStat(), refused.authStat(), told);
                denied.initCause(e);
                throw denied;
            }
            throw new IOException(told, e);
        }
        if (!renewed) {
            throw why;
        }
    }

    /**
     * Calls under a caller-supplied security context, with the default timeout.
     */
    public Xdr call(int prog, int vers, int proc, Xdr args, RpcSecurity.Call sec) throws IOException {
        // Calls with a given context are not counted against maxInFlight and are never retried
        // with a new context.
        return exchange(prog, vers, proc, args, sec, null, config.callTimeoutMs());
    }

    /**
     * Calls under a caller-supplied security context with a specific timeout.
     *
     * @param timeoutMs timeout in milliseconds
     */
    public Xdr call(int prog, int vers, int proc, Xdr args, RpcSecurity.Call sec, int timeoutMs) throws IOException {
        return exchange(prog, vers, proc, args, sec, null, timeoutMs);
    }

    private Xdr exchange(int prog, int vers, int proc, Xdr args, RpcSecurity.Call given,
            RpcSecurity.Call[] under, int timeoutMs) throws IOException {
        checkOpen();

        // Wraps from Integer.MAX_VALUE to MIN_VALUE, which is harmless while ids differ among
        // calls in flight.
        int xid = xidCounter.incrementAndGet();
        Pending p = new Pending();
        // Registered before the call is written, so a reply that arrives before awaitReply starts
        // still finds its Pending.
        pending.put(xid, p);

        try {
            // Marshalled before taking the lock, so slow marshalling holds up no other call.
            byte[] plain = args.toByteArray();

            // The credential and verifier are made under this lock, so that calls are
            // numbered in the order they go onto the wire.
            takeTurn(numbering, xid, timeoutMs);
            byte[] message;
            RpcSecurity.Call sec;
            try {
                sec = given != null ? given : security.beginCall();
                // Report the context before anything is written, so a caller that is
                // refused knows which context to replace.
                if (under != null) {
                    under[0] = sec;
                }
                message = buildCall(xid, prog, vers, proc, plain, sec);
                // Still inside the numbering lock. The wire is one queue, and must be written in
                // the order the calls were numbered above.
                takeTurn(wire, xid, timeoutMs);
            } finally {
                // Released only once wire is held, so the next call can build its message while
                // this one writes but cannot overtake it. Locks are always taken numbering then
                // wire. If the wire wait times out, only numbering is held, and it is released
                // here.
                numbering.unlock();
            }
            try {
                channel.writeMessage(message);
                // Counted only after a successful write, so a failed write leaves isSettled
                // expecting no reply for it.
                sent.incrementAndGet();
            } finally {
                wire.unlock();
            }

            // The reply wait gets the full timeoutMs again, as each lock wait did.
            byte[] reply = awaitReply(xid, p, timeoutMs);

            // Peel the layers back in reverse: static header first, then the security flavour
            // out over the results, then the results themselves.
            return parseReply(reply, xid, sec, prog, vers, proc);
        } finally {
            // Removed on every exit, so a later reply finds no entry and is dropped.
            pending.remove(xid);
        }
    }

    /**
     * A Timeout from here means nothing of this call has been written.
     */
    private void takeTurn(ReentrantLock turn, int xid, int timeoutMs) throws IOException {
        try {
            if (turn.tryLock(timeoutMs, TimeUnit.MILLISECONDS)) {
                return;
            }
        } catch (InterruptedException e) {
            // The interrupt status is restored before the interrupt is reported as
            // InterruptedIOException.
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("interrupted waiting to send xid " + xid);
        }
        throw new RpcException.Timeout("xid " + xid + " could not be sent within " + timeoutMs
                + " ms: another call is still being written to " + channel.remoteAddress());
    }

    /**
     * True when at least as many replies have arrived as calls have been written.
     * A call that timed out is not counted as settled until its reply arrives.
     */
    public boolean isSettled() {
        return answered.get() >= sent.get();
    }

    private void enter() throws IOException {
        // The deadline is fixed before waiting, so repeated or spurious wake-ups never stretch the
        // wait past callTimeoutMs.
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(config.callTimeoutMs());
        flight.lock();
        try {
            // maxInFlight is read on every pass, so waiting callers see a changed limit.
            while (inFlight >= security.maxInFlight()) {
                long left = deadline - System.nanoTime();
                if (left <= 0) {
                    // Nothing has been sent yet, so there is nothing to abandon.
                    throw new RpcException.Timeout("no room for another call within "
                            + config.callTimeoutMs() + " ms: " + inFlight + " are waiting for "
                            + channel.remoteAddress() + " to answer, and it takes no more at once");
                }
                try {
                    room.awaitNanos(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new InterruptedIOException("interrupted waiting for room to make a call");
                }
            }
            inFlight++;
        } finally {
            flight.unlock();
        }
    }

    private void leave() {
        flight.lock();
        try {
            inFlight--;
            // One slot has been freed, so waking one waiter is enough.
            room.signal();
        } finally {
            flight.unlock();
        }
    }

    private byte[] buildCall(int xid, int prog, int vers, int proc, byte[] plain, RpcSecurity.Call sec) throws IOException {
        Xdr head = new Xdr(512);
        head.putInt(xid);
        head.putInt(RpcConst.MSG_CALL);
        head.putInt(RpcConst.RPC_VERSION);
        head.putInt(prog);
        head.putInt(vers);
        head.putInt(proc);
        sec.credential().encode(head);

        // The verifier is computed over the header written so far.
        byte[] header = head.toByteArray(0, head.position());
        sec.verifier(header).encode(head);

        // Only the arguments pass through wrapArgs. The header stays as built.
        byte[] body = sec.wrapArgs(plain);
        byte[] message = new byte[head.limit() + body.length];
        System.arraycopy(head.array(), 0, message, 0, head.limit());
        System.arraycopy(body, 0, message, head.limit(), body.length);
        return message;
    }

    private byte[] awaitReply(int xid, Pending p, int timeoutMs) throws IOException {
        boolean got;
        try {
            got = p.done.await(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("interrupted waiting for xid " + xid);
        }
        if (!got) {
            throw new RpcException.Timeout("no reply to xid " + xid + " within " + timeoutMs
                    + " ms from " + channel.remoteAddress());
        }
        // Checked before reply, because a call released by failAll has a failure and no reply.
        if (p.failure != null) {
            throw p.failure;
        }
        return p.reply;
    }

    /**
     * Peels one reply back to its results. Takes the security call the request was made under, rather than whichever
     * the client is currently using: another call may have had its
     * context replaced in the meantime, and a reply has to be verified and decrypted with the key its own request named.
     */
    private Xdr parseReply(byte[] raw, int expectedXid, RpcSecurity.Call sec, int prog, int vers, int proc)
            throws IOException {
        Xdr x = new Xdr(raw);
        // The reader routed the message by this xid, so a mismatch means the message itself is
        // inconsistent.
        int xid = x.getInt();
        if (xid != expectedXid) {
            throw new RpcException("reply xid " + xid + " does not match call xid " + expectedXid);
        }
        int mtype = x.getInt();
        if (mtype != RpcConst.MSG_REPLY) {
            throw new RpcException("expected a REPLY but the message type is " + mtype);
        }
        int replyStat = x.getInt();
        // A denied reply carries no verifier, so it is decoded before verf is read.
        if (replyStat == RpcConst.REPLY_DENIED) {
            throw denied(x);
        }
        if (replyStat != RpcConst.REPLY_ACCEPTED) {
            throw new RpcException("unknown reply_stat " + replyStat);
        }
        OpaqueAuth verf = OpaqueAuth.decode(x);
        int acceptStat = x.getInt();
        if (acceptStat != RpcConst.SUCCESS) {
            throw accepted(acceptStat, x, prog, vers, proc);
        }
        byte[] results;
        try {
            // The verifier is checked before the results are unwrapped: authenticate
            // the message, then open it.
            sec.verifyReply(verf);
            // The rest of the reply is the results, possibly wrapped by the flavour.
            results = sec.unwrapResults(x.getRaw(x.remaining()));
        } catch (RpcException e) {
            // RpcException subtypes from the flavour pass through as they are. Only other
            // IOExceptions become Unverified.
            throw e;
        } catch (IOException e) {
            // A reply that cannot be verified must not be trusted, and a failure here is about
            // the message rather than the transport, so it is not answered by tearing the
            // connection down.
            throw new RpcException.Unverified("the reply to xid "
                    + expectedXid + " from " + channel.remoteAddress() + " could not be verified: " + e.getMessage(), e);
        }
        return new Xdr(results);
    }

    private static RpcException denied(Xdr x) throws XdrException {
        int rejectStat = x.getInt();
        if (rejectStat == RpcConst.RPC_MISMATCH) {
            // Read as unsigned 32-bit values, so large bounds print without a sign.
            long low = x.getUnsigned();
            long high = x.getUnsigned();
            return new RpcException.Denied(rejectStat, 0, "server speaks RPC versions " + low + ".." + high + ", not " + RpcConst.RPC_VERSION);
        }
        if (rejectStat == RpcConst.AUTH_ERROR) {
            int authStat = x.getInt();
            return new RpcException.Denied(rejectStat, authStat, "call rejected: " + RpcConst.authStatName(authStat));
        }
        return new RpcException.Denied(rejectStat, 0, "unknown reject_stat " + rejectStat);
    }

    private static RpcException accepted(int stat, Xdr x, int prog, int vers, int proc) throws XdrException {
        if (stat == RpcConst.PROG_MISMATCH) {
            int low = x.getInt();
            int high = x.getInt();
            return new RpcException.Accept(stat, low, high,
                    "program " + prog + " is exported at versions " + low + ".." + high + ", not " + vers);
        }
        return new RpcException.Accept(stat, RpcConst.acceptStatName(stat)
                + " for program " + prog + " version " + vers + " procedure " + proc);
    }

    // -- Reader -----------------------------------------------------------------------------

    private void readLoop() {
        try {
            while (!closed) {
                byte[] message = channel.readMessage();
                // Fewer than four bytes cannot hold an xid. The reader stops and every pending
                // call fails.
                if (message.length < 4) {
                    throw new RpcException("reply of " + message.length + " bytes has no xid");
                }
                // Counted before it is matched to a caller, so that late replies to
                // calls that have timed out are counted too.
                answered.incrementAndGet();

                int xid = ((message[0] & 0xff) << 24) | ((message[1] & 0xff) << 16)
                        | ((message[2] & 0xff) << 8) | (message[3] & 0xff);
                Pending p = pending.get(xid);
                if (p == null) {
                    // Its caller has timed out or gone. A late reply is normal, and not an error.
                    NfsLog.trace("dropping reply for unknown xid %08x", xid);
                    continue;
                }
                p.reply = message;
                p.done.countDown();
            }
        } catch (EOFException e) {
            // close() sets closed before closing the channel, so a local close is not reported as
            // the server hanging up.
            failAll(closed ? new IOException("connection closed locally")
                    : new IOException("server closed the connection", e));
        } catch (IOException e) {
            failAll(e);
        } catch (RuntimeException e) {
            // Any reader failure ends the connection, since there is no second reader to take
            // over.
            failAll(new IOException("RPC reader failed", e));
        }
    }

    private void failAll(IOException cause) {
        // fatal and closed are set before waiters are released, so checkOpen rejects calls that
        // start after this.
        fatal = cause;
        closed = true;
        for (Map.Entry<Integer, Pending> e : pending.entrySet()) {
            Pending p = e.getValue();
            p.failure = cause;
            p.done.countDown();
        }
        channel.close();
    }

    // -- State and lifecycle ----------------------------------------------------------------

    private void checkOpen() throws IOException {
        // Checked first so that the cause of death is attached.
        if (fatal != null) {
            throw new IOException("connection is dead", fatal);
        }
        if (closed || !channel.isOpen()) {
            throw new IOException("connection is closed");
        }
    }

    public boolean isOpen() {
        return !closed && fatal == null && channel.isOpen();
    }

    public SocketAddress remoteAddress() {
        return channel.remoteAddress();
    }

    public RpcConfig config() {
        return config;
    }

    @Override
    public void close() {
        // Only the first caller proceeds. A repeat or concurrent close returns at once.
        if (!closing.compareAndSet(false, true)) {
            return;
        }
        // Let the security flavor release anything the server holds for it.
        try {
            // Runs before the channel closes, so the flavour can still reach the server.
            security.close();
        } catch (RuntimeException e) {
            NfsLog.debug("closing the security flavor failed: %s", e.toString());
        }
        closed = true;
        channel.close();
        failAll(new IOException("connection closed"));
        reader.interrupt();
    }

    /**
     * A call in progress. Completed once: either by the reader handing it a
     * reply, or by {@link #failAll} when the connection dies.
     */
    private static final class Pending {
        /**
         * A count of one, released exactly once.
         */
        final CountDownLatch done = new CountDownLatch(1);
        volatile byte[] reply;
        volatile IOException failure;
    }
}
