/*
 * Places one ruined-lab template with a rotation that survives saving. The rotation is written
 * under LabRotation, and the loading constructor rebuilds the same placement settings from it,
 * falling back to no rotation when the key is absent. RuinedLabStructure also uses settings to
 * measure the rotated footprint, so both agree on the placed bounds.
 */
package pt.renrovel.worldgen;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.TemplateStructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.templatesystem.BlockIgnoreProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public final class RuinedLabPiece extends TemplateStructurePiece {
    public RuinedLabPiece(StructureTemplateManager manager, Identifier template, BlockPos origin, Rotation rotation) {
        super(RuinedLabs.PIECE, 0, manager, template, template.toString(), settings(rotation), origin);
    }

    public RuinedLabPiece(StructurePieceSerializationContext context, CompoundTag tag) {
        super(RuinedLabs.PIECE, tag, context.structureTemplateManager(),
                id -> settings(Rotation.valueOf(tag.getStringOr("LabRotation", "NONE"))));
    }

    public static StructurePlaceSettings settings(Rotation rotation) {
        return new StructurePlaceSettings().setRotation(rotation).setIgnoreEntities(true)
                .addProcessor(BlockIgnoreProcessor.STRUCTURE_BLOCK);
    }

    @Override protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
        super.addAdditionalSaveData(context, tag);
        // The name written here must be an exact Rotation constant, since loading reads it with
        // valueOf.
        tag.putString("LabRotation", getRotation().name());
    }

    /**
     * Data markers in the template have no effect.
     */
    @Override protected void handleDataMarker(String marker, BlockPos pos, ServerLevelAccessor level,
            RandomSource random, BoundingBox boundingBox) {
    }
}
