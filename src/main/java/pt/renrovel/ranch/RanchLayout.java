/*
 * Defines the ranch shape as a fixed 9 by 5 by 7 grid of 315 cells, x from -4 to 4, y from 0 to 4
 * and z from 0 to 6, each classed by kind. position turns a cell into a world position using the
 * controller's facing.
 */
package pt.renrovel.ranch;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/** Deterministic, finite Quantum Ranch shape, relative to the controller. */
public final class RanchLayout {
    public static final int HEIGHT = 5;
    public static final int ASSEMBLY_TICKS = 240;
    public static final int ASSEMBLY_COST = 256;

    public enum Kind { AIR, CONTROLLER, CASING, FRAME, GLASS, COIL, PORT, EMITTER }

    public record Cell(int x, int y, int z, Kind kind) {}

    public static final List<Cell> CELLS = build();

    private static List<Cell> build() {
        ArrayList<Cell> cells = new ArrayList<>();
        for (int y = 0; y < HEIGHT; y++) {
            for (int z = 0; z < 7; z++) {
                for (int x = -4; x <= 4; x++) {
                    cells.add(new Cell(x, y, z, kind(x, y, z)));
                }
            }
        }
        return List.copyOf(cells);
    }

    public static Kind kind(int x, int y, int z) {
        // The named cells are checked before the edge rules, so (-1,0,3) is an emitter though y =
        // 0 would make it casing.
        if (x == 0 && y == 0 && z == 0) return Kind.CONTROLLER;
        if ((x == -1 || x == 2) && y == 0 && z == 3) return Kind.EMITTER;
        if (Math.abs(x) == 4 && y == 1 && z == 3) return Kind.PORT;
        if ((x == -1 || x == 2) && y == 2 && (z == 0 || z == 6)) return Kind.COIL;
        // Counts the axes on which the cell lies on the outer boundary. For (4,0,3) that is 1 for
        // x, 1 for y and 0 for z, so 2, giving FRAME; a count of 1 on the top or bottom gives
        // CASING, and on a side wall gives GLASS.
        int edges = (Math.abs(x) == 4 ? 1 : 0) + (y == 0 || y == HEIGHT - 1 ? 1 : 0) + (z == 0 || z == 6 ? 1 : 0);
        if (edges >= 2) return Kind.FRAME;
        if (y == 0 || y == HEIGHT - 1) return Kind.CASING;
        if (Math.abs(x) == 4 || z == 0 || z == 6) return Kind.GLASS;
        return Kind.AIR;
    }

    public static BlockPos position(BlockPos root, Direction face, Cell cell) {
        // x runs along the facing's clockwise side, y upward and z opposite the facing, so the
        // structure lies behind the controller's front.
        return root.relative(face.getClockWise(), cell.x).above(cell.y).relative(face.getOpposite(), cell.z);
    }

    public static List<Cell> ports() {
        // Yields the two port cells, at x = -4 and x = 4 with y = 1 and z = 3.
        return CELLS.stream().filter(cell -> cell.kind == Kind.PORT).toList();
    }

    private RanchLayout() {}
}
