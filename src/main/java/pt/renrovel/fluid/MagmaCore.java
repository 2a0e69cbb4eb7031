package pt.renrovel.fluid;

import pt.renrovel.energy.ProcessorCore;
import pt.renrovel.machine.MachineTier;

/**
 * Processing core of the magma machine. Every recipe shares the same cycle
 * length and energy total.
 */
public final class MagmaCore extends ProcessorCore {
    /**
     * Energy total shared by all recipes, also the default when a save lacks a cycle total.
     */
    public static final int TOTAL = 128000;
    public static final int TICKS = 200;

    public MagmaCore() {
        super(MachineTier.QUANTUM, 4);
    }

    /**
     * Cycle length is the same for every tier and recipe.
     */
    @Override
    protected int recipeTicks(MachineTier tier, int recipe) {
        return TICKS;
    }

    @Override
    protected int baseTotal(int recipe) {
        return TOTAL;
    }

    @Override
    protected int legacyTicks(int recipe) {
        return TICKS;
    }

    @Override
    public boolean canProcess(int recipe) {
        return MagmaRecipe.from(recipe) != null;
    }
}
