/*
 * Tier-2 variant of TieredBlockItem for the combustion generator family; it sets the shared TIER
 * state to 2 on placement and adds nothing else.
 */
package pt.renrovel.item;

import net.minecraft.world.level.block.Block;

import pt.renrovel.block.CombustionGeneratorBlock;

/** Places a generator-family block (generator, resonator, infuser) at tier 2. */
public final class IndustrialGeneratorBlockItem extends TieredBlockItem {
    public IndustrialGeneratorBlockItem(Block block, Properties properties) {
        super(block, properties, CombustionGeneratorBlock.TIER, 2);
    }
}
