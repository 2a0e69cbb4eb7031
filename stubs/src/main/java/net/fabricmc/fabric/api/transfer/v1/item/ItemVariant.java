// Stand-in for Fabric API: written from this mod's calls; not the real class.
package net.fabricmc.fabric.api.transfer.v1.item;

import net.fabricmc.fabric.api.transfer.v1.storage.TransferVariant;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/** An item with its data components, without a count; equal when item and components are equal. */
public final class ItemVariant implements TransferVariant<Item> {
    private static final ItemVariant BLANK = new ItemVariant(ItemStack.EMPTY);
    private final ItemStack stack;

    private ItemVariant(ItemStack stack) { this.stack = stack; }

    public static ItemVariant blank() { return BLANK; }

    public static ItemVariant of(ItemStack stack) { return stack.isEmpty() ? BLANK : new ItemVariant(stack.copyWithCount(1)); }

    public static ItemVariant of(ItemLike item) { return of(new ItemStack(item)); }

    @Override public boolean isBlank() { return stack.isEmpty(); }

    public Item getItem() { return stack.getItem(); }

    public boolean matches(ItemStack other) { return ItemStack.isSameItemSameComponents(stack, other); }

    public ItemStack toStack() { return stack.copy(); }

    public ItemStack toStack(int count) { return stack.copyWithCount(count); }

    @Override public boolean equals(Object o) {
        return o == this || o instanceof ItemVariant other && (isBlank() ? other.isBlank() : matches(other.stack));
    }

    @Override public int hashCode() { return isBlank() ? 0 : ItemStack.hashItemAndComponents(stack); }

    @Override public String toString() { return "ItemVariant{" + stack + "}"; }
}
