// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.inventory;

/** What a click on a menu slot does; see AbstractContainerMenu.clicked. */
public enum ContainerInput { PICKUP, QUICK_MOVE, SWAP, THROW, PICKUP_ALL }
