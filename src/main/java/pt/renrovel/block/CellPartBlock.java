/*
 * Block for the pieces of the quantum cell structure, each backed by a CellPartBlockEntity. Its
 * state records facing, part index and tier, starting at north, 0 and 1. Placement and interaction
 * defer to QuantumCellStructure: placing notifies nearby structures, an empty-hand click opens the
 * controller's menu, and comparators read the controller's signal.
 */
package pt.renrovel.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Parte do molde da celula. O estado guarda papel, tier e orientacao;
 * menu e dados ficam apenas no controlador.
 */
public final class CellPartBlock extends BaseEntityBlock {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * Range 0 to 16; 0 is the value CellPartBlockEntity.unbind writes back.
     */
    public static final IntegerProperty PART = IntegerProperty.create("part", 0, 16);
    /**
     * Range 1 to 3; unbind resets it to 1.
     */
    public static final IntegerProperty TIER = IntegerProperty.create("tier", 1, 3);

    public CellPartBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH)
                .setValue(PART, 0).setValue(TIER, 1));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, PART, TIER);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new CellPartBlockEntity(pos, state);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer,
                            ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Notifies QuantumCellStructure.invalidateNearby with this position once the block is
        // placed.
        QuantumCellStructure.invalidateNearby(level, pos);
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level,
                                            BlockPos pos, Player player, InteractionHand hand,
                                            BlockHitResult hit) {
        // PASS while the player holds a block or a kit, so placement or kit use goes ahead;
        // otherwise TRY_WITH_EMPTY_HAND makes the game fall through to useWithoutItem, so the menu
        // opens even with an unrelated item in hand.
        return QuantumCellBlock.holdsBlock(player) || QuantumCellBlock.isKit(stack)
                ? InteractionResult.PASS : InteractionResult.TRY_WITH_EMPTY_HAND;
    }

    /** Abre o menu do controlador da estrutura. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                                Player player, BlockHitResult hit) {
        // Same block-in-hand rule as useItemOn, so building against a part does not open the menu.
        if (QuantumCellBlock.holdsBlock(player)) return InteractionResult.PASS;
        // The menu opens only on the server; the client still returns SUCCESS, and a missing
        // controller opens nothing.
        if (!level.isClientSide()) {
            QuantumCellBlockEntity controller = QuantumCellStructure.controller(level, pos);
            if (controller != null) player.openMenu(controller);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    protected boolean hasAnalogOutputSignal(BlockState state) {
        // Every part reports a comparator signal, not just the controller.
        return true;
    }

    @Override
    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos, Direction side) {
        QuantumCellBlockEntity controller = QuantumCellStructure.controller(level, pos);
        // No resolvable controller reads as signal 0.
        return controller == null ? 0 : controller.comparatorSignal();
    }
}
