/*
 * Root block of the enchantment chamber. It inherits facing, active state, placement and
 * menu-opening use from AssemblerBlock, and only swaps in its own block entity and its server
 * ticker.
 */
package pt.renrovel.enchanting;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import pt.renrovel.crafting.AssemblerBlock;

/** Multiblock root of the enchantment chamber. */
public final class ChamberBlock extends AssemblerBlock {
    public ChamberBlock(Properties properties) { super(properties); }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ChamberBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The client gets no ticker; serverTick runs only when the type is ChamberBlocks.ENTITY.
        return level.isClientSide() ? null : createTickerHelper(type, ChamberBlocks.ENTITY, ChamberBlockEntity::serverTick);
    }
}
