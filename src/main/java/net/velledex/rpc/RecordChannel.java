package net.velledex.rpc;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The record marking standard of RFC 5531 §11, which is how RPC carries a
 * message over a byte stream. The message is split into fragments; each is
 * preceded by a four byte header whose top bit means "last fragment" and whose
 * low 31 bits are the length of the fragment that follows.
 *
 * <p>This class reassembles fragments into whole messages, refuses any message
 * larger than the caller allows rather than allocating whatever a peer asks for,
 * and splits an outgoing message into fragments. It never interprets a single byte
 * of the message itself; callers such as {@link RpcClient} do that.
 *
 * <p>Reads are intended to be owned by one thread. Writes may be called from any
 * number of threads and are serialised on a single lock.
 */
public final class RecordChannel implements Closeable {
    /**
     * Largest fragment written. RFC 5531 imposes no limit other than the 31 bits
     * of the length field.
     */
    private static final int MAX_FRAGMENT = 0x0010_0000;

    /**
     * Owned from construction; close() closes it, which also ends a read blocked in readMessage
     * with an IOException.
     */
    private final Socket socket;
    private final InputStream in;
    private final OutputStream out;
    private final int maxMessageBytes;
    private final ReentrantLock writeLock = new ReentrantLock();

    /**
     * Set before the socket is closed and checked under the write lock, so a writer taking the
     * lock after close() fails instead of writing.
     */
    private volatile boolean closed;

    /**
     * Wraps an open socket. Takes ownership: closing the channel closes the socket.
     */
    public RecordChannel(Socket socket, int maxMessageBytes) throws IOException {
        this.socket = socket;
        // Buffered so that each four-byte header does not cost its own socket read.
        this.in = new BufferedInputStream(socket.getInputStream(), 64 * 1024);
        this.out = socket.getOutputStream();
        this.maxMessageBytes = maxMessageBytes;
    }

    public SocketAddress remoteAddress() {
        return socket.getRemoteSocketAddress();
    }

    public SocketAddress localAddress() {
        return socket.getLocalSocketAddress();
    }

    public Socket socket() {
        return socket;
    }

    // -- Reading ----------------------------------------------------------------------------

    /**
     * Reads one whole message, joining its fragments.
     *
     * <p>Blocks until the message is complete.
     *
     * @return the message body, without any record marks
     * @throws RpcException if the message would exceed {@link #maxMessageBytes}:
     * the stream cannot be resynchronised, since fragments cannot be skipped
     * without reading them
     * @throws java.io.EOFException if the peer closed the connection
     */
    public byte[] readMessage() throws IOException {
        byte[] header = new byte[4];
        readFully(header, 0, 4, true);
        int h = beInt(header, 0);
        boolean last = (h & 0x8000_0000) != 0;
        int len = h & 0x7fff_ffff;
        // The first fragment is checked on its own before anything is allocated. Later fragments
        // are checked against the running total in acc.
        checkFragment(len, 0);

        // A single-fragment message returns the fragment array itself, with no copy.
        if (last) {
            return readFragment(len);
        }

        // The initial capacity is the first fragment's length clamped to 8 KiB..64 KiB. A 200 byte
        // fragment starts at 8192 and a 1 MiB one at 65536, so a large declared length reserves
        // nothing up front.
        ByteArrayOutputStream acc = new ByteArrayOutputStream(Math.max(Math.min(len, 64 * 1024), 8 * 1024));
        byte[] chunk = readFragment(len);
        acc.write(chunk, 0, len);
        while (!last) {
            // false, because a close here falls mid-message and is reported with the missing byte
            // count.
            readFully(header, 0, 4, false);
            h = beInt(header, 0);
            last = (h & 0x8000_0000) != 0;
            len = h & 0x7fff_ffff;
            checkFragment(len, acc.size());
            // A zero-length fragment that is not last is accepted and adds nothing.
            if (len > 0) {
                byte[] more = readFragment(len);
                acc.write(more, 0, len);
            }
        }
        return acc.toByteArray();
    }

    // The length is whatever the peer declared, so a header claiming sixteen
    // megabytes must not make us allocate sixteen megabytes before we have seen a
    // single body byte.
    //
    // The buffer starts at 64 KiB and only grows once it is full: it doubles, or
    // jumps straight to the declared length once what has arrived is at least an
    // eighth of it.
    private byte[] readFragment(int len) throws IOException {
        // Up to 64 KiB the declared length is allocated at once, and that exact-size array is
        // returned.
        if (len <= 64 * 1024) {
            byte[] body = new byte[len];
            readFully(body, 0, len, false);
            return body;
        }
        byte[] buf = new byte[64 * 1024];
        int at = 0;
        while (at < len) {
            if (at == buf.length) {
                // Grow only after every byte of the current buffer has arrived.
                int next = (int) (at * 8L >= len ? len : Math.min(at * 2L, len));
                buf = Arrays.copyOf(buf, next);
            }
            int n = in.read(buf, at, buf.length - at);
            if (n < 0) {
                throw new EOFException("connection closed with " + (len - at) + " bytes of a " + len + " byte read outstanding");
            }
            at += n;
        }
        // The buffer never grows past len and the loop ends only when at equals len, so buf is
        // exactly len bytes long.
        return buf;
    }

    // -- Writing ----------------------------------------------------------------------------

    /**
     * Writes one message, fragmenting it as required. Safe to call from multiple
     * threads: the fragments of one message never interleave with another's.
     */
    public void writeMessage(byte[] msg, int off, int len) throws IOException {
        // Checked before taking the lock, so an oversize message fails without waiting behind
        // other writers.
        if (len > maxMessageBytes) {
            throw new RpcException("outbound message of " + len + " bytes exceeds the " + maxMessageBytes + " byte limit");
        }
        byte[] header = new byte[4];
        writeLock.lock();
        try {
            if (closed) {
                throw new IOException("channel closed");
            }
            int at = 0;
            // The len == 0 case still sends an empty message as one zero-length header with the
            // last-fragment bit set.
            while (at < len || len == 0) {
                // MAX_FRAGMENT is 1 MiB. A 2.5 MiB message goes out as 1 MiB, 1 MiB and 0.5 MiB,
                // with only the third marked last. Exactly 2 MiB gives two fragments, the second
                // marked last.
                int n = Math.min(MAX_FRAGMENT, len - at);
                boolean last = at + n >= len;
                putBeInt(header, 0, (last ? 0x8000_0000 : 0) | n);
                out.write(header, 0, 4);
                if (n > 0) {
                    out.write(msg, off + at, n);
                }
                at += n;
                if (last) {
                    break;
                }
            }
            // Flushed once per message, still under the lock, so the whole message reaches the
            // socket before another writer starts.
            out.flush();
        } finally {
            writeLock.unlock();
        }
    }

    public void writeMessage(byte[] msg) throws IOException {
        writeMessage(msg, 0, msg.length);
    }

    // -- Lifecycle --------------------------------------------------------------------------

    @Override
    public void close() {
        closed = true;
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    public boolean isOpen() {
        return !closed && !socket.isClosed();
    }

    // -- Helpers ----------------------------------------------------------------------------

    private void checkFragment(int len, int alreadyRead) throws IOException {
        if (len < 0) {
            throw new RpcException("fragment header declares a negative length");
        }
        // Summed as long so that a total near the limit plus a 31-bit length cannot wrap negative
        // and pass the check.
        long total = (long) alreadyRead + len;
        if (total > maxMessageBytes) {
            throw new RpcException("message of at least " + total + " bytes exceeds the "
                    + maxMessageBytes + " byte limit; dropping the connection");
        }
    }

    private void readFully(byte[] dst, int off, int len, boolean atMessageStart) throws IOException {
        int at = 0;
        while (at < len) {
            int n = in.read(dst, off + at, len - at);
            if (n < 0) {
                // Only a close before the first header byte of a message counts as a clean
                // hang-up. Anywhere else, bytes are missing.
                if (at == 0 && atMessageStart) {
                    throw new EOFException("peer closed");
                }
                throw new EOFException("connection closed with " + (len - at) + " bytes of a " + len + " byte read outstanding");
            }
            at += n;
        }
    }

    private static int beInt(byte[] b, int off) {
        // Masking each byte with 0xff undoes its sign extension.
        return ((b[off] & 0xff) << 24)
                | ((b[off + 1] & 0xff) << 16)
                | ((b[off + 2] & 0xff) << 8)
                | (b[off + 3] & 0xff);
    }

    private static void putBeInt(byte[] b, int off, int v) {
        b[off] = (byte) (v >>> 24);
        b[off + 1] = (byte) (v >>> 16);
        b[off + 2] = (byte) (v >>> 8);
        b[off + 3] = (byte) v;
    }
}
