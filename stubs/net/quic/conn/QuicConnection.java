/*
 * Stand-in for net.quic.conn.QuicConnection of a QUIC library that no registry serves: an
 * in-process connection with one stream and no TLS or QUIC wire format, for tests and examples only.
 */
package net.quic.conn;

import java.net.InetSocketAddress;

import net.quic.stream.QuicStream;

/**
 * A server-side connection accepted by {@link QuicServer#accept}, carrying a single
 * bidirectional stream whose other end is {@link QuicStream#peer()}.
 */
public final class QuicConnection {

    /** What the accept code routes to its transport; every call comes on the loop thread. */
    public interface Handler {

        /** The stream gained bytes or its FIN. */
        void onReadable(QuicStream stream);

        /** A loop turn has passed, or the peer has read: queued output may move on. */
        void onWritable();

        /** The connection closed: 0 for a clean close, otherwise the error code. Called once. */
        void onClosed(long errorCode, String reason);
    }

    private final QuicServer server;
    private final InetSocketAddress peerAddress;
    private final String alpn;
    private final QuicStream stream;
    private volatile Handler handler;
    private volatile boolean readable;
    private volatile boolean closed;

    // Loop thread only.
    private long closeCode;
    private String closeReason;

    QuicConnection(final QuicServer server, final InetSocketAddress peerAddress, final String alpn) {
        this.server = server;
        this.peerAddress = peerAddress;
        this.alpn = alpn;
        this.stream = new QuicStream(() -> {
            readable = true;
            server.execute(() -> { });
        }, () -> server.execute(() -> { }));
    }

    /** Routes this connection's events to {@code h}; events before that wait for it. */
    public void handler(final Handler h) {
        this.handler = h;
        server.execute(() -> { });
    }

    public String negotiatedAlpn() {
        return alpn;
    }

    public InetSocketAddress peerAddress() {
        return peerAddress;
    }

    /** The connection's one stream. */
    public QuicStream stream() {
        return stream;
    }

    public boolean isClosed() {
        return closed;
    }

    /** Closes the connection cleanly (code 0); runs on the loop thread, and twice is once. */
    public void close() {
        if (!server.inEventLoop()) {
            server.execute(this::close);
            return;
        }
        closeWith(0, "");
    }

    /** The peer closes the connection with {@code errorCode}; callable from any thread. */
    public void closeFromPeer(final long errorCode, final String reason) {
        server.execute(() -> closeWith(errorCode, reason));
    }

    private void closeWith(final long errorCode, final String reason) {
        if (closed) {
            return;
        }
        closeCode = errorCode;
        closeReason = reason;
        closed = true;
        stream.close();
        // One more loop turn delivers onClosed.
        server.execute(() -> { });
    }

    /** Loop thread, after each batch of tasks. Returns false once the close has been delivered. */
    boolean dispatch() {
        final Handler h = handler;
        if (h == null) {
            return true;
        }
        if (closed) {
            h.onClosed(closeCode, closeReason);
            return false;
        }
        if (readable) {
            readable = false;
            h.onReadable(stream);
        }
        if (!closed) {
            h.onWritable();
        }
        return true;
    }
}
