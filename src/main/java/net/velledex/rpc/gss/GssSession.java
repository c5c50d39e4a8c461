package net.velledex.rpc.gss;

import java.io.IOException;

/**
 * A GSS security context viewed end to end: establishment, checksums, the sealing envelope, and who the peer is.
 */
public interface GssSession extends AutoCloseable {

    /**
     * Feeds one token from the peer and returns the token to send back.
     * Called while {@link #isEstablished()} is false.
     */
    byte[] step(byte[] inbound) throws IOException;

    /** True once the handshake has completed. */
    boolean isEstablished();

    /**
     * {@code GetMIC}: the MIC over {@code message}.
     */
    byte[] getMic(byte[] message) throws IOException;

    /**
     * {@code VerifyMIC}: throws {@link IOException} when the MIC does not verify.
     */
    void verifyMic(byte[] mic, byte[] message) throws IOException;

    /** {@code Wrap}. */
    byte[] wrap(byte[] plain) throws IOException;

    /** {@code Unwrap}, the inverse of {@link #wrap(byte[])}. */
    byte[] unwrap(byte[] sealed) throws IOException;

    /**
     * The authenticated peer's name once the context is established.
     */
    String peerName();

    /**
     * This end's own name; {@code null} unless the session knows one.
     */
    default String selfName() { return null; }

    /**
     * Tears the security context down.
     */
    @Override void close();

    /**
     * Creates security contexts.
     */
    interface Factory {

        /** A client-side context. */
        GssSession newInitiator() throws IOException;

        /** A server-side context. */
        GssSession newAcceptor() throws IOException;

        /**
         * Rebinds the underlying credential; does nothing by default.
         */
        default void refresh() throws IOException {}

        /**
         * Whether cached sessions should be discarded; false by default.
         */
        default boolean discardCached() { return false; }

        /** Releases any underlying credential infrastructure. */
        default void close() {}
    }
}
