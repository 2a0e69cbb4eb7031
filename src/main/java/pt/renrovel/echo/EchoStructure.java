package pt.renrovel.echo;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import pt.renrovel.assembly.StructuralParts;

/** Checks and binds the cells of an echo structure.  Ownership keeps two controllers from treating
 * the same shell as theirs. */
public final class EchoStructure {
    public enum Status { COMPLETE, MISSING, WRONG, OBSTRUCTED, IN_USE, UNLOADED }

    public record Inspection(Status status, EchoLayout.Cell cell, int correct, boolean needsBinding) {
        public Inspection(Status status, EchoLayout.Cell cell, int correct) {
            this(status, cell, correct, false);
        }
        public boolean complete() { return status == Status.COMPLETE; }
    }

    /**
     * Internal code only; cellStatus turns it into 0 before it leaves this class.
     */
    private static final int NEEDS_BINDING = 5;

    /** Single-cell status; a cell that only needs binding is reported as valid. */
    public static int cellStatus(EchoBlockEntity root, EchoLayout.Cell cell) {
        int status = checkCell(root, cell);
        return status == NEEDS_BINDING ? 0 : status;
    }

    /** @return 0 valid, 1 missing, 2 wrong block, 3 owned elsewhere, 4 unloaded,
     * {@link #NEEDS_BINDING} compatible but not yet adopted by this controller. */
    private static int checkCell(EchoBlockEntity root, EchoLayout.Cell c) {
        Level level = root.getLevel();
        BlockPos at = EchoLayout.position(root.getBlockPos(), root.facing(), c);
        // Unloaded is reported before any block is read, so no chunk is loaded here.
        if (level == null || !level.hasChunkAt(at)) return 4;
        BlockState state = StructuralParts.conform(level, at, EchoBlocks.block(c.kind()), root.getBlockPos());
        if (c.kind() == EchoLayout.Kind.AIR) return state.isAir() ? 0 : 2;
        // The controller cell must hold this very block entity, not just any controller.
        if (c.kind() == EchoLayout.Kind.CONTROLLER) return level.getBlockEntity(at) == root ? 0 : 2;
        // Air counts as missing; any other block is wrong.
        if (!state.is(EchoBlocks.block(c.kind()))) return state.isAir() ? 1 : 2;
        if (!(level.getBlockEntity(at) instanceof EchoPartBlockEntity part)) return 2;
        BlockPos owner = part.owner();
        if (owner != null && !owner.equals(root.getBlockPos())) {
            // A claim from a controller that is provably gone is released; a claim from an
            // unloaded or still present controller keeps the cell in use.
            if (level.hasChunkAt(owner) && !(level.getBlockEntity(owner) instanceof EchoBlockEntity)) {
                // Also clears FORMED on the server before this controller may adopt the cell.
                part.claim(null, false);
                return NEEDS_BINDING;
            }
            else return 3;
        }
        if (owner == null) return NEEDS_BINDING;
        boolean formed = state.getValue(EchoPartBlock.FORMED);
        // Rebinding is needed when the formed flag disagrees with assembly() > 0, e.g. a formed
        // cell while assembly() is 0.
        return formed == (root.assembly() > 0) ? 0 : NEEDS_BINDING;
    }

    public static Inspection inspect(EchoBlockEntity root) {
        int correct = 0;
        boolean needsBinding = false;
        for (EchoLayout.Cell c : EchoLayout.CELLS) {
            // Cells needing binding do not stop the scan; the first hard failure returns with
            // correct counting the cells before it.
            int status = checkCell(root, c);
            if (status == NEEDS_BINDING) needsBinding = true;
            else if (status != 0) return new Inspection(status == 1 ? Status.MISSING
                            : status == 3 ? Status.IN_USE : status == 4 ? Status.UNLOADED
                            : c.kind() == EchoLayout.Kind.AIR ? Status.OBSTRUCTED : Status.WRONG, c, correct);
            correct++;
        }
        return new Inspection(Status.COMPLETE, null, correct, needsBinding);
    }

    /** Claims every loaded shell cell for this controller with the given formed flag. */
    public static void bind(EchoBlockEntity root, boolean assembled) {
        Level level = root.getLevel();
        for (EchoLayout.Cell c : EchoLayout.CELLS) {
            // Air and controller cells carry no claim.
            if (c.kind() == EchoLayout.Kind.AIR || c.kind() == EchoLayout.Kind.CONTROLLER) continue;
            BlockPos at = EchoLayout.position(root.getBlockPos(), root.facing(), c);
            // Any existing claim is overwritten here; only inspect refuses cells owned elsewhere.
            if (level.hasChunkAt(at) && level.getBlockEntity(at) instanceof EchoPartBlockEntity part)
                part.claim(root.getBlockPos(), assembled);
        }
    }

    /** Release only cells that still carry this controller's exact claim. */
    public static void unbind(EchoBlockEntity root) {
        Level level = root.getLevel();
        if (level == null) return;
        for (EchoLayout.Cell c : EchoLayout.CELLS) {
            BlockPos at = EchoLayout.position(root.getBlockPos(), root.facing(), c);
            // Cells now owned by another controller keep that claim.
            if (level.hasChunkAt(at) && level.getBlockEntity(at) instanceof EchoPartBlockEntity part
                    && root.getBlockPos().equals(part.owner()))
                part.claim(null, false);
        }
    }

    private EchoStructure() {}
}
