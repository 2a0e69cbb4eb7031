/*
 * Handles link buttons for machine menus on the server. It checks that the container is a linked
 * machine, that the player is using this menu, and that the block entity is still in place on a
 * server level. Action FIRST_ACTION + 99 opens the link settings menu; any other id goes to the
 * machine's MachineItemLink.configure, and changes are then pushed to the client.
 */
package pt.renrovel.network;

import net.minecraft.world.Container;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.entity.BlockEntity;

import pt.renrovel.fluid.ThermalMachineBlockEntity;

public interface MachineLinkMenu {
    /**
     * Link value at an index from 0 to MachineItemLink.SIZE - 1.
     */
    int linkValue(int index);

    static boolean action(AbstractContainerMenu menu, Inventory inventory, Container container, Player player, int id) {
        if (!(container instanceof LinkedMachine machine)
                || player != inventory.player || player.containerMenu != menu || !menu.stillValid(player)) return false;
        // A thermal machine that is not a mixer has no item link actions.
        if (machine instanceof ThermalMachineBlockEntity thermal && !thermal.mixer()) return false;
        BlockEntity block = (BlockEntity) machine;
        if (block.getLevel() == null || block.getLevel().isClientSide() || block.isRemoved()
                || block.getLevel().getBlockEntity(block.getBlockPos()) != block) return false;
        if (id == MachineItemLink.FIRST_ACTION + 99) {
            player.openMenu(new SimpleMenuProvider((windowId, machineInventory, viewer) ->
                    new MachineLinkSettingsMenu(windowId, machineInventory, machine), ((MenuProvider) machine).getDisplayName()));
            return true;
        }
        // The item held on the menu cursor lets action 303 set the sample from it.
        boolean changed = machine.itemLink().configure(machine, id, menu.getCarried());
        if (changed) menu.broadcastChanges();
        return changed;
    }
}
