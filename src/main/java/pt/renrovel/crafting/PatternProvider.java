package pt.renrovel.crafting;

import java.util.List;

import net.minecraft.core.BlockPos;

/** A block that supplies crafting patterns from its slots. */
public interface PatternProvider {
    BlockPos patternPosition();
    CraftingPattern patternAt(int slot);
    List<Installed> installedPatterns();

    boolean patternsAvailable();

    /**
     * Pairs a pattern with the slot index it was read from.
     */
    record Installed(int slot, CraftingPattern pattern) {}
}
