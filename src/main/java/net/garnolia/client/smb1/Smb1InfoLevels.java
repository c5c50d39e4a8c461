package net.garnolia.client.smb1;

import java.util.Arrays;

import net.garnolia.client.smb2.info.FileDirectoryEntry;
import net.garnolia.client.util.Buf;

/**
 * Maps file and filesystem information classes (<i>MS-FSCC</i>) onto SMB1
 * information levels and reshapes SMB1 answers into the class layouts.
 */
public final class Smb1InfoLevels
{
    /** Size of the fixed part of {@code SMB_QUERY_FILE_ALL_INFO}, ahead of the file name. */
    public static final int ALL_INFO_FIXED = 72;

    /**
     * Static helpers only; never instantiated.
     */
    private Smb1InfoLevels()
    {
    }

    /** The SMB1 FIND level which returns the same entries as the given directory class, or -1. */
    public static int findLevel(int fsccClass)
    {
        switch (fsccClass)
        {
            case 1:  return 0x101; // FileDirectoryInformation -> SMB_FIND_FILE_DIRECTORY_INFO
            case 2:  return 0x102; // FileFullDirectoryInformation -> ..._FULL_DIRECTORY_INFO
            case 3:  return 0x104; // FileBothDirectoryInformation -> ..._BOTH_DIRECTORY_INFO
            case 12: return 0x103; // FileNamesInformation -> ..._NAMES_INFO
            case 37: return 0x106; // FileIdBothDirectoryInformation -> ..._ID_BOTH_DIRECTORY_INFO
            case 38: return 0x105; // FileIdFullDirectoryInformation -> ..._ID_FULL_DIRECTORY_INFO
            default:
                return -1;
        }
    }

    /** The offset of the 4-byte {@code FileNameLength} field within an entry of this class. */
    private static int nameLengthOffset(int fsccClass)
    {
        // Names entries hold only NextEntryOffset and FileIndex before the length; the other
        // classes share a 60-byte prefix of those two fields, four 8-byte times, two 8-byte sizes
        // and attributes.
        return fsccClass == FileDirectoryEntry.FILE_NAMES_INFORMATION ? 8 : 60;
    }

    /**
     * Tidy a FIND data block: trailing UTF-16 NULs counted in an entry's name
     * length are dropped from that length, the last entry's
     * {@code NextEntryOffset} is cleared and the block is cut off after the
     * last entry's name. The given array is not modified.
     *
     * @param answer    the data block, exactly as returned
     * @param entries   the number of entries the server reported
     * @param fsccClass the directory information class the entries are laid out as
     * @return the tidied block, or an empty array when there are no entries
     * @throws Smb1Exception if an entry, its name or its {@code NextEntryOffset}
     *                       runs past the block
     */
    public static byte[] normaliseFind(byte[] answer, int entries, int fsccClass)
    {
        if (answer == null || entries <= 0 || answer.length == 0)
        {
            return new byte[0];
        }
        // Lengths and the last NextEntryOffset are patched in this copy, leaving the caller's
        // array as received.
        byte[] out = answer.clone();
        int fixed = FileDirectoryEntry.fixedLength(fsccClass);
        int lengthAt = nameLengthOffset(fsccClass);
        Buf buf = new Buf(out);

        int pos = 0;
        int last = -1;
        int end = 0;

        for (int i = 0; i < entries; i++)
        {
            if (pos + fixed > out.length)
            {
                throw new Smb1Exception("FIND entry " + i + " of " + entries + " at offset " + pos
                    + " needs " + fixed + " bytes; the block is " + out.length);
            }
            // Read unsigned into a long so a length of 0x80000000 or more is rejected below rather
            // than turning negative.
            long declared = buf.readUIntAt(pos + lengthAt);

            // The cast value is only used after the check below has bounded declared by the block
            // size, so it fits an int.
            int length = (int) declared;
            if (declared > out.length - pos - fixed)
            {
                throw new Smb1Exception("FIND entry " + i + " names " + declared
                    + " bytes, which runs past the " + out.length + "-byte block");
            }
            // Drop NUL terminators counted in the name length.
            while (length >= 2 && out[pos + fixed + length - 2] == 0 && out[pos + fixed + length - 1] == 0)
            {
                // Example: a declared length of 6 over the bytes 61 00 62 00 00 00 becomes 4.
                length -= 2;
            }
            if (length != declared)
            {
                buf.writeIntAt(pos + lengthAt, length);
            }

            last = pos;
            // The cut point: the end of the most recent entry's name, ignoring any padding after
            // it.
            end = pos + fixed + length;
            long offset = buf.readUIntAt(pos);

            // The server's entry count and a zero NextEntryOffset both end the chain; whichever
            // comes first wins.
            if (i == entries - 1 || offset == 0)
            {
                break;
            }
            // An offset below the fixed length would overlap the current entry; requiring at least
            // that much keeps pos strictly growing and the walk finite, and the upper bound keeps
            // the cast below in range.
            if (offset < fixed || pos + offset >= out.length)
            {
                throw new Smb1Exception("FIND entry " + i + " has NextEntryOffset " + offset
                    + ", which does not lead to another entry in the " + out.length + "-byte block");
            }
            pos += (int) offset;
        }
        // The cut block must not point past its own end, so the final entry ends the chain.
        buf.writeIntAt(last, 0);

        // Example: a last entry at offset 200 whose name ends 74 bytes into it yields a 274-byte
        // block.
        return Arrays.copyOf(out, end);
    }

    /** The SMB1 query level which returns the given class natively, or -1. */
    public static int nativeQueryLevel(int fsccClass)
    {
        switch (fsccClass)
        {
            case 4:  return 0x101; // FileBasicInformation -> SMB_QUERY_FILE_BASIC_INFO
            case 5:  return 0x102; // FileStandardInformation -> SMB_QUERY_FILE_STANDARD_INFO
            default: return -1;
        }
    }

    /** Whether {@link #fromAllInfo(byte[], int)} can derive the given class. */
    public static boolean derivableFromAllInfo(int fsccClass)
    {
        switch (fsccClass)
        {
            case 4:  // FileBasicInformation
            case 5:  // FileStandardInformation
            case 7:  // FileEaInformation
            case 9:  // FileNameInformation
            case 18: // FileAllInformation
            case 34: // FileNetworkOpenInformation
                return true;
            default:
                return false;
        }
    }

    /**
     * Zero-pad a native basic or standard answer to the class's full size.
     *
     * @return the block padded to 40 (basic) or 24 (standard) bytes; the block
     *         unchanged if it is already that long or the class is another one
     */
    public static byte[] padNative(int fsccClass, byte[] raw)
    {
        int limit;
        switch (fsccClass)
        {
            // 40 bytes: four 8-byte times, 4-byte attributes, 4 reserved.
            case 4: limit = 40; break; // FileBasicInformation
            // 24 bytes: two 8-byte sizes, a 4-byte link count, two flag bytes, 2 reserved.
            case 5: limit = 24; break; // FileStandardInformation
            default:
                return raw;
        }
        // Longer answers are returned as is, not cut; shorter ones gain zero bytes, so their
        // missing fields read as zero.
        return raw.length >= limit ? raw : Arrays.copyOf(raw, limit);
    }

    /**
     * Derive the layout of the requested class from an
     * {@code SMB_QUERY_FILE_ALL_INFO} block.
     *
     * @param all       the {@code SMB_QUERY_FILE_ALL_INFO} block
     * @param fsccClass the requested {@code file-information-class}
     * @return the block in that class's layout
     * @throws Smb1Exception            if the block is shorter than its fixed part
     * @throws IllegalArgumentException if the class cannot be derived
     */
    public static byte[] fromAllInfo(byte[] all, int fsccClass)
    {
        // The fixed part is 72 bytes: four times (32), attributes and pad (8), two sizes (16),
        // link count, two flag bytes and pad (8), EaSize and FileNameLength (8).
        if (all == null || all.length < Smb1InfoLevels.ALL_INFO_FIXED)
        {
            throw new Smb1Exception("SMB_QUERY_FILE_ALL_INFO needs " + Smb1InfoLevels.ALL_INFO_FIXED
                + " bytes but the server returned " + (all == null ? 0 : all.length));
        }
        Buf in = new Buf(all);
        long creation = in.readLongAt(0);
        long access = in.readLongAt(8);
        long write = in.readLongAt(16);
        long change = in.readLongAt(24);
        int attributes = in.readIntAt(32);
                                                //   4  pad1
        long allocation = in.readLongAt(40);
        long endOfFile = in.readLongAt(48);
        int linkCount = in.readIntAt(56);
        int deletePending = in.readUByteAt(60);
        int directory = in.readUByteAt(61);
                                                //   2  pad2
        int eaSize = in.readIntAt(64);
        // Read unsigned; the name is then clamped to the bytes actually present, so a length of
        // 100 in an 80-byte block yields 8 name bytes.
        long nameLength = in.readUIntAt(68);
                                                //   FileName follows
        int take = (int) Math.min(nameLength, all.length - Smb1InfoLevels.ALL_INFO_FIXED);
        byte[] name = Arrays.copyOfRange(all, Smb1InfoLevels.ALL_INFO_FIXED,
            Smb1InfoLevels.ALL_INFO_FIXED + take);

        Buf out = new Buf(128);
        switch (fsccClass)
        {
            case 4: // FileBasicInformation
                basic(out, creation, access, write, change, attributes);
                break;

            case 5: // FileStandardInformation
                standard(out, allocation, endOfFile, linkCount, deletePending, directory);
                break;

            case 7: // FileEaInformation
                out.writeInt(eaSize);
                break;

            case 9: // FileNameInformation
                out.writeInt(name.length).writeBytes(name);
                break;

            case 18: // FileAllInformation
                // Basic (40) plus standard (24), then internal, EA, access, position, mode and
                // alignment sections (32) with only EaSize known, then the name length at 96 and
                // the name at 100.
                basic(out, creation, access, write, change, attributes);
                standard(out, allocation, endOfFile, linkCount, deletePending, directory);
                // IndexNumber, EaSize, AccessFlags, CurrentByteOffset, Mode, AlignmentRequirement
                out.writeLong(0).writeInt(eaSize).writeInt(0).writeLong(0).writeInt(0).writeInt(0);
                out.writeInt(name.length).writeBytes(name);
                break;

            case 34: // FileNetworkOpenInformation
                out.writeLong(creation).writeLong(access).writeLong(write).writeLong(change);
                // 56 bytes: four times, allocation and end of file, attributes, then a zero
                // reserved field.
                out.writeLong(allocation).writeLong(endOfFile).writeInt(attributes).writeInt(0);
                break;

            default:
                throw new IllegalArgumentException("information class " + fsccClass
                    + " cannot be derived from SMB_QUERY_FILE_ALL_INFO");
        }
        return out.toBytes();
    }

    /**
     * Build an {@code SMB_QUERY_FILE_ALL_INFO} block from native basic and
     * standard answers (EA size and name left empty) and derive the requested
     * class from it.
     */
    public static byte[] composeFromBasicAndStandard(byte[] basic, byte[] standard, int fsccClass)
    {
        // Padding guarantees the 36 and 22 bytes copied below exist even for short answers.
        byte[] b = padNative(4, basic);
        byte[] s = padNative(5, standard);
        Buf all = new Buf(Smb1InfoLevels.ALL_INFO_FIXED);
        // The four times and attributes; the basic reserved field gives way to pad1 so the
        // standard fields land at 40 as in SMB_QUERY_FILE_ALL_INFO.
        all.writeBytes(b, 0, 36);
        all.writeInt(0);                             //           4  pad1
        // Sizes, link count and the two flags; the standard reserved field becomes pad2, giving
        // 36+4+22+2+4+4 = 72 bytes.
        all.writeBytes(s, 0, 22);
        all.writeShort(0);                           //           2  pad2
        all.writeInt(0);                             //           4  EaSize
        all.writeInt(0);                             //           4  FileNameLength
        // With FileNameLength zero, a derived name class comes back with an empty name.
        return fromAllInfo(all.toBytes(), fsccClass);
    }

    private static void basic(Buf out, long creation, long access, long write, long change, int attributes)
    {
        out.writeLong(creation).writeLong(access).writeLong(write).writeLong(change)
            .writeInt(attributes).writeInt(0);
    }

    private static void standard(Buf out, long allocation, long endOfFile, int linkCount,
        int deletePending, int directory)
    {
        out.writeLong(allocation).writeLong(endOfFile).writeInt(linkCount)
            .writeByte(deletePending).writeByte(directory).writeShort(0);
    }

    /**
     * The SMB1 level to query for a filesystem information class, or -1.
     * The full-size class is answered from the size level; see
     * {@link #fsAnswer(int, byte[])}.
     */
    public static int fsLevel(int fsClass)
    {
        switch (fsClass)
        {
            case 1: return 0x102; // FileFsVolumeInformation -> SMB_QUERY_FS_VOLUME_INFO
            // fsAnswer returns this class unchanged, as SMB_QUERY_FS_SIZE_INFO already has its
            // 24-byte layout.
            case 3:               // FileFsSizeInformation
            case 7: return 0x103; // FileFsFullSizeInformation -> SMB_QUERY_FS_SIZE_INFO
            case 4: return 0x104; // FileFsDeviceInformation -> SMB_QUERY_FS_DEVICE_INFO
            case 5: return 0x105; // FileFsAttributeInformation -> SMB_QUERY_FS_ATTRIBUTE_INFO
            default:
                return -1;
        }
    }

    /**
     * Reshape an SMB1 answer into the layout of the requested filesystem class.
     *
     * <p>Only the full-size class needs work: its answer comes from
     * {@code SMB_QUERY_FS_SIZE_INFO} (total units, free units, sectors per
     * unit, bytes per sector) and is widened to
     * {@code FileFsFullSizeInformation}, with the free units reported as both
     * caller-available and actually available. Every other class is returned
     * unchanged.
     *
     * @throws Smb1Exception if a size answer is shorter than 24 bytes
     */
    public static byte[] fsAnswer(int fsClass, byte[] body)
    {
        if (fsClass != 7)
        {
            return body;
        }
        if (body.length < 24)
        {
            throw new Smb1Exception("SMB_QUERY_FS_SIZE_INFO needs 24 bytes but the server returned "
                + body.length);
        }
        Buf in = new Buf(body);
        Buf out = new Buf(32);
        long total = in.readLongAt(0);
        // The SMB1 answer carries a single free count, so it fills both available slots below.
        long free = in.readLongAt(8);
        // TotalAllocationUnits, CallerAvailableAllocationUnits, ActualAvailableAllocationUnits
        out.writeLong(total).writeLong(free).writeLong(free);
        // SectorsPerAllocationUnit, BytesPerSector
        out.writeInt(in.readIntAt(16)).writeInt(in.readIntAt(20));
        // 32 bytes: three 8-byte counts and two 4-byte sizes.
        return out.toBytes();
    }

    /** The SMB1 level to send a set-information call for the given class as, or -1. */
    public static int setLevel(int fsccClass)
    {
        switch (fsccClass)
        {
            case 4:  return 0x101; // FileBasicInformation -> SMB_SET_FILE_BASIC_INFO
            case 13: return 0x102; // FileDispositionInformation -> SMB_SET_FILE_DISPOSITION_INFO
            case 19: return 0x103; // FileAllocationInformation -> SMB_SET_FILE_ALLOCATION_INFO
            case 20: return 0x104; // FileEndOfFileInformation -> SMB_SET_FILE_END_OF_FILE_INFO
            default:
                return -1;
        }
    }
}
