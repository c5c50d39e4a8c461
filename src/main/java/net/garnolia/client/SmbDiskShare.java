package net.garnolia.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A tree connection to a disk share. Paths are relative to the share, with backslashes or slashes
 * between components; "" is the share root. Closing it disconnects the tree, and also logs off
 * and closes the connection when the share was opened by {@link SmbClient#openShare}.
 */
public abstract class SmbDiskShare implements AutoCloseable {

    private boolean closesSession;

    SmbDiskShare() {
    }

    public abstract SmbSession session();

    public abstract String shareName();

    /** Whether the share is a DFS namespace. */
    public abstract boolean isDfs();

    /** Whether the server encrypts everything on this share. */
    public abstract boolean isEncrypted();

    /** The entries of directory {@code dir}, without "." and "..". */
    public abstract Iterable<SmbFileInfo> list(String dir) throws IOException;

    public abstract SmbFileInfo stat(String path) throws IOException;

    /**
     * Copies the file at {@code path} to {@code out}.
     *
     * @return the number of bytes copied
     */
    public abstract long download(String path, OutputStream out) throws IOException;

    /**
     * Creates or replaces the file at {@code path} with what {@code in} holds.
     *
     * @return the number of bytes written
     */
    public abstract long upload(String path, InputStream in) throws IOException;

    /** Deletes the file at {@code path}. */
    public abstract void delete(String path) throws IOException;

    /**
     * Deletes the directory at {@code path}, which must be empty unless {@code recursive} is set,
     * in which case what it holds goes first.
     */
    public abstract void rmdir(String path, boolean recursive) throws IOException;

    /** Creates the directory at {@code path} and any missing parents. */
    public abstract void mkdirs(String path) throws IOException;

    /** Renames {@code from} to {@code to}, both inside this share. */
    public abstract void rename(String from, String to, boolean replaceIfExists) throws IOException;

    public abstract SmbVolumeInfo volumeInfo() throws IOException;

    /** Disconnects the tree. */
    abstract void disconnect() throws IOException;

    /** Makes {@link #close} close the session, and with it the connection, too. */
    void closeSessionToo() {
        closesSession = true;
    }

    @Override
    public final void close() throws IOException {
        try {
            disconnect();
        } finally {
            if (closesSession) {
                session().close();
            }
        }
    }
}
