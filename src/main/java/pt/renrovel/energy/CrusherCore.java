/*
 * Builds a ProcessorCore at the given tier, basic by default, with 0 as the second argument; this
 * class itself reads none of its public constants.
 */
package pt.renrovel.energy;

import pt.renrovel.machine.MachineTier;

/** Stored-energy accounting for the crusher. */
public final class CrusherCore extends ProcessorCore {
	public static final long CAPACITY = 16_000L;
	public static final long MAX_INPUT = 256L;
	public static final long ENERGY_PER_TICK = 32L;
	public static final int PROCESS_TICKS = 100;
	public static final int REGISTERED_CRUSHING = 4;
	public CrusherCore() { this(MachineTier.BASIC); }
	public CrusherCore(MachineTier tier) { super(tier, 0); }
}
