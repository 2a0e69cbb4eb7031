// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.util;

import java.util.Random;

/** A random number source; one made with a seed repeats its sequence. */
public final class RandomSource {
    private final Random random;

    private RandomSource(Random random) { this.random = random; }

    public static RandomSource create() { return new RandomSource(new Random()); }
    public static RandomSource create(long seed) { return new RandomSource(new Random(seed)); }

    /** 0 (inclusive) to bound (exclusive). */
    public int nextInt(int bound) { return random.nextInt(bound); }
    public float nextFloat() { return random.nextFloat(); }
    public double nextDouble() { return random.nextDouble(); }
    public boolean nextBoolean() { return random.nextBoolean(); }
}
