// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public abstract class StairBlock extends Block {
    /**
     * Ignores baseState and has no stair properties.
     */
    protected StairBlock(BlockState baseState, BlockBehaviour.Properties properties) { super(properties); }
}
