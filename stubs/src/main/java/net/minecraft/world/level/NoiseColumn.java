// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.level;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** A generated column of blocks; world generation does not run, so it is air. */
public class NoiseColumn {
    public BlockState getBlock(int y) { return Blocks.AIR.defaultBlockState(); }
}
