/*
 * Declares the terminal block with only the shared working flag as state, so it has no facing and
 * is placed in its default idle state. Its block entity ticks on the server alone, and right-click
 * opening of its menu comes from MachineBlock.
 */
package pt.renrovel.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

import pt.renrovel.RenroVel;

/** Terminal that browses the item network's storage. */
public final class QuantumTerminalBlock extends MachineBlock {
    public static final BooleanProperty ACTIVE = CombustionGeneratorBlock.ACTIVE;

    public QuantumTerminalBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The only state property, so every placement yields ACTIVE false.
        registerDefaultState(stateDefinition.any().setValue(ACTIVE, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(ACTIVE);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new QuantumTerminalBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Null for clients; on the server only the terminal entity type receives serverTick.
        return level.isClientSide() ? null : createTickerHelper(type, RenroVel.QUANTUM_TERMINAL_ENTITY, QuantumTerminalBlockEntity::serverTick);
    }
}
