/*
 * Checks UpgradeStats and MachineUpgrade as plain arithmetic, with no world. The tests cover how
 * module levels scale energy, ticks, buffers and inputs, which saved cycles are valid, and how
 * levels map to module constants and tier caps.
 */
package pt.renrovel.machine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class UpgradeStatsTest {
    @Test
    void levelsScaleEnergyTicksAndBuffers() {
        // Level 1 takes 7 down to 6; level 5 takes 3,200 to 640, a fifth.
        assertEquals(6, UpgradeStats.energy(7, 1));
        assertEquals(640, UpgradeStats.energy(3_200, 5));
        // Level 3 takes 200 ticks to 25, an eighth. Level 5 takes 200 to 1, and a 3-tick cycle at
        // level 4 also stops at 1.
        assertEquals(25, UpgradeStats.ticks(200, 3));
        assertEquals(1, UpgradeStats.ticks(200, 5));
        assertEquals(1, UpgradeStats.ticks(3, 4));
        assertEquals(16, UpgradeStats.capacity(4));
        assertEquals(64, UpgradeStats.capacity(5));
        // input gives 32 for (5, 0) and 4 for (3, 1).
        assertEquals(32, UpgradeStats.input(5, 0));
        assertEquals(4, UpgradeStats.input(3, 1));
        MachineUpgrade[] modules = {MachineUpgrade.SPEED_4, MachineUpgrade.CAPACITY_2, MachineUpgrade.NONE};
        // level finds SPEED_4 in the array and reports 4. buffer turns CAPACITY_2 into 8.
        assertEquals(4, UpgradeStats.level(modules, MachineUpgrade.SPEED));
        assertEquals(8, UpgradeStats.buffer(modules));
    }

    @Test
    void validCycleAcceptsSpeedOrEfficiencyButNotBoth() {
        // A cycle is valid at full cost in 25 ticks or at 2,400 in the full 100 ticks, but not
        // with both cost and ticks cut.
        assertTrue(UpgradeStats.validCycle(3_200, 100, 3_200, 25));
        assertTrue(UpgradeStats.validCycle(3_200, 100, 2_400, 100));
        assertFalse(UpgradeStats.validCycle(3_200, 100, 2_400, 50));
    }

    @Test
    void upgradeLevelsAndTierCaps() {
        assertEquals(MachineUpgrade.SPEED_3, MachineUpgrade.of(MachineUpgrade.SPEED, 3));
        // of takes the family from CAPACITY_2 and caps level 9 at CAPACITY_5. Level 0 gives NONE.
        assertEquals(MachineUpgrade.CAPACITY_5, MachineUpgrade.of(MachineUpgrade.CAPACITY_2, 9));
        assertEquals(MachineUpgrade.NONE, MachineUpgrade.of(MachineUpgrade.SPEED, 0));
        assertFalse(MachineUpgrade.SPEED_3.allowed(MachineTier.BASIC));
        assertTrue(MachineUpgrade.SPEED_4.allowed(MachineTier.INDUSTRIAL));
        assertTrue(MachineUpgrade.SPEED_5.allowed(MachineTier.QUANTUM));
    }
}
