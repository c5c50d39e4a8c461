/*
 * Opens a transport through an Smb2Channel, sends one NEGOTIATE offering the chosen dialects, and
 * keeps what the server answered: dialect, security mode, capabilities, size limits, GUID and
 * security blob, plus the cipher and preauthentication hash for 3.1.1. The channel learns from it
 * whether requests pay multiple credits. The accessors, cipher(), authenticate and
 * validateNegotiate all read these fields, so they are meaningful only after open has returned.
 * validateNegotiate must replay exactly the capabilities, GUID and dialect list that negotiate
 * sent.
 */
package net.garnolia.client;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.garnolia.client.crypto.AeadCipher;
import net.garnolia.client.crypto.AesCcm;
import net.garnolia.client.crypto.AesGcm;
import net.garnolia.client.crypto.ApprovedMode;
import net.garnolia.client.crypto.Crypto;
import net.garnolia.client.smb2.Smb2DecodeException;
import net.garnolia.client.smb2.Smb2Dialect;
import net.garnolia.client.transport.Transport;
import net.garnolia.client.util.Buf;

/**
 * An SMB 2/3 connection: the transport, the message layer and what NEGOTIATE settled
 * (MS-SMB2 2.2.3, 2.2.4, 3.2.4.2.2.2), which 3.0 and 3.0.2 confirm after each tree connect
 * (MS-SMB2 3.2.5.14.12).
 */
final class Smb2Connection extends SmbConnection {

    /** The dialects this client speaks, lowest first. */
    private static final Smb2Dialect[] DIALECTS = {Smb2Dialect.SMB_2_0_2, Smb2Dialect.SMB_2_1,
            Smb2Dialect.SMB_3_0, Smb2Dialect.SMB_3_0_2, Smb2Dialect.SMB_3_1_1};

    static final int SIGNING_ENABLED = 0x1;
    private static final int SIGNING_REQUIRED = 0x2;
    private static final int CAP_DFS = 0x1;
    private static final int CAP_LARGE_MTU = 0x4;
    private static final int CAP_ENCRYPTION = 0x40;
    /**
     * Negotiate context type ids, and the hash algorithm id that goes inside the preauthentication
     * context.
     */
    private static final int PREAUTH_INTEGRITY_CAPABILITIES = 1;
    private static final int ENCRYPTION_CAPABILITIES = 2;
    private static final int SHA_512 = 1;
    /** AES-128-GCM, AES-128-CCM, AES-256-GCM, AES-256-CCM, in the order this client prefers them. */
    private static final int[] CIPHERS = {2, 1, 4, 3};
    /** AES-128-CCM and AES-256-CCM: approved mode refuses AES-GCM with SMB's counter nonce. */
    private static final int[] APPROVED_CIPHERS = {1, 3};
    /**
     * The fixed cipher id that cipher() uses for 3.0 and 3.0.2, which carry no encryption context.
     */
    private static final int AES_128_CCM = 1;
    private static final int FSCTL_VALIDATE_NEGOTIATE_INFO = 0x00140204;

    private final String host;
    private final SmbConfig config;
    private final Transport transport;
    private final Smb2Channel channel;
    private final List<Smb2Dialect> offered;
    /**
     * Chosen at random once per connection and sent both in NEGOTIATE and in validateNegotiate,
     * which must match.
     */
    private final byte[] clientGuid = Crypto.random(16);
    private int clientCapabilities;

    private Smb2Dialect dialect;
    private byte[] serverGuid;
    private int securityMode;
    private int capabilities;
    private long maxTransactSize;
    private long maxReadSize;
    private long maxWriteSize;
    /**
     * Stays 0 unless a 3.1.1 response carries an ENCRYPTION_CAPABILITIES context;
     * serverSupportsEncryption reads 0 as no encryption.
     */
    private int cipher;
    private byte[] securityBlob;
    private byte[] preauthHash;

    private Smb2Connection(String host, SmbConfig config, List<Smb2Dialect> offered) {
        this.host = host;
        this.config = config;
        this.offered = offered;
        this.transport = new Transport(host, config.port(), config);
        this.channel = new Smb2Channel(transport, config.requestTimeoutMs());
    }

    /** Connects to {@code host} and negotiates a dialect no lower than the configured minimum. */
    static Smb2Connection open(String host, SmbConfig config) throws IOException {
        // Keeps the lowest-first order of DIALECTS, dropping dialects whose code is below the
        // configured minimum.
        List<Smb2Dialect> offered = new ArrayList<>();
        for (Smb2Dialect d : DIALECTS) {
            if (d.code() >= config.minDialect().code()) {
                offered.add(d);
            }
        }
        return open(host, config, offered);
    }

    /** Connects to {@code host} and negotiates one of {@code offered}, lowest first. */
    static Smb2Connection open(String host, SmbConfig config, List<Smb2Dialect> offered) throws IOException {
        Smb2Connection c = new Smb2Connection(host, config, offered);
        // Any failure, including a RuntimeException from decoding, closes the transport before it
        // propagates, so a half-open connection is never returned.
        try {
            c.channel.open();
            c.negotiate();
        } catch (IOException | RuntimeException e) {
            c.close();
            throw e;
        }
        return c;
    }

    private void negotiate() throws IOException {
        boolean encrypt = config.encryptionEnabled();
        int[] ciphers = ApprovedMode.on() ? APPROVED_CIPHERS : CIPHERS;
        clientCapabilities = CAP_DFS | CAP_LARGE_MTU | (encrypt ? CAP_ENCRYPTION : 0);
        Buf b = Smb2Channel.request(Smb2Channel.NEGOTIATE);
        // StructureSize 36, DialectCount, SecurityMode, Reserved, Capabilities and ClientGuid, in
        // wire order.
        b.writeShort(36);
        b.writeShort(offered.size());
        b.writeShort(SIGNING_ENABLED);
        b.writeShort(0);
        b.writeInt(clientCapabilities);
        b.writeBytes(clientGuid);
        // NegotiateContextOffset (4 bytes), NegotiateContextCount (2) and Reserved2 (2) stay zero
        // unless 3.1.1 is offered.
        int contextsAt = b.position();
        b.writeZero(8);
        for (Smb2Dialect d : offered) {
            b.writeShort(d.code());
        }
        if (offered.contains(Smb2Dialect.SMB_3_1_1)) {
            // Contexts start on an 8-byte boundary. Because the Buf also holds the header,
            // position() is already the offset from the header that the field expects.
            b.align(8);
            b.writeIntAt(contextsAt, b.position());
            b.writeShortAt(contextsAt + 4, encrypt ? 2 : 1);
            // DataLength 38 covers HashAlgorithmCount (2), SaltLength (2), one algorithm id (2)
            // and a 32-byte salt.
            b.writeShort(PREAUTH_INTEGRITY_CAPABILITIES).writeShort(38).writeInt(0);
            b.writeShort(1).writeShort(32).writeShort(SHA_512).writeBytes(Crypto.random(32));
            if (encrypt) {
                b.align(8);
                // DataLength is 2 for CipherCount plus 2 per cipher: 10 bytes for the four default
                // ciphers, 6 for the two approved ones.
                b.writeShort(ENCRYPTION_CAPABILITIES).writeShort(2 + 2 * ciphers.length).writeInt(0);
                b.writeShort(ciphers.length);
                for (int c : ciphers) {
                    b.writeShort(c);
                }
            }
        }
        byte[] req = b.toBytes();
        // NEGOTIATE goes with no session, tree or signing key. negotiated() has not run yet, so
        // the credit charge is 0 and the request takes one slot.
        Smb2Channel.Reply r = channel.call(req, 0, 0, null, 0).expect();

        // Body offsets: SecurityMode at 2, DialectRevision at 4, ServerGuid at 8. bytes() counts
        // from the header, hence the added HEADER_SIZE.
        securityMode = r.u16(2);
        dialect = Smb2Dialect.of(r.u16(4));
        serverGuid = r.bytes(Smb2Channel.HEADER_SIZE + 8, 16);
        capabilities = r.u32(24);
        maxTransactSize = Integer.toUnsignedLong(r.u32(28));
        maxReadSize = Integer.toUnsignedLong(r.u32(32));
        maxWriteSize = Integer.toUnsignedLong(r.u32(36));
        // SecurityBufferOffset is already relative to the header, so it goes to bytes() unchanged.
        securityBlob = r.bytes(r.u16(56), r.u16(58));
        if (dialect == Smb2Dialect.SMB_3_1_1) {
            // The hash chain starts from 64 zero bytes and folds in the exact request bytes, then
            // the whole response.
            preauthHash = Crypto.sha512(Crypto.sha512(new byte[64], req), r.pdu());
            int at = r.u32(60);
            // NegotiateContextCount is at body offset 6; NegotiateContextOffset at 60 counts from
            // the header.
            for (int i = r.u16(6); i > 0; i--) {
                Buf ctx = new Buf(r.bytes(at, 8));
                int length = ctx.readUShortAt(2);
                if (ctx.readUShortAt(0) == ENCRYPTION_CAPABILITIES) {
                    // Takes the first cipher id after the CipherCount field, the one the server
                    // picked.
                    cipher = new Buf(r.bytes(at + 8, length)).readUShortAt(2);
                }
                // Each context is 8 header bytes plus its data, padded to 8. A 38-byte preauth
                // context gives 46, rounded up to 48.
                at += (8 + length + 7) & ~7;
            }
        }
        // Multi-credit charging needs a dialect above 2.0.2 and the server's LARGE_MTU capability.
        channel.negotiated(dialect, dialect != Smb2Dialect.SMB_2_0_2 && (capabilities & CAP_LARGE_MTU) != 0);
    }

    /**
     * FSCTL_VALIDATE_NEGOTIATE_INFO on {@code tree} (MS-SMB2 3.2.5.14.12): over the signed or
     * encrypted session, the server repeats what it said in NEGOTIATE to what this client offered.
     * An answer that differs closes the connection.
     */
    void validateNegotiate(Smb2Tree tree) throws IOException {
        // Capabilities (4), ClientGuid (16), SecurityMode (2) and DialectCount (2) make 24 bytes,
        // plus 2 for each offered dialect.
        Buf in = new Buf(24 + 2 * offered.size());
        in.writeInt(clientCapabilities).writeBytes(clientGuid).writeShort(SIGNING_ENABLED).writeShort(offered.size());
        for (Smb2Dialect d : offered) {
            in.writeShort(d.code());
        }
        // A FileId of all 0xFF bytes, since the control is sent with no open file.
        byte[] noFile = new byte[16];
        Arrays.fill(noFile, (byte) 0xFF);
        Smb2Channel.Reply r = tree.ioctl(noFile, FSCTL_VALIDATE_NEGOTIATE_INFO, in.toBytes()).expect();
        // OutputOffset is at body offset 32 and counts from the header. The 24 bytes are
        // Capabilities, ServerGuid, SecurityMode and Dialect, compared field by field below.
        byte[] out = r.bytes(Integer.toUnsignedLong(r.u32(32)), 24);
        Buf o = new Buf(out);
        if (o.readIntAt(0) != capabilities || !Arrays.equals(out, 4, 20, serverGuid, 0, 16)
                || o.readUShortAt(20) != securityMode || o.readUShortAt(22) != dialect.code()) {
            close();
            throw new SmbProtocolException(host + " validates another negotiation than the one it answered");
        }
    }

    /**
     * The cipher of encrypted messages (MS-SMB2 3.1.4.3): the one negotiated for 3.1.1, AES-128-CCM
     * for 3.0 and 3.0.2; null when the connection does not encrypt.
     */
    AeadCipher cipher() {
        if (!serverSupportsEncryption()) {
            return null;
        }
        // Reaching default requires a 3.1.1 cipher id other than 1 to 4, because
        // serverSupportsEncryption already rejected 0.
        return switch (dialect == Smb2Dialect.SMB_3_1_1 ? cipher : AES_128_CCM) {
            case 1 -> new AesCcm(16);
            case 2 -> new AesGcm(16);
            case 3 -> new AesCcm(32);
            case 4 -> new AesGcm(32);
            default -> throw new Smb2DecodeException("the server chose the unknown cipher " + cipher);
        };
    }

    @Override
    public SmbSession authenticate(SmbCredentials credentials) throws IOException {
        return Smb2Session.setup(this, credentials);
    }

    SmbConfig config() {
        return config;
    }

    Smb2Channel channel() {
        return channel;
    }

    /** The SPNEGO hint from the NEGOTIATE response; may be empty. */
    byte[] securityBlob() {
        return securityBlob;
    }

    /** The SMB 3.1.1 preauthentication hash after NEGOTIATE; null for other dialects. */
    byte[] preauthHash() {
        return preauthHash;
    }

    /** The largest READ or WRITE payload to send: the smaller of both ends' limits. */
    int chunkSize(long serverMax, int configMax) {
        // Example: a server limit of 8 MiB and a configured 1 MiB give 1 MiB. On 2.0.2 the result
        // is capped at 65536 whatever both limits are.
        long max = Math.min(serverMax, configMax);
        return (int) (dialect == Smb2Dialect.SMB_2_0_2 ? Math.min(max, 65536) : max);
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
        return dialect;
    }

    @Override
    public byte[] serverGuid() {
        // Returns a copy so callers cannot alter the stored GUID.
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
        // On 3.1.1 only a negotiated cipher counts. Dialects 3.0 and 3.0.2 rely on the capability
        // bit, and 2.x never encrypts.
        return dialect == Smb2Dialect.SMB_3_1_1 ? cipher != 0
                : dialect.isSmb3() && (capabilities & CAP_ENCRYPTION) != 0;
    }

    @Override
    public long maxReadSize() {
        return maxReadSize;
    }

    @Override
    public long maxWriteSize() {
        return maxWriteSize;
    }

    @Override
    public long maxTransactSize() {
        return maxTransactSize;
    }

    @Override
    public void close() {
        channel.close();
    }
}
