/*
 * Turns the assembler block into a teleporter that creates teleporter block entities and ticks
 * them only on the server. It hides its model while active or when it is the return block, and
 * opens the portal's menu when used without an item action.
 */
package pt.renrovel.teleporter;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import pt.renrovel.crafting.AssemblerBlock;

public final class TeleporterBlock extends AssemblerBlock {
    public TeleporterBlock(BlockBehaviour.Properties properties) { super(properties); }
    /**
     * The RETURN check comes first, so ACTIVE is only read for states that are not the return
     * block.
     */
    @Override protected RenderShape getRenderShape(BlockState state) { return state.is(Teleporters.RETURN) || state.getValue(ACTIVE) ? RenderShape.INVISIBLE : RenderShape.MODEL; }
    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new TeleporterBlockEntity(pos, state); }
    @Override public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Returning null on the client means no ticker runs there, and the helper also returns
        // null when the type is not Teleporters.ENTITY.
        return level.isClientSide() ? null : createTickerHelper(type, Teleporters.ENTITY, (tickLevel, tickPos, tickState, tickEntity) -> TeleporterBlockEntity.serverTick(tickLevel, tickPos, tickState, tickEntity));
    }
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Whenever holdsBlock reports true, PASS lets the interaction continue instead of opening
        // the menu.
        if (holdsBlock(player)) return InteractionResult.PASS;
        // Only the server opens the menu, but both sides return SUCCESS.
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof TeleporterBlockEntity portal) player.openMenu(portal);
        return InteractionResult.SUCCESS;
    }
}
