/*
 * Tests RPC record marking over a real loopback TCP pair. Each fragment starts with a 4-byte
 * header: the top bit marks the last fragment and the low 31 bits give its length. connect() hands
 * the accepted socket to RecordChannel with a message limit of 1 << 22 bytes (4 MiB), and the peer
 * socket plays the other end.
 */
package net.velledex.rpc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RecordChannelTest {
    private Socket peer;
    private RecordChannel channel;

    @BeforeEach
    void connect() throws Exception {
        // Port 0 picks a free port; the listener closes after one accept, since only that
        // connection is used.
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            peer = new Socket(listener.getInetAddress(), listener.getLocalPort());
            channel = new RecordChannel(listener.accept(), 1 << 22);
        }
    }

    @AfterEach
    void close() throws Exception {
        channel.close();
        peer.close();
    }

    @Test
    void readJoinsFragmentsIntoOneMessage() throws Exception {
        DataOutputStream out = new DataOutputStream(peer.getOutputStream());
        // Fragments of 3 and 0 bytes, then a last fragment of 2, make "abcde"; the lone last
        // fragment "f" must come back as a separate message.
        out.writeInt(3);
        out.writeBytes("abc");
        out.writeInt(0);
        out.writeInt(0x8000_0002);
        out.writeBytes("de");
        out.writeInt(0x8000_0001);
        out.writeBytes("f");
        assertEquals("abcde", new String(channel.readMessage(), StandardCharsets.US_ASCII));
        assertEquals("f", new String(channel.readMessage(), StandardCharsets.US_ASCII));
    }

    @Test
    void writeSplitsLargeMessagesIntoFragments() throws Exception {
        // The 2.5 MiB message is written on another thread, because the peer must read at the same
        // time or the socket buffers fill and the write blocks. The expected fragments are 1 MiB,
        // 1 MiB and a last one of 512 KiB.
        byte[] msg = new byte[(5 << 20) / 2];
        // A non-zero last byte makes the final fragment's content count in the comparison.
        msg[msg.length - 1] = 42;
        Thread.ofVirtual().start(() -> {
            try {
                channel.writeMessage(msg);
            } catch (Exception ignored) {
                // the reads below fail then
            }
        });
        DataInputStream in = new DataInputStream(peer.getInputStream());
        byte[] got = new byte[msg.length];
        int at = 0;
        for (int header : new int[] {1 << 20, 1 << 20, 0x8000_0000 | (1 << 19)}) {
            assertEquals(header, in.readInt());
            in.readFully(got, at, header & 0x7fff_ffff);
            at += header & 0x7fff_ffff;
        }
        assertArrayEquals(msg, got);
    }

    @Test
    void refusesMessagesOverTheLimit() throws Exception {
        Thread.ofVirtual().start(() -> {
            try {
                DataOutputStream out = new DataOutputStream(peer.getOutputStream());
                out.writeInt(1 << 21);
                out.write(new byte[1 << 21]);
                // + binds tighter than |, so this header announces a last fragment of 2 MiB + 1
                // bytes. With the 2 MiB before it, the message is one byte over the 4 MiB limit;
                // its body is never sent, so the channel must refuse on the header alone.
                out.writeInt(0x8000_0000 | (1 << 21) + 1);
            } catch (Exception ignored) {
                // the read below fails with EOF then
            }
        });
        assertThrows(RpcException.class, channel::readMessage);
        // Writing a message one byte over the limit is refused as well.
        assertThrows(RpcException.class, () -> channel.writeMessage(new byte[(1 << 22) + 1]));
    }
}
