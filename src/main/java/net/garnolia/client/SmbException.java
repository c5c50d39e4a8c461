package net.garnolia.client;

import java.io.IOException;

/**
 * A failure of an SMB operation. When the server answered with an NT status, {@link #status()}
 * carries it; otherwise it is {@code -1} and the message tells what went wrong.
 */
public class SmbException extends IOException {

    private static final long serialVersionUID = 1L;

    private final int status;

    public SmbException(String message) {
        this(message, -1);
    }

    public SmbException(String message, Throwable cause) {
        super(message, cause);
        this.status = -1;
    }

    /**
     * @param message what failed
     * @param status the NT status the server answered with
     */
    public SmbException(String message, int status) {
        super(message);
        this.status = status;
    }

    /** The server's NT status, or {@code -1} when the failure carries none. */
    public int status() {
        return status;
    }
}
