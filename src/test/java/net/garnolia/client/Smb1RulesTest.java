/*
 * Checks SMB1 listing, stat and signing rules against a server scripted in-process. The Scripted
 * transport passes each request to a function and hands its reply to the connection's listener on
 * the same thread, so every call has its answer before send returns. connect() answers command
 * 0x72 itself, and 0x75 gets a tree-connect reply. Each test answers the rest with replies built
 * by reply(), trans2() and dosError().
 */
package net.garnolia.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

import net.garnolia.client.smb1.Smb1Builder;
import net.garnolia.client.smb1.Smb1Reply;
import net.garnolia.client.smb1.Smb1Signing;
import net.garnolia.client.smb1.Smb1Status;
import net.garnolia.client.smb2.NtStatus;
import net.garnolia.client.transport.SmbTransport;
import net.garnolia.client.util.Buf;

/** The SMB1 rules the commands rest on, against a scripted server. */
class Smb1RulesTest {

    private static final byte[] KEY = "0123456789abcdef".getBytes();

    /**
     * List and stat must retry at other information levels when the server refuses one, whether it
     * refuses with a DOS error or with an NT status; levels records each level asked, in order.
     */
    @Test
    void listAndStatFallBackToTheLevelsTheServerKnows() throws Exception {
        List<Integer> levels = new ArrayList<>();
        Smb1DiskShare share = share(req -> {
            Smb1Reply r = Smb1Reply.parse(req);
            // The level sits in the request's parameters, 6 bytes further in when word 14 is 1,
            // and the path starts 12 or 6 bytes after the same offset.
            int at = r.word(10);
            int level = r.readUShort(r.word(14) == 1 ? at + 6 : at);
            levels.add(level);
            String name = r.readString(at + (r.word(14) == 1 ? 12 : 6), req.length, null);
            // Checked before the level, so a path containing gone fails at whatever level it is
            // asked.
            if (name.contains("gone")) {
                return dosError(req, 1, 0x02);
            }
            return switch (level) {
                // Refusing 0x106 with a DOS error and 0x107 with INVALID_LEVEL moves list onto
                // 0x104 and stat onto 0x101 and 0x102.
                case 0x106 -> dosError(req, 1, 0x7C);
                case 0x107 -> reply(req, Smb1Status.INVALID_LEVEL, new byte[0], new byte[0]);
                // SID, SearchCount 2, EndOfSearch; then "." and "a.txt", names counted with their NUL.
                case 0x104 -> trans2(req, new Buf(10).writeShort(7).writeShort(2).writeShort(1).writeZero(4)
                        .toBytes(), concat(entry(".", 0x10, 0, 104), entry("a.txt", 0x20, 5, 0)));
                // 32 zero bytes, then 0x21, which stat reports as the attributes.
                case 0x101 -> trans2(req, new byte[2], new Buf(40).writeZero(32).writeInt(0x21).writeInt(0).toBytes());
                // Of the two longs, 8 and 5, the size stat reports is the second.
                case 0x102 -> trans2(req, new byte[2], new Buf(22).writeLong(8).writeLong(5).writeInt(1)
                        .writeShort(0).toBytes());
                default -> trans2(req, new byte[2], new byte[4]);
            };
        });

        List<SmbFileInfo> list = share.list("dir");
        assertEquals(1, list.size());
        assertEquals("dir\\a.txt", list.get(0).path());
        assertEquals(5, list.get(0).size());
        SmbFileInfo f = share.stat("dir\\a.txt");
        assertEquals(5, f.size());
        assertEquals(0x21, f.attributes());
        // List asks 0x106 then 0x104, stat of a.txt asks 0x107, 0x101 and 0x102, and stat of gone
        // asks 0x108.
        assertEquals(List.of(0x106, 0x104, 0x107, 0x101, 0x102, 0x108), levels);
        // DOS class 1, code 0x02 must surface as the NT status OBJECT_NAME_NOT_FOUND.
        SmbException e = assertThrows(SmbException.class, () -> share.stat("gone"));
        assertEquals(NtStatus.OBJECT_NAME_NOT_FOUND, e.status());
    }

    /**
     * Once signing starts, each request and its reply take consecutive sequence numbers: the n-th
     * signed request, counting from 0, is verified at 2 + 2n and its reply signed one higher; seen
     * gets that number, or -1.
     */
    @Test
    void signedExchangesUseTwoSequenceNumbersEach() throws Exception {
        List<Long> seen = new ArrayList<>();
        // Gap between a request's number and its reply's; 3 instead of 1 must make the client
        // reject the reply.
        long[] replySkew = {1};
        Smb1Connection c = connect(req -> {
            byte[] reply = req[4] == 0x75 ? treeConnected(req) : trans2(req, new byte[2], new byte[4]);
            if ((Smb1Reply.parse(req).flags2 & 0x4) != 0) {
                long seq = 2 + 2L * seen.size();
                seen.add(Smb1Signing.verify(req, req.length, KEY, seq) ? seq : -1);
                Smb1Signing.sign(reply, reply.length, KEY, seq + replySkew[0]);
            }
            return reply;
        });
        byte[] last = reply(new Smb1Builder(0x73, 0, 0xC801, 0, 0, 1, 3).finish(), 0, new byte[0], new byte[0]);
        // startSigning verifies the given reply at sequence number 1: unsigned it throws, signed
        // with 1 it is accepted.
        assertThrows(SmbProtocolException.class, () -> c.startSigning(KEY, Smb1Reply.parse(last)));
        Smb1Signing.sign(last, last.length, KEY, 1);
        c.startSigning(KEY, Smb1Reply.parse(last));

        Smb1Tree tree = Smb1Tree.connect(new Smb1Session(c), "data");
        tree.trans2(3, new byte[2]);
        assertEquals(List.of(2L, 4L), seen);
        replySkew[0] = 3;
        assertThrows(SmbProtocolException.class, () -> tree.trans2(3, new byte[2]));
    }

    /** A share on a scripted server whose transactions {@code trans2} answers. */
    private static Smb1DiskShare share(Function<byte[], byte[]> trans2) throws Exception {
        Smb1Connection c = connect(req -> req[4] == 0x75 ? treeConnected(req) : trans2.apply(req));
        return new Smb1DiskShare(Smb1Tree.connect(new Smb1Session(c), "data"), "data");
    }

    /** A connection to a scripted server that answers NEGOTIATE itself and the rest with {@code others}. */
    private static Smb1Connection connect(Function<byte[], byte[]> others) throws Exception {
        // DialectIndex, SecurityMode, MaxMpxCount, MaxNumberVcs, MaxBufferSize, MaxRawSize, SessionKey,
        // Capabilities (extended security, NT status, NT SMBs, Unicode), time, zone, ChallengeLength.
        byte[] negotiated = new Buf(34).writeShort(0).writeByte(3).writeShort(1).writeShort(1).writeInt(16644)
                .writeInt(0).writeInt(0).writeInt(0x80000054).writeZero(11).toBytes();
        // The negotiate answer has 34 bytes of words, so a word count of 17, and a 16-byte zero
        // byte block.
        return new Smb1Connection("fake", SmbConfig.defaults(), new Scripted(
                req -> req[4] == 0x72 ? reply(req, 0, negotiated, new byte[16]) : others.apply(req))).start();
    }

    /** A TREE_CONNECT_ANDX response: AndX, OptionalSupport. */
    private static byte[] treeConnected(byte[] req) {
        return reply(req, 0, new Buf(6).writeInt(0xFF).writeShort(0).toBytes(), new byte[0]);
    }

    /** A response to {@code req}: its header marked as a reply with {@code status}, then the blocks. */
    private static byte[] reply(byte[] req, int status, byte[] words, byte[] bytes) {
        // Keeps the request's 32-byte header, so command and identifiers match; the word count is
        // words.length / 2, so words must be of even length.
        Buf b = new Buf(64).writeBytes(req, 0, 32).writeByte(words.length / 2).writeBytes(words)
                .writeShort(bytes.length).writeBytes(bytes);
        b.writeByteAt(9, 0x80).writeIntAt(5, status);
        return b.toBytes();
    }

    /** An error response in the DOS form: no NT_STATUS flag, class at byte 5, code at byte 7. */
    private static byte[] dosError(byte[] req, int errorClass, int code) {
        byte[] r = reply(req, 0, new byte[0], new byte[0]);
        // Overwriting offset 10 with 0x8801 replaces the flags2 copied from the request, so the
        // class and code are read instead of an NT status.
        new Buf(r).writeByteAt(5, errorClass).writeShortAt(7, code).writeShortAt(10, 0x8801);
        return r;
    }

    /** A TRANSACTION2 response: parameters at 56, data after them on a 4-byte boundary. */
    private static byte[] trans2(byte[] req, byte[] params, byte[] data) {
        // Rounds up to a multiple of 4: 10 parameter bytes give (56 + 10 + 3) & ~3 = 68, and 2
        // give 60.
        int dataAt = (56 + params.length + 3) & ~3;
        Buf words = new Buf(20).writeShort(params.length).writeShort(data.length).writeShort(0)
                .writeShort(params.length).writeShort(56).writeShort(0).writeShort(data.length).writeShort(dataAt)
                .writeShort(0).writeShort(0);
        // 32 header bytes, the word count byte, 20 word bytes, 2 ByteCount bytes and this one pad
        // byte put the parameters at 56.
        Buf bytes = new Buf(64).writeZero(1).writeBytes(params).writeZero(dataAt - 56 - params.length).writeBytes(data);
        return reply(req, 0, words.toBytes(), bytes.toBytes());
    }

    /** A FileBothDirectoryInformation entry, its name length counting a NUL; {@code next} 0 ends the chain. */
    private static byte[] entry(String name, int attributes, long size, int next) {
        byte[] n = (name + "\0").getBytes(java.nio.charset.StandardCharsets.UTF_16LE);
        Buf b = new Buf(96).writeInt(next).writeZero(36).writeLong(size).writeLong(size).writeInt(attributes)
                .writeInt(n.length).writeZero(30).writeBytes(n);
        // The fixed part is 94 bytes and . with its NUL in UTF-16LE takes 4, so 98; a next of 104
        // pads it with 6 zero bytes, so the second entry starts at 104.
        return next == 0 ? b.toBytes() : java.util.Arrays.copyOf(b.toBytes(), next);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        return new Buf(a.length + b.length).writeBytes(a).writeBytes(b).toBytes();
    }

    /** A transport whose server answers each request at once. */
    private record Scripted(Function<byte[], byte[]> server, Listener[] listener) implements SmbTransport {
        Scripted(Function<byte[], byte[]> server) {
            this(server, new Listener[1]);
        }

        @Override
        public void connect(Listener l) {
            listener[0] = l;
        }

        @Override
        public void send(byte[] pdu) {
            listener[0].onPacket(server.apply(pdu));
        }

        @Override
        public void send(byte[] pdu, int offset, int length) {
            send(java.util.Arrays.copyOfRange(pdu, offset, offset + length));
        }

        @Override
        public boolean isConnected() {
            return true;
        }

        @Override
        public String host() {
            return "fake";
        }

        @Override
        public int port() {
            return 445;
        }

        @Override
        public void close() {
        }
    }
}
