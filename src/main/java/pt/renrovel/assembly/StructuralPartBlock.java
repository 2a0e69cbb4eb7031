/*
 * Block for the parts of a structure, each carrying a StructuralPartBlockEntity that links it to a
 * controller. The FORMED state turns rendering of the model off. Using the part with an empty hand
 * opens the controller's menu, while the block returns PASS whenever
 * AssemblerBlock.holdsBlock(player) is true.
 */
package pt.renrovel.assembly;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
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
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;

import pt.renrovel.crafting.AssemblerBlock;

/** A structure part that hides its model once formed and opens its controller's menu. */
public final class StructuralPartBlock extends BaseEntityBlock {
    /**
     * Set and cleared by StructuralPartBlockEntity.claim.
     */
    public static final BooleanProperty FORMED = BooleanProperty.create("formed");

    public StructuralPartBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // New parts start unformed, so their model is visible.
        registerDefaultState(stateDefinition.any().setValue(FORMED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FORMED);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return state.getValue(FORMED) ? RenderShape.INVISIBLE : RenderShape.MODEL;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new StructuralPartBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useItemOn(ItemStack held, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // TRY_WITH_EMPTY_HAND makes the game retry the click through useWithoutItem.
        return AssemblerBlock.holdsBlock(player) ? InteractionResult.PASS : InteractionResult.TRY_WITH_EMPTY_HAND;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (AssemblerBlock.holdsBlock(player)) return InteractionResult.PASS;
        // The menu opens only on the server, and only when the owner's block entity is a
        // MenuProvider. SUCCESS is returned on both sides either way, so the click is consumed.
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof StructuralPartBlockEntity part
                && part.root() instanceof MenuProvider menu) player.openMenu(menu);
        return InteractionResult.SUCCESS;
    }
}
