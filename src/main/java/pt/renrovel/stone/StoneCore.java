/*
 * Stone generator rules for ProcessorCore: a profile's duration shrinks with tier, its energy
 * comes from the profile, and a profile runs only at or above its required tier.
 */
package pt.renrovel.stone;

import pt.renrovel.energy.ProcessorCore;
import pt.renrovel.machine.MachineTier;

public final class StoneCore extends ProcessorCore {
    public StoneCore(MachineTier tier) { super(tier, 3); }
    @Override protected int recipeTicks(MachineTier tier, int recipe) {
        // Halves per tier step: 40 ticks at tier 3 gives 40 / 4 = 10, and never less than 1.
        return Math.max(1, StoneProfile.from(recipe).ticks / (1 << tier.number() - 1));
    }
    @Override protected int baseTotal(int recipe) { return StoneProfile.from(recipe).energy; }
    @Override protected int legacyTicks(int recipe) { return StoneProfile.from(recipe).ticks; }
    @Override public boolean canProcess(int recipe) {
        return recipe >= 1 && recipe <= StoneProfile.values().length
                && StoneProfile.from(recipe).tier <= tier().number();
    }
}
