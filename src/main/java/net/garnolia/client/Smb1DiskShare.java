/*
 * Maps the disk-share operations onto SMB1 commands sent through one Smb1Tree. A listing runs
 * TRANS2 FIND_FIRST2 and then repeats FIND_NEXT2, each time resuming after the last name returned,
 * until the server flags end of search. stat builds a FileAllInformation block from path queries,
 * and retries with lower levels when the server answers STATUS_INVALID_LEVEL. download and upload
 * open a file id with NT_CREATE_ANDX, move data in chunks capped by both the connection's and the
 * config's limits, and close the id in a finally block. delete, rmdir and rename send path-based
 * core commands; each name is preceded by BUFFER_FORMAT and the leading backslash that wire adds.
 */
package net.garnolia.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import net.garnolia.client.smb1.Smb1Builder;
import net.garnolia.client.smb1.Smb1InfoLevels;
import net.garnolia.client.smb1.Smb1Status;
import net.garnolia.client.smb2.NtCreate;
import net.garnolia.client.smb2.NtStatus;
import net.garnolia.client.smb2.info.FileDirectoryEntry;
import net.garnolia.client.util.Buf;

/**
 * A disk share over SMB1: listings and queries through TRANSACTION2 at the information levels
 * {@link Smb1InfoLevels} maps the MS-FSCC classes to, falling back where the server answers
 * STATUS_INVALID_LEVEL; file data through NT_CREATE_ANDX, READ_ANDX and WRITE_ANDX; the
 * path-based commands for delete and rename.
 */
final class Smb1DiskShare extends SmbDiskShare {

    /**
     * TRANSACTION2 subcommand codes, passed to tree.trans2 to say which request the parameter
     * block belongs to.
     */
    private static final int FIND_FIRST2 = 0x0001;
    private static final int FIND_NEXT2 = 0x0002;
    private static final int QUERY_FS_INFORMATION = 0x0003;
    private static final int QUERY_PATH_INFORMATION = 0x0005;
    /** SMB_FIND_CLOSE_AT_EOS. */
    private static final int CLOSE_AT_END = 0x2;
    /** SMB_FIND_CONTINUE_FROM_LAST. */
    private static final int CONTINUE = 0x8;
    /** Entries to ask of each FIND. */
    private static final int SEARCH_COUNT = 512;
    /** Hidden, system and directory entries as well as normal files. */
    private static final int SEARCH_ALL = 0x16;
    /** Hidden and system files as well as normal ones. */
    private static final int SEARCH_FILES = 0x06;
    /**
     * Native SMB1 query levels. stat tries the all-info level first and reads the short name
     * through the alt-name level.
     */
    private static final int QUERY_FILE_ALL_INFO = 0x107;
    private static final int QUERY_FILE_ALT_NAME_INFO = 0x108;
    /** The pass-through level of FileInternalInformation (MS-SMB 2.2.2.3.5). */
    private static final int PASSTHROUGH_INTERNAL = 1000 + 6;
    /**
     * MS-FSCC information classes. Smb1InfoLevels turns them into native levels, or reshapes
     * native answers into their layout; FILE_ALL_INFORMATION is only the target layout.
     */
    private static final int FILE_BASIC_INFORMATION = 4;
    private static final int FILE_STANDARD_INFORMATION = 5;
    private static final int FILE_ALL_INFORMATION = 18;
    /**
     * Filesystem classes, each handed both to fsLevel for the request and to fsAnswer for the
     * reply.
     */
    private static final int FILE_FS_VOLUME_INFORMATION = 1;
    private static final int FILE_FS_ATTRIBUTE_INFORMATION = 5;
    private static final int FILE_FS_FULL_SIZE_INFORMATION = 7;
    /**
     * Added to every create here; mkdirs asks for nothing more, since it only opens or creates the
     * directory and closes it again.
     */
    private static final int ATTRIBUTES = NtCreate.FILE_READ_ATTRIBUTES | NtCreate.SYNCHRONIZE;
    /** The BufferFormat byte ahead of each name of the core commands: a null-terminated string. */
    private static final byte BUFFER_FORMAT = 0x04;

    /**
     * Every request goes through the tree, which supplies the tid, session and connection.
     */
    private final Smb1Tree tree;
    private final String name;

    Smb1DiskShare(Smb1Tree tree, String name) {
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
        return false;
    }

    @Override
    public List<SmbFileInfo> list(String dir) throws IOException {
        // An empty normalised path means the share root, so the root gives the pattern "\*", and a
        // path "a\b" gives "\a\b\*".
        String d = Smb2DiskShare.path(dir);
        String pattern = wire(d.isEmpty() ? "*" : d + "\\*");
        int fsccClass = FileDirectoryEntry.FILE_ID_BOTH_DIRECTORY_INFORMATION;
        // INVALID_LEVEL is passed as acceptable, so a server that lacks the id-both level returns
        // a status to test rather than throwing. The retry passes no such status, so any failure
        // there throws.
        Smb1Tree.Transaction t = findFirst(pattern, fsccClass, Smb1Status.INVALID_LEVEL);
        if (t.status() == Smb1Status.INVALID_LEVEL) {
            fsccClass = FileDirectoryEntry.FILE_BOTH_DIRECTORY_INFORMATION;
            t = findFirst(pattern, fsccClass);
        }
        // FIND_FIRST2 parameters hold the SID at offset 0, the entry count at 2 and EndOfSearch at
        // 4. FIND_NEXT2 parameters carry no SID, so count and end flag sit at 0 and 2.
        Buf answer = new Buf(t.parameters());
        int sid = answer.readUShortAt(0);
        List<SmbFileInfo> out = new ArrayList<>();
        String last = add(out, d, t.data(), answer.readUShortAt(2), fsccClass);
        boolean end = answer.readUShortAt(4) != 0;
        while (!end) {
            Buf p = new Buf(64);
            // FIND_NEXT2 sends the SID, the count, the same level, a zero resume key, and CONTINUE
            // with CLOSE_AT_END. The name of the last entry seen is sent so the server resumes
            // after it.
            p.writeShort(sid).writeShort(SEARCH_COUNT).writeShort(Smb1InfoLevels.findLevel(fsccClass)).writeInt(0)
                    .writeShort(CLOSE_AT_END | CONTINUE).writeUnicodeZ(last);
            t = tree.trans2(FIND_NEXT2, p.toBytes());
            answer = new Buf(t.parameters());
            last = add(out, d, t.data(), answer.readUShortAt(0), fsccClass);
            end = answer.readUShortAt(2) != 0;
        }
        return out;
    }

    /** TRANS2_FIND_FIRST2 of {@code pattern} at the level of {@code fsccClass}. */
    private Smb1Tree.Transaction findFirst(String pattern, int fsccClass, int... alsoFine) throws IOException {
        Buf p = new Buf(64);
        // SearchAttributes, count, flags, level and a zero storage type, then the pattern. With
        // CLOSE_AT_END the server ends the search itself once it reports the end.
        p.writeShort(SEARCH_ALL).writeShort(SEARCH_COUNT).writeShort(CLOSE_AT_END)
                .writeShort(Smb1InfoLevels.findLevel(fsccClass)).writeInt(0).writeUnicodeZ(pattern);
        return tree.trans2(FIND_FIRST2, p.toBytes(), alsoFine);
    }

    /** Adds the {@code count} entries of a FIND block but "." and ".."; returns the last name. */
    private static String add(List<SmbFileInfo> out, String dir, byte[] data, int count, int fsccClass) {
        // The native entries are reshaped into the fsccClass layout first, so that
        // FileDirectoryEntry.parse can read either level.
        byte[] block = Smb1InfoLevels.normaliseFind(data, count, fsccClass);
        String last = "";
        for (FileDirectoryEntry e : FileDirectoryEntry.parse(block, 0, block.length, fsccClass)) {
            // last is set for every entry, dots included, so the resume name is always the final
            // entry the server sent.
            last = e.fileName();
            if (!last.equals(".") && !last.equals("..")) {
                out.add(SmbFileInfo.of(dir, e));
            }
        }
        return last;
    }

    @Override
    public SmbFileInfo stat(String path) throws IOException {
        String p = Smb2DiskShare.path(path);
        // Asks for the all-info level first. On INVALID_LEVEL it makes two native queries, basic
        // and standard, and composes them instead; both branches produce the FILE_ALL_INFORMATION
        // layout that fromAllInformation reads.
        Smb1Tree.Transaction t = queryPath(p, QUERY_FILE_ALL_INFO, Smb1Status.INVALID_LEVEL);
        byte[] all;
        if (t.status() == Smb1Status.INVALID_LEVEL) {
            byte[] basic = queryPath(p, Smb1InfoLevels.nativeQueryLevel(FILE_BASIC_INFORMATION)).data();
            byte[] standard = queryPath(p, Smb1InfoLevels.nativeQueryLevel(FILE_STANDARD_INFORMATION)).data();
            all = Smb1InfoLevels.composeFromBasicAndStandard(basic, standard, FILE_ALL_INFORMATION);
        } else {
            all = Smb1InfoLevels.fromAllInfo(t.data(), FILE_ALL_INFORMATION);
        }
        // Only servers that announced CAP_INFOLEVEL_PASSTHRU are asked. The 8 bytes overwrite
        // offset 64 of the block; otherwise that field keeps whatever the branch above produced.
        if (tree.session().connection().passThroughLevels()) {
            // IndexNumber, in the InternalInformation part of FileAllInformation.
            byte[] id = queryPath(p, PASSTHROUGH_INTERNAL).data();
            System.arraycopy(id, 0, all, 64, 8);
        }
        // The answer holds a 32-bit length at offset 0 and the UTF-16 short name from offset 4.
        byte[] alternate = queryPath(p, QUERY_FILE_ALT_NAME_INFO).data();
        return SmbFileInfo.fromAllInformation(p, all, 0,
                Smb2DiskShare.utf16(alternate, 4, new Buf(alternate).readUIntAt(0)));
    }

    /** TRANS2_QUERY_PATH_INFORMATION of {@code level} for {@code path}. */
    private Smb1Tree.Transaction queryPath(String path, int level, int... alsoFine) throws IOException {
        Buf p = new Buf(64);
        p.writeShort(level).writeInt(0).writeUnicodeZ(wire(path));
        return tree.trans2(QUERY_PATH_INFORMATION, p.toBytes(), alsoFine);
    }

    @Override
    public long download(String path, OutputStream out) throws IOException {
        // Opens an existing non-directory file for reading, and lets others keep reading it
        // meanwhile.
        int fid = tree.create(Smb2DiskShare.path(path), NtCreate.FILE_READ_DATA | ATTRIBUTES, NtCreate.SHARE_READ,
                NtCreate.FILE_OPEN, NtCreate.FILE_NON_DIRECTORY_FILE);
        Smb1Connection c = tree.session().connection();
        // The chunk is the smaller of the two limits. For example, 61440 from CAP_LARGE_READX
        // against a configured 32768 gives 32768.
        int chunk = (int) Math.min(c.maxReadSize(), c.config().maxReadSize());
        long total = 0;
        try {
            while (true) {
                // Each read starts at the running total. END_OF_FILE is accepted and yields an
                // empty array, which ends the loop; short reads just advance the offset by their
                // length.
                byte[] data = tree.read(fid, total, chunk, NtStatus.END_OF_FILE);
                if (data.length == 0) {
                    break;
                }
                out.write(data);
                total += data.length;
            }
        } finally {
            tree.close(fid);
        }
        return total;
    }

    @Override
    public long upload(String path, InputStream in) throws IOException {
        // FILE_OVERWRITE_IF creates the file or truncates an existing one, so the upload always
        // replaces the contents.
        int fid = tree.create(Smb2DiskShare.path(path),
                NtCreate.FILE_WRITE_DATA | NtCreate.FILE_WRITE_ATTRIBUTES | ATTRIBUTES, NtCreate.SHARE_READ,
                NtCreate.FILE_OVERWRITE_IF, NtCreate.FILE_NON_DIRECTORY_FILE);
        Smb1Connection c = tree.session().connection();
        byte[] buf = new byte[(int) Math.min(c.maxWriteSize(), c.config().maxWriteSize())];
        long total = 0;
        try {
            // readNBytes returns 0 only at the end of the stream. The inner loop resends whatever
            // a write did not take. For example, n = 61440 with a first write of 40000 sends 21440
            // more at offset total + 40000.
            for (int n; (n = in.readNBytes(buf, 0, buf.length)) > 0; ) {
                for (int done = 0; done < n; ) {
                    done += tree.write(fid, total + done, buf, done, n - done);
                }
                total += n;
            }
        } finally {
            tree.close(fid);
        }
        return total;
    }

    @Override
    public void delete(String path) throws IOException {
        // The single parameter word is SearchAttributes. SEARCH_FILES lets hidden and system files
        // match, but not directories.
        Smb1Builder b = tree.request(Smb1Connection.DELETE);
        b.buf().writeShort(SEARCH_FILES);
        b.beginBytes().bytes(new byte[] {BUFFER_FORMAT}).unicodeZ(wire(Smb2DiskShare.path(path)));
        tree.call(b);
    }

    @Override
    public void rmdir(String path, boolean recursive) throws IOException {
        String p = Smb2DiskShare.path(path);
        // Deletes depth-first: files are deleted and subdirectories emptied recursively before
        // DELETE_DIRECTORY removes p itself.
        if (recursive) {
            for (SmbFileInfo f : list(p)) {
                if (f.isDirectory()) {
                    rmdir(f.path(), true);
                } else {
                    delete(f.path());
                }
            }
        }
        Smb1Builder b = tree.request(Smb1Connection.DELETE_DIRECTORY);
        b.beginBytes().bytes(new byte[] {BUFFER_FORMAT}).unicodeZ(wire(p));
        tree.call(b);
    }

    @Override
    public void mkdirs(String path) throws IOException {
        String p = Smb2DiskShare.path(path);
        // Creates each prefix in turn. "a\b\c" opens or creates "a", then "a\b", then "a\b\c";
        // FILE_OPEN_IF leaves existing ones as they are, and each handle is closed at once. The
        // loop ends once indexOf finds no more separators.
        for (int end = p.indexOf('\\'); ; end = p.indexOf('\\', end + 1)) {
            int fid = tree.create(end < 0 ? p : p.substring(0, end), ATTRIBUTES, NtCreate.SHARE_ALL,
                    NtCreate.FILE_OPEN_IF, NtCreate.FILE_DIRECTORY_FILE);
            tree.close(fid);
            if (end < 0) {
                return;
            }
        }
    }

    /**
     * SMB_COM_RENAME, which never replaces a file; with {@code replaceIfExists} an existing
     * target is deleted first.
     */
    @Override
    public void rename(String from, String to, boolean replaceIfExists) throws IOException {
        if (replaceIfExists) {
            try {
                // Only OBJECT_NAME_NOT_FOUND is swallowed, so a missing target goes on to the
                // rename, and any other failure aborts before it.
                delete(to);
            } catch (SmbException e) {
                if (e.status() != NtStatus.OBJECT_NAME_NOT_FOUND) {
                    throw e;
                }
            }
        }
        Smb1Builder b = tree.request(Smb1Connection.RENAME);
        // SEARCH_ALL lets the source match even when it is hidden, a system file or a directory.
        b.buf().writeShort(SEARCH_ALL);
        b.beginBytes().bytes(new byte[] {BUFFER_FORMAT}).unicodeZ(wire(Smb2DiskShare.path(from)))
                .bytes(new byte[] {BUFFER_FORMAT}).unicodeZ(wire(Smb2DiskShare.path(to)));
        tree.call(b);
    }

    @Override
    public SmbVolumeInfo volumeInfo() throws IOException {
        // Three separate TRANS2 queries; each answer is already reshaped into its MS-FSCC class
        // layout.
        return SmbVolumeInfo.of(queryFs(FILE_FS_VOLUME_INFORMATION), queryFs(FILE_FS_ATTRIBUTE_INFORMATION),
                queryFs(FILE_FS_FULL_SIZE_INFORMATION));
    }

    /** TRANS2_QUERY_FS_INFORMATION for filesystem class {@code fsClass}, in that class's layout. */
    private byte[] queryFs(int fsClass) throws IOException {
        // The parameter block holds nothing but the two-byte native level.
        Buf p = new Buf(2);
        p.writeShort(Smb1InfoLevels.fsLevel(fsClass));
        return Smb1InfoLevels.fsAnswer(fsClass, tree.trans2(QUERY_FS_INFORMATION, p.toBytes()).data());
    }

    @Override
    void disconnect() throws IOException {
        tree.disconnect();
    }

    /** {@code path} as SMB1 sends it, from the share root. */
    private static String wire(String path) {
        // Prefixes the root separator, for example "a\b" to "\a\b", and "" to "\".
        return "\\" + path;
    }
}
