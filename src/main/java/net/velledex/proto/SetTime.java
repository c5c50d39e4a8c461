package net.velledex.proto;

import net.velledex.xdr.Xdr;

/** A settime4 that sets a time attribute to a time the client names (SET_TO_CLIENT_TIME4). */
public record SetTime(NfsTime time) {

   public static SetTime toClientTime(NfsTime time) {
      return new SetTime(time);
   }

   public void encode(Xdr x) {
      x.putInt(1);   // SET_TO_CLIENT_TIME4
      time.encode(x);
   }
}
