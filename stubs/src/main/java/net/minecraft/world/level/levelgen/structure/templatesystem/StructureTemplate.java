// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/** Plain: templates are not read, so each one is empty. */
public class StructureTemplate {
    public Vec3i getSize() { return new Vec3i(0, 0, 0); }
    public BoundingBox getBoundingBox(StructurePlaceSettings settings, BlockPos pos) { return new BoundingBox(pos.getX(), pos.getY(), pos.getZ(), pos.getX(), pos.getY(), pos.getZ()); }
    public CompoundTag save(CompoundTag tag) { return tag; }
    /**
     * Returns pos unchanged; Minecraft's applies the settings' mirror, rotation and pivot.
     */
    public static BlockPos calculateRelativePosition(StructurePlaceSettings settings, BlockPos pos) { return pos; }
}
