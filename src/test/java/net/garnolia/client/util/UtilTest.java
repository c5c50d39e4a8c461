/*
 * Unit checks, run in-process, of UNC parsing into server, share and path, of Buf's little-endian
 * writes and reads, growth and bounds, and of how Hex.guid prints a GUID.
 */
package net.garnolia.client.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import net.garnolia.client.smb2.Smb2DecodeException;

class UtilTest {

    @Test
    void uncPathsSplitIntoServerShareAndPath() {
        assertArrayEquals(new String[] {"fs", "data", "dir\\sub\\f.txt"}, SmbPaths.parseUnc("\\\\fs\\data\\dir\\sub\\f.txt"));
        // Forward slashes are taken as separators, doubled separators inside the path collapse,
        // and a trailing separator is dropped.
        assertArrayEquals(new String[] {"fs", "data", "dir\\f.txt"}, SmbPaths.parseUnc("//fs/data//dir\\f.txt/"));
        // With nothing after the share, the path is the empty string.
        assertArrayEquals(new String[] {"fs", "data", ""}, SmbPaths.parseUnc("\\\\fs\\data\\"));
    }

    @Test
    void uncPathsWithoutServerOrShareAreRefused() {
        // Each case lacks a server or a share; "//fs//data" shows that an empty segment between
        // server and share is refused, unlike one inside the path.
        for (String bad : new String[] {"fs\\data", "\\\\", "\\\\\\data", "\\\\fs", "\\\\fs\\", "//fs//data"}) {
            assertThrows(IllegalArgumentException.class, () -> SmbPaths.parseUnc(bad), bad);
        }
    }

    @Test
    void bufIsLittleEndianGrowsAndRefusesShortReads() {
        // The buffer starts at 2 bytes and grows: 4 for the int, 8 for the long, and 2 each for
        // "A" and its zero terminator in UTF-16 make 16, already a multiple of 8.
        Buf b = new Buf(2).writeInt(0x424D53FF).writeLong(-2).writeUnicodeZ("A").align(8);
        assertEquals(16, b.position());
        // Little-endian order puts the low byte, 0xFF, first.
        assertArrayEquals(new byte[] {(byte) 0xFF, 'S', 'M', 'B'}, Arrays.copyOf(b.toBytes(), 4));
        byte[] wrapped = b.toBytes();
        Buf w = new Buf(wrapped).writeShortAt(12, 0xBEEF);
        // A Buf built on an array writes into that same array, as the read of wrapped shows;
        // offset 12 overwrites the 'A'.
        assertEquals(0xBEEF, wrapped[12] & 0xFF | (wrapped[13] & 0xFF) << 8);
        assertEquals(-2, w.readLongAt(4));
        // The low 4 bytes of -2, read unsigned, give 0xFFFFFFFE.
        assertEquals(0xFFFFFFFEL, w.readUIntAt(4));
        // Four bytes at offset 13 would end at 17, past the 16 bytes.
        assertThrows(Smb2DecodeException.class, () -> w.readIntAt(13));
    }

    @Test
    void guidsPrintTheirFirstThreeFieldsLittleEndian() {
        byte[] g = new byte[16];
        for (int i = 0; i < 16; i++) {
            g[i] = (byte) i;
        }
        // Bytes 0 to 15 print with the first three fields reversed (00 01 02 03 becomes 03020100)
        // and the last two in stored order.
        assertEquals("03020100-0504-0706-0809-0a0b0c0d0e0f", Hex.guid(g));
    }
}
