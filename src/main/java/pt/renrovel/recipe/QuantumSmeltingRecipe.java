/*
 * Maps each metal dust, and the stabilizer compound, to one smelted item. The three dusts become
 * vanilla ingots and COMPOUND becomes ALLOY. find returns the first constant whose input the stack
 * is, or null. The dust inputs are the outputs of CrushingRecipe, and ALLOY is the input of
 * InfusionRecipe.FIELD_PROCESSOR, so items flow through the enums in sequence.
 */
package pt.renrovel.recipe;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import pt.renrovel.RenroVel;
import pt.renrovel.stabilizer.StabilizerComponents;

public enum QuantumSmeltingRecipe {
    IRON(1),
    GOLD(2),
    COPPER(3),
    CONTAINMENT_ALLOY(4);

    private final int id;

    QuantumSmeltingRecipe(int id) {
        this.id = id;
    }

    public int id() {
        return id;
    }

    public Item input() {
        return switch (this) {
            case IRON -> RenroVel.IRON_DUST;
            case GOLD -> RenroVel.GOLD_DUST;
            case COPPER -> RenroVel.COPPER_DUST;
            case CONTAINMENT_ALLOY -> StabilizerComponents.COMPOUND;
        };
    }

    public Item output() {
        return switch (this) {
            case IRON -> Items.IRON_INGOT;
            case GOLD -> Items.GOLD_INGOT;
            case COPPER -> Items.COPPER_INGOT;
            case CONTAINMENT_ALLOY -> StabilizerComponents.ALLOY;
        };
    }

    public ItemStack result() {
        // Every result is a single item.
        return new ItemStack(output());
    }

    public static QuantumSmeltingRecipe find(ItemStack stack) {
        for (QuantumSmeltingRecipe recipe : values()) {
            if (stack.is(recipe.input())) return recipe;
        }
        return null;
    }
}
