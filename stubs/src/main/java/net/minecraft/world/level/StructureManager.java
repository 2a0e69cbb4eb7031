// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.level;

/** Plain: structures are registered, not generated. */
public class StructureManager {
}
