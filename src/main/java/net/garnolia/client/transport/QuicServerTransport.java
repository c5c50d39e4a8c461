package net.garnolia.client.transport;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import net.quic.conn.QuicConnection;
import net.quic.conn.QuicServer;
import net.quic.stream.QuicStream;
import net.garnolia.client.SmbConfig;
import net.garnolia.client.SmbProtocolException;
import net.garnolia.client.util.Hex;
import net.garnolia.client.util.SmbLog;

/**
 * The {@link SmbTransport} for an inbound client connection accepted over
 * QUIC: SMB2 PDUs framed with a 4-byte transport header on one server-side
 * QUIC stream.
 *
 * <p>Outbound bytes are framed and copied on the caller's thread and queued;
 * the queue is drained into the stream by {@link #pumpOutbound} on the
 * server's event-loop thread. Inbound bytes are accumulated on the event-loop
 * thread, split into PDUs and handed to the listener by a dedicated delivery
 * thread.
 */
public final class QuicServerTransport implements SmbTransport {

    private static final SmbLog LOG = SmbLog.of(QuicServerTransport.class);

    /** The application-layer protocol name for SMB over QUIC. */
    public static final String ALPN = "smb";

    /** Poison pill unblocking the delivery thread on close. */
    private static final byte[] POISON = new byte[0];

    private final QuicServer loop;
    private final QuicConnection connection;
    private final QuicStream stream;
    private final String host;
    private final int port;

    /** High watermark for queued outbound bytes and for the stream's own send buffer. */
    private final long sendWatermark;

    /** Largest accepted inbound PDU length, derived from the configured buffer sizes. */
    private final int maxInboundPdu;

    // --- outbound ---

    private final Object sendLock = new Object();
    private final ArrayDeque<byte[]> outbound = new ArrayDeque<>();
    private long outboundBytes;

    // --- inbound: event-loop thread queues header-stripped PDUs, the delivery thread hands them to the listener ---

    private final LinkedBlockingQueue<byte[]> inbound = new LinkedBlockingQueue<>();

    private final AtomicBoolean disconnected = new AtomicBoolean();
    private final AtomicBoolean closed = new AtomicBoolean();
    private volatile SmbTransport.Listener listener;
    private volatile Thread delivery;
    private volatile Throwable failure;

    /** Event-loop-thread-only accumulation of the transport byte stream. */
    private byte[] accumulator = new byte[64 << 10];
    private int accumulated;

    /**
     * Wraps a server-accepted QUIC stream. Not connected until
     * {@link #connect} is called.
     *
     * @param peerAddress the remote socket address, or anything else to derive
     *                    the host string from
     */
    public QuicServerTransport(
            final QuicServer loop,
            final QuicConnection connection,
            final QuicStream stream,
            final Object peerAddress,
            final SmbConfig config) {
        if (loop == null) {
            throw new IllegalArgumentException("loop == null");
        }
        if (connection == null) {
            throw new IllegalArgumentException("connection == null");
        }
        if (stream == null) {
            throw new IllegalArgumentException("stream == null");
        }
        if (config == null) {
            throw new IllegalArgumentException("config == null");
        }
        this.loop = loop;
        this.connection = connection;
        this.stream = stream;
        // host is the numeric address when one is known, otherwise the unresolved host string.
        if (peerAddress instanceof InetSocketAddress isa) {
            final InetAddress address = isa.getAddress();
            this.host = address == null ? isa.getHostString() : address.getHostAddress();
            this.port = isa.getPort();
        } else {
            this.host = peerAddress == null ? "unknown" : peerAddress.toString();
            this.port = 0;
        }
        // Largest configured buffer plus 64 KiB of headroom, kept between
        // 1 MiB and the 24-bit length limit.
        long cap = Math.max(config.maxReadSize(), config.maxWriteSize());
        // Example: maxRead 1 MiB, maxWrite 8 MiB and transact 64 KiB give cap = 8,388,608 + 65,536
        // = 8,454,144.
        cap = Math.max(cap, config.transactBufferSize()) + (64L << 10);
        // The 0xFFFFFF bound makes the int cast lossless. With 64 KiB buffers the cap is 131,072,
        // and the floor lifts the limit to 1 MiB.
        this.maxInboundPdu = (int) Math.max(1 << 20, Math.min(cap, 0x00FF_FFFFL));
        // Twice the cap, never below 4 MiB: 16,908,288 in the 8 MiB example.
        this.sendWatermark = Math.max(4194304L, 2L * cap);
    }

    @Override
    public void connect(final SmbTransport.Listener listener) throws IOException {
        if (listener == null) {
            throw new IllegalArgumentException("listener == null");
        }
        // The listener is set only once, so a second connect is refused.
        if (this.listener != null) {
            throw new IOException("transport from " + host + ":" + port + " is already connected");
        }
        // A transport that has already closed or failed cannot be connected.
        failIfDead();
        this.listener = listener;

        final Thread t = new Thread(this::deliveryLoop, "smb3-quic-recv-" + host + ":" + port);
        // Daemon, so an idle delivery thread does not keep the JVM running.
        t.setDaemon(true);
        this.delivery = t;
        t.start();

        // Drain, on the loop thread, anything that arrived before connect().
        loop.execute(() -> onReadable(stream));

        LOG.debug("SMB over QUIC accepted from {0}:{1} (ALPN {2})", host, port,
                String.valueOf(connection.negotiatedAlpn()));
    }

    @Override
    public void send(final byte[] pdu) throws IOException {
        send(pdu, 0, pdu.length);
    }

    @Override
    public void send(final byte[] pdu, final int off, final int len) throws IOException {
        if (pdu == null) {
            throw new IllegalArgumentException("pdu == null");
        }
        if (off < 0 || len < 0 || off + len > pdu.length) {
            throw new IndexOutOfBoundsException("off=" + off + " len=" + len + " cap=" + pdu.length);
        }
        // 0xFFFFFF (16,777,215) is the most the 3-byte length field can hold.
        if (len > Transport.MAX_PDU_SIZE) {
            throw new SmbProtocolException("PDU of " + len
                    + " bytes exceeds the 24-bit transport length prefix; split the response");
        }
        // An early check before copying; failIfDead repeats it under the lock after any wait.
        if (closed.get()) {
            throw new IOException("transport from " + host + ":" + port + " is not connected");
        }
        if (SmbLog.traceEnabled()) {
            LOG.trace("send {0}:{1} {2} bytes\n{3}", host, port, len, Hex.dump(pdu, off, len, 512));
        }

        // Frame now, transmit from the event loop. The PDU bytes are copied
        // because the loop writes them after this method has returned.
        final byte[] header = new byte[4]; // [0]=0x00 session message, [1..3]=24-bit length
        header[0] = (byte) NetbiosSession.SESSION_MESSAGE;
        header[1] = (byte) (len >>> 16);
        header[2] = (byte) (len >>> 8);
        header[3] = (byte) len;
        final byte[] payload = new byte[len];
        System.arraycopy(pdu, off, payload, 0, len);

        synchronized (sendLock) {
            // Back-pressure: wait in bounded laps while the queue is over the
            // watermark, re-checking for closure or failure each time.
            while (outboundBytes > sendWatermark && !closed.get() && failure == null) {
                try {
                    // stop() notifies waiters, and the 250 ms limit bounds each lap either way.
                    sendLock.wait(250);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IOException("interrupted while sending to " + host + ":" + port);
                }
            }
            // Re-checked after waiting, so a close or failure during the wait throws instead of
            // queuing.
            failIfDead();
            // Header and payload are queued together under the lock, so frames from concurrent
            // senders never interleave.
            outbound.addLast(header);
            outbound.addLast(payload);
            // The count includes the 4 header bytes, matching what pumpOutbound subtracts per
            // chunk.
            outboundBytes += header.length + payload.length;
        }
        // Empty task: only wakes the event loop so it pumps the queue.
        loop.execute(() -> { });
    }

    private void failIfDead() throws IOException {
        final Throwable f = failure;
        if (f != null) {
            if (f instanceof IOException) {
                throw (IOException) f;
            }
            throw new IOException("the QUIC connection from " + host + ":" + port + " failed", f);
        }
        if (closed.get()) {
            throw new IOException("transport from " + host + ":" + port + " is closed");
        }
    }

    // --- QuicServer loop-thread callbacks ---

    /** Loop thread: writes queued frames to the stream while its send buffer is below the watermark. */
    public void pumpOutbound() {
        if (closed.get()) {
            return;
        }
        try {
            // The watermark is checked before each chunk, so one chunk can push the stream past
            // it. Whatever remains stays queued until the next pump.
            while (stream.bytesQueuedToSend() < sendWatermark) {
                final byte[] chunk;
                synchronized (sendLock) {
                    chunk = outbound.pollFirst();
                    if (chunk == null) {
                        return;
                    }
                    outboundBytes -= chunk.length;
                    // Wakes senders blocked in send() so they re-check the watermark.
                    sendLock.notifyAll();
                }
                // Written outside the lock so senders are not held up by the stream write.
                stream.write(chunk);
            }
        } catch (Exception e) {
            fail(e);
        }
    }

    /** Loop thread: the event loop calls this when inbound bytes are available. */
    public void onReadable(final QuicStream readable) {
        // Callbacks for any other stream are ignored.
        if (readable != stream || closed.get()) {
            return;
        }
        try {
            drain();
        } catch (Exception e) {
            fail(e);
        }
    }

    /** Loop thread: the event loop calls this when the QUIC connection has closed. */
    public void onConnectionClosed(final long errorCode, final String reason) {
        // Error code 0, or a close after a local stop, ends without recording a failure.
        if (errorCode == 0 || closed.get()) {
            stop(null);
        } else {
            fail(new IOException("the QUIC connection from " + host + ":" + port
                    + " closed with error " + errorCode
                    + (reason == null || reason.isEmpty() ? "" : ": " + reason)));
        }
    }

    /** Loop thread. Drains readable bytes, acts on FIN, forwards whole PDUs. */
    private void drain() throws Exception {
        int available;
        while ((available = stream.available()) > 0) {
            ensureCapacity(accumulated + available);
            final int n = stream.read(accumulator, accumulated, available);
            if (n <= 0) {
                break;
            }
            accumulated += n;
        }
        // Whole frames are extracted first; a FIN then counts as a clean close only when no
        // partial frame is left buffered.
        extractPdus();
        if (stream.isFinReceived() && accumulated == 0) {
            stop(null); // clean close by the peer
        }
    }

    private void ensureCapacity(final int needed) {
        if (needed <= accumulator.length) {
            return;
        }
        int size = accumulator.length;
        while (size < needed) {
            // Doubles from the current size: needing 200,000 bytes in a 65,536-byte buffer grows
            // it to 262,144.
            size <<= 1;
        }
        final byte[] bigger = new byte[size];
        System.arraycopy(accumulator, 0, bigger, 0, accumulated);
        accumulator = bigger;
    }

    /** Loop thread. Strips the 4-byte header off each complete PDU. */
    private void extractPdus() throws IOException {
        int offset = 0;
        while (accumulated - offset >= 4) {
            final int type = accumulator[offset] & 0xFF;
            // Only session messages are accepted here; a keep-alive or any other type fails the
            // connection.
            if (type != NetbiosSession.SESSION_MESSAGE) {
                throw new SmbProtocolException(String.format(
                        "unexpected transport packet type 0x%02X from %s:%d", type, host, port));
            }
            final int length = ((accumulator[offset + 1] & 0xFF) << 16)
                    | ((accumulator[offset + 2] & 0xFF) << 8)
                    | (accumulator[offset + 3] & 0xFF);
            // Checked before the body has arrived, so an oversized announcement fails at once
            // instead of growing the accumulator.
            if (length > maxInboundPdu) {
                throw new SmbProtocolException(String.format(
                        "%s:%d announced a %d-byte PDU, above the %d-byte inbound limit",
                        host, port, length, maxInboundPdu));
            }
            // A partial frame stays buffered until a later drain completes it.
            if (accumulated - offset - 4 < length) {
                break;
            }
            offset += 4;
            if (length > 0) { // empty frames carry no PDU
                final byte[] pdu = new byte[length];
                System.arraycopy(accumulator, offset, pdu, 0, length);
                if (SmbLog.traceEnabled()) {
                    LOG.trace("recv {0}:{1} {2} bytes\n{3}", host, port, length, Hex.dump(pdu));
                }
                // The queue is unbounded, so adding to it never blocks the loop thread.
                inbound.add(pdu);
                offset += length;
            }
        }
        if (offset > 0) {
            // Moves the unconsumed tail to index 0. With 10 bytes left after offset 100, bytes
            // 100..109 move to 0..9 and accumulated becomes 10.
            System.arraycopy(accumulator, offset, accumulator, 0, accumulated - offset);
            accumulated -= offset;
        }
    }

    // --- delivery thread ---

    private void deliveryLoop() {
        try {
            while (true) {
                final byte[] pdu = inbound.take();
                // Identity test. extractPdus never queues an empty array, so only the sentinel
                // matches.
                if (pdu == POISON) {
                    return;
                }
                final SmbTransport.Listener l = listener;
                if (l == null) {
                    return;
                }
                try {
                    // A RuntimeException from the listener is logged and delivery continues; an
                    // Error ends the thread.
                    l.onPacket(pdu);
                } catch (RuntimeException e) {
                    LOG.warn("listener threw while handling a packet from " + host + ":" + port, e);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public boolean isConnected() {
        // Also false once the QUIC connection itself has closed.
        return !closed.get() && failure == null && !connection.isClosed();
    }

    @Override
    public SmbTransportType transportType() {
        return SmbTransportType.QUIC;
    }

    @Override
    public String host() {
        return host;
    }

    @Override
    public int port() {
        return port;
    }

    @Override
    public void close() {
        stop(null);
    }

    private void fail(final Throwable cause) {
        if (failure == null) {
            // Later failures are only logged.
            failure = cause; // only the first failure is kept
        }
        LOG.debug("QUIC transport from {0}:{1} failing: {2}", host, port, String.valueOf(cause));
        stop(cause);
    }

    /** Shared teardown: drops queued sends, closes the connection, unblocks the delivery thread. */
    private void stop(final Throwable cause) {
        // closed is set first so that send and pumpOutbound stop. The rest of the teardown runs
        // only once.
        final boolean first = closed.compareAndSet(false, true);
        // Runs on every call and wakes blocked senders, which then throw from failIfDead.
        synchronized (sendLock) {
            outbound.clear();
            outboundBytes = 0;
            sendLock.notifyAll();
        }
        if (first) {
            // On the loop thread close directly; otherwise hand the close to the loop.
            if (loop.inEventLoop()) {
                // On the loop thread the close happens inline.
                connection.close();
            } else {
                loop.execute(connection::close);
            }
            // POISON goes behind any PDUs already queued, so those are delivered before the thread
            // exits.
            inbound.add(POISON);
            final Thread d = delivery;
            // Not from the delivery thread itself, which would wait on its own
            // join, nor from the loop thread.
            if (d != null && d != Thread.currentThread()
                    && !loop.inEventLoop()) {
                try {
                    // Bounded, so a close waits at most 2 s for a listener that is still handling
                    // a packet.
                    d.join(2000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        // Called on every stop; the disconnected flag lets only the first caller's cause reach the
        // listener.
        notifyDisconnect(cause);
    }

    private void notifyDisconnect(final Throwable cause) {
        if (!disconnected.compareAndSet(false, true)) {
            return;
        }
        final SmbTransport.Listener l = listener;
        if (l == null) {
            return; // never connected: nobody is waiting to hear about it
        }
        try {
            l.onDisconnect(cause);
        } catch (RuntimeException e) {
            LOG.warn("listener threw while handling the disconnect of " + host + ":" + port, e);
        }
    }

    @Override
    public String toString() {
        // isConnected also asks the QUIC connection whether it is closed.
        return "QuicServerTransport[" + host + ":" + port + (isConnected() ? " connected]" : " closed]");
    }
}
