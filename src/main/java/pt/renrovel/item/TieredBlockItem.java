/*
 * Lets several items place the same block with different values of one integer state. The
 * placement state from BlockItem is given this item's tier. registerBlocks is left empty, so the
 * block's item mapping stays with its base item.
 */
package pt.renrovel.item;

import java.util.Map;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/** Places a shared machine block at this item's tier; the block keeps its own base item. */
public class TieredBlockItem extends BlockItem {
    private final IntegerProperty property;
    private final int tier;

    public TieredBlockItem(Block block, Properties properties, IntegerProperty property, int tier) {
        super(block, properties);
        this.property = property;
        this.tier = tier;
    }

    @Override
    protected BlockState getPlacementState(BlockPlaceContext context) {
        BlockState state = super.getPlacementState(context);
        // A null state means placement is refused and is passed on as is; setValue throws if the
        // property is not in the block's state or the tier is outside its range.
        return state == null ? null : state.setValue(property, tier);
    }

    /** Left empty so this item never replaces the block's own item. */
    @Override
    public void registerBlocks(Map<Block, Item> map, Item item) {}
}
