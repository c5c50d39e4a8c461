/*
 * Keeps what a transport reports in two blocking queues, so a test thread can wait for it:
 * packet() and disconnect() each wait up to 5 seconds and fail the test if nothing arrives.
 * frame() builds the 4-byte-header frames that the tests write to a transport.
 */
package net.garnolia.client.transport;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A listener that keeps what a transport delivers, for the transport tests. */
final class Recorder implements SmbTransport.Listener {

    final BlockingQueue<byte[]> packets = new LinkedBlockingQueue<>();
    /**
     * LinkedBlockingQueue refuses null, so a clean close is stored as an empty Optional.
     */
    final BlockingQueue<Optional<Throwable>> disconnects = new LinkedBlockingQueue<>();

    @Override
    public void onPacket(byte[] pdu) {
        packets.add(pdu);
    }

    @Override
    public void onDisconnect(Throwable causeOrNull) {
        disconnects.add(Optional.ofNullable(causeOrNull));
    }

    byte[] packet() throws InterruptedException {
        byte[] p = packets.poll(5, TimeUnit.SECONDS);
        assertNotNull(p, "no packet delivered");
        return p;
    }

    /** Waits for the disconnect and returns its cause. */
    Throwable disconnect() throws InterruptedException {
        Optional<Throwable> d = disconnects.poll(5, TimeUnit.SECONDS);
        assertNotNull(d, "no disconnect reported");
        // Turns an empty Optional back into null, so a clean close returns null.
        return d.orElse(null);
    }

    /** A transport frame: type byte, 24-bit length, body. */
    static byte[] frame(int type, byte[] body) {
        byte[] f = new byte[4 + body.length];
        f[0] = (byte) type;
        // The length goes into three bytes, most significant first; for 70,000 (0x011170) they are
        // 0x01, 0x11, 0x70, and bits above 24 are dropped.
        f[1] = (byte) (body.length >>> 16);
        f[2] = (byte) (body.length >>> 8);
        f[3] = (byte) body.length;
        System.arraycopy(body, 0, f, 4, body.length);
        return f;
    }
}
