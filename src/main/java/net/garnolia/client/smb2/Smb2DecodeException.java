package net.garnolia.client.smb2;

/**
 * A server message is malformed or too short to hold what it declares. Unchecked, so decoders
 * can be called from code that declares no exception.
 */
public class Smb2DecodeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public Smb2DecodeException(String message) {
        super(message);
    }
}
