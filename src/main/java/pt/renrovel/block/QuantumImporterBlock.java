/*
 * Declares the importer block: a six-way facing taken from the clicked face and the shared working
 * flag, with all work done by the block entity's server tick. Right-click opening of its menu
 * comes from MachineBlock.
 */
package pt.renrovel.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;

import pt.renrovel.RenroVel;

/** Pulls items from the block it faces into the network's storage. */
public final class QuantumImporterBlock extends MachineBlock {
    /**
     * Full six-way facing, so the importer can pull from a block above or below it, not only
     * beside it.
     */
    public static final EnumProperty<Direction> FACING = BlockStateProperties.FACING;
    public static final BooleanProperty ACTIVE = CombustionGeneratorBlock.ACTIVE;

    public QuantumImporterBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(ACTIVE, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, ACTIVE);
    }

    /**
     * Example: placed against the east face of a block, the clicked face is EAST and FACING
     * becomes WEST, toward the block that was clicked.
     */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // It faces into the block it was placed against, the one it pulls from.
        return defaultBlockState().setValue(FACING, context.getClickedFace().getOpposite());
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new QuantumImporterBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Clients get null; the server ticker is returned only when the type matches the importer
        // entity type.
        return level.isClientSide() ? null : createTickerHelper(type, RenroVel.QUANTUM_IMPORTER_ENTITY, QuantumImporterBlockEntity::serverTick);
    }
}
