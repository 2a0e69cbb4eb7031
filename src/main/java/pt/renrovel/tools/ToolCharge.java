/*
 * Reads and writes a tool stack's charge and its wide-mode flag. Charge lives in the CHARGE
 * component, falling back to a qf value in the quantum_tool compound of custom data, and reads are
 * clamped to 0..CAPACITY; wide mode lives only in that compound. Charge writes go through
 * energy(stack, amount), which also refreshes the stack's model and attributes.
 */
package pt.renrovel.tools;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public final class ToolCharge {
    /**
     * At 256 per block a full tool breaks 1000 blocks.
     */
    public static final long CAPACITY = 256000L;

    public static final int BLOCK_COST = 256;

    public static final int TRANSFORM_COST = 128;

    private static CompoundTag data(final ItemStack stack) {
        // Works on a copy, so reads never modify the stack; a missing compound yields an empty
        // one.
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                .copyTag().getCompoundOrEmpty("quantum_tool");
    }

    public static long energy(final ItemStack stack) {
        final Long stored = stack.get(QuantumTools.CHARGE);
        // The component wins once set; the custom data value is read only while it is absent.
        return Math.clamp(stored == null ? data(stack).getLongOr("qf", 0L) : stored, 0L, CAPACITY);
    }

    public static boolean wide(final ItemStack stack) { return data(stack).getBooleanOr("wide", false); }

    public static boolean powered(final ItemStack stack) {
        return stack.getItem() instanceof QuantumToolItem item
                && energy(stack) >= item.activationCost();
    }

    public static void energy(final ItemStack stack, final long amount) {
        if (!(stack.getItem() instanceof QuantumToolItem)) return;
        // Writing the component means later reads ignore any qf value in custom data.
        stack.set(QuantumTools.CHARGE, Math.clamp(amount, 0L, CAPACITY));
        refresh(stack);
    }

    public static void wide(final ItemStack stack, final boolean wide) {
        // Sword stacks never get a wide flag.
        if (!(stack.getItem() instanceof QuantumToolItem item) || item.kind() == ToolKind.SWORD) return;
        CustomData.update(DataComponents.CUSTOM_DATA, stack, root -> {
            final CompoundTag tool = root.getCompoundOrEmpty("quantum_tool");
            tool.putBoolean("wide", wide);
            root.put("quantum_tool", tool);
        });
    }

    /** Returns false and changes nothing when the stored charge is too low. */
    public static boolean spend(final ItemStack stack, final long amount) {
        if (amount < 0) throw new IllegalArgumentException("negative energy");
        final long stored = energy(stack);
        // With 300 stored, asking 256 leaves 44; with 200 stored it returns false and keeps 200.
        if (stored < amount) return false;
        energy(stack, stored - amount);
        return true;
    }

    public static void refresh(final ItemStack stack) {
        if (stack.getItem() instanceof QuantumToolItem tool) tool.refresh(stack);
    }

    private ToolCharge() {}
}
