// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.biome.Biome;

public interface LevelReader extends BlockGetter {
    /** True while the chunk at these chunk coordinates is loaded. */
    boolean hasChunk(int chunkX, int chunkZ);
    default boolean hasChunkAt(BlockPos pos) { return hasChunk(pos.getX() >> 4, pos.getZ() >> 4); }
    default boolean isEmptyBlock(BlockPos pos) { return getBlockState(pos).isAir(); }
    /** Biomes are not generated: every position is in plains. */
    default Holder<Biome> getBiome(BlockPos pos) { return Biome.reference(Identifier.withDefaultNamespace("plains")); }
}
