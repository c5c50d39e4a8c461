/*
 * Decodes hand-built COMPOUND4res replies and checks that each result keeps its operation's type
 * and holds only the body its status carries. The cases are a denied lock's conflict, the partial
 * result of a failed SETATTR, and OPEN's delegation union, which must be read through exactly so
 * the following results line up. reply() writes status, tag "t", result count and results, then
 * requires the decoder to consume every byte.
 */
package net.velledex.proto.op;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

import net.velledex.proto.StateOwner;
import net.velledex.xdr.Xdr;
import net.velledex.xdr.XdrException;

class NfsOpResTest {

    /** A COMPOUND4res with the given status whose results {@code body} writes. */
    private static Compound.Res reply(int status, int count, Consumer<Xdr> body) throws XdrException {
        Xdr x = new Xdr(0);
        x.putInt(status);
        x.putString("t");
        // count must equal the number of results that body writes.
        x.putInt(count);
        body.accept(x);
        Xdr in = new Xdr(x.toByteArray());
        Compound.Res res = Compound.Res.decode(in);
        // Leftover bytes would mean some result was read shorter than it was written.
        assertEquals(0, in.remaining(), "bytes left after the results");
        return res;
    }

    /**
     * A stateid4: a 4-byte seqid followed by 12 zero bytes.
     */
    private static void stateid(Xdr x, int seqid) {
        x.putInt(seqid);
        x.putFixed(new byte[12]);
    }

    @Test
    void aDeniedLockCarriesTheConflictingLock() throws XdrException {
        // The compound status repeats that of the failing LOCK, its last result.
        Compound.Res res = reply(10010, 3, x -> {
            x.putInt(53);                       // SEQUENCE, NFS4_OK
            x.putInt(0);
            // Session id of 16 zero bytes.
            x.putFixed(new byte[16]);
            // The flags word 0x10 must decode as revoked state with no reclaim needed.
            for (int i = 0; i < 5; i++)
                x.putInt(i == 4 ? 0x10 : 1);   // sequence, slot, highest, target, flags
            x.putInt(22);                       // PUTFH, NFS4_OK
            x.putInt(0);
            x.putInt(12);                       // LOCK, NFS4ERR_DENIED
            x.putInt(10010);
            // LOCK4denied: offset 100, length 50, lock type 2, and an owner made of client id 7
            // and "lock/1".
            x.putLong(100);
            x.putLong(50);
            x.putInt(2);
            x.putLong(7);
            x.putString("lock/1");
        });
        assertFalse(res.isOk());
        NfsOpRes.Sequence sequence = (NfsOpRes.Sequence) res.at(0);
        assertTrue(sequence.isOk() && sequence.hasRevokedState() && !sequence.needsReclaim());
        NfsOpRes.Lock lock = (NfsOpRes.Lock) res.failedOp();
        // A denied LOCK carries no stateid.
        assertNull(lock.stateid());
        assertEquals(new NfsOpRes.LockDenied(100, 50, 2, StateOwner.of(7, "lock/1")), lock.denied());
    }

    @Test
    void failedResultsKeepTheirTypeAndOnlyTheBodyTheirStatusHas() throws XdrException {
        // An error SEQUENCE result has only its status; it still decodes as Sequence, with no
        // session id.
        NfsOpRes sequence = reply(10052, 1, x -> { x.putInt(53); x.putInt(10052); }).failedOp();
        assertEquals(53, sequence.opcode());
        assertTrue(sequence instanceof NfsOpRes.Sequence s && s.sessionId() == null);

        // A failed SETATTR still carries attrsset: one bitmap word with bit 4 set.
        NfsOpRes.SetAttr setAttr = (NfsOpRes.SetAttr) reply(1, 1, x -> {
            x.putInt(34);
            x.putInt(1);
            x.putInt(1);
            x.putInt(0x10);                     // size was set before the failure
        }).failedOp();
        assertEquals("{4}", setAttr.attrsSet().toString());

        // A failed READ has no data, and a LOCK failing with any status but the denied one has no
        // conflict.
        NfsOpRes.Read read = (NfsOpRes.Read) reply(10025, 1, x -> { x.putInt(25); x.putInt(10025); }).failedOp();
        assertNull(read.data());
        NfsOpRes.Lock other = (NfsOpRes.Lock) reply(10012, 1, x -> { x.putInt(12); x.putInt(10012); }).failedOp();
        assertNull(other.denied());
        // A refused LOCKT carries a LOCK4denied too, here with length -1, running to the end of
        // the file.
        NfsOpRes.LockTest test = (NfsOpRes.LockTest) reply(10010, 1, x -> {
            x.putInt(13);
            x.putInt(10010);
            x.putLong(0);
            x.putLong(-1);
            x.putInt(1);
            x.putLong(3);
            x.putString("o");
        }).failedOp();
        assertEquals(-1, test.denied().length());
    }

    @Test
    void readsPastTheDelegationAnOpenGranted() throws XdrException {
        // Two OPEN and GETFH pairs make four results. Delegation type 2 is a write delegation;
        // type 3 is the NFSv4.1 none-ext form, which carries a reason.
        Compound.Res res = reply(0, 4, x -> {
            for (int type : new int[] {2, 3}) {
                x.putInt(18);                   // OPEN, NFS4_OK
                x.putInt(0);
                stateid(x, 1);
                x.putBool(true);                // change_info4
                x.putLong(1);
                x.putLong(2);
                x.putInt(0x4);                  // rflags
                x.putInt(0);                    // attrset
                x.putInt(type);
                if (type == 2) {
                    // The write delegation body is a stateid with seqid 9, the recall flag, a
                    // space limit of 1 MiB by size, and a permission ACE: type 0, flag 0, mask
                    // 0x6, who "OWNER@".
                    stateid(x, 9);
                    x.putBool(false);           // recall
                    x.putInt(1);                // NFS_LIMIT_SIZE
                    x.putLong(1 << 20);
                    x.putInt(0);                // nfsace4
                    x.putInt(0);
                    x.putInt(0x6);
                    x.putString("OWNER@");
                } else {
                    // This reason is followed by a boolean, which the decoder must also skip.
                    x.putInt(1);                // WND4_CONTENTION
                    x.putBool(true);
                }
                x.putInt(10);                   // GETFH
                x.putInt(0);
                x.putBytes(new byte[] {1, 2, 3});
            }
        });
        // Reading res.at(2) and res.at(3) correctly proves that both delegation bodies were
        // skipped byte for byte.
        NfsOpRes.Open write = (NfsOpRes.Open) res.at(0);
        assertTrue(write.delegation().isGranted());
        // A stateid prints as its seqid, a colon, and its 12 other bytes in hex.
        assertEquals("9:000000000000000000000000", write.delegation().stateid().toString());
        assertEquals(0x4, write.flags());
        assertFalse(((NfsOpRes.Open) res.at(2)).delegation().isGranted());
        assertEquals("fh:010203", ((NfsOpRes.GetFh) res.at(3)).fileHandle().toString());
    }
}
