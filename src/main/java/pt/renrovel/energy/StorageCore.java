/*
 * Tracks an energy store whose tier and modules set its slot count, capacity and input limit, and
 * which pays a passive maintenance cost each tick. Tiers below 3 just pay upkeep while they hold
 * enough. Tier 3 also needs a formed structure and runs a heat model: working warms it by 1 per
 * tick, powered fans with coolant cool it, and reaching 800 latches an overheat until it falls to
 * 600. configure and restore replace the buffer or thermal state while carrying the stored energy.
 */
package pt.renrovel.energy;

import pt.renrovel.machine.UpgradeStats;

/** Storage state with tier, modules and multiblock heat. */
public final class StorageCore {
    public static final int EFFICIENCY = 1, CAPACITY = 2, INPUT = 4;
    public static final int AMBIENT = 200, OVERHEAT = 800, RESTART = 600;

    private int efficiencyLevel, capacityLevel, tier, mask, temperature = AMBIENT, thermalClock;
    private boolean overheated, cooling, fansPowered;
    private EnergyBuffer energy;

    public StorageCore(int tier) { this.tier = Math.clamp(tier, 1, 3); rebuild(0L); }

    public int tier() { return tier; }
    public int mask() { return mask; }
    public EnergyBuffer energy() { return energy; }
    /**
     * Tiers 1 to 3 give 54, 108 and 216 slots and 16,000, 32,000 and 64,000 capacity.
     */
    public static int baseSlots(int tier) { return 54 << Math.clamp(tier - 1, 0, 2); }
    public static int baseCapacity(int tier) { return 16_000 << Math.clamp(tier - 1, 0, 2); }
    public int efficiencyLevel() { return efficiencyLevel; }
    public int capacityLevel() { return capacityLevel; }
    public static int slots(int tier, int capacityLevel) {
        return baseSlots(tier) + (capacityLevel == 0 ? 0 : 18 * UpgradeStats.capacity(capacityLevel));
    }
    public int slots() { return slots(tier, capacityLevel); }

    /** Base maintenance is 2 QF/t at T1, doubled at T2 and doubled again at T3. */
    public int maintenance() { return passiveCost(2 << (tier - 1), efficiencyLevel); }
    public int coolingCost() { return passiveCost(4, efficiencyLevel); }
    public static int passiveCost(int base, int level) {
        // Level 0 pays the full base; level L pays (60 - 10L) percent, rounded up and never below
        // 1: base 8 at level 2 costs 4, base 2 at level 5 costs 1.
        return Math.max(1, (base * (level == 0 ? 100 : 60 - 10 * level) + 99) / 100);
    }

    /** Tier 1 is 256 QF/t; each T2/T3 step doubles the base before the modules scale it. */
    public int inputLimit() {
        // Tier 2 with the input bit and capacity level 3 gives 512 × 2 × 4 = 4,096.
        return (256 << (tier - 1)) * ((mask & INPUT) == 0 ? 1 : 2)
                * (capacityLevel < 2 ? 1 : 1 << (capacityLevel - 1));
    }

    public boolean online(boolean formed) {
        // Below tier 3 the formed flag is ignored.
        return (tier < 3 || formed && !overheated) && energy.stored() >= maintenance();
    }
    public int temperature() { return temperature; }
    public boolean overheated() { return overheated; }
    public boolean cooling() { return cooling; }
    public boolean fansPowered() { return fansPowered; }
    /**
     * Climbs 1 per 25 degrees: 200 gives 6, 450 gives 16, 800 gives 30.
     */
    public int fanSpeed() { return Math.clamp(6 + (temperature - AMBIENT) / 25, 6, 30); }
    public int thermalClock() { return thermalClock; }

    public boolean configure(int nextTier, int nextMask) {
        return configure(nextTier, nextMask, (nextMask & EFFICIENCY) == 0 ? 0 : 1,
                (nextMask & CAPACITY) == 0 ? 0 : 1);
    }

    public boolean configure(int nextTier, int nextMask, int efficient, int capacityModule) {
        nextTier = Math.clamp(nextTier, 1, 3); nextMask &= (EFFICIENCY | CAPACITY | INPUT);
        // A set bit forces its level into 1 to 5; a clear bit forces 0.
        efficient = (nextMask & EFFICIENCY) == 0 ? 0 : Math.clamp(efficient, 1, 5);
        capacityModule = (nextMask & CAPACITY) == 0 ? 0 : Math.clamp(capacityModule, 1, 5);
        long capacity = (long) baseCapacity(nextTier) * UpgradeStats.capacity(capacityModule);
        // Refused before any state changes when the stored energy would not fit the new capacity.
        if (energy.stored() > capacity) return false;
        long stored = energy.stored();
        tier = nextTier; mask = nextMask; efficiencyLevel = efficient; capacityLevel = capacityModule;
        rebuild(stored);
        return true;
    }

    private void rebuild(long stored) {
        energy = new EnergyBuffer((long) baseCapacity(tier) * UpgradeStats.capacity(capacityLevel), inputLimit(), 16);
        energy.restore(stored);
    }

    /** Apply one machine tick with the current reserve, coolant and multiblock state. */
    public long tick(boolean formed, boolean coolant) { return tick(formed, coolant, 3); }

    public long tick(boolean formed, boolean coolant, int coolingStrength) {
        long before = energy.stored(); cooling = false; fansPowered = false;
        // Below tier 3 there is no heat; the return is the energy taken this tick.
        if (tier < 3) { if (online(true)) energy.extract(maintenance(), false); return before - energy.stored(); }
        boolean running = online(formed);
        // Fans also run after shutdown while still above ambient, and are paid before maintenance,
        // so each needs its own reserve.
        if (formed && (running || temperature > AMBIENT)
                && energy.stored() >= coolingCost()) {
            energy.extract(coolingCost(), false);
            fansPowered = true;
            if (coolant) { temperature = Math.max(AMBIENT, temperature - Math.clamp(coolingStrength, 1, 6)); cooling = true; }
        }
        // Between 600 and 800 the latch holds, so a store that overheated stays off until it has
        // cooled well below the trip point.
        if (overheated && temperature <= RESTART) overheated = false;
        if (formed && !overheated && energy.stored() >= maintenance()) {
            energy.extract(maintenance(), false); temperature = Math.min(OVERHEAT, temperature + 1);
        }
        else if (++thermalClock >= 20) { thermalClock = 0; temperature = Math.max(AMBIENT, temperature - 1); }
        if (temperature >= OVERHEAT) overheated = true;
        return before - energy.stored();
    }

    public void restore(long stored, int temperature, boolean overheated, int clock) {
        energy.restore(stored); this.temperature = Math.clamp(temperature, AMBIENT, OVERHEAT);
        // A saved overheat survives only above 600, and a temperature of 800 always sets it.
        this.overheated = overheated && this.temperature > RESTART || this.temperature >= OVERHEAT;
        thermalClock = Math.clamp(clock, 0, 19); cooling = false;
    }
}
