/*
 * Exposes a Resonator's queued fuel as a single transfer slot that accepts only amethyst shards
 * and never gives them back. Inserts go straight into the owner's core after a snapshot is
 * recorded, so an aborted transaction restores the queued amount and a final commit marks the
 * block entity changed.
 */
package pt.renrovel.network;

import net.fabricmc.fabric.api.transfer.v1.item.ItemVariant;
import net.fabricmc.fabric.api.transfer.v1.storage.StoragePreconditions;
import net.fabricmc.fabric.api.transfer.v1.storage.base.SingleSlotStorage;
import net.fabricmc.fabric.api.transfer.v1.transaction.TransactionContext;
import net.fabricmc.fabric.api.transfer.v1.transaction.base.SnapshotParticipant;
import net.minecraft.world.item.Items;

import pt.renrovel.block.QuantumResonatorBlockEntity;
import pt.renrovel.energy.ResonatorCore;

/**
 * Insert-only fuel port of a Resonator. It never extracts, so a storage network cannot pull
 * Resonator fuel back out.
 */
public final class ResonatorFuelStorage extends SnapshotParticipant<Integer> implements SingleSlotStorage<ItemVariant> {
	private final QuantumResonatorBlockEntity owner;

	public ResonatorFuelStorage(QuantumResonatorBlockEntity owner) {
		this.owner = owner;
	}

	public static boolean isFuel(ItemVariant resource) {
		return resource.getItem() == Items.AMETHYST_SHARD;
	}

	@Override
	public long insert(ItemVariant resource, long maxAmount, TransactionContext transaction) {
		StoragePreconditions.notBlankNotNegative(resource, maxAmount);
		// Automation may ask after the world has already unloaded this chunk. Keep that advertised
		// capability tied to live state instead of extending the block entity's lifetime.
		if (!isFuel(resource) || maxAmount == 0 || owner.getLevel() == null || owner.getLevel().isClientSide()
				|| owner.isRemoved() || owner.isDismantling() || !owner.getLevel().hasChunkAt(owner.getBlockPos())
				|| owner.getLevel().getBlockEntity(owner.getBlockPos()) != owner)
			return 0;

		// Only free queue space is accepted: with 10 offered and 3 spaces left, 3 go to the core.
		// A full queue returns 0 before any snapshot is taken.
		var remaining = Math.min(maxAmount, ResonatorCore.MAX_QUEUED_FUEL - owner.core().queuedFuel());
		if (remaining <= 0)
			return 0;

		// The snapshot is taken before the core changes, so readSnapshot can restore the earlier
		// queued count on abort.
		updateSnapshots(transaction);
		// The cast cannot overflow because remaining is at most the int headroom left in the
		// queue. The reported amount is whatever insertFuel returns.
		return owner.core().insertFuel((int) remaining);
	}

	@Override
	public long extract(ItemVariant resource, long maxAmount, TransactionContext transaction) {
		StoragePreconditions.notBlankNotNegative(resource, maxAmount);
		return 0;
	}

	@Override
	public boolean supportsExtraction() {
		return false;
	}

	/**
	 * Blank whenever no fuel is queued, so getResource then reports a blank variant.
	 */
	@Override
	public boolean isResourceBlank() {
		return owner.core().queuedFuel() == 0;
	}

	@Override
	public ItemVariant getResource() {
		return isResourceBlank() ? ItemVariant.blank() : ItemVariant.of(Items.AMETHYST_SHARD);
	}

	@Override
	public long getAmount() {
		return owner.core().queuedFuel();
	}

	@Override
	public long getCapacity() {
		return ResonatorCore.MAX_QUEUED_FUEL;
	}

	@Override
	protected Integer createSnapshot() {
		return owner.core().queuedFuel();
	}

	@Override
	protected void readSnapshot(Integer snapshot) {
		owner.core().restoreQueuedFuel(snapshot);
	}

	@Override
	protected void onFinalCommit() {
		owner.setChanged();
	}
}
