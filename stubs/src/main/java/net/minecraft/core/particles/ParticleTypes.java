// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.core.particles;

public final class ParticleTypes {
    /**
     * These are bare objects with no particle type or registry id, unlike Minecraft's registered
     * particle type constants.
     */
    public static final ParticleOptions ENCHANT = new ParticleOptions() {};
    public static final ParticleOptions ELECTRIC_SPARK = new ParticleOptions() {};
    public static final ParticleOptions REVERSE_PORTAL = new ParticleOptions() {};
    public static final ParticleOptions EXPLOSION_EMITTER = new ParticleOptions() {};

    private ParticleTypes() {}
}
