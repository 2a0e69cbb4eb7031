/*
 * Holds a processing result whose stacks are copied on construction and on every read, so callers
 * never share stored stacks; ticks must lie in 1 to 1200 and cost in 1 to 1024.
 */
package pt.renrovel.crafting;

import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;

/** Fixed output and leftovers of a processing pattern, with its duration and cost. */
public record PatternRecipe(ItemStack output, List<ItemStack> remaining, int ticks, int cost) {
    public PatternRecipe {
        output = output.copy(); remaining = remaining.stream().map(ItemStack::copy).toList();
        if (ticks < 1 || ticks > 1200 || cost < 1 || cost > 1024)
            throw new IllegalArgumentException("Invalid processing terms");
    }

    /**
     * The input is ignored; each call yields a fresh copy of the fixed output.
     */
    public ItemStack assemble(CraftingInput input) { return output.copy(); }
    public List<ItemStack> getRemainingItems(CraftingInput input) {
        return remaining.stream().map(ItemStack::copy).toList();
    }

}
