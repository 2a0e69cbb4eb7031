// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.item.crafting;

import java.util.List;

/** The ingredients a recipe places, in order. */
public record PlacementInfo(List<Ingredient> ingredients) {
}
