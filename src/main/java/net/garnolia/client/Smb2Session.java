/*
 * setup() builds an SMB2 session by running SESSION_SETUP rounds through an Authenticator until
 * the server stops answering MORE_PROCESSING_REQUIRED. When the session is neither anonymous,
 * guest nor null, it then derives a signing key and the sealing keys. The session id and those
 * keys go into every later request through call(), which Smb2Tree uses, so trees opened by
 * openShare and shareEnum are signed and encrypted as this session is. When the connection
 * supplies a preauthentication hash, each setup request and each intermediate response is chained
 * into it, and the result is the key-derivation context for 3.1.1. logoff sends LOGOFF once, and
 * the nested Pipe carries srvsvc calls on an IPC$ tree that it disconnects on close.
 */
package net.garnolia.client;

import java.io.IOException;

import net.garnolia.client.auth.Authenticator;
import net.garnolia.client.crypto.AeadCipher;
import net.garnolia.client.crypto.Crypto;
import net.garnolia.client.crypto.Kdf;
import net.garnolia.client.smb2.NtCreate;
import net.garnolia.client.smb2.NtStatus;
import net.garnolia.client.smb2.Smb2Dialect;
import net.garnolia.client.util.Buf;

/**
 * An SMB2 session: SESSION_SETUP carrying SPNEGO tokens until the server accepts them
 * (MS-SMB2 3.2.4.2.3, 3.2.5.3), then the signing and encryption keys (MS-SMB2 3.2.5.3.1), LOGOFF
 * on close.
 */
final class Smb2Session extends SmbSession {

    /**
     * Bits of the SessionFlags field of the final SESSION_SETUP response.
     */
    private static final int IS_GUEST = 0x1;
    private static final int IS_NULL = 0x2;
    private static final int ENCRYPT_DATA = 0x4;
    private static final int FSCTL_PIPE_TRANSCEIVE = 0x0011C017;

    private final Smb2Connection connection;
    /**
     * The id is 0 for the first round, and each response's session id is stored and sent with the
     * next round.
     */
    private long id;
    private int sessionFlags;
    /** Null when the session is not signed. */
    private byte[] signingKey;
    /** Null when the session cannot encrypt. */
    private Smb2Channel.Sealing sealing;
    private boolean loggedOff;

    private Smb2Session(Smb2Connection connection) {
        this.connection = connection;
    }

    static Smb2Session setup(Smb2Connection connection, SmbCredentials credentials) throws IOException {
        SmbConfig config = connection.config();
        String host = connection.host();
        Smb2Session s = new Smb2Session(connection);
        // try-with-resources closes the authenticator whether or not authentication succeeds.
        try (Authenticator auth = authenticator(config, credentials, host)) {
            s.authenticate(auth, credentials.isAnonymous());
        }
        return s;
    }

    /**
     * The SESSION_SETUP exchange; an anonymous or guest session has no key, so it is never signed
     * or encrypted.
     */
    private void authenticate(Authenticator auth, boolean anonymous) throws IOException {
        Smb2Channel channel = connection.channel();
        byte[] hash = connection.preauthHash();
        byte[] token = auth.nextToken(connection.securityBlob());
        Smb2Channel.Reply r;
        while (true) {
            // A null token is sent as an empty security buffer, so each round still carries a
            // request.
            byte[] blob = token == null ? new byte[0] : token;
            Buf b = Smb2Channel.request(Smb2Channel.SESSION_SETUP);
            b.writeShort(25).writeByte(0).writeByte(Smb2Connection.SIGNING_ENABLED).writeInt(0).writeInt(0);
            // The security buffer follows the 24-byte fixed part of the body, hence its offset of
            // HEADER_SIZE + 24.
            b.writeShort(Smb2Channel.HEADER_SIZE + 24).writeShort(blob.length).writeLong(0).writeBytes(blob);
            byte[] req = b.toBytes();
            // No signing key is passed because none exists until authentication ends.
            r = channel.call(req, id, 0, null, blob.length);
            if (hash != null) {
                hash = Crypto.sha512(hash, req);
            }
            id = r.sessionId();
            if (r.status() != NtStatus.MORE_PROCESSING_REQUIRED) {
                break;
            }
            if (hash != null) {
                hash = Crypto.sha512(hash, r.pdu());
            }
            // The server's token sits at the 16-bit offset at byte 4, with its 16-bit length at
            // byte 6.
            token = auth.nextToken(r.bytes(r.u16(4), r.u16(6)));
        }
        r.expect();
        sessionFlags = r.u16(2);
        byte[] last = r.bytes(r.u16(4), r.u16(6));
        // A token in the final response is still handed to the authenticator, and its return value
        // is ignored.
        if (last.length > 0) {
            auth.nextToken(last);
        }
        // Keys are derived only for an authenticated session that the server flagged neither guest
        // nor null.
        boolean keyed = !anonymous && (sessionFlags & (IS_GUEST | IS_NULL)) == 0;
        // With signing required, the key is derived and then checks the final response before the
        // session is used.
        if (connection.serverSigningRequired() && keyed) {
            signingKey = signingKey(connection.dialect(), auth.sessionKey(), hash);
            channel.verify(r, signingKey);
        }
        AeadCipher cipher = connection.cipher();
        if (cipher != null && keyed) {
            // The sealing keys are registered with the channel under this session id.
            sealing = sealing(connection.dialect(), cipher, auth.sessionKey(), auth.fullSessionKey(), hash);
            channel.sealing(id, sealing);
        }
    }

    /** MS-SMB2 3.2.5.3.1: the session key itself for SMB 2, else derived from it. */
    static byte[] signingKey(Smb2Dialect dialect, byte[] sessionKey, byte[] preauthHash) {
        // 3.1.1 uses the preauthentication hash as the KDF context, the other SMB 3 dialects use
        // fixed labels, and SMB 2 signs with the session key itself.
        if (dialect == Smb2Dialect.SMB_3_1_1) {
            return Kdf.derive(sessionKey, Kdf.label("SMBSigningKey"), preauthHash, 16);
        }
        if (dialect.isSmb3()) {
            return Kdf.derive(sessionKey, Kdf.label("SMB2AESCMAC"), Kdf.label("SmbSign"), 16);
        }
        return sessionKey;
    }

    /**
     * MS-SMB2 3.2.5.3.1: the keys that encrypt requests and decrypt responses, derived from the
     * session key, or for the AES-256 ciphers of 3.1.1 from the full session key.
     */
    static Smb2Channel.Sealing sealing(Smb2Dialect dialect, AeadCipher cipher, byte[] sessionKey,
            byte[] fullSessionKey, byte[] preauthHash) {
        if (dialect == Smb2Dialect.SMB_3_1_1) {
            // A 32-byte cipher key is derived from the full session key, any other length from the
            // session key.
            byte[] key = cipher.keyLength() == 32 ? fullSessionKey : sessionKey;
            return new Smb2Channel.Sealing(cipher,
                    Kdf.derive(key, Kdf.label("SMBC2SCipherKey"), preauthHash, cipher.keyLength()),
                    Kdf.derive(key, Kdf.label("SMBS2CCipherKey"), preauthHash, cipher.keyLength()));
        }
        // Dialects before 3.1.1 always get 16-byte keys with fixed labels.
        return new Smb2Channel.Sealing(cipher,
                Kdf.derive(sessionKey, Kdf.label("SMB2AESCCM"), Kdf.label("ServerIn "), 16),
                Kdf.derive(sessionKey, Kdf.label("SMB2AESCCM"), Kdf.label("ServerOut"), 16));
    }

    /**
     * Sends a request of this session, encrypted when the session or the tree it goes to asks
     * for encryption (MS-SMB2 3.2.4.1.8); see {@link Smb2Channel#call}.
     */
    Smb2Channel.Reply call(Buf req, int treeId, boolean treeEncrypted, int payload) throws IOException {
        return connection.channel().call(req.toBytes(), id, treeId, signingKey, sealing(treeEncrypted), payload);
    }

    /** Whether requests to a tree go signed or encrypted, so that their responses are authenticated. */
    boolean secures(boolean treeEncrypted) {
        return signingKey != null || sealing(treeEncrypted) != null;
    }

    private Smb2Channel.Sealing sealing(boolean treeEncrypted) {
        // Either the session's or the tree's encrypt flag selects the sealing, which stays null
        // when no cipher or key exists.
        return isEncrypted() || treeEncrypted ? sealing : null;
    }

    @Override
    public Smb2Connection connection() {
        return connection;
    }

    @Override
    public boolean isGuest() {
        return (sessionFlags & IS_GUEST) != 0;
    }

    @Override
    public boolean isEncrypted() {
        return (sessionFlags & ENCRYPT_DATA) != 0;
    }

    @Override
    public SmbDiskShare openShare(String share) throws IOException {
        return new Smb2DiskShare(Smb2Tree.connect(this, share), share);
    }

    @Override
    public ShareEnum shareEnum() throws IOException {
        // On failure the IPC$ tree is disconnected before rethrowing; on success the Pipe owns the
        // tree and disconnects it in close.
        Smb2Tree ipc = Smb2Tree.connect(this, "IPC$");
        try {
            byte[] pipe = ipc.create("srvsvc", NtCreate.PIPE_ACCESS, NtCreate.SHARE_READ | NtCreate.SHARE_WRITE,
                    NtCreate.FILE_OPEN, 0);
            return new ShareEnum(new Pipe(ipc, pipe), connection.host());
        } catch (IOException | RuntimeException e) {
            ipc.disconnect();
            throw e;
        }
    }

    @Override
    void logoff() throws IOException {
        // The flag is set before sending, so a later call returns at once even when this LOGOFF
        // fails.
        if (loggedOff) {
            return;
        }
        loggedOff = true;
        Buf b = Smb2Channel.request(Smb2Channel.LOGOFF);
        b.writeShort(4).writeShort(0);
        call(b, 0, false, 0).expect();
    }

    /** The srvsvc named pipe on IPC$, for {@link ShareEnum}. */
    private static final class Pipe implements ShareEnum.Pipe {
        private final Smb2Tree ipc;
        private final byte[] fileId;

        Pipe(Smb2Tree ipc, byte[] fileId) {
            this.ipc = ipc;
            this.fileId = fileId;
        }

        @Override
        public byte[] transact(byte[] request) throws IOException {
            // BUFFER_OVERFLOW, the status for a reply larger than the output buffer, is passed to
            // expect, and the output's offset and length are read from bytes 32 and 36.
            Smb2Channel.Reply r = ipc.ioctl(fileId, FSCTL_PIPE_TRANSCEIVE, request).expect(NtStatus.BUFFER_OVERFLOW);
            return r.bytes(Integer.toUnsignedLong(r.u32(32)), Integer.toUnsignedLong(r.u32(36)));
        }

        @Override
        public byte[] read() throws IOException {
            Smb2Channel.Reply r = ipc.read(fileId, 0, ipc.transactSize()).expect(NtStatus.BUFFER_OVERFLOW);
            // As in a READ response, the data offset is the single byte at 2.
            return r.bytes(r.u8(2), Integer.toUnsignedLong(r.u32(4)));
        }

        @Override
        public void close() throws IOException {
            // The finally disconnects the IPC$ tree even when closing the pipe handle fails.
            try {
                ipc.close(fileId);
            } finally {
                ipc.disconnect();
            }
        }
    }
}
