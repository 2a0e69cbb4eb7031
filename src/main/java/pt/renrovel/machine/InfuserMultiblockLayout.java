/*
 * Defines a 3×3×3 multiblock with x running from -1 to 1 and the controller at the front centre of
 * the bottom layer. The four corner columns are casing, and the middle layer is otherwise air. The
 * outer layers are otherwise coils, except for one casing behind the controller.
 */
package pt.renrovel.machine;

import java.util.ArrayList;
import java.util.List;

public final class InfuserMultiblockLayout {
    public enum Kind {
        CONTROLLER,
        CASING,
        COIL,
        AIR
    }

    public record Cell(int x, int y, int z, Kind kind) {
        public int role() {
            // The extra +1 offsets x = -1, so roles run 1..27 in list order: (-1,0,0) is role 1
            // and the controller is role 2.
            return 1 + y * 3 * 3 + z * 3 + x + 1;
        }
    }

    public static final int CASINGS = 13;
    public static final int COILS = 8;
    public static final List<Cell> CELLS;

    static {
        var cells = new ArrayList<Cell>();
        for (int y = 0; y < 3; y++) {
            for (int z = 0; z < 3; z++) {
                for (int x = -1; x <= 1; x++) {
                    boolean corner = x != 0 && z != 1;
                    Kind kind = y == 0 && x == 0 && z == 0
                            ? Kind.CONTROLLER
                            : y == 1
                            ? corner ? Kind.CASING : Kind.AIR
                            : corner || y == 0 && x == 0 && z == 1 ? Kind.CASING : Kind.COIL;
                    cells.add(new Cell(x, y, z, kind));
                }
            }
        }
        CELLS = List.copyOf(cells);
    }

    public static Cell cell(int role) {
        return CELLS.get(Math.clamp(role - 1, 0, 26));
    }

    private InfuserMultiblockLayout() {}
}
