/*
 * Controller block of a multiblock fishing structure. It has no visible model and creates a
 * FishingBlockEntity for its position, which is ticked on the server through
 * FishingBlockEntity.serverTick. Right-clicking with any bucket hands the water exchange to the
 * block entity's interactWater, and an empty-handed click opens that block entity as a menu. Both
 * interactions step aside when AssemblerBlock's holdsBlock reports that the player is holding a
 * block.
 */
package pt.renrovel.fishing;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import pt.renrovel.crafting.AssemblerBlock;

public final class FishingBlock extends AssemblerBlock {
    public FishingBlock(BlockBehaviour.Properties properties) { super(properties); }
    @Override protected RenderShape getRenderShape(BlockState state) { return RenderShape.INVISIBLE; }
    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new FishingBlockEntity(pos, state); }
    @Override public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Client levels get a null ticker, so all ticking happens on the server.
        // createTickerHelper supplies the lambda only when the requested type matches
        // FishingBlocks.ENTITY.
        return level.isClientSide() ? null : createTickerHelper(type, FishingBlocks.ENTITY, (world, pos, blockState, entity) -> FishingBlockEntity.serverTick(world, pos, blockState, entity));
    }
    @Override protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // Returning PASS lets the held block be placed against this one instead of the controller
        // consuming the click.
        if (holdsBlock(player)) return InteractionResult.PASS;
        if (stack.getItem() instanceof BucketItem) {
            // The client reports success without touching any state, and the server decides the
            // real outcome.
            if (level.isClientSide()) return InteractionResult.SUCCESS;
            if (level.getBlockEntity(pos) instanceof FishingBlockEntity root && root.interactWater(player, hand)) return InteractionResult.SUCCESS;
            // FAIL covers two cases: no fishing block entity exists at pos, or interactWater
            // rejects the exchange.
            return InteractionResult.FAIL;
        }
        // Items that are not buckets fall through to useWithoutItem.
        return InteractionResult.TRY_WITH_EMPTY_HAND;
    }
    @Override protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (holdsBlock(player)) return InteractionResult.PASS;
        // The menu opens only on the server, but both sides return SUCCESS.
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof FishingBlockEntity root) player.openMenu(root);
        return InteractionResult.SUCCESS;
    }
}
