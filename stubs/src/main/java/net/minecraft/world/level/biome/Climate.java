// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.level.biome;

public final class Climate {
    private Climate() {}

    /**
     * Empty here, unlike Minecraft's sampler, which holds climate density functions.
     */
    public static class Sampler {
    }
}
