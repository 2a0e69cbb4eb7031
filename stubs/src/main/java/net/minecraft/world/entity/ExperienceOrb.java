// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/** Orbs are not simulated. */
public class ExperienceOrb {
    public static void award(ServerLevel level, Vec3 pos, int amount) { }
}
