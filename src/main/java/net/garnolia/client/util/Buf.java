package net.garnolia.client.util;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import net.garnolia.client.smb2.Smb2DecodeException;

/**
 * A little-endian byte buffer: sequential writes that grow it, patches and reads at absolute
 * offsets. A read past the end of the data means the message is short and throws
 * {@link Smb2DecodeException}.
 */
public final class Buf {

    private byte[] data;
    /** The number of bytes that hold data: the wrapped length, or the furthest byte written. */
    private int size;
    private int position;

    /** An empty buffer that grows as it is written. */
    public Buf(int initialCapacity) {
        this.data = new byte[Math.max(initialCapacity, 16)];
    }

    /** Wraps {@code bytes} without copying: patches write through to the caller's array. */
    public Buf(byte[] bytes) {
        this.data = bytes;
        this.size = bytes.length;
    }

    /** The next sequential write offset. */
    public int position() {
        return position;
    }

    /** A copy of the bytes written so far, {@code [0, position)}. */
    public byte[] toBytes() {
        return Arrays.copyOf(data, position);
    }

    // -- sequential writers -------------------------------------------------------------------

    public Buf writeByte(int v) {
        writeByteAt(position, v);
        position += 1;
        return this;
    }

    public Buf writeShort(int v) {
        writeShortAt(position, v);
        position += 2;
        return this;
    }

    public Buf writeInt(int v) {
        writeIntAt(position, v);
        position += 4;
        return this;
    }

    public Buf writeLong(long v) {
        writeIntAt(position, (int) v);
        writeIntAt(position + 4, (int) (v >>> 32));
        position += 8;
        return this;
    }

    /** Writes {@code n} zero bytes. */
    public Buf writeZero(int n) {
        reserve(position + n);
        Arrays.fill(data, position, position + n, (byte) 0);
        position += n;
        return this;
    }

    public Buf writeBytes(byte[] b) {
        return writeBytes(b, 0, b.length);
    }

    public Buf writeBytes(byte[] b, int off, int len) {
        reserve(position + len);
        System.arraycopy(b, off, data, position, len);
        position += len;
        return this;
    }

    /** Writes {@code s} as UTF-16LE followed by a two-byte NUL. */
    public Buf writeUnicodeZ(String s) {
        return writeBytes(s.getBytes(StandardCharsets.UTF_16LE)).writeShort(0);
    }

    /** Pads with zeros until the position is a multiple of {@code boundary}, counted from the start. */
    public Buf align(int boundary) {
        int rem = position % boundary;
        return rem == 0 ? this : writeZero(boundary - rem);
    }

    // -- patchers -----------------------------------------------------------------------------

    public Buf writeByteAt(int at, int v) {
        reserve(at + 1);
        data[at] = (byte) v;
        return this;
    }

    public Buf writeShortAt(int at, int v) {
        reserve(at + 2);
        data[at] = (byte) v;
        data[at + 1] = (byte) (v >>> 8);
        return this;
    }

    public Buf writeIntAt(int at, int v) {
        reserve(at + 4);
        data[at] = (byte) v;
        data[at + 1] = (byte) (v >>> 8);
        data[at + 2] = (byte) (v >>> 16);
        data[at + 3] = (byte) (v >>> 24);
        return this;
    }

    // -- readers ------------------------------------------------------------------------------

    public int readUByteAt(int at) {
        check(at, 1);
        return data[at] & 0xFF;
    }

    public int readUShortAt(int at) {
        check(at, 2);
        return (data[at] & 0xFF) | (data[at + 1] & 0xFF) << 8;
    }

    public int readIntAt(int at) {
        check(at, 4);
        return (data[at] & 0xFF) | (data[at + 1] & 0xFF) << 8
                | (data[at + 2] & 0xFF) << 16 | (data[at + 3] & 0xFF) << 24;
    }

    /** The 32-bit value at {@code at}, unsigned. */
    public long readUIntAt(int at) {
        return readIntAt(at) & 0xFFFFFFFFL;
    }

    public long readLongAt(int at) {
        return readUIntAt(at) | (long) readIntAt(at + 4) << 32;
    }

    private void check(int at, int n) {
        if (at < 0 || at > size - n) {
            throw new Smb2DecodeException(
                    "a " + n + "-byte field at offset " + at + " lies beyond the " + size + "-byte message");
        }
    }

    /** Makes {@code end} bytes writable, growing the array, and counts them as data. */
    private void reserve(int end) {
        if (end > data.length) {
            data = Arrays.copyOf(data, Math.max(end, data.length * 2));
        }
        size = Math.max(size, end);
    }
}
