package net.velledex.client;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.BitSet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import net.velledex.rpc.RpcException;

/**
 * The fore channel's slots of a session: each request in flight holds one, and each slot
 * carries the sequence id its next request is sent with.
 *
 * <p>Only slots below the server's target are handed out; the rest wait until it grows
 * again.
 */
final class SlotTable {

    /** One slot: its id and the sequence id of the next request sent on it. */
    static final class Slot {
        private final int id;
        // Touched only by the thread that holds the slot; the table's lock orders holders.
        private long sequenceId = 1;

        private Slot(int id) {
            this.id = id;
        }

        int id() {
            return id;
        }

        long sequenceId() {
            return sequenceId;
        }

        /** Moves on to the next sequence id once the server has answered; wraps at 2^32. */
        void advance() {
            sequenceId = (sequenceId + 1) & 0xffff_ffffL;
        }
    }

    private final Slot[] slots;
    private final BitSet busy = new BitSet();
    private final ReentrantLock lock = new ReentrantLock();
    private final Condition freed = lock.newCondition();
    /** Slots with an id below this may be handed out. */
    private int usable;

    SlotTable(int size) {
        slots = new Slot[size];
        for (int i = 0; i < size; i++) {
            slots[i] = new Slot(i);
        }
        usable = size;
    }

    int size() {
        return slots.length;
    }

    /** Takes the lowest free usable slot, waiting up to {@code timeoutMs} for one. */
    Slot acquire(int timeoutMs) throws IOException {
        long left = TimeUnit.MILLISECONDS.toNanos(timeoutMs);
        lock.lock();
        try {
            while (true) {
                int id = busy.nextClearBit(0);
                if (id < usable) {
                    busy.set(id);
                    return slots[id];
                }
                if (left <= 0) {
                    throw new RpcException.Timeout("no session slot came free within " + timeoutMs + " ms");
                }
                left = freed.awaitNanos(left);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("interrupted while waiting for a session slot");
        } finally {
            lock.unlock();
        }
    }

    void release(Slot slot) {
        lock.lock();
        try {
            busy.clear(slot.id);
            freed.signal();
        } finally {
            lock.unlock();
        }
    }

    /** The highest slot id in use, for SEQUENCE's sa_highest_slotid. */
    int highestSlotId() {
        lock.lock();
        try {
            return Math.max(0, busy.length() - 1);
        } finally {
            lock.unlock();
        }
    }

    /** Applies the server's sr_target_highest_slotid: slots up to it may be used, never more
     *  than the table holds nor fewer than one. */
    void applyTargetHighest(int target) {
        lock.lock();
        try {
            usable = Math.max(1, Math.min(slots.length, target + 1));
            freed.signalAll();
        } finally {
            lock.unlock();
        }
    }
}
