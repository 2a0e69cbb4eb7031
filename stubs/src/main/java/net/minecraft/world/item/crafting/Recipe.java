// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public interface Recipe<T> {
    boolean matches(T input, Level level);

    ItemStack assemble(T input);

    RecipeSerializer<? extends Recipe<T>> getSerializer();

    RecipeType<? extends Recipe<T>> getType();

    PlacementInfo placementInfo();

    default String group() { return ""; }

    /**
     * Null by default here; abstract in Minecraft.
     */
    default RecipeBookCategory recipeBookCategory() { return null; }

    record CommonInfo(boolean showNotification) {
    }
}
