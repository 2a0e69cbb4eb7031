/*
 * Defines a 2×4×2 multiblock as 16 cells listed by y, then z, then x. The controller sits at the
 * origin, the y = 1 layer is all capacitors, and every other cell is casing.
 */
package pt.renrovel.machine;

import java.util.ArrayList;
import java.util.List;

public final class CellMultiblockLayout {
    public enum Kind {
        CONTROLLER,
        CASING,
        CAPACITOR
    }

    public record Cell(int x, int y, int z, Kind kind) {
        public int role() {
            // Gives 1..16, which is the list index plus one, e.g. (1,2,1) gives 1 + 8 + 2 + 1 =
            // 12.
            return 1 + y * 2 * 2 + z * 2 + x;
        }
    }

    public static final int CASINGS = 11;

    public static final int CAPACITORS = 4;

    public static final List<Cell> CELLS;

    static {
        var cells = new ArrayList<Cell>();
        for (int y = 0; y < 4; y++) {
            for (int z = 0; z < 2; z++) {
                for (int x = 0; x < 2; x++) {
                    Kind kind = y == 0 && x == 0 && z == 0 ? Kind.CONTROLLER : y == 1 ? Kind.CAPACITOR : Kind.CASING;
                    cells.add(new Cell(x, y, z, kind));
                }
            }
        }
        CELLS = List.copyOf(cells);
    }

    public static Cell cell(int role) {
        // A role outside 1..16 is clamped to the first or last cell.
        return CELLS.get(Math.clamp(role - 1, 0, 15));
    }

    private CellMultiblockLayout() {}
}
