// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.PathfinderMob;

public class WaterAvoidingRandomStrollGoal extends Goal {
    /**
     * Both arguments are ignored here; in Minecraft the goal wanders the mob about at this speed,
     * avoiding water.
     */
    public WaterAvoidingRandomStrollGoal(PathfinderMob mob, double speed) { }
}
