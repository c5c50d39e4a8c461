package net.garnolia.client.smb2;

/**
 * Values of the SMB2 CREATE request (MS-SMB2 2.2.13) and the file attributes (MS-FSCC 2.6).
 */
public final class NtCreate {

    // DesiredAccess (MS-SMB2 2.2.13.1)
    public static final int FILE_READ_DATA = 0x1;
    public static final int FILE_LIST_DIRECTORY = 0x1;
    public static final int FILE_WRITE_DATA = 0x2;
    public static final int FILE_READ_ATTRIBUTES = 0x80;
    public static final int FILE_WRITE_ATTRIBUTES = 0x100;
    public static final int DELETE = 0x10000;
    public static final int SYNCHRONIZE = 0x100000;
    /** Read, write and append data, read and write attributes and EAs, read control, synchronize. */
    public static final int PIPE_ACCESS = 0x0012019F;

    // ShareAccess
    public static final int SHARE_READ = 0x1;
    public static final int SHARE_WRITE = 0x2;
    public static final int SHARE_DELETE = 0x4;
    public static final int SHARE_ALL = SHARE_READ | SHARE_WRITE | SHARE_DELETE;

    // CreateDisposition
    public static final int FILE_OPEN = 1;
    public static final int FILE_OPEN_IF = 3;
    public static final int FILE_OVERWRITE_IF = 5;

    // CreateOptions
    public static final int FILE_DIRECTORY_FILE = 0x1;
    public static final int FILE_NON_DIRECTORY_FILE = 0x40;
    public static final int FILE_DELETE_ON_CLOSE = 0x1000;

    /** ImpersonationLevel Impersonation. */
    public static final int IMPERSONATION = 2;

    // FileAttributes
    public static final int ATTR_READONLY = 0x1;
    public static final int ATTR_HIDDEN = 0x2;
    public static final int ATTR_SYSTEM = 0x4;
    public static final int ATTR_DIRECTORY = 0x10;
    public static final int ATTR_ARCHIVE = 0x20;
    public static final int ATTR_REPARSE_POINT = 0x400;
    public static final int ATTR_COMPRESSED = 0x800;
    public static final int ATTR_ENCRYPTED = 0x4000;

    private static final int[] FLAGS = {ATTR_DIRECTORY, ATTR_READONLY, ATTR_HIDDEN, ATTR_SYSTEM,
            ATTR_ARCHIVE, ATTR_REPARSE_POINT, ATTR_COMPRESSED, ATTR_ENCRYPTED};
    private static final String LETTERS = "DRHSALCE";

    private NtCreate() {
    }

    /**
     * Eight characters, one per attribute in the order directory, read-only, hidden, system,
     * archive, reparse point, compressed, encrypted: its letter from "DRHSALCE" when set, '-'
     * when not. For example 0x21 gives "-R--A---".
     */
    public static String describeAttributes(int attrs) {
        char[] out = new char[FLAGS.length];
        for (int i = 0; i < FLAGS.length; i++) {
            out[i] = (attrs & FLAGS[i]) != 0 ? LETTERS.charAt(i) : '-';
        }
        return new String(out);
    }
}
