/*
 * Tests the share enumerator. One test runs the command-line tool against a real server, first
 * with a user and then without one. The others feed ShareEnum hand-built DCE/RPC replies through
 * FakePipe, which answers the bind itself, returns each reply seven bytes per read and records
 * every request. The helpers build the little-endian PDU header, a bind_ack, a response split into
 * fragments and a NetrShareEnum level-1 stub, so the tests can check reassembly, paging by resume
 * handle and both kinds of failure.
 */
package net.garnolia.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class ShareEnumTest {

    /** {@code smb3 shares \\server}, with a user and anonymously, in a JVM of its own. */
    @Test
    void sharesCommandPrintsEveryShare() throws Exception {
        String host = System.getenv("SMB_HOST");
        assumeTrue(host != null, "SMB_HOST names the test server");
        String user = System.getenv("SMB_DOMAIN") + "/" + System.getenv("SMB_USER");
        // The first run logs in with -u and the password from SMB3_PASSWORD; the second passes no
        // user.
        for (List<String> login : List.of(List.of("-u", user), List.<String>of())) {
            List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
                    System.getProperty("java.class.path"), "net.garnolia.client.tool.SmbCli", "shares", "\\\\" + host));
            command.addAll(login);
            ProcessBuilder pb = new ProcessBuilder(command).redirectErrorStream(true);
            pb.environment().put("SMB3_PASSWORD", System.getenv("SMB_PASSWORD_ALICE"));
            Process p = pb.start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertEquals(0, p.waitFor(), out);
            // (?s) lets .* cross lines, and the leading \n makes each share name start a line of
            // the table, with its type and remark in space-separated columns.
            assertTrue(out.matches("(?s).*\\ndata +disk +test data\\n.*"), out);
            assertTrue(out.matches("(?s).*\\nIPC\\$ +ipc +IPC Service.*"), out);
        }
    }

    /** Two NetrShareEnum pages, each in several fragments that arrive seven bytes per read. */
    @Test
    void followsResumeHandleAcrossFragmentedPages() throws IOException {
        byte[] page1 = response(stub(7, 234, "IPC$", 0x80000003, "IPC Service", "data", 0, "test data"), 40);
        byte[] page2 = response(stub(0, 0, "print$", 0x80000000, null), 1000);
        // The last four bytes of a request are its resume handle. The first NetrShareEnum call
        // sends 0 and gets page1, whose stub returns handle 7; the next call gets page2, whose
        // handle of 0 ends the listing. Page1 is cut into 40-byte fragments, while page2 fits in
        // one.
        FakePipe pipe = new FakePipe(r -> ByteBuffer.wrap(r).order(ByteOrder.LITTLE_ENDIAN).getInt(r.length - 4) == 0
                ? page1 : page2);
        try (ShareEnum e = new ShareEnum(pipe, "srv")) {
            assertEquals(List.of(new SmbShareInfo("IPC$", 3, "IPC Service"), new SmbShareInfo("data", 0, "test data"),
                    new SmbShareInfo("print$", 0, null)), e.all());
        }
        // There are three requests: the bind, then one per page. Index 1 is the first page
        // request, which carries the server name in UTF-16LE.
        assertEquals(3, pipe.requests.size());
        ByteBuffer second = ByteBuffer.wrap(pipe.requests.get(2)).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(-1, second.getInt(second.limit() - 12)); // PreferedMaximumLength: all
        assertEquals(7, second.getInt(second.limit() - 4)); // the server's resume handle
        assertTrue(new String(pipe.requests.get(1), StandardCharsets.UTF_16LE).contains("\\\\srv"));
    }

    /** A DCE/RPC fault and a Win32 error in the reply both fail the call. */
    @Test
    void faultAndErrorStatusFail() {
        // A fault PDU is a 16-byte header, a zero alloc hint and context word, then the status,
        // which the error message must show in hex.
        ByteBuffer fault = header(3, 3, 32).putInt(0).putInt(0).putInt(0x1C010002);
        assertTrue(assertThrows(SmbException.class, () -> new ShareEnum(new FakePipe(r -> fault.array()), "s").all())
                .getMessage().contains("0x1C010002"));
        // The stub has no entries and a status of 5.
        byte[] denied = response(stub(0, 5), 100);
        assertTrue(assertThrows(SmbException.class, () -> new ShareEnum(new FakePipe(r -> denied), "s").all())
                .getMessage().contains("error 5"));
    }

    private interface Server {
        byte[] reply(byte[] request);
    }

    /** Answers a bind with a bind_ack and every request through {@code server}, 7 bytes a read. */
    private static final class FakePipe implements ShareEnum.Pipe {
        final List<byte[]> requests = new ArrayList<>();
        private final Server server;
        private byte[] pending = new byte[0];
        private int pos;

        FakePipe(Server server) {
            this.server = server;
        }

        @Override
        public byte[] transact(byte[] request) {
            requests.add(request);
            assertTrue(requests.size() <= 3, "a request too many");
            // Byte 2 of a PDU is its type; type 11 is a bind, which is answered here without
            // asking the server.
            pending = request[2] == 11 ? bindAck() : server.reply(request);
            pos = 0;
            return read();
        }

        @Override
        public byte[] read() {
            // Once pending is used up, read returns an empty array.
            int n = Math.min(7, pending.length - pos);
            pos += n;
            return Arrays.copyOfRange(pending, pos - n, pos);
        }

        @Override
        public void close() {
        }
    }

    /**
     * Writes the 16-byte common header: version 5.0, type, flags (1 for first fragment, 2 for
     * last), data representation 0x10 for little-endian integers, fragment length, zero auth
     * length and call id 1. The buffer is sized to the whole PDU, so callers append the body.
     */
    private static ByteBuffer header(int type, int flags, int length) {
        ByteBuffer b = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
        return b.put((byte) 5).put((byte) 0).put((byte) type).put((byte) flags).putInt(0x10)
                .putShort((short) length).putShort((short) 0).putInt(1);
    }

    private static byte[] bindAck() {
        // Secondary address "135" (4 bytes with its NUL) ends at 30, padded to 32; one result, accepted.
        ByteBuffer b = header(12, 3, 60).putShort((short) 4280).putShort((short) 4280).putInt(0x1234);
        // Everything after the result count stays zero, up to the 60 bytes the header declares.
        return b.putShort((short) 4).put("135\0".getBytes(StandardCharsets.US_ASCII)).position(32)
                .put((byte) 1).position(60).array();
    }

    /** The stub cut into RESPONSE fragments of at most {@code size} stub bytes. */
    private static byte[] response(byte[] stub, int size) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int off = 0; off < stub.length; off += size) {
            int len = Math.min(size, stub.length - off);
            // For example, a 100-byte stub cut at 40 gives fragments of 40, 40 and 20 bytes with
            // flags 1, 0 and 2. A stub no larger than size becomes one fragment with flags 3.
            int flags = (off == 0 ? 1 : 0) | (off + len == stub.length ? 2 : 0);
            // Each fragment's 24-byte header ends with the alloc hint, here the whole stub length,
            // and a zero word for context id and cancel count.
            out.writeBytes(header(2, flags, 24 + len).putInt(stub.length).putInt(0).put(stub, off, len).array());
        }
        return out.toByteArray();
    }

    /** A NetrShareEnum level-1 reply stub; entries are name, type, remark triples. */
    private static byte[] stub(int resumeHandle, int status, Object... entries) {
        ByteBuffer b = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);
        int n = entries.length / 3;
        // Writes level 1 and its union tag, then a non-zero pointer and a count for the container,
        // then a pointer and a maximum count for the entry array.
        b.putInt(1).putInt(1).putInt(0x20000).putInt(n).putInt(0x20004).putInt(n);
        for (int i = 0; i < entries.length; i += 3) {
            // Each entry is a name pointer, the type, and a remark pointer that is 0 for a null
            // remark. The strings follow after all entries, and a null remark writes no string.
            b.putInt(0x20008 + i).putInt((Integer) entries[i + 1]).putInt(entries[i + 2] == null ? 0 : 0x2000C + i);
        }
        for (int i = 0; i < entries.length; i += 3) {
            string(b, (String) entries[i]);
            if (entries[i + 2] != null) {
                string(b, (String) entries[i + 2]);
            }
        }
        // The trailer is the total entry count, a pointer to the resume handle, the handle itself
        // and the status word.
        b.putInt(n).putInt(0x30000).putInt(resumeHandle).putInt(status);
        return Arrays.copyOf(b.array(), b.position());
    }

    private static void string(ByteBuffer b, String s) {
        // Maximum count, offset 0 and actual count are each the length plus the terminating NUL.
        // The UTF-16LE characters follow, padded to four bytes, so "IPC$" takes 12 + 10 bytes,
        // padded to 24.
        b.putInt(s.length() + 1).putInt(0).putInt(s.length() + 1);
        for (char c : (s + "\0").toCharArray()) {
            b.putChar(c);
        }
        b.position((b.position() + 3) & ~3);
    }
}
