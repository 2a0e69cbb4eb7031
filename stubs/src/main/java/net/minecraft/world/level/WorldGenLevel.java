// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.Heightmap;

public interface WorldGenLevel extends ServerLevelAccessor {
    default boolean ensureCanWrite(BlockPos pos) { return !isOutsideBuildHeight(pos); }
    /** The y just above the highest non-air block of the column. */
    int getHeight(Heightmap.Types type, int x, int z);
}
