// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.level.levelgen;

/** Plain: the noise state of world generation, which does not run. */
public class RandomState {
}
