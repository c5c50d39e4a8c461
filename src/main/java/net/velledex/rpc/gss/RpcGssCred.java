package net.velledex.rpc.gss;

import net.velledex.rpc.OpaqueAuth;
import net.velledex.util.Bytes;
import net.velledex.xdr.Xdr;
import net.velledex.xdr.XdrException;

/**
 * The RPCSEC_GSS credential body (RFC 2203 {@code rpc_gss_cred_t}, version 1):
 * the control procedure, the sequence number, the service and the context handle.
 *
 * @param seqNum an unsigned 32-bit number
 */
public record RpcGssCred(int version, int gssProc, long seqNum, int service, byte[] handle) {
    private static final int VERSION_1 = 1;

    /** rpc_gss_proc_t */
    private static final int DATA = 0;
    private static final int INIT = 1;
    private static final int CONTINUE_INIT = 2;
    private static final int DESTROY = 3;

    /**
     * Decodes a credential body. A version other than 1 is returned with only its
     * version read, since the rest of its layout is unknown.
     */
    public static RpcGssCred decode(byte[] credBody) throws XdrException {
        Xdr x = new Xdr(credBody);
        int version = x.getInt();
        if (version != VERSION_1) {
            return new RpcGssCred(version, 0, 0, 0, Bytes.EMPTY);
        }
        int proc = x.getInt();
        long seq = x.getUnsigned();
        int service = x.getInt();
        return new RpcGssCred(version, proc, seq, service, x.getBytes());
    }

    /** INIT when no handle has been issued yet, CONTINUE_INIT after. */
    public static RpcGssCred forInit(byte[] handle, GssService service) {
        return new RpcGssCred(VERSION_1, handle.length == 0 ? INIT : CONTINUE_INIT, 0, service.wireValue(), handle);
    }

    public static RpcGssCred forData(byte[] handle, long seq, GssService service) {
        return new RpcGssCred(VERSION_1, DATA, seq, service.wireValue(), handle);
    }

    public static RpcGssCred forDestroy(byte[] handle, long seq, GssService service) {
        return new RpcGssCred(VERSION_1, DESTROY, seq, service.wireValue(), handle);
    }

    /** This credential as an RPCSEC_GSS (flavour 6) opaque_auth. */
    public OpaqueAuth toOpaqueAuth() {
        Xdr x = new Xdr(20 + handle.length);
        x.putInt(version);
        x.putInt(gssProc);
        x.putUnsigned(seqNum);
        x.putInt(service);
        x.putBytes(handle);
        return new OpaqueAuth(6, x.toByteArray());
    }

    /** The service, or {@code null} for a wire value RFC 2203 does not define. */
    public GssService serviceEnum() {
        for (GssService s : GssService.values()) {
            if (s.wireValue() == service) {
                return s;
            }
        }
        return null;
    }
}
