/*
 * Checks the version report: a version of capital letters, a dash and three dotted numbers; a
 * build time in day-month-year form with the month spelled out in English and an expected year;
 * build details naming who built it; and an empty add-on string.
 */
package com.lanmetia.nq.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.junit.jupiter.api.Test;

class JnqVersionDerivedTest {

    @Test
    void reportsVersionBuildTimeBuildInformationAndNoAddOns() {
        JnqVersionInterface version = new JnqVersionDerived();
        assertTrue(version.getJnqVersion().matches("[A-Z]+-\\d+\\.\\d+\\.\\d+"), version.getJnqVersion());
        LocalDateTime built = LocalDateTime.parse(version.getJnqBuildTime(),
                DateTimeFormatter.ofPattern("d-MMMM-yyyy HH:mm:ss", Locale.ENGLISH));
        assertEquals(2026, built.getYear());
        assertTrue(version.getJnqMiscInfo().contains("Built-By = "), version.getJnqMiscInfo());
        assertEquals("", version.getJnqAddOns());
    }
}
