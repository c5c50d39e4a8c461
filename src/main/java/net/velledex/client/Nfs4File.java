package net.velledex.client;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.velledex.proto.Fattr4;
import net.velledex.proto.FileHandle;
import net.velledex.proto.Nfs4Name;
import net.velledex.proto.StateOwner;
import net.velledex.proto.Stateid;
import net.velledex.proto.Verifier;
import net.velledex.proto.op.Compound;
import net.velledex.proto.op.Locker;
import net.velledex.proto.op.NfsOpArg;
import net.velledex.proto.op.NfsOpRes;

/**
 * An open file: its handle and the open stateid that its reads, writes and locks run under.
 * Obtained from {@link Nfs4Mount#open} and its shortcuts, and released by
 * {@link #close()}.
 *
 * <p>Reads and writes are positioned and may run from several threads at once. Byte-range
 * locks belong to a lock owner of this open: {@link #lock} takes one, {@link #test} looks for a
 * conflicting one and {@link #unlock} releases one. A length of -1 (all bits set) reaches to the
 * end of the file, however far it grows.
 */
public final class Nfs4File implements Closeable {

    /** nfs_lock_type4 READ_LT and WRITE_LT. */
    private static final int READ_LT = 1;
    private static final int WRITE_LT = 2;

    private final Nfs4Mount mount;
    private final Nfs4Connection connection;
    private final String path;
    private final FileHandle handle;
    private final Stateid openStateid;

    /** The lock owner of this open, made when it first locks or tests. Guarded by this. */
    private StateOwner lockOwner;
    /** The stateid of this open's locks, null until a lock is granted. Guarded by this. */
    private Stateid lockStateid;
    /** Set by the first {@link #close()}. Guarded by this. */
    private boolean closed;

    Nfs4File(Nfs4Mount mount, String path, FileHandle handle, Stateid openStateid) {
        this.mount = mount;
        this.connection = mount.connection();
        this.path = path;
        this.handle = handle;
        this.openStateid = openStateid;
    }

    /** The path the file was opened by, relative to the export root. */
    public String path() {
        return path;
    }

    /**
     * Reads up to {@code len} bytes at {@code offset} into {@code buf} with one READ of at most
     * the session's read size.
     *
     * @return the number of bytes read, or -1 at the end of the file
     */
    public int read(long offset, byte[] buf, int off, int len) throws IOException {
        NfsOpRes.Read read = (NfsOpRes.Read) run("READ", new NfsOpArg.Read(openStateid, offset,
                Math.min(len, connection.maxRead())));
        byte[] data = read.data();
        if (data.length == 0 && read.eof()) {
            return -1;
        }
        int n = Math.min(data.length, len);
        System.arraycopy(data, 0, buf, off, n);
        return n;
    }

    /**
     * Writes up to {@code len} bytes of {@code buf} at {@code offset} with one WRITE of at most
     * the session's write size. {@code stable} is 0 (UNSTABLE: durable after a
     * {@link #commit}) or 2 (FILE_SYNC).
     */
    public WriteResult write(long offset, byte[] buf, int off, int len, int stable) throws IOException {
        byte[] data = Arrays.copyOfRange(buf, off, off + Math.min(len, connection.maxWrite()));
        NfsOpRes.Write write = (NfsOpRes.Write) run("WRITE", new NfsOpArg.Write(openStateid, offset, stable, data));
        return new WriteResult((int) write.count(), write.verifier(), write.committed());
    }

    /**
     * The result of one WRITE: the bytes the server took, its write verifier, and the
     * stability the data reached (0 UNSTABLE, 1 DATA_SYNC, 2 FILE_SYNC).
     */
    public record WriteResult(int count, Verifier writeVerifier, int committed) {
        /** Whether the data is durable without a COMMIT. */
        public boolean isStable() {
            return committed != 0;
        }
    }

    /**
     * Makes the unstable writes of {@code count} bytes from {@code offset} durable; a count of 0,
     * or one beyond 32 bits, reaches to the end of the file.
     *
     * @return the server's write verifier, to compare with the one the writes returned
     */
    public Verifier commit(long offset, long count) throws IOException {
        // count4 is 32 bits wide: a longer range is committed through to the end of the file.
        long wire = count >= 1L << 32 ? 0 : count;
        return ((NfsOpRes.Commit) run("COMMIT", new NfsOpArg.Commit(offset, wire))).verifier();
    }

    /** Sets the file's size, cutting it short or extending it with zeros. */
    public void truncate(long size) throws IOException {
        run("SETATTR size", new NfsOpArg.SetAttr(openStateid, Fattr4.builder().setUint(4, size).build()));
    }

    /** The file's current metadata. */
    public Nfs4FileInfo stat() throws IOException {
        Fattr4 attrs = ((NfsOpRes.GetAttr) run("GETATTR", new NfsOpArg.GetAttr(Nfs4FileInfo.requestedAttributes()))).attrs();
        String[] components = Nfs4Name.split(path);
        return Nfs4FileInfo.from(components[components.length - 1], handle, attrs);
    }

    /**
     * Takes a byte-range lock, shared ({@code exclusive} false) or exclusive, without waiting.
     *
     * @throws Nfs4LockedException another lock owner holds a conflicting lock, which the exception
     *     names
     */
    public synchronized void lock(long offset, long length, boolean exclusive) throws IOException {
        Locker locker;
        if (lockStateid == null) {
            if (lockOwner == null) {
                lockOwner = mount.newLockOwner();
            }
            locker = Locker.newOwner(openStateid, lockOwner);
        } else {
            locker = Locker.existing(lockStateid);
        }
        NfsOpRes.Lock granted = (NfsOpRes.Lock) run("LOCK",
                new NfsOpArg.Lock(exclusive ? WRITE_LT : READ_LT, false, offset, length, locker));
        lockStateid = granted.stateid();
    }

    /**
     * Looks for a lock of another owner that would conflict with this lock.
     *
     * @return the conflicting lock, or null when the lock could be taken
     */
    public synchronized NfsOpRes.LockDenied test(long offset, long length, boolean exclusive) throws IOException {
        if (lockOwner == null) {
            lockOwner = mount.newLockOwner();
        }
        try {
            run("LOCKT", new NfsOpArg.LockTest(exclusive ? WRITE_LT : READ_LT, offset, length, lockOwner));
            return null;
        } catch (Nfs4LockedException e) {
            return e.denied();
        }
    }

    /** Releases the locks this open holds on the range. */
    public synchronized void unlock(long offset, long length) throws IOException {
        if (lockStateid == null) {
            throw new IllegalStateException("no lock is held on '" + path + "'");
        }
        lockStateid = ((NfsOpRes.Unlock) run("LOCKU", new NfsOpArg.Unlock(WRITE_LT, lockStateid, offset, length))).stateid();
    }

    /** Releases the locks still held and the open stateid. Only the first call acts. */
    @Override
    public synchronized void close() throws IOException {
        if (closed) {
            return;
        }
        closed = true;
        // The server refuses to CLOSE while locks are held (NFS4ERR_LOCKS_HELD).
        if (lockStateid != null) {
            run("CLOSE", new NfsOpArg.Unlock(WRITE_LT, lockStateid, 0, -1), new NfsOpArg.Close(openStateid));
        } else {
            run("CLOSE", new NfsOpArg.Close(openStateid));
        }
    }

    /** Runs {@code ops} on this file's handle and returns the last one's result; a failure is
     *  thrown. */
    private NfsOpRes run(String name, NfsOpArg... ops) throws IOException {
        List<NfsOpArg> all = new ArrayList<>(ops.length + 1);
        all.add(new NfsOpArg.PutFh(handle));
        all.addAll(Arrays.asList(ops));
        Compound.Res res = connection.compound(name.toLowerCase(), all);
        connection.require(res, name + " '" + path + "'");
        return res.at(ops.length);
    }

    @Override
    public String toString() {
        return "Nfs4File[" + path + " " + openStateid + "]";
    }
}
