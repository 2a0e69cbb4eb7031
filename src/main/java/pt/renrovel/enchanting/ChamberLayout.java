/*
 * Describes the chamber as a fixed list of cells relative to the controller and turns them into
 * world positions for a facing. The shape is a 9-by-9 octagon five layers tall: a casing floor
 * with the controller at its centre, a pillar column above it, an open interior, a doorway three
 * wide and three tall at the front, and a port at the back.
 */
package pt.renrovel.enchanting;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public final class ChamberLayout {
public static final int ASSEMBLY_TICKS = 160;
public static final int ASSEMBLY_COST = 256;

public enum Kind { AIR, CONTROLLER, CASING, FRAME, PORT, PILLAR }

public record Cell(int x, int y, int z, Kind kind) {}

public static final Cell PORT = new Cell(0, 1, 4, Kind.PORT);
public static final List<Cell> CELLS = cells();

private ChamberLayout() {}

private static List<Cell> cells() {
List<Cell> cells = new ArrayList<>();
// The top layer keeps only wall cells, so the interior has no roof in the list.
for (int y = 0; y < 5; y++)
for (int z = -4; z <= 4; z++)
for (int x = -4; x <= 4; x++) {
if (!footprint(x, z)) continue;
boolean wall = !inside(x, z);
if (y == 4 && !wall) continue;
Kind kind;
if (y == 0) kind = x == 0 && z == 0 ? Kind.CONTROLLER : Kind.CASING;
else if (x == 0 && z == 0) kind = Kind.PILLAR;
else if (y < 4 && z == -4 && Math.abs(x) < 2) kind = Kind.AIR;
else if (!wall) kind = Kind.AIR;
else if (x == PORT.x && y == PORT.y && z == PORT.z) kind = Kind.PORT;
else kind = y == 4 || Math.abs(x) + Math.abs(z) == 6 || z == -4 && Math.abs(x) == 2 ? Kind.FRAME : Kind.CASING;
cells.add(new Cell(x, y, z, kind));
}
return List.copyOf(cells);
}

private static boolean footprint(int x, int z) {
return Math.abs(x) <= 4 && Math.abs(z) <= 4 && Math.abs(x) + Math.abs(z) <= 6;
}

public static boolean inside(int x, int z) {
return Math.abs(x) < 4 && Math.abs(z) < 4 && Math.abs(x) + Math.abs(z) < 6;
}

/**
 * x runs clockwise of facing, y up and z away from facing, so negative z is the front; facing
 * north, cell (1, 0, -4) lands 1 east and 4 north of the root.
 */
public static BlockPos position(BlockPos root, Direction facing, Cell cell) {
return root.relative(facing.getClockWise(), cell.x).above(cell.y).relative(facing.getOpposite(), cell.z);
}
}
