// Stand-in for Fabric API: written from this mod's calls; not the real class.
package net.fabricmc.fabric.api.transfer.v1.storage;

import java.util.List;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.transfer.v1.storage.base.SingleSlotStorage;
import net.fabricmc.fabric.api.transfer.v1.transaction.Transaction;
import net.fabricmc.fabric.api.transfer.v1.transaction.TransactionContext;

public final class StorageUtil {
    private StorageUtil() {}

    /**
     * Moves up to maxAmount of the resources the filter passes, view by view: each step extracts
     * only what the target accepted. A null transaction makes the move open and commit its own.
     */
    public static <T> long move(Storage<T> from, Storage<T> to, Predicate<T> filter, long maxAmount,
                                TransactionContext transaction) {
        if (from == null || to == null) return 0;
        StoragePreconditions.notNegative(maxAmount);
        long moved = 0;
        // Fabric API wraps an exception thrown during the move in a crash report. Here it passes
        // through unchanged.
        try (Transaction iteration = Transaction.openNested(transaction)) {
            for (StorageView<T> view : from.nonEmptyViews()) {
                T resource = view.getResource();
                if (!filter.test(resource)) continue;
                long extractable;
                try (Transaction test = iteration.openNested()) {
                    extractable = view.extract(resource, maxAmount - moved, test);
                }
                try (Transaction step = iteration.openNested()) {
                    long accepted = to.insert(resource, extractable, step);
                    if (view.extract(resource, accepted, step) == accepted) {
                        moved += accepted;
                        step.commit();
                    }
                }
                if (moved == maxAmount) break;
            }
            iteration.commit();
        }
        return moved;
    }

    public static <T> long simulateExtract(Storage<T> storage, T resource, long maxAmount, TransactionContext transaction) {
        try (Transaction simulation = Transaction.openNested(transaction)) {
            return storage.extract(resource, maxAmount, simulation);
        }
    }

    public static <T> long simulateExtract(StorageView<T> view, T resource, long maxAmount, TransactionContext transaction) {
        try (Transaction simulation = Transaction.openNested(transaction)) {
            return view.extract(resource, maxAmount, simulation);
        }
    }

    /** Tops up slots already holding something before it uses empty ones. */
    public static <T> long insertStacking(List<SingleSlotStorage<T>> slots, T resource, long maxAmount,
                                          TransactionContext transaction) {
        StoragePreconditions.notNegative(maxAmount);
        long amount = 0;
        for (boolean blank : new boolean[] {false, true}) {
            for (SingleSlotStorage<T> slot : slots) {
                if (amount == maxAmount) return amount;
                if (slot.isResourceBlank() == blank) amount += slot.insert(resource, maxAmount - amount, transaction);
            }
        }
        return amount;
    }

    /** The resource of the first non-empty view, or null. */
    public static <T> T findStoredResource(Storage<T> storage) {
        for (StorageView<T> view : storage.nonEmptyViews()) return view.getResource();
        return null;
    }
}
