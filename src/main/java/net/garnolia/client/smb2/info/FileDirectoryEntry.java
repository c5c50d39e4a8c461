package net.garnolia.client.smb2.info;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.garnolia.client.smb2.Smb2DecodeException;
import net.garnolia.client.util.Buf;

/**
 * One entry of a directory listing in one of the MS-FSCC 2.4 directory information classes, as
 * QUERY_DIRECTORY (and SMB1 FIND) return them. Times are raw FILETIMEs; fields a class does not
 * carry are zero, or null for the short name.
 */
public record FileDirectoryEntry(String fileName, String shortName, long creationTime, long lastAccessTime,
        long lastWriteTime, long changeTime, long endOfFile, long allocationSize, int fileAttributes,
        long fileId) {

    public static final int FILE_DIRECTORY_INFORMATION = 1;
    public static final int FILE_FULL_DIRECTORY_INFORMATION = 2;
    public static final int FILE_BOTH_DIRECTORY_INFORMATION = 3;
    public static final int FILE_NAMES_INFORMATION = 12;
    public static final int FILE_ID_BOTH_DIRECTORY_INFORMATION = 37;
    public static final int FILE_ID_FULL_DIRECTORY_INFORMATION = 38;

    /**
     * The offset of FileName within an entry of {@code fsccClass}.
     *
     * @throws IllegalArgumentException for a class that is not a directory information class
     */
    public static int fixedLength(int fsccClass) {
        return switch (fsccClass) {
            case FILE_DIRECTORY_INFORMATION -> 64;
            case FILE_FULL_DIRECTORY_INFORMATION -> 68;
            case FILE_BOTH_DIRECTORY_INFORMATION -> 94;
            case FILE_NAMES_INFORMATION -> 12;
            case FILE_ID_BOTH_DIRECTORY_INFORMATION -> 104;
            case FILE_ID_FULL_DIRECTORY_INFORMATION -> 80;
            default -> throw new IllegalArgumentException("not a directory information class: " + fsccClass);
        };
    }

    /**
     * Walks the NextEntryOffset chain of {@code len} bytes at {@code off}.
     *
     * @throws Smb2DecodeException when an entry or its name runs past the block
     */
    public static List<FileDirectoryEntry> parse(byte[] data, int off, int len, int fsccClass) {
        int fixed = fixedLength(fsccClass);
        boolean namesOnly = fsccClass == FILE_NAMES_INFORMATION;
        Buf buf = new Buf(data);
        List<FileDirectoryEntry> entries = new ArrayList<>();
        int end = off + len;
        for (int p = off; p < end; ) {
            if (p + fixed > end) {
                throw new Smb2DecodeException("directory entry at " + (p - off) + " needs " + fixed
                        + " bytes; the block has " + len);
            }
            long nameLength = buf.readUIntAt(p + (namesOnly ? 8 : 60));
            if (p + fixed + nameLength > end) {
                throw new Smb2DecodeException("the name of the directory entry at " + (p - off)
                        + " runs past the block");
            }
            String name = new String(data, p + fixed, (int) nameLength, StandardCharsets.UTF_16LE);
            String shortName = null;
            if (fsccClass == FILE_BOTH_DIRECTORY_INFORMATION || fsccClass == FILE_ID_BOTH_DIRECTORY_INFORMATION) {
                shortName = new String(data, p + 70, Math.min(buf.readUByteAt(p + 68), 24),
                        StandardCharsets.UTF_16LE);
            }
            long fileId = switch (fsccClass) {
                case FILE_ID_BOTH_DIRECTORY_INFORMATION -> buf.readLongAt(p + 96);
                case FILE_ID_FULL_DIRECTORY_INFORMATION -> buf.readLongAt(p + 72);
                default -> 0;
            };
            entries.add(namesOnly
                    ? new FileDirectoryEntry(name, null, 0, 0, 0, 0, 0, 0, 0, 0)
                    : new FileDirectoryEntry(name, shortName, buf.readLongAt(p + 8), buf.readLongAt(p + 16),
                            buf.readLongAt(p + 24), buf.readLongAt(p + 32), buf.readLongAt(p + 40),
                            buf.readLongAt(p + 48), buf.readIntAt(p + 56), fileId));
            long next = buf.readUIntAt(p);
            if (next == 0) {
                break;
            }
            if (next < fixed || p + next >= end) {
                throw new Smb2DecodeException("directory entry at " + (p - off) + " has a bad NextEntryOffset " + next);
            }
            p += (int) next;
        }
        return entries;
    }
}
