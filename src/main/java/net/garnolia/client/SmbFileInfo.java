package net.garnolia.client;

import net.garnolia.client.smb2.NtCreate;
import net.garnolia.client.smb2.info.FileDirectoryEntry;
import net.garnolia.client.util.Buf;

/**
 * What the server says about one file or directory. Times are epoch milliseconds, 0 when the
 * server recorded none.
 *
 * @param name      the last component of the path
 * @param path      the path inside the share, with backslashes; "" is the share root
 * @param size      the end of file, in bytes
 * @param fileId    the server's file number (MS-FSCC FileInternalInformation), 0 when unknown
 * @param shortName the 8.3 name, or null or empty when there is none
 */
public record SmbFileInfo(String name, String path, long size, long allocationSize, int attributes,
        long createTime, long lastAccessTime, long lastWriteTime, long changeTime, long fileId,
        String shortName) {

    /** 1970-01-01 in milliseconds since 1601, the FILETIME epoch. */
    private static final long EPOCH_MILLIS_1601 = 11_644_473_600_000L;

    public boolean isDirectory() {
        return (attributes & NtCreate.ATTR_DIRECTORY) != 0;
    }

    public boolean isHidden() {
        return (attributes & NtCreate.ATTR_HIDDEN) != 0;
    }

    public boolean isSystem() {
        return (attributes & NtCreate.ATTR_SYSTEM) != 0;
    }

    public boolean isReadOnly() {
        return (attributes & NtCreate.ATTR_READONLY) != 0;
    }

    public boolean isArchive() {
        return (attributes & NtCreate.ATTR_ARCHIVE) != 0;
    }

    /** A reparse point, which is how symbolic links show. */
    public boolean isSymlink() {
        return (attributes & NtCreate.ATTR_REPARSE_POINT) != 0;
    }

    public boolean isCompressed() {
        return (attributes & NtCreate.ATTR_COMPRESSED) != 0;
    }

    public boolean isEncrypted() {
        return (attributes & NtCreate.ATTR_ENCRYPTED) != 0;
    }

    /** Epoch milliseconds of a FILETIME; 0 stays 0. */
    static long millis(long filetime) {
        return filetime == 0 ? 0 : filetime / 10_000 - EPOCH_MILLIS_1601;
    }

    /** The entry {@code e} of a listing of directory {@code dir}. */
    static SmbFileInfo of(String dir, FileDirectoryEntry e) {
        String path = dir.isEmpty() ? e.fileName() : dir + "\\" + e.fileName();
        return new SmbFileInfo(e.fileName(), path, e.endOfFile(), e.allocationSize(), e.fileAttributes(),
                millis(e.creationTime()), millis(e.lastAccessTime()), millis(e.lastWriteTime()),
                millis(e.changeTime()), e.fileId(), e.shortName());
    }

    /**
     * The file at {@code path} from a FileAllInformation block (MS-FSCC 2.4.2) at {@code off}.
     */
    static SmbFileInfo fromAllInformation(String path, byte[] all, int off, String shortName) {
        Buf b = new Buf(all);
        return new SmbFileInfo(path.substring(path.lastIndexOf('\\') + 1), path,
                b.readLongAt(off + 48), b.readLongAt(off + 40), b.readIntAt(off + 32),
                millis(b.readLongAt(off)), millis(b.readLongAt(off + 8)), millis(b.readLongAt(off + 16)),
                millis(b.readLongAt(off + 24)), b.readLongAt(off + 64), shortName);
    }
}
