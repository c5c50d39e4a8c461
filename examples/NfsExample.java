import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import net.velledex.client.Nfs4Config;
import net.velledex.client.Nfs4Connection;
import net.velledex.client.Nfs4Credentials;
import net.velledex.client.Nfs4FileInfo;
import net.velledex.client.Nfs4Mount;
import net.velledex.rpc.gss.GssConfig;

/**
 * Mounts an NFSv4.1 export as root over AUTH_SYS, writes a file into it, lists the export's top
 * directory and reads the file back. With {@code -Dsec=krb5}, {@code krb5i} or {@code krb5p} it
 * mounts as the user of the Kerberos ticket cache instead; the host is then named as in the
 * server's nfs service principal.
 *
 * <pre>java -cp target/smb3.jar examples/NfsExample.java &lt;host&gt; &lt;export&gt; [file] [text]</pre>
 */
public class NfsExample {

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: NfsExample <host> <export> [file] [text]");
            System.exit(2);
        }
        String file = args.length > 2 ? args[2] : "nfs-example.txt";
        String text = args.length > 3 ? args[3] : "written over NFSv4.1";

        Nfs4Credentials credentials = switch (System.getProperty("sec", "sys")) {
            case "krb5" -> Nfs4Credentials.krb5(GssConfig.defaults());
            case "krb5i" -> Nfs4Credentials.krb5i(GssConfig.defaults());
            case "krb5p" -> Nfs4Credentials.krb5p(GssConfig.defaults());
            default -> Nfs4Credentials.root();
        };
        Nfs4Connection connection = new Nfs4Connection(args[0], credentials, Nfs4Config.defaults());
        // Closing the mount closes its connection too.
        try (Nfs4Mount mount = connection.mount(args[1])) {
            try (OutputStream out = mount.write(file)) {
                out.write(text.getBytes(StandardCharsets.UTF_8));
            }
            for (Nfs4FileInfo entry : mount.list("")) {
                System.out.printf("%s %10d  %s%n", entry.isDirectory() ? "d" : "-", entry.size(), entry.name());
            }
            try (InputStream in = mount.read(file)) {
                System.out.println(file + ": " + new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
    }
}
