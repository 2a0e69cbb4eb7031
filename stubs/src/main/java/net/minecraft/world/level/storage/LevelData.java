// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.level.storage;

import net.minecraft.core.BlockPos;

public interface LevelData {
    record RespawnData(BlockPos pos) {}
}
