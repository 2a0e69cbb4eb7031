/*
 * Groups loaded, adjacent tank block entities in each server level into shared fluid storages that
 * are rebuilt lazily. Block load, unload and content changes call invalidate or changed, which
 * drop stale groups and mark positions dirty. The next group lookup flood-fills the connected
 * tanks in build and splits them into 2x2 columns and single stacks, each a Group spreading
 * transfers over its cells. At the end of every level tick the dirty positions are resolved to
 * groups and every cell of those groups is synced. Endpoint gives each node a storage that
 * resolves its current group on every call.
 */
package pt.renrovel.fluid;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerBlockEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.transfer.v1.fluid.FluidVariant;
import net.fabricmc.fabric.api.transfer.v1.storage.Storage;
import net.fabricmc.fabric.api.transfer.v1.storage.StorageView;
import net.fabricmc.fabric.api.transfer.v1.transaction.TransactionContext;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Server-only grouping of adjacent tank blocks into shared fluid storages.
 *
 * Groups are transient and rebuilt from the placed tank blocks whenever they are invalidated.
 */
public final class TankMultiblocks {
    /**
     * Tallest group in layers: a 2x2 column of 20 layers becomes groups of 16 and 4.
     */
    public static final int MAX_HEIGHT = 16;
    /**
     * Most tanks one flood fill may collect; finding another live tank beyond this count sets the
     * overflow path in build.
     */
    public static final int MAX_SCAN = 512;
    /**
     * Capacity per member cell, so a 2x2x3 group reports 12 * 1296000 = 15552000.
     */
    public static final long CELL_CAPACITY = 1296000L;

    /**
     * Per-level state, created on first use and cleared when the server stops.
     */
    private static final Map<ServerLevel, State> LEVELS = new HashMap<>();
    /**
     * Bottom layer first, then x, then z: group origins take the lowest corner, insert fills from
     * the bottom and extract drains from the top.
     */
    private static final Comparator<BlockPos> ORDER = Comparator
            .comparingInt(BlockPos::getY)
            .thenComparingInt(Vec3i::getX)
            .thenComparingInt(Vec3i::getZ);

    /**
     * groups maps every member position to its shared Group; dirty holds positions in insertion
     * order until tick syncs them.
     */
    private static final class State {
        final Map<BlockPos, Group> groups = new HashMap<>();
        final Set<BlockPos> dirty = new LinkedHashSet<>();
    }

    /**
     * One flood-fill result shared by every group built from it; clearing valid makes all those
     * groups stop being live at once.
     */
    private static final class Component {
        final Set<BlockPos> cells;
        boolean valid = true;

        Component(Set<BlockPos> cells) { this.cells = Set.copyOf(cells); }
    }

    /**
     * status is 0 for a shaped group, 1 for a single cell split off because its column held
     * different fluids, and 2 for the lone node kept when the scan overflowed.
     */
    public record View(BlockPos origin, int width, int depth, int height, int cells,
                       int status, FluidVariant fluid, long amount, long capacity) {}

    public static final class Group implements Storage<FluidVariant> {
        private final Component component;
        private final List<FluidNodeBlockEntity> cells;
        private final View shape;
        private boolean inserting;

        /**
         * cells must be non-empty for orElseThrow; fluid and amount here are placeholders that
         * view replaces with current values.
         */
        private Group(Component c, List<FluidNodeBlockEntity> cells, int width, int depth,
                      int height, int status) {
            this.component = c;
            this.cells = List.copyOf(cells);
            BlockPos origin = cells.stream().map(BlockEntity::getBlockPos).min(ORDER).orElseThrow();
            this.shape = new View(origin, width, depth, height, cells.size(), status,
                    FluidVariant.blank(), 0, cells.size() * CELL_CAPACITY);
        }

        /**
         * False once invalidate marks the component or any member cell reports itself not live.
         */
        private boolean live() {
            return component.valid && cells.stream().allMatch(FluidNodeBlockEntity::live);
        }

        @Override public boolean supportsInsertion() { return true; }
        @Override public boolean supportsExtraction() { return true; }

        /**
         * The first non-empty cell in ORDER speaks for the group, because build only joins cells
         * whose non-empty contents agree and insert refuses other fluids.
         */
        public FluidVariant variant() {
            for (FluidNodeBlockEntity b : cells) {
                if (b.storage().amount > 0) return b.storage().variant;
            }
            return FluidVariant.blank();
        }

        public long amount() {
            long total = 0;
            for (FluidNodeBlockEntity b : cells) total += b.storage().amount;
            return total;
        }

        /**
         * Shape data is fixed at build time, while fluid and amount are read fresh from the cells.
         */
        public View view() {
            return new View(shape.origin, shape.width, shape.depth, shape.height, shape.cells,
                    shape.status, variant(), amount(), shape.capacity);
        }

        /**
         * Refuses a blank fluid or one different from the current contents, then offers each cell,
         * bottom first, what is still left; if the first cell takes 1296000 of 2000000, the next
         * is offered 704000.
         */
        @Override
        public long insert(FluidVariant variant, long max, TransactionContext tx) {
            if (max < 0) throw new IllegalArgumentException("negative volume");
            if (!live() || variant.isBlank()) return 0;
            FluidVariant current = variant();
            if (!current.isBlank() && !current.equals(variant)) return 0;
            long moved = 0;
            // While set, accepts answers true for this group, so cells that check acceptance
            // during their own insert are not refused mid-transfer; finally clears it even on an
            // exception.
            inserting = true;
            try {
                for (FluidNodeBlockEntity b : cells) {
                    moved += b.storage().insert(variant, max - moved, tx);
                    if (moved == max) break;
                }
            } finally {
                inserting = false;
            }
            return moved;
        }

        /**
         * Walks cells from last to first so the top drains before the bottom; each cell decides
         * whether the requested fluid matches.
         */
        @Override
        public long extract(FluidVariant variant, long max, TransactionContext tx) {
            if (max < 0) throw new IllegalArgumentException("negative volume");
            if (!live()) return 0;
            long moved = 0;
            for (int n = cells.size() - 1; n >= 0; n--) {
                moved += cells.get(n).storage().extract(variant, max - moved, tx);
                if (moved == max) break;
            }
            return moved;
        }

        @Override
        public Iterator<StorageView<FluidVariant>> iterator() {
            // One aggregate view that reports zero amount and capacity once the group is no longer
            // live, with extraction routed through the group.
            return List.<StorageView<FluidVariant>>of(new StorageView<>() {
                // Blankness follows the amount, so an emptied group reads blank even if a cell
                // still keeps a variant.
                @Override public boolean isResourceBlank() { return getAmount() == 0; }
                @Override public FluidVariant getResource() { return variant(); }
                @Override public long getAmount() { return live() ? amount() : 0; }
                @Override public long getCapacity() { return live() ? shape.capacity : 0; }
                @Override
                public long extract(FluidVariant v, long n, TransactionContext tx) {
                    return Group.this.extract(v, n, tx);
                }
            }).iterator();
        }
    }

    /** Stable per-node view of the node's shared tank group. */
    public static final class Endpoint implements Storage<FluidVariant> {
        /**
         * The node is fixed, but the group is looked up on each call, so the endpoint follows
         * rebuilds.
         */
        private final FluidNodeBlockEntity node;

        public Endpoint(FluidNodeBlockEntity node) { this.node = node; }
        @Override public boolean supportsInsertion() { return true; }
        @Override public boolean supportsExtraction() { return true; }
        /**
         * Endpoints of cells in the same group return the same object, letting callers tell that
         * they share storage; without a group the endpoint stands for itself.
         */
        public Object identity() { Group group = group(node); return group == null ? this : group; }

        @Override public long insert(FluidVariant v, long n, TransactionContext tx) {
            if (n < 0) throw new IllegalArgumentException("negative volume");
            Group group = group(node); return group == null ? 0 : group.insert(v, n, tx);
        }

        @Override public long extract(FluidVariant v, long n, TransactionContext tx) {
            if (n < 0) throw new IllegalArgumentException("negative volume");
            Group group = group(node); return group == null ? 0 : group.extract(v, n, tx);
        }

        @Override public Iterator<StorageView<FluidVariant>> iterator() {
            Group group = group(node); return group == null ? Collections.emptyIterator() : group.iterator();
        }
    }

    /**
     * hasChunkAt keeps the block entity lookup within loaded chunks; anything that is not a live
     * tank yields null.
     */
    private static FluidNodeBlockEntity tank(ServerLevel level, BlockPos pos) {
        return level.hasChunkAt(pos) && level.getBlockEntity(pos) instanceof FluidNodeBlockEntity b
                && b.kind() == FluidNodeBlock.Kind.TANK && b.live() ? b : null;
    }

    /**
     * Returns the cached group while it is live; otherwise it clears the stale component and
     * rebuilds starting from this node.
     */
    public static Group group(FluidNodeBlockEntity node) {
        if (!(node.getLevel() instanceof ServerLevel level) || !node.live()) return null;
        State state = LEVELS.computeIfAbsent(level, k -> new State());
        Group old = state.groups.get(node.getBlockPos());
        if (old != null && old.live()) return old;
        // Removing the old component first leaves no mapping from it behind and marks its
        // positions dirty for resync.
        if (old != null) invalidate(level, node.getBlockPos());
        build(level, state, node);
        return state.groups.get(node.getBlockPos());
    }

    /** True when every non-empty cell holds the same fluid. */
    private static boolean compatible(List<FluidNodeBlockEntity> cells) {
        FluidVariant current = FluidVariant.blank();
        for (FluidNodeBlockEntity b : cells) {
            if (b.storage().amount <= 0) continue;
            if (!current.isBlank() && !current.equals(b.storage().variant)) return false;
            current = b.storage().variant;
        }
        return true;
    }

    /**
     * Sorting fixes the fill and drain order and the origin before every member position is mapped
     * to the new group and marked dirty.
     */
    private static void put(State state, Component component, List<FluidNodeBlockEntity> cells,
                            int width, int depth, int height, int status) {
        cells.sort(Comparator.comparing(FluidNodeBlockEntity::getBlockPos, ORDER));
        Group group = new Group(component, cells, width, depth, height, status);
        for (FluidNodeBlockEntity b : cells) {
            state.groups.put(b.getBlockPos(), group);
            state.dirty.add(b.getBlockPos());
        }
    }

    /**
     * Breadth-first search over the six neighbours; the queue may hold duplicates, which the
     * containsKey check skips.
     */
    private static void build(ServerLevel level, State state, FluidNodeBlockEntity node) {
        LinkedHashMap<BlockPos, FluidNodeBlockEntity> found = new LinkedHashMap<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        queue.add(node.getBlockPos());
        boolean overflow = false;
        while (!queue.isEmpty()) {
            BlockPos p = queue.removeFirst();
            if (found.containsKey(p)) continue;
            FluidNodeBlockEntity b = tank(level, p);
            if (b == null) continue;
            // The limit is checked before adding, so found never exceeds MAX_SCAN.
            if (found.size() == MAX_SCAN) { overflow = true; break; }
            found.put(p.immutable(), b);
            for (Direction d : Direction.values()) queue.add(p.relative(d));
        }
        // On overflow only the starting node gets a 1x1x1 group with status 2; the other scanned
        // tanks stay unmapped and build their own groups when asked.
        if (overflow) {
            Component component = new Component(Set.of(node.getBlockPos()));
            put(state, component, new ArrayList<>(List.of(node)), 1, 1, 1, 2);
            return;
        }

        // Column corners snap to a grid of even offsets from the minimum x and z: with minX 3, x
        // of 3 and 4 map to 3 and x of 5 and 6 to 5, so footprints never overlap.
        Component component = new Component(found.keySet());
        int minX = found.keySet().stream().mapToInt(Vec3i::getX).min().orElseThrow();
        int minZ = found.keySet().stream().mapToInt(Vec3i::getZ).min().orElseThrow();
        TreeSet<BlockPos> columns = new TreeSet<>(Comparator.comparingInt(BlockPos::getX)
                .thenComparingInt(Vec3i::getZ));
        for (BlockPos p : found.keySet())
            columns.add(new BlockPos(minX + Math.floorDiv(p.getX() - minX, 2) * 2, 0,
                    minZ + Math.floorDiv(p.getZ() - minZ, 2) * 2));

        HashSet<BlockPos> used = new HashSet<>();
        for (BlockPos column : columns) {
            TreeSet<Integer> layers = new TreeSet<>();
            for (BlockPos p : found.keySet()) {
                if (p.getX() != column.getX() || p.getZ() != column.getZ()) continue;
                // A layer counts only if the corner and its east, south and south-east neighbours
                // are all tanks in this component.
                if (found.containsKey(p.east()) && found.containsKey(p.south())
                        && found.containsKey(p.east().south())) layers.add(p.getY());
            }
            // Consecutive layers form one group capped at MAX_HEIGHT; layers {0,1,2,5} give a
            // group of height 3, then one of height 1.
            while (!layers.isEmpty()) {
                int start = layers.first();
                int height = 1;
                while (height < MAX_HEIGHT && layers.contains(start + height)) height++;
                ArrayList<FluidNodeBlockEntity> cells = new ArrayList<>();
                for (int y = start; y < start + height; y++) {
                    layers.remove(y);
                    for (int x = 0; x < 2; x++) for (int z = 0; z < 2; z++) {
                        BlockPos p = new BlockPos(column.getX() + x, y, column.getZ() + z);
                        used.add(p); cells.add(found.get(p));
                    }
                }
                // Mixed fluids break the column into single-cell status 1 groups instead of one
                // 2x2 group.
                if (compatible(cells)) put(state, component, cells, 2, 2, height, 0);
                else for (FluidNodeBlockEntity b : cells)
                        put(state, component, new ArrayList<>(List.of(b)), 1, 1, 1, 1);
            }
        }

        // Leftover tanks are visited bottom first, so each starts an upward stack through unused
        // tanks of at most MAX_HEIGHT cells.
        ArrayList<BlockPos> rest = new ArrayList<>(found.keySet());
        rest.sort(ORDER);
        for (BlockPos p : rest) {
            if (used.contains(p)) continue;
            ArrayList<FluidNodeBlockEntity> cells = new ArrayList<>();
            for (int y = 0; y < MAX_HEIGHT; y++) {
                BlockPos at = p.above(y);
                if (!found.containsKey(at) || used.contains(at)) break;
                used.add(at);
                cells.add(found.get(at));
            }
            if (compatible(cells)) put(state, component, cells, 1, 1, cells.size(), 0);
            else for (FluidNodeBlockEntity b : cells)
                    put(state, component, new ArrayList<>(List.of(b)), 1, 1, 1, 1);
        }
    }

    /** Reentrant transfers keep the already-resolved physical component's accepted variant. */
    public static boolean accepts(FluidNodeBlockEntity node, FluidVariant v) {
        if (node.getLevel() instanceof ServerLevel level) {
            State state = LEVELS.get(level);
            Group cached = state == null ? null : state.groups.get(node.getBlockPos());
            if (cached != null && cached.inserting && cached.component.valid) return true;
        }
        Group group = group(node);
        if (group == null) return false;
        FluidVariant current = group.variant();
        return current.isBlank() || current.equals(v);
    }

    /**
     * Collects the components of groups at the position and its six neighbours, so a change also
     * breaks groups that were merely adjacent.
     */
    public static void invalidate(ServerLevel level, BlockPos pos) {
        State state = LEVELS.computeIfAbsent(level, k -> new State());
        Set<Component> components = Collections.newSetFromMap(new IdentityHashMap<>());
        ArrayList<BlockPos> near = new ArrayList<>();
        near.add(pos);
        for (Direction d : Direction.values()) near.add(pos.relative(d));
        for (BlockPos at : near) {
            Group old = state.groups.get(at);
            if (old != null) components.add(old.component);
            state.dirty.add(at);
        }
        for (Component component : components) {
            component.valid = false;
            for (BlockPos at : component.cells) {
                Group old = state.groups.get(at);
                // Positions already remapped to a group from a newer component are kept, and only
                // the old component's entries are removed.
                if (old != null && old.component == component) state.groups.remove(at);
                state.dirty.add(at);
            }
        }
    }

    /**
     * Single-cell status 1 groups are rebuilt on every change so they can merge back once fluids
     * agree; other groups only need a resync.
     */
    public static void changed(FluidNodeBlockEntity node) {
        if (!(node.getLevel() instanceof ServerLevel level)) return;
        State state = LEVELS.computeIfAbsent(level, k -> new State());
        Group group = state.groups.get(node.getBlockPos());
        if (group != null && group.shape.status == 1) invalidate(level, node.getBlockPos());
        else state.dirty.add(node.getBlockPos());
    }

    /**
     * Dirty positions are copied and cleared before resolving, so positions marked during rebuilds
     * wait for the next tick.
     */
    private static void tick(ServerLevel level) {
        State state = LEVELS.get(level);
        if (state == null || state.dirty.isEmpty()) return;
        ArrayList<BlockPos> dirty = new ArrayList<>(state.dirty);
        state.dirty.clear();
        // Groups are deduplicated by identity so each member syncs once per tick even when many of
        // its positions were dirty.
        Set<Group> groups = Collections.newSetFromMap(new IdentityHashMap<>());
        for (BlockPos at : dirty) {
            FluidNodeBlockEntity node = tank(level, at);
            if (node == null) continue;
            Group group = group(node);
            if (group != null) groups.add(group);
        }
        for (Group group : groups) {
            for (FluidNodeBlockEntity node : group.cells) node.syncNow();
        }
    }

    /**
     * Must run once during server setup so tank load and unload invalidate groups, ticks flush
     * syncs, and per-level state is dropped at shutdown.
     */
    public static void initialize() {
        ServerBlockEntityEvents.BLOCK_ENTITY_LOAD.register((b, l) -> {
            if (b instanceof FluidNodeBlockEntity n && n.kind() == FluidNodeBlock.Kind.TANK)
                invalidate(l, n.getBlockPos());
        });
        ServerBlockEntityEvents.BLOCK_ENTITY_UNLOAD.register((b, l) -> {
            if (b instanceof FluidNodeBlockEntity n && n.kind() == FluidNodeBlock.Kind.TANK)
                invalidate(l, n.getBlockPos());
        });
        ServerTickEvents.END_LEVEL_TICK.register(TankMultiblocks::tick);
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> LEVELS.clear());
    }

    private TankMultiblocks() {}
}
