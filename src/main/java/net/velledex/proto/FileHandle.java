package net.velledex.proto;

import net.velledex.util.Hex;
import net.velledex.xdr.Xdr;
import net.velledex.xdr.XdrException;

/** An NFSv4 file handle (nfs_fh4, opaque&lt;128&gt;), as the server issued it.
 *  Handles are compared by identity: the client keeps the instance it was given. */
public final class FileHandle {
   /** NFS4_FHSIZE: the longest handle a server may issue. */
   private static final int MAX_BYTES = 128;

   private final byte[] value;

   private FileHandle(byte[] value) {
      this.value = value;
   }

   public static FileHandle decode(Xdr x) throws XdrException {
      return new FileHandle(x.getBytes(MAX_BYTES));
   }

   public void encode(Xdr x) {
      x.putBytes(value);
   }

   @Override public String toString() {
      return "fh:" + Hex.brief(value, 12);
   }
}
