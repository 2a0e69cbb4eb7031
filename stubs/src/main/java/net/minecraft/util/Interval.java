// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.util;

public record Interval(float min, float max) {
    public static Interval of(float min, float max) { return new Interval(min, max); }
}
