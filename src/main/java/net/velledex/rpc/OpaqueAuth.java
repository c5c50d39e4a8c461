package net.velledex.rpc;

import net.velledex.util.Bytes;
import net.velledex.xdr.Xdr;
import net.velledex.xdr.XdrException;

/**
 * An RPC credential or verifier: RFC 5531 {@code opaque_auth}, a flavour and a
 * body of at most 400 bytes whose meaning the flavour defines.
 */
public record OpaqueAuth(int flavor, byte[] body) {
    /** Largest body RFC 5531 allows. */
    private static final int MAX_BODY = 400;

    /** AUTH_NONE with an empty body. */
    public static final OpaqueAuth NONE = new OpaqueAuth(0, Bytes.EMPTY);

    public static OpaqueAuth decode(Xdr x) throws XdrException {
        int flavor = x.getInt();
        return new OpaqueAuth(flavor, x.getBytes(MAX_BODY));
    }

    public void encode(Xdr x) {
        x.putInt(flavor);
        x.putBytes(body);
    }
}
