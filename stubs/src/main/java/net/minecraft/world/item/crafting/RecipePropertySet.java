// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.item.crafting;

import java.util.List;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/** The stacks some recipe of a kind accepts as input; FURNACE_INPUT covers every smelting recipe. */
public record RecipePropertySet(List<Ingredient> ingredients) {
    public static final Identifier FURNACE_INPUT = Identifier.withDefaultNamespace("furnace_input");

    public boolean test(ItemStack stack) {
        // Tests each ingredient here; Minecraft's checks the stack's item against a stored item
        // set.
        return ingredients.stream().anyMatch(ingredient -> ingredient.test(stack));
    }
}
