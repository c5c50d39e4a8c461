package net.velledex.client;

import java.io.IOException;

import net.velledex.proto.Nfs4Errors;

/** An NFSv4 operation failed with a status other than NFS4_OK. */
public class Nfs4Exception extends IOException {
    private static final long serialVersionUID = 1L;

    private final int status;
    private final int opcode;

    public Nfs4Exception(int status, int opcode, String message) {
        super(message);
        this.status = status;
        this.opcode = opcode;
    }

    /**
     * The exception for {@code status}, of the subclass callers catch it by: a missing name, an
     * existing name, a lost session, or else this class. {@code context} tells what was being
     * done, such as the path walked.
     */
    public static Nfs4Exception of(int status, int opcode, String context) {
        String message = context + ": " + Nfs4Errors.name(status);
        if (status == Nfs4Errors.NFS4ERR_NOENT) {
            return new Nfs4NoSuchFileException(status, opcode, message);
        }
        if (status == Nfs4Errors.NFS4ERR_EXIST) {
            return new Nfs4FileExistsException(status, opcode, message);
        }
        if (Nfs4Errors.isSessionDead(status)) {
            return new Nfs4SessionExpiredException(status, opcode, message);
        }
        return new Nfs4Exception(status, opcode, message);
    }

    /** The nfsstat4 of the failed operation. */
    public int status() {
        return status;
    }

    /** The number of the operation that failed, or 0 when none is known. */
    public int opcode() {
        return opcode;
    }
}
