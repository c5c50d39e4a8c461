package net.garnolia.client.smb1;

/**
 * SMB1 status mapping onto {@code NT_STATUS} codes.
 *
 * <p>SMB1 has two error encodings, selected by bit {@code 0x4000} of
 * {@code Flags2}:
 * <ul>
 *   <li>a 32-bit {@code NT_STATUS}, used verbatim when the flag is set;</li>
 *   <li>a DOS pair of a 1-byte error <em>class</em> (00 success, 01 DOS, 02
 *       server, 03 hardware) and a 16-bit <em>code</em>.</li>
 * </ul>
 *
 * <p>Only the DOS codes listed here are mapped; everything else becomes
 * {@code STATUS_UNSUCCESSFUL}.
 */
public final class Smb1Status
{
    private Smb1Status()
    {
    }

    // ---- the NT_STATUS codes this driver branches on ----

    /** {@code STATUS_INVALID_LEVEL}. */
    public static final int INVALID_LEVEL = 0xC0000148;

    /** {@code STATUS_BAD_DEVICE_TYPE}. */
    public static final int BAD_DEVICE_TYPE = 0xC00000CB;

    // ---- DOS error classes ----

    private static final int ERRDOS = 0x01;
    private static final int ERRSRV = 0x02;
    private static final int ERRHRD = 0x03;

    /**
     * Map a DOS-format error class/code to an {@code NT_STATUS}.
     *
     * <p>Class 0 is success; an unrecognised class or code collapses to
     * {@code STATUS_UNSUCCESSFUL}, so callers that test for a specific value
     * never match by accident.
     *
     * @param errClass {@code ErrorClass}
     * @param code     {@code ErrorCode}
     * @return a {@code NT_STATUS} value
     */
    public static int fromDos(int errClass, int code)
    {
        // Class 0 means success whatever the code holds.
        if (errClass == 0)
        {
            return 0;
        }
        switch (errClass)
        {
            case ERRDOS:
                // Every inner switch returns from each case, including its default, so no outer
                // case falls through to the next class.
                switch (code)
                {
                    case 0x01: return 0xC0000002;   // ERRbadfunc -> STATUS_NOT_IMPLEMENTED
                    case 0x02: return 0xC0000034;   // ERRbadfile -> STATUS_OBJECT_NAME_NOT_FOUND
                    case 0x03: return 0xC000003A;   // ERRbadpath -> STATUS_OBJECT_PATH_NOT_FOUND
                    case 0x04: return 0xC000011F;   // ERRnofids -> STATUS_TOO_MANY_OPENED_FILES
                    case 0x05: return 0xC0000022;   // ERRnoaccess -> STATUS_ACCESS_DENIED
                    case 0x06: return 0xC0000008;   // ERRbadfid -> STATUS_INVALID_HANDLE
                    case 0x08: return 0xC000009A;   // ERRnomem -> STATUS_INSUFFICIENT_RESOURCES
                    // Several DOS codes share one NT_STATUS (0x05 and 0x0C, 0x10 and 0x91, 0x50
                    // and 0xB7), so the mapping cannot be reversed.
                    case 0x0C: return 0xC0000022;   // ERRbadaccess -> STATUS_ACCESS_DENIED
                    case 0x10: return 0xC0000101;   // ERRremcd -> STATUS_DIRECTORY_NOT_EMPTY
                    // STATUS_NO_MORE_FILES here and STATUS_BUFFER_OVERFLOW below are warning
                    // values, non-zero, so Smb1Reply.succeeded reports false for them.
                    case 0x12: return 0x80000006;   // ERRnofiles -> STATUS_NO_MORE_FILES
                    case 0x20: return 0xC0000043;   // ERRbadshare -> STATUS_SHARING_VIOLATION
                    case 0x21: return 0xC0000054;   // ERRlock -> STATUS_FILE_LOCK_CONFLICT
                    case 0x32: return 0xC00000BB;   // ERRunsup -> STATUS_NOT_SUPPORTED
                    case 0x50: return 0xC0000035;   // ERRfilexists -> STATUS_OBJECT_NAME_COLLISION
                    case 0x57: return 0xC000000D;   // ERRinvalidparam -> STATUS_INVALID_PARAMETER
                    case 0x70: return 0xC000007F;   // ERRdiskfull -> STATUS_DISK_FULL
                    case 0x7B: return 0xC0000033;   // ERRinvalidname -> STATUS_OBJECT_NAME_INVALID
                    case 0x7C: return INVALID_LEVEL; // ERRunknownlevel
                    case 0x91: return 0xC0000101;   // ERRdirnotempty -> STATUS_DIRECTORY_NOT_EMPTY
                    case 0xB7: return 0xC0000035;   // ERRalreadyexists -> STATUS_OBJECT_NAME_COLLISION
                    case 0xE6: return 0xC00000AD;   // ERRbadpipe -> STATUS_INVALID_PIPE_STATE
                    case 0xE7: return 0xC00000AE;   // ERRpipebusy -> STATUS_PIPE_BUSY
                    case 0xE9: return 0xC00000B0;   // ERRnotconnected -> STATUS_PIPE_DISCONNECTED
                    case 0xEA: return 0x80000005;   // ERRmoredata -> STATUS_BUFFER_OVERFLOW
                    default:   return 0xC0000001;   // STATUS_UNSUCCESSFUL
                }
            case ERRSRV:
                switch (code)
                {
                    case 0x01: return 0xC0000001;     // ERRerror -> STATUS_UNSUCCESSFUL
                    case 0x02: return 0xC000006D;     // ERRbadpw -> STATUS_LOGON_FAILURE
                    case 0x04: return 0xC0000022;     // ERRaccess -> STATUS_ACCESS_DENIED
                    case 0x05: return 0xC00000C9;     // ERRinvtid -> STATUS_NETWORK_NAME_DELETED
                    case 0x06: return 0xC00000CC;     // ERRinvnetname -> STATUS_BAD_NETWORK_NAME
                    case 0x07: return BAD_DEVICE_TYPE; // ERRinvdevice
                    case 0x5B: return 0xC0000203;     // ERRbaduid -> STATUS_USER_SESSION_DELETED
                    // Code 0xFFFF can match because Smb1Reply reads the code as an unsigned short.
                    case 0xFFFF: return 0xC00000BB;   // ERRnosupport -> STATUS_NOT_SUPPORTED
                    default:   return 0xC0000001;     // STATUS_UNSUCCESSFUL
                }
            case ERRHRD:
                switch (code)
                {
                    case 0x13: return 0xC00000A2;   // ERRnowrite -> STATUS_MEDIA_WRITE_PROTECTED
                    case 0x1F: return 0xC0000001;   // ERRgeneral -> STATUS_UNSUCCESSFUL
                    case 0x20: return 0xC0000043;   // ERRbadshare -> STATUS_SHARING_VIOLATION
                    case 0x21: return 0xC0000054;   // ERRlock -> STATUS_FILE_LOCK_CONFLICT
                    case 0x27: return 0xC000007F;   // ERRdiskfull -> STATUS_DISK_FULL
                    default:   return 0xC0000001;   // STATUS_UNSUCCESSFUL
                }
            default:
                // Unknown classes map like unknown codes.
                return 0xC0000001;
        }
    }
}
