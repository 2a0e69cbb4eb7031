/*
 * Provides the casing block that fills the non-controller cells of the infuser multiblock. Each
 * state carries a horizontal FACING, a PART role index and an ACTIVE flag, and PART picks the
 * outline through InfuserMultiblockLayout.cell. The block entity is an InfusionPartBlockEntity.
 * Neighbour updates and right-clicks resolve the quantum infuser through its controller() lookup,
 * and comparator reads go through base(), so a casing with no valid controller does nothing on its
 * own.
 */
package pt.renrovel.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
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
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import pt.renrovel.machine.InfuserMultiblockLayout;

/** Shell part of the infuser multiblock; interactions delegate to the base controller. */
public final class InfusionCasingBlock extends BaseEntityBlock {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * Ranges from 0 to 27. Zero is the unbound value that InfusionPartBlockEntity.unbind writes
     * back, and getShape draws it as a full cube. Non-zero values are role indices passed to
     * InfuserMultiblockLayout.cell.
     */
    public static final IntegerProperty PART = IntegerProperty.create("part", 0, 27);
    public static final BooleanProperty ACTIVE = BooleanProperty.create("active");

    public InfusionCasingBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // A freshly placed casing faces north, is unbound (PART 0) and is inactive until a
        // structure binds it.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(PART, 0).setValue(ACTIVE, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, PART, ACTIVE);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new InfusionPartBlockEntity(pos, state);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // The mirror is turned into the rotation it implies for the current facing, so FACING is
        // the only property that changes.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // An unbound casing is a plain full cube, so loose casings look and collide like ordinary
        // blocks.
        if (state.getValue(PART) == 0) return Shapes.block();
        var cell = InfuserMultiblockLayout.cell(state.getValue(PART));
        if (cell.y() == 0) {
            // Bottom layer is a low slab; one cell of it is taller.
            return Block.box(0, 0, 0, 16, cell.x() == 0 && cell.z() == 1 ? 8 : 5, 16);
        }
        // The middle layer is only a column six pixels wide, centred from 5 to 11 on x and z.
        if (cell.y() == 1) {
            return Block.box(5, 0, 5, 11, 16, 11);
        }
        // Every cell above layer 1 joins a four-pixel top plate to the same central column.
        return Shapes.or(
                Block.box(0, 12, 0, 16, 16, 16), // top plate
                Block.box(5, 0, 5, 11, 16, 11)); // central column
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader levelReader, ScheduledTickAccess ticks,
            BlockPos pos, Direction side, BlockPos neighborPos, BlockState neighborState, RandomSource random) {
        // This runs only on the server, only when the reader is a real Level and only when the
        // entity here is a part, since the client has no authority over structure validity.
        if (levelReader instanceof Level level && !level.isClientSide()
                && level.getBlockEntity(pos) instanceof InfusionPartBlockEntity part) {
            var root = part.controller();
            // The structure is invalidated either when it is not formed or when the changed
            // neighbour is not what AdvancedInfuserStructure expects at that position. The
            // casing's own state is returned unchanged in every case.
            if (root != null && (!root.isStructureFormed()
                    || !AdvancedInfuserStructure.expectedNeighbour(root, neighborPos, neighborState)))
                root.invalidateStructure();
        }
        return state;
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit) {
        // Holding a block item in either hand returns PASS so the item is placed against the
        // casing. Otherwise TRY_WITH_EMPTY_HAND hands the click on to useWithoutItem.
        return holdsBlock(player) ? InteractionResult.PASS : InteractionResult.TRY_WITH_EMPTY_HAND;
    }

    private static boolean holdsBlock(Player player) {
        return player.getMainHandItem().getItem() instanceof BlockItem
                || player.getOffhandItem().getItem() instanceof BlockItem;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
            Player player, BlockHitResult hit) {
        // The check is repeated because useWithoutItem is also reached directly when the hand is
        // empty.
        if (holdsBlock(player)) return InteractionResult.PASS;
        // The menu opens only on the server and only when a controller is resolved, which may be a
        // controller whose structure is not formed.
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof InfusionPartBlockEntity part) {
            var base = part.controller();
            if (base != null) base.open(player);
        }
        // SUCCESS is returned on both sides and even when no controller is found, so the click is
        // consumed rather than passed on.
        return InteractionResult.SUCCESS;
    }

    @Override
    public boolean hasAnalogOutputSignal(BlockState state) { return true; }

    @Override
    public int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos, Direction side) {
        // base() requires a formed structure, so the signal is 0 while the structure is unformed
        // or the controller is missing. Each base() call resolves the controller again.
        return level.getBlockEntity(pos) instanceof InfusionPartBlockEntity part && part.base() != null
                ? part.base().comparatorSignal() : 0;
    }
}
