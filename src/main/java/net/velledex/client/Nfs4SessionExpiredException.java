package net.velledex.client;

/** The server no longer knows the session, its client id, or the security context it ran under. */
public final class Nfs4SessionExpiredException extends Nfs4Exception {
    private static final long serialVersionUID = 1L;

    public Nfs4SessionExpiredException(int status, int opcode, String message) {
        super(status, opcode, message);
    }
}
