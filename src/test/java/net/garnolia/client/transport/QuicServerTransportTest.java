/*
 * Tests QuicServerTransport, the server side of SMB over QUIC, on one stream of an in-process
 * QuicServer loop. Each test writes framed bytes from the peer end of that stream and reads what
 * the transport sends back, while a Recorder collects the delivered PDUs and the disconnect. Setup
 * routes the connection's handler callbacks to the transport (readable to onReadable, writable to
 * pumpOutbound, closed to onConnectionClosed) before connect(rec); teardown closes the transport
 * and then the loop. The tests cover framing both ways, a clean FIN, back-pressure on sends, close
 * with an error code, reassembly of split frames and refusal of keepalives.
 */
package net.garnolia.client.transport;

import static net.garnolia.client.transport.Recorder.frame;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.garnolia.client.SmbConfig;
import net.garnolia.client.SmbProtocolException;
import net.quic.conn.QuicConnection;
import net.quic.conn.QuicServer;
import net.quic.stream.QuicStream;

/** {@link QuicServerTransport} on a stream of the in-process QUIC stand-in. */
class QuicServerTransportTest {

    private final Recorder rec = new Recorder();
    private final QuicServer loop = new QuicServer("test");
    /**
     * The loopback address and port 50_443 only name the peer of the accepted connection.
     */
    private final QuicConnection conn =
            loop.accept(new InetSocketAddress(InetAddress.getLoopbackAddress(), 50_443), QuicServerTransport.ALPN);
    /**
     * The tests count on conn.stream() giving the same stream the transport reads, so this is its
     * other end.
     */
    private final QuicStream.Peer peer = conn.stream().peer();
    private QuicServerTransport transport;

    @BeforeEach
    void accept() throws IOException {
        // 1 MiB read and write sizes and a 64 KiB transact buffer; the 4 MiB send watermark
        // checked below follows from these sizes.
        QuicServerTransport t = new QuicServerTransport(loop, conn, conn.stream(), conn.peerAddress(),
                SmbConfig.defaults().maxReadSize(1 << 20).maxWriteSize(1 << 20).transactBufferSize(64 << 10));
        conn.handler(new QuicConnection.Handler() {
            @Override
            public void onReadable(QuicStream stream) {
                t.onReadable(stream);
            }

            @Override
            public void onWritable() {
                // Once the peer reads, the loop reports the stream writable and pumpOutbound moves
                // held-back sends onward, which the watermark test needs.
                t.pumpOutbound();
            }

            @Override
            public void onClosed(long errorCode, String reason) {
                t.onConnectionClosed(errorCode, reason);
            }
        });
        t.connect(rec);
        transport = t;
    }

    @AfterEach
    void close() {
        transport.close();
        loop.close();
    }

    @Test
    void framesBothWaysAndClosesCleanlyOnFin() throws Exception {
        byte[] a = frame(0, new byte[] {1, 2, 3});
        peer.write(a, 0, a.length);
        // Type 0 marks a session message; the transport strips the 4-byte header and delivers only
        // the body.
        assertArrayEquals(new byte[] {1, 2, 3}, rec.packet());

        transport.send(new byte[] {9, 8, 7, 6}, 1, 2);
        // Offset 1 and length 2 select {8, 7}, sent behind a header of type 0 and 24-bit length 2.
        assertArrayEquals(new byte[] {0, 0, 0, 2, 8, 7}, readFromPeer(6));

        // The last frame and the FIN in one loop turn, as one STREAM frame with the FIN bit brings them.
        byte[] b = frame(0, new byte[] {4, 5});
        // Running both writes as one task on the loop thread delivers the data and the FIN
        // together.
        loop.execute(() -> {
            peer.write(b, 0, b.length);
            peer.finish();
        });
        assertArrayEquals(new byte[] {4, 5}, rec.packet());
        // A null cause means the transport saw a clean close, not a failure.
        assertNull(rec.disconnect());
        assertTrue(conn.isClosed());
        // After the close the peer end reads -1, end of stream, within the 1000 ms timeout.
        assertEquals(-1, peer.read(new byte[1], 0, 1, 1000));
    }

    @Test
    void sendsAreHeldBackPastTheWatermarkUntilThePeerReads() throws Exception {
        // Twelve 1 MiB PDUs against the 4 MiB watermark that 1 MiB buffers give, on the queue and on the stream.
        int size = 1 << 20;
        int count = 12;
        // 4 << 20 is 4,194,304 bytes.
        long watermark = 4 << 20;
        Thread sender = new Thread(() -> {
            try {
                for (int i = 0; i < count; i++) {
                    byte[] pdu = new byte[size];
                    pdu[0] = (byte) i;
                    transport.send(pdu);
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        sender.start();
        // Waits at most one second; a sender still alive by then is blocked inside send.
        sender.join(1000);
        assertTrue(sender.isAlive(), "send was not held back");
        long inStream = conn.stream().bytesQueuedToSend();
        // The upper bound allows one whole framed PDU past the watermark: 4 MiB + 1 MiB + 4 header
        // bytes.
        assertTrue(inStream >= watermark && inStream <= watermark + size + 4, "stream holds " + inStream);

        for (int i = 0; i < count; i++) {
            // Each frame is a 4-byte header plus 1 MiB: type 0, then length 0x100000 as 0x10, 0,
            // 0; the first body byte, i, proves the PDUs arrive in order.
            byte[] f = readFromPeer(4 + size);
            assertArrayEquals(new byte[] {0, 0x10, 0, 0, (byte) i}, Arrays.copyOf(f, 5));
        }
        // Once all twelve frames have been read, the held-back sends drain and the sender ends.
        sender.join(5000);
        assertFalse(sender.isAlive());
    }

    @Test
    void connectionClosedWithAnErrorCodeIsReportedAsFailure() throws Exception {
        // A non-zero error code is reported as an IOException that carries the code and the
        // reason.
        conn.closeFromPeer(7, "gone");
        Throwable cause = rec.disconnect();
        assertInstanceOf(IOException.class, cause);
        assertTrue(cause.getMessage().endsWith("closed with error 7: gone"), cause.getMessage());
        assertFalse(transport.isConnected());
        // Any send after the disconnect throws.
        assertThrows(IOException.class, () -> transport.send(new byte[1]));
        transport.close();
        // Closing after the failure reports nothing more, so the disconnect is reported only once.
        assertTrue(rec.disconnects.isEmpty());
    }

    @Test
    void splitAndEmptyFramesAreReassembledAndAKeepaliveFailsTheConnection() throws Exception {
        byte[] a = frame(0, new byte[] {1, 2, 3, 4, 5, 6, 7, 8});
        // Four zero bytes make an empty type-0 frame, then comes the start of frame a: its 4-byte
        // header and 2 of its 8 body bytes.
        peer.write(new byte[4], 0, 4);
        peer.write(a, 0, 6);
        // Waiting until the partial frame has been consumed makes the transport join the frame
        // across two reads.
        drained();
        peer.write(a, 6, a.length - 6);
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, rec.packet());
        // The empty frame delivered nothing.
        assertTrue(rec.packets.isEmpty());

        // SMB over QUIC frames carry session messages only.
        byte[] keepalive = frame(NetbiosSession.KEEP_ALIVE, new byte[0]);
        // Only the 4-byte header, since the body is empty.
        peer.write(keepalive, 0, 4);
        Throwable cause = rec.disconnect();
        assertInstanceOf(SmbProtocolException.class, cause);
        assertTrue(cause.getMessage().startsWith("unexpected transport packet type 0x85"), cause.getMessage());
        assertTrue(conn.isClosed());
    }

    /** Waits until the transport has read everything the peer wrote. */
    private void drained() throws InterruptedException {
        // Polls every 20 ms, up to 250 times, about 5 seconds in all.
        for (int i = 0; i < 250 && conn.stream().available() > 0; i++) {
            Thread.sleep(20);
        }
        assertEquals(0, conn.stream().available());
    }

    /**
     * Loops because one read may return fewer bytes than asked for; each read waits up to 5 s, and
     * a result of zero or less fails with how far it got.
     */
    private byte[] readFromPeer(int n) throws InterruptedException {
        byte[] b = new byte[n];
        for (int got = 0; got < n; ) {
            int r = peer.read(b, got, n - got, 5000);
            assertTrue(r > 0, "peer read " + r + " after " + got + " of " + n + " bytes");
            got += r;
        }
        return b;
    }
}
