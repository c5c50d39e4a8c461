/*
 * Turns the reply of each operation in an NFSv4.1 COMPOUND into a typed record. The static decode
 * reads the operation code and status, then picks by code which body to read. A body is read only
 * when the status is NFS4_OK, except SETATTR's attribute bitmap, which is always read, and the
 * conflicting lock after NFS4ERR_DENIED for LOCK and LOCKT. Shared parts (change_info4,
 * delegations, denied locks, security flavours) have their own small decoders, which are called
 * from inside that switch. Each record reports through opcode() the fixed code that the switch
 * maps to it.
 */
package net.velledex.proto.op;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.velledex.proto.Bitmap4;
import net.velledex.proto.ChannelAttrs;
import net.velledex.proto.Fattr4;
import net.velledex.proto.FileHandle;
import net.velledex.proto.Nfs4Errors;
import net.velledex.proto.SessionId;
import net.velledex.proto.StateOwner;
import net.velledex.proto.StateProtect;
import net.velledex.proto.Stateid;
import net.velledex.proto.Verifier;
import net.velledex.xdr.Xdr;
import net.velledex.xdr.XdrException;

/** Typed COMPOUND results, one per operation {@link NfsOpArg} can send. A failed operation
 *  still gets its own type, with the fields its success would carry left null or zero; the
 *  few failures that carry a body (a denied LOCK or LOCKT, SETATTR) keep it. */
public sealed interface NfsOpRes {
   /** The operation code this result answers. */
   int opcode();

   /** The operation's nfsstat4. */
   int status();

   /**
    * Only NFS4_OK counts; a DENIED LOCK that still carries a body is not OK.
    */
   default boolean isOk() {
      return status() == Nfs4Errors.NFS4_OK;
   }

   /** Reads one resop4: the operation code, its status and its result body. */
   static NfsOpRes decode(Xdr x) throws XdrException {
      // The header is read for every operation. The status then decides whether a body follows, so
      // the stream stays aligned for the next resop4.
      int op = x.getInt();
      int status = x.getInt();
      boolean ok = status == Nfs4Errors.NFS4_OK;
      return switch (op) {
         // Java evaluates constructor arguments left to right, so the two reads take supported and
         // then access in wire order. Every inline constructor below depends on this, so argument
         // order must match the XDR field order.
         case 3 -> ok ? new Access(status, x.getInt(), x.getInt()) : new Access(status, 0, 0);
         case 4 -> new Close(status, ok ? Stateid.decode(x) : null);
         case 5 -> new Commit(status, ok ? Verifier.decode(x) : null);
         case 6 -> ok ? new Create(status, ChangeInfo.decode(x), Bitmap4.decode(x)) : new Create(status, null, null);
         case 8 -> new DelegReturn(status);
         case 9 -> new GetAttr(status, ok ? Fattr4.decode(x) : null);
         case 10 -> new GetFh(status, ok ? FileHandle.decode(x) : null);
         case 11 -> new Link(status, ok ? ChangeInfo.decode(x) : null);
         // Any error other than NFS4ERR_DENIED has no body, so nothing more is read and both
         // fields stay null.
         case 12 -> ok ? new Lock(status, Stateid.decode(x), null)
               : new Lock(status, null, status == Nfs4Errors.NFS4ERR_DENIED ? LockDenied.decode(x) : null);
         // A successful LOCKT has no body; only a denial reads the conflicting lock.
         case 13 -> new LockTest(status, status == Nfs4Errors.NFS4ERR_DENIED ? LockDenied.decode(x) : null);
         case 14 -> new Unlock(status, ok ? Stateid.decode(x) : null);
         case 15 -> new Lookup(status);
         case 16 -> new LookupParent(status);
         case 17 -> new NVerify(status);
         // OPEN4resok order: stateid, change_info, result flags, attrset bitmap, delegation. The
         // delegation decoder consumes its whole union, even the parts it drops.
         case 18 -> ok ? new Open(status, Stateid.decode(x), ChangeInfo.decode(x), x.getInt(), Bitmap4.decode(x),
               Delegation.decode(x)) : new Open(status, null, null, 0, null, null);
         case 21 -> new OpenDowngrade(status, ok ? Stateid.decode(x) : null);
         case 22 -> new PutFh(status);
         case 23 -> new PutPubFh(status);
         case 24 -> new PutRootFh(status);
         // eof comes before the data on the wire, so the reads are in that order.
         case 25 -> ok ? new Read(status, x.getBool(), x.getBytes()) : new Read(status, false, null);
         // ReadDir.decode sets status 0 itself, because it is only reached on success.
         case 26 -> ok ? ReadDir.decode(x) : new ReadDir(status, null, null, false);
         case 27 -> new ReadLink(status, ok ? x.getString() : null);
         case 28 -> new Remove(status, ok ? ChangeInfo.decode(x) : null);
         case 29 -> ok ? new Rename(status, ChangeInfo.decode(x), ChangeInfo.decode(x)) : new Rename(status, null, null);
         case 31 -> new RestoreFh(status);
         case 32 -> new SaveFh(status);
         case 33 -> new SecInfoName(status, ok ? SecInfo.decodeAll(x) : null);
         // attrsset is there whether the SETATTR succeeded or not.
         case 34 -> new SetAttr(status, Bitmap4.decode(x));
         case 37 -> new Verify(status);
         // count is read as unsigned into a long, so a count above 2^31 stays positive. It is
         // followed by the stable_how4 value and the write verifier.
         case 38 -> ok ? new Write(status, x.getUnsigned(), x.getInt(), Verifier.decode(x)) : new Write(status, 0, 0, null);
         // The session id, then the channel direction, then the RDMA flag.
         case 41 -> ok ? new BindConnToSession(status, SessionId.decode(x), x.getInt(), x.getBool())
               : new BindConnToSession(status, null, 0, false);
         case 42 -> ok ? ExchangeId.decode(x) : new ExchangeId(status, 0, 0, 0, null, null);
         // The session id, the sequence id (unsigned), flags, and then the fore channel attributes
         // before the back channel ones.
         case 43 -> ok ? new CreateSession(status, SessionId.decode(x), x.getUnsigned(), x.getInt(),
               ChannelAttrs.decode(x), ChannelAttrs.decode(x)) : new CreateSession(status, null, 0, 0, null, null);
         case 44 -> new DestroySession(status);
         case 45 -> new FreeStateid(status);
         case 52 -> new SecInfoNoName(status, ok ? SecInfo.decodeAll(x) : null);
         // The session id and sequence id, then the slot id, highest slot id, target highest slot
         // id and status flags, read in that order.
         case 53 -> ok ? new Sequence(status, SessionId.decode(x), x.getUnsigned(), x.getInt(), x.getInt(), x.getInt(),
               x.getInt()) : new Sequence(status, null, 0, 0, 0, 0, 0);
         case 55 -> new TestStateid(status, ok ? statuses(x) : null);
         case 57 -> new DestroyClientId(status);
         case 58 -> new ReclaimComplete(status);
         // The result of OP_ILLEGAL, which the server sends for an operation code it does not
         // know.
         case 10044 -> new Illegal(status);
         // XDR bodies carry no length, so an unknown operation leaves the rest of the reply
         // unreadable and decoding stops here.
         default -> throw new XdrException("result of unknown operation " + op);
      };
   }

   /**
    * Reads a counted array of nfsstat4 values, keeping the server's order, so index i answers the
    * i-th stateid tested.
    */
   private static List<Integer> statuses(Xdr x) throws XdrException {
      int n = x.countOf(4);
      List<Integer> out = new ArrayList<>(n);
      for (int i = 0; i < n; i++)
         out.add(x.getInt());
      return out;
   }


   // === Parts of results =====================================================================

   /** A change_info4: the directory's change attribute before and after the operation. */
   record ChangeInfo(boolean atomic, long before, long after) {
      /**
       * Wire order: the atomic flag, then the change value before the operation, then the value
       * after.
       */
      static ChangeInfo decode(Xdr x) throws XdrException {
         return new ChangeInfo(x.getBool(), x.getLong(), x.getLong());
      }
   }

   /** An open_delegation4; {@code type} is 0 (none), 1 (read), 2 (write) or 3 (none, with a
    *  reason). */
   record Delegation(int type, Stateid stateid, boolean recall) {
      /**
       * Types 0 and 3 both mean that no delegation was granted.
       */
      public boolean isGranted() {
         return type == 1 || type == 2;
      }

      /**
       * Reads the whole open_delegation4 even where fields are thrown away, because the next
       * result starts right after it.
       */
      static Delegation decode(Xdr x) throws XdrException {
         int type = x.getInt();
         switch (type) {
            case 0 -> {
               return new Delegation(type, null, false);
            }
            case 1, 2 -> {
               Stateid stateid = Stateid.decode(x);
               boolean recall = x.getBool();
               // Only a write delegation carries a space limit, and it comes before the
               // permissions ACE.
               if (type == 2) {
                  // nfs_space_limit4: its kind, then a file size or a block count and size,
                  // eight bytes either way
                  x.getInt();
                  x.getLong();
               }
               // nfsace4 permissions: type, flag, access mask, who
               x.getInt();
               x.getInt();
               x.getInt();
               x.getString();
               return new Delegation(type, stateid, recall);
            }
            case 3 -> {
               // WND4_CONTENTION and WND4_RESOURCE carry a flag
               int why = x.getInt();
               // Reasons 1 and 2 carry a server_will_push_deleg or server_will_signal_avail flag.
               // Every other reason has no further data.
               if (why == 1 || why == 2)
                  x.getBool();
               return new Delegation(type, null, false);
            }
            // An unknown arm has a size that cannot be known, so reading stops here.
            default -> throw new XdrException("unknown delegation type " + type);
         }
      }
   }

   /** A LOCK4denied: the lock that conflicts with the one asked for. */
   record LockDenied(long offset, long length, int lockType, StateOwner owner) {
      /**
       * Wire order: offset, length, lock type, then the owner that holds the conflicting lock.
       */
      static LockDenied decode(Xdr x) throws XdrException {
         return new LockDenied(x.getLong(), x.getLong(), x.getInt(), StateOwner.decode(x));
      }
   }

   /** A secinfo4: a flavor, with the GSS mechanism, QOP and service for RPCSEC_GSS (6). */
   record SecInfo(int flavor, byte[] oid, int qop, int service) {
      /**
       * Only flavor 6 carries a body, read as the mechanism OID, then the QOP, then the service.
       * Any other flavor gets null and zeros. Example: flavors [1, 6] give one AUTH_SYS entry with
       * no OID, then one GSS entry.
       */
      static List<SecInfo> decodeAll(Xdr x) throws XdrException {
         int n = x.countOf(4);
         List<SecInfo> out = new ArrayList<>(n);
         for (int i = 0; i < n; i++) {
            int flavor = x.getInt();
            out.add(flavor == 6 ? new SecInfo(flavor, x.getBytes(), x.getInt(), x.getInt())
                  : new SecInfo(flavor, null, 0, 0));
         }
         return out;
      }
   }


   // === Results, by operation ===============================================================

   record Access(int status, int supported, int access) implements NfsOpRes {
      /**
       * Each opcode() here must return the code that decode's switch maps to that record; change
       * the two together.
       */
      @Override public int opcode() { return 3; }
   }
   record Close(int status, Stateid stateid) implements NfsOpRes {
      @Override public int opcode() { return 4; }
   }
   record Commit(int status, Verifier verifier) implements NfsOpRes {
      @Override public int opcode() { return 5; }
   }
   record Create(int status, ChangeInfo change, Bitmap4 attrsSet) implements NfsOpRes {
      @Override public int opcode() { return 6; }
   }
   record DelegReturn(int status) implements NfsOpRes {
      @Override public int opcode() { return 8; }
   }
   record GetAttr(int status, Fattr4 attrs) implements NfsOpRes {
      @Override public int opcode() { return 9; }
   }
   record GetFh(int status, FileHandle fileHandle) implements NfsOpRes {
      @Override public int opcode() { return 10; }
   }
   record Link(int status, ChangeInfo change) implements NfsOpRes {
      @Override public int opcode() { return 11; }
   }
   /** On success the lock stateid; on NFS4ERR_DENIED the conflicting lock. */
   record Lock(int status, Stateid stateid, LockDenied denied) implements NfsOpRes {
      @Override public int opcode() { return 12; }
   }
   /** On NFS4ERR_DENIED the conflicting lock. */
   record LockTest(int status, LockDenied denied) implements NfsOpRes {
      @Override public int opcode() { return 13; }
   }
   record Unlock(int status, Stateid stateid) implements NfsOpRes {
      @Override public int opcode() { return 14; }
   }
   record Lookup(int status) implements NfsOpRes {
      @Override public int opcode() { return 15; }
   }
   record LookupParent(int status) implements NfsOpRes {
      @Override public int opcode() { return 16; }
   }
   record NVerify(int status) implements NfsOpRes {
      @Override public int opcode() { return 17; }
   }
   record Open(int status, Stateid stateid, ChangeInfo change, int flags, Bitmap4 attrsSet,
         Delegation delegation) implements NfsOpRes {
      @Override public int opcode() { return 18; }
   }
   record OpenDowngrade(int status, Stateid stateid) implements NfsOpRes {
      @Override public int opcode() { return 21; }
   }
   record PutFh(int status) implements NfsOpRes {
      @Override public int opcode() { return 22; }
   }
   record PutPubFh(int status) implements NfsOpRes {
      @Override public int opcode() { return 23; }
   }
   record PutRootFh(int status) implements NfsOpRes {
      @Override public int opcode() { return 24; }
   }
   record Read(int status, boolean eof, byte[] data) implements NfsOpRes {
      @Override public int opcode() { return 25; }
   }
   record ReadDir(int status, Verifier cookieVerifier, List<DirEntry> entries, boolean eof) implements NfsOpRes {
      @Override public int opcode() { return 26; }

      /** A successful READDIR4resok: the verifier, then entries each announced by a TRUE,
       *  a FALSE, and eof. */
      static ReadDir decode(Xdr x) throws XdrException {
         // The cookie verifier comes first. The client sends it back on the next READDIR to
         // continue the listing.
         Verifier verifier = Verifier.decode(x);
         List<DirEntry> entries = new ArrayList<>();
         // Each TRUE is followed by one entry, and a FALSE ends the list. An empty directory sends
         // a single FALSE and gives an empty list, not null.
         while (x.getBool())
            entries.add(DirEntry.decode(x));
         // The eof flag follows the FALSE that ends the list. Status is 0 because this decoder
         // runs only for NFS4_OK.
         return new ReadDir(0, verifier, entries, x.getBool());
      }
   }
   record ReadLink(int status, String link) implements NfsOpRes {
      @Override public int opcode() { return 27; }
   }
   record Remove(int status, ChangeInfo change) implements NfsOpRes {
      @Override public int opcode() { return 28; }
   }
   record Rename(int status, ChangeInfo source, ChangeInfo target) implements NfsOpRes {
      @Override public int opcode() { return 29; }
   }
   record RestoreFh(int status) implements NfsOpRes {
      @Override public int opcode() { return 31; }
   }
   record SaveFh(int status) implements NfsOpRes {
      @Override public int opcode() { return 32; }
   }
   record SecInfoName(int status, List<SecInfo> flavors) implements NfsOpRes {
      @Override public int opcode() { return 33; }
   }
   record SetAttr(int status, Bitmap4 attrsSet) implements NfsOpRes {
      @Override public int opcode() { return 34; }
   }
   record Verify(int status) implements NfsOpRes {
      @Override public int opcode() { return 37; }
   }
   /** {@code committed} is the stability the data reached: 0 UNSTABLE, 1 DATA_SYNC, 2 FILE_SYNC. */
   record Write(int status, long count, int committed, Verifier verifier) implements NfsOpRes {
      @Override public int opcode() { return 38; }
   }
   record BindConnToSession(int status, SessionId sessionId, int direction, boolean useRdma) implements NfsOpRes {
      @Override public int opcode() { return 41; }
   }
   /** {@code serverOwner} is the server owner's major id (as text) and minor id. */
   record ExchangeId(int status, long clientId, long sequenceId, int flags, StateProtect stateProtect,
         String serverOwner) implements NfsOpRes {
      @Override public int opcode() { return 42; }

      /**
       * EXCHANGE_ID4resok order: client id, sequence id (unsigned), flags, state protection, then
       * the server owner's minor id before its major id, then the server scope and the
       * implementation ids.
       */
      static ExchangeId decode(Xdr x) throws XdrException {
         long clientId = x.getLong();
         long sequenceId = x.getUnsigned();
         int flags = x.getInt();
         // The client asks for SP4_NONE, whose reply has the same layout as its argument.
         StateProtect protect = StateProtect.decode(x);
         long minorId = x.getLong();
         // The major id is read as raw bytes, at most 1024, and decoded as UTF-8. The minor id is
         // appended after a slash, so major bytes "srv" and minor id 7 give "srv/7".
         String owner = new String(x.getBytes(1024), StandardCharsets.UTF_8) + "/" + minorId;
         x.getBytes(1024);                  // server scope
         // The implementation ids are read and dropped. Each one's date is an nfstime4, read as
         // seconds (eight bytes) and then nanoseconds (four bytes).
         for (int n = x.countOf(4); n > 0; n--) {
            x.getString();                  // nfs_impl_id4: domain, name, date
            x.getString();
            x.getLong();
            x.getInt();
         }
         // Status is 0 because decode only calls this on success.
         return new ExchangeId(0, clientId, sequenceId, flags, protect, owner);
      }
   }
   record CreateSession(int status, SessionId sessionId, long sequenceId, int flags, ChannelAttrs foreChannel,
         ChannelAttrs backChannel) implements NfsOpRes {
      @Override public int opcode() { return 43; }
   }
   record DestroySession(int status) implements NfsOpRes {
      @Override public int opcode() { return 44; }
   }
   record FreeStateid(int status) implements NfsOpRes {
      @Override public int opcode() { return 45; }
   }
   record SecInfoNoName(int status, List<SecInfo> flavors) implements NfsOpRes {
      @Override public int opcode() { return 52; }
   }
   record Sequence(int status, SessionId sessionId, long sequenceId, int slotId, int highestSlotId,
         int targetHighestSlotId, int statusFlags) implements NfsOpRes {
      @Override public int opcode() { return 53; }

      /** Whether the server revoked some of this client's state: SEQ4_STATUS_EXPIRED_ALL_STATE_REVOKED,
       *  EXPIRED_SOME_STATE_REVOKED, ADMIN_STATE_REVOKED or RECALLABLE_STATE_REVOKED. */
      public boolean hasRevokedState() {
         // The mask is 0x78. Flags 0x20 give true; flags 0x4 (0x4 & 0x78 is 0) give false.
         return (statusFlags & (0x8 | 0x10 | 0x20 | 0x40)) != 0;
      }

      /** SEQ4_STATUS_RESTART_RECLAIM_NEEDED. */
      public boolean needsReclaim() {
         // Set after a server restart, when the client must reclaim its state before it can make
         // new requests.
         return (statusFlags & 0x100) != 0;
      }
   }
   /** The status of each stateid tested, in order. */
   record TestStateid(int status, List<Integer> statuses) implements NfsOpRes {
      @Override public int opcode() { return 55; }
   }
   record DestroyClientId(int status) implements NfsOpRes {
      @Override public int opcode() { return 57; }
   }
   record ReclaimComplete(int status) implements NfsOpRes {
      @Override public int opcode() { return 58; }
   }
   record Illegal(int status) implements NfsOpRes {
      @Override public int opcode() { return 10044; }
   }
}
