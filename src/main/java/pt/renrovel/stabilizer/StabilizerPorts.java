package pt.renrovel.stabilizer;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The stateful part blocks supply only visual/collision identity; the role assigned by
 * {@link StabilizerLayout} is the authoritative interpretation of each port module.
 */
public final class StabilizerPorts {
    /** String values are part of the blockstate definitions. */
    public enum Kind implements StringRepresentable {
        /**
         * Renaming a constant changes its serialized name and breaks existing blockstate files.
         */
        NONE, POWER, COLD, HOT;
        @Override public String getSerializedName() { return name().toLowerCase(Locale.ROOT); }
    }

    private StabilizerPorts() {}

    public static Kind kind(StabilizerLayout.Cell cell) {
        if (cell.kind() != StabilizerLayout.Kind.PORT) return Kind.NONE;
        // Ports on the back row carry coolant (cold on the left, hot on the right); all others carry energy.
        return cell.z() != 6 ? Kind.POWER : cell.x() < 0 ? Kind.COLD : Kind.HOT;
    }

    /** The exact side of a port cell that owns its functional module. */
    public static Direction outside(Direction facing, StabilizerLayout.Cell cell) {
        // Back-row ports open away from the controller's front. Side ports open to the left (x <
        // 0) or right of the facing.
        return cell.z() == 6 ? facing.getOpposite() :
                cell.x() < 0 ? facing.getCounterClockWise() : facing.getClockWise();
    }

    /** Only bound energy modules count as power blocks. */
    public static boolean powerBlock(BlockState state) {
        // The property check comes first, because getValue throws on blocks that lack PORT_KIND.
        return state.hasProperty(StabilizerPartBlock.PORT_KIND) && state.getValue(StabilizerPartBlock.BOUND) &&
                state.getValue(StabilizerPartBlock.PORT_KIND) == Kind.POWER;
    }

    /** Energy neighbours: a controller reaches out through its power ports; other blocks keep their ordinary candidates. */
    public static Iterable<BlockPos> energyNeighbours(LevelReader level, BlockPos pos, Iterable<BlockPos> fallback) {
        // For a controller, the fallback is never used, so an empty list is passed.
        return level.hasChunkAt(pos) && level.getBlockEntity(pos) instanceof StabilizerControllerBlockEntity
                ? itemNeighbours(level, pos, List.of()) : fallback;
    }

    /** Maps a bound power port to its controller's position; any other position is returned unchanged. */
    public static BlockPos canonical(LevelReader level, BlockPos pos) {
        // Unbound power ports and ports whose binding fails revalidation stay as their own
        // position.
        if (level.hasChunkAt(pos) && level.getBlockEntity(pos) instanceof StabilizerPartBlockEntity part &&
                part.portKind() == Kind.POWER) {
            StabilizerControllerBlockEntity root = part.controller();
            if (root != null) return root.getBlockPos();
        }
        return pos;
    }

    /** Candidate neighbour positions; an unformed controller has none. */
    public static Iterable<BlockPos> itemNeighbours(LevelReader level, BlockPos pos, Iterable<BlockPos> fallback) {
        // The set removes duplicates, since adjacent power ports share neighbours and many resolve
        // to the same controller. It also keeps a stable iteration order.
        LinkedHashSet<BlockPos> result = new LinkedHashSet<>();
        if (level.hasChunkAt(pos) && level.getBlockEntity(pos) instanceof StabilizerControllerBlockEntity controller) {
            if (!controller.formed()) return result;
            for (StabilizerLayout.Cell cell : StabilizerLayout.CELLS) {
                if (kind(cell) != Kind.POWER) continue;
                BlockPos part = StabilizerStructure.position(pos, controller.facing(), cell);
                for (Direction side : Direction.values()) result.add(canonical(level, part.relative(side)));
            }
        } else {
            // Ordinary candidates skip controller blocks but still resolve power ports to their controller.
            for (BlockPos neighbour : fallback) {
                // Controller blocks are reachable only through their power ports. An unloaded
                // neighbour is still added, unchanged.
                if (!level.hasChunkAt(neighbour) || !level.getBlockState(neighbour).is(StabilizerBlocks.CONTROLLER)) result.add(canonical(level, neighbour));
            }
        }
        return result;
    }
}
