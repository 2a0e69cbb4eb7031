/*
 * Keeps an input and an output single-fluid tank, each taking only the fluid its supplier
 * currently names. Each tank is exposed through a FluidPort, so the inlet only accepts and the
 * outlet only gives. cycle converts n units by removing them from the input and adding n units of
 * the output fluid in one transaction. Tank capacity is re-read from a supplier on every check.
 * load restores both tanks and discards contents that exceed capacity or hold the wrong fluid.
 */
package pt.renrovel.fluid;

import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.transfer.v1.fluid.FluidVariant;
import net.fabricmc.fabric.api.transfer.v1.fluid.base.SingleFluidStorage;
import net.fabricmc.fabric.api.transfer.v1.transaction.Transaction;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public final class FluidPair {
    public final SingleFluidStorage input;
    public final SingleFluidStorage output;
    public final FluidPort inlet;
    public final FluidPort outlet;
    /**
     * Holds the base capacity given at construction; tank limits use capacity(), which may return
     * a different, dynamic value.
     */
    public final long capacity;
    private final Supplier<Fluid> inKind;
    private final Supplier<Fluid> outKind;
    private final LongSupplier capacitySupplier;

    public FluidPair(Supplier<Fluid> in, Supplier<Fluid> out, long capacity,
                     BooleanSupplier valid, Runnable changed) {
        // A fixed capacity is a supplier that always returns the base value.
        this(in, out, capacity, () -> capacity, valid, changed);
    }

    public FluidPair(Supplier<Fluid> in, Supplier<Fluid> out, long baseCapacity,
                     LongSupplier dynamicCapacity, BooleanSupplier valid, Runnable changed) {
        this.inKind = in;
        this.outKind = out;
        this.capacity = baseCapacity;
        this.capacitySupplier = dynamicCapacity;
        // Both tanks share the same validity check and change callback.
        input = tank(in, valid, changed);
        output = tank(out, valid, changed);
        inlet = new FluidPort(input, true, false, valid);
        outlet = new FluidPort(output, false, true, valid);
    }

    public long capacity() {
        return capacitySupplier.getAsLong();
    }

    private SingleFluidStorage tank(Supplier<Fluid> type, BooleanSupplier valid, Runnable changed) {
        return new SingleFluidStorage() {
            // Capacity is the same for every variant and is re-read on each call, so it can grow
            // or shrink at run time.
            @Override protected long getCapacity(FluidVariant v) { return FluidPair.this.capacity(); }
            @Override protected boolean canInsert(FluidVariant v) {
                // Insertion needs an exact match with the plain variant of the current fluid, so a
                // variant carrying components is refused.
                return valid.getAsBoolean() && v.equals(FluidVariant.of(type.get()));
            }
            // Extraction checks only validity, not fluid type.
            @Override protected boolean canExtract(FluidVariant v) { return valid.getAsBoolean(); }
            // Runs once the outermost transaction commits, not on each nested change.
            @Override protected void onFinalCommit() { changed.run(); }
        };
    }

    public boolean canCycle(long n) {
        // Example: n=100 with 250 input fluid, capacity 1000 and 950 output gives 1000−950=50 <
        // 100, so no cycle.
        return n > 0L
                && input.amount >= n && input.variant.equals(FluidVariant.of(inKind.get()))
                && capacity() - output.amount >= n
                && (output.amount == 0L || output.variant.equals(FluidVariant.of(outKind.get())));
    }

    public boolean cycle(long n) {
        if (!canCycle(n)) return false;
        // If either side moves less than n, the method returns without committing and closing the
        // transaction rolls both back. This can happen despite canCycle, for instance when
        // validity turns false.
        try (var tx = Transaction.openOuter()) {
            if (input.extract(FluidVariant.of(inKind.get()), n, tx) != n
                    || output.insert(FluidVariant.of(outKind.get()), n, tx) != n) return false;
            tx.commit();
            return true;
        }
    }

    public void save(ValueOutput out) {
        input.writeValue(out.child("input"));
        output.writeValue(out.child("output"));
    }

    public void load(ValueInput in) {
        input.readValue(in.childOrEmpty("input"));
        output.readValue(in.childOrEmpty("output"));
        sanitize(input, inKind);
        sanitize(output, outKind);
    }

    private void sanitize(SingleFluidStorage tank, Supplier<Fluid> type) {
        // Clamping first discards any excess beyond a capacity that has shrunk since saving.
        tank.amount = Math.clamp(tank.amount, 0L, capacity());
        // An empty or wrong-fluid tank is reset to blank, so zero amount always comes with a blank
        // variant.
        if (tank.amount == 0L || !tank.variant.equals(FluidVariant.of(type.get()))) {
            tank.amount = 0L;
            tank.variant = FluidVariant.blank();
        }
    }

}
