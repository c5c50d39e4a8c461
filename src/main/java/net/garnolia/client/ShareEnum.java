package net.garnolia.client;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Share enumeration over the server service pipe ({@code \PIPE\srvsvc}): a DCE/RPC bind to
 * SRVSVC 3.0 (MS-RPCE) followed by NetrShareEnum, opnum 15, at level 1 (MS-SRVS 3.1.4.8).
 *
 * <p>Every PDU is one fragment on the way out; replies may come in several fragments, each
 * possibly split over several pipe reads. The stub data is NDR 2.0, little endian. The bind
 * happens on the first enumeration, so {@link #maxReceiveFragment} set before it still applies.
 */
public final class ShareEnum implements Closeable {

    /** A message-mode named pipe carrying DCE/RPC PDUs. */
    public interface Pipe extends Closeable {
        /** Writes one request and returns the server's reply, or as much of it as one read holds. */
        byte[] transact(byte[] request) throws IOException;

        /** Reads the next part of a reply that {@link #transact} or an earlier read left unfinished. */
        byte[] read() throws IOException;
    }

    /**
     * One NetrShareEnum reply.
     *
     * @param shares       the entries it carried, in server order
     * @param resumeHandle the handle the next call passes back to continue after them
     * @param more         whether the server has entries left (ERROR_MORE_DATA)
     */
    public record Page(List<SmbShareInfo> shares, long resumeHandle, boolean more) {
    }

    /** PreferedMaximumLength asking the server for every entry in one reply. */
    public static final long MAX_PREFERRED_LENGTH = 0xFFFFFFFFL;

    private static final int REQUEST = 0;
    private static final int RESPONSE = 2;
    private static final int FAULT = 3;
    private static final int BIND = 11;
    private static final int BIND_ACK = 12;
    private static final int FIRST_FRAG = 0x01;
    private static final int LAST_FRAG = 0x02;
    private static final int HEADER = 16;
    /** Header plus alloc_hint, context id and opnum (or cancel count) of requests and responses. */
    private static final int CALL_HEADER = 24;
    /** The fragment size every DCE/RPC peer must accept (C706 12.6.3.3). */
    private static final int MIN_FRAGMENT = 1432;
    private static final int DEFAULT_FRAGMENT = 4280;
    private static final String SRVSVC = "4b324fc8-1670-01d3-1278-5a47bf6ee188";
    private static final String NDR = "8a885d04-1ceb-11c9-9fe8-08002b104860";
    private static final int NETR_SHARE_ENUM = 15;
    private static final int ERROR_MORE_DATA = 234;
    /** The low byte of shi1_type holds the base type; the high bits flag special, temporary, cluster. */
    private static final int STYPE_MASK = 0xFF;

    private final Pipe pipe;
    private final String serverName;
    private int maxReceiveFragment = DEFAULT_FRAGMENT;
    private int callId;
    private boolean bound;

    /**
     * @param pipe       the open srvsvc pipe; {@link #close()} closes it
     * @param serverName the server's host name, sent as {@code \\serverName}
     */
    public ShareEnum(Pipe pipe, String serverName) {
        this.pipe = pipe;
        this.serverName = serverName;
    }

    /**
     * Sets the largest reply fragment the bind offers to receive (default 4280). Takes effect
     * only before the first enumeration.
     *
     * @throws IllegalArgumentException outside 1432..65535
     */
    public void maxReceiveFragment(int length) {
        if (length < MIN_FRAGMENT || length > 0xFFFF) {
            throw new IllegalArgumentException("receive fragment length " + length
                    + " is outside " + MIN_FRAGMENT + ".." + 0xFFFF);
        }
        maxReceiveFragment = length;
    }

    /** Every share, following the resume handle until the server has no more. */
    public List<SmbShareInfo> all() throws IOException {
        List<SmbShareInfo> shares = new ArrayList<>();
        long resumeHandle = 0;
        Page page;
        do {
            page = page(MAX_PREFERRED_LENGTH, resumeHandle);
            shares.addAll(page.shares());
            resumeHandle = page.resumeHandle();
        } while (page.more());
        return shares;
    }

    /**
     * One NetrShareEnum call.
     *
     * @param preferredMaximumLength how many bytes of entries the server should aim for, as an
     *                               unsigned 32-bit value; {@link #MAX_PREFERRED_LENGTH} asks for all
     * @param resumeHandle           0 to start, then the previous page's handle
     */
    public Page page(long preferredMaximumLength, long resumeHandle) throws IOException {
        if (!bound) {
            bind();
            bound = true;
        }
        return decode(exchange(shareEnumRequest(preferredMaximumLength, resumeHandle), RESPONSE));
    }

    /** Closes the pipe. */
    @Override
    public void close() throws IOException {
        pipe.close();
    }

    private void bind() throws IOException {
        ByteBuffer b = pdu(BIND, 72);
        b.putShort((short) DEFAULT_FRAGMENT).putShort((short) maxReceiveFragment).putInt(0);
        // One presentation context (id 0): SRVSVC 3.0 over NDR 2.0.
        b.put((byte) 1).put((byte) 0).putShort((short) 0);
        b.putShort((short) 0).put((byte) 1).put((byte) 0);
        uuid(b, SRVSVC).putShort((short) 3).putShort((short) 0);
        uuid(b, NDR).putInt(2);
        ByteBuffer ack = ByteBuffer.wrap(exchange(b.array(), BIND_ACK)).order(ByteOrder.LITTLE_ENDIAN);
        try {
            // max_xmit_frag, max_recv_frag, assoc_group_id, then the secondary address, padded
            // to 4 counted from the PDU start, then the result list.
            int results = HEADER + 10 + (ack.getShort(8) & 0xFFFF);
            results = ((results + 3) & ~3) - HEADER;
            int result = ack.getShort(results + 4);
            if (ack.get(results) < 1 || result != 0) {
                throw new SmbException("the server refused the srvsvc bind: result " + result
                        + ", reason " + ack.getShort(results + 6));
            }
        } catch (IndexOutOfBoundsException e) {
            throw new SmbProtocolException("truncated DCE/RPC bind_ack");
        }
    }

    private byte[] shareEnumRequest(long preferredMaximumLength, long resumeHandle) {
        String name = "\\\\" + serverName;
        int chars = name.length() + 1;
        int nameBytes = (2 * chars + 3) & ~3;
        ByteBuffer b = pdu(REQUEST, CALL_HEADER + 48 + nameBytes);
        b.putInt(48 + nameBytes).putShort((short) 0).putShort((short) NETR_SHARE_ENUM);
        // ServerName: a unique pointer to a conformant varying string with its terminator.
        b.putInt(0x20000).putInt(chars).putInt(0).putInt(chars);
        for (int i = 0; i < name.length(); i++) {
            b.putChar(name.charAt(i));
        }
        b.position(CALL_HEADER + 16 + nameBytes);
        // InfoStruct: Level 1, the union's switch 1, a pointer to an empty SHARE_INFO_1_CONTAINER.
        b.putInt(1).putInt(1).putInt(0x20004).putInt(0).putInt(0);
        b.putInt((int) preferredMaximumLength);
        // ResumeHandle: a unique pointer to the DWORD.
        b.putInt(0x20008).putInt((int) resumeHandle);
        return b.array();
    }

    private ByteBuffer pdu(int type, int length) {
        ByteBuffer b = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
        // Version 5.0, one fragment, data representation: little endian, ASCII, IEEE floats.
        b.put((byte) 5).put((byte) 0).put((byte) type).put((byte) (FIRST_FRAG | LAST_FRAG));
        return b.putInt(0x10).putShort((short) length).putShort((short) 0).putInt(++callId);
    }

    private static ByteBuffer uuid(ByteBuffer b, String text) {
        UUID u = UUID.fromString(text);
        long high = u.getMostSignificantBits();
        b.putInt((int) (high >>> 32)).putShort((short) (high >>> 16)).putShort((short) high);
        return b.order(ByteOrder.BIG_ENDIAN).putLong(u.getLeastSignificantBits()).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Sends one PDU and gathers the reply: the body after the header (after the 24-byte call
     * header for a response), joined over all fragments up to the one flagged last.
     */
    private byte[] exchange(byte[] request, int replyType) throws IOException {
        byte[] data = pipe.transact(request);
        int pos = 0;
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        while (true) {
            while (data.length - pos < HEADER) {
                data = more(data, pos);
                pos = 0;
            }
            int type = data[pos + 2];
            int flags = data[pos + 3];
            int length = (data[pos + 8] & 0xFF) | (data[pos + 9] & 0xFF) << 8;
            // A fault carries its status right after the call header.
            int skip = type == RESPONSE ? CALL_HEADER : type == FAULT ? CALL_HEADER + 4 : HEADER;
            if (length < skip) {
                throw new SmbProtocolException("DCE/RPC fragment of " + length + " bytes");
            }
            while (data.length - pos < length) {
                data = more(data, pos);
                pos = 0;
            }
            if (type == FAULT) {
                int status = ByteBuffer.wrap(data, pos + CALL_HEADER, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
                throw new SmbException(String.format("srvsvc call failed: DCE/RPC fault 0x%08X", status));
            }
            if (type != replyType) {
                throw new SmbProtocolException("DCE/RPC PDU type " + type + " where " + replyType + " was due");
            }
            body.write(data, pos + skip, length - skip);
            pos += length;
            if ((flags & LAST_FRAG) != 0) {
                return body.toByteArray();
            }
        }
    }

    /** The unread rest of {@code data} from {@code pos}, followed by one more read from the pipe. */
    private byte[] more(byte[] data, int pos) throws IOException {
        byte[] next = pipe.read();
        if (next.length == 0) {
            throw new SmbProtocolException("the srvsvc pipe ended inside a DCE/RPC fragment");
        }
        byte[] joined = new byte[data.length - pos + next.length];
        System.arraycopy(data, pos, joined, 0, data.length - pos);
        System.arraycopy(next, 0, joined, data.length - pos, next.length);
        return joined;
    }

    /** Decodes the NetrShareEnum stub: InfoStruct, TotalEntries, ResumeHandle, return value. */
    private static Page decode(byte[] stub) throws IOException {
        ByteBuffer b = ByteBuffer.wrap(stub).order(ByteOrder.LITTLE_ENDIAN);
        try {
            // Level and the union's switch; then the container pointer.
            b.getInt();
            b.getInt();
            List<SmbShareInfo> shares = new ArrayList<>();
            if (b.getInt() != 0) {
                int count = b.getInt();
                if (b.getInt() != 0) {
                    // The array's conformance, then each SHARE_INFO_1's netname pointer, type and
                    // remark pointer; the strings follow in that order once all entries are out.
                    b.getInt();
                    List<int[]> fixed = new ArrayList<>();
                    for (int i = 0; i < count; i++) {
                        fixed.add(new int[] {b.getInt(), b.getInt(), b.getInt()});
                    }
                    for (int[] f : fixed) {
                        String name = f[0] == 0 ? null : string(b, stub);
                        String remark = f[2] == 0 ? null : string(b, stub);
                        shares.add(new SmbShareInfo(name, f[1] & STYPE_MASK, remark));
                    }
                }
            }
            b.getInt(); // TotalEntries
            long resumeHandle = b.getInt() == 0 ? 0 : b.getInt() & 0xFFFFFFFFL;
            int status = b.getInt();
            if (status != 0 && status != ERROR_MORE_DATA) {
                throw new SmbException("NetrShareEnum failed with error " + status);
            }
            return new Page(shares, resumeHandle, status == ERROR_MORE_DATA);
        } catch (BufferUnderflowException | IndexOutOfBoundsException | IllegalArgumentException e) {
            throw new SmbProtocolException("malformed NetrShareEnum reply");
        }
    }

    /** A conformant varying UTF-16 string without its terminator; leaves the buffer 4-aligned. */
    private static String string(ByteBuffer b, byte[] stub) {
        b.getInt(); // maximum count
        b.getInt(); // offset
        int chars = b.getInt();
        String s = new String(stub, b.position(), 2 * chars, StandardCharsets.UTF_16LE);
        b.position((b.position() + 2 * chars + 3) & ~3);
        return s.endsWith("\0") ? s.substring(0, s.length() - 1) : s;
    }
}
