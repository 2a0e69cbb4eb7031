/*
 * Finds what a cable network reaches by breadth-first search from a source, with the caller
 * supplying each node's neighbours and kind. Cables and extenders are followed and counted,
 * receivers are collected but not followed, and junctions count as machines that are both
 * collected and followed. Blocked nodes are skipped. Limits grow with each extender found, and
 * exceeding them gives an overflow result with no receivers.
 */
package pt.renrovel.energy;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

/** Pure rooted cable-network discovery. */
public final class CableTraversal {
	private CableTraversal() {}
	public enum Kind { BLOCKED, CABLE, EXTENDER, RECEIVER, JUNCTION }
	public record Result<N>(List<N> receivers, int cableCount, boolean overflowed, int machineCount, int extenders) {
		public Result(List<N> receivers, int cables, boolean overflow) { this(receivers, cables, overflow, 0, 0); }
		/**
		 * Copies the list, so later changes to the caller's list do not reach the result.
		 */
		public Result { receivers = List.copyOf(receivers); }
	}
	public static <N> Result<N> discover(N source, Function<N, ? extends Iterable<N>> neighbours, Function<N, Kind> classify, int maxCables) { return discover(source, neighbours, classify, maxCables, 0); }
	/**
	 * Allows no extenders, so the limits are exactly the ones given; with maxJunctions 0, as the
	 * four-argument form passes, reaching any junction overflows.
	 */
	public static <N> Result<N> discover(N source, Function<N, ? extends Iterable<N>> neighbours, Function<N, Kind> classify, int maxCables, int maxJunctions) { return discoverExpanded(source, neighbours, classify, Kind.BLOCKED, maxCables, maxJunctions, 0); }
	public static <N> Result<N> discoverExpanded(N source, Function<N, ? extends Iterable<N>> neighbours, Function<N, Kind> classify, Kind sourceKind, int baseCables, int baseMachines, int maxExtenders) {
		Objects.requireNonNull(source, "source"); Objects.requireNonNull(neighbours, "neighbours"); Objects.requireNonNull(classify, "classify");
		if (baseCables < 0 || baseMachines < 0 || maxExtenders < 0) throw new IllegalArgumentException("Network limits must be non-negative");
		// Traversal is cut off at the limits for the most extenders allowed; the exact arithmetic
		// throws ArithmeticException instead of wrapping.
		int hardCables = Math.multiplyExact(baseCables, Math.addExact(maxExtenders, 1)), hardMachines = Math.multiplyExact(baseMachines, maxExtenders + 1);
		HashSet<N> visited = new HashSet<>();
		LinkedHashSet<N> receivers = new LinkedHashSet<>(); ArrayDeque<N> pending = new ArrayDeque<>();
		visited.add(source); pending.addLast(source);
		int cables = sourceKind == Kind.CABLE || sourceKind == Kind.EXTENDER ? 1 : 0, machines = sourceKind == Kind.JUNCTION ? 1 : 0;
		int extenders = sourceKind == Kind.EXTENDER && maxExtenders > 0 ? 1 : 0;
		while (!pending.isEmpty()) {
			N current = pending.removeFirst();
			for (N next : Objects.requireNonNull(neighbours.apply(current), "neighbours result")) {
				Objects.requireNonNull(next, "neighbour");
				// Each node is classified once, so a receiver reached by two paths is listed once,
				// and blocked nodes are marked visited too.
				if (!visited.add(next)) continue;
				Kind kind = Objects.requireNonNull(classify.apply(next), "classification");
				if (kind == Kind.CABLE || kind == Kind.EXTENDER) {
					if (cables >= hardCables) return overflow(cables, machines, extenders, baseCables);
					cables++; if (kind == Kind.EXTENDER && extenders < maxExtenders) extenders++; pending.addLast(next);
				} else if (kind == Kind.RECEIVER) receivers.add(next);
				else if (kind == Kind.JUNCTION) {
					if (machines >= hardMachines) return overflow(cables, machines, extenders, baseCables);
					machines++; receivers.add(next); pending.addLast(next);
				}
			}
		}
		// Re-checks against the extenders actually found: with baseCables 100 and maxExtenders 2,
		// traversal may reach 300, but 201 cables with only one extender overflows here.
		if (cables > baseCables * (extenders + 1) || machines > baseMachines * (extenders + 1)) return overflow(cables, machines, extenders, baseCables);
		return new Result<>(List.copyOf(receivers), cables, false, machines, extenders);
	}
	private static <N> Result<N> overflow(int cables, int machines, int extenders, int baseCables) {
		// The reported cable count is capped at the limit the found extenders allow.
		return new Result<>(List.of(), Math.min(cables, baseCables * (extenders + 1)), true, machines, extenders);
	}
}
