/*
 * Places the cell always with LEGACY set and FACING opposite the player's horizontal direction, so
 * it faces the player. Pick-block returns a plain stack of the block's item and ignores
 * includeData and the block state.
 */
package pt.renrovel.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** Cell that is always placed in its legacy state, facing the player. */
public final class InitialCellBlock extends QuantumCellBlock {
    public InitialCellBlock(BlockBehaviour.Properties properties) { super(properties); }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite())
                .setValue(LEGACY, true);
    }

    @Override
    protected ItemStack getCloneItemStack(
            LevelReader level, BlockPos pos, BlockState state, boolean includeData) {
        return new ItemStack(asItem());
    }
}
