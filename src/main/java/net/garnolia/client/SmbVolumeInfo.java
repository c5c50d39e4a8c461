package net.garnolia.client;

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
}
