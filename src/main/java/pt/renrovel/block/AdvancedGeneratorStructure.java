/*
 * Treats a tier-3 combustion generator or quantum resonator base plus the top block above it as
 * one two-block machine. canonicalSource resolves any part to the position that owns the machine:
 * it runs the infuser, quantum cell and storage mappings first, then maps a valid top to its base.
 * base turns that position into the generator's block entity. ports collects the neighbouring
 * positions of the base and any top, and itemNeighbours canonicalizes and deduplicates them.
 * topState builds the top block's state from the base and the module mask that moduleMask derives
 * from upgrades.
 */
package pt.renrovel.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;

import pt.renrovel.RenroVel;

/** Treats an advanced generator base and the top block above it as one machine. */
public final class AdvancedGeneratorStructure {
    private AdvancedGeneratorStructure() {}

    /**
     * Only tier 3 counts as an advanced base.
     */
    public static boolean isAdvancedBase(BlockState state) {
        return (state.is(RenroVel.COMBUSTION_GENERATOR) || state.is(RenroVel.QUANTUM_RESONATOR))
                && state.getValue(CombustionGeneratorBlock.TIER) == 3;
    }

    /**
     * The pair must share a facing, and the top's resonance flag must be true exactly when the
     * base is a resonator.
     */
    public static boolean matches(BlockState bottom, BlockState top) {
        return isAdvancedBase(bottom) && top.is(RenroVel.ADVANCED_GENERATOR_TOP)
                && bottom.getValue(CombustionGeneratorBlock.FACING) == top.getValue(AdvancedGeneratorTopBlock.FACING)
                && bottom.is(RenroVel.QUANTUM_RESONATOR) == top.getValue(AdvancedGeneratorTopBlock.RESONANCE);
    }

    /**
     * Each chunk is checked before its block state is read, so unloaded positions report
     * incomplete.
     */
    public static boolean complete(LevelReader level, BlockPos base) {
        return level.hasChunkAt(base) && isAdvancedBase(level.getBlockState(base))
                && level.hasChunkAt(base.above()) && matches(level.getBlockState(base), level.getBlockState(base.above()));
    }

    public static BlockPos canonicalSource(LevelReader level, BlockPos pos) {
        // Infuser, then quantum cell, then storage mapping are applied in that order before the
        // top-to-base step.
        pos = StorageStructure.canonical(level, QuantumCellStructure.canonical(level, AdvancedInfuserStructure.canonical(level, pos)));
        return level.hasChunkAt(pos) && level.getBlockState(pos).is(RenroVel.ADVANCED_GENERATOR_TOP)
                && complete(level, pos.below()) ? pos.below() : pos;
    }

    public static CombustionGeneratorBlockEntity base(Level level, BlockPos part) {
        var pos = canonicalSource(level, part);
        // Null when the chunk is unloaded, the position holds no generator block entity, or that
        // entity has been removed.
        return level.hasChunkAt(pos) && level.getBlockEntity(pos) instanceof CombustionGeneratorBlockEntity generator
                && !generator.isRemoved() ? generator : null;
    }

    /**
     * Efficiency sets bit 1, speed bit 2 and capacity bit 4, and repeated families set the same
     * bit, so efficiency plus capacity gives 5; the result always fits the top block's 0 to 7
     * range.
     */
    public static int moduleMask(CombustionGeneratorBlockEntity generator) {
        int mask = 0;
        for (int i = 0; i < generator.core().tier().upgradeSlots(); i++) mask |= switch (generator.core().upgrade(i).family()) {
            case EFFICIENCY -> 1;
            case SPEED -> 2;
            case CAPACITY -> 4;
            default -> 0;
        };
        return mask;
    }

    public static net.minecraft.world.level.block.state.BlockState topState(BlockState bottom, int mask, boolean active) {
        return RenroVel.ADVANCED_GENERATOR_TOP.defaultBlockState()
                .setValue(AdvancedGeneratorTopBlock.FACING, bottom.getValue(CombustionGeneratorBlock.FACING))
                .setValue(AdvancedGeneratorTopBlock.RESONANCE, bottom.is(RenroVel.QUANTUM_RESONATOR))
                .setValue(AdvancedGeneratorTopBlock.MODULES, mask)
                .setValue(AdvancedGeneratorTopBlock.ACTIVE, active);
    }

    /**
     * The top position must be inside the world, loaded and air, and the top's shape must not
     * collide with entities as judged for this player.
     */
    public static boolean canAddTop(Level level, BlockPos base, BlockState bottom, net.minecraft.world.entity.player.Player player) {
        var top = base.above();
        return level.isInWorldBounds(top) && level.hasChunkAt(top) && level.getBlockState(top).isAir()
                && level.isUnobstructed(topState(bottom, 0, false), top, net.minecraft.world.phys.shapes.CollisionContext.of(player));
    }

    /**
     * Starts with the six faces of the source and adds the six faces of the top when the machine
     * is complete; the top's lower face is the source itself.
     */
    public static java.util.List<BlockPos> ports(LevelReader level, BlockPos source) {
        var adjacent = new java.util.ArrayList<BlockPos>(12);
        for (var side : Direction.values()) adjacent.add(source.relative(side));
        if (complete(level, source)) for (var side : Direction.values()) adjacent.add(source.above().relative(side));
        adjacent.addAll(AdvancedInfuserStructure.ports(level, source));
        adjacent.addAll(QuantumCellStructure.ports(level, source));
        adjacent.addAll(StorageStructure.ports(level, source));
        return adjacent;
    }

    public static Iterable<BlockPos> itemNeighbours(LevelReader level, BlockPos source) {
        java.util.LinkedHashSet<BlockPos> result = new java.util.LinkedHashSet<>();
        // Every port is mapped to its owning position, and the linked set keeps the first-seen
        // order while dropping duplicates.
        for (BlockPos next : ports(level, source)) result.add(canonicalSource(level, next));
        return result;
    }
}
