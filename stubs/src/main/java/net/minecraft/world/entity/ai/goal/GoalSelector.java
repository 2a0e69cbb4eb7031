// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.entity.ai.goal;

/** Goals are registered, not run. */
public class GoalSelector {
    /**
     * The goal is dropped here, whereas Minecraft keeps it and runs goals by priority each tick.
     */
    public void addGoal(int priority, Goal goal) { }
}
