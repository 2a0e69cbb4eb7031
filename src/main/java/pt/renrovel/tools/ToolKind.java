/*
 * Lists the five tool kinds with their registry id, area-mining block tag, powered attack damage
 * and attack speed, and derives per-kind costs and the Netherite item profile from them.
 */
package pt.renrovel.tools;

import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ToolMaterial;
import net.minecraft.world.level.block.Block;

public enum ToolKind {
    PICKAXE("quantum_pickaxe", BlockTags.MINEABLE_WITH_PICKAXE, 6, -2.8F),
    AXE("quantum_axe", BlockTags.MINEABLE_WITH_AXE, 9, -3),
    SHOVEL("quantum_shovel", BlockTags.MINEABLE_WITH_SHOVEL, 6.5F, -3),
    HOE("quantum_hoe", BlockTags.MINEABLE_WITH_HOE, 2, 0),
    SWORD("quantum_sword", null, 8, -2.4F);

    public final String id;
    /** Null for the sword, which does no area mining. */
    public final TagKey<Block> mineable;
    /**
     * Powered damage; attributes adds it minus one to the player's base.
     */
    public final float damage;
    /**
     * Added unchanged as the attack speed modifier in both charge states.
     */
    public final float speed;

    ToolKind(final String id, final TagKey<Block> mineable,
            final float damage, final float speed) {
        this.id = id;
        this.mineable = mineable;
        this.damage = damage;
        this.speed = speed;
    }

    /**
     * Sword hits cost 512; every other kind pays 256 per hit, the same as one block.
     */
    public int attackCost() { return this == SWORD ? ToolCharge.BLOCK_COST * 2 : ToolCharge.BLOCK_COST; }

    /**
     * Vanilla Netherite tool setup per kind; register applies its own attribute modifiers after
     * this call.
     */
    public Item.Properties properties(final Item.Properties base) {
        return switch (this) {
            case PICKAXE -> base.pickaxe(ToolMaterial.NETHERITE, 1f, -2.8f);
            case AXE -> base.axe(ToolMaterial.NETHERITE, 5f, -3f);
            case SHOVEL -> base.shovel(ToolMaterial.NETHERITE, 1.5f, -3f);
            case HOE -> base.hoe(ToolMaterial.NETHERITE, -3f, 0);
            case SWORD -> base.sword(ToolMaterial.NETHERITE, 3f, -2.4f);
        };
    }
}
