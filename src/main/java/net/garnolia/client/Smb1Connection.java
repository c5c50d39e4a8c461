package net.garnolia.client;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.garnolia.client.smb1.Smb1Builder;
import net.garnolia.client.smb1.Smb1Reply;
import net.garnolia.client.smb1.Smb1Signing;
import net.garnolia.client.smb2.NtStatus;
import net.garnolia.client.smb2.Smb2Dialect;
import net.garnolia.client.transport.SmbTransport;
import net.garnolia.client.transport.Transport;

/**
 * An SMB1 connection (NT LM 0.12; MS-CIFS and its MS-SMB extensions): the transport, the message
 * layer and what NEGOTIATE settled. Requests go out one at a time, each answered by the response
 * carrying its MID. Once a session turns signing on, the n-th request after it is signed with
 * sequence number 2n and its response checked with 2n + 1 (MS-CIFS 3.1.4.1, 3.2.5.1.2).
 */
final class Smb1Connection extends SmbConnection implements SmbTransport.Listener {

    static final int DELETE_DIRECTORY = 0x01;
    static final int CLOSE = 0x04;
    static final int DELETE = 0x06;
    static final int RENAME = 0x07;
    static final int TRANSACTION = 0x25;
    static final int READ_ANDX = 0x2E;
    static final int WRITE_ANDX = 0x2F;
    static final int TRANSACTION2 = 0x32;
    static final int TREE_DISCONNECT = 0x71;
    static final int NEGOTIATE = 0x72;
    static final int SESSION_SETUP_ANDX = 0x73;
    static final int LOGOFF_ANDX = 0x74;
    static final int TREE_CONNECT_ANDX = 0x75;
    static final int NT_CREATE_ANDX = 0xA2;

    /** Path names are caseless and canonical. */
    private static final int FLAGS = 0x18;
    /** Unicode strings, NT status codes, extended security, long names. */
    private static final int FLAGS2 = 0xC801;

    private static final int CAP_UNICODE = 0x4;
    private static final int CAP_LARGE_FILES = 0x8;
    private static final int CAP_NT_SMBS = 0x10;
    private static final int CAP_STATUS32 = 0x40;
    private static final int CAP_NT_FIND = 0x200;
    private static final int CAP_DFS = 0x1000;
    private static final int CAP_INFOLEVEL_PASSTHRU = 0x2000;
    private static final int CAP_LARGE_READX = 0x4000;
    private static final int CAP_LARGE_WRITEX = 0x8000;
    private static final int CAP_EXTENDED_SECURITY = 0x80000000;
    /** The capabilities this client announces in SESSION_SETUP_ANDX. */
    static final int CLIENT_CAPABILITIES = CAP_UNICODE | CAP_LARGE_FILES | CAP_NT_SMBS | CAP_STATUS32
            | CAP_NT_FIND | CAP_LARGE_READX | CAP_LARGE_WRITEX | CAP_EXTENDED_SECURITY;
    private static final int SIGNING_REQUIRED = 0x8;

    /** The largest message this client takes in one piece, its MaxBufferSize in SESSION_SETUP_ANDX. */
    static final int CLIENT_BUFFER = 0xFFFF;
    /** READ_ANDX and WRITE_ANDX payload under CAP_LARGE_READX / CAP_LARGE_WRITEX; fits the 16-bit ByteCount. */
    private static final int LARGE_IO = 60 << 10;
    /** What a READ_ANDX response or WRITE_ANDX request holds besides the data. */
    private static final int IO_OVERHEAD = 64;

    private final String host;
    private final SmbConfig config;
    private final SmbTransport transport;
    private final int pid = (int) ProcessHandle.current().pid() & 0xFFFF;
    private final Map<Integer, CompletableFuture<byte[]>> pending = new ConcurrentHashMap<>();
    private int nextMid = 1;

    private volatile SmbException broken;
    /** Null while signing is off. */
    private byte[] signingKey;
    private long sequence;

    private byte[] serverGuid;
    private int securityMode;
    private int capabilities;
    private long maxBufferSize;
    private int sessionKey;
    private byte[] securityBlob;

    Smb1Connection(String host, SmbConfig config, SmbTransport transport) {
        this.host = host;
        this.config = config;
        this.transport = transport;
    }

    /** Connects to {@code host} and negotiates NT LM 0.12. */
    static Smb1Connection open(String host, SmbConfig config) throws IOException {
        return new Smb1Connection(host, config, new Transport(host, config.port(), config)).start();
    }

    /** Connects the transport and negotiates. */
    Smb1Connection start() throws IOException {
        try {
            transport.connect(this);
            negotiate();
        } catch (IOException | RuntimeException e) {
            close();
            throw e;
        }
        return this;
    }

    /** SMB_COM_NEGOTIATE offering NT LM 0.12 alone (MS-SMB 2.2.4.5). */
    private void negotiate() throws IOException {
        Smb1Builder b = request(NEGOTIATE, 0, 0);
        b.beginBytes().bytes(new byte[] {0x02}).asciiZ("NT LM 0.12");
        Smb1Reply r = expect(call(b));
        if (r.wordCount != 17 || r.word(0) != 0) {
            throw new SmbProtocolException(host + " does not speak NT LM 0.12");
        }
        int at = r.wordsOffset;
        securityMode = r.readUByte(at + 2);
        maxBufferSize = r.readUInt(at + 7);
        sessionKey = (int) r.readUInt(at + 15);
        capabilities = (int) r.readUInt(at + 19);
        if ((capabilities & CAP_EXTENDED_SECURITY) == 0) {
            throw new SmbProtocolException(host + " offers no extended security");
        }
        serverGuid = r.slice(r.bytesOffset, 16);
        securityBlob = r.slice(r.bytesOffset + 16, r.byteCount - 16);
    }

    @Override
    public SmbSession authenticate(SmbCredentials credentials) throws IOException {
        return Smb1Session.setup(this, credentials);
    }

    SmbConfig config() {
        return config;
    }

    /** The SPNEGO hint from the NEGOTIATE response; may be empty. */
    byte[] securityBlob() {
        return securityBlob;
    }

    /** The SessionKey of the NEGOTIATE response, echoed in SESSION_SETUP_ANDX. */
    int sessionKey() {
        return sessionKey;
    }

    boolean passThroughLevels() {
        return (capabilities & CAP_INFOLEVEL_PASSTHRU) != 0;
    }

    /** A request of {@code command}, its parameter words to be written next. */
    Smb1Builder request(int command, int tid, int uid) {
        int mid;
        synchronized (this) {
            mid = nextMid;
            nextMid = mid == 0xFFFE ? 1 : mid + 1;
        }
        return new Smb1Builder(command, FLAGS, FLAGS2, tid, pid, uid, mid);
    }

    /**
     * Sends the request and waits for its response, which may carry an error status: see
     * {@link #expect}. With signing on, the request is signed and the response verified.
     */
    synchronized Smb1Reply call(Smb1Builder request) throws IOException {
        if (broken != null) {
            throw broken;
        }
        byte[] pdu = request.finish();
        int command = pdu[4] & 0xFF;
        int mid = (pdu[30] & 0xFF) | (pdu[31] & 0xFF) << 8;
        long seq = sequence;
        if (signingKey != null) {
            Smb1Signing.sign(pdu, pdu.length, signingKey, seq);
            sequence += 2;
        }
        CompletableFuture<byte[]> response = new CompletableFuture<>();
        pending.put(mid, response);
        byte[] raw;
        try {
            transport.send(pdu);
            int timeoutMs = config.requestTimeoutMs();
            raw = timeoutMs > 0 ? response.get(timeoutMs, TimeUnit.MILLISECONDS) : response.get();
        } catch (TimeoutException e) {
            throw new SmbException(String.format("no response to SMB1 command 0x%02X from %s within %d ms",
                    command, host, config.requestTimeoutMs()));
        } catch (ExecutionException e) {
            throw (SmbException) e.getCause();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new SmbException("interrupted while waiting for a response", e);
        } finally {
            pending.remove(mid);
        }
        Smb1Reply r = Smb1Reply.parse(raw);
        if (signingKey != null && !Smb1Signing.verify(raw, raw.length, signingKey, seq + 1)) {
            throw new SmbProtocolException(String.format(
                    "the signature of the response to SMB1 command 0x%02X does not match", command));
        }
        return r;
    }

    /**
     * Turns signing on with {@code key} once SESSION_SETUP_ANDX has succeeded; the server signed
     * its final response {@code last} as sequence number 1 (MS-CIFS 3.2.5.3).
     */
    synchronized void startSigning(byte[] key, Smb1Reply last) throws SmbProtocolException {
        if (!Smb1Signing.verify(last.raw, last.raw.length, key, 1)) {
            throw new SmbProtocolException("the signature of the SESSION_SETUP_ANDX response does not match");
        }
        signingKey = key;
        sequence = 2;
    }

    /**
     * {@code r}, when its status is SUCCESS or one of {@code alsoFine}.
     *
     * @throws SmbException carrying the status otherwise
     */
    static Smb1Reply expect(Smb1Reply r, int... alsoFine) throws SmbException {
        if (r.status == NtStatus.SUCCESS) {
            return r;
        }
        for (int s : alsoFine) {
            if (r.status == s) {
                return r;
            }
        }
        throw new SmbException(String.format("SMB1 command 0x%02X failed: %s", r.command, NtStatus.name(r.status)),
                r.status);
    }

    @Override
    public void onPacket(byte[] pdu) {
        if (pdu.length < 32) {
            return;
        }
        CompletableFuture<byte[]> response = pending.get((pdu[30] & 0xFF) | (pdu[31] & 0xFF) << 8);
        if (response != null) {
            response.complete(pdu);
        }
    }

    @Override
    public void onDisconnect(Throwable causeOrNull) {
        broken = causeOrNull == null
                ? new SmbException("the connection to " + host + " is closed")
                : new SmbException("the connection to " + host + " broke: " + causeOrNull, causeOrNull);
        pending.values().forEach(p -> p.completeExceptionally(broken));
    }

    @Override
    public String host() {
        return host;
    }

    @Override
    public int port() {
        return transport.port();
    }

    @Override
    public Smb2Dialect dialect() {
        return Smb2Dialect.SMB_1;
    }

    @Override
    public byte[] serverGuid() {
        return serverGuid.clone();
    }

    @Override
    public boolean serverSigningRequired() {
        return (securityMode & SIGNING_REQUIRED) != 0;
    }

    @Override
    public boolean serverSupportsDfs() {
        return (capabilities & CAP_DFS) != 0;
    }

    @Override
    public boolean serverSupportsEncryption() {
        return false;
    }

    @Override
    public long maxReadSize() {
        return (capabilities & CAP_LARGE_READX) != 0 ? LARGE_IO : maxBufferSize - IO_OVERHEAD;
    }

    @Override
    public long maxWriteSize() {
        return (capabilities & CAP_LARGE_WRITEX) != 0 ? LARGE_IO : maxBufferSize - IO_OVERHEAD;
    }

    @Override
    public long maxTransactSize() {
        return maxBufferSize;
    }

    @Override
    public void close() {
        transport.close();
    }
}
