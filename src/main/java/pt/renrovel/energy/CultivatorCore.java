/*
 * Holds the state of a tiered cultivating machine: its tier, three upgrade slots, an energy buffer
 * and a tick clock. Area, input limit, cycle length and action costs are computed from the tier
 * and the installed upgrade levels. Each upgrade or tier change goes through rebuild, which
 * replaces the buffer and carries the stored energy over. advance is called once per tick and
 * reports when a work cycle finishes, and restore reloads saved state.
 */
package pt.renrovel.energy;

import java.util.Arrays;
import java.util.Objects;

import pt.renrovel.machine.MachineTier;
import pt.renrovel.machine.MachineUpgrade;
import pt.renrovel.machine.UpgradeStats;

public final class CultivatorCore {
    private MachineTier tier;
    /**
     * There are always three entries. upgrade and hasUpgrade read only the first
     * tier.upgradeSlots() of them, while level and the buffer factor receive the whole array.
     */
    private final MachineUpgrade[] upgrades = {MachineUpgrade.NONE, MachineUpgrade.NONE, MachineUpgrade.NONE};
    private EnergyBuffer energy;
    private int clock;
    /**
     * This is the length of the cycle now running. It is fixed when the clock is at 0, so it can
     * differ from interval() after an upgrade change until the next cycle starts.
     */
    private int cycleInterval;

    public CultivatorCore(MachineTier tier) {
        this.tier = Objects.requireNonNull(tier);
        // The first buffer starts empty, and every later rebuild passes in the amount stored
        // before it.
        rebuild(0L);
        this.cycleInterval = interval();
    }

    public MachineTier tier() {
        return tier;
    }

    public EnergyBuffer energy() {
        return energy;
    }

    /**
     * A tier numbered 2 gives a width of 5, so plots returns 25.
     */
    public int width() {
        return 1 + 2 * tier.number();
    }

    public int plots() {
        return width() * width();
    }

    public int baseCapacity() {
        return baseCapacity(tier);
    }

    public static int baseCapacity(MachineTier tier) {
        return switch (tier) {
            case BASIC -> 16_000;
            case INDUSTRIAL -> 32_000;
            case QUANTUM -> 128_000;
        };
    }

    public int inputLimit() {
        // The base doubles with each tier step: number 1 gives 256 and number 3 gives 1024, before
        // the upgrade factor is applied.
        return 256 * (1 << (tier.number() - 1))
                * UpgradeStats.input(level(MachineUpgrade.SPEED), level(MachineUpgrade.CAPACITY));
    }

    public int clock() {
        return clock;
    }

    public int cycleInterval() {
        return cycleInterval;
    }

    public int interval() {
        return UpgradeStats.ticks(baseInterval(tier), level(MachineUpgrade.SPEED));
    }

    private static int baseInterval(MachineTier tier) {
        return switch (tier) {
            case BASIC -> 20;
            case INDUSTRIAL -> 10;
            case QUANTUM -> 6;
        };
    }

    public int plantCost() {
        return UpgradeStats.energy(64, level(MachineUpgrade.EFFICIENCY));
    }

    public int harvestCost() {
        return UpgradeStats.energy(256, level(MachineUpgrade.EFFICIENCY));
    }

    public int fertilizeCost() {
        return UpgradeStats.energy(128, level(MachineUpgrade.EFFICIENCY));
    }

    public MachineUpgrade upgrade(int slot) {
        return slot >= 0 && slot < tier.upgradeSlots() ? upgrades[slot] : MachineUpgrade.NONE;
    }

    public boolean hasUpgrade(MachineUpgrade upgrade) {
        for (int i = 0; i < tier.upgradeSlots(); i++)
            if (upgrades[i].is(upgrade) && upgrade != MachineUpgrade.NONE) return true;
        return false;
    }

    public int level(MachineUpgrade kind) {
        return UpgradeStats.level(upgrades, kind);
    }

    private void rebuild(long stored) {
        energy = new EnergyBuffer((long) baseCapacity() * UpgradeStats.buffer(upgrades), inputLimit(),
                level(MachineUpgrade.SPEED) >= 2 ? 4_194_304L : 256L);
        // restore clamps the carried amount into the new buffer's capacity.
        energy.restore(stored);
    }

    public boolean canChangeUpgrade(int slot, MachineUpgrade next) {
        if (next == null || slot < 0 || slot >= tier.upgradeSlots() || !next.allowed(tier)) return false;
        MachineUpgrade[] changed = upgrades.clone();
        changed[slot] = next;
        for (int n = 0; n < tier.upgradeSlots(); n++) {
            // Installing a kind that another slot already holds is refused, but NONE can always be
            // placed.
            if (n != slot && next != MachineUpgrade.NONE && upgrades[n].is(next)) return false;
        }
        // The change is refused when the current charge would exceed the capacity the changed
        // slots would give, so swapping out a capacity upgrade cannot silently discard energy.
        return energy.stored() <= (long) baseCapacity() * UpgradeStats.buffer(changed);
    }

    public boolean changeUpgrade(int slot, MachineUpgrade next) {
        if (!canChangeUpgrade(slot, next)) return false;
        long stored = energy.stored();
        upgrades[slot] = next;
        rebuild(stored);
        return true;
    }

    public boolean promote(MachineTier next) {
        // Only a single step up is accepted, such as number 1 to 2 but not 1 to 3.
        if (next.number() != tier.number() + 1) return false;
        long stored = energy.stored();
        tier = next;
        rebuild(stored);
        return true;
    }

    public boolean advance() {
        // The interval is read only when a cycle starts. With an interval of 20, the 20th call
        // returns true and resets the clock.
        if (clock == 0) cycleInterval = interval();
        if (++clock < cycleInterval) return false;
        clock = 0;
        return true;
    }

    public void restore(long stored, int savedClock, int savedInterval, MachineUpgrade first,
            MachineUpgrade second, MachineUpgrade third) {
        Arrays.fill(upgrades, MachineUpgrade.NONE);
        MachineUpgrade[] types = {first, second, third};
        for (int i = 0; i < tier.upgradeSlots(); i++) {
            boolean duplicate = false;
            // Any slot whose kind matches an earlier slot is cleared to NONE.
            for (int j = 0; j < i; j++) if (types[i].is(upgrades[j])) duplicate = true;
            upgrades[i] = duplicate ? MachineUpgrade.NONE : types[i];
        }
        rebuild(stored);
        boolean valid = false;
        // A saved interval is kept only if some tier at or below the current one, at a speed level
        // from 0 to 5, yields exactly that tick count.
        for (MachineTier old : MachineTier.values()) {
            if (old.number() <= tier.number()) {
                for (int speed = 0; speed <= 5; speed++) {
                    if (savedInterval == UpgradeStats.ticks(baseInterval(old), speed)) valid = true;
                }
            }
        }
        this.cycleInterval = valid ? savedInterval : interval();
        // With an interval of 10, a saved clock of 14 becomes 9, so the next advance completes the
        // cycle.
        this.clock = valid ? Math.clamp(savedClock, 0, cycleInterval - 1) : 0;
    }
}
