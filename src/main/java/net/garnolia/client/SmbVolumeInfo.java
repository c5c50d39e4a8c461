package net.garnolia.client;

import net.garnolia.client.util.Buf;

/**
 * What the server says about the volume behind a share (MS-FSCC 2.5: FileFsVolumeInformation,
 * FileFsAttributeInformation, FileFsFullSizeInformation).
 *
 * @param fileSystemAttributes the FileSystemAttributes flags
 * @param blockSize            bytes per allocation unit
 * @param freeBytes            free space on the volume
 * @param availableBytes       free space this user may use
 */
public record SmbVolumeInfo(String label, int serialNumber, String fileSystemName, int fileSystemAttributes,
        long blockSize, long totalBytes, long freeBytes, long availableBytes) {

    /** FILE_CASE_SENSITIVE_SEARCH. */
    private static final int CASE_SENSITIVE_SEARCH = 0x1;

    public boolean isCaseSensitive() {
        return (fileSystemAttributes & CASE_SENSITIVE_SEARCH) != 0;
    }

    /** From the three information blocks, each in its MS-FSCC layout. */
    static SmbVolumeInfo of(byte[] volume, byte[] attribute, byte[] fullSize) {
        Buf v = new Buf(volume);
        Buf a = new Buf(attribute);
        Buf size = new Buf(fullSize);
        long block = size.readUIntAt(24) * size.readUIntAt(28);
        return new SmbVolumeInfo(Smb2DiskShare.utf16(volume, 18, v.readUIntAt(12)), v.readIntAt(8),
                Smb2DiskShare.utf16(attribute, 12, a.readUIntAt(8)), a.readIntAt(0), block,
                size.readLongAt(0) * block, size.readLongAt(16) * block, size.readLongAt(8) * block);
    }
}
