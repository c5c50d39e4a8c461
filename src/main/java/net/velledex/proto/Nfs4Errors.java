/*
 * Gives nfsstat4 numbers readable names for messages and sorts a few statuses into the two cases
 * the client acts on: a request worth sending again after a pause, and a session that must be
 * rebuilt. The public constants are the statuses tested by value; NAMES is used only for printing
 * and covers far more codes than the tests do. All members are static, and the private constructor
 * keeps the class from being instantiated.
 */
package net.velledex.proto;

import java.util.Map;

/** NFSv4.1 status codes (nfsstat4, RFC 8881 section 15) and how the client treats them. */
public final class Nfs4Errors {
   public static final int NFS4_OK = 0;
   public static final int NFS4ERR_NOENT = 2;
   public static final int NFS4ERR_EXIST = 17;
   /**
    * NFS4ERR_DELAY and NFS4ERR_GRACE are the only two statuses isRetryable accepts.
    */
   public static final int NFS4ERR_DELAY = 10008;
   public static final int NFS4ERR_DENIED = 10010;
   public static final int NFS4ERR_GRACE = 10013;
   /**
    * NFS4ERR_STALE_CLIENTID, NFS4ERR_BADSESSION and NFS4ERR_DEADSESSION are the three statuses
    * isSessionDead accepts.
    */
   public static final int NFS4ERR_STALE_CLIENTID = 10022;
   public static final int NFS4ERR_BADSESSION = 10052;
   public static final int NFS4ERR_COMPLETE_ALREADY = 10054;
   public static final int NFS4ERR_DEADSESSION = 10078;

   /**
    * Map.ofEntries gives an immutable map and throws at class load on a repeated key, so each
    * number may appear only once. A number missing from the list is not an error: name falls back
    * to the generic form for it.
    */
   private static final Map<Integer, String> NAMES = Map.ofEntries(
         Map.entry(0, "NFS4_OK"), Map.entry(1, "NFS4ERR_PERM"), Map.entry(2, "NFS4ERR_NOENT"),
         Map.entry(5, "NFS4ERR_IO"), Map.entry(6, "NFS4ERR_NXIO"), Map.entry(13, "NFS4ERR_ACCESS"),
         Map.entry(17, "NFS4ERR_EXIST"), Map.entry(18, "NFS4ERR_XDEV"), Map.entry(20, "NFS4ERR_NOTDIR"),
         Map.entry(21, "NFS4ERR_ISDIR"), Map.entry(22, "NFS4ERR_INVAL"), Map.entry(27, "NFS4ERR_FBIG"),
         Map.entry(28, "NFS4ERR_NOSPC"), Map.entry(30, "NFS4ERR_ROFS"), Map.entry(31, "NFS4ERR_MLINK"),
         Map.entry(63, "NFS4ERR_NAMETOOLONG"), Map.entry(66, "NFS4ERR_NOTEMPTY"),
         Map.entry(69, "NFS4ERR_DQUOT"), Map.entry(70, "NFS4ERR_STALE"),
         Map.entry(10001, "NFS4ERR_BADHANDLE"), Map.entry(10003, "NFS4ERR_BAD_COOKIE"),
         Map.entry(10004, "NFS4ERR_NOTSUPP"), Map.entry(10005, "NFS4ERR_TOOSMALL"),
         Map.entry(10006, "NFS4ERR_SERVERFAULT"), Map.entry(10007, "NFS4ERR_BADTYPE"),
         Map.entry(10008, "NFS4ERR_DELAY"), Map.entry(10009, "NFS4ERR_SAME"),
         Map.entry(10010, "NFS4ERR_DENIED"), Map.entry(10011, "NFS4ERR_EXPIRED"),
         Map.entry(10012, "NFS4ERR_LOCKED"), Map.entry(10013, "NFS4ERR_GRACE"),
         Map.entry(10014, "NFS4ERR_FHEXPIRED"), Map.entry(10015, "NFS4ERR_SHARE_DENIED"),
         Map.entry(10016, "NFS4ERR_WRONGSEC"), Map.entry(10017, "NFS4ERR_CLID_INUSE"),
         Map.entry(10018, "NFS4ERR_RESOURCE"), Map.entry(10019, "NFS4ERR_MOVED"),
         Map.entry(10020, "NFS4ERR_NOFILEHANDLE"), Map.entry(10021, "NFS4ERR_MINOR_VERS_MISMATCH"),
         Map.entry(10022, "NFS4ERR_STALE_CLIENTID"), Map.entry(10023, "NFS4ERR_STALE_STATEID"),
         Map.entry(10024, "NFS4ERR_OLD_STATEID"), Map.entry(10025, "NFS4ERR_BAD_STATEID"),
         Map.entry(10026, "NFS4ERR_BAD_SEQID"), Map.entry(10027, "NFS4ERR_NOT_SAME"),
         Map.entry(10028, "NFS4ERR_LOCK_RANGE"), Map.entry(10029, "NFS4ERR_SYMLINK"),
         Map.entry(10030, "NFS4ERR_RESTOREFH"), Map.entry(10031, "NFS4ERR_LEASE_MOVED"),
         Map.entry(10032, "NFS4ERR_ATTRNOTSUPP"), Map.entry(10033, "NFS4ERR_NO_GRACE"),
         Map.entry(10034, "NFS4ERR_RECLAIM_BAD"), Map.entry(10035, "NFS4ERR_RECLAIM_CONFLICT"),
         Map.entry(10036, "NFS4ERR_BADXDR"), Map.entry(10037, "NFS4ERR_LOCKS_HELD"),
         Map.entry(10038, "NFS4ERR_OPENMODE"), Map.entry(10039, "NFS4ERR_BADOWNER"),
         Map.entry(10040, "NFS4ERR_BADCHAR"), Map.entry(10041, "NFS4ERR_BADNAME"),
         Map.entry(10042, "NFS4ERR_BAD_RANGE"), Map.entry(10043, "NFS4ERR_LOCK_NOTSUPP"),
         Map.entry(10044, "NFS4ERR_OP_ILLEGAL"), Map.entry(10045, "NFS4ERR_DEADLOCK"),
         Map.entry(10046, "NFS4ERR_FILE_OPEN"), Map.entry(10047, "NFS4ERR_ADMIN_REVOKED"),
         Map.entry(10048, "NFS4ERR_CB_PATH_DOWN"), Map.entry(10049, "NFS4ERR_BADIOMODE"),
         Map.entry(10050, "NFS4ERR_BADLAYOUT"), Map.entry(10051, "NFS4ERR_BAD_SESSION_DIGEST"),
         Map.entry(10052, "NFS4ERR_BADSESSION"), Map.entry(10053, "NFS4ERR_BADSLOT"),
         Map.entry(10054, "NFS4ERR_COMPLETE_ALREADY"), Map.entry(10055, "NFS4ERR_CONN_NOT_BOUND_TO_SESSION"),
         Map.entry(10056, "NFS4ERR_DELEG_ALREADY_WANTED"), Map.entry(10057, "NFS4ERR_BACK_CHAN_BUSY"),
         Map.entry(10058, "NFS4ERR_LAYOUTTRYLATER"), Map.entry(10059, "NFS4ERR_LAYOUTUNAVAILABLE"),
         Map.entry(10060, "NFS4ERR_NOMATCHING_LAYOUT"), Map.entry(10061, "NFS4ERR_RECALLCONFLICT"),
         Map.entry(10062, "NFS4ERR_UNKNOWN_LAYOUTTYPE"), Map.entry(10063, "NFS4ERR_SEQ_MISORDERED"),
         Map.entry(10064, "NFS4ERR_SEQUENCE_POS"), Map.entry(10065, "NFS4ERR_REQ_TOO_BIG"),
         Map.entry(10066, "NFS4ERR_REP_TOO_BIG"), Map.entry(10067, "NFS4ERR_REP_TOO_BIG_TO_CACHE"),
         Map.entry(10068, "NFS4ERR_RETRY_UNCACHED_REP"), Map.entry(10069, "NFS4ERR_UNSAFE_COMPOUND"),
         Map.entry(10070, "NFS4ERR_TOO_MANY_OPS"), Map.entry(10071, "NFS4ERR_OP_NOT_IN_SESSION"),
         Map.entry(10072, "NFS4ERR_HASH_ALG_UNSUPP"), Map.entry(10074, "NFS4ERR_CLIENTID_BUSY"),
         Map.entry(10075, "NFS4ERR_PNFS_IO_HOLE"), Map.entry(10076, "NFS4ERR_SEQ_FALSE_RETRY"),
         Map.entry(10077, "NFS4ERR_BAD_HIGH_SLOT"), Map.entry(10078, "NFS4ERR_DEADSESSION"),
         Map.entry(10079, "NFS4ERR_ENCR_ALG_UNSUPP"), Map.entry(10080, "NFS4ERR_PNFS_NO_LAYOUT"),
         Map.entry(10081, "NFS4ERR_NOT_ONLY_OP"), Map.entry(10082, "NFS4ERR_WRONG_CRED"),
         Map.entry(10083, "NFS4ERR_WRONG_TYPE"), Map.entry(10084, "NFS4ERR_DIRDELEG_UNAVAIL"),
         Map.entry(10085, "NFS4ERR_REJECT_DELEG"), Map.entry(10086, "NFS4ERR_RETURNCONFLICT"),
         Map.entry(10087, "NFS4ERR_DELEG_REVOKED"));

   /**
    * Holds only constants and static helpers, so it is never instantiated.
    */
   private Nfs4Errors() {
   }

   /** The status's name, e.g. "NFS4ERR_NOENT", or "NFS4ERR_n" for a number with none. */
   public static String name(int status) {
      // getOrDefault means the result is never null. For example, name(2) gives "NFS4ERR_NOENT"
      // from the table, name(99) has no entry and gives "NFS4ERR_99", and name(0) gives "NFS4_OK"
      // because success is listed too.
      return NAMES.getOrDefault(status, "NFS4ERR_" + status);
   }

   /** Whether the same request may succeed when sent again a little later. */
   public static boolean isRetryable(int status) {
      // Every other status returns false, NFS4_OK included. So a true result already means the
      // request failed, and any status not listed here is treated as final by this test.
      return status == NFS4ERR_DELAY || status == NFS4ERR_GRACE;
   }

   /** Whether the server no longer knows the session or the client id behind it, so a new
    *  one has to be made. */
   public static boolean isSessionDead(int status) {
      // STALE_CLIENTID is counted with the two session errors because a session cannot outlive the
      // client id it was created under. Any other status returns false, including slot and
      // sequence errors such as NFS4ERR_BADSLOT, which leave the session itself standing.
      return status == NFS4ERR_BADSESSION || status == NFS4ERR_DEADSESSION || status == NFS4ERR_STALE_CLIENTID;
   }
}
