// Stand-in for Fabric API: written from this mod's calls; not the real class.
package net.fabricmc.fabric.api.transfer.v1.storage.base;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.fabricmc.fabric.api.transfer.v1.storage.Storage;
import net.fabricmc.fabric.api.transfer.v1.storage.StoragePreconditions;
import net.fabricmc.fabric.api.transfer.v1.storage.StorageView;
import net.fabricmc.fabric.api.transfer.v1.transaction.TransactionContext;

/** Parts in list order: insert fills them first to last, extract drains them first to last. */
public class CombinedStorage<T, S extends Storage<T>> implements Storage<T> {
    private final List<S> parts;

    public CombinedStorage(List<S> parts) { this.parts = parts; }

    @Override public long insert(T resource, long maxAmount, TransactionContext transaction) {
        StoragePreconditions.notNegative(maxAmount);
        long amount = 0;
        for (S part : parts) {
            amount += part.insert(resource, maxAmount - amount, transaction);
            if (amount == maxAmount) break;
        }
        return amount;
    }

    @Override public long extract(T resource, long maxAmount, TransactionContext transaction) {
        StoragePreconditions.notNegative(maxAmount);
        long amount = 0;
        for (S part : parts) {
            amount += part.extract(resource, maxAmount - amount, transaction);
            if (amount == maxAmount) break;
        }
        return amount;
    }

    @Override public Iterator<StorageView<T>> iterator() {
        // The views are copied into a list when iterator() is called, so views added to a part
        // afterwards are not seen; Fabric API's iterator walks the parts lazily.
        List<StorageView<T>> views = new ArrayList<>();
        for (S part : parts) part.forEach(views::add);
        return views.iterator();
    }
}
