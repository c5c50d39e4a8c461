package net.velledex.rpc;

import net.velledex.rpc.auth.RpcPrincipal;
import net.velledex.xdr.Xdr;

/**
 * One call handed to an {@link RpcProgram}: its numbers, its arguments (already
 * unwrapped by the security flavour, read position at their start), who made it
 * and the connection it came on.
 */
public record RpcRequest(
        int program,
        int version,
        int procedure,
        int xid,
        Xdr args,
        RpcPrincipal principal,
        RpcConnection connection) {
}
