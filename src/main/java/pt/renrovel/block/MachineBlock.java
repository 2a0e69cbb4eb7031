/*
 * Gives every machine block one right-click path: useItemOn decides whether the held item keeps
 * its own use, and if not the game falls back to useWithoutItem, which opens the block entity's
 * menu on the server.
 */
package pt.renrovel.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * A machine whose use opens its block entity's menu. A block in either hand keeps placing and a
 * conversion kit keeps its own use.
 */
public abstract class MachineBlock extends BaseEntityBlock {
    protected MachineBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                          Player player, InteractionHand hand, BlockHitResult hit) {
        // PASS lets the held block or kit act normally; TRY_WITH_EMPTY_HAND makes the game call
        // useWithoutItem next, so any other item opens the menu.
        return QuantumCellBlock.holdsBlock(player) || QuantumCellBlock.isKit(stack)
                ? InteractionResult.PASS : InteractionResult.TRY_WITH_EMPTY_HAND;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Checked again here because this method is also reached directly with an empty main hand.
        if (QuantumCellBlock.holdsBlock(player)) return InteractionResult.PASS;
        // Only the server opens the menu; both sides report SUCCESS.
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof MenuProvider menu) player.openMenu(menu);
        return InteractionResult.SUCCESS;
    }
}
