/*
 * Places the quantum crusher block with its TIER state set to the tier given at construction.
 */
package pt.renrovel.item;

import net.minecraft.world.level.block.Block;

import pt.renrovel.block.QuantumCrusherBlock;

public final class TieredCrusherBlockItem extends TieredBlockItem {
    public TieredCrusherBlockItem(Block block, Properties properties, int tier) {
        super(block, properties, QuantumCrusherBlock.TIER, tier);
    }
}
