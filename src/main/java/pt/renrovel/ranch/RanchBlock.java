/*
 * The invisible root block of the ranch multiblock, built on the assembler block: it creates a
 * RanchBlockEntity, ticks it only on the server, and opens its menu when used with an empty hand.
 * Players holding a block get PASS instead, so their use falls through to the game's normal
 * handling.
 */
package pt.renrovel.ranch;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import pt.renrovel.crafting.AssemblerBlock;

/** Multiblock root of the Quantum Ranch; rendered invisibly. */
public final class RanchBlock extends AssemblerBlock {
    public RanchBlock(Properties properties) { super(properties); }

    @Override
    protected RenderShape getRenderShape(BlockState state) { return RenderShape.INVISIBLE; }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new RanchBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
            BlockEntityType<T> type) {
        // Clients get no ticker, and the server ticker applies only to the ranch block entity
        // type.
        return level.isClientSide() ? null
                : createTickerHelper(type, RanchBlocks.ENTITY,
                (world, pos, blockState, block) -> RanchBlockEntity.serverTick(world, pos, blockState, block));
    }

    @Override
    protected InteractionResult useItemOn(ItemStack held, BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit) {
        // Unless the player holds a block, item use is sent on to useWithoutItem, so any non-block
        // item still opens the menu.
        return holdsBlock(player) ? InteractionResult.PASS : InteractionResult.TRY_WITH_EMPTY_HAND;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
            Player player, BlockHitResult hit) {
        if (holdsBlock(player)) return InteractionResult.PASS;
        // The menu opens only on the server, but SUCCESS is returned on both sides so the client
        // also treats the use as handled.
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof RanchBlockEntity root)
            player.openMenu(root);
        return InteractionResult.SUCCESS;
    }
}
