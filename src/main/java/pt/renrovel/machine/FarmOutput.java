/*
 * Checks whether a batch of drops fits into chosen slots of a shared item list, then writes the
 * planned result. canFit snapshots those slots and packs the drops into copies, caching the plan
 * until the drops list or the slot contents change. commit stores the plan and clears the cache,
 * so it needs a successful canFit first.
 */
package pt.renrovel.machine;

import java.util.List;

import net.minecraft.world.item.ItemStack;

public final class FarmOutput {
    private final List<ItemStack> items;
    private final int[] slots;
    private final ItemStack[] original;
    private List<ItemStack> drops;
    private ItemStack[] planned;

    public FarmOutput(List<ItemStack> items, int[] slots) {
        this.items = items;
        this.slots = slots.clone();
        this.original = new ItemStack[slots.length];
    }

    public boolean canFit(List<ItemStack> newDrops) {
        // Drops are compared by reference, so a different list always replans. Slot contents are
        // compared with the snapshot by item, count and components.
        if (drops != newDrops || outputsChanged()) {
            drops = newDrops;
            for (int i = 0; i < slots.length; i++) original[i] = items.get(slots[i]).copy();
            planned = pack(drops);
        }
        return planned != null;
    }

    public void commit() {
        if (planned == null) throw new IllegalStateException("No farm output fits");
        for (int i = 0; i < slots.length; i++) items.set(slots[i], planned[i]);
        drops = null;
        planned = null;
    }

    private boolean outputsChanged() {
        for (int i = 0; i < slots.length; i++) {
            if (!ItemStack.matches(original[i], items.get(slots[i]))) return true;
        }
        return false;
    }

    /**
     * Tops up matching non-empty stacks first, then fills empty slots up to the drop's max stack
     * size. For example, 60 of a 64-stack item plus 10 dropped merges 4 and puts 6 into an empty
     * slot. Returns null if any drop is left over.
     */
    private ItemStack[] pack(List<ItemStack> newDrops) {
        var result = new ItemStack[slots.length];
        for (int i = 0; i < slots.length; i++) result[i] = original[i].copy();
        for (var drop : newDrops) {
            int remaining = drop.getCount();
            for (int i = 0; i < result.length && remaining > 0; i++) {
                var stack = result[i];
                if (stack.isEmpty() || !ItemStack.isSameItemSameComponents(stack, drop)) continue;
                int amount = Math.min(remaining, Math.max(0, stack.getMaxStackSize() - stack.getCount()));
                stack.grow(amount);
                remaining -= amount;
            }
            for (int i = 0; i < result.length && remaining > 0; i++) {
                if (!result[i].isEmpty()) continue;
                int amount = Math.min(remaining, drop.getMaxStackSize());
                result[i] = drop.copyWithCount(amount);
                remaining -= amount;
            }
            if (remaining > 0) return null;
        }
        return result;
    }
}
