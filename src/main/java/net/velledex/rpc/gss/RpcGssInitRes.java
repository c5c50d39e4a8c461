package net.velledex.rpc.gss;

import net.velledex.xdr.Xdr;
import net.velledex.xdr.XdrException;

/**
 * The result of an RPCSEC_GSS INIT or CONTINUE_INIT call (RFC 2203
 * {@code rpc_gss_init_res}): the context handle, the GSS status, the sequence
 * window and the token for the initiator's next step.
 */
public record RpcGssInitRes(byte[] handle, int gssMajor, int gssMinor, int seqWindow, byte[] token) {
    private static final int GSS_S_COMPLETE = 0;
    private static final int GSS_S_CONTINUE_NEEDED = 1;

    public static RpcGssInitRes decode(Xdr x) throws XdrException {
        byte[] handle = x.getBytes();
        int major = x.getInt();
        int minor = x.getInt();
        int window = x.getInt();
        return new RpcGssInitRes(handle, major, minor, window, x.getBytes());
    }

    public byte[] encode() {
        Xdr x = new Xdr(Xdr.sizeOfOpaque(handle.length) + 12 + Xdr.sizeOfOpaque(token.length));
        x.putBytes(handle);
        x.putInt(gssMajor);
        x.putInt(gssMinor);
        x.putInt(seqWindow);
        x.putBytes(token);
        return x.toByteArray();
    }

    public boolean isComplete() {
        return gssMajor == GSS_S_COMPLETE;
    }

    public boolean needsContinue() {
        return gssMajor == GSS_S_CONTINUE_NEEDED;
    }
}
