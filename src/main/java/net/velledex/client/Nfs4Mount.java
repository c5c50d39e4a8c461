package net.velledex.client;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicLong;

import net.velledex.proto.Bitmap4;
import net.velledex.proto.ChannelAttrs;
import net.velledex.proto.Fattr4;
import net.velledex.proto.FileHandle;
import net.velledex.proto.Nfs4Name;
import net.velledex.proto.NfsTime;
import net.velledex.proto.SetTime;
import net.velledex.proto.StateOwner;
import net.velledex.proto.Stateid;
import net.velledex.proto.Verifier;
import net.velledex.proto.op.Compound;
import net.velledex.proto.op.DirEntry;
import net.velledex.proto.op.NfsOpArg;
import net.velledex.proto.op.NfsOpRes;
import net.velledex.proto.op.OpenClaim;
import net.velledex.proto.op.OpenHow;
import net.velledex.util.NfsLog;

/**
 * A mounted NFSv4 export — the path-based view of the server.
 *
 * <p>
 * An {@code Nfs4Mount} remembers the file handle of the export's root, obtained by
 * {@code PUTROOTFH}, {@code LOOKUP}* of the export path, then {@code GETFH}, and resolves every
 * path from there.
 *
 * <p>
 * Every path argument to the methods here is relative to that export root, with
 * {@code /}-separated components ({@code "docs/report.pdf"}).
 *
 * <p>
 * Each path method walks its path from the root handle again, so callers that work on one file
 * repeatedly should hold the {@link Nfs4File} returned by {@link #open(String, int, OpenHow)}.
 *
 * <p>
 * When the server no longer knows the root handle, the export root is looked up again once and
 * the walk is repeated.
 *
 * <p>
 * Operations on a {@link Nfs4File} run on a virtual-thread executor that is created lazily and
 * shut down by {@link #close()}, which also closes the connection.
 *
 * @see Nfs4File
 */
public final class Nfs4Mount implements Closeable {

    /** How often a listing restarts after the directory changed underneath it. */
    private static final int MAX_READDIR_RESTARTS = 3;

    /** The least operations any NFSv4 server may grant a channel; bounds batch sizing. */
    private static final int MIN_OPERATIONS = 5;

    private final Nfs4Connection connection;
    private final String exportPath;

    // The shared root handle of this mount, replaced when the server forgets it.
    private volatile FileHandle rootHandle;
    // Serializes root refreshes.
    private final Object rootLock = new Object();

    // Suffix for state-owner strings.
    private static final AtomicLong ownerCounter = new AtomicLong();

    // The NFS I/O executor, created on first use.
    private final Object executorLock = new Object();
    private volatile ExecutorService ioExecutor;
    private volatile boolean closed;

    Nfs4Mount(Nfs4Connection connection, String exportPath) throws IOException {
        this.connection = connection;
        // A null export path is treated as the empty path.
        this.exportPath = exportPath == null ? "" : exportPath;
        this.rootHandle = resolveExportRoot(this.exportPath);
        NfsLog.debug("mounted %s on %s, root %s", this.exportPath, connection.host(), rootHandle);
    }

    // ---------- root and path resolution ----------

    /** Walks the export path from the pseudo-fs root and returns the export root file handle. */
    private FileHandle resolveExportRoot(String path) throws IOException {
        String[] components = Nfs4Name.split(path);
        // PUTROOTFH names the pseudo-fs root; the export is reached by walking from it.
        List<NfsOpArg> ops = new ArrayList<>(components.length + 2);
        ops.add(NfsOpArg.PutRootFh.INSTANCE);
        for (String component : components) {
            ops.add(new NfsOpArg.Lookup(component));
        }
        ops.add(NfsOpArg.GetFh.INSTANCE);
        Compound.Res res = connection.compound("mount", ops);
        connection.require(res, "resolving export path '" + path + "' on " + connection.host());
        return ((NfsOpRes.GetFh) res.at(ops.size() - 1)).fileHandle();
    }

    /** Splits a path that must not be the export root itself (create/remove/rename targets). */
    private static String[] nonRoot(String path, String operation) {
        String[] components = Nfs4Name.split(path);
        if (components.length == 0) {
            throw new IllegalArgumentException(
                    "cannot " + operation + " the export root itself");
        }
        return components;
    }

    /** The first {@code count} components of a path, for messages and exception objects. */
    private static String pathOf(String[] components, int count) {
        // Clamping keeps a negative or oversized count from throwing inside an error path. Count
        // -1 gives "", and a count past the end gives the whole path.
        return String.join("/", Arrays.copyOf(components,
                Math.max(0, Math.min(count, components.length))));
    }

    /**
     * A reply to lookups beneath a starting handle plus the terminal operations appended after
     * them; {@code at(n)} addresses terminal operation {@code n}.
     */
    private record Reply(Compound.Res res, int skipped) {
        NfsOpRes at(int index) {
            return res.at(skipped + index);
        }
    }

    /**
     * Runs {@code PUTFH(root)}, {@code LOOKUP}&nbsp;components[0..{@code count}), then
     * {@code terminal}, in as few batched {@code COMPOUND}s as the session's
     * {@code ca_maxoperations} allows.
     *
     * <p>
     * A non-final batch is {@code PUTFH(current)} plus a chunk of lookups plus {@code GETFH};
     * the final compound carries whatever lookups remain plus {@code terminal}. Batches are
     * independent {@code COMPOUND}s, so a failure partway is not atomic.
     *
     * <p>
     * A batch starting at the root handle that fails on that {@code PUTFH} with a stale-handle
     * status is re-walked against a refreshed root handle, once. A failed lookup throws with
     * the path walked so far; failures of the terminal operations are left to the caller.
     */
    private Reply on(String tag, String[] components, int count, List<NfsOpArg> terminal)
            throws IOException {
        boolean rootRefreshed = false;
        while (true) {
            FileHandle root = rootHandle;
            FileHandle current = root;
            int walked = 0;      // components looked up so far
            boolean rootGone = false;

            int maxOps = maxOperations();
            // The final compound is PUTFH, the remaining lookups and the terminal operations, and
            // this bound keeps it one operation under the channel limit. For example, with maxOps
            // 8 and a GETFH+GETATTR terminal, lastBatchRoom is 4, so a 10-component path needs
            // intermediate batches first.
            int lastBatchRoom = Math.max(0, maxOps - 2 - terminal.size());
            // Intermediate batches only when even the final one would not have fit.
            while (count - walked > lastBatchRoom) {
                // Each intermediate batch is PUTFH, perBatch lookups and GETFH, which is maxOps -
                // 1 operations. Continuing the example (maxOps 8, count 10), there are two batches
                // of 5 lookups (7 operations each), then a final PUTFH, GETFH, GETATTR.
                int perBatch = Math.min(count - walked, maxOps - 3);
                List<NfsOpArg> ops = new ArrayList<>(perBatch + 2);
                ops.add(new NfsOpArg.PutFh(current));
                for (int i = walked; i < walked + perBatch; i++) {
                    ops.add(new NfsOpArg.Lookup(components[i]));
                }
                ops.add(NfsOpArg.GetFh.INSTANCE);
                Compound.Res res = connection.compound(tag, ops);
                if (res.isOk()) {
                    current = ((NfsOpRes.GetFh) res.at(ops.size() - 1)).fileHandle();
                    walked += perBatch;
                    continue;
                }
                // A stale root is recognised only on the batch that began at the root handle, and
                // only before any refresh. A second stale reply after a refresh is thrown like any
                // other failure.
                if (current == root && !rootRefreshed && rootIsGone(res)) {
                    rootGone = true;
                    break;
                }
                // With no results there is no failing lookup to point at, so the message names the
                // whole batch's path. Otherwise the results run up to and including the failed
                // lookup, and walkFailure names the path through it.
                throw res.results().isEmpty()
                        ? failure(res, "looking up '" + pathOf(components, walked + perBatch) + "'")
                        : walkFailure(res, components, walked);
            }
            if (!rootGone) {
                int remaining = count - walked;
                List<NfsOpArg> ops = new ArrayList<>(1 + remaining + terminal.size());
                ops.add(new NfsOpArg.PutFh(current));
                for (int i = walked; i < count; i++) {
                    ops.add(new NfsOpArg.Lookup(components[i]));
                }
                ops.addAll(terminal);
                Compound.Res res = connection.compound(tag, ops);
                // Success, a failure without results, or a failure past the lookups goes back
                // to the caller.
                if (res.isOk() || res.results().isEmpty() || res.results().size() > 1 + remaining) {
                    // Skipping PUTFH and the remaining lookups makes at(0) the first terminal
                    // operation, however many lookups this compound carried.
                    return new Reply(res, 1 + remaining);
                }
                // The root is retried only when this compound itself started at the root. A stale
                // handle from an intermediate GETFH is not the root's and is thrown as a walk
                // failure.
                if (current != root || rootRefreshed || !rootIsGone(res)) {
                    throw walkFailure(res, components, walked);
                }
            }
            // Passing the handle this walk used lets refreshRoot skip the lookup when another
            // thread has already replaced it. The loop then re-reads rootHandle.
            refreshRoot(root);
            rootRefreshed = true;
        }
    }

    /** The handle of the component prefix {@code [0, count)}. */
    private FileHandle handleOf(String tag, String[] components, int count) throws IOException {
        // With count 0 this is PUTFH(root) plus GETFH, so the export root's own handle is
        // returned.
        Reply reply = on(tag, components, count, List.of(NfsOpArg.GetFh.INSTANCE));
        connection.require(reply.res(), "looking up '" + pathOf(components, count) + "'");
        return ((NfsOpRes.GetFh) reply.at(0)).fileHandle();
    }

    /**
     * Runs a two-path terminal ({@code RENAME} or {@code LINK}): the saved handle is
     * {@code source[0, sourceCount)}, the current one {@code target[0, targetCount)}. When the
     * combined walk fits the session's {@code ca_maxoperations} both paths ride one compound;
     * otherwise each path's handle is resolved on its own and {@code op} runs as one more
     * compound.
     *
     * <p>
     * A combined walk that fails on its first {@code PUTFH} with a stale-handle status is re-run
     * against a refreshed root handle, once.
     */
    private void between(String tag, String[] source, int sourceCount,
            String[] target, int targetCount, NfsOpArg op, String context) throws IOException {
        boolean rootRefreshed = false;
        Compound.Res res;
        int failed;
        while (true) {
            // The combined compound takes sourceCount + targetCount + 4 operations; resolve the
            // paths separately once that reaches the channel's limit.
            if (sourceCount + targetCount + 5 > maxOperations()) {
                // Fallback path: three separate compounds, so either path may change between
                // resolution and the operation. Stale-root recovery happens inside each handleOf
                // walk, not here.
                FileHandle sourceHandle = handleOf(tag, source, sourceCount);
                FileHandle targetHandle = handleOf(tag, target, targetCount);
                Compound.Res direct = connection.compound(tag, List.of(
                        new NfsOpArg.PutFh(sourceHandle), NfsOpArg.SaveFh.INSTANCE,
                        new NfsOpArg.PutFh(targetHandle), op));
                connection.require(direct, context);
                return;
            }
            FileHandle root = rootHandle;
            List<NfsOpArg> ops = new ArrayList<>(sourceCount + targetCount + 4);
            ops.add(new NfsOpArg.PutFh(root));
            for (int i = 0; i < sourceCount; i++) {
                ops.add(new NfsOpArg.Lookup(source[i]));
            }
            ops.add(NfsOpArg.SaveFh.INSTANCE);
            ops.add(new NfsOpArg.PutFh(root));
            for (int i = 0; i < targetCount; i++) {
                ops.add(new NfsOpArg.Lookup(target[i]));
            }
            ops.add(op);
            res = connection.compound(tag, ops);
            if (res.isOk()) {
                return;
            }
            // Index of the failing operation; 0 is the first PUTFH of the root.
            failed = res.results().size() - 1;
            if (failed != 0 || rootRefreshed || !rootIsGone(res)) {
                break;
            }
            refreshRoot(root);
            rootRefreshed = true;
        }
        // Result indexes of the combined compound are 0 for the first PUTFH, 1..sourceCount for
        // the source lookups, then SAVEFH, the second PUTFH at targetStart, the target lookups,
        // and op last. A failure in 0..sourceCount is reported against the source path. An empty
        // result list gives failed = -1 and falls through to require.
        if (failed >= 0 && failed <= sourceCount) {
            throw walkFailure(res, source, 0);
        }
        int targetStart = sourceCount + 2;
        // Target lookup failures name the target prefix through the failed component. For example,
        // with sourceCount 2, targetStart is 4, and failed 5 names the first target component.
        // Failures of SAVEFH, the second PUTFH or op itself go to require with the caller's
        // context.
        if (failed > targetStart && failed <= targetStart + targetCount) {
            throw failure(res, "looking up '"
                    + pathOf(target, failed - targetStart) + "'");
        }
        connection.require(res, context);
    }

    /** The forward channel's granted {@code ca_maxoperations}, clamped to [5, 4096]. */
    private int maxOperations() {
        ChannelAttrs foreChannel = connection.foreChannel();
        long granted = foreChannel == null ? MIN_OPERATIONS : foreChannel.maxOperations();
        // The granted value is clamped before the int cast. No channel attributes, or a grant of
        // 2, gives 5, and a grant of 100000 gives 4096.
        return (int) Math.max(MIN_OPERATIONS, Math.min(granted, 4096L));
    }

    /**
     * Whether a failed walk failed on its first operation with a status meaning the server no
     * longer accepts the root handle: {@code NFS4ERR_STALE} (70), {@code NFS4ERR_FHEXPIRED}
     * (10014) or {@code NFS4ERR_BADHANDLE} (10001).
     */
    private static boolean rootIsGone(Compound.Res res) {
        // Exactly one result means the compound failed on its first operation, the PUTFH. A stale
        // status from a later operation is about a different handle.
        if (res.results().size() != 1) {
            return false;
        }
        int status = res.status();
        return status == 70
                || status == 10014
                || status == 10001;
    }

    /**
     * The failure of a walk batch that started at component {@code from}: the exception names
     * the path up to the lookup that failed.
     */
    private static Nfs4Exception walkFailure(Compound.Res res, String[] components, int from) {
        // Results include the failing operation, so size - 1 counts the lookups attempted in this
        // batch including the failed one. For example, PUTFH, LOOKUP a, and a failed LOOKUP b give
        // 3 results and name "a/b".
        int lookupsRun = Math.max(0, res.results().size() - 1);
        return failure(res, "looking up '" + pathOf(components, from + lookupsRun) + "'");
    }

    /**
     * The typed failure of an unusable {@code res}, built from its status and the opcode of its
     * failing operation; {@code context} names the operation.
     */
    private static Nfs4Exception failure(Compound.Res res, String context) {
        NfsOpRes failed = res.failedOp();
        return Nfs4Exception.of(res.status(), failed == null ? 0 : failed.opcode(), context);
    }

    /** Re-resolves the export root when the server forgot {@code seen} (one thread does it). */
    private void refreshRoot(FileHandle seen) throws IOException {
        synchronized (rootLock) {
            // Callers that saw the same stale handle queue on rootLock, and only the first
            // performs the network lookup while holding it.
            if (rootHandle != seen) {
                return;   // another thread already refreshed it
            }
            NfsLog.info("%s no longer knows the root of '%s'; looking it up again",
                    connection.host(), exportPath);
            rootHandle = resolveExportRoot(exportPath);
        }
    }

    // ---------- metadata inspection ----------

    /** Fetches the current meta-data of {@code path} ({@code LOOKUP…, GETFH, GETATTR}). */
    public Nfs4FileInfo stat(String path) throws IOException {
        String[] components = Nfs4Name.split(path);
        String normalized = String.join("/", components);
        Reply reply = on("stat", components, components.length, List.of(
                NfsOpArg.GetFh.INSTANCE,
                new NfsOpArg.GetAttr(Nfs4FileInfo.requestedAttributes())));
        connection.require(reply.res(), "GETATTR '" + normalized + "'");
        FileHandle handle = ((NfsOpRes.GetFh) reply.at(0)).fileHandle();
        Fattr4 attributes = ((NfsOpRes.GetAttr) reply.at(1)).attrs();
        return Nfs4FileInfo.from(
                components.length == 0 ? "" : components[components.length - 1],
                handle, attributes);
    }

    /** Whether {@code path} names anything on the export. */
    public boolean exists(String path) throws IOException {
        try {
            stat(path);
            return true;
        } catch (Nfs4NoSuchFileException e) {
            return false;
        }
    }

    /** Whether {@code path} names a directory ({@code false} when nothing exists there). */
    public boolean isDirectory(String path) throws IOException {
        try {
            return stat(path).isDirectory();
        } catch (Nfs4NoSuchFileException e) {
            return false;
        }
    }

    /** The {@code ACCESS} mask the server grants on {@code path} for the connection's credential. */
    public int access(String path, int wanted) throws IOException {
        String[] components = Nfs4Name.split(path);
        Reply reply = on("access", components, components.length, List.of(
                new NfsOpArg.Access(wanted)));
        connection.require(reply.res(), "ACCESS '" + path + "'");
        return ((NfsOpRes.Access) reply.at(0)).access();
    }

    /** The volume attributes of the file system holding {@code path}, in one {@code GETATTR}. */
    public Nfs4VolumeInfo volumeInfo(String path) throws IOException {
        String[] components = Nfs4Name.split(path);
        Reply reply = on("statfs", components, components.length, List.of(
                new NfsOpArg.GetAttr(Fattr4.volumeAttrs())));
        connection.require(reply.res(), "GETATTR volume attributes for '" + path + "'");
        return Nfs4VolumeInfo.from(((NfsOpRes.GetAttr) reply.at(0)).attrs());
    }

    // ---------- listing ----------

    /**
     * Lists the entries of the directory at {@code path}.
     *
     * <p>
     * When the directory changes during the listing, the listing starts over, at most
     * {@value #MAX_READDIR_RESTARTS} times.
     */
    public List<Nfs4FileInfo> list(String path) throws IOException {
        String[] components = Nfs4Name.split(path);
        String normalized = String.join("/", components);
        // Attribute 19 (filehandle) so every entry carries its handle.
        Bitmap4 attributes = Nfs4FileInfo.requestedAttributes().with(19);
        Nfs4Config config = connection.config();
        for (int attempt = 0; ; attempt++) {
            List<Nfs4FileInfo> entries = new ArrayList<>();
            // Every attempt restarts from cookie 0 with the zero verifier, and entries from an
            // abandoned attempt are discarded.
            long cookie = 0;
            Verifier verifier = Verifier.ZERO;
            // The first page resolves the path and captures the directory handle. Later pages use
            // that handle with PUTFH, so they continue in the same directory even if the path is
            // renamed meanwhile.
            FileHandle directory = null;
            while (true) {
                NfsOpArg.ReadDir readDir = new NfsOpArg.ReadDir(
                        cookie, verifier, config.readDirCount(), config.readDirMaxCount(), attributes);
                NfsOpRes.ReadDir items;
                if (directory == null) {
                    Reply reply = on("readdir", components, components.length,
                            List.of(NfsOpArg.GetFh.INSTANCE, readDir));
                    Compound.Res res = reply.res();
                    // NFS4ERR_NOT_SAME (10027) or NFS4ERR_BAD_COOKIE (10003): the directory changed
                    if (res.status() == 10027
                            || res.status() == 10003) {
                        // The status is checked before require so that a changed directory leads
                        // to a restart rather than an exception.
                        break;
                    }
                    connection.require(res, "READDIR '" + normalized + "'");
                    directory = ((NfsOpRes.GetFh) reply.at(0)).fileHandle();
                    items = (NfsOpRes.ReadDir) reply.at(1);
                } else {
                    Compound.Res res = connection.compound("readdir", List.of(new NfsOpArg.PutFh(directory), readDir));
                    if (res.status() == 10027
                            || res.status() == 10003) {
                        break;
                    }
                    connection.require(res, "READDIR '" + normalized + "'");
                    items = (NfsOpRes.ReadDir) res.at(1);
                }
                // The verifier of each reply must accompany the next cookie, because the server
                // ties cookies to it.
                verifier = items.cookieVerifier();
                for (DirEntry entry : items.entries()) {
                    entries.add(Nfs4FileInfo.from(entry.name(), entry.attrs().fileHandle(), entry.attrs()));
                    // The next page continues after the last entry received, so the cookie is that
                    // entry's.
                    cookie = entry.cookie();
                }
                if (items.eof()) {
                    return Collections.unmodifiableList(entries);
                }
                if (items.entries().isEmpty()) {
                    // A reply that neither ends the directory nor advances the cookie would
                    // otherwise repeat forever.
                    throw new Nfs4ProtocolException(
                            "READDIR of '" + normalized + "' returned no entries and did not report "
                            + "end of directory; maxcount of " + config.readDirMaxCount()
                            + " may be too small for a single entry");
                }
            }
            // Attempts are counted from 0, so the listing fails only after MAX_READDIR_RESTARTS +
            // 1 attempts, which is 4.
            if (attempt >= MAX_READDIR_RESTARTS) {
                throw new Nfs4ProtocolException(
                        "directory '" + normalized + "' changed during every one of "
                        + (MAX_READDIR_RESTARTS + 1) + " listing attempts");
            }
            NfsLog.debug("directory %s changed mid-listing; restarting", normalized);
        }
    }

    /** Lists the names of the entries of the directory at {@code path}. */
    public List<String> listNames(String path) throws IOException {
        List<Nfs4FileInfo> entries = list(path);
        List<String> names = new ArrayList<>(entries.size());
        for (Nfs4FileInfo entry : entries) {
            names.add(entry.name());
        }
        return names;
    }

    // ---------- modification: directories, deletion, renames, links ----------

    /** Creates the directory {@code path} with the default {@code 0755} permissions. */
    public void mkdir(String path) throws IOException {
        mkdir(path, 0755);
    }

    /** Creates the directory {@code path} with explicit POSIX {@code mode} permission bits. */
    public void mkdir(String path, int mode) throws IOException {
        String[] components = nonRoot(path, "mkdir");
        // Attribute 33: mode
        Fattr4 attributes = Fattr4.builder().setUint(33, mode).build();
        Reply reply = on("mkdir", components, components.length - 1, List.of(
                NfsOpArg.Create.directory(components[components.length - 1], attributes)));
        connection.require(reply.res(), "CREATE directory '" + String.join("/", components) + "'");
    }

    /**
     * Creates {@code path} together with any missing parent directories, like
     * {@code mkdir -p}; existing directories are left untouched.
     *
     * <p>
     * Each missing level is an independent {@code COMPOUND}, so the call is not atomic. A level
     * that already exists by the time its {@code CREATE} runs is skipped; every other failure
     * propagates.
     */
    public void mkdirs(String path) throws IOException {
        String[] components = Nfs4Name.split(path);
        StringBuilder prefix = new StringBuilder();
        for (String component : components) {
            if (prefix.length() > 0) {
                prefix.append('/');
            }
            prefix.append(component);
            String level = prefix.toString();
            // An existing directory at this level is left alone. Only a missing level is created,
            // and it becomes a separate compound, so a failure leaves the upper levels in place.
            if (isDirectory(level)) {
                continue;
            }
            try {
                mkdir(level);
            } catch (Nfs4FileExistsException e) {
                // Created by someone else between the check and the CREATE; anything but a
                // directory there is a failure.
                if (!isDirectory(level)) {
                    throw e;
                }
            }
        }
    }

    /**
     * Deletes the file or empty directory at {@code path} ({@code REMOVE}); use
     * {@link #deleteRecursive(String)} to remove a whole tree.
     */
    public void delete(String path) throws IOException {
        String[] components = nonRoot(path, "delete");
        Reply reply = on("remove", components, components.length - 1,
                List.of(new NfsOpArg.Remove(components[components.length - 1])));
        connection.require(reply.res(), "REMOVE '" + String.join("/", components) + "'");
    }

    /** Deletes {@code path} and, when it is a directory, everything beneath it, depth-first. */
    public void deleteRecursive(String path) throws IOException {
        String normalized = String.join("/", nonRoot(path, "deleteRecursive"));
        Nfs4FileInfo entry = stat(normalized);
        if (entry.isDirectory()) {
            // Children are removed first because REMOVE only deletes an empty directory. Recursion
            // depth follows the tree depth, and a failure leaves a partly deleted tree.
            for (Nfs4FileInfo child : list(normalized)) {
                deleteRecursive(normalized + "/" + child.name());
            }
        }
        delete(normalized);
    }

    /** Renames {@code from} to {@code to} ({@code RENAME}). */
    public void rename(String from, String to) throws IOException {
        String[] source = nonRoot(from, "rename");
        String[] target = nonRoot(to, "rename");
        between("rename", source, source.length - 1, target, target.length - 1,
                new NfsOpArg.Rename(source[source.length - 1], target[target.length - 1]),
                "RENAME '" + String.join("/", source) + "' to '" + String.join("/", target) + "'");
    }

    /**
     * Creates {@code linkPath} as an additional hard link to the existing file {@code existing}
     * ({@code LINK}). The two paths are walked independently.
     */
    public void link(String existing, String linkPath) throws IOException {
        String[] target = Nfs4Name.split(existing);
        String[] link = nonRoot(linkPath, "link");
        // For LINK, the saved handle must be the existing file itself, so its full path is walked.
        // The current handle is the directory that will receive the new name.
        between("link", target, target.length,
                link, link.length - 1, new NfsOpArg.Link(link[link.length - 1]),
                "LINK '" + String.join("/", link) + "' to '" + String.join("/", target) + "'");
    }

    // ---------- modification: symbolic links ----------

    /** Creates the symbolic link {@code path} pointing at {@code target}, with mode {@code 0777}. */
    public void symlink(String path, String target) throws IOException {
        String[] components = nonRoot(path, "symlink");
        Fattr4 attributes = Fattr4.builder().setUint(33, 0777L).build();
        Reply reply = on("symlink", components, components.length - 1, List.of(
                NfsOpArg.Create.symlink(components[components.length - 1], target, attributes)));
        connection.require(reply.res(), "CREATE symlink '" + String.join("/", components) + "'");
    }

    /** Reads the target path of the symbolic link at {@code path} ({@code READLINK}). */
    public String readlink(String path) throws IOException {
        String[] components = Nfs4Name.split(path);
        Reply reply = on("readlink", components, components.length, List.of(NfsOpArg.ReadLink.INSTANCE));
        connection.require(reply.res(), "READLINK '" + path + "'");
        return ((NfsOpRes.ReadLink) reply.at(0)).link();
    }

    // ---------- SETATTR: metadata ----------

    /** Sets the POSIX permission {@code mode} of {@code path} via {@code SETATTR}. */
    public void setMode(String path, int mode) throws IOException {
        setAttributes(path, Fattr4.builder().setUint(33, mode).build());
    }

    /**
     * Sets the owner and group of {@code path} via {@code SETATTR}. Pass {@code null} to leave
     * either one unchanged.
     */
    public void setOwner(String path, String owner, String group) throws IOException {
        Fattr4.Builder builder = Fattr4.builder();
        if (owner != null) {
            builder.setString(36, owner);         // owner
        }
        if (group != null) {
            builder.setString(37, group);         // owner_group
        }
        setAttributes(path, builder.build());
    }

    /**
     * Sets the modification and access times of {@code path} via {@code SETATTR}. Pass a
     * negative value to leave that timestamp unchanged. Times are sent as client-supplied values.
     */
    public void setTimes(String path, long modifiedMillis, long accessedMillis) throws IOException {
        Fattr4.Builder builder = Fattr4.builder();
        if (modifiedMillis >= 0) {
            // time_modify_set
            builder.set(54, SetTime.toClientTime(NfsTime.ofMillis(modifiedMillis)));
        }
        if (accessedMillis >= 0) {
            // time_access_set
            builder.set(48, SetTime.toClientTime(NfsTime.ofMillis(accessedMillis)));
        }
        // Negative times mean "leave unchanged", so with both negative no SETATTR is sent at all.
        // Zero is a real time, the epoch.
        if (builder.build().size() == 0) {
            return;   // nothing to change
        }
        setAttributes(path, builder.build());
    }

    /** Sets {@code path}'s size in bytes via {@code SETATTR}. */
    public void setSize(String path, long size) throws IOException {
        // Attribute 4: size
        setAttributes(path, Fattr4.builder().setUint(4, size).build());
    }

    /** Applies {@code attributes} to {@code path} in one {@code SETATTR} with the anonymous stateid. */
    public void setAttributes(String path, Fattr4 attributes) throws IOException {
        String[] components = Nfs4Name.split(path);
        Reply reply = on("setattr", components, components.length,
                List.of(new NfsOpArg.SetAttr(Stateid.ANONYMOUS, attributes)));
        connection.require(reply.res(), "SETATTR '" + path + "'");
    }

    // ---------- open / close (the seekable Nfs4File handle) ----------

    /** Opens {@code path} for reading (share access READ, no creation). */
    public Nfs4File openRead(String path) throws IOException {
        return open(path, 1, OpenHow.noCreate());
    }

    /** Opens {@code path} for reading and writing (share access BOTH, no creation). */
    public Nfs4File openWrite(String path) throws IOException {
        return open(path, 3, OpenHow.noCreate());
    }

    /** Creates (or truncates) {@code path} with POSIX {@code mode} and opens it — {@code OPEN(CREATE, UNCHECKED)}. */
    public Nfs4File create(String path, int mode) throws IOException {
        // With UNCHECKED, an existing file is opened rather than rejected, so size 0 is what
        // truncates it.
        Fattr4 attributes = Fattr4.builder()
                .setUint(33, mode)
                .setUint(4, 0)
                .build();
        return open(path, 3, OpenHow.unchecked(attributes));
    }

    /**
     * Creates {@code path} with POSIX {@code mode} only if it does not exist yet
     * ({@code OPEN(CREATE, EXCLUSIVE)}) and opens it.
     */
    public Nfs4File createExclusive(String path, int mode) throws IOException {
        Fattr4 attributes = Fattr4.builder()
                .setUint(33, mode)
                .build();
        // The random verifier lets an EXCLUSIVE create be told apart from an existing file created
        // by someone else.
        return open(path, 3,
                OpenHow.exclusive(Verifier.random(), attributes));
    }

    /**
     * Opens {@code path} and returns a {@link Nfs4File} holding the open stateid —
     * {@code LOOKUP…, OPEN, GETFH}. The file must be {@linkplain Nfs4File#close() closed} to
     * release the open stateid.
     *
     * <p>
     * The open asks for no delegation; should the server grant one anyway, it is returned
     * immediately.
     */
    public Nfs4File open(String path, int shareAccess, OpenHow how) throws IOException {
        String[] components = nonRoot(path, "open");
        String normalized = String.join("/", components);
        // Each open gets its own open owner, so opens of the same file from this mount do not
        // share state.
        StateOwner openOwner = newOpenOwner();
        // 0x400: OPEN4_SHARE_ACCESS_WANT_NO_DELEG; deny none
        Reply reply = on("open", components, components.length - 1, List.of(
                new NfsOpArg.Open(shareAccess | 0x400, 0,
                        openOwner, how, OpenClaim.ofName(components[components.length - 1])),
                NfsOpArg.GetFh.INSTANCE));
        connection.require(reply.res(), "OPEN '" + normalized + "'");
        NfsOpRes.Open opened = (NfsOpRes.Open) reply.at(0);
        FileHandle handle = ((NfsOpRes.GetFh) reply.at(1)).fileHandle();
        // Failures while returning the delegation are only logged, and the open stateid is still
        // handed out.
        if (opened.delegation().isGranted()) {
            returnDelegation(handle, opened.delegation().stateid(), normalized);
        }
        return new Nfs4File(this, normalized, handle, opened.stateid());
    }

    /** Returns an unwanted delegation obtained despite WANT_NO_DELEG. */
    private void returnDelegation(FileHandle handle, Stateid delegation, String path) {
        NfsLog.debug("server granted a delegation on %s despite WANT_NO_DELEG; returning it", path);
        try {
            connection.compound("delegreturn", List.of(
                    new NfsOpArg.PutFh(handle), new NfsOpArg.DelegReturn(delegation)));
        } catch (IOException e) {
            // Not fatal to the open.
            NfsLog.warn("could not return the delegation on %s: %s", path, e.getMessage());
        }
    }

    // ---------- streaming convenience ----------

    /**
     * Opens {@code path} for reading and streams its contents from offset 0.
     *
     * @see #read(String, long) */
    public InputStream read(String path) throws IOException {
        return new Nfs4InputStream(this, openRead(path), true);
    }

    /** Opens {@code path} for reading and streams its contents starting at {@code startOffset}. */
    public InputStream read(String path, long startOffset) throws IOException {
        return new Nfs4InputStream(this, openRead(path), true, startOffset);
    }

    /**
     * Creates or truncates {@code path} with mode {@code 0644} and returns an
     * {@link OutputStream} writing it from offset 0.
     *
     * <p>
     * Use {@link #append(String)} to continue at the current end, or
     * {@link #write(String, long, boolean, int)} to write from a given offset.
     */
    public OutputStream write(String path) throws IOException {
        return write(path, 0644);
    }

    /** {@link #write(String)} with an explicit creation {@code mode}. */
    public OutputStream write(String path, int mode) throws IOException {
        return new Nfs4OutputStream(this, create(path, mode), 0, true);
    }

    /**
     * Returns an {@link OutputStream} writing {@code path} from {@code startOffset}. A missing
     * file is created with {@code mode}; an existing one is truncated to {@code startOffset}
     * when {@code truncate} is set.
     */
    public OutputStream write(String path, long startOffset, boolean truncate,
            int mode) throws IOException {
        Nfs4File file;
        if (!exists(path)) {
            file = create(path, mode);
        } else if (truncate && startOffset == 0) {
            // Truncating to offset 0 reuses create, whose size-0 attribute does the truncation
            // within the OPEN.
            file = create(path, mode);
        } else {
            file = openWrite(path);
            if (truncate) {
                // The file is closed on a failed truncate so its open stateid is not left held
                // with no caller owning it.
                try {
                    file.truncate(startOffset);
                } catch (IOException e) {
                    file.close();
                    throw e;
                }
            }
        }
        return new Nfs4OutputStream(this, file, startOffset, true);
    }

    /**
     * Opens {@code path} for appending. If {@code path} does not exist it is created with mode
     * {@code 0644} and written from 0; otherwise writing continues at the file's size as read
     * right after the open.
     */
    public OutputStream append(String path) throws IOException {
        Nfs4File file;
        long offset;
        if (exists(path)) {
            file = openWrite(path);
            // The append offset is fixed at the size read here. Later growth by other writers is
            // not followed. The file is closed when the size cannot be read.
            try {
                offset = file.stat().size();
            } catch (IOException e) {
                file.close();
                throw e;
            }
        } else {
            file = create(path, 0644);
            offset = 0;
        }
        return new Nfs4OutputStream(this, file, offset, true);
    }

    // ---------- bulk transfer ----------

    /** Downloads {@code path} into {@code sink}. */
    public void download(String path, OutputStream sink) throws IOException {
        try (InputStream in = read(path)) {
            in.transferTo(sink);
        }
    }

    /** Uploads {@code source} to {@code path}. */
    public void upload(String path, InputStream source) throws IOException {
        try (OutputStream out = write(path)) {
            source.transferTo(out);
        }
    }

    // ---------- internals for Nfs4File ----------

    public Nfs4Connection connection() {
        return connection;
    }

    public String exportPath() {
        return exportPath;
    }

    /** Returns the current root handle. */
    public FileHandle rootHandle() {
        return rootHandle;
    }

    StateOwner newOpenOwner() {
        // ownerCounter is static, so owner strings stay distinct across every mount in the process
        // that shares a client id. Open and lock owners draw from the same counter but differ by
        // prefix.
        return StateOwner.of(connection.clientId(), "open/" + ownerCounter.incrementAndGet());
    }

    StateOwner newLockOwner() {
        return StateOwner.of(connection.clientId(), "lock/" + ownerCounter.incrementAndGet());
    }

    /**
     * Submits an NFS operation to the I/O executor.
     *
     * @param <T> the operation's result type
     * @return the operation's future
     * @throws IOException the mount is closed
     */
    <T> Future<T> submitIo(Callable<T> task) throws IOException {
        String gone = "the mount this file was opened on has been closed: " + this;
        if (closed) {
            throw new IOException(gone);
        }
        try {
            // A close that runs after the closed check shuts the executor down, or keeps one from
            // being made, and RejectedExecutionException follows. That is reported with the same
            // closed-mount message.
            return ioExecutor().submit(task);
        } catch (RejectedExecutionException ree) {
            throw new IOException(gone, ree);
        }
    }

    /**
     * The mount's NFS I/O executor, a virtual-thread-per-task executor created on first use.
     *
     * @return the executor of this mount
     */
    private ExecutorService ioExecutor() {
        // Double-checked creation: the volatile read avoids the lock once the executor exists, and
        // the locked re-check stops two threads from creating two executors.
        ExecutorService existing = ioExecutor;
        if (existing != null) {
            return existing;
        }
        synchronized (executorLock) {
            if (ioExecutor == null) {
                // A close that came first has already looked for an executor to shut down.
                if (closed) {
                    throw new RejectedExecutionException("closed");
                }
                ioExecutor = Executors.newVirtualThreadPerTaskExecutor();
            }
            return ioExecutor;
        }
    }

    /**
     * Closes the mount: shuts down the NFS I/O executor, if one was created, without waiting
     * for running operations, and closes the connection. Idempotent.
     */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        // Mark closed so later submissions fail, then release the I/O executor if one was created.
        closed = true;
        // Setting closed before reading ioExecutor makes later submissions fail. shutdown does not
        // wait, so running operations may still be using the connection when it closes.
        ExecutorService executor;
        synchronized (executorLock) {
            executor = ioExecutor;
        }
        if (executor != null) {
            executor.shutdown();
        }
        connection.close();
    }

    @Override
    public String toString() {
        return "Nfs4Mount[" + connection.host() + ":" + exportPath + "]";
    }
}
