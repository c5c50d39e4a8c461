package net.velledex.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Streaming InputStream over an NFS4 file with bounded read-ahead (pipelined READs).
 *
 * <p>Rather than issuing one blocking READ RPC per chunk, this keeps up to {@code readAhead}
 * chunk READs in flight on the mount's I/O executor. Chunks are consumed strictly in offset
 * order; pending reads past an EOF chunk are discarded, and {@link #skip(long)} beyond the
 * buffered chunk drops the in-flight reads and restarts the pipeline at the target offset.
 *
 * <p>Not thread-safe (like any plain stream), although the individual chunk READs issued to the
 * server run concurrently.
 */
final class Nfs4InputStream extends InputStream {

    /**
     * Caps consecutive zero-byte READs that report no EOF, so a chunk read fails instead of
     * spinning forever.
     */
    private static final int MAX_EMPTY_READS = 8;

    private final Nfs4Mount mount;
    private final Nfs4File file;
    private final boolean closeFile;
    private final int chunkSize;
    private final int readAhead;

    private final Deque<Future<Chunk>> pending = new ArrayDeque<>();
    private long nextRequestOffset;
    private byte[] current = new byte[0];
    private int currentPos;
    private boolean requestedPastEof; // set once a chunk reports EOF, so read-ahead stops there
    private boolean exhausted; // EOF delivered and pipeline discarded
    private boolean closed;

    private record Chunk(long offset, byte[] data, boolean eof) {
    }

    Nfs4InputStream(Nfs4Mount mount, Nfs4File file, boolean closeFile) {
        this(mount, file, closeFile, 0);
    }

    Nfs4InputStream(Nfs4Mount mount, Nfs4File file, boolean closeFile, long startOffset) {
        this.mount = mount;
        this.file = file;
        this.closeFile = closeFile;
        // Chunks are at least 4096 bytes even when the server's maxRead is smaller. readWholeChunk
        // then needs several READs per chunk.
        this.chunkSize = Math.max(4096, mount.connection().maxRead());
        this.readAhead = mount.connection().config().readAhead();
        // A negative start offset is clamped to 0.
        this.nextRequestOffset = Math.max(0, startOffset);
    }

    @Override
    public int read() throws IOException {
        if (!ensureAvailable()) {
            return -1;
        }
        // Masking maps the byte to 0..255, keeping -1 free to signal end of stream.
        return current[currentPos++] & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        // Per the InputStream contract, a zero-length read returns 0 without fetching. This holds
        // even at EOF or after close.
        if (len == 0) {
            return 0;
        }
        if (!ensureAvailable()) {
            return -1;
        }
        int n = Math.min(len, current.length - currentPos);
        System.arraycopy(current, currentPos, b, off, n);
        currentPos += n;
        return n;
    }

    @Override
    public long skip(long n) throws IOException {
        if (n <= 0) {
            return 0;
        }
        long skipped = 0;
        int buffered = current.length - currentPos;
        if (buffered > 0) {
            int take = (int) Math.min(buffered, n);
            currentPos += take;
            skipped += take;
        }
        if (skipped < n) {
            // Jump-ahead: the buffered chunk is consumed; drop what is still in flight and
            // restart the pipeline at the target offset.
            long target = nextRequestOffset - pendingBytes() + (n - skipped);
            discardPipeline();
            nextRequestOffset = target;
            // Clearing the EOF flags lets fillPipeline issue READs again from the new offset.
            requestedPastEof = false;
            exhausted = false;
            current = new byte[0];
            currentPos = 0;
            skipped = n;
        }
        return skipped;
    }

    @Override
    public int available() {
        return current.length - currentPos;
    }

    /** Makes sure {@code current} has unread bytes; fetches (pipelined) chunks as needed. */
    private boolean ensureAvailable() throws IOException {
        if (closed) {
            throw new IOException("stream is closed");
        }
        while (currentPos >= current.length) {
            if (exhausted && pending.isEmpty()) {
                return false;
            }
            // Filling before polling guarantees a pending read exists unless EOF has already been
            // seen.
            fillPipeline();
            Future<Chunk> next = pending.poll();
            if (next == null) {
                // Reached when readAhead is 0 or less: nothing is ever requested, so the stream
                // reads as empty.
                return false;
            }
            Chunk chunk = await(next);
            // The data of an EOF chunk is still delivered below. Only the reads queued after it
            // are dropped.
            if (chunk.eof) {
                requestedPastEof = true;
                discardPipeline(); // reads issued past EOF return nothing anyway
                exhausted = true;
            }
            // An empty chunk without EOF can occur when the file ends exactly on a chunk boundary.
            // The next chunk then reports EOF with no data.
            if (chunk.data.length == 0) {
                if (exhausted) {
                    return false;
                }
                continue; // empty chunk without EOF: fetch the next one
            }
            current = chunk.data;
            currentPos = 0;
        }
        return true;
    }

    /** Tops the pipeline up to {@code readAhead} in-flight chunk READs, until EOF has been seen. */
    private void fillPipeline() throws IOException {
        while (pending.size() < readAhead && !requestedPastEof) {
            long offset = nextRequestOffset;
            nextRequestOffset += chunkSize;
            // The offset is captured in a local because the READ runs later on the I/O executor
            // while nextRequestOffset keeps advancing.
            pending.add(mount.submitIo(() -> readWholeChunk(offset)));
        }
    }

    /** READ until the chunk is full; a chunk cut short by end of file is marked EOF for the pipeline. */
    private Chunk readWholeChunk(long offset) throws IOException {
        byte[] buf = new byte[chunkSize];
        int have = 0;
        int emptyReads = 0;
        while (have < chunkSize) {
            // A READ may return fewer bytes than asked, so each pass continues at offset + have.
            int n = file.read(offset + have, buf, have, chunkSize - have);
            if (n < 0) {
                // A negative count means end of file. The chunk is trimmed to the bytes received
                // and may be empty.
                return new Chunk(offset, Arrays.copyOf(buf, have), true);
            }
            if (n == 0) {
                if (++emptyReads > MAX_EMPTY_READS) {
                    throw new Nfs4ProtocolException("READ at offset " + (offset + have)
                            + " returned no data and did not report end of file, " + MAX_EMPTY_READS + " times running");
                }
                continue;
            }
            emptyReads = 0;
            have += n;
        }
        return new Chunk(offset, buf, false);
    }

    private Chunk await(Future<Chunk> future) throws IOException {
        try {
            return future.get();
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers further up can still see it.
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("interrupted waiting for a read-ahead chunk");
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            // Rethrows the READ's own IOException, such as Nfs4ProtocolException, instead of
            // wrapping it.
            if (cause instanceof IOException ioe) {
                throw ioe;
            }
            throw new IOException("read-ahead failed", cause);
        }
    }

    private long pendingBytes() {
        return (long) pending.size() * chunkSize;
    }

    private void discardPipeline() {
        for (Future<Chunk> f : pending) {
            // cancel(false) lets a READ already running finish. Its result is simply never
            // consumed.
            f.cancel(false);
        }
        pending.clear();
    }

    @Override
    public void close() throws IOException {
        // close is idempotent, so the file is closed at most once.
        if (closed) {
            return;
        }
        closed = true;
        discardPipeline();
        if (closeFile) {
            file.close();
        }
    }
}
