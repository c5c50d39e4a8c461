/*
 * Names the ONC RPC message, reply, accept and reject codes as constants, and turns numeric
 * auth_stat, accept_stat and flavour codes into names for messages. A code with no known name
 * becomes its kind followed by the number, so unknown values still print.
 */
package net.velledex.rpc;

/** Protocol constants of ONC RPC version 2 (RFC 5531) and their names. */
public final class RpcConst {
    /**
     * msg_type values: the first word after the xid tells a call from a reply.
     */
    public static final int MSG_CALL = 0;
    public static final int MSG_REPLY = 1;
    public static final int RPC_VERSION = 2;

    /** reply_stat */
    public static final int REPLY_ACCEPTED = 0;
    /**
     * After REPLY_DENIED the next word is a reject_stat, where 0 means RPC_MISMATCH. After
     * REPLY_ACCEPTED, 0 is SUCCESS. The same number means different things in each branch.
     */
    public static final int REPLY_DENIED = 1;

    /** accept_stat */
    public static final int SUCCESS = 0;
    public static final int PROG_MISMATCH = 2;

    /** reject_stat */
    public static final int RPC_MISMATCH = 0;
    public static final int AUTH_ERROR = 1;

    private RpcConst() {
    }

    /** The name of an auth_stat, including the RPCSEC_GSS ones of RFC 2203. */
    public static String authStatName(int stat) {
        // Codes 8 to 12 and anything above 14 have no name here; 9, for example, becomes
        // "auth_stat 9".
        return switch (stat) {
            case 0 -> "AUTH_OK";
            case 1 -> "AUTH_BADCRED";
            case 2 -> "AUTH_REJECTEDCRED";
            case 3 -> "AUTH_BADVERF";
            case 4 -> "AUTH_REJECTEDVERF";
            case 5 -> "AUTH_TOOWEAK";
            case 6 -> "AUTH_INVALIDRESP";
            case 7 -> "AUTH_FAILED";
            case 13 -> "RPCSEC_GSS_CREDPROBLEM";
            case 14 -> "RPCSEC_GSS_CTXPROBLEM";
            default -> "auth_stat " + stat;
        };
    }

    /** The name of an accept_stat. */
    public static String acceptStatName(int stat) {
        return switch (stat) {
            case 0 -> "SUCCESS";
            case 1 -> "PROG_UNAVAIL";
            case 2 -> "PROG_MISMATCH";
            case 3 -> "PROC_UNAVAIL";
            case 4 -> "GARBAGE_ARGS";
            case 5 -> "SYSTEM_ERR";
            default -> "accept_stat " + stat;
        };
    }

    /** The name of a credential flavour. */
    public static String flavorName(int flavor) {
        // Flavors 4 and 5 are not listed and print as "flavor 4" or "flavor 5".
        return switch (flavor) {
            case 0 -> "AUTH_NONE";
            case 1 -> "AUTH_SYS";
            case 2 -> "AUTH_SHORT";
            case 3 -> "AUTH_DH";
            case 6 -> "RPCSEC_GSS";
            default -> "flavor " + flavor;
        };
    }
}
