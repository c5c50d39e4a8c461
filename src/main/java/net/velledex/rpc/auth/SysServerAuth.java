package net.velledex.rpc.auth;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;

import net.velledex.rpc.OpaqueAuth;
import net.velledex.rpc.RpcConst;
import net.velledex.rpc.RpcException;
import net.velledex.xdr.Xdr;
import net.velledex.xdr.XdrException;

/**
 * The server side of AUTH_NONE and AUTH_SYS. An AUTH_NONE call proceeds as
 * {@link RpcPrincipal#anonymous}; an AUTH_SYS call proceeds as the unix identity
 * its credential states, which is taken on trust. Any other flavour is denied
 * with AUTH_TOOWEAK. Nothing is kept between calls.
 */
public final class SysServerAuth implements ServerAuth {

    @Override
    public int[] flavors() {
        return new int[] {0, 1};
    }

    @Override
    public Context newContext(SocketAddress peer) {
        return call -> new AuthVerdict.Proceed(principal(call, peer), call.args(), OpaqueAuth.NONE,
                ResultWrapper.IDENTITY);
    }

    private static RpcPrincipal principal(CallInfo call, SocketAddress peer) throws IOException {
        OpaqueAuth cred = call.credential();
        if (cred.flavor() != 0 && cred.flavor() != 1) {
            throw new RpcException.Denied(RpcConst.AUTH_ERROR, 5, RpcConst.flavorName(cred.flavor())
                    + " is not accepted; this server takes AUTH_NONE and AUTH_SYS");
        }
        // Both flavours are sent with an AUTH_NONE verifier.
        if (call.verifier().flavor() != 0) {
            throw new RpcException.Denied(RpcConst.AUTH_ERROR, 3, "a " + RpcConst.flavorName(cred.flavor()) + " call carries a "
                    + RpcConst.flavorName(call.verifier().flavor()) + " verifier");
        }
        if (cred.flavor() == 0) {
            return RpcPrincipal.anonymous(peer);
        }
        try {
            Xdr x = new Xdr(cred.body());
            x.getUnsigned(); // stamp
            String machine = new String(x.getBytes(AuthSys.MAX_MACHINE_NAME), StandardCharsets.UTF_8);
            int uid = x.getInt();
            int gid = x.getInt();
            int n = x.countOf(4);
            if (n > AuthSys.MAX_GIDS) {
                throw new XdrException(n + " supplementary groups; at most " + AuthSys.MAX_GIDS + " are allowed");
            }
            int[] gids = new int[n];
            for (int i = 0; i < n; i++) {
                gids[i] = x.getInt();
            }
            return RpcPrincipal.ofSys(machine, uid, gid, gids, peer);
        } catch (XdrException e) {
            throw new RpcException.Denied(RpcConst.AUTH_ERROR, 1, "malformed AUTH_SYS credential: " + e.getMessage());
        }
    }

    @Override
    public String toString() {
        return "SysServerAuth";
    }
}
