// Stand-in for Fabric API: written from this mod's calls; not the real class.
package net.fabricmc.fabric.api.transfer.v1.storage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import net.fabricmc.fabric.api.transfer.v1.transaction.TransactionContext;

/** Something that takes and gives resources inside a transaction, iterable over its views. */
public interface Storage<T> extends Iterable<StorageView<T>> {
    static <T> Storage<T> empty() {
        // A new object is made on each call here. Fabric API returns one shared empty storage.
        return new Storage<>() {
            @Override public boolean supportsInsertion() { return false; }
            @Override public boolean supportsExtraction() { return false; }
            @Override public long insert(T resource, long maxAmount, TransactionContext transaction) { return 0; }
            @Override public long extract(T resource, long maxAmount, TransactionContext transaction) { return 0; }
            @Override public Iterator<StorageView<T>> iterator() { return Collections.emptyIterator(); }
        };
    }

    default boolean supportsInsertion() { return true; }

    long insert(T resource, long maxAmount, TransactionContext transaction);

    default boolean supportsExtraction() { return true; }

    long extract(T resource, long maxAmount, TransactionContext transaction);

    /** The views holding a resource with a positive amount, as they are now. */
    default Iterable<StorageView<T>> nonEmptyViews() {
        // The list is fixed when this is called. Fabric API filters lazily as the caller iterates.
        List<StorageView<T>> views = new ArrayList<>();
        for (StorageView<T> view : this) if (!view.isResourceBlank() && view.getAmount() > 0) views.add(view);
        return views;
    }
}
