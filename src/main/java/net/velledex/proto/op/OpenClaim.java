package net.velledex.proto.op;

import net.velledex.xdr.Xdr;

/** An open_claim4 of type CLAIM_NULL: the file is named in the current directory. */
public final class OpenClaim {
   private final String name;

   private OpenClaim(String name) {
      this.name = name;
   }

   public static OpenClaim ofName(String name) {
      return new OpenClaim(name);
   }

   public void encode(Xdr x) {
      x.putInt(0);   // CLAIM_NULL
      x.putString(name);
   }
}
