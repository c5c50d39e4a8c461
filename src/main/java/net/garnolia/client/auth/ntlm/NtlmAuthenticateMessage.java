package net.garnolia.client.auth.ntlm;

import java.nio.charset.StandardCharsets;

import net.garnolia.client.util.Buf;

/** The client's AUTHENTICATE_MESSAGE (MS-NLMP 2.2.1.3). */
public final class NtlmAuthenticateMessage {

    /** Where the MIC sits: after the 64-byte header and the 8-byte version. */
    static final int MIC_OFFSET = 72;

    /** The flags the client settled on with the server. */
    public final int flags;

    private final String domain;
    private final String user;
    private final String workstation;
    private final byte[] lmResponse;
    private final byte[] ntResponse;
    private final byte[] encryptedSessionKey;
    private final boolean withMic;

    NtlmAuthenticateMessage(int flags, String domain, String user, String workstation,
            byte[] lmResponse, byte[] ntResponse, byte[] encryptedSessionKey, boolean withMic) {
        this.flags = flags;
        this.domain = domain;
        this.user = user;
        this.workstation = workstation;
        this.lmResponse = lmResponse;
        this.ntResponse = ntResponse;
        this.encryptedSessionKey = encryptedSessionKey;
        this.withMic = withMic;
    }

    /** The message bytes; when it carries a MIC, the MIC field is left zero for the caller to fill. */
    byte[] encode() {
        byte[][] payload = {
            lmResponse, ntResponse, utf16(domain), utf16(user), utf16(workstation), encryptedSessionKey
        };
        int offset = MIC_OFFSET + (withMic ? 16 : 0);
        Buf b = new Buf(offset + 256).writeBytes(NtlmFlags.SIGNATURE).writeInt(3);
        Buf body = new Buf(256);
        // The six fields in the order the header lists them: LM, NT, domain, user, workstation, key.
        for (byte[] field : payload) {
            b.writeShort(field.length).writeShort(field.length).writeInt(offset + body.position());
            body.writeBytes(field);
        }
        b.writeInt(flags);
        NtlmFlags.writeVersion(b, flags).writeZero(withMic ? 16 : 0);
        return b.writeBytes(body.toBytes()).toBytes();
    }

    private static byte[] utf16(String s) {
        return s.getBytes(StandardCharsets.UTF_16LE);
    }

    @Override
    public String toString() {
        return "AUTHENTICATE[flags=" + NtlmFlags.hex(flags) + ", user=" + domain + "\\" + user
                + ", workstation=" + workstation + ", ntResponse=" + ntResponse.length + " bytes"
                + (withMic ? ", MIC" : "") + "]";
    }
}
