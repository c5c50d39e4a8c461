package net.garnolia.client.crypto;

/**
 * Approved mode for SP 800-108 key derivation. Off by default. The host application installs
 * a CounterKdf backed by its provider; while one is installed, Kdf delegates to it instead of
 * using the in-tree HMAC.
 */
public final class ApprovedMode {

    /**
     * Volatile so on() sees an install made on another thread without taking the lock.
     */
    private static volatile CounterKdf kdf;

    private ApprovedMode() {}

    public interface CounterKdf {
        /**
         * Derive outBytes of key material with an SP 800-108 counter KDF under key; throw if it
         * cannot be used.
         */
        byte[] derive(byte[] key, byte[] label, byte[] context, int outBytes) throws Exception;
    }

    /** Install the host's KDF. Null is rejected; the first install wins. */
    public static synchronized void install(CounterKdf hostKdf) {
        if (hostKdf == null) throw new IllegalArgumentException(
                "approved mode needs the host's key derivation");
        // Later installs are ignored and nothing uninstalls, so the mode only goes from off to on.
        if (kdf == null) kdf = hostKdf;
    }

    /** Whether approved mode is on: a host KDF is installed. */
    public static boolean on() { return kdf != null; }

    /** Derive using the installed KDF. */
    static byte[] derive(byte[] key, byte[] label, byte[] context, int outBytes) {
        try {
            // Callers check on() first; kdf is never reset once set.
            return kdf.derive(key, label, context, outBytes);
        } catch (RuntimeException re) {
            // Unchecked exceptions pass through unchanged; only checked ones are wrapped below.
            throw re;
        } catch (Exception e) {
            throw new IllegalStateException("the host's SP 800-108 key derivation failed: " + e.getMessage(), e);
        }
    }

    /** A non-approved capability used while approved mode is on. */
    static IllegalStateException refused(String what) {
        // Returned, not thrown, so call sites read "throw ApprovedMode.refused(...)".
        return new IllegalStateException(what + " is not available in approved (FIPS) mode");
    }
}
