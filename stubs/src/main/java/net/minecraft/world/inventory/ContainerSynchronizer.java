// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.inventory;

import net.minecraft.world.item.ItemStack;

/** Receives what a server menu's broadcast sends to its client copy (set by whoever opens the menu). */
public interface ContainerSynchronizer {
    void sendSlotChange(AbstractContainerMenu menu, int slot, ItemStack stack);
    void sendCarriedChange(AbstractContainerMenu menu, ItemStack stack);
    /** The value is cut to 16 bits on the way, as the real packet does. */
    void sendDataChange(AbstractContainerMenu menu, int id, int value);
}
