package net.garnolia.client;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import net.garnolia.client.smb2.NtCreate;
import net.garnolia.client.smb2.Smb2Dialect;
import net.garnolia.client.util.Buf;

/**
 * One SMB2 tree connection and the requests made on it (MS-SMB2 2.2.9 to 2.2.40). Paths are
 * relative to the share, with backslashes; file ids are the 16 bytes CREATE returns.
 */
final class Smb2Tree {

    static final int INFO_FILE = 1;
    static final int INFO_FILESYSTEM = 2;
    private static final int SHARE_FLAG_DFS = 0x1;
    private static final int SHARE_FLAG_DFS_ROOT = 0x2;
    private static final int SHARE_FLAG_ENCRYPT_DATA = 0x8000;
    private static final int IOCTL_IS_FSCTL = 0x1;

    private final Smb2Session session;
    private final int treeId;
    private final int shareFlags;
    private boolean disconnected;

    private Smb2Tree(Smb2Session session, int treeId, int shareFlags) {
        this.session = session;
        this.treeId = treeId;
        this.shareFlags = shareFlags;
    }

    /**
     * TREE_CONNECT to {@code \\host\share}; on 3.0 and 3.0.2, followed by the validation of the
     * negotiation when the session can authenticate its answer.
     */
    static Smb2Tree connect(Smb2Session session, String share) throws IOException {
        Smb2Connection c = session.connection();
        byte[] path = utf16("\\\\" + c.host() + "\\" + share);
        Buf b = Smb2Channel.request(Smb2Channel.TREE_CONNECT);
        b.writeShort(9).writeShort(0).writeShort(Smb2Channel.HEADER_SIZE + 8).writeShort(path.length).writeBytes(path);
        Smb2Channel.Reply r = session.call(b, 0, false, 0).expect();
        Smb2Tree tree = new Smb2Tree(session, r.treeId(), r.u32(4));
        if ((c.dialect() == Smb2Dialect.SMB_3_0 || c.dialect() == Smb2Dialect.SMB_3_0_2)
                && session.secures(tree.isEncrypted())) {
            c.validateNegotiate(tree);
        }
        return tree;
    }

    Smb2Session session() {
        return session;
    }

    boolean isDfs() {
        return (shareFlags & (SHARE_FLAG_DFS | SHARE_FLAG_DFS_ROOT)) != 0;
    }

    boolean isEncrypted() {
        return (shareFlags & SHARE_FLAG_ENCRYPT_DATA) != 0;
    }

    /** The output length to ask of listings, queries and pipe calls. */
    int transactSize() {
        Smb2Connection c = session.connection();
        return c.chunkSize(c.maxTransactSize(), c.config().transactBufferSize());
    }

    /** CREATE, with no oplock and no create contexts; returns the file id. */
    byte[] create(String path, int access, int shareAccess, int disposition, int options) throws IOException {
        byte[] name = utf16(path);
        Buf b = Smb2Channel.request(Smb2Channel.CREATE);
        b.writeShort(57).writeByte(0).writeByte(0).writeInt(NtCreate.IMPERSONATION).writeLong(0).writeLong(0);
        b.writeInt(access).writeInt(0).writeInt(shareAccess).writeInt(disposition).writeInt(options);
        b.writeShort(Smb2Channel.HEADER_SIZE + 56).writeShort(name.length).writeInt(0).writeInt(0);
        b.writeBytes(name);
        if (name.length == 0) {
            b.writeByte(0);
        }
        return call(b, 0).expect().bytes(Smb2Channel.HEADER_SIZE + 64, 16);
    }

    void close(byte[] fileId) throws IOException {
        Buf b = Smb2Channel.request(Smb2Channel.CLOSE);
        b.writeShort(24).writeShort(0).writeInt(0).writeBytes(fileId);
        call(b, 0).expect();
    }

    /** READ of up to {@code length} bytes at {@code offset}; the data is at DataOffset (byte 2). */
    Smb2Channel.Reply read(byte[] fileId, long offset, int length) throws IOException {
        Buf b = Smb2Channel.request(Smb2Channel.READ);
        b.writeShort(49).writeByte(0x50).writeByte(0).writeInt(length).writeLong(offset).writeBytes(fileId);
        b.writeInt(0).writeInt(0).writeInt(0).writeShort(0).writeShort(0).writeByte(0);
        return call(b, length);
    }

    /** WRITE of {@code len} bytes of {@code data} at {@code offset}; returns the count written. */
    int write(byte[] fileId, long offset, byte[] data, int off, int len) throws IOException {
        Buf b = Smb2Channel.request(Smb2Channel.WRITE);
        b.writeShort(49).writeShort(Smb2Channel.HEADER_SIZE + 48).writeInt(len).writeLong(offset).writeBytes(fileId);
        b.writeInt(0).writeInt(0).writeShort(0).writeShort(0).writeInt(0).writeBytes(data, off, len);
        return call(b, len).expect().u32(4);
    }

    /** QUERY_DIRECTORY of {@code pattern}; the entries are at OutputBufferOffset (byte 2). */
    Smb2Channel.Reply queryDirectory(byte[] fileId, int infoClass, int flags, String pattern) throws IOException {
        byte[] name = utf16(pattern);
        int out = transactSize();
        Buf b = Smb2Channel.request(Smb2Channel.QUERY_DIRECTORY);
        b.writeShort(33).writeByte(infoClass).writeByte(flags).writeInt(0).writeBytes(fileId);
        b.writeShort(Smb2Channel.HEADER_SIZE + 32).writeShort(name.length).writeInt(out).writeBytes(name);
        return call(b, out);
    }

    /** QUERY_INFO of {@code infoClass}; returns the output buffer. */
    byte[] queryInfo(byte[] fileId, int infoType, int infoClass) throws IOException {
        int out = transactSize();
        Buf b = Smb2Channel.request(Smb2Channel.QUERY_INFO);
        b.writeShort(41).writeByte(infoType).writeByte(infoClass).writeInt(out);
        b.writeShort(0).writeShort(0).writeInt(0).writeInt(0).writeInt(0).writeBytes(fileId).writeByte(0);
        Smb2Channel.Reply r = call(b, out).expect();
        return r.bytes(r.u16(2), Integer.toUnsignedLong(r.u32(4)));
    }

    /** SET_INFO of {@code infoClass} to {@code data}. */
    void setInfo(byte[] fileId, int infoType, int infoClass, byte[] data) throws IOException {
        Buf b = Smb2Channel.request(Smb2Channel.SET_INFO);
        b.writeShort(33).writeByte(infoType).writeByte(infoClass).writeInt(data.length);
        b.writeShort(Smb2Channel.HEADER_SIZE + 32).writeShort(0).writeInt(0).writeBytes(fileId).writeBytes(data);
        call(b, data.length).expect();
    }

    /** An FSCTL on {@code fileId}; the output is at OutputOffset (byte 32). */
    Smb2Channel.Reply ioctl(byte[] fileId, int ctlCode, byte[] input) throws IOException {
        int out = transactSize();
        Buf b = Smb2Channel.request(Smb2Channel.IOCTL);
        b.writeShort(57).writeShort(0).writeInt(ctlCode).writeBytes(fileId);
        b.writeInt(Smb2Channel.HEADER_SIZE + 56).writeInt(input.length).writeInt(0);
        b.writeInt(0).writeInt(0).writeInt(out).writeInt(IOCTL_IS_FSCTL).writeInt(0).writeBytes(input);
        return call(b, Math.max(input.length, out));
    }

    /** TREE_DISCONNECT, once. */
    void disconnect() throws IOException {
        if (disconnected) {
            return;
        }
        disconnected = true;
        Buf b = Smb2Channel.request(Smb2Channel.TREE_DISCONNECT);
        b.writeShort(4).writeShort(0);
        call(b, 0).expect();
    }

    private Smb2Channel.Reply call(Buf req, int payload) throws IOException {
        return session.call(req, treeId, isEncrypted(), payload);
    }

    static byte[] utf16(String s) {
        return s.getBytes(StandardCharsets.UTF_16LE);
    }
}
