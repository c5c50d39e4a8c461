package net.velledex.proto.op;

import java.util.ArrayList;
import java.util.List;

import net.velledex.proto.Nfs4Errors;
import net.velledex.xdr.Xdr;
import net.velledex.xdr.XdrException;

/** The COMPOUND procedure's arguments and results (minor version 1). */
public final class Compound {
   private Compound() {
   }

   /** COMPOUND4args: a tag the server echoes, and the operations to run in order. */
   public record Args(String tag, List<NfsOpArg> ops) {
      public static Args of(String tag, List<NfsOpArg> ops) {
         return new Args(tag, ops);
      }

      public void encode(Xdr x) {
         x.putString(tag);
         x.putInt(1);   // minorversion
         x.putInt(ops.size());
         for (NfsOpArg op : ops) {
            x.putInt(op.opcode());
            op.encodeArgs(x);
         }
      }
   }

   /** COMPOUND4res: the status of the last operation run, and the results of the operations
    *  run, which stop at the first that failed. */
   public record Res(int status, String tag, List<NfsOpRes> results) {
      public static Res decode(Xdr x) throws XdrException {
         int status = x.getInt();
         String tag = x.getString();
         // 8: an operation number and a status at the least.
         int n = x.countOf(8);
         List<NfsOpRes> results = new ArrayList<>(n);
         for (int i = 0; i < n; i++)
            results.add(NfsOpRes.decode(x));
         return new Res(status, tag, results);
      }

      public NfsOpRes at(int i) {
         return results.get(i);
      }

      public boolean isOk() {
         return status == Nfs4Errors.NFS4_OK;
      }

      /** The result of the operation that failed, or null when none did. */
      public NfsOpRes failedOp() {
         NfsOpRes last = results.isEmpty() ? null : results.get(results.size() - 1);
         return last != null && !last.isOk() ? last : null;
      }
   }
}
