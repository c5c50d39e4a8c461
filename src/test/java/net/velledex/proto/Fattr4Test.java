/*
 * Checks fattr4 in XDR form: a bitmap of attribute numbers, the attrlist length, then the values
 * in ascending attribute order, each in its own type. Decoding reads values by number and refuses
 * a bit whose value size it cannot know.
 */
package net.velledex.proto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.HexFormat;

import org.junit.jupiter.api.Test;

import net.velledex.xdr.Xdr;
import net.velledex.xdr.XdrException;

class Fattr4Test {

    private static byte[] hex(String s) {
        return HexFormat.of().parseHex(s.replace(" ", ""));
    }

    @Test
    void encodesAttributesInAscendingOrderWithTheirOwnTypes() {
        // Set in descending order, so the ascending output shows that encode sorts them.
        Fattr4 attrs = Fattr4.builder()
                .set(54, SetTime.toClientTime(NfsTime.ofMillis(1_500)))
                .setString(36, "u")
                .setUint(33, 0644)
                .setUint(4, 5)
                .build();
        Xdr x = new Xdr(0);
        attrs.encode(x);
        // Bitmap word 1 counts from 32, so bits 1, 4 and 22 give 0x00400012. The length 0x24 = 36
        // is 8 + 4 + 8 + 16.
        assertArrayEquals(hex("00000002 00000010 00400012"   // bitmap: 4 | 33, 36, 54
                + " 00000024"                                  // attrlist length
                + " 0000000000000005"                          // size, uint64
                + " 000001a4"                                  // mode, uint32
                + " 00000001 75000000"                         // owner "u"
                + " 00000001 0000000000000001 1dcd6500"),      // SET_TO_CLIENT_TIME4, 1.5 s
                x.toByteArray());
    }

    @Test
    void decodesAttributesByNumber() throws XdrException {
        // The length 0x20 = 32 is 4 + 8 + 8 + 12; the time of -1 s plus 999 ms makes -1 ms.
        Xdr x = new Xdr(hex("00000002 00080012 00008000"     // 1, 4, 19 | 47
                + " 00000020"
                + " 00000002"                                   // type: directory
                + " 0000000100000000"                           // size 2^32
                + " 00000004 cafebabe"                          // filehandle
                + " ffffffffffffffff 3b8b87c0"));               // time_access: -1 s + 999 ms
        Fattr4 attrs = Fattr4.decode(x);
        assertEquals(0, x.remaining());
        assertEquals(2, attrs.uint(1, -1));
        assertEquals(1L << 32, attrs.uint(4, -1));
        // Absent attributes return the given default, or null for strings.
        assertEquals(-1, attrs.uint(33, -1));
        assertEquals(-1, attrs.time(47).toMillis());
        assertEquals(NfsTime.ofMillis(-1), attrs.time(47));
        assertEquals("fh:cafebabe", attrs.fileHandle().toString());
        assertNull(attrs.string(36));
    }

    @Test
    void refusesAttributesItCannotLayOut() {
        // fsid (8) is not one of the attributes known here, so nothing after it could be found.
        Xdr x = new Xdr(hex("00000001 00000100 00000010 00000000000000010000000000000002"));
        // Decoding must throw rather than guess a length for attribute 8.
        assertThrows(XdrException.class, () -> Fattr4.decode(x));
    }
}
