package net.velledex.proto;

import java.nio.charset.StandardCharsets;

import net.velledex.xdr.Xdr;
import net.velledex.xdr.XdrException;

/** A state_owner4 (open or lock owner): the client id and an owner string unique within it. */
public record StateOwner(long clientId, String owner) {

   /** NFS4_OPAQUE_LIMIT. */
   private static final int MAX_OWNER_BYTES = 1024;

   public static StateOwner of(long clientId, String owner) {
      return new StateOwner(clientId, owner);
   }

   public static StateOwner decode(Xdr x) throws XdrException {
      return new StateOwner(x.getLong(), new String(x.getBytes(MAX_OWNER_BYTES), StandardCharsets.UTF_8));
   }

   public void encode(Xdr x) {
      x.putLong(clientId);
      x.putString(owner);
   }
}
