/*
 * Lets network searches treat a formed Nexus and its ports as one node: a port of a valid
 * structure is reported as its controller's position. A valid controller also gains the six
 * neighbours of each port, and results keep first-seen order without duplicates.
 */
package pt.renrovel.nexus;

import java.util.LinkedHashSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;

public final class NexusPorts {
    public static boolean isPort(BlockState state) {
        return state.getBlock() instanceof NexusPartBlock block
                && block.kind == NexusLayout.Kind.PORT;
    }

    /**
     * A Port of a valid structure resolves to the position of its owning Nexus;
     * any other position is returned unchanged.
     */
    public static BlockPos canonical(LevelReader level, BlockPos pos) {
        if (level.hasChunkAt(pos) && isPort(level.getBlockState(pos))
                && level.getBlockEntity(pos) instanceof NexusPartBlockEntity part) {
            var root = part.root();
            if (root != null && root.validStructure())
                return root.getBlockPos();
        }
        return pos;
    }

    public static Iterable<BlockPos> neighbours(LevelReader level, BlockPos pos, Iterable<BlockPos> ordinary) {
        var out = new LinkedHashSet<BlockPos>();
        for (var at : ordinary)
            out.add(canonical(level, at));
        if (level.hasChunkAt(pos) && level.getBlockEntity(pos) instanceof NexusBlockEntity root
                && root.validStructure()) {
            // With two ports this adds up to twelve positions, and any of them that is a port of a
            // valid structure collapses back to its controller position.
            for (var cell : NexusLayout.ports())
                for (var direction : Direction.values())
                    out.add(canonical(level, NexusLayout.position(pos, root.facing(), cell).relative(direction)));
        }
        return out;
    }

    private NexusPorts() {
    }
}
