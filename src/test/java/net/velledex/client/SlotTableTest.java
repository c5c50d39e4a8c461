/*
 * Tests SlotTable without a server. acquire hands out the lowest free slot id within the server's
 * target, and it waits or times out when none is free. A slot's sequence id moves only when the
 * slot is advanced.
 */
package net.velledex.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import net.velledex.rpc.RpcException;

class SlotTableTest {

    @Test
    void handsOutTheLowestFreeSlotBelowTheServersTarget() throws Exception {
        SlotTable table = new SlotTable(3);
        SlotTable.Slot first = table.acquire(100);
        SlotTable.Slot second = table.acquire(100);
        assertEquals(0, first.id());
        assertEquals(1, second.id());
        assertEquals(1, table.highestSlotId());

        // Target highest 1 allows ids 0 and 1, and both are held. A 20 ms acquire therefore times
        // out, and the waiter blocks until slot 0 is released.
        table.applyTargetHighest(1);
        assertThrows(RpcException.Timeout.class, () -> table.acquire(20));
        CompletableFuture<SlotTable.Slot> waiter = CompletableFuture.supplyAsync(() -> {
            try {
                return table.acquire(5_000);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        table.release(first);
        assertEquals(0, waiter.get(5, TimeUnit.SECONDS).id());

        // A target far above the table's 3 slots still yields id 2, the last one, raising
        // highestSlotId to 2.
        table.applyTargetHighest(1_000);
        assertEquals(2, table.acquire(100).id());
        assertEquals(2, table.highestSlotId());
    }

    @Test
    void aSlotKeepsItsSequenceUntilAdvanced() throws Exception {
        SlotTable table = new SlotTable(1);
        SlotTable.Slot slot = table.acquire(100);
        assertEquals(1, slot.sequenceId());
        // Releasing without advance keeps sequence id 1; after advance, the next holder sees 2.
        table.release(slot);
        slot = table.acquire(100);
        assertEquals(1, slot.sequenceId());
        slot.advance();
        table.release(slot);
        assertEquals(2, table.acquire(100).sequenceId());
    }
}
