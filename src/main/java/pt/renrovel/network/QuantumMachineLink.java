/*
 * Moves items between a machine's inventory and the storage racks on its cable network, charging
 * energy for each item moved. A Session discovers the network once. Each transfer call first fills
 * the machine's requested slots from rack slots and unlimited overflow, then pushes items from the
 * listed output slots back into the network, all inside one outer transaction. That transaction
 * commits only when the energy for the moved count can be taken, and the Session carries a
 * shrinking item allowance and running totals across calls.
 */
package pt.renrovel.network;

import java.util.List;

import net.fabricmc.fabric.api.transfer.v1.item.ContainerStorage;
import net.fabricmc.fabric.api.transfer.v1.item.ItemVariant;
import net.fabricmc.fabric.api.transfer.v1.storage.SlottedStorage;
import net.fabricmc.fabric.api.transfer.v1.storage.Storage;
import net.fabricmc.fabric.api.transfer.v1.storage.StorageUtil;
import net.fabricmc.fabric.api.transfer.v1.storage.base.SingleSlotStorage;
import net.fabricmc.fabric.api.transfer.v1.transaction.Transaction;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

import pt.renrovel.block.QuantumStorageBlockEntity;
import pt.renrovel.energy.EnergyBuffer;

public final class QuantumMachineLink {
	/**
	 * Energy charged per item moved in either direction; 40 extractable energy pays for 40 / 8 = 5
	 * items.
	 */
	public static final int COST = 8;
	public static final int MANUAL = 0;
	public static final int READY = 1;
	public static final int MOVING = 2;
	public static final int NO_CONTROLLER = 3;
	public static final int NO_STORAGE = 4;
	public static final int NO_ENERGY = 5;
	public static final int FULL = 6;
	public static final int MISSING = 7;
	public static final int OVERFLOW = 8;

	/**
	 * One slot the machine wants stocked. The sample is cut to a single item so only its variant
	 * matters, and target is clamped to 1..64, so a target of 0 still asks for one item.
	 */
	public record Request(int slot, ItemStack sample, int target) {
		public Request {
			sample = sample.copyWithCount(1);
			target = Math.clamp(target, 1, 64);
		}
	}

	public record Result(int status, int received, int sent, int storages, int cables, int cursor) {
	}

	private QuantumMachineLink() {
	}

		/**
		 * Builds a single-use Session that allows at most 64 items in this call, before the
		 * Session's own clamp to 4096.
		 */
		public static Result transfer(ServerLevel level, BlockPos pos, Container machine, EnergyBuffer energy,
				List<Request> requests, int[] outputs, int limit, int cursor) {
			return new Session(level, pos, machine, Math.clamp(limit, 0, 64))
					.transfer(energy, requests, outputs, cursor);
		}

		/** Holds one network discovery and machine inventory view across transfers. */
		public static final class Session {
			private final Container machine;
			private final int units;
			private final int cables;
			private final int status;
			private int remaining;
			private int receivedTotal;
			private int sentTotal;
			private final List<SingleSlotStorage<ItemVariant>> stores;
			private final List<QuantumStorageBlockEntity> racks;
			private final SlottedStorage<ItemVariant> local;

			/**
			 * The network is discovered once here. Status prefers OVERFLOW, then NO_CONTROLLER,
			 * then NO_STORAGE, and while it is not READY every transfer on this Session returns it
			 * with no movement.
			 */
			public Session(ServerLevel level, BlockPos pos, Container machine, int limit) {
				this.machine = machine;
				this.remaining = Math.clamp(limit, 0, 4096);
				var view = TerminalNetwork.access(level, pos);
				racks = view.storages();
				units = racks.size();
				cables = view.cableCount();
				status = view.status() == TerminalNetwork.OVERFLOW ? OVERFLOW
						: !view.isReady() ? NO_CONTROLLER : units == 0 ? NO_STORAGE : READY;
				stores = TerminalNetwork.slots(racks, Direction.UP);
				local = ContainerStorage.of(machine, null);
			}

			public int remaining() {
				return remaining;
			}

			public int received() {
				return receivedTotal;
			}

			public int sent() {
				return sentTotal;
			}

			public Result transfer(EnergyBuffer energy, List<Request> requests, int[] outputs, int cursor) {
					if (status != READY)
						return new Result(status, 0, 0, units, cables, cursor);
					// Budget is the smaller of the Session allowance and the items the extractable
					// energy pays for: remaining 30, stored 100 and maxExtract 40 give min(30, 40
					// / 8) = 5.
					int budget = (int) Math.min(remaining,
							Math.min(energy.stored(), energy.maxExtract()) / COST);
					if (budget == 0)
						return new Result(NO_ENERGY, 0, 0, units, cables, cursor);

					int received = 0;
					int sent = 0;
					boolean missing = false;
					boolean blocked = false;
					try (var transaction = Transaction.openOuter()) {
						for (var request : requests) {
							if (received + sent == budget)
								break;
							var target = local.getSlot(request.slot());
							var variant = ItemVariant.of(request.sample());
							if (!target.isResourceBlank() && !target.getResource().equals(variant))
								continue;
							// Room is measured against the request target as well as slot
							// capacity: target 32, capacity 64 and amount 20 give a need of 12,
							// and a slot already above its target gives 0.
							int need = (int) Math.max(0, Math.min(request.target(), target.getCapacity()) - target.getAmount());
							if (need == 0)
								continue;

							int got = 0;
							// Rack slots already holding the variant are drained before any
							// unlimited overflow route is tried.
							for (var source : stores) {
								if (got == need || received + sent == budget)
									break;
								if (!source.getResource().equals(variant))
									continue;
								var moved = move(source, target, variant, Math.min(need - got,
										budget - received - sent), transaction);
								got += moved;
								received += moved;
							}
							for (var rack : racks) {
								if (got == need || received + sent == budget)
									break;
								if (!rack.unlimited())
									continue;
								var moved = move(rack.overflowStorage(), target, variant,
										Math.min(need - got, budget - received - sent), transaction);
								got += moved;
								received += moved;
							}
							missing |= got < need;
						}
						// Output slots are scanned from a rotating cursor once every request has been served.
						for (int i = 0; i < outputs.length && received + sent < budget; i++) {
							int index = Math.floorMod(cursor + i, outputs.length);
							var source = local.getSlot(outputs[index]);
							if (source.isResourceBlank())
								continue;

							// Put-back may use every rack's unlimited route, just like a player terminal.
							var variant = source.getResource();
							long available = Math.min(source.getAmount(), budget - received - sent);
							try (var inserting = transaction.openNested()) {
								var inserted = TerminalNetwork.insertStacking(stores, racks, variant,
										available, inserting);
								if (inserted == 0) {
									blocked = true;
									continue;
								}
								if (source.extract(variant, inserted, inserting) != inserted)
									continue;
								inserting.commit();
								sent += inserted;
							}
						}

							int moved = received + sent;
							if (moved > 0) {
								long cost = moved * (long) COST;
								// The call with true must cover the whole cost. If it does not,
								// the exception closes the outer transaction uncommitted, which
								// undoes every move.
								if (energy.extract(cost, true) != cost)
									throw new IllegalStateException("Link energy changed during a server operation");
								transaction.commit();
								energy.extract(cost, false);
								machine.setChanged();
						}
					}

					// The allowance and totals change only after the transaction block, so a
					// thrown exception leaves them untouched.
					remaining -= received + sent;
					receivedTotal += received;
					sentTotal += sent;
					// MOVING wins if anything moved, then FULL if an output found no room, then
					// MISSING if a request went short, else READY. The cursor advances by one per
					// call and wraps, so 3 outputs and cursor 2 give 0, wherever the scan stopped.
					return new Result(received + sent > 0 ? MOVING : blocked ? FULL : missing ? MISSING : READY,
							received, sent, units, cables,
							outputs.length == 0 ? 0 : Math.floorMod(cursor + 1, outputs.length));
			}
		}

	/**
	 * Returns the count moved, or 0 if any stage fails. The extract is simulated first and the
	 * insert is probed in a nested transaction that closes uncommitted. The real extract and
	 * insert then run in a second nested transaction, which commits only when both equal the
	 * accepted amount.
	 */
	private static long move(Storage<ItemVariant> source, SingleSlotStorage<ItemVariant> target,
			ItemVariant variant, long amount, net.fabricmc.fabric.api.transfer.v1.transaction.Transaction transaction) {
		amount = StorageUtil.simulateExtract(source, variant, amount, transaction);
		if (amount == 0)
			return 0;
		long accepted;
		try (var probe = transaction.openNested()) {
			accepted = target.insert(variant, amount, probe);
		}
		if (accepted == 0)
			return 0;
		try (var transfer = transaction.openNested()) {
			long removed = source.extract(variant, accepted, transfer);
			if (removed == accepted && target.insert(variant, removed, transfer) == removed) {
				transfer.commit();
				return removed;
			}
		}
		return 0;
	}
}
