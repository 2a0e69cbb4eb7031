/*
 * Accounts for a fuel-burning generator: an energy buffer sized by tier, profile and up to three
 * upgrades, plus the energy left in the current fuel unit. tick starts a new unit only when the
 * last is spent and the caller reports fuel, then feeds the buffer at a rate fixed when that unit
 * started. Upgrade changes and tier promotions rebuild the buffer around the stored energy.
 * restoreState rebuilds everything from saved values and rejects totals and rates that match no
 * configuration.
 */
package pt.renrovel.energy;

import java.util.Arrays;
import java.util.Objects;

import pt.renrovel.machine.MachineTier;
import pt.renrovel.machine.MachineUpgrade;
import pt.renrovel.machine.UpgradeStats;

/** Tier-scaled integer-only combustion generator accounting. */
public class CombustionCore {
	public static final int BASE_CAPACITY = 8_000, UPGRADED_CAPACITY = 16_000;
	public static final int BASE_RATE = 16, FAST_RATE = 32;
	public static final int BASE_FUEL_ENERGY = 3_200, EFFICIENT_FUEL_ENERGY = 4_000, MAX_EXTRACTION = 64;
	public static final int INDUSTRIAL_CAPACITY = 16_000, INDUSTRIAL_UPGRADED_CAPACITY = 32_000;
	public static final int INDUSTRIAL_RATE = 32, INDUSTRIAL_FAST_RATE = 64;
	public static final int INDUSTRIAL_FUEL_ENERGY = 5_120, INDUSTRIAL_EFFICIENT_FUEL_ENERGY = 6_400, INDUSTRIAL_EXTRACTION = 128;
	public static final int ADVANCED_CAPACITY = 64_000, ADVANCED_UPGRADED_CAPACITY = 128_000;
	public static final int ADVANCED_RATE = 64, ADVANCED_FAST_RATE = 128;
	public static final int ADVANCED_FUEL_ENERGY = 8_192, ADVANCED_EFFICIENT_FUEL_ENERGY = 10_240, ADVANCED_EXTRACTION = 256;
	private MachineTier tier;
	private final GeneratorProfile profile;
	/**
	 * Always three entries; the slot accessors and checks read only the first tier.upgradeSlots().
	 */
	private final MachineUpgrade[] upgrades = { MachineUpgrade.NONE, MachineUpgrade.NONE, MachineUpgrade.NONE };
	private EnergyBuffer energy;
	/**
	 * activeGenerationRate is captured when a fuel unit starts, so upgrade changes in mid-burn do
	 * not alter it.
	 */
	private int remainingFuelEnergy, totalFuelEnergy, activeGenerationRate = BASE_RATE;
	private boolean generating;

	public CombustionCore() { this(MachineTier.BASIC); }
	public CombustionCore(MachineTier tier) { this(tier, GeneratorProfile.COMBUSTION); }
	protected CombustionCore(MachineTier tier, GeneratorProfile profile) { this.tier = Objects.requireNonNull(tier); this.profile = Objects.requireNonNull(profile); rebuildEnergy(0L); }
	public MachineTier tier() { return tier; }
	public GeneratorProfile profile() { return profile; }
	public MachineUpgrade upgrade() { return upgrades[0]; }
	public MachineUpgrade upgrade(int slot) { return slot >= 0 && slot < tier.upgradeSlots() ? upgrades[slot] : MachineUpgrade.NONE; }
	public boolean hasUpgrade(MachineUpgrade type) { if (type == MachineUpgrade.NONE) return false; for (int i=0;i<tier.upgradeSlots();i++) if (upgrades[i].is(type)) return true; return false; }
	public int level(MachineUpgrade kind) { return UpgradeStats.level(upgrades, kind); }
	/**
	 * Doubles per level, but level 5 jumps to 64 instead of 32; level 3 gives 8.
	 */
	private static int speedFactor(int level) { return level >= 5 ? 64 : 1 << level; }
	/**
	 * Percent bonus per efficiency level with integer division: a yield of 3,200 at level 2 gives
	 * 3,200 * 160 / 100 = 5,120; unknown levels use 100.
	 */
	private int configuredYield(MachineTier tier, int level) { int factor=level==1?125:level==2?160:level==3?200:level==4?300:level==5?500:100; return profile.fuelYield(tier) * factor / 100; }
	public int baseCapacity() { return profile.baseCapacity(tier); }
	public static int baseCapacity(MachineTier tier) { return switch(tier){case BASIC->BASE_CAPACITY;case INDUSTRIAL->INDUSTRIAL_CAPACITY;case QUANTUM->ADVANCED_CAPACITY;}; }
	public int maxExtraction() { return profile.outputLimit(tier) * speedFactor(level(MachineUpgrade.SPEED)); }
	public static int outputLimit(MachineTier tier) { return switch(tier){case BASIC->MAX_EXTRACTION;case INDUSTRIAL->INDUSTRIAL_EXTRACTION;case QUANTUM->ADVANCED_EXTRACTION;}; }
	public EnergyBuffer energy() { return energy; }
	public int remainingFuelEnergy() { return remainingFuelEnergy; }
	public int totalFuelEnergy() { return totalFuelEnergy; }
	public boolean isGenerating() { return generating; }
	public int generationRate() { return remainingFuelEnergy > 0 ? activeGenerationRate : configuredGenerationRate(); }
	public int configuredGenerationRate() { return profile.baseRate(tier) * speedFactor(level(MachineUpgrade.SPEED)); }
	private int configuredRate(MachineTier tier, boolean speed) { return profile.baseRate(tier) * (speed ? 2 : 1); }
	public int activeGenerationRate() { return activeGenerationRate; }
	public int fuelYield() { return configuredYield(tier, level(MachineUpgrade.EFFICIENCY)); }
	public static int capacityFor(MachineUpgrade upgrade) { return BASE_CAPACITY * UpgradeStats.buffer(new MachineUpgrade[] { upgrade }); }

	public boolean canChangeUpgrade(MachineUpgrade next) { return canChangeUpgrade(0, next); }
	public boolean canChangeUpgrade(int slot, MachineUpgrade next) {
		// Rejects null, a slot past this tier's count and an upgrade the tier disallows.
		if (next == null || slot < 0 || slot >= tier.upgradeSlots() || !next.allowed(tier)) return false;
		MachineUpgrade[] changed = upgrades.clone(); changed[slot] = next;
		// The same kind may not sit in two slots; NONE is exempt so that slots can be emptied.
		for (int other=0; other<tier.upgradeSlots(); other++) if (other != slot && next != MachineUpgrade.NONE && upgrades[other].is(next)) return false;
		// Capacity is checked for the changed set, so removing a buffer upgrade cannot leave
		// energy above the new size.
		return energy.stored() <= (long)baseCapacity() * UpgradeStats.buffer(changed);
	}
	public boolean changeUpgrade(MachineUpgrade next) { return changeUpgrade(0, next); }
	public boolean changeUpgrade(int slot, MachineUpgrade next) { if (!canChangeUpgrade(slot,next)) return false; long stored = energy.stored(); upgrades[slot] = next; rebuildEnergy(stored); return true; }
	public boolean promoteToIndustrial() {
		if (tier != MachineTier.BASIC) return false;
		long stored = energy.stored(); tier = MachineTier.INDUSTRIAL; rebuildEnergy(stored); return true;
	}
	public boolean promoteToQuantum() {
		if (tier != MachineTier.INDUSTRIAL) return false;
		long stored = energy.stored(); tier = MachineTier.QUANTUM; rebuildEnergy(stored); return true;
	}
	/**
	 * The input limit is at least twice the base rate, even without a speed upgrade.
	 */
	private void rebuildEnergy(long stored) { energy = new EnergyBuffer((long)baseCapacity() * UpgradeStats.buffer(upgrades), profile.baseRate(tier) * Math.max(2, speedFactor(level(MachineUpgrade.SPEED))), maxExtraction()); energy.restore(stored); }

	public long tick(boolean hasFuel) {
		generating = false;
		// With no fuel unit in progress and none offered, nothing starts.
		if (remainingFuelEnergy == 0 && !hasFuel) return 0L;
		int amount = remainingFuelEnergy == 0 ? generationRate() : Math.min(generationRate(), remainingFuelEnergy);
		// All-or-nothing: if the buffer cannot take the whole amount, the tick does nothing and no
		// new unit is begun.
		if (energy.capacity()-energy.stored() < amount) return 0L;
		// Fixes the rate for the whole unit; amount was already computed from this same configured
		// rate.
		if (remainingFuelEnergy == 0) {
			totalFuelEnergy = fuelYield(); remainingFuelEnergy = totalFuelEnergy; activeGenerationRate = configuredGenerationRate();
		}
		// generating is true only in a tick that produced energy, since it is cleared at the top.
		long produced = energy.receive(amount,false); remainingFuelEnergy -= (int)produced; generating = produced > 0L; return produced;
	}

	/**
	 * Rebuilds a saved rate from the installed upgrade's speed level, as profile.baseRate(tier)
	 * times speedFactor of that level.
	 */
	public void restoreState(long stored, int remaining, int total, MachineUpgrade installed) { restoreState(stored,remaining,total,installed,profile.baseRate(tier)*speedFactor(installed.is(MachineUpgrade.SPEED) ? installed.level() : 0)); }
	public void restoreState(long stored, int remaining, int total, MachineUpgrade installed, int savedRate) { restoreState(stored,remaining,total,installed,MachineUpgrade.NONE,savedRate); }
	public void restoreState(long stored, int remaining, int total, MachineUpgrade first, MachineUpgrade second, int savedRate) { restoreState(stored,remaining,total,first,second,MachineUpgrade.NONE,savedRate); }
	public void restoreState(long stored, int remaining, int total, MachineUpgrade first, MachineUpgrade second, MachineUpgrade third, int savedRate) { restoreState(stored,remaining,total,first,second,third,savedRate,false); }
	public void restoreState(long stored, int remaining, int total, MachineUpgrade first, MachineUpgrade second, MachineUpgrade third, int savedRate, boolean leveled) {
		MachineUpgrade[] installed = {first, second, third}; Arrays.fill(upgrades, MachineUpgrade.NONE);
		// A slot repeating an earlier slot's kind is cleared, and slots past this tier's count
		// stay NONE.
		for (int i=0;i<tier.upgradeSlots();i++) { boolean duplicate=false; for(int earlier=0;earlier<i;earlier++) if (upgrades[earlier].is(installed[i])) duplicate=true; upgrades[i]=duplicate ? MachineUpgrade.NONE : installed[i]; }
		rebuildEnergy(stored); MachineTier t=null; int efficient=0; tierSearch:
		for (MachineTier candidate : Arrays.asList(MachineTier.values()).reversed()) {
			// The saved total is matched against the yields of this tier first, then lower ones;
			// without leveled, only efficiency levels 0 and 1 are tried.
			if (candidate.number() <= tier.number()) for (int e=0;e<= (leveled ? (candidate==MachineTier.BASIC?2:candidate==MachineTier.INDUSTRIAL?4:5):1);e++) if (total == configuredYield(candidate,e)) { t=candidate; efficient=e; break tierSearch; }
		}
		// A total that matches no yield discards the fuel unit.
		totalFuelEnergy = t == null ? 0 : total;
		// Clamped into 0..total, so remaining is 0 when the total was rejected.
		remainingFuelEnergy = Math.clamp(remaining, 0, totalFuelEnergy);
		int baseRate = profile.baseRate(t == null ? MachineTier.BASIC : t);
		activeGenerationRate = baseRate;
		// The saved rate survives only if it equals a speed-scaled base rate; otherwise the base
		// rate is kept. Without leveled, only speed 1 counts, so a base of 16 accepts 32. At basic
		// tier, a match at an efficiency level above 0 rejects any saved rate.
		for(int speed=1;speed<= (leveled ? (t==MachineTier.BASIC?2:t==MachineTier.INDUSTRIAL?4:5):1);speed++) if (savedRate == baseRate*speedFactor(speed) && (t != MachineTier.BASIC || efficient <= 0)) activeGenerationRate = savedRate;
		generating = false;
	}
}
