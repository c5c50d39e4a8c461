package net.velledex.client;

import net.velledex.proto.Fattr4;

/** The space and file counts of the file system holding a path, in bytes and files. */
public record Nfs4VolumeInfo(long spaceTotal, long spaceFree, long spaceAvailable,
        long filesTotal, long filesFree, long filesAvailable) {

    /** Reads the attributes {@link Fattr4#volumeAttrs()} names; missing ones are 0. */
    public static Nfs4VolumeInfo from(Fattr4 attrs) {
        return new Nfs4VolumeInfo(attrs.uint(44, 0), attrs.uint(43, 0), attrs.uint(42, 0),
                attrs.uint(23, 0), attrs.uint(22, 0), attrs.uint(21, 0));
    }
}
