// Stand-in for Fabric API: written from this mod's calls; not the real class.
package net.fabricmc.fabric.api.transfer.v1.item.base;

import net.fabricmc.fabric.api.transfer.v1.item.ItemVariant;
import net.fabricmc.fabric.api.transfer.v1.storage.StoragePreconditions;
import net.fabricmc.fabric.api.transfer.v1.storage.base.SingleSlotStorage;
import net.fabricmc.fabric.api.transfer.v1.transaction.TransactionContext;
import net.fabricmc.fabric.api.transfer.v1.transaction.base.SnapshotParticipant;
import net.minecraft.world.item.ItemStack;

/**
 * A slot that reads and writes one item stack (a container slot, a hand, the cursor). Every change
 * writes a new stack through setStack; an aborted transaction writes the old one back.
 */
public abstract class SingleStackStorage extends SnapshotParticipant<ItemStack> implements SingleSlotStorage<ItemVariant> {
    protected abstract ItemStack getStack();

    protected abstract void setStack(ItemStack stack);

    protected boolean canInsert(ItemVariant variant) { return true; }

    protected boolean canExtract(ItemVariant variant) { return true; }

    protected int getCapacity(ItemVariant variant) { return variant.toStack().getMaxStackSize(); }

    @Override public long insert(ItemVariant resource, long maxAmount, TransactionContext transaction) {
        StoragePreconditions.notBlankNotNegative(resource, maxAmount);
        ItemStack current = getStack();
        if (!(current.isEmpty() || resource.matches(current)) || !canInsert(resource)) return 0;
        int inserted = (int) Math.min(maxAmount, getCapacity(resource) - current.getCount());
        if (inserted <= 0) return 0;
        updateSnapshots(transaction);
        // Fabric API grows the current stack in place and makes a new stack only for an empty
        // slot. Here a fresh stack is always written.
        setStack(resource.toStack(current.getCount() + inserted));
        return inserted;
    }

    @Override public long extract(ItemVariant resource, long maxAmount, TransactionContext transaction) {
        StoragePreconditions.notBlankNotNegative(resource, maxAmount);
        ItemStack current = getStack();
        if (current.isEmpty() || !resource.matches(current) || !canExtract(resource)) return 0;
        int extracted = (int) Math.min(maxAmount, current.getCount());
        if (extracted <= 0) return 0;
        updateSnapshots(transaction);
        setStack(extracted == current.getCount() ? ItemStack.EMPTY : current.copyWithCount(current.getCount() - extracted));
        return extracted;
    }

    @Override public boolean isResourceBlank() { return getStack().isEmpty(); }

    @Override public ItemVariant getResource() { return ItemVariant.of(getStack()); }

    @Override public long getAmount() { return getStack().getCount(); }

    @Override public long getCapacity() { return getCapacity(getResource()); }

    /**
     * Fabric API keeps the original stack as the snapshot and puts a copy in the slot, so a
     * rollback restores the same stack object.
     */
    @Override protected ItemStack createSnapshot() { return getStack().copy(); }

    @Override protected void readSnapshot(ItemStack snapshot) { setStack(snapshot); }
}
