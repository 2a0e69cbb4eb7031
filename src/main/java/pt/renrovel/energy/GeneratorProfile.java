/*
 * Generator presets that scale fixed per-tier tables. Capacity is multiplied by capacityFactor,
 * while rate, fuel yield and output are multiplied by powerFactor. For example, RESONANCE at
 * QUANTUM gives a capacity of 8 × 64,000 = 512,000, a rate of 4 × 64 = 256 and an output of 4 ×
 * 256 = 1,024.
 */
package pt.renrovel.energy;

import pt.renrovel.machine.MachineTier;

public enum GeneratorProfile {
    COMBUSTION(1, 1),
    RESONANCE(4, 8);

    private final int powerFactor;
    private final int capacityFactor;

    GeneratorProfile(int powerFactor, int capacityFactor) {
        this.powerFactor = powerFactor;
        this.capacityFactor = capacityFactor;
    }

    public int baseCapacity(MachineTier tier) {
        return capacityFactor * switch (tier) {
            case BASIC -> 8_000;
            case INDUSTRIAL -> 16_000;
            case QUANTUM -> 64_000;
        };
    }

    public int baseRate(MachineTier tier) {
        return powerFactor * switch (tier) {
            case BASIC -> 16;
            case INDUSTRIAL -> 32;
            case QUANTUM -> 64;
        };
    }

    public int fuelYield(MachineTier tier) {
        return powerFactor * switch (tier) {
            case BASIC -> 3_200;
            case INDUSTRIAL -> 5_120;
            case QUANTUM -> 8_192;
        };
    }

    public int outputLimit(MachineTier tier) {
        return powerFactor * switch (tier) {
            case BASIC -> 64;
            case INDUSTRIAL -> 128;
            case QUANTUM -> 256;
        };
    }
}
