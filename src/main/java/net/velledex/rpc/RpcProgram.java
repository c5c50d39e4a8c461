package net.velledex.rpc;

import java.io.IOException;

import net.velledex.xdr.Xdr;

/**
 * A program served by an {@link RpcServer}: one program number over a range of
 * versions. The server answers procedure 0 (NULL) itself and hands every other
 * call to {@link #dispatch}.
 */
public interface RpcProgram {
    int program();

    int lowVersion();

    int highVersion();

    /**
     * Runs one call, writing its results to {@code results}. Throw
     * {@link RpcException.Accept} to answer with another accept_stat (for example 3,
     * PROC_UNAVAIL); an {@link net.velledex.xdr.XdrException} is answered with
     * GARBAGE_ARGS and any other failure with SYSTEM_ERR.
     */
    void dispatch(RpcRequest req, Xdr results) throws IOException;

    /** Called once when the server closes. */
    default void shutdown() {
    }
}
