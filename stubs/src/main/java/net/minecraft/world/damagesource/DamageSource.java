// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final String type;
    private final Entity entity;

    public DamageSource(String type, Entity entity) { this.type = type; this.entity = entity; }

    public Entity getEntity() { return entity; }
}
