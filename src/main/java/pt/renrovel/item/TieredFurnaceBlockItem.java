/*
 * Places the quantum furnace block with its TIER state set to the tier given at construction.
 */
package pt.renrovel.item;

import net.minecraft.world.level.block.Block;

import pt.renrovel.block.QuantumFurnaceBlock;

public final class TieredFurnaceBlockItem extends TieredBlockItem {
    public TieredFurnaceBlockItem(Block block, Properties properties, int tier) {
        super(block, properties, QuantumFurnaceBlock.TIER, tier);
    }
}
