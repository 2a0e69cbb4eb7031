/*
 * Declares the controller block's states and ties it to its block entity: facing, working flag and
 * tier, with placement setting only the facing. The working flag and tier are the generator's
 * property objects, so their names and ranges match. Ticking runs only on the server through the
 * entity's static serverTick, pick-block returns the item matching the tier, and menu opening
 * comes from MachineBlock.
 */
package pt.renrovel.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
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
import net.minecraft.world.level.block.state.properties.IntegerProperty;

import pt.renrovel.RenroVel;

/** Controller of the item network in three tiers: upkeep, rescans and diagnostics. */
public final class QuantumControllerBlock extends MachineBlock {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * Shared property instances rather than new ones, so a value set through either class refers
     * to the same property.
     */
    public static final BooleanProperty ACTIVE = CombustionGeneratorBlock.ACTIVE;
    public static final IntegerProperty TIER = CombustionGeneratorBlock.TIER;

    public QuantumControllerBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Defaults are north, idle and tier 1; getStateForPlacement changes only FACING, so a
        // placed state starts at tier 1 and idle.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(ACTIVE, false).setValue(TIER, 1));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, ACTIVE, TIER);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The front faces the player who placed it.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new QuantumControllerBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // A null ticker on the client means the entity ticks only server-side; createTickerHelper
        // also returns null when the type is not the controller entity type.
        return level.isClientSide() ? null : createTickerHelper(type, RenroVel.QUANTUM_CONTROLLER_ENTITY, QuantumControllerBlockEntity::serverTick);
    }

    @Override
    protected ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state, boolean includeData) {
        // Tier 1 is the default branch and returns this block's own item; no block entity data is
        // attached.
        Item item = switch (state.getValue(TIER)) {
            case 2 -> RenroVel.INDUSTRIAL_CONTROLLER;
            case 3 -> RenroVel.ADVANCED_CONTROLLER;
            default -> asItem();
        };
        return new ItemStack(item);
    }
}
