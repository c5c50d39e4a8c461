package net.velledex.client;

import net.velledex.proto.op.NfsOpRes;

/** A byte-range lock was refused (NFS4ERR_DENIED) because another lock owner holds a
 *  conflicting lock, which the message and {@link #denied()} name. */
public final class Nfs4LockedException extends Nfs4Exception {
    private static final long serialVersionUID = 1L;

    private final transient NfsOpRes.LockDenied denied;

    public Nfs4LockedException(int status, int opcode, String message, NfsOpRes.LockDenied denied) {
        super(status, opcode, message + " (held: offset " + denied.offset() + ", length "
                + Long.toUnsignedString(denied.length()) + ", " + (denied.lockType() % 2 == 0 ? "write" : "read")
                + " lock of owner '" + denied.owner().owner() + "')");
        this.denied = denied;
    }

    /** The conflicting lock: its range, type and owner. */
    public NfsOpRes.LockDenied denied() {
        return denied;
    }
}
