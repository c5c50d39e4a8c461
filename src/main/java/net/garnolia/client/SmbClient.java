package net.garnolia.client;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The entry point of the SMB client: opens connections to servers with one {@link SmbConfig}.
 * Closing it closes every connection it opened that is still open.
 */
public final class SmbClient implements AutoCloseable {

    private final SmbConfig config;
    private final List<SmbConnection> connections = new ArrayList<>();

    public SmbClient(SmbConfig config) {
        this.config = config;
    }

    /** Connects to {@code host} and negotiates the dialect. */
    public SmbConnection connect(String host) throws IOException {
        SmbConnection c = config.smb1() ? Smb1Connection.open(host, config) : Smb2Connection.open(host, config);
        synchronized (connections) {
            connections.add(c);
        }
        return c;
    }

    /**
     * Connects to {@code host}, sets up a session for {@code credentials} and connects to
     * {@code share}. Closing the share logs off and closes the connection too.
     */
    public SmbDiskShare openShare(String host, String share, SmbCredentials credentials) throws IOException {
        SmbConnection connection = connect(host);
        try {
            SmbSession session = connection.authenticate(credentials);
            session.closeConnectionToo();
            SmbDiskShare disk = session.openShare(share);
            disk.closeSessionToo();
            return disk;
        } catch (IOException | RuntimeException e) {
            connection.close();
            throw e;
        }
    }

    @Override
    public void close() throws IOException {
        synchronized (connections) {
            for (SmbConnection c : connections) {
                c.close();
            }
            connections.clear();
        }
    }
}
