import java.io.IOException;
import java.net.InetAddress;

import net.velledex.rpc.RpcClient;
import net.velledex.rpc.RpcConfig;
import net.velledex.rpc.RpcException;
import net.velledex.rpc.RpcProgram;
import net.velledex.rpc.RpcRequest;
import net.velledex.rpc.RpcServer;
import net.velledex.rpc.RpcServerConfig;
import net.velledex.rpc.auth.AuthSys;
import net.velledex.rpc.auth.RpcSecurity;
import net.velledex.rpc.auth.ServerAuth;
import net.velledex.rpc.auth.SysServerAuth;
import net.velledex.rpc.gss.GssConfig;
import net.velledex.rpc.gss.GssServerAuth;
import net.velledex.rpc.gss.GssService;
import net.velledex.rpc.gss.RpcSecGss;
import net.velledex.xdr.Xdr;

/**
 * Serves a tiny ONC RPC program on a loopback port and calls it over AUTH_SYS:
 * procedure 1 of program 0x20000001 sums the integers it is sent.
 *
 * <p>With RPC_PRINCIPAL and RPC_KEYTAB set, it serves and calls under Kerberos instead (krb5p):
 * the server accepts with that keytab and the client uses the ticket cache.
 *
 * <p>Usage: {@code java -cp target/smb3.jar examples/RpcExample.java 1 2 3}
 */
public class RpcExample {
    static final int PROGRAM = 0x2000_0001;

    public static void main(String[] args) throws Exception {
        RpcProgram adder = new RpcProgram() {
            @Override public int program() { return PROGRAM; }
            @Override public int lowVersion() { return 1; }
            @Override public int highVersion() { return 1; }

            @Override
            public void dispatch(RpcRequest req, Xdr results) throws IOException {
                if (req.procedure() != 1) {
                    throw new RpcException.Accept(3, "no procedure " + req.procedure());
                }
                long sum = 0;
                for (int n = req.args().countOf(4); n > 0; n--) {
                    sum += req.args().getInt();
                }
                results.putLong(sum);
            }
        };

        String spn = System.getenv("RPC_PRINCIPAL");
        ServerAuth auth = spn == null ? new SysServerAuth()
                : GssServerAuth.krb5(spn, GssConfig.keytab(spn, System.getenv("RPC_KEYTAB")));
        RpcSecurity security = spn == null ? AuthSys.of("example", 1000, 1000)
                : RpcSecGss.krb5(spn, GssService.PRIVACY, GssConfig.defaults(), PROGRAM, 1);

        InetAddress loopback = InetAddress.getLoopbackAddress();
        try (RpcServer server = new RpcServer(RpcServerConfig.defaults().bindAddress(loopback).auth(auth))) {
            server.register(adder);
            server.start();

            Xdr numbers = new Xdr(4 + 4 * args.length);
            numbers.putInt(args.length);
            for (String a : args) {
                numbers.putInt(Integer.parseInt(a));
            }
            try (RpcClient client = new RpcClient(loopback.getHostAddress(), server.boundPort(),
                    security, RpcConfig.defaults())) {
                System.out.println("sum = " + client.call(PROGRAM, 1, 1, numbers).getLong());
            }
        }
    }
}
