package net.velledex.rpc.gss;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionException;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KerberosTicket;

import net.velledex.util.Bytes;
import net.velledex.util.NfsLog;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;

/**
 * A {@link GssSession} backed by the JDK's own GSS provider, driving a Kerberos V5 context.
 *
 * <p>Every GSS call is made under {@link Subject#callAs(Subject, Callable)} when a
 * {@code Subject} is held, so the provider can find the credentials of the login.</p>
 */
public final class JdkGssSession implements GssSession {

    /** The one mechanism this code will use: Kerberos V5. */
    private static final String KRB5_OID = "1.2.840.113554.1.2.2";

    private static final int DEFAULT_QOP = 0;

    /**
     * The three fields below are fixed at construction. Only the disposed flag changes, and only
     * from false to true.
     */
    private final GSSContext   context;
    private final Subject      subject; // nullable: an acceptor built from a supplied credential holds none
    private final boolean      initiator;
    /**
     * Serialises every call that uses or disposes the context. The name getters and
     * isEstablished() do not take it.
     */
    private final Object       lock      = new Object();
    private volatile boolean   disposed;

    private JdkGssSession(final GSSContext context, final Subject subject,
            final boolean initiator) {
        this.context   = context;
        this.subject   = subject;
        this.initiator = initiator;
    }

    @Override
    public byte[] step(final byte[] inToken) throws IOException {
        // A null token becomes empty. An initiator starts the exchange with no token from the
        // peer.
        final byte[] token = inToken == null ? Bytes.EMPTY : inToken;
        synchronized (lock) {
            // An initiator calls initSecContext and an acceptor calls acceptSecContext, both with
            // the whole token.
            final byte[] out = call(() ->
                    initiator
                            ? context.initSecContext(token, 0, token.length)
                            : context.acceptSecContext(token, 0, token.length));
            // once an accepted context is established, make sure it was negotiated with Kerberos v5
            if (!initiator && context.isEstablished()) {
                // This runs before the output token is returned. If the check fails, the caller
                // gets an IOException and never receives the last token.
                requireKerberos();
            }
            // The provider returns null when there is nothing to send back. Callers always get an
            // array, and an empty one means nothing to send.
            return out == null ? Bytes.EMPTY : out;
        }
    }

    /**
     * Refuses an accepted context whose mechanism is anything other than Kerberos V5.
     */
    private void requireKerberos() throws IOException {
        final Oid mech;
        try {
            mech = context.getMech();
        } catch (GSSException e) {
            throw new IOException(
                    "could not read the mechanism of an accepted context: " + e.getMajorString(), e);
        }
        // The OID is compared in its dotted form. A null mechanism is refused, and the message
        // then shows "null".
        if (mech == null || !KRB5_OID.equals(mech.toString())) {
            throw new IOException("the context was established with mechanism " + mech
                    + ", and only Kerberos v5 (" + KRB5_OID + ") is accepted");
        }
    }

    @Override
    public boolean isEstablished() {
        return context.isEstablished();
    }

    @Override
    public byte[] getMic(final byte[] message) throws IOException {
        synchronized (lock) {
            // Privacy is false, so this computes an integrity checksum only and nothing is
            // encrypted.
            return call(() -> context.getMIC(message, 0, message.length, new MessageProp(DEFAULT_QOP, false)));
        }
    }

    @Override
    public void verifyMic(final byte[] mic, final byte[] message) throws IOException {
        synchronized (lock) {
            call(() -> {
                // A checksum that does not verify raises a GSSException, which arrives as an
                // IOException.
                context.verifyMIC(mic, 0, mic.length, message, 0, message.length,
                        new MessageProp(DEFAULT_QOP, false));
                // A Callable must return a value, so null stands in for the void call.
                return null;
            });
        }
    }

    @Override
    public byte[] wrap(final byte[] payload) throws IOException {
        synchronized (lock) {
            // Privacy is true, so confidentiality is requested for this message.
            return call(() -> context.wrap(payload, 0, payload.length,
                    new MessageProp(DEFAULT_QOP, true)));
        }
    }

    @Override
    public byte[] unwrap(final byte[] wrapped) throws IOException {
        // The provider fills in this MessageProp during unwrap. It is local to the call, so
        // reading it after leaving the lock sees only this message's flags.
        final MessageProp prop = new MessageProp(DEFAULT_QOP, true);
        final byte[] out;
        synchronized (lock) {
            out = call(() -> context.unwrap(wrapped, 0, wrapped.length, prop));
        }
        // krb5p: the peer is required to have encrypted, not merely signed
        if (!prop.getPrivacy()) {
            // The unwrapped bytes are discarded here and are never returned for an unencrypted
            // message.
            throw new IOException("a krb5p message arrived without confidentiality applied");
        }
        return out;
    }

    @Override
    public String peerName() {
        try {
            // Before establishment these names are not read and null is returned. A read failure
            // is logged and also gives null.
            if (!context.isEstablished()) {
                return null;
            }
            // The peer is the target for an initiator and the source for an acceptor.
            final GSSName n = initiator ? context.getTargName() : context.getSrcName();
            return n == null ? null : n.toString();
        } catch (GSSException e) {
            NfsLog.debug("could not read the peer GSS name: %s", e.getMessage());
            return null;
        }
    }

    @Override
    public String selfName() {
        try {
            if (!context.isEstablished()) {
                return null;
            }
            // This is the mirror image of peerName(): the source for an initiator and the target
            // for an acceptor.
            final GSSName n = initiator ? context.getSrcName() : context.getTargName();
            return n == null ? null : n.toString();
        } catch (GSSException e) {
            NfsLog.debug("could not read this end's GSS name: %s", e.getMessage());
            return null;
        }
    }

    @Override
    public void close() {
        synchronized (lock) {
            // A second close is a no-op, so the context is disposed at most once.
            if (disposed) {
                return;
            }
            disposed = true;
            try {
                // A failed dispose is logged only, and the session still counts as closed.
                context.dispose();
            } catch (GSSException e) {
                NfsLog.debug("disposing a GSS context failed: %s", e.getMessage());
            }
        }
    }

    /**
     * Runs one GSS operation under this session's Subject, or directly when it holds none,
     * turning any failure into an {@link IOException}.
     */
    private <T> T call(final Callable<T> op) throws IOException {
        try {
            if (subject == null) {
                return op.call();
            }
            // Subject.callAs reports a checked exception from op as a CompletionException. Its
            // cause is unwrapped below so callers see the GSS failure itself.
            return Subject.callAs(subject, op);
        } catch (CompletionException e) {
            throw translate(e.getCause());
        } catch (Exception e) {
            // When op runs directly without a Subject, a GSSException or runtime exception arrives
            // here unwrapped.
            throw translate(e);
        }
    }

    private static IOException translate(final Throwable t) {
        // An IOException is passed through as it is rather than wrapped a second time.
        if (t instanceof IOException io) {
            return io;
        }
        if (t instanceof GSSException g) {
            // major and minor status together keep the failure diagnosable
            return new IOException(
                    "GSS failure: " + g.getMajorString() + " / " + g.getMinorString(), g);
        }
        // Any other failure, runtime exceptions included, is reported as an IOException that keeps
        // the original as its cause.
        return new IOException("GSS failure: " + t, t);
    }

    /**
     * The default {@link GssSession.Factory}, built around the JDK's GSS provider.
     */
    public static final class Factory implements GssSession.Factory {

        /** Replaced together with the credential when {@link #refresh()} logs in again. */
        private volatile Subject subject;
        private final GSSManager manager;
        private final Oid        mech;
        private final GSSName    targetName; // the target for an initiator, the own name for an acceptor
        /**
         * This is written together with subject under the factory's monitor. newInitiator() reads
         * the pair under that same monitor.
         */
        private volatile GSSCredential credential;  // rebuilt by refresh(), so never final
        private final GssConfig  config;
        private final boolean    acceptor;
        /**
         * This is false only for forAcceptor(). In that case refresh() and close() leave the
         * credential alone.
         */
        private final boolean    ownsCredential; // built by us, so ours to dispose

        private Factory(final Subject subject, final GSSManager manager, final Oid mech,
                final GSSName targetName, final GSSCredential credential, final GssConfig config,
                final boolean acceptor, final boolean ownsCredential) {
            this.subject        = subject;
            this.manager        = manager;
            this.mech           = mech;
            this.targetName     = targetName;
            this.credential     = credential;
            this.config         = config;
            this.acceptor       = acceptor;
            this.ownsCredential = ownsCredential;
        }

        /**
         * Build the initiator side: log in as a client and acquire an initiator credential
         * for contexts to the given server.
         *
         * @param serverPrincipal the acceptor's principal
         * @param cfg             the Kerberos configuration
         */
        public static Factory forClient(final String serverPrincipal, final GssConfig cfg)
                throws IOException {
            requireJgss();
            // A login failure already arrives as an IOException. Only GSS failures after the login
            // are caught below.
            final Subject subject = Krb5Login.login(cfg, true);
            try {
                final GSSManager manager = GSSManager.getInstance();
                final Oid mech = new Oid(KRB5_OID);
                final GSSName target = nameOf(manager, serverPrincipal);
                final GSSCredential cred = initiatorCredential(subject, manager, mech, cfg);
                return new Factory(subject, manager, mech, target, cred, cfg, false, true);
            } catch (GSSException e) {
                throw new IOException("could not prepare a Kerberos initiator for "
                        + serverPrincipal + ": " + e.getMajorString(), e);
            }
        }

        /**
         * Build the acceptor side for a server: log in as the server and acquire its
         * acceptor credential.
         *
         * @param servicePrincipal the server's principal
         * @param cfg              the Kerberos configuration; when it names no principal, the
         *                         service principal is used for the login
         */
        public static Factory forServer(final String servicePrincipal, final GssConfig cfg)
                throws IOException {
            requireJgss();
            // The stored config is the effective one, so later uses see the same principal as the
            // login.
            final GssConfig effective = cfg.principal() == null ? cfg.withPrincipal(servicePrincipal) : cfg;
            final Subject subject = Krb5Login.login(effective, false);
            try {
                final GSSManager manager = GSSManager.getInstance();
                final Oid mech = new Oid(KRB5_OID);
                final GSSName self = nameOf(manager, servicePrincipal);
                // The acceptor credential is made for the service name, under the server's login
                // Subject.
                final GSSCredential cred = acceptorCredential(subject, manager, mech, self, effective);
                return new Factory(subject, manager, mech, self, cred, effective, true, true);
            } catch (GSSException e) {
                throw new IOException("could not prepare a Kerberos acceptor for "
                        + servicePrincipal + ": " + e.getMajorString(), e);
            }
        }

        /**
         * Build the acceptor side around a credential the caller already holds. The
         * credential stays the caller's and is not disposed by {@link #close()}.
         */
        public static Factory forAcceptor(final GSSCredential credential) {
            // This throws an unchecked exception, because this factory method declares no
            // IOException.
            requireJgss();
            if (credential == null) {
                throw new IllegalArgumentException("credential == null");
            }
            // an INITIATE_ONLY credential cannot accept, so it is refused up front
            final int usage;
            try {
                usage = credential.getUsage();
            } catch (GSSException e) {
                throw new IllegalArgumentException(
                        "the Kerberos acceptor credential could not be inspected: " + e, e);
            }
            if (usage == GSSCredential.INITIATE_ONLY) {
                throw new IllegalArgumentException(
                        "the credential supplied is INITIATE_ONLY, which is an outbound client credential; "
                  + "a server needs one with ACCEPT_ONLY or INITIATE_AND_ACCEPT usage");
            }
            // No Subject, mechanism or target name is kept. Sessions from this factory make their
            // GSS calls directly, and discardCached() has nothing to act on.
            return new Factory(null, GSSManager.getInstance(), null, null, credential,
                    GssConfig.defaults(), true, false);
        }

        private static void requireJgss() {
            try {
                // Only the presence of the class is checked. Nothing is initialised for use here.
                Class.forName("org.ietf.jgss.GSSManager");
            } catch (ClassNotFoundException e) {
                throw new UnsupportedOperationException(
                        "this JVM has no java.security.jgss module, so RPCSEC_GSS is unavailable; "
                      + "use AUTH_SYS or add the module", e);
            }
        }

        /** A name with a slash is taken as a Kerberos principal name, otherwise as a host-based service name. */
        private static GSSName nameOf(final GSSManager manager, final String principal)
                throws GSSException {
            // For example, a name like "nfs/host@REALM" contains a slash and is read as a
            // principal name. A name like "nfs@host" has no slash and is read as a host-based
            // service name.
            final Oid type = principal.indexOf('/') >= 0
                    ? new Oid("1.2.840.113554.1.2.2.1")          // Kerberos principal name
                    : new Oid("1.2.840.113554.1.2.1.4");         // host-based service name
            return manager.createName(principal, type);
        }

        private static GSSCredential initiatorCredential(final Subject subject,
                final GSSManager manager, final Oid mech, final GssConfig cfg) throws IOException {
            // without a configured lifetime, ask the provider for its default
            final int lifetime = cfg.credentialLifetimeSeconds() > 0
                    ? cfg.credentialLifetimeSeconds()
                    : GSSCredential.DEFAULT_LIFETIME;
            final String holder = ticketHolder(subject);
            // This fails before any GSS call, with the login's first principal in the message when
            // it has one.
            if (holder == null) {
                throw new IOException("the Kerberos login" + loggedInAs(subject)
                        + " holds no ticket that is still valid, so there is nothing to authenticate with");
            }
            // the credential is acquired for the client named in the login's tickets, under
            // the Subject that holds them
            return runAs(subject, () -> manager.createCredential(
                    manager.createName(holder, new Oid("1.2.840.113554.1.2.2.1")),
                    lifetime, mech, GSSCredential.INITIATE_ONLY));
        }

        /**
         * The client of the login's current tickets: the one a TGT was issued to if there is
         * one, otherwise the client of the first current ticket, or {@code null} when no
         * ticket is current.
         */
        private static String ticketHolder(final Subject subject) {
            String other = null;
            // Tickets with no client or server, or that are no longer current, are skipped.
            for (final KerberosTicket ticket : subject.getPrivateCredentials(KerberosTicket.class)) {
                final KerberosPrincipal client = ticket.getClient();
                final KerberosPrincipal server = ticket.getServer();
                if (client == null || server == null || !ticket.isCurrent()) {
                    continue;
                }
                // a TGT names the client directly
                if (server.getName().startsWith("krbtgt/")) {
                    // A TGT wins over any earlier non-TGT ticket, whatever order the set yields.
                    return client.getName();
                }
                // otherwise remember the client of the first current ticket
                if (other == null) {
                    // "First" follows the set's iteration order.
                    other = client.getName();
                }
            }
            return other;
        }

        private static String loggedInAs(final Subject subject) {
            // Only the first principal is named in the message. An empty string keeps the message
            // readable when the Subject has none.
            for (final KerberosPrincipal p : subject.getPrincipals(KerberosPrincipal.class)) {
                return " of " + p.getName();
            }
            return "";
        }

        private static GSSCredential acceptorCredential(final Subject subject, final GSSManager manager,
                final Oid mech, final GSSName self, final GssConfig cfg) throws IOException {
            // Without a configured lifetime an acceptor asks for an indefinite one, while an
            // initiator asks for the provider default.
            final int lifetime = cfg.credentialLifetimeSeconds() > 0
                    ? cfg.credentialLifetimeSeconds()
                    : GSSCredential.INDEFINITE_LIFETIME;
            return runAs(subject, () -> manager.createCredential(self, lifetime, mech,
                    GSSCredential.ACCEPT_ONLY));
        }

        /** Run {@code op} under {@code subject}, or directly when there is no Subject to hold. */
        private static <T> T runAs(final Subject subject,
                final Callable<T> op) throws IOException {
            try {
                if (subject == null) {
                    return op.call();
                }
                return Subject.callAs(subject, op);
            } catch (CompletionException e) {
                throw JdkGssSession.translate(e.getCause());
            } catch (Exception e) {
                throw JdkGssSession.translate(e);
            }
        }

        @Override
        public synchronized void refresh() throws IOException {
            // An acceptor factory, or one given a credential by its caller, is left unchanged.
            if (acceptor || !ownsCredential) {
                // only an initiator credential built here is renewed; a handed-in credential
                // belongs to whoever handed it
                return;
            }
            // a fresh login, then a credential built on it
            final Subject fresh = Krb5Login.login(config, true);
            credential = initiatorCredential(fresh, manager, mech, config);
            subject = fresh;
        }

        @Override
        public boolean discardCached() {
            if (acceptor || targetName == null) {
                return false;
            }
            final Subject subject;
            synchronized (this) {
                subject = this.subject;
            }
            // The credential sets of a read-only Subject cannot be changed, so nothing is dropped.
            if (subject == null || subject.isReadOnly()) {
                return false;
            }
            // only tickets for this factory's target server are dropped; others stay
            final String server;
            try {
                server = targetPrincipal();
            } catch (GSSException e) {
                NfsLog.debug("could not name the server whose ticket is to be let go: %s", e.getMessage());
                return false;
            }
            if (server == null) {
                // without a name there is no way to know which ticket is safe to drop
                return false;
            }
            // tickets are matched by their exact server principal name
            boolean dropped = false;
            final Set<Object> held = subject.getPrivateCredentials();
            // The set stays locked for the whole walk, so the iteration and the removals happen as
            // one step.
            synchronized (held) {
                for (final var it = held.iterator(); it.hasNext(); ) {
                    final Object o = it.next();
                    if (!(o instanceof KerberosTicket t)) {
                        continue;
                    }
                    final KerberosPrincipal issuedFor = t.getServer();
                    if (issuedFor != null && issuedFor.getName().equals(server)) {
                        it.remove();
                        dropped = true;
                    }
                }
            }
            // This is true only when at least one ticket was removed.
            return dropped;
        }

        /**
         * The principal name of this factory's target, read back out of the RFC 2743
         * exported form of the name, or {@code null} when that form cannot be read.
         */
        private String targetPrincipal() throws GSSException {
            // The name is canonicalised for the mechanism first, so the exported form carries the
            // full principal.
            final byte[] exported = targetName.canonicalize(mech).export();
            // RFC 2743: 04 01, a two-byte mech OID length, the mech OID, a four-byte name
            // length, then the name itself
            if (exported.length < 8 || exported[0] != 0x04 || exported[1] != 0x01) {
                return null;
            }
            final int oidLen = ((exported[2] & 0xff) << 8) | (exported[3] & 0xff);
            // For example, with length bytes 00 0B, oidLen is 11 and nameOff is 15. The name
            // length then sits in bytes 15 to 18, and the name starts at byte 19.
            final int nameOff = 4 + oidLen;
            // keep every read inside the buffer
            if (nameOff + 4 > exported.length) {
                return null;
            }
            final int nameLen = ((exported[nameOff] & 0xff) << 24)      | ((exported[nameOff + 1] & 0xff) << 16)
                              | ((exported[nameOff + 2] & 0xff) << 8)   | (exported[nameOff + 3] & 0xff);
            // A length with its top bit set reads as negative and is refused together with a zero
            // length.
            if (nameLen <= 0 || nameOff + 4 + nameLen > exported.length) {
                return null;
            }
            return new String(exported, nameOff + 4, nameLen, StandardCharsets.UTF_8);
        }

        @Override
        public GssSession newInitiator() throws IOException {
            if (acceptor) {
                throw new IOException("this factory was built for accepting, not initiating");
            }
            try {
                // the current pair, taken together: the context is built on the credential
                // and later runs under the Subject that holds it
                final Subject subject;
                final GSSCredential credential;
                // Taken under the same monitor as refresh(), so the credential and its Subject
                // always come from the same login.
                synchronized (this) {
                    subject = this.subject;
                    credential = this.credential;
                }
                // A lifetime of zero or less is treated as unset and uses the provider default.
                final int lifetime = config.contextLifetimeSeconds() > 0
                        ? config.contextLifetimeSeconds()
                        : GSSContext.DEFAULT_LIFETIME;
                final GSSContext ctx = manager.createContext(targetName, mech, credential, lifetime);
                // integrity and confidentiality available, no credential delegation; replay and
                // sequence detection off (RFC 2203 5.2.2): calls numbered by RPCSEC_GSS are
                // checked out of order by a server's threads
                ctx.requestMutualAuth(config.mutualAuthentication());
                ctx.requestInteg(true);
                ctx.requestConf(true);
                ctx.requestCredDeleg(false);
                ctx.requestReplayDet(false);
                ctx.requestSequenceDet(false);
                return new JdkGssSession(ctx, subject, true);
            } catch (GSSException e) {
                throw new IOException("could not create a Kerberos context for " + targetName
                        + ": " + e.getMajorString(), e);
            }
        }

        @Override
        public GssSession newAcceptor() throws IOException {
            if (!acceptor) {
                throw new IOException("this factory was built for initiating, not accepting");
            }
            try {
                // The target name is not given, so the context accepts for whatever names the
                // credential covers.
                final GSSContext ctx = manager.createContext(credential);
                // The subject is null for a forAcceptor() factory, and the session then calls GSS
                // directly.
                return new JdkGssSession(ctx, subject, false);
            } catch (GSSException e) {
                throw new IOException("could not create a Kerberos acceptor context: "
                        + e.getMajorString(), e);
            }
        }

        @Override
        public void close() {
            if (!ownsCredential) {
                return; // not ours to dispose
            }
            try {
                if (credential != null) {
                    credential.dispose();
                }
            } catch (GSSException e) {
                NfsLog.debug("disposing a GSS credential failed: %s", e.getMessage());
            }
        }

        @Override
        public String toString() {
            if (!acceptor) {
                return "JdkGssSession.Factory[initiator target " + targetName + "]";
            }
            return "JdkGssSession.Factory[acceptor "
                    + (ownsCredential ? targetName : "with a host credential") + "]";
        }
    }

}
