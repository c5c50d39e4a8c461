package net.garnolia.client.auth;

import java.lang.reflect.Method;
import java.security.Key;

import net.garnolia.client.util.SmbLog;

import org.ietf.jgss.GSSContext;

/**
 * Extraction of raw Kerberos session keys from a JGSS security context.
 *
 * <p>{@code GSSContext} does not expose the session key that SMB signing and key derivation need.
 * The JDK's {@code com.sun.security.jgss.ExtendedGSSContext} does, but it lives in the
 * {@code jdk.security.jgss} module, which a runtime image may omit. So it is resolved
 * reflectively, and a missing capability is reported as an absent key.
 *
 * <p>The inquiry is attempted in order {@code KRB5_GET_SESSION_KEY_EX} then
 * {@code KRB5_GET_SESSION_KEY}; an absent, refused or throwing inquiry falls through to the next.
 */
public final class GssKeys {

    private static final SmbLog LOG = SmbLog.of(GssKeys.class);

    private static final String EXTENDED_CONTEXT = "com.sun.security.jgss.ExtendedGSSContext";
    private static final String INQUIRE_TYPE = "com.sun.security.jgss.InquireType";

    private GssKeys() {}

    /**
     * Reads the Kerberos session key off an established GSS context.
     *
     * @return the key's raw bytes, or {@code null} when the context is missing or not an extended
     *     context, the mechanism does not expose a key, or the inquiry failed
     */
    public static byte[] sessionKey(GSSContext context) {
        if (context == null) {
            return null;
        }
        try {
            // Throws ClassNotFoundException when the jdk.security.jgss module is not in the
            // runtime image; the catch below turns that into a null key.
            Class<?> extended = Class.forName(EXTENDED_CONTEXT);
            if (!extended.isInstance(context)) {
                LOG.debug("the GSS context is not an {0}; no session key can be inquired", EXTENDED_CONTEXT);
                return null;
            }
            Class<?> inquireType = Class.forName(INQUIRE_TYPE);
            Method inquire = extended.getMethod("inquireSecContext", inquireType);
            // The _EX inquiry is tried first. A null here means absent, refused or failed, and
            // only then is the plain session key inquiry tried.
            byte[] key = inquire(context, inquire, inquireType, "KRB5_GET_SESSION_KEY_EX");
            if (key == null) {
                key = inquire(context, inquire, inquireType, "KRB5_GET_SESSION_KEY");
            }
            return key;
        } catch (ClassNotFoundException | NoSuchMethodException | RuntimeException e) {
            LOG.debug("the Kerberos session key inquiry is not available: {0}", e.toString());
            return null;
        }
    }

    private static byte[] inquire(
            GSSContext context, Method inquire, Class<?> inquireType, String constant) {
        try {
            // A JDK whose InquireType lacks this constant throws NoSuchFieldException here, which
            // is caught below so the caller can try the next constant.
            Object type = inquireType.getField(constant).get(null);
            return encodedKey(inquire.invoke(context, type));
        } catch (ReflectiveOperationException | RuntimeException e) {
            LOG.debug("inquireSecContext({0}) failed: {1}", constant, e.toString());
            return null;
        }
    }

    /** {@code inquireSecContext} hands back either a {@code Key} or an object with a {@code getEncoded()} method. */
    private static byte[] encodedKey(Object value) throws ReflectiveOperationException {
        if (value == null) {
            return null;
        }
        if (value instanceof Key) {
            return ((Key) value).getEncoded();
        }
        // A result that is not a byte array fails the cast with ClassCastException, which
        // inquire() catches as a RuntimeException.
        return (byte[]) value.getClass().getMethod("getEncoded").invoke(value);
    }
}
