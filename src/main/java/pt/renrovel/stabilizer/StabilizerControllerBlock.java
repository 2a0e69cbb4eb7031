/*
 * The stabilizer controller block keeps facing, formed and active flags in its block state,
 * creates a StabilizerControllerBlockEntity and ticks it on the server only. Reactor questions are
 * passed to the entity's reactor(): a locked reactor makes the block unmineable and
 * explosion-proof, and comparators read its signal. A held block passes through, a bucket goes to
 * recoverFluid, and any other item falls through to opening the menu. A player who gets no drops,
 * but breaks a controller that holds resources, still gets the controller as an item carrying the
 * entity's components.
 */
package pt.renrovel.stabilizer;

import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The Quantum Stabilizer controller. Right-click opens its menu; comparators read the reactor's
 * signal.
 */
public final class StabilizerControllerBlock extends BaseEntityBlock {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    /** Whether the structure is formed. */
    public static final BooleanProperty FORMED = BooleanProperty.create("formed");
    /** Whether the reactor is active. */
    public static final BooleanProperty ACTIVE = BooleanProperty.create("active");

    public StabilizerControllerBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(FORMED, false)
                .setValue(ACTIVE, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, FORMED, ACTIVE);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The front faces the placer: a player looking north gets FACING south.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring is turned into the matching rotation, so only FACING changes.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // The block is drawn from its block model.
        return RenderShape.MODEL;
    }

    @Override
    protected boolean hasAnalogOutputSignal(BlockState state) {
        return true;
    }

    @Override
    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos, Direction direction) {
        // With no controller entity at the position, comparators read 0.
        return level.getBlockEntity(pos) instanceof StabilizerControllerBlockEntity root
                ? root.reactor().comparatorSignal() : 0;
    }

    /** A locked reactor cannot be mined. */
    @Override
    protected float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        // A progress of 0 per tick means survival mining never advances while the reactor is
        // locked.
        return level.getBlockEntity(pos) instanceof StabilizerControllerBlockEntity root
                && root.reactor().locked() ? 0.0F : super.getDestroyProgress(state, player, level, pos);
    }

    @Override
    protected void onExplosionHit(BlockState state, ServerLevel level, BlockPos pos, Explosion explosion,
                                  BiConsumer<ItemStack, BlockPos> drops) {
        // Returning before super skips the default explosion handling, so a locked controller is
        // neither removed nor dropped.
        if (level.getBlockEntity(pos) instanceof StabilizerControllerBlockEntity root && root.reactor().locked()) {
            return;
        }
        super.onExplosionHit(state, level, pos, explosion, drops);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new StabilizerControllerBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(
            Level level, BlockState state, BlockEntityType<T> type) {
        // Clients get no ticker. createTickerHelper yields null unless the requested type is
        // CONTROLLER_ENTITY, so only the controller entity is ticked.
        return level.isClientSide() ? null
                : createTickerHelper(type, StabilizerBlocks.CONTROLLER_ENTITY,
                (tickLevel, tickPos, tickState, entity) ->
                        StabilizerControllerBlockEntity.tick(tickLevel, tickPos, tickState, entity));
    }

    /** Whether the player holds a block item in either hand. */
    static boolean holdsBlock(Player player) {
        // Both hands are checked whatever hand is in use, so a block in the off hand also passes a
        // bucket in the main hand.
        return player.getMainHandItem().getItem() instanceof BlockItem
                || player.getOffhandItem().getItem() instanceof BlockItem;
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                          Player player, InteractionHand hand, BlockHitResult hit) {
        // A held block passes through so it can be placed against the controller.
        if (holdsBlock(player)) {
            return InteractionResult.PASS;
        }
        // The client reports success so the hand swings and the server decides. On the server, a
        // missing entity or a false result from recoverFluid gives FAIL, which stops any further
        // handling.
        if (stack.getItem() instanceof BucketItem) {
            if (level.isClientSide()) {
                return InteractionResult.SUCCESS;
            }
            return level.getBlockEntity(pos) instanceof StabilizerControllerBlockEntity root
                    && root.recoverFluid(player, hand) ? InteractionResult.SUCCESS : InteractionResult.FAIL;
        }
        // TRY_WITH_EMPTY_HAND makes the game call useWithoutItem next, so any other held item
        // still opens the menu.
        return InteractionResult.TRY_WITH_EMPTY_HAND;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        if (holdsBlock(player)) {
            return InteractionResult.PASS;
        }
        // The menu is opened from the server only; the client just returns SUCCESS.
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof StabilizerControllerBlockEntity root) {
            player.openMenu(root);
        }
        return InteractionResult.SUCCESS;
    }

    /**
     * When a player who gets no block drops breaks a controller that holds resources, the
     * controller drops as an item carrying its contents.
     */
    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // preventsBlockDrops is true for players whose breaking gives no drops, such as creative
        // players. Without this branch, the contents would be lost with the block.
        if (!level.isClientSide() && player.preventsBlockDrops()
                && level.getBlockEntity(pos) instanceof StabilizerControllerBlockEntity root
                && root.hasResources()) {
            ItemStack stack = new ItemStack(asItem());
            // The stack takes the components collected from the entity. It spawns at the block
            // centre with the standard pickup delay, so it is not collected the same instant.
            // super still runs afterwards.
            stack.applyComponents(root.collectComponents());
            ItemEntity drop = new ItemEntity(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack);
            drop.setDefaultPickUpDelay();
            level.addFreshEntity(drop);
        }
        return super.playerWillDestroy(level, pos, state, player);
    }
}
