package net.garnolia.client.smb1;

import java.nio.charset.StandardCharsets;

import net.garnolia.client.util.Buf;

/**
 * Builder for an outgoing SMB1 message.
 *
 * <p>The message is the 32-byte header followed by {@code WordCount},
 * {@code Words[WordCount]}, {@code ByteCount} and {@code Bytes[ByteCount]}.
 * The caller writes the parameter words, calls {@link #beginBytes()}, writes
 * the data block and calls {@link #finish()}, which fills in the counts.
 *
 * <p>The signature field is written as zero; {@link Smb1Signing} fills it in
 * on the finished message.
 */
public final class Smb1Builder
{
    private final Buf b = new Buf(256);

    /** Offset of the WordCount byte, filled in once the parameters are written. */
    private final int wordCountAt;
    /** Offset of the ByteCount short (-1 while {@code beginBytes} has not run). */
    private int byteCountAt = -1;

    /**
     * Start a message: writes the 32-byte header with a zero signature and a
     * placeholder WordCount byte.
     *
     * @param command the SMB1 command code
     * @param flags   SMB1 {@code Flags} field
     * @param flags2  SMB1 {@code Flags2} field
     * @param tid     TID
     * @param pid     32-bit PID (split across {@code PIDHigh}/{@code PIDLow})
     * @param uid     UID
     * @param mid     MID, echoed in the reply
     */
    public Smb1Builder(int command, int flags, int flags2, int tid, int pid, int uid, int mid)
    {
        // Written as one int, relying on Buf storing little endian so the wire bytes read FF 53 4D
        // 42; Smb1Reply checks the same constant the same way.
        b.writeInt(0x424D53FF);              // Protocol: 0xFF 'S' 'M' 'B'
        b.writeByte(command);
        b.writeInt(0);                       // Status: client requests bear a zero status
        b.writeByte(flags);
        b.writeShort(flags2);
        // The 32-bit PID is split: 0x00012345 goes out as PIDHigh 0x0001 here and PIDLow 0x2345
        // below.
        b.writeShort((pid >>> 16) & 0xFFFF); // PIDHigh
        b.writeZero(8);                      // Signature: zeroed, MACed in later
        b.writeShort(0);                     // Reserved
        b.writeShort(tid);                   // TID
        b.writeShort(pid & 0xFFFF);          // PIDLow
        b.writeShort(uid);                   // UID
        b.writeShort(mid);                   // MID
        // The header fields total 32 bytes, so the WordCount byte always sits at offset 32.
        wordCountAt = b.position();
        // Placeholder; beginBytes overwrites it with the real word count.
        b.writeByte(0);
    }

    /** The underlying buffer, for callers which marshal straight into the body. */
    public Buf buf()
    {
        return b;
    }

    /** Current write position (an absolute offset within the message). */
    public int position()
    {
        return b.position();
    }

    /**
     * Close the parameter block: patch WordCount, and emit the two ByteCount
     * bytes as zero. {@link #finish()} patches the actual count.
     *
     * @throws IllegalStateException if the parameter block is not a whole number of words
     */
    public Smb1Builder beginBytes()
    {
        // Bytes written since the WordCount byte; 14 parameter bytes give WordCount 7.
        int words = b.position() - wordCountAt - 1;
        if ((words & 1) != 0)
        {
            throw new IllegalStateException("parameter block is " + words + " bytes, not whole words");
        }
        b.writeByteAt(wordCountAt, words / 2);
        // Remembered so finish can patch ByteCount once the data block is complete.
        byteCountAt = b.position();
        b.writeShort(0);
        return this;
    }

    /** Pad with a zero byte so the next byte begins on a 2-byte boundary. */
    public Smb1Builder alignUnicode()
    {
        // Parity is measured from the start of the message, the same origin Smb1Reply.readString
        // aligns against.
        if ((b.position() & 1) != 0)
        {
            b.writeByte(0x00);
        }
        return this;
    }

    /** Pad with zero bytes so the next byte begins on a {@code boundary}-byte boundary. */
    public Smb1Builder align(int boundary)
    {
        b.align(boundary);
        return this;
    }

    /** Write a UTF-16LE NUL-terminated string, aligning as required; {@code null} is written as empty. */
    public Smb1Builder unicodeZ(String s)
    {
        alignUnicode();
        b.writeUnicodeZ(s == null ? "" : s);
        return this;
    }

    /** Write an 8-bit NUL-terminated string. */
    public Smb1Builder asciiZ(String s)
    {
        // Unlike unicodeZ, a null string is not replaced, and String.getBytes turns characters
        // outside US-ASCII into '?'.
        b.writeBytes(s.getBytes(StandardCharsets.US_ASCII));
        b.writeByte(0);
        return this;
    }

    /** Write raw bytes to the data block; {@code null} writes nothing. */
    public Smb1Builder bytes(byte[] data)
    {
        if (data != null)
        {
            b.writeBytes(data);
        }
        return this;
    }

    /** Write {@code len} bytes from {@code data}, starting at {@code off}, to the data block. */
    public Smb1Builder bytes(byte[] data, int off, int len)
    {
        b.writeBytes(data, off, len);
        return this;
    }

    /** Patch a 16-bit field at an absolute offset (e.g. an {@code AndXOffset} once the following block is placed). */
    public Smb1Builder patchShort(int at, int value)
    {
        // The offset counts from the message start, as returned by position().
        b.writeShortAt(at, value);
        return this;
    }

    /** Patch a 32-bit field at an absolute offset. */
    public Smb1Builder patchInt(int at, int value)
    {
        b.writeIntAt(at, value);
        return this;
    }

    /**
     * Finalise the ByteCount and return the message bytes. Closes the parameter
     * block first if {@link #beginBytes()} has not been called.
     *
     * @return the completed PDU
     * @throws IllegalStateException if the data block exceeds the 16-bit ByteCount
     */
    public byte[] finish()
    {
        // A message with no data block still gets WordCount patched and a ByteCount of zero.
        if (byteCountAt < 0)
        {
            beginBytes();
        }
        // Bytes after the ByteCount field; with ByteCount at 47 and position 59, n is 10.
        int n = b.position() - byteCountAt - 2;
        if (n > 0xFFFF)
        {
            throw new IllegalStateException("data block of " + n + " bytes exceeds the 16-bit ByteCount");
        }
        b.writeShortAt(byteCountAt, n);
        return b.toBytes();
    }
}
