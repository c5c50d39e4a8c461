/*
 * Checks Xdr's big-endian encoding byte by byte, reading it back, and its refusal of short,
 * oversized or out-of-range input.
 */
package net.velledex.xdr;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HexFormat;

import org.junit.jupiter.api.Test;

class XdrTest {
    @Test
    void writesBigEndianWithPaddingAndReadsItBack() throws Exception {
        // The expected 32 bytes are 4 for the unsigned, 8 for the long and 4 for the bool. "hé"
        // takes 4 length bytes, 3 UTF-8 bytes and 1 pad byte. The fixed opaque takes 5 bytes plus
        // 3 pad, with no length word.
        Xdr w = new Xdr(0);
        w.putUnsigned(0xffff_fffeL);
        w.putLong(-2);
        w.putBool(true);
        w.putString("hé");
        w.putFixed(new byte[] {1, 2, 3, 4, 5});
        assertEquals("fffffffe" + "fffffffffffffffe" + "00000001" + "00000003" + "68c3a900" + "0102030405000000",
                HexFormat.of().formatHex(w.toByteArray()));
        assertEquals(w.limit(), w.position());
        assertTrue(w.array().length >= w.limit());

        Xdr r = new Xdr(w.toByteArray());
        assertEquals(0xffff_fffeL, r.getUnsigned());
        assertEquals(-2, r.getLong());
        assertTrue(r.getBool());
        assertEquals("hé", r.getString());
        // What remains is the fixed opaque with its padding, 5 + 3 = 8 bytes.
        Xdr rest = r.sliceRemaining();
        assertEquals(8, rest.limit());
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, rest.getFixed(5));
        assertEquals(0, rest.remaining());
        // 4 length bytes + 5 data bytes + 3 pad bytes = 12.
        assertEquals(12, Xdr.sizeOfOpaque(5));
    }

    @Test
    void refusesDataThatIsShortOrOversized() {
        assertThrows(XdrException.class, () -> new Xdr(new byte[3]).getInt());
        // opaque of length 5 with only 4 data bytes after it
        assertThrows(XdrException.class, () -> new Xdr(new byte[] {0, 0, 0, 5, 1, 2, 3, 4}).getBytes());
        // The length 5 exceeds the maximum of 4 passed to getBytes, even though every data byte is
        // present.
        assertThrows(XdrException.class, () -> new Xdr(new byte[] {0, 0, 0, 5, 1, 2, 3, 4, 5, 0, 0, 0}).getBytes(4));
        // A bool must decode as 0 or 1.
        assertThrows(XdrException.class, () -> new Xdr(new byte[] {0, 0, 0, 2}).getBool());
        // a count of 2^31 - 1 elements allocates nothing
        assertThrows(XdrException.class, () -> new Xdr(new byte[] {0x7f, -1, -1, -1, 0, 0, 0, 0}).countOf(4));
        // A count with its top bit set is refused even when the elements take no bytes.
        assertThrows(XdrException.class, () -> new Xdr(new byte[] {-1, -1, -1, -1}).countOf(0));
    }
}
