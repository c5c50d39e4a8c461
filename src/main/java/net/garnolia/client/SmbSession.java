package net.garnolia.client;

import java.io.IOException;
import java.util.List;

import net.garnolia.client.auth.Authenticator;
import net.garnolia.client.auth.KerberosAuthenticator;
import net.garnolia.client.auth.NtlmAuthenticator;
import net.garnolia.client.auth.Spnego;

/**
 * An authenticated session on an {@link SmbConnection}. Closing it logs off, and also closes the
 * connection when the session was opened together with it by {@link SmbClient#openShare}.
 */
public abstract class SmbSession implements AutoCloseable {

    private boolean closesConnection;

    SmbSession() {
    }

    /** The SESSION_SETUP authenticator: Kerberos for Kerberos credentials, else NTLM inside SPNEGO. */
    static Authenticator authenticator(SmbConfig config, SmbCredentials credentials, String host) {
        return credentials.isKerberos()
                ? new KerberosAuthenticator(config, credentials, host)
                : new Spnego(new NtlmAuthenticator(config, credentials, host));
    }

    public abstract SmbConnection connection();

    /** Whether the server let the user in as a guest. */
    public abstract boolean isGuest();

    /** Whether the server encrypts everything on this session. */
    public abstract boolean isEncrypted();

    /** Connects to the disk share {@code share} of this session's server. */
    public abstract SmbDiskShare openShare(String share) throws IOException;

    /**
     * The server's share enumeration over its srvsvc pipe. Closing it closes the pipe and the
     * IPC$ tree connection.
     */
    public abstract ShareEnum shareEnum() throws IOException;

    /** Every share the server offers. */
    public List<SmbShareInfo> listShares() throws IOException {
        try (ShareEnum e = shareEnum()) {
            return e.all();
        }
    }

    /** Logs the session off. */
    abstract void logoff() throws IOException;

    /** Makes {@link #close} close the connection too. */
    void closeConnectionToo() {
        closesConnection = true;
    }

    @Override
    public final void close() throws IOException {
        try {
            logoff();
        } finally {
            if (closesConnection) {
                connection().close();
            }
        }
    }
}
