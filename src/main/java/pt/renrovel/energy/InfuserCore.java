/*
 * A processor core preset that passes 2 to ProcessorCore. A regular process costs 32 × 200 = 6,400
 * energy, while the amethyst constants double both the rate and the duration, giving 64 × 400 =
 * 25,600 energy.
 */
package pt.renrovel.energy;

import pt.renrovel.machine.MachineTier;

public final class InfuserCore extends ProcessorCore {
    public static final long CAPACITY = 16_000L;
    public static final long MAX_INPUT = 256L;
    public static final long ENERGY_PER_TICK = 32L;
    public static final long AMETHYST_ENERGY_PER_TICK = 64L;
    public static final int PROCESS_TICKS = 200;
    public static final int AMETHYST_PROCESS_TICKS = 400;
    public static final int CRYSTAL = 1;
    public static final int AMETHYST = 2;
    public static final int FIELD_PROCESSOR = 3;
    public static final int REGISTERED_INFUSION = 4;

    public InfuserCore() {
        this(MachineTier.BASIC);
    }

    public InfuserCore(MachineTier tier) {
        super(tier, 2);
    }
}
