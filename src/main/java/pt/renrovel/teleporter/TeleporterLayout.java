/*
 * Defines the gateway's fixed grid of 9 by 9 by 5 cells, each naming the block required there, and
 * maps a cell to a world position from the controller and its facing. TeleporterBlockEntity walks
 * CELLS to validate the structure and to bind its parts.
 */
package pt.renrovel.teleporter;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import pt.renrovel.assembly.StructuralParts;

public final class TeleporterLayout {
    public static final int ASSEMBLY_TICKS = 160;
    public static final int ASSEMBLY_COST = 4 * 1024;

    /**
     * x runs to the right of the facing, y up and z behind the controller; a block of AIR means
     * the cell must be empty.
     */
    public record Cell(int x, int y, int z, Block block) {}
    public static final List<Cell> CELLS = cells();

    private static List<Cell> cells() {
        List<Cell> cells = new ArrayList<>();
        for (int y = 0; y < 9; y++)
            for (int z = 0; z < 5; z++)
                for (int x = -4; x <= 4; x++) {
                    Block block = Blocks.AIR;
                    // The bottom layer is casing, with the root at the origin where the controller
                    // stands.
                    if (y == 0) block = x == 0 && z == 0 ? Teleporters.ROOT : StructuralParts.CASING;
                    else if (z == 3 || z == 4) {
                        // octagonal distance from the ring centre
                        double distance = Math.max(Math.abs(x), Math.abs(y - 4))
                                + .41421356 * Math.min(Math.abs(x), Math.abs(y - 4));
                        // Rows z 3 and 4 hold the ring around (0, 4). For example, (3, 7) scores 3
                        // + 1.24 ≈ 4.24 and becomes frame, while corner (4, 8) scores about 5.66
                        // and stays air.
                        if (distance >= 3.3 && distance <= 4.9) block = StructuralParts.FRAME;
                        // Side columns up to y 5 become casing, overriding frame.
                        if (Math.abs(x) == 4 && y <= 5) block = StructuralParts.CASING;
                    }
                    if (x == -3 && y <= 1 && z == 0) block = StructuralParts.CASING;
                    if (x == 4 && y == 1 && z == 2) block = StructuralParts.PORT;
                    cells.add(new Cell(x, y, z, block));
                }
        // Holds all 405 cells and cannot be modified.
        return List.copyOf(cells);
    }

    public static BlockPos position(BlockPos root, Direction facing, Cell cell) {
        return root.relative(facing.getClockWise(), cell.x()).above(cell.y())
                .relative(facing.getOpposite(), cell.z());
    }

    private TeleporterLayout() {}
}
