package net.garnolia.client.auth;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import net.garnolia.client.SmbAuthException;
import net.garnolia.client.SmbException;
import net.garnolia.client.smb2.Smb2DecodeException;

/**
 * SPNEGO (RFC 4178, MS-SPNG) around NTLM: the NTLMSSP tokens travel in a NegTokenInit and then in
 * NegTokenResp messages, and once NTLM has a key both sides protect the mech list with a
 * {@code mechListMIC}.
 */
public final class Spnego implements Authenticator {

    /** The SPNEGO OID, 1.3.6.1.5.5.2, in DER. */
    private static final byte[] SPNEGO_OID = {0x06, 0x06, 0x2b, 0x06, 0x01, 0x05, 0x05, 0x02};

    /**
     * The DER MechTypeList offering NTLMSSP (1.3.6.1.4.1.311.2.2.10) alone; the mechListMIC is
     * computed over these bytes.
     */
    private static final byte[] MECH_TYPES = {
        0x30, 0x0c, 0x06, 0x0a, 0x2b, 0x06, 0x01, 0x04, 0x01, (byte) 0x82, 0x37, 0x02, 0x02, 0x0a
    };

    /** The negState that ends the negotiation in failure. */
    private static final int REJECT = 2;

    private final NtlmAuthenticator ntlm;
    private boolean started;

    public Spnego(NtlmAuthenticator ntlm) {
        this.ntlm = ntlm;
    }

    @Override
    public String mechanismName() {
        return "SPNEGO/" + ntlm.mechanismName();
    }

    /**
     * The first call ignores the server's hint and offers NTLMSSP with its NEGOTIATE message; the
     * next answers the server's CHALLENGE with AUTHENTICATE and the mechListMIC; the last checks the
     * server's mechListMIC and returns {@code null}.
     */
    @Override
    public byte[] nextToken(byte[] serverToken) throws SmbException {
        if (!started) {
            byte[] negotiate = ntlm.nextToken(null);
            started = true;
            return tlv(0x60, SPNEGO_OID, tlv(0xa0, tlv(0x30,
                    tlv(0xa0, MECH_TYPES), tlv(0xa2, tlv(0x04, negotiate)))));
        }
        if (ntlm.isComplete() && (serverToken == null || serverToken.length == 0)) {
            return null;
        }
        NegTokenResp resp;
        try {
            resp = NegTokenResp.decode(serverToken == null ? new byte[0] : serverToken);
        } catch (Smb2DecodeException e) {
            throw new SmbAuthException("the server's SPNEGO token could not be parsed: " + e.getMessage(), e);
        }
        if (resp.negState == REJECT) {
            throw new SmbAuthException("the server rejected the SPNEGO negotiation");
        }
        if (!ntlm.isComplete()) {
            byte[] authenticate = ntlm.nextToken(resp.responseToken);
            byte[] mic = ntlm.mechListMic(MECH_TYPES);
            return tlv(0xa1, tlv(0x30, tlv(0xa2, tlv(0x04, authenticate)),
                    mic == null ? new byte[0] : tlv(0xa3, tlv(0x04, mic))));
        }
        if (resp.mechListMic != null && ntlm.supportsMic()
                && !ntlm.verifyMechListMic(MECH_TYPES, resp.mechListMic)) {
            throw new SmbAuthException("the server's SPNEGO mechListMIC does not match the mech list");
        }
        return null;
    }

    @Override
    public boolean isComplete() {
        return ntlm.isComplete();
    }

    @Override
    public byte[] sessionKey() {
        return ntlm.sessionKey();
    }

    @Override
    public byte[] fullSessionKey() {
        return ntlm.fullSessionKey();
    }

    @Override
    public void close() {
        ntlm.close();
    }

    /** A DER element: tag, definite length, then the contents. */
    private static byte[] tlv(int tag, byte[]... contents) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] c : contents) {
            body.writeBytes(c);
        }
        int len = body.size();
        ByteArrayOutputStream out = new ByteArrayOutputStream(len + 6);
        out.write(tag);
        if (len < 0x80) {
            out.write(len);
        } else {
            int n = len < 0x100 ? 1 : len < 0x10000 ? 2 : 3;
            out.write(0x80 | n);
            for (int i = n - 1; i >= 0; i--) {
                out.write(len >>> (8 * i));
            }
        }
        out.writeBytes(body.toByteArray());
        return out.toByteArray();
    }

    /** The fields of a NegTokenResp the client acts on; absent ones are -1 or {@code null}. */
    private record NegTokenResp(int negState, byte[] responseToken, byte[] mechListMic) {

        /** Parses {@code [1] SEQUENCE { [0] negState, [1] supportedMech, [2] responseToken, [3] mechListMIC }}. */
        static NegTokenResp decode(byte[] b) {
            int[] resp = element(b, 0, b.length, 0xa1);
            int[] seq = element(b, resp[0], resp[1], 0x30);
            int negState = -1;
            byte[] token = null;
            byte[] mic = null;
            for (int at = seq[0]; at < seq[1]; ) {
                int tag = b[at] & 0xFF;
                int[] field = element(b, at, seq[1], tag);
                switch (tag) {
                    case 0xa0 -> {
                        int[] e = element(b, field[0], field[1], 0x0a);
                        negState = e[1] > e[0] ? b[e[0]] & 0xFF : -1;
                    }
                    case 0xa2 -> token = octets(b, field);
                    case 0xa3 -> mic = octets(b, field);
                    default -> { }
                }
                at = field[1];
            }
            return new NegTokenResp(negState, token, mic);
        }

        private static byte[] octets(byte[] b, int[] field) {
            int[] e = element(b, field[0], field[1], 0x04);
            return Arrays.copyOfRange(b, e[0], e[1]);
        }

        /**
         * The bounds {@code {start, end}} of the contents of the element at {@code at}, which must
         * carry {@code tag} and end by {@code limit}.
         */
        private static int[] element(byte[] b, int at, int limit, int tag) {
            if (at + 2 > limit || (b[at] & 0xFF) != tag) {
                throw new Smb2DecodeException(String.format("expected DER tag 0x%02x at offset %d", tag, at));
            }
            int len = b[at + 1] & 0xFF;
            int start = at + 2;
            if (len >= 0x80) {
                int n = len & 0x7F;
                if (n == 0 || n > 3 || start + n > limit) {
                    throw new Smb2DecodeException("bad DER length at offset " + (at + 1));
                }
                len = 0;
                for (int i = 0; i < n; i++) {
                    len = len << 8 | b[start + i] & 0xFF;
                }
                start += n;
            }
            if (len > limit - start) {
                throw new Smb2DecodeException("a DER element of " + len + " bytes at offset " + at
                        + " runs past its container");
            }
            return new int[] {start, start + len};
        }
    }
}
