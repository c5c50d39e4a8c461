package net.garnolia.client;

import java.io.IOException;

import net.garnolia.client.smb2.Smb2Dialect;

/**
 * A negotiated connection to one server, on which sessions are set up. Closing it drops the
 * transport.
 */
public abstract class SmbConnection implements AutoCloseable {

    SmbConnection() {
    }

    /** Sets up a session for {@code credentials}. */
    public abstract SmbSession authenticate(SmbCredentials credentials) throws IOException;

    public abstract String host();

    public abstract int port();

    /** The dialect the server chose. */
    public abstract Smb2Dialect dialect();

    /** The server's GUID, 16 bytes. */
    public abstract byte[] serverGuid();

    public abstract boolean serverSigningRequired();

    public abstract boolean serverSupportsDfs();

    public abstract boolean serverSupportsEncryption();

    /** The largest READ the server accepts, in bytes. */
    public abstract long maxReadSize();

    /** The largest WRITE the server accepts, in bytes. */
    public abstract long maxWriteSize();

    /** The largest output of a QUERY or IOCTL the server accepts, in bytes. */
    public abstract long maxTransactSize();

    @Override
    public abstract void close() throws IOException;
}
