// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.level;

/** Scheduled block and fluid ticks: none are scheduled in the stand-in. */
public interface ScheduledTickAccess {
}
