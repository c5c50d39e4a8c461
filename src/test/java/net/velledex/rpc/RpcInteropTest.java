/*
 * Checks the RPC client against an external NFS server named by NFS_HOST, and skips when that
 * variable is unset. A procedure 0 call at version 4 must return empty results. A call at version
 * 99 must fail with accept status 2, and the low/high range it carries must include 4.
 */
package net.velledex.rpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import org.junit.jupiter.api.Test;

import net.velledex.rpc.auth.AuthSys;
import net.velledex.xdr.Xdr;

/** The client against the NFS server of the test environment (NFS_HOST, NFS_PORT). */
class RpcInteropTest {
    @Test
    void authSysCallsReachAnotherServer() throws Exception {
        String host = System.getenv("NFS_HOST");
        assumeTrue(host != null, "NFS_HOST is not set");
        // The port falls back to 2049 when NFS_PORT is absent.
        int port = Integer.parseInt(System.getenv().getOrDefault("NFS_PORT", "2049"));
        try (RpcClient c = new RpcClient(host, port, AuthSys.of("client", 1000, 1000, new int[] {1000}),
                RpcConfig.defaults().callTimeoutMs(10_000))) {
            assertEquals(0, c.call(100003, 4, 0, new Xdr(0)).remaining());
            RpcException.Accept mismatch = assertThrows(RpcException.Accept.class,
                    () -> c.call(100003, 99, 0, new Xdr(0)));
            assertEquals(2, mismatch.acceptStat());
            assertTrue(mismatch.lowVersion() <= 4 && 4 <= mismatch.highVersion());
        }
    }
}
