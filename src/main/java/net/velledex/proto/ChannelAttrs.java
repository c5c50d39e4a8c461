package net.velledex.proto;

import net.velledex.xdr.Xdr;
import net.velledex.xdr.XdrException;

/** A channel_attrs4 with no header padding and no RDMA: the sizes and counts a session's
 *  channel is limited to, as proposed by the client or granted by the server. */
public record ChannelAttrs(long maxRequestSize, long maxResponseSize, long maxResponseSizeCached,
      long maxOperations, long maxRequests) {

   public static ChannelAttrs of(long maxRequestSize, long maxResponseSize, long maxResponseSizeCached,
         long maxOperations, long maxRequests) {
      return new ChannelAttrs(maxRequestSize, maxResponseSize, maxResponseSizeCached, maxOperations, maxRequests);
   }

   /** Reads a channel_attrs4; header padding and the RDMA attribute are skipped. */
   public static ChannelAttrs decode(Xdr x) throws XdrException {
      x.getUnsigned();   // ca_headerpadsize
      ChannelAttrs a = new ChannelAttrs(x.getUnsigned(), x.getUnsigned(), x.getUnsigned(),
            x.getUnsigned(), x.getUnsigned());
      for (int n = x.countOf(4); n > 0; n--)
         x.getUnsigned();   // ca_rdma_ird<1>
      return a;
   }

   public void encode(Xdr x) {
      x.putUnsigned(0);   // ca_headerpadsize
      x.putUnsigned(maxRequestSize);
      x.putUnsigned(maxResponseSize);
      x.putUnsigned(maxResponseSizeCached);
      x.putUnsigned(maxOperations);
      x.putUnsigned(maxRequests);
      x.putInt(0);        // ca_rdma_ird: none
   }
}
