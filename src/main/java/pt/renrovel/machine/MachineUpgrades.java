/*
 * Decides whether an item may go into a machine's upgrade slot, and reads module items into
 * MachineUpgrade values.
 */
package pt.renrovel.machine;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

import pt.renrovel.RenroVel;

public final class MachineUpgrades {
    /**
     * Builds the module set as it would be with stack placed at index, over the tier's slots from
     * firstSlot. A non-empty stack must be a module the tier allows, and no other slot may hold
     * the same family. Energy must also stay within base times the resulting buffer, so removing a
     * capacity module can be refused.
     */
    public static boolean fits(Container inventory, int index, ItemStack stack,
                               MachineTier tier, long energy, long base, int firstSlot) {
        var next = fromStack(stack);
        if (!stack.isEmpty()
                && (next == MachineUpgrade.NONE || !next.allowed(tier))) return false;
        var modules = new MachineUpgrade[tier.upgradeSlots()];
        for (int slot = 0; slot < modules.length; slot++) {
            modules[slot] = fromStack(slot + firstSlot == index ? stack : inventory.getItem(slot + firstSlot));
            if (slot + firstSlot != index && next != MachineUpgrade.NONE && modules[slot].is(next)) return false;
        }
        return energy <= base * UpgradeStats.buffer(modules);
    }

    public static MachineUpgrade fromStack(ItemStack stack) {
        if (stack.is(RenroVel.EFFICIENCY_MODULE)) return MachineUpgrade.EFFICIENCY;
        if (stack.is(RenroVel.SPEED_MODULE)) return MachineUpgrade.SPEED;
        if (stack.is(RenroVel.CAPACITY_MODULE)) return MachineUpgrade.CAPACITY;
        return LeveledModules.fromStack(stack);
    }

    private MachineUpgrades() {}
}
