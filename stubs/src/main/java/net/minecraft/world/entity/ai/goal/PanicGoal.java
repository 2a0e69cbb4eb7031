// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.PathfinderMob;

public class PanicGoal extends Goal {
    /**
     * Both arguments are ignored here; in Minecraft the goal makes a hurt mob flee at this speed.
     */
    public PanicGoal(PathfinderMob mob, double speed) { }
}
