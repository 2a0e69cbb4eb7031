/*
 * Validates a forestry multiblock around its controller and tracks which part blocks belong to
 * that controller. Each layout cell gets a private status code from checkCell. inspect walks every
 * cell in layout order and turns the first failing code into a Status. cellStatus returns one
 * cell's code, counting a cell that only needs binding as correct. bind claims part block entities
 * for the controller, and unbind releases the ones it owns. Checking can itself drop a stale
 * claim, so inspect and cellStatus may change part state.
 */
package pt.renrovel.forestry;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import pt.renrovel.assembly.StructuralParts;

public final class ForestryStructure {
    /**
     * Internal code for a block that is right but whose owner or FORMED state must be refreshed by
     * bind; callers only see it as 0 or through the needsBinding flag.
     */
    private static final int NEEDS_BINDING = 5;
    public enum Status { COMPLETE, MISSING, WRONG, OBSTRUCTED, IN_USE, UNLOADED }
    /**
     * correct counts the cells that passed before the first failure, or all cells when complete;
     * cell is null only for a complete result.
     */
    public record Inspection(Status status, ForestryLayout.Cell cell, int correct, boolean needsBinding) {
        public Inspection(Status status, ForestryLayout.Cell cell, int correct) { this(status, cell, correct, false); }
        public boolean complete() { return status == Status.COMPLETE; }
    }

    /** Status of one cell, treating a cell that only needs binding as correct. */
    public static int cellStatus(ForestryBlockEntity root, ForestryLayout.Cell cell) {
        int status = checkCell(root, cell);
        return status == NEEDS_BINDING ? 0 : status;
    }

    /** 0 correct, 1 missing, 2 wrong, 3 owned by another controller, 4 unloaded, 5 needs binding. */
    private static int checkCell(ForestryBlockEntity root, ForestryLayout.Cell cell) {
        Level level = root.getLevel();
        BlockPos at = ForestryLayout.position(root.getBlockPos(), root.facing(), cell);
        // A missing level or unloaded chunk gives 4 before any block is read, so nothing is judged
        // from absent data.
        if (level == null || !level.hasChunkAt(at)) return 4;
        BlockState current = StructuralParts.conform(level, at, ForestryBlocks.block(cell.kind()), root.getBlockPos());
        // Work cells only need to be clear for the tree: air, or any species' sapling, log or
        // natural leaves.
        if (cell.kind() == ForestryLayout.Kind.WORK) return TreeSpecies.workspace(current) ? 0 : 2;
        if (cell.kind() == ForestryLayout.Kind.SOIL) return current.is(BlockTags.DIRT) ? 0 : current.isAir() ? 1 : 2;
        // The controller cell counts only if its block entity is this very root object.
        if (cell.kind() == ForestryLayout.Kind.CONTROLLER) return level.getBlockEntity(at) == root ? 0 : 2;
        if (!current.is(ForestryBlocks.block(cell.kind()))) return current.isAir() ? 1 : 2;
        if (!(level.getBlockEntity(at) instanceof ForestryPartBlockEntity part)) return 2;
        BlockPos owner = part.owner();
        // For a part owned elsewhere, if the owner's chunk is loaded and no controller remains
        // there, the stale claim is dropped and the part reports needs binding. Otherwise,
        // including when the owner's chunk is unloaded, it is in use by another controller.
        if (owner != null && !owner.equals(root.getBlockPos())) {
            if (level.hasChunkAt(owner) && !(level.getBlockEntity(owner) instanceof ForestryBlockEntity)) {
                part.claim(null, false);
                return NEEDS_BINDING;
            }
            return 3;
        }
        // An unowned part of the right block is correct but still has to be claimed.
        if (owner == null) return NEEDS_BINDING;
        boolean hidden = current.getValue(ForestryPartBlock.FORMED);
        // The part's FORMED flag must match whether the root is assembled (assembly above 0); for
        // example, an assembled root with an unformed part yields needs binding.
        return hidden == (root.assembly() > 0) ? 0 : NEEDS_BINDING;
    }

    public static Inspection inspect(ForestryBlockEntity root) {
        int correct = 0;
        boolean needsBinding = false;
        // Stops at the first failing cell in CELLS order, and needs-binding cells still count as
        // correct. Example: if two cells pass and the third is missing, the result is MISSING at
        // that cell with correct 2.
        for (ForestryLayout.Cell cell : ForestryLayout.CELLS) {
            int status = checkCell(root, cell);
            if (status == NEEDS_BINDING) {
                needsBinding = true;
            } else if (status != 0) {
                Status problem = switch (status) {
                    case 1 -> Status.MISSING;
                    case 3 -> Status.IN_USE;
                    case 4 -> Status.UNLOADED;
                    // Code 2 on a work cell means something blocks the tree space, so it becomes
                    // OBSTRUCTED rather than WRONG.
                    default -> cell.kind() == ForestryLayout.Kind.WORK ? Status.OBSTRUCTED : Status.WRONG;
                };
                return new Inspection(problem, cell, correct);
            }
            correct++;
        }
        return new Inspection(Status.COMPLETE, null, correct, needsBinding);
    }

    public static void bind(ForestryBlockEntity root, boolean hidden) {
        Level level = root.getLevel();
        for (ForestryLayout.Cell cell : ForestryLayout.CELLS) {
            // Work, soil and controller cells have no part block entity to claim.
            if (cell.kind() == ForestryLayout.Kind.WORK || cell.kind() == ForestryLayout.Kind.SOIL
                    || cell.kind() == ForestryLayout.Kind.CONTROLLER) continue;
            BlockPos at = ForestryLayout.position(root.getBlockPos(), root.facing(), cell);
            if (level.hasChunkAt(at) && level.getBlockEntity(at) instanceof ForestryPartBlockEntity part)
                part.claim(root.getBlockPos(), hidden);
        }
    }

    public static void unbind(ForestryBlockEntity root) {
        Level level = root.getLevel();
        if (level == null) return;
        for (ForestryLayout.Cell cell : ForestryLayout.CELLS) {
            BlockPos at = ForestryLayout.position(root.getBlockPos(), root.facing(), cell);
            // Only parts whose owner is this root are released, so parts held by another
            // controller keep their claim.
            if (level.hasChunkAt(at) && level.getBlockEntity(at) instanceof ForestryPartBlockEntity part
                    && root.getBlockPos().equals(part.owner())) part.claim(null, false);
        }
    }

    private ForestryStructure() {}
}
