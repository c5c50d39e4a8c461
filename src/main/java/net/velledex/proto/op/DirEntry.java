package net.velledex.proto.op;

import net.velledex.proto.Fattr4;
import net.velledex.xdr.Xdr;
import net.velledex.xdr.XdrException;

/** One entry4 of a READDIR reply: the cookie to continue after it, its name and the attributes
 *  asked for. */
public record DirEntry(long cookie, String name, Fattr4 attrs) {

   static DirEntry decode(Xdr x) throws XdrException {
      return new DirEntry(x.getLong(), x.getString(), Fattr4.decode(x));
   }
}
