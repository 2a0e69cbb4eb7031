// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.level.block;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A sapling that stands on dirt. A random tick or bone meal grows it at once into a small tree: a trunk of four logs
 * from its own position, two layers of leaves around the top of the trunk (5×5 without corners)
 * and a cross of leaves in the two layers above. Only air is replaced.
 */
public class SaplingBlock extends Block {
    private final Supplier<Block> log, leaves;

    public SaplingBlock(Supplier<Block> log, Supplier<Block> leaves, BlockBehaviour.Properties properties) {
        super(properties);
        this.log = log;
        this.leaves = leaves;
    }

    @Override protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        return level.getBlockState(pos.below()).is(BlockTags.DIRT);
    }

    /**
     * Every random tick grows the tree here; Minecraft needs light level 9 or more and a 1 in 7
     * chance, and first advances STAGE.
     */
    public void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) { grow(level, pos); }

    /** Grows the tree in place of the sapling at pos; false when pos holds no sapling of this kind. */
    public boolean grow(Level level, BlockPos pos) {
        if (!level.getBlockState(pos).is(this)) return false;
        for (int y = 0; y < 4; y++) level.setBlock(pos.above(y), log.get().defaultBlockState(), 3);
        for (int y = 2; y < 6; y++) {
            int radius = y < 4 ? 2 : 1;
            for (int x = -radius; x <= radius; x++)
                for (int z = -radius; z <= radius; z++) {
                    if (Math.abs(x) == radius && Math.abs(z) == radius) continue;
                    BlockPos at = pos.offset(x, y, z);
                    if (level.getBlockState(at).isAir()) level.setBlock(at, leaves.get().defaultBlockState(), 3);
                }
        }
        return true;
    }
}
