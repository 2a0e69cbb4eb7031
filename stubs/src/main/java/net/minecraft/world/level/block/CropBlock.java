// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/** A crop with ages 0 to 7 that stands on farmland; it grows by random ticks and bone meal. */
public class CropBlock extends Block {
    private static final IntegerProperty AGE = IntegerProperty.create("age", 0, 7);

    public CropBlock(BlockBehaviour.Properties properties) { super(properties); }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(AGE); }

    public boolean isMaxAge(BlockState state) { return state.getValue(AGE) >= 7; }
    public BlockState getStateForAge(int age) { return defaultBlockState().setValue(AGE, age); }
    /** A random tick grows a crop that is not yet mature by one age. */
    public void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Every random tick grows it, where Minecraft needs light level 9 or more and a chance set
        // by the farmland around it.
        if (!isMaxAge(state)) level.setBlock(pos, getStateForAge(state.getValue(AGE) + 1), 2);
    }

    @Override protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        return level.getBlockState(pos.below()).is(Blocks.FARMLAND);
    }
}
