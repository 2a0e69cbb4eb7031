/*
 * Places the quantum controller block with its TIER state set to the tier given at construction.
 */
package pt.renrovel.item;

import net.minecraft.world.level.block.Block;

import pt.renrovel.block.QuantumControllerBlock;

public final class TieredControllerBlockItem extends TieredBlockItem {
    public TieredControllerBlockItem(Block block, Properties properties, int tier) {
        super(block, properties, QuantumControllerBlock.TIER, tier);
    }
}
