// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;
import net.minecraft.advancements.triggers.CriteriaTriggers;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

/** Slots 0-8 hotbar, 9-35 main, 36-39 armour (feet, legs, chest, head), 40 offhand. */
public class Inventory implements Container, Iterable<ItemStack> {
    public static final int INVENTORY_SIZE = 36, SLOT_OFFHAND = 40;
    public final Player player;
    private final ItemStack[] slots = new ItemStack[41];
    private int selected;

    public Inventory(Player player) {
        this.player = player;
        Arrays.fill(slots, ItemStack.EMPTY);
    }

    public int getSelectedSlot() { return selected; }
    public void setSelectedSlot(int slot) { selected = slot; }
    public ItemStack getSelectedItem() { return slots[selected]; }
    public ItemStack getItem(EquipmentSlot slot) { return slot == EquipmentSlot.MAINHAND ? getSelectedItem() : slots[slot.getIndex()]; }
    public void setItem(EquipmentSlot slot, ItemStack stack) { setItem(slot == EquipmentSlot.MAINHAND ? selected : slot.getIndex(), stack); }

    @Override public int getContainerSize() { return slots.length; }
    @Override public boolean isEmpty() { for (ItemStack stack : slots) if (!stack.isEmpty()) return false; return true; }
    @Override public ItemStack getItem(int slot) { return slot >= 0 && slot < slots.length ? slots[slot] : ItemStack.EMPTY; }
    @Override public void setItem(int slot, ItemStack stack) { slots[slot] = stack; setChanged(); }
    @Override public ItemStack removeItem(int slot, int amount) {
        ItemStack stack = slots[slot];
        if (stack.isEmpty() || amount <= 0) return ItemStack.EMPTY;
        ItemStack taken = stack.split(amount);
        if (stack.isEmpty()) slots[slot] = ItemStack.EMPTY;
        setChanged();
        return taken;
    }
    @Override public ItemStack removeItemNoUpdate(int slot) { ItemStack stack = slots[slot]; slots[slot] = ItemStack.EMPTY; return stack; }
    /** A server player's inventory_changed criteria are checked. */
    @Override public void setChanged() { if (player instanceof ServerPlayer serverPlayer) CriteriaTriggers.INVENTORY_CHANGED.trigger(serverPlayer, this); }
    @Override public boolean stillValid(Player player) { return player.isAlive(); }
    @Override public void clearContent() { Arrays.fill(slots, ItemStack.EMPTY); }
    @Override public Iterator<ItemStack> iterator() { return Arrays.asList(slots).iterator(); }

    /** The first empty slot of the 36 main slots, or -1. */
    public int getFreeSlot() {
        for (int i = 0; i < INVENTORY_SIZE; i++) if (slots[i].isEmpty()) return i;
        return -1;
    }

    public boolean contains(ItemStack stack) {
        for (ItemStack held : slots) if (!held.isEmpty() && ItemStack.isSameItemSameComponents(held, stack)) return true;
        return false;
    }

    public boolean contains(Predicate<ItemStack> test) {
        for (ItemStack held : slots) if (test.test(held)) return true;
        return false;
    }

    /**
     * Merges the stack into matching stacks (selected slot, offhand, then main slots) and then free
     * main slots; the given stack keeps what did not fit. True when anything was taken; a player with
     * infinite materials swallows a stack that does not fit.
     */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        int before = stack.getCount();
        List<Integer> order = new ArrayList<>();
        order.add(selected); order.add(SLOT_OFFHAND);
        for (int i = 0; i < INVENTORY_SIZE; i++) if (i != selected) order.add(i);
        for (int slot : order) {
            ItemStack held = slots[slot];
            if (held.isEmpty() || !ItemStack.isSameItemSameComponents(held, stack)) continue;
            int moved = Math.min(stack.getCount(), getMaxStackSize(held) - held.getCount());
            if (moved > 0) { held.grow(moved); stack.shrink(moved); }
            if (stack.isEmpty()) break;
        }
        while (!stack.isEmpty()) {
            int free = getFreeSlot();
            if (free < 0) break;
            slots[free] = stack.split(Math.min(stack.getCount(), getMaxStackSize(stack)));
        }
        if (stack.getCount() == before && player.hasInfiniteMaterials()) { stack.setCount(0); return true; }
        if (stack.getCount() != before) setChanged();
        return stack.getCount() < before;
    }

    /** Adds what fits and drops the rest at the player. */
    public void placeItemBackInInventory(ItemStack stack, Prediction prediction) {
        add(stack);
        if (!stack.isEmpty()) player.drop(stack, false, prediction);
    }
}
