/*
 * Root block of the Quantum Nexus. It inherits facing, active state, placement and menu-opening
 * use from AssemblerBlock, and only swaps in its own block entity and its server ticker.
 */
package pt.renrovel.nexus;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import pt.renrovel.crafting.AssemblerBlock;

/** Multiblock root of the Quantum Nexus, an assembler that the item network sees as one. */
public final class NexusBlock extends AssemblerBlock {
    public NexusBlock(Properties properties) { super(properties); }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new NexusBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The client gets no ticker; serverTick runs only when the type is NexusBlocks.ENTITY.
        return level.isClientSide() ? null : createTickerHelper(type, NexusBlocks.ENTITY, NexusBlockEntity::serverTick);
    }
}
