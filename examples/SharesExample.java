import com.lanmetia.nq.auth.Credentials;
import com.lanmetia.nq.client.Share;
import com.lanmetia.nq.client.rpc.Srvsvc;
import com.lanmetia.nq.common.JnqVersionDerived;

/**
 * Lists the shares of a server through the server service and prints the library's version.
 *
 * <pre>java -cp target/smb3.jar examples/SharesExample.java &lt;server&gt; &lt;user&gt; &lt;password&gt;</pre>
 *
 * The user may be given as DOMAIN/user, user@domain or a bare name.
 */
public class SharesExample {

    private static final String[] TYPES = {"disk", "printer", "device", "ipc"};

    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("usage: SharesExample <server> <user> <password>");
            System.exit(2);
        }
        JnqVersionDerived version = new JnqVersionDerived();
        System.out.println(version.getJnqVersion() + ", built " + version.getJnqBuildTime());

        Srvsvc srvsvc = new Srvsvc(args[0], new Credentials(args[1], args[2].toCharArray()));
        for (Share.Info share : srvsvc.getSharesList()) {
            System.out.printf("%-24s %-8s %s%n", share.name(), TYPES[share.type()],
                    share.comment() == null ? "" : share.comment());
        }
    }
}
