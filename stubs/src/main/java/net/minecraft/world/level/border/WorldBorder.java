// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

/** The default border: 29,999,984 blocks from the centre each way. */
public class WorldBorder {
    /**
     * The centre and size are fixed, so this border never moves or resizes, unlike Minecraft's.
     */
    private static final double SIZE = 29_999_984;

    public boolean isWithinBounds(BlockPos pos) { return isWithinBounds(pos.getX(), pos.getZ(), pos.getX() + 1, pos.getZ() + 1); }
    public boolean isWithinBounds(AABB box) { return isWithinBounds(box.minX, box.minZ, box.maxX, box.maxZ); }

    private static boolean isWithinBounds(double minX, double minZ, double maxX, double maxZ) {
        return minX >= -SIZE && minZ >= -SIZE && maxX <= SIZE && maxZ <= SIZE;
    }
}
