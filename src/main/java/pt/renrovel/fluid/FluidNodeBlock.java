/*
 * Implements four kinds of fluid node (tank, pipe, pump, creative tank) with one block class,
 * picked by a constructor argument, and keeps FACING and ACTIVE in the block state. Each placed
 * block gets a FluidNodeBlockEntity, which ticks only on the server. The block hands player
 * actions to that entity: using a fluid container moves fluid into or out of its contents. An
 * empty hand opens its menu, or toggles the clicked face when a building player sneaks on a pipe.
 * Pipe outlines are built from the entity's connection bitmask. Breaking a non-creative node that
 * holds fluid or energy, with drops suppressed, still spawns an item carrying the entity's
 * components.
 */
package pt.renrovel.fluid;

import net.fabricmc.fabric.api.transfer.v1.context.ContainerItemContext;
import net.fabricmc.fabric.api.transfer.v1.fluid.FluidStorage;
import net.fabricmc.fabric.api.transfer.v1.fluid.FluidStorageUtil;
import net.fabricmc.fabric.api.transfer.v1.fluid.FluidVariant;
import net.fabricmc.fabric.api.transfer.v1.storage.Storage;
import net.fabricmc.fabric.api.transfer.v1.storage.StorageView;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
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
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class FluidNodeBlock extends BaseEntityBlock {
    /**
     * FluidNodeMenu clamps its synced kind value to 0..3 and compares it with CREATIVE_TANK's
     * ordinal, so the order and count of these constants matter to the screen.
     */
    public enum Kind { TANK, PIPE, PUMP, CREATIVE_TANK }

    public static final EnumProperty<Direction> FACING = BlockStateProperties.FACING;
    public static final BooleanProperty ACTIVE = BooleanProperty.create("active");
    private final Kind kind;

    public FluidNodeBlock(Kind kind, BlockBehaviour.Properties properties) {
        super(properties);
        this.kind = kind;
        // The superclass constructor has already built stateDefinition through
        // createBlockStateDefinition, so FACING and ACTIVE exist here; placement later replaces
        // the NORTH facing.
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(ACTIVE, false));
    }

    public Kind kind() { return kind; }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, ACTIVE);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The block faces back toward the player: looking down gives DOWN, so FACING becomes UP.
        return defaultBlockState().setValue(FACING, context.getNearestLookingDirection().getOpposite());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring is turned into the rotation that maps the current facing onto its mirror
        // image, which keeps FACING the only property touched.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // Both tank kinds skip the baked block model, while pipes and pumps draw it.
        return kind == Kind.TANK || kind == Kind.CREATIVE_TANK
                ? RenderShape.INVISIBLE : RenderShape.MODEL;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new FluidNodeBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(
            Level level, BlockState state, BlockEntityType<T> type) {
        // No ticker on the client, and createTickerHelper only yields one when the requested type
        // is QuantumFluids.ENTITY.
        return level.isClientSide() ? null
                : createTickerHelper(type, QuantumFluids.ENTITY,
                (l, p, s, be) -> FluidNodeBlockEntity.tick(l, p, s, be));
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        if (kind != Kind.PIPE) {
            // Every non-pipe kind uses the same column, inset one pixel on the four sides and full
            // height.
            return Block.box(1.0D, 0.0D, 1.0D, 15.0D, 16.0D, 15.0D);
        }
        // An 8-pixel core centred in the block, to which an arm is added for each connected side.
        VoxelShape shape = Block.box(4.0D, 4.0D, 4.0D, 12.0D, 12.0D, 12.0D);
        // Bit d.ordinal() marks a connection, with DOWN=0, UP=1, NORTH=2, SOUTH=3, WEST=4 and
        // EAST=5. For example mask 3 adds only the down and up arms, giving a vertical pipe. A
        // missing entity gives mask 0, so only the core is shown.
        int mask = level.getBlockEntity(pos) instanceof FluidNodeBlockEntity node
                ? node.connections() : 0;
        for (Direction d : Direction.values()) {
            if ((mask & (1 << d.ordinal())) == 0) continue;
            // Each arm is 6 pixels thick, thinner than the core, and runs from the core's face out
            // to the block edge on that side.
            VoxelShape arm = switch (d) {
                case DOWN -> Block.box(5.0D, 0.0D, 5.0D, 11.0D, 4.0D, 11.0D);
                case UP -> Block.box(5.0D, 12.0D, 5.0D, 11.0D, 16.0D, 11.0D);
                case NORTH -> Block.box(5.0D, 5.0D, 0.0D, 11.0D, 11.0D, 4.0D);
                case SOUTH -> Block.box(5.0D, 5.0D, 12.0D, 11.0D, 11.0D, 16.0D);
                case WEST -> Block.box(0.0D, 5.0D, 5.0D, 4.0D, 11.0D, 11.0D);
                case EAST -> Block.box(12.0D, 5.0D, 5.0D, 16.0D, 11.0D, 11.0D);
            };
            shape = Shapes.or(shape, arm);
        }
        return shape;
    }

    @Override
    protected InteractionResult useItemOn(ItemStack held, BlockState state, Level level,
                                          BlockPos pos, Player player, InteractionHand hand,
                                          BlockHitResult hit) {
        // Block items pass so the player can still place blocks against the node.
        if (held.getItem() instanceof BlockItem) return InteractionResult.PASS;
        if (!(level.getBlockEntity(pos) instanceof FluidNodeBlockEntity node)) {
            // Falling back to the empty-hand path lets useWithoutItem decide what happens.
            return InteractionResult.TRY_WITH_EMPTY_HAND;
        }
        // The client only reports success for the hand swing; all transfers happen on the server.
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        // A creative tank takes its fluid from the first non-empty view of the held container that
        // selectCreativeFluid accepts. If none is accepted, the code falls through to the normal
        // transfer below.
        if (kind == Kind.CREATIVE_TANK && player.getAbilities().mayBuild) {
            Storage<FluidVariant> container =
                    ContainerItemContext.ofPlayerHand(player, hand).find(FluidStorage.ITEM);
            if (container != null) {
                for (StorageView<FluidVariant> view : container.nonEmptyViews()) {
                    if (node.selectCreativeFluid(view.getResource())) {
                        return InteractionResult.SUCCESS;
                    }
                }
            }
        }
        // Handles buckets and other fluid-holding items in either direction against the node's
        // contents.
        if (FluidStorageUtil.interactWithFluidStorage(node.contents(), player, hand)) {
            return InteractionResult.SUCCESS;
        }
        // A bucket that moved nothing fails, so its use in the world goes no further. Any other
        // item falls back to the empty-hand path, which opens the menu.
        return held.getItem() instanceof BucketItem
                ? InteractionResult.FAIL : InteractionResult.TRY_WITH_EMPTY_HAND;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // Both hands are checked because this path is reached without a specific item, and a block
        // item in either hand should place rather than interact.
        if (player.getMainHandItem().getItem() instanceof BlockItem
                || player.getOffhandItem().getItem() instanceof BlockItem) {
            return InteractionResult.PASS;
        }
        // The client returns SUCCESS without acting; toggling and menu opening run only on the
        // server.
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof FluidNodeBlockEntity node) {
            // Only building players who sneak on a pipe toggle the clicked face. Everyone else, on
            // any kind, gets the menu.
            if (kind == Kind.PIPE && player.isShiftKeyDown()
                    && player.getAbilities().mayBuild) {
                node.toggleFace(hit.getDirection());
                // faceOpen is read after the toggle, so the message reports the new state. The
                // side name key is built from the direction name, for example
                // gui.renrovel.fluid.side_north.
                player.sendOverlayMessage(Component.translatable(node.faceOpen(hit.getDirection())
                                ? "message.renrovel.fluid.face_open"
                                : "message.renrovel.fluid.face_closed",
                        Component.translatable("gui.renrovel.fluid.side_"
                                + hit.getDirection().getName())));
            } else {
                player.openMenu(node);
            }
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // Applies only to non-creative kinds, on the server, when the player's drops are
        // suppressed and the node holds fluid or energy. Otherwise the block breaks with its usual
        // drop handling.
        if (kind != Kind.CREATIVE_TANK && !level.isClientSide() && player.preventsBlockDrops()
                && level.getBlockEntity(pos) instanceof FluidNodeBlockEntity node
                && (node.storage().amount > 0 || node.energy().stored() > 0)) {
            ItemStack stack = new ItemStack(asItem());
            // The entity's collected components go onto the stack, so the contents travel with the
            // item. It is dropped at the block centre with the default pickup delay.
            stack.applyComponents(node.collectComponents());
            ItemEntity itemEntity = new ItemEntity(level, pos.getX() + 0.5D,
                    pos.getY() + 0.5D, pos.getZ() + 0.5D, stack);
            itemEntity.setDefaultPickUpDelay();
            level.addFreshEntity(itemEntity);
        }
        // The superclass is still called so the normal pre-break handling happens in every case.
        return super.playerWillDestroy(level, pos, state, player);
    }

}
