/*
 * Makes a tiered quantum storage item on top of QuantumStorageBlockItem, so it also stacks to one.
 * The parent sets TIER to 1 and this override then replaces it with this item's own tier. Only the
 * tier-1 item registers as the block's item.
 */
package pt.renrovel.item;

import java.util.Map;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import pt.renrovel.block.QuantumStorageBlock;

public final class TieredStorageBlockItem extends QuantumStorageBlockItem {
    private final int tier;

    public TieredStorageBlockItem(Block block, Properties p, int tier) {
        super(block, p);
        this.tier = tier;
    }

    @Override
    protected BlockState getPlacementState(BlockPlaceContext c) {
        BlockState s = super.getPlacementState(c);
        // super has already set tier 1 or returned null. This call overwrites that 1 with the
        // item's own tier.
        return s == null ? null : s.setValue(QuantumStorageBlock.TIER, tier);
    }

    @Override
    public void registerBlocks(Map<Block, Item> map, Item item) {
        // Skipping registration for higher tiers keeps the block mapped to its tier-1 item.
        if (tier == 1) super.registerBlocks(map, item);
    }
}
