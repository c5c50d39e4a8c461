package net.velledex.xdr;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A big-endian XDR buffer (RFC 4506) with a position and a limit.
 *
 * <p>A writer ({@link #Xdr(int)}) grows as data is put; its limit is the number
 * of bytes written so far. A reader ({@link #Xdr(byte[])}) views an array
 * without copying it; every get fails with {@link XdrException} rather than
 * reading past the limit.
 */
public final class Xdr {
    private byte[] buf;
    private final int start;
    private int position;
    private int limit;

    /** A writer with room for {@code capacity} bytes before it first grows. */
    public Xdr(int capacity) {
        this.buf = new byte[capacity];
        this.start = 0;
    }

    /** A reader over the whole of {@code data}, sharing the array. */
    public Xdr(byte[] data) {
        this(data, 0, data.length);
    }

    private Xdr(byte[] data, int from, int to) {
        this.buf = data;
        this.start = from;
        this.position = from;
        this.limit = to;
    }

    /** Size in bytes of an opaque&lt;&gt; of {@code len} bytes: length word plus padded data. */
    public static int sizeOfOpaque(int len) {
        return 4 + pad(len);
    }

    private static int pad(int len) {
        return (len + 3) & ~3;
    }

    public int position() {
        return position - start;
    }

    public int limit() {
        return limit - start;
    }

    public int remaining() {
        return limit - position;
    }

    /** The backing array; it may be longer than {@link #limit()}. */
    public byte[] array() {
        return buf;
    }

    /** A copy of the bytes from 0 to the limit. */
    public byte[] toByteArray() {
        return Arrays.copyOfRange(buf, start, limit);
    }

    public byte[] toByteArray(int off, int len) {
        return Arrays.copyOfRange(buf, start + off, start + off + len);
    }

    /** A new reader over the bytes from the position to the limit, sharing the array. */
    public Xdr sliceRemaining() {
        return new Xdr(buf, position, limit);
    }

    // -- Writing ----------------------------------------------------------------------------

    private void ensure(int n) {
        int need = position + n;
        if (need > buf.length) {
            buf = Arrays.copyOf(buf, Math.max(need, Math.max(64, buf.length * 2)));
        }
    }

    private void advance(int n) {
        position += n;
        if (position > limit) {
            limit = position;
        }
    }

    public void putInt(int v) {
        ensure(4);
        buf[position] = (byte) (v >>> 24);
        buf[position + 1] = (byte) (v >>> 16);
        buf[position + 2] = (byte) (v >>> 8);
        buf[position + 3] = (byte) v;
        advance(4);
    }

    /** An unsigned int (uint32): the low 32 bits of {@code v}. */
    public void putUnsigned(long v) {
        putInt((int) v);
    }

    /** A hyper or unsigned hyper. */
    public void putLong(long v) {
        putInt((int) (v >>> 32));
        putInt((int) v);
    }

    public void putBool(boolean v) {
        putInt(v ? 1 : 0);
    }

    /** A variable-length opaque&lt;&gt;: length, data, zero padding. */
    public void putBytes(byte[] b) {
        putInt(b.length);
        putFixed(b);
    }

    /** A fixed-length opaque[n]: data and zero padding, no length. */
    public void putFixed(byte[] b) {
        putRaw(b, 0, b.length);
        int padding = pad(b.length) - b.length;
        ensure(padding);
        Arrays.fill(buf, position, position + padding, (byte) 0);
        advance(padding);
    }

    /** A string as UTF-8 opaque&lt;&gt;. */
    public void putString(String s) {
        putBytes(s.getBytes(StandardCharsets.UTF_8));
    }

    /** Bytes as they are: no length and no padding. */
    public void putRaw(byte[] b, int off, int len) {
        ensure(len);
        System.arraycopy(b, off, buf, position, len);
        advance(len);
    }

    // -- Reading ----------------------------------------------------------------------------

    private void need(int n) throws XdrException {
        if (n < 0 || n > remaining()) {
            throw new XdrException("XDR data ends after " + remaining() + " bytes; " + n + " needed");
        }
    }

    public int getInt() throws XdrException {
        need(4);
        int p = position;
        position += 4;
        return (buf[p] & 0xff) << 24 | (buf[p + 1] & 0xff) << 16 | (buf[p + 2] & 0xff) << 8 | buf[p + 3] & 0xff;
    }

    public long getUnsigned() throws XdrException {
        return getInt() & 0xffff_ffffL;
    }

    public long getLong() throws XdrException {
        long high = getInt();
        return high << 32 | getUnsigned();
    }

    public boolean getBool() throws XdrException {
        int v = getInt();
        if (v != 0 && v != 1) {
            throw new XdrException("bad XDR boolean " + v);
        }
        return v == 1;
    }

    /** An opaque&lt;&gt; of any length the data holds. */
    public byte[] getBytes() throws XdrException {
        return getBytes(Integer.MAX_VALUE);
    }

    /** An opaque&lt;max&gt;. */
    public byte[] getBytes(int max) throws XdrException {
        int len = getInt();
        if (len < 0 || len > max) {
            throw new XdrException("opaque length " + (len & 0xffff_ffffL) + " exceeds " + max);
        }
        return getFixed(len);
    }

    /** A fixed-length opaque[n]: {@code n} bytes and their padding. */
    public byte[] getFixed(int n) throws XdrException {
        need(pad(n));
        byte[] b = getRaw(n);
        position += pad(n) - n;
        return b;
    }

    /** A UTF-8 string&lt;&gt;. */
    public String getString() throws XdrException {
        return new String(getBytes(), StandardCharsets.UTF_8);
    }

    /** {@code n} bytes as they are, with no padding skipped. */
    public byte[] getRaw(int n) throws XdrException {
        need(n);
        byte[] b = Arrays.copyOfRange(buf, position, position + n);
        position += n;
        return b;
    }

    /**
     * Reads an array count and checks that the data left could hold that many
     * elements of at least {@code minBytesPerElement} bytes each, so a forged count
     * allocates nothing.
     */
    public int countOf(int minBytesPerElement) throws XdrException {
        int count = getInt();
        if (count < 0 || (long) count * minBytesPerElement > remaining()) {
            throw new XdrException("array count " + (count & 0xffff_ffffL) + " exceeds the data left ("
                    + remaining() + " bytes)");
        }
        return count;
    }
}
