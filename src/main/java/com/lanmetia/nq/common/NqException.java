package com.lanmetia.nq.common;

/**
 * A failure of a library call, with an error code: a negative library code such as -20 for an
 * argument out of range, or the NT status the server answered with, or -1 when there is neither.
 */
public class NqException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int errCode;

    /**
     * @param message   what failed
     * @param cause     the underlying exception, or null
     * @param errorCode the error code
     */
    public NqException(String message, Throwable cause, int errorCode) {
        super(message, cause);
        this.errCode = errorCode;
    }

    /** @return the error code */
    public int getErrCode() {
        return errCode;
    }
}
