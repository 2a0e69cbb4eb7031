/*
 * Decides where a template-based expedition structure may start and at what height, for four
 * placement kinds read from the structure's configuration. findGenerationPoint centres the rotated
 * template on the chunk centre and rejects sites by allowedSite and by template size. It then
 * reads the generator's base columns at a 3 by 3 grid over the footprint. Nether sites search
 * those columns for a cave floor and the other kinds read surface heights; both paths end in
 * foundationHeight, and a found height yields one ExpeditionPiece.
 */
package pt.renrovel.worldgen;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Arrays;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.Identifier;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import pt.renrovel.dimension.Archipelago;

public final class ExpeditionStructure extends Structure {
    /**
     * Each serialized name is the value accepted by the codec's placement field.
     */
    public enum Placement implements StringRepresentable {
        SURFACE("surface"), NETHER("nether"), END("end"), QUANTUM("quantum");

        private final String name;
        Placement(String name) { this.name = name; }
        @Override public String getSerializedName() { return name; }
    }

    public static final MapCodec<ExpeditionStructure> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            settingsCodec(instance),
            Identifier.CODEC.fieldOf("template").forGetter(structure -> structure.template),
            StringRepresentable.fromEnum(Placement::values).fieldOf("placement").forGetter(structure -> structure.placement))
            .apply(instance, ExpeditionStructure::new));

    private final Identifier template;
    private final Placement placement;

    public ExpeditionStructure(Structure.StructureSettings settings, Identifier template, Placement placement) {
        super(settings);
        this.template = template;
        this.placement = placement;
    }

    public Identifier templateId() { return template; }
    public Placement placement() { return placement; }

    /** End sites must lie far from the origin; quantum sites must avoid the origin, the ring near (960, 0) and archipelago kind 4. */
    public static boolean allowedSite(Placement placement, int x, int z) {
        // Squared distances use long, since int products overflow for coordinates beyond about
        // 46,340.
        long distanceSquared = (long) x * x + (long) z * z;
        // 1,000,000 is 1000 squared, so end sites lie at least 1000 blocks from the origin.
        // Surface and nether sites are never refused here.
        if (placement == Placement.END) return distanceSquared >= 1_000_000L;
        if (placement != Placement.QUANTUM) return true;
        long relayX = x - 960L;
        long relayZ = z;
        // 200,704 is 448 squared and 16,384 is 128 squared. For example, (960, 100) is refused
        // because its squared distance to (960, 0) is 10,000.
        return distanceSquared >= 200_704L && relayX * relayX + relayZ * relayZ >= 16_384L
                && Archipelago.kind(x, z) != 4;
    }

    /**
     * Picks a structure origin three blocks below the highest of the nine samples, provided the samples
     * are dry, lie within four blocks of each other and the structure fits inside the world height.
     */
    public static Optional<Integer> foundationHeight(int[] terrain, boolean requireDry, int structureHeight,
            int minY, int maxY) {
        if (!requireDry || terrain.length != 9 || structureHeight <= 0) return Optional.empty();
        int[] sorted = terrain.clone();
        Arrays.sort(sorted);
        // Example: samples from 64 to 68 have a spread of 4, which passes, and give groundY 65,
        // provided 65 is at least minY + 3 and 65 plus the structure height stays below maxY. A
        // spread of 5 fails.
        int groundY = sorted[8] - 3;
        return sorted[8] - sorted[0] <= 4 && groundY >= minY + 3 && groundY + structureHeight < maxY
                ? Optional.of(groundY) : Optional.empty();
    }

    @Override
    protected Optional<Structure.GenerationStub> findGenerationPoint(Structure.GenerationContext context) {
        int x = context.chunkPos().getMinBlockX() + 8;
        int z = context.chunkPos().getMinBlockZ() + 8;
        if (!allowedSite(placement, x, z) || !context.couldValidBiomeExistOnTopOfChunkCenter()) {
            return Optional.empty();
        }

        Rotation rotation = Rotation.getRandom(context.random());
        StructureTemplate template = context.structureTemplateManager().getOrCreate(this.template);
        Vec3i size = template.getSize();
        if (size.getX() <= 0 || size.getY() <= 0 || size.getZ() <= 0
                || size.getX() > 96 || size.getY() > 96 || size.getZ() > 96) {
            return Optional.empty();
        }
        // Bounds of the rotated template placed at the origin. Rotation can give a negative
        // minimum corner, which origin later subtracts so the placed box starts at originX,
        // originZ.
        BoundingBox footprint = template.getBoundingBox(ExpeditionPiece.settings(rotation), BlockPos.ZERO);
        int originX = x - footprint.getXSpan() / 2;
        int originZ = z - footprint.getZSpan() / 2;
        // Samples both edges and the centre on each axis. For example, chunk min x 0 and an X span
        // of 11 give originX 3 and xs {3, 8, 13}.
        int[] xs = {originX, x, originX + footprint.getXSpan() - 1};
        int[] zs = {originZ, z, originZ + footprint.getZSpan() - 1};
        NoiseColumn[] columns = new NoiseColumn[9];
        int index = 0;
        for (int sampleX : xs) {
            for (int sampleZ : zs) {
                // Filled x-major, so index = 3 * xIndex + zIndex and index 4 is the centre (x, z);
                // surfaceFoundation and netherFoundation rely on this order.
                columns[index++] = context.chunkGenerator().getBaseColumn(sampleX, sampleZ,
                        context.heightAccessor(), context.randomState());
            }
        }
        Optional<Integer> floor = placement == Placement.NETHER
                ? netherFoundation(columns, size.getY(), context.heightAccessor().getMinY(), context.heightAccessor().getMaxY())
                : surfaceFoundation(context, xs, zs, columns, size.getY());
        if (floor.isEmpty()) return Optional.empty();

        int y = floor.get();
        BlockPos origin = new BlockPos(originX - footprint.minX(), y, originZ - footprint.minZ());
        // floor plus three equals the highest of the nine sampled floor heights, because
        // foundationHeight returns that height minus three.
        return Optional.of(new Structure.GenerationStub(new BlockPos(x, y + 3, z), builder ->
                builder.addPiece(new ExpeditionPiece(context.structureTemplateManager(), this.template, origin, rotation))));
    }

    private Optional<Integer> surfaceFoundation(Structure.GenerationContext context, int[] xs, int[] zs,
            NoiseColumn[] columns, int structureHeight) {
        int[] terrain = new int[9];
        boolean solidDry = true;
        int index = 0;
        for (int sampleX : xs) {
            for (int sampleZ : zs) {
                // MOTION_BLOCKING_NO_LEAVES gives the first open y above the ground, so y - 1 is
                // the surface block, read from the matching column.
                int y = context.chunkGenerator().getBaseHeight(sampleX, sampleZ,
                        Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, context.heightAccessor(), context.randomState());
                terrain[index] = y;
                BlockState ground = columns[index].getBlock(y - 1);
                solidDry &= supported(ground);
                // End and quantum sites also need every sample at or above 40 and 85 respectively.
                if (placement == Placement.END) solidDry &= y >= 40;
                if (placement == Placement.QUANTUM) solidDry &= y >= 85;
                index++;
            }
        }
        // The combined check is passed as requireDry, so one failed sample refuses the site.
        return foundationHeight(terrain, solidDry, structureHeight,
                context.heightAccessor().getMinY(), context.heightAccessor().getMaxY());
    }

    /** Scans downwards for a cave floor under the centre column where every sample has a nearby shelf and open air above. */
    public static Optional<Integer> netherFoundation(NoiseColumn[] columns, int structureHeight, int minY, int maxY) {
        if (columns.length != 9 || structureHeight <= 0) return Optional.empty();
        // The scan starts no higher than 110 and keeps the structure height plus five below maxY;
        // for example, height 20 and maxY 128 start at 103. It ends at 33 or six above the world
        // bottom.
        int highest = Math.min(110, maxY - structureHeight - 5);
        for (int y = highest; y >= Math.max(33, minY + 6); y--) {
            // The centre column must have a usable floor at exactly y before the other columns are
            // checked.
            if (!supported(columns[4].getBlock(y - 1)) || !columns[4].getBlock(y).isAir()) continue;
            int[] floors = new int[9];
            boolean sealed = true;
            for (int i = 0; i < columns.length; i++) {
                int floor = shelf(columns[i], y);
                if (floor < 0) {
                    sealed = false;
                    break;
                }
                floors[i] = floor;
            }
            if (!sealed) continue;
            // The shelves go through the shared spread test, so the nine floors must lie within
            // four blocks of each other.
            Optional<Integer> foundation = foundationHeight(floors, true, structureHeight, minY, maxY);
            if (foundation.isEmpty()) continue;
            for (NoiseColumn column : columns) {
                // Every column must be air from the highest shelf up to the template's top layer.
                for (int cleared = foundation.get() + 3; cleared < foundation.get() + structureHeight; cleared++) {
                    if (!column.getBlock(cleared).isAir()) {
                        sealed = false;
                        break;
                    }
                }
                if (!sealed) break;
            }
            // The scan runs top down, so the highest passing y wins.
            if (sealed) return foundation;
        }
        return Optional.empty();
    }

    private static int shelf(NoiseColumn column, int centreY) {
        // Searches five levels, y + 2 down to y - 2, for the highest air block over a supported
        // one. -1 cannot be a real answer because centreY is at least 33.
        for (int y = centreY + 2; y >= centreY - 2; y--) {
            if (supported(column.getBlock(y - 1)) && column.getBlock(y).isAir()) return y;
        }
        return -1;
    }

    private static boolean supported(BlockState block) {
        return block.isSolid() && block.getFluidState().isEmpty() && !block.is(Blocks.BEDROCK)
                && !(block.getBlock() instanceof FallingBlock) && !block.is(Blocks.MAGMA_BLOCK)
                && !block.is(Blocks.POWDER_SNOW);
    }

    @Override public StructureType<?> type() { return ExpeditionStructures.TYPE; }
}
