/*
 * Supplies AUTH_NONE as one shared value whose every call carries the same empty credential.
 */
package net.velledex.rpc.auth;

import net.velledex.rpc.OpaqueAuth;

/** AUTH_NONE: calls that carry no identity. */
public enum AuthNone implements RpcSecurity {
    INSTANCE;

    private static final PlainCall CALL = new PlainCall(OpaqueAuth.NONE);

    @Override
    public int flavor() {
        return 0;
    }

    @Override
    public Call beginCall() {
        return CALL;
    }
}
