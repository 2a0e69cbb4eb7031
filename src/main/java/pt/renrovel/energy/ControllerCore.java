/*
 * Keeps a controller's energy buffer for tier 1 to 3 and a three-bit module mask (1 efficiency, 2
 * speed, 4 capacity), and each tick draws a maintenance cost from it.
 */
package pt.renrovel.energy;

import pt.renrovel.machine.UpgradeStats;

/** Integer energy accounting for controllers. */
public final class ControllerCore {
	private int tier, mask, efficient, speed, capacityLevel;
	private EnergyBuffer energy;
	public ControllerCore(int tier) { this.tier = Math.clamp(tier, 1, 3); rebuild(0L); }
	public int tier() { return tier; } public int mask() { return mask; } public EnergyBuffer energy() { return energy; }
	/**
	 * Doubles per tier: 16,000, 32,000, 64,000.
	 */
	public static int baseCapacity(int tier) { return 16_000 << Math.clamp(tier - 1, 0, 2); }
	public int inputLimit() { return (256 << (tier - 1)) * UpgradeStats.capacity(capacityLevel); }
	public int maintenance() { return StorageCore.passiveCost((4 << (tier - 1)) * (speed > 0 ? 2 : 1), efficient); }
	/**
	 * The base interval is 20, 10 or 5 ticks; speed level 1 halves it rounding up, so 5 becomes 3.
	 */
	public int interval() { int base=20>>(tier-1); return speed == 1 ? (base+1)/2 : UpgradeStats.ticks(base, speed); }
	public int animationStep() { return 120 / interval(); }
	/**
	 * Online only while a whole maintenance payment is stored; tick draws nothing otherwise.
	 */
	public boolean online() { return energy.stored() >= maintenance(); }
	public boolean configure(int nextTier, int nextMask) { return configure(nextTier, nextMask, (nextMask & 1) != 0 ? 1 : 0, (nextMask & 2) != 0 ? 1 : 0, (nextMask & 4) != 0 ? 1 : 0); }
	public int efficiencyLevel() { return efficient; } public int speedLevel() { return speed; } public int capacityLevel() { return capacityLevel; }
	public boolean configure(int nextTier, int nextMask, int efficiencyLevel, int speedLevel, int capacityModule) {
		// Levels are forced to 0 when their bit is clear and into 1..5 when it is set.
		nextTier=Math.clamp(nextTier,1,3); nextMask&=7; efficiencyLevel=(nextMask&1)!=0?Math.clamp(efficiencyLevel,1,5):0; speedLevel=(nextMask&2)!=0?Math.clamp(speedLevel,1,5):0; capacityModule=(nextMask&4)!=0?Math.clamp(capacityModule,1,5):0;
		// A tier holds at most as many modules as its number, and the stored energy must fit the
		// new buffer.
		if (Integer.bitCount(nextMask) > nextTier || energy.stored() > (long)baseCapacity(nextTier)*UpgradeStats.capacity(capacityModule)) return false;
		long stored = energy.stored(); tier = nextTier; mask = nextMask; efficient = efficiencyLevel; speed = speedLevel; capacityLevel = capacityModule; rebuild(stored); return true;
	}
	private void rebuild(long stored) { energy = new EnergyBuffer((long)baseCapacity(tier)*UpgradeStats.capacity(capacityLevel), inputLimit(), 32L); energy.restore(stored); }
	public long tick() { return online() ? energy.extract(maintenance(), false) : 0L; }
}
