// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface LevelHeightAccessor {
    /**
     * Fixed here; Minecraft reads both from each level's dimension type.
     */
    default int getMinY() { return -64; }
    default int getHeight() { return 384; }
    /** The highest buildable y, inclusive. */
    default int getMaxY() { return getMinY() + getHeight() - 1; }
    default boolean isOutsideBuildHeight(int y) { return y < getMinY() || y > getMaxY(); }
    default boolean isOutsideBuildHeight(BlockPos pos) { return isOutsideBuildHeight(pos.getY()); }
}
