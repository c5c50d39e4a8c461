package net.velledex.proto;

import java.util.ArrayList;
import java.util.List;

import net.velledex.util.Bytes;
import net.velledex.xdr.Xdr;
import net.velledex.xdr.XdrException;

/** State protection as exchanged by EXCHANGE_ID: how the client's
 *  state-modifying operations are to be protected.
 *
 *   <p>Three modes, by {@code how}: 0 (SP4_NONE), 1 (SP4_MACH_CRED, carrying
 *   the must-enforce and must-allow operation bitmaps) and 2 (SP4_SSV, which
 *   additionally carries hash and encryption algorithm OIDs, a window and a
 *   number of GSS handles). */
public record StateProtect(
      int how,
      Bitmap4 mustEnforce,
      Bitmap4 mustAllow,
      List<Bytes.Key> hashAlgorithms,
      List<Bytes.Key> encryptionAlgorithms,
      long window,
      long gssHandles) {

   public static final StateProtect NONE =
         new StateProtect(0, Bitmap4.EMPTY, Bitmap4.EMPTY, List.of(), List.of(), 0, 0);

   /** Sanity bound on the length of each algorithm list. */
   private static final int MAX_ALGORITHMS = 32;

   /** Sanity bound on one OID, in octets. */
   private static final int MAX_OID_BYTES = 128;

   public StateProtect {
      // Any other mode is rejected, so encode and toString only ever see 0, 1 or 2.
      switch (how) {
         case 0, 1, 2 -> {
         }
         default -> throw new IllegalArgumentException("unknown state protection mode " + how);
      }
      if (mustEnforce == null)
         mustEnforce = Bitmap4.EMPTY;
      if (mustAllow == null)
         mustAllow = Bitmap4.EMPTY;
      // Null lists become empty and the rest go through List.copyOf, so the record's lists are
      // unmodifiable.
      hashAlgorithms = hashAlgorithms == null ? List.of() : List.copyOf(hashAlgorithms);
      encryptionAlgorithms = encryptionAlgorithms == null ? List.of() : List.copyOf(encryptionAlgorithms);
   }

   public boolean isNone() {
      return how == 0;
   }

   public void encode(Xdr x) {
      x.putInt(how);
      // Fields a mode does not carry are never sent: algorithm lists given to an SP4_MACH_CRED
      // value are dropped on encoding.
      if (how == 0)
         return;
      mustEnforce.encode(x);
      mustAllow.encode(x);
      if (how == 1)
         return;
      // SP4_SSV: the algorithm lists, window and handle count follow.
      putOids(x, hashAlgorithms);
      putOids(x, encryptionAlgorithms);
      x.putUnsigned(window);
      x.putUnsigned(gssHandles);
   }

   /** Decodes any of the three modes. The algorithm lists of an SP4_SSV
    *  structure are bounded in size but not interpreted. */
   public static StateProtect decode(Xdr x) throws XdrException {
      int how = x.getInt();
      if (how == 0)
         return NONE;
      // Checked before reading the bitmaps, so an unknown mode consumes nothing more.
      if (how != 1 && how != 2)
         throw new XdrException("unknown state protection mode " + how);
      Bitmap4 enforce = Bitmap4.decode(x);
      Bitmap4 allow = Bitmap4.decode(x);
      if (how == 1)
         return new StateProtect(how, enforce, allow, List.of(), List.of(), 0, 0);
      List<Bytes.Key> hashes = getOids(x);
      List<Bytes.Key> ciphers = getOids(x);
      long window = x.getUnsigned();
      long handles = x.getUnsigned();
      return new StateProtect(how, enforce, allow, hashes, ciphers, window, handles);
   }

   private static void putOids(Xdr x, List<Bytes.Key> oids) {
      x.putInt(oids.size());
      for (Bytes.Key oid : oids)
         x.putBytes(oid.value());
   }

   private static List<Bytes.Key> getOids(Xdr x) throws XdrException {
      // 4: an empty opaque is just its own length word.
      int n = x.countOf(4);
      // Checked before the list is sized, so a large count on the wire allocates nothing.
      if (n > MAX_ALGORITHMS)
         throw new XdrException("state protection offers " + n + " algorithms; the limit is " + MAX_ALGORITHMS);
      List<Bytes.Key> out = new ArrayList<>(n);
      for (int i = 0; i < n; i++)
         out.add(new Bytes.Key(x.getBytes(MAX_OID_BYTES)));
      return out;
   }

   @Override public String toString() {
      String s;
      switch (how) {
         case 0 -> s = "SP4_NONE";
         case 1 -> s = "SP4_MACH_CRED[enforce=" + mustEnforce + " allow=" + mustAllow + "]";
         // Mode 2 only; the constructor admits no other value here.
         default -> s = "SP4_SSV[enforce=" + mustEnforce + " allow=" + mustAllow + " "
               + hashAlgorithms.size() + " hash, " + encryptionAlgorithms.size() + " encryption algorithms]";
      }
      return s;
   }
}
