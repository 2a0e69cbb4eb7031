/*
 * Turns network stock into display stacks for the terminal's preview slots and works out how many
 * items a click withdraws. Two synced data components carry the real item amount and the fluid
 * entry on those stacks.
 */
package pt.renrovel.menu;

import net.fabricmc.fabric.api.transfer.v1.fluid.FluidVariant;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import pt.renrovel.RenroVel;
import pt.renrovel.fluid.FluidNetwork;
import pt.renrovel.fluid.QuantumFluids;
import pt.renrovel.network.TerminalNetwork;

public final class StockPreview {
    /**
     * Holds the true amount when it exceeds the stack's maximum size, and is sent to clients as a
     * variable-length long.
     */
    private static final DataComponentType<Long> AMOUNT = Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE,
            RenroVel.id("stock_preview"), DataComponentType.<Long>builder()
            .networkSynchronized(ByteBufCodecs.VAR_LONG).build());
    /**
     * Carries the whole fluid entry, variant plus amount, on a preview stack.
     */
    private static final DataComponentType<FluidNetwork.Entry> FLUID = Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE,
            RenroVel.id("fluid_preview"), DataComponentType.<FluidNetwork.Entry>builder().networkSynchronized(StreamCodec.composite(
            FluidVariant.PACKET_CODEC, FluidNetwork.Entry::fluid,
            ByteBufCodecs.VAR_LONG, FluidNetwork.Entry::amount, FluidNetwork.Entry::new)).build());

    /**
     * Calling this forces class initialization, which runs both registrations above.
     */
    public static void initialize() {}
    public static ItemStack of(TerminalNetwork.Group group) {
        ItemStack stack = group.item().toStack();
        // The count is capped at the max stack size. For example, 300 cobblestone shows 64 with
        // AMOUNT 300, while 20 shows 20 with no component, and amount() falls back to the count.
        stack.setCount((int) Math.min(stack.getMaxStackSize(), group.amount()));
        if (group.amount() > stack.getCount()) stack.set(AMOUNT, group.amount());
        return stack;
    }
    public static long amount(ItemStack stack) { return stack.getOrDefault(AMOUNT, (long) stack.getCount()); }
    public static ItemStack of(FluidNetwork.Entry entry) {
        ItemStack stack = new ItemStack(entry.fluid().getFluid().getBucket());
        // A fluid with no bucket yields an empty stack, so the tank item is shown instead.
        if (stack.isEmpty()) stack = new ItemStack(QuantumFluids.TANK);
        stack.set(FLUID, entry);
        return stack;
    }
    public static FluidNetwork.Entry fluid(ItemStack stack) { return stack.get(FLUID); }

    public static int withdrawAmount(AbstractContainerMenu menu, TerminalNetwork.Group group, int action) {
        ItemStack item = group.item().toStack();
        int count = (int) Math.min(group.amount(), item.getMaxStackSize());
        // RIGHT takes half a stack rounded up (64 gives 32, 5 gives 3), and LEFT takes a full
        // stack capped by stock. Shift actions are further capped by free room for this exact item
        // in the 36 player slots.
        if (action == QuantumTerminalMenu.RIGHT) return (count + 1) / 2;
        if (action < QuantumTerminalMenu.SHIFT_LEFT) return count;
        int room = 0;
        for (int index = QuantumTerminalMenu.NETWORK_SIZE; index < QuantumTerminalMenu.NETWORK_SIZE + 36; index++) {
            Slot slot = menu.getSlot(index);
            if (!slot.mayPlace(item)) continue;
            ItemStack present = slot.getItem();
            if (present.isEmpty() || ItemStack.isSameItemSameComponents(present, item))
                room += Math.max(0, slot.getMaxStackSize(item) - present.getCount());
        }
        return Math.min(count, room);
    }

    private StockPreview() {}
}
