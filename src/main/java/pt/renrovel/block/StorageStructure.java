/*
 * Maps a storage multiblock layout onto world positions and checks, binds and queries the blocks
 * found there. The layout is anchored at a tier-3 controller and turned by its facing. inspect
 * walks every layout cell and counts wrong or obstructing blocks, then reduces the counts to one
 * status code; canConvert accepts only READY or MISSING. bind and unbind attach or detach each
 * part block entity to the controller position. canonical and base resolve a part position back to
 * its controller, and ports lists the outside neighbours of a formed structure. Every method
 * derives positions through position, so all share one orientation rule.
 */
package pt.renrovel.block;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;

import pt.renrovel.RenroVel;
import pt.renrovel.assembly.StructuralParts;
import pt.renrovel.assembly.StructureChunks;
import pt.renrovel.machine.StorageMultiblockLayout;

public final class StorageStructure {
    /**
     * Status codes produced by inspect. UNLOADED can be returned early. Otherwise OWNED wins over
     * BLOCKED, BLOCKED over MISSING, and READY means nothing was counted.
     */
    public static final int READY = 1;
    public static final int MISSING = 2;
    public static final int BLOCKED = 3;
    public static final int UNLOADED = 4;
    public static final int OWNED = 5;

    /**
     * casings, banks and coolers count cells of that kind that do not yet hold the right block.
     * blocked counts cells occupied by something that is in the way.
     */
    public record Inspection(int status, int casings, int banks, int coolers, int blocked) {}

    private StorageStructure() {}

    // Layout x runs to the controller's right, layout z runs away from its front face.
    public static BlockPos position(BlockPos root, Direction facing, StorageMultiblockLayout.Cell cell) {
        // With facing north, clockwise is east (+x) and the opposite is south (+z). So cell (2, 1,
        // 3) from root (0, 64, 0) lands at (2, 65, 3).
        var right = facing.getClockWise();
        var back = facing.getOpposite();
        return root.offset(
                right.getStepX() * cell.x() + back.getStepX() * cell.z(), cell.y(),
                right.getStepZ() * cell.x() + back.getStepZ() * cell.z());
    }

    /**
     * Linear scan over every cell except AIR cells, using the controller's current facing from its
     * block state.
     */
    public static boolean contains(QuantumStorageBlockEntity root, BlockPos part) {
        for (var cell : StorageMultiblockLayout.CELLS)
            if (cell.kind() != StorageMultiblockLayout.Kind.AIR &&
                    position(root.getBlockPos(), root.getBlockState().getValue(QuantumStorageBlock.FACING), cell)
                            .equals(part))
                return true;
        return false;
    }

    /**
     * Positions outside the layout return true, so any block there is acceptable. A CONTROLLER
     * cell accepts only a tier-3 quantum storage block.
     */
    public static boolean expectedNeighbour(QuantumStorageBlockEntity root, BlockPos part, BlockState state) {
        for (var cell : StorageMultiblockLayout.CELLS)
            if (position(root.getBlockPos(), root.getBlockState().getValue(QuantumStorageBlock.FACING), cell).equals(part))
                return switch (cell.kind()) {
                    case AIR -> state.isAir();
                    case CASING -> StructuralParts.matches(state, RenroVel.DATA_CASING);
                    case BANK -> state.is(RenroVel.DATA_BANK);
                    case COOLER -> state.is(RenroVel.DATA_COOLER);
                    case CONTROLLER -> state.is(RenroVel.QUANTUM_STORAGE) &&
                            state.getValue(QuantumStorageBlock.TIER) == 3;
                };
        return true;
    }

    /**
     * Only the positions of the first and last layout cells are passed to StructureChunks.loaded
     * as the span to check.
     */
    public static boolean chunksLoaded(LevelReader level, BlockPos root, Direction facing) {
        var first = position(root, facing, StorageMultiblockLayout.CELLS.getFirst());
        var last = position(root, facing, StorageMultiblockLayout.CELLS.getLast());
        return StructureChunks.loaded(level, first, last, false);
    }

    /**
     * The controller cell is skipped. AIR cells only add to blocked when occupied. Part cells go
     * through StructuralParts.conform first, and the state it returns is what gets checked. A
     * wrong non-air block counts both as blocked and as missing for its kind.
     */
    public static Inspection inspect(Level level, BlockPos root, BlockState state) {
        var facing = state.getValue(QuantumStorageBlock.FACING);
        if (!chunksLoaded(level, root, facing))
            return new Inspection(UNLOADED, 0, 0, 0, 0);
        int casings = 0, banks = 0, coolers = 0, blocked = 0;
        boolean owned = false;
        for (var cell : StorageMultiblockLayout.CELLS) {
            if (cell.kind() == StorageMultiblockLayout.Kind.CONTROLLER)
                continue;
            var p = position(root, facing, cell);
            var s = level.getBlockState(p);
            if (cell.kind() == StorageMultiblockLayout.Kind.AIR) {
                if (!s.isAir())
                    blocked++;
                continue;
            }
            // Picks the expected block by kind: BANK and COOLER map to their own blocks, and every
            // other part kind maps to the data casing.
            s = StructuralParts.conform(level, p, cell.kind() == StorageMultiblockLayout.Kind.BANK ? RenroVel.DATA_BANK :
                    cell.kind() == StorageMultiblockLayout.Kind.COOLER ? RenroVel.DATA_COOLER : RenroVel.DATA_CASING, root);
            boolean valid = s.is(cell.kind() == StorageMultiblockLayout.Kind.BANK ? RenroVel.DATA_BANK :
                    cell.kind() == StorageMultiblockLayout.Kind.COOLER ? RenroVel.DATA_COOLER : RenroVel.DATA_CASING);
            if (!valid) {
                if (!s.isAir())
                    blocked++;
                if (cell.kind() == StorageMultiblockLayout.Kind.BANK)
                    banks++;
                else if (cell.kind() == StorageMultiblockLayout.Kind.COOLER)
                    coolers++;
                else
                    casings++;
                continue;
            }
            // A matching block without a StoragePartBlockEntity is treated as an obstruction.
            if (level.getBlockEntity(p) instanceof StoragePartBlockEntity part) {
                var ownerPos = part.owner();
                // A part bound to another position only sets owned if that owner is a live tier-3
                // controller, so a part pointing at a vanished controller does not block
                // conversion.
                if (ownerPos != null && !ownerPos.equals(root)) {
                    // Returns at once with the counts gathered so far, because ownership cannot be
                    // judged while the owner's chunk is not loaded.
                    if (!level.hasChunkAt(ownerPos))
                        return new Inspection(UNLOADED, casings, banks, coolers, blocked);
                    if (level.getBlockEntity(ownerPos) instanceof QuantumStorageBlockEntity other &&
                            !other.isRemoved() && other.tier() == 3)
                        owned = true;
                }
            } else
                blocked++;
        }
        // Example: owned false, blocked 0 and casings 2 give MISSING; any owned part gives OWNED
        // whatever the counts are.
        int status = owned ? OWNED : blocked > 0 ? BLOCKED : casings + banks + coolers > 0 ? MISSING : READY;
        return new Inspection(status, casings, banks, coolers, blocked);
    }

    public static boolean canConvert(Level level, BlockPos root, BlockState state, Player player) {
        var result = inspect(level, root, state);
        // Missing parts do not prevent conversion; obstructions, foreign ownership and unloaded
        // chunks do.
        return result.status() == READY || result.status() == MISSING;
    }

    /**
     * The cast is unchecked, so every casing, bank and cooler position must already hold a
     * StoragePartBlockEntity in a loaded chunk. Each part receives the controller position, its
     * cell role and the facing.
     */
    public static void bind(QuantumStorageBlockEntity root) {
        var l = root.getLevel();
        var facing = root.getBlockState().getValue(QuantumStorageBlock.FACING);
        for (var cell : StorageMultiblockLayout.CELLS)
            if (cell.kind() == StorageMultiblockLayout.Kind.CASING ||
                    cell.kind() == StorageMultiblockLayout.Kind.BANK ||
                    cell.kind() == StorageMultiblockLayout.Kind.COOLER) {
                var part = (StoragePartBlockEntity) l.getBlockEntity(position(root.getBlockPos(), facing, cell));
                part.bind(root.getBlockPos(), cell.role(), facing);
            }
    }

    public static void unbind(QuantumStorageBlockEntity root) {
        var l = root.getLevel();
        for (var cell : StorageMultiblockLayout.CELLS) {
            var p = position(root.getBlockPos(), root.getBlockState().getValue(QuantumStorageBlock.FACING), cell);
            // Skips unloaded chunks and non-part blocks, so it can run on a partly unloaded or
            // broken structure.
            if (l.hasChunkAt(p) && l.getBlockEntity(p) instanceof StoragePartBlockEntity part)
                part.unbind(root.getBlockPos());
        }
    }

    public static boolean complete(LevelReader level, BlockPos root) {
        // False for readers that are not a Level, for an unloaded controller chunk, and for
        // controllers below tier 3 or not formed.
        return level instanceof Level l && l.hasChunkAt(root) &&
                l.getBlockEntity(root) instanceof QuantumStorageBlockEntity b &&
                b.tier() == 3 && b.isStructureFormed();
    }

    public static BlockPos canonical(LevelReader level, BlockPos part) {
        // A part whose base() is null, a controller position, or any other block maps to the input
        // position unchanged.
        if (level instanceof Level l && l.hasChunkAt(part) && l.getBlockEntity(part) instanceof StoragePartBlockEntity proxy) {
            var root = proxy.base();
            if (root != null)
                return root.getBlockPos();
        }
        return part;
    }

    public static QuantumStorageBlockEntity base(Level level, BlockPos part) {
        // Returns null when the resolved position is unloaded, is not a controller, or holds a
        // removed block entity.
        part = canonical(level, part);
        return level.hasChunkAt(part) && level.getBlockEntity(part) instanceof QuantumStorageBlockEntity b &&
                !b.isRemoved() ? b : null;
    }

    // Positions directly touching the formed structure from outside.
    public static List<BlockPos> ports(LevelReader level, BlockPos root) {
        // An unformed structure yields an empty list.
        if (!complete(level, root))
            return List.of();
        var facing = level.getBlockState(root).getValue(QuantumStorageBlock.FACING);
        // Includes AIR cells, so internal gaps of the layout never count as exterior positions.
        var inside = new HashSet<BlockPos>();
        // Insertion order follows the layout scan, and a neighbour shared by several cells is
        // listed once.
        var exterior = new LinkedHashSet<BlockPos>();
        for (var cell : StorageMultiblockLayout.CELLS)
            inside.add(position(root, facing, cell));
        for (var cell : StorageMultiblockLayout.CELLS) {
            if (cell.kind() == StorageMultiblockLayout.Kind.AIR)
                continue;
            var p = position(root, facing, cell);
            for (var side : Direction.values())
                if (!inside.contains(p.relative(side)))
                    exterior.add(p.relative(side));
        }
        return List.copyOf(exterior);
    }
}
