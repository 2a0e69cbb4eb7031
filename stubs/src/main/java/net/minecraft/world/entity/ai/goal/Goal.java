// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.entity.ai.goal;

/** AI goals are registered, not run. */
public abstract class Goal {
}
