// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

/** Copies of a container's stacks, slot by slot, held by an item. */
public final class ItemContainerContents {
    public static final ItemContainerContents EMPTY = new ItemContainerContents(List.of());
    public static final Codec<ItemContainerContents> CODEC = ItemStack.OPTIONAL_CODEC.listOf().xmap(ItemContainerContents::fromItems, c -> c.items);
    private final List<ItemStack> items;

    private ItemContainerContents(List<ItemStack> items) { this.items = items; }

    /**
     * No cap on the slot count here, while Minecraft rejects more than 256 stacks.
     */
    public static ItemContainerContents fromItems(List<ItemStack> items) {
        List<ItemStack> copies = new ArrayList<>(items.size());
        for (ItemStack stack : items) copies.add(stack.copy());
        int last = copies.size();
        while (last > 0 && copies.get(last - 1).isEmpty()) last--;
        return new ItemContainerContents(List.copyOf(copies.subList(0, last)));
    }

    /** Fills the list from slot 0 with copies; slots past the held ones become empty. */
    public void copyInto(NonNullList<ItemStack> target) {
        for (int i = 0; i < target.size(); i++) target.set(i, i < items.size() ? items.get(i).copy() : ItemStack.EMPTY);
    }

    @Override public boolean equals(Object o) {
        if (!(o instanceof ItemContainerContents other) || other.items.size() != items.size()) return false;
        for (int i = 0; i < items.size(); i++) if (!ItemStack.matches(items.get(i), other.items.get(i))) return false;
        return true;
    }

    @Override public int hashCode() {
        int hash = 0;
        for (ItemStack stack : items) hash = 31 * hash + stack.getCount() * 31 + ItemStack.hashItemAndComponents(stack);
        return hash;
    }
}
