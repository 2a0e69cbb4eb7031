/*
 * Controller block of the mining structure. It renders nothing itself, creates a MiningBlockEntity
 * and runs that entity's serverTick, but only in server levels. It routes player clicks: holding a
 * block passes the click on, a bucket goes to the entity's cooling handler, and any other click
 * opens the entity's menu on the server.
 */
package pt.renrovel.mining;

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

/** Invisible controller block of the mining multiblock. */
public final class MiningBlock extends AssemblerBlock {
    public MiningBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new MiningBlockEntity(pos, state);
    }

    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(
            Level level, BlockState state, BlockEntityType<T> type) {
        // Client levels get no ticker. createTickerHelper returns a ticker only when the requested
        // type is MiningBlocks.ENTITY.
        return level.isClientSide() ? null : createTickerHelper(
                type, MiningBlocks.ENTITY, (lvl, pos, st, entity) -> MiningBlockEntity.serverTick(lvl, pos, st, entity));
    }

    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                          Player player, InteractionHand hand, BlockHitResult hit) {
        // When the inherited holdsBlock check is true, PASS leaves the click to the held item
        // instead of using the block.
        if (holdsBlock(player)) return InteractionResult.PASS;
        // TRY_WITH_EMPTY_HAND makes the game fall back to useWithoutItem, so any item other than a
        // bucket opens the menu.
        if (!(stack.getItem() instanceof BucketItem)) return InteractionResult.TRY_WITH_EMPTY_HAND;
        // The client only reports success; the server performs the fluid transfer.
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        // FAIL covers both a missing controller entity and interactCooling returning false.
        return level.getBlockEntity(pos) instanceof MiningBlockEntity root && root.interactCooling(player, hand)
                ? InteractionResult.SUCCESS : InteractionResult.FAIL;
    }

    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        if (holdsBlock(player)) return InteractionResult.PASS;
        // The menu opens only on the server and only for a MiningBlockEntity, but SUCCESS is
        // returned on both sides either way.
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof MiningBlockEntity root) player.openMenu(root);
        return InteractionResult.SUCCESS;
    }
}
