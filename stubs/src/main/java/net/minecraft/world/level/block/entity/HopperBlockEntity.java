// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** Only the container lookup a hopper makes (the mod's DataCenterHopperMixin hooks its return). */
public final class HopperBlockEntity {
    private HopperBlockEntity() {}

    /**
     * Only block entity containers are found here; Minecraft also checks WorldlyContainerHolder
     * blocks and joins double chests.
     */
    public static Container getBlockContainer(Level level, BlockPos pos, BlockState state) {
        return state.hasBlockEntity() && level.getBlockEntity(pos) instanceof Container container ? container : null;
    }
}
