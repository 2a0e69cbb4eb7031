/*
 * Describes one recorded 3x3 recipe: nine single-item ingredient samples, the expected result and
 * a kind, with a codec for saving it. encode builds one from a grid by asking the server's recipe
 * manager. resolve re-validates it against current recipes, delegating kinds other than "crafting"
 * to ProcessingRecipes. Inputs are normalised on construction and getters hand out copies, so a
 * pattern's stacks cannot be changed through them.
 */
package pt.renrovel.crafting;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.ShapelessRecipe;

public record CraftingPattern(Identifier recipe, List<ItemStack> samples, ItemStack result, String kind) {
    public CraftingPattern(Identifier recipe, List<ItemStack> samples, ItemStack result) {
        this(recipe, samples, result, "crafting");
    }

    /**
     * Decoding demands exactly nine samples, allows empty ones, and requires a non-empty result;
     * an absent kind reads as crafting.
     */
    public static final Codec<CraftingPattern> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Identifier.CODEC.fieldOf("recipe").forGetter(CraftingPattern::recipe),
            ItemStack.OPTIONAL_CODEC.listOf(9, 9).fieldOf("samples").forGetter(CraftingPattern::samples),
            ItemStack.CODEC.fieldOf("result").forGetter(CraftingPattern::result),
            Codec.STRING.optionalFieldOf("kind", "crafting").forGetter(CraftingPattern::kind)
    ).apply(instance, CraftingPattern::new));

    /**
     * Throws unless there are nine samples, then stores each as EMPTY or a one-item copy and
     * copies the result, so sample counts never affect equality.
     */
    public CraftingPattern {
        if (samples.size() != 9) throw new IllegalArgumentException("Nine samples required");
        samples = samples.stream().map(s -> s.isEmpty() ? ItemStack.EMPTY : s.copyWithCount(1)).toList();
        result = result.copy();
    }

    public List<ItemStack> samples() { return samples.stream().map(ItemStack::copy).toList(); }
    public ItemStack result() { return result.copy(); }

    public CraftingInput input() { return CraftingInput.of(3, 3, samples()); }

    /**
     * Empty for a wrong grid size, no matching crafting recipe, a recipe that is neither shaped
     * nor shapeless, or a built pattern that fails resolve.
     */
    public static Optional<CraftingPattern> encode(ServerLevel level, List<ItemStack> samples) {
        if (samples.size() != 9) return Optional.empty();
        CraftingInput input = CraftingInput.of(3, 3, samples.stream()
                .map(s -> s.isEmpty() ? ItemStack.EMPTY : s.copyWithCount(1)).toList());
        return level.getServer().getRecipeManager()
                .getRecipeFor(RecipeType.CRAFTING, input, level)
                .filter(h -> supported(h.value()))
                .map(h -> new CraftingPattern(h.id().identifier(), samples, h.value().assemble(input)))
                .filter(p -> p.resolve(level).isPresent());
    }

    static boolean supported(CraftingRecipe r) {
        return r instanceof ShapedRecipe || r instanceof ShapelessRecipe;
    }

    /**
     * For the crafting kind, the stored id must still name a shaped or shapeless crafting recipe
     * that matches the stored grid and assembles exactly the stored result, which must fit in one
     * stack.
     */
    public Optional<PatternRecipe> resolve(ServerLevel level) {
        if (!kind.equals("crafting")) return ProcessingRecipes.resolve(level, this);
        Optional<RecipeHolder<?>> holder = level.getServer().getRecipeManager()
                .byKey(ResourceKey.create(Registries.RECIPE, recipe));
        if (holder.isEmpty() || !(holder.get().value() instanceof CraftingRecipe r) || !supported(r)
                || result.isEmpty() || result.getCount() > result.getMaxStackSize()
                || !r.matches(input(), level) || !ItemStack.matches(result, r.assemble(input())))
            return Optional.empty();
        NonNullList<ItemStack> remainder = r.getRemainingItems(input());
        // Remainders are rejected if there are more than nine or any exceeds its own stack size.
        if (remainder.size() > 9 || remainder.stream().anyMatch(s -> !s.isEmpty() && s.getCount() > s.getMaxStackSize()))
            return Optional.empty();
        return Optional.of(new PatternRecipe(r.assemble(input()), remainder, 40, 16));
    }

    /**
     * Ceiling division by result count: 10 items from a recipe making 4 gives (10 + 3) / 4 = 3
     * operations.
     */
    public int operations(int quantity) { return (quantity + result.getCount() - 1) / result.getCount(); }

    /**
     * Compares id, kind, result including its count, and all nine cells in order; null gives
     * false.
     */
    public boolean same(CraftingPattern other) {
        if (other == null || !recipe.equals(other.recipe) || !kind.equals(other.kind)
                || !ItemStack.matches(result, other.result)) return false;
        for (int n = 0; n < 9; n++) if (!ItemStack.matches(samples.get(n), other.samples.get(n))) return false;
        return true;
    }

    @Override public boolean equals(Object other) { return other instanceof CraftingPattern p && same(p); }

    /**
     * Hashes exactly the fields same() compares, so patterns equal under same() hash alike.
     */
    @Override public int hashCode() {
        int h = 31 * recipe.hashCode() + kind.hashCode();
        for (ItemStack s : samples) h = 31 * h + ItemStack.hashItemAndComponents(s);
        return 31 * h + 31 * ItemStack.hashItemAndComponents(result) + result.getCount();
    }
}
