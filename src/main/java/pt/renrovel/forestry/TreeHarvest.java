/*
 * Plans the harvest of one grown tree in a forestry structure. It finds the tree root from the
 * controller and facing, floods through connected logs and collects natural leaves in the work
 * cells. The result is an ordered list of blocks to remove. Whenever anything is in doubt it
 * returns an empty plan instead: unloaded chunks give UNLOADED and a sapling at the root gives
 * GROWING. Logs outside the workspace, too many or too few logs, or no leaves give UNSAFE.
 */
package pt.renrovel.forestry;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;

public final class TreeHarvest {
    public enum Status { READY, GROWING, UNLOADED, UNSAFE }
    public record Piece(BlockPos pos, BlockState state) {
        /**
         * Stores an immutable copy of the position, so a mutable BlockPos passed in cannot change
         * the piece later.
         */
        public Piece { pos = pos.immutable(); }
    }
    public record Plan(Status status, List<Piece> pieces) { public Plan { pieces = List.copyOf(pieces); } }

    public static Plan scan(LevelReader level, BlockPos controller, Direction face, TreeSpecies tree) {
        BlockPos root = ForestryLayout.tree(controller, face);
        if (!level.hasChunkAt(root)) return new Plan(Status.UNLOADED, List.of());
        if (level.getBlockState(root).is(tree.sapling)) return new Plan(Status.GROWING, List.of());
        if (!level.getBlockState(root).is(tree.log)) return new Plan(Status.UNSAFE, List.of());
        LinkedHashSet<BlockPos> logs = new LinkedHashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>(); queue.add(root);
        // Breadth-first flood over all 26 surrounding blocks; a position can be queued more than
        // once, and the contains check skips repeats.
        while (!queue.isEmpty()) {
            BlockPos at = queue.removeFirst();
            if (logs.contains(at)) continue;
            // Every reached log must lie inside the workspace, so a tree joined to logs outside it
            // is never cut.
            if (!ForestryLayout.workspace(controller, face, at)) return new Plan(Status.UNSAFE, List.of());
            if (!level.hasChunkAt(at)) return new Plan(Status.UNLOADED, List.of());
            if (!level.getBlockState(at).is(tree.log)) continue;
            // Caps the tree at 64 logs: finding a 65th makes the whole plan unsafe rather than
            // partial.
            if (logs.size() == 64) return new Plan(Status.UNSAFE, List.of());
            logs.add(at);
            for (int dx = -1; dx <= 1; dx++)
                for (int dy = -1; dy <= 1; dy++)
                    for (int dz = -1; dz <= 1; dz++) {
                        if (dx == 0 && dy == 0 && dz == 0) continue;
                        BlockPos next = at.offset(dx, dy, dz);
                        // Each neighbour's chunk must be loaded, so a tree at a chunk edge waits
                        // as UNLOADED.
                        if (!level.hasChunkAt(next)) return new Plan(Status.UNLOADED, List.of());
                        if (level.getBlockState(next).is(tree.log)) queue.add(next);
                    }
        }
        // One or two logs do not count as a grown tree.
        if (logs.size() < 3) return new Plan(Status.UNSAFE, List.of());
        ArrayList<Piece> leaves = new ArrayList<>();
        for (ForestryLayout.Cell cell : ForestryLayout.CELLS)
            if (cell.kind() == ForestryLayout.Kind.WORK) {
                BlockPos at = ForestryLayout.position(controller, face, cell);
                if (!level.hasChunkAt(at)) return new Plan(Status.UNLOADED, List.of());
                BlockState state = level.getBlockState(at);
                if (tree.leaf(state)) leaves.add(new Piece(at, state));
            }
        if (leaves.isEmpty()) return new Plan(Status.UNSAFE, List.of());
        // Leaves come first, highest Y first with ties broken by packed position so the order is
        // stable; logs follow, also top down.
        leaves.sort(Comparator.comparingInt((Piece p) -> p.pos.getY()).reversed()
                .thenComparingLong(p -> p.pos.asLong()));
        ArrayList<Piece> out = new ArrayList<>(leaves);
        logs.stream().sorted(Comparator.comparingInt(BlockPos::getY).reversed()
                        .thenComparingLong(BlockPos::asLong))
                .forEach(p -> out.add(new Piece(p, level.getBlockState(p))));
        return new Plan(Status.READY, out);
    }

    private TreeHarvest() {}
}
