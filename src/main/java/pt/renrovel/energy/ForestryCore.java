/*
 * Energy and timing state for a forestry machine with a single upgrade slot. The installed upgrade
 * counts toward speed, efficiency or capacity only when it is that kind, and changing it rebuilds
 * the buffer while carrying the stored energy over. advance is ticked once per game tick and
 * returns true when a cycle completes.
 */
package pt.renrovel.energy;

import pt.renrovel.machine.MachineUpgrade;
import pt.renrovel.machine.UpgradeStats;

public final class ForestryCore {
    public static final int CAPACITY = 64_000;
    public static final int INPUT = 512;
    private MachineUpgrade upgrade = MachineUpgrade.NONE;
    /**
     * This initializer needs upgrade to be set already, because buffer reads upgrade.level(); if
     * the two fields were declared in the other order, it would dereference null.
     */
    private EnergyBuffer energy = buffer(0L);
    private int clock;
    private int cycle = 20;

    private EnergyBuffer buffer(long stored) {
        EnergyBuffer result = new EnergyBuffer((long) CAPACITY * UpgradeStats.buffer(new MachineUpgrade[] {upgrade}),
                inputLimit(), upgrade.level() >= 2 ? 4_194_304L : 2_048L);
        result.restore(stored);
        return result;
    }

    public EnergyBuffer energy() { return energy; }
    public MachineUpgrade upgrade() { return upgrade; }
    public int plantCost() { return UpgradeStats.energy(128, upgrade.is(MachineUpgrade.EFFICIENCY) ? upgrade.level() : 0); }
    public int woodCost() { return UpgradeStats.energy(512, upgrade.is(MachineUpgrade.EFFICIENCY) ? upgrade.level() : 0); }
    public int leafCost() { return UpgradeStats.energy(32, upgrade.is(MachineUpgrade.EFFICIENCY) ? upgrade.level() : 0); }
    public int interval() { return UpgradeStats.ticks(20, upgrade.is(MachineUpgrade.SPEED) ? upgrade.level() : 0); }
    public int clock() { return clock; }
    public int cycle() { return cycle; }
    public int inputLimit() { return INPUT * UpgradeStats.input(upgrade.is(MachineUpgrade.SPEED) ? upgrade.level() : 0,
            upgrade.is(MachineUpgrade.CAPACITY) ? upgrade.level() : 0); }

    public boolean canChange(MachineUpgrade next) {
        // Only the capacity check applies here, because with a single slot no duplicate kind can
        // arise.
        return next != null && energy.stored() <= (long) CAPACITY * UpgradeStats.buffer(new MachineUpgrade[] {next});
    }

    public boolean change(MachineUpgrade next) {
        if (!canChange(next)) return false;
        long stored = energy.stored();
        upgrade = next;
        energy = buffer(stored);
        return true;
    }

    public boolean advance() {
        // The cycle length is refreshed only when a cycle starts, so an upgrade change applies to
        // the next cycle.
        if (clock == 0) cycle = interval();
        if (++clock < cycle) return false;
        clock = 0;
        return true;
    }

    public void restore(long stored, MachineUpgrade next, int savedClock, int savedCycle) {
        this.upgrade = next == null ? MachineUpgrade.NONE : next;
        this.energy = buffer(stored);
        // Any saved cycle outside these five values is replaced by the current interval().
        this.cycle = savedCycle == 1 || savedCycle == 2 || savedCycle == 5 || savedCycle == 10 || savedCycle == 20
                ? savedCycle : interval();
        this.clock = Math.clamp(savedClock, 0, cycle - 1);
    }
}
