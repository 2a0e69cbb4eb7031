/*
 * Maps each raw metal to its dust. A stack matches a constant when it is that constant's raw item
 * or carries the common raw-materials item tag for its metal. A matching constant yields two of
 * the metal's dust. find scans the constants in declaration order and returns the first match, or
 * null when nothing matches.
 */
package pt.renrovel.recipe;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import pt.renrovel.RenroVel;

public enum CrushingRecipe {
    IRON(1, Items.RAW_IRON, "iron"),
    GOLD(2, Items.RAW_GOLD, "gold"),
    COPPER(3, Items.RAW_COPPER, "copper");

    private final int id;
    private final Item input;
    private final TagKey<Item> rawMaterial;

    CrushingRecipe(int id, Item input, String metal) {
        this.id = id;
        this.input = input;
        // The tag path is built from the metal name, so "iron" gives the tag c:raw_materials/iron
        // and any item in it crushes like raw iron.
        this.rawMaterial = TagKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("c", "raw_materials/" + metal));
    }

    public int id() {
        return id;
    }

    public Item input() {
        return input;
    }

    public Item output() {
        return switch (this) {
            case IRON -> RenroVel.IRON_DUST;
            case GOLD -> RenroVel.GOLD_DUST;
            case COPPER -> RenroVel.COPPER_DUST;
        };
    }

    public ItemStack result() {
        // Every crushing result is a fixed count of two dust.
        return new ItemStack(output(), 2);
    }

    public boolean matches(ItemStack stack) {
        return stack.is(input) || stack.is(rawMaterial);
    }

    public static CrushingRecipe find(ItemStack stack) {
        for (CrushingRecipe recipe : values()) {
            if (recipe.matches(stack)) return recipe;
        }
        return null;
    }
}
