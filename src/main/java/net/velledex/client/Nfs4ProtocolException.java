package net.velledex.client;

import java.io.IOException;

/** The server answered in a way the protocol does not allow. */
public final class Nfs4ProtocolException extends IOException {
    private static final long serialVersionUID = 1L;

    public Nfs4ProtocolException(String message) {
        super(message);
    }
}
