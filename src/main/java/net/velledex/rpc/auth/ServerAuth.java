package net.velledex.rpc.auth;

import java.io.Closeable;
import java.io.IOException;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

import net.velledex.rpc.OpaqueAuth;
import net.velledex.xdr.Xdr;

/// Server-side authentication policy for one listener: which credential flavours
/// it accepts and how a call's credential is verified.
///
/// [Context] is created per peer and owns that peer's authentication state.
public interface ServerAuth extends Closeable {

    /// The credential flavours this listener accepts.
    int[] flavors();

    /// Each accepted flavour with its GSS service. The default offers service `0`
    /// for each flavour.
    default List<Offer> offers() {
        // Derives one offer per flavour, in flavors() order, so flavours [1, 6] give offers (1, 0)
        // and (6, 0).
        final List<Offer> out = new ArrayList<>();
        for (int flavor : flavors()) {
            out.add(new Offer(flavor, 0));
        }
        return out;
    }

    /// Opens per-peer state.
    Context newContext(SocketAddress peer);

    @Override
    default void close() {}

    /// One negotiable (flavour, GSS service) offer.
    record Offer(int flavor, int gssService) {
    }

    /// Per-peer auth state: verifies each call's credential.
    interface Context extends Closeable {

        /// Verifies the call's credential, returning what to do with the call.
        AuthVerdict verify(
                CallInfo call
        ) throws IOException;

        /// Releases per-peer state.
        @Override
        default void close() {}
    }

    /// Everything [Context#verify] needs about an inbound call. `callHeader` holds
    /// the raw call header bytes.
    record CallInfo(
            int prog,
            int vers,
            int proc,
            OpaqueAuth credential,
            OpaqueAuth verifier,
            byte[] callHeader,
            Xdr args,
            SocketAddress peer
    ) {}

    /// Protects a reply body before it goes on the wire.
    interface ResultWrapper {

        /**
         * Returns the same array it receives, without copying.
         */
        ResultWrapper IDENTITY = plain -> plain;

        byte[] wrap(byte[] resultBody) throws IOException;
    }

    /// The outcome of verifying one call: dispatch it ([Proceed]) with the caller's
    /// identity, the arguments, the reply verifier and the result wrapper; reply
    /// directly ([Handled]); or discard it silently ([Drop]).
    public sealed interface AuthVerdict
            permits AuthVerdict.Proceed, AuthVerdict.Handled, AuthVerdict.Drop {

        /**
         * Carries its own args separate from CallInfo's, so verify can hand back a different Xdr
         * for dispatch.
         */
        public record Proceed(
                RpcPrincipal principal,
                Xdr args,
                OpaqueAuth replyVerifier,
                ResultWrapper resultWrapper
        ) implements AuthVerdict {}

        public record Handled(
                byte[] replyBody,
                OpaqueAuth replyVerifier
        ) implements AuthVerdict {}

        /**
         * No fields: nothing about the call is kept and no reply is sent.
         */
        public record Drop() implements AuthVerdict {}
    }
}
