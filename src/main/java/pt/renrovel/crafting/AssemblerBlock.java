/*
 * Defines the pattern assembler block and the behaviour that the multiblock roots extending it
 * inherit. That behaviour is a FACING and ACTIVE state, placement facing the player, a server-only
 * ticker, and a use that opens the block entity's menu. The roots override only newBlockEntity and
 * getTicker, so changes to the other methods reach the chamber, forestry, library and nexus blocks
 * too. A right-click with a block in hand passes through so the player can build against the
 * machine. Any other item falls through to the empty-hand path, which opens the menu on the
 * server.
 */
package pt.renrovel.crafting;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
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
import net.minecraft.world.phys.BlockHitResult;

import pt.renrovel.block.QuantumCellBlock;

/**
 * Pattern assembler; its FACING and ACTIVE states and its interaction are shared by the multiblock
 * roots that extend it.
 */
public class AssemblerBlock extends BaseEntityBlock {
    /**
     * The vanilla horizontal facing, so only the four horizontal directions can be stored.
     */
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * Starts false in the default state; nothing in this class changes it.
     */
    public static final BooleanProperty ACTIVE = BooleanProperty.create("active");

    public AssemblerBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // NORTH is the default facing: structures built from the default state face north.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(ACTIVE, false));
    }

    /** A block item in either hand wins, so blocks can be placed against the machine. */
    public static boolean holdsBlock(Player player) {
        // Delegates to the cell block, so both blocks decide in the same way whether a held block
        // wins.
        return QuantumCellBlock.holdsBlock(player);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Every property used by this class or its roots must be listed here; setValue on an
        // unlisted property throws.
        builder.add(FACING, ACTIVE);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Opposite of the player's looking direction, so the front faces the player: looking north
        // places the block facing south.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new AssemblerBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The client gets no ticker; on the server the helper yields serverTick only when the type
        // is Autocrafting.ENTITY.
        return level.isClientSide() ? null : createTickerHelper(type, Autocrafting.ENTITY, AssemblerBlockEntity::serverTick);
    }

    @Override
    protected InteractionResult useItemOn(ItemStack held, BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit) {
        // TRY_WITH_EMPTY_HAND makes the game fall back to useWithoutItem, which opens the menu.
        return holdsBlock(player) ? InteractionResult.PASS : InteractionResult.TRY_WITH_EMPTY_HAND;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Checked again because this path is also reached when the main hand is empty.
        if (holdsBlock(player)) return InteractionResult.PASS;
        // The roots extending this block open their own block entity's menu.
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof MenuProvider menu) player.openMenu(menu);
        // SUCCESS is returned on both sides even when no menu opened, for example when the block
        // entity is not a MenuProvider.
        return InteractionResult.SUCCESS;
    }
}
