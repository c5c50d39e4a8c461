package net.velledex.rpc.gss;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import net.velledex.rpc.OpaqueAuth;
import net.velledex.rpc.RpcClient;
import net.velledex.rpc.RpcConst;
import net.velledex.rpc.RpcException;
import net.velledex.rpc.auth.RpcSecurity;
import net.velledex.util.Bytes;
import net.velledex.util.Hex;
import net.velledex.util.NfsLog;
import net.velledex.xdr.Xdr;
import net.velledex.xdr.XdrException;

/**
 * The RPCSEC_GSS security flavor: credentials and verifiers carry GSS-API
 * tokens, a context is negotiated through INIT calls on procedure 0, and data
 * calls then flow under that context with their own sequence numbers and one
 * of three protection levels.
 *
 * <p>A context is made by {@link #establish} and made again by {@link #renew}
 * when it has used up its sequence numbers or the server stops honouring it.
 */
public final class RpcSecGss implements RpcSecurity {

    /** Bound on the data calls one context may carry. */
    private static final long DEFAULT_SEQUENCE_LIMIT = 1L << 31;

    /** Upper bound on the time allowed for the destroy call. */
    private static final int DESTROY_TIMEOUT_MS = 2000;

    /** Makes the mechanism sessions; the mechanism itself stays behind it. */
    private final GssSession.Factory factory;
    private final GssService service;
    private final int program;
    private final int version;
    /** One past the highest call number a context may use. */
    private final long sequenceLimit;

    /** A negotiated context and the server-assigned handle naming it. */
    private static final class Context {
        final GssSession session;
        /** The {@code ctx_handle} the server assigned and the data calls carry. */
        final byte[] handle;
        final int seqWindow;
        /** The last sequence number handed out; the first call gets 1. */
        final AtomicLong sequence = new AtomicLong();

        Context(GssSession session, byte[] handle, int seqWindow) {
            this.session = session;
            this.handle = handle;
            this.seqWindow = seqWindow;
        }
    }

    private final AtomicReference<Context> context = new AtomicReference<>();
    /** Set when a renewal fails, cleared when one succeeds. */
    private volatile boolean expired;

    /** The connection the context was established over. */
    private volatile RpcClient connection;

    /**
     * Set once the instance is closed, so that a negotiation finishing after
     * the close does not leave a mechanism session behind that nothing closes.
     */
    private volatile boolean closed;

    /**
     * The context whose renewal failed, the failure, and when it happened.
     * A caller that was already waiting for the renewal gets the same failure
     * instead of starting another negotiation.
     */
    private Context failedFor;
    private IOException failure;
    private long failedAtNanos;

    private RpcSecGss(GssSession.Factory factory, GssService service,
                      int program, int version, long sequenceLimit) {
        this.factory = factory;
        this.service = service;
        this.program = program;
        this.version = version;
        this.sequenceLimit = sequenceLimit;
    }

    // -- construction ---------------------------------------------------

    /**
     * The Kerberos V5 flavor for a connection to the server whose service has
     * the given host-based name (for example {@code "nfs@server.example"}).
     */
    public static RpcSecGss krb5(String serverPrincipal, GssService service,
                                 GssConfig cfg, int program, int version)
            throws IOException {
        return new RpcSecGss(JdkGssSession.Factory.forClient(serverPrincipal, cfg),
                service, program, version, DEFAULT_SEQUENCE_LIMIT);
    }

    /** NFS convenience overload: program/version {@code 100003/4}. */
    public static RpcSecGss krb5ForNfs(String host, GssService service, GssConfig cfg)
            throws IOException {
        return krb5("nfs@" + host, service, cfg, 100003, 4);
    }

    /** Use a custom mechanism factory — tests and other GSS-API mechanisms. */
    public static RpcSecGss using(GssSession.Factory factory, GssService service,
                                  int program, int version) {
        return new RpcSecGss(factory, service, program, version, DEFAULT_SEQUENCE_LIMIT);
    }

    /**
     * Return a copy of this configuration whose contexts end after {@code n}
     * calls rather than after the default. Usable only before a context has
     * been made.
     */
    public RpcSecGss sequenceLimit(long n) {
        // The limit is one past the highest number. With n = 2 only number 1 is used, so a context
        // makes one call. The default keeps every number below 2^31.
        if (n < 2 || n > DEFAULT_SEQUENCE_LIMIT) {
            throw new IllegalArgumentException("a context's sequence numbers end between 2 and 2147483648, not at " + n);
        }
        if (context.get() != null) {
            throw new IllegalStateException("this instance already has a context");
        }
        // The copy shares this factory, so closing either instance closes the factory for both.
        return new RpcSecGss(factory, service, program, version, n);
    }

    // -- RpcSecurity ----------------------------------------------------

    @Override
    public int flavor() {
        // 6 is the RPCSEC_GSS flavor number, also checked on reply verifiers.
        return 6;
    }

    /** The protection level this instance negotiates contexts with. */
    public GssService service() {
        return service;
    }

    /** The current context's {@code ctx_handle}, empty before negotiation. */
    public byte[] handle() {
        Context c = context.get();
        // A copy is returned so that callers cannot alter the handle that the calls carry.
        return c == null ? Bytes.EMPTY : c.handle.clone();
    }

    /** The current context's sequence window width (128 before negotiation). */
    public int seqWindow() {
        Context c = context.get();
        // This matches the fallback width that negotiation uses when the server reports no window.
        return c == null ? 128 : c.seqWindow;
    }

    /** The server's identity as established, or null before negotiation. */
    public String serverName() {
        Context c = context.get();
        return c == null ? null : c.session.peerName();
    }

    /** This client's identity as established, or null before negotiation. */
    public String clientName() {
        Context c = context.get();
        return c == null ? null : c.session.selfName();
    }

    /**
     * No more calls may be outstanding than the server's sequence window
     * holds; before negotiation there is no limit.
     */
    @Override
    public int maxInFlight() {
        Context c = context.get();
        return c == null ? Integer.MAX_VALUE : c.seqWindow;
    }

    @Override
    public boolean isExpired() {
        return expired;
    }

    /**
     * Negotiate a context over {@code client} unless one already exists, and
     * remember {@code client} for the destroy call.
     */
    @Override
    public synchronized void establish(RpcClient client) throws IOException {
        // The connection is replaced even when a context already exists, so destroy always uses
        // the latest one.
        this.connection = client;
        if (context.get() != null) {
            return;
        }
        // establish and renew lock the same monitor, so at most one negotiation runs at a time.
        install(negotiate(client));
    }

    /**
     * Replace the current context with a newly negotiated one.
     *
     * <p>{@code denied} is the call the server refused, or {@code null} when the
     * context ran out of sequence numbers. Returns false when there is no
     * context to renew, and true without negotiating when the context is
     * still usable or the refused call belonged to a context that has already
     * been replaced. A caller that arrived before the last renewal failed gets
     * that failure again instead of negotiating once more.
     */
    @Override
    public boolean renew(RpcClient client, Call denied) throws IOException {
        // Taken before the lock is entered, so a caller that was blocked while another caller's
        // renewal failed can be told apart from one that arrives after the failure.
        long arrived = System.nanoTime();
        synchronized (this) {
            Context current = context.get();
            if (current == null) {
                return false;
            }
            if (denied == null) {
                // Not yet spent: nothing to renew.
                if (current.sequence.get() < sequenceLimit) {
                    return true;
                }
            } else if (denied instanceof DataCall data && data.gss != current.session) {
                // The refused call ran on a context another caller already replaced.
                return true;
            }
            // failedFor == current means the failed context is still installed. The nanoTime
            // values are compared by subtraction so that counter wraparound does not matter; a
            // negative difference means the caller arrived before the failure.
            if (failedFor == current && arrived - failedAtNanos < 0) {
                // This renewal already failed while the caller was waiting.
                throw new IOException(failure.getMessage(), failure);
            }
            try {
                factory.refresh();
                Context renewed = negotiate(client);
                install(renewed);
                expired = false;
                failedFor = null;
                failure = null;
                NfsLog.info("%s; a new one was made in its place for %s, handle %s",
                        denied == null
                                ? "the RPCSEC_GSS context had made every call one context may"
                                : "the server no longer honoured the RPCSEC_GSS context",
                        renewed.session.peerName(), Hex.brief(renewed.handle, 12));
                return true;
            } catch (IOException | RuntimeException e) {
                expired = true;
                failedFor = current;
                // A RuntimeException is kept as an IOException so that later callers get a checked
                // failure. This caller still gets the original exception.
                failure = e instanceof IOException io ? io : new IOException(e.toString(), e);
                failedAtNanos = System.nanoTime();
                throw e;
            }
        }
    }

    /**
     * Install a freshly negotiated context unless the instance has since been
     * closed; in that case the new context's session is closed and the
     * negotiation reported as failed.
     */
    private void install(Context made) throws IOException {
        // The context is set before closed is read, and close sets closed before getAndSet. Either
        // close sees this context and closes it, or this method sees closed. The compareAndSet
        // lets only one of the two close the session.
        context.set(made);
        if (closed && context.compareAndSet(made, null)) {
            made.session.close();
            throw new IOException("the connection was closed while a security context was being made");
        }
    }

    /**
     * Establish a context. If the server refuses it and the factory had
     * something cached to discard, try once more without it; otherwise the
     * refusal goes to the caller.
     */
    private Context negotiate(RpcClient client) throws IOException {
        try {
            return attempt(client);
        } catch (Rejected | RpcException.Denied refused) {
            // The retry happens only when the factory really discarded something, and at most
            // once. A refusal of the second attempt goes to the caller.
            if (!factory.discardCached()) {
                throw refused;
            }
            NfsLog.info("the server refused a new RPCSEC_GSS context (%s);"
                    + " it is made once more with nothing kept from an earlier"
                    + " one", refused.getMessage());
            return attempt(client);
        }
    }

    /** The server answered an INIT call with neither completion nor a request to continue. */
    private static final class Rejected extends IOException {
        private static final long serialVersionUID = 1L;
        Rejected(String message) {
            super(message);
        }
    }

    private Context attempt(RpcClient client) throws IOException {
        GssSession gss = factory.newInitiator();
        try {
            return negotiate(client, gss);
        } catch (IOException | RuntimeException e) {
            // On success the session passes to the Context, and close() closes it from there.
            gss.close(); // do not leak a half-made mechanism context
            throw e;
        }
    }

    private Context negotiate(RpcClient client, GssSession gss) throws IOException {
        // The mechanism's first step is taken with no input token.
        byte[] outbound = gss.step(Bytes.EMPTY);
        byte[] ctxHandle = Bytes.EMPTY;
        for (int round = 0; round < 8; round++) {
            Xdr args = new Xdr(outbound.length + 16);
            args.putBytes(outbound);
            // Every round uses a fresh call carrying the handle from the previous reply; the first
            // round carries an empty handle.
            InitCall init = new InitCall(ctxHandle);
            Xdr reply = client.call(program, version, 0, args, init);
            RpcGssInitRes res = RpcGssInitRes.decode(reply);
            ctxHandle = res.handle();
            if (!res.isComplete() && !res.needsContinue()) {
                throw new Rejected("context establishment rejected: gss_major=" + res.gssMajor()
                        + " gss_minor=" + res.gssMinor());
            }
            // A completing reply may still carry a final token. It must go through step() before
            // isEstablished() can report true.
            outbound = res.token().length > 0 ? gss.step(res.token()) : Bytes.EMPTY;
            if (res.isComplete()) {
                if (!gss.isEstablished()) {
                    // The server claims completion but the local mechanism is not done,
                    // so the context cannot be used to make MICs.
                    throw new IOException("server reported the context complete but the local context is not established;"
                            + " the peer may not support mutual authentication as requested");
                }
                // The MIC covers the window exactly as the server sent it, so the raw value is
                // used here, before the fallback to 128.
                verifyInitReply(gss, init.replyVerifier, res.seqWindow());
                // A window of zero or less is replaced with 128, which is never below 1.
                int window = res.seqWindow() > 0 ? res.seqWindow() : 128;
                NfsLog.debug("RPCSEC_GSS context established with %s as %s, handle %s, window %d",
                        gss.peerName(), service.label(), Hex.brief(ctxHandle, 12), window);
                return new Context(gss, ctxHandle, window);
            }
            // A request to continue with nothing to send would repeat the same round without
            // progress.
            if (outbound.length == 0) {
                throw new IOException("server asked to continue but there is no token to send");
            }
        }
        throw new IOException("context establishment did not complete within 8 rounds");
    }

    /**
     * The verifier of the final INIT reply must be an RPCSEC_GSS MIC over the
     * sequence window the server reported.
     */
    private void verifyInitReply(GssSession gss, OpaqueAuth verifier, int window)
            throws IOException {
        if (verifier == null || verifier.flavor() != 6) {
            throw new IOException("final context reply carried "
                    + (verifier == null ? "no verifier" : RpcConst.flavorName(verifier.flavor()))
                    + " instead of an RPCSEC_GSS MIC");
        }
        Xdr w = new Xdr(4);
        // The window is encoded as one 4-byte XDR integer, for example 128 → 00 00 00 80.
        w.putInt(window);
        gss.verifyMic(verifier.body(), w.toByteArray());
    }

    @Override
    public Call beginCall() throws IOException {
        Context c = context.get();
        if (c == null) {
            throw new IOException("RPCSEC_GSS context is not established");
        }
        // Numbers are taken without the lock. Once one reaches the limit, every later call also
        // fails until a renewal installs a new context with a fresh counter.
        long seq = c.sequence.incrementAndGet();
        if (seq >= sequenceLimit) {
            // The context has no sequence numbers left; it must be renewed.
            throw new Spent("the RPCSEC_GSS context has made the "
                    + (sequenceLimit - 1) + " calls one context may");
        }
        // The call keeps this context's session and handle, so a renewal while it is in flight
        // does not change it.
        return new DataCall(c, seq, service);
    }

    @Override
    public void close() {
        closed = true;
        Context c = context.getAndSet(null);
        if (c != null) {
            // The destroy call signs its header with the session, so it must run before the
            // session is closed.
            destroy(c);
            c.session.close();
        }
        factory.close();
    }

    /**
     * Tell the server the context is finished with, if the connection is open
     * and settled. The destroy call takes its number from the same counter as
     * the data calls; a context with no number left is not destroyed. Failures
     * are only logged.
     */
    private void destroy(Context c) {
        RpcClient client = connection;
        if (client == null || !client.isOpen() || !client.isSettled()) {
            return;
        }
        // The destroy call draws from the same counter as the data calls, so it never reuses a
        // number a data call has had.
        long seq = c.sequence.incrementAndGet();
        if (seq >= sequenceLimit) {
            return;
        }
        try {
            client.call(program, version, 0, new Xdr(0),
                    new DestroyCall(c, seq, service),
                    Math.min(DESTROY_TIMEOUT_MS, client.config().callTimeoutMs()));
            NfsLog.debug("RPCSEC_GSS context %s destroyed", Hex.brief(c.handle, 12));
        } catch (IOException | RuntimeException e) {
            NfsLog.debug("the server was not told that RPCSEC_GSS context %s is finished with: %s",
                    Hex.brief(c.handle, 12), e.toString());
        }
    }

    @Override
    public String toString() {
        Context c = context.get();
        return "RPCSEC_GSS[" + service.label() + " handle="
                + (c == null ? "none pending" : Hex.brief(c.handle, 12)
                + " established") + "]";
    }

    // -- calls ----------------------------------------------------------

    /** One INIT call; keeps the reply verifier for checking once the context is complete. */
    private final class InitCall implements Call {
        private final byte[] ctxHandle;
        private OpaqueAuth replyVerifier;

        InitCall(byte[] ctxHandle) {
            this.ctxHandle = ctxHandle;
        }

        @Override
        public OpaqueAuth credential() {
            return RpcGssCred.forInit(ctxHandle, service).toOpaqueAuth();
        }

        @Override
        public OpaqueAuth verifier(byte[] callHeader) {
            // INIT calls carry no verifier, because there is no context yet to make a MIC with.
            return OpaqueAuth.NONE;
        }

        @Override
        public byte[] wrapArgs(byte[] plain) {
            return plain;
        }

        @Override
        public byte[] unwrapResults(byte[] wire) {
            return wire;
        }

        @Override
        public void verifyReply(OpaqueAuth verifier) {
            // The verifier is only kept here. negotiate checks it, and only on the reply that
            // completes the context.
            replyVerifier = verifier;
        }
    }

    /**
     * The destroy call: numbered and checksummed like a data call, with its
     * arguments and results passed through unchanged.
     */
    private static final class DestroyCall implements Call {
        private final GssSession gss;
        private final byte[] ctxHandle;
        private final long seq;
        private final GssService service;

        DestroyCall(Context c, long seq, GssService service) {
            this.gss = c.session;
            this.ctxHandle = c.handle;
            this.seq = seq;
            this.service = service;
        }

        @Override
        public OpaqueAuth credential() {
            return RpcGssCred.forDestroy(ctxHandle, seq, service).toOpaqueAuth();
        }

        @Override
        public OpaqueAuth verifier(byte[] callHeader) throws IOException {
            // The MIC covers the call header bytes given by the caller.
            return new OpaqueAuth(6, gss.getMic(callHeader));
        }

        @Override
        public byte[] wrapArgs(byte[] plain) {
            return plain;
        }

        @Override
        public byte[] unwrapResults(byte[] wire) {
            return wire;
        }

        @Override
        public void verifyReply(OpaqueAuth verifier) {
            // The destroy reply's verifier is not checked.
        }
    }

    /** A data call under an established context, protected at the instance's service level. */
    private static final class DataCall implements Call {
        private final GssSession gss;
        private final byte[] ctxHandle;
        private final long seq;
        private final GssService service;

        DataCall(Context c, long seq, GssService service) {
            this.gss = c.session;
            this.ctxHandle = c.handle;
            this.seq = seq;
            this.service = service;
        }

        @Override
        public OpaqueAuth credential() {
            return RpcGssCred.forData(ctxHandle, seq, service).toOpaqueAuth();
        }

        @Override
        public OpaqueAuth verifier(byte[] callHeader) throws IOException {
            return new OpaqueAuth(6, gss.getMic(callHeader));
        }

        /**
         * Integrity and privacy arguments are {@code opaque databody<>} where
         * databody is {@code {seq, args}}.
         */
        @Override
        public byte[] wrapArgs(byte[] plain) throws IOException {
            return switch (service) {
                case NONE -> plain;
                case INTEGRITY -> {
                    // The body is the 4-byte sequence number followed by the arguments. Integrity
                    // sends it as two opaques: the body, then its MIC.
                    byte[] body = withSeq(plain);
                    yield opaques(body, gss.getMic(body));
                }
                // Privacy sends a single opaque: the wrapped body.
                case PRIVACY -> opaques(gss.wrap(withSeq(plain)), null);
            };
        }

        @Override
        public byte[] unwrapResults(byte[] wire) throws IOException {
            return switch (service) {
                case NONE -> wire;
                case INTEGRITY -> {
                    Xdr in = new Xdr(wire);
                    byte[] body = in.getBytes();
                    byte[] checksum = in.getBytes();
                    // The checksum is verified before the sequence number is read from the body.
                    gss.verifyMic(checksum, body);
                    yield stripSeq(body);
                }
                case PRIVACY -> {
                    Xdr in = new Xdr(wire);
                    yield stripSeq(gss.unwrap(in.getBytes()));
                }
            };
        }

        @Override
        public void verifyReply(OpaqueAuth verifier) throws IOException {
            if (verifier.flavor() != 6) {
                throw new RpcException.Denied(RpcConst.AUTH_ERROR, 3,
                        "reply verifier is " + RpcConst.flavorName(verifier.flavor())
                                + ", not an RPCSEC_GSS MIC");
            }
            // The MIC covers the sequence number in network order.
            Xdr s = new Xdr(4);
            // seq stays below 2^31, so it fits in 4 unsigned bytes.
            s.putUnsigned(seq);
            gss.verifyMic(verifier.body(), s.toByteArray());
        }

        private byte[] withSeq(byte[] plain) {
            byte[] body = new byte[4 + plain.length];
            // Big-endian order, for example seq 258 → 00 00 01 02.
            body[0] = (byte) (seq >>> 24);
            body[1] = (byte) (seq >>> 16);
            body[2] = (byte) (seq >>> 8);
            body[3] = (byte) seq;
            System.arraycopy(plain, 0, body, 4, plain.length);
            return body;
        }

        /** Encode one or two XDR opaques, avoiding a copy when the buffer is already exactly filled. */
        private static byte[] opaques(byte[] first, byte[] second) {
            int size = Xdr.sizeOfOpaque(first.length)
                    + (second == null ? 0 : Xdr.sizeOfOpaque(second.length));
            Xdr out = new Xdr(size);
            out.putBytes(first);
            if (second != null) {
                out.putBytes(second);
            }
            byte[] exact = out.array();
            // The size is computed exactly, so the backing array is normally returned as is; a
            // larger array is trimmed by copying.
            return exact.length == out.limit() ? exact : out.toByteArray();
        }

        private byte[] stripSeq(byte[] body) throws IOException {
            long got;
            Xdr x = new Xdr(body);
            try {
                got = x.getUnsigned();
            } catch (XdrException e) {
                throw new IOException("protected reply body is too short to hold a sequence number", e);
            }
            // The reply must carry this call's own sequence number.
            if (got != seq) {
                throw new IOException("protected reply carries sequence number " + got
                        + " but this call used " + seq + "; the reply does not belong to it");
            }
            // Everything after the 4-byte number is the procedure's results.
            return x.getRaw(x.remaining());
        }
    }
}
