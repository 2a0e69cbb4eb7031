/*
 * Makes a block item for quantum storage that stacks to one, always places the block at tier 1 and
 * reports that it cannot go inside container items.
 */
package pt.renrovel.item;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import pt.renrovel.block.QuantumStorageBlock;

public class QuantumStorageBlockItem extends BlockItem {
    public QuantumStorageBlockItem(Block block, Properties properties) {
        // The one-item stack limit is applied to whatever properties the caller passes in.
        super(block, properties.stacksTo(1));
    }

    @Override
    protected BlockState getPlacementState(BlockPlaceContext c) {
        BlockState state = super.getPlacementState(c);
        // A null state means placement was refused and is passed back unchanged. Otherwise the
        // tier is forced to 1.
        return state == null ? null : state.setValue(QuantumStorageBlock.TIER, 1);
    }

    public boolean canFitInsideContainerItems() {
        return false;
    }
}
