/*
 * Defines the cell core block, whose state holds a charge gauge, tier, horizontal facing and
 * formed and legacy flags, and which delegates its menu, server ticking and comparator output to
 * QuantumCellBlockEntity. useItemOn passes for held blocks and the two conversion kits, and sends
 * every other item to useWithoutItem, which opens the block entity's menu on the server.
 * Pick-block returns the item that matches the tier.
 */
package pt.renrovel.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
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
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;

import pt.renrovel.RenroVel;

/**
 * Quantum cell core: three tiers with a charge gauge. Using it with an empty hand
 * opens the cell GUI.
 */
public class QuantumCellBlock extends BaseEntityBlock {
    /**
     * Gauge level kept in the block state, from 0 to 4 inclusive, and 0 by default.
     */
    public static final IntegerProperty CHARGE = IntegerProperty.create("charge", 0, 4);
    /** The cell's tier; also picks the item returned by pick-block. */
    public static final IntegerProperty TIER = IntegerProperty.create("tier", 1, 3);
    /**
     * Only horizontal directions are allowed, so the core never faces up or down.
     */
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    /** Large cells are a {@link pt.renrovel.machine.CellMultiblockLayout} of parts bound to this core. */
    public static final BooleanProperty FORMED = BooleanProperty.create("formed");
    /** True by default; cells placed by a player start as non-legacy. */
    public static final BooleanProperty LEGACY = BooleanProperty.create("legacy");

    public QuantumCellBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // LEGACY defaults to true, so any state built from defaultBlockState without going through
        // getStateForPlacement counts as legacy.
        registerDefaultState(stateDefinition.any().setValue(CHARGE, 0).setValue(TIER, 1)
                .setValue(FACING, Direction.NORTH).setValue(FORMED, false).setValue(LEGACY, true));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Must name all five properties that the constructor sets, or setValue throws.
        builder.add(new Property[]{CHARGE, TIER, FACING, FORMED, LEGACY});
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Turns the core to face the placing player, the opposite of the way they look, and clears
        // LEGACY.
        return defaultBlockState()
                .setValue(FACING, context.getHorizontalDirection().getOpposite())
                .setValue(LEGACY, false);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring is expressed as the rotation that the mirror implies for the current facing,
        // so it reuses the rotate logic.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new QuantumCellBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                  BlockEntityType<T> type) {
        // The ticker is installed only on the server, so clients never tick. createTickerHelper
        // yields null when the type is not QUANTUM_CELL_ENTITY.
        return level.isClientSide() ? null : createTickerHelper(type, RenroVel.QUANTUM_CELL_ENTITY,
                (blockLevel, blockPos, blockState, blockEntity) ->
                        QuantumCellBlockEntity.serverTick(blockLevel, blockPos, blockState, blockEntity));
    }

    /** Returns true when a held block wins, preserving normal building priority. */
    public static boolean holdsBlock(Player player) {
        // A block in either hand counts, even when the other hand holds something else.
        return player.getMainHandItem().getItem() instanceof BlockItem
                || player.getOffhandItem().getItem() instanceof BlockItem;
    }

    /** True for the two conversion kits. */
    public static boolean isKit(ItemStack stack) {
        return stack.is(RenroVel.INDUSTRIAL_CONVERSION_KIT)
                || stack.is(RenroVel.ADVANCED_CONVERSION_KIT);
    }

    /**
     * Every item except blocks and the two conversion kits falls through to
     * {@link #useWithoutItem}, which opens the cell GUI. Blocks keep placing and
     * kits keep their own item behaviour.
     */
    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                          Player player, InteractionHand hand, BlockHitResult hit) {
        // PASS lets the block or kit do its own use; TRY_WITH_EMPTY_HAND makes the game go on to
        // useWithoutItem.
        if (holdsBlock(player) || isKit(stack)) return InteractionResult.PASS;
        return InteractionResult.TRY_WITH_EMPTY_HAND;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // Checked again because useWithoutItem is also reached with an empty main hand while a
        // block sits in the off hand.
        if (holdsBlock(player)) return InteractionResult.PASS;
        // If the position holds no cell block entity, nothing opens, yet the use still reports
        // SUCCESS.
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof QuantumCellBlockEntity cell) {
            player.openMenu(cell);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    protected ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state, boolean includeData) {
        // Tier 1, and any value that is not 2 or 3, falls back to this block's own item.
        Item item = switch (state.getValue(TIER)) {
            case 2 -> RenroVel.INDUSTRIAL_CELL;
            case 3 -> RenroVel.ADVANCED_CELL;
            default -> asItem();
        };
        return new ItemStack(item);
    }

    /** Comparators read the cell's signal. */
    @Override
    protected boolean hasAnalogOutputSignal(BlockState state) {
        return true;
    }

    @Override
    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos, Direction direction) {
        // Returns 0 when the block entity is missing or of another type.
        return level.getBlockEntity(pos) instanceof QuantumCellBlockEntity cell ? cell.comparatorSignal() : 0;
    }
}
