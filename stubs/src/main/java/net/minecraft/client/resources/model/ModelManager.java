// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.client.resources.model;

import java.util.List;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

/** Baked models; the stand-in loads none, so every block state's model has no parts. */
public class ModelManager {
    private final BlockStateModelSet blockStateModels = new BlockStateModelSet();

    public BlockStateModelSet getBlockStateModelSet() { return blockStateModels; }

    public static class BlockStateModelSet {
        public BlockStateModel get(BlockState state) { return new BlockStateModel(); }
    }

    public static class BlockStateModel {
        /**
         * Adds nothing, while Minecraft adds the state's baked model parts, chosen with the random
         * source.
         */
        public void collectParts(RandomSource random, List<BlockStateModelPart> parts) { }
    }
}
