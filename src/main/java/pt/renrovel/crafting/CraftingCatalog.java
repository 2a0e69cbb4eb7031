/*
 * Builds the list of recipes that can be offered as patterns on a given server level. list walks
 * the supported grid crafting recipes in id order, turns each one into a 3x3 pattern through
 * template with no available items, and appends the entries from ProcessingRecipes. template fills
 * the grid with sample stacks for each ingredient and keeps the pattern only if the recipe matches
 * that grid and the pattern resolves.
 */
package pt.renrovel.crafting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.ShapedRecipe;

/**
 * Every grid recipe reproducible on this pack as a pattern, plus compatible processing recipes.
 */
public final class CraftingCatalog {
    /**
     * Cap on how many grid recipes a single catalogue carries.
     */
    public static final int MAX_RECIPES = 8192;

    /**
     * A recipe id paired with the pattern built from it.
     */
    public record Entry(Identifier id, CraftingPattern pattern) {
    }

    public static List<Entry> list(ServerLevel level) {
        ArrayList<Entry> result = new ArrayList<>();
        // Sorting by the id string keeps the order stable between calls. The cap applies before
        // templates are built, so recipes that fail to resolve still count toward it.
        level.getServer().getRecipeManager().getRecipes().stream()
                .filter(holder -> holder.value() instanceof CraftingRecipe recipe
                        && CraftingPattern.supported(recipe))
                .sorted(Comparator.comparing(holder -> holder.id().identifier().toString()))
                .limit(MAX_RECIPES)
                .toList()
                .forEach(holder -> CraftingCatalog.template(level, holder, List.of()).ifPresent(
                        pattern -> result.add(new Entry(holder.id().identifier(), pattern))
                ));
        // Processing entries come after the grid recipes and are not counted against MAX_RECIPES.
        result.addAll(ProcessingRecipes.catalogue(level));
        return List.copyOf(result);
    }

    /**
     * Builds a 3x3 pattern for a grid recipe, sampling ingredients from the available stacks first; empty unless
     * the pattern resolves on this level.
     */
    public static Optional<CraftingPattern> template(ServerLevel level, RecipeHolder<?> holder, List<ItemStack> available) {
        if (!(holder.value() instanceof CraftingRecipe recipe) || !CraftingPattern.supported(recipe)) return Optional.empty();
        // Nine empty cells, so any position not set below stays empty in the 3x3 input.
        ArrayList<ItemStack> samples = new ArrayList<>(Collections.nCopies(9, ItemStack.EMPTY));
        if (recipe instanceof ShapedRecipe shaped) {
            if (shaped.getWidth() > 3 || shaped.getHeight() > 3) return Optional.empty();
            for (int i = 0; i < shaped.getIngredients().size(); i++) {
                Optional<Ingredient> ingredient = shaped.getIngredients().get(i);
                if (ingredient.isEmpty()) continue;
                ItemStack sample = sample(ingredient.get(), available);
                // A single ingredient with no usable item drops the whole recipe.
                if (sample.isEmpty()) return Optional.empty();
                // Maps the recipe's row-major index into the 3x3 grid; with width 2, i = 3 is row
                // 1, column 1, which is cell 4.
                samples.set(i / shaped.getWidth() * 3 + i % shaped.getWidth(), sample);
            }
        } else {
            List<Ingredient> ingredients = recipe.placementInfo().ingredients();
            // Shapeless ingredients fill cells 0 onward in order, so more than nine cannot fit.
            if (ingredients.isEmpty() || ingredients.size() > 9) return Optional.empty();
            for (int i = 0; i < ingredients.size(); i++) {
                ItemStack sample = sample(ingredients.get(i), available);
                if (sample.isEmpty()) return Optional.empty();
                samples.set(i, sample);
            }
        }
        CraftingInput input = CraftingInput.of(3, 3, samples);
        // Checks that the sampled grid really crafts this recipe before assembling its result.
        if (!recipe.matches(input, level)) return Optional.empty();
        CraftingPattern pattern = new CraftingPattern(holder.id().identifier(), samples, recipe.assemble(input));
        return pattern.resolve(level).isPresent() ? Optional.of(pattern) : Optional.empty();
    }

    /**
     * Prefer a matching available stack; otherwise the first listed item the ingredient accepts.
     */
    private static ItemStack sample(Ingredient ingredient, List<ItemStack> available) {
        for (ItemStack stack : available) {
            // Takes a single item from the first matching available stack; the stacks in the list
            // keep their counts.
            if (!stack.isEmpty() && ingredient.test(stack)) return stack.copyWithCount(1);
        }
        // Otherwise checks at most the first 4096 listed items and keeps the first one the
        // ingredient accepts as a stack; returns empty if none qualify.
        return ingredient.items().limit(4096)
                .map(holder -> new ItemStack(holder.value()))
                .filter(ingredient::test)
                .findFirst()
                .orElse(ItemStack.EMPTY);
    }

    private CraftingCatalog() {
    }
}
