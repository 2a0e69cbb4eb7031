/*
 * Places the quantum cultivator block with its TIER state set to the tier given at construction.
 */
package pt.renrovel.item;

import net.minecraft.world.level.block.Block;

import pt.renrovel.block.QuantumCultivatorBlock;

public final class TieredCultivatorBlockItem extends TieredBlockItem {
    public TieredCultivatorBlockItem(Block block, Properties properties, int tier) {
        super(block, properties, QuantumCultivatorBlock.TIER, tier);
    }
}
