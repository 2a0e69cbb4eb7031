/*
 * Classifies an item as a storage upgrade, checking efficiency and capacity modules of any level
 * before the input and infinity modules, and gives each upgrade a bit flag.
 */
package pt.renrovel.machine;

import net.minecraft.world.item.ItemStack;

import pt.renrovel.RenroVel;

public enum StorageUpgrade {
    NONE,
    EFFICIENCY,
    CAPACITY,
    INPUT,
    INFINITY;

    public int mask() {
        // EFFICIENCY gives 1, CAPACITY 2, INPUT 4 and INFINITY 8.
        return this == NONE ? 0 : 1 << ordinal() - 1;
    }

    public static StorageUpgrade fromStack(ItemStack s) {
        return MachineUpgrades.fromStack(s).is(MachineUpgrade.EFFICIENCY)
                ? EFFICIENCY
                : MachineUpgrades.fromStack(s).is(MachineUpgrade.CAPACITY)
                ? CAPACITY
                : s.is(RenroVel.ENERGY_INPUT_MODULE)
                ? INPUT
                : s.is(RenroVel.INFINITY_MODULE) ? INFINITY : NONE;
    }
}
