package net.garnolia.client;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.garnolia.client.crypto.AeadCipher;
import net.garnolia.client.crypto.AesCmac;
import net.garnolia.client.crypto.Crypto;
import net.garnolia.client.smb2.NtStatus;
import net.garnolia.client.smb2.Smb2DecodeException;
import net.garnolia.client.smb2.Smb2Dialect;
import net.garnolia.client.transport.SmbTransport;
import net.garnolia.client.util.Buf;
import net.garnolia.client.util.SmbLog;

/**
 * The SMB2 message layer over one transport (MS-SMB2 3.2.4.1 and 3.2.5.1): it fills in the
 * 64-byte header, hands out message ids against the credits the server grants, signs requests
 * and checks the signatures of responses, encrypts requests and decrypts responses in the
 * TRANSFORM_HEADER (MS-SMB2 2.2.41, 3.1.4.3), matches each response to its request, waits out
 * interim (STATUS_PENDING) responses and gives up after the request timeout.
 *
 * <p>A request is built in a {@link Buf} from {@link #request}, so the header is at offset 0
 * and every offset in the body counts from the start of the header, as the wire format does.
 */
final class Smb2Channel implements SmbTransport.Listener {

    static final int HEADER_SIZE = 64;

    static final int NEGOTIATE = 0x00;
    static final int SESSION_SETUP = 0x01;
    static final int LOGOFF = 0x02;
    static final int TREE_CONNECT = 0x03;
    static final int TREE_DISCONNECT = 0x04;
    static final int CREATE = 0x05;
    static final int CLOSE = 0x06;
    static final int READ = 0x08;
    static final int WRITE = 0x09;
    static final int IOCTL = 0x0B;
    static final int QUERY_DIRECTORY = 0x0E;
    static final int QUERY_INFO = 0x10;
    static final int SET_INFO = 0x11;

    private static final String[] COMMANDS = {"NEGOTIATE", "SESSION_SETUP", "LOGOFF", "TREE_CONNECT",
            "TREE_DISCONNECT", "CREATE", "CLOSE", "FLUSH", "READ", "WRITE", "LOCK", "IOCTL", "CANCEL", "ECHO",
            "QUERY_DIRECTORY", "CHANGE_NOTIFY", "QUERY_INFO", "SET_INFO", "OPLOCK_BREAK"};

    /** 0xFE 'S' 'M' 'B' read as a little-endian int. */
    private static final int PROTOCOL_ID = 0x424D53FE;
    private static final int FLAG_ASYNC = 0x2;
    private static final int FLAG_SIGNED = 0x8;
    private static final int SIGNATURE_AT = 48;
    /** 0xFD 'S' 'M' 'B', which starts a TRANSFORM_HEADER. */
    private static final int TRANSFORM_ID = 0x424D53FD;
    private static final int TRANSFORM_SIZE = 52;
    /** The Flags/EncryptionAlgorithm value of every TRANSFORM_HEADER. */
    private static final int ENCRYPTED = 0x1;
    /** One credit pays for 64 KiB of payload (MS-SMB2 3.1.5.2). */
    private static final int CREDIT_UNIT = 65536;
    /** Credits this client asks for on top of a request's charge while it holds fewer. */
    private static final int CREDIT_TARGET = 128;

    private static final SmbLog LOG = SmbLog.of(Smb2Channel.class);

    private final SmbTransport transport;
    private final int timeoutMs;
    private final Map<Long, Pending> pending = new ConcurrentHashMap<>();
    /** What decrypts the responses of each session that holds encryption keys, by session id. */
    private final Map<Long, Sealing> sealings = new ConcurrentHashMap<>();

    /** Guards the credit count and the next message id, and orders sends by message id. */
    private final Object creditLock = new Object();
    private int credits = 1;
    private long nextMessageId;

    private volatile SmbException broken;
    private volatile Smb2Dialect dialect;
    private volatile boolean multiCredit;

    Smb2Channel(SmbTransport transport, int timeoutMs) {
        this.transport = transport;
        this.timeoutMs = timeoutMs;
    }

    /** Connects the transport, with this channel reading from it. */
    void open() throws IOException {
        transport.connect(this);
    }

    void close() {
        transport.close();
    }

    /**
     * Records the outcome of NEGOTIATE: the dialect picks the signing algorithm, and with
     * {@code multiCredit} (SMB 2.1 and later with LARGE_MTU) requests pay one credit per 64 KiB.
     */
    void negotiated(Smb2Dialect dialect, boolean multiCredit) {
        this.dialect = dialect;
        this.multiCredit = multiCredit;
    }

    /** A request of {@code command} with its header zeroed, ready for the body at offset 64. */
    static Buf request(int command) {
        Buf b = new Buf(256);
        b.writeZero(HEADER_SIZE);
        b.writeShortAt(12, command);
        return b;
    }

    /** Lets responses to session {@code sessionId} be decrypted with {@code sealing}. */
    void sealing(long sessionId, Sealing sealing) {
        sealings.put(sessionId, sealing);
    }

    static String commandName(int command) {
        return command < COMMANDS.length ? COMMANDS[command] : "command " + command;
    }

    /** Sends {@code req} in clear; see {@link #call(byte[], long, int, byte[], Sealing, int)}. */
    Reply call(byte[] req, long sessionId, int treeId, byte[] signingKey, int payload) throws IOException {
        return call(req, sessionId, treeId, signingKey, null, payload);
    }

    /**
     * Sends {@code req}, built from {@link #request}, and waits for its final response. The
     * response may carry an error status: {@link Reply#expect} checks it.
     *
     * @param signingKey signs the request and checks a response that comes unencrypted; null for
     *                   neither
     * @param sealing    encrypts the request, which then goes unsigned; null to send it in clear
     * @param payload    the larger of the bytes the request carries and the bytes its response may
     *                   carry, which sets the credit charge
     */
    Reply call(byte[] req, long sessionId, int treeId, byte[] signingKey, Sealing sealing, int payload)
            throws IOException {
        int command = new Buf(req).readUShortAt(12);
        int charge = multiCredit ? Math.max(1, (payload + CREDIT_UNIT - 1) / CREDIT_UNIT) : 0;
        int slots = Math.max(1, charge);
        Pending p = new Pending(timeoutMs);
        long messageId;
        synchronized (creditLock) {
            while (credits < slots) {
                if (broken != null) {
                    throw broken;
                }
                long left = p.left();
                if (left <= 0) {
                    throw new SmbException("the server granted too few credits for " + commandName(command)
                            + " within " + timeoutMs + " ms");
                }
                try {
                    creditLock.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new SmbException("interrupted while waiting for credits", e);
                }
            }
            messageId = nextMessageId;
            Buf h = new Buf(req);
            h.writeIntAt(0, PROTOCOL_ID);
            h.writeShortAt(4, HEADER_SIZE);
            h.writeShortAt(6, charge);
            h.writeShortAt(14, slots + (credits < CREDIT_TARGET ? CREDIT_TARGET : 0));
            boolean sign = signingKey != null && sealing == null;
            h.writeIntAt(16, sign ? FLAG_SIGNED : 0);
            h.writeIntAt(24, (int) messageId);
            h.writeIntAt(28, (int) (messageId >>> 32));
            h.writeIntAt(36, treeId);
            h.writeIntAt(40, (int) sessionId);
            h.writeIntAt(44, (int) (sessionId >>> 32));
            if (sign) {
                System.arraycopy(signature(req, signingKey), 0, req, SIGNATURE_AT, 16);
            }
            byte[] wire = req;
            if (sealing != null) {
                // The message id, which this connection never uses twice, makes the nonce unique
                // under the session's key.
                byte[] nonce = Arrays.copyOf(Arrays.copyOfRange(req, 24, 32), sealing.cipher().nonceLength());
                try {
                    wire = seal(sealing, nonce, sessionId, req);
                } catch (GeneralSecurityException e) {
                    throw new SmbException("cannot encrypt " + commandName(command) + ": " + e, e);
                }
            }
            pending.put(messageId, p);
            credits -= slots;
            nextMessageId += slots;
            try {
                transport.send(wire);
            } catch (IOException e) {
                pending.remove(messageId);
                throw e;
            }
        }
        byte[] pdu;
        try {
            pdu = p.await();
        } finally {
            pending.remove(messageId);
        }
        if (pdu == null) {
            throw new SmbException("no response to " + commandName(command) + " from " + transport.host()
                    + " within " + timeoutMs + " ms");
        }
        Reply reply = new Reply(pdu);
        // A response that decrypted is authenticated already (MS-SMB2 3.2.5.1.3).
        if (signingKey != null && !p.sealed()) {
            verify(reply, signingKey);
        }
        return reply;
    }

    /**
     * {@code msg} encrypted under the session's encryption key behind a TRANSFORM_HEADER
     * (MS-SMB2 3.1.4.3): the header from the nonce on is the associated data, and the tag goes in
     * its Signature field.
     *
     * @param nonce as many bytes as the cipher's nonce; the header pads it with zeros
     */
    static byte[] seal(Sealing sealing, byte[] nonce, long sessionId, byte[] msg) throws GeneralSecurityException {
        Buf t = new Buf(TRANSFORM_SIZE);
        t.writeInt(TRANSFORM_ID).writeZero(16).writeBytes(nonce).writeZero(16 - nonce.length);
        t.writeInt(msg.length).writeShort(0).writeShort(ENCRYPTED).writeLong(sessionId);
        byte[] out = Arrays.copyOf(t.toBytes(), TRANSFORM_SIZE + msg.length);
        byte[] tag = new byte[16];
        byte[] body = sealing.cipher().encrypt(sealing.encryptionKey(), nonce,
                Arrays.copyOfRange(out, 20, TRANSFORM_SIZE), msg, 0, msg.length, tag);
        System.arraycopy(tag, 0, out, 4, 16);
        System.arraycopy(body, 0, out, TRANSFORM_SIZE, body.length);
        return out;
    }

    /**
     * The SMB2 message inside {@code pdu}, a TRANSFORM_HEADER and its ciphertext
     * (MS-SMB2 3.2.5.1.1.1).
     *
     * @throws GeneralSecurityException when it does not decrypt under the session's decryption key
     */
    static byte[] open(Sealing sealing, byte[] pdu) throws GeneralSecurityException {
        AeadCipher cipher = sealing.cipher();
        return cipher.decrypt(sealing.decryptionKey(), Arrays.copyOfRange(pdu, 20, 20 + cipher.nonceLength()),
                Arrays.copyOfRange(pdu, 20, TRANSFORM_SIZE), pdu, TRANSFORM_SIZE, pdu.length - TRANSFORM_SIZE,
                Arrays.copyOfRange(pdu, 4, 20));
    }

    /**
     * The message inside an encrypted {@code pdu}. A message that names no session with keys, or
     * that does not decrypt, ends the connection (MS-SMB2 3.2.5.1.1.1): the transport stops on the
     * exception.
     */
    private byte[] decrypt(byte[] pdu) {
        Sealing s = pdu.length > TRANSFORM_SIZE ? sealings.get(new Buf(pdu).readLongAt(44)) : null;
        if (s == null) {
            throw new Smb2DecodeException("an encrypted message from " + transport.host()
                    + " for no session that holds keys");
        }
        try {
            return open(s, pdu);
        } catch (GeneralSecurityException e) {
            throw new Smb2DecodeException("an encrypted message from " + transport.host() + " does not decrypt: " + e);
        }
    }

    /**
     * Checks that {@code reply} is signed with {@code signingKey}.
     *
     * @throws SmbProtocolException when it is unsigned or its signature is wrong
     */
    void verify(Reply reply, byte[] signingKey) throws SmbProtocolException {
        byte[] pdu = reply.pdu();
        if ((reply.flags() & FLAG_SIGNED) == 0) {
            throw new SmbProtocolException("the server sent an unsigned " + commandName(reply.command())
                    + " response on a signed session");
        }
        byte[] copy = pdu.clone();
        Arrays.fill(copy, SIGNATURE_AT, SIGNATURE_AT + 16, (byte) 0);
        if (!Crypto.constantTimeEquals(signature(copy, signingKey), 0, pdu, SIGNATURE_AT, 16)) {
            throw new SmbProtocolException("the signature of the " + commandName(reply.command())
                    + " response does not match");
        }
    }

    /** The 16-byte signature of {@code pdu}, whose signature field is zero (MS-SMB2 3.1.4.1). */
    private byte[] signature(byte[] pdu, byte[] key) {
        return dialect.isSmb3()
                ? AesCmac.mac(key, pdu)
                : Arrays.copyOf(Crypto.hmacSha256(key, pdu), 16);
    }

    @Override
    public void onPacket(byte[] pdu) {
        Buf b = new Buf(pdu);
        boolean sealed = pdu.length >= 4 && b.readIntAt(0) == TRANSFORM_ID;
        if (sealed) {
            pdu = decrypt(pdu);
            b = new Buf(pdu);
        }
        if (pdu.length < HEADER_SIZE || b.readIntAt(0) != PROTOCOL_ID) {
            LOG.debug("dropping a {0}-byte packet from {1} that is not an SMB2 message", pdu.length, transport.host());
            return;
        }
        synchronized (creditLock) {
            credits += b.readUShortAt(14);
            creditLock.notifyAll();
        }
        long messageId = b.readLongAt(24);
        Pending p = pending.get(messageId);
        if (p == null) {
            LOG.debug("dropping a response from {0} to no pending request, message id {1}", transport.host(), messageId);
            return;
        }
        if (b.readIntAt(8) == NtStatus.PENDING && (b.readIntAt(16) & FLAG_ASYNC) != 0) {
            p.extend();
            return;
        }
        p.complete(pdu, sealed);
    }

    @Override
    public void onDisconnect(Throwable causeOrNull) {
        broken = causeOrNull == null
                ? new SmbException("the connection to " + transport.host() + " is closed")
                : new SmbException("the connection to " + transport.host() + " broke: " + causeOrNull, causeOrNull);
        synchronized (creditLock) {
            creditLock.notifyAll();
        }
        pending.values().forEach(p -> p.fail(broken));
    }

    /** A request waiting for its response. */
    private static final class Pending {
        private final int timeoutMs;
        private long deadline;
        private byte[] pdu;
        private boolean sealed;
        private SmbException failure;

        Pending(int timeoutMs) {
            this.timeoutMs = timeoutMs;
            extend();
        }

        /** Starts the wait again, as an interim response asks. */
        synchronized void extend() {
            deadline = timeoutMs > 0 ? System.currentTimeMillis() + timeoutMs : Long.MAX_VALUE;
        }

        synchronized long left() {
            return deadline - System.currentTimeMillis();
        }

        synchronized void complete(byte[] response, boolean encrypted) {
            pdu = response;
            sealed = encrypted;
            notifyAll();
        }

        /** Whether the response came encrypted. */
        synchronized boolean sealed() {
            return sealed;
        }

        synchronized void fail(SmbException e) {
            failure = e;
            notifyAll();
        }

        /** The response, or null when the wait timed out. */
        synchronized byte[] await() throws SmbException {
            while (pdu == null && failure == null) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                try {
                    wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new SmbException("interrupted while waiting for a response", e);
                }
            }
            if (pdu == null) {
                throw failure;
            }
            return pdu;
        }
    }

    /**
     * What encrypts the messages of one session: the connection's cipher, and the session's key
     * for requests and its key for responses (MS-SMB2 3.2.5.3.1).
     */
    record Sealing(AeadCipher cipher, byte[] encryptionKey, byte[] decryptionKey) {
    }

    /**
     * One SMB2 response. Offsets given to {@link #u8} and the like count from the start of the
     * body; offsets given to {@link #bytes} count from the start of the header, as the offset
     * fields of the body do.
     */
    record Reply(byte[] pdu) {

        int status() {
            return new Buf(pdu).readIntAt(8);
        }

        int command() {
            return new Buf(pdu).readUShortAt(12);
        }

        int flags() {
            return new Buf(pdu).readIntAt(16);
        }

        long sessionId() {
            return new Buf(pdu).readLongAt(40);
        }

        int treeId() {
            return new Buf(pdu).readIntAt(36);
        }

        int u8(int at) {
            need(HEADER_SIZE + at, 1);
            return new Buf(pdu).readUByteAt(HEADER_SIZE + at);
        }

        int u16(int at) {
            need(HEADER_SIZE + at, 2);
            return new Buf(pdu).readUShortAt(HEADER_SIZE + at);
        }

        int u32(int at) {
            need(HEADER_SIZE + at, 4);
            return new Buf(pdu).readIntAt(HEADER_SIZE + at);
        }

        /** A copy of {@code length} bytes at {@code offset} from the start of the header. */
        byte[] bytes(long offset, long length) {
            need(offset, length);
            return Arrays.copyOfRange(pdu, (int) offset, (int) (offset + length));
        }

        /**
         * This response, when its status is SUCCESS or one of {@code alsoFine}.
         *
         * @throws SmbException carrying the status otherwise
         */
        Reply expect(int... alsoFine) throws SmbException {
            int status = status();
            if (status == NtStatus.SUCCESS) {
                return this;
            }
            for (int s : alsoFine) {
                if (status == s) {
                    return this;
                }
            }
            throw new SmbException(commandName(command()) + " failed: " + NtStatus.name(status), status);
        }

        private void need(long offset, long length) {
            if (offset < 0 || length < 0 || offset + length > pdu.length) {
                throw new Smb2DecodeException("the " + commandName(command()) + " response of " + pdu.length
                        + " bytes has no " + length + " bytes at offset " + offset);
            }
        }
    }
}
