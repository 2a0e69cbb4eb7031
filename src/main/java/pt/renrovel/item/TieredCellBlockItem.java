/*
 * Makes a block item that places a quantum cell at a fixed tier with LEGACY set to false. Only the
 * tier-1 item registers itself as the block's item, so every tier can share one block while the
 * block maps back to the tier-1 item.
 */
package pt.renrovel.item;

import java.util.Map;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import pt.renrovel.block.QuantumCellBlock;

public final class TieredCellBlockItem extends BlockItem {
    private final int tier;

    public TieredCellBlockItem(Block block, Properties p, int tier) {
        super(block, p);
        this.tier = tier;
    }

    @Override
    protected BlockState getPlacementState(BlockPlaceContext c) {
        BlockState s = super.getPlacementState(c);
        // The tier comes from the constructor argument, not from the context. A null state is
        // returned unchanged.
        return s == null ? null : s.setValue(QuantumCellBlock.TIER, tier).setValue(QuantumCellBlock.LEGACY, false);
    }

    @Override
    public void registerBlocks(Map<Block, Item> map, Item item) {
        // Items of other tiers skip registration, so they never overwrite the block's tier-1 entry
        // in the map.
        if (tier == 1) super.registerBlocks(map, item);
    }
}
