package net.garnolia.client.auth;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionException;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import net.garnolia.client.SmbAuthException;
import net.garnolia.client.SmbConfig;
import net.garnolia.client.SmbCredentials;
import net.garnolia.client.SmbException;
import net.garnolia.client.util.SmbLog;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * Kerberos authentication to an SMB server through a JGSS context initiated against the SPNEGO
 * mechanism.
 *
 * <p>The credentials come from one of three places:
 *
 * <ul>
 *   <li>a password login through JAAS ({@code Krb5LoginModule}), either with the configuration
 *       entry named by {@link #JAAS_NAME_PROPERTY} or with a built-in one-entry configuration;
 *   <li>an explicit {@link Subject} carried on the credential;
 *   <li>the ambient {@link Subject}, or, when there is none, whatever JGSS finds on its own.
 * </ul>
 *
 * <p>Once the context is established, the session key is read through {@link GssKeys}; without it
 * the exchange fails, since SMB signing and encryption cannot be keyed.
 */
public final class KerberosAuthenticator implements Authenticator {

    /** The SPNEGO mechanism OID; JGSS adds the SPNEGO envelope for it. */
    public static final String SPNEGO_OID = "1.3.6.1.5.5.2";

    /** System property naming the JAAS configuration entry used for password logins. */
    public static final String JAAS_NAME_PROPERTY = "smb3.jaas.name";

    /**
     * System property that, when {@code true}, makes the built-in password login configuration
     * set {@code refreshKrb5Config}.
     */
    public static final String REFRESH_KRB5_PROPERTY = "smb3.krb5.refresh";

    /** The session key handed to SMB is the first 16 bytes of the Kerberos key. */
    private static final int SMB_SESSION_KEY_SIZE = 16;

    private static final String EXTENDED_CONTEXT = "com.sun.security.jgss.ExtendedGSSContext";
    private static final String KRB5_LOGIN_MODULE = "com.sun.security.auth.module.Krb5LoginModule";

    /** Entry name of the built-in configuration used for password logins when no JAAS entry is named. */
    private static final String BUILTIN_JAAS_ENTRY = "smb3-client-krb5";

    private static final SmbLog LOG = SmbLog.of(KerberosAuthenticator.class);

    private final SmbCredentials credentials;
    private final String serviceName;

    private Subject subject;
    private LoginContext login;
    private GSSContext context;
    private byte[] sessionKey;
    private byte[] fullSessionKey;
    private boolean started;
    private boolean closed;

    /**
     * @param config the client configuration ({@link net.garnolia.client.SmbConfig#servicePrincipalName()} wins)
     * @param credentials the Kerberos credentials
     * @param serverName the server's host name, used to form the SPN when neither the configuration
     *     nor the credential names one
     */
    public KerberosAuthenticator(SmbConfig config, SmbCredentials credentials, String serverName) {
        if (config == null || credentials == null) {
            throw new IllegalArgumentException("config and credentials are required");
        }
        if (!credentials.isKerberos()) {
            throw new IllegalArgumentException(
                    "Kerberos cannot use " + credentials.type() + " credentials");
        }
        this.credentials = credentials;
        // SPN precedence: configuration first, then the credential's own SPN, then cifs@serverName
        // from hostBasedService().
        String spn = config.servicePrincipalName();
        if (spn == null || spn.trim().isEmpty()) {
            spn = credentials.servicePrincipalName();
        }
        this.serviceName = hostBasedService(spn, serverName);
    }

    /**
     * Normalizes an SPN hint into a JGSS host-based service name.
     *
     * <ul>
     *   <li>{@code null}/empty: {@code cifs@serverName}
     *   <li>{@code cifs/host.example.com}: {@code cifs@host.example.com} (any realm part is dropped)
     *   <li>{@code cifs@host}: used as is
     *   <li>{@code cifs}: {@code cifs@serverName}
     * </ul>
     */
    public static String hostBasedService(String spn, String serverName) {
        // A null server name still yields a name, e.g. hostBasedService(null, null) gives "cifs@".
        String host = serverName == null ? "" : serverName;
        if (spn == null || spn.isEmpty()) {
            return "cifs@" + host;
        }
        int slash = spn.indexOf('/');
        if (slash >= 0) {
            String service = spn.substring(0, slash);
            String target = spn.substring(slash + 1);
            int at = target.indexOf('@');
            if (at >= 0) {
                target = target.substring(0, at);
            }
            return service + "@" + target;
        }
        // "cifs@host" is returned unchanged; "cifs" with server "fs1" gives "cifs@fs1".
        return spn.indexOf('@') >= 0 ? spn : spn + "@" + host;
    }

    @Override
    public String mechanismName() {
        return "Kerberos";
    }

    /** The GSS target name this authenticator initiates for. */
    public String serviceName() {
        return serviceName;
    }

    @Override
    public byte[] nextToken(byte[] serverToken) throws SmbException {
        if (closed) {
            throw new SmbAuthException("this Kerberos authenticator has already been closed");
        }
        if (!started) {
            // started is set only after acquireSubject() returns, so a failed login is attempted
            // again on the next call.
            subject = acquireSubject();
            started = true;
        }
        // Once established, further rounds send nothing and leave the context and key untouched.
        if (context != null && context.isEstablished()) {
            return null;
        }

        // The first call has no server token; JGSS is given an empty input to produce the initial
        // token.
        final byte[] in = serverToken == null ? new byte[0] : serverToken;
        // The context is created and stepped inside doAs so that JGSS picks up credentials from
        // the acquired Subject.
        byte[] out = doAs(() -> {
            if (context == null) {
                context = createContext();
            }
            return context.initSecContext(in, 0, in.length);
        });

        // The key is captured once, on the round that establishes the context. A failure here
        // propagates to the caller as an SmbAuthException.
        if (context.isEstablished() && fullSessionKey == null) {
            captureSessionKey();
            LOG.debug("Kerberos context to {0} established, {1}-byte session key", serviceName, fullSessionKey.length);
        }
        // An empty output token is reported as null, meaning nothing to send this round.
        return out == null || out.length == 0 ? null : out;
    }

    private GSSContext createContext() throws GSSException {
        GSSManager manager = GSSManager.getInstance();
        GSSName peer = manager.createName(serviceName, GSSName.NT_HOSTBASED_SERVICE);
        GSSContext ctx = manager.createContext(peer, new Oid(SPNEGO_OID), null,
                GSSContext.DEFAULT_LIFETIME);
        // Mutual authentication and integrity are requested; confidentiality and delegation are
        // not, so credentials are not forwarded to the server.
        ctx.requestMutualAuth(true);
        ctx.requestInteg(true);
        ctx.requestConf(false);
        ctx.requestCredDeleg(false);
        LOG.debug("Kerberos SPNEGO context for {0}", serviceName);
        return ctx;
    }

    // -- credential acquisition -----------------------------------------------------------

    private Subject acquireSubject() throws SmbException {
        // A password credential always gets a fresh JAAS login; any Subject on the credential is
        // not consulted.
        if (credentials.type() == SmbCredentials.Type.KERBEROS_PASSWORD) {
            return passwordLogin();
        }
        Subject explicit = credentials.subject();
        if (explicit != null) {
            return explicit;
        }
        Subject ambient = currentSubject();
        if (ambient == null) {
            // Without a Subject, JGSS looks for credentials on its own (e.g. the platform cache).
            LOG.debug("no ambient Subject; relying on the platform credential cache for {0}", serviceName);
        }
        // May be null, in which case doAs() runs the GSS calls in the caller's context.
        return ambient;
    }

    private Subject passwordLogin() throws SmbException {
        String principal = credentials.username();
        CallbackHandler handler = new FixedCallbackHandler(principal, credentials.password());
        String configured = System.getProperty(JAAS_NAME_PROPERTY);
        try {
            LoginContext lc;
            // A named entry is resolved from the JAAS configuration in force; a LoginException
            // from the constructor or from login() becomes an SmbAuthException.
            if (configured != null) {
                lc = new LoginContext(configured, null, handler);
            } else {
                // No JAAS entry named: use the built-in Krb5LoginModule configuration.
                boolean refresh = Boolean.getBoolean(REFRESH_KRB5_PROPERTY);
                lc = new LoginContext(BUILTIN_JAAS_ENTRY, null, handler,
                        new Krb5Configuration(principal, refresh));
            }
            lc.login();
            // Kept only so close() can log the Subject out.
            login = lc;
            LOG.debug("Kerberos login succeeded for {0}", principal);
            return lc.getSubject();
        } catch (LoginException e) {
            throw new SmbAuthException("Kerberos login for " + principal + " failed: " + e.getMessage(), e);
        }
    }

    /**
     * A one-entry configuration running {@code Krb5LoginModule} for the given principal, with
     * {@code refreshKrb5Config} set when asked for.
     */
    private static final class Krb5Configuration extends Configuration {

        private final String principal;
        private final boolean refresh;

        Krb5Configuration(String principal, boolean refresh) {
            this.principal = principal;
            this.refresh = refresh;
        }

        @Override
        public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
            // The requested name is ignored: every lookup gets the same single REQUIRED
            // Krb5LoginModule entry, built anew.
            Map<String, Object> options = new HashMap<>();
            options.put("principal", principal);
            if (refresh) {
                options.put("refreshKrb5Config", "true");
            }
            return new AppConfigurationEntry[] { new AppConfigurationEntry(
                    KRB5_LOGIN_MODULE,
                    AppConfigurationEntry.LoginModuleControlFlag.REQUIRED,
                    options) };
        }
    }

    /** Answers the {@code Krb5LoginModule}'s callbacks from the configured credential. */
    private static final class FixedCallbackHandler implements CallbackHandler {

        private final String name;
        private final char[] password;

        FixedCallbackHandler(String name, char[] password) {
            this.name = name;
            this.password = password;
        }

        @Override
        public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
            // Only name and password callbacks are answered; any other callback aborts the login.
            for (Callback cb : callbacks) {
                if (cb instanceof NameCallback) {
                    ((NameCallback) cb).setName(name);
                } else if (cb instanceof PasswordCallback) {
                    ((PasswordCallback) cb).setPassword(password);
                } else {
                    throw new UnsupportedCallbackException(cb,
                            "unexpected callback " + cb.getClass().getName());
                }
            }
        }
    }

    // -- subject-aware execution ------------------------------------------------------------

    private <T> T doAs(PrivilegedExceptionAction<T> action) throws SmbException {
        Object out;
        try {
            // No Subject: run directly, leaving credential discovery to JGSS.
            if (subject == null) {
                return action.run();
            }
            // Prefer Subject.callAs where the JDK has it; otherwise fall back to Subject.doAs.
            out = callAs(subject, action);
            // Identity comparison with the sentinel, so a null result from callAs is still
            // returned as a result.
            if (out == NO_CALL_AS) {
                return Subject.doAs(subject, action);
            }
        } catch (PrivilegedActionException e) {
            // Subject.doAs wraps checked exceptions; the cause is unwrapped so a GSSException
            // keeps its major and minor strings in failure().
            throw failure(e.getCause());
        } catch (Exception e) {
            throw failure(e);
        }
        // Only the callAs path reaches here; the other paths return directly.
        @SuppressWarnings("unchecked")
        T typed = (T) out;
        return typed;
    }

    /** Sentinel distinguishing "callAs unavailable; fall back to doAs" from a legitimately null result. */
    private static final Object NO_CALL_AS = new Object();

    /**
     * @return the ambient {@link Subject}, read through {@code Subject.current()} where the JDK has
     *     it and through {@code Subject.getSubject(AccessController.getContext())} otherwise, or
     *     {@code null} when none can be read
     */
    private static Subject currentSubject() {
        try {
            // Looked up reflectively so this class also runs on JDKs without Subject.current().
            Method m = Subject.class.getMethod("current");
            return (Subject) m.invoke(null);
        } catch (NoSuchMethodException e) {
            try {
                // On some JDKs this call throws at runtime instead of returning; that is treated
                // as no ambient Subject.
                return Subject.getSubject(AccessController.getContext());
            } catch (RuntimeException older) {
                LOG.debug("no way to read an ambient Subject on this JDK: {0}", older.toString());
                return null;
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            LOG.debug("Subject.current() was refused: {0}", e.toString());
            return null;
        }
    }

    private static Object callAs(Subject subject, PrivilegedExceptionAction<?> action) throws Exception {
        Method m;
        try {
            // Looked up reflectively; a JDK without callAs falls back to Subject.doAs.
            m = Subject.class.getMethod("callAs", Subject.class, Callable.class);
        } catch (NoSuchMethodException e) {
            return NO_CALL_AS;
        }
        Callable<?> call = new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                return action.run();
            }
        };
        try {
            return m.invoke(null, subject, call);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            // Subject.callAs wraps checked exceptions from call() into CompletionException.
            if (cause instanceof CompletionException && cause.getCause() != null) {
                cause = cause.getCause();
            }
            if (cause instanceof Exception) {
                throw (Exception) cause;
            }
            // An Error cause is wrapped so doAs() can still report it as an SmbAuthException.
            throw new IllegalStateException("Subject.callAs failed", cause);
        } catch (IllegalAccessException e) {
            // An inaccessible callAs also falls back to Subject.doAs.
            return NO_CALL_AS;
        }
    }

    private SmbException failure(Throwable cause) {
        // SmbExceptions pass through unchanged; everything else becomes an SmbAuthException naming
        // the target.
        if (cause instanceof SmbException) {
            return (SmbException) cause;
        }
        if (cause instanceof GSSException) {
            GSSException g = (GSSException) cause;
            // The minor string is appended in parentheses only when non-empty, giving "failed:
            // <major> (<minor>)".
            String minor = g.getMinorString();
            return new SmbAuthException("Kerberos authentication to " + serviceName + " failed: "
                    + g.getMajorString()
                    + (minor == null || minor.isEmpty() ? "" : " (" + minor + ")"), g);
        }
        return new SmbAuthException(
                "Kerberos authentication to " + serviceName + " failed: " + cause, cause);
    }

    // -- session key -------------------------------------------------------------------------

    /** Reads the session key off the established context, or fails the exchange. */
    private void captureSessionKey() throws SmbException {
        byte[] key = GssKeys.sessionKey(context);
        if (key == null || key.length == 0) {
            // Signing without a key would fail every command later; refuse here with the reason.
            throw new SmbAuthException("the Kerberos session key could not be read from the GSS context for "
                    + serviceName
                    + ": " + EXTENDED_CONTEXT
                    + " is unavailable (add the jdk.security.jgss module) or refused the inquiry."
                    + " SMB signing and encryption cannot be keyed without it.");
        }
        this.fullSessionKey = key;
        // copyOf truncates or zero-pads to 16 bytes: a 32-byte key keeps its first 16 bytes, and
        // an 8-byte key gets 8 zero bytes appended.
        this.sessionKey = Arrays.copyOf(key, SMB_SESSION_KEY_SIZE);
    }

    @Override
    public boolean isComplete() {
        // Depends only on the context, and is false again after close() drops it.
        return context != null && context.isEstablished();
    }

    @Override
    public byte[] sessionKey() {
        requireKey();
        // A copy, so callers cannot alter the stored key; close() zeroes only the stored arrays,
        // not copies already handed out.
        return sessionKey.clone();
    }

    @Override
    public byte[] fullSessionKey() {
        requireKey();
        return fullSessionKey.clone();
    }

    private void requireKey() {
        if (sessionKey == null) {
            throw new IllegalStateException("the Kerberos exchange has not produced a session key yet");
        }
    }

    @Override
    public void close() {
        // Set first so that nextToken() refuses any further round even if cleanup below fails.
        closed = true;
        if (context != null) {
            try {
                context.dispose();
            } catch (GSSException e) {
                LOG.debug("disposing the GSS context failed: {0}", e.toString());
            }
            // The context is dropped even when dispose() fails.
            context = null;
        }
        if (login != null) {
            try {
                login.logout();
            } catch (LoginException e) {
                LOG.debug("JAAS logout failed: {0}", e.toString());
            }
            login = null;
        }
        subject = null;
        if (sessionKey != null) {
            Arrays.fill(sessionKey, (byte) 0);
        }
        if (fullSessionKey != null) {
            Arrays.fill(fullSessionKey, (byte) 0);
        }
        sessionKey = null;
        fullSessionKey = null;
    }

    @Override
    public String toString() {
        return "KerberosAuthenticator[" + serviceName + (isComplete() ? ", established" : ", in progress") + "]";
    }
}
