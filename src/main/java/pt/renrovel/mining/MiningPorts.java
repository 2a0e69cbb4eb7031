/*
 * Redirects neighbour lookups so a port of a formed structure counts as its controller, and a
 * formed controller counts as next to everything around its ports. canonical swaps a port's
 * position for its controller's position when that controller resolves and reports a valid
 * structure. neighbours applies canonical to the caller's positions, drops duplicates in
 * first-seen order, and for a formed controller adds the six neighbours of each port cell.
 */
package pt.renrovel.mining;

import java.util.LinkedHashSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;

/** Lets the port blocks of a formed structure stand in for its controller in neighbour lookups. */
public final class MiningPorts {
    private MiningPorts() {}

    public static boolean isPort(BlockState state) {
        return state.getBlock() instanceof MiningPartBlock part && part.kind == MiningLayout.Kind.PORT;
    }

    public static BlockPos canonical(LevelReader level, BlockPos pos) {
        if (level.hasChunkAt(pos) && isPort(level.getBlockState(pos))
                && level.getBlockEntity(pos) instanceof MiningPartBlockEntity part) {
            var root = part.root();
            // In every other case the position is returned unchanged.
            if (root != null && root.validStructure()) return root.getBlockPos();
        }
        return pos;
    }

    public static Iterable<BlockPos> neighbours(LevelReader level, BlockPos pos,
                                                Iterable<BlockPos> ordinary) {
        // The set merges duplicates; for example, both ports of one structure collapse to the
        // single controller position.
        LinkedHashSet<BlockPos> out = new LinkedHashSet<>();
        for (BlockPos at : ordinary) out.add(canonical(level, at));
        if (level.hasChunkAt(pos) && level.getBlockEntity(pos) instanceof MiningBlockEntity root
                && root.validStructure()) {
            for (var cell : MiningLayout.ports()) {
                // Neighbour positions are passed through canonical too, so a port found next to a
                // port still maps to its controller.
                for (Direction d : Direction.values())
                    out.add(canonical(level, MiningLayout.position(pos, root.facing(), cell).relative(d)));
            }
        }
        return out;
    }
}
