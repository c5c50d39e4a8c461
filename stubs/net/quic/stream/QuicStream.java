/*
 * Stand-in for net.quic.stream.QuicStream of a QUIC library that no registry serves: an
 * in-process byte pipe with no QUIC wire format, for tests and examples only.
 */
package net.quic.stream;

import java.io.IOException;

/**
 * One bidirectional stream of an in-process QUIC connection. The server side
 * ({@link #available}, {@link #read}, {@link #write}, ...) is used on the event-loop thread;
 * the other end, {@link #peer()}, plays the remote client from any thread.
 */
public final class QuicStream {

    private final Object lock = new Object();
    private final Pipe inbound = new Pipe();
    private final Pipe outbound = new Pipe();
    private final Runnable onPeerWrite;
    private final Runnable onPeerRead;
    private final Peer peer = new Peer();
    private boolean fin;
    private boolean closed;

    /**
     * @param onPeerWrite run after the peer has written bytes or its FIN
     * @param onPeerRead  run after the peer has read bytes this side wrote
     */
    public QuicStream(final Runnable onPeerWrite, final Runnable onPeerRead) {
        this.onPeerWrite = onPeerWrite;
        this.onPeerRead = onPeerRead;
    }

    /** Bytes the peer wrote that can be read now. */
    public int available() {
        synchronized (lock) {
            return inbound.size();
        }
    }

    /** Reads what is there without blocking: 0 when nothing is, -1 once drained after FIN or close. */
    public int read(final byte[] b, final int off, final int len) {
        synchronized (lock) {
            if (inbound.size() == 0) {
                return fin || closed ? -1 : 0;
            }
            return inbound.take(b, off, len);
        }
    }

    /** {@code true} once the peer has finished its direction of the stream. */
    public boolean isFinReceived() {
        synchronized (lock) {
            return fin;
        }
    }

    /** Queues the whole array for the peer; never blocks. */
    public void write(final byte[] data) throws IOException {
        synchronized (lock) {
            if (closed) {
                throw new IOException("stream is closed");
            }
            outbound.append(data, 0, data.length);
            lock.notifyAll();
        }
    }

    /** Bytes written on this side that the peer has not read yet. */
    public long bytesQueuedToSend() {
        synchronized (lock) {
            return outbound.size();
        }
    }

    /** Closes both directions, as the closing connection does: writes fail, reads end. */
    public void close() {
        synchronized (lock) {
            closed = true;
            lock.notifyAll();
        }
    }

    /** The remote end of this stream. */
    public Peer peer() {
        return peer;
    }

    /** The remote client's end of the stream; every method may be called from any thread. */
    public final class Peer {

        private Peer() {
        }

        /** Sends bytes to the server side; not after {@link #finish} or a close. */
        public void write(final byte[] b, final int off, final int len) {
            synchronized (lock) {
                if (closed || fin) {
                    throw new IllegalStateException(closed ? "stream is closed" : "stream is finished");
                }
                inbound.append(b, off, len);
            }
            onPeerWrite.run();
        }

        /** Sends the FIN: the peer writes nothing more. */
        public void finish() {
            synchronized (lock) {
                fin = true;
            }
            onPeerWrite.run();
        }

        /**
         * Reads what the server side wrote, waiting up to {@code timeoutMs} for it: the count,
         * 0 on time-out, -1 once the stream is closed and drained.
         */
        public int read(final byte[] b, final int off, final int len, final long timeoutMs)
                throws InterruptedException {
            final long deadline = System.nanoTime() + timeoutMs * 1_000_000L;
            final int n;
            synchronized (lock) {
                while (outbound.size() == 0) {
                    if (closed) {
                        return -1;
                    }
                    final long left = (deadline - System.nanoTime()) / 1_000_000L;
                    if (left <= 0) {
                        return 0;
                    }
                    lock.wait(left);
                }
                n = outbound.take(b, off, len);
            }
            onPeerRead.run();
            return n;
        }
    }

    /** A growable FIFO of bytes. */
    private static final class Pipe {

        private byte[] buf = new byte[8192];
        private int head;
        private int tail;

        int size() {
            return tail - head;
        }

        void append(final byte[] b, final int off, final int len) {
            if (tail + len > buf.length) {
                final int size = size();
                final byte[] to = size + len > buf.length ? new byte[Math.max(2 * buf.length, size + len)] : buf;
                System.arraycopy(buf, head, to, 0, size);
                buf = to;
                head = 0;
                tail = size;
            }
            System.arraycopy(b, off, buf, tail, len);
            tail += len;
        }

        int take(final byte[] b, final int off, final int len) {
            final int n = Math.min(len, size());
            System.arraycopy(buf, head, b, off, n);
            head += n;
            if (head == tail) {
                head = 0;
                tail = 0;
            }
            return n;
        }
    }
}
