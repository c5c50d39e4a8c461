/*
 * Checks share listing through a Srvsvc client. Two tests run against a server named by the
 * environment and compare the whole list, index ranges, iteration and paged fetches with one
 * another. A third test overrides getInternalShareList with a fixed list, so the index and
 * argument rules are checked with no server. The live tests are skipped when SMB_HOST is unset.
 */
package com.lanmetia.nq.client.rpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.lanmetia.nq.auth.Credentials;
import com.lanmetia.nq.client.Share;
import com.lanmetia.nq.common.NqException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;

class SrvsvcTest {

    private static Srvsvc live() throws NqException {
        String host = System.getenv("SMB_HOST");
        assumeTrue(host != null, "SMB_HOST names the test server");
        // The user is written as domain/user, and the server path gets a leading double backslash,
        // so a host "srv" becomes \\srv.
        String user = System.getenv("SMB_DOMAIN") + "/" + System.getenv("SMB_USER");
        return new Srvsvc("\\\\" + host, new Credentials(user, System.getenv("SMB_PASSWORD_ALICE").toCharArray()));
    }

    @Test
    void listsRangesAndIteratesTheServersShares() throws NqException {
        Srvsvc srvsvc = live();
        List<Share.Info> all = srvsvc.getSharesList();
        assertTrue(all.contains(new Share.Info("data", 0, "test data")), all.toString());
        assertTrue(all.stream().anyMatch(s -> s.name().equals("IPC$") && s.type() == 3), all.toString());
        // A one-argument call lists from that index to the end, and (1, 3) gives indices 1 and 2,
        // as subList does. These equalities hold only if each call returns the shares in the same
        // order.
        assertEquals(all.subList(1, all.size()), srvsvc.getSharesList(1));
        assertEquals(all.subList(1, 3), srvsvc.getSharesList(1, 3));
        List<Object> iterated = new ArrayList<>();
        for (Iterator<?> it = srvsvc.shareEnum(); it.hasNext(); ) {
            iterated.add(it.next());
        }
        assertEquals(all, iterated);
        // A start one past the end fails, while a start equal to the size gives an empty list, as
        // indexRules checks.
        assertThrows(NqException.class, () -> srvsvc.getSharesList(all.size() + 1));
    }

    @Test
    void pagesFollowTheServersResumeHandleThenEndWithNull() throws NqException {
        Srvsvc srvsvc = live();
        // A 64-byte buffer holds only a few entries, so the server must split its answer into
        // several pages linked by its resume handle. The 50-call cap stops the loop if the pages
        // never end.
        srvsvc.setMaxEnumBufferLength(64);
        List<Share.Info> joined = new ArrayList<>();
        List<Share.Info> page;
        for (int calls = 0; (page = srvsvc.getNextShares()) != null; calls++) {
            assertTrue(calls < 50, "the server's pages never ended");
            joined.addAll(page);
        }
        assertEquals(srvsvc.getSharesList(), joined);
        assertNotNull(srvsvc.getNextShares(), "after null a new enumeration starts");
    }

    @Test
    void indexRules() throws NqException {
        List<Share.Info> five = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            five.add(new Share.Info("s" + i, 0, null));
        }
        Srvsvc srvsvc = fixed(five);
        // An end past the size is cut to the size, and -1 means the end. Each bad pair is a start
        // past the size, an end before the start, a negative end other than -1, or a negative
        // start, and each fails with error code -20.
        assertEquals(five.subList(2, 5), srvsvc.getSharesList(2, 10));
        assertEquals(five, srvsvc.getSharesList(0, -1));
        assertEquals(List.of(), srvsvc.getSharesList(5));
        for (int[] bad : new int[][] {{6, -1}, {3, 1}, {1, -2}, {-1, 2}}) {
            assertEquals(-20, assertThrows(NqException.class, () -> srvsvc.getSharesList(bad[0], bad[1])).getErrCode());
        }
        Srvsvc none = fixed(List.of());
        assertEquals(List.of(), none.getSharesList(0));
        assertThrows(NqException.class, () -> none.getSharesList(1));
        assertEquals(-20, assertThrows(NqException.class, () -> new Srvsvc("//")).getErrCode());
    }

    private static Srvsvc fixed(List<Share.Info> shares) throws NqException {
        return new Srvsvc("\\\\server\\IPC$") {
            @Override
            protected List<Share.Info> getInternalShareList() {
                // Returning a fresh copy on each call keeps a caller that changes the returned
                // list from changing the fixture.
                return new ArrayList<>(shares);
            }
        };
    }
}
