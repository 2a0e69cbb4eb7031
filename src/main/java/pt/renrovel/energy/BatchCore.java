/*
 * Tracks one fixed-cost job paid in integer energy one tick at a time, under a single upgrade that
 * scales input rate, buffer size, cost and duration. begin sets the scaled cost and tick count,
 * and each tick() pays the next slice only if the buffer can cover it whole. ready() reports when
 * every tick is paid, and complete() clears the job.
 */
package pt.renrovel.energy;

import pt.renrovel.machine.MachineUpgrade;
import pt.renrovel.machine.UpgradeStats;

/** Fixed-batch integer energy and processing gate. */
public class BatchCore {
	private final int capacity;
	private final int input;
	private final int maxRecipe;
	private MachineUpgrade upgrade = MachineUpgrade.NONE;
	private EnergyBuffer energy;
	private int progress;
	private int total;
	private int duration;

	protected BatchCore(int capacity, int input) { this(capacity, input, 0); }
	protected BatchCore(int capacity, int input, int maxRecipe) {
		this.capacity = capacity; this.input = input; this.maxRecipe = maxRecipe; energy = buffer(0L);
	}

	/**
	 * Only one upgrade is installed, so at most one of the two levels passed is non-zero.
	 */
	public int inputLimit() { return input * UpgradeStats.input(upgrade.is(MachineUpgrade.SPEED) ? upgrade.level() : 0, upgrade.is(MachineUpgrade.CAPACITY) ? upgrade.level() : 0); }
	private long capacity(MachineUpgrade module) {
		// Takes the larger of the capacity and speed multipliers; any other upgrade keeps the base
		// size.
		long reserve = (long)capacity * Math.max(module.is(MachineUpgrade.CAPACITY) ? UpgradeStats.capacity(module.level()) : 1, module.is(MachineUpgrade.SPEED) ? UpgradeStats.workBuffer(module.level()) : 1);
		// At speed level 5 the buffer must hold 64 units of maxRecipe, so maxRecipe 1,000 gives at
		// least 64,000; with the two-argument constructor maxRecipe is 0 and no floor applies.
		return module.is(MachineUpgrade.SPEED) && module.level() == 5 ? Math.max(reserve, (long)maxRecipe * 64L) : reserve;
	}
	private EnergyBuffer buffer(long stored) { EnergyBuffer result = new EnergyBuffer(capacity(upgrade), inputLimit(), upgrade.level() >= 2 ? 1L << 22 : 1L << 11); result.restore(stored); return result; }

	public EnergyBuffer energy() { return energy; }
	public MachineUpgrade upgrade() { return upgrade; }
	public int progress() { return progress; } public int total() { return total; } public int duration() { return duration; }
	public boolean running() { return duration > 0; }
	public boolean ready() { return running() && progress == duration; }
	public int configuredCost(int amount) { return UpgradeStats.energy(amount, upgrade.is(MachineUpgrade.EFFICIENCY) ? upgrade.level() : 0); }
	public int configuredTicks(int ticks) { return UpgradeStats.ticks(ticks, upgrade.is(MachineUpgrade.SPEED) ? upgrade.level() : 0); }

	/**
	 * Refused when the stored energy would not fit, so swapping to a smaller buffer never discards
	 * energy.
	 */
	public boolean canChange(MachineUpgrade next) { return next != null && energy.stored() <= capacity(next); }
	public boolean change(MachineUpgrade next) {
		if (!canChange(next)) return false;
		long stored = energy.stored(); upgrade = next; energy = buffer(stored); return true;
	}

	public boolean begin(int cost, int ticks) {
		if (running() || cost <= 0 || ticks <= 0) return false;
		total = configuredCost(cost); duration = configuredTicks(ticks); progress = 0; return true;
	}
	public int spent() { return running() ? (int)((long)total * progress / duration) : 0; }
	/**
	 * Each slice is the difference of two floored prefixes, so the slices sum to total exactly:
	 * total 10 over 3 ticks gives prefixes 3, 6, 10 and pays 3, 3, 4.
	 */
	public int nextCost() { return running() && !ready() ? (int)((long)total * (progress + 1) / duration) - spent() : 0; }
	public boolean tick() {
		if (!running() || ready()) return false;
		int cost = nextCost();
		// Simulated first, so a short buffer leaves both progress and energy untouched.
		if (energy.extract(cost, true) != cost) return false;
		energy.extract(cost, false); progress++; return true;
	}
	public void complete() { duration = total = progress = 0; }

	public void restore(long stored, MachineUpgrade module, int paid, int cost, int ticks) {
		upgrade = module == null ? MachineUpgrade.NONE : module; energy = buffer(stored);
		// The saved cost is taken as already scaled; out-of-range values drop the job instead of
		// resuming it.
		if (cost > 0 && cost <= 2000000 && ticks > 0 && ticks <= 1600) { total = cost; duration = ticks; progress = Math.clamp(paid, 0, ticks); }
		else complete();
	}
}
