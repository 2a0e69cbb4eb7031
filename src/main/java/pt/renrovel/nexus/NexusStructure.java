/*
 * Grades, binds and releases the Nexus structure around a controller. cellStatus checks one layout
 * cell, and inspect walks all cells in layout order, stopping at the first bad one. bind and
 * unbind set or clear part ownership. Positions come from the controller's current facing, so
 * unbind reaches the bound blocks only if the facing has not changed since bind.
 */
package pt.renrovel.nexus;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import pt.renrovel.assembly.StructuralParts;

public final class NexusStructure {
    public enum Status {
        COMPLETE,
        MISSING,
        WRONG,
        OBSTRUCTED,
        IN_USE,
        UNLOADED
    }

    public record Inspection(Status status, NexusLayout.Cell cell, int correct) {
        public boolean complete() {
            return status == Status.COMPLETE;
        }
    }

    /** 0 correct, 1 missing, 2 wrong or obstructed, 3 owned by another Nexus, 4 not loaded. */
    public static int cellStatus(NexusBlockEntity root, NexusLayout.Cell cell) {
        Level level = root.getLevel();
        BlockPos at = NexusLayout.position(root.getBlockPos(), root.facing(), cell);
        if (level == null || !level.hasChunkAt(at))
            return 4;
        // The checks below use the state that conform returns, not a separate read of the level.
        BlockState state = StructuralParts.conform(level, at, NexusBlocks.block(cell.kind()), root.getBlockPos());
        if (cell.kind() == NexusLayout.Kind.AIR)
            return state.isAir() ? 0 : 2;
        if (cell.kind() == NexusLayout.Kind.CONTROLLER)
            return level.getBlockEntity(at) == root ? 0 : 2;
        if (!state.is(NexusBlocks.block(cell.kind())))
            return state.isAir() ? 1 : 2;
        if (!(level.getBlockEntity(at) instanceof NexusPartBlockEntity part))
            return 2;
        var owner = part.owner();
        // A part owned by another position counts as in use while that owner is unloaded or still
        // a Nexus. Otherwise the stale owner is cleared and the part is accepted, so grading a
        // cell can change the world.
        if (owner != null && !owner.equals(root.getBlockPos())) {
            if (!level.hasChunkAt(owner) || level.getBlockEntity(owner) instanceof NexusBlockEntity)
                return 3;
            part.claim(null, false);
        }
        return 0;
    }

    /** Reports the first cell, in layout order, that is not correct. */
    public static Inspection inspect(NexusBlockEntity root) {
        var correct = 0;
        for (var cell : NexusLayout.CELLS) {
            var code = cellStatus(root, cell);
            // Code 2 means obstructed for an air cell and wrong for any other kind. correct counts
            // only the cells before the failing one: a missing cell at (3,0,0) reports 3, and a
            // complete structure reports 420.
            if (code != 0)
                return new Inspection(code == 4 ? Status.UNLOADED
                        : code == 3 ? Status.IN_USE : code == 1 ? Status.MISSING
                                : cell.kind() == NexusLayout.Kind.AIR ? Status.OBSTRUCTED
                                        : Status.WRONG,
                        cell, correct);
            correct++;
        }
        return new Inspection(Status.COMPLETE, null, correct);
    }

    public static void bind(NexusBlockEntity root, boolean hidden) {
        var level = root.getLevel();
        for (var cell : NexusLayout.CELLS) {
            // Air and the controller cell have no part entity to claim; any existing owner of the
            // other cells is replaced.
            if (cell.kind() == NexusLayout.Kind.AIR || cell.kind() == NexusLayout.Kind.CONTROLLER)
                continue;
            var at = NexusLayout.position(root.getBlockPos(), root.facing(), cell);
            if (level.hasChunkAt(at) && level.getBlockEntity(at) instanceof NexusPartBlockEntity part)
                part.claim(root.getBlockPos(), hidden);
        }
    }

    public static void unbind(NexusBlockEntity root) {
        var level = root.getLevel();
        if (level == null)
            return;
        for (var cell : NexusLayout.CELLS) {
            var at = NexusLayout.position(root.getBlockPos(), root.facing(), cell);
            // Only parts still owned by this controller are released, so parts claimed by another
            // Nexus are left alone.
            if (level.hasChunkAt(at) && level.getBlockEntity(at) instanceof NexusPartBlockEntity part
                    && root.getBlockPos().equals(part.owner()))
                part.claim(null, false);
        }
    }

    private NexusStructure() {
    }
}
