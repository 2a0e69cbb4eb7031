/*
 * Defines a fixed 7 by 11 by 7 multiblock in controller-relative coordinates: x runs -3..3
 * sideways, y 0..10 upwards, z 0..6 backwards from the controller. kind classifies every cell,
 * CELLS caches all 539 of them, position turns a cell into a world position for a given facing,
 * and workspace performs the reverse check on a world position.
 */
package pt.renrovel.forestry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * The fixed Quantum Forestry structure: a 7 wide, 11 high, 7 deep shell with
 * the controller at the centre of the front floor edge.
 */
public final class ForestryLayout {
    public static final int HEIGHT = 11;
    public static final int ASSEMBLY_TICKS = 240;
    public static final int ASSEMBLY_COST = 256;

    public enum Kind { WORK, CONTROLLER, CASING, FRAME, GLASS, DRIVE, PORT, SOIL }

    public record Cell(int x, int y, int z, Kind kind) {}

    /**
     * Special cells are checked first; without that, (0,0,0) would touch two boundary axes and
     * count as FRAME. The remaining cells count boundary axes: (3,0,2) has two, so FRAME; (1,0,2)
     * has only y, so CASING; (3,5,2) has only x, so GLASS; (0,5,3) has none, so WORK.
     */
    public static Kind kind(int x, int y, int z) {
        if (x == 0 && y == 0 && z == 0) return Kind.CONTROLLER;
        if (x == 0 && y == 1 && z == 3) return Kind.SOIL;
        if (Math.abs(x) == 3 && y == 1 && z == 3) return Kind.PORT;
        if (Math.abs(x) == 3 && y == 7 && z == 3) return Kind.DRIVE;

        int axes = (Math.abs(x) == 3 ? 1 : 0) + (y == 0 || y == 10 ? 1 : 0) + (z == 0 || z == 6 ? 1 : 0);
        if (axes >= 2) return Kind.FRAME;
        if (y == 0 || y == 10) return Kind.CASING;
        if (Math.abs(x) == 3 || z == 0 || z == 6) return Kind.GLASS;
        return Kind.WORK;
    }

    /**
     * 11 layers of 7 by 7 give 539 cells in y, then z, then x order, and List.copyOf makes the
     * cached list unmodifiable.
     */
    public static final List<Cell> CELLS = build();

    private static List<Cell> build() {
        List<Cell> cells = new ArrayList<>();
        for (int y = 0; y < HEIGHT; y++) {
            for (int z = 0; z < 7; z++) {
                for (int x = -3; x <= 3; x++) {
                    cells.add(new Cell(x, y, z, kind(x, y, z)));
                }
            }
        }
        return List.copyOf(cells);
    }

    /**
     * Cell x steps to the right of the facing and z steps away from it. Facing north, cell (2,1,3)
     * lands 2 east, 1 up and 3 south of the controller.
     */
    public static BlockPos position(BlockPos controller, Direction facing, Cell cell) {
        return controller.relative(facing.getClockWise(), cell.x)
                .above(cell.y)
                .relative(facing.getOpposite(), cell.z);
    }

    /**
     * The tree sits at (0,2,3), directly above the SOIL cell at (0,1,3).
     */
    public static BlockPos tree(BlockPos controller, Direction facing) {
        return position(controller, facing, new Cell(0, 2, 3, Kind.WORK));
    }

    /** Whether a world position lies inside the structure's interior growing space. */
    public static boolean workspace(BlockPos controller, Direction facing, BlockPos pos) {
        BlockPos d = pos.subtract(controller);
        int right = d.getX() * facing.getClockWise().getStepX()
                + d.getZ() * facing.getClockWise().getStepZ();
        int forward = d.getX() * facing.getOpposite().getStepX()
                + d.getZ() * facing.getOpposite().getStepZ();
        return Math.abs(right) < 3 && forward > 0 && forward < 6
                && d.getY() >= 2 && d.getY() < HEIGHT - 1;
    }

    /**
     * Filters all cells on every call. The result is (-3,1,3) and (3,1,3).
     */
    public static List<Cell> ports() {
        return CELLS.stream().filter(c -> c.kind == Kind.PORT).toList();
    }

    private ForestryLayout() {}
}
