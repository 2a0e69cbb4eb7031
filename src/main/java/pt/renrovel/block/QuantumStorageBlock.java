/*
 * Declares the storage block's states (tier, horizontal facing, formed and working flags) and
 * routes its interactions. Neighbour changes on the server mark the block entity's structure check
 * as stale, buckets go to the entity's coolant handling before the menu path, and everything else
 * falls through to MachineBlock. Ticking is server-only, pick-block maps tier to item, and the
 * comparator level comes from how many slots are occupied.
 */
package pt.renrovel.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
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
import net.minecraft.world.phys.BlockHitResult;

import pt.renrovel.RenroVel;

/** Storage in three tiers; tier 3 is the Data Center, the root of a formed shell of parts. */
public final class QuantumStorageBlock extends MachineBlock {
    public static final IntegerProperty TIER = CombustionGeneratorBlock.TIER;
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * FORMED is this block's own property; the others reuse the generator's shared instances.
     */
    public static final BooleanProperty FORMED = BooleanProperty.create("formed");
    public static final BooleanProperty ACTIVE = CombustionGeneratorBlock.ACTIVE;

    public QuantumStorageBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // A placed storage block starts unformed and idle at tier 1; only facing is set at
        // placement.
        registerDefaultState(stateDefinition.any().setValue(TIER, 1).setValue(FACING, Direction.NORTH)
                .setValue(FORMED, false).setValue(ACTIVE, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(TIER, FACING, FORMED, ACTIVE);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new QuantumStorageBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Only the server ticks; null is returned for clients and for non-matching entity types.
        return level.isClientSide() ? null : createTickerHelper(type, RenroVel.QUANTUM_STORAGE_ENTITY,
                QuantumStorageBlockEntity::serverTick);
    }

    /** A neighbour change makes the Data Center inspect its shell again. */
    @Override
    protected BlockState updateShape(BlockState state, LevelReader levelReader, ScheduledTickAccess ticks, BlockPos pos,
                                     Direction side, BlockPos neighbourPos, BlockState neighbourState, RandomSource random) {
        // Runs for every neighbour update on any side; the pattern match skips client levels and
        // readers that are not a Level, and the returned state is always the one passed in, so
        // this never alters the block itself.
        if (levelReader instanceof Level level && !level.isClientSide()
                && level.getBlockEntity(pos) instanceof QuantumStorageBlockEntity storage) storage.invalidateStructure();
        return state;
    }

    /**
     * A bucket always ends the interaction here: useCoolant's answer picks SUCCESS or FAIL, and
     * neither falls through to the menu path.
     */
    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                          Player player, InteractionHand hand, BlockHitResult hit) {
        // Buckets go to the cooling tanks.
        if (stack.getItem() instanceof BucketItem && level.getBlockEntity(pos) instanceof QuantumStorageBlockEntity storage)
            return storage.useCoolant(player, hand) ? InteractionResult.SUCCESS : InteractionResult.FAIL;
        // Any non-bucket item, or a bucket with no storage entity at pos, takes the shared machine
        // path.
        return super.useItemOn(stack, state, level, pos, player, hand, hit);
    }

    @Override
    protected ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state, boolean includeData) {
        // Tier 3 gives the Data Center item, tier 2 its own item, and tier 1 this block's item.
        Item item = switch (state.getValue(TIER)) {
            case 2 -> RenroVel.INDUSTRIAL_STORAGE;
            case 3 -> RenroVel.DATA_CENTER;
            default -> asItem();
        };
        return new ItemStack(item);
    }

    @Override
    protected boolean hasAnalogOutputSignal(BlockState state) {
        return true;
    }

    /** Occupied slots scaled to 0 to 15, as the shell parts report them. */
    @Override
    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos, Direction direction) {
        // Example: 27 of 54 slots occupied gives 15 * 27 / 54 = 405 / 54, truncated to 7;
        // multiplying in long before dividing keeps the fraction and avoids int overflow for large
        // slot counts.
        return level.getBlockEntity(pos) instanceof QuantumStorageBlockEntity storage
                ? (int) (15L * storage.occupiedSlots() / storage.getContainerSize()) : 0;
    }
}
