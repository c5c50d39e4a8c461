package net.garnolia.client.smb1;

import java.nio.charset.StandardCharsets;

import net.garnolia.client.smb2.NtStatus;
import net.garnolia.client.util.Buf;

/**
 * View over a received SMB1 message.
 *
 * <p>Reads are <b>bounds-checked against the message length</b>: a server-supplied
 * {@code WordCount} that would run past the frame, or a read beyond it, raises
 * {@link Smb1Exception} instead of overrunning the buffer; a {@code ByteCount}
 * larger than what follows is clamped. Every multi-byte read is little endian.
 *
 * <p>The header is 32 bytes: magic, command, status, flags, flags2, PIDHigh,
 * signature, reserved, TID, PIDLow, UID, MID.
 */
public final class Smb1Reply
{
    public final byte[] raw;

    // ---- common header ----
    public final int command;
    /** 32-bit {@code NT_STATUS}, after DOS-to-NT mapping where applicable */
    public final int status;
    public final int flags;
    public final int flags2;
    public final int tid;
    public final int pid;
    public final int uid;
    public final int mid;

    // ---- body ----
    public final int wordCount;
    public final int wordsOffset;
    public final int byteCount;
    public final int bytesOffset;

    private Smb1Reply(byte[] raw)
    {
        this.raw = raw;
        // 33 bytes: the 32-byte header plus the WordCount byte, the least a reply can hold.
        if (raw.length < 33)
        {
            throw new Smb1Exception("a " + raw.length + "-byte frame is too short for an SMB1 header");
        }
        Buf b = new Buf(raw);
        // Compared as a little-endian int, so the expected bytes are FF 53 4D 42.
        if (b.readIntAt(0) != 0x424D53FF)
        {
            throw new Smb1Exception(String.format("not an SMB1 message: %02X %02X %02X %02X",
                raw[0] & 0xFF, raw[1] & 0xFF, raw[2] & 0xFF, raw[3] & 0xFF));
        }

        command = b.readUByteAt(4);
        flags = b.readUByteAt(9);
        flags2 = b.readUShortAt(10);
        // Flags2 0x4000: the status is a 32-bit NT_STATUS, otherwise a DOS class/code pair
        if ((flags2 & 0x4000) != 0)
        {
            status = b.readIntAt(5);
        }
        else
        {
            // DOS form: ErrorClass at 5, a reserved byte at 6, ErrorCode at 7.
            status = Smb1Status.fromDos(b.readUByteAt(5), b.readUShortAt(7));
        }
        // PIDHigh at 12, signature at 14..21, reserved at 22.
        int pidHigh = b.readUShortAt(12);
        tid = b.readUShortAt(24);
        // Example: PIDHigh 0x0001 and PIDLow 0x2345 give 0x00012345; a PIDHigh of 0x8000 or more
        // makes the int negative.
        pid = (pidHigh << 16) | b.readUShortAt(26);
        uid = b.readUShortAt(28);
        mid = b.readUShortAt(30);

        wordCount = b.readUByteAt(32);
        wordsOffset = 33;
        // Example: WordCount 2 puts ByteCount at 37 and the data block at 39.
        int bcOff = wordsOffset + 2 * wordCount;

        // A reply which ends right after its parameter words has no data block.
        if (bcOff + 2 > raw.length)
        {
            // Words that stop at or short of the frame end are accepted; only words running past
            // it are rejected. A single stray byte after them is ignored.
            if (bcOff > raw.length)
            {
                throw new Smb1Exception("WordCount " + wordCount + " runs past the " + raw.length
                    + "-byte message");
            }
            byteCount = 0;
            // bytes() then yields an empty array.
            bytesOffset = raw.length;
        }
        else
        {
            int bc = b.readUShortAt(bcOff);
            bytesOffset = bcOff + 2;
            // Clamp rather than trust the server's own count of what follows.
            byteCount = Math.min(bc, raw.length - bytesOffset);
        }
    }

    /** Parse a complete reply frame (NetBIOS header already stripped). */
    public static Smb1Reply parse(byte[] pdu)
    {
        return new Smb1Reply(pdu);
    }

    public boolean isReply()
    {
        // Flags bit 0x80 marks a server reply.
        return (flags & 0x80) != 0;
    }

    public boolean isSigned()
    {
        // Flags2 bit 0x0004 marks a signed message.
        return (flags2 & 0x0004) != 0;
    }

    public boolean isUnicode()
    {
        // Flags2 bit 0x8000 selects UTF-16LE strings; readString depends on it.
        return (flags2 & 0x8000) != 0;
    }

    public boolean succeeded()
    {
        // Only zero counts; warning codes such as STATUS_BUFFER_OVERFLOW or STATUS_NO_MORE_FILES,
        // which fromDos can return, are not success.
        return status == 0;
    }

    // -------------------------------------------------------------------------
    // Parameter words
    // -------------------------------------------------------------------------

    /** 16-bit parameter word {@code i}. */
    public int word(int i)
    {
        checkWords(i, 1);
        // Word i starts 2*i bytes into the parameter block; checkWords bounds it by WordCount,
        // check by the frame.
        return readUShort(wordsOffset + 2 * i);
    }

    /** 32-bit parameter (two consecutive words). */
    public long dword(int i)
    {
        checkWords(i, 2);
        return readUInt(wordsOffset + 2 * i);
    }

    /** 64-bit parameter (four consecutive words). */
    public long qword(int i)
    {
        checkWords(i, 4);
        return readLong(wordsOffset + 2 * i);
    }

    /**
     * Byte {@code byteOffset} of the parameter block — for fields that are not
     * word aligned within it.
     */
    public int wordByte(int byteOffset)
    {
        if (byteOffset < 0 || byteOffset >= 2 * wordCount)
        {
            throw new Smb1Exception("parameter byte " + byteOffset + " is beyond WordCount "
                + wordCount);
        }
        return raw[wordsOffset + byteOffset] & 0xFF;
    }

    private void checkWords(int i, int n)
    {
        if (i < 0 || i + n > wordCount)
        {
            throw new Smb1Exception("command 0x" + Integer.toHexString(command)
                + ": word " + i + "+" + n + " is beyond WordCount " + wordCount);
        }
    }

    // -------------------------------------------------------------------------
    // Bounds-checked accessors over the whole frame (parameter blocks get them
    // through the word readers; data blocks use these directly).
    // -------------------------------------------------------------------------

    public int readUByte(int at)
    {
        check(at, 1);
        return raw[at] & 0xFF;
    }

    public int readUShort(int at)
    {
        check(at, 2);
        return (raw[at] & 0xFF) | ((raw[at + 1] & 0xFF) << 8);
    }

    public long readUInt(int at)
    {
        check(at, 4);
        return (raw[at] & 0xFFL)
            | ((raw[at + 1] & 0xFFL) << 8)
            | ((raw[at + 2] & 0xFFL) << 16)
            | ((raw[at + 3] & 0xFFL) << 24);
    }

    public long readLong(int at)
    {
        check(at, 8);
        // Two unsigned halves; low 0xFFFFFFFF and high 1 give 0x1FFFFFFFF.
        return readUInt(at) | (readUInt(at + 4) << 32);
    }

    /** Copy {@code len} bytes starting at {@code at}. */
    public byte[] slice(int at, int len)
    {
        check(at, len);
        byte[] out = new byte[len];
        System.arraycopy(raw, at, out, 0, len);
        return out;
    }

    /** The whole data block ({@code ByteCount} bytes). */
    public byte[] bytes()
    {
        return slice(bytesOffset, byteCount);
    }

    /**
     * Read a NUL-terminated string at {@code at}, decoding UTF-16LE when the
     * message is flagged unicode and ISO-8859-1 otherwise. The string ends at
     * its terminator or at {@code limit}, whichever comes first.
     *
     * @param next if non-null, element 0 receives the offset just past the terminator
     */
    public String readString(int at, int limit, int[] next)
    {
        // The limit never reaches past the frame, so a missing terminator ends the string at the
        // limit.
        int end = Math.min(limit, raw.length);
        if (isUnicode())
        {
            // UTF-16 strings are aligned to a 2-byte boundary from the start of the message.
            if ((at & 1) != 0)
            {
                // Measured from the message start, matching Smb1Builder.alignUnicode.
                at++;
            }
            check(at, 0);
            int p = at;
            // Steps by 2-byte code units; an odd last byte before end is not decoded.
            while (p + 1 < end && (raw[p] != 0 || raw[p + 1] != 0))
            {
                p += 2;
            }
            String s = new String(raw, at, Math.max(0, Math.min(p, end) - at), StandardCharsets.UTF_16LE);
            if (next != null)
            {
                // Just past the two NUL bytes, or end if no terminator was found.
                next[0] = Math.min(end, p + 2);
            }
            return s;
        }
        else
        {
            check(at, 0);
            int p = at;
            while (p < end && raw[p] != 0)
            {
                p++;
            }
            // ISO-8859-1 maps each byte to one char, so any byte sequence decodes.
            String s = new String(raw, at, Math.max(0, p - at), StandardCharsets.ISO_8859_1);
            if (next != null)
            {
                next[0] = Math.min(end, p + 1);
            }
            return s;
        }
    }

    private void check(int at, int len)
    {
        // The long sum keeps at + len from wrapping to a negative value and passing.
        if (at < 0 || len < 0 || (long) at + len > raw.length)
        {
            throw new Smb1Exception("command 0x" + Integer.toHexString(command) + ": "
                + len + " bytes at offset " + at + " run past the " + raw.length + "-byte message");
        }
    }

    @Override
    public String toString()
    {
        return String.format("SMB1[cmd=0x%02X status=%s mid=%d tid=%d uid=%d words=%d bytes=%d]",
            command, NtStatus.name(status), mid, tid, uid, wordCount, byteCount);
    }
}
