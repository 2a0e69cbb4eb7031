// Stand-in for Fabric API: written from this mod's calls; not the real class.
package net.fabricmc.fabric.api.transfer.v1.fluid;

import java.util.Iterator;
import java.util.List;

import net.fabricmc.fabric.api.lookup.v1.block.BlockApiLookup;
import net.fabricmc.fabric.api.lookup.v1.item.ItemApiLookup;
import net.fabricmc.fabric.api.transfer.v1.context.ContainerItemContext;
import net.fabricmc.fabric.api.transfer.v1.item.ItemVariant;
import net.fabricmc.fabric.api.transfer.v1.storage.Storage;
import net.fabricmc.fabric.api.transfer.v1.storage.StoragePreconditions;
import net.fabricmc.fabric.api.transfer.v1.storage.StorageView;
import net.fabricmc.fabric.api.transfer.v1.transaction.TransactionContext;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

public final class FluidStorage {
    /**
     * The fallback finds no storage on any block. Fabric API also provides fluid storage for
     * vanilla cauldrons.
     */
    public static final BlockApiLookup<Storage<FluidVariant>, Direction> SIDED = new BlockApiLookup<>((blockEntity, side) -> null);
    /** Fluid storage of an item in a context; buckets work out of the box, one whole bucket at a time. */
    public static final ItemApiLookup<Storage<FluidVariant>, ContainerItemContext> ITEM = new ItemApiLookup<>(FluidStorage::bucket);

    private FluidStorage() {}

    /**
     * Only buckets get a storage here. Fabric API also gives water bottles and empty glass bottles
     * a fluid storage.
     */
    private static Storage<FluidVariant> bucket(ItemStack stack, ContainerItemContext context) {
        if (stack.is(Items.BUCKET)) return new Bucket(FluidVariant.blank(), context);
        for (Fluid fluid : BuiltInRegistries.FLUID) {
            if (fluid != Fluids.EMPTY && fluid.getBucket() == stack.getItem()) return new Bucket(FluidVariant.of(fluid), context);
        }
        return null;
    }

    /** An empty bucket takes exactly one bucket of a fluid that has a bucket item; a full one gives exactly one. */
    private record Bucket(FluidVariant content, ContainerItemContext context) implements Storage<FluidVariant>, StorageView<FluidVariant> {
        @Override public long insert(FluidVariant resource, long maxAmount, TransactionContext transaction) {
            StoragePreconditions.notBlankNotNegative(resource, maxAmount);
            Item filled = resource.getFluid().getBucket();
            if (!content.isBlank() || maxAmount < FluidConstants.BUCKET || filled == null || ItemVariant.of(filled).isBlank()) return 0;
            return context.exchange(ItemVariant.of(filled), 1, transaction) == 1 ? FluidConstants.BUCKET : 0;
        }

        @Override public long extract(FluidVariant resource, long maxAmount, TransactionContext transaction) {
            StoragePreconditions.notBlankNotNegative(resource, maxAmount);
            if (content.isBlank() || !content.equals(resource) || maxAmount < FluidConstants.BUCKET) return 0;
            return context.exchange(ItemVariant.of(Items.BUCKET), 1, transaction) == 1 ? FluidConstants.BUCKET : 0;
        }

        @Override public Iterator<StorageView<FluidVariant>> iterator() { return List.<StorageView<FluidVariant>>of(this).iterator(); }

        @Override public boolean isResourceBlank() { return content.isBlank(); }

        @Override public FluidVariant getResource() { return content; }

        @Override public long getAmount() { return content.isBlank() ? 0 : FluidConstants.BUCKET; }

        @Override public long getCapacity() { return FluidConstants.BUCKET; }
    }
}
