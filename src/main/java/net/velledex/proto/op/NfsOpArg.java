package net.velledex.proto.op;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import net.velledex.proto.Bitmap4;
import net.velledex.proto.ChannelAttrs;
import net.velledex.proto.ClientOwner;
import net.velledex.proto.Fattr4;
import net.velledex.proto.FileHandle;
import net.velledex.proto.NfsImplId;
import net.velledex.proto.SessionId;
import net.velledex.proto.SpecData;
import net.velledex.proto.StateOwner;
import net.velledex.proto.StateProtect;
import net.velledex.proto.Stateid;
import net.velledex.proto.Verifier;
import net.velledex.util.Bytes;
import net.velledex.xdr.Xdr;

/** Typed COMPOUND arguments. Encoding omits the opcode; {@link #opcode()} supplies it. */
public sealed interface NfsOpArg {
   /** The operation code this argument encodes under. */
   int opcode();

   /** Encode the arguments only -- the opcode is part of the COMPOUND, not the argument. */
   void encodeArgs(Xdr x);


   // === File handle management operations ===========================================

   record PutFh(FileHandle object) implements NfsOpArg {
      @Override public int opcode() { return 22; }
      @Override public void encodeArgs(Xdr x) { object.encode(x); }
   }
   record PutRootFh() implements NfsOpArg {
      /**
       * No components, so all instances are equal; INSTANCE saves allocating one per compound.
       */
      public static final PutRootFh INSTANCE = new PutRootFh();
      @Override public int opcode() { return 24; }
      @Override public void encodeArgs(Xdr x) { }
   }
   record PutPubFh() implements NfsOpArg {
      public static final PutPubFh INSTANCE = new PutPubFh();
      @Override public int opcode() { return 23; }
      @Override public void encodeArgs(Xdr x) { }
   }
   record GetFh() implements NfsOpArg {
      public static final GetFh INSTANCE = new GetFh();
      @Override public int opcode() { return 10; }
      @Override public void encodeArgs(Xdr x) { }
   }
   record SaveFh() implements NfsOpArg {
      public static final SaveFh INSTANCE = new SaveFh();
      @Override public int opcode() { return 32; }
      @Override public void encodeArgs(Xdr x) { }
   }
   record RestoreFh() implements NfsOpArg {
      public static final RestoreFh INSTANCE = new RestoreFh();
      @Override public int opcode() { return 31; }
      @Override public void encodeArgs(Xdr x) { }
   }


   // === Name space operations ====================================================

   record Lookup(String name) implements NfsOpArg {
      @Override public int opcode() { return 15; }
      @Override public void encodeArgs(Xdr x) { x.putString(name); }
   }

   /** LOOKUPP: replaces the current filehandle with that of its parent directory. */
   record LookupParent() implements NfsOpArg {
      public static final LookupParent INSTANCE = new LookupParent();
      @Override public int opcode() { return 16; }
      @Override public void encodeArgs(Xdr x) { }
   }

   /** Directory (objType 2, NF4DIR), symlink (5, NF4LNK, payload = link data) or
    *  special file (3/4, NF4BLK/NF4CHR, {@code devData}; other types carry
    *  none). Use the named factories. */
   record Create(int objType, String name, Fattr4 attrs, String linkData, SpecData devData) implements NfsOpArg {
      public static Create directory(String name, Fattr4 attrs) {
         return new Create(2, name, attrs, null, null);
      }
      public static Create symlink(String name, String target, Fattr4 attrs) {
         return new Create(5, name, attrs, target, null);
      }
      @Override public int opcode() { return 6; }
      @Override public void encodeArgs(Xdr x) {
         // Wire order is type, type-specific payload, name, attributes; the server decodes in that
         // order.
         x.putInt(objType);
         switch (objType) {
            case 5 -> x.putString(linkData);
            // A special-file Create needs devData and a symlink needs linkData; only the directory
            // and symlink factories exist.
            case 3, 4 -> devData.encode(x);
            default -> { }
         }
         x.putString(name);
         attrs.encode(x);
      }
   }

   record Remove(String target) implements NfsOpArg {
      @Override public int opcode() { return 28; }
      @Override public void encodeArgs(Xdr x) { x.putString(target); }
   }

   /** Needs SAVEFH of the source directory and PUTFH of the target directory first. */
   record Rename(String oldName, String newName) implements NfsOpArg {
      @Override public int opcode() { return 29; }
      /**
       * The saved filehandle names the source directory and the current one the target, so the
       * names go in that order.
       */
      @Override public void encodeArgs(Xdr x) { x.putString(oldName); x.putString(newName); }
   }

   /** Needs SAVEFH of the object itself and PUTFH of the target directory first. */
   record Link(String newName) implements NfsOpArg {
      @Override public int opcode() { return 11; }
      @Override public void encodeArgs(Xdr x) { x.putString(newName); }
   }

   record ReadLink() implements NfsOpArg {
      public static final ReadLink INSTANCE = new ReadLink();
      @Override public int opcode() { return 27; }
      @Override public void encodeArgs(Xdr x) { }
   }


   // === Reading directories ==========================================================

   record ReadDir(long cookie, Verifier cookieVerifier, long dirCount, long maxCount, Bitmap4 attrRequest) implements NfsOpArg {
      @Override public int opcode() { return 26; }
      @Override public void encodeArgs(Xdr x) {
         x.putLong(cookie);
         // The cookie verifier is always encoded, also when starting from cookie 0.
         cookieVerifier.encode(x);
         x.putUnsigned(dirCount);
         x.putUnsigned(maxCount);
         attrRequest.encode(x);
      }
   }


   // === File attributes ===============================================================

   record GetAttr(Bitmap4 attrRequest) implements NfsOpArg {
      @Override public int opcode() { return 9; }
      @Override public void encodeArgs(Xdr x) { attrRequest.encode(x); }
   }

   record SetAttr(Stateid stateid, Fattr4 attrs) implements NfsOpArg {
      @Override public int opcode() { return 34; }
      @Override public void encodeArgs(Xdr x) { stateid.encode(x); attrs.encode(x); }
   }

   /** Succeeds only if the given attributes match those of the current object. */
   record Verify(Fattr4 attrs) implements NfsOpArg {
      @Override public int opcode() { return 37; }
      @Override public void encodeArgs(Xdr x) { attrs.encode(x); }
   }

   record NVerify(Fattr4 attrs) implements NfsOpArg {
      @Override public int opcode() { return 17; }
      @Override public void encodeArgs(Xdr x) { attrs.encode(x); }
   }

   /** Asks which of the access rights in the mask the caller has on the current object. */
   record Access(int accessMask) implements NfsOpArg {
      @Override public int opcode() { return 3; }
      @Override public void encodeArgs(Xdr x) { x.putInt(accessMask); }
   }


   // === File data operations =========================================================

   record Read(Stateid stateid, long offset, long count) implements NfsOpArg {
      @Override public int opcode() { return 25; }
      /**
       * Offset goes out as a full 64-bit value, count as unsigned.
       */
      @Override public void encodeArgs(Xdr x) { stateid.encode(x); x.putLong(offset); x.putUnsigned(count); }
   }

   /** {@code stable} is the requested write stability. Equality compares data by content. */
   record Write(Stateid stateid, long offset, int stable, byte[] data) implements NfsOpArg {
      public Write {
         // Null becomes empty data, so encoding, equality and hashing never meet a null array.
         if (data == null)
            data = Bytes.EMPTY;
      }
      @Override public int opcode() { return 38; }
      @Override public void encodeArgs(Xdr x) { stateid.encode(x); x.putLong(offset); x.putInt(stable); x.putBytes(data); }
      /**
       * The record's own equals would compare the array by reference; this compares its bytes.
       */
      @Override public boolean equals(Object o) {
         return o instanceof Write w && w.stateid.equals(stateid) && w.offset == offset
               && w.stable == stable && Arrays.equals(w.data, data);
      }
      /**
       * Arrays.hashCode keeps hashing consistent with the Arrays.equals above.
       */
      @Override public int hashCode() { return Objects.hash(stateid, offset, stable, Arrays.hashCode(data)); }
      @Override public String toString() {
         // Only the data length is shown, never the bytes.
         return "WRITE[" + offset + " +" + data.length + " stable=" + stable + "]";
      }
   }

   /** {@code count = 0} means "to the end of the file". */
   record Commit(long offset, long count) implements NfsOpArg {
      /**
       * Offset 0 with count 0 covers the whole file.
       */
      public static Commit whole() { return new Commit(0, 0); }
      @Override public int opcode() { return 5; }
      @Override public void encodeArgs(Xdr x) { x.putLong(offset); x.putUnsigned(count); }
   }


   // === Opening and closing files ======================================================

   record Open(int shareAccess, int shareDeny, StateOwner owner, OpenHow how, OpenClaim claim) implements NfsOpArg {
      @Override public int opcode() { return 18; }
      @Override public void encodeArgs(Xdr x) {
         x.putInt(0);            // seqid -- ignored under sessions
         x.putInt(shareAccess);
         x.putInt(shareDeny);
         owner.encode(x);
         how.encode(x);
         claim.encode(x);
      }
   }

   record Close(Stateid openStateid) implements NfsOpArg {
      @Override public int opcode() { return 4; }
      @Override public void encodeArgs(Xdr x) { x.putInt(0); openStateid.encode(x); }  // seqid 0
   }

   /** Reduces an open's share access/deny to a subset of what it holds. */
   record OpenDowngrade(Stateid openStateid, int shareAccess, int shareDeny) implements NfsOpArg {
      @Override public int opcode() { return 21; }
      @Override public void encodeArgs(Xdr x) {
         openStateid.encode(x);
         // Here the stateid comes before the seqid, the reverse of CLOSE.
         x.putInt(0);             // seqid -- ignored under sessions
         x.putInt(shareAccess);
         x.putInt(shareDeny);
      }
   }

   record DelegReturn(Stateid delegateStateid) implements NfsOpArg {
      @Override public int opcode() { return 8; }
      @Override public void encodeArgs(Xdr x) { delegateStateid.encode(x); }
   }

   /** Releases a stateid the client no longer needs. */
   record FreeStateid(Stateid stateid) implements NfsOpArg {
      @Override public int opcode() { return 45; }
      @Override public void encodeArgs(Xdr x) { stateid.encode(x); }
   }

   /** Checks the validity of several stateids in one round trip. */
   record TestStateid(List<Stateid> stateids) implements NfsOpArg {
      @Override public int opcode() { return 55; }
      @Override public void encodeArgs(Xdr x) {
         // A count word, then each stateid; an empty list encodes as the single word 0.
         x.putInt(stateids.size());
         for (Stateid s : stateids)
            s.encode(x);
      }
   }


   // === Byte-range locking ==============================================================

   /** {@code length} with all bits set means "to the end of the file". */
   record Lock(int lockType, boolean reclaim, long offset, long length, Locker locker) implements NfsOpArg {
      @Override public int opcode() { return 12; }
      @Override public void encodeArgs(Xdr x) {
         x.putInt(lockType);
         x.putBool(reclaim);
         x.putLong(offset);
         // -1L sets all 64 bits and so means to the end of the file.
         x.putLong(length);
         locker.encode(x);
      }
   }

   /** Probes for a conflicting lock without taking one. */
   record LockTest(int lockType, long offset, long length, StateOwner owner) implements NfsOpArg {
      @Override public int opcode() { return 13; }
      @Override public void encodeArgs(Xdr x) {
         x.putInt(lockType);
         x.putLong(offset);
         x.putLong(length);
         // LOCKT takes a state owner rather than a stateid, and no seqid.
         owner.encode(x);
      }
   }

   record Unlock(int lockType, Stateid lockStateid, long offset, long length) implements NfsOpArg {
      @Override public int opcode() { return 14; }
      @Override public void encodeArgs(Xdr x) {
         x.putInt(lockType);
         x.putInt(0);            // seqid -- ignored under sessions
         // The lock stateid follows the seqid, unlike OPEN_DOWNGRADE.
         lockStateid.encode(x);
         x.putLong(offset);
         x.putLong(length);
      }
   }


   // === Client and session management ======================================================

   /** State protection defaults to SP4_NONE. */
   record ExchangeId(ClientOwner clientOwner, int flags, StateProtect stateProtect, NfsImplId implId) implements NfsOpArg {
      public ExchangeId {
         // Null becomes SP4_NONE, so encoding always writes a mode.
         if (stateProtect == null)
            stateProtect = StateProtect.NONE;
      }
      public ExchangeId(ClientOwner clientOwner, int flags, NfsImplId implId) {
         this(clientOwner, flags, StateProtect.NONE, implId);
      }
      @Override public int opcode() { return 42; }
      @Override public void encodeArgs(Xdr x) {
         clientOwner.encode(x);
         x.putInt(flags);
         stateProtect.encode(x);
         // The implementation id is an array of at most one element: absent encodes as count 0,
         // present as count 1 then the entry.
         if (implId == null) {
            x.putInt(0);  // zero-length array
         } else {
            x.putInt(1);  // one element
            implId.encode(x);
         }
      }
   }

   /** The callback security parameters are a single AUTH_NONE entry. */
   record CreateSession(long clientId, long sequence, int flags, ChannelAttrs foreChannel, ChannelAttrs backChannel, int callbackProgram) implements NfsOpArg {
      @Override public int opcode() { return 43; }
      @Override public void encodeArgs(Xdr x) {
         x.putLong(clientId);
         x.putUnsigned(sequence);
         x.putInt(flags);
         foreChannel.encode(x);
         backChannel.encode(x);
         // The program number is unsigned on the wire: an int of -1 goes out as 4294967295.
         x.putUnsigned(Integer.toUnsignedLong(callbackProgram));
         x.putInt(1);            // one entry...
         x.putInt(0);            // ...with AUTH_NONE and no parameters
      }
   }

   record DestroySession(SessionId sessionId) implements NfsOpArg {
      @Override public int opcode() { return 44; }
      @Override public void encodeArgs(Xdr x) { sessionId.encode(x); }
   }

   record DestroyClientId(long clientId) implements NfsOpArg {
      @Override public int opcode() { return 57; }
      @Override public void encodeArgs(Xdr x) { x.putLong(clientId); }
   }

   record BindConnToSession(SessionId sessionId, int direction, boolean useRdma) implements NfsOpArg {
      @Override public int opcode() { return 41; }
      @Override public void encodeArgs(Xdr x) { sessionId.encode(x); x.putInt(direction); x.putBool(useRdma); }
   }

   /** The first operation of a compound sent on a session: names the slot and its sequence id. */
   record Sequence(SessionId sessionId, long sequenceId, int slotId, int highestSlotId, boolean cacheThis) implements NfsOpArg {
      @Override public int opcode() { return 53; }
      @Override public void encodeArgs(Xdr x) {
         sessionId.encode(x);
         x.putUnsigned(sequenceId);
         // Slot id, then the highest slot id in use, in that order.
         x.putInt(slotId);
         x.putInt(highestSlotId);
         x.putBool(cacheThis);
      }
   }

   /** Tells the server the client has finished reclaiming state. */
   record ReclaimComplete(boolean oneFs) implements NfsOpArg {
      @Override public int opcode() { return 58; }
      @Override public void encodeArgs(Xdr x) { x.putBool(oneFs); }
   }


   // === Security operations =================================================================

   /** SECINFO: the security flavors the server accepts for a name in the current directory. */
   record SecInfoName(String name) implements NfsOpArg {
      @Override public int opcode() { return 33; }
      @Override public void encodeArgs(Xdr x) { x.putString(name); }
   }

   /** The current filehandle's own flavors, or its parent's. */
   record SecInfoNoName(int style) implements NfsOpArg {
      public static final int STYLE_CURRENT_FH = 0;
      public static final int STYLE_PARENT = 1;
      @Override public int opcode() { return 52; }
      @Override public void encodeArgs(Xdr x) { x.putInt(style); }
   }


   // === Other operations ======================================================================

   /** Encodes under the ILLEGAL opcode with no arguments; {@code rawOpcode} is not sent. */
   record Illegal(int rawOpcode) implements NfsOpArg {
      /**
       * Two Illegal values with different rawOpcode are unequal yet encode to the same bytes.
       */
      @Override public int opcode() { return 10044; }
      @Override public void encodeArgs(Xdr x) { }
   }
}
