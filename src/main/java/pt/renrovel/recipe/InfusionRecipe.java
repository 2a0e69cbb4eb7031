/*
 * Pairs each infusion input item with its result. find returns the first constant, in declaration
 * order, whose input item the stack is, or null. Outputs can feed other entries: AMETHYST yields
 * amethyst shards, which are CRYSTAL's input.
 */
package pt.renrovel.recipe;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import pt.renrovel.RenroVel;
import pt.renrovel.stabilizer.StabilizerComponents;

public enum InfusionRecipe {
    CRYSTAL(1),
    AMETHYST(2),
    FIELD_PROCESSOR(3);

    private final int id;

    InfusionRecipe(int id) {
        this.id = id;
    }

    public int id() {
        return id;
    }

    public Item input() {
        return switch (this) {
            case CRYSTAL -> Items.AMETHYST_SHARD;
            case AMETHYST -> RenroVel.AMETHYST_MATRIX;
            case FIELD_PROCESSOR -> StabilizerComponents.ALLOY;
        };
    }

    public ItemStack result() {
        return switch (this) {
            case CRYSTAL -> new ItemStack(RenroVel.QUANTUM_CRYSTAL);
            // This entry alone returns more than one item: four shards from a single matrix.
            case AMETHYST -> new ItemStack(Items.AMETHYST_SHARD, 4);
            case FIELD_PROCESSOR -> new ItemStack(StabilizerComponents.PROCESSOR);
        };
    }

    public static InfusionRecipe find(ItemStack stack) {
        for (InfusionRecipe recipe : values()) {
            if (stack.is(recipe.input())) return recipe;
        }
        return null;
    }
}
