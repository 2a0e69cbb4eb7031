/*
 * Finds the fluid network reachable from one pump face and moves fluid along any route found.
 * discover walks outward from the block touching the face, through pipe nodes whose faces are
 * open. Each pipe it accepts and each fluid storage it meets becomes a Route that carries the
 * pipes passed on the way. A Graph collects these routes, and overlaps lets callers test whether
 * two graphs share a pipe or a storage. transfer then pushes or pulls fluid along a single route,
 * capped by every pipe on its path.
 */
package pt.renrovel.fluid;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.fabric.api.transfer.v1.fluid.FluidStorage;
import net.fabricmc.fabric.api.transfer.v1.fluid.FluidVariant;
import net.fabricmc.fabric.api.transfer.v1.storage.Storage;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;

/** Discovers fluid pipe networks from a pump face and moves fluid along the found routes. */
public final class FluidRoutes {
    /** Upper bound on pipes walked in one discovery pass. */
    public static final int MAX_PIPES = 128;
    /** Upper bound on distinct endpoint storages counted in one discovery pass. */
    public static final int MAX_ENDPOINTS = 64;

    public record Route(BlockPos pos, Direction side, Storage<FluidVariant> storage, List<FluidNodeBlockEntity> path, boolean pipe) {}

    public record Graph(List<Route> routes, Set<BlockPos> pipes, Set<BlockPos> endpoints, boolean overflow) {
        /** Any shared pipe, or a shared storage, is enough. */
        public boolean overlaps(Graph other) {
            // Storages are compared by reference on FluidPort.identity, so two wrappers around the
            // same backing storage still count as shared. Pipe routes are included in the check as
            // well.
            return pipes.stream().anyMatch(other.pipes::contains)
                    || routes.stream().anyMatch(route -> other.routes.stream().anyMatch(otherRoute -> FluidPort.identity(route.storage) == FluidPort.identity(otherRoute.storage)));
        }
    }

    private record Walk(BlockPos pos, Direction side, List<FluidNodeBlockEntity> path) {}
    private record Face(BlockPos pos, Direction side) {}

    private FluidRoutes() {}

    public static Graph discover(Level level, BlockPos pump, Direction face) {
        return discover(level, pump, face, null);
    }

    /**
     * With a non-null {@code medium}, a route crosses a pipe only if that pipe can conduct it and has
     * throughput left. With a null medium the network is walked unfiltered.
     */
    public static Graph discover(Level level, BlockPos pump, Direction face, FluidVariant medium) {
        ArrayDeque<Walk> stack = new ArrayDeque<>();
        // The first step is the block next to the pump face, entered from the side that faces back
        // at the pump. At that point no pipes are on the path.
        stack.add(new Walk(pump.relative(face), face.getOpposite(), List.of()));
        LinkedHashSet<BlockPos> pipes = new LinkedHashSet<>(), endpoints = new LinkedHashSet<>();
        HashSet<Face> visited = new HashSet<>();
        Set<Object> storages = Collections.newSetFromMap(new IdentityHashMap<>());
        ArrayList<Route> routes = new ArrayList<>();
        // Taking from the front and appending at the back makes the walk breadth-first, so each
        // pipe keeps the path of the first and shortest walk that reached it.
        while (!stack.isEmpty()) {
            Walk next = stack.removeFirst();
            // The walk never passes back through the pump, and it never loads a chunk just to look
            // at it.
            if (next.pos.equals(pump) || !level.hasChunkAt(next.pos)) continue;
            if (level.getBlockEntity(next.pos) instanceof FluidNodeBlockEntity node && node.kind() == FluidNodeBlock.Kind.PIPE) {
                // A pipe is entered only through an open face. When pipes.add fails, the position
                // was already accepted, so later paths to it are dropped.
                if (!node.faceOpen(next.side) || (medium != null && (!node.canConduct(medium) || node.remainingThroughput() == 0L)) || !pipes.add(next.pos)) continue;
                // Overflow abandons the whole scan: the result has no routes and {@code overflow} is set.
                if (pipes.size() > MAX_PIPES) return new Graph(List.of(), Set.copyOf(pipes), Set.of(), true);
                ArrayList<FluidNodeBlockEntity> path = new ArrayList<>(next.path);
                path.add(node);
                List<FluidNodeBlockEntity> immutable = List.copyOf(path);
                // A pipe is itself a route, marked pipe=true, whose path ends with that pipe.
                routes.add(new Route(next.pos, next.side, node.storage(), immutable, true));
                for (Direction direction : Direction.values()) if (node.faceOpen(direction)) stack.addLast(new Walk(next.pos.relative(direction), direction.getOpposite(), immutable));
                continue;
            }
            Storage<FluidVariant> storage = FluidStorage.SIDED.find(level, next.pos, next.side);
            // Deduplication here is per position and side. A tank reached from two sides gives two
            // routes, but it counts once toward endpoints.
            if (storage == null || !visited.add(new Face(next.pos, next.side))) continue;
            if (storages.add(FluidPort.identity(storage))) {
                endpoints.add(next.pos);
                // With the limit at 64, the 65th distinct storage abandons the scan in the same
                // way the pipe limit does.
                if (endpoints.size() > MAX_ENDPOINTS) return new Graph(List.of(), Set.copyOf(pipes), Set.copyOf(endpoints), true);
            }
            routes.add(new Route(next.pos, next.side, storage, next.path, false));
        }
        return new Graph(List.copyOf(routes), Set.copyOf(pipes), Set.copyOf(endpoints), false);
    }

    public static long transfer(Route route, Storage<FluidVariant> chamber, FluidVariant fluid, long amount, boolean draining) {
        long limit = amount;
        // The cap is the smallest remaining throughput along the path. For example, a request of
        // 1000 through pipes with 500 and 250 left becomes 250. A single pipe that cannot carry
        // the fluid stops the whole transfer.
        for (FluidNodeBlockEntity pipe : route.path) { if (!pipe.canConduct(fluid)) return 0; limit = Math.min(limit, pipe.remainingThroughput()); }
        long moved = draining ? FluidMoves.move(route.storage, chamber, fluid, limit) : FluidMoves.move(chamber, route.storage, fluid, limit);
        // Pipes record flow only when something actually moved.
        if (moved > 0) for (FluidNodeBlockEntity pipe : route.path) pipe.recordFlow(fluid, moved);
        return moved;
    }
}
