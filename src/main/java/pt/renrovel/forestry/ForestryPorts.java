/*
 * Lets neighbour searches treat the port blocks of a valid forestry structure as the controller
 * itself, and gives the controller the positions around its ports as extra neighbours. This lets
 * blocks next to a port connect to the controller.
 */
package pt.renrovel.forestry;

import java.util.LinkedHashSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;

/** Resolves intact-shell port taps to the owning controller. */
public final class ForestryPorts {
    public static boolean isPort(BlockState state) {
        return state.getBlock() instanceof ForestryPartBlock part && part.kind == ForestryLayout.Kind.PORT;
    }

    /**
     * The controller's position replaces the given one only when that position is loaded, holds a
     * PORT part, resolves to a controller and that controller reports a valid structure. In every
     * other case the input comes back unchanged.
     */
    public static BlockPos canonical(LevelReader level, BlockPos position) {
        if (!level.hasChunkAt(position) || !isPort(level.getBlockState(position))
                || !(level.getBlockEntity(position) instanceof ForestryPartBlockEntity part)) return position;
        ForestryBlockEntity root = part.root();
        return root != null && root.validStructure() ? root.getBlockPos() : position;
    }

    public static Iterable<BlockPos> neighbours(LevelReader level, BlockPos machine, Iterable<BlockPos> ordinary) {
        // The set drops duplicates, such as ports resolving to the same controller, and keeps
        // insertion order, so ordinary neighbours come first.
        LinkedHashSet<BlockPos> out = new LinkedHashSet<>();
        for (BlockPos position : ordinary) out.add(canonical(level, position));
        if (!level.hasChunkAt(machine)
                || !(level.getBlockEntity(machine) instanceof ForestryBlockEntity root)
                || !root.validStructure()) return out;
        // For a valid structure, all six neighbours of both port cells are added, each
        // canonicalized.
        for (ForestryLayout.Cell cell : ForestryLayout.ports()) {
            BlockPos shell = ForestryLayout.position(machine, root.facing(), cell);
            for (Direction direction : Direction.values()) {
                out.add(canonical(level, shell.relative(direction)));
            }
        }
        return out;
    }

    private ForestryPorts() {}
}
