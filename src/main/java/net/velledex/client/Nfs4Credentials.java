package net.velledex.client;

import java.io.IOException;

import net.velledex.rpc.auth.AuthNone;
import net.velledex.rpc.auth.AuthSys;
import net.velledex.rpc.auth.RpcSecurity;
import net.velledex.rpc.gss.GssConfig;
import net.velledex.rpc.gss.GssService;
import net.velledex.rpc.gss.GssSession;
import net.velledex.rpc.gss.RpcSecGss;

/**
 * What identity a mount's RPCs carry to the server.
 *
 * <p>A mount has exactly one of three identities:
 *
 * <ul>
 *   <li><b>AUTH_NONE</b> ({@link #anonymous()}) — no claimed identity at all.</li>
 *   <li><b>AUTH_SYS</b> ({@link #sys(int, int)}, {@link #root()}) — classic unix identity: a
 *       machine name plus a numeric uid and gids. The server maps these to rights by its own
 *       rules. Unauthenticated: the client can claim any uid.</li>
 *   <li><b>RPCSEC_GSS / krb5</b> ({@link #krb5(GssConfig)},
 *       {@link #krb5i(GssConfig)}, {@link #krb5p(GssConfig)}) — Kerberos identity at the krb5,
 *       krb5i (integrity) or krb5p (privacy) protection level.</li>
 * </ul>
 *
 * <p>The identity is per mount: to act as several users at once, mount the same export several
 * times with several identities.
 */
public final class Nfs4Credentials {

    /**
     * Only 0 (AUTH_NONE), 1 (AUTH_SYS) and 6 (RPCSEC_GSS) are ever stored, because the
     * constructors are private and the factories pass only these. newSecurity, identityHint and
     * toString switch on exactly these values.
     */
    private final int flavor;
    private final AuthSys authSys; // set iff flavor == AUTH_SYS
    private final GssService gssService; // set iff flavor == RPCSEC_GSS
    private final GssConfig gssConfig; // optional KDC/keytab overrides (RPCSEC_GSS krb5)
    private final String servicePrincipal; // e.g. nfs@server; null = nfs@<hostname>
    /** When non-null the GSS identity is backed by a {@link GssSession.Factory}. */
    private final GssSession.Factory gssSessions;

    private Nfs4Credentials(
            int flavor,
            AuthSys authSys,
            GssService gssService,
            GssConfig gssConfig,
            String servicePrincipal) {
        // Leaves gssSessions null, so newSecurity takes the principal-based krb5 path for GSS
        // identities.
        this(flavor, authSys, gssService, gssConfig, servicePrincipal, null);
    }

    private Nfs4Credentials(
            int flavor,
            AuthSys authSys,
            GssService gssService,
            GssConfig gssConfig,
            String servicePrincipal,
            GssSession.Factory gssSessions) {
        this.flavor = flavor;
        this.authSys = authSys;
        this.gssService = gssService;
        this.gssConfig = gssConfig;
        this.servicePrincipal = servicePrincipal;
        this.gssSessions = gssSessions;
    }

    /** No claimed identity (AUTH_NONE): the server-side equivalent of "nobody". */
    public static Nfs4Credentials anonymous() {
        return new Nfs4Credentials(0, null, null, null, null);
    }

    /**
     * AUTH_SYS identity with the given uid/gid, no auxiliary groups and no machine name; use
     * {@link #sys(String, int, int, int[])} to claim a specific client name.
     */
    public static Nfs4Credentials sys(int uid, int gid) {
        return new Nfs4Credentials(1, AuthSys.of(null, uid, gid), null, null, null);
    }

    /** AUTH_SYS identity with full control over the unix fields (machine name, aux gids). */
    public static Nfs4Credentials sys(String machineName, int uid, int gid, int[] auxGids) {
        return new Nfs4Credentials(
                1, AuthSys.of(machineName, uid, gid, auxGids), null, null, null);
    }

    /** AUTH_SYS root identity. */
    public static Nfs4Credentials root() {
        return new Nfs4Credentials(1, AuthSys.root(), null, null, null);
    }

    /** RPCSEC_GSS krb5: Kerberos identity, authentication only. */
    public static Nfs4Credentials krb5(GssConfig config) {
        return gss(GssService.NONE, config, null);
    }

    /** RPCSEC_GSS krb5i: Kerberos identity plus integrity protection. */
    public static Nfs4Credentials krb5i(GssConfig config) {
        return gss(GssService.INTEGRITY, config, null);
    }

    /** RPCSEC_GSS krb5p: Kerberos identity plus privacy protection. */
    public static Nfs4Credentials krb5p(GssConfig config) {
        return gss(GssService.PRIVACY, config, null);
    }

    /**
     * RPCSEC_GSS with an explicit service level and explicit overrides. The service principal
     * defaults to {@code nfs@<server>} when null.
     */
    public static Nfs4Credentials gss(GssService service, GssConfig config, String servicePrincipal) {
        // A null servicePrincipal is resolved later, per connection, in newSecurity. The same
        // credentials can therefore serve mounts of different servers.
        return new Nfs4Credentials(6, null, service, config, servicePrincipal);
    }

    /** RPCSEC_GSS backed by a {@link GssSession.Factory}. */
    public static Nfs4Credentials gss(GssService service, GssSession.Factory sessions) {
        // Rejecting null here means a non-null gssSessions alone marks the factory path in
        // newSecurity.
        if (sessions == null) {
            throw new IllegalArgumentException("no session factory");
        }
        // The factory path stores no config or principal, so identityHint reports "krb5:default"
        // for it.
        return new Nfs4Credentials(6, null, service, null, null, sessions);
    }

    /** The RPC auth flavor (0 = AUTH_NONE, 1 = AUTH_SYS, 6 = RPCSEC_GSS). */
    public int flavor() {
        return flavor;
    }

    /** The GSS service level, or null for non-GSS identities. */
    public GssService gssService() {
        return gssService;
    }

    /** Builds the per-connection RPC security for the given server. */
    public RpcSecurity newSecurity(String serverHostname) throws IOException {
        return switch (flavor) {
            case 0 -> AuthNone.INSTANCE; // AUTH_NONE
            case 1 -> authSys; // AUTH_SYS
            case 6 -> { // RPCSEC_GSS; NFS program 100003, version 4
                // A session factory takes precedence: servicePrincipal, gssConfig and
                // serverHostname are not used on this path.
                if (gssSessions != null) {
                    yield RpcSecGss.using(
                            gssSessions, gssService, 100003, 4);
                }
                // The default principal is built from the host this connection targets. For
                // example, "srv1" gives "nfs@srv1".
                String spn = servicePrincipal != null ? servicePrincipal : "nfs@" + serverHostname;
                yield RpcSecGss.krb5(
                        spn, gssService, gssConfig, 100003, 4);
            }
            // Not reached through the factories, which store only 0, 1 or 6. It is needed because
            // the switch is over a plain int.
            default -> throw new IOException("unsupported auth flavor " + flavor);
        };
    }

    /**
     * A short hint about the identity of this mount: the uid for AUTH_SYS, the configured service
     * principal (or {@code "default"} when none is configured) for GSS, otherwise anonymous.
     */
    public String identityHint() {
        return switch (flavor) {
            // authSys is always set when flavor is 1, so no null check is needed. A uid of 1000
            // gives "uid1000".
            case 1 -> "uid" + authSys.uid();
            case 6 -> "krb5:" + (servicePrincipal == null ? "default" : servicePrincipal);
            default -> "anonymous";
        };
    }

    /** The unix uid for AUTH_SYS identities, -1 for anonymous and GSS. */
    public int uid() {
        // authSys is null exactly for the non-AUTH_SYS flavors, so -1 covers both anonymous and
        // GSS.
        return authSys == null ? -1 : authSys.uid();
    }

    /** The unix gid for AUTH_SYS identities, -1 for anonymous and GSS. */
    public int gid() {
        return authSys == null ? -1 : authSys.gid();
    }

    @Override
    public String toString() {
        return switch (flavor) {
            case 1 -> authSys.toString();
            case 6 -> "RPCSEC_GSS[" + gssService.label() + "]";
            default -> "AUTH_NONE";
        };
    }
}
