package net.velledex.xdr;

import java.io.IOException;

/**
 * Malformed or oversized XDR data: a read past the end of the buffer, a length
 * beyond its bound, or a count larger than what remains.
 */
public class XdrException extends IOException {
    private static final long serialVersionUID = 1L;

    public XdrException(String message) {
        super(message);
    }
}
