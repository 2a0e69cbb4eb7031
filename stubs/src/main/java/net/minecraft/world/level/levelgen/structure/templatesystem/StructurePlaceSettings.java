// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.world.level.block.Rotation;

/** Only the rotation is kept: templates are not placed. */
public class StructurePlaceSettings {
    private Rotation rotation = Rotation.NONE;

    public StructurePlaceSettings setRotation(Rotation rotation) { this.rotation = rotation; return this; }
    public StructurePlaceSettings setIgnoreEntities(boolean ignoreEntities) { return this; }
    public StructurePlaceSettings addProcessor(BlockIgnoreProcessor processor) { return this; }
    public Rotation getRotation() { return rotation; }
}
