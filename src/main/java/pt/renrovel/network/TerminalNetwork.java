/*
 * Finds the online storages and quantum tanks reachable from a terminal through cables, and it
 * requires an online controller. It also moves items in and out of those storages. access is the
 * discovery step that inspect, insert and extract call, while the overloads that take a storage
 * list work on the storages they are given. inspect builds a listing of Entry copies with totals,
 * insert fills matching slots and then unlimited overflow, withdraw takes one stack only when a
 * recount matches the expected Group, and extract takes from one exact slot. Counts are summed
 * with a saturating add so large overflow stock cannot wrap.
 */
package pt.renrovel.network;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;

import net.fabricmc.fabric.api.transfer.v1.item.ContainerStorage;
import net.fabricmc.fabric.api.transfer.v1.item.ItemVariant;
import net.fabricmc.fabric.api.transfer.v1.storage.StorageUtil;
import net.fabricmc.fabric.api.transfer.v1.storage.base.SingleSlotStorage;
import net.fabricmc.fabric.api.transfer.v1.transaction.Transaction;
import net.fabricmc.fabric.api.transfer.v1.transaction.TransactionContext;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import pt.renrovel.block.QuantumControllerBlockEntity;
import pt.renrovel.block.QuantumStorageBlockEntity;
import pt.renrovel.fluid.FluidNodeBlockEntity;
import pt.renrovel.fluid.QuantumFluids;

/** Aggregates every slot storage behind an online controller and performs terminal transfers. */
public final class TerminalNetwork {
	public static final int NO_CONTROLLER = 0;
	public static final int READY = 1;
	public static final int OVERFLOW = 2;
	public static final Snapshot EMPTY = new Snapshot(NO_CONTROLLER, List.of(), List.of(), 0, 0, 0, 0);

	private TerminalNetwork() {
	}

	/**
	 * One listed stack and where it lives. The stack is copied on the way in and on the way out,
	 * and slot -1 marks an overflow entry whose amount may exceed any stack size.
	 */
	public record Entry(BlockPos pos, int slot, ItemStack stack, long amount) {
		public Entry(BlockPos pos, int slot, ItemStack stack) {
			this(pos, slot, stack, stack.getCount());
		}

		public Entry {
			pos = pos.immutable();
			stack = stack.copy();
		}

		public ItemStack stack() {
			return stack.copy();
		}
	}

	public record Group(ItemVariant item, long amount) {
	}

	/**
	 * Saturating add for non-negative counts: Long.MAX_VALUE - 5 plus 10 gives Long.MAX_VALUE
	 * instead of wrapping negative.
	 */
	public static long addCounts(long first, long second) {
		return first + Math.min(second, Long.MAX_VALUE - first);
	}

	/** Merges entries by exact item variant, keeping the order in which each variant first appears. */
	public static List<Group> groups(List<Entry> entries) {
		// Entries with the same variant from different slots or racks collapse into one Group, so
		// 20 in a slot and 500 in overflow give a single amount of 520.
		var counts = new LinkedHashMap<ItemVariant, Long>();
		for (var entry : entries)
			counts.merge(ItemVariant.of(entry.stack), entry.amount, TerminalNetwork::addCounts);
		return counts.entrySet().stream()
				.map(entry -> new Group(entry.getKey(), entry.getValue()))
				.toList();
	}

	public static void appendEntries(List<Entry> entries, QuantumStorageBlockEntity storage) {
		for (int slot = 0; slot < storage.getContainerSize(); slot++) {
			var stack = storage.getItem(slot);
			if (!stack.isEmpty())
				entries.add(new Entry(storage.getBlockPos(), slot, stack));
		}
		// Overflow stock is listed per item with slot -1, since it has no container slot to remove
		// from.
		var overflow = storage.overflow();
		if (overflow != null)
			overflow.forEach(
					(item, amount) -> entries.add(new Entry(storage.getBlockPos(), -1, item.toStack(), amount)));
	}

	public record Snapshot(
			int status,
			List<QuantumStorageBlockEntity> storages,
			List<Entry> entries,
			int cableCount,
			int totalSlots,
			int occupiedSlots,
			int totalItems) {
		public Snapshot {
			storages = List.copyOf(storages);
			entries = List.copyOf(entries);
		}

		public boolean isReady() {
			return status == READY;
		}
	}

	public record Access(
			int status, List<QuantumStorageBlockEntity> storages, int cableCount,
			List<FluidNodeBlockEntity> tanks) {
		public Access {
			storages = List.copyOf(storages);
			tanks = List.copyOf(tanks);
		}

		public boolean isReady() {
			return status == READY;
		}
	}

	/** Item storages and fluid tanks are both gated on an online controller in the network. */
	public static Access access(Level level, BlockPos terminalPos) {
		// Calls on the client never discover anything and read as NO_CONTROLLER.
		if (level.isClientSide())
			return new Access(NO_CONTROLLER, List.of(), 0, List.of());
		var network = QuantumItemNetwork.discover(level, terminalPos);
		if (network.overflowed())
			return new Access(OVERFLOW, List.of(), network.cableCount(), List.of());

		boolean controllerOnline = false;
		var storages = new ArrayList<QuantumStorageBlockEntity>();
		var tanks = new ArrayList<FluidNodeBlockEntity>();
		for (var pos : network.receivers()) {
			if (!level.hasChunkAt(pos))
				continue;

			var entity = level.getBlockEntity(pos);
			if (entity == null || entity.isRemoved())
				continue;
			// Only online storages are collected, and tanks only when their block is a quantum
			// tank. An offline controller does not count.
			if (entity instanceof QuantumControllerBlockEntity controller && controller.isOnline())
				controllerOnline = true;
			else if (entity instanceof QuantumStorageBlockEntity storage && storage.isOnline())
				storages.add(storage);
			else if (entity instanceof FluidNodeBlockEntity tank && tank.getBlockState().is(QuantumFluids.TANK))
				tanks.add(tank);
		}
		// Without an online controller the storages and tanks found are dropped, but the cable
		// count is kept.
		if (!controllerOnline)
			return new Access(NO_CONTROLLER, List.of(), network.cableCount(), List.of());

		// Sorting by packed position gives a stable order, so fill and drain visit racks the same
		// way whatever the discovery order.
		storages.sort(Comparator.comparingLong(storage -> storage.getBlockPos().asLong()));
		tanks.sort(Comparator.comparingLong(tank -> tank.getBlockPos().asLong()));
		return new Access(READY, storages, network.cableCount(), tanks);
	}

	public static Snapshot inspect(Level level, BlockPos terminalPos) {
		var access = access(level, terminalPos);
		if (!access.isReady())
			return new Snapshot(access.status(), List.of(), List.of(), access.cableCount(), 0, 0, 0);

		var storages = access.storages();
		var entries = new ArrayList<Entry>();
		int totalSlots = 0;
		int occupiedSlots = 0;
		long totalItems = 0;
		for (var storage : storages) {
			totalSlots += storage.getContainerSize();
			occupiedSlots += storage.occupiedSlots();
			appendEntries(entries, storage);
		}
		for (var entry : entries)
			totalItems = addCounts(totalItems, entry.amount());

		// The item total is clamped to Integer.MAX_VALUE after the saturating long sum.
		return new Snapshot(READY, storages, entries, access.cableCount(), totalSlots, occupiedSlots,
				(int) Math.min(totalItems, Integer.MAX_VALUE));
	}

	/** Rediscovers the network on the server before inserting. */
	public static ItemStack insert(Level level, BlockPos terminalPos, ItemStack offered) {
		if (level.isClientSide() || offered.isEmpty())
			return offered.copy();
		var access = access(level, terminalPos);
		return access.isReady() ? insert(access.storages(), offered) : offered.copy();
	}

	/**
	 * Returns the part that did not fit, so offering 64 when 40 fit returns a stack of 24. The
	 * transaction is committed whatever amount moved.
	 */
	public static ItemStack insert(List<QuantumStorageBlockEntity> storages, ItemStack offered) {
		if (offered.isEmpty() || storages.isEmpty())
			return offered.copy();
		// StorageUtil.insertStacking fills matching stacks before it uses another blank slot.
		try (var transaction = Transaction.openOuter()) {
			int moved = (int) insertStacking(slots(storages, Direction.UP), storages,
					ItemVariant.of(offered), offered.getCount(), transaction);
			transaction.commit();
			return offered.copyWithCount(offered.getCount() - moved);
		}
	}

	/**
	 * Slots from every storage, viewed from the given face, joined in storage order.
	 */
	public static List<SingleSlotStorage<ItemVariant>> slots(List<QuantumStorageBlockEntity> storages, Direction face) {
		var slots = new ArrayList<SingleSlotStorage<ItemVariant>>();
		for (var storage : storages)
			slots.addAll(ContainerStorage.of(storage, face).getSlots());
		return slots;
	}

	/** Fills the given slots first, then the overflow of every unlimited storage in order. */
	public static long insertStacking(List<SingleSlotStorage<ItemVariant>> slots,
			List<QuantumStorageBlockEntity> storages, ItemVariant item, long amount,
			TransactionContext transaction) {
		long moved = StorageUtil.insertStacking(slots, item, amount, transaction);
		for (var storage : storages) {
			if (moved == amount)
				break;
			if (storage.unlimited())
				moved += storage.overflowStorage().insert(item, amount - moved, transaction);
		}
		return moved;
	}

	/**
	 * Drains storages that are online and not removed through their downward-facing item storage,
	 * in list order, until amount is reached. Returns the count taken within the caller's
	 * transaction.
	 */
	public static long extractStock(List<QuantumStorageBlockEntity> storages, ItemVariant item,
			long amount, TransactionContext transaction) {
		long moved = 0;
		for (var storage : storages) {
			if (moved == amount)
				break;
			if (storage.isRemoved() || !storage.isOnline())
				continue;
			moved += storage.itemStorage(Direction.DOWN).extract(item, amount - moved, transaction);
		}
		return moved;
	}

	/**
	 * Recounts normal and overflow stock and only withdraws when the total still matches the
	 * expected group; otherwise returns an empty stack.
	 */
	public static ItemStack withdraw(List<QuantumStorageBlockEntity> storages, Group expected, int amount) {
		long count = 0;
		for (var storage : storages) {
			if (storage.isRemoved() || !storage.isOnline())
				continue;
			for (int slot = 0; slot < storage.getContainerSize(); slot++) {
				var stack = storage.getItem(slot);
				if (expected.item.matches(stack))
					count = addCounts(count, stack.getCount());
			}
			var overflow = storage.overflow();
			if (overflow != null)
				count = addCounts(count, overflow.count(expected.item));
		}
		// A recount that differs from the expected total means the listing is stale, so nothing is
		// taken: expected 100 but 99 counted returns empty.
		if (count != expected.amount || amount <= 0)
			return ItemStack.EMPTY;

		var stack = expected.item.toStack();
		// At most one item stack is withdrawn per call.
		int requested = Math.min(amount, stack.getMaxStackSize());
		try (var transaction = Transaction.openOuter()) {
			int moved = (int) extractStock(storages, expected.item, requested, transaction);
			transaction.commit();
			return stack.copyWithCount(moved);
		}
	}

	/** Removes from the exact slot only while it still holds the expected stack. */
	public static ItemStack extract(Level level, BlockPos terminalPos, Entry expected, int amount) {
		if (level.isClientSide() || expected == null || amount <= 0 || expected.stack.isEmpty())
			return ItemStack.EMPTY;
		var access = access(level, terminalPos);
		if (!access.isReady())
			return ItemStack.EMPTY;
		for (var storage : access.storages()) {
			// Only the storage at the entry's position is considered. A negative overflow slot or
			// an out-of-range slot never matches, so the call falls through to an empty result.
			if (!storage.getBlockPos().equals(expected.pos()) || expected.slot() < 0
					|| expected.slot() >= storage.getContainerSize())
				continue;
			var current = storage.getItem(expected.slot());
			// Once the right rack is found, a changed or offline slot ends the call instead of
			// searching further.
			if (!storage.isOnline() || !ItemStack.matches(current, expected.stack))
				return ItemStack.EMPTY;
			// The removal is capped by the storage's stack limit for the current item, so a
			// request of 100 on an item that stacks to 64 removes at most 64.
			int requested = Math.min(amount, storage.getMaxStackSize(current));
			var result = storage.removeItem(expected.slot(), requested);
			if (!result.isEmpty())
				storage.setChanged();
			return result;
		}
		return ItemStack.EMPTY;
	}

}
