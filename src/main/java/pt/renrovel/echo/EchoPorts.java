package pt.renrovel.echo;

import java.util.LinkedHashSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;

/** Port cells of an assembled structure are presented to the transfer network as the controller's
 * position. */
public final class EchoPorts {
    private EchoPorts() {}

    public static boolean isPort(BlockState state) {
        return state.getBlock() instanceof EchoPartBlock part && part.kind == EchoLayout.Kind.PORT;
    }

    public static BlockPos canonical(LevelReader level, BlockPos pos) {
        // Unloaded positions and non-port blocks pass through unchanged.
        if (!level.hasChunkAt(pos) || !isPort(level.getBlockState(pos))) return pos;
        if (!(level.getBlockEntity(pos) instanceof EchoPartBlockEntity part)) return pos;
        EchoBlockEntity root = part.root();
        // Without a valid structure a port stays at its own position and behaves like an ordinary
        // block.
        return root != null && root.validStructure() ? root.getBlockPos() : pos;
    }

    /** Maps each ordinary neighbour through {@link #canonical}; for an assembled controller the
     * blocks around each of its ports are added as well. */
    public static Iterable<BlockPos> neighbours(LevelReader level, BlockPos pos, Iterable<BlockPos> ordinary) {
        // Several ports map to one controller; the set keeps one entry each, in first-seen order.
        LinkedHashSet<BlockPos> out = new LinkedHashSet<>();
        for (BlockPos at : ordinary) out.add(canonical(level, at));
        if (!level.hasChunkAt(pos) || !(level.getBlockEntity(pos) instanceof EchoBlockEntity root) || !root.validStructure()) return out;
        for (EchoLayout.Cell c : EchoLayout.ports())
            for (Direction d : Direction.values())
                out.add(canonical(level, EchoLayout.position(pos, root.facing(), c).relative(d)));
        return out;
    }
}
