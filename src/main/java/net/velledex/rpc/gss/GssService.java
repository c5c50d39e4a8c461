package net.velledex.rpc.gss;

/**
 * The RPCSEC_GSS service (RFC 2203 {@code rpc_gss_service_t}): what protects the
 * body of each call. Declared from weakest to strongest.
 */
public enum GssService {
    /** Authentication of the header only. */
    NONE(1, "krb5"),
    /** The body is signed as well. */
    INTEGRITY(2, "krb5i"),
    /** The body is signed and sealed. */
    PRIVACY(3, "krb5p");

    private final int wireValue;
    private final String label;

    GssService(int wireValue, String label) {
        this.wireValue = wireValue;
        this.label = label;
    }

    /** The rpc_gss_service_t value. */
    public int wireValue() {
        return wireValue;
    }

    /** The usual name of the Kerberos security flavour with this service. */
    public String label() {
        return label;
    }
}
