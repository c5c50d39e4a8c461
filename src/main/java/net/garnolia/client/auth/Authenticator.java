package net.garnolia.client.auth;

import net.garnolia.client.SmbException;

/**
 * One security mechanism's side of SESSION_SETUP: it turns each security blob from the server into
 * the next blob to send, and once complete holds the session key that keys signing and encryption.
 */
public interface Authenticator extends AutoCloseable {

    /** A short name of the mechanism, for messages. */
    String mechanismName();

    /**
     * The next token to send.
     *
     * @param serverToken the server's last security blob; {@code null} on the first call
     * @return the token, or {@code null} when there is nothing to send
     */
    byte[] nextToken(byte[] serverToken) throws SmbException;

    /** Whether the exchange has finished on this side. */
    boolean isComplete();

    /** The 16-byte session key; throws {@link IllegalStateException} before completion. */
    byte[] sessionKey();

    /** The whole session key, which 3.1.1 uses for 256-bit cipher keys. */
    byte[] fullSessionKey();

    /** Forgets the keys and any context. */
    @Override
    void close();
}
