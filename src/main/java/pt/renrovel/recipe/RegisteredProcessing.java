/*
 * Finds a data-driven QuantumProcessingRecipe of one kind for an input stack and remembers which
 * registered recipe and result are in progress. find turns a stack into an Operation. begin
 * compares it with the remembered state and, when it differs, stores it and may reset the core's
 * progress. save and load keep the active recipe across reloads.
 */
package pt.renrovel.recipe;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import pt.renrovel.energy.ProcessorCore;

public final class RegisteredProcessing {
    /**
     * The cached check remembers the last matched recipe, which speeds up repeated lookups for the
     * same input.
     */
    private final RecipeManager.CachedCheck<SingleRecipeInput, QuantumProcessingRecipe> lookup;
    private Identifier activeKey;
    private ItemStack activeResult = ItemStack.EMPTY;

    public RegisteredProcessing(QuantumProcessingRecipe.Kind kind) {
        this.lookup = RecipeManager.createCheck(kind.type());
    }

    public record Operation(int id, Identifier key, ItemStack result) {
        public Operation(int id, ItemStack result) {
            this(id, null, result);
        }
    }

    public Operation find(Level level, ItemStack stack, int recipeId) {
        // Lookups happen only on the server. Empty stacks and client levels yield null.
        if (stack.isEmpty() || !(level instanceof ServerLevel serverLevel)) return null;
        SingleRecipeInput input = new SingleRecipeInput(stack);
        RecipeHolder<QuantumProcessingRecipe> recipe = lookup.getRecipeFor(input, serverLevel).orElse(null);
        if (recipe == null) return null;
        ItemStack result = recipe.value().assemble(input);
        // Results that are empty or larger than one stack are rejected. For example, a count of 65
        // for an item that stacks to 64 gives null.
        return result.isEmpty() || result.getCount() > result.getMaxStackSize() ? null : new Operation(recipeId, recipe.id().identifier(), result);
    }

    public boolean matches(Operation operation) {
        // && binds tighter than ||, so an operation without a key always matches. A keyed one
        // matches only if both its key and its result equal the stored ones.
        return operation.key() == null || operation.key().equals(activeKey) && ItemStack.matches(operation.result(), activeResult);
    }

    public void begin(Operation operation, ProcessorCore core) {
        if (matches(operation)) return;
        // Progress is cleared only when the core is counting this operation's id. An example is
        // the same numeric id now resolving to a different registered recipe or result.
        if (core.recipeId() == operation.id()) core.resetProgress();
        activeKey = operation.key();
        // The result is stored as a copy, so later changes to the operation's stack cannot alter
        // the remembered state.
        activeResult = operation.result().copy();
    }

    public void save(ValueOutput output, boolean active) {
        // Nothing is written when the machine is inactive or no keyed recipe is held. load then
        // falls back to null and EMPTY.
        if (active && activeKey != null && !activeResult.isEmpty()) {
            output.store("processing_recipe", Identifier.CODEC, activeKey);
            output.store("processing_result", ItemStack.CODEC, activeResult);
        }
    }

    public void load(ValueInput input) {
        activeKey = input.read("processing_recipe", Identifier.CODEC).orElse(null);
        activeResult = input.read("processing_result", ItemStack.CODEC).orElse(ItemStack.EMPTY);
    }
}
