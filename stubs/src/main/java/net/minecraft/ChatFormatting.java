// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft;

public enum ChatFormatting {
    DARK_GRAY, GRAY, AQUA, LIGHT_PURPLE
}
