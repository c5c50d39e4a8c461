package net.velledex.rpc.gss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SequenceWindowTest {
    @Test
    void acceptsEachNumberOnceWithinTheWindowAcrossWordBoundaries() {
        SequenceWindow w = new SequenceWindow(100);
        assertTrue(w.accept(0));
        assertTrue(w.accept(70));
        // 0 sits 70 behind, in the second word of the bitmap, and was carried there by the shift
        assertFalse(w.accept(0));
        assertTrue(w.accept(5));
        assertTrue(w.accept(90));
        assertFalse(w.accept(5));
        assertFalse(w.accept(70));
        assertTrue(w.accept(89));
        // 100 behind the highest is outside a window 100 wide
        assertTrue(w.accept(190));
        assertFalse(w.accept(90));
        assertTrue(w.accept(91));
        assertEquals(190, w.highest());
        // a jump past the whole width forgets everything behind
        assertTrue(w.accept(1_000));
        assertTrue(w.accept(999));
        assertFalse(w.accept(1_000));
    }

    @Test
    void refusesNumbersOutsideThe31BitRange() {
        SequenceWindow w = new SequenceWindow(128);
        assertFalse(w.accept(-1));
        assertFalse(w.accept(1L << 31));
        assertTrue(w.accept((1L << 31) - 1));
    }
}
