// Stand-in for Minecraft: written from this mod's calls; not the real class.
package com.mojang.math;

/**
 * Minecraft's Axis is an interface that also has XN, YN and ZN and builds rotations, but this enum
 * only names three axes.
 */
public enum Axis {
    XP, YP, ZP
}
