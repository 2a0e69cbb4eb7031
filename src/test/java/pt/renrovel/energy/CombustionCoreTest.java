/*
 * Tests CombustionCore on its own, with no world: starting fuel against a nearly full buffer, how
 * upgrade modules change rate, yield and capacity, promotion one tier at a time, and checks on
 * restored state. Each test builds a fresh core and drives it through restoreState, changeUpgrade,
 * tick and the promote methods. It then reads the buffer and fuel counters.
 */
package pt.renrovel.energy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import pt.renrovel.machine.MachineTier;
import pt.renrovel.machine.MachineUpgrade;

class CombustionCoreTest {
    @Test
    void aFullBufferStartsNoFuel() {
        CombustionCore core = new CombustionCore();
        // The buffer is restored 10 short of capacity, with no fuel in progress.
        core.restoreState(CombustionCore.BASE_CAPACITY - 10, 0, 0, MachineUpgrade.NONE);
        // Even when offered fuel, the core burns nothing and generates 0 while its buffer is this
        // full.
        assertEquals(0, core.tick(true));
        assertEquals(0, core.remainingFuelEnergy());
        assertFalse(core.isGenerating());
    }

    @Test
    void modulesChangeRateYieldAndBufferAndTheRateLatchesPerFuel() {
        CombustionCore core = new CombustionCore(MachineTier.INDUSTRIAL);
        assertTrue(core.changeUpgrade(0, MachineUpgrade.EFFICIENCY_2));
        // EFFICIENCY_2 raises the yield to 160%: 5,120 × 160 / 100 = 8,192.
        assertEquals(5_120 * 160 / 100, core.fuelYield());
        assertEquals(32, core.tick(true));
        assertTrue(core.changeUpgrade(1, MachineUpgrade.SPEED));
        // SPEED added in the middle of a fuel leaves the current tick at 32. The rate latches when
        // a fuel starts, and the configured 64 waits for the next fuel.
        assertEquals(32, core.tick(false));
        assertEquals(64, core.configuredGenerationRate());
        // Neither of these two changes is accepted.
        assertFalse(core.changeUpgrade(2, MachineUpgrade.CAPACITY));
        assertFalse(core.changeUpgrade(1, MachineUpgrade.EFFICIENCY));
        // CAPACITY_4 replaces what slot 0 held and lifts the capacity to 16,000 × 16 = 256,000.
        assertTrue(core.changeUpgrade(0, MachineUpgrade.CAPACITY_4));
        assertEquals(16_000L * 16, core.energy().capacity());
        // A base-tier core refuses SPEED_3.
        assertFalse(new CombustionCore().changeUpgrade(0, MachineUpgrade.SPEED_3));
    }

    @Test
    void promotionIsOneStepAndKeepsEnergy() {
        CombustionCore core = new CombustionCore();
        // One tick with fuel stores 16 at the base rate. The promotions must keep that energy.
        core.tick(true);
        // Quantum cannot be skipped to from the base tier; it needs industrial first.
        assertFalse(core.promoteToQuantum());
        assertTrue(core.promoteToIndustrial());
        assertEquals(16, core.energy().stored());
        assertEquals(MachineTier.INDUSTRIAL, core.tier());
        assertTrue(core.promoteToQuantum());
        assertEquals(64_000, core.energy().capacity());
        assertEquals(16, core.energy().stored());
    }

    @Test
    void restoreDropsFuelWhoseTotalNoYieldExplains() {
        CombustionCore core = new CombustionCore();
        // A total of 3,200 is accepted, so the 1,000 remaining survives.
        core.restoreState(100, 1_000, 3_200, MachineUpgrade.NONE);
        assertEquals(1_000, core.remainingFuelEnergy());
        // One more, 3,201, is rejected, and both the total and the remaining fuel are reset to 0.
        core.restoreState(100, 1_000, 3_201, MachineUpgrade.NONE);
        assertEquals(0, core.totalFuelEnergy());
        assertEquals(0, core.remainingFuelEnergy());
    }
}
