// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.level.Level;

/**
 * Json: {"type": "minecraft:crafting_shapeless", "ingredients": ["minecraft:bone"], "result": {"id": ..., "count": ...}}.
 * Matches when the grid's stacks can be paired one to one with the ingredients, in any placement.
 */
public class ShapelessRecipe implements CraftingRecipe {
    public static final MapCodec<ShapelessRecipe> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Ingredient.CODEC.listOf().fieldOf("ingredients").forGetter(r -> r.ingredients),
            ItemStackTemplate.CODEC.fieldOf("result").forGetter(r -> r.result)
    ).apply(i, ShapelessRecipe::new));

    private final List<Ingredient> ingredients;
    private final ItemStackTemplate result;

    public ShapelessRecipe(List<Ingredient> ingredients, ItemStackTemplate result) {
        // Any count is accepted here, and with no ingredients the recipe matches an empty grid;
        // Minecraft's codec requires one to nine ingredients.
        this.ingredients = List.copyOf(ingredients); this.result = result;
    }

    @Override public boolean matches(CraftingInput input, Level level) {
        List<ItemStack> stacks = input.items().stream().filter(stack -> !stack.isEmpty()).toList();
        return stacks.size() == ingredients.size() && pair(stacks, 0, new boolean[stacks.size()]);
    }

    /** Pairs ingredient n onwards with the unused stacks, backtracking. */
    private boolean pair(List<ItemStack> stacks, int n, boolean[] used) {
        if (n == ingredients.size()) return true;
        for (int s = 0; s < stacks.size(); s++) {
            if (used[s] || !ingredients.get(n).test(stacks.get(s))) continue;
            used[s] = true;
            if (pair(stacks, n + 1, used)) return true;
            used[s] = false;
        }
        return false;
    }

    @Override public ItemStack assemble(CraftingInput input) { return result.create(); }
    @Override public PlacementInfo placementInfo() { return new PlacementInfo(ingredients); }
    @Override public RecipeSerializer<ShapelessRecipe> getSerializer() { return RecipeSerializer.SHAPELESS_RECIPE; }
}
