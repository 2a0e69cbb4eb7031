// Stand-in for Fabric API: written from this mod's calls; not the real class.
package net.fabricmc.fabric.api.transfer.v1.fluid.base;

import net.fabricmc.fabric.api.transfer.v1.fluid.FluidVariant;
import net.fabricmc.fabric.api.transfer.v1.storage.StoragePreconditions;
import net.fabricmc.fabric.api.transfer.v1.storage.base.SingleSlotStorage;
import net.fabricmc.fabric.api.transfer.v1.transaction.TransactionContext;
import net.fabricmc.fabric.api.transfer.v1.transaction.base.SnapshotParticipant;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * One fluid tank: holds a single variant (blank when empty) and an amount in droplets. The
 * subclass sets the capacity and may refuse inserts or extracts; changes are snapshotted, so an
 * aborted transaction restores them.
 */
public abstract class SingleFluidStorage extends SnapshotParticipant<SingleFluidStorage.Contents>
        implements SingleSlotStorage<FluidVariant> {
    public FluidVariant variant = FluidVariant.blank();
    public long amount;

    protected record Contents(FluidVariant variant, long amount) {}

    protected abstract long getCapacity(FluidVariant variant);

    protected boolean canInsert(FluidVariant variant) { return true; }

    protected boolean canExtract(FluidVariant variant) { return true; }

    @Override public long insert(FluidVariant resource, long maxAmount, TransactionContext transaction) {
        StoragePreconditions.notBlankNotNegative(resource, maxAmount);
        if (!(variant.isBlank() || variant.equals(resource)) || !canInsert(resource)) return 0;
        long inserted = Math.min(maxAmount, getCapacity(resource) - amount);
        if (inserted <= 0) return 0;
        updateSnapshots(transaction);
        variant = resource;
        amount += inserted;
        return inserted;
    }

    @Override public long extract(FluidVariant resource, long maxAmount, TransactionContext transaction) {
        StoragePreconditions.notBlankNotNegative(resource, maxAmount);
        if (!variant.equals(resource) || !canExtract(resource)) return 0;
        long extracted = Math.min(maxAmount, amount);
        if (extracted <= 0) return 0;
        updateSnapshots(transaction);
        amount -= extracted;
        if (amount == 0) variant = FluidVariant.blank();
        return extracted;
    }

    @Override public boolean isResourceBlank() { return variant.isBlank(); }

    @Override public FluidVariant getResource() { return variant; }

    @Override public long getAmount() { return amount; }

    @Override public long getCapacity() { return getCapacity(variant); }

    @Override protected Contents createSnapshot() { return new Contents(variant, amount); }

    @Override protected void readSnapshot(Contents snapshot) {
        variant = snapshot.variant();
        amount = snapshot.amount();
    }

    /**
     * Fabric API saves the variant with its codec, which also keeps data components, so saved data
     * differs in shape from this bare fluid id.
     */
    public void writeValue(ValueOutput output) {
        output.store("variant", Identifier.CODEC, BuiltInRegistries.FLUID.getKey(variant.getFluid()));
        output.putLong("amount", amount);
    }

    /** A missing or unknown fluid reads as blank. */
    public void readValue(ValueInput input) {
        variant = input.read("variant", Identifier.CODEC).map(BuiltInRegistries.FLUID::getValue)
                .map(FluidVariant::of).orElse(FluidVariant.blank());
        amount = input.getLongOr("amount", 0L);
    }
}
