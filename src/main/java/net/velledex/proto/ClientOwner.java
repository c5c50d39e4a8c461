package net.velledex.proto;

import java.nio.charset.StandardCharsets;

import net.velledex.xdr.Xdr;

/** A client_owner4: the verifier of this client instance and the owner string that names
 *  the client across restarts. */
public record ClientOwner(Verifier verifier, byte[] ownerId) {

   public static ClientOwner of(String ownerId, Verifier verifier) {
      return new ClientOwner(verifier, ownerId.getBytes(StandardCharsets.UTF_8));
   }

   public void encode(Xdr x) {
      verifier.encode(x);
      x.putBytes(ownerId);
   }
}
