package net.velledex.proto;

import net.velledex.xdr.Xdr;
import net.velledex.xdr.XdrException;

/** An nfstime4: signed seconds since the epoch and nanoseconds within the second. */
public record NfsTime(long seconds, int nseconds) {

   public static NfsTime ofMillis(long millis) {
      // floorMod keeps nseconds positive for times before the epoch.
      return new NfsTime(Math.floorDiv(millis, 1000), Math.floorMod(millis, 1000) * 1_000_000);
   }

   public long toMillis() {
      return seconds * 1000 + nseconds / 1_000_000;
   }

   public static NfsTime decode(Xdr x) throws XdrException {
      return new NfsTime(x.getLong(), x.getInt());
   }

   public void encode(Xdr x) {
      x.putLong(seconds);
      x.putInt(nseconds);
   }
}
