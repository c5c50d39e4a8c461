package net.velledex.proto;

import net.velledex.xdr.Xdr;

/** An nfs_impl_id4: the implementation's domain and name, sent with a zero build date. */
public record NfsImplId(String domain, String name) {

   public static NfsImplId of(String domain, String name) {
      return new NfsImplId(domain, name);
   }

   public void encode(Xdr x) {
      x.putString(domain);
      x.putString(name);
      new NfsTime(0, 0).encode(x);
   }
}
