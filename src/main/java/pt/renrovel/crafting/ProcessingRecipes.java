/*
 * Builds and checks single-input autocrafter patterns for crushing, smelting and infusion.
 * catalogue gathers candidates from the built-in recipe enums and from the server's registered
 * smelting and quantum processing recipes, and keeps a candidate only if its pattern resolves.
 * resolve recomputes a pattern's output, ticks and energy cost from its one input and its recipe
 * identifier. It tries the enums first and the recipe manager second, and accepts the pattern only
 * when that output equals the stored result. select and encode build new patterns from concrete
 * stacks and keep the first one that resolves.
 */
package pt.renrovel.crafting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.item.crafting.SmeltingRecipe;

import pt.renrovel.RenroVel;
import pt.renrovel.energy.CrusherCore;
import pt.renrovel.energy.FurnaceCore;
import pt.renrovel.energy.InfuserCore;
import pt.renrovel.energy.ProcessorCore;
import pt.renrovel.machine.MachineTier;
import pt.renrovel.recipe.CrushingRecipe;
import pt.renrovel.recipe.InfusionRecipe;
import pt.renrovel.recipe.QuantumProcessingRecipe;
import pt.renrovel.recipe.QuantumSmeltingRecipe;

/**
 * Single-input processing patterns (crushing, smelting, infusion) exposed by
 * the Nexus autocrafter, built from the built-in machine recipes and the
 * registered smelting and processing recipes.
 */
public final class ProcessingRecipes {

    /**
     * Kind strings stored in patterns. resolve handles only the last three, so a pattern whose
     * kind is crafting never resolves here.
     */
    public static final String CRAFTING = "crafting";
    public static final String CRUSHING = "crushing";
    public static final String SMELTING = "smelting";
    public static final String INFUSION = "infusion";

    /**
     * Set.of rejects null in contains, so a null kind throws NullPointerException instead of
     * returning false.
     */
    public static boolean known(String kind) {
        return Set.of(CRAFTING, CRUSHING, SMELTING, INFUSION).contains(kind);
    }

    /**
     * Built-in pattern identifiers use the path nexus/<kind>/<index>; for example, crushing with
     * index 2 gives nexus/crushing/2. resolve compares a pattern's recipe against these to find
     * its enum entry.
     */
    private static Identifier id(String kind, int index) {
        return RenroVel.id("nexus/" + kind + "/" + index);
    }

    /** Infusion recipe 3 and the containment alloy smelting need tier 3;
     * every other pattern needs tier 1. */
    public static int minimumTier(pt.renrovel.crafting.CraftingPattern pattern) {
        // Both the kind and the identifier must match. A smelting pattern whose recipe is the
        // nexus/infusion/3 identifier therefore still needs only tier 1.
        return (pattern.kind().equals(INFUSION)
                && pattern.recipe().equals(id(INFUSION, 3)))
                || (pattern.kind().equals(SMELTING)
                && pattern.recipe().equals(id(SMELTING, QuantumSmeltingRecipe.CONTAINMENT_ALLOY.id())))
                ? 3 : 1;
    }

    /**
     * Builds every pattern the autocrafter offers, as a fresh, unmodifiable list sorted by
     * identifier, on each call.
     */
    public static List<CraftingCatalog.Entry> catalogue(ServerLevel level) {
        List<CraftingCatalog.Entry> entries = new ArrayList<>();
        // Built-in recipes are encoded with their fixed input item and their nexus identifier.
        for (CrushingRecipe r : CrushingRecipe.values()) {
            add(level, entries, id(CRUSHING, r.id()), CRUSHING, new ItemStack(r.input()), r.result());
        }
        for (QuantumSmeltingRecipe r : QuantumSmeltingRecipe.values()) {
            add(level, entries, id(SMELTING, r.id()), SMELTING, new ItemStack(r.input()), r.result());
        }
        for (InfusionRecipe r : InfusionRecipe.values()) {
            add(level, entries, id(INFUSION, r.id()), INFUSION, new ItemStack(r.input()), r.result());
        }
        // Registered recipes keep their own recipe-manager identifier, which resolve looks up with
        // byKey when no built-in entry matches.
        for (RecipeHolder<?> holder : level.getServer().getRecipeManager().getRecipes()) {
            if (holder.value() instanceof SmeltingRecipe smelting) {
                // A smelting recipe contributes only its first placement ingredient; if it has
                // none, nothing is added.
                smelting.placementInfo().ingredients().stream()
                        .findFirst()
                        .ifPresent(ingredient -> addRegistered(level, entries,
                                holder.id().identifier(), SMELTING, ingredient, smelting));
                // Skips the processing check below, because this holder has already been handled
                // as smelting.
                continue;
            }
            if (!(holder.value() instanceof QuantumProcessingRecipe processing)) continue;
            addRegistered(level, entries, holder.id().identifier(),
                    kindOf(processing), processing.input(), processing);
        }
        // Sorting by identifier string gives a stable order, which is also the order in which
        // encode tries entries.
        entries.sort(Comparator.comparing(e -> e.id().toString()));
        return List.copyOf(entries);
    }

    /**
     * Any kind other than crushing maps to infusion.
     */
    private static String kindOf(QuantumProcessingRecipe recipe) {
        return recipe.kind() == QuantumProcessingRecipe.Kind.CRUSHING
                ? CRUSHING : INFUSION;
    }

    private static void addRegistered(ServerLevel level,
                                      List<CraftingCatalog.Entry> entries,
                                      Identifier id, String kind,
                                      Ingredient ingredient,
                                      Recipe<SingleRecipeInput> recipe) {
        // Takes the first item listed by the ingredient that also passes its test, as a count-one
        // stack, and assembles the recipe output from it. An ingredient with no passing item adds
        // nothing.
        ingredient.items()
                .map(holder -> new ItemStack(holder.value()))
                .filter(ingredient::test)
                .findFirst()
                .ifPresent(input -> add(level, entries, id, kind, input,
                        recipe.assemble(new SingleRecipeInput(input))));
    }

    private static void add(ServerLevel l, List<CraftingCatalog.Entry> out,
                            Identifier id, String kind, ItemStack in, ItemStack result) {
        // Nine-slot grid with the input in slot 0 and the other slots empty, the shape that select
        // and encode also work on.
        ArrayList<ItemStack> samples = new ArrayList<>(Collections.nCopies(9, ItemStack.EMPTY));
        samples.set(0, in);
        CraftingPattern p = new CraftingPattern(id, samples, result, kind);
        // A candidate is kept only when p.resolve returns a value, so the catalogue lists nothing
        // that fails to resolve at build time.
        if (p.resolve(l).isPresent()) out.add(new CraftingCatalog.Entry(id, p));
    }

    /** Recomputes the output from the single sample input and the pattern's
     * recipe identifier; the pattern resolves only if that output matches
     * the encoded result. */
    public static Optional<PatternRecipe> resolve(ServerLevel level, CraftingPattern pattern) {
        List<ItemStack> samples = pattern.samples();
        List<ItemStack> nonempty = samples.stream().filter(s -> !s.isEmpty()).toList();
        // Exactly one non-empty slot is required, and its position does not matter. Zero inputs or
        // several inputs give an empty result.
        if (nonempty.size() != 1) return Optional.empty();
        ItemStack input = nonempty.getFirst();
        ItemStack out = ItemStack.EMPTY;
        int ticks = 0;
        int cost = 0;
        // The enum loops have no break, so if several entries matched, the last one would set the
        // values. Ticks and cost come from a quantum-tier core's configuration for that recipe
        // index.
        if (pattern.kind().equals(CRUSHING)) {
            for (CrushingRecipe r : CrushingRecipe.values())
                if (pattern.recipe().equals(id(CRUSHING, r.id())) && r.matches(input)) {
                    CrusherCore core = new CrusherCore(MachineTier.QUANTUM);
                    out = r.result(); ticks = core.configuredTicks(r.id()); cost = core.configuredCost(r.id());
                }
        } else if (pattern.kind().equals(INFUSION)) {
            for (InfusionRecipe r : InfusionRecipe.values())
                if (pattern.recipe().equals(id(INFUSION, r.id())) && input.is(r.input())) {
                    InfuserCore core = new InfuserCore(MachineTier.QUANTUM);
                    out = r.result(); ticks = core.configuredTicks(r.id()); cost = core.configuredCost(r.id());
                }
        } else if (pattern.kind().equals(SMELTING)) {
            for (QuantumSmeltingRecipe r : QuantumSmeltingRecipe.values())
                if (pattern.recipe().equals(id(SMELTING, r.id())) && input.is(r.input())) {
                    FurnaceCore core = new FurnaceCore(MachineTier.QUANTUM);
                    out = r.result(); ticks = core.configuredTicks(r.id()); cost = core.configuredCost(r.id());
                }
        }
        // Smelting fallback to a registered smelting recipe with the pattern's identifier. It runs
        // only when no built-in entry produced an output.
        if (out.isEmpty() && pattern.kind().equals(SMELTING)) {
            Optional<RecipeHolder<?>> holder = level.getServer().getRecipeManager()
                    .byKey(ResourceKey.create(Registries.RECIPE, pattern.recipe()));
            if (holder.isPresent() && holder.get().value() instanceof SmeltingRecipe recipe
                    && recipe.matches(new SingleRecipeInput(input), level)) {
                out = recipe.assemble(new SingleRecipeInput(input));
                // Cooking time is divided by five and clamped to 1..1200: 200 gives 40, 3 gives 1,
                // and 10000 gives 1200. The energy cost is a flat 40.
                ticks = Math.clamp(recipe.cookingTime() / 5, 1, 1200);
                cost = 40;
            }
        }
        // The registered processing recipe must map to the same kind, so a crushing pattern cannot
        // resolve through an infusion recipe.
        if (out.isEmpty()
                && (pattern.kind().equals(CRUSHING) || pattern.kind().equals(INFUSION))) {
            Optional<RecipeHolder<?>> holder = level.getServer().getRecipeManager()
                    .byKey(ResourceKey.create(Registries.RECIPE, pattern.recipe()));
            SingleRecipeInput single = new SingleRecipeInput(input);
            if (holder.isPresent()
                    && holder.get().value() instanceof QuantumProcessingRecipe recipe
                    && kindOf(recipe).equals(pattern.kind()) && recipe.matches(single, level)) {
                out = recipe.assemble(single);
                boolean crushing = recipe.kind() == QuantumProcessingRecipe.Kind.CRUSHING;
                ProcessorCore core = crushing ? new CrusherCore(MachineTier.QUANTUM)
                        : new InfuserCore(MachineTier.QUANTUM);
                // Both the crusher and the infuser use operation index 4 for their configured
                // ticks and cost here.
                int operation = crushing ? 4 : 4;
                ticks = core.configuredTicks(operation);
                cost = core.configuredCost(operation);
            }
        }
        // The output must be non-empty, fit in one stack, and equal the stored result in item,
        // count and components. Any difference, such as a changed recipe output, leaves the
        // pattern unresolved.
        return !out.isEmpty() && out.getCount() <= out.getMaxStackSize()
                && ItemStack.matches(out, pattern.result())
                ? Optional.of(new PatternRecipe(out, List.of(), ticks, cost))
                : Optional.empty();
    }

    /** Puts the first available stack that still resolves into the pattern's
     * input slot; falls back to the original pattern. */
    public static Optional<CraftingPattern> select(ServerLevel level, CraftingPattern original,
                                                   List<ItemStack> available) {
        // Finds the first non-empty sample slot, which requires at least nine samples. A grid that
        // is empty throughout yields nothing.
        int index = 0;
        while (index < 9 && original.samples().get(index).isEmpty()) index++;
        if (index == 9) return Optional.empty();
        // Each available stack is tried in list order as a count-one copy in that slot, and the
        // first variant that resolves wins. For example, with available [empty, 64 raw iron], only
        // raw iron is tried, and the new pattern holds one raw iron.
        for (ItemStack stack : available) {
            if (stack.isEmpty()) continue;
            ArrayList<ItemStack> grid = new ArrayList<>(original.samples());
            grid.set(index, stack.copyWithCount(1));
            CraftingPattern p = new CraftingPattern(
                    original.recipe(), grid, original.result(), original.kind());
            if (p.resolve(level).isPresent()) return Optional.of(p);
        }
        // If no available stack works, the original is returned only when it still resolves on its
        // own.
        return original.resolve(level).isPresent() ? Optional.of(original) : Optional.empty();
    }

    /**
     * Tries each catalogue entry's recipe, result and kind against the grid as given, so the input
     * keeps its slot, and the first match in identifier order wins. The whole catalogue is rebuilt
     * on every call.
     */
    public static Optional<CraftingPattern> encode(ServerLevel level, List<ItemStack> grid) {
        // More or fewer than one non-empty stack gives no pattern.
        if (grid.stream().filter(s -> !s.isEmpty()).count() != 1) return Optional.empty();
        ItemStack input = grid.stream().filter(s -> !s.isEmpty()).findFirst().orElseThrow();
        for (CraftingCatalog.Entry entry : catalogue(level)) {
            CraftingPattern p = new CraftingPattern(entry.pattern().recipe(), grid, entry.pattern().result(), entry.pattern().kind());
            if (p.resolve(level).isPresent()) return Optional.of(p);
        }
        return Optional.empty();
    }

    private ProcessingRecipes() {}
}
