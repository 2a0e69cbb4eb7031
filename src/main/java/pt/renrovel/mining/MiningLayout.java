/*
 * Describes the mining structure as a 7×7×7 grid of cells relative to the controller and converts
 * cells to world positions for a facing. The static block builds all 343 cells once, ordered by y,
 * then z, then x, each tagged with the result of kind.
 */
package pt.renrovel.mining;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/** The 7×7×7 multiblock shape, laid out relative to the controller at its front-bottom centre. */
public final class MiningLayout {
    public enum Kind { AIR, CONTROLLER, CASING, FRAME, GLASS, COIL, PORT, COOLANT }

    public static final int HEIGHT = 7, ASSEMBLY_TICKS = 240, ASSEMBLY_COST = 512;
    public static final List<Cell> CELLS;

    static {
        var cells = new ArrayList<Cell>();
        // x runs from -3 to 3 so the controller sits at the centre of the front wall; z grows
        // backwards from 0 to 6.
        for (int y = 0; y < HEIGHT; y++)
            for (int z = 0; z < 7; z++)
                for (int x = -3; x <= 3; x++) cells.add(new Cell(x, y, z, kind(x, y, z)));
        CELLS = List.copyOf(cells);
    }

    private MiningLayout() {}

    /** Kind of the cell at x (sideways), y (up) and z (backwards) from the controller. */
    public static Kind kind(int x, int y, int z) {
        // The single cells are tested before the seam rules, so the controller, ports, coils and
        // coolant ports override frame, casing and glass.
        if (x == 0 && y == 0 && z == 0) return Kind.CONTROLLER;
        if (Math.abs(x) == 3 && y == 1 && z == 3) return Kind.PORT;
        if (Math.abs(x) == 3 && y == 3 && z == 3) return Kind.COIL;
        if (Math.abs(x) == 1 && y == 1 && z == 6) return Kind.COOLANT;
        // seam counts the outer faces a cell touches: side walls, floor or roof, and front or
        // back. For example, (3,0,2) touches a side wall and the floor, so seam is 2 and the cell
        // is FRAME, while (2,0,2) touches only the floor and becomes CASING.
        int seam = (Math.abs(x) == 3 ? 1 : 0) + (y == 0 || y == 6 ? 1 : 0) + (z == 0 || z == 6 ? 1 : 0);
        if (seam >= 2) return Kind.FRAME;
        if (y == 0 || y == 6) return Kind.CASING;
        // Cells that touch one wall become glass, as (3,2,2) does; interior cells such as (0,2,3)
        // must stay AIR.
        return Math.abs(x) == 3 || z == 0 || z == 6 ? Kind.GLASS : Kind.AIR;
    }

    public static BlockPos position(BlockPos root, Direction facing, Cell c) {
        // x is measured toward the clockwise side of facing and z opposite to it. Facing north,
        // cell (1,1,6) lands 1 east, 1 up and 6 south of root.
        return root.relative(facing.getClockWise(), c.x).above(c.y).relative(facing.getOpposite(), c.z);
    }

    public static BlockPos cooling(BlockPos root, Direction facing, boolean access) {
        // access chooses between the two coolant cells, x = +1 or x = -1.
        return position(root, facing, new Cell(access ? 1 : -1, 1, 6, Kind.COOLANT));
    }

    public static List<Cell> ports() {
        return CELLS.stream().filter(c -> c.kind == Kind.PORT).toList();
    }

    public record Cell(int x, int y, int z, Kind kind) {}
}
