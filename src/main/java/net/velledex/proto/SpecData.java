package net.velledex.proto;

import net.velledex.xdr.Xdr;

/** A specdata4: the major and minor device numbers of a block or character device. */
public record SpecData(int major, int minor) {

   public void encode(Xdr x) {
      x.putInt(major);
      x.putInt(minor);
   }
}
