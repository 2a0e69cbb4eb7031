package pt.renrovel.mining;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import pt.renrovel.assembly.StructuralParts;

/**
 * Checks the mining multiblock cell by cell against one controller and
 * binds or releases its parts.
 */
public final class MiningStructure {
    /// The cell holds the right part, but it is not yet bound to this
    /// controller in the expected formed state.
    private static final int NEEDS_BINDING = 5;

    public enum Status {
        COMPLETE,
        /// Air where a structural block is required.
        MISSING,
        /**
         * The wrong block or state in a structural or controller cell.
         */
        WRONG,
        /// A non-air block in a cell that must stay empty.
        OBSTRUCTED,
        /// A part owned by another controller.
        IN_USE,
        /**
         * The level is null or the cell's chunk is not loaded.
         */
        UNLOADED
    }

    /// Result of an inspection. [needsBinding] marks a complete structure
    /// whose parts still have to be bound to the controller.
    public record Inspection(Status status, MiningLayout.Cell cell, int correct, boolean needsBinding) {
        public Inspection(Status status, MiningLayout.Cell cell, int correct) {
            this(status, cell, correct, false);
        }

        public boolean complete() {
            return status == Status.COMPLETE;
        }
    }

    /// Cell code used by the projection: 0 ready, 1 missing, 2 wrong,
    /// 3 in use, 4 unloaded.
    public static int cellStatus(MiningBlockEntity root, MiningLayout.Cell cell) {
        int status = checkCell(root, cell);
        // Cells that only need binding show as ready, since the part itself is correct.
        return status == NEEDS_BINDING ? 0 : status;
    }

    /// 0 ready, 1 empty, 2 wrong, 3 owned by another mining machine,
    /// 4 unloaded, 5 ready but needs this controller's binding.
    private static int checkCell(MiningBlockEntity root, MiningLayout.Cell cell) {
        Level level = root.getLevel();
        BlockPos pos = MiningLayout.position(root.getBlockPos(), root.facing(), cell);
        if (level == null || !level.hasChunkAt(pos)) {
            return 4;
        }
        // This is read for every cell kind, air and controller included, before the kind checks
        // below.
        BlockState here = StructuralParts.conform(level, pos, MiningBlocks.block(cell.kind()), root.getBlockPos());
        // Air cells must be empty; anything in them is a wrong block.
        if (cell.kind() == MiningLayout.Kind.AIR) {
            return here.isAir() ? 0 : 2;
        }
        if (cell.kind() == MiningLayout.Kind.CONTROLLER) {
            // Only this exact block entity passes; another controller in this cell counts as
            // wrong.
            return level.getBlockEntity(pos) == root ? 0 : 2;
        }
        /// Not the required part: an empty cell is missing, any other
        /// block is wrong.
        if (!here.is(MiningBlocks.block(cell.kind()))) {
            return here.isAir() ? 1 : 2;
        }
        // The right block without a part block entity counts as wrong.
        if (!(level.getBlockEntity(pos) instanceof MiningPartBlockEntity part)) {
            return 2;
        }
        BlockPos owner = part.owner();
        if (owner != null && !owner.equals(root.getBlockPos())) {
            /// A claim pointing at a loaded position without a mining
            /// controller is released; any other foreign claim keeps the
            /// part in use.
            if (level.hasChunkAt(owner) && !(level.getBlockEntity(owner) instanceof MiningBlockEntity)) {
                // This clears the stale claim while checking, so even cellStatus changes part
                // state here.
                part.claim(null, false);
                return NEEDS_BINDING;
            }
            return 3;
        }
        if (owner == null) {
            return NEEDS_BINDING;
        }

        boolean formed = here.getValue(MiningPartBlock.FORMED);
        // The part's FORMED flag must match whether the controller is assembled (assembly() > 0).
        // For example, FORMED true with assembly 0 needs a rebind.
        return formed == root.assembly() > 0 ? 0 : NEEDS_BINDING;
    }

    /// Returns the first failing cell, or a complete result telling whether
    /// any part still needs binding.
    public static Inspection inspect(MiningBlockEntity root) {
        int correct = 0, binding = 0;
        for (MiningLayout.Cell cell : MiningLayout.CELLS) {
            int status = checkCell(root, cell);
            // Cells that need binding do not stop the scan and are not counted in correct.
            if (status == NEEDS_BINDING) {
                binding++;
                continue;
            }
            if (status != 0) {
                Status value = switch (status) {
                    case 1 -> Status.MISSING;
                    case 3 -> Status.IN_USE;
                    case 4 -> Status.UNLOADED;
                    // Code 2, and any unexpected code, becomes OBSTRUCTED for air cells and WRONG
                    // for all others.
                    default -> cell.kind() == MiningLayout.Kind.AIR ? Status.OBSTRUCTED : Status.WRONG;
                };
                return new Inspection(value, cell, correct);
            }
            correct++;
        }
        // A complete result has no cell. correct counts only cells that need no binding.
        return new Inspection(Status.COMPLETE, null, correct, binding > 0);
    }

    /**
     * Claims every loaded part cell whatever its current owner. Air and controller cells and
     * unloaded chunks are skipped.
     */
    public static void bind(MiningBlockEntity root, boolean formed) {
        Level level = root.getLevel();
        for (MiningLayout.Cell cell : MiningLayout.CELLS) {
            if (cell.kind() == MiningLayout.Kind.AIR || cell.kind() == MiningLayout.Kind.CONTROLLER) {
                continue;
            }
            BlockPos pos = MiningLayout.position(root.getBlockPos(), root.facing(), cell);
            if (level.hasChunkAt(pos) && level.getBlockEntity(pos) instanceof MiningPartBlockEntity part) {
                part.claim(root.getBlockPos(), formed);
            }
        }
    }

    /// Releases the loaded parts owned by [root]; parts of other
    /// controllers are left untouched.
    public static void unbind(MiningBlockEntity root) {
        Level level = root.getLevel();
        if (level == null) {
            return;
        }
        for (MiningLayout.Cell cell : MiningLayout.CELLS) {
            BlockPos pos = MiningLayout.position(root.getBlockPos(), root.facing(), cell);
            if (level.hasChunkAt(pos) && level.getBlockEntity(pos) instanceof MiningPartBlockEntity part
                    && root.getBlockPos().equals(part.owner())) {
                part.claim(null, false);
            }
        }
    }

    private MiningStructure() {
    }
}
