// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Nothing falls in this stub, unlike Minecraft's falling blocks.
 */
public abstract class FallingBlock extends Block {
    protected FallingBlock(BlockBehaviour.Properties properties) { super(properties); }
}
