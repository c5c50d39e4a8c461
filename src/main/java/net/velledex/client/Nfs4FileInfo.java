package net.velledex.client;

import net.velledex.proto.Bitmap4;
import net.velledex.proto.Fattr4;
import net.velledex.proto.FileHandle;
import net.velledex.proto.NfsTime;

/**
 * The metadata of one file, directory or link, as {@link Nfs4Mount#stat(String)} and
 * {@link Nfs4Mount#list(String)} return it.
 *
 * <p>{@code type} is the nfs_ftype4: 1 regular file, 2 directory, 5 symbolic link and so on.
 * Times are in milliseconds since the epoch, -1 when the server did not give them; numbers
 * the server did not give are 0, owner and group null.
 */
public record Nfs4FileInfo(String name, FileHandle handle, int type, long size, int mode, long links,
        String owner, String group, long fileId, long change, long spaceUsed,
        long accessedMillis, long modifiedMillis, long changedMillis) {

    /**
     * The attributes a stat asks for: type 1, change 3, size 4, fileid 20, mode 33, numlinks 35,
     * owner 36, owner_group 37, space_used 45, time_access 47, time_metadata 52 and time_modify 53.
     */
    public static Bitmap4 requestedAttributes() {
        return Bitmap4.of(1, 3, 4, 20, 33, 35, 36, 37, 45, 47, 52, 53);
    }

    public static Nfs4FileInfo from(String name, FileHandle handle, Fattr4 attrs) {
        return new Nfs4FileInfo(name, handle, (int) attrs.uint(1, 0), attrs.uint(4, 0), (int) attrs.uint(33, 0),
                attrs.uint(35, 0), attrs.string(36), attrs.string(37), attrs.uint(20, 0), attrs.uint(3, 0),
                attrs.uint(45, 0), millis(attrs.time(47)), millis(attrs.time(53)), millis(attrs.time(52)));
    }

    private static long millis(NfsTime time) {
        return time == null ? -1 : time.toMillis();
    }

    public boolean isDirectory() {
        return type == 2;
    }
}
