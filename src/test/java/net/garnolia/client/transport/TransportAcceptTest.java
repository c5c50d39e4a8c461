/*
 * Tests Transport adopting a socket taken from a loopback ServerSocket, with the test holding the
 * connecting end and writing raw frames to it. Each test builds the transport from server.accept()
 * and calls connect(rec), which starts delivery to the Recorder. The tests cover answering a
 * NetBIOS session request, delivering frames of up to 70,000 bytes, sending, an end of stream
 * reported once, an oversized PDU, skipping keepalives and empty frames, reassembling split
 * frames, and refusing other packet types.
 */
package net.garnolia.client.transport;

import static net.garnolia.client.transport.Recorder.frame;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.garnolia.client.SmbConfig;
import net.garnolia.client.SmbProtocolException;

/** The accept side of {@link Transport}: a host adopts a socket it accepted on loopback. */
class TransportAcceptTest {

    private final Recorder rec = new Recorder();
    private ServerSocket server;
    private Socket peer;
    private InputStream in;
    private OutputStream out;
    private Transport transport;

    @BeforeEach
    void accept() throws Exception {
        // Port 0 lets the system pick a free port; a backlog of 1 is enough for the single client.
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // The connection completes into the backlog, so accept() below returns at once.
        peer = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
        in = peer.getInputStream();
        out = peer.getOutputStream();
        // With 1 MiB buffers, the PDU limit is the 1,114,112 bytes checked in the oversize test.
        transport = new Transport(server.accept(),
                SmbConfig.defaults().maxReadSize(1 << 20).maxWriteSize(1 << 20).transactBufferSize(64 << 10));
        transport.connect(rec);
    }

    @AfterEach
    void close() throws Exception {
        transport.close();
        peer.close();
        server.close();
    }

    @Test
    void answersSessionRequestFramesBothWaysAndReportsTheDisconnectOnce() throws Exception {
        // request() returns only on a POSITIVE SESSION RESPONSE.
        NetbiosSession.request(in, out, NetbiosSession.SMBSERVER, "PEER");
        // 70,000 bytes needs more than 16 bits of length (0x011170); the 42 in the last byte
        // checks that the tail arrives.
        byte[] big = new byte[70_000];
        big[69_999] = 42;
        out.write(frame(0, new byte[] {1, 2, 3}));
        out.write(frame(0, big));
        out.flush();
        assertArrayEquals(new byte[] {1, 2, 3}, rec.packet());
        assertArrayEquals(big, rec.packet());

        transport.send(new byte[] {9, 8, 7, 6}, 1, 2);
        // readNBytes blocks until exactly six bytes have arrived.
        assertArrayEquals(new byte[] {0, 0, 0, 2, 8, 7}, in.readNBytes(6));

        peer.close();
        // The peer's close reaches the transport as end of stream, reported as an EOFException.
        assertInstanceOf(EOFException.class, rec.disconnect());
        assertFalse(transport.isConnected());
        transport.close();
        // A second close reports nothing more.
        assertTrue(rec.disconnects.isEmpty());
    }

    @Test
    void oversizedPduClosesTheConnectionWithTheReason() throws Exception {
        // 2 MiB, over the 1 MiB + 64 KiB that the 1 MiB buffers allow.
        out.write(new byte[] {0, 0x20, 0, 0});
        out.flush();
        Throwable cause = rec.disconnect();
        assertInstanceOf(SmbProtocolException.class, cause);
        assertTrue(cause.getMessage().contains("2097152-byte PDU, above the 1114112-byte"), cause.getMessage());
        // The transport has closed the socket, so the peer reads end of stream.
        assertEquals(-1, in.read());
        transport.close();
        assertTrue(rec.disconnects.isEmpty());
    }

    @Test
    void keepalivesAndEmptyFramesAreSkippedAndSplitFramesReassembled() throws Exception {
        // Over TCP a keepalive, even one with a 2-byte body, is skipped and does not fail the
        // connection.
        out.write(frame(NetbiosSession.KEEP_ALIVE, new byte[] {0x55, 0x55}));
        out.write(frame(0, new byte[0]));
        byte[] a = frame(0, new byte[] {1, 2, 3, 4, 5, 6, 7, 8});
        // The 12-byte frame goes out in pieces of 5, 5 and 2 bytes with 30 ms pauses, so it
        // reaches the transport over several reads.
        for (int i = 0; i < a.length; i += 5) {
            out.write(a, i, Math.min(5, a.length - i));
            out.flush();
            Thread.sleep(30);
        }
        out.write(frame(0, new byte[] {9}));
        out.flush();
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, rec.packet());
        // Frames keep their order.
        assertArrayEquals(new byte[] {9}, rec.packet());
    }

    @Test
    void otherPacketTypesFailTheConnection() throws Exception {
        out.write(frame(NetbiosSession.NEGATIVE_RESPONSE, new byte[] {(byte) 0x8F}));
        out.flush();
        Throwable cause = rec.disconnect();
        assertInstanceOf(SmbProtocolException.class, cause);
        // Only the packet type in the message is checked.
        assertTrue(cause.getMessage().startsWith("unexpected transport packet type 0x83"), cause.getMessage());
    }
}
