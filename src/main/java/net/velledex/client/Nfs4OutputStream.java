package net.velledex.client;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import net.velledex.proto.Verifier;
import net.velledex.util.NfsLog;

/** The write side of an open {@link Nfs4File}.
 *
 *   <p>Writes are buffered and sent as whole-chunk WRITEs once a full chunk has
 *   been buffered. Up to {@code writeBehind} of those WRITEs are in flight at
 *   once; a failure in one of them surfaces on a later write, on
 *   {@link #flush()} or on {@link #close()}.
 *
 *   <p>With {@code unstableWrites} off every WRITE is FILE_SYNC, so acknowledged
 *   data is already durable. With it on, WRITE is UNSTABLE and durability needs
 *   a COMMIT: {@link #commit()} issues one, and {@link #close()} issues one for
 *   whatever is still uncommitted. The COMMIT result is checked against the
 *   server's write verifier; a mismatch means the unstable writes were lost
 *   and is reported as an error. */
final class Nfs4OutputStream extends OutputStream {
   private final Nfs4Mount mount;
   private final Nfs4File file;
   private final boolean closeFile;
   private final int chunkSize;
   private final int writeBehind;
   /** The write stability asked for: 0 (UNSTABLE) or 2 (FILE_SYNC). */
   private final int stability;
   /** Outstanding writes, oldest first. */
   private final Deque<Future<Verifier>> pending = new ArrayDeque<>();

   private byte[] buffer;
   private int buffered;
   private long offset;
   /** Bytes below this have been made durable -- by their stable WRITE, or by a COMMIT that verified.
    *  Written by the WRITE tasks too, hence volatile. */
   private volatile long committedThrough;
   /** The write verifier the bytes since the last COMMIT were first acknowledged under; null until a write completes. */
   private Verifier writeVerifier;
   private boolean closed;


   Nfs4OutputStream(Nfs4Mount mount, Nfs4File file, long startOffset, boolean closeFile) {
      this.mount = mount;
      this.file = file;
      this.closeFile = closeFile;
      // At least 4096 bytes even when the server's maximum is smaller or zero: a maxWrite of 0
      // still gives 4096-byte chunks.
      this.chunkSize = Math.max(4096, mount.connection().maxWrite());
      this.writeBehind = mount.connection().config().writeBehind();
      // 0 = UNSTABLE, 2 = FILE_SYNC
      this.stability = mount.connection().config().unstableWrites() ? 0 : 2;
      this.buffer = new byte[chunkSize];
      this.offset = startOffset;
      // Bytes before startOffset are not this stream's to commit, so the first COMMIT starts here.
      this.committedThrough = startOffset;
   }


   @Override
   public void write(int b) throws IOException {
      checkOpen();
      // A full buffer is held until more data arrives, so a write that exactly fills a chunk sends
      // nothing; that chunk goes out on the next write, flush or close.
      if (buffered == chunkSize)
         flushBuffer();
      buffer[buffered++] = (byte)b;
   }


   @Override
   public void write(byte[] b, int off, int len) throws IOException {
      checkOpen();
      int at = off;
      int remaining = len;
      while (remaining > 0) {
         if (buffered == chunkSize)
            flushBuffer();
         // With chunkSize 4096, 4000 bytes buffered and 500 to write, 96 bytes fill the chunk and
         // it is sent; the other 404 start a new one.
         int n = Math.min(remaining, chunkSize - buffered);
         System.arraycopy(b, at, buffer, buffered, n);
         buffered += n;
         at += n;
         remaining -= n;
      }
   }


   /** Send buffered data and wait for the server's acknowledgement.
    *  Stable writes are then durable; unstable writes are not
    *  yet -- durability needs {@link #commit()} (see the class comment). */
   @Override
   public void flush() throws IOException {
      checkOpen();
      if (buffered > 0)
         flushBuffer();
      drain();
   }


   /** Make everything written durable. With {@code unstableWrites} off
    *  every WRITE is already FILE_SYNC and this amounts to {@link #flush()}; with
    *  it on it also issues the COMMIT that unstable WRITEs require.
    *
    *   <p>The COMMIT result is checked against the server's write verifier,
    *   which changes when the server restarts. On a mismatch this throws: the
    *   unstable bytes written since the last commit were lost, and the file has
    *   to be written again from its source. */
   public void commit() throws IOException {
      flush();
      doCommit();
   }


   /** Close the stream: flush buffered data, wait for outstanding writes and,
    *  when writes are unstable, COMMIT them. The file is closed afterwards (if
    *  this stream owns it) even when that fails; the first failure is thrown,
    *  later ones are added as suppressed. */
   @Override
   public void close() throws IOException {
      if (closed)
         return;
      // Set before any work, so a second close returns at once even when the first one threw.
      closed = true;
      IOException failure = null;
      try {
         if (buffered > 0)
            flushBuffer();
         drain();
         // Reached only when every WRITE succeeded; a failed drain skips the COMMIT.
         doCommit();
      }
      catch (IOException e) {
         failure = e;
         // The WRITEs still queued finish before the handle closes.
         while (!pending.isEmpty()) {
            try {
               await(pending.poll());
            }
            catch (IOException later) {
               failure.addSuppressed(later);
            }
         }
      }
      // The handle closes either way, even if flushing failed.
      try {
         if (closeFile)
            file.close();
      }
      catch (IOException e) {
         if (failure == null)
            failure = e;
         else
            failure.addSuppressed(e);
      }
      if (failure != null)
         throw failure;
   }


   private void doCommit() throws IOException {
      // FILE_SYNC makes every acknowledged write durable already.
      if (stability != 0)
         return;
      // Nothing unstable is outstanding.
      if (offset == committedThrough)
         return;
      // Covers exactly the bytes sent since the last verified commit: committedThrough 0 and
      // offset 8192 commit 0..8192. Both callers drain first, so no WRITE is still in flight.
      Verifier committed = file.commit(committedThrough, offset - committedThrough);
      if (writeVerifier != null && !committed.equals(writeVerifier))
         throw new Nfs4ProtocolException("the server's write verifier changed between the writes and the COMMIT, which means it restarted and the "
               + (offset - committedThrough) + " bytes written to '" + file.path() + "' since offset " + committedThrough + " were lost; the file must be written again from its source");
      // Advanced only after the verifier matched; after a throw the same range is still
      // uncommitted. The next writes are checked against the verifier they come back with.
      committedThrough = offset;
      writeVerifier = null;
   }


   /** Send the buffered chunk and advance the offset. The buffer is swapped for
    *  a fresh one immediately, so further writes can proceed while the old one
    *  is in flight. */
   private void flushBuffer() throws IOException {
      // Back-pressure: don't have more WRITEs in flight than configured. Waited for first, so
      // a failed earlier WRITE leaves this chunk buffered and the offset where it was.
      while (pending.size() >= writeBehind)
         recordVerifier(await(pending.poll()));
      byte[] payload = buffer;
      int length = buffered;
      long at = offset;
      // From here on offset counts bytes handed to a WRITE, acknowledged or not.
      offset += length;
      buffered = 0;
      // The in-flight WRITE still reads payload, so the old array must not be written into again.
      buffer = new byte[chunkSize];

      // Captured in locals because offset, buffer and buffered change as soon as this method
      // returns.
      pending.add(mount.submitIo(() -> writeWholeChunk(at, payload, length)));
   }


   /** Write {@code length} bytes at {@code at}, looping over short writes until
    *  all are accepted; a WRITE that accepts nothing is an error. */
   private Verifier writeWholeChunk(long at, byte[] data, int length) throws IOException {
      int written = 0;
      Verifier verifier = null;
      while (written < length) {
         // A short write resumes inside the same array: with length 8192 and 5000 accepted, the
         // next WRITE goes to at + 5000 with 3192 bytes.
         Nfs4File.WriteResult result = file.write(at + written, data, written, length - written, stability);
         // A count of zero would repeat the same WRITE forever.
         if (result.count() <= 0)
            throw new Nfs4ProtocolException("WRITE at offset " + (at + written) + " accepted " + result.count() + " bytes; no progress is possible");
         written += result.count();
         verifier = result.writeVerifier();
         // A stable WRITE is durable as soon as it is acknowledged. The durable range grows only
         // where it ends, so an earlier chunk still unstable is covered by the next COMMIT.
         if (result.isStable() && committedThrough == at + written - result.count())
            committedThrough = at + written;
      }
      return verifier;
   }


   /** Wait for every outstanding WRITE, oldest first, throwing the first failure met. */
   private void drain() throws IOException {
      while (!pending.isEmpty())
         recordVerifier(await(pending.poll()));
   }


   /** Record the write verifier of a completed WRITE, and warn when it has
    *  changed since an earlier one: the server restarted between two of our
    *  writes, so earlier unstable writes have been lost. The first one is kept,
    *  so the COMMIT fails on the mismatch. */
   private void recordVerifier(Verifier v) {
      if (v == null)
         return;
      if (writeVerifier == null)
         writeVerifier = v;
      else if (!writeVerifier.equals(v)) {
         NfsLog.warn("the write verifier for '%s' changed mid-stream; the server restarted and earlier unstable writes have been lost", file.path());
      }
   }


   private Verifier await(Future<Verifier> future) throws IOException {
      try {
         return future.get();
      }
      catch (InterruptedException e) {
         // The interrupt flag was cleared when the exception was thrown. Re-set it
         // so callers above us can still see the interruption.
         Thread.currentThread().interrupt();
         throw new InterruptedIOException("interrupted waiting for a write to complete");
      }
      catch (ExecutionException e) {
         Throwable cause = e.getCause();
         // Rethrown unchanged so callers see the WRITE's own exception type.
         if (cause instanceof IOException io)
            throw io;
         throw new IOException("write failed", cause);
      }
   }


   private void checkOpen() throws IOException {
      if (closed)
         throw new IOException("stream is closed");
   }


   /** The offset the next byte will be written at. */
   long position() {
      return offset + buffered;
   }
}
