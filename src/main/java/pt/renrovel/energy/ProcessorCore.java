/*
 * Runs a machine that spends buffered energy to advance one recipe at a time, with cycle length,
 * energy and buffer limits taken from the tier, three module slots and the integer kind. A cycle's
 * length and total are locked when progress is zero, so later tier or module changes only affect
 * the next cycle. Each tick pays one slice of the locked total and reports completion once. Tier
 * and module changes go through rebuild, which replaces the buffer but carries the stored energy
 * across. The restoreState overloads accept saved progress only for a recipe this core can process
 * and, in the exact form, only when the cycle figures match a tier and module levels the search
 * allows.
 */
package pt.renrovel.energy;

import java.util.Arrays;
import java.util.Objects;

import pt.renrovel.machine.MachineTier;
import pt.renrovel.machine.MachineUpgrade;
import pt.renrovel.machine.UpgradeStats;

/** Automatic QF processor with one ordered recipe and tier/module performance. */
public class ProcessorCore {
    /**
     * Selects the recipe tables, recipe range and extract limit; kind 2 starts on recipe 1, other
     * kinds on recipe 0, which canProcess rejects.
     */
    private final int kind;
    private MachineTier tier;
    private final MachineUpgrade[] modules = {MachineUpgrade.NONE, MachineUpgrade.NONE, MachineUpgrade.NONE};
    /**
     * cycleTicks and cycleTotal hold the locked figures of the running cycle; progress counts the
     * slices already paid and stays below cycleTicks.
     */
    private EnergyBuffer energy; private int progress, recipeId; private int cycleTicks, cycleTotal; private boolean working;

    /** Start on the default recipe with its legacy cycle and an empty buffer. */
    protected ProcessorCore(MachineTier tier, int kind) {
        this.kind = kind;
        this.tier = Objects.requireNonNull(tier);
        recipeId = kind == 2 ? 1 : 0;
        cycleTicks = legacyTicks(recipeId);
        cycleTotal = baseTotal(recipeId);
        rebuild(0L);
    }

    public MachineTier tier() { return tier; }
    public MachineUpgrade upgrade(int slot) { return slot < 0 || slot >= tier.upgradeSlots() ? MachineUpgrade.NONE : modules[slot]; }
    public int level(MachineUpgrade kind) { return UpgradeStats.level(modules, kind); }
    public boolean hasUpgrade(MachineUpgrade type) { return level(type) > 0; }
    public static int baseCapacity(MachineTier tier) { return switch (tier) { case BASIC -> 16000; case INDUSTRIAL -> 32000; case QUANTUM -> 128000; }; }
    public int baseCapacity() { return baseCapacity(tier); }
    /**
     * The base of 256 doubles for each tier number above 1, so number 3 gives 1,024 before the
     * speed and capacity levels scale it.
     */
    public int inputLimit() { return (256 << (tier.number() - 1)) * UpgradeStats.input(level(MachineUpgrade.SPEED), level(MachineUpgrade.CAPACITY)); }
    public EnergyBuffer energy() { return energy; }
    public int progress() { return progress; }
    public int recipeId() { return recipeId; }
    public boolean isWorking() { return working; }

    /**
     * Kind 2 durations halve per tier number (recipe 3: 800, 400, 200 for numbers 1 to 3); kind 1
     * recipe 4 is a flat 200; the rest use 100, 50 or 20 by tier.
     */
    protected int recipeTicks(MachineTier t, int recipe) { return kind == 2 ? (recipe == 3 ? 800 : recipe == 2 ? 400 : 200) / (1 << (t.number() - 1))
                : (kind == 1 && recipe == 4 ? 200 : (t == MachineTier.BASIC ? 100 : t == MachineTier.INDUSTRIAL ? 50 : 20)); }
    protected int baseTotal(int recipe) { return kind == 0 ? 3200 : (kind == 1 ? (recipe == 4 ? 32000 : 1600)
            : (recipe == 3 ? 64000 : recipe == 2 ? 25600 : 6400)); }
    /**
     * These lengths do not vary by tier, so kind 0 at QUANTUM restores a 100-tick cycle where
     * recipeTicks gives 20.
     */
    protected int legacyTicks(int recipe) { return kind == 2 ? (recipe == 3 ? 200 : recipe == 2 ? 400 : 200) : (kind == 1 && recipe == 4 ? 200 : 100); }
    public int configuredTicks(int recipe) { return UpgradeStats.ticks(recipeTicks(tier, recipe), level(MachineUpgrade.SPEED)); }
    public int configuredTotal(int recipe) { return UpgradeStats.energy(baseTotal(recipe), level(MachineUpgrade.EFFICIENCY)); }
    /**
     * Rounds up, so 25,600 over 300 ticks reports 86 per tick; the charge actually taken each tick
     * comes from nextCost.
     */
    public int configuredCost(int recipe) { return (configuredTotal(recipe) + configuredTicks(recipe) - 1) / configuredTicks(recipe); }
    /**
     * Mid-cycle these report the locked cycle, otherwise the figures the next cycle would lock.
     */
    public int processTicks() { return progress > 0 ? cycleTicks : configuredTicks(recipeId); }
    public long energyPerTick() { return progress > 0 ? nextCost() : configuredCost(recipeId); }
    public int cycleTicks() { return cycleTicks; }
    public int cycleTotal() { return cycleTotal; }
    public int cycleCost() { return (cycleTotal + cycleTicks - 1) / cycleTicks; }
    /**
     * Pays floor(total*(p+1)/ticks) minus floor(total*p/ticks), so the slices sum to exactly
     * cycleTotal: 100 over 3 ticks costs 33, 33, 34. The long casts keep total times progress from
     * overflowing int.
     */
    private int nextCost() { return (int) ((long) cycleTotal * (progress + 1) / cycleTicks - (long) cycleTotal * progress / cycleTicks); }

    public boolean canProcess(int recipe) {
        // Recipes run from 1 to 4, or to 5 for kind 1; kind 1 recipe 4 and kind 2 recipe 3 also
        // need the QUANTUM tier.
        int limit = switch (kind) {case 0 -> 4; case 1 -> 5; default -> 4;};
        return recipe >= 1 && recipe <= limit && ((kind != 1 || recipe != 4) && (kind != 2 || recipe != 3) || tier == MachineTier.QUANTUM);
    }

    public void resetProgress() { progress = 0; working = false; }

    private void rebuild(long stored) {
        int speed = level(MachineUpgrade.SPEED);
        // A speed level of 2 or more lifts the extract limit to a value far above any per-tick
        // cost. Below that, each limit covers the kind's dearest cycle at speed 1 (the magma
        // core, kind 4: 128,000 over 100 ticks).
        long extract = speed >= 2 ? 4194304L : kind == 0 ? 320L : (kind == 1
                ? (tier == MachineTier.QUANTUM ? 320L : 160L) : kind == 4 ? 1280L : (tier == MachineTier.QUANTUM ? 640L : 128L << (tier.number() - 1)));
        energy = new EnergyBuffer((long) baseCapacity() * UpgradeStats.buffer(modules), inputLimit(), extract);
        energy.restore(stored);
    }

    public boolean canChangeUpgrade(int slot, MachineUpgrade next) {
        // Null, out-of-range slots and modules not allowed at this tier are refused.
        if (next == null || slot < 0 || slot >= tier.upgradeSlots() || !next.allowed(tier)) return false;
        MachineUpgrade[] changed = modules.clone(); changed[slot] = next;
        // NONE may fill any number of slots, but any other module may appear only once across the
        // tier's slots.
        for (int n = 0; n < tier.upgradeSlots(); n++) if (n != slot && next != MachineUpgrade.NONE && changed[n].is(next)) return false;
        // A change that would shrink capacity below the energy already stored is refused, so
        // removing a module never drops energy.
        return energy.stored() <= (long) baseCapacity() * UpgradeStats.buffer(changed);
    }
    public boolean changeUpgrade(int slot, MachineUpgrade next) {
        if (!canChangeUpgrade(slot, next)) return false;
        long stored = energy.stored(); modules[slot] = next; rebuild(stored); return true;
    }

    /**
     * Only a step of exactly one tier number upward is accepted; modules stay in place and the
     * stored energy moves into the rebuilt buffer.
     */
    public boolean promote(MachineTier next) { if (next.number() != tier.number() + 1) return false; long stored = energy.stored(); tier = next; rebuild(stored); return true; }

    /**
     * True maps to recipe 1 and false to recipe 0, which canProcess rejects, so false never
     * advances.
     */
    public boolean tick(boolean input, boolean room) { return tick(input ? 1 : 0, room); }

    /** Advance one machine-side tick; returns true only after a complete cycle. */
    public boolean tick(int recipe, boolean room) {
        working = false; if (!canProcess(recipe)) return false; if (recipeId != recipe) { recipeId = recipe; progress = 0; }
        // Locking the figures only at progress zero keeps every slice of one cycle on the same
        // total.
        if (progress == 0) { cycleTicks = configuredTicks(recipe); cycleTotal = configuredTotal(recipe); }
        int due = nextCost();
        // The first extract call, made with true, must report the full slice before the second
        // call takes it; a short result or no room leaves progress as it is and working false.
        if (!room || energy.extract(due, true) != due) return false; energy.extract(due, false); working = true;
        if (++progress == cycleTicks) { progress = 0; return true; }
        return false;
    }

    /** Legacy simple state; restores progress for the first recipe. */
    public void restoreState(long stored, int paid) { restoreState(stored, paid, 1); }

    /** Legacy state. Valid compatible progress is accepted only for that recipe. */
    public void restoreState(long stored, int paid, int recipe) {
        energy.restore(stored);
        boolean valid = canProcess(recipe);
        recipeId = valid ? recipe : (kind == 2 ? 1 : 0);
        // Legacy saves carry no module effect, so the cycle uses the unscaled legacy length and
        // base total.
        cycleTicks = legacyTicks(recipeId);
        cycleTotal = baseTotal(recipeId);
        // Clamping to cycleTicks - 1 keeps a restored cycle from already sitting at completion.
        progress = valid ? Math.clamp(paid, 0, cycleTicks - 1) : 0;
        working = false;
    }

    /** Exact cycle state; modules are clamped by this tier. */
    public void restoreState(long stored, int paid, int recipe, int ticks, int cost, MachineUpgrade first,
            MachineUpgrade second, MachineUpgrade third) { restoreState(stored, paid, recipe, ticks, cost, first, second, third, -1); }

    /** Exact per-cycle state. Accepted only when it belongs to a module path allowed by this core. */
    public void restoreState(long stored, int paid, int recipe, int ticks, int cost, MachineUpgrade first,
            MachineUpgrade second, MachineUpgrade third, int total) {
        // Each saved module is kept only when non-null, allowed at this tier and not already in an
        // earlier slot; slots past upgradeSlots stay NONE.
        Arrays.fill(modules, MachineUpgrade.NONE);
        MachineUpgrade[] saved = {first, second, third};
        for (int n = 0; n < tier.upgradeSlots(); n++) {
            MachineUpgrade next = saved[n]; boolean duplicate = false;
            for (int k = 0; k < n; k++) if (next != MachineUpgrade.NONE && modules[k].is(next)) duplicate = true;
            modules[n] = next != null && next.allowed(tier) && !duplicate ? next : MachineUpgrade.NONE;
        }
        rebuild(stored);
        boolean recipeValid = canProcess(recipe); recipeId = recipeValid ? recipe : (kind == 2 ? 1 : 0);
        // Without a saved total the total is taken as ticks times cost; since cost is rounded up,
        // this matches only a total that divides evenly, e.g. 100 ticks at 32 gives 3,200.
        int exact = total < 0 ? ticks * cost : total;
        boolean valid = false;
        // Searches each tier up to the current one that may run this recipe, with speed and
        // efficiency levels 0 to 1 when no total was saved and 0 to 5 otherwise, for a pair that
        // reproduces the saved ticks, total and rounded cost.
        for (MachineTier old : MachineTier.values()) if (old.number() <= tier.number()
                && ((kind != 1 || recipe != 4) && (kind != 2 || recipe != 3) || old == MachineTier.QUANTUM))
                    for (int speed = 0; speed <= (total < 0 ? 1 : 5); speed++)
                    for (int efficient = 0; efficient <= (total < 0 ? 1 : 5); efficient++) {
                // BASIC allows levels of at most 2 and never both modules at once; INDUSTRIAL
                // allows at most 4.
                if ((old == MachineTier.BASIC) && speed > 0 && efficient > 0) continue;
                if (old == MachineTier.BASIC && (speed > 2 || efficient > 2)) continue;
                if (old == MachineTier.INDUSTRIAL && (speed > 4 || efficient > 4)) continue;
                int duration = UpgradeStats.ticks(recipeTicks(old, recipeId), speed);
                int amount = UpgradeStats.energy(baseTotal(recipeId), efficient);
                if (ticks == duration && exact == amount && cost == (amount + duration - 1) / duration) valid = true;
            }
        // An unmatched save falls back to the current configuration and loses its progress.
        cycleTicks = valid ? ticks : configuredTicks(recipeId);
        cycleTotal = valid ? exact : configuredTotal(recipeId);
        progress = recipeValid && valid ? Math.clamp(paid, 0, cycleTicks - 1) : 0;
        working = false;
    }
}
