/*
 * Holds the 16 bytes CREATE_SESSION issued and writes them back unchanged. Equality and hashing go
 * by content, so a session id decoded later matches the one stored earlier.
 */
package net.velledex.proto;

import java.util.Arrays;

import net.velledex.util.Hex;
import net.velledex.xdr.Xdr;
import net.velledex.xdr.XdrException;

/** A sessionid4 (opaque[16]) issued by CREATE_SESSION. Equal by content. */
public final class SessionId {
   private static final int SIZE = 16;

   private final byte[] value;

   private SessionId(byte[] value) {
      this.value = value;
   }

   /**
    * An XDR fixed opaque has no length prefix, so exactly SIZE bytes are read.
    */
   public static SessionId decode(Xdr x) throws XdrException {
      return new SessionId(x.getFixed(SIZE));
   }

   public void encode(Xdr x) {
      x.putFixed(value);
   }

   /**
    * Compares array contents, matching hashCode.
    */
   @Override public boolean equals(Object o) {
      return o instanceof SessionId s && Arrays.equals(value, s.value);
   }

   @Override public int hashCode() {
      return Arrays.hashCode(value);
   }

   @Override public String toString() {
      return Hex.brief(value, SIZE);
   }
}
