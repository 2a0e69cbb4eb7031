/*
 * Block item that places the quantum infuser directly at tier 3. It returns the placement state
 * only where AdvancedInfuserStructure allows the tier-3 structure and a player is present, and
 * otherwise returns null, which cancels the placement.
 */
package pt.renrovel.item;

import java.util.Map;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import pt.renrovel.block.AdvancedInfuserStructure;
import pt.renrovel.block.QuantumInfuserBlock;

/** Places the infuser at tier 3, only where the advanced structure can be built. */
public final class AdvancedInfuserBlockItem extends BlockItem {
	public AdvancedInfuserBlockItem(Block block, Properties properties) {
		super(block, properties);
	}

	@Override
	protected BlockState getPlacementState(BlockPlaceContext context) {
		BlockState state = super.getPlacementState(context);
		// Placement without a player, such as by a non-player source, is refused, since canConvert
		// needs a player.
		if (state == null || context.getPlayer() == null) return null;
		state = state.setValue(QuantumInfuserBlock.TIER, 3);
		return AdvancedInfuserStructure.canConvert(context.getLevel(), context.getClickedPos(), state, context.getPlayer()) ? state : null;
	}

	/**
	 * This no-op keeps the item out of the block-to-item map, so it does not claim the infuser
	 * block as that block's item.
	 */
	@Override
	public void registerBlocks(Map<Block, Item> map, Item item) {}
}
