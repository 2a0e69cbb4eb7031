/*
 * A processor core preset for the given tier, passing 1 to ProcessorCore. It fixes a 100-tick
 * process at 16 energy per tick, and the no-argument form uses BASIC.
 */
package pt.renrovel.energy;

import pt.renrovel.machine.MachineTier;

public final class FurnaceCore extends ProcessorCore {
    public static final long CAPACITY = 16_000L;
    public static final long MAX_INPUT = 256L;
    public static final long ENERGY_PER_TICK = 16L;
    public static final int PROCESS_TICKS = 100;
    public static final int CONTAINMENT_ALLOY = 4;
    public static final int REGISTERED_SMELTING = 5;

    public FurnaceCore() {
        this(MachineTier.BASIC);
    }

    public FurnaceCore(MachineTier tier) {
        super(tier, 1);
    }
}
