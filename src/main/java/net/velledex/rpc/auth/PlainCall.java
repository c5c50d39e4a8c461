package net.velledex.rpc.auth;

import java.io.IOException;

import net.velledex.rpc.OpaqueAuth;
import net.velledex.rpc.RpcConst;

/**
 * A call under a flavour that protects nothing: a fixed credential, an AUTH_NONE
 * verifier, bodies as they are. The server's verifier must be AUTH_NONE or
 * AUTH_SHORT.
 */
record PlainCall(OpaqueAuth credential) implements RpcSecurity.Call {

    @Override
    public OpaqueAuth verifier(byte[] callHeader) {
        return OpaqueAuth.NONE;
    }

    @Override
    public byte[] wrapArgs(byte[] argsBody) {
        return argsBody;
    }

    @Override
    public byte[] unwrapResults(byte[] results) {
        return results;
    }

    @Override
    public void verifyReply(OpaqueAuth verifier) throws IOException {
        if (verifier.flavor() != 0 && verifier.flavor() != 2) {
            throw new IOException("the reply carries a " + RpcConst.flavorName(verifier.flavor())
                    + " verifier to a " + RpcConst.flavorName(credential.flavor()) + " call");
        }
    }
}
