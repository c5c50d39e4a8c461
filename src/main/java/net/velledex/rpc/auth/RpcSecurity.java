package net.velledex.rpc.auth;

import java.io.Closeable;
import java.io.IOException;

import net.velledex.rpc.OpaqueAuth;
import net.velledex.rpc.RpcClient;

/// Drives the client side of an RPC credential flavour that keeps per-server security
/// state. The server side is [ServerAuth].
///
/// - [#beginCall()] snapshots the state a call sends under -- the credential and a
/// Call that can verify the reply verifier and protect the argument and result
/// bodies.
/// - [#establish(RpcClient)] runs the context establishment exchange over the
/// supplied client.
/// - [#renew(RpcClient, Call)] reacts to a refused call by establishing a fresh context.
public interface RpcSecurity extends Closeable {

    /// The RPC credential flavour this security stamps into its calls.
    int flavor();

    /// The establishment round, run over the given client. The default is a no-op,
    /// for a flavour with no established state.
    default void establish(final RpcClient control) throws IOException {
    }

    /// Snapshots the credential, verifier and protection state for one call.
    /// A spent flavour throws [Spent].
    Call beginCall() throws IOException;

    /// The most calls that may be simultaneously in flight, or
    /// [Integer#MAX_VALUE] for no such cap.
    default int maxInFlight() {
        // Integer.MAX_VALUE stands for "no cap", so a count of in-flight calls compared against it
        // never reaches the limit.
        return Integer.MAX_VALUE;
    }

    /// Reacts to a server refusal by establishing a fresh context. `false` means
    /// nothing was re-established. The default does nothing and returns `false`.
    default boolean renew(final RpcClient control, final Call denied) throws IOException {
        // A flavour with no established state has nothing to renew, so the default reports false
        // and leaves `denied` untouched.
        return false;
    }

    /// Whether a fresh context is due before the next call. The default is never.
    default boolean isExpired() {
        // Never expired by default, so stateless flavours are never re-established before a call.
        return false;
    }

    /// Releases whatever the flavour holds. The default does nothing.
    @Override
    default void close() {
    }

    /// A snapshot of the state one call sends under, captured at [#beginCall()].
    interface Call {

        /// The credential for this call's RPC message.
        OpaqueAuth credential();

        /// The RPC verifier for a call whose call header is `callHeader`.
        OpaqueAuth verifier(byte[] callHeader) throws IOException;

        /// Protects the call argument body.
        byte[] wrapArgs(byte[] argsBody) throws IOException;

        /// Recovers the result body from its protection wrapper.
        byte[] unwrapResults(byte[] results) throws IOException;

        /// Verifies the reply verifier.
        void verifyReply(OpaqueAuth verifier) throws IOException;
    }

    /// Why a call could not start: the flavour is spent.
    final class Spent extends IOException {
        /**
         * Spent is an IOException, so it passes through beginCall's existing throws clause, and
         * callers can still catch it on its own as the narrower type.
         */
        private static final long serialVersionUID = 1L;

        public Spent(final String message) {
            super(message);
        }
    }
}
