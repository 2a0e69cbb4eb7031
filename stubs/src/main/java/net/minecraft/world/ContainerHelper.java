// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world;

import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class ContainerHelper {
    public static ItemStack removeItem(List<ItemStack> items, int slot, int amount) {
        return slot >= 0 && slot < items.size() && !items.get(slot).isEmpty() && amount > 0 ? items.get(slot).split(amount) : ItemStack.EMPTY;
    }

    public static ItemStack takeItem(List<ItemStack> items, int slot) {
        return slot >= 0 && slot < items.size() ? items.set(slot, ItemStack.EMPTY) : ItemStack.EMPTY;
    }

    /** Writes the non-empty stacks as an "Items" list of {Slot, item} entries. */
    public static void saveAllItems(ValueOutput out, NonNullList<ItemStack> items) {
        ValueOutput.ValueOutputList list = out.childrenList("Items");
        for (int i = 0; i < items.size(); i++) {
            ItemStack stack = items.get(i);
            if (stack.isEmpty()) continue;
            ValueOutput entry = list.addChild();
            // Each entry nests the stack under "item" with an int Slot; Minecraft writes a byte
            // Slot beside the stack's own fields, so the two save formats differ.
            entry.putInt("Slot", i);
            entry.store("item", ItemStack.CODEC, stack);
        }
    }

    /** Sets each saved slot that lies inside the list; slots not saved keep what they hold. */
    public static void loadAllItems(ValueInput in, NonNullList<ItemStack> items) {
        for (ValueInput entry : in.childrenListOrEmpty("Items")) {
            int slot = entry.getIntOr("Slot", -1);
            if (slot >= 0 && slot < items.size()) entry.read("item", ItemStack.CODEC).ifPresent(stack -> items.set(slot, stack));
        }
    }
}
