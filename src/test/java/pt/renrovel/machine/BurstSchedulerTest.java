/*
 * Pins BurstScheduler's per-tick grants: one claim per key per tick, a shared budget, and
 * forgetting idle keys.
 */
package pt.renrovel.machine;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class BurstSchedulerTest {
    @Test
    void grantsAreSharedFromOneBudgetRotatedAndClaimedOncePerTick() {
        BurstScheduler<Integer> scheduler = new BurstScheduler<>();
        assertEquals(1, scheduler.claim(0, 7));
        assertEquals(0, scheduler.claim(0, 7));
        assertEquals(64, scheduler.claim(1, 7));
        // Tick 2 brings all 70 keys into the rotation.
        for (int key = 0; key < 70; key++) scheduler.claim(2, key);
        int total = 0, full = 0;
        for (int key = 0; key < 70; key++) {
            int grant = scheduler.claim(3, key);
            total += grant;
            if (grant == 64) full++;
        }
        assertEquals(65, full);
        // The 65 full grants make 4,160 of the 4,166 total, leaving 6 for the other five keys.
        assertEquals(4_096 + 70, total);
    }

    @Test
    void keysUnseenForFortyTicksLeaveTheRotation() {
        BurstScheduler<Integer> scheduler = new BurstScheduler<>();
        scheduler.claim(0, 1);
        scheduler.claim(0, 2);
        scheduler.claim(30, 1);
        assertEquals(64, scheduler.claim(41, 1));
        // Key 2, last seen at tick 0, is over forty ticks stale by tick 41, so it gets a new key's
        // grant of 1. Key 1, seen at tick 30, gets 64.
        assertEquals(1, scheduler.claim(41, 2));
    }
}
