/*
 * Places a combustion-generator-family block at tier 3, then its top block in the space above.
 * getPlacementState takes the tier-3 state from TieredBlockItem and refuses placement unless
 * AdvancedGeneratorStructure reports that the top fits. place then sets the top after the base is
 * down on the server.
 */
package pt.renrovel.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import pt.renrovel.block.AdvancedGeneratorStructure;
import pt.renrovel.block.CombustionGeneratorBlock;

/** Places a generator or resonator at tier 3 together with its top block, only where both fit. */
public final class AdvancedGeneratorBlockItem extends TieredBlockItem {
    public AdvancedGeneratorBlockItem(Block block, Properties properties) {
        super(block, properties, CombustionGeneratorBlock.TIER, 3);
    }

    @Override
    protected BlockState getPlacementState(BlockPlaceContext context) {
        BlockState state = super.getPlacementState(context);
        // Without a player the top's collision check cannot run, so placement is refused.
        if (state == null || context.getPlayer() == null) return null;
        // A null return stops placement, so the base is never placed without room for its top.
        return AdvancedGeneratorStructure.canAddTop(context.getLevel(), context.getClickedPos(), state, context.getPlayer()) ? state : null;
    }

    @Override
    public InteractionResult place(BlockPlaceContext context) {
        InteractionResult result = super.place(context);
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        // The top is added only when placement used the action, on the server, and the block now
        // at pos is an advanced base.
        if (result.consumesAction() && !level.isClientSide() && AdvancedGeneratorStructure.isAdvancedBase(level.getBlockState(pos))) {
            // UPDATE_ALL notifies neighbours and sends the change to clients.
            level.setBlock(pos.above(), AdvancedGeneratorStructure.topState(level.getBlockState(pos), 0, false), Block.UPDATE_ALL);
        }
        return result;
    }
}
