/*
 * Runs the processing cores on their own, with no world. Each test builds a core, fills its buffer
 * through charged and drives it with tick(recipe, hasRoom), then reads back progress, stored
 * energy and cycle figures. Together the tests fix when a tick spends energy, how recipe changes
 * and tier promotion limit work, how modules set a cycle's length and cost, and which saved states
 * restoreState accepts.
 */
package pt.renrovel.energy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import pt.renrovel.machine.MachineTier;
import pt.renrovel.machine.MachineUpgrade;

class ProcessorCoreTest {
    /**
     * restore sets the stored amount outright, as the later check of exactly 5 stored shows, so
     * passing the capacity starts the core full.
     */
    private static CrusherCore charged(MachineTier tier) {
        CrusherCore core = new CrusherCore(tier);
        core.energy().restore(core.energy().capacity());
        return core;
    }

    @Test
    void noRoomOrTooLittleEnergyHoldsProgressAndSpendsNothing() {
        CrusherCore core = charged(MachineTier.BASIC);
        // This first tick starts recipe 1 and leaves progress at 1.
        core.tick(1, true);
        long stored = core.energy().stored();
        // With no output room the tick returns false, leaves progress at 1 and spends nothing.
        assertFalse(core.tick(1, false));
        assertEquals(1, core.progress());
        assertEquals(stored, core.energy().stored());
        // A buffer of 5 is too little for a tick, so the machine stays idle and keeps all 5.
        core.energy().restore(5);
        assertFalse(core.tick(1, true));
        assertFalse(core.isWorking());
        assertEquals(5, core.energy().stored());
    }

    @Test
    void switchingRecipeDropsProgressAndTierGatesRecipes() {
        CrusherCore core = charged(MachineTier.BASIC);
        core.tick(1, true);
        // A tick on a different recipe restarts the count, so progress reads 1 rather than 2.
        core.tick(2, true);
        assertEquals(1, core.progress());
        assertEquals(2, core.recipeId());
        assertFalse(core.canProcess(0));
        assertFalse(core.canProcess(5));
        FurnaceCore furnace = new FurnaceCore(MachineTier.INDUSTRIAL);
        // Recipe 4 is refused on INDUSTRIAL and allowed once promoted to QUANTUM; promoting a
        // BASIC core straight to QUANTUM is refused.
        assertFalse(furnace.canProcess(4));
        assertTrue(furnace.promote(MachineTier.QUANTUM));
        assertTrue(furnace.canProcess(4));
        assertFalse(new FurnaceCore(MachineTier.BASIC).promote(MachineTier.QUANTUM));
    }

    @Test
    void modulesAreFixedPerCycleAndShortenOrCheapenIt() {
        CrusherCore core = charged(MachineTier.INDUSTRIAL);
        core.tick(1, true);
        assertTrue(core.changeUpgrade(0, MachineUpgrade.SPEED_2));
        // A module added mid-cycle leaves the running cycle at its 50 ticks; the change shows only
        // after the cycle ends.
        assertEquals(50, core.processTicks());
        for (int i = 1; i < 50; i++) core.tick(1, true);
        // After the remaining 49 ticks a new cycle starts and uses SPEED_2, which shortens the
        // 50-tick base to 12.
        assertEquals(12, core.processTicks());
        assertTrue(core.changeUpgrade(1, MachineUpgrade.EFFICIENCY));
        // EFFICIENCY in slot 1 brings the cycle's 3,200 total down to 2,400.
        assertEquals(2_400, core.configuredTotal(1));
        assertFalse(core.changeUpgrade(1, MachineUpgrade.SPEED));
    }

    @Test
    void restoreAcceptsOnlyCyclesThatSomeModulePathExplains() {
        CrusherCore core = new CrusherCore(MachineTier.INDUSTRIAL);
        // A SPEED module halves the 50-tick INDUSTRIAL cycle to 25, so this saved cycle is
        // accepted and progress 10 is kept.
        core.restoreState(0, 10, 1, 25, 128, MachineUpgrade.SPEED, MachineUpgrade.NONE, MachineUpgrade.NONE, 3_200);
        assertEquals(25, core.cycleTicks());
        assertEquals(10, core.progress());
        // No module path gives 26 ticks, so the cycle is rebuilt as 25 and progress drops to 0.
        core.restoreState(0, 10, 1, 26, 128, MachineUpgrade.SPEED, MachineUpgrade.NONE, MachineUpgrade.NONE, 3_200);
        assertEquals(25, core.cycleTicks());
        assertEquals(0, core.progress());
        // The three-argument form clamps the saved progress of 500 down to 99.
        core.restoreState(0, 500, 1);
        assertEquals(99, core.progress());
    }
}
