package net.velledex.client;

/** The name to create exists already (NFS4ERR_EXIST). */
public final class Nfs4FileExistsException extends Nfs4Exception {
    private static final long serialVersionUID = 1L;

    public Nfs4FileExistsException(int status, int opcode, String message) {
        super(status, opcode, message);
    }
}
