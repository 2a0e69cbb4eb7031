/*
 * Holds reserved crafting ingredients as counts per item variant in insertion order, bounded to
 * 262144 items and 256 variants. CraftingNetwork.reserveRaw fills an empty pool from storage.
 * consume removes a list of stacks all-or-nothing, takeStack hands contents back a stack at a
 * time, and save and load persist the map.
 */
package pt.renrovel.crafting;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public final class CraftingPool {
    private final LinkedHashMap<net.fabricmc.fabric.api.transfer.v1.item.ItemVariant, Integer> items =
            new LinkedHashMap<>();

    public boolean isEmpty() { return items.isEmpty(); }
    public int total() { return items.values().stream().mapToInt(Integer::intValue).sum(); }

    /**
     * Checks the item total and distinct variant count as they would be after adding every
     * non-empty stack, without changing the pool.
     */
    public boolean canAdd(List<ItemStack> stacks) {
        int amount = total();
        java.util.HashSet<net.fabricmc.fabric.api.transfer.v1.item.ItemVariant> types = new java.util.HashSet<>(items.keySet());
        for (ItemStack s : stacks) {
            if (s.isEmpty()) continue;
            amount += s.getCount();
            types.add(net.fabricmc.fabric.api.transfer.v1.item.ItemVariant.of(s));
        }
        return amount <= 262144 && types.size() <= 256;
    }

    public void add(ItemStack s) {
        if (s.isEmpty()) return;
        // Throws rather than exceed the limits.
        if (!canAdd(List.of(s))) throw new IllegalStateException("Crafting pool limit");
        items.merge(net.fabricmc.fabric.api.transfer.v1.item.ItemVariant.of(s), s.getCount(), Integer::sum);
    }

    public boolean contains(List<ItemStack> samples) {
        var required = new java.util.HashMap<net.fabricmc.fabric.api.transfer.v1.item.ItemVariant, Integer>();
        // Duplicate stacks are summed first, so three cells of one ingredient require three items.
        for (ItemStack s : samples) if (!s.isEmpty()) required.merge(
                net.fabricmc.fabric.api.transfer.v1.item.ItemVariant.of(s), s.getCount(), Integer::sum);
        return required.entrySet().stream().allMatch(e -> items.getOrDefault(e.getKey(), 0) >= e.getValue());
    }

    public void consume(List<ItemStack> samples) {
        // The up-front check means a failure removes nothing, and because it summed duplicates the
        // per-stack subtraction below never goes negative.
        if (!contains(samples)) throw new IllegalStateException("Missing reserved ingredients");
        for (ItemStack s : samples) {
            if (s.isEmpty()) continue;
            var v = net.fabricmc.fabric.api.transfer.v1.item.ItemVariant.of(s);
            int left = items.get(v) - s.getCount();
            // Emptied variants are removed so isEmpty and the variant limit stay accurate.
            if (left == 0) items.remove(v); else items.put(v, left);
        }
    }

    public ItemStack takeStack() {
        if (isEmpty()) return ItemStack.EMPTY;
        Map.Entry<net.fabricmc.fabric.api.transfer.v1.item.ItemVariant, Integer> entry =
                items.entrySet().iterator().next();
        ItemStack sample = entry.getKey().toStack();
        // Returns at most one max-size stack from the oldest entry: 100 of a 64-stack item yields
        // 64 and leaves 36.
        int count = Math.min(sample.getMaxStackSize(), entry.getValue());
        ItemStack out = sample.copyWithCount(count);
        int left = entry.getValue() - count;
        if (left == 0) items.remove(entry.getKey()); else entry.setValue(left);
        return out;
    }

    public void clear() { items.clear(); }

    public void save(ValueOutput out) {
        ValueOutput.ValueOutputList list = out.childrenList("materials");
        for (Map.Entry<net.fabricmc.fabric.api.transfer.v1.item.ItemVariant, Integer> e : items.entrySet()) {
            ValueOutput o = list.addChild();
            o.store("sample", ItemStack.CODEC, e.getKey().toStack());
            o.putInt("count", e.getValue());
        }
    }

    public void load(ValueInput in) {
        items.clear();
        for (ValueInput o : in.childrenListOrEmpty("materials")) {
            Optional<ItemStack> sample = o.read("sample", ItemStack.CODEC);
            int count = o.getIntOr("count", 0);
            // Invalid or out-of-range entries are skipped rather than failing the load; once 256
            // entries are held, any later entry is skipped even if it matches an existing variant.
            if (sample.isEmpty() || count <= 0 || count > 262144
                    || total() + count > 262144
                    || items.size() >= 256) continue;
            items.merge(net.fabricmc.fabric.api.transfer.v1.item.ItemVariant.of(sample.get()), count, Integer::sum);
        }
    }
}
