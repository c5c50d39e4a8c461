package net.garnolia.client;

import java.io.IOException;

import net.garnolia.client.smb1.Smb1Builder;
import net.garnolia.client.smb1.Smb1Reply;
import net.garnolia.client.smb2.NtCreate;
import net.garnolia.client.smb2.NtStatus;

/**
 * One SMB1 tree connection and the requests made on it (MS-CIFS 2.2.4, MS-SMB 2.2.4). Paths are
 * relative to the share, with backslashes and no leading one; FIDs are the 16-bit handles
 * NT_CREATE_ANDX returns.
 */
final class Smb1Tree {

    /** OptionalSupport SMB_SHARE_IS_IN_DFS. */
    private static final int SHARE_IS_IN_DFS = 0x2;
    /** TRANS_TRANSACT_NMPIPE (MS-CIFS 2.2.5.6). */
    private static final int TRANSACT_NMPIPE = 0x0026;
    /** The response parameters a transaction may bring back. */
    private static final int MAX_PARAMETERS = 64;
    /** Room a transaction response needs besides its data. */
    private static final int TRANSACTION_OVERHEAD = 256;

    private final Smb1Session session;
    private final int tid;
    private final int optionalSupport;
    private boolean disconnected;

    private Smb1Tree(Smb1Session session, int tid, int optionalSupport) {
        this.session = session;
        this.tid = tid;
        this.optionalSupport = optionalSupport;
    }

    /** TREE_CONNECT_ANDX to {@code \\host\share}, any service type. */
    static Smb1Tree connect(Smb1Session session, String share) throws IOException {
        Smb1Builder b = session.request(Smb1Connection.TREE_CONNECT_ANDX);
        // AndX, Flags, PasswordLength: user-level security sends a one-byte empty password.
        b.buf().writeByte(0xFF).writeByte(0).writeShort(0).writeShort(0).writeShort(1);
        b.beginBytes().bytes(new byte[1]).unicodeZ("\\\\" + session.connection().host() + "\\" + share).asciiZ("?????");
        Smb1Reply r = Smb1Connection.expect(session.connection().call(b));
        return new Smb1Tree(session, r.tid, r.wordCount >= 3 ? r.word(2) : 0);
    }

    Smb1Session session() {
        return session;
    }

    boolean isDfs() {
        return (optionalSupport & SHARE_IS_IN_DFS) != 0;
    }

    /** The data length to ask of transactions. */
    int transactSize() {
        return Math.min(Smb1Connection.CLIENT_BUFFER - TRANSACTION_OVERHEAD,
                session.connection().config().transactBufferSize());
    }

    /** A request of {@code command} on this tree. */
    Smb1Builder request(int command) {
        return session.request(command, tid);
    }

    /** Sends the request and checks the response's status against SUCCESS and {@code alsoFine}. */
    Smb1Reply call(Smb1Builder request, int... alsoFine) throws IOException {
        return Smb1Connection.expect(session.connection().call(request), alsoFine);
    }

    /** NT_CREATE_ANDX with no oplock; returns the FID. */
    int create(String path, int access, int shareAccess, int disposition, int options) throws IOException {
        String name = "\\" + path;
        Smb1Builder b = request(Smb1Connection.NT_CREATE_ANDX);
        b.buf().writeByte(0xFF).writeByte(0).writeShort(0).writeByte(0).writeShort(2 * name.length())
                .writeInt(0).writeInt(0).writeInt(access).writeLong(0).writeInt(0).writeInt(shareAccess)
                .writeInt(disposition).writeInt(options).writeInt(NtCreate.IMPERSONATION).writeByte(0);
        b.beginBytes().unicodeZ(name);
        Smb1Reply r = call(b);
        // AndX (4), OplockLevel (1), then the FID.
        return r.readUShort(r.wordsOffset + 5);
    }

    /** SMB_COM_CLOSE, leaving the last write time as the server keeps it. */
    void close(int fid) throws IOException {
        Smb1Builder b = request(Smb1Connection.CLOSE);
        b.buf().writeShort(fid).writeInt(0);
        call(b);
    }

    /** READ_ANDX of up to {@code length} bytes at {@code offset}; returns the data. */
    byte[] read(int fid, long offset, int length, int... alsoFine) throws IOException {
        Smb1Builder b = request(Smb1Connection.READ_ANDX);
        // AndX, FID, Offset, MaxCount, MinCount, MaxCountHigh, Remaining, OffsetHigh.
        b.buf().writeByte(0xFF).writeByte(0).writeShort(0).writeShort(fid).writeInt((int) offset)
                .writeShort(length & 0xFFFF).writeShort(0).writeInt(length >>> 16).writeShort(0)
                .writeInt((int) (offset >>> 32));
        Smb1Reply r = call(b, alsoFine);
        // An error response carries no words; else DataLength (word 5) with DataLengthHigh (word 7),
        // at DataOffset (word 6).
        return r.wordCount < 12 ? new byte[0] : r.slice(r.word(6), r.word(5) | r.word(7) << 16);
    }

    /** WRITE_ANDX of {@code len} bytes of {@code data} at {@code offset}; returns the count written. */
    int write(int fid, long offset, byte[] data, int off, int len) throws IOException {
        Smb1Builder b = request(Smb1Connection.WRITE_ANDX);
        b.buf().writeByte(0xFF).writeByte(0).writeShort(0).writeShort(fid).writeInt((int) offset).writeInt(0)
                .writeShort(0).writeShort(0).writeShort(len >>> 16).writeShort(len & 0xFFFF);
        int dataOffsetAt = b.position();
        b.buf().writeShort(0).writeInt((int) (offset >>> 32));
        b.beginBytes().alignUnicode();
        b.patchShort(dataOffsetAt, b.position()).bytes(data, off, len);
        Smb1Reply r = call(b);
        // Count (word 2) with CountHigh (word 4).
        return r.word(2) | r.word(4) << 16;
    }

    /** A TRANSACTION2 subcommand; the status is SUCCESS or one of {@code alsoFine}. */
    Transaction trans2(int subcommand, byte[] parameters, int... alsoFine) throws IOException {
        return transaction(Smb1Connection.TRANSACTION2, new int[] {subcommand}, "", parameters, new byte[0],
                alsoFine);
    }

    /** TransactNmPipe: writes {@code request} to the pipe and returns what one read of it gives. */
    byte[] transactNmPipe(int fid, byte[] request) throws IOException {
        return transaction(Smb1Connection.TRANSACTION, new int[] {TRANSACT_NMPIPE, fid}, "\\PIPE\\", new byte[0],
                request, NtStatus.BUFFER_OVERFLOW).data();
    }

    /**
     * A TRANSACTION or TRANSACTION2 request sent in one piece, whose response fits one message
     * (MS-CIFS 2.2.4.33.1, 2.2.4.46.1).
     */
    private Transaction transaction(int command, int[] setup, String name, byte[] parameters, byte[] data,
            int... alsoFine) throws IOException {
        Smb1Builder b = request(command);
        b.buf().writeShort(parameters.length).writeShort(data.length).writeShort(MAX_PARAMETERS)
                .writeShort(transactSize()).writeByte(0).writeByte(0).writeShort(0).writeInt(0).writeShort(0)
                .writeShort(parameters.length);
        int parameterOffsetAt = b.position();
        b.buf().writeShort(0).writeShort(data.length);
        int dataOffsetAt = b.position();
        b.buf().writeShort(0).writeByte(setup.length).writeByte(0);
        for (int s : setup) {
            b.buf().writeShort(s);
        }
        b.beginBytes().unicodeZ(name).align(4);
        b.patchShort(parameterOffsetAt, b.position()).bytes(parameters).align(4);
        b.patchShort(dataOffsetAt, b.position()).bytes(data);
        Smb1Reply r = call(b, alsoFine);
        // ParameterCount, ParameterOffset at words 3 and 4; DataCount, DataOffset at words 6 and 7.
        return r.wordCount < 10 ? new Transaction(r.status, new byte[0], new byte[0])
                : new Transaction(r.status, r.slice(r.word(4), r.word(3)), r.slice(r.word(7), r.word(6)));
    }

    /** TREE_DISCONNECT, once. */
    void disconnect() throws IOException {
        if (disconnected) {
            return;
        }
        disconnected = true;
        call(request(Smb1Connection.TREE_DISCONNECT));
    }

    /** The outcome of a transaction: its status and the parameters and data of its response. */
    record Transaction(int status, byte[] parameters, byte[] data) {
    }
}
