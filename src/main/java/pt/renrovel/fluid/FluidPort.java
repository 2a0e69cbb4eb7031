/*
 * Wraps a fluid storage so insert and extract reach it only when the matching flag is set and the
 * validity supplier returns true; otherwise they return 0. Iteration wraps each backing view the
 * same way: amounts read 0 while invalid, and view extraction obeys the port's flags. identity
 * unwraps ports and tank multiblock endpoints, so wrappers over the same backing compare as one
 * storage.
 */
package pt.renrovel.fluid;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.function.BooleanSupplier;

import net.fabricmc.fabric.api.transfer.v1.fluid.FluidVariant;
import net.fabricmc.fabric.api.transfer.v1.storage.Storage;
import net.fabricmc.fabric.api.transfer.v1.storage.StorageView;
import net.fabricmc.fabric.api.transfer.v1.transaction.TransactionContext;

public final class FluidPort implements Storage<FluidVariant> {
    private final Storage<FluidVariant> backing;
    private final boolean insert;
    private final boolean extract;
    private final BooleanSupplier valid;

    public FluidPort(Storage<FluidVariant> backing, boolean insert, boolean extract,
                     BooleanSupplier valid) {
        this.backing = backing;
        this.insert = insert;
        this.extract = extract;
        this.valid = valid;
    }

    public static Object identity(Storage<FluidVariant> storage) {
        // Recursion peels nested ports down to the innermost storage, and an endpoint supplies its
        // own identity. Anything else is its own identity.
        return storage instanceof FluidPort port ? identity(port.backing)
                : storage instanceof TankMultiblocks.Endpoint endpoint ? endpoint.identity() : storage;
    }

    public boolean supportsInsertion() { return insert; }
    public boolean supportsExtraction() { return extract; }

    @Override
    public long insert(FluidVariant v, long n, TransactionContext tx) {
        // The amount check comes before the flags, so a negative amount throws even on a closed
        // port.
        if (n < 0L) throw new IllegalArgumentException("negative amount");
        return insert && valid.getAsBoolean() ? backing.insert(v, n, tx) : 0L;
    }

    @Override
    public long extract(FluidVariant v, long n, TransactionContext tx) {
        if (n < 0L) throw new IllegalArgumentException("negative amount");
        return extract && valid.getAsBoolean() ? backing.extract(v, n, tx) : 0L;
    }

    @Override
    public Iterator<StorageView<FluidVariant>> iterator() {
        // The backing views are collected when iteration starts, but each wrapper reads live
        // values from its view.
        var result = new ArrayList<StorageView<FluidVariant>>();
        for (var view : backing) result.add(new StorageView<>() {
            @Override public boolean isResourceBlank() { return view.isResourceBlank(); }
            @Override public FluidVariant getResource() { return view.getResource(); }
            // Only the amount is hidden while invalid; resource and capacity still pass through.
            @Override public long getAmount() { return valid.getAsBoolean() ? view.getAmount() : 0L; }
            @Override public long getCapacity() { return view.getCapacity(); }

            @Override public long extract(FluidVariant v, long n, TransactionContext tx) {
                if (n < 0L) throw new IllegalArgumentException("negative amount");
                // Uses the port's extract flag, so the wrapped views cannot move fluid out of an
                // insert-only port.
                return FluidPort.this.extract && valid.getAsBoolean()
                        ? view.extract(v, n, tx) : 0L;
            }
        });
        return result.iterator();
    }

}
