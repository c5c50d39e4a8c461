/*
 * Drives both accept-side transports from one thread, with the peer side played locally. In the
 * TCP half, a loopback ServerSocket accepts the connection and hands it to a Transport. The peer
 * completes the NetBIOS session request before it writes two frames. In the QUIC half, a
 * connection handler forwards stream and connection events into QuicServerTransport. Each half
 * waits on its Printer's latches for both PDUs, sends one reply that the peer reads back, then
 * closes the peer and waits for the disconnect callback.
 */
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HexFormat;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.garnolia.client.SmbConfig;
import net.garnolia.client.transport.NetbiosSession;
import net.garnolia.client.transport.QuicServerTransport;
import net.garnolia.client.transport.SmbTransport;
import net.garnolia.client.transport.Transport;
import net.quic.conn.QuicConnection;
import net.quic.conn.QuicServer;
import net.quic.stream.QuicStream;

/**
 * Plays the accepting host for both accept-side transports, with a peer it drives itself: a TCP
 * connection on a loopback port, opened with a NetBIOS session request, and a stream of the
 * in-process QUIC stand-in. Each peer sends two framed PDUs, reads the one framed reply and closes.
 *
 * <p>Usage: {@code java -cp target/smb3.jar examples/AcceptExample.java}
 */
public class AcceptExample {

    public static void main(String[] args) throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // Port 0 lets the system pick a free port; the peer connects before accept() runs, and the
        // backlog of 1 holds that pending connection.
        try (ServerSocket server = new ServerSocket(0, 1, loopback);
                Socket peer = new Socket(loopback, server.getLocalPort())) {
            Printer tcp = new Printer("tcp");
            Transport transport = new Transport(server.accept(), SmbConfig.defaults());
            transport.connect(tcp);

            OutputStream out = peer.getOutputStream();
            DataInputStream in = new DataInputStream(peer.getInputStream());
            // The peer's session request must be answered before any framed PDU goes out.
            NetbiosSession.request(in, out, NetbiosSession.SMBSERVER, "PEER");
            System.out.println("tcp: session request answered positively");
            out.write(frame("hello over tcp"));
            out.write(frame("second pdu"));
            out.flush();
            // The ten-second wait returns false on timeout, and that result is ignored, so the
            // reply is sent either way.
            tcp.awaitPackets();
            transport.send("reply".getBytes());
            // Nine bytes are read: the four-byte frame header plus the five bytes of "reply".
            byte[] reply = new byte[9];
            in.readFully(reply);
            System.out.println("tcp: peer read " + HexFormat.ofDelimiter(" ").formatHex(reply));
            peer.close();
            tcp.awaitDisconnect();
        }

        try (QuicServer loop = new QuicServer("example")) {
            QuicConnection conn = loop.accept(new InetSocketAddress(loopback, 50_443), QuicServerTransport.ALPN);
            Printer quic = new Printer("quic");
            QuicServerTransport transport = new QuicServerTransport(loop, conn, conn.stream(),
                    conn.peerAddress(), SmbConfig.defaults());
            // Readable data, write space for queued output and connection close all reach the
            // transport only through this handler.
            conn.handler(new QuicConnection.Handler() {
                @Override
                public void onReadable(QuicStream stream) {
                    transport.onReadable(stream);
                }

                @Override
                public void onWritable() {
                    transport.pumpOutbound();
                }

                @Override
                public void onClosed(long errorCode, String reason) {
                    transport.onConnectionClosed(errorCode, reason);
                }
            });
            transport.connect(quic);

            QuicStream.Peer peer = conn.stream().peer();
            for (String text : new String[] {"hello over quic", "second pdu"}) {
                byte[] f = frame(text);
                peer.write(f, 0, f.length);
            }
            quic.awaitPackets();
            transport.send("reply".getBytes());
            byte[] reply = new byte[9];
            // A negative read result adds nothing to the count, so the loop keeps reading until
            // all nine bytes have arrived.
            for (int got = 0; got < reply.length; ) {
                got += Math.max(0, peer.read(reply, got, reply.length - got, 5000));
            }
            System.out.println("quic: peer read " + HexFormat.ofDelimiter(" ").formatHex(reply));
            // finish ends the peer's side of the stream; awaitDisconnect then waits up to ten
            // seconds for onDisconnect.
            peer.finish();
            quic.awaitDisconnect();
        }
    }

    /** A session message: zero, 24-bit length, the text. */
    static byte[] frame(String text) {
        byte[] body = text.getBytes();
        byte[] f = new byte[4 + body.length];
        // Byte 0 stays zero and bytes 1 to 3 hold the length big-endian; for example, "second pdu"
        // (10 bytes) gives the header 00 00 00 0A.
        f[1] = (byte) (body.length >>> 16);
        f[2] = (byte) (body.length >>> 8);
        f[3] = (byte) body.length;
        System.arraycopy(body, 0, f, 4, body.length);
        return f;
    }

    /** Prints what a transport delivers. */
    static final class Printer implements SmbTransport.Listener {
        private final String name;
        /**
         * The count starts at two because each peer sends exactly two PDUs, and each transport
         * gets its own Printer.
         */
        private final CountDownLatch packets = new CountDownLatch(2);
        private final CountDownLatch disconnect = new CountDownLatch(1);

        Printer(String name) {
            this.name = name;
        }

        @Override
        public void onPacket(byte[] pdu) {
            System.out.println(name + ": delivered " + pdu.length + " bytes: " + new String(pdu));
            packets.countDown();
        }

        @Override
        public void onDisconnect(Throwable cause) {
            // A null cause is reported as a clean disconnect.
            System.out.println(name + ": disconnected" + (cause == null ? " cleanly" : ": " + cause));
            disconnect.countDown();
        }

        void awaitPackets() throws InterruptedException {
            packets.await(10, TimeUnit.SECONDS);
        }

        void awaitDisconnect() throws InterruptedException {
            disconnect.await(10, TimeUnit.SECONDS);
        }
    }
}
