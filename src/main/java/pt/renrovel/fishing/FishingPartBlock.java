/*
 * Block for the fishing structure's aerator, port, water-port and emitter parts, each instance
 * carrying its layout kind. The FORMED state, which FishingPartBlockEntity.claim sets, hides the
 * model while the part belongs to an assembled structure. Clicks are passed to the controller
 * reached through the part's block entity: a bucket calls interactWater and an empty hand opens
 * the controller's menu. Like the controller, a part steps aside when the player holds a block.
 */
package pt.renrovel.fishing;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BucketItem;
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

public final class FishingPartBlock extends BaseEntityBlock {
    public static final BooleanProperty FORMED = BooleanProperty.create("formed"); public final FishingLayout.Kind kind;
    /**
     * Parts start unformed, so they render as normal models until claimed.
     */
    public FishingPartBlock(FishingLayout.Kind kind, BlockBehaviour.Properties properties) { super(properties); this.kind = kind; registerDefaultState(stateDefinition.any().setValue(FORMED, false)); }
    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(FORMED); }
    /**
     * Formed parts are invisible.
     */
    @Override protected RenderShape getRenderShape(BlockState state) { return state.getValue(FORMED) ? RenderShape.INVISIBLE : RenderShape.MODEL; }
    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new FishingPartBlockEntity(pos, state); }
    @Override protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // A bucket click on the server returns FAIL when the part has no reachable controller or
        // interactWater refuses.
        if (AssemblerBlock.holdsBlock(player)) return InteractionResult.PASS; if (stack.getItem() instanceof BucketItem) { if (level.isClientSide()) return InteractionResult.SUCCESS; return level.getBlockEntity(pos) instanceof FishingPartBlockEntity part && part.root() != null && part.root().interactWater(player, hand) ? InteractionResult.SUCCESS : InteractionResult.FAIL; } return InteractionResult.TRY_WITH_EMPTY_HAND;
    }
    /**
     * Without a live controller the click still reports SUCCESS but opens nothing.
     */
    @Override protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) { if (AssemblerBlock.holdsBlock(player)) return InteractionResult.PASS; if (!level.isClientSide() && level.getBlockEntity(pos) instanceof FishingPartBlockEntity part && part.root() != null) player.openMenu(part.root()); return InteractionResult.SUCCESS; }
}
