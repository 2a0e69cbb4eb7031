/*
 * Classifies an item as a cell upgrade, trying a capacity module of any level before the energy
 * input and output modules, and maps upgrades to ids and bit flags.
 */
package pt.renrovel.machine;

import net.minecraft.world.item.ItemStack;

import pt.renrovel.RenroVel;

public enum CellUpgrade {
    NONE,
    CAPACITY,
    INPUT,
    OUTPUT;

    public static CellUpgrade fromStack(ItemStack stack) {
        if (MachineUpgrades.fromStack(stack).is(MachineUpgrade.CAPACITY)) return CAPACITY;
        if (stack.is(RenroVel.ENERGY_INPUT_MODULE)) return INPUT;
        if (stack.is(RenroVel.ENERGY_OUTPUT_MODULE)) return OUTPUT;
        return NONE;
    }

    public static CellUpgrade fromId(int id) {
        return id >= 0 && id < values().length ? values()[id] : NONE;
    }

    public int mask() {
        // CAPACITY gives 1, INPUT 2 and OUTPUT 4; NONE sets no bit.
        return this == NONE ? 0 : 1 << ordinal() - 1;
    }
}
