// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Experience lying in the level, worth its value; it stays where it was dropped. */
public class ExperienceOrb extends Entity {
    private int value;

    public ExperienceOrb(EntityType<? extends ExperienceOrb> type, Level level) { super(type, level); }

    public int getValue() { return value; }

    /** Adds an orb worth the amount at pos. */
    public static void award(ServerLevel level, Vec3 pos, int amount) {
        // This is one orb for any amount, while Minecraft splits large amounts into several orbs.
        ExperienceOrb orb = new ExperienceOrb(EntityTypes.EXPERIENCE_ORB, level);
        orb.setPos(pos);
        orb.value = amount;
        level.addFreshEntity(orb);
    }
}
