/*
 * Defines a data-driven single-input recipe that comes in two kinds, crushing and infusion. When
 * the Kind enum initializes, each constant registers its own recipe type and serializer under the
 * mod's id path. It also marks the serializer for client synchronization. Recipes decoded by
 * either serializer carry the Kind that built them, so getType and getSerializer lead back to that
 * constant's registrations. initialize forces the enum to load so these registrations happen when
 * it is called.
 */
package pt.renrovel.recipe;

import net.fabricmc.fabric.api.recipe.v1.sync.RecipeSynchronization;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeBookCategories;
import net.minecraft.world.item.crafting.RecipeBookCategory;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleItemRecipe;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.Level;

import pt.renrovel.RenroVel;

public final class QuantumProcessingRecipe extends SingleItemRecipe {
    private final Kind kind;

    public enum Kind {
        CRUSHING("crushing"),
        INFUSION("infusion");

        private final RecipeType<QuantumProcessingRecipe> type;
        private final RecipeSerializer<QuantumProcessingRecipe> serializer;

        Kind(String path) {
            Identifier id = RenroVel.id(path);
            // An anonymous RecipeType is used so that its toString reports the registered id.
            this.type = Registry.register(BuiltInRegistries.RECIPE_TYPE, id, new RecipeType<QuantumProcessingRecipe>() {
                @Override
                public String toString() {
                    return id.toString();
                }
            });
            // The factory captures this constant, so each recipe built from JSON or from the
            // network stream records its kind. The map codec and the stream codec both use it.
            SingleItemRecipe.Factory<QuantumProcessingRecipe> factory = (info, input, result) -> new QuantumProcessingRecipe(info, input, result, this);
            this.serializer = Registry.register(
                    BuiltInRegistries.RECIPE_SERIALIZER,
                    id,
                    new RecipeSerializer<>(
                            SingleItemRecipe.simpleMapCodec(factory),
                            SingleItemRecipe.simpleStreamCodec(factory)
                    )
            );
            // Recipes of this serializer are sent to clients. accepts depends on that, because it
            // reads the synchronized recipe set.
            RecipeSynchronization.synchronizeRecipeSerializer(serializer);
        }

        public RecipeType<QuantumProcessingRecipe> type() {
            return type;
        }

        /**
         * Empty stacks return false without a lookup. Otherwise the result is true if any recipe
         * of this kind matches the single stack.
         */
        public boolean accepts(Level level, ItemStack input) {
            return !input.isEmpty() && level.recipeAccess()
                    .getSynchronizedRecipes()
                    .getFirstMatch(type, new SingleRecipeInput(input), level)
                    .isPresent();
        }
    }

    private QuantumProcessingRecipe(Recipe.CommonInfo info, Ingredient input, ItemStackTemplate result, Kind kind) {
        super(info, input, result);
        this.kind = kind;
    }

    public Kind kind() {
        return kind;
    }

    @Override
    public RecipeSerializer<QuantumProcessingRecipe> getSerializer() {
        return kind.serializer;
    }

    @Override
    public RecipeType<QuantumProcessingRecipe> getType() {
        return kind.type;
    }

    @Override
    public String group() {
        return "";
    }

    @Override
    public RecipeBookCategory recipeBookCategory() {
        // Recipes of both kinds appear under the furnace's miscellaneous recipe-book tab.
        return RecipeBookCategories.FURNACE_MISC;
    }

    public static void initialize() {
        // Calling values() triggers the enum's class initialization, which runs the registrations
        // in the constructor.
        Kind.values();
    }
}
