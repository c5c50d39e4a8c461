package net.velledex.rpc.auth;

import java.io.IOException;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.velledex.rpc.RpcConst;
import net.velledex.rpc.RpcException;
import net.velledex.util.NfsLog;

/// Layers several [ServerAuth] backends into one, routing each call to the
/// first backend that owns its credential flavour.
///
/// The [#flavors()] it advertises is the union of its backends'. A call whose
/// flavour no backend owns is denied (or, for `NULL`, handed to the last backend).
public final class CompositeServerAuth implements ServerAuth {

    private final List<ServerAuth> delegates;
    private final int[] flavors;

    private CompositeServerAuth(final List<ServerAuth> delegates) {
        this.delegates = delegates;
        // Collects the union of the delegates' flavours in first-seen order without duplicates, so
        // delegates advertising [1, 6] and [6, 7] yield [1, 6, 7].
        final List<Integer> all = new ArrayList<>();
        for (ServerAuth d : delegates) {
            for (int f : d.flavors()) {
                if (!all.contains(f)) {
                    all.add(f);
                }
            }
        }
        this.flavors = all.stream().mapToInt(Integer::intValue).toArray();
    }

    /// A composite over the given delegates, first-match in the order given.
    /// At least one delegate is required.
    public static CompositeServerAuth of(final ServerAuth... delegates) {
        if (delegates.length == 0) {
            throw new IllegalArgumentException("no delegates");
        }
        // List.of copies the varargs array and rejects null elements, so later changes to the
        // caller's array cannot reach the routing order.
        return new CompositeServerAuth(List.of(delegates));
    }

    @Override
    public int[] flavors() {
        // Returns a copy so a caller cannot change the union that routing and the denial message
        // use.
        return flavors.clone();
    }

    @Override
    public List<Offer> offers() {
        final List<Offer> all = new ArrayList<>();
        for (ServerAuth d : delegates) {
            for (Offer o : d.offers()) {
                // Offer is a record, so equal (flavour, service) pairs from different delegates
                // collapse to the first one seen.
                if (!all.contains(o)) {
                    all.add(o);
                }
            }
        }
        return all;
    }

    @Override
    public Context newContext(final SocketAddress peer) {
        // Keyed by delegate identity, so a delegate that overrides equals still maps to its own
        // context.
        final Map<ServerAuth, Context> contexts = new IdentityHashMap<>();
        for (ServerAuth d : delegates) {
            // Every delegate opens a context for every peer, whether or not the peer ever sends
            // that delegate's flavour.
            contexts.put(d, d.newContext(peer));
        }
        return new Routing(contexts);
    }

    @Override
    public void close() {
        for (ServerAuth d : delegates) {
            try {
                d.close();
            } catch (RuntimeException e) {
                NfsLog.warn("closing %s failed: %s", d, e);
            }
        }
    }

    private final class Routing implements Context {

        private final Map<ServerAuth, Context> contexts;

        Routing(final Map<ServerAuth, Context> contexts) {
            this.contexts = contexts;
        }

        @Override
        public AuthVerdict verify(
                final CallInfo call
        ) throws IOException {
            final int flavor = call.credential().flavor();
            // Delegates are scanned in list order, so when two own the same flavour the earlier
            // one always gets the call.
            for (ServerAuth d : delegates) {
                for (int f : d.flavors()) {
                    if (f == flavor) {
                        return contexts.get(d).verify(call);
                    }
                }
            }
            // Only procedure 0 falls through to the last delegate; any other unowned flavour is
            // denied.
            if (call.proc() == 0) {
                // A NULL call whose flavour no backend owns goes to the last backend.
                return contexts.get(delegates.get(delegates.size() - 1)).verify(call);
            }
            // The message lists the composite's full union, not a single delegate's flavours.
            throw new RpcException.Denied(
                    RpcConst.AUTH_ERROR, 5,
                    RpcConst.flavorName(flavor) + " is not accepted; this export offers "
                            + Arrays.toString(flavors)
            );
        }

        @Override
        public void close() {
            for (Context c : contexts.values()) {
                // A RuntimeException from one context is logged and the rest are still closed;
                // checked exceptions are not caught here.
                try {
                    c.close();
                } catch (RuntimeException e) {
                    NfsLog.warn("closing an auth context failed: %s", e);
                }
            }
        }
    }

    @Override
    public String toString() {
        return "CompositeServerAuth" + delegates;
    }
}
