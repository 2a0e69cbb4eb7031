// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.util;

public enum Prediction {
    SERVER_ONLY
}
