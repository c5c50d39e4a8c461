package net.velledex.rpc.gss;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import net.velledex.util.NfsLog;

/**
 * Logs in against Kerberos and returns a {@link Subject} carrying the result.
 *
 * <p>A Subject supplied through the configuration is used as it is; otherwise a login is made
 * through {@code Krb5LoginModule}, from a keytab or from the ticket cache.</p>
 */
public final class Krb5Login {

    private static final String KRB5_LOGIN_MODULE =
            "com.sun.security.auth.module.Krb5LoginModule";

    private Krb5Login() {
    }

    /**
     * Log in as a client or a server.
     *
     * @param cfg         the Kerberos configuration
     * @param isInitiator {@code true} for a client, {@code false} for a server
     * @return the logged-in {@link Subject}
     * @throws IOException if no credential could be obtained
     */
    public static Subject login(final GssConfig cfg, final boolean isInitiator) throws IOException {
        if (cfg.subjectSource() != null) {
            // a caller-provided source of Subjects takes precedence over everything else
            final Subject current = cfg.subjectSource().current();
            if (current == null) {
                throw new IOException(
                        "the Kerberos login this client was given has no Subject to act as");
            }
            return current;
        }
        if (cfg.subject() != null) {
            return cfg.subject();
        }

        final Map<String, String> options = new HashMap<>();
        options.put("isInitiator", Boolean.toString(isInitiator));

        if (cfg.refreshKrb5Config()) {
            options.put("refreshKrb5Config", "true");
        }
        // This is needed because no callback handler is given to the LoginContext, so the module
        // has no way to ask for input.
        options.put("doNotPrompt", "true"); // never prompt for a password

        // A keytab wins over the ticket cache when both are configured.
        if (cfg.keytab() != null) {
            // authenticate with the long-term key from the keytab
            options.put("useKeyTab", "true");
            options.put("keyTab",   cfg.keytab());
            // keep the key on the Subject
            options.put("storeKey", "true");
        } else if (cfg.useTicketCache()) {
            options.put("useTicketCache", "true");
            options.put("renewTGT",       "true");
            if (cfg.ticketCache() != null) {
                options.put("ticketCache", cfg.ticketCache());
            }
        } else {
            // This is reached when there is no Subject, no keytab, and the ticket cache is
            // disabled.
            throw new IOException("no Kerberos credential source: supply a Subject, a keytab, "
                    + "or enable the ticket cache");
        }
        if (cfg.principal() != null) {
            options.put("principal", cfg.principal());
        }

        // a JAAS configuration with this single entry, whatever name is asked for
        final AppConfigurationEntry entry = new AppConfigurationEntry(KRB5_LOGIN_MODULE,
                AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options);
        // The entry name asked for is ignored, so the name "nfs4" used below needs no matching
        // entry in any JAAS file.
        final Configuration jaas = new Configuration() {
            @Override
            public AppConfigurationEntry[] getAppConfigurationEntry(final String name) {
                return new AppConfigurationEntry[] { entry };
            }
        };

        try {
            // With a null Subject the LoginContext creates a new one, so each login returns a
            // fresh Subject.
            final LoginContext lc = new LoginContext("nfs4", null, null, jaas);
            lc.login();
            final Subject subject = lc.getSubject();
            NfsLog.debug("Kerberos login succeeded for %s", subject.getPrincipals());
            return subject;
        } catch (LoginException e) {
            throw new IOException("Kerberos login failed for principal "
                    + (cfg.principal() == null ? "(default)" : cfg.principal())
                    + ": " + e.getMessage(), e);
        } catch (NoClassDefFoundError e) {
            // a runtime image without the jdk.security.auth module lacks the login module
            throw new IOException("this JVM does not include " + KRB5_LOGIN_MODULE
                    + "; add the jdk.security.auth module to the runtime image to use Kerberos", e);
        }
    }
}
