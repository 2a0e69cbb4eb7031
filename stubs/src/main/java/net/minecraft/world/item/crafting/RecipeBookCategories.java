// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.item.crafting;

public class RecipeBookCategories {
    /**
     * Never registered here, unlike Minecraft's.
     */
    public static final RecipeBookCategory FURNACE_MISC = new RecipeBookCategory();
}
