// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;

@FunctionalInterface
public interface BiomeResolver {
    /** Coordinates are quarts (4 blocks). */
    Holder<Biome> getNoiseBiome(int x, int y, int z);
}
