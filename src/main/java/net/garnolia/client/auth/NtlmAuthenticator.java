package net.garnolia.client.auth;

import java.util.Arrays;

import net.garnolia.client.SmbAuthException;
import net.garnolia.client.SmbConfig;
import net.garnolia.client.SmbCredentials;
import net.garnolia.client.SmbException;
import net.garnolia.client.auth.ntlm.NtlmChallengeMessage;
import net.garnolia.client.auth.ntlm.NtlmFlags;
import net.garnolia.client.auth.ntlm.NtlmNegotiateMessage;
import net.garnolia.client.auth.ntlm.NtlmSigning;
import net.garnolia.client.auth.ntlm.NtlmV2;
import net.garnolia.client.smb2.Smb2DecodeException;
import net.garnolia.client.util.SmbLog;

/**
 * NTLMSSP authentication to an SMB server: NEGOTIATE -> CHALLENGE -> NTLMv2 AUTHENTICATE.
 *
 * <p>Once complete, the exported session key also keys the SPNEGO {@code mechListMIC}, which this
 * class can compute and verify.
 *
 * <p><b>Security:</b> NTLM is weaker than Kerberos and vulnerable to pass-the-hash.
 */
public final class NtlmAuthenticator implements Authenticator {

    /** The advertised mechanism name. */
    public static final String MECHANISM = "NTLMSSP";

    private static final SmbLog LOG = SmbLog.of(NtlmAuthenticator.class);

    private final SmbConfig config;
    private final SmbCredentials credentials;
    private final String serverName;
    private final boolean anonymous;

    private NtlmNegotiateMessage negotiate;
    private NtlmChallengeMessage challenge;
    private byte[] sessionKey;
    private int authenticateFlags;
    private boolean complete;
    private boolean closed;

    /**
     * @param config the client configuration (workstation name, MIC policy)
     * @param credentials the NTLM credentials (never Kerberos ones)
     * @param serverName the server's name, only used to diagnose failures
     */
    public NtlmAuthenticator(
            SmbConfig config, SmbCredentials credentials, String serverName) {
        if (config == null || credentials == null) {
            throw new IllegalArgumentException("config and credentials are required");
        }
        if (credentials.isKerberos()) {
            throw new IllegalArgumentException(
                    "NTLM cannot use " + credentials.type() + " credentials");
        }
        this.config = config;
        this.credentials = credentials;
        this.serverName = serverName == null ? "" : serverName;
        // Fixed at construction; it drives the NEGOTIATE flags, the MIC policy and who().
        this.anonymous = credentials.isAnonymous();
    }

    @Override
    public String mechanismName() {
        return MECHANISM;
    }

    @Override
    public byte[] nextToken(byte[] serverToken) throws SmbException {
        if (closed) {
            throw new SmbAuthException("this NTLM authenticator has already been closed");
        }
        // After AUTHENTICATE, every further call returns null regardless of the server token.
        if (complete) {
            // The AUTHENTICATE message has been sent; there is nothing more to send.
            return null;
        }
        // The first call ignores serverToken and always sends NEGOTIATE.
        if (negotiate == null) {
            negotiate = new NtlmNegotiateMessage(negotiateFlags());
            byte[] token = negotiate.encode();
            LOG.debug("NTLM NEGOTIATE to {0}: {1}", serverName, negotiate);
            return token;
        }
        // Every later call must carry the server's CHALLENGE.
        return authenticate(serverToken);
    }

    private byte[] authenticate(byte[] serverToken) throws SmbException {
        if (serverToken == null || serverToken.length == 0) {
            throw new SmbAuthException(
                    "the server accepted the NTLM NEGOTIATE message but sent no CHALLENGE back");
        }
        // A negative type means the buffer holds no NTLMSSP token; the message says which case
        // occurred.
        int type = NtlmFlags.messageType(serverToken);
        // 2 is the NTLM CHALLENGE message type
        if (type != 2) {
            throw new SmbAuthException("expected an NTLM CHALLENGE message from "
                    + serverName
                    + " but the security buffer holds "
                    + (type < 0 ? "no NTLMSSP token at all" : "message type " + type));
        }
        try {
            challenge = NtlmChallengeMessage.decode(serverToken);
        } catch (Smb2DecodeException e) {
            throw new SmbAuthException(
                    "the NTLM CHALLENGE from " + serverName + " could not be parsed: " + e.getMessage(), e);
        }
        LOG.debug("NTLM CHALLENGE from {0}: {1}", serverName, challenge);

        NtlmV2.Result result;
        try {
            // The NEGOTIATE sent earlier is passed along with the CHALLENGE and the credential
            // parameters.
            result = NtlmV2.authenticate(negotiate, challenge, parameters());
        } catch (RuntimeException e) {
            // The computation runs over server-supplied data; any defect surfaces as an auth failure.
            throw new SmbAuthException(
                    "the NTLMv2 response for " + who() + " could not be computed: " + e, e);
        }
        // complete is set only after the response is computed. A failed attempt leaves it false,
        // so the next call tries AUTHENTICATE again.
        this.sessionKey = result.exportedSessionKey;
        this.authenticateFlags = result.message.flags;
        this.complete = true;
        LOG.debug("NTLM AUTHENTICATE for {0}: {1}", who(), result.message);
        return result.token;
    }

    private int negotiateFlags() {
        int flags = 0xE2888235;
        // Anonymous credentials add 0x800 on top of the base flag set.
        if (anonymous) {
            // NTLMSSP_NEGOTIATE_ANONYMOUS
            flags |= NtlmFlags.NEGOTIATE_ANONYMOUS;
        }
        return flags;
    }

    private NtlmV2.Parameters parameters() {
        final NtlmV2.Parameters p;
        switch (credentials.type()) {
            case ANONYMOUS:
                p = NtlmV2.Parameters.anonymous();
                break;
            case NT_HASH:
                p = new NtlmV2.Parameters(
                        credentials.domain(), credentials.username(), credentials.ntHash());
                break;
            case PASSWORD:
            case GUEST:
                p = new NtlmV2.Parameters(
                        credentials.domain(), credentials.username(), credentials.password());
                break;
            default:
                // Kerberos types are rejected in the constructor.
                throw new IllegalStateException("unreachable credential type " + credentials.type());
        }
        p.workstation = config.workstationName() == null ? "" : config.workstationName();
        // A MIC is never sent for anonymous parameters, whatever the configuration asks.
        p.sendMic = config.sendNtlmMic() && !p.anonymous;
        p.servicePrincipalName = credentials.servicePrincipalName();
        return p;
    }

    // -- the result ----------------------------------------------------------------------

    @Override
    public boolean isComplete() {
        return complete;
    }

    @Override
    public byte[] sessionKey() {
        requireComplete();
        return sessionKey.clone();
    }

    @Override
    public byte[] fullSessionKey() {
        // NTLMv2 has no key larger than the session key
        return sessionKey();
    }

    /** The flags sent in the AUTHENTICATE message. */
    public int negotiatedFlags() {
        requireComplete();
        return authenticateFlags;
    }

    /**
     * Whether a MIC over the mech list is computable, which requires a completed, non-anonymous
     * exchange with a non-zero session key.
     */
    public boolean supportsMic() {
        // A MIC needs a key with at least one non-zero byte; anonymous exchanges never qualify.
        return complete && !anonymous && sessionKey != null && !isZero(sessionKey);
    }

    /**
     * The {@code mechListMIC} over the raw mech-list bytes.
     *
     * @return the MIC, or {@code null} when no MIC is computable or {@code mechTypeList} is null
     */
    public byte[] mechListMic(byte[] mechTypeList) {
        if (!supportsMic() || mechTypeList == null) {
            return null;
        }
        return NtlmSigning.mechListMic(authenticateFlags, sessionKey, mechTypeList);
    }

    /**
     * Verifies a server's {@code mechListMIC} over {@code mechTypeList}.
     *
     * @return {@code true} only when a MIC is computable and {@code mic} matches it
     */
    public boolean verifyMechListMic(byte[] mechTypeList, byte[] mic) {
        if (!supportsMic() || mechTypeList == null || mic == null) {
            return false;
        }
        return new NtlmSigning(authenticateFlags, sessionKey, false)
                .verify(mechTypeList, 0, mechTypeList.length, mic);
    }

    @Override
    public void close() {
        // complete is cleared too, so isComplete() is false and the key accessors throw after
        // close.
        closed = true;
        if (sessionKey != null) {
            Arrays.fill(sessionKey, (byte) 0);
            sessionKey = null;
        }
        negotiate = null;
        challenge = null;
        complete = false;
    }

    private void requireComplete() {
        if (!complete || sessionKey == null) {
            throw new IllegalStateException("the NTLM exchange has not produced a session key yet");
        }
    }

    private String who() {
        String domain = credentials.domain();
        String user = credentials.username();
        // An empty user name reads as the null session. Otherwise the result is "user1", or
        // "CORP/user1" when the domain is "CORP".
        if (anonymous || user.isEmpty()) {
            return "the null session";
        }
        return domain.isEmpty() ? user : domain + "/" + user;
    }

    /**
     * An empty array counts as all zero.
     */
    private static boolean isZero(byte[] key) {
        for (byte b : key) {
            if (b != 0) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        return "NtlmAuthenticator[" + who() + " -> " + serverName
                + (complete ? ", complete" : ", in progress") + "]";
    }
}
