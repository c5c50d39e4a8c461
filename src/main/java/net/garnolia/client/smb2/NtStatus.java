/*
 * Maps NT status codes to printable names. The public constants are plain ints; the static
 * initializer registers each one, plus a few codes without a constant, in NAMES through the
 * private two-argument name, which adds the STATUS_ prefix. The public one-argument name then
 * looks a code up and falls back to hex. NAMES is filled once during class initialization, and
 * afterwards only lookups read it.
 */
package net.garnolia.client.smb2;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** NT status codes (MS-ERREF 2.3) that SMB servers answer with, and their names. */
public final class NtStatus {

    /**
     * The top two bits give the severity: 0x0 success or information, 0x8 warning, 0xC error. Java
     * ints are signed, so warning and error codes are negative; 0xC0000022 is -1073741790. Compare
     * them with == or unsigned methods, never with < or >.
     */
    public static final int SUCCESS = 0x00000000;
    public static final int PENDING = 0x00000103;
    /**
     * Warning severity (0x8...), unlike BUFFER_TOO_SMALL below, which has error severity (0xC...).
     * A check on the top bits alone therefore treats the two differently.
     */
    public static final int BUFFER_OVERFLOW = 0x80000005;
    public static final int NO_MORE_FILES = 0x80000006;
    public static final int STOPPED_ON_SYMLINK = 0x8000002D;
    public static final int UNSUCCESSFUL = 0xC0000001;
    public static final int NOT_IMPLEMENTED = 0xC0000002;
    public static final int INVALID_INFO_CLASS = 0xC0000003;
    public static final int INVALID_HANDLE = 0xC0000008;
    public static final int INVALID_PARAMETER = 0xC000000D;
    public static final int NO_SUCH_FILE = 0xC000000F;
    public static final int INVALID_DEVICE_REQUEST = 0xC0000010;
    public static final int END_OF_FILE = 0xC0000011;
    public static final int MORE_PROCESSING_REQUIRED = 0xC0000016;
    public static final int ACCESS_DENIED = 0xC0000022;
    public static final int BUFFER_TOO_SMALL = 0xC0000023;
    public static final int OBJECT_NAME_INVALID = 0xC0000033;
    public static final int OBJECT_NAME_NOT_FOUND = 0xC0000034;
    public static final int OBJECT_NAME_COLLISION = 0xC0000035;
    public static final int OBJECT_PATH_INVALID = 0xC0000039;
    public static final int OBJECT_PATH_NOT_FOUND = 0xC000003A;
    public static final int OBJECT_PATH_SYNTAX_BAD = 0xC000003B;
    public static final int SHARING_VIOLATION = 0xC0000043;
    public static final int DELETE_PENDING = 0xC0000056;
    public static final int PRIVILEGE_NOT_HELD = 0xC0000061;
    public static final int WRONG_PASSWORD = 0xC000006A;
    public static final int LOGON_FAILURE = 0xC000006D;
    public static final int ACCOUNT_RESTRICTION = 0xC000006E;
    public static final int INVALID_LOGON_HOURS = 0xC000006F;
    public static final int INVALID_WORKSTATION = 0xC0000070;
    public static final int PASSWORD_EXPIRED = 0xC0000071;
    public static final int ACCOUNT_DISABLED = 0xC0000072;
    public static final int DISK_FULL = 0xC000007F;
    public static final int INSUFFICIENT_RESOURCES = 0xC000009A;
    public static final int FILE_IS_A_DIRECTORY = 0xC00000BA;
    public static final int NOT_SUPPORTED = 0xC00000BB;
    public static final int NETWORK_NAME_DELETED = 0xC00000C9;
    public static final int NETWORK_ACCESS_DENIED = 0xC00000CA;
    public static final int BAD_NETWORK_NAME = 0xC00000CC;
    public static final int REQUEST_NOT_ACCEPTED = 0xC00000D0;
    public static final int DIRECTORY_NOT_EMPTY = 0xC0000101;
    /**
     * The low bits match PENDING (0x103), but the severity differs, so the keys are distinct:
     * 0x00000103 names PENDING and 0xC0000103 names NOT_A_DIRECTORY.
     */
    public static final int NOT_A_DIRECTORY = 0xC0000103;
    public static final int CANCELLED = 0xC0000120;
    public static final int FILE_CLOSED = 0xC0000128;
    public static final int USER_SESSION_DELETED = 0xC0000203;
    /**
     * Listed out of numeric order; a lookup in a hash map does not depend on order.
     */
    public static final int NETWORK_SESSION_EXPIRED = 0xC000035C;
    public static final int ACCOUNT_LOCKED_OUT = 0xC0000234;
    public static final int PATH_NOT_COVERED = 0xC0000257;
    public static final int NOT_A_REPARSE_POINT = 0xC0000275;

    /**
     * Keyed by boxed Integer. Only the private name method writes to it, and only the static block
     * below calls that method.
     */
    private static final Map<Integer, String> NAMES = new HashMap<>();

    static {
        // Each call stores the code with its prefixed name. If a code were registered twice, the
        // later call would win, because put replaces the earlier value.
        name(SUCCESS, "SUCCESS");
        name(PENDING, "PENDING");
        name(BUFFER_OVERFLOW, "BUFFER_OVERFLOW");
        name(NO_MORE_FILES, "NO_MORE_FILES");
        name(STOPPED_ON_SYMLINK, "STOPPED_ON_SYMLINK");
        name(UNSUCCESSFUL, "UNSUCCESSFUL");
        name(NOT_IMPLEMENTED, "NOT_IMPLEMENTED");
        name(INVALID_INFO_CLASS, "INVALID_INFO_CLASS");
        name(INVALID_HANDLE, "INVALID_HANDLE");
        name(INVALID_PARAMETER, "INVALID_PARAMETER");
        name(NO_SUCH_FILE, "NO_SUCH_FILE");
        name(INVALID_DEVICE_REQUEST, "INVALID_DEVICE_REQUEST");
        name(END_OF_FILE, "END_OF_FILE");
        name(MORE_PROCESSING_REQUIRED, "MORE_PROCESSING_REQUIRED");
        name(ACCESS_DENIED, "ACCESS_DENIED");
        name(BUFFER_TOO_SMALL, "BUFFER_TOO_SMALL");
        name(OBJECT_NAME_INVALID, "OBJECT_NAME_INVALID");
        name(OBJECT_NAME_NOT_FOUND, "OBJECT_NAME_NOT_FOUND");
        name(OBJECT_NAME_COLLISION, "OBJECT_NAME_COLLISION");
        name(OBJECT_PATH_INVALID, "OBJECT_PATH_INVALID");
        name(OBJECT_PATH_NOT_FOUND, "OBJECT_PATH_NOT_FOUND");
        name(OBJECT_PATH_SYNTAX_BAD, "OBJECT_PATH_SYNTAX_BAD");
        name(SHARING_VIOLATION, "SHARING_VIOLATION");
        name(DELETE_PENDING, "DELETE_PENDING");
        name(PRIVILEGE_NOT_HELD, "PRIVILEGE_NOT_HELD");
        name(WRONG_PASSWORD, "WRONG_PASSWORD");
        name(LOGON_FAILURE, "LOGON_FAILURE");
        name(ACCOUNT_RESTRICTION, "ACCOUNT_RESTRICTION");
        name(INVALID_LOGON_HOURS, "INVALID_LOGON_HOURS");
        name(INVALID_WORKSTATION, "INVALID_WORKSTATION");
        name(PASSWORD_EXPIRED, "PASSWORD_EXPIRED");
        name(ACCOUNT_DISABLED, "ACCOUNT_DISABLED");
        name(DISK_FULL, "DISK_FULL");
        name(INSUFFICIENT_RESOURCES, "INSUFFICIENT_RESOURCES");
        name(FILE_IS_A_DIRECTORY, "FILE_IS_A_DIRECTORY");
        name(NOT_SUPPORTED, "NOT_SUPPORTED");
        name(NETWORK_NAME_DELETED, "NETWORK_NAME_DELETED");
        name(NETWORK_ACCESS_DENIED, "NETWORK_ACCESS_DENIED");
        name(BAD_NETWORK_NAME, "BAD_NETWORK_NAME");
        name(REQUEST_NOT_ACCEPTED, "REQUEST_NOT_ACCEPTED");
        name(DIRECTORY_NOT_EMPTY, "DIRECTORY_NOT_EMPTY");
        name(NOT_A_DIRECTORY, "NOT_A_DIRECTORY");
        name(CANCELLED, "CANCELLED");
        name(FILE_CLOSED, "FILE_CLOSED");
        name(USER_SESSION_DELETED, "USER_SESSION_DELETED");
        name(NETWORK_SESSION_EXPIRED, "NETWORK_SESSION_EXPIRED");
        name(ACCOUNT_LOCKED_OUT, "ACCOUNT_LOCKED_OUT");
        name(PATH_NOT_COVERED, "PATH_NOT_COVERED");
        name(NOT_A_REPARSE_POINT, "NOT_A_REPARSE_POINT");
        // Codes the SMB 1 DOS error mapping produces and no client path branches on.
        name(0xC00000A2, "MEDIA_WRITE_PROTECTED");
        // These codes have no public constant, so callers see them only as names returned by
        // name(int).
        name(0xC00000AD, "INVALID_PIPE_STATE");
        name(0xC00000AE, "PIPE_BUSY");
        name(0xC00000B0, "PIPE_DISCONNECTED");
        name(0xC00000CB, "BAD_DEVICE_TYPE");
        name(0xC0000054, "FILE_LOCK_CONFLICT");
        name(0xC000011F, "TOO_MANY_OPENED_FILES");
        name(0xC0000148, "INVALID_LEVEL");
    }

    private NtStatus() {}

    /**
     * Adds the STATUS_ prefix here, so the map holds finished names and the lookup returns them
     * without building a string.
     */
    private static void name(int status, String name) {
        NAMES.put(status, "STATUS_" + name);
    }

    /**
     * The symbolic name, e.g. {@code STATUS_ACCESS_DENIED}, or {@code 0x} and eight hex digits for
     * a code without one.
     */
    public static String name(int status) {
        // The int is autoboxed for the lookup, so a negative code such as 0xC0000022 finds its
        // entry as usual.
        String name = NAMES.get(status);
        // %08X prints the int as unsigned, zero-padded hex: 5 gives 0x00000005 and an unregistered
        // 0xC0000999 gives 0xC0000999. Locale.ROOT keeps the output free of locale-specific
        // formatting.
        return name != null ? name : String.format(Locale.ROOT, "0x%08X", status);
    }
}
