/*
 * Runs Nfs4Mount operations against a live NFSv4.1 server and checks each result twice: through
 * the client, and directly on disk under NFS_EXPORT_DIR. setUp mounts as root and makes a
 * directory named t- plus eight characters of a random UUID, with mode 0777. tearDown deletes that
 * directory through the root mount and then closes every connection and mount held in open. Tests
 * that need another identity or configuration go through mount(), which records both objects for
 * closing. Two tests replace private fields of Nfs4Connection by reflection, to imitate a tighter
 * server limit and a refused slot.
 */
package net.velledex.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CyclicBarrier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.velledex.proto.ChannelAttrs;
import net.velledex.proto.Fattr4;
import net.velledex.proto.Nfs4Errors;
import net.velledex.proto.SessionId;
import net.velledex.proto.op.NfsOpArg;
import net.velledex.proto.op.OpenHow;

/** The client's jobs against the NFSv4.1 server named by NFS_HOST, NFS_PORT and NFS_EXPORT,
 *  checked in the exported folder NFS_EXPORT_DIR. Each test works in a directory of its own. */
class Nfs4MountTest {
    private static final String HOST = System.getenv("NFS_HOST");
    private static final String EXPORT = System.getenv("NFS_EXPORT");

    /**
     * Filled by mount() and by tests that build a connection directly; tearDown closes them in the
     * order added, so each connection closes before its mount.
     */
    private final List<Closeable> open = new ArrayList<>();
    /**
     * Mounted as root in setUp and shared by the tests; tearDown also uses it to remove the
     * directory, so it must still be open when deleteRecursive runs.
     */
    private Nfs4Mount root;
    /** This test's directory: relative to the export, and on the server's disk. */
    private String dir;
    /**
     * The same directory on the server's own filesystem, read with java.nio to confirm that what
     * the client asked for actually happened.
     */
    private Path local;

    @BeforeEach
    void setUp() throws IOException {
        // Without a server every test is skipped rather than failed, and root stays null, so
        // tearDown deletes nothing.
        assumeTrue(HOST != null, "NFS_HOST is not set");
        root = mount(Nfs4Credentials.root(), Nfs4Config.defaults());
        dir = "t-" + UUID.randomUUID().toString().substring(0, 8);
        // Mode 0777 lets the AUTH_SYS identity 4321 used in several tests create and open files
        // here.
        root.mkdir(dir, 0777);
        local = Path.of(System.getenv("NFS_EXPORT_DIR"), dir);
    }

    @AfterEach
    void tearDown() throws IOException {
        // The delete sits in try so that the connections are still closed when it fails.
        try {
            if (root != null) {
                root.deleteRecursive(dir);
            }
        } finally {
            for (Closeable c : open) {
                c.close();
            }
        }
    }

    /**
     * The port always comes from NFS_PORT, overriding whatever the passed config set; both the
     * connection and the mount are recorded before the mount is returned.
     */
    private Nfs4Mount mount(Nfs4Credentials credentials, Nfs4Config config) throws IOException {
        Nfs4Connection connection = new Nfs4Connection(HOST, credentials,
                config.port(Integer.parseInt(System.getenv("NFS_PORT"))));
        open.add(connection);
        Nfs4Mount mount = connection.mount(EXPORT);
        open.add(mount);
        return mount;
    }

    private Object unix(String name, String attribute) throws IOException {
        // Uses the JDK's unix attribute view on the test host, with names such as "uid", "gid",
        // "ino" and "nlink".
        return Files.getAttribute(local.resolve(name), "unix:" + attribute);
    }

    @Test
    void mountsUnderEachIdentityAndCloseEndsTheSession() throws IOException {
        Nfs4Mount user = mount(Nfs4Credentials.sys(4321, 4322), Nfs4Config.defaults());
        user.write(dir + "/mine").close();
        root.write(dir + "/root's").close();
        // The server must record uid 4321 and gid 4322 as owner and group of a file that the
        // AUTH_SYS mount created, and uid 0 for a file from the root mount.
        assertEquals(4321, unix("mine", "uid"));
        assertEquals(4322, unix("mine", "gid"));
        assertEquals(0, unix("root's", "uid"));

        Nfs4Connection anonymous = new Nfs4Connection(HOST, Nfs4Credentials.anonymous(),
                Nfs4Config.defaults().port(Integer.parseInt(System.getenv("NFS_PORT"))));
        // Built directly rather than through mount(), so it is added to open by hand; the try
        // below closes only the mount.
        open.add(anonymous);
        try (Nfs4Mount export = anonymous.mount(EXPORT)) {
            assertTrue(export.listNames(dir).contains("mine"));
        }

        // Session and client id are read before close, because afterwards they can only be probed
        // through another connection.
        Nfs4Connection connection = user.connection();
        SessionId session = connection.sessionId();
        long clientId = connection.clientId();
        // Closing the mount also closes its connection.
        user.close();
        assertFalse(connection.isOpen());
        assertThrows(IOException.class, () -> user.stat(dir));
        // The server no longer knows the session or the client id.
        Nfs4Connection other = root.connection();
        // compoundNoSequence lets the test send its own SEQUENCE carrying the stale session id,
        // and send the DESTROY_CLIENTID below without any SEQUENCE.
        assertEquals(Nfs4Errors.NFS4ERR_BADSESSION, other.compoundNoSequence("probe",
                List.of(new NfsOpArg.Sequence(session, 1, 0, 0, false))).status());
        assertEquals(Nfs4Errors.NFS4ERR_STALE_CLIENTID, other.compoundNoSequence("probe",
                List.of(new NfsOpArg.DestroyClientId(clientId))).status());
    }

    @Test
    void readsMetadata() throws IOException {
        // Created on disk rather than through the client, so stat must report a file the client
        // never touched: 1000 bytes, mode 0640.
        Files.write(local.resolve("f"), new byte[1000]);
        Files.setPosixFilePermissions(local.resolve("f"), PosixFilePermissions.fromString("rw-r-----"));
        Nfs4FileInfo info = root.stat(dir + "/f");
        assertEquals("f", info.name());
        // 1 is a regular file in the NFSv4 file type numbering.
        assertEquals(1, info.type());
        assertEquals(1000, info.size());
        assertEquals(0640, info.mode());
        assertEquals(unix("f", "ino"), info.fileId());
        // The local mtime in milliseconds must equal what the client converted from the server's
        // time.
        assertEquals(Files.getLastModifiedTime(local.resolve("f")).toMillis(), info.modifiedMillis());

        assertTrue(root.exists(dir + "/f"));
        assertFalse(root.exists(dir + "/none"));
        assertTrue(root.isDirectory(dir));
        assertFalse(root.isDirectory(dir + "/f"));
        // A missing intermediate component makes isDirectory return false rather than throw.
        assertFalse(root.isDirectory(dir + "/none/deeper"));

        // ACCESS4_READ 1 | ACCESS4_MODIFY 4: the owner may do both, a stranger neither.
        assertEquals(5, root.access(dir + "/f", 5));
        // Mode 0640 grants others nothing, so a uid outside the file's owner and group gets none
        // of the requested bits.
        assertEquals(0, mount(Nfs4Credentials.sys(4321, 4321), Nfs4Config.defaults()).access(dir + "/f", 5));

        Nfs4VolumeInfo volume = root.volumeInfo(dir);
        // Total space must match the local file store exactly, so the reported size is that of the
        // filesystem holding the export.
        assertEquals(Files.getFileStore(local).getTotalSpace(), volume.spaceTotal());
        assertTrue(volume.filesTotal() > 0 && volume.spaceFree() > 0);
    }

    @Test
    void listsADirectoryTooLargeForOneReply() throws IOException {
        Set<String> names = new TreeSet<>();
        // 150 files plus "sub" make 151 names. With readDirMaxCount 1024 their entries cannot fit
        // in one READDIR reply, so the listing must be fetched over several requests and joined.
        for (int i = 0; i < 150; i++) {
            names.add("entry-" + i);
            Files.createFile(local.resolve("entry-" + i));
        }
        Files.createDirectory(local.resolve("sub"));
        names.add("sub");
        Nfs4Mount paged = mount(Nfs4Credentials.root(), Nfs4Config.defaults().readDirMaxCount(1024));
        // Compared as sorted sets because the server decides the order of the listing.
        assertEquals(names, new TreeSet<>(paged.listNames(dir)));
        for (Nfs4FileInfo entry : paged.list(dir)) {
            // The type and fileId of each entry must come from the listing itself: only "sub" is a
            // directory, and each fileId equals the inode number on disk.
            assertEquals(entry.name().equals("sub"), entry.isDirectory());
            assertEquals(unix(entry.name(), "ino"), entry.fileId());
        }
    }

    @Test
    void changesTheNamespace() throws IOException {
        root.mkdir(dir + "/a", 0750);
        // 0750 shows up on disk as rwxr-x---.
        assertEquals("rwxr-x---", PosixFilePermissions.toString(Files.getPosixFilePermissions(local.resolve("a"))));
        // Creates b and c below the existing a.
        root.mkdirs(dir + "/a/b/c");
        assertTrue(Files.isDirectory(local.resolve("a/b/c")));
        Files.writeString(local.resolve("a/f"), "x");

        root.rename(dir + "/a/f", dir + "/a/b/g");
        assertFalse(Files.exists(local.resolve("a/f")));
        assertEquals("x", Files.readString(local.resolve("a/b/g")));
        // link(existing, new) makes h a second name of g, so their shared inode counts 2 links.
        root.link(dir + "/a/b/g", dir + "/h");
        assertEquals(2, unix("h", "nlink"));
        // symlink(link, target) stores the target text "a/b/g" unchanged; it resolves relative to
        // the link's own directory, dir.
        root.symlink(dir + "/s", "a/b/g");
        assertEquals("a/b/g", Files.readSymbolicLink(local.resolve("s")).toString());
        assertEquals("a/b/g", root.readlink(dir + "/s"));

        // Removing h leaves g, its other name; deleteRecursive then removes a together with b, c
        // and g below it.
        root.delete(dir + "/h");
        assertFalse(Files.exists(local.resolve("h")));
        root.deleteRecursive(dir + "/a");
        assertFalse(Files.exists(local.resolve("a")));
    }

    @Test
    void setsAttributes() throws IOException {
        Path f = local.resolve("f");
        Files.writeString(f, "0123456789");
        String path = dir + "/f";
        root.setMode(path, 0600);
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(f)));
        root.setOwner(path, "4321", "4322");
        assertEquals(4321, unix("f", "uid"));
        assertEquals(4322, unix("f", "gid"));
        // setTimes takes the modify time, then the access time, in milliseconds; the 123 ms
        // fraction of the first must survive the round trip.
        root.setTimes(path, 1_500_000_000_123L, 1_400_000_000_000L);
        assertEquals(1_500_000_000_123L, Files.getLastModifiedTime(f).toMillis());
        assertEquals(1_400_000_000_000L, ((java.nio.file.attribute.FileTime) unix("f", "lastAccessTime")).toMillis());
        // Cuts "0123456789" to its first 4 bytes.
        root.setSize(path, 4);
        assertEquals("0123", Files.readString(f));
        // Attribute 33 is mode and 4 is size, as the encoding in Fattr4Test shows; one request
        // sets mode 0644 and size 0 together.
        root.setAttributes(path, Fattr4.builder().setUint(33, 0644).setUint(4, 0).build());
        assertEquals("rw-r--r--", PosixFilePermissions.toString(Files.getPosixFilePermissions(f)));
        assertEquals(0, Files.size(f));
    }

    @Test
    void opensFilesAndWorksThroughTheHandle() throws IOException {
        String path = dir + "/f";
        byte[] hello = "hello, world".getBytes();
        // write(offset, buf, off, len, stable): 0 as the last argument asks for an unstable write.
        // The commit that follows must return the same write verifier, which means the server did
        // not restart between the two.
        try (Nfs4File file = root.createExclusive(path, 0640)) {
            Nfs4File.WriteResult written = file.write(0, hello, 0, hello.length, 0);
            assertEquals(hello.length, written.count());
            assertEquals(written.writeVerifier(), file.commit(0, 0));
            assertEquals(hello.length, file.stat().size());
            // Truncating through the open handle leaves "hello".
            file.truncate(5);
        }
        assertEquals("hello", Files.readString(local.resolve("f")));
        assertEquals("rw-r-----", PosixFilePermissions.toString(Files.getPosixFilePermissions(local.resolve("f"))));
        // A second exclusive create of the now existing file must fail.
        assertThrows(Nfs4FileExistsException.class, () -> root.createExclusive(path, 0640));

        try (Nfs4File file = root.openRead(path)) {
            byte[] buf = new byte[10];
            // read(offset, buf, off, len) finds only 5 bytes past offset 0 and stores them from
            // buf[2]; a read starting at offset 5, the end of the file, returns -1.
            assertEquals(5, file.read(0, buf, 2, 10));
            assertEquals("hello", new String(buf, 2, 5));
            assertEquals(-1, file.read(5, buf, 0, 10));
        }
        try (Nfs4File file = root.openWrite(path)) {
            // Writes the single byte at index 1 of "!?" at offset 5, making "hello?"; stable level
            // 2 must be reported as stable.
            assertTrue(file.write(5, "!?".getBytes(), 1, 1, 2).isStable());
        }
        assertEquals("hello?", Files.readString(local.resolve("f")));
        // create on an existing file truncates it to 0 bytes.
        try (Nfs4File file = root.create(path, 0600)) {
            assertEquals(0, file.stat().size());
        }
        assertEquals(0, Files.size(local.resolve("f")));
        // Share access 3 asks for both read and write; with UNCHECKED, the new file g gets mode
        // 0604 from the create attributes.
        root.open(dir + "/g", 3, OpenHow.unchecked(Fattr4.builder().setUint(33, 0604).build())).close();
        assertEquals("rw----r--", PosixFilePermissions.toString(Files.getPosixFilePermissions(local.resolve("g"))));
    }

    @Test
    void streamsAFileManyChunksLong() throws IOException {
        // With 4096-byte reads and writes, 100_000 bytes span 25 chunks.
        Nfs4Mount small = mount(Nfs4Credentials.root(), Nfs4Config.defaults().maxReadSize(4096).maxWriteSize(4096));
        byte[] data = new byte[100_000];
        new Random(7).nextBytes(data);
        String path = dir + "/big";
        Path big = local.resolve("big");

        try (OutputStream out = small.write(path, 0600)) {
            out.write(data);
        }
        assertArrayEquals(data, Files.readAllBytes(big));
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(big)));
        try (InputStream in = small.read(path)) {
            assertArrayEquals(data, in.readAllBytes());
        }
        // Starts at offset 50_000; skipping 10_000 more leaves bytes 60_000 to 100_000.
        try (InputStream in = small.read(path, 50_000)) {
            assertEquals(10_000, in.skip(10_000));
            assertArrayEquals(Arrays.copyOfRange(data, 60_000, 100_000), in.readAllBytes());
        }

        // append writes after the current end, giving 100_000 + 9_000 = 109_000 bytes; the new
        // tail is the first 9_000 bytes of data.
        try (OutputStream out = small.append(path)) {
            out.write(data, 0, 9_000);
        }
        byte[] appended = Arrays.copyOf(data, 109_000);
        System.arraycopy(data, 0, appended, 100_000, 9_000);
        assertArrayEquals(appended, Files.readAllBytes(big));
        // Writes at offset 4_000 with true. The file ends up 4_000 + 20_000 = 24_000 bytes: the
        // first 4_000 are kept, and nothing of the old 109_000 remains past the written range.
        try (OutputStream out = small.write(path, 4_000, true, 0600)) {
            out.write(data, 50_000, 20_000);
        }
        byte[] rewritten = Arrays.copyOf(data, 24_000);
        System.arraycopy(data, 50_000, rewritten, 4_000, 20_000);
        assertArrayEquals(rewritten, Files.readAllBytes(big));

        ByteArrayOutputStream sink = new ByteArrayOutputStream();
        // download copies the whole file into a stream; upload creates "up" from an InputStream.
        small.download(path, sink);
        assertArrayEquals(rewritten, sink.toByteArray());
        small.upload(dir + "/up", new ByteArrayInputStream(data));
        assertArrayEquals(data, Files.readAllBytes(local.resolve("up")));
    }

    @Test
    void locksConflictBetweenMounts() throws IOException {
        String path = dir + "/f";
        // Mode 0666 lets the uid 4321 mount below open the file for writing too.
        root.write(path, 0666).close();
        Nfs4Mount other = mount(Nfs4Credentials.sys(4321, 4321), Nfs4Config.defaults());
        try (Nfs4File mine = root.openWrite(path); Nfs4File theirs = other.openWrite(path)) {
            // lock(offset, length, write) gives mine a write lock on bytes 100 to 149; a test by
            // the same owner finds no conflict.
            mine.lock(100, 50, true);
            assertNull(mine.test(100, 50, true));
            // theirs asks for a read lock on bytes 120 to 129, which overlaps mine's range and is
            // refused with the holder's range.
            Nfs4LockedException denied = assertThrows(Nfs4LockedException.class, () -> theirs.lock(120, 10, false));
            assertEquals(100, denied.denied().offset());
            assertEquals(50, denied.denied().length());
            assertTrue(denied.getMessage().contains("offset 100, length 50"), denied.getMessage());
            // Length -1 reaches to the end of the file, so testing from 0 finds mine's lock at
            // 100.
            assertEquals(100, theirs.test(0, -1, false).offset());
            // Bytes 0 to 99 end just before mine's range, so this write lock is granted.
            theirs.lock(0, 100, true);

            mine.unlock(100, 50);
            assertNull(theirs.test(100, 50, true));
            // Once mine has unlocked, theirs can take a read lock from 100 to the end.
            theirs.lock(100, -1, false);
        }
        // Closing released the locks still held.
        try (Nfs4File again = root.openWrite(path)) {
            // A write lock from 0 to the end covers every earlier range, so any lock left behind
            // would make it throw.
            again.lock(0, -1, true);
        }
    }

    @Test
    void failuresNameThePathWalked() throws IOException {
        // The message names the first missing component, dir/missing, not the full path that was
        // asked for.
        Nfs4NoSuchFileException missing = assertThrows(Nfs4NoSuchFileException.class,
                () -> root.stat(dir + "/missing/deeper"));
        assertTrue(missing.getMessage().contains("'" + dir + "/missing'"), missing.getMessage());
        assertThrows(Nfs4NoSuchFileException.class, () -> root.openRead(dir + "/missing"));
        root.mkdir(dir + "/d");
        Nfs4FileExistsException exists = assertThrows(Nfs4FileExistsException.class, () -> root.mkdir(dir + "/d"));
        assertTrue(exists.getMessage().contains("'" + dir + "/d'"), exists.getMessage());
        // mkdirs on an existing directory is no error, but on an existing regular file it throws.
        root.mkdirs(dir + "/d");
        root.write(dir + "/file").close();
        assertThrows(Nfs4FileExistsException.class, () -> root.mkdirs(dir + "/file"));
    }

    @Test
    void walksLongPathsInBatchesWhenTheSessionAllowsFewOperations() throws Exception {
        Files.createDirectories(local.resolve("a/b/c/d/e/f"));
        Files.writeString(local.resolve("a/b/c/d/e/f/x"), "deep");
        Nfs4Mount few = mount(Nfs4Credentials.root(), Nfs4Config.defaults());
        // As if the server had granted the fewest operations a channel may have.
        Field fore = Nfs4Connection.class.getDeclaredField("foreChannel");
        // The reflected write changes only what this client believes the server granted. The path
        // to x has eight components, so lookups must be split over several compounds.
        fore.setAccessible(true);
        fore.set(few.connection(), ChannelAttrs.of(1 << 20, 1 << 20, 4096, 5, 8));

        String deep = dir + "/a/b/c/d/e/f";
        assertEquals(4, few.stat(deep + "/x").size());
        // nope is the fifth component; the message must name the path only up to nope, so the walk
        // keeps track of which component failed across batches.
        Nfs4NoSuchFileException missing = assertThrows(Nfs4NoSuchFileException.class,
                () -> few.stat(dir + "/a/b/c/nope/e/f/x"));
        assertTrue(missing.getMessage().contains("'" + dir + "/a/b/c/nope'"), missing.getMessage());
        // Both paths of the rename are walked in batches as well.
        few.rename(deep + "/x", dir + "/a/b/c/d/y");
        assertEquals("deep", Files.readString(local.resolve("a/b/c/d/y")));
        try (InputStream in = few.read(dir + "/a/b/c/d/y")) {
            assertEquals("deep", new String(in.readAllBytes()));
        }
    }

    @Test
    void aRefusedSequenceKeepsItsSlotAndADeadSessionIsRebuiltOnce() throws Exception {
        Nfs4Connection connection = root.connection();
        // One slot more than the server granted: the server refuses a SEQUENCE on it.
        Field slots = Nfs4Connection.class.getDeclaredField("slots");
        // The table in slots is swapped for one with one slot more than maxRequests, with its
        // first size slots held. The compound below can then only get the extra slot, with id
        // size, beyond what the server granted.
        slots.setAccessible(true);
        Object granted = slots.get(connection);
        int size = (int) connection.foreChannel().maxRequests();
        SlotTable wider = new SlotTable(size + 1);
        for (int i = 0; i < size; i++) {
            wider.acquire(100);
        }
        slots.set(connection, wider);
        assertEquals("NFS4ERR_BADSLOT", Nfs4Errors.name(connection.compound("probe", List.of()).status()));
        // The refused slot was released without being advanced, so acquiring it again still yields
        // sequence id 1.
        assertEquals(1, wider.acquire(100).sequenceId());
        // The granted table is restored before the rest of the test.
        slots.set(connection, granted);

        List<String> established = new CopyOnWriteArrayList<>();
        // Counts log records starting with "NFSv4.1 session" as sessions set up; records of child
        // loggers reach it through the usual propagation to parent handlers.
        Handler counter = new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (record.getMessage().startsWith("NFSv4.1 session")) {
                    established.add(record.getMessage());
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        Logger.getLogger("net.velledex").addHandler(counter);
        try {
            // Destroys the session on the server without the client's knowledge.
            assertTrue(connection.compoundNoSequence("destroy",
                    List.of(new NfsOpArg.DestroySession(connection.sessionId()))).isOk());
            // Several compounds meet the dead session at once.
            List<Thread> calls = new ArrayList<>();
            List<Throwable> failures = new CopyOnWriteArrayList<>();
            // The barrier releases all eight threads at once, so their first stats meet the dead
            // session together; none of the 8 × 20 = 160 calls may fail.
            CyclicBarrier together = new CyclicBarrier(8);
            for (int i = 0; i < 8; i++) {
                calls.add(Thread.startVirtualThread(() -> {
                    try {
                        together.await();
                        for (int j = 0; j < 20; j++) {
                            root.stat(dir);
                        }
                    } catch (Exception e) {
                        failures.add(e);
                    }
                }));
            }
            for (Thread call : calls) {
                call.join();
            }
            // Comparing with an empty list prints any exceptions if the assertion fails.
            assertEquals(List.of(), failures);
        } finally {
            Logger.getLogger("net.velledex").removeHandler(counter);
        }
        // Exactly one record shows the eight threads shared a single rebuild; setUp's session was
        // set up before the handler was added.
        assertEquals(1, established.size());
    }
}
