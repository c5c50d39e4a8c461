package net.velledex.proto;

/** Operation numbers of NFSv4.1 (RFC 8881 section 16.2). */
public final class Nfs4Const {
   public static final int OP_SEQUENCE = 53;

   /** OP_ILLEGAL: the result a server gives for an operation number it does not know. */
   private static final int OP_ILLEGAL = 10044;

   /** Names of operations 0 to 58; 0 to 2 are unused. */
   private static final String[] OP_NAMES = {
      null, null, null, "ACCESS", "CLOSE", "COMMIT", "CREATE", "DELEGPURGE", "DELEGRETURN", "GETATTR",
      "GETFH", "LINK", "LOCK", "LOCKT", "LOCKU", "LOOKUP", "LOOKUPP", "NVERIFY", "OPEN", "OPENATTR",
      "OPEN_CONFIRM", "OPEN_DOWNGRADE", "PUTFH", "PUTPUBFH", "PUTROOTFH", "READ", "READDIR", "READLINK",
      "REMOVE", "RENAME", "RENEW", "RESTOREFH", "SAVEFH", "SECINFO", "SETATTR", "SETCLIENTID",
      "SETCLIENTID_CONFIRM", "VERIFY", "WRITE", "RELEASE_LOCKOWNER", "BACKCHANNEL_CTL",
      "BIND_CONN_TO_SESSION", "EXCHANGE_ID", "CREATE_SESSION", "DESTROY_SESSION", "FREE_STATEID",
      "GET_DIR_DELEGATION", "GETDEVICEINFO", "GETDEVICELIST", "LAYOUTCOMMIT", "LAYOUTGET",
      "LAYOUTRETURN", "SECINFO_NO_NAME", "SEQUENCE", "SET_SSV", "TEST_STATEID", "WANT_DELEGATION",
      "DESTROY_CLIENTID", "RECLAIM_COMPLETE",
   };

   private Nfs4Const() {
   }

   /** The operation's name, e.g. "LOOKUP", or "OP_n" for a number with none. */
   public static String opName(int op) {
      if (op == OP_ILLEGAL)
         return "ILLEGAL";
      return op >= 0 && op < OP_NAMES.length && OP_NAMES[op] != null ? OP_NAMES[op] : "OP_" + op;
   }
}
