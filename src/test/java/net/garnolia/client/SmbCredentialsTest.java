/*
 * Checks how credentials split a user name into domain and user: password credentials keep the
 * domain as written, whatever the separator, while Kerberos ones uppercase it into a realm and
 * append it to the user as a principal.
 */
package net.garnolia.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SmbCredentialsTest {

    /**
     * Prints type, domain and user as "TYPE domain|user", so an empty domain shows as nothing
     * between the space and the bar.
     */
    static String who(SmbCredentials c) {
        return c.type() + " " + c.domain() + "|" + c.username();
    }

    @Test
    void userNamesAreSplitIntoDomainAndUser() {
        char[] pw = "pw".toCharArray();
        assertEquals("PASSWORD TEST|alice", who(SmbCredentials.of("TEST/alice", pw)));
        assertEquals("PASSWORD TEST|alice", who(SmbCredentials.of("TEST\\alice", pw)));
        assertEquals("PASSWORD test.lan|alice", who(SmbCredentials.of("alice@test.lan", pw)));
        assertEquals("PASSWORD |alice", who(SmbCredentials.of("alice", pw)));
        assertEquals("ANONYMOUS |", who(SmbCredentials.anonymous()));
    }

    @Test
    void kerberosUserNamesBecomePrincipals() {
        char[] pw = "pw".toCharArray();
        assertEquals("KERBEROS_PASSWORD TEST.LAN|alice@TEST.LAN", who(SmbCredentials.kerberos("TEST.LAN/alice", pw)));
        assertEquals("KERBEROS_PASSWORD TEST.LAN|alice@TEST.LAN", who(SmbCredentials.kerberos("alice@test.lan", pw)));
        assertEquals("KERBEROS_PASSWORD |alice", who(SmbCredentials.kerberos("alice", pw)));
    }
}
