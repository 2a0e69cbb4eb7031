/*
 * Exposes slot 0 of a combustion generator to the transfer API as one slot that accepts fuel and
 * never gives it back. Each read and write first checks that the generator is live on the server
 * at its own position; otherwise the slot reads as empty and inserts return 0. Writes join the
 * caller's transaction: updateSnapshots copies the slot before the first change, an abort writes
 * that copy back, and the final commit marks the generator changed.
 */
package pt.renrovel.network;

import net.fabricmc.fabric.api.transfer.v1.item.ItemVariant;
import net.fabricmc.fabric.api.transfer.v1.storage.StoragePreconditions;
import net.fabricmc.fabric.api.transfer.v1.storage.base.SingleSlotStorage;
import net.fabricmc.fabric.api.transfer.v1.transaction.TransactionContext;
import net.fabricmc.fabric.api.transfer.v1.transaction.base.SnapshotParticipant;
import net.minecraft.world.item.ItemStack;

import pt.renrovel.block.CombustionGeneratorBlockEntity;

/// Insert-only storage view of the combustion generator's fuel slot.
public final class CombustionFuelStorage extends SnapshotParticipant<ItemStack>
        implements SingleSlotStorage<ItemVariant> {
    private final CombustionGeneratorBlockEntity owner;

    public CombustionFuelStorage(CombustionGeneratorBlockEntity owner) {
        this.owner = owner;
    }

    /**
     * The identity check rejects a stale instance that has been replaced at the same position.
     */
    private boolean valid() {
        return owner.getLevel() != null && !owner.getLevel().isClientSide()
                && !owner.isRemoved() && !owner.isDismantling()
                && owner.getLevel().hasChunkAt(owner.getBlockPos())
                && owner.getLevel().getBlockEntity(owner.getBlockPos()) == owner;
    }

    @Override
    public long insert(ItemVariant resource, long amount, TransactionContext context) {
        StoragePreconditions.notBlankNotNegative(resource, amount);
        if (!valid() || amount == 0 || !owner.acceptsFuel(resource.toStack())) return 0;
        ItemStack current = owner.getItem(0);
        if (!current.isEmpty() && !ItemVariant.of(current).equals(resource)) return 0;

        // Room is measured against a fixed 64; with 50 in the slot and 20 offered, min(20, 14)
        // accepts 14.
        int accepted = (int) Math.min(amount, 64 - current.getCount());
        if (accepted <= 0) return 0;
        // The snapshot is taken only once a change will happen, so a rejected insert leaves
        // nothing to roll back.
        updateSnapshots(context);
        owner.setItem(0, resource.toStack(current.getCount() + accepted));
        return accepted;
    }

    @Override
    public long extract(ItemVariant resource, long amount, TransactionContext context) {
        // Arguments are still checked so bad input fails as it does in insert, but nothing is ever
        // extracted.
        StoragePreconditions.notBlankNotNegative(resource, amount);
        return 0;
    }

    @Override
    public boolean supportsExtraction() {
        return false;
    }

    @Override
    public boolean isResourceBlank() {
        return !valid() || owner.getItem(0).isEmpty();
    }

    @Override
    public ItemVariant getResource() {
        return isResourceBlank() ? ItemVariant.blank() : ItemVariant.of(owner.getItem(0));
    }

    @Override
    public long getAmount() {
        return valid() ? owner.getItem(0).getCount() : 0;
    }

    @Override
    public long getCapacity() {
        return 64;
    }

    @Override
    protected ItemStack createSnapshot() {
        return owner.getItem(0).copy();
    }

    @Override
    protected void readSnapshot(ItemStack snapshot) {
        // A rollback writes the saved copy back only while the generator is still valid.
        if (valid()) owner.setItem(0, snapshot.copy());
    }

    @Override
    protected void onFinalCommit() {
        owner.setChanged();
    }
}
