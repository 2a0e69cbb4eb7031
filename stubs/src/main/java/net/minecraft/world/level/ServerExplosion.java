// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.level;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** An explosion's description; the stand-in never runs it (the mod only passes it on). */
public class ServerExplosion implements Explosion {
    /**
     * Discards every argument, where Minecraft's constructor stores them.
     */
    public ServerExplosion(ServerLevel level, Entity source, DamageSource damageSource, Object damageCalculator,
                           Vec3 center, float radius, boolean fire, BlockInteraction blockInteraction) {}
}
