package net.velledex.proto;

import java.util.Arrays;

import net.velledex.util.Hex;
import net.velledex.xdr.Xdr;
import net.velledex.xdr.XdrException;

/** A stateid4: a sequence number and 12 opaque bytes naming open, lock or
 *  delegation state. Equal by content. */
public final class Stateid {
   private static final int OTHER_SIZE = 12;

   /** The all-zero special stateid: I/O outside any open. */
   public static final Stateid ANONYMOUS = new Stateid(0, new byte[OTHER_SIZE]);

   private final int seqid;
   private final byte[] other;

   private Stateid(int seqid, byte[] other) {
      this.seqid = seqid;
      this.other = other;
   }

   public static Stateid decode(Xdr x) throws XdrException {
      return new Stateid(x.getInt(), x.getFixed(OTHER_SIZE));
   }

   public void encode(Xdr x) {
      x.putInt(seqid);
      x.putFixed(other);
   }

   @Override public boolean equals(Object o) {
      return o instanceof Stateid s && s.seqid == seqid && Arrays.equals(other, s.other);
   }

   @Override public int hashCode() {
      return 31 * seqid + Arrays.hashCode(other);
   }

   @Override public String toString() {
      return seqid + ":" + Hex.brief(other, OTHER_SIZE);
   }
}
