/*
 * Stone generator block whose tier and three module values live in the block state, using the
 * combustion generator's property objects. The default state starts at tier 1 with no modules.
 * Placement sets only the facing, so a tier set by a tiered item survives. Ticks run only on the
 * server, pick-block returns the item for the current tier, and comparators read a signal computed
 * by the block entity.
 */
package pt.renrovel.stone;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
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
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

import pt.renrovel.block.CombustionGeneratorBlock;
import pt.renrovel.block.MachineBlock;

/** Stone generator in three tiers; the module states show the installed upgrade families. */
public final class StoneBlock extends MachineBlock {
    /**
     * Shared with the combustion generator, so tier and module values have the same ranges as the
     * generator's.
     */
    public static final IntegerProperty TIER = CombustionGeneratorBlock.TIER;
    public static final EnumProperty<Direction> FACING = CombustionGeneratorBlock.FACING;
    public static final BooleanProperty ACTIVE = CombustionGeneratorBlock.ACTIVE;
    public static final IntegerProperty MODULE = CombustionGeneratorBlock.MODULE;
    public static final IntegerProperty EXTRA_MODULE = CombustionGeneratorBlock.EXTRA_MODULE;
    public static final IntegerProperty THIRD_MODULE = CombustionGeneratorBlock.THIRD_MODULE;

    public StoneBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Sets every property explicitly, so a fresh block is tier 1, facing north, inactive and
        // with all three module slots at 0.
        registerDefaultState(stateDefinition.any().setValue(TIER, 1).setValue(FACING, Direction.NORTH).setValue(ACTIVE, false)
                .setValue(MODULE, 0).setValue(EXTRA_MODULE, 0).setValue(THIRD_MODULE, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // All six must be listed here, or the setValue calls in the constructor throw.
        builder.add(TIER, FACING, ACTIVE, MODULE, EXTRA_MODULE, THIRD_MODULE);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Tier is left at the default of 1 here; TieredBlockItem applies its own tier after this
        // state is returned.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new StoneBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        return level.isClientSide() ? null : createTickerHelper(type, StoneMachines.ENTITY, StoneBlockEntity::tick);
    }

    @Override
    protected ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state, boolean includeData) {
        // Ignores includeData and returns the item for the block's tier; a tier-2 block gives
        // StoneMachines.item(2).
        return new ItemStack(StoneMachines.item(state.getValue(TIER)));
    }

    @Override
    protected boolean hasAnalogOutputSignal(BlockState state) {
        // Always true, so comparators always query getAnalogOutputSignal.
        return true;
    }

    @Override
    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos, Direction direction) {
        // 0 when the block entity at pos is missing or of another type.
        return level.getBlockEntity(pos) instanceof StoneBlockEntity machine ? machine.signal() : 0;
    }
}
