/*
 * Places one structure template with a stored rotation and then props it up by copying each
 * bottom-layer block downwards into the air beneath it. The rotation is written to the piece's tag
 * on save, and the loading constructor rebuilds the same placement settings from it.
 * ExpeditionStructure also uses settings, so its measured footprint matches what is placed. The
 * bottom-layer positions are read from the template once per piece and cached.
 */
package pt.renrovel.worldgen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.TemplateStructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.templatesystem.BlockIgnoreProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public final class ExpeditionPiece extends TemplateStructurePiece {
    private List<BlockPos> foundations;

    public ExpeditionPiece(StructureTemplateManager manager, Identifier template, BlockPos origin, Rotation rotation) {
        super(ExpeditionStructures.PIECE, 0, manager, template, template.toString(), settings(rotation), origin);
    }

    public ExpeditionPiece(StructurePieceSerializationContext context, CompoundTag tag) {
        super(ExpeditionStructures.PIECE, tag, context.structureTemplateManager(),
                id -> settings(Rotation.valueOf(tag.getStringOr("ExpeditionRotation", "NONE"))));
    }

    public static StructurePlaceSettings settings(Rotation rotation) {
        return new StructurePlaceSettings().setRotation(rotation).setIgnoreEntities(true)
                .addProcessor(BlockIgnoreProcessor.STRUCTURE_BLOCK);
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
        super.addAdditionalSaveData(context, tag);
        tag.putString("ExpeditionRotation", getRotation().name());
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager manager, ChunkGenerator generator,
            RandomSource random, BoundingBox box, ChunkPos chunk, BlockPos referencePosition) {
        // The template is placed first, so the blocks read below are already in the level.
        super.postProcess(level, manager, generator, random, box, chunk, referencePosition);
        for (BlockPos foundation : foundations()) {
            // The template-local position is rotated by the piece's settings and shifted to world
            // space. For example, with no rotation, template (2,0,5) and templatePosition
            // (100,64,200) give (102,64,205).
            BlockPos target = StructureTemplate.calculateRelativePosition(placeSettings, foundation)
                    .offset(templatePosition);
            // postProcess is called per chunk with box limited to that chunk, so columns outside
            // it are handled by their own chunk's call.
            if (!box.isInside(target)) continue;
            BlockState supporting = level.getBlockState(target);
            // Only a solid, fluid-free block is copied; air, non-solid or waterlogged bottom
            // blocks leave the column unfilled.
            if (!supporting.isSolid() || !supporting.getFluidState().isEmpty()) continue;
            // Extend the bottom layer downwards into air, up to six blocks.
            for (int depth = 1; depth <= 6; depth++) {
                BlockPos filled = target.below(depth);
                // Filling stops at the first non-air block, the build limit or a position the
                // level will not write, so each column gets at most six blocks.
                if (level.isOutsideBuildHeight(filled) || !level.ensureCanWrite(filled)
                        || !level.getBlockState(filled).isAir()) break;
                level.setBlock(filled, supporting, Block.UPDATE_CLIENTS);
            }
        }
    }

    private List<BlockPos> foundations() {
        // Template blocks whose local y is 0 become (x, 0, z). An entry without a three-element
        // pos, or with a missing y (read as -1), is skipped. The result lives as long as this
        // piece object and is not saved.
        if (foundations == null) {
            ArrayList<BlockPos> result = new ArrayList<>();
            CompoundTag save = template.save(new CompoundTag());
            for (CompoundTag block : save.getListOrEmpty("blocks").compoundStream().toList()) {
                ListTag coords = block.getListOrEmpty("pos");
                if (coords.size() == 3 && coords.getIntOr(1, -1) == 0) {
                    result.add(new BlockPos(coords.getIntOr(0, 0), 0, coords.getIntOr(2, 0)));
                }
            }
            foundations = List.copyOf(result);
        }
        return foundations;
    }

    @Override
    protected void handleDataMarker(String marker, BlockPos pos, ServerLevelAccessor level, RandomSource random,
        BoundingBox box) {
    }
}
