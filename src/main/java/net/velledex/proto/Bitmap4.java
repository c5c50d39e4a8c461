package net.velledex.proto;

import java.util.Arrays;
import java.util.StringJoiner;

import net.velledex.xdr.Xdr;
import net.velledex.xdr.XdrException;

/** An immutable bitmap4 (uint32&lt;&gt;): bit {@code n} is bit {@code n % 32} of word
 *  {@code n / 32}. Names attributes and operations by number. */
public final class Bitmap4 {
   public static final Bitmap4 EMPTY = new Bitmap4(new int[0]);

   /** A server's bitmap longer than this many words is refused. */
   private static final int MAX_WORDS = 8;

   private final int[] words;

   private Bitmap4(int[] words) {
      this.words = words;
   }

   public static Bitmap4 of(int... bits) {
      Bitmap4 b = EMPTY;
      for (int bit : bits)
         b = b.with(bit);
      return b;
   }

   /** This bitmap with {@code bit} set as well. */
   public Bitmap4 with(int bit) {
      int[] w = Arrays.copyOf(words, Math.max(words.length, bit / 32 + 1));
      w[bit / 32] |= 1 << (bit % 32);
      return new Bitmap4(w);
   }

   private boolean contains(int bit) {
      return bit / 32 < words.length && (words[bit / 32] & 1 << (bit % 32)) != 0;
   }

   /** The set bits, in ascending order. */
   int[] bits() {
      int[] out = new int[Arrays.stream(words).map(Integer::bitCount).sum()];
      int n = 0;
      for (int i = 0; i < words.length * 32; i++)
         if (contains(i))
            out[n++] = i;
      return out;
   }

   public void encode(Xdr x) {
      x.putInt(words.length);
      for (int w : words)
         x.putInt(w);
   }

   public static Bitmap4 decode(Xdr x) throws XdrException {
      int n = x.countOf(4);
      if (n > MAX_WORDS)
         throw new XdrException("bitmap of " + n + " words; the limit is " + MAX_WORDS);
      int[] w = new int[n];
      for (int i = 0; i < n; i++)
         w[i] = x.getInt();
      return new Bitmap4(w);
   }

   @Override public String toString() {
      StringJoiner s = new StringJoiner(",", "{", "}");
      for (int bit : bits())
         s.add(Integer.toString(bit));
      return s.toString();
   }
}
