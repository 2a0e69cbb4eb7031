// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.resources.Identifier;

/** Plain: templates are not read. */
public class StructureTemplateManager {
    public StructureTemplate getOrCreate(Identifier id) { return new StructureTemplate(); }
}
