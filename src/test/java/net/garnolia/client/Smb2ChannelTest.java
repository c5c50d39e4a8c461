/*
 * Tests Smb2Channel with the test as the server: the Loop transport records each outgoing PDU and
 * hands it to onSend. onSend answers through the channel's listener at once or later on another
 * thread. reply() and sign() build responses from the request's own header the way a server would.
 * The last test uses a real, silent socket through SmbClient instead.
 */
package net.garnolia.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.EOFException;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

import net.garnolia.client.crypto.AesCmac;
import net.garnolia.client.crypto.Crypto;
import net.garnolia.client.smb2.NtStatus;
import net.garnolia.client.smb2.Smb2Dialect;
import net.garnolia.client.transport.SmbTransport;
import net.garnolia.client.util.Buf;

/** The SMB2 message layer's rules: signing, credits, interim responses, timeouts, disconnects. */
class Smb2ChannelTest {

    /** A transport whose server side is the test: {@link #onSend} sees each request. */
    private static final class Loop implements SmbTransport {
        Listener listener;
        /**
         * The default leaves every request unanswered.
         */
        Consumer<byte[]> onSend = req -> { };
        final List<byte[]> sent = new ArrayList<>();

        @Override
        public void connect(Listener l) {
            listener = l;
        }

        @Override
        public void send(byte[] pdu) {
            send(pdu, 0, pdu.length);
        }

        @Override
        public void send(byte[] pdu, int offset, int length) {
            // Copies the range so each recorded request is one PDU, apart from the caller's
            // buffer.
            byte[] req = Arrays.copyOfRange(pdu, offset, offset + length);
            sent.add(req);
            onSend.accept(req);
        }

        @Override
        public boolean isConnected() {
            return true;
        }

        @Override
        public String host() {
            return "loop";
        }

        @Override
        public int port() {
            return 445;
        }

        @Override
        public void close() {
        }
    }

    /** The response to {@code req}: its header with the server's flag, then a 9-byte body. */
    private static byte[] reply(byte[] req, int status, int flags, int credits) {
        // Keeps the request's 64-byte header, message id at 24 included, so the channel pairs the
        // response with its request; 9 body bytes follow and the rest of the request is cut off.
        byte[] r = Arrays.copyOf(req, 64 + 9);
        Buf b = new Buf(r);
        // Status at 8, credits granted at 14, flags at 16 with 0x1 always set.
        b.writeIntAt(8, status).writeShortAt(14, credits).writeIntAt(16, 0x1 | flags);
        // Clears the signature field copied from the request.
        Arrays.fill(r, 48, 64, (byte) 0);
        b.writeShortAt(64, 9);
        return r;
    }

    private static byte[] sign(byte[] pdu, byte[] key, boolean smb3) {
        // Sets flag 0x8 and zeroes the 16-byte signature field before the whole PDU is hashed,
        // then writes the first 16 MAC bytes there: AES-CMAC for SMB 3, HMAC-SHA256 before it. The
        // array changes in place.
        new Buf(pdu).writeIntAt(16, new Buf(pdu).readIntAt(16) | 0x8);
        Arrays.fill(pdu, 48, 64, (byte) 0);
        byte[] mac = smb3 ? AesCmac.mac(key, pdu) : Crypto.hmacSha256(key, pdu);
        System.arraycopy(mac, 0, pdu, 48, 16);
        return pdu;
    }

    private static byte[] read() {
        Buf b = Smb2Channel.request(Smb2Channel.READ);
        b.writeShort(49).writeZero(48);
        return b.toBytes();
    }

    @Test
    void signsRequestsAndChecksTheSignatureOfEveryResponse() throws Exception {
        // One SMB 3 and one SMB 2 dialect, so both MACs are exercised.
        for (Smb2Dialect dialect : List.of(Smb2Dialect.SMB_3_1_1, Smb2Dialect.SMB_2_1)) {
            boolean smb3 = dialect.isSmb3();
            byte[] key = Crypto.random(16);
            Loop loop = new Loop();
            Smb2Channel channel = new Smb2Channel(loop, 2000);
            channel.open();
            channel.negotiated(dialect, true);

            loop.onSend = req -> loop.listener.onPacket(sign(reply(req, 0, 0, 1), key, smb3));
            channel.call(read(), 7, 3, key, 0);
            byte[] sent = loop.sent.get(0);
            assertEquals(0x8, new Buf(sent).readIntAt(16) & 0x8);
            // Re-signing a copy must reproduce the signature, so the channel signed exactly the
            // bytes it sent.
            assertArrayEquals(Arrays.copyOfRange(sent, 48, 64),
                    Arrays.copyOfRange(sign(sent.clone(), key, smb3), 48, 64), dialect.toString());

            loop.onSend = req -> {
                byte[] r = sign(reply(req, 0, 0, 1), key, smb3);
                // A body byte changed after signing.
                r[70] ^= 1;
                loop.listener.onPacket(r);
            };
            assertThrows(SmbProtocolException.class, () -> channel.call(read(), 7, 3, key, 0));

            // An unsigned response to a call given a key is refused.
            loop.onSend = req -> loop.listener.onPacket(reply(req, 0, 0, 1));
            assertThrows(SmbProtocolException.class, () -> channel.call(read(), 7, 3, key, 0));
            // an unsigned session takes the same response
            channel.call(read(), 7, 3, null, 0);
        }
    }

    @Test
    void chargesOneCreditPer64KiBAndGivesEachCreditItsOwnMessageId() throws Exception {
        Loop loop = new Loop();
        Smb2Channel channel = new Smb2Channel(loop, 2000);
        channel.open();
        // Each response grants 10 credits, enough for every charge below.
        loop.onSend = req -> loop.listener.onPacket(reply(req, 0, 0, 10));

        // Before negotiated() the charge is 0, even for 1 MiB.
        channel.call(read(), 0, 0, null, 1 << 20);
        channel.negotiated(Smb2Dialect.SMB_3_1_1, true);
        channel.call(read(), 0, 0, null, 200_000);
        channel.call(read(), 0, 0, null, 0);
        channel.negotiated(Smb2Dialect.SMB_2_0_2, false);
        channel.call(read(), 0, 0, null, 65536);

        // {CreditCharge, MessageId}: none before NEGOTIATE and for SMB 2.0.2, one per 64 KiB after
        long[][] expected = {{0, 0}, {4, 1}, {1, 5}, {0, 6}};
        // Each call uses as many message ids as its charge, and at least one: 200,000 bytes cost
        // ceil(200000 / 65536) = 4, so ids 1 to 4 and then 5; 0 bytes cost 1; SMB 2.0.2 charges 0.
        for (int i = 0; i < expected.length; i++) {
            Buf h = new Buf(loop.sent.get(i));
            assertEquals(expected[i][0], h.readUShortAt(6), "charge of request " + i);
            assertEquals(expected[i][1], h.readLongAt(24), "message id of request " + i);
        }

        // with fewer credits than the charge, a request waits for the server to grant more
        Loop starved = new Loop();
        // No answers, so no credits arrive, and the 300 ms limit bounds the wait.
        Smb2Channel waiting = new Smb2Channel(starved, 300);
        waiting.open();
        waiting.negotiated(Smb2Dialect.SMB_3_1_1, true);
        SmbException e = assertThrows(SmbException.class, () -> waiting.call(read(), 0, 0, null, 200_000));
        assertTrue(e.getMessage().contains("too few credits"), e.getMessage());
        // Nothing went out: the request waited for credits instead.
        assertTrue(starved.sent.isEmpty());
    }

    @Test
    void waitsOutInterimResponsesAndFailsCallsWhenTheConnectionDrops() throws Exception {
        Loop loop = new Loop();
        Smb2Channel channel = new Smb2Channel(loop, 400);
        channel.open();
        // an interim response at 250 ms starts the 400 ms wait again, so the answer at 550 ms counts
        loop.onSend = req -> {
            CompletableFuture.runAsync(() -> loop.listener.onPacket(reply(req, NtStatus.PENDING, 0x2, 1)),
                    CompletableFuture.delayedExecutor(250, TimeUnit.MILLISECONDS));
            CompletableFuture.runAsync(() -> loop.listener.onPacket(reply(req, NtStatus.END_OF_FILE, 0, 1)),
                    CompletableFuture.delayedExecutor(550, TimeUnit.MILLISECONDS));
        };
        // A non-success status comes back as a Reply; expect() turns it into an SmbException
        // carrying that status.
        Smb2Channel.Reply r = channel.call(read(), 0, 0, null, 0);
        assertEquals(NtStatus.END_OF_FILE, r.status());
        SmbException error = assertThrows(SmbException.class, r::expect);
        assertEquals(NtStatus.END_OF_FILE, error.status());

        loop.onSend = req -> CompletableFuture.runAsync(() -> loop.listener.onDisconnect(new EOFException("gone")),
                CompletableFuture.delayedExecutor(50, TimeUnit.MILLISECONDS));
        // A disconnect 50 ms after sending fails the waiting call.
        SmbException broken = assertThrows(SmbException.class, () -> channel.call(read(), 0, 0, null, 0));
        assertTrue(broken.getMessage().contains("broke"), broken.getMessage());
        assertThrows(SmbException.class, () -> channel.call(read(), 0, 0, null, 0));
    }

    @Test
    void givesUpOnAServerThatNeverAnswersAfterTheRequestTimeout() throws Exception {
        // Port 0 picks a free port; the server accepts but never writes.
        try (ServerSocket silent = new ServerSocket(0);
                SmbClient client = new SmbClient(SmbConfig.defaults().port(silent.getLocalPort()).requestTimeoutMs(300))) {
            // Accepted on another thread so connect() runs here, and closed at the end.
            CompletableFuture<Socket> accepted = CompletableFuture.supplyAsync(() -> {
                try {
                    return silent.accept();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            });
            long start = System.nanoTime();
            SmbException e = assertThrows(SmbException.class, () -> client.connect("127.0.0.1"));
            long ms = (System.nanoTime() - start) / 1_000_000;
            assertTrue(e.getMessage().startsWith("no response to NEGOTIATE"), e.getMessage());
            // A timeout has no NT status, so status() is -1.
            assertEquals(-1, e.status());
            // At least the 300 ms timeout, within a loose upper bound.
            assertTrue(ms >= 300 && ms < 5000, ms + " ms");
            accepted.get().close();
        }
    }
}
