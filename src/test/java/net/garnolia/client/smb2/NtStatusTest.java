/*
 * Checks that NtStatus.name gives the STATUS_ name of known codes, passed as literals or
 * constants, and an uppercase 0x hex string for unknown ones.
 */
package net.garnolia.client.smb2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class NtStatusTest {

    @Test
    void statusesPrintByNameOrElseInHex() {
        assertEquals("STATUS_LOGON_FAILURE", NtStatus.name(0xC000006D));
        assertEquals("STATUS_OBJECT_NAME_NOT_FOUND", NtStatus.name(NtStatus.OBJECT_NAME_NOT_FOUND));
        assertEquals("STATUS_NO_MORE_FILES", NtStatus.name(0x80000006));
        assertEquals("0xC0DE0001", NtStatus.name(0xC0DE0001));
    }
}
