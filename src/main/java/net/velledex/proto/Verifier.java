/*
 * Holds an eight-byte opaque value that is decoded from a reply, drawn at random, or the shared
 * ZERO, and writes it back unchanged. Equality and hashing go by content, so a verifier a server
 * returns can be compared with the one the client sent.
 */
package net.velledex.proto;

import java.util.Arrays;

import net.velledex.util.Bytes;
import net.velledex.util.Hex;
import net.velledex.xdr.Xdr;
import net.velledex.xdr.XdrException;

/** An 8-byte verifier (verifier4): client instances, exclusive creates, cookies and
 *  write stability. Equal by content. */
public final class Verifier {
   private static final int SIZE = 8;

   /**
    * ZERO is one shared instance; no method here writes to value, so sharing its array is
    * harmless.
    */
   public static final Verifier ZERO = new Verifier(new byte[SIZE]);

   private final byte[] value;

   private Verifier(byte[] value) {
      this.value = value;
   }

   public static Verifier random() {
      return new Verifier(Bytes.random(SIZE));
   }

   public static Verifier decode(Xdr x) throws XdrException {
      return new Verifier(x.getFixed(SIZE));
   }

   /**
    * Written as a fixed opaque with no length prefix, the same layout decode reads.
    */
   public void encode(Xdr x) {
      x.putFixed(value);
   }

   /**
    * Compares array contents rather than identity, matching hashCode.
    */
   @Override public boolean equals(Object o) {
      return o instanceof Verifier v && Arrays.equals(value, v.value);
   }

   @Override public int hashCode() {
      return Arrays.hashCode(value);
   }

   @Override public String toString() {
      return Hex.brief(value, SIZE);
   }
}
