/*
 * Describes the fixed 7x7x7 stabilizer structure relative to its controller, with x from −3 to 3
 * and y and z from 0 to 6, giving each cell a Kind through kind(). The static block builds all 343
 * cells in y, then z, then x order, which is exactly the order role() computes, so cell(role) is a
 * direct list lookup.
 */
package pt.renrovel.stabilizer;

import java.util.ArrayList;
import java.util.List;

/** 7x7x7 stabilizer layout; cells are indexed by role. */
public final class StabilizerLayout {
    public enum Kind { AIR, CONTROLLER, FRAME, COIL, GLASS, ACTUATOR, PORT }

    public record Cell(int x, int y, int z, Kind kind) {
        /**
         * The controller at (0, 0, 0) has role 3, and (3, 6, 6) gives 294 + 42 + 6 = 342, the last
         * index.
         */
        public int role() { return (y * 49) + (z * 7) + x + 3; }
    }

    public static final List<Cell> CELLS;

    static {
        var cells = new ArrayList<Cell>();
        for (int y = 0; y < 7; y++) for (int z = 0; z < 7; z++) for (int x = -3; x <= 3; x++)
            cells.add(new Cell(x, y, z, kind(x, y, z)));
        CELLS = List.copyOf(cells);
    }

    private StabilizerLayout() {}

    public static Kind kind(int x, int y, int z) {
        // On the floor, the controller sits at the origin, ports sit on the side walls at z 2 and
        // 4 and on the back at x = ±1, and everything else is frame.
        if (y == 0) return x == 0 && z == 0 ? Kind.CONTROLLER
                : (Math.abs(x) == 3 && (z == 2 || z == 4)) || (z == 6 && (x == -1 || x == 1)) ? Kind.PORT : Kind.FRAME;
        // On the top layer, the four corners at x = ±3 on the front and back rows are empty, and a
        // 3x3 coil patch sits at the middle.
        if (y == 6) return Math.abs(x) == 3 && (z == 0 || z == 6) ? Kind.AIR
                : Math.abs(x) <= 1 && z >= 2 && z <= 4 ? Kind.COIL : Kind.FRAME;
        if (Math.abs(x) == 2 && (z == 1 || z == 5)) return Kind.FRAME;
        if (Math.abs(x) == 3 && z == 3 && y >= 2 && y <= 4) return Kind.ACTUATOR;
        if (z == 6 && Math.abs(x) <= 1 && y <= 4) return Kind.COIL;
        if (z == 0 && Math.abs(x) <= 1 && y >= 2 && y <= 4) return Kind.GLASS;
        if (Math.abs(x) == 3 && (z == 2 || z == 4) && y >= 2 && y <= 4) return Kind.GLASS;
        if (Math.abs(x) == 2 && (z == 0 || z == 6) && y >= 2 && y <= 4) return Kind.FRAME;
        if (Math.abs(x) == 3 && (z == 1 || z == 5) && y >= 2 && y <= 4) return Kind.FRAME;
        return (y == 1 || y == 5) && ((z == 1 || z == 5) && Math.abs(x) <= 2
                || (Math.abs(x) == 3 && z >= 2 && z <= 4)) ? Kind.FRAME : Kind.AIR;
    }

    public static Cell cell(int role) {
        if (role < 0 || role >= CELLS.size()) throw new IllegalArgumentException("invalid stabilizer cell");
        return CELLS.get(role);
    }

    public static int count(Kind kind) { return (int) CELLS.stream().filter(cell -> cell.kind == kind).count(); }
}
