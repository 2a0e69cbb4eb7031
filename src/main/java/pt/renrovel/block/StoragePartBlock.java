/*
 * Block for the body parts of a multiblock storage structure; its state holds a horizontal facing,
 * a part index from 0 to 27 and an ACTIVE flag. Each part has a StoragePartBlockEntity through
 * which the block resolves its controller. Through that controller it sends buckets to coolant
 * handling, opens the controller's menu, reports a comparator level from occupied slots, and
 * invalidates the structure when a neighbour change no longer fits. Neighbour checks and menu
 * opening only take effect on the server.
 */
package pt.renrovel.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;

/** Body block of the storage structure. Interaction and comparator output are delegated to the controller. */
public final class StoragePartBlock extends BaseEntityBlock {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * 28 role values; StoragePartBlockEntity.bind sets this and unbind resets it to 0.
     */
    public static final IntegerProperty PART = IntegerProperty.create("part", 0, 27);
    public static final BooleanProperty ACTIVE = BooleanProperty.create("active");

    public StoragePartBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default state is an unbound part: north, role 0, inactive.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(PART, 0).setValue(ACTIVE, false));
    }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, PART, ACTIVE);
    }

    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new StoragePartBlockEntity(pos, state);
    }

    /** Parts render as ordinary block models. */
    @Override protected RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }

    @Override protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring becomes a rotation derived from the current facing, so only FACING changes.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    /** A neighbour change invalidates the structure if it is unformed or the neighbour no longer fits. */
    @Override protected BlockState updateShape(BlockState state, LevelReader levelReader, ScheduledTickAccess ticks,
                                               BlockPos pos, Direction side, BlockPos neighbourPos,
                                               BlockState neighbourState, RandomSource random) {
        // Nothing happens on the client or for a part that has no valid controller.
        if (levelReader instanceof Level level && !level.isClientSide()
                && level.getBlockEntity(pos) instanceof StoragePartBlockEntity part
                && part.controller() instanceof QuantumStorageBlockEntity controller) {
            boolean formed = controller.getBlockState().getValue(QuantumStorageBlock.FORMED);
            // An unformed controller is invalidated on any neighbour change; a formed one only
            // when StorageStructure rejects the new neighbour.
            if (!formed || !StorageStructure.expectedNeighbour(controller, neighbourPos, neighbourState))
                controller.invalidateStructure();
        }
        // The part's own state is returned unchanged; shape updates never replace it.
        return state;
    }

    /** Buckets used on any part are handed to the controller's coolant handling. */
    @Override protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                                    Player player, InteractionHand hand, BlockHitResult hit) {
        QuantumStorageBlockEntity controller = level.getBlockEntity(pos) instanceof StoragePartBlockEntity part
                ? part.controller() : null;
        // A bucket on a bound part gives SUCCESS or FAIL according to useCoolant; a bucket on an
        // unbound part falls through to the checks below.
        if (stack.getItem() instanceof BucketItem && controller != null)
            return controller.useCoolant(player, hand) ? InteractionResult.SUCCESS : InteractionResult.FAIL;
        // PASS lets a held block or a kit continue with its normal item use, such as placing it.
        // TRY_WITH_EMPTY_HAND sends every other click on to useWithoutItem.
        return holdsBlock(player) || QuantumCellBlock.isKit(stack)
                ? InteractionResult.PASS : InteractionResult.TRY_WITH_EMPTY_HAND;
    }

    private static boolean holdsBlock(Player player) {
        // Either hand counts, so a block held in the off hand also passes.
        return player.getMainHandItem().getItem() instanceof BlockItem
                || player.getOffhandItem().getItem() instanceof BlockItem;
    }

    /** Clicks without a held block on any body part open the controller's menu. */
    @Override protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Passing keeps block placement against the part from being swallowed by the menu.
        if (holdsBlock(player)) return InteractionResult.PASS;
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof StoragePartBlockEntity part
                && part.controller() != null) player.openMenu(part.controller());
        // SUCCESS is returned even when there is no controller, so the click is consumed either
        // way.
        return InteractionResult.SUCCESS;
    }

    @Override public boolean hasAnalogOutputSignal(BlockState state) { return true; }

    /** Comparator output reflects the controller's occupied slots. */
    @Override public int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos, Direction side) {
        // The arithmetic is done in long, then truncated: 10 of 64 slots gives 150 / 64 = 2. An
        // unformed or unbound part outputs 0.
        return level.getBlockEntity(pos) instanceof StoragePartBlockEntity part && part.base() != null
                ? (int) (15L * part.base().occupiedSlots() / part.base().getContainerSize()) : 0;
    }
}
