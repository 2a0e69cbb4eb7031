// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

@FunctionalInterface
public interface ItemLike {
    Item asItem();
}
