/*
 * Moves items from the block next to an importer into the storages of its terminal network, with a
 * cap on how many move per call. transfer first checks the network and the budget, then resolves
 * the source block through source. It walks the source's slots round-robin from a cursor the
 * caller keeps, and tests each insert in a nested transaction before the real extract and insert.
 * The outer transaction commits only when something moved. The returned Result carries a status
 * code, the amount moved and the cursor for the next call.
 */
package pt.renrovel.network;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.transfer.v1.item.ContainerStorage;
import net.fabricmc.fabric.api.transfer.v1.item.ItemStorage;
import net.fabricmc.fabric.api.transfer.v1.item.ItemVariant;
import net.fabricmc.fabric.api.transfer.v1.storage.Storage;
import net.fabricmc.fabric.api.transfer.v1.storage.StorageUtil;
import net.fabricmc.fabric.api.transfer.v1.storage.StorageView;
import net.fabricmc.fabric.api.transfer.v1.storage.base.SingleSlotStorage;
import net.fabricmc.fabric.api.transfer.v1.transaction.Transaction;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;

import pt.renrovel.block.InfusionPartBlockEntity;
import pt.renrovel.block.QuantumCrusherBlockEntity;
import pt.renrovel.block.QuantumFurnaceBlockEntity;
import pt.renrovel.block.QuantumImporterBlockEntity;
import pt.renrovel.block.QuantumInfuserBlockEntity;
import pt.renrovel.block.QuantumStorageBlockEntity;
import pt.renrovel.block.StoragePartBlockEntity;

public final class ImporterTransfer {
	/**
	 * Status codes reported in Result.status, picked by transfer from the first failing check or
	 * the outcome of the slot walk.
	 */
	public static final int IDLE = 0;
	public static final int IMPORTING = 1;
	public static final int NO_ENERGY = 2;
	public static final int NO_CONTROLLER = 3;
	public static final int NO_SOURCE = 4;
	public static final int SOURCE_EMPTY = 5;
	public static final int STORAGE_FULL = 6;
	public static final int OVERFLOW = 7;
	public static final int NO_STORAGE = 8;

	private ImporterTransfer() {
	}

	/**
	 * Client-side calls do nothing and report IDLE with the cursor unchanged. The caller should
	 * store nextCursor and pass it back on the next call.
	 */
	public static Result transfer(Level level, BlockPos importerPos, Direction sourceSide, int budget, int cursor) {
		if (level.isClientSide())
			return new Result(IDLE, 0, cursor, 0, 0);
		// The budget is capped at MAX_ITEMS, so a large energy-derived budget cannot move more
		// than that per call.
		budget = Math.min(budget, QuantumImporterBlockEntity.MAX_ITEMS);
		TerminalNetwork.Access access = TerminalNetwork.access(level, importerPos);
		int storages = access.storages().size();
		int cables = access.cableCount();
		// Overflow is checked before readiness, so an overflowing network reports OVERFLOW and not
		// NO_CONTROLLER.
		if (access.status() == TerminalNetwork.OVERFLOW)
			return result(OVERFLOW, cursor, storages, cables);
		if (!access.isReady())
			return result(NO_CONTROLLER, cursor, storages, cables);
		if (storages == 0)
			return result(NO_STORAGE, cursor, storages, cables);
		if (budget <= 0)
			return result(NO_ENERGY, cursor, storages, cables);

		// The block on sourceSide is queried through its face that points back at the importer.
		Storage<ItemVariant> source = source(level, importerPos.relative(sourceSide), sourceSide.getOpposite());
		if (source == null)
			return result(NO_SOURCE, cursor, storages, cables);

		List<SingleSlotStorage<ItemVariant>> targetSlots = TerminalNetwork.slots(access.storages(), Direction.UP);
		List<StorageView<ItemVariant>> slots = new ArrayList<>();
		source.forEach(slots::add);
		if (slots.isEmpty())
			return result(SOURCE_EMPTY, cursor, storages, cables);
		// floorMod keeps any cursor in range: with 4 slots, a cursor of 9 starts at slot 1 and a
		// cursor of -1 starts at slot 3.
		int start = Math.floorMod(cursor, slots.size());
		int moved = 0;
		int next = start;
		boolean sawItem = false;
		try (Transaction tx = Transaction.openOuter()) {
			for (int offset = 0; offset < slots.size() && moved < budget; offset++) {
				int index = (start + offset) % slots.size();
				StorageView<ItemVariant> slot = slots.get(index);
				if (slot.isResourceBlank())
					continue;
				ItemVariant variant = slot.getResource();
				// The simulation is bounded by the budget that remains, so the total moved never
				// exceeds budget.
				long extractable = StorageUtil.simulateExtract(slot, variant, budget - moved, tx);
				if (extractable == 0)
					continue;
				sawItem = true;
				long storable;
				// Dry run: the nested transaction is aborted, only the accepted amount is kept.
				try (Transaction probe = tx.openNested()) {
					storable = TerminalNetwork.insertStacking(targetSlots, access.storages(), variant, extractable, probe);
				}
				if (storable == 0)
					continue;
				// The real move commits only if the extract and the insert both match the probed
				// amount. Otherwise this nested transaction aborts and the slot is left unchanged.
				try (Transaction transfer = tx.openNested()) {
					long removed = slot.extract(variant, storable, transfer);
					long inserted = TerminalNetwork.insertStacking(targetSlots, access.storages(), variant, removed, transfer);
					if (removed == storable && inserted == removed) {
						transfer.commit();
						moved += (int) removed;
						// The cursor points past the last slot that moved, so the next call starts
						// after it.
						next = (index + 1) % slots.size();
					}
				}
			}
			if (moved > 0)
				tx.commit();
		}
		// A source that held extractable items but stored none reports STORAGE_FULL, and one with
		// no extractable items reports SOURCE_EMPTY.
		return new Result(moved > 0 ? IMPORTING : sawItem ? STORAGE_FULL : SOURCE_EMPTY, moved, next, storages, cables);
	}

	private static Result result(int status, int cursor, int storages, int cables) {
		return new Result(status, 0, cursor, storages, cables);
	}

	private static Storage<ItemVariant> source(Level level, BlockPos pos, Direction side) {
		if (!level.hasChunkAt(pos))
			return null;
		BlockState state = level.getBlockState(pos);
		// A double chest whose other half sits in an unloaded chunk is treated as having no
		// source.
		if (state.getBlock() instanceof ChestBlock && state.getValue(ChestBlock.TYPE) != ChestType.SINGLE
				&& !level.hasChunkAt(ChestBlock.getConnectedBlockPos(pos, state)))
			return null;
		BlockEntity blockEntity = level.getBlockEntity(pos);
		// An infusion part reads from the infuser it belongs to, and has no source when it has
		// none.
		if (blockEntity instanceof InfusionPartBlockEntity part) {
			QuantumInfuserBlockEntity infuser = part.base();
			return infuser == null ? null : ContainerStorage.of(infuser, side).getSlot(1);
		}
		// Network storage blocks and removed block entities are never used as a source.
		if (blockEntity instanceof QuantumStorageBlockEntity || blockEntity instanceof StoragePartBlockEntity
				|| blockEntity != null && blockEntity.isRemoved())
			return null;
		if (blockEntity instanceof QuantumInfuserBlockEntity infuser)
			return ContainerStorage.of(infuser, side).getSlot(1);
		if (blockEntity instanceof QuantumCrusherBlockEntity crusher)
			return ContainerStorage.of(crusher, side).getSlot(1);
		if (blockEntity instanceof QuantumFurnaceBlockEntity furnace)
			return ContainerStorage.of(furnace, side).getSlot(1);
		// Every other block falls back to Fabric's sided item storage lookup, which may find
		// nothing and yield NO_SOURCE.
		return ItemStorage.SIDED.find(level, pos, state, blockEntity, side);
	}

	public record Result(int status, int moved, int nextCursor, int onlineStorages, int cableCount) {
	}
}
