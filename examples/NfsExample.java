import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import net.velledex.client.Nfs4Config;
import net.velledex.client.Nfs4Connection;
import net.velledex.client.Nfs4Credentials;
import net.velledex.client.Nfs4FileInfo;
import net.velledex.client.Nfs4Mount;

/**
 * Mounts an NFSv4.1 export as root over AUTH_SYS, writes a file into it, lists the export's top
 * directory and reads the file back.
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

        Nfs4Connection connection = new Nfs4Connection(args[0], Nfs4Credentials.root(), Nfs4Config.defaults());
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
