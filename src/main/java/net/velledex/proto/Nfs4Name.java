package net.velledex.proto;

import java.util.Arrays;

/** Path names as NFSv4 walks them: one component4 per LOOKUP. */
public final class Nfs4Name {
   private Nfs4Name() {
   }

   /** The components of a {@code /}-separated path, empty ones dropped: {@code "/a//b/"} gives
    *  {@code [a, b]} and {@code ""} gives none. */
   public static String[] split(String path) {
      return Arrays.stream(path.split("/")).filter(s -> !s.isEmpty()).toArray(String[]::new);
   }
}
