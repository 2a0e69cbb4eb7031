/*
 * Controller block of the echo multiblock. It draws no block model of its own and gives its block
 * entity a ticker on the server only. When a player passes the inherited holdsBlock check, it
 * steps aside so the held item acts. Otherwise it opens its block entity's menu.
 */
package pt.renrovel.echo;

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
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import pt.renrovel.crafting.AssemblerBlock;

public final class EchoBlock extends AssemblerBlock {
public EchoBlock(BlockBehaviour.Properties properties) {
super(properties);
}

@Override
protected RenderShape getRenderShape(BlockState state) {
// INVISIBLE skips the block model, so the standard block renderer draws nothing for this block.
return RenderShape.INVISIBLE;
}

@Override
public BlockEntity newBlockEntity(BlockPos position, BlockState state) {
return new EchoBlockEntity(position, state);
}

@Override
public <T extends BlockEntity> BlockEntityTicker<T> getTicker(
Level level,
BlockState state,
BlockEntityType<T> type
) {
// A null ticker on the client means nothing ticks there, so serverTick runs only in server levels.
return level.isClientSide() ? null : createTickerHelper(
type,
EchoBlocks.ENTITY,
(currentLevel, position, currentState, entity) -> EchoBlockEntity.serverTick(
currentLevel,
position,
currentState,
entity
)
);
}

@Override
protected InteractionResult useItemOn(
ItemStack item,
BlockState state,
Level level,
BlockPos position,
Player player,
InteractionHand hand,
BlockHitResult hit
) {
// PASS lets the held item act normally. TRY_WITH_EMPTY_HAND makes the game fall through to
// useWithoutItem below.
return holdsBlock(player)
? InteractionResult.PASS
: InteractionResult.TRY_WITH_EMPTY_HAND;
}

@Override
protected InteractionResult useWithoutItem(
BlockState state,
Level level,
BlockPos position,
Player player,
BlockHitResult hit
) {
if (holdsBlock(player)) {
return InteractionResult.PASS;
}
// Only the server opens the menu. Both sides still return SUCCESS, so the client plays the hand
// swing.
if (!level.isClientSide() && level.getBlockEntity(position) instanceof EchoBlockEntity root) {
player.openMenu(root);
}
return InteractionResult.SUCCESS;
}
}
