package net.garnolia.client;

/** Authentication could not be carried out on the client's side (login, token, key). */
public class SmbAuthException extends SmbException {

    private static final long serialVersionUID = 1L;

    public SmbAuthException(String message) {
        super(message);
    }

    public SmbAuthException(String message, Throwable cause) {
        super(message, cause);
    }
}
