/*
 * Places one of three ruined-lab templates, picked at random with a random rotation and centred on
 * the chunk centre. findGenerationPoint reads the surface height and the block under it at both
 * edges and the centre of the rotated footprint on each axis. foundationHeight turns those nine
 * heights into a floor level or a refusal, and only a found floor produces a stub with a single
 * RuinedLabPiece.
 */
package pt.renrovel.worldgen;

import com.mojang.serialization.MapCodec;

import java.util.Arrays;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import pt.renrovel.RenroVel;

public final class RuinedLabStructure extends Structure {
    public static final MapCodec<RuinedLabStructure> CODEC = simpleCodec(RuinedLabStructure::new);
    public static final Identifier[] TEMPLATES = {
            RenroVel.id("ruined_quantum_lab"),
            RenroVel.id("ruined_quantum_lab_overgrown"),
            RenroVel.id("ruined_quantum_lab_collapsed")};

    public RuinedLabStructure(Structure.StructureSettings settings) { super(settings); }

    /** Accepts nine solid samples within five blocks of each other and returns one below their median height. */
    public static Optional<Integer> foundationHeight(int[] footprint, boolean solidEverywhere, int minY, int maxY) {
        if (!solidEverywhere || footprint.length != 9) return Optional.empty();
        int[] sorted = footprint.clone();
        Arrays.sort(sorted);
        // Example: sorted heights from 60 to 65 with median 62 give 61. A spread of 6, a lowest
        // sample closer than four to the world bottom, or a highest sample plus 17 reaching maxY
        // refuses the site.
        return sorted[8] - sorted[0] <= 5 && sorted[0] >= minY + 4 && sorted[8] + 17 < maxY
                ? Optional.of(sorted[4] - 1) : Optional.empty();
    }

    @Override
    protected Optional<Structure.GenerationStub> findGenerationPoint(Structure.GenerationContext context) {
        if (!context.couldValidBiomeExistOnTopOfChunkCenter()) return Optional.empty();
        Rotation rotation = Rotation.getRandom(context.random());
        int roll = context.random().nextInt(6);
        // Rolls 0 to 2 pick the plain lab, 3 and 4 the overgrown one and 5 the collapsed one,
        // weights 3:2:1.
        Identifier id = TEMPLATES[roll < 3 ? 0 : roll < 5 ? 1 : 2];
        StructureTemplate template = context.structureTemplateManager().getOrCreate(id);
        // Rotated bounds at the origin. Subtracting minX and minZ below makes the placed box start
        // at startX, startZ.
        BoundingBox box = template.getBoundingBox(RuinedLabPiece.settings(rotation), BlockPos.ZERO);
        int centerX = context.chunkPos().getMinBlockX() + 8;
        int centerZ = context.chunkPos().getMinBlockZ() + 8;
        int startX = centerX - box.getXSpan() / 2;
        int startZ = centerZ - box.getZSpan() / 2;
        int[] heights = new int[9];
        boolean solidEverywhere = true;
        int sampleIndex = 0;
        for (int x : new int[]{startX, centerX, startX + box.getXSpan() - 1}) {
            for (int z : new int[]{startZ, centerZ, startZ + box.getZSpan() - 1}) {
                // The first open y above the ground. The block at y - 1 is the ground, which only
                // has to be non-air and free of fluid.
                int y = context.chunkGenerator().getBaseHeight(x, z, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        context.heightAccessor(), context.randomState());
                heights[sampleIndex++] = y;
                BlockState ground = context.chunkGenerator().getBaseColumn(x, z,
                        context.heightAccessor(), context.randomState()).getBlock(y - 1);
                solidEverywhere &= ground.getFluidState().isEmpty() && !ground.isAir();
            }
        }
        return foundationHeight(heights, solidEverywhere,
                context.heightAccessor().getMinY(), context.heightAccessor().getMaxY()).map(floorHeight -> {
                    BlockPos origin = new BlockPos(startX - box.minX(), floorHeight, startZ - box.minZ());
                    // The stub position is three above the chosen floor at the chunk centre.
                    BlockPos center = new BlockPos(centerX, floorHeight + 3, centerZ);
                    return new Structure.GenerationStub(center, builder -> builder.addPiece(new RuinedLabPiece(
                            context.structureTemplateManager(), id, origin, rotation)));
                });
    }

    @Override public StructureType<?> type() { return RuinedLabs.TYPE; }
}
