package net.velledex.client;

/** The file or directory named does not exist (NFS4ERR_NOENT). */
public final class Nfs4NoSuchFileException extends Nfs4Exception {
    private static final long serialVersionUID = 1L;

    public Nfs4NoSuchFileException(int status, int opcode, String message) {
        super(status, opcode, message);
    }
}
