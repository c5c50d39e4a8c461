/*
 * Lists directories, reads file and volume information, streams downloads and uploads, deletes,
 * creates directories and renames on one share. Each operation sends CREATE through the one
 * Smb2Tree, then a few QUERY, SET, READ or WRITE requests on the returned file id, then CLOSE.
 * Caller paths go through path() first, so forward or back slashes and leading or trailing
 * separators are accepted, and "" means the share root. Where requests follow CREATE, CLOSE sits
 * in a finally, so a failed request still releases the handle. Recursive rmdir uses list, delete
 * and itself to empty a tree depth-first before it removes each directory.
 */
package net.garnolia.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.garnolia.client.smb2.NtCreate;
import net.garnolia.client.smb2.NtStatus;
import net.garnolia.client.smb2.Smb2DecodeException;
import net.garnolia.client.smb2.info.FileDirectoryEntry;
import net.garnolia.client.util.Buf;

/**
 * A disk share over SMB2: each operation opens the file it works on, does its requests and
 * closes it again.
 */
final class Smb2DiskShare extends SmbDiskShare {

    /**
     * The first QUERY_DIRECTORY of a listing sends this flag so that the scan starts from the
     * first entry; later calls send 0 to continue it.
     */
    private static final int RESTART_SCANS = 0x1;
    private static final int FILE_RENAME_INFORMATION = 10;
    private static final int FILE_DISPOSITION_INFORMATION = 13;
    private static final int FILE_ALL_INFORMATION = 18;
    private static final int FILE_ALTERNATE_NAME_INFORMATION = 21;
    private static final int FILE_FS_VOLUME_INFORMATION = 1;
    private static final int FILE_FS_ATTRIBUTE_INFORMATION = 5;
    private static final int FILE_FS_FULL_SIZE_INFORMATION = 7;
    /**
     * Every CREATE in this class ORs these rights into its access mask.
     */
    private static final int ATTRIBUTES = NtCreate.FILE_READ_ATTRIBUTES | NtCreate.SYNCHRONIZE;

    private final Smb2Tree tree;
    private final String name;

    Smb2DiskShare(Smb2Tree tree, String name) {
        this.tree = tree;
        this.name = name;
    }

    @Override
    public SmbSession session() {
        return tree.session();
    }

    @Override
    public String shareName() {
        return name;
    }

    @Override
    public boolean isDfs() {
        return tree.isDfs();
    }

    @Override
    public boolean isEncrypted() {
        return tree.isEncrypted();
    }

    @Override
    public List<SmbFileInfo> list(String dir) throws IOException {
        String d = path(dir);
        byte[] h = tree.create(d, NtCreate.FILE_LIST_DIRECTORY | ATTRIBUTES, NtCreate.SHARE_ALL, NtCreate.FILE_OPEN,
                NtCreate.FILE_DIRECTORY_FILE);
        List<SmbFileInfo> out = new ArrayList<>();
        try {
            // The first round restarts the scan and later rounds continue it; NO_MORE_FILES ends
            // the loop, and any other status goes to expect().
            for (int flags = RESTART_SCANS; ; flags = 0) {
                Smb2Channel.Reply r = tree.queryDirectory(h, FileDirectoryEntry.FILE_ID_BOTH_DIRECTORY_INFORMATION,
                        flags, "*");
                if (r.status() == NtStatus.NO_MORE_FILES) {
                    break;
                }
                r.expect();
                // The entry block's offset is the 16-bit field at byte 2 and its length the 32-bit
                // field at byte 4, widened as unsigned so a length above Integer.MAX_VALUE does
                // not turn negative.
                byte[] block = r.bytes(r.u16(2), Integer.toUnsignedLong(r.u32(4)));
                for (FileDirectoryEntry e : FileDirectoryEntry.parse(block, 0, block.length,
                        FileDirectoryEntry.FILE_ID_BOTH_DIRECTORY_INFORMATION)) {
                    // Dropping "." and ".." keeps callers, and recursive rmdir above all, from
                    // walking back into the same directory or its parent.
                    if (!e.fileName().equals(".") && !e.fileName().equals("..")) {
                        out.add(SmbFileInfo.of(d, e));
                    }
                }
            }
        } finally {
            tree.close(h);
        }
        return out;
    }

    @Override
    public SmbFileInfo stat(String path) throws IOException {
        String p = path(path);
        byte[] h = tree.create(p, ATTRIBUTES, NtCreate.SHARE_ALL, NtCreate.FILE_OPEN, 0);
        try {
            byte[] all = tree.queryInfo(h, Smb2Tree.INFO_FILE, FILE_ALL_INFORMATION);
            byte[] alternate = tree.queryInfo(h, Smb2Tree.INFO_FILE, FILE_ALTERNATE_NAME_INFORMATION);
            // The alternate-name block is a 4-byte FileNameLength followed by the UTF-16LE name,
            // so a length of 24 reads the 12 characters in bytes 4 to 27.
            return SmbFileInfo.fromAllInformation(p, all, 0, utf16(alternate, 4, new Buf(alternate).readUIntAt(0)));
        } finally {
            tree.close(h);
        }
    }

    @Override
    public long download(String path, OutputStream out) throws IOException {
        byte[] h = tree.create(path(path), NtCreate.FILE_READ_DATA | ATTRIBUTES, NtCreate.SHARE_READ,
                NtCreate.FILE_OPEN, NtCreate.FILE_NON_DIRECTORY_FILE);
        Smb2Connection c = tree.session().connection();
        // Each READ asks for one chunk, sized from the server's maximum read size and the
        // configured one.
        int chunk = c.chunkSize(c.maxReadSize(), c.config().maxReadSize());
        long total = 0;
        try {
            while (true) {
                // The offset is the byte count received so far, so each READ resumes where the
                // last one stopped.
                Smb2Channel.Reply r = tree.read(h, total, chunk);
                if (r.status() == NtStatus.END_OF_FILE) {
                    break;
                }
                r.expect();
                // In a READ response DataOffset is the single byte at 2, not a 16-bit field as in
                // the other responses.
                byte[] data = r.bytes(r.u8(2), Integer.toUnsignedLong(r.u32(4)));
                // A success carrying no data also ends the loop, so the same offset is never
                // requested again and again.
                if (data.length == 0) {
                    break;
                }
                out.write(data);
                total += data.length;
            }
        } finally {
            tree.close(h);
        }
        return total;
    }

    @Override
    public long upload(String path, InputStream in) throws IOException {
        byte[] h = tree.create(path(path), NtCreate.FILE_WRITE_DATA | NtCreate.FILE_WRITE_ATTRIBUTES | ATTRIBUTES,
                NtCreate.SHARE_READ, NtCreate.FILE_OVERWRITE_IF, NtCreate.FILE_NON_DIRECTORY_FILE);
        Smb2Connection c = tree.session().connection();
        byte[] buf = new byte[c.chunkSize(c.maxWriteSize(), c.config().maxWriteSize())];
        long total = 0;
        try {
            // readNBytes fills the buffer unless the stream ends, and returns 0 once it has, so
            // every pass but the last sends a full chunk.
            for (int n; (n = in.readNBytes(buf, 0, buf.length)) > 0; ) {
                // The server may accept fewer bytes than sent, so the rest is resent at the
                // advanced offset: with n = 65536 and 40000 accepted, the next WRITE sends 25536
                // bytes at total + 40000.
                for (int done = 0; done < n; ) {
                    done += tree.write(h, total + done, buf, done, n - done);
                }
                total += n;
            }
        } finally {
            tree.close(h);
        }
        return total;
    }

    @Override
    public void delete(String path) throws IOException {
        // FILE_NON_DIRECTORY_FILE makes this refuse directories, and delete-on-close removes the
        // file when the handle is closed on the next line.
        byte[] h = tree.create(path(path), NtCreate.DELETE | ATTRIBUTES, NtCreate.SHARE_ALL, NtCreate.FILE_OPEN,
                NtCreate.FILE_NON_DIRECTORY_FILE | NtCreate.FILE_DELETE_ON_CLOSE);
        tree.close(h);
    }

    @Override
    public void rmdir(String path, boolean recursive) throws IOException {
        String p = path(path);
        // Children are removed first, so the directory is empty when it is marked for deletion
        // below.
        if (recursive) {
            for (SmbFileInfo f : list(p)) {
                if (f.isDirectory()) {
                    rmdir(f.path(), true);
                } else {
                    delete(f.path());
                }
            }
        }
        byte[] h = tree.create(p, NtCreate.DELETE | ATTRIBUTES, NtCreate.SHARE_ALL, NtCreate.FILE_OPEN,
                NtCreate.FILE_DIRECTORY_FILE);
        try {
            // The one-byte FileDispositionInformation sets DeletePending to 1, and the directory
            // goes away when the handle closes.
            tree.setInfo(h, Smb2Tree.INFO_FILE, FILE_DISPOSITION_INFORMATION, new byte[] {1});
        } finally {
            tree.close(h);
        }
    }

    @Override
    public void mkdirs(String path) throws IOException {
        String p = path(path);
        // Each prefix ending before a backslash is opened in turn, then the whole path: "a\b\c"
        // opens "a", "a\b" and "a\b\c". FILE_OPEN_IF lets levels that already exist pass.
        for (int end = p.indexOf('\\'); ; end = p.indexOf('\\', end + 1)) {
            byte[] h = tree.create(end < 0 ? p : p.substring(0, end), ATTRIBUTES, NtCreate.SHARE_ALL,
                    NtCreate.FILE_OPEN_IF, NtCreate.FILE_DIRECTORY_FILE);
            tree.close(h);
            if (end < 0) {
                return;
            }
        }
    }

    @Override
    public void rename(String from, String to, boolean replaceIfExists) throws IOException {
        byte[] target = path(to).getBytes(StandardCharsets.UTF_16LE);
        // FILE_RENAME_INFORMATION_TYPE_2 (MS-FSCC 2.4.42.2): ReplaceIfExists, 7 reserved bytes,
        // RootDirectory, FileNameLength, FileName.
        Buf info = new Buf(20 + target.length);
        // 1 + 7 + 8 + 4 bytes make the 20-byte fixed part allocated above, and a RootDirectory of
        // 0 makes the target name relative to the share root.
        info.writeByte(replaceIfExists ? 1 : 0).writeZero(7).writeLong(0).writeInt(target.length).writeBytes(target);
        byte[] h = tree.create(path(from), NtCreate.DELETE | ATTRIBUTES, NtCreate.SHARE_ALL, NtCreate.FILE_OPEN, 0);
        try {
            tree.setInfo(h, Smb2Tree.INFO_FILE, FILE_RENAME_INFORMATION, info.toBytes());
        } finally {
            tree.close(h);
        }
    }

    @Override
    public SmbVolumeInfo volumeInfo() throws IOException {
        // The empty path opens the share root, which the three filesystem information classes are
        // queried on.
        byte[] h = tree.create("", ATTRIBUTES, NtCreate.SHARE_ALL, NtCreate.FILE_OPEN, 0);
        try {
            return SmbVolumeInfo.of(tree.queryInfo(h, Smb2Tree.INFO_FILESYSTEM, FILE_FS_VOLUME_INFORMATION),
                    tree.queryInfo(h, Smb2Tree.INFO_FILESYSTEM, FILE_FS_ATTRIBUTE_INFORMATION),
                    tree.queryInfo(h, Smb2Tree.INFO_FILESYSTEM, FILE_FS_FULL_SIZE_INFORMATION));
        } finally {
            tree.close(h);
        }
    }

    @Override
    void disconnect() throws IOException {
        tree.disconnect();
    }

    /** The UTF-16LE string of {@code length} bytes at {@code at}. */
    static String utf16(byte[] data, int at, long length) {
        // The sum is computed as a long because length is a long, so it cannot wrap, and a length
        // that passes the check fits the int cast.
        if (at + length > data.length) {
            throw new Smb2DecodeException("a name of " + length + " bytes at " + at + " runs past the "
                    + data.length + "-byte information block");
        }
        return new String(data, at, (int) length, StandardCharsets.UTF_16LE);
    }

    /** {@code p} with backslashes and without leading or trailing ones; "" is the share root. */
    static String path(String p) {
        // "/a/b/" becomes "\a\b\" and then "a\b"; a path of only separators, such as "//", becomes
        // "".
        String s = p.replace('/', '\\');
        int from = 0;
        int to = s.length();
        while (from < to && s.charAt(from) == '\\') {
            from++;
        }
        while (to > from && s.charAt(to - 1) == '\\') {
            to--;
        }
        return s.substring(from, to);
    }
}
