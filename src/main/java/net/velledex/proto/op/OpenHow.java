package net.velledex.proto.op;

import net.velledex.proto.Fattr4;
import net.velledex.proto.Verifier;
import net.velledex.xdr.Xdr;

/** An openflag4: whether OPEN creates the file, and how. */
public final class OpenHow {
   /** The createmode4, or -1 for OPEN4_NOCREATE. */
   private final int createMode;
   private final Verifier verifier;
   private final Fattr4 attrs;

   private OpenHow(int createMode, Verifier verifier, Fattr4 attrs) {
      this.createMode = createMode;
      this.verifier = verifier;
      this.attrs = attrs;
   }

   /** Opens an existing file only. */
   public static OpenHow noCreate() {
      return new OpenHow(-1, null, null);
   }

   /** Creates the file with {@code attrs}, or opens it (with {@code attrs} applied) when it
    *  exists: UNCHECKED4. */
   public static OpenHow unchecked(Fattr4 attrs) {
      return new OpenHow(0, null, attrs);
   }

   /** Creates the file only if it does not exist, where a retried create is recognised by
    *  {@code verifier}: EXCLUSIVE4_1, which carries the attributes as well. */
   public static OpenHow exclusive(Verifier verifier, Fattr4 attrs) {
      return new OpenHow(3, verifier, attrs);
   }

   public void encode(Xdr x) {
      if (createMode < 0) {
         x.putInt(0);   // OPEN4_NOCREATE
         return;
      }
      x.putInt(1);      // OPEN4_CREATE
      x.putInt(createMode);
      if (verifier != null)
         verifier.encode(x);
      attrs.encode(x);
   }
}
