// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.item.crafting;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

public interface CraftingRecipe extends Recipe<CraftingInput> {
    @Override default RecipeType<CraftingRecipe> getType() { return RecipeType.CRAFTING; }

    /** What stays in the grid after crafting: nothing, one entry per (trimmed) grid slot. */
    default NonNullList<ItemStack> getRemainingItems(CraftingInput input) {
        // Always empty here, while Minecraft leaves each item's craft remainder, such as an
        // emptied bucket.
        return NonNullList.withSize(input.size(), ItemStack.EMPTY);
    }
}
