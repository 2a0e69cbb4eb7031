/*
 * Decorates each chunk of the dimension in two passes. The first pass walks all 256 columns of the
 * chunk that contains origin and, where the top block is stone at height 30 or more, re-skins it
 * with moss, tuff or void shard (or scatters fungus) depending on the region kind Archipelago
 * reports and a smooth sine-cosine noise. The second pass makes three random attempts on open
 * ground and, by region kind and attempt index, grows trees, pools, crystal outcrops, ruin
 * fragments or hanging roots. Every helper writes through put or placeInAir, and placeInAir only
 * fills air.
 */
package pt.renrovel.dimension;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.VineBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;

public record QuantumTerrainFeature() implements Feature {
    public static final MapCodec<QuantumTerrainFeature> CODEC = MapCodec.unit(new QuantumTerrainFeature());

    @Override
    public MapCodec<? extends Feature> codec() {
        return CODEC;
    }

    /**
     * Blocks counted as ground that decorations may stand on: the dimension's stone, both moss
     * blocks and the void shard block.
     */
    static boolean natural(BlockState state) {
        return state.is(DimensionMaterials.STONE) || state.is(DimensionMaterials.MOSS) || state.is(Blocks.MOSS_BLOCK) || state.is(DimensionMaterials.VOID_SHARD_BLOCK);
    }

    /**
     * Positions the level refuses to write in during this step are skipped; the flag only notifies
     * clients and does not trigger neighbour updates.
     */
    static void put(WorldGenLevel level, BlockPos pos, BlockState state) {
        if (level.ensureCanWrite(pos)) {
            level.setBlock(pos, state, Block.UPDATE_CLIENTS);
        }
    }

    /**
     * Only empty blocks are filled, which is why every structure here grows around terrain and
     * earlier placements instead of overwriting them.
     */
    static void placeInAir(WorldGenLevel level, BlockPos pos, BlockState state) {
        if (level.isEmptyBlock(pos)) {
            put(level, pos, state);
        }
    }

    @Override
    public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        // Masking off the low four bits snaps origin to the chunk's minimum corner, e.g. x = 37
        // becomes 32 and x = -5 becomes -16, so the loops cover exactly that chunk's columns.
        int bx = origin.getX() & ~15;
        int bz = origin.getZ() & ~15;
        int changed = 0;
        for (int dx = 0; dx < 16; dx++) {
            for (int dz = 0; dz < 16; dz++) {
                int x = bx + dx;
                int z = bz + dz;
                // WORLD_SURFACE_WG gives the first position above the highest non-air block, so
                // subtracting one lands on the surface block itself.
                int y = level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z) - 1;
                if (y < 30) {
                    continue;
                }
                BlockPos ground = new BlockPos(x, y, z);
                if (!level.getBlockState(ground).is(DimensionMaterials.STONE)) {
                    continue;
                }
                int kind = Archipelago.kind(x, z);
                // Each term lies in [-1, 1], so patch ranges over [-2, 2]; a lower threshold
                // covers more ground, e.g. gardens moss above -0.53 versus city moss above 0.82
                // and ruins tuff only above 1.45.
                double patch = Math.sin(x * 0.11 + Math.sin(z * 0.079) * 1.55) + Math.cos(z * 0.097 - Math.sin(x * 0.067));
                if (kind == Archipelago.GARDENS || kind == Archipelago.CITY) {
                    if (patch > (kind == Archipelago.GARDENS ? -0.53 : 0.82)) {
                        put(level, ground, DimensionMaterials.MOSS.defaultBlockState());
                    }
                    // Fungus stays out of the square around the entry point and is rolled at 1 in
                    // 92 per eligible column.
                    if (kind == Archipelago.GARDENS && patch > -0.38 && !entryPath(ground) && random.nextInt(92) == 0) {
                        fungusPatch(level, ground.above(), random);
                    }
                } else if (kind == Archipelago.RUINS && patch > 1.45) {
                    put(level, ground, Blocks.TUFF.defaultBlockState());
                } else if (kind == Archipelago.RIM && patch > -0.68) {
                    put(level, ground, DimensionMaterials.VOID_SHARD_BLOCK.defaultBlockState());
                }
                // Counts every stone column that got this far, whether or not a block was
                // replaced; the count only decides the return value.
                changed++;
            }
        }

        // Positions fall 3 to 12 blocks into the chunk; since each decoration is tied to one
        // attempt index, a chunk gets at most one of each kind.
        for (int attempt = 0; attempt < 3; attempt++) {
            int x = bx + 3 + random.nextInt(10);
            int z = bz + 3 + random.nextInt(10);
            // Unlike the first pass, y here is the first air block above the surface, which the
            // check below confirms along with natural ground beneath.
            int y = level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z);
            BlockPos pos = new BlockPos(x, y, z);
            if (y < 35 || !natural(level.getBlockState(pos.below())) || !level.isEmptyBlock(pos)) {
                continue;
            }
            switch (Archipelago.kind(x, z)) {
                case Archipelago.GARDENS -> {
                    if (entryPath(pos)) {
                        continue;
                    }
                    if (attempt == 0 && random.nextInt(3) != 0) {
                        tree(level, pos, random);
                    }
                    if (attempt == 1 && random.nextInt(6) == 0) {
                        pool(level, pos);
                    }
                    if (attempt == 2) {
                        roots(level, pos, random, false);
                    }
                }
                case Archipelago.CRYSTALS, Archipelago.RIM -> {
                    // Kind is queried again to tell rim from crystals; rim outcrops are shorter
                    // and thinner.
                    boolean rim = Archipelago.kind(x, z) == Archipelago.RIM;
                    if (attempt == 0 && random.nextInt(4) != 0) {
                        outcrop(level, pos, random, rim);
                    }
                    if (attempt == 1 && random.nextInt(3) != 0) {
                        placeInAir(level, pos, cluster(1));
                    }
                    if (attempt == 2 && random.nextInt(3) != 0) {
                        roots(level, pos, random, true);
                    }
                }
                case Archipelago.RUINS -> {
                    if (attempt == 0 && random.nextInt(3) == 0) {
                        fragment(level, pos, random);
                    }
                    if (attempt == 2 && random.nextInt(3) == 0) {
                        roots(level, pos, random, true);
                    }
                }
                default -> {
                }
            }
        }
        return changed > 0;
    }

    /**
     * True inside the 15 by 15 square centred on the entry coordinates, up to 7 blocks away on
     * each axis.
     */
    private static boolean entryPath(BlockPos pos) {
        return Math.abs(pos.getX() - Archipelago.ENTRY_X) <= 7 && Math.abs(pos.getZ() - Archipelago.ENTRY_Z) <= 7;
    }

    private static void fungusPatch(WorldGenLevel level, BlockPos pos, RandomSource random) {
        placeInAir(level, pos, DimensionMaterials.FUNGUS.defaultBlockState());
        // from2DDataValue with 0 to 3 yields one of the four horizontal directions; the second
        // fungus also needs natural ground below it.
        BlockPos second = pos.relative(Direction.from2DDataValue(random.nextInt(4)));
        if (natural(level.getBlockState(second.below()))) {
            placeInAir(level, second, DimensionMaterials.FUNGUS.defaultBlockState());
        }
    }

    private static void tree(WorldGenLevel level, BlockPos base, RandomSource random) {
        // Height is 6 to 10. For height 6 the trunk fills y 0 to 2, the bend sits one block along
        // lean at y 2 with its axis turned along lean, the offset column rises through y 3 to 5
        // and the main crown centres on y 5; the fork leaves at y 1 on the opposite side, runs two
        // blocks outward and carries a smaller crown two above its end.
        int height = 6 + random.nextInt(5);
        Direction lean = Direction.from2DDataValue(random.nextInt(4));
        BlockState trunk = DimensionMaterials.PHOTON_LOG.defaultBlockState();
        BlockState branch = trunk.setValue(RotatedPillarBlock.AXIS, lean.getAxis());
        for (int y = 0; y < height - 3; y++) {
            placeInAir(level, base.above(y), trunk);
        }
        BlockPos bend = base.above(height - 4).relative(lean);
        placeInAir(level, bend, branch);
        for (int y = 1; y <= 3; y++) {
            placeInAir(level, bend.above(y), trunk);
        }
        BlockPos tip = bend.above(3);
        crown(level, tip, 3, random.nextInt(2));

        BlockPos fork = base.above(height - 5).relative(lean.getOpposite());
        placeInAir(level, fork, branch);
        BlockPos forkEnd = fork.relative(lean.getOpposite());
        placeInAir(level, forkEnd, branch);
        placeInAir(level, forkEnd.above(), trunk);
        crown(level, forkEnd.above(2), 2, random.nextInt(2));

        // Four root logs lie flat around the base, each on natural ground with its axis pointing
        // away from the trunk.
        for (Direction side : Direction.Plane.HORIZONTAL) {
            BlockPos foot = base.relative(side);
            if (natural(level.getBlockState(foot.below()))) {
                placeInAir(level, foot, trunk.setValue(RotatedPillarBlock.AXIS, side.getAxis()));
            }
        }
    }

    private static void crown(WorldGenLevel level, BlockPos center, int width, int asymmetry) {
        BlockState leaves = DimensionMaterials.LEAVES.defaultBlockState();
        for (int y = -1; y <= 2; y++) {
            // Radius is width at y 0, width minus 1 at y -1 and 1, width minus 2 at y 2; e.g.
            // width 3 gives 2, 3, 2, 1 from bottom up, and the Manhattan limit of radius plus one
            // clips the corners.
            int radius = y == 0 ? width : y == 2 ? width - 2 : width - 1;
            for (int x = -radius; x <= radius; x++) {
                for (int z = -radius; z <= radius; z++) {
                    // Except on the widest layer, the cell at x = radius and z = asymmetry is left
                    // out, so asymmetry (0 or 1) picks which edge leaf is missing.
                    if (Math.abs(x) + Math.abs(z) <= radius + 1 && (x != radius || z != asymmetry || y == 0)) {
                        placeInAir(level, center.offset(x, y, z), leaves);
                    }
                }
            }
        }
        for (Direction side : Direction.Plane.HORIZONTAL) {
            // One leaf per side hangs width minus 1 out and two or three blocks below the center,
            // depending on asymmetry.
            placeInAir(level, center.relative(side, width - 1).below(2 + asymmetry), leaves);
        }
    }

    private static BlockState cluster(int form) {
        // Forms used in this file: 0 for spire bodies, 1 for caps and loose clusters, 2 for the
        // crystal hung under ground by roots.
        return DimensionMaterials.CRYSTAL.defaultBlockState().setValue(DimensionMaterials.CRYSTAL_FORM, form);
    }

    private static void outcrop(WorldGenLevel level, BlockPos base, RandomSource random, boolean rim) {
        Direction direction = Direction.from2DDataValue(random.nextInt(4));
        // Rim spires are 4 to 9 tall and 1 wide; other crystal spires are 6 to 14 tall and 2 wide.
        int height = (rim ? 4 : 6) + random.nextInt(rim ? 6 : 9);
        spire(level, base, direction, height, rim ? 1 : 2);
        for (Direction side : new Direction[]{direction.getClockWise(), direction.getCounterClockWise()}) {
            // Each side spire starts 2 or 3 blocks sideways and one back from the main base, and
            // is only built where that surface is within 3 blocks of the base height, on natural
            // ground and in air.
            BlockPos offset = base.relative(side, 2 + random.nextInt(2)).relative(direction.getOpposite());
            int y = level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, offset.getX(), offset.getZ());
            BlockPos pos = offset.atY(y);
            if (Math.abs(pos.getY() - base.getY()) <= 3 && natural(level.getBlockState(pos.below())) && level.isEmptyBlock(pos)) {
                spire(level, pos, side, 2 + random.nextInt(5), 1);
            }
        }
    }

    // Tapering crystal column leaning along tilt, narrowing to a single block at the top.
    // Only air is filled, so existing terrain is never replaced.
    private static void spire(WorldGenLevel level, BlockPos base, Direction tilt, int height, int width) {
        for (int y = 0; y < height; y++) {
            // The column steps one block along tilt every three layers; e.g. height 6, width 2
            // gives radii 2, 2, 2, 1, 0, 0 (width below height / 2, at most 1 above, 0 on the top
            // two) and shifts 0, 0, 0, 1, 1, 1.
            BlockPos center = base.above(y).relative(tilt, y / 3);
            int radius = y >= height - 2 ? 0 : y >= height / 2 ? Math.min(1, width) : width;
            // On a single-block layer where the column has just stepped along tilt, one more block
            // behind the new center joins it to the layer below.
            if (radius == 0 && y > 0 && y % 3 == 0) {
                placeInAir(level, center.relative(tilt.getOpposite()), cluster(0));
            }
            for (int x = -radius; x <= radius; x++) {
                for (int z = -radius; z <= radius; z++) {
                    if (Math.abs(x) + Math.abs(z) <= radius) {
                        placeInAir(level, center.offset(x, 0, z), cluster(0));
                    }
                }
            }
        }
        // The cap sits one layer above the top at the same shift as the last layer, since (height
        // - 1) / 3 is that layer's y / 3.
        placeInAir(level, base.above(height).relative(tilt, (height - 1) / 3), cluster(1));
    }

    private static void fragment(WorldGenLevel level, BlockPos pos, RandomSource random) {
        BlockState bricks = DimensionMaterials.DECAYED_BRICK.defaultBlockState();
        for (int x = -3; x <= 3; x++) {
            for (int y = 0; y < 5; y++) {
                // With && binding tighter than ||, this gives a 7-wide base row, pillars at x =
                // -3, -2 up to y 4 and x = 2, 3 up to y 3, and a lintel at y 3 from x = -3 to 1,
                // all in the z = 0 plane.
                if (y == 0 || Math.abs(x) >= 2 && y < 4 + (x < 0 ? 1 : 0) || y == 3 && x < 2) {
                    placeInAir(level, pos.offset(x, y, 0), bricks);
                }
            }
        }
        // A low side wall runs along x = -3 for z 1 to 3, two high at z 1 and 2, with a strip of
        // tuff or moss beside it at x = -2.
        for (int z = 1; z <= 3; z++) {
            placeInAir(level, pos.offset(-3, 0, z), bricks);
            if (z < 3) {
                placeInAir(level, pos.offset(-3, 1, z), bricks);
            }
            placeInAir(level, pos.offset(-2, 0, z), random.nextBoolean() ? Blocks.TUFF.defaultBlockState() : DimensionMaterials.MOSS.defaultBlockState());
        }
        placeInAir(level, pos.offset(2, 1, -1), DimensionMaterials.METAL.defaultBlockState());
        // The vine sits at z = -1 with its south face set, which attaches it to the brick at (-2,
        // 2, 0).
        placeInAir(level, pos.offset(-2, 2, -1), Blocks.VINE.defaultBlockState().setValue(VineBlock.SOUTH, true));
    }

    private static void roots(WorldGenLevel level, BlockPos top, RandomSource random, boolean mineral) {
        BlockPos pos = top.below();
        int searched = 0;
        // Walks down through solid blocks until it finds air, giving up after 85 steps or at y 18,
        // which finds the roof of an empty space under the surface.
        while (pos.getY() > 18 && searched++ < 85 && !level.isEmptyBlock(pos)) {
            pos = pos.below();
        }
        if (searched >= 85 || pos.getY() <= 18) {
            return;
        }
        // Mineral roots are a single form 2 crystal at the first air block under that roof.
        if (mineral) {
            placeInAir(level, pos, cluster(2));
            return;
        }
        // Otherwise a vine 2 to 6 long hangs down with its head block at the bottom, stopping
        // early at y 16 or at the first non-air block.
        int length = 2 + random.nextInt(5);
        for (int i = 0; i < length; i++) {
            BlockPos at = pos.below(i);
            if (at.getY() <= 16 || !level.isEmptyBlock(at)) {
                break;
            }
            put(level, at, (i == length - 1 ? Blocks.CAVE_VINES : Blocks.CAVE_VINES_PLANT).defaultBlockState());
        }
    }

    private static void pool(WorldGenLevel level, BlockPos pos) {
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                // Nothing is placed unless all nine cells have natural ground below and air at pos
                // level.
                if (!natural(level.getBlockState(pos.offset(x, -1, z))) || !level.isEmptyBlock(pos.offset(x, 0, z))) {
                    return;
                }
            }
        }
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                // The metal floor goes in first, then a water centre ringed by moss; put suffices
                // because the check above proved every cell free.
                put(level, pos.offset(x, -1, z), DimensionMaterials.METAL.defaultBlockState());
            }
        }
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                put(level, pos.offset(x, 0, z), (x == 0 && z == 0 ? Blocks.WATER : DimensionMaterials.MOSS).defaultBlockState());
            }
        }
    }
}
