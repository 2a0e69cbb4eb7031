// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.item.trading;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;

/**
 * Carries no component condition, unlike Minecraft's.
 */
public record ItemCost(Item item, int count) {
    public ItemCost(ItemLike item, int count) { this(item.asItem(), count); }
}
