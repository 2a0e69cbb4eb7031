// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.core.particles;

/**
 * Scale is not clamped here; Minecraft clamps it to 0.01–4.
 */
public record DustParticleOptions(int color, float scale) implements ParticleOptions {
}
