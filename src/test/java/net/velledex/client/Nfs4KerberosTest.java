package net.velledex.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import net.velledex.rpc.gss.GssConfig;

/** Mounts of the export NFS_EXPORT under krb5, krb5i and krb5p as the user SMB_USER of the test KDC (KRB5_CONF), from her keys in ALICE_KEYTAB.
 *  NFS_KRB_HOST names the server as its nfs service principal does. */
class Nfs4KerberosTest {
    @Test
    void mountsListsWritesAndReadsAtEveryService() throws Exception {
        String host = System.getenv("NFS_KRB_HOST");
        assumeTrue(host != null && System.getenv("KRB5_CONF") != null, "NFS_KRB_HOST or KRB5_CONF is not set");
        System.setProperty("java.security.krb5.conf", System.getenv("KRB5_CONF"));
        GssConfig user = GssConfig.keytab(System.getenv("SMB_USER"), System.getenv("ALICE_KEYTAB"));
        // many chunks, so that reads and writes are in flight together and verified out of order
        byte[] data = new byte[2_000_000];
        new Random(5).nextBytes(data);
        for (Nfs4Credentials creds : List.of(Nfs4Credentials.krb5(user), Nfs4Credentials.krb5i(user), Nfs4Credentials.krb5p(user))) {
            String name = creds.gssService().label() + "-" + UUID.randomUUID() + ".bin";
            Nfs4Connection connection = new Nfs4Connection(host, creds,
                    Nfs4Config.defaults().port(Integer.parseInt(System.getenv("NFS_PORT")))
                            .maxReadSize(64 * 1024).maxWriteSize(64 * 1024).readAhead(16).writeBehind(16));
            try (Nfs4Mount mount = connection.mount(System.getenv("NFS_EXPORT"))) {
                try (OutputStream out = mount.write(name)) {
                    out.write(data);
                }
                assertTrue(mount.listNames("").contains(name), name);
                assertTrue(mount.stat(name).owner().contains(System.getenv("SMB_USER")), mount.stat(name).owner());
                try (InputStream in = mount.read(name)) {
                    assertArrayEquals(data, in.readAllBytes());
                }
                assertArrayEquals(data, Files.readAllBytes(Path.of(System.getenv("NFS_EXPORT_DIR"), name)));
                mount.delete(name);
            }
        }
    }
}
