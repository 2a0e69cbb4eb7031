// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

public interface Container {
    int getContainerSize();
    boolean isEmpty();
    ItemStack getItem(int slot);
    ItemStack removeItem(int slot, int amount);
    ItemStack removeItemNoUpdate(int slot);
    void setItem(int slot, ItemStack stack);
    default int getMaxStackSize() { return 99; }
    default int getMaxStackSize(ItemStack stack) { return Math.min(getMaxStackSize(), stack.getMaxStackSize()); }
    void setChanged();
    boolean stillValid(Player player);
    default boolean canPlaceItem(int slot, ItemStack stack) { return true; }
    default boolean canTakeItem(Container target, int slot, ItemStack stack) { return true; }
    void clearContent();

    /** The block entity is still in its level, and the player stands within 4 blocks of its reach. */
    static boolean stillValidBlockEntity(BlockEntity entity, Player player) {
        if (entity.isRemoved() || entity.getLevel() == null || entity.getLevel().getBlockEntity(entity.getBlockPos()) != entity) return false;
        var pos = entity.getBlockPos();
        // A fixed 8-block limit (64 squared) from the player's feet to the block centre; Minecraft
        // derives the limit from the player's block interaction range.
        return player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0;
    }
}
