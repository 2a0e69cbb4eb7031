// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.commands;

import net.minecraft.core.HolderLookup;

/** The registries that command arguments may read. */
public record CommandBuildContext(HolderLookup.Provider registries) {
}
