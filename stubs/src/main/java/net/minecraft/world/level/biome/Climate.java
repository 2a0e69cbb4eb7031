// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.level.biome;

public class Climate {
    public static class Sampler {
    }
}
