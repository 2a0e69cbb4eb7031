/*
 * Maps the infuser layout cells to world positions from the controller position and its horizontal
 * facing, then checks, binds or unbinds the blocks there. inspect counts missing casings and
 * coils, blocked cells and parts claimed by another quantum-tier controller, and canConvert
 * accepts READY or MISSING. bind expects every casing and coil cell to already hold an
 * InfusionPartBlockEntity. Once formed, complete, canonical and base let any part position resolve
 * to its controller, and ports lists the outside neighbours of the structure.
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
import pt.renrovel.machine.InfuserMultiblockLayout;
import pt.renrovel.machine.MachineTier;

/** Valida o molde do infusor e deriva coordenadas globais da orientacao do controlador. */
public final class AdvancedInfuserStructure {
    /**
     * Status codes for Inspection.status; inspect ranks OWNED over BLOCKED over MISSING over
     * READY.
     */
    public static final int READY = 1, MISSING = 2, BLOCKED = 3, UNLOADED = 4, OWNED = 5;

    private AdvancedInfuserStructure() {
    }

    /**
     * casings and coils count part cells whose block is not the expected one; blocked counts
     * non-air blocks in air cells, foreign blocks in part cells, and expected blocks that lack a
     * part entity.
     */
    public record Inspection(int status, int casings, int coils, int blocked) {
    }

    /**
     * Layout x runs to the controller's right (clockwise of facing), z runs behind it, y runs
     * straight up. Facing north, cell (2,1,3) from root (0,64,0) gives (2,65,3); facing east,
     * right is south and back is west, so the same cell gives (-3,65,2).
     */
    public static BlockPos position(BlockPos root, Direction facing, InfuserMultiblockLayout.Cell cell) {
        Direction right = facing.getClockWise();
        Direction back = facing.getOpposite();
        return root.offset(right.getStepX() * cell.x() + back.getStepX() * cell.z(), cell.y(),
                right.getStepZ() * cell.x() + back.getStepZ() * cell.z());
    }

    /** Indica se a posicao e uma parte nao-ar do molde deste controlador. */
    public static boolean contains(QuantumInfuserBlockEntity root, BlockPos part) {
        // Linear scan; air cells are skipped, so a position that must stay empty does not count as
        // part of the mold.
        for (InfuserMultiblockLayout.Cell cell : InfuserMultiblockLayout.CELLS) {
            if (cell.kind() == InfuserMultiblockLayout.Kind.AIR) continue;
            if (position(root.getBlockPos(), root.getBlockState().getValue(QuantumInfuserBlock.FACING), cell)
                    .equals(part)) return true;
        }
        return false;
    }

    /**
     * Checks the state against the first cell at that position; a controller cell needs a tier 3
     * quantum infuser. Positions outside the layout return true, so changes there are always
     * acceptable.
     */
    public static boolean expectedNeighbour(QuantumInfuserBlockEntity root, BlockPos part, BlockState state) {
        for (InfuserMultiblockLayout.Cell cell : InfuserMultiblockLayout.CELLS) {
            if (!position(root.getBlockPos(), root.getBlockState().getValue(QuantumInfuserBlock.FACING), cell)
                    .equals(part)) continue;
            return switch (cell.kind()) {
                case AIR -> state.isAir();
                case CASING -> StructuralParts.matches(state, RenroVel.INFUSION_CASING);
                case COIL -> state.is(RenroVel.INFUSION_COIL);
                case CONTROLLER -> state.is(RenroVel.QUANTUM_INFUSER) &&
                        state.getValue(QuantumInfuserBlock.TIER) == 3;
            };
        }
        return true;
    }

    public static boolean chunksLoaded(LevelReader level, BlockPos root, Direction facing) {
        // The first and last layout cells are handed to StructureChunks.loaded as the two corners
        // of the area.
        BlockPos first = position(root, facing, InfuserMultiblockLayout.CELLS.getFirst());
        BlockPos last = position(root, facing, InfuserMultiblockLayout.CELLS.getLast());
        return StructureChunks.loaded(level, first, last, false);
    }

    public static Inspection inspect(Level level, BlockPos root, BlockState state) {
        Direction facing = state.getValue(QuantumInfuserBlock.FACING);
        // Returns UNLOADED with zero counts before reading any block.
        if (!chunksLoaded(level, root, facing)) return new Inspection(UNLOADED, 0, 0, 0);
        boolean owned = false;
        int casings = 0, coils = 0, blocked = 0;
        for (InfuserMultiblockLayout.Cell cell : InfuserMultiblockLayout.CELLS) {
            // The controller cell is the root itself and is not inspected.
            if (cell.kind() == InfuserMultiblockLayout.Kind.CONTROLLER) continue;
            BlockPos pos = position(root, facing, cell);
            BlockState actual = level.getBlockState(pos);
            if (cell.kind() == InfuserMultiblockLayout.Kind.AIR) {
                if (!actual.isAir()) blocked++;
                continue;
            }
            // The state returned by StructuralParts.conform for the expected part and this root is
            // what gets validated, not the raw state read above.
            actual = StructuralParts.conform(level, pos,
                    cell.kind() == InfuserMultiblockLayout.Kind.COIL
                            ? RenroVel.INFUSION_COIL : RenroVel.INFUSION_CASING, root);
            boolean valid = actual.is(cell.kind() == InfuserMultiblockLayout.Kind.COIL
                    ? RenroVel.INFUSION_COIL : RenroVel.INFUSION_CASING);
            // A wrong block counts as missing and, if it is not air, also as blocked: dirt in a
            // coil cell adds one to both coils and blocked, giving BLOCKED.
            if (!valid) {
                if (!actual.isAir()) blocked++;
                if (cell.kind() == InfuserMultiblockLayout.Kind.COIL) coils++;
                else casings++;
                continue;
            }
            // The right block without an InfusionPartBlockEntity cannot be bound, so it counts as
            // blocked.
            if (!(level.getBlockEntity(pos) instanceof InfusionPartBlockEntity part)) {
                blocked++;
                continue;
            }
            BlockPos owner = part.owner();
            // Unclaimed parts and parts already claimed by this root are fine.
            if (owner == null || owner.equals(root)) continue;
            // An unloaded owner stops the scan at once, returning the counts gathered so far.
            if (!level.hasChunkAt(owner)) return new Inspection(UNLOADED, casings, coils, blocked);
            // Only a live quantum-tier owner marks the cell taken; owners that are removed or of a
            // lower tier are ignored.
            if (level.getBlockEntity(owner) instanceof QuantumInfuserBlockEntity other &&
                    !other.isRemoved() && other.core().tier() == MachineTier.QUANTUM) owned = true;
        }
        // Example: owned with 2 blocked gives OWNED; 0 blocked with 3 missing gives MISSING.
        int status = owned ? OWNED : blocked > 0 ? BLOCKED :
                casings + coils > 0 ? MISSING : READY;
        return new Inspection(status, casings, coils, blocked);
    }

    /**
     * READY and MISSING allow conversion; BLOCKED, OWNED and UNLOADED do not.
     */
    public static boolean canConvert(Level level, BlockPos root, BlockState state, Player player) {
        Inspection inspection = inspect(level, root, state);
        if (inspection.status() == READY) return true;
        return inspection.status() == MISSING;
    }

    /** Liga cada casing e coil do molde a este controlador. */
    public static void bind(QuantumInfuserBlockEntity root) {
        // The cast below is unchecked, so every casing and coil cell must be loaded and hold an
        // InfusionPartBlockEntity; call only after inspect has reported no blocked cells.
        Level level = root.getLevel();
        Direction facing = root.getBlockState().getValue(QuantumInfuserBlock.FACING);
        for (InfuserMultiblockLayout.Cell cell : InfuserMultiblockLayout.CELLS) {
            if (cell.kind() != InfuserMultiblockLayout.Kind.CASING &&
                    cell.kind() != InfuserMultiblockLayout.Kind.COIL) continue;
            InfusionPartBlockEntity part = (InfusionPartBlockEntity) level.getBlockEntity(
                    position(root.getBlockPos(), facing, cell));
            part.bind(root.getBlockPos(), cell.role(), facing);
        }
    }

    /**
     * Skips unloaded positions and non-part blocks, passing the root position so the part can
     * compare it with its owner.
     */
    public static void unbind(QuantumInfuserBlockEntity root) {
        Level level = root.getLevel();
        for (InfuserMultiblockLayout.Cell cell : InfuserMultiblockLayout.CELLS) {
            BlockPos pos = position(root.getBlockPos(),
                    root.getBlockState().getValue(QuantumInfuserBlock.FACING), cell);
            if (level.hasChunkAt(pos) &&
                    level.getBlockEntity(pos) instanceof InfusionPartBlockEntity part)
                part.unbind(root.getBlockPos());
        }
    }

    /**
     * True only for a full Level with the root loaded and an infuser that reports its structure
     * formed.
     */
    public static boolean complete(LevelReader level, BlockPos root) {
        return level instanceof Level world && world.hasChunkAt(root) &&
                world.getBlockEntity(root) instanceof QuantumInfuserBlockEntity infuser &&
                infuser.isStructureFormed();
    }

    /**
     * Maps a part position to its controller position when the part resolves a controller; any
     * other position, including the controller's own, comes back unchanged.
     */
    public static BlockPos canonical(LevelReader level, BlockPos part) {
        if (level instanceof Level world && world.hasChunkAt(part) &&
                world.getBlockEntity(part) instanceof InfusionPartBlockEntity proxy) {
            QuantumInfuserBlockEntity root = proxy.base();
            if (root != null) return root.getBlockPos();
        }
        return part;
    }

    /** Resolve a parte para o controlador ativo; cada parte e apenas proxy. */
    public static QuantumInfuserBlockEntity base(Level level, BlockPos part) {
        // After canonical, removed or dismantling controllers resolve to null.
        part = canonical(level, part);
        return level.hasChunkAt(part) &&
                level.getBlockEntity(part) instanceof QuantumInfuserBlockEntity infuser &&
                !infuser.isRemoved() && !infuser.isDismantling() ? infuser : null;
    }

    /** Vizinhos externos das partes nao-ar, em ordem estavel, fora das posicoes do molde. */
    public static List<BlockPos> ports(LevelReader level, BlockPos root) {
        // An unformed structure has no ports.
        if (!complete(level, root)) return List.of();
        Direction facing = level.getBlockState(root).getValue(QuantumInfuserBlock.FACING);
        // Includes air cells, so neighbours lying in the mold's required empty space are never
        // ports.
        HashSet<BlockPos> inside = new HashSet<>();
        // Deduplicates positions next to several parts while keeping first-seen order (cell order,
        // then Direction.values order).
        LinkedHashSet<BlockPos> exterior = new LinkedHashSet<>();
        for (InfuserMultiblockLayout.Cell cell : InfuserMultiblockLayout.CELLS)
            inside.add(position(root, facing, cell));
        for (InfuserMultiblockLayout.Cell cell : InfuserMultiblockLayout.CELLS) {
            if (cell.kind() == InfuserMultiblockLayout.Kind.AIR) continue;
            BlockPos pos = position(root, facing, cell);
            for (Direction side : Direction.values()) {
                if (!inside.contains(pos.relative(side))) exterior.add(pos.relative(side));
            }
        }
        return List.copyOf(exterior);
    }
}
