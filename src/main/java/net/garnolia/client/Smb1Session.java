/*
 * Sets up an SMB1 user session by passing authenticator tokens through repeated SESSION_SETUP_ANDX
 * requests until the status is no longer MORE_PROCESSING_REQUIRED. It then records the Action word
 * and, when the server requires signing and the session is neither anonymous nor guest, turns on
 * signing on the shared connection. Each request built here carries the UID the server assigned.
 * Trees for shares and for the srvsvc pipe open through Smb1Tree.connect, and logoff sends
 * LOGOFF_ANDX at most once.
 */
package net.garnolia.client;

import java.io.IOException;

import net.garnolia.client.auth.Authenticator;
import net.garnolia.client.smb1.Smb1Builder;
import net.garnolia.client.smb1.Smb1Reply;
import net.garnolia.client.smb2.NtCreate;
import net.garnolia.client.smb2.NtStatus;

/**
 * An SMB1 session: SESSION_SETUP_ANDX with extended security, carrying SPNEGO tokens until the
 * server accepts them (MS-SMB 2.2.4.6, 3.2.4.2.4), then signing when the server requires it;
 * LOGOFF_ANDX on close.
 */
final class Smb1Session extends SmbSession {

    /** Action bit SMB_SETUP_GUEST. */
    private static final int GUEST = 0x1;

    private final Smb1Connection connection;
    /**
     * Zero until the first setup reply arrives; every request built afterwards is stamped with it.
     */
    private int uid;
    private int action;
    private boolean loggedOff;

    Smb1Session(Smb1Connection connection) {
        this.connection = connection;
    }

    static Smb1Session setup(Smb1Connection connection, SmbCredentials credentials) throws IOException {
        SmbConfig config = connection.config();
        String host = connection.host();
        Smb1Session s = new Smb1Session(connection);
        // try-with-resources closes the authenticator whether or not the exchange succeeds; on
        // failure no session is returned.
        try (Authenticator auth = authenticator(config, credentials, host)) {
            s.authenticate(auth, credentials.isAnonymous());
        }
        return s;
    }

    private void authenticate(Authenticator auth, boolean anonymous) throws IOException {
        // The first token answers the NEGOTIATE hint, which may be empty.
        byte[] token = auth.nextToken(connection.securityBlob());
        Smb1Reply r;
        while (true) {
            byte[] blob = token == null ? new byte[0] : token;
            Smb1Builder b = request(Smb1Connection.SESSION_SETUP_ANDX);
            // The parameter words, in order: AndXCommand 0xFF (none), reserved, AndXOffset,
            // MaxBufferSize, MaxMpxCount 1, VcNumber 0, the negotiated SessionKey, the blob
            // length, a reserved dword and the client capabilities.
            b.buf().writeByte(0xFF).writeByte(0).writeShort(0).writeShort(Smb1Connection.CLIENT_BUFFER)
                    .writeShort(1).writeShort(0).writeInt(connection.sessionKey()).writeShort(blob.length)
                    .writeInt(0).writeInt(Smb1Connection.CLIENT_CAPABILITIES);
            // The security blob, then NativeOS and NativeLanMan, both empty.
            b.beginBytes().bytes(blob).unicodeZ("").unicodeZ("");
            r = connection.call(b);
            // Taken from each reply, so later rounds carry the UID that the server assigned in the
            // first.
            uid = r.uid;
            if (r.status != NtStatus.MORE_PROCESSING_REQUIRED) {
                break;
            }
            // Word 3 of the response is the length of the server's security blob, which starts the
            // byte section.
            token = auth.nextToken(r.slice(r.bytesOffset, r.word(3)));
        }
        // Any final status other than SUCCESS throws here, before the Action word or the signing
        // key is used.
        Smb1Connection.expect(r);
        action = r.word(2);
        byte[] last = r.slice(r.bytesOffset, r.word(3));
        if (last.length > 0) {
            // The server's last token reaches the authenticator before fullSessionKey is asked
            // for.
            auth.nextToken(last);
        }
        if (connection.serverSigningRequired() && !anonymous && !isGuest()) {
            // startSigning checks this final reply's signature as sequence 1 before the key takes
            // effect.
            connection.startSigning(auth.fullSessionKey(), r);
        }
    }

    /** A request of this session outside any tree. */
    Smb1Builder request(int command) {
        return connection.request(command, 0, uid);
    }

    /** A request of this session on tree {@code tid}. */
    Smb1Builder request(int command, int tid) {
        return connection.request(command, tid, uid);
    }

    @Override
    public Smb1Connection connection() {
        return connection;
    }

    @Override
    public boolean isGuest() {
        return (action & GUEST) != 0;
    }

    @Override
    public boolean isEncrypted() {
        return false;
    }

    @Override
    public SmbDiskShare openShare(String share) throws IOException {
        return new Smb1DiskShare(Smb1Tree.connect(this, share), share);
    }

    @Override
    public ShareEnum shareEnum() throws IOException {
        Smb1Tree ipc = Smb1Tree.connect(this, "IPC$");
        // If opening the pipe fails, the IPC$ tree is disconnected here; on success the Pipe owns
        // both the tree and the fid.
        try {
            int fid = ipc.create("srvsvc", NtCreate.PIPE_ACCESS, NtCreate.SHARE_READ | NtCreate.SHARE_WRITE,
                    NtCreate.FILE_OPEN, 0);
            return new ShareEnum(new Pipe(ipc, fid), connection.host());
        } catch (IOException | RuntimeException e) {
            ipc.disconnect();
            throw e;
        }
    }

    @Override
    void logoff() throws IOException {
        if (loggedOff) {
            return;
        }
        // Set before the call, so a failed LOGOFF_ANDX is not sent again.
        loggedOff = true;
        Smb1Builder b = request(Smb1Connection.LOGOFF_ANDX);
        b.buf().writeByte(0xFF).writeByte(0).writeShort(0);
        Smb1Connection.expect(connection.call(b));
    }

    /** The srvsvc named pipe on IPC$, for {@link ShareEnum}: TransactNmPipe and READ_ANDX. */
    private static final class Pipe implements ShareEnum.Pipe {
        private final Smb1Tree ipc;
        private final int fid;

        Pipe(Smb1Tree ipc, int fid) {
            this.ipc = ipc;
            this.fid = fid;
        }

        @Override
        public byte[] transact(byte[] request) throws IOException {
            return ipc.transactNmPipe(fid, request);
        }

        @Override
        public byte[] read() throws IOException {
            // Reads at most transactSize bytes. BUFFER_OVERFLOW is accepted, so a partial message
            // comes back as data instead of throwing.
            return ipc.read(fid, 0, ipc.transactSize(), NtStatus.BUFFER_OVERFLOW);
        }

        @Override
        public void close() throws IOException {
            // The finally disconnects IPC$ even when closing the fid fails.
            try {
                ipc.close(fid);
            } finally {
                ipc.disconnect();
            }
        }
    }
}
