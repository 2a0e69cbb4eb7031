package pt.renrovel.library;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * Fixed 5x5x5 geometry of the Library shell. Each cell's kind is computed from its coordinates,
 * so no per-block layout data has to be stored.
 */
public final class LibraryLayout {
    public static final int SIZE = 5;
    /**
     * A full assembly costs 240 x 256 = 61,440 energy.
     */
    public static final int ASSEMBLY_TICKS = 240;
    public static final int ASSEMBLY_COST = 256;

    public enum Kind { AIR, CONTROLLER, CASING, FRAME, GLASS, BANK, PORT }

    public record Cell(int x, int y, int z, Kind kind) {}

    public static final List<Cell> CELLS;

    static {
        // y: down/up, x: left/right, z: front(0) to back(4); controller sits at bottom middle front.
        List<Cell> all = new ArrayList<>(SIZE * SIZE * SIZE);
        for (int y = 0; y < SIZE; y++) {
            for (int z = 0; z < SIZE; z++) {
                for (int x = 0; x < SIZE; x++) all.add(new Cell(x, y, z, kind(x, y, z)));
            }
        }
        // The list is immutable and ordered by y, then z, then x.
        CELLS = List.copyOf(all);
    }

    /**
     * Rule order matters. The controller cell overrides casing. Two or more boundary coordinates
     * mean a cube edge or corner, so (4,0,0) is a frame. (0,1,2) is a port, the top and bottom
     * faces are casing, the back wall is bank, the other walls are glass and the interior is air.
     */
    public static Kind kind(int x, int y, int z) {
        if (x == 2 && y == 0 && z == 0) return Kind.CONTROLLER;

        int edges = (x == 0 || x == SIZE - 1 ? 1 : 0) + (y == 0 || y == SIZE - 1 ? 1 : 0)
                + (z == 0 || z == SIZE - 1 ? 1 : 0);
        if (edges >= 2) return Kind.FRAME;
        if ((x == 0 || x == SIZE - 1) && y == 1 && z == 2) return Kind.PORT;
        if (y == 0 || y == SIZE - 1) return Kind.CASING;
        if (z == SIZE - 1) return Kind.BANK;
        return (x == 0 || x == SIZE - 1 || z == 0) ? Kind.GLASS : Kind.AIR;
    }

    public static BlockPos position(BlockPos controller, Direction facing, Cell cell) {
        // Centers x on the controller; z runs away from the facing direction.
        return controller.relative(facing.getClockWise(), cell.x - 2).above(cell.y)
                .relative(facing.getOpposite(), cell.z);
    }

    public static List<Cell> ports() {
        return CELLS.stream().filter(cell -> cell.kind == Kind.PORT).toList();
    }

    private LibraryLayout() {}
}
