package net.velledex.rpc.gss;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.velledex.rpc.OpaqueAuth;
import net.velledex.rpc.RpcConst;
import net.velledex.rpc.RpcException;
import net.velledex.rpc.auth.RpcPrincipal;
import net.velledex.rpc.auth.ServerAuth;
import net.velledex.util.Bytes;
import net.velledex.util.Hex;
import net.velledex.util.NfsLog;
import net.velledex.xdr.Xdr;
import net.velledex.xdr.XdrException;

import org.ietf.jgss.GSSCredential;

/**
 * The server half of RPCSEC_GSS: the acceptor context table behind an export, shared by every connection.
 *
 * <h2>The handle keys the table</h2>
 * <p>Context handles are server-assigned, random and opaque. The connection a call arrived on takes no part in
 * the lookup, so a context established over one connection can be used on another.
 *
 * <h2>Reclaiming and the ceilings</h2>
 * <p>An uncompleted INIT goes first on every one of these.
 * <ul>
 * <li><b>A timeout.</b> An entry still being established is reaped once it is older than
 * {@link #handshakeTimeout}.
 * <li><b>A ceiling on the export.</b> When the table is full, the entry ranking lowest goes: an uncompleted INIT
 * before an established context, then the one idle longest.
 * <li><b>A ceiling on a peer address.</b> Counted over every connection from one address; over it, that
 * address's own lowest-ranking entry goes.
 * </ul>
 *
 * <h2>Old contexts</h2>
 * <p>An established context may be given a maximum age, after which calls on it are refused and it is
 * discarded.
 */
public final class GssServerAuth implements ServerAuth {

    private static final int HANDLE_BYTES = 16;
    static final int MAX_INIT_TOKEN = 128 * 1024;

    /** The default ceiling on contexts held by the export, uncompleted INITs included. */
    public static final int DEFAULT_MAX_CONTEXTS = 8192;

    /** The default ceiling on contexts held by one peer address. */
    public static final int DEFAULT_MAX_CONTEXTS_PER_ADDRESS = 1024;

    /** The default age at which an uncompleted INIT is reaped. */
    public static final Duration DEFAULT_HANDSHAKE_TIMEOUT = Duration.ofSeconds(60);

    /** The default age at which an established context stops being answered. */
    public static final Duration DEFAULT_MAX_CONTEXT_AGE = Duration.ofHours(10);

    private final GssSession.Factory factory;
    private final int seqWindow;
    private final GssService minimumService;
    private final int maxContexts;          //  over the export, as a whole
    private final int maxContextsPerAddress;
    private final long maxContextAgeNanos;  //  zero disables expiry
    private final long handshakeNanos;      //  an uncompleted INIT's age before it is reaped
    //  Keyed by the handle bytes and nothing else; every connection of the export shares this table.
    private final Map<Bytes.Key, Entry> contexts = new ConcurrentHashMap<>();
    //  Serializes admission across every connection, so the counting and the insertion are atomic together.
    private final Object admission = new Object();

    private GssServerAuth(GssSession.Factory factory, int seqWindow, GssService minimumService,
            int maxContexts, int maxContextsPerAddress, long maxContextAgeNanos, long handshakeNanos) {
        this.factory = factory;
        this.seqWindow = seqWindow;
        this.minimumService = minimumService;
        this.maxContexts = maxContexts;
        this.maxContextsPerAddress = maxContextsPerAddress;
        this.maxContextAgeNanos = maxContextAgeNanos;
        this.handshakeNanos = handshakeNanos;
    }

    private static GssServerAuth over(GssSession.Factory factory) {
        return new GssServerAuth(factory, 128, GssService.NONE,
                DEFAULT_MAX_CONTEXTS, DEFAULT_MAX_CONTEXTS_PER_ADDRESS,
                DEFAULT_MAX_CONTEXT_AGE.toNanos(), DEFAULT_HANDSHAKE_TIMEOUT.toNanos());
    }

    /**
     * Accepts with the given acceptor credential.
     */
    public static GssServerAuth krb5(GSSCredential acceptorCredential) {
        return over(JdkGssSession.Factory.forAcceptor(acceptorCredential));
    }

    /**
     * Accepts with a named service principal under the given configuration.
     */
    public static GssServerAuth krb5(String servicePrincipal, GssConfig cfg) throws IOException {
        return over(JdkGssSession.Factory.forServer(servicePrincipal, cfg));
    }

    /**
     * Accepts with any mechanism supplied through a factory.
     */
    public static GssServerAuth using(GssSession.Factory factory) {
        if (factory == null) throw new IllegalArgumentException("factory == null");
        return over(factory);
    }

    /**
     * Insists on a minimum {@code rpc_gss_service}. Calls below it are refused.
     */
    public GssServerAuth minimumService(GssService service) {
        if (service == null) throw new IllegalArgumentException("service == null");
        // Each setter builds a new instance with its own empty table. Configure the instance
        // before it serves, because contexts held by the old instance are not carried over.
        return new GssServerAuth(factory, seqWindow, service,
                maxContexts, maxContextsPerAddress, maxContextAgeNanos, handshakeNanos);
    }

    /**
     * The sequence window to offer.
     */
    public GssServerAuth seqWindow(int width) {
        if (width < 1) throw new IllegalArgumentException("the sequence window must be positive");
        return new GssServerAuth(factory, width, minimumService,
                maxContexts, maxContextsPerAddress, maxContextAgeNanos, handshakeNanos);
    }

    /**
     * The age at which an <i>established</i> context stops being answered. Zero or negative disables it.
     *
     * <p>An uncompleted initiation is timed out separately and under {@link #handshakeTimeout(Duration)}.
     */
    public GssServerAuth maxContextAge(Duration age) {
        if (age == null) throw new IllegalArgumentException("age == null");
        // Zero and negative ages both become 0, which isExpired() reads as "no maximum age".
        long nanos = age.isNegative() || age.isZero() ? 0 : age.toNanos();
        return new GssServerAuth(factory, seqWindow, minimumService,
                maxContexts, maxContextsPerAddress, nanos, handshakeNanos);
    }

    /**
     * How many contexts the export will hold, uncompleted INITs included.
     */
    public GssServerAuth maxContexts(int n) {
        if (n < 1) throw new IllegalArgumentException("at least one context must be allowed");
        return new GssServerAuth(factory, seqWindow, minimumService,
                n, maxContextsPerAddress, maxContextAgeNanos, handshakeNanos);
    }

    /**
     * How many contexts one peer address may hold.
     */
    public GssServerAuth maxContextsPerAddress(int n) {
        if (n < 1) throw new IllegalArgumentException("at least one context must be allowed");
        return new GssServerAuth(factory, seqWindow, minimumService,
                maxContexts, n, maxContextAgeNanos, handshakeNanos);
    }

    /**
     * The age at which an uncompleted initiation is reaped. Must be positive.
     */
    public GssServerAuth handshakeTimeout(Duration timeout) {
        if (timeout == null || timeout.isNegative() || timeout.isZero())
            throw new IllegalArgumentException("the handshake timeout must be positive");
        return new GssServerAuth(factory, seqWindow, minimumService,
                maxContexts, maxContextsPerAddress, maxContextAgeNanos, timeout.toNanos());
    }

    @Override public int[] flavors() { return new int[] {6}; }

    /**
     * The services offered, strongest first. A service below the configured minimum is not listed.
     */
    @Override public List<Offer> offers() {
        List<Offer> out = new ArrayList<>(3);
        // Services are ranked by their declaration order in GssService. A service ranked below
        // minimumService is left out.
        for (GssService s : new GssService[] {GssService.PRIVACY, GssService.INTEGRITY, GssService.NONE})
            if (s.ordinal() >= minimumService.ordinal())
                out.add(new Offer(6, s.wireValue()));
        return out;
    }

    @Override public Context newContext(SocketAddress peer) {
        return new PerConnection(peer);
    }

    /**
     * The number of contexts the export holds, uncompleted INITs included.
     */
    public int contextCount() { return contexts.size(); }

    /**
     * Discards every context, established or not, and closes the factory.
     */
    @Override public void close() {
        // Each entry goes through discard(), so every session is closed. The final clear() empties
        // anything admitted during the loop.
        for (Map.Entry<Bytes.Key, Entry> e : contexts.entrySet()) discard(e.getKey(), e.getValue());
        contexts.clear();
        factory.close();
    }

    @Override
    public String toString() {
        return "GssServerAuth[minimum=" + minimumService.label() + " window=" + seqWindow
                + " contexts<=" + maxContexts + "]";
    }

    /**
     * Whether an entry has passed its time: one still being established against the handshake timeout, an
     * established one against its maximum age.
     */
    private boolean isExpired(Entry entry, long now) {
        // A handshake's age counts from admission. An established context's age counts from
        // completion.
        if (!entry.established)
            return now - entry.createdNanos > handshakeNanos;
        return maxContextAgeNanos > 0 && now - entry.establishedNanos > maxContextAgeNanos;
    }

    /**
     * Forgets a context and closes its session. The entry is removed and marked closed before its session is
     * closed, so a concurrent establishment step finds it abandoned. Every exit from the table goes through here.
     */
    private void discard(Bytes.Key key, Entry entry) {
        // The two-argument remove takes the key out only while it still maps to this entry, so a
        // repeated or late discard cannot drop some other entry.
        contexts.remove(key, entry);
        // Setting closed under the entry's lock pairs with the check in establish(). A handshake
        // step already running finishes before this line, and any later step sees closed and is
        // refused.
        synchronized (entry) { entry.closed = true; }
        try {
            entry.session.close();
        } catch (RuntimeException e) {
            //  The entry is gone either way.
            NfsLog.debug("closing a GSS context failed: %s", e.toString());
        }
    }

    /**
     * Stores a context under a fresh random handle, which is returned, enforcing both ceilings on the way in.
     *
     * <p>Expired entries are reaped first. Then, while a ceiling is reached, an entry is evicted: the address's
     * lowest-ranking one when the address is at its ceiling, otherwise the lowest-ranking one in the table.
     */
    private Bytes.Key admit(Entry entry) {
        synchronized (admission) {
            long now = System.nanoTime();
            // Expired entries are reaped before counting, so a stale entry never costs a live one
            // its place. ConcurrentHashMap iteration tolerates the removals discard() makes.
            for (Map.Entry<Bytes.Key, Entry> e : contexts.entrySet())
                if (isExpired(e.getValue(), now)) discard(e.getKey(), e.getValue());
            while (true) {
                int held = 0;
                Map.Entry<Bytes.Key, Entry> ownWorst = null, worst = null;
                for (Map.Entry<Bytes.Key, Entry> e : contexts.entrySet()) {
                    Entry candidate = e.getValue();
                    if (worst == null || ranksBelow(candidate, worst.getValue())) worst = e;
                    if (candidate.address.equals(entry.address)) {
                        held++;
                        if (ownWorst == null || ranksBelow(candidate, ownWorst.getValue())) ownWorst = e;
                    }
                }
                Map.Entry<Bytes.Key, Entry> victim;
                // The per-address ceiling is tested first, and its victim always comes from the
                // same address. An address at its quota therefore loses its own contexts, not
                // other peers' contexts.
                if (held >= maxContextsPerAddress) victim = ownWorst;
                else if (contexts.size() >= maxContexts) victim = worst;
                else break;
                // lookup(), destroy() and establish() discard entries without taking the admission
                // lock. The scan and the size check can therefore disagree and leave no victim;
                // stopping here avoids discarding null.
                if (victim == null) break;
                NfsLog.debug("at the ceiling on GSS contexts (%d held, %d by %s); forgetting %s",
                        contexts.size(), held, entry.address, victim.getKey());
                discard(victim.getKey(), victim.getValue());
            }
            // The handle is drawn only after eviction, so the counts above did not include the
            // newcomer. The loop runs until fewer than maxContexts are held, and the put brings
            // the total to at most maxContexts. For example, with 8192 held and a ceiling of 8192,
            // one entry is evicted and the newcomer makes 8192 again.
            Bytes.Key key = new Bytes.Key(Bytes.random(HANDLE_BYTES));
            contexts.put(key, entry);
            return key;
        }
    }

    /**
     * Whether {@code a} is evicted before {@code b}: an uncompleted INIT before an established context, and
     * otherwise the one idle longer.
     */
    private static boolean ranksBelow(Entry a, Entry b) {
        if (a.established != b.established) return !a.established;
        // System.nanoTime can wrap, so the two times are compared by the sign of their difference,
        // not by value. With a at Long.MAX_VALUE and b one tick later (Long.MIN_VALUE), a - b is
        // -1, so a counts as idle longer.
        return a.idleSince() - b.idleSince() < 0;
    }

    /**
     * The peer's host address without its port, so every connection from one address counts against the same
     * quota.
     */
    private static String addressOf(SocketAddress peer) {
        // The port is dropped, so every connection from one host shares a quota. An unresolved
        // address has no InetAddress and falls back to the peer's string form.
        if (peer instanceof InetSocketAddress inet && inet.getAddress() != null)
            return inet.getAddress().getHostAddress();
        return String.valueOf(peer);
    }

    /**
     * One context as the export knows it, shared by every connection; establishment steps on it run under its
     * lock.
     */
    private static final class Entry {
        final GssSession session;
        final SequenceWindow window;
        final long createdNanos;    //  System.nanoTime at admission, for the reaping of one that never completes
        final String address;       //  the peer's address, for its quota
        volatile long establishedNanos;
        volatile long lastUsedNanos;            //  for choosing whose loss hurts least
        volatile String peerName;
        volatile boolean established;
        boolean closed;                         //  under the lock: discard() has taken the session

        Entry(GssSession session, int windowWidth, long now, String address) {
            this.session = session;
            this.window = new SequenceWindow(windowWidth);
            this.createdNanos = now;
            this.address = address;
        }

        /** When the entry was last worth keeping: its last use, or its creation if it was never established. */
        long idleSince() { return established ? lastUsedNanos : createdNanos; }
    }

    /**
     * One connection's view of the shared table. It holds nothing of its own, so {@link #close()} does nothing.
     */
    private final class PerConnection implements Context {

        private final SocketAddress peer;
        PerConnection(SocketAddress peer) { this.peer = peer; }

        @Override
        public AuthVerdict verify(CallInfo call) throws IOException {
            if (call.credential().flavor() != 6) {
                //  AUTH_NONE is let through for the NULL procedure only.
                if (call.credential().flavor() == 0 && call.proc() == 0)
                    return new AuthVerdict.Proceed(RpcPrincipal.anonymous(peer), call.args(),
                            OpaqueAuth.NONE, ResultWrapper.IDENTITY);
                throw new RpcException.Denied(RpcConst.AUTH_ERROR, 5,
                        "this export requires RPCSEC_GSS");
            }
            RpcGssCred cred;
            try {
                cred = RpcGssCred.decode(call.credential().body());
            } catch (XdrException e) {
                throw new RpcException.Denied(RpcConst.AUTH_ERROR, 1,
                        "malformed RPCSEC_GSS credential: " + e.getMessage());
            }
            if (cred.version() != 1)
                throw new RpcException.Denied(RpcConst.AUTH_ERROR, 1,
                        "RPCSEC_GSS version " + cred.version() + " is not supported");
            return switch (cred.gssProc()) {
                case 1, 2 -> establish(call, cred);
                case 0 -> data(call, cred);
                case 3 -> destroy(call, cred);
                default -> throw new RpcException.Denied(RpcConst.AUTH_ERROR, 1,
                        "unknown rpc_gss_proc " + cred.gssProc());
            };
        }

        /**
         * INIT and CONTINUE_INIT, on procedure 0 only. The leg's token is read from the arguments; the
         * completing leg's verifier is a MIC over the sequence window.
         */
        private AuthVerdict establish(CallInfo call, RpcGssCred cred) throws IOException {
            if (call.proc() != 0)
                throw new RpcException.Denied(RpcConst.AUTH_ERROR, 1,
                        "context establishment must use procedure 0, not " + call.proc());
            Entry entry;
            Bytes.Key key;
            if (cred.gssProc() == 1) {
                // A first INIT must quote no handle, because handles come only from admit().
                if (cred.handle().length != 0)
                    throw new RpcException.Denied(RpcConst.AUTH_ERROR, 1,
                            "an initial INIT must not quote a context handle");
                // The acceptor is created before admit() and outside the admission lock. admit()
                // only stores it.
                entry = new Entry(factory.newAcceptor(), seqWindow, System.nanoTime(), addressOf(peer));
                key = admit(entry);
            } else {
                // A CONTINUE_INIT is found by handle alone, so it may arrive on a different
                // connection from the INIT.
                key = new Bytes.Key(cred.handle());
                entry = contexts.get(key);
                if (entry == null)
                    throw new RpcException.Denied(RpcConst.AUTH_ERROR, 1,
                            "no context is being established under handle " + Hex.brief(cred.handle(), 12));
            }
            // The entry's lock serializes the legs of one handshake, even when they arrive on
            // different connections.
            synchronized (entry) {
                // Once established, a handle takes no further INIT legs. Otherwise it would re-run
                // the acceptor and reset the context.
                if (entry.established)
                    throw new RpcException.Denied(RpcConst.AUTH_ERROR, 1,
                            "the context under handle " + Hex.brief(cred.handle(), 12) + " is already established");
                if (entry.closed)
                    //  Reaped or evicted while the handshake was still under way.
                    throw new RpcException.Denied(RpcConst.AUTH_ERROR, 1,
                            "that context was abandoned before it was established");
                byte[] inbound;
                try {
                    // The token is capped at MAX_INIT_TOKEN, 128 * 1024 = 131072 bytes.
                    inbound = call.args().getBytes(MAX_INIT_TOKEN);
                } catch (XdrException e) {
                    // A leg whose token cannot be read ends the handshake. The handle already
                    // handed out would otherwise hold a slot until the timeout.
                    discard(key, entry);
                    throw new RpcException.Denied(RpcConst.AUTH_ERROR, 1,
                            "malformed or oversized rpc_gss_init_arg: " + e.getMessage());
                }
                byte[] outbound;
                try {
                    outbound = entry.session.step(inbound);
                } catch (IOException | RuntimeException e) {
                    //  A failed negotiation leaves the context unusable; throw it away.
                    discard(key, entry);
                    NfsLog.debug("GSS context establishment from %s failed: %s", peer, e.getMessage());
                    throw new RpcException.Denied(RpcConst.AUTH_ERROR, 2,
                            "GSS context establishment failed: " + e.getMessage());
                }
                boolean complete = entry.session.isEstablished();
                OpaqueAuth verifier = OpaqueAuth.NONE;
                // Only the completing leg gets a verifier. Earlier legs answer with
                // OpaqueAuth.NONE.
                if (complete) verifier = complete(key, entry);
                RpcGssInitRes res = new RpcGssInitRes(key.value(),
                        complete ? 0 : 1,
                        0, seqWindow, outbound);
                return new AuthVerdict.Handled(res.encode(), verifier);
            }
        }

        /**
         * The completing leg: requires an initiator name, signs the sequence window, and only then marks the
         * entry established.
         */
        private OpaqueAuth complete(Bytes.Key key, Entry entry) throws RpcException {
            String name = entry.session.peerName();
            // A null or empty initiator name ends the context here, so no established entry lacks
            // peerName.
            if (name == null || name.isEmpty()) {
                //  An established context without an initiator name is not accepted.
                discard(key, entry);
                throw new RpcException.Denied(RpcConst.AUTH_ERROR, 2,
                        "the established GSS context names no initiator");
            }
            OpaqueAuth verifier;
            try {
                Xdr w = new Xdr(4);
                // The window is signed as one 4-byte XDR integer; a window of 128 is the bytes 00
                // 00 00 80.
                w.putInt(seqWindow);
                verifier = new OpaqueAuth(6, entry.session.getMic(w.toByteArray()));
            } catch (IOException | RuntimeException e) {
                //  A context that cannot sign is of no use; lose it.
                discard(key, entry);
                throw new RpcException.Denied(RpcConst.AUTH_ERROR, 2,
                        "the established GSS context could not sign its own window: " + e.getMessage());
            }
            //  Written only here, once a verifier exists: an established entry has a name and a key.
            long now = System.nanoTime();
            entry.peerName = name;
            entry.establishedNanos = now;
            entry.lastUsedNanos = now;
            // established is written last and is volatile. A thread that reads it as true also
            // sees peerName and both timestamps written above. lookup() relies on this.
            entry.established = true;
            NfsLog.debug("GSS context established for %s from %s, handle %s", name, peer, key);
            return verifier;
        }

        /**
         * {@code RPCSEC_GSS_DESTROY}: checks the header MIC and the sequence number, then discards the context.
         */
        private AuthVerdict destroy(CallInfo call, RpcGssCred cred) throws IOException {
            Entry entry = lookup(cred);
            checkHeaderMic(entry, call);
            // The window is consulted only after the header MIC verifies, so a forged call cannot
            // use up a sequence number. A refused number gets no reply at all.
            if (!admitSequence(entry, cred)) return new AuthVerdict.Drop();
            // The verifier is computed before discard(), because discard() closes the session that
            // signs it.
            OpaqueAuth verifier = replyVerifier(entry, cred.seqNum());
            discard(new Bytes.Key(cred.handle()), entry);
            NfsLog.debug("GSS context %s destroyed by %s", Hex.brief(cred.handle(), 12), peer);
            return new AuthVerdict.Handled(Bytes.EMPTY, verifier);
        }

        /**
         * {@code RPCSEC_GSS_DATA}: checks the service against the minimum, the header MIC and the sequence
         * window, then unwraps the arguments by service and wraps the results the same way. A call that the
         * window refuses is dropped rather than answered.
         */
        private AuthVerdict data(CallInfo call, RpcGssCred cred) throws IOException {
            Entry entry = lookup(cred);
            GssService service = cred.serviceEnum();
            if (service == null)
                throw new RpcException.Denied(RpcConst.AUTH_ERROR, 1, "unknown rpc_gss_service " + cred.service());
            // The same ordinal ranking as offers(): a call protected less than the minimum is
            // refused before its MIC is checked.
            if (service.ordinal() < minimumService.ordinal())
                throw new RpcException.Denied(RpcConst.AUTH_ERROR, 5,
                        "this export requires at least " + minimumService.label()
                                + " but the call offered " + service.label());
            checkHeaderMic(entry, call);
            if (!admitSequence(entry, cred)) return new AuthVerdict.Drop();
            // The reply verifier is made before the arguments are unwrapped, so a GARBAGE_ARGS
            // refusal from unwrapArgs can still carry it.
            OpaqueAuth verifier = replyVerifier(entry, cred.seqNum());
            Xdr args = unwrapArgs(entry, call.args(), cred.seqNum(), service, verifier);
            RpcPrincipal principal = RpcPrincipal.ofGss(entry.peerName, service.wireValue(), peer);
            ResultWrapper wrapper = wrapperFor(entry, cred.seqNum(), service);
            return new AuthVerdict.Proceed(principal, args, verifier, wrapper);
        }

        /** Looks up an established context by handle, discarding it if it has reached its maximum age. */
        private Entry lookup(RpcGssCred cred) throws RpcException {
            Bytes.Key key = new Bytes.Key(cred.handle());
            Entry entry = contexts.get(key);
            // An entry still being established counts as absent here. DATA and DESTROY work only
            // on a completed context.
            if (entry == null || !entry.established)
                throw new RpcException.Denied(RpcConst.AUTH_ERROR, 13,
                        "no established context for handle " + Hex.brief(cred.handle(), 12));
            long now = System.nanoTime();
            // For an established entry this tests only the maximum age, which is skipped when
            // maxContextAgeNanos is zero.
            if (isExpired(entry, now)) {
                discard(key, entry);
                NfsLog.debug("GSS context %s of %s from %s reached its maximum age", key, entry.peerName, peer);
                throw new RpcException.Denied(RpcConst.AUTH_ERROR, 13,
                        "the context under handle " + Hex.brief(cred.handle(), 12) + " has reached its maximum age;"
                                + " establish a new one");
            }
            // The last use feeds ranksBelow(), so contexts in use are evicted last.
            entry.lastUsedNanos = now;
            return entry;
        }

        /**
         * Verifies the call verifier, a MIC over the call header.
         */
        private void checkHeaderMic(Entry entry, CallInfo call) throws IOException {
            OpaqueAuth verifier = call.verifier();
            if (verifier.flavor() != 6)
                throw new RpcException.Denied(RpcConst.AUTH_ERROR, 3,
                        "call verifier is " + RpcConst.flavorName(verifier.flavor()) + ", not an RPCSEC_GSS MIC");
            try {
                entry.session.verifyMic(verifier.body(), call.callHeader());
            } catch (IOException | RuntimeException e) {
                throw new RpcException.Denied(RpcConst.AUTH_ERROR, 13,
                        "the call header checksum does not verify: " + e.getMessage());
            }
        }

        /**
         * Admits a sequence number to the window. One past the per-context limit is refused; a repeat or one
         * behind the window is reported as not admitted.
         */
        private boolean admitSequence(Entry entry, RpcGssCred cred) throws RpcException {
            long seq = cred.seqNum();
            // seq_num is read as unsigned into a long. 2147483648 is 2^31, and anything at or
            // above it is refused outright, not dropped.
            if (seq >= 2147483648L)
                throw new RpcException.Denied(RpcConst.AUTH_ERROR, 14,
                        "sequence number " + seq + " is past the limit for one context");
            if (entry.window.accept(seq)) return true;
            NfsLog.debug("dropping a call from %s: sequence number %d on context %s is a repeat or has fallen behind the window",
                    peer, seq, Hex.brief(cred.handle(), 12));
            return false;
        }

        /** A MIC over the big-endian {@code seq_num}: the reply verifier. */
        private OpaqueAuth replyVerifier(Entry entry, long seq) throws RpcException {
            Xdr s = new Xdr(4);
            // This encodes the same 4-byte form that withSeq() puts in front of protected results;
            // seq 5 becomes 00 00 00 05.
            s.putUnsigned(seq);
            try {
                return new OpaqueAuth(6, entry.session.getMic(s.toByteArray()));
            } catch (IOException | RuntimeException e) {
                throw new RpcException.Denied(RpcConst.AUTH_ERROR, 14,
                        "the context could not produce a reply verifier: " + e.getMessage());
            }
        }

        /**
         * Unwraps the arguments by service and checks the inner sequence number against the credential. A body
         * that does not verify is answered with GARBAGE_ARGS under the reply verifier.
         */
        private Xdr unwrapArgs(Entry entry, Xdr wire, long seq, GssService service, OpaqueAuth verifier)
                throws IOException {
            try {
                return switch (service) {
                    case NONE -> wire;     //  the arguments as delivered
                    case INTEGRITY -> {
                        // The body and its checksum are read in the order the INTEGRITY wrapper
                        // below writes them.
                        byte[] body = wire.getBytes();
                        byte[] checksum = wire.getBytes();
                        entry.session.verifyMic(checksum, body);
                        // The inner sequence number must equal the credential's, which ties the
                        // protected body to this call's header.
                        yield stripSeq(body, seq);
                    }
                    case PRIVACY -> {
                        byte[] sealed = wire.getBytes();
                        yield stripSeq(entry.session.unwrap(sealed), seq);
                    }
                    default -> throw new RpcException.Denied(RpcConst.AUTH_ERROR, 1, "unhandled service " + service);
                };
            } catch (RpcException e) {
                // Rethrown as is, so the catch below does not turn a Denied into an Accept.
                throw e; // a refusal is already in hand
            } catch (IOException | RuntimeException e) {
                throw new RpcException.Accept(4,
                        "the " + service.label() + " arguments did not verify: " + e.getMessage(), verifier);
            }
        }

        /**
         * Splits the inner sequence number off the front of a protected body and checks it against the
         * credential.
         */
        private Xdr stripSeq(byte[] body, long expected) throws IOException {
            Xdr x = new Xdr(body);
            long got = x.getUnsigned();
            // Thrown as IOException so that unwrapArgs answers it with GARBAGE_ARGS like any other
            // body that fails to verify.
            if (got != expected)
                throw new IOException("the protected body carries sequence number " + got
                        + " but the credential says " + expected);
            return x.sliceRemaining();
        }

        /** The result wrapper for the call's service: the sequence number prefixed, then a MIC or a seal. */
        private ResultWrapper wrapperFor(Entry entry, long seq, GssService service) {
            return switch (service) {
                case NONE -> ResultWrapper.IDENTITY;
                case INTEGRITY -> plain -> {
                    byte[] body = withSeq(plain, seq);
                    Xdr out = new Xdr(body.length + 64);
                    // putBytes writes a length-prefixed opaque. putRaw in withSeq() writes the
                    // bytes bare, after the sequence number.
                    out.putBytes(body);
                    out.putBytes(entry.session.getMic(body));
                    return out.toByteArray();
                };
                case PRIVACY -> plain -> {
                    Xdr out = new Xdr(plain.length + 128);
                    out.putBytes(entry.session.wrap(withSeq(plain, seq)));
                    return out.toByteArray();
                };
            };
        }

        private static byte[] withSeq(byte[] plain, long seq) {
            Xdr x = new Xdr(plain.length + 4);
            x.putUnsigned(seq);
            x.putRaw(plain, 0, plain.length);
            return x.toByteArray();
        }

        @Override
        public void close() {
            //  The table is the export's and is not this connection's to surrender.
        }
    }
}
