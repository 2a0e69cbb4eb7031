/*
 * Describes the echo multiblock as a 7 by 7 by 7 grid of cells, each tagged with the block kind it
 * requires. position() converts a cell to a world position from the controller and the direction
 * it faces. CELLS is computed once from kind() and holds all 343 cells, air included.
 */
package pt.renrovel.echo;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public final class EchoLayout {
    public enum Kind {
        AIR,
        CONTROLLER,
        CASING,
        FRAME,
        GLASS,
        COIL,
        PORT,
        EMITTER
    }

    public record Cell(int x, int y, int z, Kind kind) {
    }

    public static final int HEIGHT = 7;
    public static final int ASSEMBLY_TICKS = 240;
    public static final int ASSEMBLY_COST = 256;

    public static final List<Cell> CELLS = List.copyOf(build());

    private static List<Cell> build() {
        ArrayList<Cell> cells = new ArrayList<>();
        // Loops run over y, then z, then x from -3 to 3. This puts x centered on the controller
        // and makes z run away from it.
        for (int y = 0; y < HEIGHT; y++) {
            for (int z = 0; z < 7; z++) {
                for (int x = -3; x <= 3; x++) {
                    cells.add(new Cell(x, y, z, kind(x, y, z)));
                }
            }
        }
        return cells;
    }

    /**
     * Rules are tested in priority order, so controller, emitter, port and coil cells win over
     * frame and shell. Example: (3,0,0) lies on three outer faces and gives FRAME. (1,0,3) lies
     * only on the floor and gives CASING. (3,3,1) touches only a side wall and gives GLASS.
     * (0,3,3) is interior AIR.
     */
    public static Kind kind(int x, int y, int z) {
        if (x == 0 && y == 0 && z == 0) {
            return Kind.CONTROLLER;
        }
        if (x == 0 && y == 0 && z == 3) {
            return Kind.EMITTER;
        }
        if (Math.abs(x) == 3 && y == 1 && z == 3) {
            return Kind.PORT;
        }
        if (y == 3 && (Math.abs(x) == 3 && z == 3 || x == 0 && (z == 0 || z == 6))) {
            return Kind.COIL;
        }
        // Counts how many outer faces of the cube a cell lies on; two or more means an edge or
        // corner.
        int edges = (Math.abs(x) == 3 ? 1 : 0)
                + ((y == 0 || y == 6) ? 1 : 0)
                + ((z == 0 || z == 6) ? 1 : 0);
        if (edges >= 2) {
            return Kind.FRAME;
        }
        if (y == 0 || y == 6) {
            return Kind.CASING;
        }
        return Math.abs(x) == 3 || z == 0 || z == 6 ? Kind.GLASS : Kind.AIR;
    }

    public static BlockPos position(BlockPos root, Direction facing, Cell cell) {
        // x steps to the right of facing, y steps up, and z steps opposite to facing. The
        // structure therefore extends behind the controller.
        return root.relative(facing.getClockWise(), cell.x).above(cell.y).relative(facing.getOpposite(), cell.z);
    }

    public static List<Cell> ports() {
        // Yields the two PORT cells, x = -3 first and then x = 3, in CELLS order.
        return CELLS.stream().filter(cell -> cell.kind == Kind.PORT).toList();
    }

    private EchoLayout() {
    }
}
