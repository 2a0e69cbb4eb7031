// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Containers {
    /** Drops the stack as item entities of at most its max stack size each, and empties it. */
    public static void dropItemStack(Level level, double x, double y, double z, ItemStack stack) {
        while (!stack.isEmpty()) {
            // Full-size pieces at the exact point with no motion; Minecraft splits the stack into
            // random smaller pieces with random offset and velocity.
            ItemEntity entity = new ItemEntity(level, x, y, z, stack.split(stack.getMaxStackSize()));
            entity.setDefaultPickUpDelay();
            level.addFreshEntity(entity);
        }
    }
}
