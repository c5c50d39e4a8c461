package net.velledex.proto.op;

import net.velledex.proto.StateOwner;
import net.velledex.proto.Stateid;
import net.velledex.xdr.Xdr;

/** A locker4: who asks for a lock. The first lock of a lock owner on a file names the open
 *  it comes from; later ones name the lock stateid the first returned. */
public final class Locker {
   private final Stateid stateid;
   /** Set for a new lock owner only. */
   private final StateOwner lockOwner;

   private Locker(Stateid stateid, StateOwner lockOwner) {
      this.stateid = stateid;
      this.lockOwner = lockOwner;
   }

   /** A lock owner's first lock on the file opened under {@code openStateid}. */
   public static Locker newOwner(Stateid openStateid, StateOwner lockOwner) {
      return new Locker(openStateid, lockOwner);
   }

   /** A further lock of the owner that holds {@code lockStateid}. */
   public static Locker existing(Stateid lockStateid) {
      return new Locker(lockStateid, null);
   }

   public void encode(Xdr x) {
      x.putBool(lockOwner != null);
      if (lockOwner != null) {
         // open_to_lock_owner4; both seqids are ignored under sessions.
         x.putInt(0);
         stateid.encode(x);
         x.putInt(0);
         lockOwner.encode(x);
      } else {
         // exist_lock_owner4
         stateid.encode(x);
         x.putInt(0);
      }
   }
}
