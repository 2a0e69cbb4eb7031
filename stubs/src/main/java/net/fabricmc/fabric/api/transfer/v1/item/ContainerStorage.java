// Stand-in for Fabric API: written from this mod's calls; not the real class.
package net.fabricmc.fabric.api.transfer.v1.item;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.transfer.v1.item.base.SingleStackStorage;
import net.fabricmc.fabric.api.transfer.v1.storage.SlottedStorage;
import net.fabricmc.fabric.api.transfer.v1.storage.StoragePreconditions;
import net.fabricmc.fabric.api.transfer.v1.storage.base.CombinedStorage;
import net.fabricmc.fabric.api.transfer.v1.storage.base.SingleSlotStorage;
import net.fabricmc.fabric.api.transfer.v1.transaction.TransactionContext;
import net.minecraft.core.Direction;
import net.minecraft.world.Container;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.item.ItemStack;

/**
 * A vanilla container seen from one side (null: no side rules). Slot n is container slot n; it
 * takes what canPlaceItem allows up to getMaxStackSize(stack). For a WorldlyContainer and a side,
 * a slot must be among getSlotsForFace and pass canPlaceItemThroughFace / canTakeItemThroughFace.
 * All views of one container share one snapshot participant per slot, so rollbacks compose.
 */
public final class ContainerStorage extends CombinedStorage<ItemVariant, SingleSlotStorage<ItemVariant>>
        implements SlottedStorage<ItemVariant> {
    private static final Map<Container, List<Slot>> SLOTS = new WeakHashMap<>();
    private final List<SingleSlotStorage<ItemVariant>> views;

    private ContainerStorage(List<SingleSlotStorage<ItemVariant>> views) {
        super(views);
        this.views = views;
    }

    public static ContainerStorage of(Container container, Direction side) {
        List<SingleSlotStorage<ItemVariant>> views = new ArrayList<>();
        synchronized (SLOTS) {
            List<Slot> slots = SLOTS.computeIfAbsent(container, c -> new ArrayList<>());
            while (slots.size() < container.getContainerSize()) slots.add(new Slot(container, slots.size()));
            for (int i = 0; i < container.getContainerSize(); i++) views.add(new View(slots.get(i), container, side));
        }
        return new ContainerStorage(views);
    }

    @Override public int getSlotCount() { return views.size(); }

    @Override public SingleSlotStorage<ItemVariant> getSlot(int slot) { return views.get(slot); }

    /** The shared participant; it holds its container weakly so the cache can let go of it. */
    private static final class Slot extends SingleStackStorage {
        private final WeakReference<Container> container;
        private final int index;

        Slot(Container container, int index) {
            this.container = new WeakReference<>(container);
            this.index = index;
        }

        private Container container() { return container.get(); }

        @Override protected ItemStack getStack() { return container().getItem(index); }

        @Override protected void setStack(ItemStack stack) { container().setItem(index, stack); }

        @Override protected boolean canInsert(ItemVariant variant) { return container().canPlaceItem(index, variant.toStack()); }

        @Override protected int getCapacity(ItemVariant variant) { return container().getMaxStackSize(variant.toStack()); }

        @Override protected void onFinalCommit() { Container c = container(); if (c != null) c.setChanged(); }
    }

    /** What callers hold: keeps the container alive and applies the side rules. */
    private record View(Slot slot, Container container, Direction side) implements SingleSlotStorage<ItemVariant> {
        private boolean allowed(ItemVariant resource, boolean insert) {
            if (side == null || !(container instanceof WorldlyContainer worldly)) return true;
            boolean onFace = false;
            for (int i : worldly.getSlotsForFace(side)) onFace |= i == slot.index;
            return onFace && (insert ? worldly.canPlaceItemThroughFace(slot.index, resource.toStack(), side)
                    : worldly.canTakeItemThroughFace(slot.index, resource.toStack(), side));
        }

        @Override public long insert(ItemVariant resource, long maxAmount, TransactionContext transaction) {
            StoragePreconditions.notBlankNotNegative(resource, maxAmount);
            return allowed(resource, true) ? slot.insert(resource, maxAmount, transaction) : 0;
        }

        @Override public long extract(ItemVariant resource, long maxAmount, TransactionContext transaction) {
            StoragePreconditions.notBlankNotNegative(resource, maxAmount);
            return allowed(resource, false) ? slot.extract(resource, maxAmount, transaction) : 0;
        }

        @Override public boolean isResourceBlank() { return slot.isResourceBlank(); }

        @Override public ItemVariant getResource() { return slot.getResource(); }

        @Override public long getAmount() { return slot.getAmount(); }

        @Override public long getCapacity() { return slot.getCapacity(); }
    }
}
