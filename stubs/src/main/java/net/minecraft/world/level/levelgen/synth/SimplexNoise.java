// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.level.levelgen.synth;

import net.minecraft.util.RandomSource;

/** Plain: world generation does not run, so the noise is flat. */
public class SimplexNoise {
    public SimplexNoise(RandomSource random) {}

    public float get(double x, double y) { return 0; }
}
