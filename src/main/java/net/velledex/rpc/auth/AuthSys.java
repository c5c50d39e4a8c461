package net.velledex.rpc.auth;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import net.velledex.rpc.OpaqueAuth;
import net.velledex.xdr.Xdr;

/**
 * AUTH_SYS (RFC 5531 appendix A): calls that state a unix identity, which the
 * server takes on trust. The credential never changes, so one instance may serve
 * any number of connections.
 */
public final class AuthSys implements RpcSecurity {
    /** machinename&lt;255&gt; and gids&lt;16&gt; of authsys_parms. */
    static final int MAX_MACHINE_NAME = 255;
    static final int MAX_GIDS = 16;

    private final String machineName;
    private final int uid;
    private final int gid;
    private final int[] auxGids;
    private final PlainCall call;

    private AuthSys(String machineName, int uid, int gid, int[] auxGids) {
        byte[] name = machineName.getBytes(StandardCharsets.UTF_8);
        if (name.length > MAX_MACHINE_NAME) {
            throw new IllegalArgumentException("machine name longer than " + MAX_MACHINE_NAME + " bytes");
        }
        if (auxGids.length > MAX_GIDS) {
            throw new IllegalArgumentException("more than " + MAX_GIDS + " supplementary groups");
        }
        this.machineName = machineName;
        this.uid = uid;
        this.gid = gid;
        this.auxGids = auxGids.clone();
        // authsys_parms: stamp, machinename, uid, gid, gids. The stamp is any number the caller
        // picks; the creation time in seconds is used.
        Xdr x = new Xdr(64 + 4 * auxGids.length + name.length);
        x.putUnsigned(System.currentTimeMillis() / 1000);
        x.putBytes(name);
        x.putInt(uid);
        x.putInt(gid);
        x.putInt(auxGids.length);
        for (int g : auxGids) {
            x.putInt(g);
        }
        this.call = new PlainCall(new OpaqueAuth(1, x.toByteArray()));
    }

    /** {@code machineName} may be null, which sends an empty name. */
    public static AuthSys of(String machineName, int uid, int gid) {
        return of(machineName, uid, gid, new int[0]);
    }

    /** {@code machineName} may be null, which sends an empty name; at most 16 {@code auxGids}. */
    public static AuthSys of(String machineName, int uid, int gid, int[] auxGids) {
        return new AuthSys(machineName == null ? "" : machineName, uid, gid, auxGids);
    }

    /** uid 0, gid 0. */
    public static AuthSys root() {
        return of(null, 0, 0);
    }

    public int uid() {
        return uid;
    }

    public int gid() {
        return gid;
    }

    @Override
    public int flavor() {
        return 1;
    }

    @Override
    public Call beginCall() {
        return call;
    }

    @Override
    public String toString() {
        return "AUTH_SYS[uid=" + uid + " gid=" + gid + " gids=" + Arrays.toString(auxGids)
                + (machineName.isEmpty() ? "" : " machine=" + machineName) + "]";
    }
}
