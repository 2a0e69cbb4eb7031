/*
 * Defines a 3×3×3 storage multiblock. The bottom layer is casing around the controller at the
 * front centre. Each upper layer has casing corners, an air centre, a cooler at the back centre
 * and three banks in between.
 */
package pt.renrovel.machine;

import java.util.ArrayList;
import java.util.List;

public final class StorageMultiblockLayout {
    public enum Kind {
        CONTROLLER,
        CASING,
        BANK,
        COOLER,
        AIR
    }

    public record Cell(int x, int y, int z, Kind kind) {
        public int role() {
            // As in the infuser layout, the +1 shifts x from -1 so roles 1..27 follow list order;
            // the controller is role 2.
            return 1 + y * 3 * 3 + z * 3 + x + 1;
        }
    }

    public static final List<Cell> CELLS;

    static {
        var cells = new ArrayList<Cell>();
        for (int y = 0; y < 3; y++) {
            for (int z = 0; z < 3; z++) {
                for (int x = -1; x <= 1; x++) {
                    var kind = y == 0
                            ? x == 0 && z == 0 ? Kind.CONTROLLER : Kind.CASING
                            : x == 0 && z == 1
                            ? Kind.AIR
                            : x == 0 && z == 2
                            ? Kind.COOLER
                            : x != 0 && z != 1 ? Kind.CASING : Kind.BANK;
                    cells.add(new Cell(x, y, z, kind));
                }
            }
        }
        CELLS = List.copyOf(cells);
    }

    public static Cell cell(int role) {
        return CELLS.get(Math.clamp(role - 1, 0, 26));
    }

    private StorageMultiblockLayout() {}
}
