package net.velledex.rpc.gss;

import java.io.IOException;

import javax.security.auth.Subject;

/// Immutable GSSAPI / JAAS settings. Every `with*` method returns a modified copy.
///
/// A config names a keytab identity, an already-authenticated [#subject()], a
/// [#subjectSource()], or, by default, the ticket-cache credential.
public final class GssConfig {

    /**
     * Fields are non-final only so the factories and copy() can fill them. Nothing changes them
     * once an instance is returned.
     */
    private Subject subject;
    private SubjectSource subjects;
    private String principal;
    private String keytab;
    /**
     * True by default, so defaults() yields the ticket-cache credential. Every other factory turns
     * it off.
     */
    private boolean useTicketCache = true;
    private String ticketCache;
    /**
     * Mutual authentication is requested unless a caller turns it off.
     */
    private boolean mutualAuthentication = true;
    private int contextLifetimeSeconds;
    private int credentialLifetimeSeconds;
    private boolean refreshKrb5Config;

    private GssConfig() {
    }

    /// The all-default ticket-cache credential.
    public static GssConfig defaults() {
        return new GssConfig();
    }

    /// A keytab-backed initiator identity.
    public static GssConfig keytab(final String principal, final String keytabPath) {
        final GssConfig c = new GssConfig();
        c.principal = principal;
        c.keytab = keytabPath;
        c.useTicketCache = false;
        return c;
    }

    /// A pre-authenticated `javax.security.auth.Subject` as the GSS identity.
    /// The ticket cache is disabled.
    public static GssConfig subject(final Subject authenticated) {
        final GssConfig c = new GssConfig();
        c.subject = authenticated;
        c.useTicketCache = false;
        return c;
    }

    /// An identity supplied by a [SubjectSource]. The ticket cache is disabled.
    public static GssConfig subjectFrom(final SubjectSource host) {
        // Rejects a null source when the config is built.
        if (host == null) {
            throw new IllegalArgumentException("no Subject source");
        }
        final GssConfig c = new GssConfig();
        c.subjects = host;
        c.useTicketCache = false;
        return c;
    }

    /// Field-for-field clone; every `with*` below starts here.
    private GssConfig copy() {
        // copy() must list every field. A field left out would silently fall back to its default
        // in every `with*` result.
        final GssConfig c = new GssConfig();
        c.subject = subject;
        c.subjects = subjects;
        c.principal = principal;
        c.keytab = keytab;
        c.useTicketCache = useTicketCache;
        c.ticketCache = ticketCache;
        c.mutualAuthentication = mutualAuthentication;
        c.contextLifetimeSeconds = contextLifetimeSeconds;
        c.credentialLifetimeSeconds = credentialLifetimeSeconds;
        c.refreshKrb5Config = refreshKrb5Config;
        return c;
    }

    /// The injected identity, or null. See [#subject(Subject)].
    public Subject subject() {
        return subject;
    }

    public GssConfig withSubject(final Subject s) {
        final GssConfig c = copy();
        c.subject = s;
        // Clears any SubjectSource so the two injected identities are never both set by this
        // method. Unlike subject(Subject), it leaves useTicketCache as it was.
        c.subjects = null;
        return c;
    }

    /// The identity source, or null. It comes from [#subjectFrom].
    public SubjectSource subjectSource() {
        return subjects;
    }

    /// The client Kerberos principal, or null.
    public String principal() {
        return principal;
    }

    /**
     * Does not touch useTicketCache, unlike withKeytab.
     */
    public GssConfig withPrincipal(final String p) {
        final GssConfig c = copy();
        c.principal = p;
        return c;
    }

    /// The keytab path, or null.
    public String keytab() {
        return keytab;
    }

    public GssConfig withKeytab(final String path) {
        final GssConfig c = copy();
        c.keytab = path;
        // Setting a keytab turns the ticket cache off, matching the keytab(...) factory.
        c.useTicketCache = false;
        return c;
    }

    /// Whether the ticket cache should be used.
    public boolean useTicketCache() {
        return useTicketCache;
    }

    public GssConfig withTicketCache(final boolean on) {
        final GssConfig c = copy();
        // Turning the cache back on after a keytab leaves the keytab set, so both are configured
        // at once.
        c.useTicketCache = on;
        return c;
    }

    /// The ticket-cache path, or null.
    public String ticketCache() {
        return ticketCache;
    }

    /// Sets the ticket-cache path and enables the ticket cache.
    public GssConfig withTicketCachePath(final String path) {
        final GssConfig c = copy();
        c.ticketCache = path;
        // Giving a path turns the cache on even if a keytab or subject factory had turned it off.
        c.useTicketCache = true;
        return c;
    }

    /// Whether mutual authentication is requested.
    public boolean mutualAuthentication() {
        return mutualAuthentication;
    }

    /// Overrides mutual authentication.
    public GssConfig withMutualAuthentication(final boolean on) {
        final GssConfig c = copy();
        c.mutualAuthentication = on;
        return c;
    }

    /// Requested context lifetime in seconds; `0` by default.
    public int contextLifetimeSeconds() {
        return contextLifetimeSeconds;
    }

    public GssConfig withContextLifetime(final int seconds) {
        final GssConfig c = copy();
        c.contextLifetimeSeconds = seconds;
        return c;
    }

    /// Requested credential lifetime in seconds.
    public int credentialLifetimeSeconds() {
        return credentialLifetimeSeconds;
    }

    /// Overrides credential lifetime.
    public GssConfig withCredentialLifetime(final int seconds) {
        final GssConfig c = copy();
        c.credentialLifetimeSeconds = seconds;
        return c;
    }

    /// Whether `krb5.conf` should be refreshed.
    public boolean refreshKrb5Config() {
        return refreshKrb5Config;
    }

    /// Overrides krb5.conf refresh behavior.
    public GssConfig withRefreshKrb5Config(final boolean on) {
        final GssConfig c = copy();
        c.refreshKrb5Config = on;
        return c;
    }

    /// Produces the current identity (see [#subjectFrom]); the producer may fail
    /// with an [IOException].
    @FunctionalInterface
    public interface SubjectSource {
        Subject current() throws IOException;
    }
}
