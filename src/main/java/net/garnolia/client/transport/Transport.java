package net.garnolia.client.transport;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;

import net.garnolia.client.SmbConfig;
import net.garnolia.client.SmbProtocolException;
import net.garnolia.client.util.Hex;
import net.garnolia.client.util.SmbLog;

/**
 * {@link SmbTransport} over a TCP socket, per MS-SMB2 2.1 and RFC 1002.
 *
 * <h2>Framing</h2>
 * SMB2 on port 445 is framed with the four-byte session header of RFC 1002:
 * one zero (session MESSAGE) byte followed by a 24-bit big-endian length,
 * then exactly that many bytes of PDU. Port 139 instead
 * opens with a NetBIOS session request exchange — this end sends SESSION
 * REQUEST and reads the daemon's POSITIVE SESSION RESPONSE — after which the
 * identical framing runs over the already-open socket.
 *
 * <h2>Threading</h2>
 * One background reader drains the socket, reassembles PDUs and hands each to
 * {@link Listener#onPacket}; on EOF or error it reports the disconnect and
 * dies. {@link #send} may be called from any thread; a single write lock
 * keeps each framed write atomic on the wire.
 *
 * <h2>Lifecycle</h2>
 * {@link #connect(Listener)} opens the socket and starts the reader.
 * {@link #close()} shuts the socket (so a blocked read unwinds), joins the
 * reader, and reports the disconnect exactly once. Honours
 * {@link SmbConfig#socketConnector()} when one is configured.
 */
public final class Transport implements SmbTransport {

    private static final SmbLog LOG = SmbLog.of(Transport.class);
    /** Largest SMB2 PDU the 24-bit RFC 1002 length field can express. */
    public static final int MAX_PDU_SIZE = 0xFFFFFF;

    private final String host;
    private final int port;
    private final SmbConfig config;

    /** Guards socket writes so a framed packet is atomic on the wire. */
    private final Object writeLock = new Object();
    private final AtomicBoolean disconnected = new AtomicBoolean();
    private final AtomicBoolean closed = new AtomicBoolean();

    private volatile Socket socket;
    private volatile InputStream in;
    private volatile OutputStream out;
    private volatile Thread reader;
    private volatile Listener listener;

    /** Socket SO_TIMEOUT currently applied (-1 = no socket yet). */
    private int currentSoTimeout = -1;

    public Transport(String host, int port, SmbConfig config) {
        if (host == null || host.isEmpty()) {
            throw new IllegalArgumentException("host is required");
        }
        if (port <= 0 || port > 65535) {
            throw new IllegalArgumentException("bad port " + port);
        }
        if (config == null) {
            throw new IllegalArgumentException("config == null");
        }
        this.host = host;
        this.port = port;
        this.config = config;
        // The client side accepts inbound PDUs up to the full 24-bit frame size.
        this.serverSide = false;
        this.preAccepted = null;
        this.maxInboundPdu = MAX_PDU_SIZE;
    }

    @Override
    public void connect(Listener listener) throws IOException {
        if (listener == null) {
            throw new IllegalArgumentException("listener == null");
        }
        // A non-null socket means connect already succeeded, so each instance connects at most
        // once.
        Socket s = socket;
        if (s != null) {
            throw new IOException("transport to " + host + ":" + port + " is already connected");
        }
        // The listener is set before the reader starts, so the first packet is never dropped for
        // want of a listener.
        this.listener = listener;

        if (preAccepted != null) {
            adoptAcceptedSocket();
        } else if (port == NetbiosSession.PORT) {
            connectNetbios();
        } else {
            openSocket();
        }

        // The reader starts only after the streams are wired up, so it never reads a null stream.
        Thread t = new Thread(this::readLoop, (serverSide ? "smb3-conn-" : "smb3-reader-") + host + ":" + port);
        // Daemon, so an open connection does not keep the JVM alive.
        t.setDaemon(true);
        reader = t;
        t.start();
    }

    /** Establish the NetBIOS session over port 139, then the SMB stream. */
    private void connectNetbios() throws IOException {
        String called = NetbiosSession.nameFor(host);
        String calling = callingName();
        openSocket();
        try {
            NetbiosSession.request(in, out, called, calling);
        } catch (NetbiosSession.NegativeResponseException e) {
            // A refused hostname-derived called name is retried once as the
            // wildcard name, on a new socket.
            if (e.isNameProblem() && !NetbiosSession.SMBSERVER.equals(called)) {
                LOG.debug("NetBIOS called name {0} refused by {1} ({2}); retrying as {3}",
                        called, host, NetbiosSession.reasonText(e.reason()), NetbiosSession.SMBSERVER);
                // The retry goes out on a new connection rather than the one that carried the
                // refusal.
                closeSocketQuietly();
                openSocket();
                try {
                    NetbiosSession.request(in, out, NetbiosSession.SMBSERVER, calling);
                } catch (IOException e2) {
                    closeSocketQuietly();
                    throw e2;
                }
                return;
            }
            // This covers refusals for other reasons, or a refused wildcard name; these are not
            // retried.
            closeSocketQuietly();
            throw e;
        } catch (IOException e) {
            closeSocketQuietly();
            throw e;
        }
    }

    /** The calling name we introduce ourselves as: the workstation name, or "JAVA". */
    private String callingName() {
        String w = config.workstationName();
        return (w == null || w.isEmpty()) ? "JAVA" : w;
    }

    /** Open, tune and wire up the (possibly connector-supplied) socket. */
    private void openSocket() throws IOException {
        SmbSocketConnector connector = config.socketConnector();
        Socket s = null;
        boolean ok = false;
        try {
            if (connector == null) {
                s = new Socket();
                // Buffer sizes are set before connect, because a receive buffer larger than 64 KiB
                // must be in place before the connection is established to take effect.
                if (config.soRcvBuf() > 0) {
                    s.setReceiveBufferSize(config.soRcvBuf());
                }
                if (config.soSndBuf() > 0) {
                    s.setSendBufferSize(config.soSndBuf());
                }
                s.setTcpNoDelay(config.tcpNoDelay());
                // A negative configured timeout is clamped to 0, which Socket.connect treats as no
                // timeout.
                s.connect(new InetSocketAddress(host, port), Math.max(0, config.connectTimeoutMs()));
            } else {
                s = connector.connect(host, port, Math.max(0, config.connectTimeoutMs()));
                if (s == null) {
                    throw new IOException("the socket connector returned no socket for " + host + ":" + port);
                }
                // The underlying socket is the connector's concern; tune what we can.
                try {
                    s.setTcpNoDelay(config.tcpNoDelay());
                } catch (IOException ignored) {
                }
            }
            // SO_TIMEOUT of 0 means reads block without limit.
            s.setSoTimeout(Math.max(0, config.socketTimeoutMs()));
            socket = s;
            in = new BufferedInputStream(s.getInputStream(), 64 * 1024);
            out = new BufferedOutputStream(s.getOutputStream(), 8 * 1024);
            currentSoTimeout = Math.max(0, config.socketTimeoutMs());
            ok = true;
        } finally {
            if (!ok && s != null) {
                try {
                    s.close();
                } catch (IOException ignored) {
                    // best-effort cleanup of a half-open socket
                }
            }
        }
    }

    private void closeSocketQuietly() {
        Socket s = socket;
        socket = null;
        in = null;
        out = null;
        // -1 forces the next setSoTimeout to apply its value to whatever socket comes next.
        currentSoTimeout = -1;
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
                // best-effort
            }
        }
    }

    @Override
    public void send(byte[] pdu) throws IOException {
        send(pdu, 0, pdu.length);
    }

    @Override
    public void send(byte[] pdu, int offset, int length) throws IOException {
        if (pdu == null) {
            throw new IllegalArgumentException("pdu == null");
        }
        if (offset < 0 || length < 0 || offset + length > pdu.length) {
            throw new IndexOutOfBoundsException("off=" + offset + " len=" + length + " cap=" + pdu.length);
        }
        // Longer payloads cannot be framed, because the top bits would be lost from the 3-byte
        // length.
        if (length > MAX_PDU_SIZE) {
            throw new SmbProtocolException("PDU of " + length
                    + " bytes exceeds the 24-bit transport length prefix; split the request");
        }
        // Read the volatile once so the null check and the write use the same stream.
        OutputStream o = out;
        if (o == null || closed.get()) {
            throw new IOException("transport to " + host + ":" + port + " is not connected");
        }
        if (SmbLog.traceEnabled()) {
            LOG.trace("send {0}:{1} {2} bytes\n{3}", host, port, length,
                    Hex.dump(pdu, offset, length, 512));
        }
        // RFC 1002 session message: 0x00, 24-bit big-endian length, payload.
        byte[] frame = new byte[4];
        frame[0] = 0;
        // The length is split into 24-bit big-endian bytes. For example, 70000 (0x011170) gives
        // the frame 00 01 11 70.
        frame[1] = (byte) (length >>> 16);
        frame[2] = (byte) (length >>> 8);
        frame[3] = (byte) length;
        // Header, payload and flush share one lock so that concurrent senders never interleave
        // bytes of different frames on the wire.
        synchronized (writeLock) {
            o.write(frame, 0, 4);
            o.write(pdu, offset, length);
            o.flush();
        }
    }

    @Override
    public boolean isConnected() {
        Socket s = socket;
        return s != null && s.isConnected() && !s.isClosed() && !closed.get();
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
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        // Closing the socket unblocks the reader's read so it can exit.
        Socket s = socket;
        if (s == null) {
            // Before connect adopts it, an accept-side transport has no socket yet, so the
            // accepted socket is closed directly.
            s = preAccepted;
        }
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
                // best-effort shutdown
            }
        }
        Thread r = reader;
        // close() may be called from a listener callback on the reader thread itself, and joining
        // that thread would deadlock. The join is capped at 2 s, after which close() goes on
        // regardless.
        if (r != null && r != Thread.currentThread()) {
            try {
                r.join(2000);
            } catch (InterruptedException e) {
                // Restore the interrupt flag, since close() cannot rethrow InterruptedException.
                Thread.currentThread().interrupt();
            }
        }
        // This reports a null cause for a local close. It does nothing if the reader has already
        // reported.
        notifyDisconnect(null);
    }

    private void notifyDisconnect(Throwable cause) {
        if (!disconnected.compareAndSet(false, true)) {
            return; // reported exactly once
        }
        Listener l = listener;
        if (l == null) {
            return;
        }
        try {
            l.onDisconnect(cause);
        } catch (RuntimeException e) {
            // A buggy listener must not take out the transport's bookkeeping.
            LOG.warn("listener threw while handling the disconnect of " + host + ":" + port, e);
        }
    }

    /** Background reader: reassemble PDUs off the socket and hand them up. */
    private void readLoop() {
        Throwable cause = null;
        try {
            byte[] framing = new byte[4];
            while (!closed.get()) {
                // Wait indefinitely for the first byte of a packet so an idle
                // connection is not reaped by the per-operation socket timeout.
                // Once a packet starts arriving, the timeout applies again for the remainder.
                setSoTimeout(0);
                int first = in.read();
                if (first < 0) {
                    throw new EOFException(host + ":" + port + " closed the connection");
                }
                // From here on, the rest of the header and the payload must arrive within
                // socketTimeoutMs, or the read throws and the reader stops.
                setSoTimeout(Math.max(0, config.socketTimeoutMs()));
                framing[0] = (byte) first;
                readFully(framing, 1, 3);
                int type = first;
                int length = ((framing[1] & 0xFF) << 16) | ((framing[2] & 0xFF) << 8) | (framing[3] & 0xFF);

                if (type == NetbiosSession.KEEP_ALIVE) {
                    // Keepalive bodies are discarded so the stream stays aligned on the next
                    // header.
                    skipFully(length); // session keepalive: nothing to deliver
                    continue;
                }
                // Only the accept side answers session requests. On the client side a 0x81 packet
                // falls through to the unexpected-type error.
                if (serverSide && type == NetbiosSession.SESSION_REQUEST) {
                    // Session requests longer than 68 bytes are rejected before any skip; shorter
                    // ones are discarded unread and always answered positively.
                    if (length > 68) {
                        throw new SmbProtocolException("oversized NetBIOS SESSION REQUEST of " + length
                                + " bytes from " + host + ":" + port);
                    }
                    skipFully(length);
                    sendNetbiosPositiveResponse();
                    continue;
                }
                if (type != NetbiosSession.SESSION_MESSAGE) {
                    throw new SmbProtocolException(String.format(
                            "unexpected transport packet type 0x%02X from %s:%d", type, host, port));
                }

                // A zero-length message is never passed to onPacket.
                if (length == 0) {
                    continue; // an empty session message carries nothing to deliver
                }
                // The announced length is checked before allocating, so a peer cannot force a
                // buffer larger than maxInboundPdu.
                if (length > maxInboundPdu) {
                    throw new SmbProtocolException(String.format(
                            "%s:%d announced a %d-byte PDU, above the %d-byte inbound limit",
                            host, port, length, maxInboundPdu));
                }
                byte[] pdu = new byte[length];
                readFully(pdu, 0, length);
                if (SmbLog.traceEnabled()) {
                    LOG.trace("recv {0}:{1} {2} bytes\n{3}", host, port, length, Hex.dump(pdu));
                }
                Listener l = listener;
                if (l != null) {
                    l.onPacket(pdu);
                }
            }
        } catch (Throwable t) {
            // When closed is already set, the exception comes from close() shutting the socket, so
            // cause stays null and the listener sees onDisconnect(null) rather than an error.
            if (!closed.get()) {
                cause = t; // an unsolicited disconnect, not our own close()
            }
        } finally {
            if (cause != null) {
                LOG.debug("reader for {0}:{1} stopping: {2}", host, port, String.valueOf(cause));
                // Marking the transport closed makes later send() calls fail fast instead of
                // writing to a dead socket.
                closed.set(true);
                Socket s = socket;
                if (s != null) {
                    try {
                        s.close();
                    } catch (IOException ignored) {
                        // best-effort
                    }
                }
            }
            // This runs on every exit of the reader. close() also calls notifyDisconnect, and its
            // compare-and-set lets only the first caller report.
            notifyDisconnect(cause);
        }
    }

    /** Apply a socket read timeout, tracking the current value to avoid redundant syscalls. */
    private void setSoTimeout(int ms) throws IOException {
        // This is only read on the reader thread after Thread.start, which orders the earlier
        // writes from connect before it. -1 never matches a real timeout, so the first call always
        // applies.
        if (currentSoTimeout == ms) {
            return;
        }
        Socket s = socket;
        if (s == null) {
            throw new IOException("transport to " + host + ":" + port + " is closed");
        }
        s.setSoTimeout(ms);
        currentSoTimeout = ms;
    }

    /** Read exactly {@code len} bytes into {@code dst} starting at {@code off}. */
    private void readFully(byte[] dst, int off, int len) throws IOException {
        int read = 0;
        while (read < len) {
            int n = in.read(dst, off + read, len - read);
            if (n < 0) {
                throw new EOFException(host + ":" + port + " closed the connection after " + read + " of " + len + " bytes");
            }
            read += n;
        }
    }

    /** Discard exactly {@code len} bytes from the stream. */
    private void skipFully(int len) throws IOException {
        // Zero or negative lengths read nothing.
        if (len <= 0) {
            return;
        }
        // Scratch space is capped at 512 bytes whatever the length being skipped.
        byte[] scratch = new byte[Math.min(len, 512)];
        for (int left = len; left > 0; ) {
            int n = in.read(scratch, 0, Math.min(left, scratch.length));
            if (n < 0) {
                throw new EOFException(host + ":" + port + " closed the connection mid-packet");
            }
            left -= n;
        }
    }

    @Override
    public String toString() {
        return "Transport[" + host + ":" + port + (isConnected() ? " connected]" : " closed]");
    }

    /** Largest inbound SMB2 PDU worth reassembling: the negotiated buffers + framing overhead. */
    private final int maxInboundPdu;

    /**
     * Accept-side transport over an already-connected client socket. The
     * reader starts with {@link #connect}, and the framing runs from the first
     * byte; an inbound NetBIOS SESSION REQUEST is answered with a POSITIVE
     * SESSION RESPONSE. The host string is the peer's address, for
     * diagnostics only.
     *
     * @param accepted     the connected, not-yet-framed client socket
     * @param acceptConfig the accept path's configuration; buffer sizes bound
     *                     how large an inbound PDU we will reassemble
     */
    public Transport(Socket accepted, SmbConfig acceptConfig) throws IOException {
        if (accepted == null) {
            throw new IllegalArgumentException("socket == null");
        }
        if (acceptConfig == null) {
            throw new IllegalArgumentException("config == null");
        }
        if (!accepted.isConnected() || accepted.isClosed()) {
            throw new IOException("the accepted socket is not connected");
        }
        InetAddress peer = accepted.getInetAddress();
        // The peer address is used only in messages and the thread name; "unknown" is used when
        // the socket reports no address.
        this.host = peer == null ? "unknown" : peer.getHostAddress();
        this.port = accepted.getPort();
        this.config = acceptConfig;
        this.serverSide = true;
        this.preAccepted = accepted;

        long window = Math.max(acceptConfig.maxReadSize(), acceptConfig.maxWriteSize());
        window = Math.max(window, acceptConfig.transactBufferSize());
        // Clamp the reassembly limit between 1 MiB and the 24-bit frame maximum, computed in long
        // so the 64 KiB headroom cannot overflow int. For example, an 8 MiB window gives 8,454,144
        // bytes, while a 64 KiB window is raised to the 1,048,576 floor.
        this.maxInboundPdu = (int) Math.max(1_048_576L, Math.min(window + 65_536L, MAX_PDU_SIZE));
    }

    private final boolean serverSide;

    /** Accepted sockets are adopted at {@link #connect}, not opened there. */
    private volatile Socket preAccepted;

    /** Tune and wire up the accepted socket. */
    private void adoptAcceptedSocket() throws IOException {
        Socket s = preAccepted;
        // Clearing preAccepted means close() afterwards closes the socket field instead. A second
        // connect finds socket set and throws.
        preAccepted = null;
        boolean ok = false;
        try {
            s.setTcpNoDelay(config.tcpNoDelay());
            if (config.soSndBuf() > 0) {
                s.setSendBufferSize(config.soSndBuf());
            }
            int timeout = Math.max(0, config.socketTimeoutMs());
            s.setSoTimeout(timeout);
            currentSoTimeout = timeout;
            socket = s;
            in = new BufferedInputStream(s.getInputStream(), 64 * 1024);
            out = new BufferedOutputStream(s.getOutputStream(), 8 * 1024);
            ok = true;
        } finally {
            if (!ok) {
                // The socket is published first so closeSocketQuietly both closes it and resets
                // the streams and timeout tracking.
                socket = s;
                closeSocketQuietly();
            }
        }
    }

    /** Answer an inbound NetBIOS SESSION REQUEST with the POSITIVE SESSION RESPONSE. */
    private void sendNetbiosPositiveResponse() throws IOException {
        OutputStream o = out;
        if (o == null) {
            throw new IOException("transport to " + host + ":" + port + " is closed");
        }
        // Type 0x82 with a zero length and no body.
        byte[] positive = {(byte) NetbiosSession.POSITIVE_RESPONSE, 0, 0, 0};
        synchronized (writeLock) {
            o.write(positive, 0, 4);
            o.flush();
        }
    }
}
