package pt.renrovel.energy;

import pt.renrovel.machine.UpgradeStats;

/** Tier-scaled storage capacity helpers for the three energy cell tiers. */
public final class CellCore {
	/** Basic cells hold 256k FE and transfer 256 FE/t; each higher tier multiplies both by four. */
	public static long capacity(int tier) { return 256_000L << (2 * (Math.clamp(tier, 1, 3) - 1)); }
	/**
	 * Tier is clamped to 1..3, giving 256, 1,024 or 4,096.
	 */
	public static long transfer(int tier) { return 256L << (2 * (Math.clamp(tier, 1, 3) - 1)); }
	/**
	 * Face bit 0 selects capacity level 1.
	 */
	public static EnergyBuffer buffer(int tier, int faces, long stored) { return buffer(tier, faces, (faces & 1) != 0 ? 1 : 0, stored); }
	public static EnergyBuffer buffer(int tier, int faces, int capacityLevel, long stored) {
		// Face bit 1 doubles the second limit and bit 2 the third.
		EnergyBuffer result = new EnergyBuffer(capacity(tier) * UpgradeStats.capacity(capacityLevel), transfer(tier) * ((faces & 2) != 0 ? 2 : 1), transfer(tier) * ((faces & 4) != 0 ? 2 : 1));
		result.restore(stored);
		return result;
	}
	private CellCore() {}
}
