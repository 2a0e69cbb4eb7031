/*
 * Gathers the distinct tank groups behind a terminal's fluid nodes, in first-reached order, and
 * offers fluid totals, deposit and withdraw over them. Nodes sharing a group count once, and nodes
 * without a group are skipped.
 */
package pt.renrovel.fluid;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import net.fabricmc.fabric.api.transfer.v1.fluid.FluidVariant;
import net.fabricmc.fabric.api.transfer.v1.storage.Storage;
import net.fabricmc.fabric.api.transfer.v1.transaction.Transaction;

import pt.renrovel.network.TerminalNetwork;

/**
 * Combined view of every fluid-node group attached to one terminal component.
 */
public final class FluidNetwork {
	/** Distinct fluid-node groups reachable from the terminal. */
	private final List<TankMultiblocks.Group> tanks;

	public record Entry(FluidVariant fluid, long amount) {
	}

	public FluidNetwork(TerminalNetwork.Access access) {
		java.util.LinkedHashSet<TankMultiblocks.Group> groups = new java.util.LinkedHashSet<>();
		for (FluidNodeBlockEntity node : access.tanks()) {
			TankMultiblocks.Group group = TankMultiblocks.group(node);
			if (group != null)
				groups.add(group);
		}
		tanks = List.copyOf(groups);
	}

	public int tankCount() {
		return tanks.size();
	}

	public List<Entry> entries() {
		// Totals are keyed by fluid variant, so groups holding the same fluid merge into one
		// entry; empty groups are left out.
		LinkedHashMap<FluidVariant, Long> amounts = new LinkedHashMap<>();
		for (TankMultiblocks.Group tank : tanks) {
			FluidVariant fluid = tank.variant();
			if (!fluid.isBlank())
				amounts.merge(fluid, tank.amount(), Long::sum);
		}
		return amounts.entrySet().stream().map(e -> new Entry(e.getKey(), e.getValue())).toList();
	}

	/**
	 * Fills matching tanks before taking any empty one, moving at most one bucket.
	 */
	public long deposit(Storage<FluidVariant> container, FluidVariant fluid) {
		// Matching groups come before empty ones, so the combined storage tops up existing stocks
		// before starting a new tank; groups holding another fluid are never offered.
		ArrayList<TankMultiblocks.Group> destinations = new ArrayList<>();
		for (TankMultiblocks.Group tank : tanks)
			if (tank.variant().equals(fluid))
				destinations.add(tank);
		for (TankMultiblocks.Group tank : tanks)
			if (tank.variant().isBlank())
				destinations.add(tank);
		return net.fabricmc.fabric.api.transfer.v1.storage.StorageUtil.move(container,
				new net.fabricmc.fabric.api.transfer.v1.storage.base.CombinedStorage(destinations),
				fluid::equals, 81000L, null);
	}

	/** Extracts what the container accepts, up to one bucket, or nothing. */
	public long withdraw(Storage<FluidVariant> container, FluidVariant fluid) {
		// Extraction is simulated first so the container is only offered what the tanks hold; if
		// the real extraction falls short, returning without commit rolls the whole transfer back.
		var source = new net.fabricmc.fabric.api.transfer.v1.storage.base.CombinedStorage<>(tanks);
		try (Transaction transaction = Transaction.openOuter()) {
			long available = net.fabricmc.fabric.api.transfer.v1.storage.StorageUtil.simulateExtract(source,
					fluid, 81000L, transaction);
			if (available == 0)
				return 0;
			long accepted = container.insert(fluid, available, transaction);
			if (accepted == 0 || source.extract(fluid, accepted, transaction) != accepted)
				return 0;
			transaction.commit();
			return accepted;
		}
	}
}
