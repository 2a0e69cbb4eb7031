// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.Mob;

public class RandomLookAroundGoal extends Goal {
    /**
     * The mob is ignored here; in Minecraft the goal turns its head at random.
     */
    public RandomLookAroundGoal(Mob mob) { }
}
