/*
 * Exposes quantum tools and armor to the Team Reborn energy item lookup so other code can charge
 * them. Each Port reads the energy from the item variant in its context on every call, since the
 * energy lives on the item stack. Insertion writes the new total onto a stack and swaps it into
 * the context's slot inside the caller's transaction, and extraction is always refused.
 */
package pt.renrovel.energy;

import net.fabricmc.fabric.api.transfer.v1.context.ContainerItemContext;
import net.fabricmc.fabric.api.transfer.v1.item.ItemVariant;
import net.fabricmc.fabric.api.transfer.v1.transaction.TransactionContext;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import pt.renrovel.armor.ArmorData;
import pt.renrovel.armor.QuantumArmor;
import pt.renrovel.tools.QuantumToolItem;
import pt.renrovel.tools.QuantumTools;
import pt.renrovel.tools.ToolCharge;

import team.reborn.energy.api.EnergyStorage;

/** Insert-only energy access backed by item-owned energy data. */
public final class EquipmentCharging {
    private EquipmentCharging() {}

    public static void initialize() {
        EnergyStorage.ITEM.registerForItems((stack, context) -> new Port(context),
                QuantumTools.ALL.toArray(Item[]::new));
        EnergyStorage.ITEM.registerForItems((stack, context) -> new Port(context),
                QuantumArmor.ALL.toArray(Item[]::new));
    }

    private record Port(ContainerItemContext context) implements EnergyStorage {
        private ItemStack item() { return context.getItemVariant().toStack(); }

        private static long capacity(ItemStack stack) {
            // Tools share one fixed capacity, while armor capacity comes from ArmorData for the
            // given stack.
            return stack.getItem() instanceof QuantumToolItem ? ToolCharge.CAPACITY : ArmorData.capacity(stack);
        }

        private static long stored(ItemStack stack) {
            return stack.getItem() instanceof QuantumToolItem ? ToolCharge.energy(stack) : ArmorData.energy(stack);
        }

        @Override public long getAmount() { return stored(item()); }
        @Override public long getCapacity() { return capacity(item()); }
        @Override public boolean supportsInsertion() { return getCapacity() > 0; }
        @Override public boolean supportsExtraction() { return false; }
        @Override public long extract(long amount, TransactionContext transaction) { return 0; }

        @Override
        public long insert(long amount, TransactionContext transaction) {
            if (amount < 0) throw new IllegalArgumentException("negative energy amount");
            ItemStack stack = item();
            long stored = stored(stack);
            long accepted = Math.min(amount, capacity(stack) - stored);
            // Charging is refused when the context holds anything other than exactly one item, or
            // when there is no room left.
            if (accepted <= 0 || context.getAmount() != 1) return 0;
            if (stack.getItem() instanceof QuantumToolItem) ToolCharge.energy(stack, stored + accepted);
            else ArmorData.energy(stack, stored + accepted);
            // The variant exchange happens within the transaction. If it does not replace exactly
            // one item, the call reports 0 even though the stack was already modified.
            return context.exchange(ItemVariant.of(stack), 1L, transaction) == 1L ? accepted : 0;
        }
    }
}
