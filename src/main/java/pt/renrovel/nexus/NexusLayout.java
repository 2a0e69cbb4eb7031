/*
 * Describes the fixed 15 by 7 by 4 block pattern of the Nexus structure, gives each grid cell a
 * part kind, and maps cells to world positions around the controller. The cell list is built once
 * at class load in y, then z, then x order, so a cell's index is y*60 + z*15 + x. Structure
 * inspection scans the cells in that order.
 */
package pt.renrovel.nexus;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public final class NexusLayout {
    public static final int WIDTH = 15;
    public static final int HEIGHT = 7;
    public static final int DEPTH = 4;
    public static final int ASSEMBLY_TICKS = 256;
    public static final int ASSEMBLY_COST = 512;
    public static final List<Cell> CELLS;

    public enum Kind {
        AIR,
        CONTROLLER,
        CASING,
        FRAME,
        GLASS,
        ACTUATOR,
        PORT
    }

    public record Cell(int x, int y, int z, Kind kind) {
    }

    static {
        var cells = new ArrayList<Cell>(WIDTH * HEIGHT * DEPTH);
        for (int y = 0; y < HEIGHT; y++) {
            for (int z = 0; z < DEPTH; z++) {
                for (int x = 0; x < WIDTH; x++) {
                    cells.add(new Cell(x, y, z, kind(x, y, z)));
                }
            }
        }
        CELLS = List.copyOf(cells);
    }

    /**
     * Rules are tried top to bottom and the first match wins. The controller sits at (7,0,0) and
     * the bottom layer is casing. Exactly two ports exist, at x 0 and 14 of y 1, z 2. Cells that
     * match no rule are the air inside the shell.
     */
    public static Kind kind(int x, int y, int z) {
        if (x == 7 && y == 0 && z == 0) return Kind.CONTROLLER;
        if (y == 0) return Kind.CASING;
        if (y == 6) return x == 0 || x == 14 || z == 0 || z == 3 ? Kind.FRAME : Kind.CASING;
        if ((x == 0 || x == 14) && y == 1 && z == 2) return Kind.PORT;
        if (y == 5 && (x == 1 || x == 13) && (z == 1 || z == 2)) return Kind.ACTUATOR;
        if (y == 5 && x == 7 && (z == 1 || z == 2)) return Kind.FRAME;
        if (x == 0 || x == 14) return z == 0 || z == 3 || y == 1 || y == 5 ? Kind.FRAME : Kind.GLASS;
        if (z == 0 || z == 3) return y == 1 ? Kind.CASING : x % 5 == 0 ? Kind.FRAME : Kind.GLASS;
        return Kind.AIR;
    }

    /**
     * x is centred on 7 and runs toward the facing's clockwise side, and z runs away from the
     * facing. Facing NORTH, cell (0,0,3) lands 7 blocks west and 3 blocks south of root.
     */
    public static BlockPos position(BlockPos root, Direction facing, Cell cell) {
        return root.relative(facing.getClockWise(), cell.x - 7)
                .above(cell.y)
                .relative(facing.getOpposite(), cell.z);
    }

    public static List<Cell> ports() {
        return CELLS.stream().filter(cell -> cell.kind == Kind.PORT).toList();
    }

    private NexusLayout() {
    }
}
