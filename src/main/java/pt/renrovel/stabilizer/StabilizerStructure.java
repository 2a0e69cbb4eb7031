/*
 * Converts the 343 layout cells between controller-local and world coordinates, checks a built
 * structure against the layout, and binds or releases its part blocks. inspect() visits each cell
 * once and classifies it as in place, missing, blocked, owned by another live controller or
 * unloaded, then folds the results into a single status. bind() and unbind() delegate to each part
 * entity. unbind() locates parts by boundFacing(), so bind() releases the old orientation first
 * whenever the facing has changed.
 */
package pt.renrovel.stabilizer;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;

import pt.renrovel.assembly.StructuralParts;
import pt.renrovel.assembly.StructureChunks;

/** Fully-loaded structural inspection and part ownership for a 7^3 Stabilizer. */
public final class StabilizerStructure {
    /**
     * inspect() ranks OWNED above BLOCKED above MISSING above READY; UNLOADED ends it early.
     */
    public static final int READY = 1, MISSING = 2, BLOCKED = 3, UNLOADED = 4, OWNED = 5;

    /** Immutable snapshot of one inspection. */
    public static final class Inspection {
        /**
         * first is the role of the first cell with a non-zero code, or -1 when there is none.
         */
        private final int status, blocked, first;
        private final int[] missing;
        private final byte[] cells;

        private Inspection(int status, int blocked, int first, int[] missing, byte[] cells) {
            this.status = status; this.blocked = blocked; this.first = first;
            this.missing = missing.clone(); this.cells = cells.clone();
        }
        public int status() { return status; }
        public int blocked() { return blocked; }
        public int first() { return first; }
        public int missing(StabilizerLayout.Kind kind) { return missing[kind.ordinal()]; }
        /** Per-role code: 0 in place, 1 missing, 2 blocked, 3 owned by another controller, 4 unloaded. */
        public int cell(int role) { return cells[role]; }
    }

    private StabilizerStructure() {}

    /** Converts a controller-local cell to world space. */
    public static BlockPos position(BlockPos origin, Direction facing, StabilizerLayout.Cell cell) {
        // Local x runs along the clockwise side and local z toward the back. Example: for NORTH,
        // right is EAST and forward is SOUTH, so cell (x=-3, y=0, z=6) lands at origin + (-3, 0,
        // 6).
        Direction right = facing.getClockWise(), forward = facing.getOpposite();
        return origin.offset(right.getStepX() * cell.x() + forward.getStepX() * cell.z(),
                cell.y(),
                right.getStepZ() * cell.x() + forward.getStepZ() * cell.z());
    }

    /**
     * Inverse of position(), returning null outside x -3..3, y 0..6, z 0..6. The role is y*49 +
     * z*7 + x + 3, so local (3,6,6) gives 294 + 42 + 6 = 342.
     */
    public static StabilizerLayout.Cell local(BlockPos origin, Direction facing, BlockPos world) {
        int dx = world.getX() - origin.getX(), dz = world.getZ() - origin.getZ(), y = world.getY() - origin.getY();
        Direction right = facing.getClockWise(), forward = facing.getOpposite();
        int x = dx * right.getStepX() + dz * right.getStepZ();
        int z = dx * forward.getStepX() + dz * forward.getStepZ();
        if (x < -3 || x > 3 || y < 0 || y >= 7 || z < 0 || z >= 7) return null;
        return StabilizerLayout.cell(y * 49 + z * 7 + x + 3);
    }

    /** Whether every chunk of the structure's envelope is loaded. */
    public static boolean loaded(LevelReader level, BlockPos origin, Direction facing) {
        return chunksReady(level, origin, facing, false);
    }

    /** Whether every chunk of the structure's envelope is loaded and ticking. */
    public static boolean simulationReady(LevelReader level, BlockPos origin, Direction facing) {
        return chunksReady(level, origin, facing, true);
    }

    private static boolean chunksReady(LevelReader level, BlockPos origin, Direction facing, boolean requireTicking) {
        // The first and last layout cells serve as the two corners given to
        // StructureChunks.loaded.
        BlockPos first = position(origin, facing, StabilizerLayout.CELLS.getFirst());
        BlockPos last = position(origin, facing, StabilizerLayout.CELLS.getLast());
        return StructureChunks.loaded(level, first, last, requireTicking);
    }

    public static Inspection empty() {
        return new Inspection(MISSING, 0, 0, new int[StabilizerLayout.Kind.values().length], new byte[343]);
    }

    public static Inspection waiting() {
        byte[] codes = new byte[343]; Arrays.fill(codes, (byte) 4);
        return new Inspection(UNLOADED, 0, -1, new int[StabilizerLayout.Kind.values().length], codes);
    }

    /**
     * Inside the envelope, non-air cells accept a state that StructuralParts.matches with the
     * cell's block, and air cells accept only air; positions outside the envelope are accepted.
     */
    public static boolean expected(StabilizerControllerBlockEntity controller, BlockPos pos, BlockState state) {
        StabilizerLayout.Cell cell = local(controller.getBlockPos(), controller.facing(), pos);
        return cell != null && cell.kind() != StabilizerLayout.Kind.AIR
                ? StructuralParts.matches(state, StabilizerBlocks.block(cell.kind()))
                : cell == null || state.isAir();
    }

    public static Inspection inspect(StabilizerControllerBlockEntity controller) {
        Level level = controller.getLevel(); int[] missing = new int[StabilizerLayout.Kind.values().length];
        byte[] codes = new byte[343]; int blocked = 0, first = -1; boolean owned = false;
        // Nothing is read from the world unless every envelope chunk is loaded.
        if (level == null || !loaded(level, controller.getBlockPos(), controller.facing()))
            { Arrays.fill(codes, (byte) 4); return new Inspection(UNLOADED, 0, -1, missing, codes); }

        for (StabilizerLayout.Cell cell : StabilizerLayout.CELLS) {
            BlockPos pos = position(controller.getBlockPos(), controller.facing(), cell);
            BlockState state = StructuralParts.conform(level, pos,
                    StabilizerBlocks.block(cell.kind()), controller.getBlockPos());
            int code = 0;
            if (cell.kind() == StabilizerLayout.Kind.AIR) {
                if (!state.isAir()) { code = 2; blocked++; }
            } else if (!state.is(StabilizerBlocks.block(cell.kind()))) {
                // A wrong block in the controller cell is coded but not counted in missing.
                if (cell.kind() != StabilizerLayout.Kind.CONTROLLER) missing[cell.kind().ordinal()]++;
                if (state.isAir()) code = 1; else { code = 2; blocked++; }
            } else if (cell.kind() != StabilizerLayout.Kind.CONTROLLER) {
                // A matching part block without its entity aborts the whole inspection as
                // waiting().
                if (!(level.getBlockEntity(pos) instanceof StabilizerPartBlockEntity part))
                    return waiting();
                if (part.owner() != null && (!part.owner().equals(controller.getBlockPos()) || part.ownerToken() != controller.token())) {
                    // An unloaded foreign owner turns the result UNLOADED, keeping the blocked,
                    // first and missing values gathered so far.
                    if (!level.hasChunkAt(part.owner()))
                        { Arrays.fill(codes, (byte) 4); return new Inspection(UNLOADED, blocked, first, missing, codes); }
                    // Only a live, token-matching owner that the part's own controller() confirms
                    // claims the cell; a stale foreign binding stays code 0 and a later bind()
                    // overwrites it.
                    if (level.getBlockEntity(part.owner()) instanceof StabilizerControllerBlockEntity owner &&
                            !owner.isRemoved() && owner.token() == part.ownerToken() && part.controller() == owner)
                        { owned = true; code = 3; }
                }
            }
            codes[cell.role()] = (byte) code;
            if (code != 0 && first < 0) first = cell.role();
        }

        int total = Arrays.stream(missing).sum();
        // Example: one owned cell plus two blocked cells gives OWNED; with none owned, any blocked
        // cell gives BLOCKED even if parts are also missing.
        int status = owned ? OWNED : blocked > 0 ? BLOCKED : total > 0 ? MISSING : READY;
        return new Inspection(status, blocked, first, missing, codes);
    }

    public static void bind(StabilizerControllerBlockEntity controller) {
        if (controller.boundFacing() != controller.facing()) unbind(controller);
        controller.setBoundFacing(controller.facing());
        Level level = controller.getLevel();
        for (StabilizerLayout.Cell cell : StabilizerLayout.CELLS) {
            if (cell.kind() == StabilizerLayout.Kind.AIR || cell.kind() == StabilizerLayout.Kind.CONTROLLER) continue;
            BlockPos pos = position(controller.getBlockPos(), controller.facing(), cell);
            // Needs level to be set; positions without a part entity are skipped.
            if (level.getBlockEntity(pos) instanceof StabilizerPartBlockEntity part)
                part.bind(controller, cell.role());
        }
    }

    public static void unbind(StabilizerControllerBlockEntity controller) {
        Level level = controller.getLevel();
        if (level == null) return;
        for (StabilizerLayout.Cell cell : StabilizerLayout.CELLS) {
            BlockPos pos = position(controller.getBlockPos(), controller.boundFacing(), cell);
            // Each part ignores the call unless it still records this controller's position and
            // current token.
            if (level.hasChunkAt(pos) && level.getBlockEntity(pos) instanceof StabilizerPartBlockEntity part) part.unbind(controller.getBlockPos(), controller.token());
        }
    }
}
