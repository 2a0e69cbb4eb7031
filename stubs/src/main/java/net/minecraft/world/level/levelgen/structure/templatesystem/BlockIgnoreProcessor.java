// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.level.levelgen.structure.templatesystem;

/** Drops given blocks while a template is placed; placing is plain. */
public class BlockIgnoreProcessor {
    public static final BlockIgnoreProcessor STRUCTURE_BLOCK = new BlockIgnoreProcessor();
}
