// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.entity.projectile;

import java.util.function.Predicate;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/** Entity picking is not simulated: nothing is hit. */
public class ProjectileUtil {
    /**
     * This always gives null, whereas Minecraft gives the nearest entity that passes the filter
     * and that the segment crosses.
     */
    public static EntityHitResult getEntityHitResult(Entity shooter, Vec3 start, Vec3 end, AABB area, Predicate<Entity> filter, double maxDistanceSqr) { return null; }
}
