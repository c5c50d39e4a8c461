package net.garnolia.client;

/** The peer broke the protocol: a frame or message that cannot be what it claims to be. */
public class SmbProtocolException extends SmbException {

    private static final long serialVersionUID = 1L;

    public SmbProtocolException(String message) {
        super(message);
    }
}
