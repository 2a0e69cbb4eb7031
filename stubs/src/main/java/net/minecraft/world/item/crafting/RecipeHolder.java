// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.item.crafting;

import net.minecraft.resources.ResourceKey;

/**
 * Equality here compares id and value; Minecraft's compares the id only.
 */
public record RecipeHolder<T extends Recipe<?>>(ResourceKey<Recipe<?>> id, T value) {
}
