package net.velledex.rpc.auth;

import java.net.SocketAddress;
import java.util.Arrays;

/**
 * Who made a call, as the server's authentication policy established it.
 *
 * @param flavor     the credential flavour the call came under
 * @param name       the AUTH_SYS machine name or the GSS initiator name; {@code null} when anonymous
 * @param uid        the AUTH_SYS user id, or -1 for the other flavours
 * @param gid        the AUTH_SYS group id, or -1 for the other flavours
 * @param gids       the AUTH_SYS supplementary group ids; empty for the other flavours
 * @param gssService the RPCSEC_GSS service wire value (1, 2 or 3), or 0 for the other flavours
 * @param peer       the caller's address
 */
public record RpcPrincipal(int flavor, String name, int uid, int gid, int[] gids, int gssService,
        SocketAddress peer) {

    /** A caller that proved nothing (AUTH_NONE). */
    public static RpcPrincipal anonymous(SocketAddress peer) {
        return new RpcPrincipal(0, null, -1, -1, new int[0], 0, peer);
    }

    /** A caller that stated a unix identity (AUTH_SYS). */
    public static RpcPrincipal ofSys(String machineName, int uid, int gid, int[] gids, SocketAddress peer) {
        return new RpcPrincipal(1, machineName, uid, gid, gids, 0, peer);
    }

    /** A caller authenticated by RPCSEC_GSS as {@code gssName}. */
    public static RpcPrincipal ofGss(String gssName, int gssServiceWireValue, SocketAddress peer) {
        return new RpcPrincipal(6, gssName, -1, -1, new int[0], gssServiceWireValue, peer);
    }

    @Override
    public String toString() {
        return switch (flavor) {
            case 0 -> "anonymous@" + peer;
            case 1 -> "uid " + uid + " gid " + gid + " gids " + Arrays.toString(gids) + " on " + name + "@" + peer;
            default -> name + "@" + peer;
        };
    }
}
