/*
 * Summarizes a cable network's storage units: how many there are, how many are online, slot usage,
 * the total item count and whether any unit has unlimited overflow. A position is either
 * discovered into a network first, or an already discovered network is counted directly.
 */
package pt.renrovel.network;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import pt.renrovel.block.QuantumStorageBlockEntity;
import pt.renrovel.energy.CableTraversal;

/** Aggregate read model of the storage units on a cable network. */
public record StorageNetworkSnapshot(
		int cableCount,
		int unitCount,
		int poweredUnits,
		int totalSlots,
		int occupiedSlots,
		int totalItems,
		boolean overflowed,
		boolean unlimited) {
	public static final StorageNetworkSnapshot EMPTY = new StorageNetworkSnapshot(0, 0, 0, 0, 0, 0, false, false);

	public static StorageNetworkSnapshot inspect(Level level, BlockPos sourcePos) {
		return inspect(level, QuantumItemNetwork.discover(level, sourcePos));
	}

	/** Counts units, slots and items over an already discovered network. */
	public static StorageNetworkSnapshot inspect(Level level, CableTraversal.Result<BlockPos> network) {
		// An overflowed discovery reports only its cable count and the overflow flag.
		if (network.overflowed())
			return new StorageNetworkSnapshot(network.cableCount(), 0, 0, 0, 0, 0, true, false);

		int units = 0, powered = 0, slots = 0, occupied = 0;
		long items = 0L;
		boolean unlimited = false;
		for (var pos : network.receivers()) {
			// Unloaded positions and missing or removed block entities are left out of every
			// count.
			if (!level.hasChunkAt(pos))
				continue;
			if (!(level.getBlockEntity(pos) instanceof QuantumStorageBlockEntity storage) || storage.isRemoved())
				continue;

			units++;
			if (storage.isOnline())
				powered++;
			slots += storage.getContainerSize();
			occupied += storage.occupiedSlots();
			for (int slot = 0; slot < storage.getContainerSize(); slot++)
				items = TerminalNetwork.addCounts(items, storage.getItem(slot).getCount());
			var overflow = storage.overflow();
			if (overflow != null) {
				items = TerminalNetwork.addCounts(items, overflow.total());
				unlimited = true;
			}
		}
		// Items are summed in a long with saturating addition, then clamped to Integer.MAX_VALUE
		// for the record.
		return new StorageNetworkSnapshot(network.cableCount(), units, powered, slots, occupied,
				(int) Math.min(Integer.MAX_VALUE, items), false, unlimited);
	}
}
