package pt.renrovel.block;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import pt.renrovel.RenroVel;
import pt.renrovel.assembly.StructuralParts;
import pt.renrovel.assembly.StructureChunks;
import pt.renrovel.machine.CellMultiblockLayout;

/**
 * Maps the cell layout to world positions through the controller's horizontal
 * facing, and checks, binds and unbinds the parts of the pattern.
 */
public final class QuantumCellStructure {
    /**
     * Every part is present, free and of the right kind.
     */
    public static final int READY = 1;
    /** Some parts of the pattern are missing. */
    public static final int MISSING = 2;
    /** A foreign block occupies part of the pattern. */
    public static final int BLOCKED = 3;
    /** Parts could belong to this core but required chunks are not loaded. */
    public static final int UNLOADED = 4;
    /** Another still-valid core owns one of the parts. */
    public static final int OWNED = 5;
    /** Legacy cell core. */
    public static final int LEGACY = 6;

    /** Part counts let the GUI explain which side of the pattern is missing. */
    public record Inspection(int status, int casings, int capacitors) {}

    /**
     * Layout x runs to the right of the facing, z towards the back, and y straight up. Facing
     * NORTH, (x, y, z) maps to the same offset. Facing EAST it maps to (-z, y, x).
     */
    public static BlockPos position(BlockPos root, Direction facing, CellMultiblockLayout.Cell cell) {
        Direction right = facing.getClockWise();
        Direction back = facing.getOpposite();
        return root.offset(
                right.getStepX() * cell.x() + back.getStepX() * cell.z(),
                cell.y(),
                right.getStepZ() * cell.x() + back.getStepZ() * cell.z());
    }

    /** True if {@code pos} is one of the positions of the root's pattern. */
    public static boolean contains(QuantumCellBlockEntity root, BlockPos pos) {
        for (CellMultiblockLayout.Cell cell : CellMultiblockLayout.CELLS) {
            if (position(root.getBlockPos(),
                    root.getBlockState().getValue(QuantumCellBlock.FACING), cell).equals(pos)) return true;
        }
        return false;
    }

    /** True when the chunks spanned by the first and last cells of the pattern are loaded. */
    public static boolean chunksLoaded(LevelReader level, BlockPos root, Direction facing) {
        // Only these two cells are checked. The layout's first and last cells are taken as the
        // corners that bound the chunk area.
        BlockPos first = position(root, facing, CellMultiblockLayout.CELLS.getFirst());
        BlockPos last = position(root, facing, CellMultiblockLayout.CELLS.getLast());
        return StructureChunks.loaded(level, first, last, false);
    }

    public static Inspection inspect(Level level, BlockPos root, BlockState state) {
        Direction facing = state.getValue(QuantumCellBlock.FACING);
        // Counts are zero here, because no part was read.
        if (!chunksLoaded(level, root, facing)) return new Inspection(UNLOADED, 0, 0);
        int casings = 0;
        int capacitors = 0;
        boolean blocked = false;
        boolean owned = false;
        for (CellMultiblockLayout.Cell cell : CellMultiblockLayout.CELLS) {
            // The controller cell is the core itself, not a part.
            if (cell.kind() == CellMultiblockLayout.Kind.CONTROLLER) continue;
            BlockPos partPos = position(root, facing, cell);
            BlockState partState = level.getBlockState(partPos);
            CellPartBlock expected = cell.kind() == CellMultiblockLayout.Kind.CAPACITOR
                    ? RenroVel.CELL_CAPACITOR : RenroVel.CELL_CASING;
            // The state returned by conform is the one checked, so it may differ from the state
            // read above.
            partState = StructuralParts.conform(level, partPos, expected, root);
            if (!partState.is(expected)) {
                // Air counts only as missing; any other wrong block marks the pattern blocked.
                if (!partState.isAir()) blocked = true;
                continue;
            }
            if (!(level.getBlockEntity(partPos) instanceof CellPartBlockEntity part)) {
                blocked = true;
                continue;
            }
            if (cell.kind() == CellMultiblockLayout.Kind.CAPACITOR) capacitors++;
            else casings++;
            // A null owner, or this core as owner, leaves the part free.
            BlockPos owner = part.owner();
            if (owner != null && !owner.equals(root)) {
                // Ownership cannot be decided without the owner's chunk.
                if (!level.hasChunkAt(owner)) return new Inspection(UNLOADED, casings, capacitors);
                // An owner that is gone, is not a cell core, or whose pattern no longer covers
                // this part does not claim it.
                if (level.getBlockEntity(owner) instanceof QuantumCellBlockEntity other
                        && !other.isRemoved() && contains(other, partPos)) owned = true;
            }
        }
        // Priority: OWNED, then BLOCKED, then READY or MISSING. READY needs exactly 11 casings and
        // 4 capacitors.
        if (owned) return new Inspection(OWNED, casings, capacitors);
        if (blocked) return new Inspection(BLOCKED, casings, capacitors);
        return new Inspection(casings == CellMultiblockLayout.CASINGS
                && capacitors == CellMultiblockLayout.CAPACITORS ? READY : MISSING, casings, capacitors);
    }

    /** Binds every part to this core with its role, tier and facing. */
    public static void bind(QuantumCellBlockEntity root) {
        Level level = root.getLevel();
        for (CellMultiblockLayout.Cell cell : CellMultiblockLayout.CELLS) {
            if (cell.kind() == CellMultiblockLayout.Kind.CONTROLLER) continue;
            BlockPos partPos = position(root.getBlockPos(),
                    root.getBlockState().getValue(QuantumCellBlock.FACING), cell);
            ((CellPartBlockEntity) level.getBlockEntity(partPos)).bind(root.getBlockPos(),
                    cell.role(), root.tier(), root.getBlockState().getValue(QuantumCellBlock.FACING));
        }
    }

    public static void unbind(QuantumCellBlockEntity root) {
        Level level = root.getLevel();
        // The controller cell is included here, but the instanceof check skips it.
        for (CellMultiblockLayout.Cell cell : CellMultiblockLayout.CELLS) {
            BlockPos partPos = position(root.getBlockPos(),
                    root.getBlockState().getValue(QuantumCellBlock.FACING), cell);
            // Parts in unloaded chunks are left untouched.
            if (!level.hasChunkAt(partPos)) continue;
            if (level.getBlockEntity(partPos) instanceof CellPartBlockEntity part) {
                part.unbind(root.getBlockPos());
            }
        }
    }

    /**
     * Resolves a core or one of its structural parts to the core; null when the
     * chunk is not loaded or the position holds neither.
     */
    public static QuantumCellBlockEntity controller(Level level, BlockPos pos) {
        if (!level.hasChunkAt(pos)) return null;
        BlockEntity blockEntity = level.getBlockEntity(pos);
        // A removed core is not returned, and it is not a part either, so the result is null.
        if (blockEntity instanceof QuantumCellBlockEntity root && !root.isRemoved()) return root;
        return blockEntity instanceof CellPartBlockEntity part ? part.controller() : null;
    }

    /** Maps a part position to the position of its core; other positions are returned as they are. */
    public static BlockPos canonical(LevelReader level, BlockPos pos) {
        // Only a Level exposes block entities; other readers always get pos back unchanged.
        if (level instanceof Level world && level.hasChunkAt(pos)
                && world.getBlockEntity(pos) instanceof CellPartBlockEntity part) {
            var root = part.base();
            if (root != null) return root.getBlockPos();
        }
        return pos;
    }

    /** External automation ports are the positions next to the pattern but outside it. */
    public static List<BlockPos> ports(LevelReader level, BlockPos pos) {
        // Legacy or offline cores expose no ports.
        if (!(level instanceof Level world)
                || !(world.getBlockEntity(pos) instanceof QuantumCellBlockEntity root)
                || root.legacy() || !root.isOnline()) return List.of();
        HashSet<BlockPos> inside = new HashSet<>();
        // Neighbours shared by several inner blocks are kept once.
        LinkedHashSet<BlockPos> outside = new LinkedHashSet<>();
        for (CellMultiblockLayout.Cell cell : CellMultiblockLayout.CELLS) {
            inside.add(position(pos, root.getBlockState().getValue(QuantumCellBlock.FACING), cell));
        }
        for (BlockPos inner : inside) {
            for (Direction side : Direction.values()) {
                if (!inside.contains(inner.relative(side))) outside.add(inner.relative(side));
            }
        }
        return List.copyOf(outside);
    }

    /** Invalidates every nearby core whose pattern contains the given block. */
    public static void invalidateNearby(Level level, BlockPos piece) {
        if (level.isClientSide()) return;
        // Searches cores 0 to 3 blocks below the piece and at most 1 block away horizontally. A
        // core whose pattern reaches further would not be invalidated.
        for (int y = -3; y <= 0; y++) {
            for (int z = -1; z <= 1; z++) {
                for (int x = -1; x <= 1; x++) {
                    BlockPos target = piece.offset(x, y, z);
                    // Cores in unloaded chunks are skipped.
                    if (!level.hasChunkAt(target)) continue;
                    if (level.getBlockEntity(target) instanceof QuantumCellBlockEntity root
                            && contains(root, piece)) root.invalidateStructure();
                }
            }
        }
    }

    /**
     * Static helpers only; no instances.
     */
    private QuantumCellStructure() {}
}
